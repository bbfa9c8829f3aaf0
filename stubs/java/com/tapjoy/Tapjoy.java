// Stand-in for the Tapjoy SDK (com.tapjoy), which no registry serves and which needs Tapjoy's servers.
// It connects with any non-empty SDK key; a connected placement always has content to show.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class Tapjoy {
  private static boolean connected;
  private static boolean debugEnabled;
  private static String userId;
  private static Activity activity;
  private static final Map<String, TJPlacement> placements = new HashMap<>();

  public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
    connected = sdkKey != null && !sdkKey.isEmpty();
    if (connected && flags != null && flags.get("TJC_OPTION_USER_ID") != null) {
      userId = "" + flags.get("TJC_OPTION_USER_ID");
    }
    if (connected) listener.onConnectSuccess(); else listener.onConnectFailure();
  }

  public static boolean isConnected() { return connected; }
  public static void setDebugEnabled(boolean enabled) { debugEnabled = enabled; }
  public static boolean isDebugEnabled() { return debugEnabled; }
  public static void setUserID(String id) { userId = id; }
  public static String getUserID() { return userId; }
  public static void setActivity(Activity a) { activity = a; }

  public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
    TJPlacement placement = new TJPlacement(name, listener);
    placements.put(name, placement);
    return placement;
  }

  /** The last placement the SDK made under this name, so a run can act in its content. */
  public static TJPlacement placement(String name) { return placements.get(name); }
}
