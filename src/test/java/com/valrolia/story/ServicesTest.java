/*
 * Robolectric tests for the background services that report the device record and the install
 * referrer to the API host. A local HTTP server on a free loopback port records each request's
 * path and body in posts and answers with the status held in answer, and story.apiHost points the
 * services at it. Tests wait on posts for requests and call run so background lookups post back to
 * the main looper and delayed tasks fire. The services keep state for the whole process, so tests
 * reset fields by reflection or rely on what the app's own start already did.
 */
package com.valrolia.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valrolia.story.host.InstallReferrerService;
import com.valrolia.story.service.DeviceInfoService;
import com.valrolia.story.service.UserAttributionService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
  private HttpServer server;
  private final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
  /**
   * volatile because the server thread reads it while the test thread changes it between uploads.
   */
  private volatile int answer = 200;
  private Application app;

  @Before
  public void serve() throws Exception {
    // Port 0 picks a free port; the second 0 keeps the default backlog.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      posts.add(new String[] {exchange.getRequestURI().getPath(),
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
      // A length of -1 sends no response body.
      exchange.sendResponseHeaders(answer, -1);
      exchange.close();
    });
    server.start();
    // The services read the API host from this property, so their requests reach the local server.
    System.setProperty("story.apiHost", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void stop() {
    server.stop(0);
    // Clearing it keeps the port of a stopped server out of later tests.
    System.clearProperty("story.apiHost");
  }

  /** Lets background lookups finish while the main looper runs, then moves its clock on. */
  private void run(long seconds) throws InterruptedException {
    // Twenty rounds of idling with 25 ms pauses, about half a second, let work on other threads
    // post back to the main looper before the clock jumps.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    // idleFor advances the main looper's clock, running tasks delayed by up to that many seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void deviceInfoServicePostsTheDeviceOnceAfterTheLastLookup() throws Exception {
    // the app's start queued the sync; the service runs once a process, and tests share a process
    ReflectionHelpers.setField(DeviceInfoService.sharedInstance(), "mApplication", null);
    ReflectionHelpers.setField(DeviceInfoService.sharedInstance(), "mDeviceInfo", new JSONObject());
    // The post waits for the lookups and then a delay; the clock moves 1 and then 6 more seconds
    // before the request is expected.
    run(1);
    run(6);
    String[] post = posts.poll(10, TimeUnit.SECONDS);
    assertEquals("/v1/devices", post[0]);
    JSONObject device = new JSONObject(post[1]);
    for (String key : new String[] {"platform", "os", "osVersion", "device", "brand", "sysBuild", "deviceId", "model",
        "appVersion", "appVersionCode", "appChannel", "applicationId", "locale", "timezone", "density", "resolution",
        "umengUTDID", "firebaseInstallationId", "firebaseInstallationToken", "firebaseInstanceId",
        "firebaseInstanceToken", "advertisingId", "isLimitAdTrackingEnabled", "timestamp"}) {
      assertTrue(key, device.has(key));
    }
    assertEquals("android", device.get("platform"));
    assertEquals("1.2.749", device.get("appVersion"));
    // appVersionCode is sent as the string 2749, unlike the double BuildConfig exports.
    assertEquals("2749", device.get("appVersionCode"));
    assertFalse("Umeng gave no UMID", device.has("umengId"));
    // No second post follows the first.
    assertNull(posts.poll(1, TimeUnit.SECONDS));

    // Starting the app again in the same process posts no new device record.
    app.onCreate();
    run(7);
    assertNull(posts.poll(1, TimeUnit.SECONDS));
  }

  private SharedPreferences attribution() {
    return app.getSharedPreferences("UserAttribution", Context.MODE_PRIVATE);
  }

  /**
   * Lowercase hex SHA-256 of the text's bytes in the platform's default charset, used to check the
   * upload's signature.
   */
  private static String sha256(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes())) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  @Test
  public void userAttributionUploadsTheReferrerOnceSigned() throws Exception {
    // at the app's start there was no Play Store: the lookup failed and left the status at none
    assertEquals("none", attribution().getString("uploadStatus", "none"));
    // Gives the referrer service a referrer, click and begin times in seconds and an install
    // version.
    InstallReferrerService.install(app, InstallReferrerService.details("utm_source=ads", 1700000000L, 1700000100L, "1.2.749"));
    // The first upload gets 503, so it is left for a later retry.
    answer = 503;
    // Running the app's start again picks up the installed referrer and uploads it.
    app.onCreate();
    run(0);
    String[] post = posts.poll(10, TimeUnit.SECONDS);
    assertEquals("/v1/attributions", post[0]);
    JSONObject record = new JSONObject(post[1]);
    assertEquals("utm_source=ads", record.getJSONObject("referrer").getString("install_referrer"));
    // The signature hashes each referrer field as key=value, keys in alphabetical order with no
    // separators, followed by the package name; the server timestamps are one above the times
    // given, so 1700000000 becomes 1700000001.
    assertEquals(sha256("google_play_instant=false" + "install_begin_timestamp_seconds=1700000100"
        + "install_begin_timestamp_server_seconds=1700000101" + "install_referrer=utm_source=ads"
        + "install_version=1.2.749" + "referrer_click_timestamp_seconds=1700000000"
        + "referrer_click_timestamp_server_seconds=1700000001" + "com.valrolia.story"), record.getString("signature"));
    // The failure status is saved after the response arrives, so the test waits briefly before
    // reading it.
    Thread.sleep(200);
    // After the 503 the status is noneUpload, distinct from none before any referrer was saved.
    assertEquals("noneUpload", attribution().getString("uploadStatus", null));

    answer = 201;
    // With 201, init sends the same saved referrer again.
    UserAttributionService.init(app, "/v1/attributions");
    assertEquals(record.getJSONObject("referrer").toString(), new JSONObject(posts.poll(10, TimeUnit.SECONDS)[1]).getJSONObject("referrer").toString());
    // Waits up to two seconds, 100 rounds of 20 ms, for the success to be stored.
    for (int i = 0; i < 100 && !"uploaded".equals(attribution().getString("uploadStatus", null)); i++) Thread.sleep(20);
    assertEquals("uploaded", attribution().getString("uploadStatus", null));
    // Once uploaded, init sends nothing more.
    UserAttributionService.init(app, "/v1/attributions");
    run(0);
    assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void anEmptyReferrerSavesNothing() throws Exception {
    InstallReferrerService.install(app, InstallReferrerService.details("", 0, 0, "1.2.749"));
    UserAttributionService.init(app, "/v1/attributions");
    run(0);
    assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
    // An empty referrer saves neither a status nor a referrer, and nothing is posted.
    assertEquals("none", attribution().getString("uploadStatus", "none"));
    assertFalse(attribution().contains("referrer"));
  }
}
