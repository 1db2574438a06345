package game.ad;

import android.app.Activity;

/**
 * Shows the activity's interstitial once the manager is ready, unless ads are switched off, which
 * interstitialUnavailable reports to the listener.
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
        if (!AdManager.interstitialUnavailable(null, listener)) {
            AdProvider.getInterstitialAd(activity, null).show(listener);
        }
    }
}
