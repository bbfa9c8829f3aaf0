/*
 * Bridges rewarded ads from the Google Mobile Ads SDK to React Native JavaScript. JS calls
 * loadRewardedAd, then showRewardedAd with the same ad unit id, and every outcome comes back as a
 * device event rather than a return value. Loaded ads are cached in a map keyed by ad unit id,
 * which is the only state the load and show paths share. Showing without a prior successful load
 * emits an error event. Event names are built by EventName and also exported through getConstants,
 * so JS subscribes with the same strings.
 */
package com.valrolia.story.react.module;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import java.util.HashMap;
import java.util.Map;

public class GoogleMobileAds extends ReactContextBaseJavaModule {
    /**
     * Holds at most one ready ad per ad unit id, and a later load for the same unit replaces the
     * earlier ad. Entries are removed when showing fails, when the reward is earned, or on
     * dismissal if the entry is still this ad.
     */
    private final Map<String, RewardedAd> rewardedAdMap = new HashMap<>();

    public GoogleMobileAds(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Sent to JS when the module is set up. Each event key equals its value, since EVT_LOADED
        // is "REWARDED_" plus "LOADED", which is "REWARDED_LOADED".
        Map<String, Object> constants = new HashMap<>();
        constants.put("REWARDED_LOADED", EVT_LOADED);
        constants.put("REWARDED_ERROR", EVT_ERROR);
        constants.put("REWARDED_EARN_REWARD", EVT_EARN_REWARD);
        constants.put("REWARDED_DID_RECORD_IMPRESSION", EVT_DID_RECORD_IMPRESSION);
        constants.put("REWARDED_DID_PRESENT", EVT_DID_PRESENT);
        constants.put("REWARDED_DID_DISMISS", EVT_DID_DISMISS);
        constants.put("GADSimulatorID", "Simulator");
        // Test ad unit ids let JS request sample ads without configuring its own units.
        constants.put("TestRewardedAdUnitId", "ca-app-pub-3940256099942544/1712485313");
        constants.put("TestNativeAdUnitId", "ca-app-pub-3940256099942544/3986624511");
        constants.put("TestInterstitialAdUnitId", "ca-app-pub-3940256099942544/4411468910");
        constants.put("TestBannerAdUnitId", "ca-app-pub-3940256099942544/2934735716");
        return constants;
    }

