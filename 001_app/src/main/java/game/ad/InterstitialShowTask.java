/*
 * Runnable that replays a showInternal call with its flag and callback. show posts it to the SDK
 * handler when called off the main thread.
 */
package game.ad;

public class InterstitialShowTask implements Runnable {

    public final InterstitialAdLoader owner;
    public final boolean show;
    public final AdCallback callback;

    public InterstitialShowTask(InterstitialAdLoader owner, boolean show, AdCallback callback) {
        this.owner = owner;
        this.show = show;
        this.callback = callback;
    }

    @Override
    public void run() {
        owner.showInternal(show, callback);
    }
}
