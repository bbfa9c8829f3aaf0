// Stand-in for Google Play Billing (com.android.billingclient:billing): the real library needs the Play
// Store's billing service, which no registry serves. See PlayStore for what it answers.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store describes it, read from its JSON as the real class does. */
public class SkuDetails {
  private final String json;
  private final JSONObject o;

  public SkuDetails(String jsonSkuDetails) throws JSONException {
    json = jsonSkuDetails;
    o = new JSONObject(jsonSkuDetails);
  }

  public String getOriginalJson() { return json; }
  public String getSku() { return o.optString("productId"); }
  public String getType() { return o.optString("type"); }
  public String getPrice() { return o.optString("price"); }
  public long getPriceAmountMicros() { return o.optLong("price_amount_micros"); }
  public String getPriceCurrencyCode() { return o.optString("price_currency_code"); }
  public String getOriginalPrice() { return o.optString("original_price", getPrice()); }
  public long getOriginalPriceAmountMicros() { return o.optLong("original_price_micros", getPriceAmountMicros()); }
  public String getTitle() { return o.optString("title"); }
  public String getDescription() { return o.optString("description"); }
  public String getSubscriptionPeriod() { return o.optString("subscriptionPeriod"); }
  public String getFreeTrialPeriod() { return o.optString("freeTrialPeriod"); }
  public String getIntroductoryPrice() { return o.optString("introductoryPrice"); }
  public long getIntroductoryPriceAmountMicros() { return o.optLong("introductoryPriceAmountMicros"); }
  public String getIntroductoryPricePeriod() { return o.optString("introductoryPricePeriod"); }
  public int getIntroductoryPriceCycles() { return o.optInt("introductoryPriceCycles"); }
  public String getIconUrl() { return o.optString("iconUrl"); }
}
