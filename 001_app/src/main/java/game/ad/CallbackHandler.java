/*
 * Once the ad manager is ready, fetches the rewarded ad from AdProvider and shows it with the
 * callback, unless rewardedUnavailable reports true.
 */
package game.ad;

import android.app.Activity;

public final class CallbackHandler implements AdManager.InitCallback {

    public final Activity activity;
    public final AdCallback callback;

    public CallbackHandler(Activity activity, AdCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onReady(AdManager helper) {
        if (AdManager.rewardedUnavailable(null, callback)) {
            return;
        }
        AdProvider.getRewardedAd(activity, null).show(callback);
    }
}
