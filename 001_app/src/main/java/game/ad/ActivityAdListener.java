package game.ad;

import android.app.Activity;

/**
 * Starts loading an ad for the activity once the manager is ready, unless one is already available
 * for this listener.
 */
public final class ActivityAdListener implements AdManager.InitCallback{
    public final Activity activity;
    public final AdCallback listener;

    public ActivityAdListener(Activity activity, AdCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onReady(AdManager manager) {
        if (!AdManager.isAdAvailable(null, listener)) {
            AdLoader.get(activity, (AdRequestOptions) null).load(listener);
        }
    }
}
