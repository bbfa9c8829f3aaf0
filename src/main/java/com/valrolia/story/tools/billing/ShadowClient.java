/*
 * Wraps a BillingClient so that each billing call it forwards is also logged as one JSON line
 * through the manager's log handler. Each public method passes the stored activity to the matching
 * client method. In the callback it logs the outcome, then hands it to the caller's listener.
 * Successes go through record, which flattens products, purchases and subscriptions into maps via
 * Utils. Failures go through error with the method name, the exception message and the call's
 * inputs. If starting the call throws, the exception is logged the same way and the listener is
 * finished with it.
 */
package com.valrolia.story.tools.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShadowClient {
    /**
     * The three collaborators are set once in the constructor and shared by every wrapper method:
     * the activity is forwarded to the client, and the manager's log handler receives the log
     * lines.
     */
    private Activity activity;
    private BillingManager manager;
    private BillingClient client;

    /**
     * Package-private, so only code in this package can build the wrapper around a client.
     */
    ShadowClient(Activity activity,
                 BillingManager manager,
                 BillingClient client) {
        this.activity = activity;
        this.manager = manager;
        this.client = client;
    }

    /**
     * Writes {client, method, error} for an exception, or {client, method, detail} otherwise. For
     * example, record("getPurchases", [mapA, mapB]) yields "detail":[{...},{...}]. A result that
     * is neither a Map nor a List after conversion, null included, gets no detail key. A null
     * exception message becomes the text "null" through string concatenation. Any failure while
     * building or writing the line is only printed, so logging never interrupts the billing
     * callback.
     */
    private void record(String method, Object result) {
        try {
            JSONObject object = new JSONObject();
            object.put("client", client.getName());
            object.put("method", method);
            if (result instanceof Exception) {
                object.put("error", "" + ((Exception) result).getMessage());
            } else {
                // Billing objects are turned into maps first so the Map branch below can serialize
                // them; a raw Product would match neither branch.
                if (result instanceof BillingClient.Product) {
                    result = Utils.toMap((BillingClient.Product) result);
                }
                else if (result instanceof BillingClient.Purchase) {
                    result = Utils.toMap((BillingClient.Purchase) result);
                }
                else if (result instanceof BillingClient.Subscription) {
                    result = Utils.toMap((BillingClient.Subscription) result);
                }
                if(result instanceof Map)
                    object.put("detail", new JSONObject((Map)result));
                else if(result instanceof List)
                    object.put("detail", new JSONArray((List)result));
            }
            manager.logHandler.record(object.toString());
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Logs a failure with a caller-built details map nested under "error". Unlike record, its own
     * failures are dropped without printing anything.
     */
    private void error(String method, Map<String, Object> error) {
        try {
            JSONObject object = new JSONObject();
            object.put("client", client.getName());
            object.put("method", method);
            object.put("error", new JSONObject(error));
            manager.logHandler.record(object.toString());
        } catch (Exception ignore) {}
    }

    /**
     * Looks up a one-time product by name. On success it finishes the listener with a new
     * OperationResult built from the client's value, rather than the client's result object. On
     * failure the logged details carry the requested name, with null logged as "null".
     */
    public void getPurchaseProduct(String product, OnFinishListener<BillingClient.Product> listener) {
        try {
            client.getPurchaseProduct(activity, product, new OnFinishListener<BillingClient.Product>() {
                @Override
                public void finish(OperationResult<BillingClient.Product> result) {
                    if(result.getException() == null) {
                        record("getPurchaseProduct", result.getResult());
                        listener.finish(new OperationResult(result.getResult()));
                    }
                    else {
                        Map<String, Object> details = new HashMap();
                        details.put("name", ""+product);
                        details.put("exception", ""+result.getException().getMessage());
                        error("getPurchaseProduct", details);
                        listener.finish(new OperationResult(result.getException()));
                    }
                }
            });
        }
        catch (Exception error) {
            Map<String, Object> details = new HashMap();
            details.put("name", ""+product);
            details.put("exception", ""+error.getMessage());
            error("getPurchaseProduct", details);
            listener.finish(new OperationResult(error));
        }
    }

    /**
     * Same flow as getPurchaseProduct for a subscription product, except that on success the
     * client's own result object is passed straight to the listener.
     */
    public void getSubscriptionProduct(String product, OnFinishListener<BillingClient.Product> listener) {
        try {
            client.getSubscriptionProduct(activity, product, new OnFinishListener<BillingClient.Product>() {
                @Override
                public void finish(OperationResult<BillingClient.Product> result) {
                    if(result.getException() == null) {
                        record("getSubscriptionProduct", result.getResult());
                        listener.finish(result);
                    }
                    else {
                        Map<String, Object> details = new HashMap();
                        details.put("exception", ""+result.getException().getMessage());
                        details.put("name", ""+product);
                        error("getSubscriptionProduct", details);
                        listener.finish(new OperationResult(result.getException()));
                    }
                }
            });
        }
        catch (Exception error) {
            Map<String, Object> details = new HashMap();
            details.put("exception", ""+error.getMessage());
            details.put("name", ""+product);
            error("getSubscriptionProduct", details);
            listener.finish(new OperationResult(error));
        }
    }

    /**
     * Lists owned purchases. On success the log holds one map per purchase, and the listener
     * receives the client's array unchanged.
     */
    public void getPurchases(OnFinishListener<BillingClient.Purchase[]> listener) {
        try {
            client.getPurchases(activity, new OnFinishListener<BillingClient.Purchase[]>() {
                @Override
                public void finish(OperationResult<BillingClient.Purchase[]> result) {
                    if(result.getException() == null) {
                        // Each purchase is converted here because record only converts single
                        // objects; a list of maps then takes record's List branch. This loop needs
                        // a non-null array on success.
                        List detail = new ArrayList();
                        for(BillingClient.Purchase p: result.getResult()) {
                            detail.add(Utils.toMap(p));
                        }
                        record("getPurchases", detail);
                        listener.finish(result);
                    }
                    else {
                        Map<String, Object> details = new HashMap();
                        details.put("exception", ""+result.getException().getMessage());
                        error("getPurchases", details);
                        listener.finish(new OperationResult(result.getException()));
                    }
                }
            });
        }
        catch (Exception error) {
            Map<String, Object> details = new HashMap();
            details.put("exception", ""+error.getMessage());
            error("getPurchases", details);
            listener.finish(new OperationResult(error));
        }
    }

    /**
     * Starts a purchase flow for the given product and payload. A failure log includes the product
     * as a map and the payload, so the attempted order can be seen in the log.
     */
    public void requestPurchase(BillingClient.Product product, String payload, OnFinishListener<BillingClient.Purchase> listener) {
        try {
            client.requestPurchase(activity, product, payload, new OnFinishListener<BillingClient.Purchase>() {
                @Override
                public void finish(OperationResult<BillingClient.Purchase> result) {
                    if(result.getException() == null) {
                        record("requestPurchase", result.getResult());
                        listener.finish(result);
                    }
                    else {
                        Map<String,Object> details = new HashMap<>();
                        details.put("exception", ""+result.getException().getMessage());
                        details.put("product", Utils.toMap(product));
                        details.put("payload", ""+payload);
                        error("requestPurchase", details);
                        listener.finish(new OperationResult(result.getException()));
                    }
                }
            });
        }
        catch (Exception error) {
            Map<String,Object> details = new HashMap<>();
            details.put("exception", ""+error.getMessage());
            details.put("product", Utils.toMap(product));
            details.put("payload", ""+payload);
            error("requestPurchase", details);
            listener.finish(new OperationResult(error));
        }
    }

    /**
     * Consumes a purchase. The failure details hold the purchase passed in by the caller,
     * converted to a map, since no result comes back on failure.
     */
    public void consumePurchase(BillingClient.Purchase purchase, OnFinishListener<BillingClient.Purchase> listener) {
        try {
            client.consumePurchase(activity, purchase, new OnFinishListener<BillingClient.Purchase>() {
                @Override
                public void finish(OperationResult<BillingClient.Purchase> result) {
                    if(result.getException() == null) {
                        record("consumePurchase", result.getResult());
                        listener.finish(result);
                    }
                    else {
                        Map<String, Object> details = new HashMap();
                        details.put("exception", ""+result.getException().getMessage());
                        details.put("purchase", Utils.toMap(purchase));
                        error("consumePurchase", details);
                        listener.finish(new OperationResult(result.getException()));
                    }
                }
            });
        }
        catch (Exception error) {
            Map<String, Object> details = new HashMap();
            details.put("exception", ""+error.getMessage());
            details.put("purchase", Utils.toMap(purchase));
            error("consumePurchase", details);
            listener.finish(new OperationResult(error));
        }
    }

    /**
     * Lists subscriptions, logging each one as a map that includes the auto-renew and acknowledged
     * flags added by Utils.
     */
    public void getSubscriptions(OnFinishListener<BillingClient.Subscription[]> listener) {
        try {
            client.getSubscriptions(activity, new OnFinishListener<BillingClient.Subscription[]>() {
                @Override
                public void finish(OperationResult<BillingClient.Subscription[]> result) {
                    if(result.getException() == null) {
                        // Same conversion as in getPurchases: record's List branch needs maps, not
                        // Subscription objects.
                        List detail = new ArrayList();
                        for(BillingClient.Subscription p: result.getResult()) {
                            detail.add(Utils.toMap(p));
                        }
                        record("getSubscriptions", detail);
                        listener.finish(result);
                    }
                    else {
                        Map<String, Object> details = new HashMap();
                        details.put("exception", ""+result.getException().getMessage());
                        error("getSubscriptions", details);
                        listener.finish(new OperationResult(result.getException()));
                    }
                }
            });
        }
        catch (Exception error) {
            Map<String, Object> details = new HashMap();
            details.put("exception", ""+error.getMessage());
            error("getSubscriptions", details);
            listener.finish(new OperationResult(error));
        }
    }

    /**
     * Starts a subscription flow. Its logging mirrors requestPurchase, with the product map and
     * payload recorded on either failure path.
     */
    public void requestSubscription(BillingClient.Product product, String payload, OnFinishListener<BillingClient.Subscription> listener) {
        try {
            client.requestSubscription(activity, product, payload, new OnFinishListener<BillingClient.Subscription>() {
                @Override
                public void finish(OperationResult<BillingClient.Subscription> result) {
                    if(result.getException() == null) {
                        record("requestSubscription", result.getResult());
                        listener.finish(result);
                    }
                    else {
                        Map<String,Object> details = new HashMap<>();
                        details.put("exception", ""+result.getException().getMessage());
                        details.put("product", Utils.toMap(product));
                        details.put("payload", ""+payload);
                        error("requestSubscription", details);
                        listener.finish(new OperationResult(result.getException()));
                    }
                }
            });
        }
        catch (Exception error) {
            Map<String,Object> details = new HashMap<>();
            details.put("exception", ""+error.getMessage());
            details.put("product", Utils.toMap(product));
            details.put("payload", ""+payload);
            error("requestSubscription", details);
            listener.finish(new OperationResult(error));
        }
    }

    /**
     * Acknowledges a subscription. On failure the log carries the caller's subscription as a map;
     * on success it logs the returned subscription.
     */
    public void acknowledgeSubscription(BillingClient.Subscription subscription, OnFinishListener<BillingClient.Subscription> listener) {
        try {
            client.acknowledgeSubscription(activity, subscription, new OnFinishListener<BillingClient.Subscription>() {
                @Override
                public void finish(OperationResult<BillingClient.Subscription> result) {
                    if(result.getException() == null) {
                        record("acknowledgeSubscription", result.getResult());
                        listener.finish(result);
                    }
                    else {
                        Map<String, Object> details = new HashMap();
                        details.put("exception", ""+result.getException().getMessage());
                        details.put("subscription", Utils.toMap(subscription));
                        error("acknowledgeSubscription", details);
                        listener.finish(new OperationResult(result.getException()));
                    }
                }
            });
        }
        catch (Exception error) {
            Map<String, Object> details = new HashMap();
            details.put("exception", ""+error.getMessage());
            details.put("subscription", Utils.toMap(subscription));
            error("acknowledgeSubscription", details);
            listener.finish(new OperationResult(error));
        }
    }
}
