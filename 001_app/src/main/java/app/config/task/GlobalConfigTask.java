package app.config.task;

import app.config.ConfigCallback;
import app.config.model.GlobalConfig;
import app.net.config.ApiUtils;
import app.network.base.BaseTask;
import app.network.base.RequestHelper;
import app.network.base.Result;
import app.network.util.LoggerProxy;

/**
 * Task for fetching global configuration from the remote server.
 */
public class GlobalConfigTask extends BaseTask {
    public final GlobalConfig globalConfig;
    public String url;
    public long timeoutMs;
    public final ConfigCallback callback;
    public final RequestManager owner;

    /**
     * Creates a new global configuration fetch task.
     */
    public GlobalConfigTask(RequestManager owner, String url, long timeoutMs
            , GlobalConfig globalConfig, ConfigCallback callback) {
        super();
        this.owner = owner;
        this.globalConfig = globalConfig;
        this.callback = callback;
        this.url = url;
        this.timeoutMs = timeoutMs;
        // A fixed priority of 3 is used; every AppConfigTask has 2.
        priority = 3;
    }

    /**
     * Requests configuration from the network.
     * Returns null if the task has been cancelled.
     */
    private Result<String> requestConfig() {
        if (cancelled) {
            LoggerProxy.logger.info("GetGlobalConfigTask cancelled");
            return null;
        }
        // The request has an empty body and uses the stored url and timeout.
        return RequestHelper.request(url, "", timeoutMs);
    }

    @Override
    public Object call() {
        Result<String> result = requestConfig();
        if (result == null) {
            owner.pendingCount.decrementAndGet();
            LoggerProxy.logger.error("GetGlobalConfigTask return null");
        } else {
            // Code -1 also goes through the updater's default branch, so it both triggers
            // onRequestFailed and increments retryCount.
            if (result.code == -1) {
                ApiUtils.onRequestFailed(globalConfig.pathBytes);
            }
            handler.postAtFrontOfQueue(new GlobalConfigUpdater(this, result));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Any two GlobalConfigTask instances compare equal, and getKey is constant, so containers
        // that dedupe by equality or key hold at most one. hashCode is not overridden here.
        return o instanceof GlobalConfigTask;
    }

    @Override
    public String getKey() {
        return "GlobalConfig";
    }
}
