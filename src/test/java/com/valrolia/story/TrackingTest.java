/*
 * Robolectric tests for the app's tracking: the setFaceBookAppId call, Umeng page and event
 * logging, BCAnalytics batching events to a URL, and UserVisibility reporting views once they are
 * on screen. A local HTTP server records the JSON body of every request in posts. Each test starts
 * with no Analytics instance, a resumed MainActivity and a bridge bound to it. Views are added to
 * the React root view and laid out by hand, and idling the main looper lets visibility checks run
 * before posts are read.
 */
package com.valrolia.story;

import static com.valrolia.story.host.Bridge.array;
import static com.valrolia.story.host.Bridge.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.sun.net.httpserver.HttpServer;
import com.umeng.analytics.MobclickAgent;
import com.valrolia.story.host.Bridge;
import com.valrolia.story.tools.Analytics;
import com.valrolia.story.tools.UserVisibilityTracker;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
  private HttpServer server;
  private String url;
  private final BlockingQueue<JSONObject> posts = new LinkedBlockingQueue<>();
  private MainActivity activity;
  private Bridge bridge;

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try {
        // A body that is not JSON fails on the server thread and adds nothing to posts.
        posts.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    // BCAnalytics posts events here once it is configured with this URL.
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    // one Analytics a process, and tests share a process
    ReflectionHelpers.setStaticField(Analytics.class, "sInstance", null);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = Bridge.start(RuntimeEnvironment.getApplication());
    bridge.context.onHostResume(activity);
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void facebookAppIdIsTheManifestsUntilSet() {
    // An empty id asks for the current one, at first the id from the manifest; a non-empty id
    // replaces it and returns true.
    assertEquals("100000000000000", bridge.call("BNAdditionalApi", "setFaceBookAppId", "").value());
    assertEquals(true, bridge.call("BNAdditionalApi", "setFaceBookAppId", "200000000000000").value());
    assertEquals("200000000000000", bridge.call("BNAdditionalApi", "setFaceBookAppId", "").value());
  }

  @Test
  public void umengGetsPagesAndEvents() {
    // MobclickAgent keeps its records across tests, so only those added here are compared.
    int before = MobclickAgent.recorded().size();
    // From an empty previous page only Home starts; the next change ends Home and starts Reader.
    assertEquals(true, bridge.call("BNAdditionalApi", "logScreenChange", "", "Home").value());
    assertEquals(true, bridge.call("BNAdditionalApi", "logScreenChange", "Home", "Reader").value());
    assertEquals(true, bridge.call("BNAdditionalApi", "logEvent", "open_book", map("book", "Dune")).value());
    // An event with an empty name returns true but records nothing.
    assertEquals(true, bridge.call("BNAdditionalApi", "logEvent", "", map()).value());
    List<String> recorded = MobclickAgent.recorded();
    assertEquals(Arrays.asList("start Home", "end Home", "start Reader", "event open_book {book=Dune}"),
        recorded.subList(before, recorded.size()));
  }

  @Test
  public void analyticsPostsWhenTheCacheFillsAndOnTheTimer() throws Exception {
    // Events appended before a URL is set are kept, but filling the cache or setting an invalid
    // URL posts nothing.
    bridge.call("BCAnalytics", "append", "before-url");
    bridge.call("BCAnalytics", "config", map("cacheSize", 1));
    bridge.call("BCAnalytics", "append", "still-no-url");
    bridge.call("BCAnalytics", "config", map("url", "not a url"));
    assertNull(posts.poll(300, TimeUnit.MILLISECONDS));

    // With a valid URL and room for three, the third event fills the cache, so before-url,
    // still-no-url and open go out in one post, in that order, with the configured ids.
    bridge.call("BCAnalytics", "config", map("url", url, "cacheSize", 3, "deviceId", "device-1", "userId", "reader-7"));
    bridge.call("BCAnalytics", "append", "open");
    JSONObject post = posts.poll(5, TimeUnit.SECONDS);
    assertEquals("device-1", post.getString("deviceId"));
    assertEquals("reader-7", post.getString("userId"));
    JSONArray events = post.getJSONArray("events");
    assertEquals(3, events.length());
    assertEquals("before-url", events.getJSONObject(0).getString("name"));
    assertEquals("open", events.getJSONObject(2).getString("name"));

    // With autoReport the timer posts what is cached, here the single tick, long before 100 events
    // could fill the cache.
    bridge.call("BCAnalytics", "config", map("cacheSize", 100, "autoReport", true, "duration", 200));
    bridge.call("BCAnalytics", "append", "tick");
    assertEquals("tick", posts.poll(5, TimeUnit.SECONDS).getJSONArray("events").getJSONObject(0).getString("name"));
    // Turns the timer off so it posts nothing after the test.
    bridge.call("BCAnalytics", "config", map("autoReport", false));
  }

  /**
   * Adds a 200 by 100 view at the given top to the React root view.
   */
  private View place(int top) {
    ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    View view = new View(activity);
    root.addView(view);
    // React Native's layout engine places the views it creates
    view.layout(0, top, 200, top + 100);
    return view;
  }

  @Test
  public void userVisibilityReportsEachTrackedViewOnceWhenItShows() throws Exception {
    // A cache of one makes each visibility event its own post.
    bridge.call("BCAnalytics", "config", map("url", url, "cacheSize", 1));
    int first = bridge.tag(place(0));
    int second = bridge.tag(place(150));
    int dropped = bridge.tag(place(300));
    int notJson = bridge.tag(place(400));
    int noData = bridge.tag(place(500));
    int offScreen = bridge.tag(place(5000));
    // Entries are a tag and JSON: 999 is no view, an entry with only a tag stops tracking that
    // view, text that is not JSON or lacks data is ignored, and the view at 5000 is off screen, so
    // only first and second are reported.
    bridge.call("UserVisibility", "track", 1, array(
        array(first, "{\"data\": {\"book\": 1}}"), array(999), array(second, "{\"data\": \"chapter-2\"}"),
        array(dropped, "{\"data\": 3}"), array(dropped), array(notJson, "not json"), array(noData, "{\"other\": 1}"),
        array(offScreen, "{\"data\": 6}")));
    // Visibility is checked on the main looper, and several idles let the checks and their posts
    // run.
    for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();

    List<Object> seen = new java.util.ArrayList<>();
    // Collects posts until none arrives for a second.
    for (JSONObject post; (post = posts.poll(1, TimeUnit.SECONDS)) != null; ) {
      JSONObject event = post.getJSONArray("events").getJSONObject(0);
      assertEquals("view-visible", event.getString("name"));
      seen.add(event.get("data").toString());
    }
    assertEquals(2, seen.size());
    // Posts may arrive in any order, so the data values are compared as a set; data is sent as
    // given, an object or a string.
    assertEquals(new java.util.HashSet<>(Arrays.asList("{\"book\":1}", "chapter-2")), new java.util.HashSet<>(seen));

    // Tracking a view again with new data reports it again.
    bridge.call("UserVisibility", "track", 1, array(array(first, "{\"data\": \"again\"}")));
    for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    assertEquals("again", posts.poll(2, TimeUnit.SECONDS).getJSONArray("events").getJSONObject(0).getString("data"));
  }

  private static int scrollListeners(View view) {
    // Reads the private listener list of the view's tree observer, counting a null list as zero.
    Object listeners = ReflectionHelpers.getField(view.getViewTreeObserver(), "mOnScrollChangedListeners");
    return listeners == null ? 0 : ReflectionHelpers.<Integer>callInstanceMethod(listeners, "size");
  }

  @Test
  public void trackersLeaveTheViewWhenTrackedAgainAndTheQueueWhenDropped() {
    View view = place(5000);
    int tag = bridge.tag(view);
    int listeners = scrollListeners(view);
    bridge.call("UserVisibility", "track", 1, array(array(tag, "{\"data\": 1}")));
    bridge.call("UserVisibility", "track", 1, array(array(tag, "{\"data\": 2}")));
    bridge.call("UserVisibility", "track", 1, array(array(tag)));
    shadowOf(Looper.getMainLooper()).idle();
    // Tracking the same view twice and then untracking it leaves as many scroll listeners as
    // before, so each new track replaces the old listener.
    assertEquals(listeners, scrollListeners(view));

    List<?> handlers = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mIdleHandlers");
    List<Object> added = new java.util.ArrayList<>();
    int before = handlers.size();
    // A new tracker with no reference kept adds one idle handler to the main queue.
    new UserVisibilityTracker(views -> { });
    added.addAll(handlers.subList(before, handlers.size()));
    assertEquals(1, added.size());
    // Garbage collection, a posted message and idling, up to ten rounds, let the queue drop that
    // handler once the tracker is unreachable.
    for (int i = 0; i < 10 && handlers.contains(added.get(0)); i++) {
      System.gc();
      new android.os.Handler(Looper.getMainLooper()).post(() -> { });
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(handlers.contains(added.get(0)));
  }
}
