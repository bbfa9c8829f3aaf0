/*
 * Robolectric tests that start the React host over MainActivity and drive the app's native modules
 * through Bridge: DeviceInfo and BuildConfig constants, AppContext window flags, splash and
 * restart, and the ContentObserver module's change events. Each test gets a fresh activity and
 * bridge from start, whose onHostResume gives modules a current activity. Calls that post work to
 * the main thread are followed by idling the main looper before the window or the events are
 * checked. Some state lasts for the whole process, so tests reset cached statics by reflection or
 * put changed settings back.
 */
package com.valrolia.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.UserDictionary;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.valrolia.story.host.Bridge;
import com.valrolia.story.react.module.DeviceInfo;

import java.security.Permission;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
  private MainActivity activity;
  private Bridge bridge;

  @Before
  public void start() {
    // setup drives the activity through create, start and resume, so its content view already
    // holds the React root view when a test begins.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = Bridge.start(RuntimeEnvironment.getApplication());
    // Modules that act on the window find the activity through this context; after onHostDestroy
    // they have none, as the end of appContextSetsWindowFlagsAndHidesTheSplash shows.
    bridge.context.onHostResume(activity);
  }

  /**
   * Returns the DeviceInfo constants as a fresh process would see them with the given installer:
   * the one-element cache arrays are emptied, the package manager reports the installer, and a new
   * bridge builds the module's constants again.
   */
  private Map<String, Object> deviceInfo(String installer) {
    // the installer and channel are read once a process, as on a device
    ((String[]) ReflectionHelpers.getStaticField(DeviceInfo.class, "mInstaller"))[0] = null;
    ((String[]) ReflectionHelpers.getStaticField(DeviceInfo.class, "mAppChannel"))[0] = null;
    RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.valrolia.story", installer);
    return Bridge.start(RuntimeEnvironment.getApplication()).constants("DeviceInfo");
  }

  @Test
  public void deviceInfoAddsDeviceInstallAndIdConstantsToTheStockOnes() {
    Map<String, Object> info = deviceInfo(null);
    assertNotNull(info.get("Dimensions"));
    // With no installer, both installer and appChannel fall back to unknown.
    assertEquals("unknown", info.get("installer"));
    assertEquals("unknown", info.get("appChannel"));
    assertEquals(Build.BRAND + "-" + Build.MANUFACTURER + "-" + Build.MODEL, info.get("deviceModel"));
    assertEquals(Build.VERSION.RELEASE, info.get("os"));
    assertEquals(false, info.get("isPad"));
    // udid is androidId when the device has one, and otherwise the id stored on disk.
    assertEquals(info.get("androidId") == null ? info.get("diskStoredId") : info.get("androidId"), info.get("udid"));
    // Each of these ids is 36 characters long, the length of a UUID in its usual hyphenated text
    // form.
    assertEquals(36, ((String) info.get("psuedoId")).length());
    assertEquals(36, ((String) info.get("advertisingId")).length());
    assertEquals(false, info.get("isLimitAdTrackingEnabled"));
    assertTrue(info.containsKey("drmId"));
    // A second fresh read with cleared caches gives the same diskStoredId, so the id is read back
    // rather than made anew on each start.
    assertEquals(info.get("diskStoredId"), deviceInfo(null).get("diskStoredId"));

    // The Play Store installer maps to the channel GooglePlay; any other installer name is trimmed
    // and used as both installer and channel, so " com.other.store " becomes com.other.store.
    assertEquals("GooglePlay", deviceInfo("com.android.vending").get("appChannel"));
    Map<String, Object> other = deviceInfo(" com.other.store ");
    assertEquals("com.other.store", other.get("installer"));
    assertEquals("com.other.store", other.get("appChannel"));
    // The large screen qualifier turns isPad true, and it stays set for the rest of this test.
    RuntimeEnvironment.setQualifiers("+large");
    assertEquals(true, deviceInfo(null).get("isPad"));

    // React Native 0.71's bridge lists only the stock module's methods for a subclass of it, so this
    // one is called on the module itself
    Object[] fonts = new Object[1];
    ((DeviceInfo) bridge.module("DeviceInfo")).loadValidFonts(false, new PromiseImpl(args -> fonts[0] = args[0], null));
    // loadValidFonts resolves with an array, which the PromiseImpl resolve callback stores in
    // fonts[0]; its entries must be exactly the family names in Typeface's static system font map,
    // with order ignored.
    assertEquals(((Map<?, ?>) ReflectionHelpers.getStaticField(android.graphics.Typeface.class, "sSystemFontMap")).keySet(),
        new java.util.HashSet<>(((ReadableArray) fonts[0]).toArrayList()));
  }

  @Test
  public void buildConfigReportsBuildSettingsAndTheFlavor() {
    Map<String, Object> constants = bridge.constants("BuildConfig");
    assertEquals("com.valrolia.story", constants.get("APPLICATION_ID"));
    // Numbers cross the bridge as doubles, so the version code 2749 is compared as 2749.0.
    assertEquals(2749.0, constants.get("VERSION_CODE"));
    assertEquals("1.2.749", constants.get("VERSION_NAME"));
    // API_HOST follows BuildSettings instead of a fixed string.
    assertEquals(BuildSettings.Instance().getApiHost(), constants.get("API_HOST"));
    assertEquals(false, constants.get("DEV_TRIAL"));
    assertEquals(java.util.Arrays.asList("production", "staging"), constants.get("flavors"));
    assertEquals("production", constants.get("flavor"));
    // setFlavor changes the flavor that a later constants call reports.
    bridge.call("BuildConfig", "setFlavor", "staging");
    assertEquals("staging", bridge.constants("BuildConfig").get("flavor"));
    // Puts back the production flavor the test found at its start.
    bridge.call("BuildConfig", "setFlavor", "production");
  }

  @Test
  public void appContextSetsWindowFlagsAndHidesTheSplash() {
    int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    // The module exports the platform's FLAG_KEEP_SCREEN_ON value as a double, so script can pass
    // it back to setWindowFlag.
    assertEquals((double) flag, bridge.constants("AppContext").get("FLAG_KEEP_SCREEN_ON"));
    bridge.call("AppContext", "setWindowFlag", flag, true);
    // setWindowFlag applies its change on the main thread, so the looper must be idled before the
    // window attributes show it.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue((activity.getWindow().getAttributes().flags & flag) != 0);
    bridge.call("AppContext", "setWindowFlag", flag, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, activity.getWindow().getAttributes().flags & flag);

    ViewGroup content = activity.findViewById(android.R.id.content);
    bridge.call("AppContext", "hideSplashScreen");
    shadowOf(Looper.getMainLooper()).idle();
    // Hiding the splash leaves the React root view as the content view's only child, where
    // StartTest finds two children before.
    assertEquals(1, content.getChildCount());
    assertTrue(content.getChildAt(0) instanceof ReactRootView);

    // With the host destroyed there is no current activity: the flag call leaves the window alone,
    // and restart returns without ending the process, since the test keeps running.
    bridge.context.onHostDestroy();
    bridge.call("AppContext", "setWindowFlag", flag, true);
    bridge.call("AppContext", "hideSplashScreen");
    bridge.call("AppContext", "restart");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, activity.getWindow().getAttributes().flags & flag);
  }

  @Test
  @SuppressWarnings("removal")
  public void restartSchedulesTheLauncherActivityAndExits() {
    // restart ends the process with System.exit, which would stop the test JVM, so this
    // SecurityManager turns the exit into a SecurityException carrying the status; checkPermission
    // allows everything else, including putting the old manager back in finally.
    SecurityManager none = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
      @Override public void checkPermission(Permission perm) {}
    });
    try {
      // The message is the call's result, and the assertion fails if restart ever returns instead
      // of exiting.
      assertTrue(bridge.call("AppContext", "restart").toString(), false);
    } catch (RuntimeException exited) {
      // The attempted exit must carry status 0.
      assertTrue(String.valueOf(exited), String.valueOf(exited).contains("exit 0"));
    } finally {
      System.setSecurityManager(none);
    }
    // Before exiting, restart scheduled an alarm whose PendingIntent starts MainActivity.
    AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
        .getSavedIntent().getComponent().getClassName());
  }

  /** A user dictionary whose rows are (word, frequency, weight, time added). */
  public static class Dictionary extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"word", "frequency", "weight", "added"});
      cursor.addRow(new Object[] {"alpha", 1, 0.5, 0L});
      // The last row's word is the last segment of the queried URI, so the event data shows which
      // URI was queried.
      cursor.addRow(new Object[] {uri.getLastPathSegment(), 250, 1.25, 1700000000000L});
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void contentObserverSendsTheChangedUrisLastRowUntilStopped() {
    // Registers Dictionary under the user dictionary authority, so queries on Words.CONTENT_URI
    // reach it.
    Robolectric.setupContentProvider(Dictionary.class, UserDictionary.AUTHORITY);
    // The source names a class, with $ for a nested one, and a static field holding the URI to
    // observe.
    String source = "android.provider.UserDictionary$Words.CONTENT_URI";
    // start resolves with a numeric handle; it tags each event and is what stop takes.
    int handle = ((Double) bridge.call("ContentObserver", "start", source).value()).intValue();
    Uri changed = Uri.withAppendedPath(UserDictionary.Words.CONTENT_URI, "omega");
    // A change to a child of Words.CONTENT_URI reaches the observer, and its event is delivered
    // once the main looper is idled.
    RuntimeEnvironment.getApplication().getContentResolver().notifyChange(changed, null);
    shadowOf(Looper.getMainLooper()).idle();

    List<Object> events = bridge.events("ContentObserver.onChange");
    assertEquals(1, events.size());
    Map<String, Object> event = ((ReadableMap) events.get(0)).toHashMap();
    assertEquals((double) handle, event.get("observer"));
    assertEquals(source, event.get("type"));
    assertEquals(changed.toString(), event.get("uri"));
    // Only the cursor's last row is sent, queried with the changed URI: word is omega from its
    // last segment, and the long 1700000000000 arrives as the double 1.7e12.
    assertEquals(java.util.Arrays.asList(Bridge.map("word", "omega", "frequency", 250, "weight", 1.25, "added", 1.7e12).toHashMap()), event.get("data"));

    bridge.call("ContentObserver", "stop", handle);
    RuntimeEnvironment.getApplication().getContentResolver().notifyChange(changed, null);
    shadowOf(Looper.getMainLooper()).idle();
    // After stop, the same change adds no event.
    assertEquals(1, bridge.events("ContentObserver.onChange").size());
    // An unknown class rejects the start call, and an unknown field leaves it unresolved.
    assertTrue(bridge.call("ContentObserver", "start", "android.provider.Nowhere.CONTENT_URI").rejected());
    assertFalse(bridge.call("ContentObserver", "start", "android.provider.UserDictionary$Words.NO_FIELD").resolved());
  }
}
