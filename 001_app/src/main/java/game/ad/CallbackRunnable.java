/*
 * Runnable that, when run, passes its stored StringBundle to the FloatAd's onLoaded method.
 */
package game.ad;

import app.data.StringBundle;

public class CallbackRunnable implements Runnable {
    public final StringBundle  bundle;
    public final FloatAd loader;

    public CallbackRunnable(FloatAd loader, StringBundle bundle) {
        this.loader = loader;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        loader.onLoaded(bundle);
    }
}
