/*
 * Runs the whole login through ConfigManager.adInit and records two views of it: the
 * AccountListener callbacks in order, and the "account" events that the tracker emits. One server
 * is started for all tests. setUp clears every singleton and the stored account, so each init
 * creates the account anew. init waits, idling the main looper, until the account-changed callback
 * and the four account events have arrived.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.transsion.gamecore.bean.AccountInfo;
import com.transsion.unityapi.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.athena.DeviceUtils;
import app.auth.session.UserHelper;
import app.auth.store.AccountListener;
import app.auth.store.EventBus;
import app.registry.ServiceRegistry;
import app.tracking.EventTracker;
import device.AndroidKeyStoreProvider;
import game.ad.AdSdk;
import server.GameServer;

/** The login job: ConfigManager.adInit starts the core, which logs the player in at the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * Started once and kept for every test of the class.
     */
    static GameServer server;

    /**
     * Thread-safe lists, because the callbacks and tracker listeners can run off the test thread.
     */
    final List<String> steps = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();
    final AccountListener account = new AccountListener() {
        public void onAccountUpdate(AccountInfo a) { steps.add("update"); }
        public void onLogin(AccountInfo a) { steps.add("login"); }
        public void onAccountChanged(AccountInfo a, boolean login, int attempt) { steps.add("changed " + login + " " + attempt); }
        public void onReset() { steps.add("reset"); }
    };

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = GameServer.start();
        }
        AndroidKeyStoreProvider.install();
        AdSdk.instance = null;
        CoreSdk.instance = null;
        // the secure preferences open this test's application, where no account is stored yet
        ServiceRegistry.instance = null;
        EventTracker.instance = null;
        UserHelper.accountInfo = null;
        // the account listeners of earlier tests (their reporters and this one) go
        EventBus.registry.listenersByType.remove(AccountListener.class);
        EventBus.register(account);
    }

    void init(String baseUrl) throws InterruptedException {
        // Every request of this run goes to the given base URL.
        DeviceUtils.cachedBaseUrl = baseUrl;
        // the tracker the SDK will use, made first so that its listener sees the first events
        CoreSdk.instance = new CoreSdk(new CoreSdk.Builder(RuntimeEnvironment.getApplication(), "3360365"));
        EventTracker.getInstance().listeners.add(b -> {
            // Keeps only account events, each as "action result", such as "login success".
            if ("account".equals(b.params.json.optString("_element_type"))) {
                events.add(b.params.json.optString("_action_module") + " " + b.params.json.optString("_result_status"));
            }
        });
        // Cleared again, so that adInit builds its own SDK; the tracker made above stays.
        CoreSdk.instance = null;
        AdSdk.Builder builder = new AdSdk.Builder(RuntimeEnvironment.getApplication(), "3360365");
        builder.userId = "player1";
        builder.email = "p1@example.com";
        ConfigManager.INSTANCE.adInit("3360365", builder);
        // Up to 1000 rounds of 10 ms, idling the main looper each time, until the account-changed
        // callback arrives; then up to 2 s more for the four account events.
        for (int i = 0; i < 1000 && !steps.toString().contains("changed"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (int i = 0; i < 200 && events.size() < 4; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void initCreatesTheAccountAndLogsItIn() throws Exception {
        init(server.url);
        assertEquals(Arrays.asList("reset", "login", "update", "changed true 1"), steps);
        AccountInfo held = UserHelper.fetchAccountInfo(null);
        // The server's uid is all digits and its token 32 lower-case hex digits; the same uid is
        // stored as JSON in the secure preferences.
        assertTrue(held.uid, held.uid.matches("[0-9]+"));
        assertTrue(held.token, held.token.matches("[0-9a-f]{32}"));
        String stored = DeviceUtils.getSecurePreferences().getString("sp.key.user.info", null);
        assertEquals(held.uid, new Gson().fromJson(stored, AccountInfo.class).uid);
        assertEquals(Arrays.asList("create start", "create success", "login start", "login success"), events);
    }

    @Test
    public void aStoppedServerGivesLoginFail() throws Exception {
        // A server that was started and then stopped leaves a URL where nothing listens. The
        // account is still created, but login reports fail and no token is kept.
        GameServer stopped = GameServer.start();
        stopped.stop();
        init(stopped.url);
        assertEquals(Arrays.asList("reset", "login", "update", "changed false 1"), steps);
        assertNull(UserHelper.fetchAccountInfo(null).token);
        assertEquals(Arrays.asList("create start", "create success", "login start", "login fail"), events);
    }
}
