/*
 * Robolectric tests that drive the GoogleMobileAds and TapjoyHelper native modules through Bridge.
 * Before each test, they build MainActivity, start a Bridge on the application and resume its
 * React context with that activity. Calls go in through bridge.call, and emitted events are read
 * back from bridge.events and bridge.jsCalls. The main looper is drained so that ad callbacks
 * posted there run.
 */
package com.valrolia.story;

import static com.valrolia.story.host.Bridge.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.valrolia.story.host.Bridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
public class AdsTest {
  /**
   * Two separate units, so a test can check that loading one does not replace the other; each is
   * expected to load with a reward of 10 coins.
   */
  private static final String UNIT = "ca-app-pub-3940256099942544/1712485313";
  private static final String OTHER = "ca-app-pub-3940256099942544/5224354917";
  private Bridge bridge;

  @Before
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = Bridge.start(RuntimeEnvironment.getApplication());
    // Resumes the React context with the built activity, as a host does when it comes to the
    // front, before any module call.
    bridge.context.onHostResume(activity);
  }

  /** Runs the main thread's work, then a second more, in which the viewer closes a shown ad. */
  private static void settle() {
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /**
   * Returns the newest event of that name after settling; if none was emitted, get(-1) throws
   * IndexOutOfBoundsException, failing the test.
   */
  private Map<String, Object> last(String event) {
    settle();
    List<Object> events = bridge.events(event);
    return ((ReadableMap) events.get(events.size() - 1)).toHashMap();
  }

  @Test
  public void rewardedAdsLoadShowOnceAndEarnTheirReward() {
    // The event-name constant equals its own name, so JavaScript can listen on the constant.
    assertEquals("REWARDED_EARN_REWARD", bridge.constants("GoogleMobileAds").get("REWARDED_EARN_REWARD"));
    bridge.call("GoogleMobileAds", "loadRewardedAd", UNIT);
    // Loading OTHER after UNIT keeps both: the newest REWARDED_LOADED names OTHER, yet UNIT still
    // shows below.
    bridge.call("GoogleMobileAds", "loadRewardedAd", OTHER);
    assertEquals(OTHER, last("REWARDED_LOADED").get("adUnitId"));
    // The expected map goes through the same toHashMap conversion, so the 10 is compared in the
    // form the bridge returns.
    assertEquals(map("type", "coins", "amount", 10).toHashMap(), last("REWARDED_LOADED").get("adReward"));
    // Takes the loaded UNIT ad from the module's private map before showing, since the ad is
    // dropped once shown, to check its server-side options afterwards.
    RewardedAd ad = ReflectionHelpers.<Map<String, RewardedAd>>getField(bridge.module("GoogleMobileAds"), "rewardedAdMap").get(UNIT);

    // userIdentifier and customRewardString should end up as the ad's server-side verification
    // user id and custom data.
    bridge.call("GoogleMobileAds", "showRewardedAd", UNIT, map("userIdentifier", "reader-7", "customRewardString", "chapter-3"));
    settle();
    List<String> shown = new ArrayList<>();
    // jsCalls records every emitted event in order, with the event name as the first argument.
    for (Bridge.JsCall call : bridge.jsCalls) shown.add((String) call.args[0]);
    assertEquals(Arrays.asList("REWARDED_LOADED", "REWARDED_LOADED", "REWARDED_DID_PRESENT",
        "REWARDED_DID_RECORD_IMPRESSION", "REWARDED_EARN_REWARD", "REWARDED_DID_DISMISS"), shown);
    // Bridge maps carry numbers as doubles, so the reward amount reads back as 10.0.
    assertEquals(10.0, ((Map<?, ?>) last("REWARDED_EARN_REWARD").get("adReward")).get("amount"));
    assertEquals("reader-7", ad.getServerSideVerificationOptions().getUserId());
    assertEquals("chapter-3", ad.getServerSideVerificationOptions().getCustomData());

    // A second show of UNIT fails with code -1: a rewarded ad can be shown only once.
    bridge.call("GoogleMobileAds", "showRewardedAd", UNIT, map());
    assertEquals(-1.0, last("REWARDED_ERROR").get("code"));
    // OTHER was untouched by showing UNIT, so it shows and dismisses normally.
    bridge.call("GoogleMobileAds", "showRewardedAd", OTHER, map());
    assertEquals(OTHER, last("REWARDED_DID_DISMISS").get("adUnitId"));
  }

  @Test
  public void anAdLoadedAgainWhileTheShownOneIsOpenIsKept() {
    bridge.call("GoogleMobileAds", "loadRewardedAd", UNIT);
    shadowOf(Looper.getMainLooper()).idle();
    bridge.call("GoogleMobileAds", "showRewardedAd", UNIT, map());
    shadowOf(Looper.getMainLooper()).idle();
    // Only idle(), not the extra second, has run, so the ad is still open: the reward fired but no
    // dismiss yet.
    assertEquals(1, bridge.events("REWARDED_EARN_REWARD").size());
    // Reloading the same unit while its previous ad is still open.
    bridge.call("GoogleMobileAds", "loadRewardedAd", UNIT);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, bridge.events("REWARDED_DID_DISMISS").size());
    // last() settles, letting the first ad's dismiss arrive after the reload.
    assertEquals(UNIT, last("REWARDED_DID_DISMISS").get("adUnitId"));

    bridge.call("GoogleMobileAds", "showRewardedAd", UNIT, map());
    settle();
    // The second show succeeds without an error, so the ad loaded while the old one was open
    // survived that ad's dismissal.
    assertEquals(2, bridge.events("REWARDED_EARN_REWARD").size());
    assertEquals(0, bridge.events("REWARDED_ERROR").size());
  }

  @Test
  public void aFailedLoadOrAShowBeforeLoadingIsAnError() {
    // An invalid unit fails the load with code 1 and a message starting "Invalid ad unit ID".
    bridge.call("GoogleMobileAds", "loadRewardedAd", "not-a-unit");
    Map<String, Object> error = last("REWARDED_ERROR");
    assertEquals("not-a-unit", error.get("adUnitId"));
    assertEquals(1.0, error.get("code"));
    assertTrue(((String) error.get("message")).startsWith("Invalid ad unit ID"));
    bridge.call("GoogleMobileAds", "showRewardedAd", UNIT, map());
    // UNIT was never loaded in this test, so showing it gives code -1 with a fixed message; the
    // whole event map is compared.
    assertEquals(map("adUnitId", UNIT, "code", -1, "message", "No rewarded ad loaded.").toHashMap(), last("REWARDED_ERROR"));
  }

  /**
   * Gathers all TapjoyHelper events as maps, then clears bridge.jsCalls so the next batch starts
   * from nothing.
   */
  private List<Map<String, Object>> tapjoy() {
    List<Map<String, Object>> events = new ArrayList<>();
    for (Object event : bridge.events("TapjoyHelper")) events.add(((ReadableMap) event).toHashMap());
    bridge.jsCalls.clear();
    return events;
  }

  /**
   * Builds an expected event from key/value pairs; eventType is put last, so it wins over any
   * "eventType" passed in.
   */
  private static Map<String, Object> event(String type, Object... more) {
    Map<String, Object> event = new HashMap<>(map(more).toHashMap());
    event.put("eventType", type);
    return event;
  }

  @Test
  public void tapjoyPlacementsLoadShowAndAct() {
    // The placement is created before any connect. With an empty key, connect fails, and loadAd
    // then reports "SDK not connected".
    bridge.call("TapjoyHelper", "createForAdRequest", "offerwall");
    bridge.call("TapjoyHelper", "connect", "", "reader-7");
    bridge.call("TapjoyHelper", "loadAd", "offerwall");
    assertEquals(Arrays.asList(event("ConnectFailure", "error", "Connect Failure"),
        event("RequestFailure", "error", "SDK not connected")), tapjoy());

    // A successful connect passes its user id to Tapjoy; setUserId and setDebugEnabled then change
    // it directly.
    bridge.call("TapjoyHelper", "connect", "sdk-key", "reader-7");
    assertEquals("reader-7", Tapjoy.getUserID());
    bridge.call("TapjoyHelper", "setUserId", "reader-8");
    bridge.call("TapjoyHelper", "setDebugEnabled", true);
    assertEquals("reader-8", Tapjoy.getUserID());
    assertTrue(Tapjoy.isDebugEnabled());
    bridge.call("TapjoyHelper", "loadAd", "offerwall");
    bridge.call("TapjoyHelper", "showAd", "offerwall");
    // The placement created at the start is fetched from Tapjoy so its listener can be called
    // directly, as the SDK would call it.
    TJPlacement placement = Tapjoy.placement("offerwall");
    // Request with fixed id and token that the purchase and reward events should echo.
    TJActionRequest request = new TJActionRequest() {
      @Override public String getRequestId() { return "request-1"; }
      @Override public String getToken() { return "token-1"; }
      @Override public void completed() {}
      @Override public void cancelled() {}
    };
    placement.getListener().onPurchaseRequest(placement, request, "gems");
    placement.getListener().onRewardRequest(placement, request, "coins", 5);
    // Loading gives RequestSuccess then ContentReady; showing gives ContentShow then
    // ContentDismiss. The purchase and reward events carry only the request id and token, not the
    // item name or amount.
    assertEquals(Arrays.asList(event("ConnectSuccess"), event("RequestSuccess"), event("ContentReady"),
        event("ContentShow"), event("ContentDismiss"),
        event("PurchaseRequest", "requestId", "request-1", "token", "token-1"),
        event("RewardRequest", "requestId", "request-1", "token", "token-1")), tapjoy());

    // An unknown name fails, and after clear the created offerwall placement fails the same way,
    // so clear drops placements.
    bridge.call("TapjoyHelper", "loadAd", "unknown");
    bridge.call("TapjoyHelper", "clear");
    bridge.call("TapjoyHelper", "showAd", "offerwall");
    assertEquals(Arrays.asList(event("RequestFailure", "error", "placement not found"),
        event("RequestFailure", "error", "placement not found")), tapjoy());
  }
}
