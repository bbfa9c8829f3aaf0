/*
 * Exposes in-app billing to React Native JavaScript as promise-returning methods, each routed to a
 * ShadowClient that the default BillingManager finds for the current activity and a caller-chosen
 * client id. Every method except getBillingClients first rejects with INVALID_APPLICATION_STATE
 * when there is no activity and with INVALID_CLIENT_ID when no client is found. Fetched objects
 * are cached in three maps so later calls can pass plain string ids. Products must therefore be
 * fetched before requestPurchase or requestSubscription, and purchases or subscriptions must be
 * listed or created before consumePurchase or acknowledgeSubscription. Client failures become
 * rejections through reject, and successful objects become JS maps through the serialize
 * overloads.
 */
package com.valrolia.story.react.module;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valrolia.story.tools.billing.BillingClient;
import com.valrolia.story.tools.billing.BillingManager;
import com.valrolia.story.tools.billing.OnFinishListener;
import com.valrolia.story.tools.billing.OperationException;
import com.valrolia.story.tools.billing.OperationResult;
import com.valrolia.story.tools.billing.ShadowClient;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Map;

public class InAppBilling extends ReactContextBaseJavaModule {
    /**
     * Caches products from the two product getters under "P-" for one-time products or "S-" for
     * subscriptions, followed by the product name, so one name can exist once in each kind. The
     * keys carry no client id, so a product fetched through one client is found when requesting
     * through another.
     */
    private Map<String, BillingClient.Product> productMap = new HashMap<>();
    /**
     * Caches purchases by order id; consumePurchase can act only on purchases found here.
     */
    private Map<String, BillingClient.Purchase> purchaseMap = new HashMap<>();
    /**
     * Caches subscriptions by order id; acknowledgeSubscription can act only on subscriptions
     * found here.
     */
    private Map<String, BillingClient.Subscription> subscriptionMap = new HashMap<>();

