package com.transsion.gamead;

import android.app.Application;

import java.util.List;

import app.athena.DeviceUtils;
import app.auth.CoreSdk;
import game.ad.AdSdk;
import game.ad.SdkInitTask;

/**
 * Starts the SDK from the public API. No app key is given, so the game is known by its package
 * name.
 */
public class AdInitializer {

    /**
     * Only the first call does anything: it publishes AdSdk, starts the core (and the login),
     * adds the ad version to headers and events, and runs SdkInitTask.
     */
    public static void init(Builder builder) {
        // Locking on AdSdk.class makes the check and the publishing of AdSdk.instance one step, so
        // concurrent calls build a single SDK.
        synchronized (AdSdk.class) {
            if (AdSdk.instance != null) {
                return;
            }
            AdSdk.Builder sdkBuilder = new AdSdk.Builder(builder.application, builder.application.getPackageName());
            sdkBuilder.adsEnabled = builder.totalSwitch;
            sdkBuilder.testDeviceIds = builder.testDeviceIds;
            sdkBuilder.debugMode = builder.debuggable;
            // Published before the core starts, so CoreSdk.init and SdkInitTask can already find
            // AdSdk.instance.
            AdSdk sdk = AdSdk.instance = new AdSdk(sdkBuilder);
            CoreSdk.Builder coreBuilder = new CoreSdk.Builder(sdk.application, sdk.appId);
            // The core shares the ad SDK's handler and executor, and its test mode follows
            // debugMode.
            coreBuilder.handler = sdk.handler;
            coreBuilder.executor = sdk.executor;
            coreBuilder.testMode = sdk.debugMode;
            CoreSdk.init(coreBuilder);
            DeviceUtils.initAdSdk();
            // Only queued here, so SdkInitTask may still be running after init returns.
            sdk.executor.execute(new SdkInitTask());
        }
    }

    public static class Builder {
        public final Application application;
        /**
         * Ads are on unless setTotalSwitch(false) is called before init. Changes made after init
         * are not read.
         */
        public boolean totalSwitch = true;
        public List<String> testDeviceIds;
        public boolean debuggable;

        public Builder(Application application) {
            // Must not be null: init reads its package name.
            this.application = application;
        }

        /**
         * Ads on or off.
         */
        public Builder setTotalSwitch(boolean totalSwitch) {
            this.totalSwitch = totalSwitch;
            return this;
        }

        /**
         * Returns void, so unlike setTotalSwitch it cannot be chained.
         */
        public void setTestDeviceIds(List<String> testDeviceIds) {
            this.testDeviceIds = testDeviceIds;
        }

        /**
         * Debug mode uses the test ad unit ids.
         */
        public void setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
        }
    }
}
