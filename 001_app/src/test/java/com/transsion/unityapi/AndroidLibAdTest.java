/*
 * Calls AndroidLib the way the game engine calls it, with a Robolectric activity set as
 * UnityPlayer.currentActivity. It checks the messages sent back through UnityPlayer, the views
 * attached to the activity and the state of the SDK singletons. In these messages the ad types are
 * numbered 1 for banner, 2 for interstitial, 3 for rewarded and 4 for float. A failure carries a
 * code: -4 when ads are switched off, -2 when no ad unit id is set, -1 when the activity has been
 * destroyed. AdHost provides the reset, the waiting and the message checks.
 */
package com.transsion.unityapi;

import static game.ad.AdHost.waitFor;
import static game.ad.AdHost.waitForMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.transsion.gamead.ActivityLifecycleObserver;
import com.transsion.gamead.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.athena.DeviceUtils;
import app.auth.CoreSdk;
import app.auth.store.EventBus;
import app.net.client.HeaderInterceptor;
import app.tracking.EventTracker;
import game.ad.AdHost;
import game.ad.AdProcessActivity;
import game.ad.AdSdk;
import game.ad.AdVersionInjector;
import game.ad.FloatAdView;
import game.ad.response.FloatAdEventLogger;
import game.ad.response.FloatAdEvents;

