package app.ad;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Table of hosts and the address each resolves to; "blank" marks a host that did not resolve.
 */
public class GslbManager {

    public static volatile GslbManager instance;

    public final Map<String, String> hostMap = new ConcurrentHashMap<>();
    /** ms a table stays fresh */
    public long ttl = 10 * 60 * 1000L;
    public volatile long updatedAt;
    /**
     * One thread, so resolve rounds run one after another, never at once.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();

    public static GslbManager getInstance() {
        if (instance == null) {
            synchronized (GslbManager.class) {
                if (instance == null) {
                    instance = new GslbManager();
                }
            }
        }
        return instance;
    }

    /**
     * When the table is stale, resolves its hosts again on the manager's own thread.
     */
    public void refreshIfNeeded() {
        long now = System.currentTimeMillis();
        // An updatedAt of 0 is always stale. With ttl 600000, a table stamped at t stays fresh
        // until t + 600000 ms.
        if (now - updatedAt < ttl) {
            return;
        }
        // The stamp is set before resolving, so calls made during a round do not queue another. A
        // round that fails still waits a full ttl.
        updatedAt = now;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Hosts added while a round runs may or may not be resolved in it.
                for (String host : hostMap.keySet()) {
                    String address;
                    try {
                        address = InetAddress.getByName(host).getHostAddress();
                    } catch (Exception e) {
                        address = "blank";
                    }
                    hostMap.put(host, address);
                }
            }
        });
    }
}
