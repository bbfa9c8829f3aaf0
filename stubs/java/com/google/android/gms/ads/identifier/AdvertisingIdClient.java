// Stand-in for Google Play services' advertising id (com.google.android.gms:play-services-ads-identifier):
// the real client asks the Google Play services app, which is not on this device. The id is made on the
// device once and kept, and ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

  public static Info getAdvertisingIdInfo(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("adid_settings", Context.MODE_PRIVATE);
    String id = prefs.getString("adid_key", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("adid_key", id).commit();
    }
    return new Info(id, false);
  }

  public static final class Info {
    private final String id;
    private final boolean limitAdTracking;

    public Info(String id, boolean limitAdTracking) {
      this.id = id;
      this.limitAdTracking = limitAdTracking;
    }

    public String getId() { return id; }
    public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }
  }
}
