/*
 * Exposes load, show and close calls for interstitial, rewarded, banner, float and app-open ads.
 * Most calls record the caller's listener in one of four static adapters, then hand work to
 * AdManager.dispatch. Interstitial, reward and float shows also wrap the listener in a ShowResult
 * that receives that show's success, failure or reward. The adapters relay ad events to whichever
 * listener was set last, and reason turns every error code into text. The app-open path loads
 * directly with a timeout and shows on the activity that ActivityLifecycleObserver last recorded.
 */
package com.transsion.gamead;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

import game.ad.ActivityAdListener;
import game.ad.ActivityCallback;
import game.ad.ActivityOnlyHandler;
import game.ad.AdCallback;
import game.ad.AdError;
import game.ad.AdEventListener;
import game.ad.AdManager;
import game.ad.AdProvider;
import game.ad.AdSdk;
import game.ad.AdShowHandler;
import game.ad.BannerLoadTask;
import game.ad.CallbackHandler;
import game.ad.ConfigHandler;
import game.ad.ConfigShowHandler;
import game.ad.DeferredShowTask;
import game.ad.MainThreadShowHandler;
import game.ad.RewardedAdLoader;
import game.ad.RewardedCallback;

/**
 * The SDK's public ad API. Each call goes through AdManager as the Unity bridge's calls do; the
 * listeners of each ad kind are swapped in the adapters below, since an activity keeps one ad
 * object of each kind with the adapter it was made with.
 */
public class AdHelper {

    /**
     * There is one shared adapter per ad kind. Each load or show call overwrites a listener field
     * in it, so only the latest listener of a kind hears events, including events from ad objects
     * made earlier.
     */
    public static final Events interstitialEvents = new Events();
    public static final Events floatEvents = new Events();
    public static final Events bannerEvents = new Events();
    public static final RewardEvents rewardEvents = new RewardEvents();

    /**
     * The listener is stored before the dispatch so that it is in place when the load's events
     * arrive.
     */
    public static void loadInterstitial(Activity activity, GameAdLoadListener listener) {
        interstitialEvents.load = listener;
        AdManager.dispatch(new ConfigShowHandler(activity, interstitialEvents));
    }

    public static void loadReward(Activity activity, GameAdLoadListener listener) {
        rewardEvents.load = listener;
        AdManager.dispatch(new ConfigHandler(activity, rewardEvents));
    }

    public static void loadFloat(Activity activity, GameAdLoadListener listener) {
        floatEvents.load = listener;
        AdManager.dispatch(new BannerLoadTask(activity, null, floatEvents));
    }

    public static void showBanner(Activity activity, FrameLayout.LayoutParams params, GameAdBannerListener listener) {
        bannerEvents.banner = listener;
        AdManager.dispatch(new MainThreadShowHandler(activity, params, bannerEvents, null));
    }

    public static void closeBanner(Activity activity) {
        AdManager.dispatch(new ActivityCallback(activity));
    }

    /**
     * AdProvider is asked for the interstitial with interstitialEvents only when AdManager does
     * not report it unavailable. The outcome of this show reaches the listener through ShowResult,
     * while clicks, impressions and closes reach it through interstitialEvents.show.
     */
    public static void showInterstitial(final Activity activity, final GameAdShowListener listener) {
        interstitialEvents.show = listener;
        AdManager.dispatch(new AdManager.InitCallback() {
            @Override
            public void onReady(AdManager manager) {
                // made with the adapter here when a show comes before any load
                if (!AdManager.interstitialUnavailable(null, null)) {
                    AdProvider.getInterstitialAd(activity, interstitialEvents);
                }
                new ActivityAdListener(activity, new ShowResult(listener)).onReady(manager);
            }
        });
    }

    /**
     * Unlike the other shows, this listener is not stored in rewardEvents, which has no show
     * field. Show results and the reward reach it only through ShowResult.
     */
    public static void showReward(final Activity activity, final GameAdRewardShowListener listener) {
        AdManager.dispatch(new AdManager.InitCallback() {
            @Override
            public void onReady(AdManager manager) {
                if (!AdManager.rewardedUnavailable(null, null)) {
                    AdProvider.getRewardedAd(activity, rewardEvents);
                }
                new CallbackHandler(activity, new ShowResult(listener)).onReady(manager);
            }
        });
    }

    /**
     * Shows the float ad once it is loaded.
     */
    public static void showFloatWhenLoaded(Activity activity, FrameLayout.LayoutParams params, GameAdShowListener listener) {
        floatEvents.show = listener;
        // AdShowHandler gets the adapter for the ad's own events and a ShowResult for the outcome
        // of this particular show.
        AdManager.dispatch(new AdShowHandler(activity, params, floatEvents, new ShowResult(listener)));
    }

