// Stand-in for the Google Mobile Ads rewarded ad: every load gives an ad, after the caller
// returns (on the main looper); showing it tells showed, grants the reward held here, then dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    /** The reward that every ad grants. */
    public static RewardItem reward = new RewardItem("Hp", 1);

    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
        listener.onUserEarnedReward(reward);
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
    }
}
