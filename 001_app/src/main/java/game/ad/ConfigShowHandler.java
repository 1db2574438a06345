/*
 * Once the ad manager is ready, requests the interstitial ad from AdProvider with the event
 * listener, without calling show. It returns early when interstitialUnavailable reports true.
 */
package game.ad;

import android.app.Activity;

public final class ConfigShowHandler implements AdManager.InitCallback {

    public final Activity activity;
    public final AdEventListener listener;

    public ConfigShowHandler(Activity activity, AdEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onReady(AdManager helper) {
        if (AdManager.interstitialUnavailable(listener, null)) {
            return;
        }
        AdProvider.getInterstitialAd(activity, listener);
    }
}