    /**
     * Shows the float ad only when one is loaded already.
     */
    public static void showFloat(final Activity activity, final FrameLayout.LayoutParams params, final GameAdShowListener listener) {
        floatEvents.show = listener;
        AdManager.dispatch(new AdManager.InitCallback() {
            @Override
            public void onReady(AdManager manager) {
                // The show is posted to the SDK's handler rather than run directly inside onReady.
                AdSdk.getInstance().handler.post(
                        new DeferredShowTask(manager, activity, params, floatEvents, new ShowResult(listener), true));
            }
        });
    }

    /**
     * Shows a loaded float ad at a point of the activity's content area, horizPercent of the width
     * from the left and vertPercent of the height from the top: the float's top edge and the side
     * of it that horizMode names (left, right or centre) sit at that point.
     */
    public static void showFloat(final Activity activity, int horizMode, double horizPercent, double vertPercent, final GameAdShowListener listener) {
        View content = activity.findViewById(android.R.id.content);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The content view's size is used once it has been laid out. When the view is missing, or
        // its width or height is still 0, the display size is used instead.
        int width = content != null && content.getWidth() > 0 ? content.getWidth() : dm.widthPixels;
        int height = content != null && content.getHeight() > 0 ? content.getHeight() : dm.heightPixels;
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | horizMode);
        // Example with a width of 1080 and horizPercent 0.25, giving x = 270. LEFT (or any mode
        // that is neither RIGHT nor CENTER_HORIZONTAL) sets leftMargin 270. RIGHT sets rightMargin
        // 810, putting the right edge at 270. CENTER_HORIZONTAL sets leftMargin 0 and rightMargin
        // 270, shifting the centre from 540 to 270.
        int x = (int) (horizPercent * width);
        if ((horizMode & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            params.rightMargin = width - x;
        } else if ((horizMode & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            // a centred child moves by leftMargin - rightMargin
            params.leftMargin = Math.max(x - width / 2, 0);
            params.rightMargin = Math.max(width / 2 - x, 0);
        } else {
            params.leftMargin = x;
        }
        // Example: a height of 1920 and vertPercent 0.1 give topMargin 192. Fractional pixels are
        // truncated by the int casts.
        params.topMargin = (int) (vertPercent * height);
        floatEvents.show = listener;
        AdManager.dispatch(new AdManager.InitCallback() {
            @Override
            public void onReady(final AdManager manager) {
                AdSdk.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a float container made by an earlier show moves to the new place
                        View container = activity.findViewById(R.id.float_ad_container);
                        // When no container exists yet, the new params still reach the show
                        // through DeferredShowTask below.
                        if (container != null) {
                            container.setLayoutParams(params);
                        }
                        new DeferredShowTask(manager, activity, params, floatEvents, new ShowResult(listener), true).run();
                    }
                });
            }
        });
    }

    public static void closeFloat(Activity activity) {
        AdManager.dispatch(new ActivityOnlyHandler(activity));
    }

    /**
     * Loads an app-open ad (the test ad unit in debug mode) and shows it on the activity ads were
     * last asked for, if it loads within the timeout; a timeout is a load failure.
     */
    public static void showAppOpen(final int timeoutSecond, final GameAdLoadListener listener) {
        // The load starts only in AdManager's init callback, so loadAppOpen reads the current
        // activity at that moment, not when showAppOpen is called.
        AdManager.dispatch(new AdManager.InitCallback() {
            @Override
            public void onReady(AdManager manager) {
                loadAppOpen(timeoutSecond, listener);
            }
        });
    }

    /**
     * The checks run in order: ads switched off give -4, a missing ad unit id gives -2, and no
     * current activity gives -1. Each failure is reported at once and nothing is loaded. Outside
     * debug mode the id is null, so the -2 branch is taken.
     */
    static void loadAppOpen(int timeoutSecond, final GameAdLoadListener listener) {
        AdSdk sdk = AdSdk.getInstance();
        final Activity activity = ActivityLifecycleObserver.currentActivity();
        String adUnitId = sdk.debugMode ? "ca-app-pub-3940256099942544/3419835294" : null;
        if (!sdk.adsEnabled) {
            listener.onAdFailedToLoad(-4, reason(-4));
        } else if (adUnitId == null) {
            listener.onAdFailedToLoad(-2, reason(-2));
        } else if (activity == null) {
            listener.onAdFailedToLoad(-1, reason(-1));
        } else {
            // done is a one-element array so that the anonymous callbacks can set it. Whichever of
            // the timeout, the load or the failure comes first reports to the listener, and the
            // later ones do nothing.
            final boolean[] done = new boolean[1];
            // The delay is computed in long, so 5 seconds gives 5000 ms. The timer is not
            // cancelled when the load finishes first; it simply finds done already set.
            sdk.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!done[0]) {
                        done[0] = true;
                        listener.onAdFailedToLoad(-3, "timeout");
                    }
                }
            }, timeoutSecond * 1000L);
            AppOpenAd.load(sdk.application, adUnitId, new AdRequest.Builder().build(),
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAppOpenAdLoaded(AppOpenAd ad) {
                            if (!done[0]) {
                                done[0] = true;
                                listener.onAdLoaded();
                                // An ad that loads after the timeout is neither reported nor
                                // shown. One that arrives in time is shown at once on the activity
                                // captured before loading.
                                ad.show(activity, new FullScreenContentCallback());
                            }
                        }

                        @Override
                        public void onAppOpenAdFailedToLoad(int errorCode) {
                            if (!done[0]) {
                                done[0] = true;
                                listener.onAdFailedToLoad(errorCode, reason(errorCode));
                            }
                        }
                    });
        }
    }

    /**
     * The reason text of an SDK error code.
     */
    static String reason(int code) {
        // The negative codes are the SDK's own, and 2 and 3 are load errors. Any other code
        // becomes "error" followed by the number, so 0 gives "error 0".
        switch (code) {
            case -1:
                return "activity not available";
            case -2:
                return "ad unit id is empty";
            case -3:
                return "ad not ready";
            case -4:
                return "ads are switched off";
            case 2:
                return "network error";
            case 3:
                return "no fill";
            default:
                return "error " + code;
        }
    }

    /**
     * Passes an ad object's events to the Game listeners set last.
     */
    public static class Events extends AdEventListener {
        /**
         * Each field is replaced by the matching AdHelper call and read on every event; volatile
         * lets the event threads see the latest listener.
         */
        public volatile GameAdLoadListener load;
        public volatile GameAdShowListener show;
        public volatile GameAdBannerListener banner;

        /**
         * An event whose listener field is null is dropped. AdHelper sets load on the interstitial
         * and float adapters and banner only on the banner adapter, so each load reaches one kind
         * of listener.
         */
        @Override
        public void onLoaded() {
            if (load != null) load.onAdLoaded();
            if (banner != null) banner.onAdLoaded();
        }

        @Override
        public void onFailedToLoad(int reason) {
            if (load != null) load.onAdFailedToLoad(reason, reason(reason));
            if (banner != null) banner.onAdFailedToLoad(reason, reason(reason));
        }

        /**
         * Only banners are told that an ad opened; show listeners have no such callback, and
         * onLeftApplication is passed to no listener.
         */
        @Override
        public void onOpened() {
            if (banner != null) banner.onAdOpened();
        }

        @Override
        public void onClicked() {
            if (show != null) show.onClick();
        }

        @Override
        public void onImpression() {
            if (show != null) show.onAdImpression();
            if (banner != null) banner.onAdImpression();
        }

        @Override
        public void onLeftApplication() {
        }

        @Override
        public void onClosed() {
            if (show != null) show.onClose();
            if (banner != null) banner.onAdClosed();
        }
    }

    /**
     * This adapter carries only load results; show outcomes of rewarded ads reach their listener
     * through ShowResult.
     */
    public static class RewardEvents extends RewardedCallback {
        public volatile GameAdLoadListener load;

        @Override
        public void onAdLoaded() {
            if (load != null) load.onAdLoaded();
        }

        @Override
        public void onAdFailed(int errorCode) {
            if (load != null) load.onAdFailedToLoad(errorCode, reason(errorCode));
        }
    }

    /**
     * The result of one show; a reward comes as onError with a RewardResult.
     */
    public static class ShowResult extends AdCallback {
        public final GameAdShowListener listener;

        public ShowResult(GameAdShowListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            // Maps this show's success and failure onto the Game listener, adding the reason text
            // for the failure code.
            listener.onShow();
        }

        @Override
        public void onFailure(int reason) {
            listener.onShowFailed(reason, reason(reason));
        }

        @Override
        public void onError(AdError error) {
            // A reward is passed on only when the listener takes rewards and the error is a
            // RewardResult; any other error is ignored here.
            if (listener instanceof GameAdRewardShowListener && error instanceof RewardedAdLoader.RewardResult) {
                RewardedAdLoader.RewardResult result = (RewardedAdLoader.RewardResult) error;
                ((GameAdRewardShowListener) listener).onUserEarnedReward(
                        new GameRewardItem(result.reward.getAmount(), result.reward.getType()));
            }
        }
    }
}
