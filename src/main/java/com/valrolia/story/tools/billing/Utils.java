/*
 * Turns billing products, purchases and subscriptions into plain string-keyed maps for JSON
 * logging. Purchases and subscriptions share the private Payment conversion, and subscriptions add
 * two flags on top of it.
 */
package com.valrolia.story.tools.billing;

import java.util.HashMap;
import java.util.Map;

public class Utils {
    /**
     * A null product yields an empty map, so callers can log or nest it without a null check.
     */
    public static Map<String, Object> toMap(BillingClient.Product product) {
        Map<String, Object> map = new HashMap<>();
        if(product == null) return map;
        map.put("name", product.getName());
        map.put("price", product.getPrice());
        map.put("currency", product.getCurrencyCode());
        map.put("type", product.getType());
        map.put("extra", product.getExtra());
        return map;
    }

    /**
     * Private base for purchases and subscriptions. The keys "createTime" and "date" both hold
     * getCreateTime's value.
     */
    private static Map<String, Object> toMap(BillingClient.Payment product) {
        Map<String, Object> map = new HashMap<>();
        if(product == null) return map;
        map.put("orderId", product.getOrderId());
        map.put("packageName", product.getPackageName());
        map.put("payload", product.getPayload());
        map.put("createTime", product.getCreateTime());
        map.put("date", product.getCreateTime());
        map.put("token", product.getToken());
        map.put("signature", product.getSignature());
        map.put("product", product.getProduct());
        map.put("state", product.getState());
        return map;
    }

    public static Map<String, Object> toMap(BillingClient.Purchase product) {
        if(product == null) return new HashMap<>();
        // The cast selects the private Payment overload rather than recursing into this method.
        return toMap((BillingClient.Payment)product);
    }

    public static Map<String, Object> toMap(BillingClient.Subscription product) {
        if(product == null) return new HashMap<>();
        // The Payment conversion returns a new HashMap, so the two subscription flags can be added
        // to it directly.
        Map<String, Object> map = toMap((BillingClient.Payment)product);
        map.put("isAutoRenewing", product.isAutoRenewing());
        map.put("isAcknowledged", product.isAcknowledged());
        return map;
    }
}