    public InAppBilling(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void getPurchaseProduct(String clientId, String productId, final Promise p) {
        // Client lookup needs an activity, so a call made with no current activity is rejected
        // before any billing work starts.
        Activity ac = getCurrentActivity();
        if (ac == null) {
            p.reject("INVALID_APPLICATION_STATE", "In app billing not valid for service only application");
            return;
        }
        // A null client means the default manager returned no client for this id.
        // getBillingClients reports the ids the manager holds.
        ShadowClient client = BillingManager.defaultManager().getClient(ac, clientId);
        if (client == null) {
            p.reject("INVALID_CLIENT_ID", "In app billing client not found with client id: " + clientId);
            return;
        }
        client.getPurchaseProduct(productId, new OnFinishListener<BillingClient.Product>() {
            @Override
            public void finish(OperationResult<BillingClient.Product> result) {
                // A result carrying an exception rejects. Otherwise the result object is used
                // directly.
                if (result.getException() != null) {
                    InAppBilling.this.reject(result.getException(), p);
                    return;
                } else {
                    BillingClient.Product product = result.getResult();
                    // The product is cached as "P-" plus its own name, while requestPurchase looks
                    // up "P-" plus its productId argument. For example, productId "gems_100" finds
                    // key "P-gems_100" only if getName() returned "gems_100".
                    productMap.put("P-" + product.getName(), product);
                    p.resolve(InAppBilling.this.serialize(product));
                }
            }
        });
    }

    @ReactMethod
    public void getSubscriptionProduct(String clientId, String productId, final Promise p) {
        Activity ac = getCurrentActivity();
        if (ac == null) {
            p.reject("INVALID_APPLICATION_STATE", "In app billing not valid for service only application");
            return;
        }
        ShadowClient client = BillingManager.defaultManager().getClient(ac, clientId);
        if (client == null) {
            p.reject("INVALID_CLIENT_ID", "In app billing client not found with client id: " + clientId);
            return;
        }
        client.getSubscriptionProduct(productId, new OnFinishListener<BillingClient.Product>() {
            @Override
            public void finish(OperationResult<BillingClient.Product> result) {
                if (result.getException() != null) {
                    InAppBilling.this.reject(result.getException(), p);
                    return;
                } else {
                    BillingClient.Product product = result.getResult();
                    // The product is cached as "S-" plus its own name, so requestSubscription
                    // finds it only when that name equals the productId it is given.
                    productMap.put("S-" + product.getName(), product);
                    p.resolve(InAppBilling.this.serialize(product));
                }
            }
        });
    }


    @ReactMethod
    public void getPurchases(String clientId, final Promise p) {
        Activity ac = getCurrentActivity();
        if (ac == null) {
            p.reject("INVALID_APPLICATION_STATE", "In app billing not valid for service only application");
            return;
        }
        ShadowClient client = BillingManager.defaultManager().getClient(ac, clientId);
        if (client == null) {
            p.reject("INVALID_CLIENT_ID", "In app billing client not found with client id: " + clientId);
            return;
        }
        client.getPurchases(new OnFinishListener<BillingClient.Purchase[]>() {
            @Override
            public void finish(OperationResult<BillingClient.Purchase[]> result) {
                if (result.getException() != null) {
                    InAppBilling.this.reject(result.getException(), p);
                    return;
                } else {
                    WritableArray array = new WritableNativeArray();
                    // Each listed purchase is cached before being returned, so any order id JS
                    // receives can later be passed to consumePurchase. Entries from earlier calls
                    // are kept, a repeated order id overwrites its entry, and appending "" stores
                    // a null order id under the key "null".
                    for (BillingClient.Purchase purchase : result.getResult()) {
                        purchaseMap.put(purchase.getOrderId() + "", purchase);
                        array.pushMap(InAppBilling.this.serialize(purchase));
                    }
                    p.resolve(array);
                }
            }
        });
    }

    @ReactMethod
    public void requestPurchase(String clientId, String productId, String accountId, final Promise p) {
        Activity ac = getCurrentActivity();
        if (ac == null) {
            p.reject("INVALID_APPLICATION_STATE", "In app billing not valid for service only application");
            return;
        }
        ShadowClient client = BillingManager.defaultManager().getClient(ac, clientId);
        if (client == null) {
            p.reject("INVALID_CLIENT_ID", "In app billing client not found with client id: " + clientId);
            return;
        }
        // Only "P-" keys are searched, so a product fetched with getSubscriptionProduct is not
        // found here even under the same id.
        String productKey = "P-" + productId;
        BillingClient.Product product = null;
        if (this.productMap.containsKey(productKey)) {
            product = this.productMap.get(productKey);
        }
        if (product == null) {
            p.reject("PURCHASE_FLOW_ERROR", "Please get product detail before start purchase flow");
            return;
        }

        Log.d(TAG, "requestPurchase");
        // Appending "" passes the string "null" when JS sends no account id.
        client.requestPurchase(product, accountId + "", new OnFinishListener<BillingClient.Purchase>() {
            @Override
            public void finish(OperationResult<BillingClient.Purchase> result) {
                Log.d(TAG, "requestPurchase: " + result.getException());
                Log.d(TAG, "requestPurchase: " + result.getResult());
                if (result.getException() != null) {
                    InAppBilling.this.reject(result.getException(), p);
                    return;
                } else {
                    BillingClient.Purchase purchase = result.getResult();
                    // The new purchase is cached so consumePurchase can find it without a
                    // getPurchases call first.
                    purchaseMap.put(purchase.getOrderId(), purchase);
                    p.resolve(InAppBilling.this.serialize(purchase));
                }
            }
        });
    }

    @ReactMethod
    public void consumePurchase(String clientId, String orderId, final Promise p) {
        Activity ac = getCurrentActivity();
        if (ac == null) {
            p.reject("INVALID_APPLICATION_STATE", "In app billing not valid for service only application");
            return;
        }
        ShadowClient client = BillingManager.defaultManager().getClient(ac, clientId);
        if (client == null) {
            p.reject("INVALID_CLIENT_ID", "In app billing client not found with client id: " + clientId);
            return;
        }
        // Appending "" matches the keys written by getPurchases, where a null order id became
        // "null".
        String orderKey = orderId + "";
        BillingClient.Purchase purchase = null;
        if (this.purchaseMap.containsKey(orderKey)) {
            purchase = this.purchaseMap.get(orderKey);
        }
        if (purchase == null) {
            p.reject("PURCHASE_FLOW_ERROR", "Please sync purchase detail before consume purchase");
            return;
        }
        client.consumePurchase(purchase, new OnFinishListener<BillingClient.Purchase>() {
            @Override
            public void finish(OperationResult<BillingClient.Purchase> result) {
                if (result.getException() != null) {
                    InAppBilling.this.reject(result.getException(), p);
                    return;
                } else {
                    BillingClient.Purchase purchase = result.getResult();
                    // The consumed purchase returned by the client replaces the cached entry
                    // rather than removing it, so later lookups by this order id still succeed.
                    purchaseMap.put(purchase.getOrderId(), purchase);
                    p.resolve(InAppBilling.this.serialize(purchase));
                }
            }
        });
    }

    @ReactMethod
    public void getSubscriptions(String clientId, final Promise p) {
        Activity ac = getCurrentActivity();
        if (ac == null) {
            p.reject("INVALID_APPLICATION_STATE", "In app billing not valid for service only application");
            return;
        }
        ShadowClient client = BillingManager.defaultManager().getClient(ac, clientId);
        if (client == null) {
            p.reject("INVALID_CLIENT_ID", "In app billing client not found with client id: " + clientId);
            return;
        }
        client.getSubscriptions(new OnFinishListener<BillingClient.Subscription[]>() {
            @Override
            public void finish(OperationResult<BillingClient.Subscription[]> result) {
                if (result.getException() != null) {
                    InAppBilling.this.reject(result.getException(), p);
                    return;
                } else {
                    WritableArray array = new WritableNativeArray();
                    // Follows the same caching rule as getPurchases but writes into
                    // subscriptionMap, so acknowledgeSubscription can use any returned order id.
                    for (BillingClient.Subscription subscription : result.getResult()) {
                        array.pushMap(InAppBilling.this.serialize(subscription));
                        subscriptionMap.put(subscription.getOrderId() + "", subscription);
                    }
                    p.resolve(array);
                }
            }
        });
    }


    @ReactMethod
    public void requestSubscription(String clientId, String productId, String accountId, final Promise p) {
        Activity ac = getCurrentActivity();
        if (ac == null) {
            p.reject("INVALID_APPLICATION_STATE", "In app billing not valid for service only application");
            return;
        }
        ShadowClient client = BillingManager.defaultManager().getClient(ac, clientId);
        if (client == null) {
            p.reject("INVALID_CLIENT_ID", "In app billing client not found with client id: " + clientId);
            return;
        }
        // Only "S-" keys are searched, so products fetched with getPurchaseProduct are not
        // accepted here.
        String productKey = "S-" + productId;
        BillingClient.Product product = null;
        if (this.productMap.containsKey(productKey)) {
            product = this.productMap.get(productKey);
        }
        if (product == null) {
            p.reject("PURCHASE_FLOW_ERROR", "Please get product detail before start purchase flow");
            return;
        }
        client.requestSubscription(product, accountId + "", new OnFinishListener<BillingClient.Subscription>() {
            @Override
            public void finish(OperationResult<BillingClient.Subscription> result) {
                if (result.getException() != null) {
                    InAppBilling.this.reject(result.getException(), p);
                    return;
                } else {
                    BillingClient.Subscription subscription = result.getResult();
                    // The new subscription is cached so acknowledgeSubscription can find it
                    // without a getSubscriptions call first.
                    subscriptionMap.put(subscription.getOrderId() + "", subscription);
                    p.resolve(InAppBilling.this.serialize(subscription));
                }
            }
        });
    }

    @ReactMethod
    public void acknowledgeSubscription(String clientId, String orderId, final Promise p) {
        Activity ac = getCurrentActivity();
        if (ac == null) {
            p.reject("INVALID_APPLICATION_STATE", "In app billing not valid for service only application");
            return;
        }
        ShadowClient client = BillingManager.defaultManager().getClient(ac, clientId);
        if (client == null) {
            p.reject("INVALID_CLIENT_ID", "In app billing client not found with client id: " + clientId);
            return;
        }
        String orderKey = orderId + "";
        BillingClient.Subscription subscription = null;
        if (this.subscriptionMap.containsKey(orderKey)) {
            subscription = this.subscriptionMap.get(orderKey);
        }
        if (subscription == null) {
            p.reject("PURCHASE_FLOW_ERROR", "Please sync subscription detail before consume purchase");
            return;
        }
        client.acknowledgeSubscription(subscription, new OnFinishListener<BillingClient.Subscription>() {
            @Override
            public void finish(OperationResult<BillingClient.Subscription> result) {
                if (result.getException() != null) {
                    InAppBilling.this.reject(result.getException(), p);
                    return;
                } else {
                    BillingClient.Subscription subscription = result.getResult();
                    // The acknowledged subscription from the client replaces the cached entry, so
                    // later serializations reflect the client's returned state.
                    subscriptionMap.put(subscription.getOrderId() + "", subscription);
                    p.resolve(InAppBilling.this.serialize(subscription));
                }
            }
        });
    }


    /**
     * Needs no activity or client lookup. It only lists the ids held by the default manager, for
     * JS to choose a clientId from.
     */
    @ReactMethod
    public void getBillingClients(final Promise p) {
        String[] clientIds = BillingManager.defaultManager().clients();
        WritableArray array = new WritableNativeArray();
        for (String clientId : clientIds) {
            array.pushString(clientId);
        }
        p.resolve(array);
    }

    /**
     * An OperationException supplies its own code as the promise error code. Any other exception
     * is reported as UNSPECIFIED, and appending "" turns a null message into the string "null".
     */
    private void reject(Exception e, Promise p) {
        if (e instanceof OperationException) {
            p.reject(((OperationException) e).getCode(), e.getMessage());
        } else {
            p.reject("UNSPECIFIED", e.getMessage() + "");
        }
    }

    private ReadableMap serialize(BillingClient.Product product) {
        WritableMap map = new WritableNativeMap();
        map.putString("name", product.getName());
        map.putString("price", product.getPrice());
        map.putString("currency", product.getCurrencyCode());
        map.putString("type", product.getType());
        // extra is always an empty map, so JS can read the key without checking for its absence.
        WritableMap extra = new WritableNativeMap();
        map.putMap("extra", extra);
        return map;
    }

    private ReadableMap serialize(BillingClient.Purchase purchase) {
        WritableMap map = new WritableNativeMap();
        map.putString("id", purchase.getOrderId());
        map.putString("packageName", purchase.getPackageName());
        map.putString("state", purchase.getState());
        map.putString("payload", purchase.getPayload());
        map.putString("signature", purchase.getSignature());
        map.putString("token", purchase.getToken());
        // The create time is sent under both createTime and date with the same value, as a double.
        map.putDouble("createTime", purchase.getCreateTime());
        map.putDouble("date", purchase.getCreateTime());
        map.putString("product", purchase.getProduct());
        WritableMap extra = new WritableNativeMap();
        map.putMap("extra", extra);
        return map;
    }

    private ReadableMap serialize(BillingClient.Subscription subscription) {
        WritableMap map = new WritableNativeMap();
        map.putString("id", subscription.getOrderId());
        map.putString("packageName", subscription.getPackageName());
        map.putString("state", subscription.getState());
        map.putString("payload", subscription.getPayload());
        map.putString("signature", subscription.getSignature());
        map.putString("token", subscription.getToken());
        map.putDouble("createTime", subscription.getCreateTime());
        map.putString("product", subscription.getProduct());
        // Subscriptions add the acknowledgement and auto-renew flags, and unlike purchases they
        // carry no date key.
        map.putBoolean("isAcknowledged", subscription.isAcknowledged());
        map.putBoolean("isAutoRenewing", subscription.isAutoRenewing());

        WritableMap extra = new WritableNativeMap();
        map.putMap("extra", extra);

        return map;
    }

    /**
     * Serves as both the log tag and the module name returned by getName, so JS reaches this
     * module as "InAppBilling".
     */
    private static String TAG = "InAppBilling";
}
