/*
 * Lets JavaScript register views by React tag, each with a JSON string, and sends that JSON's
 * "data" value to analytics as a "view-visible" event when the tracker reports the view visible.
 * track runs on the UI thread, resolves each tag to a View and starts or stops tracking, keeping
 * the JSON in mVisibilityMeta. onUserVisible, called by the tracker, removes each entry as it
 * reports it, so one registration yields at most one event.
 */
package com.valrolia.story.react.module;

import android.view.View;

import com.valrolia.story.tools.Analytics;
import com.valrolia.story.tools.UserVisibilityTracker;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.WeakHashMap;

import org.json.JSONObject;

public class UserVisibility extends ReactContextBaseJavaModule implements UserVisibilityTracker.OnUserVisibleListener {

  private static String TAG = "UserVisibility";

  private UserVisibilityTracker mUserVisibilityTracker;
  private UIManagerModule mUIManagerModule;
  /**
   * Weak keys let views be garbage-collected without leaving stale entries here; the initial
   * capacity is 1024.
   */
  private WeakHashMap<View, String> mVisibilityMeta;
  private Analytics mAnalytics;

  public UserVisibility(ReactApplicationContext reactApplicationContext) {
    super(reactApplicationContext);
    mVisibilityMeta = new WeakHashMap<>(1 << 10);
    // The module registers itself as the tracker's listener, so visibility reports arrive in
    // onUserVisible.
    mUserVisibilityTracker = new UserVisibilityTracker(this);
    mAnalytics = Analytics.getInstance(reactApplicationContext);
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @ReactMethod
  public void track(int id, ReadableArray tracks) {
    UiThreadUtil.runOnUiThread(() -> {
      for (int i = 0; i < tracks.size(); i++) {
        ReadableArray track = tracks.getArray(i);
        // Each entry is [tag] to stop tracking or [tag, json] to start. A tag that does not
        // resolve is skipped, and the rest of the batch is still tracked.
        View view = resolveViewWithTag(track.getInt(0));
        if (view == null) continue;

        if (track.size() < 2) {
          // Removing the metadata too means a late visibility report for this view sends nothing.
          mVisibilityMeta.remove(view);
          mUserVisibilityTracker.untrack(view);
        } else {
          String data = track.getString(1);
          // A newer JSON string for the same view replaces the earlier one.
          mVisibilityMeta.put(view, data);
          mUserVisibilityTracker.track(view);
        }
      }
    });
  }

  @Override
  public void onUserVisible(View... views) {
    for (View v: views) {
      if (mVisibilityMeta.containsKey(v)) {
        String data = mVisibilityMeta.get(v);
        // Removed before reporting, so a repeated callback for the same view finds no entry and
        // sends nothing until track registers it again.
        mVisibilityMeta.remove(v);

        if (data == null) continue;

        try {
          // The JSON must be an object with a "data" key: '{"data":{"id":7}}' sends {"id":7},
          // while text without that key throws, is printed, and its entry is already gone.
          mAnalytics.collect("view-visible", new JSONObject(data).get("data"));
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Looks the UI manager up on first use and caches it in mUIManagerModule, the same field
   * resolveViewWithTag fills.
   */
  private UIManagerModule getUIManagerModule() {
    if(mUIManagerModule == null) {
      mUIManagerModule = getReactApplicationContext().getNativeModule(UIManagerModule.class);
    }

    return mUIManagerModule;
  }

  /**
   * Returns null when the UI manager is unavailable or resolveView throws, and track then skips
   * that entry.
   */
  private View resolveViewWithTag(int tag) {
    try {
      if(mUIManagerModule == null) {
        mUIManagerModule = getReactApplicationContext().getNativeModule(UIManagerModule.class);
      }

      if(mUIManagerModule == null) {
        return null;
      }

      return mUIManagerModule.resolveView(tag);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }
}
