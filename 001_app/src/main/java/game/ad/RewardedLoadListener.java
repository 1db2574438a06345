/*
 * Relays rewarded ad load results from the mobile ads SDK to its RewardedAdLoader, writing the
 * loader's fields directly. On failure it clears loading and any pending show, closes a started
 * show through AdProcessActivity, fails showCallback once, then notifies callback. On success it
 * notifies callback and performs a show that was requested while the ad was loading.
 */
package game.ad;

import android.util.Log;

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedLoadListener extends RewardedAdLoadCallback {

    public final RewardedAdLoader owner;

    public RewardedLoadListener(RewardedAdLoader owner) {

        this.owner = owner;
    }

    @Override
    public void onRewardedAdFailedToLoad(int code) {
        if (RewardedAdLoader.debug) {
            Log.v("GameRewardedAd", "onRewardedAdFailedToLoad()-> reason = "
                    + code + " thread = " + Thread.currentThread().getName());
        }
        owner.loading = false;
        owner.rewardShowPending = false;
        // A positive showStartTime is passed to AdProcessActivity.notifyClosed and then reset to
        // 0, so each value is reported only once.
        if (owner.showStartTime > 0) {
            AdProcessActivity.notifyClosed(owner.showStartTime);
            owner.showStartTime = 0;
        }
        AdCallback showCallback = owner.showCallback;
        owner.showCallback = null;
        if (showCallback != null) {
            showCallback.onFailure(code);
        }
        RewardedCallback callback = owner.callback;
        if (callback != null) {
            callback.onAdFailed(code);
        }
    }

    @Override
    public void onRewardedAdLoaded() {
        if (RewardedAdLoader.debug) {
            Log.v("GameRewardedAd", "onRewardedAdLoaded()->  thread = "
                    + Thread.currentThread().getName()
                    + " , user want show = " + owner.rewardShowPending);
        }
        RewardedCallback callback = owner.callback;
        if (callback != null) {
            callback.onAdLoaded();
        }
        // The flag is cleared before show so a reentrant load cannot show twice.
        if (owner.rewardShowPending) {
            owner.rewardShowPending = false;
            owner.show(owner.showCallback);
        }
    }

}
