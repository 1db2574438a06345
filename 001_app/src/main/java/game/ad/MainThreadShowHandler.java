/*
 * Once the ad manager is ready, shows a banner ad from AdProvider with the given layout params,
 * listener and callback, unless bannerUnavailable reports true.
 */
package game.ad;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

public final class MainThreadShowHandler implements AdManager.InitCallback {

    public final Activity activity;
    public final ViewGroup.LayoutParams layoutParams;
    public final AdEventListener listener;
    public final AdCallback callback;

    public MainThreadShowHandler(Activity activity, ViewGroup.LayoutParams layoutParams, AdEventListener listener, AdCallback callback) {
        this.activity = activity;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onReady(AdManager helper) {
        // The check, fetch and show run directly only on the main thread. From any other thread
        // the same steps run later in a LaunchTask posted to the SDK handler.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (AdManager.bannerUnavailable(listener, callback)) {
                return;
            }
            AdProvider.getBannerAd(activity, layoutParams, listener).show(callback);
        } else {
            AdSdk.getInstance().handler.post(new LaunchTask(helper, activity, layoutParams, listener, callback));
        }
    }
}
