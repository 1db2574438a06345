/*
 * Starts the shared analytics engine and registers app ids with it. init runs under the class
 * lock. The engine parts are built only while state is not 3: the store, crash handler, a request
 * manager on the "Athena" handler thread, a track manager that polls configs periodically, and a
 * receiver for screen, connectivity and location-provider changes. Each call then creates the app
 * id's tracker, adds its config set, saves its header, polls the due configs and asks for an
 * upload.
 */
package app.athena;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.transsion.core.CoreUtil;

import analytics.event.EventHeader;
import analytics.event.EventIdRegistry;
import analytics.event.store.EventStore;
import app.config.model.ConfigSet;
import app.config.model.ConfigStore;
import app.config.task.RequestManager;
import app.listener.ResultListener;
import app.net.config.ApiUtils;
import app.network.track.TrackManager;
import app.network.util.DeviceUtils;

/**
 * The analytics engine's entry: starts the engine once, and hands out the tracker of each app id.
 */
public class AnalyticsSdk extends EventTracker {

    public static volatile ResultListener listener;

    public AnalyticsSdk(int appId) {
        super(appId);
    }

    /**
     * The first call starts the engine: event store ("athena.db" and the event files, emptied first
     * when clean), crash handler, system event receiver, config polling and uploads. Every call
     * registers the app id, its config set and its header, and polls the configs that are due.
     */
    public static synchronized void init(Application application, ResultListener resultListener, int appId,
                                         boolean testMode, boolean clean) {
        if (resultListener != null) {
            // A null argument keeps the listener from an earlier call.
            listener = resultListener;
        }
        // Later calls skip this block, so their testMode and clean arguments have no effect here;
        // setTestMode can still change test mode.
        if (state != 3) {
            CoreUtil.init(application);
            DeviceUtils.testMode = testMode;
            EventIdRegistry.hostAppId = appId;
            store = new EventStore();
            if (clean) {
                // Emptied before any other engine part is built on the store.
                store.deleteDb();
            }
            CrashHandler.instance = new CrashHandler();
            HandlerThread thread = new HandlerThread("Athena");
            thread.start();
            ConfigStore registry = ApiUtils.getInstance().configManager.configHolder;
            // Config requests run on the looper of the thread started just above.
            requestManager = new RequestManager(registry, store, new Handler(thread.getLooper()));
            addConfigSet(registry, EventIdRegistry.DEFAULT);
            trackManager = new TrackManager(store);
            // The periodic task only calls poll, which returns early while answers from an earlier
            // poll are still pending.
            trackManager.schedulePeriodic(new Runnable() {
                @Override
                public void run() {
                    requestManager.poll();
                }
            });
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            // From API 33 a dynamically registered receiver declares whether it is exported; this
            // one is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                application.registerReceiver(new SystemEventReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                application.registerReceiver(new SystemEventReceiver(), filter);
            }
            // Set last, so if any step above throws, the next init runs the whole block again.
            state = 3;
        }
        getInstance(appId);
        EventIdRegistry.registerId(appId);
        // Adds nothing when the app id already has a config set, so repeated init for one id does
        // not duplicate it.
        addConfigSet(requestManager.registry, appId);
        store.saveHeader(EventHeader.buildHeader(application, appId));
        requestManager.poll();
        // delays.second is in seconds: 30 becomes a 30000 ms delay.
        trackManager.requestUpload(requestManager.registry.globalConfig.delays.second * 1000L);
    }

    public static void addConfigSet(ConfigStore registry, int configId) {
        if (registry.findConfigSet(configId) == null) {
            ConfigSet configSet = new ConfigSet();
            configSet.configId = configId;
            registry.configSets.add(configSet);
        }
    }

    public static void setTestMode(boolean testMode) {
        DeviceUtils.testMode = testMode;
    }

    public static AnalyticsSdk getInstance(int appId) {
        AnalyticsSdk tracker = trackers.get(appId);
        if (tracker == null) {
            // When two threads race, putIfAbsent keeps one tracker and the get below returns that
            // same one to both.
            trackers.putIfAbsent(appId, new AnalyticsSdk(appId));
            tracker = trackers.get(appId);
        }
        // The first tracker fetched becomes the shared instance.
        if (instance == null) {
            instance = tracker;
        }
        return tracker;
    }

    /**
     * A value the cache may drop under memory pressure.
     */
    public static class CachedValue {
    }
}
