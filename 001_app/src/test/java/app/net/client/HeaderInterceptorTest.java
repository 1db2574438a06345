/*
 * Checks three things. Clients built by RetrofitFactory should send the headers of
 * HeaderInterceptor, tested against a local HttpServer that records each request. A missing cached
 * host should be chosen from the CoreSdk channel. StatsReporter.reportDigest should write one
 * update to the statistics content provider. The SDK, interceptor, tracker and registry are static
 * singletons, so they are cleared around each test to keep one test's state out of the next.
 */
package app.net.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;

import app.athena.DeviceUtils;
import app.auth.CoreSdk;
import app.registry.ServiceRegistry;
import app.tracking.EventTracker;
import game.ad.response.AdListApi;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class HeaderInterceptorTest {

    private Application app;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // CoreSdk and the interceptor are cleared so init builds new ones bound to this test's
        // application.
        CoreSdk.instance = null;
        CoreSdk.init(new CoreSdk.Builder(app, "appKey"));
        HeaderInterceptor.instance = null;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // The cached URL holds the port of this test's server, so it is cleared after each test
        // along with the other singletons.
        DeviceUtils.cachedBaseUrl = null;
        CoreSdk.instance = null;
        ServiceRegistry.instance = null;
        EventTracker.instance = null;
    }

    @Test
    public void everyRequestThroughTheFactoryCarriesTheHeaders() throws Exception {
        Map<String, String> seen = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port. Header names are lower-cased before storing, so
        // the lookups below do not depend on how the server cases them.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("uri", exchange.getRequestURI().toString());
            exchange.getRequestHeaders().forEach((k, v) -> seen.put(k.toLowerCase(), v.get(0)));
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base URL must be set before the client is created. initAdSdk runs before the
        // request, and the test expects the X-AdVer header on it.
        DeviceUtils.cachedBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        DeviceUtils.initAdSdk();

        assertEquals(200, RetrofitFactory.create(AdListApi.class).fetchFloatAds("appKey", 0, 10).execute().code());
        // The service path and query of fetchFloatAds are appended to the cached base URL.
        assertEquals("/game-sdk/api/ad/list?appkey=appKey&offset=0&size=10", seen.get("uri"));
        assertEquals(app.getPackageName(), seen.get("x-packagename"));
        assertEquals("2.0.3.12", seen.get("x-adver"));
    }

    @Test
    public void withoutCachedHostTheChannelPicksIt() {
        DeviceUtils.cachedBaseUrl = null;
        CoreSdk.getInstance().channel = "test";
        RetrofitFactory.create(AdListApi.class);
        // With nothing cached, create picks the host from the channel and stores it in
        // cachedBaseUrl.
        assertEquals("https://spay-api.payhost.example", DeviceUtils.cachedBaseUrl);
    }

    @Test
    public void digestIsReportedToTheStatisticsProvider() {
        byte[] digest = {1, 2, 3};
        // The report is expected as a single update carrying the package name and the raw digest
        // bytes.
        StatsReporter.reportDigest(app, digest);
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(app.getContentResolver()).getUpdateStatements();
        assertEquals(1, updates.size());
        assertEquals("content://com.statistics.tg.GameInfoProvider", updates.get(0).getUri().toString());
        ContentValues values = updates.get(0).getContentValues();
        assertEquals(app.getPackageName(), values.getAsString("packageName"));
        assertArrayEquals(digest, values.getAsByteArray("digest"));
    }
}
