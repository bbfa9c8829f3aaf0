// Stand-in for Google Play Billing (com.android.billingclient:billing): the real library needs the Play
// Store's billing service, which no registry serves. See PlayStore for what it answers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store behind the stand-in client, for one signed-in account. It answers unpaid: it sells no
 * product and holds no purchase until a test's own call adds a product, and a billing flow ends
 * cancelled unless a test's own call pays the next one.
 */
public final class PlayStore {
  static final Map<String, SkuDetails> products = new LinkedHashMap<>();
  static final List<JSONObject> owned = new ArrayList<>();
  static final List<JSONObject> history = new ArrayList<>();
  static boolean payNextFlow = false;
  private static int orders = 0;

  private PlayStore() {}

  /** A test's own call: the store sells this product (SkuDetails JSON). */
  public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
    SkuDetails details = new SkuDetails(skuDetailsJson);
    products.put(details.getSku(), details);
  }

  /** A test's own call: the user pays the next billing flow instead of cancelling it. */
  public static synchronized void payNextFlow() {
    payNextFlow = true;
  }

  public static synchronized void reset() {
    products.clear();
    owned.clear();
    history.clear();
    payNextFlow = false;
  }

  static synchronized JSONObject pay(String packageName, BillingFlowParams params) throws JSONException {
    boolean subs = BillingClient.SkuType.SUBS.equals(params.skuDetails.getType());
    JSONObject purchase = new JSONObject()
        .put("orderId", "GPA.0000-" + (++orders))
        .put("packageName", packageName)
        .put("productIds", new JSONArray().put(params.skuDetails.getSku()))
        .put("type", params.skuDetails.getType())
        .put("purchaseTime", System.currentTimeMillis())
        .put("purchaseState", 0)
        .put("purchaseToken", UUID.randomUUID().toString())
        .put("acknowledged", false)
        .put("autoRenewing", subs);
    if (params.accountId != null) purchase.put("obfuscatedAccountId", params.accountId);
    if (params.profileId != null) purchase.put("obfuscatedProfileId", params.profileId);
    owned.add(purchase);
    history.add(purchase);
    payNextFlow = false;
    return purchase;
  }

  static synchronized JSONObject ownedByToken(String token) {
    for (JSONObject o : owned) {
      if (o.optString("purchaseToken").equals(token)) return o;
    }
    return null;
  }

  static synchronized JSONObject ownedBySku(String sku) {
    for (JSONObject o : owned) {
      if (o.optJSONArray("productIds").optString(0).equals(sku)) return o;
    }
    return null;
  }
}
