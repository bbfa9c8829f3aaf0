// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the real SDK needs Google
// Play services and the ad network. Loads succeed for well-formed ad unit ids and shows play through.
package com.google.android.gms.ads;

public class AdRequest {
  public static final int ERROR_CODE_INVALID_REQUEST = 1;

  public static final class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
