package com.transsion.unityapi;

import android.app.Activity;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.transsion.game.analytics.GameAnalytics;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

/**
 * Bridge called from Unity; every method except tracker and testCallback uses activity, so init
 * must run first or they throw NullPointerException.
 */
public class AnalyticsLib {

    public Activity activity = null;

    public void init() {
        if (activity == null) {
            try {
                Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");

                Field field = cls.getDeclaredField("currentActivity");

                // Static field, so the object argument is ignored; activity stays null if
                // reflection fails.
                activity = (Activity) field.get(cls);
            } catch (ClassNotFoundException e) {
                System.out.println(e.getMessage());
            } catch (IllegalAccessException e) {
                System.out.println(e.getMessage());
            } catch (NoSuchFieldException e) {
                System.out.println(e.getMessage());
            }
        }
        // Runs even when reflection failed, so a null activity throws here.
        GameAnalytics.init(new GameAnalytics.Builder(activity.getApplication()));
    }

    public void testInAndroid(String msg) {
        Log.i("Android", "testInAndroid");
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public void tracker(String category, String action, String label) {
        Log.i("Android", "Data tracker: " + category + " " + action + " " + label);
        GameAnalytics.tracker(category, action, label);
    }

    public void testCallback() {
        Log.i("Android", "testCallback");
        UnityPlayer.UnitySendMessage("PayAdObject", "PayCallback", "pay callback from android!");
    }

    public void testSetVibrator() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        // Pattern alternates off and on durations in milliseconds, starting with a 200 ms wait;
        // repeat index -1 plays it once.
        vibrator.vibrate(new long[]{200, 2000, 2000, 200, 200, 200}, -1);
    }

    public void finish() {
        activity.finish();
    }
}
