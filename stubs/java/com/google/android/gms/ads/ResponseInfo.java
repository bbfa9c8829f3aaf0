// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the real SDK needs Google
// Play services and the ad network. Loads succeed for well-formed ad unit ids and shows play through.
package com.google.android.gms.ads;

import java.util.UUID;

public final class ResponseInfo {
  private final String responseId = UUID.randomUUID().toString();

  public String getResponseId() { return responseId; }

  @Override
  public String toString() {
    return "{\"Response ID\":\"" + responseId + "\",\"Mediation Adapter Class Name\":\"\"}";
  }
}
