/*
 * Calls each entry point of the AndroidLib bridge as the game would, and checks the messages sent
 * back to PayAdObject, the SDK state init sets and the events the local GameServer records. The
 * setup starts that server once per class, installs the keystore provider and waits until
 * AsyncTask's pool has looked idle three times. It then clears the SDK and delegate singletons,
 * the AdHelper event hooks and the recorded messages, so each test starts with no ads loaded.
 * Every wait runs the main looper between checks, so posted callbacks get delivered.
 */
package com.transsion.unityapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.transsion.gamead.AdHelper;
import com.transsion.gamead.R;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.athena.DeviceUtils;
import app.auth.CoreSdk;
import app.auth.store.EventBus;
import app.net.client.HeaderInterceptor;
import app.net.config.ApiUtils;
import device.AndroidKeyStoreProvider;
import game.ad.AdManager;
import game.ad.AdSdk;
import game.ad.response.FloatAdEvents;
import server.GameServer;

/** Each call of 002's bridge, over the SDK's public API, as Unity makes it; then the adapter rules. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLibTest {

    static GameServer server;

    Activity activity;
    AndroidLib lib = new AndroidLib();

    @Before
    public void setUp() throws Exception {
        // The server is static and started only for the first test; the base URLs are pointed at
        // it in the same step and keep that value afterwards.
        if (server == null) {
            server = GameServer.start();
            DeviceUtils.cachedBaseUrl = server.url;
            ApiUtils.defaultUrl = server.url;
        }
        AndroidKeyStoreProvider.install();
        // what an earlier test started is done before its singletons go
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Three idle checks 20 ms apart, so a task that starts just after the pool first looked
        // idle is waited for as well.
        for (int quiet = 0; quiet < 3; quiet++) {
            waitFor(() -> pool.getActiveCount() == 0);
            Thread.sleep(20);
        }
        PayAdDelegate.instance = null;
        AdSdk.instance = null;
        AdManager.instance = null;
        // Nulls the load, show and banner hooks of the interstitial, float and banner events, and
        // the load hook of the reward events, so no callback an earlier test set fires into this
        // one.
        AdHelper.Events[] events = {AdHelper.interstitialEvents, AdHelper.floatEvents, AdHelper.bannerEvents};
        for (AdHelper.Events e : events) {
            e.load = null;
            e.show = null;
            e.banner = null;
        }
        AdHelper.rewardEvents.load = null;
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge is given the activity through UnityPlayer.currentActivity, so this must be
        // set before any call.
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Polls up to 1000 times, running the main looper each time and sleeping 10 ms between polls,
     * so it fails after about 10 s.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits until PayAdObject has received exactly these calls, e.g. "onAdLoaded(2)". */
    static void waitForMessages(String... calls) throws InterruptedException {
        // Waits only until at least as many messages as expected have arrived, then compares the
        // whole list in order, so an extra or misordered message fails the test.
        waitFor(() -> UnityPlayer.messages.size() >= calls.length);
        List<String> expected = new ArrayList<>();
        for (String call : calls) {
            expected.add("UnitySendMessage PayAdObject." + call);
        }
        assertEquals(expected, UnityPlayer.messages);
    }

    @Test
    public void initStartsTheSdkForThePackageAndTrackerUploadsTheEvent() throws Exception {
        // Removes the X-AdVer header and the FloatAdEvents listeners first, so the checks below
        // pass only if this init sets them again.
        HeaderInterceptor.getInstance().headers.remove("X-AdVer");
        EventBus.registry.listenersByType.remove(FloatAdEvents.class);
        lib.init("dev-1");
        AdSdk sdk = AdSdk.getInstance();
        assertEquals("com.transsion.unityapi", sdk.appId);
        assertEquals(Collections.singletonList("dev-1"), sdk.testDeviceIds);
        assertTrue(sdk.debugMode && sdk.adsEnabled);
        assertEquals("com.transsion.unityapi", CoreSdk.getInstance().appId);
        assertEquals("2.0.3.12", HeaderInterceptor.getInstance().headers.get("X-AdVer"));
        waitFor(() -> EventBus.registry.listenersByType.get(FloatAdEvents.class) != null); // SdkInitTask ran

        lib.tracker("level", "complete", "3");
        // Reads uploaded lines, each wait bounded at 10 s, until one carries the complete event; a
        // line holds a prefix, a space and the JSON body, so parsing starts after the first space.
        for (String line; (line = server.uploads.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.contains("\"event\":\"complete\"")) {
                JSONObject props = new JSONObject(line.substring(line.indexOf(' ') + 1)).getJSONObject("props");
                // The tracker's first and third arguments become the _type and _value props.
                assertEquals(Arrays.asList("level", "3"), Arrays.asList(props.get("_type"), props.get("_value")));
                return;
            }
        }
        fail("not uploaded");
    }

    @Test
    public void loadAdThenShowInterstitialAndRewardReportEachEvent() throws Exception {
        lib.init("dev-1");
        // Ad type 2 is the interstitial and 3 the rewarded ad, as the messages of the later show
        // calls confirm.
        lib.loadAd(2);
        lib.loadAd(3);
        // The two loads may finish in either order, so containsAll is used here rather than an
        // ordered comparison.
        waitFor(() -> UnityPlayer.messages.size() == 2);
        assertTrue(UnityPlayer.messages.containsAll(Arrays.asList(
                "UnitySendMessage PayAdObject.onAdLoaded(2)", "UnitySendMessage PayAdObject.onAdLoaded(3)")));
        UnityPlayer.messages.clear();
        lib.showInterstitial();
        waitForMessages("onShow(2)", "onAdImpression(2)", "onClose(2)", "onAdLoaded(2)");
        lib.showReward();
        // The list is cumulative; the rewarded show adds onShow, a reward of 10 coins and a
        // reload, with no onAdImpression or onClose for type 3.
        waitForMessages("onShow(2)", "onAdImpression(2)", "onClose(2)", "onAdLoaded(2)",
                "onShow(3)", "onUserEarnedReward(3|10|coins)", "onAdLoaded(3)");
    }

    @Test
    public void aShowBeforeAnyLoadStillReportsItsEventsAndLaterLoads() throws Exception {
        lib.init("dev-1");
        lib.showInterstitial();
        waitForMessages("onShow(2)", "onAdImpression(2)", "onClose(2)");
        UnityPlayer.messages.clear();
        lib.showReward();
        waitForMessages("onShow(3)", "onUserEarnedReward(3|10|coins)");
        lib.loadAd(3); // the reloaded ad is ready: nothing to report yet
        lib.showReward();
        // Only the second reward show, which came after loadAd, ends with onAdLoaded(3).
        waitForMessages("onShow(3)", "onUserEarnedReward(3|10|coins)",
                "onShow(3)", "onUserEarnedReward(3|10|coins)", "onAdLoaded(3)");
    }

    @Test
    public void showBannerThenCloseBanner() throws Exception {
        lib.init("dev-1");
        lib.showBanner(0, 0, 0, 1);
        waitForMessages("onAdLoaded(1)", "onAdImpression(1)");
        ViewGroup container = activity.findViewById(R.id.banner_ad_container);
        // The shown banner is the container's only child.
        assertEquals(1, container.getChildCount());
        lib.closeBanner();
        // The removal is waited for, not asserted at once, because it appears only after the main
        // looper has run.
        waitFor(() -> container.getChildCount() == 0);
    }

    @Test
    public void floatShowsOnceLoadedOrOnlyALoadedOneAtMarginsOrPercentsAndCloses() throws Exception {
        lib.init("dev-1");
        // Type 4 is the float ad; with true the show waits for the load that follows, while the
        // same call with false below fails at once when nothing is loaded.
        lib.showFloat(0, 16, 16, 5, true);
        lib.loadAd(4);
        waitForMessages("onAdLoaded(4)", "onShow(4)", "onAdLoaded(4)"); // the next one is preloaded
        lib.closeFloat();
        waitForMessages("onAdLoaded(4)", "onShow(4)", "onAdLoaded(4)", "onClose(4)");
        UnityPlayer.messages.clear();
        lib.showFloatByPercent(5, 0.9, 0.6);
        lib.showFloat(0, 16, 16, 5, false); // the next one is not loaded yet
        waitForMessages("onShow(4)", "onShowFailed(4|-3|ad not ready)", "onAdLoaded(4)");
        View content = activity.findViewById(android.R.id.content);
        View container = activity.findViewById(R.id.float_ad_container);
        // Advances the main looper's clock by 100 ms, so layout and placement run before the
        // container's edges are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // its right edge at 90% of the width, its top at 60% of the height
        assertEquals(Arrays.asList((int) (0.9 * content.getWidth()), (int) (0.6 * content.getHeight())),
                Arrays.asList(container.getRight(), container.getTop()));
        assertTrue(container.getWidth() > 0);
        lib.showFloatByPercent(1, 0.25, 0); // centred at a quarter of the width
        waitFor(() -> UnityPlayer.messages.size() == 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Here the second argument places the container's centre: the midpoint of left and right
        // must be a quarter of the content width.
        assertEquals(content.getWidth() / 4, (container.getLeft() + container.getRight()) / 2);
    }

    @Test
    public void showAppOpenShowsAnAdLoadedWithinTheTimeout() throws Exception {
        lib.init("dev-1");
        lib.loadAd(2); // ads are asked for this activity
        waitForMessages("onAdLoaded(2)");
        // With a timeout of 5 the app-open ad loads and reports onAdLoaded(5); with 0 it fails
        // with code -3 and reason timeout.
        lib.showAppOpen(5);
        waitForMessages("onAdLoaded(2)", "onAdLoaded(5)");
        lib.showAppOpen(0);
        waitForMessages("onAdLoaded(2)", "onAdLoaded(5)", "onAdFailedToLoad(5|-3|timeout)");
    }

    @Test
    public void failuresGiveTheirCodeAndReason() throws Exception {
        lib.init(""); // no test device: the release ad unit ids, which are not set
        lib.loadAd(2);
        waitForMessages("onAdFailedToLoad(2|-2|ad unit id is empty)");
        lib.showReward();
        // showReward with nothing loaded reports onShowFailed for type 3, with the same code -2
        // and reason.
        waitForMessages("onAdFailedToLoad(2|-2|ad unit id is empty)", "onShowFailed(3|-2|ad unit id is empty)");
        lib.showAppOpen(5);
        waitForMessages("onAdFailedToLoad(2|-2|ad unit id is empty)", "onShowFailed(3|-2|ad unit id is empty)",
                "onAdFailedToLoad(5|-2|ad unit id is empty)");
        UnityPlayer.messages.clear();
        // Replaces the SDK with one whose ads are switched off; every call then fails with -4,
        // loads as onAdFailedToLoad and shows as onShowFailed.
        AdSdk.Builder off = new AdSdk.Builder(activity.getApplication(), "com.transsion.unityapi");
        off.adsEnabled = false;
        AdSdk.instance = new AdSdk(off);
        lib.loadAd(3);
        lib.showInterstitial();
        lib.showAppOpen(5);
        waitForMessages("onAdFailedToLoad(3|-4|ads are switched off)", "onShowFailed(2|-4|ads are switched off)",
                "onAdFailedToLoad(5|-4|ads are switched off)");
    }
}
