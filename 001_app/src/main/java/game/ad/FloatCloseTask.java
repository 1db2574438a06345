/*
 * Runnable that closes the activity's float ad as a non-user close, fetching or creating the
 * FloatAd through AdProvider. The AdManager argument is not stored.
 */
package game.ad;

import android.app.Activity;

public class FloatCloseTask implements Runnable {

    public final Activity activity;

    public FloatCloseTask(AdManager manager, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FloatAd floatAd = AdProvider.getFloatAd(activity, null, null);
        floatAd.closeAd(false);
    }
}