    @ReactMethod
    public void loadRewardedAd(final String adUnitId) {
        // The load is posted to the UI thread because React methods are invoked on the native
        // modules background thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd.load(getReactApplicationContext(), adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        // The ad is stored under the id the ad itself reports, which is the key
                        // showRewardedAd looks up.
                        rewardedAdMap.put(rewardedAd.getAdUnitId(), rewardedAd);
                        sendEvent(EVT_LOADED, transform(rewardedAd));
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // On failure nothing is cached or removed, so an earlier ad still held for
                        // that unit stays usable.
                        sendEvent(EVT_ERROR, transform(adUnitId, loadAdError));
                    }
                });
            }
        });
    }

    @ReactMethod
    public void showRewardedAd(final String adUnitId, final ReadableMap param) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing entry means no load succeeded or the ad was already used. It is
                // reported as an error event with code -1 instead of calling into the SDK.
                RewardedAd rewardedAd = rewardedAdMap.get(adUnitId);
                if (rewardedAd == null) {
                    sendEvent(EVT_ERROR, transform(adUnitId, new AdError(-1, "No rewarded ad loaded.", "")));
                    return;
                }

                // add param
                ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
                // param must not be null. Both keys are optional, and a missing key leaves that
                // verification field unset.
                if (param.hasKey("userIdentifier")) {
                    builder.setUserId(param.getString("userIdentifier"));
                }
                if (param.hasKey("customRewardString")) {
                    builder.setCustomData(param.getString("customRewardString"));
                }
                // The options are applied before show so that they accompany this display's
                // reward.
                rewardedAd.setServerSideVerificationOptions(builder.build());

                // Each lifecycle callback forwards a JS event carrying the same adUnitId, so JS
                // can match it to its request.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // A failed show drops the ad, so the next show needs a fresh load.
                        rewardedAdMap.remove(rewardedAd.getAdUnitId());
                        sendEvent(EVT_ERROR, transform(rewardedAd.getAdUnitId(), adError));
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        sendEvent(EVT_DID_PRESENT, transform(rewardedAd));
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // Only this ad's entry is removed: the reward callback may already have
                        // removed it, and an ad loaded again for the unit since then is kept.
                        if (rewardedAdMap.get(rewardedAd.getAdUnitId()) == rewardedAd) {
                            rewardedAdMap.remove(rewardedAd.getAdUnitId());
                        }
                        sendEvent(EVT_DID_DISMISS, transform(rewardedAd));
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        sendEvent(EVT_DID_RECORD_IMPRESSION, transform(rewardedAd));
                    }
                });
                // The reward listener is separate from the full-screen callback. Removing the
                // entry here means a rewarded ad cannot be shown a second time.
                rewardedAd.show(getCurrentActivity(), new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        rewardedAdMap.remove(rewardedAd.getAdUnitId());
                        // The reward event starts from the ad's fields, then overwrites adReward
                        // with the RewardItem this listener received.
                        WritableNativeMap eventData = transform(rewardedAd);
                        eventData.putMap("adReward", transform(rewardItem));
                        sendEvent(EVT_EARN_REWARD, eventData);
                    }
                });
            }
        });
    }

    /**
     * Events go out through RCTDeviceEventEmitter. When no context is available the event is
     * dropped rather than thrown.
     */
    private void sendEvent(String event, Object object) {
        ReactContext context = getReactApplicationContext();
        if (context == null) {
            return;
        }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, object);
    }

    /**
     * Builds the common payload for ad events: the unit id, the reward configured on the ad, and
     * the response info rendered as a string.
     */
    private WritableNativeMap transform(RewardedAd ad) {
        WritableNativeMap data = new WritableNativeMap();
        data.putInt("id", data.hashCode());
        data.putString("adUnitId", ad.getAdUnitId());
        data.putMap("adReward", transform(ad.getRewardItem()));
        data.putString("responseInfo", ad.getResponseInfo().toString());
        return data;
    }

    /**
     * A null reward type is sent as an explicit null, so the type key is always present in JS.
     */
    private ReadableMap transform(RewardItem rewardItem) {
        WritableNativeMap data = new WritableNativeMap();
        String type = rewardItem.getType();
        if (type == null) {
            data.putNull("type");
        } else {
            data.putString("type", type);
        }
        data.putInt("amount", rewardItem.getAmount());
        return data;
    }

    /**
     * Builds the error payload shared by load failures, show failures and the missing-ad case. A
     * null message is sent as an explicit null.
     */
    private ReadableMap transform(String adUnitId, AdError error) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("adUnitId", adUnitId);
        map.putInt("code", error.getCode());
        String message = error.getMessage();
        if (message == null) {
            map.putNull("message");
        } else {
            map.putString("message", error.getMessage());
        }
        return map;
    }

    @NonNull
    @Override
    public String getName() {
        return "GoogleMobileAds";
    }

    /**
     * Static constants are initialized when the class loads, before getConstants can run on any
     * instance.
     */
    protected static final String EVT_LOADED = EventName("LOADED");
    protected static final String EVT_ERROR = EventName("ERROR");
    protected static final String EVT_EARN_REWARD = EventName("EARN_REWARD");
    protected static final String EVT_DID_RECORD_IMPRESSION = EventName("DID_RECORD_IMPRESSION");
    protected static final String EVT_DID_PRESENT = EventName("DID_PRESENT");
    protected static final String EVT_DID_DISMISS = EventName("DID_DISMISS");

    @NonNull
    private static String EventName(String name) {
        return "REWARDED_" + name;
    }

    private static String TAG = "GoogleMobileAds";
}
