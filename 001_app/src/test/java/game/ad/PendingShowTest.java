/*
 * Puts the interstitial and rewarded loaders into a pending show, where show is called before the
 * ad has loaded, and checks what becomes of the placeholder activity and the show callback. Each
 * helper asks for a show, checks the loader's pending flag, and reads the placeholder's key from
 * its start intent; that key also indexes AdProcessActivity's table of pending actions. Tests then
 * ask for a second show or feed in a load failure by hand, and check that the entry under the key
 * is gone and which callbacks fired, in which order.
 */
package game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A show asked for while the interstitial or rewarded ad still loads: the placeholder screen is
 * started, and closed when the loaded ad shows or the load fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingShowTest {

    /**
     * One list collects both the loader listeners' calls and the show callback's calls, so a test
     * can assert their relative order.
     */
    final List<String> log = new ArrayList<>();
    final AdCallback show = new AdCallback() {
        @Override public void onSuccess() { log.add("success"); }
        @Override public void onFailure(int reason) { log.add("failure " + reason); }
        // A reward reaches the show callback through onError as a RewardResult, so the amount is
        // read from that cast.
        @Override public void onError(AdError error) {
            log.add("reward " + ((RewardedAdLoader.RewardResult) error).reward.getAmount());
        }
    };
    Activity activity;
    /**
     * Key of the most recently started placeholder, set by placeholderStarted.
     */
    long key;

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdHost.sdk(activity.getApplication());
    }

    void placeholderStarted() {
        // Takes the intent of the next started activity, -1 if it has no KEY.DATA extra; the
        // pendingActions entry under that key must then be true.
        key = shadowOf(activity.getApplication()).getNextStartedActivity().getLongExtra("KEY.DATA", -1);
        assertTrue(AdProcessActivity.pendingActions.get(key));
    }

    InterstitialAdLoader interstitial() {
        InterstitialAdLoader loader = AdProvider.getInterstitialAd(activity, new AdEventListener() {
            @Override public void onLoaded() { log.add("loaded"); }
            @Override public void onFailedToLoad(int reason) { log.add("failedToLoad " + reason); }
            @Override public void onOpened() { log.add("opened"); }
            @Override public void onImpression() { log.add("impression"); }
            @Override public void onClosed() { log.add("closed"); }
        });
        loader.show(show);
        assertTrue(loader.showPending);
        placeholderStarted();
        return loader;
    }

    RewardedAdLoader rewarded() {
        RewardedAdLoader loader = AdProvider.getRewardedAd(activity, new RewardedCallback() {
            @Override public void onAdLoaded() { log.add("loaded"); }
            @Override public void onAdFailed(int errorCode) { log.add("failed " + errorCode); }
        });
        loader.show(show);
        assertTrue(loader.rewardShowPending);
        placeholderStarted();
        return loader;
    }

    @Test
    public void aSecondShowWhileLoadingClosesTheFirstPlaceholderAndTellsItsCallback() {
        InterstitialAdLoader interstitial = interstitial();
        long first = key;
        // Lets the clock move on before the second show, so the two placeholders are not started
        // at the same instant.
        SystemClock.sleep(1);
        interstitial.show(show);
        placeholderStarted();
        assertNull(AdProcessActivity.pendingActions.get(first));
        RewardedAdLoader rewarded = rewarded();
        first = key;
        SystemClock.sleep(1);
        rewarded.show(show);
        placeholderStarted();
        assertNull(AdProcessActivity.pendingActions.get(first));
        // Each second show ends the first pending one, whose callback gets failure with reason -3:
        // once for the interstitial, once for the rewarded loader.
        assertEquals(Arrays.asList("failure -3", "failure -3"), log);
    }

    @Test
    public void aFailedInterstitialLoadEndsThePendingShowAndClosesThePlaceholder() {
        InterstitialAdLoader loader = interstitial();
        ((AdListener) ReflectionHelpers.getField(loader.ad, "listener")).onAdFailedToLoad(3);
        assertNull(AdProcessActivity.pendingActions.get(key));
        assertFalse(loader.showPending);
        shadowOf(Looper.getMainLooper()).idle(); // the stand-in's own answer comes later: no show
        // The pending show's failure is logged before the listener's failedToLoad, and the later
        // loaded entry brings no success.
        assertEquals(Arrays.asList("failure 3", "failedToLoad 3", "loaded"), log);
    }

    @Test
    public void aFailedRewardedLoadEndsThePendingShowAndClosesThePlaceholder() {
        RewardedAdLoader loader = rewarded();
        // Reports the failure through a RewardedLoadListener built on the loader, not through a
        // loaded ad.
        new RewardedLoadListener(loader).onRewardedAdFailedToLoad(3);
        assertNull(AdProcessActivity.pendingActions.get(key));
        // The failure clears both the pending-show flag and the loading flag.
        assertFalse(loader.rewardShowPending || loader.loading);
        // No looper run follows here, so only the two failure entries are logged.
        assertEquals(Arrays.asList("failure 3", "failed 3"), log);
    }
}
