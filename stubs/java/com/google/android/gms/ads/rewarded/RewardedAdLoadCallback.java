// Stand-in for the Google Mobile Ads rewarded-ad load callback.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public abstract void onAdLoaded(RewardedAd rewardedAd);

    public abstract void onAdFailedToLoad(LoadAdError loadAdError);
}
