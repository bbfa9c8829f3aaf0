/*
 * Adapts the Google Play Billing library to the app's own BillingClient interface, turning each
 * library callback into an OperationResult passed to an OnFinishListener. Every public operation
 * goes through useBillingClient, which lazily builds one shared library client, connects it once
 * and queues callers until setup finishes. Product lookups cache each SkuDetails by product name
 * in skuDetailsMap, and the purchase and subscription flows read their details from that cache.
 * Launching a flow only parks a listener keyed by product name; the result arrives later through
 * onPurchasesUpdated, which finishes and removes every waiting listener.
 */
package com.valrolia.story.tools.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the app's BillingClient and also acts as the library's PurchasesUpdatedListener,
 * because buildClient registers this object as the listener of the shared library client.
 */
public class GMSBillingClient implements BillingClient, PurchasesUpdatedListener {
    private static String TAG = "GMSBillingClient";

    /**
     * Built lazily by buildClient and reused for every request; getPurchases and getSubscriptions
     * query through this field, which holds the same object their onReady receives.
     */
    private com.android.billingclient.api.BillingClient mClient;
    
    /**
     * Callers waiting for the connection to finish; it also marks that a connection attempt is in
     * progress, because only the caller that makes it non-empty starts one, and it is emptied when
     * setup reports back.
     */
    private Set<OnBillingClientReadyListener> mClientReadyListeners = new HashSet<>();

    /**
     * Waiting purchase flows keyed by product name, the same text onPurchasesUpdated builds by
     * joining a purchase's SKUs with commas; a second flow for the same name before an update
     * replaces the first listener, which is then never called.
     */
    private Map<String, OnFinishListener<BillingClient.Purchase>> mPurchaseFlowListeners = new HashMap<>();
    /**
     * Same keying and replacement rule as the purchase map, for subscription flows.
     */
    private Map<String, OnFinishListener<BillingClient.Subscription>> mSubscriptionFlowListeners = new HashMap<>();
    
