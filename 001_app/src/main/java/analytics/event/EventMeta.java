/*
 * Plain holder for one event kind's type, label, priority and limit, filled by the constructor.
 */
package analytics.event;

public class EventMeta {
    public int eventType;
    public String label;
    public int priority;
    public int limit;

    public EventMeta(int eventType, String label, int priority, int limit) {
        this.eventType = eventType;
        this.label = label;
        this.priority = priority;
        this.limit = limit;
    }
}
