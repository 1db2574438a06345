/*
 * Base callback for an ad request's outcome; each method throws NullPointerException unless a
 * subclass overrides it.
 */
package game.ad;

import androidx.annotation.NonNull;

public class AdCallback {

    public void onSuccess() {
        throw null;
    }

    public void onFailure(int reason) {
        throw null;
    }

    public void onError(@NonNull AdError error) {
        throw null;
    }
}
