/*
 * Runnable that, when run, asks the given AdManager to destroy the banner for one activity.
 */
package game.ad;

import android.app.Activity;

public class HelperTask implements Runnable {

    public final Activity activity;
    public final AdManager helper;

    public HelperTask(AdManager helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public void run() {
        helper.destroyBanner(activity);
    }
}
