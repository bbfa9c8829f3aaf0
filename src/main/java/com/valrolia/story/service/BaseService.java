/*
 * Turns API paths into full URLs using a configured host, and sends JSON POST requests through one
 * OkHttp client shared by the process. setApplication must run before getUrl is given a relative
 * path, because the host comes from the stored build settings. post blocks until the response
 * arrives, so the subclasses call it from pool threads, and the caller owns the returned Response.
 */
package com.valrolia.story.service;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.valrolia.story.BuildSettings;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BaseService {

  public static String GET = "GET";
  public static  String POST = "POST";
  static String TAG = "ApiService";
  static final MediaType JSON
          = MediaType.get("application/json; charset=utf-8");

  private OkHttpClient sharedClient() {
    return HttpClientHolder.client;
  }

  /**
   * Holder idiom: the JVM creates the client on the first sharedClient call, and class
   * initialization runs it once across threads.
   */
  private static class HttpClientHolder {
    private static OkHttpClient client = new OkHttpClient();
  }

  private static Context mContext = null;
  private static BuildSettings mBuildSettings = null;

  /**
   * Static, so every service instance shares the context and settings set here.
   */
  public static void setApplication(Application application) {
    mContext = application.getApplicationContext();
    mBuildSettings = BuildSettings.Instance();
  }

  public String getUrl(String apiPath) {
    // Any path starting with "http" (https too) is returned unchanged and skips the host lookup.
    if (apiPath.startsWith("http")) {
      return apiPath;
    }

    Objects.requireNonNull(mBuildSettings);
    String host = mBuildSettings.getApiHost();

    // Example: a host ending in "//" with path "v1/devices" loses both slashes and gains one,
    // giving host + "/v1/devices". The path "/v1/devices" gives the same result.
    while (host.endsWith("/")) {
      host = host.substring(0, host.length() - 1);
    }

    StringBuilder url = new StringBuilder();

    url.append(host);

    if (!apiPath.startsWith("/")) {
      url.append("/");
    }

    url.append(apiPath);

    return url.toString();
  }

  /**
   * Runs synchronously. Network failures throw IOException, while non-2xx responses are returned
   * rather than thrown.
   */
  protected Response post(String apiPath, JSONObject body) throws IOException {
    String url = getUrl(apiPath);
    String json = body.toString();

    // the body carries device tokens, so only the url is logged
    Log.d(TAG, String.format("[POST] %s", url));

    RequestBody requestBody = RequestBody.create(JSON, json);
    Request request = new Request.Builder()
            .url(url)
            .post(requestBody)
            .build();

    return sharedClient().newCall(request).execute();
  }
}
