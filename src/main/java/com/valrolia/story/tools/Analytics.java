/*
 * Queues analytics events and uploads them as JSON batches. The lazily made shared instance guards
 * its state with its own lock. collect adds an event and calls report once the queue reaches the
 * cache size. The autoReport and duration setters rebuild a fixed-rate timer that also calls
 * report. report snapshots and clears the queue under the lock, builds the body there, and posts
 * it on a single daemon thread. A failed post puts its batch back at the head of the queue.
 */
package com.valrolia.story.tools;

import android.content.Context;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps analytics events and posts them as one JSON object ({deviceId, userId, events}) to the
 * upload URL when cacheSize events are kept and, with autoReport, every duration milliseconds.
 * Nothing is posted while there is no URL; a failed post keeps its events for the next one.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static Analytics sInstance;

    /**
     * The context is ignored; the first caller creates the single instance and every later call
     * returns it.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * One daemon thread runs both the timer and the uploads, so posts go one at a time, and the
     * thread does not keep the process alive.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Pending events, oldest first; only touched while holding this object's lock, including from
     * the upload thread.
     */
    private final List<JSONObject> mEvents = new ArrayList<>();
    private ScheduledFuture<?> mTimer;
    private URL mUploadUrl;
    private int mCacheSize = 20;
    private int mDuration = 60000;
    private boolean mAutoReport = false;
    private String mDeviceId;
    private String mUserId;

    public void append(String name) {
        collect(name, null);
    }

    public synchronized void collect(String name, Object data) {
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("data", data == null ? JSONObject.NULL : data);
            event.put("time", System.currentTimeMillis());
            mEvents.add(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses >= so that lowering the cache size below the queued count still triggers on the
        // next event; a size of 0 or less reports on every event.
        if (mEvents.size() >= mCacheSize) {
            report();
        }
    }

    public synchronized void setUploadUrl(URL url) {
        mUploadUrl = url;
    }

    public synchronized void setCacheSize(int cacheSize) {
        mCacheSize = cacheSize;
    }

    public synchronized void setDuration(int duration) {
        mDuration = duration;
        // The timer is rebuilt, so the new period counts from now: with autoReport on,
        // setDuration(30000) reports 30 s later and then every 30 s.
        schedule();
    }

    public synchronized void setAutoReport(boolean autoReport) {
        mAutoReport = autoReport;
        schedule();
    }

    public synchronized void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Called only from synchronized setters, so mTimer is replaced under the lock; cancel(false)
     * lets a report already running finish.
     */
    private void schedule() {
        if (mTimer != null) {
            mTimer.cancel(false);
            mTimer = null;
        }
        // A duration of 0 or less leaves no timer even with autoReport on, since
        // scheduleAtFixedRate rejects a non-positive period.
        if (mAutoReport && mDuration > 0) {
            mTimer = mExecutor.scheduleAtFixedRate(this::report, mDuration, mDuration, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void report() {
        // Without a URL, events stay queued until one is set and a later report runs.
        if (mUploadUrl == null || mEvents.isEmpty()) {
            return;
        }
        // Copies then clears, so events collected while this batch is in flight go into the next
        // one.
        List<JSONObject> events = new ArrayList<>(mEvents);
        mEvents.clear();
        // The URL is captured now, so a later setUploadUrl does not redirect this batch.
        URL url = mUploadUrl;
        String body;
        try {
            body = new JSONObject()
                    .put("deviceId", mDeviceId == null ? JSONObject.NULL : mDeviceId)
                    .put("userId", mUserId == null ? JSONObject.NULL : mUserId)
                    .put("events", new JSONArray(events))
                    .toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The post runs on the executor thread, outside the lock, so collect does not wait on the
        // network.
        mExecutor.execute(() -> {
            Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
            try (Response response = mClient.newCall(request).execute()) {
                // Only a successful HTTP response drops the batch; any other status, or an
                // exception, falls through to requeueing.
                if (response.isSuccessful()) {
                    return;
                }
                Log.w(TAG, "Upload answered " + response.code());
            } catch (Exception e) {
                Log.w(TAG, "Upload failed: " + e);
            }
            // Failed events go back at index 0, ahead of any collected meanwhile, keeping time
            // order. The next report sends them under the device and user ids current at that
            // time.
            synchronized (Analytics.this) {
                mEvents.addAll(0, events);
            }
        });
    }
}
