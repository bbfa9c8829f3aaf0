package com.valrolia.story.tools.billing;

import android.app.Activity;

import java.util.Map;

/**
 * Each backend is keyed by getName() in BillingManager, so the name must be unique per backend:
 * registering another client under the same name replaces the earlier one. Every query and payment
 * method returns nothing and hands its result to the listener instead.
 */
public interface BillingClient {

    /**
     * Get Name of BillingClient
     *
     * @return Name of BillingClient
     */
    String getName();

    /**
     * Get single consumable in-app product, will call listener once query completed.
     *
     * @param activity    current visible activity
     * @param productName product ID.
     * @param listener call once query completed.
     */
    void getPurchaseProduct(Activity activity, String productName, OnFinishListener<Product> listener);

    /**
     * Get single subscription product, will call listener once query completed.
     *
     * @param activity    current visible activity
     * @param productName product ID.
     * @param listener call once query completed.
     */
    void getSubscriptionProduct(Activity activity, String productName, OnFinishListener<Product> listener);

    /**
     * Get all consume purchased records, will call listener once query completed.
     *
     * @param activity current visible activity
     * @param listener call once query completed.
     */
    void getPurchases(Activity activity, OnFinishListener<Purchase[]> listener);

    /**
     * Get all subscriptions records, will call listener once query completed.
     *
     * @param activity current visible activity
     * @param listener call once query completed.
     */
    void getSubscriptions(Activity activity, OnFinishListener<Subscription[]> listener);

    /**
     * Make a payment to purchase consumables.
     *
     * @param activity current visible activity
     * @param product  The payment product
     * @param payload  payload combine with payment
     * @param listener call once query completed.
     */
    void requestPurchase(Activity activity, Product product, String payload, OnFinishListener<Purchase> listener);

    /**
     * Make a payment to purchase subscriptions.
     *
     * @param activity current visible activity
     * @param product  The payment product
     * @param payload  payload combine with payment
     * @param listener call once query completed.
     */
    void requestSubscription(Activity activity, Product product, String payload, OnFinishListener<Subscription> listener);

    /**
     * Acknowledge purchase subscription.
     *
     * @param activity     current visible activity
     * @param subscription The subscription type products.
     * @param listener     call once query completed.
     */
    void acknowledgeSubscription(Activity activity, Subscription subscription, OnFinishListener<Subscription> listener);

    /**
     * Consume purchase.
     *
     * @param activity    current visible activity
     * @param purchase The purchase type products.
     * @param listener     call once query completed.
     */
    void consumePurchase(Activity activity, Purchase purchase, OnFinishListener<Purchase> listener);

    /**
     * Fields shared by consumable purchases and subscriptions. getToken() is what identifies a
     * record when it is later passed back to consumePurchase or acknowledgeSubscription, so
     * implementations must fill it in.
     */
    interface Payment {

        /**
         * Get package name of this order.
         *
         * @return package name of this order.
         */
        String getPackageName();

        /**
         * Get product name of this order.
         *
         * @return product name of this order.
         */
        String getProduct();

        /**
         * Get create time. The format is timestamp with ms.
         *
         * @return create time.
         */
        long getCreateTime();

        /**
         * Get order Id.
         *
         * @return order id.
         */
        String getOrderId();

        /**
         * Get order state.
         *
         * @return order state.
         */
        String getState();

        /**
         * Get purchase token.
         *
         * @return purchase token.
         */
        String getToken();

        /**
         * Get raw payment data.
         *
         * @return raw payment data.
         */
        String getPayload();

        /**
         * Get signature for payment.
         *
         * @return signature for payment.
         */
        String getSignature();
    }

    /**
     * Adds no members. It exists so consumable records are a separate type from subscriptions, and
     * consumePurchase cannot be handed a Subscription by mistake.
     */
    interface Purchase extends Payment {
    }

    /**
     * Subscription records carry two extra flags. isAcknowledged() tells callers whether
     * acknowledgeSubscription still needs to run for this order.
     */
    interface Subscription extends Payment {

        /**
         * Is this order acknowledged.
         *
         * @return acknowledged state for current subscription order.
         */
        boolean isAcknowledged();

        /**
         * Is this order auto renewing.
         *
         * @return auto renewing state for current subscription order.
         */
        boolean isAutoRenewing();
    }

    /**
     * The price is a String and the currency comes separately, so callers should not parse the
     * price as a number. The values of getType() and the keys in getExtra() are set by each
     * client, not fixed here.
     */
    interface Product {

        /**
         * Get product name.
         *
         * @return product name.
         */
        String getName();

        /**
         * Get product type. e.g. inapp or subs, it depends <code>BillingClient</code>,
         *
         * @return product type.
         */
        String getType();

        /**
         * Get price for product.
         *
         * @return product price.
         */
        String getPrice();

        /**
         * Get ISO 4217 currency code for price.
         *
         * @return currency code for price. e.g USD
         */
        String getCurrencyCode();

        /**
         * Get extra info.
         *
         * @return extra info for <code>BillingClient</code>
         */
        Map<String, Object> getExtra();
    }
}
