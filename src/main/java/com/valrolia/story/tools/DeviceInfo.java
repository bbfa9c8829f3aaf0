package com.valrolia.story.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device and app fields that the services report.
 */
public class DeviceInfo {

    /**
     * The Android id, or the id kept on disk where the device has none.
     */
    public static String getDeviceId(Context context) {
        String id = DeviceId.getAndroidId(context);
        if (id == null || id.isEmpty()) {
            id = DeviceId.getDiskStoredId(context);
        }
        return id;
    }

    public static String getOS() {
        return "Android";
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * "pad" for large and extra large screens, else "phone".
     */
    public static String getDeviceType(Context context) {
        return com.valrolia.story.react.module.DeviceInfo.isPadDevice(context) ? "pad" : "phone";
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static Integer getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionCode;
    }

    public static String getAppChannel(Context context) {
        return com.valrolia.story.react.module.DeviceInfo.getAppChannel(context);
    }

    public static String getLocale() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Minutes east of UTC, daylight saving included.
     */
    public static int getTimezoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Width by height in pixels, e.g. "1080x1920".
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
