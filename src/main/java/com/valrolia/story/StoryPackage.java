/*
 * Builds the app's native modules and view managers for React Native. It makes thirteen modules,
 * each given the React context, and two view managers, which take no context. MainApplication
 * lists this package after the stock ones, so entries here sharing a name with a stock one are
 * listed later.
 */
package com.valrolia.story;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.valrolia.story.react.module.AdditionalApi;
import com.valrolia.story.react.module.Analytics;
import com.valrolia.story.react.module.AppContext;
import com.valrolia.story.react.module.AsyncStorageExtension;
import com.valrolia.story.react.module.BuildConfig;
import com.valrolia.story.react.module.ContentObserver;
import com.valrolia.story.react.module.DeviceInfo;
import com.valrolia.story.react.module.GMSBillingClient;
import com.valrolia.story.react.module.GoogleMobileAds;
import com.valrolia.story.react.module.InAppBilling;
import com.valrolia.story.react.module.SQLiteConnection;
import com.valrolia.story.react.module.TapjoyHelper;
import com.valrolia.story.react.module.UserVisibility;
import com.valrolia.story.react.view.ScrollViewManager;
import com.valrolia.story.react.view.TextViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the app's native modules and view managers to React Native.
 */
public class StoryPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh instance of every module is built on each call, so each React context gets its
        // own set bound to that context. The list from Arrays.asList has a fixed size: adding a
        // module means adding it here.
        return Arrays.asList(
                new AdditionalApi(reactContext),
                new Analytics(reactContext),
                new AppContext(reactContext),
                new AsyncStorageExtension(reactContext),
                new BuildConfig(reactContext),
                new ContentObserver(reactContext),
                new DeviceInfo(reactContext),
                new GMSBillingClient(reactContext),
                new GoogleMobileAds(reactContext),
                new InAppBilling(reactContext),
                new SQLiteConnection(reactContext),
                new TapjoyHelper(reactContext),
                new UserVisibility(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // These managers keep no context, so creating them again per call needs no setup.
        return Arrays.asList(new TextViewManager(), new ScrollViewManager());
    }
}
