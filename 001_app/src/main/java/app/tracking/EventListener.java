/*
 * Receives each EventBuilder before EventTracker adds its flag-driven fields.
 */
package app.tracking;

public interface EventListener {
	void onEvent(EventTracker.EventBuilder builder);
}
