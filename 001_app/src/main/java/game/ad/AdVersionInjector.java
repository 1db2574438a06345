/*
 * Hooks into event tracking: onEvent writes a constant ad_version string into each event builder's
 * params.
 */
package game.ad;

import app.tracking.EventListener;
import app.tracking.EventTracker;

// add ad_version into the event params
public final class AdVersionInjector implements EventListener {
    @Override
    public void onEvent(EventTracker.EventBuilder eventBuilder) {
        eventBuilder.params.putString("ad_version", "2.0.3.12", 0);
    }
}
