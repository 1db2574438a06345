package game.ad;

import android.view.View;

/**
 * Click listener that closes the owning float ad; pass it to the ad's close control.
 */
public class ClickForwarder implements View.OnClickListener {
    public final FloatAd owner;

    public ClickForwarder(FloatAd owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Passes true to closeAd, unlike ActivityOnlyHandler, which passes false.
        owner.closeAd(true);
    }
}
