// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the real SDK needs Google
// Play services and the ad network. Loads succeed for well-formed ad unit ids and shows play through.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
  public void onAdFailedToShowFullScreenContent(AdError adError) {}
  public void onAdShowedFullScreenContent() {}
  public void onAdDismissedFullScreenContent() {}
  public void onAdImpression() {}
}
