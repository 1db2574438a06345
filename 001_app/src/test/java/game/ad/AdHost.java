package game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.transsion.gamead.bean.AdInfo;
import com.transsion.unityapi.PayAdDelegate;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.athena.DeviceUtils;
import app.auth.CoreSdk;
import app.net.client.RetrofitFactory;
import app.net.config.ApiUtils;
import device.AndroidKeyStoreProvider;
import okhttp3.OkHttpClient;
import server.GameServer;

/**
 * What the ad tests share: one server stand-in per sandbox, fresh SDK singletons per test, and
 * bounded waits that run the main looper meanwhile.
 */
public final class AdHost {

    /**
     * Started once and kept for the whole run: reset() reuses it rather than starting a server per
     * test.
     */
    public static GameServer server;

    /**
     * Installs the device's keystore, points the SDK at the server stand-in and, once the work an
     * earlier test started is done, drops the ad singletons it built. CoreSdk stays: late account
     * callbacks still need it.
     */
    public static void reset() throws Exception {
        if (server == null) {
            server = GameServer.start();
        }
        AndroidKeyStoreProvider.install();
        DeviceUtils.cachedBaseUrl = server.url;
        ApiUtils.defaultUrl = server.url;
        // Three quiet rounds with a pause between them. A finishing task can start more work, so
        // one idle check could pass in the gap between two steps.
        for (int quiet = 0; quiet < 3; quiet++) {
            waitFor(() -> idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR));
            Thread.sleep(20);
        }
        // Cleared only after the waits, so no work an earlier test started runs against the new
        // test's nulls.
        PayAdDelegate.instance = null;
        AdSdk.instance = null;
        AdManager.instance = null;
        UnityPlayer.messages.clear();
    }

    /**
     * Idle means no call is running on any OkHttpClient held by RetrofitFactory, and the pool has
     * no active task.
     */
    static boolean idle(ThreadPoolExecutor pool) {
        synchronized (RetrofitFactory.retrofitMap) {
            for (int i = 0; i < RetrofitFactory.retrofitMap.size(); i++) {
                // Every callFactory in the map must be an OkHttpClient, or this cast throws.
                if (((OkHttpClient) RetrofitFactory.retrofitMap.valueAt(i).callFactory()).dispatcher().runningCallsCount() > 0) {
                    return false;
                }
            }
        }
        return pool.getActiveCount() == 0;
    }

    /** A debug AdSdk and the CoreSdk, without the rest of the bridge's init. */
    public static void sdk(Application application) {
        AdSdk.Builder builder = new AdSdk.Builder(application, "3360365");
        builder.debugMode = true;
        AdSdk.instance = new AdSdk(builder);
        CoreSdk.init(new CoreSdk.Builder(application, "3360365"));
    }

    /** Empties the SDK's shared float-ad list, so it pages the server stand-in from the start. */
    public static void freshAdList() throws InterruptedException {
        PagedAdList<AdInfo> list = DeviceUtils.getAdInfoProvider();
        waitFor(() -> !list.loading);
        list.buffer.clear();
        list.recycled.clear();
        list.pendingRequests.clear();
        // Both counters go back to 0 together, as for a list that never paged.
        list.offset = list.recycleIndex = 0;
        list.hasMore = true;
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds, each sleeping 10 ms, give the 10 s bound, plus the time spent idling and
        // checking.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Runs the main looper until the ad manager exists and the SDK executor (AsyncTask's pool) is
     * idle, so the init callbacks of earlier calls have been posted, and then runs them.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> AdManager.instance != null && pool.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until PayAdObject has received exactly these calls, e.g. "onAdLoaded(2)". */
    public static void waitForMessages(String... calls) throws InterruptedException {
        // Waits only for the count. assertMessages then fails on any extra, missing or reordered
        // message.
        waitFor(() -> UnityPlayer.messages.size() >= calls.length);
        assertMessages(calls);
    }

    public static void assertMessages(String... calls) {
        List<String> expected = new ArrayList<>();
        for (String call : calls) {
            expected.add("UnitySendMessage PayAdObject." + call);
        }
        assertEquals(expected, UnityPlayer.messages);
    }

    private AdHost() {
    }
}
