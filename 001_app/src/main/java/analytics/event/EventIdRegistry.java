package analytics.event;

import java.util.concurrent.CopyOnWriteArrayList;

import app.network.util.DeviceUtils;

/**
 * tid register
 */
public class EventIdRegistry {

    /**
     * Shared across threads; the list's copy-on-write behaviour keeps iteration safe while ids are
     * added.
     */
    public static CopyOnWriteArrayList<Integer> registeredIds = new CopyOnWriteArrayList<>();
    public static int counter = 0;
    /**
     * id of the analytics engine's own events and of the default config set
     */
    public static final int DEFAULT = 9999;
    /**
     * the host app's id, set by init; 0 until then
     */
    public static int hostAppId;

    /**
     * Returns true only when the leading-digit key of tid is newly added; duplicates return false.
     */
    public static boolean registerId(long tid) {
        Integer appId = DeviceUtils.leadingDigits(tid);
        // The check and the add are one step, so of two threads adding the same key only one
        // succeeds.
        return registeredIds.addIfAbsent(appId);
    }
}
