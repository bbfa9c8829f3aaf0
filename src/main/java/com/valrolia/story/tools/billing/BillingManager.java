/*
 * Keeps a registry of BillingClient implementations keyed by getName(), seeded with a
 * GMSBillingClient when the shared instance is built. Callers look one up by name to get a
 * ShadowClient wrapper bound to their activity and this manager. Debug mode enables a
 * duplicate-registration warning and the default log output.
 */
package com.valrolia.story.tools.billing;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BillingManager {

    /**
     * The static instance is created only when defaultManager first touches this holder class.
     */
    private static class InstanceHolder {
        static BillingManager instance = new BillingManager();
    }

    private Map<String, BillingClient> billingClientMap = new HashMap<>();

    BillingManager() {
        registerClient(new GMSBillingClient());
    }

    public synchronized BillingManager registerClient(BillingClient client) {
        String clientName = client.getName();
        if (isDebugEnable) {
            // Duplicate names are reported only in debug mode, and the later client always
            // replaces the earlier one.
            if (billingClientMap.containsKey(clientName)) {
                if (!billingClientMap.get(clientName).equals(client)) {
                    Log.w(TAG, "Multi BillingClient<" + clientName + "> registered.");
                }
            }
        }
        billingClientMap.put(clientName, client);
        return this;
    }

    public synchronized String[] clients() {
        return billingClientMap.keySet().toArray(new String[0]);
    }

    public synchronized ShadowClient getClient(Activity activity, String clientName) {
        BillingClient billingClient = null;
        if (billingClientMap.containsKey(clientName)) {
            billingClient = billingClientMap.get(clientName);
        }
        // An unknown name yields null rather than an exception, so callers must check.
        if (billingClient == null) {
            return null;
        }
        return new ShadowClient(activity, this, billingClient);
    }

    private static String TAG = "BillingManager";

    private boolean isDebugEnable = false;

    public static BillingManager defaultManager() {
        return InstanceHolder.instance;
    }

    public BillingManager setDebugEnable(boolean debugEnable) {
        this.isDebugEnable = debugEnable;
        return this;
    }

    public BillingManager setLogHandler(LogHandler logHandler) {
        // A null handler is ignored, and the previous one stays.
        if (logHandler != null)
            this.logHandler = logHandler;
        return this;
    }

    LogHandler logHandler = new LogHandler() {
        @Override
        public void record(String log) {
            // The flag is read on each call, so toggling debug later takes effect.
            if (BillingManager.this.isDebugEnable) {
                Log.i(TAG, "" + log);
            }
        }
    };
}
