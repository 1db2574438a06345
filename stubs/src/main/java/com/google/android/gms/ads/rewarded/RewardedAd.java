// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only the members the SDK calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Loading always succeeds without a request and the reward is fixed at 10 "coins"; the real SDK
 * can fail to load and takes the reward from the ad unit's settings.
 */
public class RewardedAd {
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Posts onRewardedAdLoaded and marks the ad loaded. */
    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (callback != null) callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Consumes a loaded ad and posts opened, earned reward (10 "coins"), closed; otherwise failed to show (0). */
    public void show(Activity activity, final RewardedAdCallback callback) {
        final boolean wasLoaded = loaded;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (!wasLoaded) {
                    callback.onRewardedAdFailedToShow(0);
                    return;
                }
                callback.onRewardedAdOpened();
                callback.onUserEarnedReward(new RewardItem() {
                    @Override
                    public int getAmount() {
                        return 10;
                    }

                    @Override
                    public String getType() {
                        return "coins";
                    }
                });
                callback.onRewardedAdClosed();
            }
        });
    }
}
