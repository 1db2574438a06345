package app.athena;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import analytics.event.EventBuilder;
import analytics.event.store.EventStore;
import app.config.model.ConfigSet;
import app.config.model.ConfigStore;
import app.config.model.SampleRule;
import app.config.task.RequestManager;
import app.net.config.ApiUtils;
import app.network.track.TrackManager;
import app.network.util.DeviceUtils;

/**
 * The analytics tracker of one app id. Tracked events are appended, one JSON object a line, to
 * "f_<tid>-<appId>" in the event file dir, where the uploads pick them up. The engine parts are
 * shared by all trackers and started by {@link AnalyticsSdk#init}.
 */
public class EventTracker {

    /** the first tracker made */
    public static volatile EventTracker instance;
    /** 3 once the engine is started */
    public static volatile int state;
    /** 1 while an upload runs */
    public static volatile int uploadState;

    public static final ConcurrentHashMap<Integer, AnalyticsSdk> trackers = new ConcurrentHashMap<>();
    public static volatile EventStore store;
    public static volatile TrackManager trackManager;
    public static volatile RequestManager requestManager;

    public final int appId;
    public final Channel channel = new Channel();

    public EventTracker(int appId) {
        this.appId = appId;
    }

    /**
     * The tracker of the app the tid belongs to.
     */
    public static EventTracker getTracker(long tid) {
        // The tracker is created when missing.
        return AnalyticsSdk.getInstance(DeviceUtils.leadingDigits(tid));
    }

    public static boolean isReady() {
        // trackManager is set after store and requestManager in init, so non-null means both
        // exist.
        return trackManager != null;
    }

    /**
     * Stores the event unless its rule in this app's config set leaves it out, and asks for an
     * upload after the global config's first delay (seconds).
     */
    public void trackEvent(String eventName, EventBuilder data, long tid) {
        if (!isReady()) {
            DeviceUtils.logger.error("trackEvent " + eventName + " before init");
            return;
        }
        ConfigStore registry = requestManager.registry;
        long now = System.currentTimeMillis();
        ConfigSet configSet = registry.findConfigSet(appId);
        // With no config set or no rule for the tid, the event is kept.
        SampleRule rule = configSet == null ? null : configSet.findRuleById(tid);
        if (rule != null && (!rule.isReadyAt(now) || !rule.isSampled())) {
            return;
        }
        try {
            JSONObject event = new JSONObject()
                    .put("tid", tid)
                    .put("event", eventName)
                    .put("ts", now)
                    .put("mode", data.mode)
                    .put("props", data.json);
            File dir = new File(store.baseDir, ApiUtils.eventFileDir);
            // One lock on store serializes directory creation and appends across all trackers, so
            // each line is written whole.
            synchronized (store) {
                dir.mkdirs();
                // The file is appended to, so lines pile up until uploaded. Tid 12345 and app id 7
                // write to "f_12345-7".
                try (OutputStream out = new FileOutputStream(new File(dir, "f_" + tid + "-" + appId), true)) {
                    out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // reported as "addJSON", which the crash handler does not track again
            TrackException.report("addJSON", e);
            // No upload is requested when the write failed.
            return;
        }
        // delays.first is in seconds: 5 gives 5000 ms.
        trackManager.requestUpload(registry.globalConfig.delays.first * 1000L);
    }

    /**
     * Tracks the engine's own event "athena_code" carrying the code, after the delay.
     */
    public void trackCode(final int code, long delayMs) {
        // Needs init: trackManager is read here, before trackEvent's own readiness check.
        trackManager.uploadExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // The app id is passed as the tid, so the rule lookup uses it.
                trackEvent("athena_code", new EventBuilder().putInt("code", code, 0), appId);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public Channel getChannel() {
        return channel;
    }

    public class Channel {
        /**
         * Uploads what is pending, after the global config's network delay (seconds).
         */
        public void connect() {
            // The result is the same whichever tracker's channel is used.
            trackManager.requestUpload(requestManager.registry.globalConfig.delays.second * 1000L);
        }
    }
}
