/*
 * Keeps test and subscription settings in the private SharedPreferences file demo_game_pay. Each
 * getter caches the stored value in a public field on first read, and each setter updates both the
 * field and the file. It also hands an ad initializer builder to AdInitializer. Preferences are
 * reached through CoreUtil.getContext(), so that context must be available before any accessor
 * runs.
 */
package com.transsion.unityapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.CoreUtil;
import com.transsion.gamead.AdInitializer;

/**
 * 配置管理类实现
 */
public final class ConfigManager {

    /**
     * Shared instance whose fields hold the cached values; the static helpers below touch only the
     * preferences file.
     */
    public static final ConfigManager INSTANCE = new ConfigManager();

    public static final String DEFAULT_APP_KEY = "YOUR_APP_KEY";

    public static SharedPreferences getPreferences() {
        return CoreUtil.getContext().getSharedPreferences(
                "demo_game_pay",
                Context.MODE_PRIVATE
        );
    }

    /**
     * apply() writes in the background; per SharedPreferences.Editor, a null value removes the
     * key.
     */
    public static void putString(String key, String value) {
        getPreferences().edit()
                .putString(key, value)
                .apply();
    }

    public static String getString(String key) {
        return getPreferences().getString(key, null);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit()
                .putBoolean(key, value)
                .apply();
    }

    public String testDeviceId;

    /**
     * A missing key yields null, which leaves the cache empty, so the next call reads the file
     * again.
     */
    public String getTestDeviceId() {
        if (testDeviceId == null) {
            testDeviceId = getString("key.test.device.id");
        }
        return testDeviceId;
    }

    public void setTestDeviceId(String deviceId) {
        testDeviceId = deviceId;
        putString("key.test.device.id", deviceId);
    }

    public Boolean testMode;

    /**
     * defaultValue matters only while testMode is still null; after the first call the cached
     * value is returned and later defaults are ignored.
     */
    public boolean getTestMode(boolean defaultValue) {
        if (testMode == null) {
            testMode = getBoolean("test_mode_enable", defaultValue);
        }
        return testMode;
    }

    public void setTestMode(boolean enable) {
        testMode = enable;
        putBoolean("test_mode_enable", enable);
    }

    public String testMccMnc;

    public String getTestMccMnc() {
        if (testMccMnc == null) {
            testMccMnc = getString("test_mcc_mnc");
        }
        return testMccMnc;
    }

    public void setTestMccMnc(String mccMnc) {
        testMccMnc = mccMnc;
        putString("test_mcc_mnc", mccMnc);
    }

    public String subId;

    public String getSubId() {
        if (subId == null) {
            subId = getString("sub_id");
        }
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
        putString("sub_id", subId);
    }

    /**
     * 广告库初始化
     */
    public void adInit(AdInitializer.Builder builder) {
        AdInitializer.init(builder);
    }

}
