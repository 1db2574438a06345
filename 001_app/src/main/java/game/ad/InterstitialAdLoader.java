/*
 * Wraps one Google Mobile Ads interstitial for an activity. The constructor checks the activity
 * and unit id, registers a listener and starts a load. show may be called from any thread; off the
 * main thread it posts an InterstitialShowTask to the SDK handler. When the ad is not ready,
 * showInternal opens a placeholder AdProcessActivity stamped with a start time and stores the
 * callback and showPending. The listener then shows the ad once it loads, or on failure closes the
 * placeholder and reports the error. Each close starts a new load.
 */
package game.ad;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import app.athena.DeviceUtils;
import app.network.NetworkMonitor;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdLoader {

    /**
     * Logging is on in SDK debug mode or when the GameInterstitialAd tag is loggable at VERBOSE.
     */
    public final static boolean debug = AdSdk.getInstance().debugMode || Log.isLoggable("GameInterstitialAd", Log.VERBOSE);

    @Nullable
    public final Activity activity;
    public final InterstitialAd ad;
    /**
     * Set while a requested show waits for the ad to load. It is cleared when the ad is shown or
     * the load fails.
     */
    public volatile boolean showPending;
    /**
     * Callback of the show waiting for the load. Readers copy it and null the field before calling
     * it, so it fires once.
     */
    public AdCallback callback;
    /**
     * elapsedRealtime stamp of the open placeholder activity, or 0 when none is open; the stamp
     * picks which placeholder notifyClosed closes.
     */
    public long showStartTime;
    /**
     * Setup error: -1 for a missing or destroyed activity, -2 for a blank unit id. showInternal
     * reports it to callbacks when no ad exists.
     */
    public int lastErrorCode;

    public InterstitialAdLoader(InterstitialAdOptions options) {
        this.activity = InterstitialAdOptions.getActivity(options);
        final AdEventListener listener = InterstitialAdOptions.getCallback(options);
        // With no usable activity no ad is created, so loadAd does nothing and each showInternal
        // call fails with -1.
        if (activity == null || activity.isDestroyed()) {
            this.ad = null;
            lastErrorCode = -1;
            if (listener != null) {
                listener.onFailedToLoad(-1);
            }
        } else {
            final String adUnitId = DeviceUtils.getInterstitialAdId();
            // A unit id that is null or only whitespace fails with -2 and leaves ad null.
            if (adUnitId == null || adUnitId.trim().length() == 0) {
                this.ad = null;
                lastErrorCode = -2;
                if (listener != null) {
                    listener.onFailedToLoad(-2);
                }
            } else {
                final InterstitialAd interstitial = new InterstitialAd(activity);
                this.ad = interstitial;
                interstitial.setAdUnitId(adUnitId);
                if (debug) {
                    Log.v("GameInterstitialAd", "setAdUnitId()-> adUnitId = " + adUnitId);
                }
                interstitial.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        if (debug) {
                            Log.v("GameInterstitialAd", "onAdLoaded()-> ");
                        }
                        // A show requested while loading is completed now. The callback is cleared
                        // before show receives it, so it is passed only once.
                        if (showPending) {
                            showPending = false;
                            final AdCallback cb = callback;
                            callback = null;
                            show(cb);
                        }
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        if (debug) {
                            Log.v("GameInterstitialAd", "onAdFailedToLoad()-> reason = " + errorCode);
                        }
                        // A failed load ends any waiting show: the placeholder is closed, the
                        // waiting callback gets the error code, and then the listener is told.
                        showPending = false;
                        if (showStartTime > 0) {
                            AdProcessActivity.notifyClosed(showStartTime);
                            showStartTime = 0;
                        }
                        final AdCallback cb = callback;
                        callback = null;
                        if (cb != null) {
                            cb.onFailure(errorCode);
                        }
                        if (listener != null) {
                            listener.onFailedToLoad(errorCode);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        if (debug) {
                            Log.v("GameInterstitialAd", "onAdOpened()-> ");
                        }
                        if (listener != null) {
                            listener.onOpened();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (debug) {
                            Log.v("GameInterstitialAd", "onAdClicked()-> ");
                        }
                        if (listener != null) {
                            listener.onClicked();
                        }
                    }

                    @Override
                    public void onAdLeftApplication() {
                        if (debug) {
                            Log.v("GameInterstitialAd", "onAdLeftApplication()-> ");
                        }
                        if (listener != null) {
                            listener.onLeftApplication();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        if (debug) {
                            Log.v("GameInterstitialAd", "onAdClosed()-> ");
                        }
                        if (listener != null) {
                            listener.onClosed();
                        }
                        // Each close starts a fresh load, so a later show can find a loaded ad.
                        loadAd();
                    }

                    @Override
                    public void onAdImpression() {
                        if (debug) {
                            Log.v("GameInterstitialAd", "onAdImpression()-> ");
                        }
                        if (listener != null) {
                            listener.onImpression();
                        }
                    }
                });
                // The first load starts only after the listener is set, so its result reaches that
                // listener.
                loadAd();
            }
        }
    }

    //<editor-fold desc="Interface">
    public void show(@Nullable AdCallback callback) {
        // With no activity the call returns and the callback is never called.
        if (activity == null) {
            return;
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showInternal(true, callback);
        } else {
            AdSdk.getInstance().handler.post(new InterstitialShowTask(this, true, callback));
        }
    }
    //</editor-fold>

    public final void loadAd() {
        // After a setup failure there is no ad, so nothing is requested.
        if (ad == null) {
            return;
        }
        final AdRequest req = new AdRequest.Builder().build();
        if (debug) {
            Log.d("GameInterstitialAd", "loadAdInternal()-> isTestDevice = " + req.isTestDevice(AdSdk.getInstance().application));
        }
        ad.loadAd(req);
    }

    public final void showInternal(boolean userWantShow, @Nullable AdCallback callback) {
        // An earlier pending show keeps the request alive even when this call passes false.
        boolean currentWantShow = userWantShow || showPending;
        // With no ad the wish to show is kept, and the callback gets lastErrorCode, which is -1 or
        // -2.
        if (ad == null) {
            showPending = currentWantShow;
            if (callback != null) {
                callback.onFailure(lastErrorCode);
            }
            return;
        }
        boolean loaded = ad.isLoaded();
        if (debug) {
            Log.v("GameInterstitialAd", "show()-> loaded = " + loaded + " , pre user want show = " + showPending);
        }
        if (loaded) {
            showPending = false;
            // A placeholder opened for a waiting show is closed before the real ad appears.
            if (showStartTime > 0) {
                AdProcessActivity.notifyClosed(showStartTime);
                showStartTime = 0;
            }
            ad.show();
            // onSuccess fires right after ad.show() returns, before any listener event.
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            // if loaded is false and is loading,should wait this action completed
            boolean loading = ad.isLoading();
            // The ad is not loaded, none is loading, and the network transport is -1, so the
            // callback fails at once with 2 and no reload starts.
            if (!loading && NetworkMonitor.getTransport() == -1) {
                if (debug) {
                    Log.v("GameInterstitialAd", "show()-> load fail and current net is lost");
                }
                if (callback != null) {
                    callback.onFailure(2);
                }
            } else {
                if (currentWantShow) {
                    // An earlier show still waiting gives way: its placeholder is closed and its
                    // callback told -3. The start time identifies the placeholder activity, so
                    // only that one is closed later.
                    if (showStartTime > 0) {
                        AdProcessActivity.notifyClosed(showStartTime);
                        if (this.callback != null) {
                            this.callback.onFailure(-3);
                        }
                    }
                    // For example, a first show while a load is running stamps the current
                    // elapsedRealtime, opens the placeholder with it, stores the callback and sets
                    // showPending. onAdLoaded later clears both and shows the ad.
                    showStartTime = SystemClock.elapsedRealtime();
                    this.callback = callback;
                    AdProcessActivity.launch(activity, showStartTime);
                } else {
                    // Without a wish to show, the stored callback is dropped and this call fails
                    // with -3.
                    this.callback = null;
                    if (callback != null) {
                        callback.onFailure(-3);
                    }
                }
                // Stored so that onAdLoaded, and later showInternal calls, still see the request.
                showPending = currentWantShow;
                // A load already under way is left to finish; otherwise a new one starts.
                if (!loading) {
                    if (debug) {
                        Log.v("GameInterstitialAd", "show()-> load fail ! reload");
                    }
                    loadAd();
                }
            }
        }
    }

    /**
     * Constructor inputs: the host activity, plus an optional event listener set directly on the
     * callback field.
     */
    public static class InterstitialAdOptions {

        @Nullable
        public final Activity activity;
        public AdEventListener callback;

        public InterstitialAdOptions(@Nullable Activity activity) {
            this.activity = activity;
        }

        public static Activity getActivity(InterstitialAdOptions options) {
            return options.activity;
        }

        public static AdEventListener getCallback(InterstitialAdOptions options) {
            return options.callback;
        }
    }
}
