package game.ad;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Runnable carrying every showFloatAd argument so the call can run later on the main thread.
 */
public class DeferredShowTask implements Runnable {

    public final AdManager helper;
    public final Activity activity;
    public final ViewGroup.LayoutParams layoutParams;
    public final AdEventListener adConfig;
    public final AdCallback callback;
    public final boolean show;

    public DeferredShowTask(AdManager helper, Activity activity, ViewGroup.LayoutParams layoutParams, AdEventListener adConfig, AdCallback callback, boolean show) {
        this.helper = helper;
        this.activity = activity;
        this.layoutParams = layoutParams;
        this.adConfig = adConfig;
        this.callback = callback;
        this.show = show;
    }

    @Override
    public void run() {
        // The show flag is passed through unchanged.
        helper.showFloatAd(activity, layoutParams, adConfig, callback, show);
    }
}
