/*
 * Bridges the Play Billing library to JavaScript: promise-based methods wrap its asynchronous
 * calls, and connection and purchase callbacks are sent to JavaScript as events whose names carry
 * a GMSBillingClient. prefix. The expected order is startConnection, then querySkuDetailsAsync and
 * queryPurchasesAsync, whose results are cached by SKU and by order id so that launchBillingFlow
 * can find the SkuDetails and old subscription purchase it needs. The outcome of a launched flow
 * arrives through onPurchasesUpdated, and purchases are then finished by token with
 * acknowledgePurchase or consumeAsync. Events raised while the host is paused are queued and
 * replayed on resume.
 */
package com.valrolia.story.react.module;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GMSBillingClient extends ReactContextBaseJavaModule implements PurchasesUpdatedListener, LifecycleEventListener {

  /**
   * Used both as the module name and as the prefix of every emitted event name.
   */
  private static String TAG = "GMSBillingClient";

  /**
   * Replaced with a fresh client by endConnection, so each method reads this field anew rather
   * than keeping a reference.
   */
  private BillingClient mClient;
  /**
   * Filled only by querySkuDetailsAsync, keyed by SKU, and read by launchBillingFlow.
   */
  private Map<String, SkuDetails> mSkuDetails = new HashMap<>();
  /**
   * Filled only by queryPurchasesAsync, keyed by order id, and read by launchBillingFlow for
   * oldSubsId.
   */
  private Map<String, Purchase> mPurchases = new HashMap<>();

  /**
   * Starts true so events raised before the first pause are sent at once; read and written only
   * under the mPendingRunnables lock.
   */
  private boolean mIsActive = true;
  /**
   * Emits deferred while the host is paused; the set is also the monitor guarding mIsActive.
   */
  private Set<Runnable> mPendingRunnables = new HashSet<>();

  public GMSBillingClient(ReactApplicationContext context) {
    super(context);
    // The client is built with this module as its purchases listener, so onPurchasesUpdated
    // receives every flow result.
    buildClient();
    context.addLifecycleEventListener(this);
  }

  private void buildClient() {
    mClient = BillingClient.newBuilder(getReactApplicationContext())
        .enablePendingPurchases()
        .setListener(this)
        .build();
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public Map<String, Object> getConstants() {
    Map<String, Object> constants = new HashMap<>();
    // Proration modes are exported as strings because launchBillingFlow reads
    // replaceSkusProrationMode with getString and Integer.parseInt, so JavaScript should pass
    // these values back unchanged.
    constants.put(
        "UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY",
        BillingClient.ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY + ""
    );
    constants.put(
        "DEFERRED",
        BillingClient.ProrationMode.DEFERRED + ""
    );
    constants.put(
        "IMMEDIATE_WITHOUT_PRORATION",
        BillingClient.ProrationMode.IMMEDIATE_WITHOUT_PRORATION + ""
    );
    constants.put(
        "IMMEDIATE_AND_CHARGE_PRORATED_PRICE",
        BillingClient.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE + ""
    );
    constants.put(
        "IMMEDIATE_WITH_TIME_PRORATION",
        BillingClient.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION + ""
    );
    constants.put("INAPP", BillingClient.SkuType.INAPP);
    constants.put("SUBS", BillingClient.SkuType.SUBS);
    // Response codes are exported as numbers, matching the code field of emitted events, while
    // promise rejections carry the same code as a string, so JavaScript comparing a rejection code
    // must convert one side.
    constants.put("SERVICE_TIMEOUT", BillingClient.BillingResponseCode.SERVICE_TIMEOUT);
    constants.put("FEATURE_NOT_SUPPORTED", BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
    constants.put("SERVICE_DISCONNECTED", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
    constants.put("OK", BillingClient.BillingResponseCode.OK);
    constants.put("USER_CANCELED", BillingClient.BillingResponseCode.USER_CANCELED);
    constants.put("SERVICE_UNAVAILABLE", BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
    constants.put("BILLING_UNAVAILABLE", BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
    constants.put("ITEM_UNAVAILABLE", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
    constants.put("DEVELOPER_ERROR", BillingClient.BillingResponseCode.DEVELOPER_ERROR);
    constants.put("ERROR", BillingClient.BillingResponseCode.ERROR);
    constants.put("ITEM_ALREADY_OWNED", BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
    constants.put("ITEM_NOT_OWNED", BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
    return constants;
  }

  @Override
  public void onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy();
    // Ends the client connection when the React instance is torn down.
    endConnection();
  }

  /**
   * 处理非消耗类型和订阅类型的商品的确认步骤 {@link BillingClient#acknowledgePurchase(AcknowledgePurchaseParams, AcknowledgePurchaseResponseListener)}.
   */
  @ReactMethod
  public void acknowledgePurchase(final String purchaseToken, final Promise promise) {
    AcknowledgePurchaseParams acknowledgePurchaseParams =
        AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();
    mClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
      @Override
      public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // The rejection code is the numeric response code as a string; string concatenation turns
        // an absent debug message into the text null.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          promise.reject(billingResult.getResponseCode() + "", billingResult.getDebugMessage() + "");
        } else {
          promise.resolve(purchaseToken);
        }
      }
    });
  }

  /**
   * 处理消耗类型商品的确认. 客户需要根据实际交易结果调用下列方法
   * {@link BillingClient#consumeAsync(ConsumeParams, ConsumeResponseListener)}.
   */
  @ReactMethod
  public void consumeAsync(final String purchaseToken, final Promise promise) {
    ConsumeParams consumeParams =
        ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();
    mClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(
          @NonNull BillingResult billingResult, @NonNull String outToken) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          promise.reject(billingResult.getResponseCode() + "", billingResult.getDebugMessage() + "");
        } else {
          // Resolves with the token reported back by the library, not with the argument.
          promise.resolve(outToken);
        }
      }
    });
  }

  /**
   * 在不需要BillingClient时,调用该方法可以结束连接,释放内存. 结束后会重新创建一个未连接的BillingClient.
   */
  @ReactMethod
  public void endConnection() {
    // A client that is not ready is left alone, so calling this before connecting, or a second
    // time in a row, does nothing.
    if (mClient.isReady()) {
      mClient.endConnection();
      buildClient();
    }
  }

  @ReactMethod
  public void isReady(Promise promise) {
    promise.resolve(mClient.isReady());
  }

  /**
   * 发起购买流程. 参数: sku, 可选 oldSubsId, replaceSkusProrationMode, obfuscatedAccountId, obfuscatedProfileId.
   *
   * @param {ReadableMap} billingFlowParams
   */
  @ReactMethod
  public void launchBillingFlow(ReadableMap billingFlowParams) {
    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
    // SkuDetails come from the cache, so the sku must have been returned by an earlier
    // querySkuDetailsAsync on this module instance; an unknown sku hands null to the builder.
    builder.setSkuDetails(mSkuDetails.get(billingFlowParams.getString("sku")));

    if (billingFlowParams.hasKey("oldSubsId")) {
      String oldSubsId = billingFlowParams.getString("oldSubsId");
      // oldSubsId is an order id looked up among purchases cached by queryPurchasesAsync; the
      // update needs that purchase's token.
      Purchase oldPurchase = mPurchases.get(oldSubsId);
      BillingFlowParams.SubscriptionUpdateParams.Builder subsUpdateParams =
          BillingFlowParams.SubscriptionUpdateParams.newBuilder();
      subsUpdateParams.setOldPurchaseToken(oldPurchase.getPurchaseToken());
      if (billingFlowParams.hasKey("replaceSkusProrationMode")) {
        // Parsed from a string, so the DEFERRED constant exported as a string goes back through
        // parseInt to its int value.
        subsUpdateParams.setReplaceProrationMode(Integer.parseInt(billingFlowParams.getString("replaceSkusProrationMode")));
      }

      builder.setSubscriptionUpdateParams(subsUpdateParams.build());
    }

    if (billingFlowParams.hasKey("obfuscatedAccountId")) {
      builder.setObfuscatedAccountId(billingFlowParams.getString("obfuscatedAccountId"));
    }
    if (billingFlowParams.hasKey("obfuscatedProfileId")) {
      builder.setObfuscatedProfileId(billingFlowParams.getString("obfuscatedProfileId"));
    }
    // No promise is settled here; the result arrives later as a PurchasesUpdated event through
    // onPurchasesUpdated.
    mClient.launchBillingFlow(this.getCurrentActivity(), builder.build());
  }

  @ReactMethod
  public void queryPurchaseHistoryAsync(String skuType, final Promise promise) {
    mClient.queryPurchaseHistoryAsync(
        skuType,
        new PurchaseHistoryResponseListener() {

          @Override
          public void onPurchaseHistoryResponse(
              @NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              promise.reject(billingResult.getResponseCode() + "", billingResult.getDebugMessage() + "");
            } else {
              WritableArray records = new WritableNativeArray();

              for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                WritableMap record = new WritableNativeMap();
                record.putString("developerPayload", purchaseHistoryRecord.getDeveloperPayload() + "");
                record.putString("originalJson", purchaseHistoryRecord.getOriginalJson() + "");
                // Put as a double because bridge maps have no long type; millisecond timestamps
                // are far below 2^53 and so fit a double exactly.
                record.putDouble("purchaseTime", purchaseHistoryRecord.getPurchaseTime());
                record.putString("purchaseToken", purchaseHistoryRecord.getPurchaseToken() + "");
                record.putString("signature", purchaseHistoryRecord.getSignature() + "");
                // A record with several SKUs yields one comma-joined string, for example SKUs a
                // and b become "a,b".
                record.putString("sku", String.join(",", purchaseHistoryRecord.getSkus()) + "");
                records.pushMap(record);
              }
              promise.resolve(records);
            }
          }
        });
  }

  @ReactMethod
  public void queryPurchasesAsync(String skuType, final Promise promise) {
    QueryPurchasesParams.Builder purchasesParams = QueryPurchasesParams.newBuilder();
    purchasesParams.setProductType(skuType);
    mClient.queryPurchasesAsync(
        purchasesParams.build(),
        new PurchasesResponseListener() {
          @Override
          public void onQueryPurchasesResponse(
              @NonNull BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              promise.reject(billingResult.getResponseCode() + "", billingResult.getDebugMessage() + "");
            } else {
              WritableArray purchases = new WritableNativeArray();

              // A null list on success is treated as empty, so the promise resolves with an empty
              // array.
              if (purchaseList == null) {
                purchaseList = new ArrayList<>();
              }

              for (Purchase purchase : purchaseList) {
                // Cached by order id for later launchBillingFlow calls; a later result with the
                // same order id replaces the earlier entry.
                mPurchases.put(purchase.getOrderId(), purchase);
                purchases.pushMap(toPurchaseMap(purchase));
              }
              promise.resolve(purchases);
            }
          }
        });
  }

  @SuppressWarnings("unchecked")
  @ReactMethod
  public void querySkuDetailsAsync(ReadableArray skuList, String skuType, final Promise promise) {
    SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
    skuDetailsParams.setType(skuType);
    // The bridge list is cast unchecked to List<String>, so each element passed from JavaScript is
    // expected to be a string.
    skuDetailsParams.setSkusList((List<String>) (List<?>) skuList.toArrayList());
    mClient.querySkuDetailsAsync(
        skuDetailsParams.build(),
        new SkuDetailsResponseListener() {

          @Override
          public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              promise.reject(billingResult.getResponseCode() + "", billingResult.getDebugMessage() + "");
            } else {
              WritableArray skus = new WritableNativeArray();

              if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                  // Cached by SKU for launchBillingFlow; querying the same SKU again refreshes the
                  // entry.
                  mSkuDetails.put(skuDetails.getSku(), skuDetails);
                  WritableMap sku = new WritableNativeMap();
                  sku.putString("description", skuDetails.getDescription() + "");
                  sku.putString("freeTrialPeriod", skuDetails.getFreeTrialPeriod() + "");
                  sku.putString("iconUrl", skuDetails.getIconUrl() + "");
                  sku.putString("introductoryPrice", skuDetails.getIntroductoryPrice() + "");
                  // Micro-unit amounts are longs put as doubles, since the bridge map has no long
                  // type.
                  sku.putDouble("introductoryPriceAmountMicros", skuDetails.getIntroductoryPriceAmountMicros());
                  sku.putInt("introductoryPriceCycles", skuDetails.getIntroductoryPriceCycles());
                  sku.putString("introductoryPricePeriod", skuDetails.getIntroductoryPricePeriod() + "");
                  sku.putString("originalJson", skuDetails.getOriginalJson() + "");
                  sku.putString("originalPrice", skuDetails.getOriginalPrice() + "");
                  sku.putDouble("originalPriceAmountMicros", skuDetails.getOriginalPriceAmountMicros());
                  sku.putString("price", skuDetails.getPrice() + "");
                  sku.putDouble("priceAmountMicros", skuDetails.getPriceAmountMicros());
                  sku.putString("priceCurrencyCode", skuDetails.getPriceCurrencyCode() + "");
                  sku.putString("sku", skuDetails.getSku() + "");
                  sku.putString("subscriptionPeriod", skuDetails.getSubscriptionPeriod() + "");
                  sku.putString("title", skuDetails.getTitle() + "");
                  sku.putString("type", skuDetails.getType() + "");
                  skus.pushMap(sku);
                }
              }

              promise.resolve(skus);
            }
          }
        });
  }

  @ReactMethod
  public void startConnection(final Promise promise) {
    // The promise settles when setup finishes, and the same result is also emitted as
    // BillingSetupFinished, so listeners learn of it even when they did not start the connection.
    mClient.startConnection(
        new BillingClientStateListener() {
          @Override
          public void onBillingServiceDisconnected() {
            // Disconnection is reported only as an event with no payload; reconnecting is left to
            // JavaScript calling startConnection again.
            emit(BillingServiceDisconnected, null);
          }

          @Override
          public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              promise.resolve(true);
            } else {
              promise.reject(billingResult.getResponseCode() + "", billingResult.getDebugMessage() + "");
            }

            WritableMap map = new WritableNativeMap();
            int code = billingResult.getResponseCode();
            map.putInt("code", code);
            // The event carries a message only on failure; on OK it holds just the code.
            if (code != BillingClient.BillingResponseCode.OK) {
              map.putString("message", billingResult.getDebugMessage() + "");
            }

            emit(BillingSetupFinished, map);
          }
        });
  }

  private static final String PurchasesUpdated = "PurchasesUpdated";
  @Override
  public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
    WritableMap map = new WritableNativeMap();

    int code = billingResult.getResponseCode();
    map.putInt("code", code);

    if (code == BillingClient.BillingResponseCode.OK) {
      WritableArray array = new WritableNativeArray();

      if (purchases != null) {
        for (Purchase purchase : purchases) {
          array.pushMap(toPurchaseMap(purchase));
        }
      }

      map.putArray("purchases", array);
    } else {
      map.putString("message", billingResult.getDebugMessage() + "");
    }

    emit(PurchasesUpdated, map);
  }

  private static final String BillingSetupFinished = "BillingSetupFinished";
  private static final String BillingServiceDisconnected = "BillingServiceDisconnected";

  /**
   * While paused, the emit is wrapped in a Runnable that calls emit again on replay, so the state
   * is checked afresh then; checking and enqueuing share one lock so onHostResume cannot drain the
   * set in between.
   */
  private void emit(String eventName, Object params) {
    synchronized (mPendingRunnables) {
      if (!mIsActive) {
        mPendingRunnables.add(new Runnable() {
          @Override
          public void run() {
            emit(eventName, params);
          }
        });
        return;
      }
    }

    // Sent outside the lock; the JavaScript event name is the tag and event name joined by a dot,
    // for example GMSBillingClient.PurchasesUpdated.
    getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class)
        .emit(TAG + "." + eventName, params);
  }

  private WritableMap toPurchaseMap(Purchase purchase) {
    WritableMap purchaseMap = new WritableNativeMap();
    purchaseMap.putString("orderId", purchase.getOrderId() + "");
    purchaseMap.putString("developerPayload", purchase.getDeveloperPayload() + "");
    if(purchase.getAccountIdentifiers() != null) {
      AccountIdentifiers id = purchase.getAccountIdentifiers();

      if(id.getObfuscatedAccountId() != null) {
        purchaseMap.putString("obfuscatedAccountId", id.getObfuscatedAccountId() + "");
      }
      if(id.getObfuscatedProfileId() != null) {
        purchaseMap.putString("obfuscatedProfileId", id.getObfuscatedProfileId() + "");
      }
    }
    purchaseMap.putString("originalJson", purchase.getOriginalJson() + "");
    purchaseMap.putString("packageName", purchase.getPackageName() + "");
    int purchaseState = purchase.getPurchaseState();
    // PURCHASED and PENDING map to their own names; any other state becomes UNSPECIFIED.
    purchaseMap.putString(
        "purchaseState",
        purchaseState == Purchase.PurchaseState.PURCHASED
            ? "PURCHASED"
            : purchaseState == Purchase.PurchaseState.PENDING ? "PENDING" : "UNSPECIFIED");
    purchaseMap.putDouble("purchaseTime", purchase.getPurchaseTime());
    purchaseMap.putString("purchaseToken", purchase.getPurchaseToken() + "");
    purchaseMap.putString("signature", purchase.getSignature() + "");
    purchaseMap.putString("sku", String.join(",", purchase.getSkus()) + "");
    purchaseMap.putBoolean("isAcknowledged", purchase.isAcknowledged());
    purchaseMap.putBoolean("isAutoRenewing", purchase.isAutoRenewing());

    return purchaseMap;
  }

  @Override
  public void onHostResume() {
    // Sets the flag, then copies and clears the queue under the lock and runs the copy outside it,
    // so replayed emits go straight out instead of queuing again and an emit on another thread
    // cannot change the set being iterated. The queue is a HashSet, so replay order need not match
    // the order in which events were raised.
    Set<Runnable> runnables = null;
    synchronized (mPendingRunnables) {
      mIsActive = true;
      runnables = new HashSet<>(mPendingRunnables);
      mPendingRunnables.clear();
    }

    for (Runnable r : runnables) {
      r.run();
    }
  }

  @Override
  public void onHostPause() {
    synchronized (mPendingRunnables) {
      // From here until the next resume, every emit is queued rather than sent.
      mIsActive = false;
    }
  }

  /**
   * Nothing is released here; the client connection is ended in onCatalystInstanceDestroy.
   */
  @Override
  public void onHostDestroy() {

  }
}