    /**
     * Cache from SKU to its library details, filled only by buildProduct; requestPurchase,
     * requestSubscription and onPurchasesUpdated read it, so they depend on the product having
     * been fetched earlier. It is not guarded by any lock.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();


    // 获取内购产品详情
    @Override
    public void getPurchaseProduct(Activity context, String name, OnFinishListener<BillingClient.Product> finishListener) {
        // Asks the library for just this one in-app SKU, then searches the returned list by name;
        // an empty or non-matching list ends in PRODUCT_NOT_FOUND rather than a null result.
        getSkuDetail(context, com.android.billingclient.api.BillingClient.SkuType.INAPP, new String[]{name}, new OnFinishListener<List<BillingClient.Product>>() {
            @Override
            public void finish(OperationResult<List<BillingClient.Product>> result) {
                // Library and connection errors are passed through unchanged, with the code
                // already mapped by getBillingResponseCode.
                if (result.getException() != null) {
                    finishListener.finish(new OperationResult<>(result.getException()));
                    return;
                }

                BillingClient.Product product = null;
                // getName is the SKU string, so for name "coin_100" the product whose SKU is
                // "coin_100" is chosen; the first match wins.
                for (BillingClient.Product p : result.getResult()) {
                    if (p.getName().equals(name)) {
                        product = p;
                        break;
                    }
                }

                if (product != null) {
                    finishListener.finish(new OperationResult<>(product));
                } else {
                    finishListener.finish(new OperationResult<>(new OperationException("PRODUCT_NOT_FOUND", "Product not found: " + name)));
                }
            }
        });
    }

    // 获取订阅产品详情
    @Override
    public void getSubscriptionProduct(Activity context, String name, OnFinishListener<BillingClient.Product> finishListener) {
        // Same lookup as getPurchaseProduct, but querying the subscription SKU type; the
        // PRODUCT_NOT_FOUND code is shared.
        getSkuDetail(context, com.android.billingclient.api.BillingClient.SkuType.SUBS, new String[]{name}, new OnFinishListener<List<BillingClient.Product>>() {
            @Override
            public void finish(OperationResult<List<BillingClient.Product>> result) {
                if (result.getException() != null) {
                    finishListener.finish(new OperationResult<>(result.getException()));
                    return;
                }

                BillingClient.Product product = null;
                for (BillingClient.Product p : result.getResult()) {
                    if (p.getName().equals(name)) {
                        product = p;
                        break;
                    }
                }

                if (product != null) {
                    finishListener.finish(new OperationResult<>(product));
                } else {
                    finishListener.finish(new OperationResult<>(new OperationException("PRODUCT_NOT_FOUND", "Product not found: " + name)));
                }
            }
        });
    }

    // 获取内购订单
    @Override
    public void getPurchases(Activity context, OnFinishListener<BillingClient.Purchase[]> finishListener) {
        // Waits for a connected client, then queries the in-app purchases the library reports.
        useBillingClient(context, new OnBillingClientReadyListener() {
            @Override
            public void onReady(com.android.billingclient.api.BillingClient billingClient) {
                QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder();
                paramsBuilder.setProductType(com.android.billingclient.api.BillingClient.SkuType.INAPP);
                mClient.queryPurchasesAsync(paramsBuilder.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
                        int responseCode = billingResult.getResponseCode();
                        // Any code other than OK becomes an OperationException whose code is the
                        // name from getBillingResponseCode and whose message is the library's
                        // debug message.
                        if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                            finishListener.finish(new OperationResult<>(new OperationException(getBillingResponseCode(responseCode), billingResult.getDebugMessage())));
                        } else {
                            // Each library purchase is wrapped by buildPurchase; an empty list
                            // gives an empty array, not an error.
                            List<BillingClient.Purchase> finalList = new ArrayList<>();
                            for (com.android.billingclient.api.Purchase purchase : list) {
                                finalList.add(buildPurchase(purchase));
                            }
                            finishListener.finish(new OperationResult<BillingClient.Purchase[]>(finalList.toArray(new BillingClient.Purchase[0])));
                        }
                    }
                });
            }

            // A failed connection setup reaches the caller as the same OperationException every
            // queued request receives.
            @Override
            public void onException(OperationException e) {
                finishListener.finish(new OperationResult<>(e));
            }
        });
    }

    // 购买一次性商品
    @Override
    public void requestPurchase(Activity context, BillingClient.Product product, String developerPayload, OnFinishListener<BillingClient.Purchase> finishListener) {
        useBillingClient(context, new OnBillingClientReadyListener() {
            @Override
            public void onReady(com.android.billingclient.api.BillingClient billingClient) {
                // The SkuDetails comes only from skuDetailsMap, which buildProduct fills when the
                // product was fetched through getPurchaseProduct or getSubscriptionProduct; for a
                // product never fetched this returns null.
                SkuDetails skuDetails = getSkuDetails(product);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(developerPayload + "")
                        .setObfuscatedProfileId(developerPayload + "")
                        .build();
                // launchBillingFlow only reports whether the purchase screen could be shown; the
                // purchase result itself comes later through onPurchasesUpdated.
                BillingResult billingResult = billingClient.launchBillingFlow(context, flowParams);
                int responseCode = billingResult.getResponseCode();
                if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    // A launch failure uses a fixed message rather than the library's debug
                    // message.
                    finishListener.finish(new OperationResult<>(new OperationException(getBillingResponseCode(responseCode), "Failed to launch billing flow.")));
                } else {
                    // Only after a successful launch is the listener parked under the product
                    // name, so a failed launch is answered here and never reaches
                    // onPurchasesUpdated.
                    setPurchaseFlowListener(product.getName(), finishListener);
                }
            }

            @Override
            public void onException(OperationException e) {
                finishListener.finish(new OperationResult<>(e));
            }
        });
    }

    // 消费一次性商品
    @Override
    public void consumePurchase(Activity context, BillingClient.Purchase purchase, OnFinishListener<BillingClient.Purchase> finishListener) {
        useBillingClient(context, new OnBillingClientReadyListener() {
            @Override
            public void onReady(com.android.billingclient.api.BillingClient billingClient) {
                // Consumption is identified solely by the purchase token.
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getToken())
                        .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                            finishListener.finish(new OperationResult<>(new OperationException(getBillingResponseCode(responseCode), billingResult.getDebugMessage())));
                        } else {
                            // On success the caller gets a fresh wrapper that forwards each getter
                            // to the purchase passed in, so it reports the same values the caller
                            // already held.
                            BillingClient.Purchase finalPurchase = new BillingClient.Purchase(){
                                @Override
                                public String getOrderId() {
                                    return purchase.getOrderId();
                                }
                                @Override
                                public String getPackageName() {
                                    return purchase.getPackageName();
                                }
                                @Override
                                public long getCreateTime() {
                                    return purchase.getCreateTime();
                                }
                                @Override
                                public String getToken() {
                                    return purchase.getToken();
                                }
                                @Override
                                public String getSignature() {
                                    return purchase.getSignature();
                                }
                                @Override
                                public String getProduct() {
                                    return purchase.getProduct();
                                }
                                @Override
                                public String getPayload() {
                                    return purchase.getPayload();
                                }
                                @Override
                                public String getState() {
                                    return purchase.getState();
                                }
                            };
                            finishListener.finish(new OperationResult<>(finalPurchase));
                        }
                    }
                });
            }

            @Override
            public void onException(OperationException e) {
                finishListener.finish(new OperationResult<>(e));
            }
        });
    }

    // 获取订阅订单
    @Override
    public void getSubscriptions(Activity context, OnFinishListener<BillingClient.Subscription[]> finishListener) {
        useBillingClient(context, new OnBillingClientReadyListener() {
            @Override
            public void onReady(com.android.billingclient.api.BillingClient billingClient) {
                QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder();
                // Only SUBS purchases; each is wrapped by buildSubscription.
                paramsBuilder.setProductType(com.android.billingclient.api.BillingClient.SkuType.SUBS);
                mClient.queryPurchasesAsync(paramsBuilder.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                            finishListener.finish(new OperationResult<>(new OperationException(getBillingResponseCode(responseCode), billingResult.getDebugMessage())));
                        } else {
                            // Each purchase is wrapped by buildSubscription; an empty list gives
                            // an empty array.
                            List<BillingClient.Subscription> finalList = new ArrayList<>();
                            for (com.android.billingclient.api.Purchase purchase : list) {
                                finalList.add(buildSubscription(purchase));
                            }
                            finishListener.finish(new OperationResult<BillingClient.Subscription[]>(finalList.toArray(new BillingClient.Subscription[0])));
                        }
                    }
                });
            }

            @Override
            public void onException(OperationException e) {
                finishListener.finish(new OperationResult<>(e));
            }
        });
    }

    // 购买订阅
    @Override
    public void requestSubscription(Activity context, BillingClient.Product product, String developerPayload, OnFinishListener<BillingClient.Subscription> finishListener) {
        useBillingClient(context, new OnBillingClientReadyListener() {
            @Override
            public void onReady(com.android.billingclient.api.BillingClient billingClient) {
                // Same cache rule as requestPurchase: details exist only for products fetched
                // earlier through a product lookup.
                SkuDetails skuDetails = getSkuDetails(product);

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(developerPayload + "")
                        .setObfuscatedProfileId(developerPayload + "")
                        .build();
                BillingResult billingResult = billingClient.launchBillingFlow(context, flowParams);
                int responseCode = billingResult.getResponseCode();
                if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    finishListener.finish(new OperationResult<>(new OperationException(getBillingResponseCode(responseCode), "Failed to launch billing flow.")));
                } else {
                    // Parked in the subscription map, so onPurchasesUpdated answers it through the
                    // subscription branch, which requires the cached type to be "subs".
                    setSubscriptionFlowListener(product.getName(), finishListener);
                }
            }

            @Override
            public void onException(OperationException e) {
                finishListener.finish(new OperationResult<>(e));
            }
        });
    }

    // 确认订阅
    @Override
    public void acknowledgeSubscription(Activity context, BillingClient.Subscription subscription, OnFinishListener<BillingClient.Subscription> finishListener) {
        useBillingClient(context, new OnBillingClientReadyListener() {
            @Override
            public void onReady(com.android.billingclient.api.BillingClient billingClient) {
                // An already acknowledged subscription is returned as is, with no library call.
                if (subscription.isAcknowledged()) {
                    finishListener.finish(new OperationResult<>(subscription));
                } else {
                    // Acknowledging is done by token; on OK the caller receives a wrapper that
                    // forwards to the input but reports isAcknowledged as true, whatever the input
                    // itself reports.
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(subscription.getToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                                finishListener.finish(new OperationResult<>(new OperationException(getBillingResponseCode(responseCode), billingResult.getDebugMessage())));
                            } else {
                                BillingClient.Subscription finalSubscription = new BillingClient.Subscription(){
                                    @Override
                                    public boolean isAutoRenewing() {
                                        return subscription.isAutoRenewing();
                                    }
                                    @Override
                                    public boolean isAcknowledged() {
                                        return true;
                                    }
                                    @Override
                                    public String getOrderId() {
                                        return subscription.getOrderId();
                                    }
                                    @Override
                                    public String getPackageName() {
                                        return subscription.getPackageName();
                                    }
                                    @Override
                                    public long getCreateTime() {
                                        return subscription.getCreateTime();
                                    }
                                    @Override
                                    public String getToken() {
                                        return subscription.getToken();
                                    }
                                    @Override
                                    public String getSignature() {
                                        return subscription.getSignature();
                                    }
                                    @Override
                                    public String getProduct() {
                                        return subscription.getProduct();
                                    }
                                    @Override
                                    public String getPayload() {
                                        return subscription.getPayload();
                                    }
                                    @Override
                                    public String getState() {
                                        return subscription.getState();
                                    }
                                };
                                finishListener.finish(new OperationResult<>(finalSubscription));
                            }
                        }
                    });
                }
            }

            @Override
            public void onException(OperationException e) {
                finishListener.finish(new OperationResult<>(e));
            }
        });
    }

    // 获取产品详情
    private void getSkuDetail(Activity context, String skuType, String[] skuList, OnFinishListener<List<BillingClient.Product>> finishListener) {
        // Shared by both product lookups: waits for a connected client, then queries details for
        // the given SKUs of one type.
        useBillingClient(context, new OnBillingClientReadyListener() {
            @Override
            public void onReady(com.android.billingclient.api.BillingClient billingClient) {
                // Arrays.asList gives a fixed-size list view of the array; both public lookups
                // pass a single SKU.
                List<String> skus = Arrays.asList(skuList);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skus).setType(skuType);
                // Each returned SkuDetails passes through buildProduct, which also stores it in
                // skuDetailsMap; this is the only path that fills that cache.
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                            finishListener.finish(new OperationResult<>(new OperationException(getBillingResponseCode(responseCode), billingResult.getDebugMessage())));
                        } else {
                            List<BillingClient.Product> productList = new ArrayList<>();
                            for (SkuDetails skuDetail : skuDetailsList) {
                                productList.add(buildProduct(skuDetail));
                            }
                            finishListener.finish(new OperationResult<>(productList));
                        }
                    }
                });
            }

            @Override
            public void onException(OperationException e) {
                finishListener.finish(new OperationResult<>(e));
            }
        });
    }

    // 客户端就绪后回调；连接建立前的请求排队，只发起一次连接
    private synchronized void useBillingClient(Activity context, OnBillingClientReadyListener listener) {
        // This method holds the instance lock, so callers check readiness and queue one at a time;
        // the setup callback later takes only the lock on mClientReadyListeners.
        com.android.billingclient.api.BillingClient client = buildClient(context);
        // A connected client serves the caller at once, on the calling thread, without queueing.
        if (client.isReady()) {
            listener.onReady(client);
        } else {
            synchronized (mClientReadyListeners) {
                mClientReadyListeners.add(listener);
                // Only the caller that found the queue empty starts a connection; later callers
                // wait in the queue. Example: three requests before setup leave sizes 1, 2 and 3,
                // so one startConnection runs and all three are answered together.
                if (mClientReadyListeners.size() > 1) {
                    return;
                }
            }

            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    Set<OnBillingClientReadyListener> localListeners;
                    synchronized (mClientReadyListeners) {
                        // The queue is copied and cleared under its lock before any callback runs,
                        // so listeners are called without holding it, and a request made from
                        // inside a callback that finds the client not ready starts a new queue and
                        // connection.
                        localListeners = new HashSet<>(mClientReadyListeners);
                        mClientReadyListeners.clear();
                    }

                    // A failed setup rejects every queued caller with the mapped code; none is
                    // retried, and the next request starts a fresh connection attempt because the
                    // queue is empty again.
                    if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                        for (OnBillingClientReadyListener clientReadyListener : localListeners) {
                            clientReadyListener.onException(
                                    new OperationException(
                                            getBillingResponseCode(responseCode),
                                            billingResult.getDebugMessage()));
                        }
                    } else {
                        for (OnBillingClientReadyListener clientReadyListener : localListeners) {
                            clientReadyListener.onReady(client);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() { }
            });
        }
    }

    // 创建 BillingClient
    private synchronized com.android.billingclient.api.BillingClient buildClient(Activity context) {
        // The client is created once, from the first caller's Activity, with this object as the
        // purchase listener and pending purchases enabled; Activities passed in later are not used
        // here.
        if (mClient == null) {
            mClient = com.android.billingclient.api.BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }
        return mClient;
    }

    /**
     * Keyed by product name through HashMap.put, so an earlier listener for the same name is
     * replaced.
     */
    private void setPurchaseFlowListener(String skuIds, OnFinishListener<BillingClient.Purchase> finishListener) {
        synchronized (mPurchaseFlowListeners) {
            mPurchaseFlowListeners.put(skuIds, finishListener);
        }
    }

