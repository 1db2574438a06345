package app.config.task;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

import analytics.event.store.EventStore;
import app.base.log.Logger;
import app.config.ConfigCallback;
import app.config.model.ConfigSet;
import app.config.model.ConfigStore;
import app.config.model.GlobalConfig;
import app.net.config.ApiUtils;
import app.network.base.BaseTask;
import app.network.base.TaskExecutor;
import app.network.util.LoggerProxy;

/**
 * Polls the global config and each config set once its next poll time has passed, and saves what
 * comes back.
 */
public class RequestManager {

    /**
     * Counts tasks enqueued and not yet answered. poll waits while it is above zero.
     */
    public final AtomicInteger pendingCount = new AtomicInteger();
    public final ConfigStore registry;
    public final Logger logger = LoggerProxy.logger;
    public final TaskExecutor executor;
    public final EventStore store;

    public RequestManager(ConfigStore registry, EventStore store, Handler handler) {
        this.registry = registry;
        this.store = store;
        this.executor = new TaskExecutor(handler);
    }

    /**
     * Does nothing while an earlier poll still waits for answers.
     */
    public void poll() {
        if (pendingCount.get() > 0) {
            return;
        }
        long now = System.currentTimeMillis();
        GlobalConfig global = registry.globalConfig;
        // Config requests and uploads share one base URL.
        String url = ApiUtils.getDefaultUrl(false);
        ConfigCallback callback = new ConfigCallback() {
            @Override
            public void onResult(int configId, boolean payload) {
                ConfigSet configSet = registry.findConfigSet(configId);
                if (configSet != null) {
                    store.saveConfig(configSet, false);
                }
            }
        };
        // A nextPollTime of 0 is due at once.
        if (global.nextPollTime <= now) {
            enqueue(new GlobalConfigTask(this, url + "/config/global", global.timeoutMs, global, callback));
        }
        for (ConfigSet configSet : registry.configSets) {
            // Each due set gets its own task against the same endpoint.
            if (configSet.npt <= now) {
                enqueue(new AppConfigTask(this, configSet.configId, url + "/config/app", global.timeoutMs,
                        configSet, configSet.dim, global.refreshInterval, callback));
            }
        }
    }

    /**
     * Counts the task as pending unless the executor still holds its key and would drop it.
     */
    public void enqueue(BaseTask task) {
        // A key the executor already holds is skipped without counting, so the count only includes
        // tasks actually handed over.
        if (executor.tasks.containsKey(task.getKey())) {
            return;
        }
        pendingCount.incrementAndGet();
        executor.enqueue(task);
    }
}
