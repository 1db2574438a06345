/*
 * Holds one upload batch: its id, name, count, event headers and per-item records.
 */
package app.network.base;

import analytics.event.EventHeader;

import java.util.List;

public class UploadBatch {
    public List<EventHeader> records;
    public long batchId;
    public List<UploadItem> items;
    public int count;
    public String name;

    public UploadBatch() {
    }

    public UploadBatch(String name) {
        this.name = name;
    }

    public static class UploadItem {
        public int type;
        public int size;
        public long timestamp;

        public UploadItem(int type, int size, long timestamp) {
            this.type = type;
            this.size = size;
            this.timestamp = timestamp;
        }

        /**
         * Type is left out of the key. Size 3 with timestamp 1000 gives "3-1000" for every type.
         */
        public String getKey() {
            return size + "-" + timestamp;
        }
    }
}
