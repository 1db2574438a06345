/*
 * Covers JSON serialization of GlobalConfig and ConfigSet and how each handles missing or mistyped
 * keys. It then checks SampleRule's start-time test and its sampling by user ratio and by an
 * inclusive hash range over DeviceUtils.gaid.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.model.ConfigSet;
import app.config.model.GlobalConfig;
import app.config.model.SampleRule;
import app.network.util.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    /**
     * gaid is static, so the value set in the sampling test is cleared after each test.
     */
    @After
    public void resetTag() {
        DeviceUtils.gaid = null;
    }

    @Test
    public void globalConfigRoundTripsAndFallsBackWhereKeysAreMissing() throws Exception {
        GlobalConfig config = new GlobalConfig();
        config.refreshInterval = 5;
        config.url = "http://u";
        config.tidUrls = new JSONObject().put("7", "http://t");
        config.ddValue = "x";
        config.parsePaths(new JSONArray().put("http://a").put("http://b"));
        config.delays = new Pair<>(1, 2);
        config.timezone = "UTC";
        config.geoLimit = 3;
        JSONObject json = config.toJson();

        GlobalConfig copy = GlobalConfig.fromJson(json);
        // Comparing the serialized text of the copy with that of the original checks that every
        // field written survives parsing.
        assertEquals(json.toString(), copy.toJson().toString());
        assertEquals("http://b", new String(copy.pathBytes.get(1)));

        // Strips every optional key; the keys left, npt among them, are required by fromJson.
        for (String optional : new String[]{"url", "tidUrls", "ddv", "p", "delays", "tz", "geo"}) {
            json.remove(optional);
        }
        // With the optional keys gone, url falls back to "", ddValue to null and delays to (3, 6);
        // a geo of 12 comes back as 6.
        copy = GlobalConfig.fromJson(json.put("geo", 12));
        assertEquals("", copy.url);
        assertNull(copy.ddValue);
        assertEquals(new Pair<>(3, 6), copy.delays);
        assertEquals(6, copy.geoLimit);
        // A delays value of the wrong type makes the whole parse return null instead of falling
        // back to the default.
        assertNull(GlobalConfig.fromJson(new JSONObject(json.toString()).put("delays", "5")));
        json.remove("npt");
        assertNull(GlobalConfig.fromJson(json));
    }

    @Test
    public void configSetRoundTripsAndNeedsNptRtAndVer() throws Exception {
        ConfigSet set = new ConfigSet();
        set.npt = 1;
        set.rt = 2;
        set.ver = 3;
        set.dim = 4;
        set.opcode = "op";
        String json = set.toJson();
        assertEquals(json, ConfigSet.fromJson(json).toJson());

        // Only npt, rt and ver are required: dim defaults to 0 and opcode to null. A missing rt
        // gives null, and an empty string gives null instead of throwing.
        ConfigSet bare = ConfigSet.fromJson("{\"npt\":1,\"rt\":2,\"ver\":3}");
        assertEquals(0, bare.dim);
        assertNull(bare.opcode);
        assertNull(ConfigSet.fromJson("{\"npt\":1,\"ver\":3}"));
        assertNull(ConfigSet.fromJson(""));
    }

    @Test
    public void ruleIsReadyFromStartPlusDelayAndSamplesTheHashRangeInclusively() {
        SampleRule rule = new SampleRule();
        // Readiness begins at startTime plus delay, inclusive: 1000 + 500 makes 1499 not ready and
        // 1500 ready.
        assertTrue(rule.isReadyAt(0));
        rule.config.startTime = 1000;
        rule.delay = 500;
        assertFalse(rule.isReadyAt(1499));
        assertTrue(rule.isReadyAt(1500));

        // With default settings the rule samples even while gaid is null.
        assertTrue(rule.isSampled());
        DeviceUtils.gaid = "device"; // hash 62
        // A range of 62..62 still includes the hash, so both bounds are inclusive. A negative
        // userRatio, a minimum above the hash or a maximum below it each exclude the device.
        rule.config.gaidMin = 62;
        rule.config.gaidMax = 62;
        assertTrue(rule.isSampled());
        rule.config.userRatio = -1;
        assertFalse(rule.isSampled());
        rule.config.userRatio = 100;
        rule.config.gaidMin = 63;
        assertFalse(rule.isSampled());
        rule.config.gaidMin = 0;
        rule.config.gaidMax = 61;
        assertFalse(rule.isSampled());
    }
}
