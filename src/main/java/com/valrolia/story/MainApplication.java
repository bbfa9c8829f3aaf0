/*
 * Starts the app process: loads native libraries, passes the Application to the services, syncs
 * device info and starts attribution reporting against "/v1/attributions". It also supplies the
 * React Native host, which serves the "index" bundle with the stock, async-storage and app
 * packages.
 */
package com.valrolia.story;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.valrolia.story.service.BaseService;
import com.valrolia.story.service.DeviceInfoService;
import com.valrolia.story.service.UserAttributionService;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Always false, so the app runs its bundled JavaScript without the developer menu.
            return false;
        }

        /**
         * The app's own package comes last, so its DeviceInfo, RCTText and RCTScrollView replace the
         * stock ones.
         */
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new AsyncStoragePackage(), new StoryPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader has to be ready before React Native loads any native library, so it runs first
        // after super.onCreate.
        SoLoader.init(this, false);
        // BaseService gets the Application before the device-info sync and the attribution setup
        // that follow.
        BaseService.setApplication(this);
        DeviceInfoService.sharedInstance().sync(this);
        UserAttributionService.init(this, "/v1/attributions");
    }
}
