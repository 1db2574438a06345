package app.ad;

/**
 * The installed GSLB client: puts its hosts into the manager's table, to be resolved on the next
 * refresh.
 */
public class GslbClient {

    public GslbClient(String... hosts) {
        GslbManager manager = GslbManager.getInstance();
        for (String host : hosts) {
            manager.hostMap.put(host, "blank");
        }
        // Zero makes the table stale, so the next refreshIfNeeded resolves the new hosts.
        manager.updatedAt = 0;
    }
}
