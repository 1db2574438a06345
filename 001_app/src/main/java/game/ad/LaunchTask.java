/*
 * Runnable that fetches the banner ad from AdProvider and shows it on the thread that runs the
 * task. MainThreadShowHandler posts it when called off the main thread.
 */
package game.ad;

import android.app.Activity;
import android.view.ViewGroup;

public class LaunchTask implements Runnable {

    public final AdManager helper;
    public final Activity activity;
    public final ViewGroup.LayoutParams layoutParams;
    public final AdEventListener listener;
    public final AdCallback callback;

    public LaunchTask(AdManager helper, Activity activity, ViewGroup.LayoutParams layoutParams, AdEventListener listener, AdCallback callback) {
        this.helper = helper;
        this.activity = activity;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void run() {
        // bannerUnavailable is checked when the task runs; MainThreadShowHandler does not check it
        // before posting.
        if (AdManager.bannerUnavailable(listener, callback)) {
            return;
        }
        AdProvider.getBannerAd(activity, layoutParams, listener).show(callback);
    }
}
