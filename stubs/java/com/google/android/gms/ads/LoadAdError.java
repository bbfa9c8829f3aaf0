// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the real SDK needs Google
// Play services and the ad network. Loads succeed for well-formed ad unit ids and shows play through.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
  public LoadAdError(int code, String message, String domain) {
    super(code, message, domain);
  }
}
