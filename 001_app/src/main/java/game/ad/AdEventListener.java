/*
 * Base listener for ad lifecycle events such as load, open, click, impression and close; any
 * method a subclass leaves unoverridden throws NullPointerException when that event is delivered.
 */
package game.ad;

public class AdEventListener {

    public void onFailedToLoad(int reason) {
        throw null;
    }

    public void onOpened() {
        throw null;
    }

    public void onLoaded() {
        throw null;
    }

    public void onClicked() {
        throw null;
    }

    public void onImpression() {
        throw null;
    }

    public void onLeftApplication() {
        throw null;
    }

    public void onClosed() {
        throw null;
    }
}
