/*
 * Closes the float ad for one activity once the ad manager is ready. On the main thread it calls
 * closeAd(false) directly; from any other thread it posts a FloatCloseTask to the SDK handler.
 */
package game.ad;

import android.app.Activity;

public final class ActivityOnlyHandler implements AdManager.InitCallback {

    public final Activity activity;

    public ActivityOnlyHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady(AdManager helper) {
        // Nothing is closed when floatUnavailable reports true.
        if (AdManager.floatUnavailable(null, null)) {
            return;
        }
        if (AdManager.isMainThread()) {
            AdProvider.getFloatAd(activity, null, null).closeAd(false);
        } else {
            AdSdk.getInstance().handler.post(new FloatCloseTask(helper, activity));
        }
    }
}
