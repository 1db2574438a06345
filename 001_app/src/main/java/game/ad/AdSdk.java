/*
 * Holds the ad SDK's settings in an object whose instance fields are all final, reached through a
 * static instance. Builder requires an application and a non-blank appId and collects optional
 * ids, flags and services; the constructor copies them, supplying AsyncTask.THREAD_POOL_EXECUTOR
 * and a main-looper Handler when none were set and exposing test device ids as a read-only list.
 * The constructor does not assign instance, so getInstance throws until a built AdSdk is stored
 * there; GameBannerAd, AdProcessActivity and ActivityCallback all depend on getInstance.
 */
package game.ad;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class AdSdk {

    public         final String       channel;
    public         final String       userId;
    public         final String       gameKey;
    public         final String       appId;
    public         final String       packageName;
    /**
     * ActivityCallback posts to this handler when it is called off the main thread.
     */
    public         final Handler      handler;
    /**
     * volatile so an AdSdk stored by one thread is seen by other threads calling getInstance.
     */
    public static volatile AdSdk      instance;
    public final         Application  application;
    public         final Executor     executor;
    public         final boolean      adsEnabled;
    public         final boolean      debugMode;
    public         final List<String> testDeviceIds;
    public         final String       phoneNumber;
    public         final String       email;
    public         final String       bannerAdId;
    public         final String       interstitialAdId;
    public         final String       rewardAdId;

    public AdSdk(Builder builder) {
        this.application = Builder.getApplication(builder);
        Builder.getSessionKey(builder);
        this.appId = Builder.getAppId(builder);

        Executor executor = Builder.getExecutor(builder);
        // A null executor falls back to the shared AsyncTask thread pool.
        if (executor == null) executor = AsyncTask.THREAD_POOL_EXECUTOR;

        this.executor = executor;
        this.adsEnabled = Builder.isAdsEnabled(builder);

        Handler handler = Builder.getHandler(builder);
        // Without a supplied handler, posted work runs on the main thread's looper.
        if (handler == null) handler = new Handler(Looper.getMainLooper());

        this.handler = handler;
        this.debugMode = Builder.isDebugMode(builder);
        this.channel = Builder.getChannel(builder);
        this.packageName = Builder.getPackageName(builder);
        this.userId = Builder.getUserId(builder);
        this.gameKey = Builder.getGameKey(builder);
        this.phoneNumber = builder.phoneNumber;
        this.email = builder.email;
        this.bannerAdId = builder.bannerAdId;
        this.interstitialAdId = builder.interstitialAdId;
        this.rewardAdId = builder.rewardAdId;

        // Both a null and an empty list become the shared immutable empty list.
        if (Builder.getTestDeviceIds(builder) == null || Builder.getTestDeviceIds(builder).isEmpty()) {
            this.testDeviceIds = Collections.emptyList();
        } else {
            // Wraps the builder's list rather than copying it, so later changes to that list
            // remain visible here, while this field itself cannot be used to modify it.
            this.testDeviceIds = Collections.unmodifiableList(Builder.getTestDeviceIds(builder));
        }
    }

    public static AdSdk getInstance() {
        // Reads the volatile field once into a local so the null check and the return see the same
        // value.
        AdSdk current = instance;
        if (current != null) return current;
        // Thrown whenever instance has not been set, with the message "init first".
        throw new NullPointerException("init first");
    }

    public static class Builder {

        public final String      appId;
        public       String      sessionKey;
        public final Application application;
        public       Handler     handler;
        public       Executor    executor;
        public       boolean     debugMode;
        public       String      channel;
        public       String      userId;
        public       String      packageName;
        public       List<String> testDeviceIds;
        public       String      gameKey;
        public       String      phoneNumber;
        public       String      email;
        public       String      testTag;
        /**
         * Release ad unit ids; debug mode uses the test ids instead.
         */
        public       String      bannerAdId;
        public       String      interstitialAdId;
        public       String      rewardAdId;
        /**
         * Ads are on unless the caller clears this before constructing AdSdk.
         */
        public       boolean     adsEnabled = true;

        public Builder(Application application, String appId) {
            // A null application, a null appId or a whitespace-only appId such as "  " throws
            // NullPointerException.
            if (application == null || appId == null || appId.trim().length() == 0) {
                throw null;
            } else {
                this.application = application;
                this.appId = appId;
            }
        }

        public static Application getApplication(Builder builder) {
            return builder.application;
        }

        public static String getSessionKey(Builder builder) {
            return builder.sessionKey;
        }

        public static String getAppId(Builder builder) {
            return builder.appId;
        }

        public static Executor getExecutor(Builder builder) {
            return builder.executor;
        }

        public static boolean isAdsEnabled(Builder builder) {
            return builder.adsEnabled;
        }

        public static Handler getHandler(Builder builder) {
            return builder.handler;
        }

        public static boolean isDebugMode(Builder builder) {
            return builder.debugMode;
        }

        public static String getChannel(Builder builder) {
            return builder.channel;
        }

        public static String getPackageName(Builder builder) {
            return builder.packageName;
        }

        public static String getUserId(Builder builder) {
            return builder.userId;
        }

        public static String getGameKey(Builder builder) {
            return builder.gameKey;
        }

        public static List<String> getTestDeviceIds(Builder builder) {
            return builder.testDeviceIds;
        }
    }
}
