/*
 * Bridges the Tapjoy ad SDK to JavaScript, reporting every SDK callback and every local failure as
 * one device event named "TapjoyHelper" whose map carries an eventType field saying what happened.
 * createForAdRequest builds a placement with a listener that emits these events and stores it by
 * name in placementHashMap. loadAd and showAd look a placement up by that name, so
 * createForAdRequest must run first for each name, and clear forces every placement to be created
 * again. A missing placement is reported as a RequestFailure event. Payloads carry no placement
 * name, so listeners cannot tell placements apart from an event alone.
 */
package com.valrolia.story.react.module;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;

public class TapjoyHelper extends ReactContextBaseJavaModule {

  private static String TAG = "TapjoyHelper";
  private static String EventName = "TapjoyHelper";
  /**
   * Placements by name; a repeated createForAdRequest with the same name replaces the stored
   * placement.
   */
  private HashMap<String, TJPlacement> placementHashMap = new HashMap<>();

  public TapjoyHelper(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return TAG;
  }

  @ReactMethod
  public void setDebugEnabled(Boolean enabled) {
    Tapjoy.setDebugEnabled(enabled);
  }

  /**
   * Every event goes out through the JavaScript device event emitter under the one name held in
   * EventName.
   */
  private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  @ReactMethod
  public void connect(String TJC_KEY, String TJC_USER_ID) {
    Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
    // The user id travels to the SDK as a connect option under the TJC_OPTION_USER_ID key.
    connectFlags.put("TJC_OPTION_USER_ID", TJC_USER_ID);

    Tapjoy.connect(
        getReactApplicationContext().getCurrentActivity(),
        TJC_KEY,
        connectFlags, new TJConnectListener() {
          @Override
          public void onConnectSuccess() {
            WritableMap eventObj = Arguments.createMap();
            eventObj.putString("eventType", "ConnectSuccess");
            sendEvent(getReactApplicationContext(), EventName, eventObj);
          }

          @Override
          public void onConnectFailure() {
            WritableMap eventObj = Arguments.createMap();
            eventObj.putString("eventType", "ConnectFailure");
            // The failure callback receives no details, so a fixed error text is sent.
            eventObj.putString("error", "Connect Failure");
            sendEvent(getReactApplicationContext(), EventName, eventObj);
          }
        });
  }

  @ReactMethod
  public void createForAdRequest(final String name) {
    try {

      // One listener per placement; each callback emits eventType alone, except RequestFailure,
      // which adds the SDK error message, and the purchase and reward requests, which add
      // requestId and token.
      TJPlacementListener listener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(TJPlacement placement) {
          WritableMap eventObj = Arguments.createMap();
          eventObj.putString("eventType", "RequestSuccess");
          sendEvent(getReactApplicationContext(), EventName, eventObj);
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
          WritableMap eventObj = Arguments.createMap();
          eventObj.putString("eventType", "RequestFailure");
          eventObj.putString("error", error.message);
          sendEvent(getReactApplicationContext(), EventName, eventObj);
        }

        @Override
        public void onContentReady(TJPlacement placement) {
          WritableMap eventObj = Arguments.createMap();
          eventObj.putString("eventType", "ContentReady");
          sendEvent(getReactApplicationContext(), EventName, eventObj);
        }

        @Override
        public void onContentShow(TJPlacement placement) {
          WritableMap eventObj = Arguments.createMap();
          eventObj.putString("eventType", "ContentShow");
          sendEvent(getReactApplicationContext(), EventName, eventObj);
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
          WritableMap eventObj = Arguments.createMap();
          eventObj.putString("eventType", "ContentDismiss");
          sendEvent(getReactApplicationContext(), EventName, eventObj);
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
          WritableMap eventObj = Arguments.createMap();
          eventObj.putString("eventType", "PurchaseRequest");
          // productId is not forwarded; JavaScript receives only the request id and token.
          eventObj.putString("requestId", request.getRequestId());
          eventObj.putString("token", request.getToken());
          sendEvent(getReactApplicationContext(), EventName, eventObj);
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
          WritableMap eventObj = Arguments.createMap();
          eventObj.putString("eventType", "RewardRequest");
          // itemId and quantity are not forwarded, so the reward's content cannot be read from the
          // event.
          eventObj.putString("requestId", request.getRequestId());
          eventObj.putString("token", request.getToken());
          sendEvent(getReactApplicationContext(), EventName, eventObj);
        }

        @Override
        public void onClick(TJPlacement placement) {
          WritableMap eventObj = Arguments.createMap();
          eventObj.putString("eventType", "Click");
          sendEvent(getReactApplicationContext(), EventName, eventObj);
        }
      };

      // Points the SDK at the current activity before the placement is created.
      Tapjoy.setActivity(getCurrentActivity());
      TJPlacement placement = Tapjoy.getPlacement(name, listener);
      placementHashMap.put(name, placement);
    } catch (Exception e) {
      // Failures are printed and reach JavaScript as a RequestFailure, as a missing placement does.
      e.printStackTrace();
      WritableMap eventObj = Arguments.createMap();
      eventObj.putString("eventType", "RequestFailure");
      // Concatenating with "" turns a null message into the text "null" rather than a null field.
      eventObj.putString("error", "" + e.getMessage());
      sendEvent(getReactApplicationContext(), EventName, eventObj);
    }
  }

  @ReactMethod
  public void clear() {
    // After this, loadAd and showAd report "placement not found" until createForAdRequest runs
    // again for that name.
    placementHashMap.clear();
  }

  @ReactMethod
  public void loadAd(String name) {
    TJPlacement placement = placementHashMap.get(name);
    // A missing placement uses the same RequestFailure event as SDK failures, so JavaScript
    // handles both in one place, and nothing is requested.
    if (placement == null) {
      WritableMap eventObj = Arguments.createMap();
      eventObj.putString("eventType", "RequestFailure");
      eventObj.putString("error", "placement not found");
      sendEvent(getReactApplicationContext(), EventName, eventObj);
      return;
    }
    // The outcome arrives later through the placement's listener as events, not as a return value.
    placement.requestContent();
  }

  @ReactMethod
  public void showAd(String name) {
    TJPlacement placement = placementHashMap.get(name);
    if (placement == null) {
      WritableMap eventObj = Arguments.createMap();
      eventObj.putString("eventType", "RequestFailure");
      eventObj.putString("error", "placement not found");
      sendEvent(getReactApplicationContext(), EventName, eventObj);
      return;
    }
    // Display is reported afterwards through the ContentShow and ContentDismiss events.
    placement.showContent();
  }

  @ReactMethod
  public void setUserId(String id) {
    // Sets the SDK user id apart from the one passed as a connect option.
    Tapjoy.setUserID(id);
  }
}