    private void setSubscriptionFlowListener(String skuIds, OnFinishListener<BillingClient.Subscription> finishListener) {
        synchronized (mSubscriptionFlowListeners) {
            mSubscriptionFlowListeners.put(skuIds, finishListener);
        }
    }

    @Override
    public synchronized void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
        // A non-OK code produces one exception that is handed to every waiting listener in both
        // maps.
        int responseCode = billingResult.getResponseCode();
        OperationException errorToBroadcast = null;
        if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
            errorToBroadcast = new OperationException(getBillingResponseCode(responseCode), billingResult.getDebugMessage());
        }

        // 内购：无论成功或者失败都回调等待中的监听器
        Map<String, OnFinishListener<BillingClient.Purchase>> copy = new HashMap<>(mPurchaseFlowListeners);
        // Iterates over a copy so the listener can be removed from the live map inside the loop;
        // each waiting listener is finished once per update and then removed, whether or not this
        // update concerns its product.
        for (Iterator<String> it = copy.keySet().iterator(); it.hasNext();) {
            String skuIdsConcat = it.next();
            OnFinishListener<BillingClient.Purchase> listener = copy.get(skuIdsConcat);

            if (errorToBroadcast != null) {
                listener.finish(new OperationResult<>(errorToBroadcast));
            } else {
                BillingClient.Purchase purchase = null;
                // A purchase matches when its SKUs joined with commas equal the key, e.g. SKUs
                // ["coin_100"] give "coin_100"; the first match ends the search even if its cached
                // type is not "inapp".
                for (com.android.billingclient.api.Purchase p : list) {
                    String skus = String.join(",", p.getSkus());
                    if (skus.equals(skuIdsConcat)) {
                        // The cached details must exist and have type "inapp"; otherwise purchase
                        // stays null.
                        if(skuDetailsMap.containsKey(skuIdsConcat) && skuDetailsMap.get(skuIdsConcat).getType().equals("inapp")){
                            purchase = buildPurchase(p);
                        }
                        break;
                    }
                }

                if (purchase != null) {
                    listener.finish(new OperationResult<>(purchase));
                } else {
                    // Reached when no purchase in the update matches this key or its cached type
                    // differs, so a listener waiting on another product in the same update also
                    // ends here with UNKNOWN.
                    listener.finish(new OperationResult<>(new OperationException("UNKNOWN", "SkuDetail not found.")));
                }
            }

            // Removed from the live map, not the copy, so the next update does not see it again.
            mPurchaseFlowListeners.remove(skuIdsConcat);
        }

        // 订阅：无论成功或者失败都回调等待中的监听器
        Map<String, OnFinishListener<BillingClient.Subscription>> subs = new HashMap<>(mSubscriptionFlowListeners);
        for (Iterator<String> it = subs.keySet().iterator(); it.hasNext();) {
            String skuIdsConcat = it.next();
            OnFinishListener<BillingClient.Subscription> listener = subs.get(skuIdsConcat);

            if (errorToBroadcast != null) {
                listener.finish(new OperationResult<>(errorToBroadcast));
            } else {
                BillingClient.Subscription subscription = null;
                // Same matching as the purchase branch, but the cached type must be "subs".
                for (com.android.billingclient.api.Purchase p : list) {
                    String skus = String.join(",", p.getSkus());
                    if (skus.equals(skuIdsConcat)) {
                        if(skuDetailsMap.containsKey(skuIdsConcat) && skuDetailsMap.get(skuIdsConcat).getType().equals("subs")){
                            subscription = buildSubscription(p);
                        }
                        break;
                    }
                }

                if (subscription != null) {
                    listener.finish(new OperationResult<>(subscription));
                } else {
                    // As with purchases, an update without a matching subscription still ends this
                    // listener, with UNKNOWN.
                    listener.finish(new OperationResult<>(new OperationException("UNKNOWN", "SkuDetail not found.")));
                }
            }

            mSubscriptionFlowListeners.remove(skuIdsConcat);
        }
    }

    private SkuDetails getSkuDetails(BillingClient.Product product) {
        // Looks up by product name, which buildProduct set to the SKU; an unknown name gives null.
        if(skuDetailsMap.containsKey(product.getName())){
            return skuDetailsMap.get(product.getName());
        }
        return null;
    }

    private BillingClient.Product buildProduct(SkuDetails details) {
        // Each getter appends "" so a null library value reads as the text "null" rather than
        // null.
        BillingClient.Product product = new  BillingClient.Product(){
            @Override
            public String getName() {
                return details.getSku() + "";
            }
            @Override
            public String getPrice() {
                return details.getPrice() + "";
            }
            @Override
            public String getCurrencyCode() {
                return details.getPriceCurrencyCode() + "";
            }
            @Override
            public String getType() {
                return details.getType() + "";
            }

            @Override
            public Map<String, Object> getExtra() {
                // A new empty map on each call; nothing is added to it.
                return new HashMap<String, Object>();
            }
        };
        // Caching here, keyed by the same getName value callers later pass back, is what lets
        // requestPurchase and onPurchasesUpdated find the details; a later fetch of the same SKU
        // overwrites the entry.
        skuDetailsMap.put(product.getName(),details);
        return product;
    }

    private BillingClient.Purchase buildPurchase(com.android.billingclient.api.Purchase purchase) {
        // The wrapper reads the library purchase on each call rather than copying values up front.
        return new BillingClient.Purchase() {
            @Override
            public String getOrderId() {
                return purchase.getOrderId() + "";
            }

            @Override
            public String getPackageName() {
                return purchase.getPackageName() + "";
            }

            @Override
            public long getCreateTime() {
                // Purchase time as the library gives it, without conversion.
                return purchase.getPurchaseTime();
            }

            @Override
            public String getToken() {
                return purchase.getPurchaseToken() + "";
            }

            @Override
            public String getSignature() {
                return purchase.getSignature() + "";
            }

            @Override
            public String getProduct() {
                // Several SKUs become one comma-joined string, the same form onPurchasesUpdated
                // compares against flow keys.
                return String.join(",", purchase.getSkus()) + "";
            }

            @Override
            public String getPayload() {
                return purchase.getAccountIdentifiers().getObfuscatedAccountId() + "";
            }

            @Override
            public String getState() {
                // getPurchaseState maps the library's int state to a name.
                return getPurchaseState(purchase.getPurchaseState());
            }
        };
    }

    /**
     * Same forwarding wrapper as buildPurchase, adding the renewal and acknowledgement flags.
     */
    private BillingClient.Subscription buildSubscription(com.android.billingclient.api.Purchase purchase) {
        return new BillingClient.Subscription() {
            @Override
            public boolean isAutoRenewing() {
                return purchase.isAutoRenewing();
            }

            @Override
            public boolean isAcknowledged() {
                return purchase.isAcknowledged();
            }

            @Override
            public String getOrderId() {
                return purchase.getOrderId() + "";
            }

            @Override
            public String getPackageName() {
                return purchase.getPackageName() + "";
            }

            @Override
            public long getCreateTime() {
                return purchase.getPurchaseTime();
            }

            @Override
            public String getToken() {
                return purchase.getPurchaseToken() + "";
            }

            @Override
            public String getSignature() {
                return purchase.getSignature() + "";
            }

            @Override
            public String getProduct() {
                return String.join(",", purchase.getSkus()) + "";
            }

            @Override
            public String getPayload() {
                // Unlike the other getters here, no "" is appended, so a null account id is
                // returned as null.
                return purchase.getAccountIdentifiers().getObfuscatedAccountId();
            }

            @Override
            public String getState() {
                return getPurchaseState(purchase.getPurchaseState());
            }
        };
    }

    /**
     * Turns a library response code into the string code an OperationException carries; OK has no
     * case, and any code not listed reads "UNKNOWN". Callers only pass non-OK codes.
     */
    private String getBillingResponseCode(int responseCode) {
        switch (responseCode) {

            case com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Only PENDING and PURCHASED are named; every other state becomes "UNSPECIFIED".
     */
    private String getPurchaseState(int state) {
        switch (state) {
            case com.android.billingclient.api.Purchase.PurchaseState.PENDING:
                return "PENDING";
            case com.android.billingclient.api.Purchase.PurchaseState.PURCHASED:
                return "PURCHASED";
            default:
                return "UNSPECIFIED";
        }
    }

    /**
     * Callback pair for useBillingClient: a request receives either onReady with the connected
     * client or onException with the setup error.
     */
    private interface OnBillingClientReadyListener {
        void onReady(com.android.billingclient.api.BillingClient billingClient);
        void onException(OperationException e);
    }

    @Override
    public String getName() {
        // Fixed identifier "gms" for this billing backend.
        return "gms";
    }
}
