/*
 * Runs the analytics engine's jobs through their entry points: SDK event upload, config polling,
 * crash tracking, broadcast tracking and a failed store. Each test starts the engine fresh against
 * an HTTP server on a free local port. The server's single handler answers the global and app
 * config paths with fixed JSON built from the request. Every other path it takes as an upload and
 * queues each body line, prefixed with the X-Tid header, for awaitUpload. resetEngine runs before
 * and after each test, so no executor, looper or singleton carries over.
 */
package app.athena;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.transsion.game.analytics.GameAnalytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import analytics.event.EventBuilder;
import analytics.event.EventIdRegistry;
import app.auth.CoreSdk;
import app.config.model.ConfigSet;
import app.config.model.GlobalConfig;
import app.config.model.SampleRule;
import app.net.config.ApiUtils;

/** The engine's jobs, each through the code that starts it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEngineTest {

    /**
     * Upload lines as "X-Tid line", filled on the server's threads and read by awaitUpload.
     */
    final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
    /**
     * The JVM's own handler, put back after each test because the crash test replaces it.
     */
    final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    volatile String delays;
    HttpServer server;
    String base;
    Application application;

    @Before
    public void startServer() throws Exception {
        resetEngine();
        application = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One handler for every path. It answers code 0; the config paths add a data object, and
        // the upload path adds none.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String data = "";
            try {
                if (path.equals("/config/global")) {
                    data = ",\"data\":{\"cv\":2,\"threshold\":9000,\"once\":0,\"networks\":{\"url\":\"" + base
                            + "\",\"tids\":{}},\"ver\":7,\"delays\":\"" + delays + "\",\"tz\":\"UTC\",\"geo\":20}";
                } else if (path.equals("/config/app")) {
                    // The app config echoes the requested sname as the tid of its one rule and as
                    // the key of its table entry.
                    String sname = new JSONObject(body).getString("sname");
                    data = ",\"data\":{\"ver\":5,\"data\":[{\"cfg\":{\"cv\":2,\"ur\":100,\"s\":5},\"tids\":[" + sname
                            + "]}],\"table\":{\"" + sname + "\":\"events\"}}";
                } else {
                    for (String line : body.split("\n")) {
                        uploads.add(ex.getRequestHeaders().getFirst("X-Tid") + " " + line);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] out = ("{\"code\":0" + data + "}").getBytes(UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // Points the engine's default URL at this server before any init runs.
        ApiUtils.defaultUrl = base;
        setDelays("0,0");
    }

    /** The delays (s) before an upload, as the engine starts with them and as the server answers. */
    void setDelays(String value) {
        delays = value;
        String[] d = value.split(",");
        // Sets the delays the engine already holds; the value the server sends only arrives with a
        // later config poll.
        ApiUtils.getInstance().configManager.configHolder.globalConfig.delays =
                new Pair<>(Integer.valueOf(d[0]), Integer.valueOf(d[1]));
    }

    @After
    public void stopServer() {
        server.stop(0);
        resetEngine();
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /** Stops what an earlier start left running and forgets it, so that init starts anew. */
    static void resetEngine() {
        // Stops the upload executor and quits the request thread's looper left by an earlier init,
        // so no background work outlives the test.
        if (EventTracker.trackManager != null) {
            EventTracker.trackManager.uploadExecutor.shutdownNow();
            EventTracker.requestManager.executor.handler.getLooper().quit();
        }
        EventTracker.state = 0;
        EventTracker.trackManager = null;
        EventTracker.requestManager = null;
        EventTracker.instance = null;
        EventTracker.trackers.clear();
        EventIdRegistry.registeredIds.clear();
        ApiUtils.instance = null;
        // Puts back the default report interval, because the config poll test sees it change to
        // 120000.
        ApiUtils.reportInterval = 60000L;
        CoreSdk.instance = null;
        app.tracking.EventTracker.instance = null;
    }

    /** The first uploaded event line holding part, as "X-Tid line". */
    String awaitUpload(String part) throws InterruptedException {
        // One 10 s deadline for the whole search; each poll waits only for the time left, and a
        // null from poll ends the loop.
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = uploads.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.contains(part)) {
                return line;
            }
        }
        throw new AssertionError("no upload with " + part);
    }

    File eventDir() {
        return new File(application.getFilesDir(), ApiUtils.eventFileDir);
    }

    @Test
    public void sdkEventIsStoredThenUploadedAndItsFileDeleted() throws Exception {
                // The SDK event has its params prefixed with "_" and carries the app key passed to
                // init.
                CoreSdk.init(new CoreSdk.Builder(application, "key"));
        app.tracking.EventTracker.EventBuilder event = new app.tracking.EventTracker.EventBuilder("game_sdk_trigger");
        event.params.putString("element_type", "banner", 0).putString("result_status", "1", 0);
        event.withAppKey().send();

        String upload = awaitUpload("game_sdk_trigger");
        // Upload lines begin with the tid and a space; substring(5) skips "3622 ".
        assertTrue(upload, upload.startsWith("3622 "));
        JSONObject line = new JSONObject(upload.substring(5));
        JSONObject props = line.getJSONObject("props");
        assertEquals("banner", props.getString("_element_type"));
        assertEquals("key", props.getString("_app_key"));
        // Waits up to 100 × 20 ms for the sent file to be deleted.
        for (int i = 0; i < 100 && eventDir().list().length > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, eventDir().list().length);
    }

    @Test
    public void configPollUpdatesGlobalConfigAndConfigSetAndSavesThem() throws Exception {
        GameAnalytics.init(new GameAnalytics.Builder(application));
        // Waits up to 250 × 20 ms = 5 s until the poll's requests are done.
        for (int i = 0; i < 250 && EventTracker.requestManager.pendingCount.get() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, EventTracker.requestManager.pendingCount.get());
        GlobalConfig global = EventTracker.requestManager.registry.globalConfig;
        // The server's cv 2 is kept as 2 hours, threshold 9000 as a 9000 ms timeout, and geo 20 as
        // 6.
        assertEquals(2 * 3600000L, global.refreshInterval);
        assertEquals(9000L, global.timeoutMs);
        assertEquals(base, global.url);
        assertEquals(6, global.geoLimit);
        assertTrue(global.nextPollTime > System.currentTimeMillis());
        ConfigSet set = EventTracker.requestManager.registry.findConfigSet(GameAnalytics.APP_ID);
        assertEquals(5, set.ver);
        // The app config of ver 5 is stored under the app id with a next poll time in the future.
        assertTrue(set.npt > System.currentTimeMillis());
        SampleRule rule = set.findRuleById(GameAnalytics.APP_ID);
        assertEquals("events", rule.key);
        // Inside the rule, cv 2 becomes 2 minutes (120000 ms) and s 5 becomes 5 minutes (300000
        // ms); the report interval follows the rule's interval.
        assertEquals(120000L, rule.config.interval);
        assertEquals(300000L, rule.config.s);
        assertEquals(120000L, ApiUtils.reportInterval);
        // The app config and its header are also saved in the appid_config table.
        try (Cursor c = EventTracker.store.db.openHelper.getReadableDatabase().rawQuery(
                "SELECT config, header FROM appid_config WHERE appid = ?", new String[]{"3622"})) {
            assertTrue(c.moveToFirst());
            assertEquals(5, ConfigSet.fromJson(c.getString(0)).ver);
            assertNotNull(c.getString(1));
        }
    }

    @Test
    public void crashIsTrackedBeforeThePreviousHandlerRuns() throws Exception {
        // With delays of 5 and 6 s the upload waits, so the crash events are still in files when
        // the handler reads them.
        setDelays("5,6");
        CompletableFuture<String> stored = new CompletableFuture<>();
        Throwable boom = new IllegalStateException("boom");
        // Installed before init, so the engine's handler runs after tracking the crash and then
        // passes the throwable on to this one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            StringBuilder events = new StringBuilder();
            for (File f : eventDir().listFiles()) {
                events.append(app.network.base.RequestHelper.readFile(f));
            }
            // Completes only when the engine hands over the same throwable; anything else shows up
            // as "other ..." in the failed assertion.
            stored.complete(e == boom ? events.toString() : "other " + e);
        });
        GameAnalytics.init(new GameAnalytics.Builder(application));
        Thread thread = new Thread(() -> {
            throw (IllegalStateException) boom;
        });
        thread.start();
        thread.join(5000);

        String events = stored.get(1, TimeUnit.SECONDS);
        assertTrue(events, events.contains("\"event\":\"athena_crash_simple\""));
        assertTrue(events, events.contains("\"event\":\"athena_crash_full\""));
        assertTrue(events, events.contains("\"_message\":\"boom\""));
    }

    @Test
    public void trackEventBroadcastIsTrackedUnderItsTid() throws Exception {
        GameAnalytics.init(new GameAnalytics.Builder(application));
        application.sendBroadcast(new Intent("com.transsion.athena.track_event")
                .putExtra("tid", 3622001L)
                .putExtra("eventName", "level_up")
                .putExtra("trackData", new EventBuilder().putInt("level", 7, 0))
                .putExtra("sessionId", "s1"));
        // Runs the main looper so the broadcast receiver is delivered.
        shadowOf(Looper.getMainLooper()).idle();

        String upload = awaitUpload("level_up");
        assertTrue(upload, upload.startsWith("3622001 "));
        // substring(8) skips "3622001 "; the sessionId extra is uploaded as the scode prop.
        JSONObject line = new JSONObject(upload.substring(8));
        assertEquals(7, line.getJSONObject("props").getInt("_level"));
        assertEquals("s1", line.getJSONObject("props").getString("scode"));
        // The tracker for tid 3622001 is the same object as the SDK instance for 3622.
        assertSame(EventTracker.getTracker(3622001L), AnalyticsSdk.getInstance(3622));
    }

    @Test
    public void eventThatCannotBeStoredIsDroppedWithoutTrackingItsFailure() throws Exception {
        GameAnalytics.init(new GameAnalytics.Builder(application));
        // A plain file where the event directory should be, so writing the event fails; tracker()
        // must not throw and must not replace that file.
        assertTrue(eventDir().createNewFile());
        GameAnalytics.tracker("type", "lost", "value");
        assertTrue(eventDir().isFile());
    }
}
