/*
 * Robolectric tests for the InAppBilling and GMSBillingClient native modules and for
 * BillingManager, run against PlayStore, whose products and payment outcomes each test sets.
 * Before each test, a package named com.android.vending is installed, PlayStore is reset and given
 * one in-app product and one subscription, a GMSBillingClient is registered with debug logging
 * off, and the activity and Bridge are started. Results are awaited through Bridge.Result, and
 * client events are read from the bridge after draining the main looper.
 */
package com.valrolia.story;

import static com.valrolia.story.host.Bridge.array;
import static com.valrolia.story.host.Bridge.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.facebook.react.bridge.ReadableMap;
import com.valrolia.story.host.Bridge;
import com.valrolia.story.tools.billing.BillingManager;
import com.valrolia.story.tools.billing.GMSBillingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  private MainActivity activity;
  private Bridge bridge;

  @Before
  public void start() throws Exception {
    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    // Installs a package under the Play Store's name; the second test removes it to reach
    // BILLING_UNAVAILABLE.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    // PlayStore is driven through static calls, so its products and pending paid flows are reset
    // to keep tests from affecting each other.
    PlayStore.reset();
    PlayStore.addProduct("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\","
        + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"100 coins\"}");
    PlayStore.addProduct("{\"productId\":\"vip_month\",\"type\":\"subs\",\"price\":\"$4.99\","
        + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}");
    // BillingManager.defaultManager() is shared, so each test registers its client afresh; debug
    // is off here, and the logging test turns it on itself.
    BillingManager.defaultManager().registerClient(new GMSBillingClient()).setDebugEnable(false);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = Bridge.start(RuntimeEnvironment.getApplication());
    bridge.context.onHostResume(activity);
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> value(Bridge.Result result) {
    return (Map<String, Object>) result.await().value();
  }

  private String code(Bridge.Result result) {
    return result.await().error().getString("code");
  }

  @Test
  public void inAppBillingSellsProductsAndSubscriptionsThroughTheManager() {
    assertEquals(Arrays.asList("gms"), bridge.call("InAppBilling", "getBillingClients").value());
    // A product comes back as name, price, currency, type and an empty extra map, built from the
    // product JSON added in start().
    assertEquals(map("name", "coins_100", "price", "$0.99", "currency", "USD", "type", "inapp", "extra", map()).toHashMap(),
        value(bridge.call("InAppBilling", "getPurchaseProduct", "gms", "coins_100")));
    // An id not added to PlayStore is rejected with PRODUCT_NOT_FOUND.
    assertEquals("PRODUCT_NOT_FOUND", code(bridge.call("InAppBilling", "getPurchaseProduct", "gms", "coins_999")));

    // With no payNextFlow, the purchase flow ends as USER_CANCELED; payNextFlow lets only the
    // following flow pay.
    assertEquals("USER_CANCELED", code(bridge.call("InAppBilling", "requestPurchase", "gms", "coins_100", "reader-7")));
    PlayStore.payNextFlow();
    Map<String, Object> bought = value(bridge.call("InAppBilling", "requestPurchase", "gms", "coins_100", "reader-7"));
    assertEquals("coins_100", bought.get("product"));
    // The third argument to requestPurchase comes back as the purchase payload.
    assertEquals("reader-7", bought.get("payload"));
    assertEquals("PURCHASED", bought.get("state"));
    List<?> purchases = (List<?>) bridge.call("InAppBilling", "getPurchases", "gms").await().value();
    assertEquals(bought.get("token"), ((Map<?, ?>) purchases.get(0)).get("token"));
    // The purchase is listed until consumed by its id; consuming it returns the same id and
    // empties the list.
    assertEquals(bought.get("id"), value(bridge.call("InAppBilling", "consumePurchase", "gms", bought.get("id"))).get("id"));
    assertEquals(Arrays.asList(), bridge.call("InAppBilling", "getPurchases", "gms").await().value());

    assertEquals("subs", value(bridge.call("InAppBilling", "getSubscriptionProduct", "gms", "vip_month")).get("type"));
    PlayStore.payNextFlow();
    Map<String, Object> subscribed = value(bridge.call("InAppBilling", "requestSubscription", "gms", "vip_month", "reader-7"));
    // A fresh subscription is auto-renewing but not yet acknowledged; acknowledging it changes
    // both the returned map and the listing.
    assertEquals(false, subscribed.get("isAcknowledged"));
    assertEquals(true, subscribed.get("isAutoRenewing"));
    List<?> subscriptions = (List<?>) bridge.call("InAppBilling", "getSubscriptions", "gms").await().value();
    assertEquals(1, subscriptions.size());
    assertEquals(true, value(bridge.call("InAppBilling", "acknowledgeSubscription", "gms", subscribed.get("id"))).get("isAcknowledged"));
    assertEquals(true, ((Map<?, ?>) ((List<?>) bridge.call("InAppBilling", "getSubscriptions", "gms").await().value()).get(0)).get("isAcknowledged"));
  }

  @Test
  public void inAppBillingRejectsCallsOutOfOrderOrWithoutAnActivityOrAStore() {
    // A client name never registered is rejected with INVALID_CLIENT_ID.
    assertEquals("INVALID_CLIENT_ID", code(bridge.call("InAppBilling", "getPurchases", "apple")));
    // Nothing has been fetched or bought in this test, and buying, subscribing, consuming or
    // acknowledging each fails with PURCHASE_FLOW_ERROR.
    assertEquals("PURCHASE_FLOW_ERROR", code(bridge.call("InAppBilling", "requestPurchase", "gms", "coins_100", "a")));
    assertEquals("PURCHASE_FLOW_ERROR", code(bridge.call("InAppBilling", "requestSubscription", "gms", "vip_month", "a")));
    assertEquals("PURCHASE_FLOW_ERROR", code(bridge.call("InAppBilling", "consumePurchase", "gms", "GPA.1")));
    assertEquals("PURCHASE_FLOW_ERROR", code(bridge.call("InAppBilling", "acknowledgeSubscription", "gms", "GPA.1")));

    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.android.vending");
    // After the store package is gone, a new client is registered, and product lookups then fail
    // with BILLING_UNAVAILABLE.
    BillingManager.defaultManager().registerClient(new GMSBillingClient());
    assertEquals("BILLING_UNAVAILABLE", code(bridge.call("InAppBilling", "getPurchaseProduct", "gms", "coins_100")));
    // Once the host is destroyed, calls fail with INVALID_APPLICATION_STATE.
    bridge.context.onHostDestroy();
    assertEquals("INVALID_APPLICATION_STATE", code(bridge.call("InAppBilling", "getPurchases", "gms")));
  }

  @Test
  public void billingManagerRegistersClientsAndLogsEveryCall() throws Exception {
    BillingManager manager = BillingManager.defaultManager();
    GMSBillingClient last = new GMSBillingClient();
    // Two clients under one name list "gms" once, and the later one is used. getClient wraps it in
    // a new object on each call and returns null for an unknown name.
    manager.setDebugEnable(true).registerClient(new GMSBillingClient()).registerClient(last);
    assertEquals(Arrays.asList("gms"), Arrays.asList(manager.clients()));
    assertSame(last, ReflectionHelpers.getField(manager.getClient(activity, "gms"), "client"));
    assertNotSame(manager.getClient(activity, "gms"), manager.getClient(activity, "gms"));
    assertNull(manager.getClient(activity, "apple"));

    value(bridge.call("InAppBilling", "getPurchaseProduct", "gms", "coins_100"));
    // With debug on, each call is logged at INFO under the BillingManager tag as JSON naming the
    // method.
    assertTrue(ShadowLog.getLogsForTag("BillingManager").stream().anyMatch(
        log -> log.type == android.util.Log.INFO && log.msg.contains("\"method\":\"getPurchaseProduct\"")));

    List<String> lines = new ArrayList<>();
    // Setting a null handler after lines::add leaves lines::add in place, as the three lines
    // collected below show.
    manager.setLogHandler(lines::add).setLogHandler(null);
    value(bridge.call("InAppBilling", "getPurchaseProduct", "gms", "coins_100"));
    code(bridge.call("InAppBilling", "getPurchaseProduct", "gms", "coins_999"));
    bridge.call("InAppBilling", "getPurchases", "gms").await();
    assertEquals(3, lines.size());
    // Each line is JSON with the client name, plus "detail" on success or "error" on failure; an
    // error's "name" holds the product id.
    JSONObject found = new JSONObject(lines.get(0));
    assertEquals("gms", found.getString("client"));
    assertEquals("$0.99", found.getJSONObject("detail").getString("price"));
    assertEquals("coins_999", new JSONObject(lines.get(1)).getJSONObject("error").getString("name"));
    assertEquals(0, new JSONObject(lines.get(2)).getJSONArray("detail").length());
  }

  /**
   * Returns null when no event of that name was emitted, so a test can check for the absence of an
   * event.
   */
  private Map<String, Object> lastEvent(String name) {
    shadowOf(Looper.getMainLooper()).idle();
    List<Object> events = bridge.events("GMSBillingClient." + name);
    return events.isEmpty() ? null : ((ReadableMap) events.get(events.size() - 1)).toHashMap();
  }

  @Test
  public void gmsBillingClientBridgesPlayBilling() {
    Map<String, Object> constants = bridge.constants("GMSBillingClient");
    assertEquals("inapp", constants.get("INAPP"));
    // Constants come over as strings, even for numeric ones such as DEFERRED.
    assertEquals("4", constants.get("DEFERRED"));
    assertEquals(true, bridge.call("GMSBillingClient", "startConnection").value());
    // Connecting resolves true and emits BillingSetupFinished with code 0.
    assertEquals(map("code", 0).toHashMap(), lastEvent("BillingSetupFinished"));
    assertEquals(true, bridge.call("GMSBillingClient", "isReady").value());

    // Unknown SKUs are left out of the result, and the micros price reads back as a double.
    List<?> skus = (List<?>) bridge.call("GMSBillingClient", "querySkuDetailsAsync", array("coins_100", "nothing"), "inapp").value();
    assertEquals(1, skus.size());
    assertEquals(990000.0, ((Map<?, ?>) skus.get(0)).get("priceAmountMicros"));

    // An unpaid flow reports PurchasesUpdated with code 1 and no purchase.
    bridge.call("GMSBillingClient", "launchBillingFlow", map("sku", "coins_100"));
    assertEquals(1.0, lastEvent("PurchasesUpdated").get("code"));
    PlayStore.payNextFlow();
    bridge.context.onHostPause();
    bridge.call("GMSBillingClient", "launchBillingFlow", map("sku", "coins_100", "obfuscatedAccountId", "reader-7"));
    // While the host is paused, no newer event arrives, so the latest still has code 1. After
    // resume, the paid flow delivers a purchase carrying the account id passed while paused.
    assertEquals(1.0, lastEvent("PurchasesUpdated").get("code"));
    bridge.context.onHostResume(activity);
    Map<?, ?> purchase = (Map<?, ?>) ((List<?>) lastEvent("PurchasesUpdated").get("purchases")).get(0);
    assertEquals("reader-7", purchase.get("obfuscatedAccountId"));
    String token = (String) purchase.get("purchaseToken");

    // The bought token shows in the purchase query, and its SKU in the history; acknowledging and
    // then consuming each resolve with that token.
    assertEquals(token, ((Map<?, ?>) ((List<?>) bridge.call("GMSBillingClient", "queryPurchasesAsync", "inapp").value()).get(0)).get("purchaseToken"));
    assertEquals("coins_100", ((Map<?, ?>) ((List<?>) bridge.call("GMSBillingClient", "queryPurchaseHistoryAsync", "inapp").value()).get(0)).get("sku"));
    assertEquals(token, bridge.call("GMSBillingClient", "acknowledgePurchase", token).value());
    assertEquals(token, bridge.call("GMSBillingClient", "consumeAsync", token).value());
    // Consuming the same token twice is rejected with error code "8".
    assertEquals("8", bridge.call("GMSBillingClient", "consumeAsync", token).error().getString("code"));

    bridge.call("GMSBillingClient", "endConnection");
    // After endConnection, the client reports not ready.
    assertEquals(false, bridge.call("GMSBillingClient", "isReady").value());
  }
}
