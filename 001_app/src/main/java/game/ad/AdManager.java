/*
 * Entry point for ad operations, with one shared instance and a set of static guards. The guards
 * stop rewarded, float, banner and interstitial requests with code -4 when the SDK's adsEnabled
 * flag is off. Callers get the instance through dispatch. When instance is still null, dispatch
 * runs a HelperInitTask on the SDK executor; otherwise it hands back the existing instance through
 * notifyReady. Instance methods fetch per-activity ad objects from AdProvider: destroyBanner tears
 * down a banner's view, and showFloatAd drives FloatAd's load and show state.
 */
package game.ad;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import game.ad.response.FloatAdEvents;

public final class AdManager {

    /**
     * Volatile so that a value written on one thread is seen by dispatch on another. The shown
     * code only reads it, and dispatch treats null as not yet available.
     */
    public static volatile AdManager instance;


    /**
     * Delivers a ready AdManager to callback. When no instance exists yet, the callback is handed
     * to a HelperInitTask on the SDK executor; otherwise the existing instance goes to
     * notifyReady.
     */
    public static void dispatch(InitCallback callback) {
        if (instance == null) {
            AdSdk.getInstance().executor.execute(new HelperInitTask(callback));
        } else {
            notifyReady(instance, callback);
        }
    }

    /**
     * Calls callback.onReady directly when the caller is on the main thread. From any other thread
     * the call is posted through the SDK handler instead of running on the caller's thread.
     */
    public static void notifyReady(AdManager created, InitCallback callback) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            callback.onReady(created);
        } else {
            AdSdk.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onReady(created);
                }
            });
        }
    }


    public AdManager() {
        AdSdk sdk = AdSdk.getInstance();
        // MobileAds.initialize is started with the application and an empty completion listener,
        // so the constructor does not wait for initialization to finish.
        MobileAds.initialize(sdk.application, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        //添加测试设备Id
        int testDeviceCount = sdk.testDeviceIds == null ? 0 : sdk.testDeviceIds.size();
        // Test device ids are applied only when the list is non-null and non-empty; otherwise the
        // request configuration is left as it was.
        if (testDeviceCount > 0) {
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(sdk.testDeviceIds)
                    .build());
        }
    }

    /**
     * Returns false and does nothing while ads are enabled. When ads are disabled it reports -4 to
     * each non-null callback, rewardedCallback first, and returns true so the caller can stop. For
     * example, a worker-thread call with both callbacks set posts one Runnable that fails both in
     * that order.
     */
    public static boolean rewardedUnavailable(final RewardedCallback rewardedCallback, final AdCallback callback) {
        if (AdSdk.getInstance().adsEnabled) return false;
        if (RewardedAdLoader.debug) {
            Log.v("GameRewardedAd", "gameRewardDoUnavailableCallback()-> total switch is disabled");
        }
        if (rewardedCallback != null || callback != null) {
            if (isMainThread()) {
                if (rewardedCallback != null) {
                    rewardedCallback.onAdFailed(-4);
                }
                if (callback != null) {
                    callback.onFailure(-4);
                }
            } else {
                // Both callbacks go in one posted Runnable, so their order is kept when delivery
                // is moved off the worker thread.
                AdSdk.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rewardedCallback != null) {
                            rewardedCallback.onAdFailed(-4);
                        }
                        if (callback != null) {
                            callback.onFailure(-4);
                        }
                    }
                });
            }
        }
        return true;
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }


    /**
     * Same gate as rewardedUnavailable, applied to float ads: with ads disabled,
     * listener.onFailedToLoad(-4) runs and then callback.onFailure(-4), delivered on the main
     * thread.
     */
    public static boolean floatUnavailable(AdEventListener listener, AdCallback callback) {
        if (AdSdk.getInstance().adsEnabled) return false;
        if (FloatAd.DEBUG) {
            Log.v("GameRewardedAd", "gameFloatDoUnavailableCallback()-> total switch is disabled");
        }
        if (listener != null || callback != null) {
            if (isMainThread()) {
                if (listener != null) {
                    listener.onFailedToLoad(-4);
                }
                if (callback != null) {
                    callback.onFailure(-4);
                }
            } else {
                AdSdk.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFailedToLoad(-4);
                        }
                        if (callback != null) {
                            callback.onFailure(-4);
                        }
                    }
                });
            }
        }
        return true;
    }


    /**
     * Unlike the other guards, the banner guard delivers -4 synchronously on whatever thread
     * called it, with no main-thread hop.
     */
    public static boolean bannerUnavailable(AdEventListener listener, @Nullable AdCallback callback) {
        if (AdSdk.getInstance().adsEnabled) return false;
        if (GameBannerAd.DEBUG_LOG) {
            Log.v("GameBannerAd", "bannerDoUnavailableCallback()-> total switch is disabled");
        }
        if (listener != null) {
            listener.onFailedToLoad(-4);
        }
        if (callback != null) {
            callback.onFailure(-4);
        }
        return true;
    }

    /**
     * Interstitial version of the same gate: -4 goes to listener then callback, moved to the main
     * thread when needed, and the return is true only when ads are disabled.
     */
    public static boolean interstitialUnavailable(AdEventListener listener, @Nullable AdCallback callback) {
        if (AdSdk.getInstance().adsEnabled) return false;
        if (InterstitialAdLoader.debug) {
            Log.v("GameInterstitialAd", "interstitialDoUnavailableCallback()-> total switch is disabled");
        }
        if (listener != null || callback != null) {
            if (isMainThread()) {
                if (listener != null) {
                    listener.onFailedToLoad(-4);
                }
                if (callback != null) {
                    callback.onFailure(-4);
                }
            } else {
                AdSdk.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFailedToLoad(-4);
                        }
                        if (callback != null) {
                            callback.onFailure(-4);
                        }
                    }
                });
            }
        }
        return true;
    }

    public interface InitCallback {
        void onReady(AdManager ads);
    }

    /**
     * Detaches and destroys the banner's AdView for this activity. It stops early when ads are
     * disabled, when the banner has an errorCode, or when no view exists. The banner's view
     * reference is cleared and setupState reset to 0 before the view itself is removed and
     * destroyed.
     */
    public final void destroyBanner(Activity activity) {
        if (AdManager.bannerUnavailable(null, null)) {
            return;
        }
        // With null params and listener this only finds the cached banner or constructs a new one;
        // a new banner without a container is not cached.
        GameBannerAd banner = AdProvider.getBannerAd(activity, null, null);
        if (banner.errorCode != null) {
            return;
        }
        AdView adView = banner.adView;
        if (adView == null) {
            return;
        }
        banner.setupState = 0;
        banner.adView = null;
        banner.container.removeView(adView);
        adView.setId(0);
        adView.setAdListener(null);
        adView.destroy();
    }


    /**
     * Loads a float ad for the activity and shows it. With immediately true, the ad is shown only
     * if it is already loaded; otherwise the show fails as notReady, which reaches callback as -3.
     * With immediately false, the request is marked SHOW_PENDING and callback is stored as
     * loadCallback, so FloatAd.onLoaded can show the ad once loading completes.
     */
    public final void showFloatAd(Activity activity, ViewGroup.LayoutParams params,
                                  AdEventListener listener, AdCallback callback,
                                  boolean immediately) {
        if (AdManager.floatUnavailable(listener, callback)) {
            return;
        }
        FloatAd floatAd = AdProvider.getFloatAd(activity, params, listener);
        // Starts loading in both branches; loadAd returns early if a load is already running or
        // finished.
        floatAd.loadAd();
        if (immediately) {
            // A null activity means the FloatAd found no usable container or the activity was
            // finishing or destroyed, so -1 is reported and nothing is shown.
            if (floatAd.activity == null) {
                if (callback != null) {
                    callback.onFailure(-1);
                }
            } else {
                FloatAdEvents reporter = floatAd.reporter;
                if (reporter != null) {
                    reporter.onShowStart();
                }
                boolean result = floatAd.showAd(callback);
                if (!result) {
                    floatAd.notifyResult(callback, null, false, "notReady");
                }
            }
        } else {
            if (floatAd.activity == null) {
                if (callback != null) {
                    callback.onFailure(-1);
                }
            } else {
                floatAd.loadCallback = callback;
                // getAndSet marks the show as pending. If it was already pending, an earlier
                // request is still waiting; the only change is the replaced loadCallback above.
                int oldShowStatus = floatAd.showStatus.getAndSet(FloatAd.STATUS_SHOW_PENDING);
                int loadStatus = floatAd.loadStatus;
                if (FloatAd.DEBUG) {
                    Log.v("GameFloatAd", "show()-> current show status = " + oldShowStatus +
                            " , current load status = " + loadStatus);
                }
                if (oldShowStatus != FloatAd.STATUS_SHOW_PENDING) {
                    // An ad that is already on screen is flagged pendingClose. If the reload then
                    // fails, handleLoadFail puts the status back to SHOWING instead of STANDBY.
                    if (oldShowStatus == FloatAd.STATUS_SHOW_SHOWING) {
                        floatAd.pendingClose = true;
                    }
                    // STANDBY or LOAD_PENDING means no load is running or finished, so a new load
                    // is started. loadAd itself also does nothing while LOADING or LOADED.
                    if (loadStatus == FloatAd.STATUS_STANDBY || loadStatus == FloatAd.STATUS_LOAD_PENDING) {
                        floatAd.loadAd();
                    }
                    FloatAdEvents reporter = floatAd.reporter;
                    if (reporter != null) {
                        reporter.onShowStart();
                    }
                    // The return value is ignored. If the ad is not loaded yet, showAd returns
                    // false and the pending status lets onLoaded show it later.
                    floatAd.showAd(callback);
                }
            }
        }
    }


}
