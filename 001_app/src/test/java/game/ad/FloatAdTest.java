package game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.StringBundle;

/** The float ad's load and show states, driven as the ad-list and image loads would drive them. */
@RunWith(RobolectricTestRunner.class)
public class FloatAdTest {

    final List<String> log = new ArrayList<>();
    final AdEventListener listener = new AdEventListener() {
        @Override public void onLoaded() { log.add("loaded"); }
        @Override public void onFailedToLoad(int reason) { log.add("failedToLoad " + reason); }
        @Override public void onClosed() { log.add("closed"); }
    };
    Activity activity;
    AdManager manager;
    FloatAd ad;

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdHost.sdk(activity.getApplication());
        manager = new AdManager();
        Glide.get(activity).clearMemory(); // so no image of an earlier test completes a load at once
        ad = AdProvider.getFloatAd(activity, new FrameLayout.LayoutParams(0, 0), listener);
        ad.loadStatus = FloatAd.STATUS_LOADING; // a load in flight; the tests play its outcome
    }

    /**
     * Each show gets its own callback, tagged by name, so the log shows which show ended how.
     */
    AdCallback show(String name) {
        AdCallback callback = new AdCallback() {
            @Override public void onSuccess() { log.add(name + " success"); }
            @Override public void onFailure(int reason) { log.add(name + " failure " + reason); }
        };
        manager.showFloatAd(activity, null, null, callback, false);
        return callback;
    }

    /**
     * The image URL is a local address on port 1, so no real fetch completes a load. Outcomes are
     * played by hand.
     */
    static StringBundle info(String id) {
        return new StringBundle(id, "http://127.0.0.1:1/" + id + ".png", "https://shop.example/" + id, "");
    }

    @Test
    public void aFailedLoadEndsAPendingShowAndKeepsTheAdOnScreen() {
        // The first load succeeds, so show "a" succeeds at once.
        ad.onLoaded(info("a1"));
        show("a");
        // This show cannot be served yet and waits on the next load.
        show("b"); // while a1 shows and the next one loads
        ad.handleLoadFail(0, "loadImageFail", null);
        ad.handleLoadFail(0, "loadImageFail", null); // a late second result is dropped
        // The failed load reaches the listener first, then the waiting show, with the same reason
        // 0.
        assertEquals(Arrays.asList("loaded", "a success", "failedToLoad 0", "b failure 0"), log);
        // The status goes back to pending while the ad already on screen stays showing.
        assertEquals(FloatAd.STATUS_LOAD_PENDING, ad.loadStatus);
        assertEquals(FloatAd.STATUS_SHOW_SHOWING, ad.showStatus.get());
        assertSame(ad.container, ad.adView.getParent());
        // Closing detaches the view from its container.
        ad.closeAd(false);
        assertNull(ad.adView.getParent());
    }
}
