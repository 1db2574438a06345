/*
 * Init callback that, once AdManager is ready, loads a float ad for the activity with the stored
 * layout params and listener, unless AdManager.floatUnavailable returns true; a null manager
 * throws NullPointerException.
 */
package game.ad;

import android.app.Activity;
import android.view.ViewGroup;

public final class BannerLoadTask implements AdManager.InitCallback {
    public final Activity                  activity;
    public final ViewGroup.LayoutParams    layoutParams;
    public final AdEventListener           listener;

    public BannerLoadTask(Activity activity, ViewGroup.LayoutParams layoutParams, AdEventListener adEventListener) {
        this.activity = activity;
        this.layoutParams = layoutParams;
        this.listener = adEventListener;
    }

    @Override
    public void onReady(AdManager manager) {
        if (manager == null) throw null;
        else if (!AdManager.floatUnavailable(listener, null)) {
            AdProvider.getFloatAd(activity, layoutParams, listener).loadAd();
        }
    }
}
