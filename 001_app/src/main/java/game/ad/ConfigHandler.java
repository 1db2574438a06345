/*
 * Once the ad manager is ready, requests the rewarded ad from AdProvider with the rewarded
 * callback but does not show it. A true result from rewardedUnavailable stops this.
 */
package game.ad;

import android.app.Activity;

public final class ConfigHandler implements AdManager.InitCallback {

    public final Activity activity;
    public final RewardedCallback callback;
    public final AdBase listener;

    public ConfigHandler(Activity activity, RewardedCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.listener = null;
    }

    @Override
    public void onReady(AdManager helper) {
        if (AdManager.rewardedUnavailable(callback, null)) {
            return;
        }
        // The returned ad is discarded, so only the request happens here.
        AdProvider.getRewardedAd(activity, callback);
    }
}
