// Stand-in for Google Play Billing (com.android.billingclient:billing): the real library needs the Play
// Store's billing service, which no registry serves. See PlayStore for what it answers.
package com.android.billingclient.api;

import org.json.JSONException;

/** A purchase read from the JSON the store signs, as the real class reads it. */
public class Purchase extends PurchaseHistoryRecord {

  public static final class PurchaseState {
    public static final int UNSPECIFIED_STATE = 0;
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;
  }

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    super(jsonPurchaseInfo, signature);
  }

  public String getOrderId() { return o.optString("orderId"); }
  public String getPackageName() { return o.optString("packageName"); }
  public boolean isAcknowledged() { return o.optBoolean("acknowledged"); }
  public boolean isAutoRenewing() { return o.optBoolean("autoRenewing"); }

  /** The JSON's 4 is pending and its 0 purchased, as the store writes them. */
  public int getPurchaseState() {
    return o.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
  }

  public AccountIdentifiers getAccountIdentifiers() {
    String account = o.optString("obfuscatedAccountId", null);
    String profile = o.optString("obfuscatedProfileId", null);
    return account == null && profile == null ? null : new AccountIdentifiers(account, profile);
  }
}
