/*
 * Describes one batch of event files for a task id, with the event id range, priority, flags and
 * compression state it was built with. Batches count as equal when their tid matches, so a hash
 * set or map holds at most one batch per task. The nested FileInfo records each file's path, name,
 * type and timestamp.
 */
package analytics.event;

import android.support.annotation.NonNull;

import java.util.List;

import app.net.config.ApiUtils;

public class EventBatch {
    // task id
    public long tid;
    public List<FileInfo> events;
    public int flags;
    public boolean compressed;
    public long eventStartId;
    public long eventEndId;
    public int priority;

    public EventBatch(long tid, List<FileInfo> events, long eventStartId,
                      long eventEndId, int priority, int flags, boolean compressed) {
        this.tid = tid;
        this.events = events;
        this.eventStartId = eventStartId;
        this.eventEndId = eventEndId;
        this.priority = priority;
        this.flags = flags;
        this.compressed = compressed;
    }

    @NonNull
    @Override
    public String toString() {
        // Needs a non-null events list, since it reports the count through events.size().
        return ApiUtils.newBuilder("tid = ").append(tid).append(",eventStartId = ")
                .append(eventStartId).append(",eventCount = ").append(events.size()).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Only tid is compared; events, ids and priority are ignored, which keeps this consistent
        // with hashCode.
        if (o instanceof EventBatch) {
            EventBatch eb = (EventBatch) o;
            return tid == eb.tid;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(tid).hashCode();
    }

    public static class FileInfo {
        public String path;
        public String name;
        public int type;
        public long timestamp;


        public FileInfo(String path, long timestamp, int type, String name) {
            this.path = path;
            this.timestamp = timestamp;
            this.type = type;
            this.name = name;
        }
    }
}
