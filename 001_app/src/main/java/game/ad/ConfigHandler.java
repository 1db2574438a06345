package game.ad;

import android.app.Activity;

/**
 * Init callback that only creates or loads the rewarded ad and does not show it.
 */
public final class ConfigHandler implements AdManager.InitCallback {

    public final Activity activity;
    public final RewardedCallback config;
    public final AdBase listener;

    public ConfigHandler(Activity activity, RewardedCallback config) {
        this.activity = activity;
        this.config = config;
        // The listener is always null in this class.
        this.listener = null;
    }

    @Override
    public void onReady(AdManager helper) {
        if (AdManager.rewardedUnavailable(config, null)) {
            return;
        }
        // The returned loader is not used here; it is only loaded.
        AdProvider.getRewardedAd(activity, config);
    }
}
