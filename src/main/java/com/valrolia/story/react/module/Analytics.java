/*
 * Forwards analytics calls from JavaScript to the app's own Analytics tool instance, which is
 * fetched once when the module is built. config applies only the keys present in the options map,
 * so repeated calls can change one setting at a time.
 */
package com.valrolia.story.react.module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.net.MalformedURLException;
import java.net.URL;

public class Analytics extends ReactContextBaseJavaModule {
    private static String TAG = Analytics.class.getSimpleName();


    private com.valrolia.story.tools.Analytics mAnalytics;
    public Analytics(ReactApplicationContext context) {
        super(context);
        // The module keeps whatever getInstance returns for this context and uses it in every
        // call.
        mAnalytics = com.valrolia.story.tools.Analytics.getInstance(context);
    }

    @ReactMethod
    public void append(String name) {
        mAnalytics.append(name);
    }

    @ReactMethod
    public void config(ReadableMap options) {
        // The options are applied in order. A malformed url throws before any later key is read,
        // so that call applies none of cacheSize, duration, autoReport, deviceId or userId.
        try {
            if (options.hasKey("url")) {
                mAnalytics.setUploadUrl(new URL(options.getString("url")));
            }

            if (options.hasKey("cacheSize")) {
                mAnalytics.setCacheSize(options.getInt("cacheSize"));
            }

            if (options.hasKey("duration")) {
                mAnalytics.setDuration(options.getInt("duration"));
            }

            if (options.hasKey("autoReport")) {
                mAnalytics.setAutoReport(options.getBoolean("autoReport"));
            }

            if (options.hasKey("deviceId")) {
                mAnalytics.setDeviceId(options.getString("deviceId"));
            }

            if (options.hasKey("userId")) {
                mAnalytics.setUserId(options.getString("userId"));
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void startAutoCapture(ReadableArray options) {

    }

    @ReactMethod
    public void pauseAutoCapture(ReadableArray options) {

    }

    @Override
    public String getName() {
        // The name JavaScript uses for this module, unlike the class name.
        return "BCAnalytics";
    }
}
