/*
 * Checks that destroying the banner through the ad manager before its container has been laid out
 * leaves nothing behind: no child in the container, no ad view, no setup progress and no success
 * callback. The setup builds an activity and a debug SDK, then creates the banner and asks it to
 * show.
 */
package game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The banner waits for its container's width before it sizes and requests the ad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class GameBannerAdTest {

    final List<String> log = new ArrayList<>();
    final AdCallback callback = new AdCallback() {
        @Override public void onSuccess() { log.add("success"); }
    };
    Activity activity;
    GameBannerAd banner;

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdHost.sdk(activity.getApplication());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the container's width is known only
        // after a layout pass; no event listener is passed.
        banner = AdProvider.getBannerAd(activity, new FrameLayout.LayoutParams(-1, -2), null);
        banner.show(callback);
    }

    @Test
    public void aCloseBeforeTheContainerHasAWidthDropsTheSetup() {
        new AdManager().destroyBanner(activity);
        // Runs the main thread's posted tasks, so anything the show call left queued gets its
        // chance to run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = activity.findViewById(com.transsion.gamead.R.id.banner_ad_container);
        assertEquals(0, container.getChildCount());
        assertNull(banner.adView);
        // A setup state still at zero and an empty log show that the show call neither went on
        // with its setup nor reported success.
        assertEquals(0, banner.setupState);
        assertEquals(0, log.size());
    }
}
