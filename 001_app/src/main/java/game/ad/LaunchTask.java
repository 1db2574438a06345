package game.ad;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Posted runnable that shows the banner on the main thread after availability is checked there.
 */
public class LaunchTask implements Runnable {

    public final AdManager helper;
    public final Activity activity;
    public final ViewGroup.LayoutParams layoutParams;
    public final AdEventListener adConfig;
    public final AdCallback callback;

    public LaunchTask(AdManager helper, Activity activity, ViewGroup.LayoutParams layoutParams, AdEventListener adConfig, AdCallback callback) {
        this.helper = helper;
        this.activity = activity;
        this.layoutParams = layoutParams;
        this.adConfig = adConfig;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Availability is checked when the task runs, not when it is posted.
        if (AdManager.bannerUnavailable(adConfig, callback)) {
            return;
        }
        AdProvider.getBannerAd(activity, layoutParams, adConfig).show(callback);
    }
}
