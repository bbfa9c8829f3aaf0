package com.valrolia.story.react.module;

import com.valrolia.story.BuildSettings;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BuildConfig extends ReactContextBaseJavaModule {
    private static final String TAG = "BuildConfig";

    public BuildConfig(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object>  constants = new HashMap<String, Object>();
        constants.put("APPLICATION_ID",  "com.valrolia.story");
        constants.put("VERSION_CODE", 2749);
        constants.put("VERSION_NAME", "1.2.749");
        constants.put("APP_VERSION", "1.2.749");

        BuildSettings settings = BuildSettings.Instance();
        Map<String, Object> config = settings.toMap();
        constants.putAll(config);
        constants.put("flavors", Arrays.asList(settings.getSupportedFlavors()));
        constants.put("flavor", settings.getFlavor());
        constants.put("DEV_TRIAL", settings.DEV_TRIAL);
        return constants;
    }

    @ReactMethod
    public void setFlavor(String flavor) {
        BuildSettings.Instance().setFlavor(flavor);
    }
    @Override
    public String getName() {
        return TAG;
    }
}
