// Stand-in for Google Play Billing (com.android.billingclient:billing): the real library needs the Play
// Store's billing service, which no registry serves. See PlayStore for what it answers.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
  final String json;
  final String signature;
  final JSONObject o;

  public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
    this.json = jsonPurchaseInfo;
    this.signature = signature;
    this.o = new JSONObject(jsonPurchaseInfo);
  }

  public String getOriginalJson() { return json; }
  public String getSignature() { return signature; }
  public String getDeveloperPayload() { return o.optString("developerPayload"); }
  public long getPurchaseTime() { return o.optLong("purchaseTime"); }
  public String getPurchaseToken() { return o.optString("purchaseToken"); }

  public ArrayList<String> getSkus() {
    ArrayList<String> skus = new ArrayList<>();
    for (int i = 0; i < o.optJSONArray("productIds").length(); i++) {
      skus.add(o.optJSONArray("productIds").optString(i));
    }
    return skus;
  }
}
