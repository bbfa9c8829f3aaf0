/*
 * Gathers device, app, advertising, Firebase and Umeng identifiers into one shared JSON object and
 * posts it to the devices endpoint. sync(Context) acts once per process: 1000 ms later on the main
 * thread it records the static device fields, then queues each identifier lookup on the AsyncTask
 * pool. Every lookup that stores values calls send(), which debounces, so a burst of results
 * produces one POST carrying everything gathered so far. Writers run on pool, main and Firebase
 * callback threads, so the JSON object is guarded by this instance's lock.
 */
package com.valrolia.story.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.valrolia.story.tools.AdvertisingId;
import com.valrolia.story.tools.DeviceInfo;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.umeng.commonsdk.utils.UMUtils;

import java.util.concurrent.Executor;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoService extends BaseService {

  /**
   * Set on the first run of sync(Context) and never cleared, so being non-null marks that
   * collection has already started.
   */
  private Context mApplication;
  /**
   * Debounce counter: each send() takes the next value, and only the latest one posts.
   */
  private int mRequestId = 0;
  /**
   * Never cleared, so each POST resends every value stored so far along with the new ones.
   */
  private JSONObject mDeviceInfo = new JSONObject();
  private Executor mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

  private static class InstanceHolder {
    static DeviceInfoService instance = new DeviceInfoService();
  }

  public static DeviceInfoService sharedInstance() {
    return InstanceHolder.instance;
  }

  /**
   * Package-private, so code outside the package goes through sharedInstance.
   */
  DeviceInfoService() {
  }

  public void sync(Context context) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The check and the assignment both run on the main thread, so two sync calls cannot both
        // get past this point.
        if (mApplication != null) {
          return;
        }

        mApplication = context.getApplicationContext();

        // Runs before any lookup is queued, and mApplication must already be set for these
        // getters.
        syncDeviceInfo();

        execute(() -> syncAdvertisingId());
        execute(() -> syncInstallationId());
        execute(() -> syncInstanceId());
        execute(() -> syncInstallationToken());
        execute(() -> syncUMIds());
        execute(() -> syncAdjustIds());
        // This queued send makes sure the static fields are uploaded even when no lookup reaches
        // its own send, for example when the advertising ID is unavailable or every Firebase task
        // fails.
        execute(() -> send());
      }
    }, 1000);
  }

  /**
   * The inner catch logs a command's exception instead of letting it escape on a pool thread. The
   * outer catch covers the executor refusing the task.
   */
  private void execute(Runnable command) {
    try {
      mExecutor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            command.run();
          }
          catch (Exception e) {
            Log.e(DeviceInfoService.TAG, "Execute command fail");
            e.printStackTrace();
          }
        }
      });
    }
    catch (Exception e) {
      Log.e(DeviceInfoService.TAG, "Execute command error");
      e.printStackTrace();
    }
  }

  /**
   * A null or blank key or value is skipped, so a failed lookup keeps any earlier value. Values
   * are stored as trimmed strings, so Boolean true becomes "true". Lookups finish on pool and main
   * threads, so writes and the copy that is posted hold this object's lock.
   */
  private synchronized void sync(String key, Object value) {
    if (key == null || value == null) {
      return;
    }
    String ikey = key.trim();
    String ivalue = ("" + value).trim();
    if (ikey.length() == 0 || ivalue.length() == 0) {
      return;
    }
    try {
      mDeviceInfo.put(ikey, ivalue);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Any getter that returns null or blank is skipped by sync, so that key is simply absent.
   */
  private void syncDeviceInfo() {
    sync("platform", "android");
    sync("os", DeviceInfo.getOS());
    sync("osVersion", DeviceInfo.getOSVersion());
    sync("device", Build.MODEL);
    sync("brand", Build.BRAND);
    // The prefix makes this value non-blank even when Build.ID is blank.
    sync("sysBuild", "Build/" + Build.ID);
    sync("deviceId", DeviceInfo.getDeviceId(mApplication));
    sync("model", DeviceInfo.getDeviceType(mApplication));

    sync("appVersion", DeviceInfo.getAppVersion(mApplication));
    sync("appVersionCode", DeviceInfo.getAppVersionCode(mApplication));
    sync("appChannel", DeviceInfo.getAppChannel(mApplication));
    sync("applicationId", mApplication.getApplicationContext().getPackageName());

    sync("locale", DeviceInfo.getLocale());
    sync("timezone", DeviceInfo.getTimezoneOffset());
    sync("density", DeviceInfo.getDensity(mApplication));
    sync("resolution", DeviceInfo.getResolution(mApplication));

  }

  /**
   * Queued like the others, but it stores nothing and does not call send.
   */
  private void syncAdjustIds() {
  }

  /**
   * get user firebase installation id
   */
  private void syncInstallationId() {
    // Both listeners run on mExecutor. The complete listener also fires for a failed task, where
    // getResult throws into the catch, so a failure is logged by both listeners.
    FirebaseInstallations.getInstance().getId().addOnCompleteListener(
            mExecutor,
            new OnCompleteListener<String>() {
              @Override
              public void onComplete(Task<String> task) {
                try {
                  String id = task.getResult();
                  Log.i(TAG, "Firebase installation id: " + id);

                  sync("firebaseInstallationId", id);
                  send();
                }
                catch (Exception e) {
                  Log.e(TAG, "Get installations id error");
                  e.printStackTrace();
                }
              }
            })
            .addOnFailureListener(
                    mExecutor,
                    new OnFailureListener() {
                      @Override
                      public void onFailure(Exception e) {
                        Log.e(TAG, "Get installations id error");
                        e.printStackTrace();
                      }
                    });
  }

  /**
   * get user firebase installation token
   */
  private void syncInstallationToken() {
    // With forceRefresh false, a cached unexpired token is returned. With no executor given, these
    // listeners run on the main thread.
    FirebaseInstallations.getInstance().getToken(false)
            .addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
              @Override
              public void onComplete(Task<InstallationTokenResult> task) {
                try {
                  String token = task.getResult().getToken();
                  Log.i(TAG, "[Firebase] installation token received");

                  sync("firebaseInstallationToken", token);
                  send();
                }
                catch (Exception e) {
                  Log.e(TAG, "Get firebase installations token error");
                  e.printStackTrace();
                }
              }
            })
            .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(Exception e) {
                Log.e(TAG, "Get firebase installations token error");
                e.printStackTrace();
              }
            });
  }

  /**
   * get user firebase instance id
   */
  private void syncInstanceId() {
    // The id and token are stored as a pair. If either is null it is skipped while the other is
    // kept.
    FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
              @Override
              public void onComplete(Task<InstanceIdResult> task) {
                try {
                  String id = task.getResult().getId();
                  String token = task.getResult().getToken();

                  Log.i(TAG, "Firebase InstanceId: " + id);
                  Log.i(TAG, "Firebase InstanceToken received");

                  sync("firebaseInstanceId", id);
                  sync("firebaseInstanceToken", token);

                  send();
                }
                catch (Exception e) {
                  Log.e(TAG, "Get firebase instance error");
                  e.printStackTrace();
                }
              }
            })
            .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(Exception e) {
                Log.e(TAG, "Get firebase instance error");
                e.printStackTrace();
              }
            });
  }

  /**
   * Runs on a pool thread and calls send even if every Umeng value was null and nothing new was
   * stored.
   */
  private void syncUMIds() {
    sync("umengId", UMUtils.getUMId(mApplication));
    sync("umengDeviceToken", UMUtils.getDeviceToken(mApplication));
    sync("umengToken", UMUtils.getUmengToken(mApplication));
    sync("umengUTDID", UMUtils.getUTDID(mApplication));
    send();
  }

  private void syncAdvertisingId() {
    // If the ID is unavailable, nothing is stored and send is not called here. The final send
    // queued in sync(Context) still uploads the other fields.
    if (AdvertisingId.isAdvertisingIdAvailable()) {
      try {
        sync("isLimitAdTrackingEnabled", AdvertisingId.isLimitAdTrackingEnabled(mApplication));
        sync("advertisingId",  AdvertisingId.getAdvertisingId(mApplication));
        send();
      }
      catch (Throwable e) {
        Log.d(TAG, "Advertising ID access error");
        e.printStackTrace();
      }
    }
    else {
      Log.d(TAG, "Advertising ID not valid");
    }
  }

  //
  // send device information to server
  //

  private synchronized void send() {
    // set timer
    int requestId = ++mRequestId;
    // Each call checks its id 5000 ms later on the main thread. Example: calls at 0 ms (id 1) and
    // 2000 ms (id 2) mean that at 5000 ms id 1 sees mRequestId 2 and stops, and at 7000 ms id 2
    // posts.
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mRequestId != requestId) {
          // if a new request has committed
          return;
        }
        // post blocks on the network, so it is handed to the pool instead of running on the main
        // thread.
        mExecutor.execute(new Runnable() {
          @Override
          public void run() {
            sendToService();
          }
        });
      }
    }, 5000);
  }

  private void sendToService() {
    // An absolute URL built here that starts with "http" passes unchanged through the second
    // getUrl call inside post.
    String apiPath = getUrl("/v1/devices");
    try {
      JSONObject deviceInfo;
      // The timestamp is written and the object is copied under the lock, so the POST serializes a
      // snapshot while other threads keep writing.
      synchronized (this) {
        mDeviceInfo.put("timestamp", System.currentTimeMillis());
        deviceInfo = new JSONObject(mDeviceInfo.toString());
      }

      Response res = post(apiPath, deviceInfo);
      // Closing releases the connection back to the shared client. The status code is not read.
      if (res != null) {
        res.close();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
