/*
 * Holds one tracked event: its task id, timestamp, type, name and JSON body. toString prints the
 * tid and body, and needs a non-null event.
 */
package analytics.event;

import android.support.annotation.NonNull;

import org.json.JSONObject;

import app.net.config.ApiUtils;

public class EventRecord {
    // task id
    public long tid;
    public long timestamp;
    // event type
    public int type;
    public JSONObject event;
    public String name;

    @NonNull
    @Override
    public String toString() {
        return ApiUtils.newBuilder("tid = ").append(tid).append(",event = ")
                .append(event.toString()).toString();
    }
}
