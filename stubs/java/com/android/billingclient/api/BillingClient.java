// Stand-in for Google Play Billing (com.android.billingclient:billing): the real library needs the Play
// Store's billing service, which no registry serves. See PlayStore for what it answers.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Connects when the Play Store app is installed, as the real client binds to its service; answers
 * from PlayStore. A billing flow's result arrives later on the main thread, as it does on a device.
 */
public class BillingClient {

  public static final class SkuType {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";
  }

  public static final class BillingResponseCode {
    public static final int SERVICE_TIMEOUT = -3;
    public static final int FEATURE_NOT_SUPPORTED = -2;
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;
  }

  public static final class ProrationMode {
    public static final int UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY = 0;
    public static final int IMMEDIATE_WITH_TIME_PRORATION = 1;
    public static final int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;
    public static final int IMMEDIATE_WITHOUT_PRORATION = 3;
    public static final int DEFERRED = 4;
  }

  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  public static final class Builder {
    private final Context context;
    private PurchasesUpdatedListener listener;

    private Builder(Context context) {
      this.context = context.getApplicationContext();
    }

    /**
     * Does nothing here. The real builder's build() throws unless this was called, a check this
     * stub's build() lacks.
     */
    public Builder enablePendingPurchases() {
      return this;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public BillingClient build() {
      if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
      return new BillingClient(context, listener);
    }
  }

  private final Context context;
  private final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(Context context, PurchasesUpdatedListener listener) {
    this.context = context;
    this.listener = listener;
  }

  private static BillingResult result(int code, String message) {
    return new BillingResult(code, message);
  }

  private static final BillingResult OK = result(BillingResponseCode.OK, "");
  private static final BillingResult DISCONNECTED = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected.");

  public boolean isReady() {
    return ready;
  }

  /**
   * Answers at once on the caller's thread and is ready whenever the Play Store package is
   * installed, while the real client binds to the Play Store's service and reports setup
   * asynchronously. This stub never calls onBillingServiceDisconnected.
   */
  public void startConnection(BillingClientStateListener stateListener) {
    try {
      context.getPackageManager().getPackageInfo("com.android.vending", 0);
      ready = true;
      stateListener.onBillingSetupFinished(OK);
    } catch (PackageManager.NameNotFoundException e) {
      stateListener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }
  }

  public void endConnection() {
    ready = false;
  }

  /**
   * The listener is called before this returns, and the query, acknowledge and consume methods
   * below do the same, whereas the real client answers asynchronously.
   */
  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
    if (!ready) {
      responseListener.onSkuDetailsResponse(DISCONNECTED, null);
      return;
    }
    List<SkuDetails> found = new ArrayList<>();
    synchronized (PlayStore.class) {
      for (String sku : params.skus) {
        SkuDetails details = PlayStore.products.get(sku);
        if (details != null && details.getType().equals(params.type)) found.add(details);
      }
    }
    responseListener.onSkuDetailsResponse(OK, found);
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!ready) return DISCONNECTED;
    if (params.skuDetails == null) return result(BillingResponseCode.DEVELOPER_ERROR, "SKU details can't be null.");
    if (SkuType.INAPP.equals(params.skuDetails.getType()) && PlayStore.ownedBySku(params.skuDetails.getSku()) != null) {
      return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
    }
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        if (PlayStore.payNextFlow) {
          List<Purchase> purchases = new ArrayList<>();
          purchases.add(toPurchase(PlayStore.pay(context.getPackageName(), params)));
          listener.onPurchasesUpdated(OK, purchases);
        } else {
          listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
        }
      } catch (Exception e) {
        listener.onPurchasesUpdated(result(BillingResponseCode.ERROR, "" + e), null);
      }
    });
    return OK;
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
    if (!ready) {
      responseListener.onQueryPurchasesResponse(DISCONNECTED, new ArrayList<>());
      return;
    }
    List<Purchase> purchases = new ArrayList<>();
    synchronized (PlayStore.class) {
      for (JSONObject o : PlayStore.owned) {
        if (o.optString("type").equals(params.productType)) purchases.add(toPurchase(o));
      }
    }
    responseListener.onQueryPurchasesResponse(OK, purchases);
  }

  public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
    if (!ready) {
      responseListener.onPurchaseHistoryResponse(DISCONNECTED, null);
      return;
    }
    List<PurchaseHistoryRecord> records = new ArrayList<>();
    synchronized (PlayStore.class) {
      for (JSONObject o : PlayStore.history) {
        if (o.optString("type").equals(skuType)) records.add(toPurchase(o));
      }
    }
    responseListener.onPurchaseHistoryResponse(OK, records);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
    if (!ready) {
      responseListener.onAcknowledgePurchaseResponse(DISCONNECTED);
      return;
    }
    JSONObject o = PlayStore.ownedByToken(params.purchaseToken);
    if (o == null) {
      responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user."));
      return;
    }
    try {
      o.put("acknowledged", true);
    } catch (Exception ignored) {
    }
    responseListener.onAcknowledgePurchaseResponse(OK);
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
    if (!ready) {
      responseListener.onConsumeResponse(DISCONNECTED, params.purchaseToken);
      return;
    }
    JSONObject o = PlayStore.ownedByToken(params.purchaseToken);
    if (o == null) {
      responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user."), params.purchaseToken);
      return;
    }
    synchronized (PlayStore.class) {
      PlayStore.owned.remove(o);
    }
    responseListener.onConsumeResponse(OK, params.purchaseToken);
  }

  private static Purchase toPurchase(JSONObject o) {
    try {
      // The signature is a made-up string, not a Play signature that verifies against the app's
      // public key.
      return new Purchase(o.toString(), "signature-" + o.optString("purchaseToken").hashCode());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
