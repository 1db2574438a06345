/*
 * Entry object that Unity scripts call into. It resolves the hosting Activity, then forwards each
 * ad, float, app-open and analytics request to the shared PayAdDelegate singleton. It also has a
 * few test helpers that show a toast, vibrate, finish the activity or send a message back to
 * Unity. init must run first, because it fills activity and initializes the delegate that every
 * forwarded call depends on.
 */
package com.transsion.unityapi;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

/*
* 安卓库类
* 模块间接口
* */

public class AndroidLib {
    /**
     * Host Activity, null until init fills it by reflection unless something sets it earlier; the
     * toast, vibration and finish helpers use it directly.
     */
    public Activity activity;


    //Unity接口
    public void init(String deviceId) {
        Log.i("Android", "deviceId " + deviceId);
        // Reads UnityPlayer.currentActivity reflectively; for a static field Field.get ignores its
        // argument, so passing the Class object works. Any failure is only printed, which leaves
        // activity null for the delegate call below.
        if (activity == null) {
            try {
                Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                Field currentActivity = c.getDeclaredField("currentActivity");
                activity = (Activity) currentActivity.get(c);
            } catch (ClassNotFoundException e) {
                System.out.println(e.getMessage());
            } catch (IllegalAccessException ex) {
                System.out.println(ex.getMessage());
            } catch (NoSuchFieldException exc) {
                System.out.println(exc.getMessage());
            }
        }
        // Runs even when activity was already set; the delegate returns early on every init after
        // its first, so a later deviceId has no effect.
        PayAdDelegate.getInstance().init(activity, deviceId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Unity侧接口
    ///////////////////////////////////////////////////////////////////////////

    public void testInAndroid(String msg) {
        Log.i("Android", "testInAndroid");
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public void showBanner(int startMargin, int endMargin, int bottomMargin, int horizMode) {
        PayAdDelegate.getInstance().showBanner(startMargin, endMargin, bottomMargin, horizMode);
    }

    public void closeBanner() {
        PayAdDelegate.getInstance().closeBanner();
    }

    public void showInterstitial() {
        PayAdDelegate.getInstance().showInterstitial();
    }

    public void showReward() {
        PayAdDelegate.getInstance().showReward();
    }

    public void showFloat(int startMargin, int endMargin, int bottomMargin, int horizMode, boolean preload) {
        PayAdDelegate.getInstance().showFloat(startMargin, endMargin, bottomMargin, horizMode, preload);
    }

    /**
     * Places the float through the delegate's percentage-based overload instead of the dp margins
     * used by showFloat.
     */
    public void showFloatByPercent(
            int horizMode, double horizPercent, double vertPercent
    ) {
        Log.i("Android", "showFloatByPercent：" + horizMode + " " + horizPercent + " " + vertPercent);
        PayAdDelegate.getInstance().showFloat(horizMode, horizPercent, vertPercent);
    }

    public void showAppOpen(int timeoutSecond) {
        PayAdDelegate.getInstance().showAppOpen(timeoutSecond);
    }

    public void closeFloat() {
        PayAdDelegate.getInstance().closeFloat();
    }

    public void loadAd(int adType) {
        PayAdDelegate.getInstance().loadAd(adType);
    }

    public void tracker(String eventType, String eventName, String eventValue) {
        PayAdDelegate.getInstance().tracker(eventType, eventName, eventValue);
    }

    public void testCallback() {
        Log.i("Android", "testCallback");
        // Calls PayCallback on the Unity GameObject named PayAdObject, the same object every ad
        // listener reports to.
        UnityPlayer.UnitySendMessage("PayAdObject", "PayCallback", "pay callback from android!");
    }

    public void testSetVibrator() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Alternating durations in milliseconds, starting with a wait: wait 200, vibrate 2000,
        // pause 2000, vibrate 200, pause 200, vibrate 200.
        long[] pattern = new long[]{200, 2000, 2000, 200, 200, 200};
        // Play the pattern once, without repeating
        vibrator.vibrate(pattern, -1);
    }

    public void finish() {
        activity.finish();
    }
}
