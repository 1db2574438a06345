/*
 * Tracks which activity ads are for and keeps one ActivityEntry of ad objects for each live
 * activity. entryFor registers this class for lifecycle callbacks on the activity's application
 * when first needed, records the activity as current, and creates or returns its entry.
 * onActivityDestroyed drops the entry and clears current. All other lifecycle callbacks do
 * nothing.
 */
package com.transsion.gamead;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import game.ad.FloatAd;
import game.ad.GameBannerAd;
import game.ad.InterstitialAdLoader;
import game.ad.RewardedAdLoader;

/**
 * Keeps one entry of ad objects per activity, dropped when the activity is destroyed, and the
 * activity ads were last asked for.
 */
public class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {

    /**
     * Keys are strong references, so an activity stays here until onActivityDestroyed removes it;
     * every access holds this map's lock.
     */
    public static final Map<Activity, ActivityEntry> entries = new HashMap<>();
    /**
     * This is the application the callbacks were last registered on. An activity from a different
     * application registers a fresh observer there.
     */
    public static Application registeredOn;
    public static volatile WeakReference<Activity> current = new WeakReference<>(null);

    /**
     * A missing activity gets an entry of its own that is not kept.
     */
    public static ActivityEntry entryFor(Activity activity) {
        // An entry made for a null activity is never stored, and current is left unchanged.
        if (activity == null) {
            return new ActivityEntry();
        }
        synchronized (entries) {
            // Registration happens on the first call with an activity and again only when the
            // application changes. Repeated calls for the same application therefore add no second
            // observer.
            if (registeredOn != activity.getApplication()) {
                registeredOn = activity.getApplication();
                registeredOn.registerActivityLifecycleCallbacks(new ActivityLifecycleObserver());
            }
            current = new WeakReference<>(activity);
            ActivityEntry entry = entries.get(activity);
            if (entry == null) {
                entry = new ActivityEntry();
                entries.put(activity, entry);
            }
            return entry;
        }
    }

    public static Activity currentActivity() {
        return current.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (entries) {
            entries.remove(activity);
        }
        // current is cleared only when it holds the destroyed activity; destroying any other
        // activity leaves it as it is.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public static class ActivityEntry {
        public RewardedAdLoader rewardedAd;
        public GameBannerAd bannerAd;
        public FloatAd floatAd;
        public InterstitialAdLoader interstitialAd;
    }
}
