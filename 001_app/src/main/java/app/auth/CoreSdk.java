package app.auth;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;

import com.transsion.core.CoreUtil;

import java.util.concurrent.Executor;

import app.auth.store.EventBus;
import app.network.NetworkMonitor;
import app.registry.ServiceRegistry;
import app.tracking.AccountEventReporter;

/**
 * The SDK core, built once by init; getInstance throws until then.
 */
public class CoreSdk {

    public static volatile CoreSdk instance;

    public final Application application;
    public final String appId;
    public final Executor executor;
    /** server channel, picks the host when no system property does; none is set here */
    public String channel;
    /** sub id of the player; none is set here */
    public String subId;

    public CoreSdk(Builder builder) {
        this.application = builder.application;
        this.appId = builder.appId;
        // Without an executor, AsyncTask's shared pool is used.
        this.executor = builder.executor != null ? builder.executor : AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * Only the first call does anything: it publishes the core, sets the application context,
     * registers the secure preferences' application, starts the network monitor and lets the
     * account events reach their reporter.
     */
    public static void init(Builder builder) {
        // Only publishing the core is locked. The setup below runs after, so another thread can
        // get the core before that setup is done.
        synchronized (CoreSdk.class) {
            if (instance != null) {
                return;
            }
            // A second init is ignored, and the first builder's values stay.
            instance = new CoreSdk(builder);
        }
        CoreUtil.init(builder.application);
        ServiceRegistry.install(new ServiceRegistry.Builder(builder.application));
        NetworkMonitor.init();
        EventBus.register(new AccountEventReporter());
    }

    public static CoreSdk getInstance() {
        // The volatile field is read once into a local.
        CoreSdk current = instance;
        if (current != null) return current;
        // Throws instead of returning null.
        throw new NullPointerException("init first");
    }

    public static Application getApplication() {
        return getInstance().application;
    }

    public static class Builder {
        public final Application application;
        public final String appId;
        /**
         * The core's constructor does not read handler, gameKey or testMode.
         */
        public Handler handler;
        public Executor executor;
        public String gameKey;
        public boolean testMode;

        public Builder(Application application, String appId) {
            this.application = application;
            this.appId = appId;
        }
    }
}
