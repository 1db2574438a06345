/*
 * Hands out one ad object per activity and ad type, stored on the ActivityLifecycleObserver entry
 * for that activity. Each getter first reads the entry without a lock and then re-reads it under a
 * lock for that ad type before constructing, so racing callers build one object. A newly built
 * object is stored only if its constructor found a usable activity or container.
 */
package game.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.transsion.gamead.ActivityLifecycleObserver;
import game.ad.response.FloatAdEvents;
import app.auth.store.EventBus;

public class AdProvider {

    /**
     * Each ad type has its own lock, so building one type of ad does not wait on building another.
     */
    public static final Object BANNER_LOCK = new Object();
    public static final Object REWARDED_LOCK = new Object();
    public static final Object INTERSTITIAL_LOCK = new Object();
    public static final Object FLOAT_LOCK = new Object();


    /**
     * callback is used only when a new loader is built, and loadCallback starts out null. A cached
     * loader keeps the callback it was created with, and a later argument is ignored.
     */
    public static RewardedAdLoader getRewardedAd(Activity activity, RewardedCallback callback) {
        ActivityLifecycleObserver.ActivityEntry entry = ActivityLifecycleObserver.entryFor(activity);
        RewardedAdLoader result = entry.rewardedAd;
        if (result == null) {
            synchronized (REWARDED_LOCK) {
                // The re-read under the lock stops a second thread that passed the first null
                // check from building a second loader.
                result = entry.rewardedAd;
                if (result == null) {
                    RewardedAdLoader.RewardedAdOptions options = new RewardedAdLoader.RewardedAdOptions(activity);
                    options.callback = callback;
                    options.loadCallback = null;
                    result = new RewardedAdLoader(options);
                    // A loader whose activity is null is still returned to this caller but is not
                    // stored, so the next call builds a fresh one.
                    if (result.activity != null) {
                        entry.rewardedAd = result;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Like the other getters, a banner that found no container is returned but not cached, so a
     * close before the first show does not block later shows.
     */
    public static GameBannerAd getBannerAd(Activity activity, ViewGroup.LayoutParams params, AdEventListener eventListener) {
        ActivityLifecycleObserver.ActivityEntry entry = ActivityLifecycleObserver.entryFor(activity);
        GameBannerAd result = entry.bannerAd;
        if (result == null) {
            synchronized (BANNER_LOCK) {
                result = entry.bannerAd;
                if (result == null) {
                    GameBannerAd.BannerParams bannerParams = new GameBannerAd.BannerParams(activity, params);
                    bannerParams.eventListener = eventListener;
                    result = new GameBannerAd(bannerParams);
                    if (result.container != null) {
                        entry.bannerAd = result;
                    }

                }
            }
        }
        return result;
    }

    /**
     * eventListener applies only when a new FloatAd is built. Each new FloatAd gets a
     * FloatAdEvents proxy from EventBus.createProxy as its reporter.
     */
    public static FloatAd getFloatAd(Activity activity, ViewGroup.LayoutParams params, AdEventListener eventListener) {
        ActivityLifecycleObserver.ActivityEntry entry = ActivityLifecycleObserver.entryFor(activity);
        FloatAd result = entry.floatAd;
        if (result == null) {
            synchronized (FLOAT_LOCK) {
                result = entry.floatAd;
                if (result == null) {
                    result = new FloatAd(activity, params, eventListener, EventBus.createProxy(FloatAdEvents.class));
                    if (result.activity != null) {
                        entry.floatAd = result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The same lookup pattern for interstitials: eventListener becomes options.callback only for a
     * newly built loader, and the loader is cached only when its activity is non-null.
     */
    public static InterstitialAdLoader getInterstitialAd(Activity activity, AdEventListener eventListener) {
        ActivityLifecycleObserver.ActivityEntry entry = ActivityLifecycleObserver.entryFor(activity);
        InterstitialAdLoader result = entry.interstitialAd;
        if (result == null) {
            synchronized (INTERSTITIAL_LOCK) {
                result = entry.interstitialAd;
                if (result == null) {
                    InterstitialAdLoader.InterstitialAdOptions options = new InterstitialAdLoader.InterstitialAdOptions(activity);
                    options.callback = eventListener;
                    result = new InterstitialAdLoader(options);
                    if (result.activity != null) {
                        entry.interstitialAd = result;
                    }
                }
            }
        }
        return result;
    }


}
