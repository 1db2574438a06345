/*
 * Exception that carries an event id and either a cause or a Bundle of extras. Both report methods
 * pass it to the shared CrashHandler instance, which turns it into an event.
 */
package app.athena;

import android.os.Bundle;

public class TrackException extends Exception {
    public String eventId;

    public Bundle extra=null;

    public TrackException(String eventId, Throwable cause) {
        super(eventId, cause);

        this.eventId = eventId;
    }

    public TrackException(String eventId, Bundle bundle) {
        super(eventId, null);

        this.eventId = eventId;
        this.extra = bundle;
    }

    public static void report(String eventId, Throwable cause) {
        CrashHandler.instance.trackException(new TrackException(eventId, cause));
    }


    public static void report(TrackException cause) {
        CrashHandler.instance.trackException(cause);
    }
}
