// Stand-in for the device and for React Native's JavaScript side: starts the app in Robolectric, which
// builds MainApplication and MainActivity from the manifest, and prints what started.
package com.valrolia.story.host;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.ViewManager;
import com.valrolia.story.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    // outside servers point at a closed port on this machine, as in the tests
    for (String[] setting : new String[][] {{"story.apiHost", "http://127.0.0.1:9"}, {"http.proxyHost", "127.0.0.1"},
        {"http.proxyPort", "9"}, {"https.proxyHost", "127.0.0.1"}, {"https.proxyPort", "9"}}) {
      if (System.getProperty(setting[0]) == null) System.setProperty(setting[0], setting[1]);
    }
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = Bridge.start(RuntimeEnvironment.getApplication());
    System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
    System.out.println("native modules:");
    for (Map.Entry<String, String> module : bridge.moduleClasses.entrySet()) {
      System.out.println("  " + module.getKey() + " -> " + module.getValue());
    }
    System.out.println("view managers:");
    for (Map.Entry<String, ViewManager> manager : bridge.viewManagers.entrySet()) {
      System.out.println("  " + manager.getKey() + " -> " + manager.getValue().getClass().getName());
    }
    ViewGroup content = activity.findViewById(android.R.id.content);
    System.out.println("activity: " + activity.getClass().getName() + ", content views:");
    for (int i = 0; i < content.getChildCount(); i++) {
      View view = content.getChildAt(i);
      System.out.println("  " + view.getClass().getName() + (view instanceof ReactRootView ? " (root view)" : " (splash)"));
    }
  }
}
