/*
 * Holds SDK settings in one shared instance, each backed by the private "demo_game_pay"
 * preferences file opened from CoreUtil's context. Getters read lazily: a null field triggers a
 * preference read and caches the result. Setters update the field and the file together, so after
 * a restart the first getter returns the last stored value. adInit builds the single AdSdk
 * instance and initializes CoreSdk from the same builder values.
 */
package com.transsion.unityapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.transsion.core.CoreUtil;
import app.athena.DeviceUtils;
import app.auth.CoreSdk;
import game.ad.AdSdk;
import game.ad.SdkInitTask;

public final class ConfigManager {
    public static final ConfigManager INSTANCE = new ConfigManager();
    public static final String DEFAULT_APP_KEY = "3360365";

    public static SharedPreferences getPreferences() {
        return CoreUtil.getContext().getSharedPreferences("demo_game_pay", Context.MODE_PRIVATE);
    }

    public static void putString(String k, String v) {
        // apply writes to disk asynchronously, but each setter has already set its field, so later
        // getters see the new value without waiting.
        getPreferences().edit().putString(k, v).apply();
    }

    public static String getString(String k) {
        return getPreferences().getString(k, null);
    }

    public static boolean getBoolean(String k, boolean dft) {
        return getPreferences().getBoolean(k, dft);
    }

    public static void putBoolean(String k, boolean v) {
        getPreferences().edit().putBoolean(k, v).apply();
    }

    public String appKey;

    public String initKey;

    public String getTestDeviceId() {
        if (testDeviceId == null) {
            testDeviceId = getString("key.test.device.id");
        }
        return testDeviceId;
    }

    public void setTestDeviceId(String testDeviceId) {
        this.testDeviceId = testDeviceId;
        putString("key.test.device.id", testDeviceId);
    }

    public String testDeviceId;

    public boolean getTestMode(boolean defaultValue) {
        // defaultValue matters only on the first read when no entry is stored; once the value is
        // cached, later calls ignore their argument.
        if (testMode == null) {
            testMode = getBoolean("test_mode_enable", defaultValue);
        }
        return testMode;
    }

    public void setTestMode(boolean enable) {
        testMode = enable;
        putBoolean("test_mode_enable", testMode);
    }

    public Boolean testMode;

    public String getTestMccMnc() {
        if (testMccMnc == null) {
            testMccMnc = getString("test_mcc_mnc");
        }
        return testMccMnc;
    }

    public void setTestMccMnc(String testMccMnc) {
        this.testMccMnc = testMccMnc;
        putString("test_mcc_mnc", testMccMnc);
    }

    public String testMccMnc;

    public String getSubId() {
        // A missing entry leaves subId null, so each call rereads preferences until a value is
        // set; the other lazy getters behave the same way.
        if (subId == null) {
            subId = ConfigManager.getString("sub_id");
        }
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
        putString("sub_id", subId);
    }

    public String subId;

    public String getAppKey() {
        if (appKey == null) {
            appKey = getString("app_key");
        }
        return appKey;
    }

    public String getInitKey() {
        return initKey;
    }

    public void adInit(String key, AdSdk.Builder builder) {
        // only the first key is kept
        if (initKey == null) {
            initKey = key;
        }
        if (AdSdk.instance == null) {
            if (builder == null) {
                // A non-null builder is required only while no AdSdk exists; throw null raises a
                // NullPointerException.
                throw null;
            }
            // The SDK is built before the lock is taken, so if another thread installs its
            // instance first, this object is dropped without being initialized.
            AdSdk sdk = new AdSdk(builder);
            synchronized (AdSdk.class) {
                // avoid multi thread
                if (AdSdk.instance == null) {
                    AdSdk.instance = sdk;
                    CoreSdk.Builder authBuilder = new CoreSdk.Builder(sdk.application, sdk.appId);
                    if (sdk.handler != null) {
                        // If a handler is given it must run on the main looper; a null handler is
                        // accepted and passed to CoreSdk as it is.
                        if (sdk.handler.getLooper() != Looper.getMainLooper()) {
                            throw new IllegalArgumentException("handler looper not main looper");
                        }
                    }
                    authBuilder.handler = sdk.handler;
                    authBuilder.executor = sdk.executor;
                    authBuilder.gameKey = sdk.gameKey;
                    authBuilder.testMode = sdk.debugMode;
                    // CoreSdk.init runs before DeviceUtils.initAdSdk, and SdkInitTask is then
                    // queued on sdk.executor instead of running on the calling thread.
                    CoreSdk.init(authBuilder);
                    DeviceUtils.initAdSdk();
                    sdk.executor.execute(new SdkInitTask());
                }
            }
        }
    }



    public void setAppKey(String appKey){
        this.appKey = appKey;
        putString("app_key",appKey);
    }




}
