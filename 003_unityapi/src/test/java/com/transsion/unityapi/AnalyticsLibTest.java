package com.transsion.unityapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.net.config.ApiUtils;
import game.ad.AdSdk;

/** 003's bridge as Unity calls it: init starts the analytics engine, tracker's event is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsLibTest {

    @Test
    public void initStartsTheEngineAloneAndTrackerUploadsTheEvent() throws Exception {
        BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String data = "";
            if (path.equals("/config/global")) {
                data = ",\"data\":{\"networks\":{\"url\":\"" + base + "\",\"tids\":{}},\"ver\":1,\"delays\":\"0,0\"}";
            } else if (path.equals("/config/app")) {
                data = ",\"data\":{\"ver\":1,\"data\":[{\"cfg\":{\"cv\":1,\"ur\":100,\"s\":1},\"tids\":[3622]}],"
                        + "\"table\":{\"3622\":\"events\"}}";
            } else {
                for (String line : body.split("\n")) {
                    uploads.add(ex.getRequestHeaders().getFirst("X-Tid") + " " + line);
                }
            }
            byte[] out = ("{\"code\":0" + data + "}").getBytes(UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        ApiUtils.defaultUrl = base;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsLib lib = new AnalyticsLib();

        lib.init();
        assertNull(AdSdk.instance);
        lib.tracker("level", "complete", "3");
        for (String line; (line = uploads.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith("3622 ") && line.contains("\"event\":\"complete\"")) {
                JSONObject props = new JSONObject(line.substring(5)).getJSONObject("props");
                assertEquals(Arrays.asList("level", "3"), Arrays.asList(props.get("_type"), props.get("_value")));
                http.stop(0);
                return;
            }
        }
        fail("not uploaded");
    }
}
