// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the real SDK needs Google
// Play services and the ad network. Loads succeed for well-formed ad unit ids and shows play through.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * An ad unit id of the form ca-app-pub-N/N loads; any other fails as an invalid request. A loaded
 * ad shows once: it presents, records an impression, earns its reward and is dismissed a second
 * later.
 */
public class RewardedAd {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private final String adUnitId;
  private final ResponseInfo responseInfo = new ResponseInfo();
  private final RewardItem rewardItem = new RewardItem() {
    @Override public String getType() { return "coins"; }
    @Override public int getAmount() { return 10; }
  };
  private ServerSideVerificationOptions options;
  private FullScreenContentCallback callback;
  private boolean shown;

  private RewardedAd(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
    MAIN.post(() -> {
      if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
        loadCallback.onAdLoaded(new RewardedAd(adUnitId));
      } else {
        loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
            "Invalid ad unit ID: " + adUnitId, "com.google.android.gms.ads"));
      }
    });
  }

  public String getAdUnitId() { return adUnitId; }
  public RewardItem getRewardItem() { return rewardItem; }
  public ResponseInfo getResponseInfo() { return responseInfo; }
  /** The options the ad sends with its reward to the app's server. */
  public ServerSideVerificationOptions getServerSideVerificationOptions() { return options; }

  public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    this.options = options;
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
    MAIN.post(() -> {
      if (shown || activity == null) {
        if (callback != null) {
          callback.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 0,
              shown ? "The ad has already been shown." : "The activity is null.", "com.google.android.gms.ads"));
        }
        return;
      }
      shown = true;
      if (callback != null) callback.onAdShowedFullScreenContent();
      if (callback != null) callback.onAdImpression();
      rewardListener.onUserEarnedReward(rewardItem);
      // the viewer closes the ad a second after the reward
      MAIN.postDelayed(() -> {
        if (callback != null) callback.onAdDismissedFullScreenContent();
      }, 1000);
    });
  }
}
