/*
 * Wraps one Google Mobile Ads rewarded ad for an activity. show routes to showInternal on the main
 * thread, which either shows a loaded ad or opens an AdProcessActivity stamped with a start time
 * and stores the callback. A RewardedLoadListener built with this loader receives load results.
 * After a close, a fresh RewardedAd is created and loaded. A show callback gets onSuccess when the
 * ad opens, onError with a RewardResult when a reward is earned, and onFailure with a code when a
 * show fails.
 */
package game.ad;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.athena.DeviceUtils;
import app.network.NetworkMonitor;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

public class RewardedAdLoader {

    /**
     * Logging is on in SDK debug mode or when the GameRewardedAd tag is loggable at VERBOSE.
     */
    public final static boolean debug = AdSdk.getInstance().debugMode || Log.isLoggable("GameRewardedAd", Log.VERBOSE);

    public final Activity activity;
    /**
     * Kept so that reloads after a close or a waiting show can build a new RewardedAd for the same
     * unit.
     */
    public String adUnitId;
    public RewardedAd rewardedAd;
    public AdBase loadCallback;
    public RewardedCallback callback;
    /**
     * -1 for a missing or destroyed activity, -2 for a blank unit id; showInternal reports it when
     * rewardedAd is null.
     */
    public int lastErrorCode;
    public volatile boolean rewardShowPending;
    /**
     * Set when loadAd sends a request and cleared here when the shown ad closes.
     */
    public volatile boolean loading;
    /**
     * elapsedRealtime stamp of the open placeholder, or 0 when none is open.
     */
    public long showStartTime;
    /**
     * Callback of the current or waiting show. The listener reads it, and a reward, a failed show
     * or a close clears it.
     */
    public AdCallback showCallback;

    public RewardedAdLoader(RewardedAdOptions options) {
        this.activity = RewardedAdOptions.getActivity(options);
        final RewardedCallback callback = RewardedAdOptions.getCallback(options);
        // A missing or destroyed activity leaves rewardedAd null, so each showInternal call fails
        // with -1.
        if (activity == null || activity.isDestroyed()) {
            rewardedAd = null;
            lastErrorCode = -1;
            if (callback != null) {
                callback.onAdFailed(-1);
            }
        } else {
            final String adUnitId = DeviceUtils.getRewardAdId();
            // A blank unit id fails with -2. rewardedAd stays null and the callback is not stored.
            if (adUnitId == null || adUnitId.trim().length() == 0) {
                lastErrorCode = -2;
                if (callback != null) {
                    callback.onAdFailed(-2);
                }
            } else {
                this.callback = callback;
                this.loadCallback = null;
                this.adUnitId = adUnitId;
                loadAd(activity, adUnitId);
            }
        }
    }

