/*
 * Bridges Unity requests to the ad library. A lazily created singleton keeps the host Activity,
 * initializes the ad SDK once, and turns each load or show request into an AdHelper call. Each
 * call carries a listener tagged with an AdType code. The listeners report results back to Unity
 * as messages, so the integer codes in AdType are the contract both sides share. Banner and float
 * layouts are built from dp margins converted to pixels. init must come first, since every ad call
 * passes the activity it stores.
 */
package com.transsion.unityapi;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.transsion.core.CoreUtil;
import com.transsion.game.analytics.GameAnalytics;
import com.transsion.gamead.AdHelper;
import com.transsion.gamead.AdInitializer;

import java.util.Collections;

import unity.ad.listeners.BannerListener;
import unity.ad.listeners.LoadListener;
import unity.ad.listeners.RewardListener;
import unity.ad.listeners.ShowListener;

public class PayAdDelegate {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    public static volatile PayAdDelegate instance;

    /**
     * Checks once without the lock for the common path and again inside it, so two racing callers
     * cannot both create an instance.
     */
    public static PayAdDelegate getInstance() {
        if (instance == null) {
            synchronized (PayAdDelegate.class) {
                if (instance == null) {
                    instance = new PayAdDelegate();
                }
            }
        }
        return instance;
    }

    /**
     * Set before the SDK is initialized, so any later init returns at once, even when it is given
     * another activity or deviceId.
     */
    public boolean initialized = false;
    public Activity activity;

    ///////////////////////////////////////////////////////////////////////////
    // Unity侧接口
    ///////////////////////////////////////////////////////////////////////////

    public void init(Activity activity,String deviceId) {
        if (initialized) {
            return;
        }
        this.activity = activity;
        activity.getApplicationContext();

        initialized = true;

        Log.i("Android", "init " + this);

        // The total switch is always turned on. A non-empty deviceId also registers it as the
        // single test device and enables debug mode; null or "" skips both.
        AdInitializer.Builder builder = new AdInitializer.Builder(activity.getApplication()).setTotalSwitch(true);
        if (!TextUtils.isEmpty(deviceId)) {
            builder.setTestDeviceIds(Collections.singletonList(deviceId));
            builder.setDebuggable(true);
        }
        ConfigManager.INSTANCE.adInit(builder);
        // Stored whether empty or not; a null id clears the saved key.
        ConfigManager.INSTANCE.setTestDeviceId(deviceId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Unity侧接口
    ///////////////////////////////////////////////////////////////////////////

    public void loadAd(int adType) {
        // adType is compared against AdType codes: 2 loads an interstitial, 3 a reward ad and 4 a
        // float ad, while 1, 5, 6 or any other value loads nothing here.
        if (adType == AdType.AD_INTERSTITIAL.getValue()) {
            AdHelper.loadInterstitial(activity,
                    new LoadListener(AdType.AD_INTERSTITIAL)
            );
        } else if (adType == AdType.AD_REWARD.getValue()) {
            AdHelper.loadReward(activity,
                    new LoadListener(AdType.AD_REWARD)
            );
        }
        if (adType == AdType.AD_FLOAT.getValue()) {

            AdHelper.loadFloat(activity, new LoadListener(AdType.AD_FLOAT));

        }
    }

    public void showBanner(int startMargin, int endMargin, int bottomMargin, int horizMode) {
        Log.i("Android", "showBanner startMargin " + startMargin +
                " endMargin " + endMargin + " bottomMargin " + bottomMargin + " horizMode " + horizMode);
        // Full-width, content-height banner anchored to the bottom.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // horizMode is OR-ed into the gravity as a horizontal Gravity flag; for example,
        // Gravity.CENTER_HORIZONTAL (1) gives 80 | 1 = 81, which is bottom-centre.
        layoutParams.gravity = Gravity.BOTTOM | horizMode;
        DisplayMetrics dm = CoreUtil.getContext().getResources().getDisplayMetrics();
        // Margins arrive in dp and are converted to pixels for this display, then truncated by the
        // int cast: 16 dp becomes 32 px at density 2.0 and 24 px at 1.5.
        layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMargin, dm);
        layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startMargin, dm));
        layoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, endMargin, dm));

        AdHelper.showBanner(activity, layoutParams, new BannerListener(AdType.AD_BANNER));
    }

    public void closeBanner() {
        AdHelper.closeBanner(activity);
    }

    public void showInterstitial() {
        AdHelper.showInterstitial(activity, new ShowListener(AdType.AD_INTERSTITIAL));
    }

    public void showReward() {
        AdHelper.showReward(activity, new RewardListener(AdType.AD_REWARD));
    }

    /**
     * The load listener tags its callbacks with 5, so Unity learns of success or failure through
     * onAdLoaded or onAdFailedToLoad.
     */
    public void showAppOpen(int timeoutSecond) {
        Log.i("Android", "showAppOpen delayTime");
        AdHelper.showAppOpen(
                timeoutSecond,
                new LoadListener(AdType.AD_APPOPEN));
    }

    public void showFloat(int startMargin, int endMargin, int bottomMargin, int horizMode, boolean preload) {
        Log.i("Android", "showFloat startMargin " + startMargin +
                " endMargin " + endMargin + " bottomMargin " + bottomMargin + " horizMode " + horizMode);
        // Unlike the banner, the float wraps its content in both directions; margins and gravity
        // follow showBanner.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        layoutParams.gravity = Gravity.BOTTOM | horizMode;
        DisplayMetrics dm = CoreUtil.getContext().getResources().getDisplayMetrics();
        layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMargin, dm);
        layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startMargin, dm));
        layoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, endMargin, dm));

        // preload chooses showFloatWhenLoaded over showFloat; both report through a ShowListener
        // tagged 4.
        if (preload) {
            AdHelper.showFloatWhenLoaded(activity, layoutParams, new ShowListener(AdType.AD_FLOAT));
        } else {
            AdHelper.showFloat(activity, layoutParams, new ShowListener(AdType.AD_FLOAT));
        }
    }


    public void showFloat(int horizMode, double horizPercent, double vertPercent) {
        AdHelper.showFloat(activity, horizMode, horizPercent, vertPercent, new ShowListener(AdType.AD_FLOAT));
    }

    public void closeFloat() {
        AdHelper.closeFloat(activity);
    }

    /**
     * Logs the event locally, then passes the three strings to GameAnalytics unchanged.
     */
    public void tracker(String eventType, String eventName, String eventValue) {
        Log.i("Android", "Data tracker: " + eventType + " " + eventName + " " + eventValue);
        GameAnalytics.tracker(eventType, eventName, eventValue);
    }

    /**
     * 广告类型
     */
    public enum AdType {
        /**
         * Codes sent to Unity as the first field of every listener message and compared in loadAd;
         * changing a value changes what the Unity side receives.
         */
        AD_BANNER(1),
        AD_INTERSTITIAL(2),
        AD_REWARD(3),
        AD_FLOAT(4),
        AD_APPOPEN(5),
        AD_NATIVE(6);

        AdType(int value) {
            this.value = value;
        }

        public final int value;

        public int getValue() {
            return value;
        }
    }

}
