// Stand-in for Umeng's SDK (com.umeng.umsdk:common): no version that the registry serves has all of the
// members the app calls (UMUtils.getUTDID is gone from the ones that have MobclickAgent), and Umeng's
// servers can't be reached. Pages and events are kept in memory, as the SDK keeps them before it uploads.
package com.umeng.commonsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The UTDID is made on the device and kept; the UMID, the push device token and the Umeng token are
 * handed out by Umeng's servers, so they stay empty here.
 */
public class UMUtils {

  public static synchronized String getUTDID(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("umeng_utdid", Context.MODE_PRIVATE);
    String id = prefs.getString("utdid", null);
    if (id == null) {
      byte[] bytes = new byte[18];
      new SecureRandom().nextBytes(bytes);
      id = Base64.encodeToString(bytes, Base64.NO_WRAP);
      prefs.edit().putString("utdid", id).commit();
    }
    return id;
  }

  public static String getUMId(Context context) {
    return "";
  }

  public static String getDeviceToken(Context context) {
    return "";
  }

  public static String getUmengToken(Context context) {
    return "";
  }
}
