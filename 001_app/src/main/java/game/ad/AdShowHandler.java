/*
 * Shows the float ad once the ad manager is ready, handing the activity, layout params, listener
 * and callback to showFloatAd with immediately set to false.
 */
package game.ad;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdShowHandler implements AdManager.InitCallback {

    public final Activity activity;
    public final ViewGroup.LayoutParams layoutParams;
    public final AdEventListener listener;
    public final AdCallback callback;

    public AdShowHandler(Activity activity, ViewGroup.LayoutParams layoutParams, AdEventListener listener, AdCallback callback) {
        this.activity = activity;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onReady(AdManager helper) {
        // showFloatAd runs at once only on the main thread. From any other thread the same
        // arguments, still with false, are wrapped in a DeferredShowTask and posted to the SDK
        // handler.
        if (AdManager.isMainThread()) {
            helper.showFloatAd(activity, layoutParams, listener, callback, false);
        } else {
            AdSdk.getInstance().handler.post(new DeferredShowTask(helper, activity, layoutParams, listener, callback, false));
        }
    }
}
