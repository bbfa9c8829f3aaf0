/*
 * Extends React Native's stock device-info module so JavaScript receives extra device constants
 * and a list of system font names. The constants are gathered each time getTypedExportedConstants
 * runs, using static helpers that other native code can also call with only a Context. Installer
 * and channel lookups are memoized in static one-slot arrays that also serve as locks, so after
 * the first lookup every instance and thread gets the same answer for the life of the process.
 * Font names come from reading Typeface's private system font table by reflection.
 */
package com.valrolia.story.react.module;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

import com.valrolia.story.tools.AdvertisingId;
import com.valrolia.story.tools.DeviceId;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.deviceinfo.DeviceInfoModule;

import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.Nullable;

public class DeviceInfo extends DeviceInfoModule {

    public static final String UNKNOWN = "unknown";
    private ReactApplicationContext mContext;

    public DeviceInfo(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Nullable
    @Override
    public Map<String, Object> getTypedExportedConstants() {
        // Starts from the parent's map so the stock keys stay present; the keys added below
        // replace any parent keys with the same names.
        Map<String, Object> constants = super.getTypedExportedConstants();
        constants.put("udid", getUserId());
        constants.put("deviceModel", getDeviceModel());
        constants.put("appChannel", getAppChannel());
        constants.put("brand", Build.BRAND);
        constants.put("os", Build.VERSION.RELEASE);
        constants.put("isPad", isPadDevice());
        constants.put("installer", getInstaller());
        constants.put("androidId", DeviceId.getAndroidId(mContext));
        constants.put("psuedoId", DeviceId.getPseudoID(mContext));
        constants.put("diskStoredId", DeviceId.getDiskStoredId(mContext));
        constants.put("drmId", DeviceId.getDRMId(mContext));
        constants.put("brand", Build.BRAND);
        constants.put("device", Build.DEVICE);
        constants.put("model", Build.MODEL);

        // Throwable is caught so a failure in the advertising lookup only leaves out advertisingId
        // and isLimitAdTrackingEnabled, and the other constants are still returned.
        try {
            if(AdvertisingId.isAdvertisingIdAvailable()) {
                constants.put("advertisingId", AdvertisingId.getAdvertisingId(mContext));
                constants.put("isLimitAdTrackingEnabled", AdvertisingId.isLimitAdTrackingEnabled(mContext));
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return constants;
    }

    @ReactMethod
    public void loadValidFonts(boolean notIncludeAssets, Promise promise) {
        Map<String, Typeface> systemFontMap = getSystemFontMap();
        WritableArray fontNames = new WritableNativeArray();
        // If reflection failed, the map is null and the promise resolves with an empty array
        // rather than rejecting.
        if (systemFontMap != null) {
            for (String fontName : systemFontMap.keySet()) {
                fontNames.pushString(fontName);
            }
        }
        promise.resolve(fontNames);
    }

    public String getUserId() {
        return getDeviceId(mContext);
    }

    public static String getDeviceId(Context context) {
        return com.valrolia.story.tools.DeviceInfo.getDeviceId(context);
    }

    private String getDeviceModel() {
        // Brand, manufacturer and model joined by hyphens, for example A, B and C give A-B-C.
        return Build.BRAND + "-" + Build.MANUFACTURER + "-" + Build.MODEL;
    }

    private String getAppChannel() {

        return getAppChannel(mContext);
    }

    /**
     * One-slot holder for the cached channel; the array itself is the lock, and a non-null slot
     * means the value is settled.
     */
    private static final String[] mAppChannel = new String[]{null};
    public static String getAppChannel(Context context) {
        // Once the slot is set, the value is returned without taking the lock.
        if(mAppChannel[0] != null) {
            return mAppChannel[0];
        }

        synchronized (mAppChannel) {
            String value = getInstaller(context);

            // The Play Store installer package is reported as GooglePlay; any other installer name
            // passes through unchanged.
            if("com.android.vending".equals(value)) {
                value = "GooglePlay";
            }

            /** 首次获取channel value不能为null*/
            if(value == null) {
                value = UNKNOWN;
            }

            // From here on the slot is non-null, so later calls take the unlocked path above.
            mAppChannel[0] = value;
        }

        return mAppChannel[0];
    }

    private String getInstaller() {
        return getInstaller(mContext);
    }

    /**
     * Same one-slot cache-and-lock pattern as mAppChannel, holding the installer package name.
     */
    private static final String[] mInstaller = new String[]{null};
    public static String getInstaller(Context context) {
        if(mInstaller[0] != null) {
            return mInstaller[0];
        }

        synchronized (mInstaller) {
            String installer = null;
            try {
                // The lookup may throw, for instance for an unknown package name; any exception
                // falls through to the unknown default below.
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            // The trimmed value is kept: " x " is stored as "x", while "   " trims to empty,
            // becomes null and then unknown.
            if (installer != null && (installer = installer.trim()).length() == 0) {
                installer = null;
            }

            if (installer == null) {
                installer = UNKNOWN;
            }

            mInstaller[0] = installer;
        }

        return mInstaller[0];
    }

    private boolean isPadDevice() {
        return isPadDevice(mContext);
    }

    public static boolean isPadDevice(Context context) {
        // Only the screen-size bits are compared, so SMALL and NORMAL give false, while LARGE and
        // XLARGE give true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Typeface> getSystemFontMap() {
        Map<String, Typeface> map = null;
        try {
            // sSystemFontMap is a static field, so get(null) reads it without an instance; if the
            // field is absent or access is refused, the exception is printed and null is returned.
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            map = (Map<String, Typeface>) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Name JavaScript uses to find this module; with canOverrideExistingModule it may replace an
     * existing module of the same name.
     */
    public static final String MODULE_NAME = "DeviceInfo";
}
