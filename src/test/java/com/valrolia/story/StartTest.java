/*
 * Starts MainActivity and the host bridge and checks what the app registered with the host: each
 * listed native module maps to a class in the app's react.module package, the text and scroll view
 * managers are the app's own classes, and the activity's content view holds the React root view
 * first among two children.
 */
package com.valrolia.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.valrolia.story.host.Bridge;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void theAppHandsItsModulesAndViewManagersToTheHost() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = Bridge.start(RuntimeEnvironment.getApplication());

    for (String name : Arrays.asList("BNAdditionalApi", "BCAnalytics", "AppContext", "AsyncStorageExtension",
        "BuildConfig", "ContentObserver", "DeviceInfo", "GMSBillingClient", "GoogleMobileAds", "InAppBilling",
        "SQLiteConnection", "TapjoyHelper", "UserVisibility")) {
      assertTrue(name, bridge.moduleClasses.get(name).startsWith("com.valrolia.story.react.module."));
    }
    assertEquals("com.valrolia.story.react.view.TextViewManager", bridge.viewManagers.get("RCTText").getClass().getName());
    assertEquals("com.valrolia.story.react.view.ScrollViewManager", bridge.viewManagers.get("RCTScrollView").getClass().getName());

    ViewGroup content = activity.findViewById(android.R.id.content);
    // The second child is the one hideSplashScreen removes, as DeviceTest checks.
    assertEquals(2, content.getChildCount());
    assertTrue(content.getChildAt(0) instanceof ReactRootView);
  }
}
