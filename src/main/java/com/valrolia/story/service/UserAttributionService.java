/*
 * Fetches the Play install referrer, saves it and an upload status in the "UserAttribution"
 * SharedPreferences, and posts a signed attribution record with device identifiers to a URL the
 * caller supplies. handle() runs a small state machine. "none" means no referrer is stored, so it
 * is fetched. "noneUpload" means a referrer is stored but not yet accepted, so it is sent again.
 * "uploaded" ends the work. The status becomes uploaded only after a 2xx response, so each init
 * call retries until one succeeds.
 */
package com.valrolia.story.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.android.installreferrer.api.ReferrerDetails;
import com.valrolia.story.tools.AdvertisingId;
import com.valrolia.story.tools.DeviceInfo;
import com.valrolia.story.tools.Installation;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.Executor;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributionService extends BaseService {

    /**
     * The preference file name and the three stored status values.
     */
    final String USER_ATTRIBUTION = "UserAttribution";
    final String STATUS_NONE = "none";
    final String STATUS_UPLOADED = "uploaded";
    final String STATUS_NONE_UPLOAD = "noneUpload";

    JSONObject referrer;

    Context context;

    private int mRequestId = 0;
    private Executor mExecutor;
    String uploadUrl;

    public UserAttributionService(Context context, String url) {
        this.context = context;
        this.mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
        this.uploadUrl = url;
    }

    /**
     * Each call builds a fresh instance, so mRequestId starts at 0 every time.
     */
    public static void init(Context context, String url) {
        new UserAttributionService(context, url).handle();
    }

    public void handle() {
        String uploadStatus = getUploadStatus();

        // "uploaded", or any other stored value, matches neither branch and does nothing.
        if (STATUS_NONE.equals(uploadStatus)) {
            // haven't initialize it, to get it
            initInstallAndUpload();
        } else if (STATUS_NONE_UPLOAD.equals(uploadStatus)) {
            // not upload
            JSONObject referrer = loadReferrer();
            if (referrer == null) {
                // no referrer, to initialize it
                saveUploadStatus(STATUS_NONE);
                initInstallAndUpload();
                return;
            }
            upload(referrer);
        }
    }

    private void initInstallAndUpload() {
        new Installation().getReferrerDetails(context,
                new Installation.OnInstallReferrerDetails() {
            @Override
            public void onDetails(Exception exception, ReferrerDetails referrerDetails) {
                // A failed lookup or an empty install referrer gives null. Nothing is saved and the
                // status stays none, so the next handle() tries again.
                JSONObject referrer = getReferrerByDetails(referrerDetails);
                if (referrer == null) {
                    return;
                }
                // The referrer and the status are committed before uploading, so a failed POST
                // leaves noneUpload. The next handle() then re-sends the stored referrer without
                // fetching it again.
                saveReferrer(referrer);
                saveUploadStatus(STATUS_NONE_UPLOAD);
                upload(referrer);
            }
        });
    }

    private synchronized void upload(JSONObject referrer) {

        String signature = signatureReferrer(referrer);
        // Null comes from a JSON read error or an unavailable digest algorithm. Nothing is sent
        // and the status stays as it was.
        if (signature == null) {
            return;
        }

        final JSONObject record = getUploadRecord(referrer, signature);
        int requestId = ++mRequestId;

        if (mRequestId != requestId) {
            // if a new request has committed
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An absolute uploadUrl passes through getUrl unchanged, while a relative one
                    // is joined to the API host.
                    Response response = post(uploadUrl, record);

                    // Any status outside 200–299, or an exception, leaves the status at noneUpload
                    // for the next handle().
                    if (response.code() >= 200 && response.code() < 300) {
                        saveUploadStatus(STATUS_UPLOADED);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String getUploadStatus() {
      SharedPreferences sf = context.getSharedPreferences(USER_ATTRIBUTION, Context.MODE_PRIVATE);
      // A missing key reads as none, so a fresh install starts by fetching the referrer.
      return sf.getString("uploadStatus", STATUS_NONE);
    }

    private String signatureReferrer(JSONObject referrer) {
        try {
            String[] keys = new String[] {
                "install_referrer",
                "referrer_click_timestamp_seconds",
                "install_begin_timestamp_seconds",
                "google_play_instant",
                "referrer_click_timestamp_server_seconds",
                "install_begin_timestamp_server_seconds",
                "install_version",
            };

            // Sorting fixes the concatenation order. It begins google_play_instant,
            // install_begin_timestamp_seconds, install_begin_timestamp_server_seconds,
            // install_referrer, and so on.
            Arrays.sort(keys);

            StringBuilder sb = new StringBuilder();
            // Pairs are joined with no separator, and absent keys are skipped. Example:
            // install_referrer "abc" and install_version "1" give
            // "install_referrer=abcinstall_version=1" followed by the package name.
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                if (referrer.has(key)) {
                    sb.append(key + "=" + referrer.get(key));
                }
            }

            sb.append(context.getApplicationContext().getPackageName());
            return SHA(sb.toString(), "SHA-256");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void saveUploadStatus(String status) {
      SharedPreferences sf = context.getSharedPreferences(USER_ATTRIBUTION, Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sf.edit();
      ed.putString("uploadStatus", status);
      // commit writes synchronously, so the status is on disk before the upload thread starts.
      ed.commit();
    }

    private JSONObject loadReferrer() {
        SharedPreferences sf = context.getSharedPreferences(USER_ATTRIBUTION, Context.MODE_PRIVATE);
        JSONObject obj = null;
        try {
            String content = sf.getString("referrer", "");
            // An empty default means nothing is stored. Stored text that is not valid JSON is
            // caught and also gives null, which handle() treats as no referrer.
            if (content.equals("")) {
                return null;
            } else {
                obj = new JSONObject(content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    private void saveReferrer(JSONObject referrer) {
        SharedPreferences sf = context.getSharedPreferences(USER_ATTRIBUTION, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sf.edit();
        ed.putString("referrer", referrer.toString());
        ed.commit();
    }

    private JSONObject getUploadRecord(JSONObject referrer, String signature) {
        JSONObject record = new JSONObject();
        try {
            // A failed advertising lookup is caught here, so the record is still built, only
            // without these two keys.
            record.put("advertisingId", AdvertisingId.getAdvertisingId(context));
            record.put("isLimitAdTrackingEnabled", AdvertisingId.isLimitAdTrackingEnabled(context));
          }
        catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // A JSONException stops filling at the failing key but keeps the keys already added.
            // With Android's JSONObject, a null value leaves its key out.
            record.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            record.put("os", DeviceInfo.getOS());
            record.put("osVersion", DeviceInfo.getOSVersion());
            record.put("brand", Build.BRAND);
            record.put("model", DeviceInfo.getDeviceType(context));
            record.put("version", DeviceInfo.getAppVersion(context));
            record.put("build", DeviceInfo.getAppVersionCode(context));
            record.put("applicationId", context.getApplicationContext().getPackageName());
            // Nested as a JSON object rather than a string.
            record.put("referrer", referrer);
            record.put("signature", signature);

            record.put("ID", Build.ID);
            record.put("DISPLAY", Build.DISPLAY);
            record.put("PRODUCT", Build.PRODUCT);
            record.put("DEVICE", Build.DEVICE);
            record.put("BOARD", Build.BOARD);
            record.put("MANUFACTURER", Build.MANUFACTURER);
            record.put("BRAND", Build.BRAND);
            record.put("MODEL", Build.MODEL);
            record.put("BOOTLOADER", Build.BOOTLOADER);
            record.put("HARDWARE", Build.HARDWARE);
            record.put("SERIAL", Build.SERIAL);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return record;
    }

    private JSONObject getReferrerByDetails(ReferrerDetails refer) {
        JSONObject referrer = null;
        try {
            // A failed lookup (no details) or an empty install referrer gives null. The keys below
            // must match the list in signatureReferrer for a field to count toward the signature.
            if (refer == null || "".equals(refer.getInstallReferrer())) {
                return null;
            }

            referrer = new JSONObject();
            // Timestamps go in as longs and the instant flag as a boolean, so the signature uses
            // their toString forms, such as "true".
            referrer.put("install_referrer", refer.getInstallReferrer());
            referrer.put("referrer_click_timestamp_seconds", refer.getReferrerClickTimestampSeconds());
            referrer.put("install_begin_timestamp_seconds", refer.getInstallBeginTimestampSeconds());
            referrer.put("google_play_instant", refer.getGooglePlayInstantParam());

            referrer.put("referrer_click_timestamp_server_seconds", refer.getReferrerClickTimestampServerSeconds());
            referrer.put("install_begin_timestamp_server_seconds", refer.getInstallBeginTimestampServerSeconds());
            referrer.put("install_version", refer.getInstallVersion());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return referrer;
    }

    /**
     * Returns lowercase hex, or null for null or empty text or an unknown algorithm name.
     */
    private String SHA(final String text, String ALGORITHM) {
        if ((text == null) || (text.length() <= 0)) {
            return null;
        }

        final MessageDigest messageDigest;
        try {
            // Create hash
            messageDigest = MessageDigest.getInstance(ALGORITHM);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        messageDigest.update(text.getBytes());
        // Create Hex String
        byte messageDigestArray[] = messageDigest.digest();
        StringBuffer hexDigest = new StringBuffer();
        for (int i = 0; i < messageDigestArray.length; i++) {
            // Masking with 0xFF keeps negative bytes from sign-extending. A single digit is
            // zero-padded, so 0x0A gives "0a", and SHA-256's 32 bytes give 64 characters.
            String oneHex = Integer.toHexString(0xFF & messageDigestArray[i]);
            if (oneHex.length() == 1) {
                hexDigest.append('0');
            }
            hexDigest.append(oneHex);
        }

        return hexDigest.toString();
    }
}
