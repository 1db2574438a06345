/*
 * Init callback that, once AdManager reports ready, calls destroyBanner for its activity, directly
 * on the main thread or through a HelperTask posted to the AdSdk handler; a null manager throws
 * NullPointerException.
 */
package game.ad;

import android.app.Activity;

public final class ActivityCallback implements AdManager.InitCallback {

    public final Activity activity;

    public ActivityCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady(AdManager manager) {
        if (manager == null) throw null;
        else if (AdManager.isMainThread()) manager.destroyBanner(activity);
        else AdSdk.getInstance().handler.post(new HelperTask(manager, activity));
    }
}
