/*
 * Checks the analytics-only bridge: init must not create the ad SDK, and the tracker's event must
 * reach the local server's uploads with its arguments as props. The test starts its own server,
 * points the API base URL at it, and stops it once the event is found.
 */
package com.transsion.unityapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.net.config.ApiUtils;
import game.ad.AdSdk;
import server.GameServer;

/** 003's bridge as Unity calls it: init starts the analytics engine, tracker's event is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsLibTest {

    @Test
    public void initStartsTheEngineAloneAndTrackerUploadsTheEvent() throws Exception {
        GameServer server = GameServer.start();
        ApiUtils.defaultUrl = server.url;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsLib lib = new AnalyticsLib();

        lib.init();
        // AdSdk.instance stays null, so init did not set up the ad side.
        assertNull(AdSdk.instance);
        lib.tracker("level", "complete", "3");
        for (String line; (line = server.uploads.poll(10, TimeUnit.SECONDS)) != null; ) {
            // Only lines with the 3622 prefix and the complete event count; the five characters of
            // that prefix and its space are cut off before the JSON is parsed.
            if (line.startsWith("3622 ") && line.contains("\"event\":\"complete\"")) {
                JSONObject props = new JSONObject(line.substring(5)).getJSONObject("props");
                assertEquals(Arrays.asList("level", "3"), Arrays.asList(props.get("_type"), props.get("_value")));
                server.stop();
                return;
            }
        }
        fail("not uploaded");
    }
}