/** Each ad job of 001_app's bridge, called as Unity calls AndroidLib. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLibAdTest {

    ActivityController<Activity> game;
    Activity activity;
    AndroidLib lib = new AndroidLib();

    @Before
    public void setUp() throws Exception {
        // Static state shared across tests is reset here, covering the tracker, the X-AdVer header
        // and the float ad listeners. The checks after init then see only what this test's init
        // added.
        AdHost.reset();
        EventTracker.instance = null;
        HeaderInterceptor.getInstance().headers.remove("X-AdVer");
        EventBus.registry.listenersByType.remove(FloatAdEvents.class);
        // setup() takes the activity through create, start and resume, so the ad calls find a
        // running activity.
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * The second argument is the test device id; an empty one means no test device.
     */
    void init(String clientId) {
        lib.init("3360365", clientId, "player1", "555-0100", "p1@example.com");
    }

    @Test
    public void initBuildsPublishesAndStartsTheSdk() throws Exception {
        // Cleared so that init has to build CoreSdk and bind it to the activity's application.
        CoreSdk.instance = null;
        init("dev-1");
        AdSdk sdk = AdSdk.getInstance();
        assertEquals(Arrays.asList("3360365", "player1", "555-0100", "p1@example.com"),
                Arrays.asList(sdk.appId, sdk.userId, sdk.phoneNumber, sdk.email));
        assertTrue(sdk.debugMode && sdk.adsEnabled);
        assertEquals(Collections.singletonList("dev-1"), sdk.testDeviceIds);
        assertEquals("ca-app-pub-3940256099942544/1033173712", DeviceUtils.getInterstitialAdId());
        assertSame(activity.getApplication(), CoreSdk.getInstance().application);
        assertEquals("2.0.3.12", HeaderInterceptor.getInstance().headers.get("X-AdVer"));
        assertTrue(EventTracker.getInstance().listeners.valueAt(0) instanceof AdVersionInjector);
        assertEquals("dev-1", ConfigManager.INSTANCE.getTestDeviceId());
        // SdkInitTask, on the SDK executor, registers the float ad event logger
        waitFor(() -> EventBus.registry.listenersByType.get(FloatAdEvents.class) != null);
        assertTrue(EventBus.registry.listenersByType.get(FloatAdEvents.class).valueAt(0) instanceof FloatAdEventLogger);
    }

    @Test
    public void loadAdPreloadsInterstitialAndRewardedAndIgnoresFloatWithoutContainerAndUnknownTypes() throws Exception {
        init("dev-1");
        // The interstitial load is awaited before the other calls. Type 3 loads the rewarded ad.
        // Type 4 without a float container and the unknown type 9 send nothing and create no
        // container. settle lets pending work finish before the exact message list is checked.
        lib.loadAd(2);
        waitForMessages("onAdLoaded(2)");
        lib.loadAd(3);
        lib.loadAd(4);
        lib.loadAd(9);
        AdHost.settle();
        AdHost.assertMessages("onAdLoaded(2)", "onRewardedAdLoaded()");
        assertNull(activity.findViewById(R.id.float_ad_container));
    }

    @Test
    public void showInterstitialWaitsOnThePlaceholderScreenThenShows() throws Exception {
        init("dev-1");
        // The interstitial is shown after the placeholder AdProcessActivity has been started.
        lib.showInterstitial();
        waitForMessages("onDisplaySuccess(2)");
        Intent placeholder = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AdProcessActivity.class.getName(), placeholder.getComponent().getClassName());
        // the key is no longer pending, so the screen closes as soon as it starts
        assertTrue(Robolectric.buildActivity(AdProcessActivity.class, placeholder).setup().get().isFinishing());
    }

    @Test
    public void showRewardReportsDisplayAndEarnedReward() throws Exception {
        init("dev-1");
        lib.showReward();
        waitForMessages("onDisplaySuccess(3)", "onUserEarnedReward(3)");
    }

    @Test
    public void showBannerAttachesAnAdViewAtTheBottomAndCloseBannerDestroysIt() throws Exception {
        init("dev-1");
        lib.closeBanner(); // a close before any show leaves later shows working
        AdHost.settle();
        lib.showBanner(8, 8, 16, 1);
        waitForMessages("onAdLoaded(1)", "onDisplaySuccess(1)", "onAdImpression(1)");
        ViewGroup container = activity.findViewById(R.id.banner_ad_container);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        // 0x51 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; the first three showBanner arguments
        // become the start, end and bottom margins.
        assertEquals(Arrays.asList(0x51, 8, 8, 16), Arrays.asList(lp.gravity, lp.getMarginStart(), lp.getMarginEnd(), lp.bottomMargin));
        AdView adView = (AdView) container.getChildAt(0);
        // The AdView fills the container's width.
        assertEquals(container.getWidth(), adView.getWidth());
        lib.closeBanner();
        // The view is removed asynchronously, so the test polls before checking that the AdView
        // was destroyed.
        waitFor(() -> container.getChildCount() == 0);
        assertTrue((Boolean) ReflectionHelpers.getField(adView, "destroyed"));
    }

    @Test
    public void showFloatShowsTheServedAdOpensItsUrlAndCloses() throws Exception {
        init("dev-1");
        AdHost.freshAdList();
        Set<String> events = Collections.synchronizedSet(new HashSet<>());
        // Collects "module status" pairs of float ad events from the tracker. Click and close
        // events carry an empty status, hence the trailing spaces below.
        EventTracker.getInstance().listeners.add(b -> {
            if ("floatAd".equals(b.params.json.optString("_element_type"))) {
                events.add(b.params.json.optString("_action_module") + " " + b.params.json.optString("_result_status"));
            }
        });
        lib.showFloat(8, 8, 80, 5);
        waitForMessages("onDisplaySuccess(4)");
        FloatAdView view = activity.findViewById(R.id.float_ad);
        // With arguments 8, 8, 80, 5 the float view is laid out 180 wide and 100 high inside the
        // float container.
        assertEquals(Arrays.asList(180, 100), Arrays.asList(view.getLayoutParams().width, view.getLayoutParams().height));
        assertSame(activity.findViewById(R.id.float_ad_container), view.getParent());
        view.getAdView().performClick();
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        String shown = view.getFloatAdInfo().id;
        // A click opens the ad's download URL with the app id appended as utm_source.
        assertEquals(view.getFloatAdInfo().downUrl + "?utm_source=3360365", open.getDataString());
        view.getCloseLayout().performClick();
        // The close button detaches the view; the next showFloat reattaches it with another ad
        // from the list.
        assertNull(view.getParent());
        lib.showFloat(8, 8, 80, 5);
        waitForMessages("onDisplaySuccess(4)", "onDisplaySuccess(4)");
        assertFalse(shown.equals(view.getFloatAdInfo().id)); // the next ad of the list
        lib.closeFloat();
        // closeFloat detaches the view at once, without any wait.
        assertNull(view.getParent());
        waitFor(() -> events.containsAll(Arrays.asList("load start", "load success", "show start", "show success", "clicked ", "open start", "open success", "closed ")));
    }

    @Test
    public void adsSwitchedOffAnswerEveryCallWithMinus4() throws Exception {
        init("dev-1");
        // After init the SDK is replaced with one whose ads are off, so each later call answers
        // -4. The banner answers with both a load failure and a display failure.
        AdSdk.Builder off = new AdSdk.Builder(activity.getApplication(), "3360365");
        off.adsEnabled = false;
        AdSdk.instance = new AdSdk(off);
        lib.loadAd(2);
        AdHost.settle();
        lib.loadAd(3);
        lib.loadAd(4);
        lib.showInterstitial();
        lib.showReward();
        lib.showBanner(0, 0, 0, 1);
        lib.showFloat(0, 0, 0, 1);
        lib.closeBanner();
        lib.closeFloat();
        waitForMessages("onAdFailedToLoad(2|-4)", "onRewardedAdFailedToLoad(-4)",
                "onAdFailedToLoad(4|-4)", "onDisplayFail(2|-4)", "onDisplayFail(3|-4)",
                "onAdFailedToLoad(1|-4)", "onDisplayFail(1|-4)", "onDisplayFail(4|-4)");
    }

    @Test
    public void missingAdUnitIdsGiveMinus2() throws Exception {
        init(""); // no test device: the release ids, which the bridge does not set
        lib.loadAd(2);
        AdHost.settle();
        lib.loadAd(3);
        lib.showInterstitial();
        lib.showReward();
        lib.showBanner(0, 0, 0, 1);
        // Each load and show answers -2, the banner with both a load failure and a display
        // failure.
        waitForMessages("onAdFailedToLoad(2|-2)", "onRewardedAdFailedToLoad(-2)",
                "onDisplayFail(2|-2)", "onDisplayFail(3|-2)",
                "onAdFailedToLoad(1|-2)", "onDisplayFail(1|-2)");
    }

    @Test
    public void aDestroyedActivityLosesItsEntryAndGivesMinus1() throws Exception {
        init("dev-1");
        lib.showBanner(0, 0, 0, 1);
        waitForMessages("onAdLoaded(1)", "onDisplaySuccess(1)", "onAdImpression(1)");
        assertTrue(ActivityLifecycleObserver.entries.containsKey(activity));
        // Destroying the activity drops its entry from ActivityLifecycleObserver.entries.
        game.pause().stop().destroy();
        assertFalse(ActivityLifecycleObserver.entries.containsKey(activity));
        // Earlier messages are cleared so only the failures after the destroy are checked; each
        // show answers -1.
        UnityPlayer.messages.clear();
        lib.showInterstitial();
        lib.showReward();
        lib.showFloat(0, 0, 0, 1);
        waitForMessages("onDisplayFail(2|-1)", "onDisplayFail(3|-1)", "onDisplayFail(4|-1)");
    }
}
