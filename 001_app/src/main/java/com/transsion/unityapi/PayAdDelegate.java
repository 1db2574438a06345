/*
 * Drives ad loading and display for the Unity bridge. A lazily created singleton keeps the
 * Activity from init and passes it, together with a listener, into task objects handed to
 * AdManager.dispatch. init stores settings in ConfigManager and builds the AdSdk, and it must come
 * before the other calls because they read activity. Results go back to Unity through listener
 * objects or UnitySendMessage to "PayAdObject".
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
import game.ad.ActivityCallback;
import game.ad.ActivityAdListener;
import game.ad.ActivityOnlyHandler;
import game.ad.AdManager;
import game.ad.AdSdk;
import game.ad.AdShowHandler;
import game.ad.BannerLoadTask;
import game.ad.CallbackHandler;
import game.ad.ConfigHandler;
import game.ad.ConfigShowHandler;
import game.ad.MainThreadShowHandler;
import game.ad.RewardedCallback;
import app.unity.UnityInterstitialAdListener;
import app.unity.UnityRewardAdListener;

import com.unity3d.player.UnityPlayer;

// Android侧接口示例
public class PayAdDelegate {

    /**
     * volatile lets the unlocked null check in getInstance see a fully constructed object that
     * another thread published.
     */
    public volatile static PayAdDelegate instance;
    public Activity activity;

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
     * This flag is set before any SDK work, so every later init call returns at once and cannot
     * replace the first Activity or key.
     */
    public  boolean initialized = false;


    public void  init(Activity activityContext,String appKey,String clientId, String loginId, String phoneNumber,
         String email){

        if(initialized){
            return;
        }
        // The activity may be null if the reflective lookup failed; the CoreUtil.setActivity call
        // below would then throw after initialized is already true.
        activity = activityContext;
        initialized = true;
        Log.i("Android","init "+this);
        String appId = appKey ;
        CoreUtil.setActivity(activity);
        AdSdk.Builder builder = new AdSdk.Builder(activity.getApplication(), appId);
        builder.userId = loginId;
        builder.adsEnabled = true;
        builder.phoneNumber = phoneNumber;
        builder.email = email;
        String testDeviceId = clientId;

        ConfigManager config = ConfigManager.INSTANCE;
        // The key is saved before adInit runs. CoreUtil.setActivity has already run before this
        // first ConfigManager preference access.
        config.setAppKey(appId);
        // A non-empty clientId turns on test mode. For example, clientId "abc" gives testDeviceIds
        // ["abc"], debugMode true, and testTag "test" unless a tag was already set. An empty or
        // null clientId leaves the builder unchanged.
        if (!TextUtils.isEmpty(testDeviceId)) {
            builder.testDeviceIds = java.util.Collections.singletonList(testDeviceId);
            builder.debugMode = true;
            if (TextUtils.isEmpty(builder.testTag)) {
                builder.testTag = "test";
            }
        }
        config.adInit(appId, builder);
        // This is saved even when the value is empty or null, so the stored test device id matches
        // the clientId passed to init.
        config.setTestDeviceId(testDeviceId);
    }

    /**
     * Integer codes shared with Unity; loadAd compares the raw int it receives against these
     * values.
     */
    public enum AdType{
        AD_BANNER(1),
        AD_INTERSTITIAL(2),
        AD_REWARD(3),
        AD_FLOAT(4);

        public final int value;

        AdType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

    }


    //加载广告
    public  void loadAd(int type){
        // Codes 2, 3 and 4 each dispatch a preload; code 1 (banner) and any unlisted code dispatch
        // nothing.
        if(type == AdType.AD_INTERSTITIAL.getValue()){
            //插屏广告
            UnityInterstitialAdListener adListener = new UnityInterstitialAdListener(AdType.AD_INTERSTITIAL);
            AdManager.dispatch(new ConfigShowHandler(activity,adListener));
        }else if(type == AdType.AD_REWARD.getValue()){
            //激励广告
            RewardedCallback adListener = new RewardedCallback() {
                @Override
                public void onAdLoaded() {
                    // Load results reach Unity's PayAdObject as onRewardedAdLoaded with an empty
                    // message, or as onRewardedAdFailedToLoad with the error code as text, so 3
                    // becomes "3".
                    UnityPlayer.UnitySendMessage("PayAdObject", "onRewardedAdLoaded", "");
                }

                @Override
                public void onAdFailed(int errorCode) {
                    UnityPlayer.UnitySendMessage("PayAdObject", "onRewardedAdFailedToLoad", String.valueOf(errorCode));
                }
            };
            AdManager.dispatch(new ConfigHandler(activity,adListener));
        }
        // This is a separate if rather than an else-if, but the codes differ, so at most one
        // branch runs per call.
        if(type == AdType.AD_FLOAT.getValue()){
            //浮标预加载广告
            // Float preloading passes no layout params; placement is given later in showFloat.
            ViewGroup.LayoutParams layoutParams = null;
            UnityInterstitialAdListener adListener = new UnityInterstitialAdListener(AdType.AD_FLOAT);
            AdManager.dispatch(new BannerLoadTask(activity,layoutParams,adListener));
        }
         }

    //插屏广告
    public void showInterstitial(){
        UnityRewardAdListener adListener = new UnityRewardAdListener(AdType.AD_INTERSTITIAL);
        AdManager.dispatch(new ActivityAdListener(activity,adListener));


    }

    //激励广告

    public void showReward(){
        UnityRewardAdListener adListener = new UnityRewardAdListener(AdType.AD_REWARD);
        AdManager.dispatch(new CallbackHandler(activity,adListener));

    }


    //开启banner广告

    public void showBanner(int marginStart,int marginEnd,int marginBottom,int gravity){
        Log.i("Android","showBanner "+"startMargin "+marginStart+" endMargin "+marginEnd+" bottomMargin "+marginBottom+" horizMode "+gravity);
        // The banner takes full width and content height. Its gravity combines BOTTOM with the
        // caller's horizontal bits, so Gravity.CENTER_HORIZONTAL places it at the bottom center.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | gravity;
        DisplayMetrics displayMetrics = CoreUtil.getContext().getResources().getDisplayMetrics();
        // Margins arrive in dp, are scaled by display density, and the cast truncates. At density
        // 2.75, 16 dp gives 44.0 px (44) and 10 dp gives 27.5 px (27).
        layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,marginBottom,displayMetrics);
        layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginStart, displayMetrics));
        layoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginEnd, displayMetrics));
        UnityInterstitialAdListener eventListener = new UnityInterstitialAdListener(AdType.AD_BANNER);
        // Two listener objects, both tagged AD_BANNER, go into the dispatched task along with the
        // layout.
        UnityRewardAdListener callback = new UnityRewardAdListener(AdType.AD_BANNER);
        AdManager.dispatch(new MainThreadShowHandler(activity,layoutParams,eventListener,callback));

    }

    //关闭banner广告
    public void closeBanner(){
        AdManager.dispatch(new ActivityCallback(activity));

    }
    //开启浮标
    public void showFloat(int marginStart,int marginEnd,int marginBottom,int gravity){
        Log.i("Android","showFloat "+"startMargin "+marginStart+" endMargin "+marginEnd+" bottomMargin "+marginBottom+" horizMode "+gravity);
        // Unlike the banner, the float wraps its content in width; its margin and gravity math
        // matches showBanner.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | gravity;
        DisplayMetrics displayMetrics = CoreUtil.getContext().getResources().getDisplayMetrics();
        layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,marginBottom,displayMetrics);
        layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginStart, displayMetrics));
        layoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginEnd, displayMetrics));
        UnityRewardAdListener adListener = new UnityRewardAdListener(AdType.AD_FLOAT);
        // No event listener is passed here, only a UnityRewardAdListener tagged AD_FLOAT.
        AdManager.dispatch(new AdShowHandler(activity,layoutParams,null,adListener));
    }

    //关闭浮标
    public void closeFloat(){
        AdManager.dispatch(new ActivityOnlyHandler(activity));
    }


}
