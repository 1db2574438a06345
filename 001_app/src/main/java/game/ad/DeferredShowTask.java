/*
 * Runnable that carries every argument of AdManager.showFloatAd. A call begun off the main thread
 * can then be posted to the SDK handler and replayed there, as AdShowHandler does.
 */
package game.ad;

import android.app.Activity;
import android.view.ViewGroup;

public class DeferredShowTask implements Runnable {

    public final AdManager helper;
    public final Activity activity;
    public final ViewGroup.LayoutParams layoutParams;
    public final AdEventListener listener;
    public final AdCallback callback;
    /**
     * Passed as the last argument of showFloatAd; AdShowHandler always posts false here.
     */
    public final boolean immediately;

    public DeferredShowTask(AdManager helper, Activity activity, ViewGroup.LayoutParams layoutParams, AdEventListener listener, AdCallback callback, boolean immediately) {
        this.helper = helper;
        this.activity = activity;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.callback = callback;
        this.immediately = immediately;
    }

    @Override
    public void run() {
        // The immediately flag is passed through unchanged.
        helper.showFloatAd(activity, layoutParams, listener, callback, immediately);
    }
}
