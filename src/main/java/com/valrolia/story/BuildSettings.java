package com.valrolia.story;

import java.util.HashMap;
import java.util.Map;

/**
 * Build-time settings shared by the native modules and services: the API server address, the
 * flavors the build supports and the one in use. The server address can be pointed elsewhere with
 * the "story.apiHost" system property.
 */
public class BuildSettings {

    public static final boolean DEV_TRIAL = false;

    private static final String API_HOST = "https://api.reader.example";
    private static final String[] FLAVORS = new String[]{"production", "staging"};

    private static class InstanceHolder {
        static BuildSettings instance = new BuildSettings();
    }

    public static BuildSettings Instance() {
        return InstanceHolder.instance;
    }

    private String mFlavor = FLAVORS[0];

    public String getApiHost() {
        return System.getProperty("story.apiHost", API_HOST);
    }

    public String[] getSupportedFlavors() {
        return FLAVORS.clone();
    }

    public synchronized String getFlavor() {
        return mFlavor;
    }

    public synchronized void setFlavor(String flavor) {
        mFlavor = flavor;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("API_HOST", getApiHost());
        return map;
    }
}