    //<editor-fold desc="Interfaces">
    public void show(@Nullable AdCallback callback) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showInternal(true, callback);
        } else {
            AdSdk.getInstance().handler.post(new RewardedShowTask(this, true, callback));
        }
    }
    //</editor-fold>

    public final void loadAd(Activity host, String id) {
        if (debug) Log.v("GameRewardedAd", "setAdUnitId()-> adUnitId = " + id);
        rewardedAd = new RewardedAd(host, id);
        // rewardedAd was just assigned, so only the loading flag decides whether a request is
        // sent.
        if (rewardedAd != null && !loading) {
            loading = true;
            final RewardedLoadListener listener = new RewardedLoadListener(this);
            final AdRequest req = new AdRequest.Builder().build();
            if (debug) {
                Log.d("GameRewardedAd", "loadAdInternal()-> isTestDevice = " + req.isTestDevice(AdSdk.getInstance().application));
            }
            rewardedAd.loadAd(req, listener);
        }
    }


    public final void showInternal(boolean userWantShow, @Nullable AdCallback callback) {
        // An earlier waiting show keeps the request alive even when this call passes false.
        boolean currentWantShow = rewardShowPending || userWantShow;
        // With no ad the wish to show is kept and the callback gets lastErrorCode.
        if (rewardedAd == null) {
            rewardShowPending = currentWantShow;
            if (callback != null) {
                callback.onFailure(lastErrorCode);
            }
            return;
        }
        boolean loaded = rewardedAd.isLoaded();
        if (debug) {
            Log.v("GameRewardedAd", "show()-> loaded = " + loaded + " , pre user want show = " + rewardShowPending);
        }
        if (activity != null && loaded) {
            rewardShowPending = false;
            // The callback is stored before the listener is built so that listener events can
            // reach it.
            showCallback = callback;
            final RewardedAdCallback listener = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    if (debug) {
                        Log.v("GameRewardedAd", "onRewardedAdOpened()-> ");
                    }
                    final AdCallback cb = showCallback;
                    if (cb != null) {
                        cb.onSuccess();
                    }
                }

                @Override
                public void onRewardedAdClosed() {
                    if (debug) {
                        Log.v("GameRewardedAd", "onRewardedAdClosed()-> ");
                    }
                    // Clearing loading lets the reload below send a request; the callback is
                    // dropped because the show is over.
                    loading = false;
                    showCallback = null;
                    // No reload is started for a destroyed activity.
                    if (activity.isDestroyed()) {
                        return;
                    }
                    //preload
                    loadAd(activity, adUnitId);
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    if (debug) {
                        Log.v("GameRewardedAd", "onUserEarnedReward()-> ");
                    }
                    final AdCallback cb = showCallback;
                    showCallback = null;
                    // The reward reaches the callback through onError, wrapped in a RewardResult.
                    // The callback is cleared so a later failure does not also reach it.
                    final RewardResult res = new RewardResult(rewardItem);
                    if (cb != null) {
                        cb.onError(res);
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    if (debug) {
                        Log.v("GameRewardedAd", "onRewardedAdFailedToShow()-> reason = " + errorCode);
                    }
                    final AdCallback cb = showCallback;
                    showCallback = null;
                    if (cb != null) {
                        cb.onFailure(errorCode);
                    }
                }
            };
            // A placeholder opened for a waiting show is closed just before the real ad appears.
            if (showStartTime > 0) {
                AdProcessActivity.notifyClosed(showStartTime);
                showStartTime = 0;
            }
            rewardedAd.show(activity, listener);
        } else {
            if (activity == null) {
                if (callback != null) {
                    callback.onFailure(-1);
                }
                return;
            }
            // Nothing is loading and the network transport is -1, so the call fails at once with 2
            // and starts no reload.
            if (!loading && NetworkMonitor.getTransport() == -1) {
                if (debug) {
                    Log.v("GameRewardedAd", "show()-> load fail and current net is lost");
                }
                if (callback != null) {
                    callback.onFailure(2);
                }
                return;
            }
            // Launches a placeholder activity stamped with this start time; the time is used later
            // to close that same one. An earlier show still waiting gives way: its placeholder is
            // closed and its callback told -3.
            if (currentWantShow) {
                if (showStartTime > 0) {
                    AdProcessActivity.notifyClosed(showStartTime);
                    if (showCallback != null) {
                        showCallback.onFailure(-3);
                    }
                }
                // For example, a first show during a load opens the placeholder with the current
                // elapsedRealtime and stores its callback. A second show before loading ends
                // closes that placeholder, fails the first callback with -3 and takes its place.
                showStartTime = SystemClock.elapsedRealtime();
                AdProcessActivity.launch(activity, showStartTime);
                showCallback = callback;
            } else {
                // Without a wish to show, any stored callback is dropped and this call fails with
                // -3.
                showCallback = null;
                if (callback != null) {
                    callback.onFailure(-3);
                }
            }
            // Kept so that a later showInternal call still counts this request.
            rewardShowPending = currentWantShow;
            // A running load is left alone; otherwise a new RewardedAd is created and loaded.
            if (!loading) {
                if (debug) {
                    Log.v("GameRewardedAd", "show()-> load fail ! reload");
                }
                loadAd(activity, adUnitId);
            }
        }
    }

    /**
     * Carries a reward to onError.
     */
    public static class RewardResult implements AdError {

        public final RewardItem reward;

        public RewardResult(@NonNull RewardItem reward) {
            this.reward = reward;
        }
    }

    /**
     * Constructor inputs: the host activity, plus a rewarded callback and a load callback set on
     * the public fields; the loader reads only the activity and the rewarded callback.
     */
    public static class RewardedAdOptions {

        @Nullable
        public final Activity activity;
        public RewardedCallback callback;
        public AdBase loadCallback;

        public RewardedAdOptions(@Nullable Activity activity) {
            this.activity = activity;
        }

        public static Activity getActivity(RewardedAdOptions options) {
            return options.activity;
        }

        public static RewardedCallback getCallback(RewardedAdOptions options) {
            return options.callback;
        }
    }
}
