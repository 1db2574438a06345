package game.ad;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdProcessActivityTest {

    @Test
    public void placeholderWithoutPendingKeyLoadsItsLayoutAndFinishes() {
        AdProcessActivity activity = Robolectric.buildActivity(AdProcessActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
