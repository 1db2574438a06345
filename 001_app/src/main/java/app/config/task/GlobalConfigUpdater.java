/*
 * Applies a global config response where the task's handler runs it. Code 0 overwrites fields of
 * the registry's GlobalConfig from the JSON, notifies the listener, schedules the next poll and
 * calls back with (0, false). Code 1 only reschedules, and any other code counts a retry. Each run
 * ends by logging the registry and decrementing owner.pendingCount.
 */
package app.config.task;

import app.athena.AnalyticsSdk;
import app.athena.TrackException;
import app.config.model.GlobalConfig;
import app.network.base.Result;
import app.network.util.LoggerProxy;

import android.util.Log;
import android.util.Pair;

import org.json.JSONObject;

/**
 * Updates the global configuration from the network response.
 */
public class GlobalConfigUpdater implements Runnable {

    /**
     * Holds the code and the raw JSON string that run() switches on and parses.
     */
    public final Result<String> response;
    /**
     * Gives access to the owner, the callback and the globalConfig used for rescheduling.
     */
    public final GlobalConfigTask task;

    /**
     * Creates a new updater task.
     */
    public GlobalConfigUpdater(GlobalConfigTask task, Result<String> response) {
        this.task = task;
        this.response = response;
    }

    /**
     * Executes the configuration update logic.
     * This method parses the JSON, updates internal fields, and triggers the next poll cycle.
     */
    @Override
    public void run() {
        switch (response.code) {
        case 0: // success
            LoggerProxy.logger.info("globalConfig success");
            // 覆盖更新
            try {
                GlobalConfig config = task.owner.registry.globalConfig;
                JSONObject json = new JSONObject(response.data);
                // cv is in hours: cv 2 gives 7200000 ms. getLong throws on a missing cv or
                // threshold, which skips every later field.
                config.refreshInterval = json.getLong("cv") * 60L * 60L * 1000L;
                long threshold = json.getLong("threshold");
                // Zero or a negative threshold keeps the current timeout.
                if (threshold > 0L) {
                    config.timeoutMs = threshold;
                }
                config.runOnce = json.getInt("once") == 1;
                if (json.has("networks")) {
                    JSONObject networks = json.getJSONObject("networks");
                    config.url = networks.getString("url");
                    config.tidUrls = networks.getJSONObject("tids");
                }
                if (json.has("p")) {
                    config.parsePaths(json.getJSONArray("p"));
                }
                if (json.has("ver")) {
                    config.version = json.getLong("ver");
                }
                if (json.has("delays")) {
                    // Expects two comma-separated ints, e.g. "5,10" becomes (5, 10); fewer parts
                    // or non-numbers throw and end parsing here.
                    String[] delays = json.getString("delays").split(",");
                    int first = Integer.parseInt(delays[0]);
                    int second = Integer.parseInt(delays[1]);
                    config.delays = new Pair<>(first, second);
                }
                if (json.has("tz")) {
                    config.timezone = json.getString("tz");
                }
                // Values outside 1 to 11 fall back to 6, e.g. 0 or 12 becomes 6.
                int geo = json.optInt("geo", 6);
                if (geo <= 0 || geo >= 12) {
                    geo = 6;
                }
                config.geoLimit = geo;
            } catch (Exception e) {
                LoggerProxy.logger.error(Log.getStackTraceString(e));
                TrackException.report("updateGlobalConfig", e);
            }
            if (AnalyticsSdk.listener != null) {
                AnalyticsSdk.listener.onMessage(response.data);
            }
            // 下次查询时间
            task.globalConfig.setNextPollTime(System.currentTimeMillis() + task.globalConfig.refreshInterval);
            if (task.callback != null) {
                task.callback.onResult(0, false);
            }
            break;
        case 1: // 设置下次轮询
            task.globalConfig.setNextPollTime(System.currentTimeMillis() + task.globalConfig.refreshInterval);
            break;
        default:
            // Other codes leave the next poll time unchanged and skip the callback.
            task.globalConfig.retryCount++;
            break;
        }
        // Logs the whole registry as JSON after every result, whatever the code.
        task.owner.logger.error(task.owner.registry.toJson());
        task.owner.pendingCount.decrementAndGet();
    }
}
