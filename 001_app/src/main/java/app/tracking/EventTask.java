package app.tracking;

/**
 * Runs sendEventInternal on a worker thread for events queued off the main thread.
 */
public class EventTask implements Runnable {

	public final EventTracker tracker;
	public final String eventName;
	public final EventTracker.EventBuilder builder;

	public EventTask(EventTracker tracker, String eventName, EventTracker.EventBuilder builder) {
		this.tracker = tracker;
		this.eventName = eventName;
		this.builder = builder;
	}

	@Override
	public void run() {
		tracker.sendEventInternal(eventName, builder);
	}
}
