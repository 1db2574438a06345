// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only the members the SDK calls.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Every load succeeds in one posted task without a request, ignoring ad unit id and orientation;
 * the real SDK fetches an ad and can report a load failure.
 */
public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private boolean shown;

    /** Posts onAppOpenAdLoaded with a new ad. */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            final AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAppOpenAdLoaded(new AppOpenAd());
            }
        });
    }

    /** The first show posts showed then dismissed; an ad shows once. */
    public void show(Activity activity, final FullScreenContentCallback callback) {
        if (shown) return;
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(int errorCode) {
        }
    }
}
