// Stand-in for Umeng's SDK (com.umeng.umsdk:common): no version that the registry serves has all of the
// members the app calls (UMUtils.getUTDID is gone from the ones that have MobclickAgent), and Umeng's
// servers can't be reached. Pages and events are kept in memory, as the SDK keeps them before it uploads.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
  private static final List<String> openPages = new ArrayList<>();
  private static final List<String> log = new ArrayList<>();

  public static synchronized void onPageStart(String page) {
    openPages.add(page);
    log.add("start " + page);
  }

  /** Ends a started page; ending one that was never started is only logged, as the SDK does. */
  public static synchronized void onPageEnd(String page) {
    openPages.remove(page);
    log.add("end " + page);
  }

  public static synchronized void onEventObject(Context context, String eventId, Map<String, Object> map) {
    if (eventId == null || eventId.isEmpty()) throw new IllegalArgumentException("eventId is empty");
    log.add("event " + eventId + " " + new HashMap<>(map));
  }

  /** What the SDK has recorded, oldest first: "start page", "end page", "event id {map}". */
  public static synchronized List<String> recorded() {
    return Collections.unmodifiableList(new ArrayList<>(log));
  }

  public static synchronized List<String> openPages() {
    return Collections.unmodifiableList(new ArrayList<>(openPages));
  }
}
