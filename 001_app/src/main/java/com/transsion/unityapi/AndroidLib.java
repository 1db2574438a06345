/*
 * Bridges calls from Unity script to the ad layer, and each ad method forwards to the
 * PayAdDelegate singleton. init must run first, because it fills activity and initializes that
 * delegate. activity is read once from UnityPlayer.currentActivity by reflection and then reused
 * by the toast, vibration and finish helpers, which need it to be non-null.
 */
package com.transsion.unityapi;

import android.app.Activity;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class AndroidLib {

    public Activity activity;

    public void init(String appKey, String clientId, String loginId,
                     String phoneNumber, String email) {
        Log.i("Android","appKey "+appKey+" deviceId "+clientId);
        if (activity == null) {
            try {
                // Any lookup failure is printed and swallowed, which leaves activity null; that
                // null is still handed to the delegate below.
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = unityPlayerClass.getDeclaredField("currentActivity");
                // currentActivity is static, so get ignores its object argument and the class only
                // fills that slot.
                activity = (Activity)field.get(unityPlayerClass);
            } catch (ClassNotFoundException e) {
                System.out.println(e.getMessage());
            } catch (IllegalAccessException e) {
                System.out.println(e.getMessage());
            } catch (NoSuchFieldException e) {
                System.out.println(e.getMessage());
            }
        }
        PayAdDelegate.getInstance().init(activity,appKey,clientId,loginId,phoneNumber,email);
    }

    public void testInAndroid(String from) {
        Log.i("Android","testInAndroid");
        Toast.makeText(activity, from, Toast.LENGTH_SHORT).show();
    }

    //预加载广告
    public void loadAd(int type) {
        PayAdDelegate.getInstance().loadAd(type);
    }

    //插屏广告
    public void showInterstitial() {
        PayAdDelegate.getInstance().showInterstitial();
    }

    //激励广告
    public void showReward() {
        PayAdDelegate.getInstance().showReward();
    }

    //开启悬浮广告
    public void showFloat(int marginStart,int marginEnd,int marginBottom,int gravity) {

        PayAdDelegate.getInstance().showFloat(marginStart,marginEnd,marginBottom,gravity);
    }

    //关闭悬浮广告
    public void closeFloat() {
        PayAdDelegate.getInstance().closeFloat();
    }

         //开启banner
        public void showBanner(int marginStart,int marginEnd,int marginBottom,int gravity) {
            PayAdDelegate.getInstance().showBanner(marginStart,marginEnd,marginBottom,gravity);
        }

        //关闭banner
        public void closeBanner() {
            PayAdDelegate.getInstance().closeBanner();
        }


    public void testCallback(){
        Log.i("Android","testCallback");
        // Calls the PayCallback method on the Unity GameObject named "PayAdObject" with this
        // string.
        UnityPlayer.UnitySendMessage("PayAdObject", "PayCallback","pay callback from android!");
    }

    //  震动接口示例
    public void testSetVibrator(){
        Vibrator vibrator = (Vibrator)activity.getSystemService(android.app.Service.VIBRATOR_SERVICE);
        // The timings are in milliseconds and alternate between waiting and vibrating: wait 200,
        // buzz 2000, wait 2000, buzz 200, wait 200, buzz 200. The -1 plays the pattern once with
        // no repeat.
        long[] pattern = { 200, 2000, 2000, 200, 200, 200 };
        vibrator.vibrate(pattern, -1);
    }

    // when exit
    public void finish(){
        activity.finish();
    }
}
