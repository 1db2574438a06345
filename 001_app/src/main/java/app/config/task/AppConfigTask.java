/*
 * Fetches one AppConfig and applies the server's answer to a ConfigSet. call() runs the inherited
 * request, then posts a Runnable to the front of the handler's queue, so parsing, rule updates and
 * the callback run there ahead of messages already queued. On code 0 the JSON's data groups are
 * merged into config.rules, the table renames rules and ApiUtils.reportInterval is recomputed from
 * the default set. Codes 0 and 1 both move config.dim and the next poll time. Every path
 * decrements owner.pendingCount once, after the callback when a result exists.
 */
package app.config.task;

import analytics.event.EventIdRegistry;
import app.athena.AnalyticsSdk;
import app.athena.TrackException;
import app.config.ConfigCallback;
import app.config.model.ConfigSet;
import app.config.model.SampleRule;
import app.net.config.ApiUtils;
import app.network.base.Result;
import app.network.util.LoggerProxy;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取单个 AppConfig 的任务。
 *
 * <p>请求完成后:
 * <ul>
 *   <li>成功(code 0):解析 appConfig,更新 rules、维度和下次轮询时间</li>
 *   <li>code 1:只更新维度和下次轮询时间</li>
 *   <li>其他:增加 rt 计数</li>
 * </ul>
 */
public class AppConfigTask extends app.network.base.AppConfigTask {
    /**
     * Config group this task updates; every write to it happens inside the posted Runnable.
     */
    public final ConfigSet config;
    /** 请求结束后写入 config.dim 的值 */
    public final int sequence;
    /** 下次轮询间隔(毫秒) */
    public final long delayMillis;
    /**
     * Optional; when null the result is not reported to anyone.
     */
    public final ConfigCallback callback;
    /**
     * Supplies pendingCount, which each call() decrements once, and the registry used to find the
     * default config set.
     */
    public final RequestManager owner;

    /**
     * configId, url and timeoutMs go to the base task; the other arguments are kept for when the
     * result is handled.
     */
    public AppConfigTask(RequestManager owner, int configId, String url, long timeoutMs
            , ConfigSet config, int sequence, long delayMillis, ConfigCallback callback) {
        super(configId, url, timeoutMs);
        this.owner = owner;
        this.config = config;
        this.sequence = sequence;
        this.delayMillis = delayMillis;
        this.callback = callback;
    }

    @Override
    public Result<String> call() {
        // The base class performs the request; a null result means nothing is posted, so the
        // pending count is released here instead of in the Runnable.
        Result<String> result = super.call();
        if (result == null) {
            owner.pendingCount.decrementAndGet();
            LoggerProxy.logger.error("GetAppConfigTask return null");
        } else {
            // 在 handler 上优先处理请求结果
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    // Stays false unless code is 0; it becomes the callback's second argument.
                    boolean payload = false;
                    switch (result.code) {
                        case 0:
                            // 成功:解析服务器返回的 appConfig JSON,更新 rules + 维度 + 时间戳
                            LoggerProxy.logger.info("appConfig = " + result.data);
                            try {
                                JSONObject json = new JSONObject(result.data);
                                // ver is optional; without it the previous version is kept.
                                if (json.has("ver")) {
                                    config.ver = json.getLong("ver");
                                }
                                JSONArray data;
                                // An absent or empty data array leaves every existing rule
                                // untouched.
                                if (json.has("data") && (data = json.getJSONArray("data")).length() > 0) {
                                    // 第一组的 cfg 作为其余组缺省值
                                    JSONObject defaults = data.getJSONObject(0).getJSONObject("cfg");
                                    // Each group lists rule ids in tids and shares one cfg; for
                                    // each field the group's own value wins, else the first
                                    // group's value, else a fixed fallback. A tid repeated in a
                                    // later group is found again by findRuleById and overwritten
                                    // with the later group's values.
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject cfg = data.getJSONObject(i).getJSONObject("cfg");
                                        JSONArray tids = data.getJSONObject(i).getJSONArray("tids");
                                        for (int n = 0; n < tids.length(); n++) {
                                            long tid = tids.getLong(n);
                                            SampleRule rule = config.findRuleById(tid);
                                            // Unknown ids get a fresh SampleRule appended, so
                                            // rules only grow here; ids absent from the response
                                            // are kept.
                                            if (rule == null) {
                                                rule = new SampleRule();
                                                rule.ruleId = tid;
                                                config.rules.add(rule);
                                            }
                                            int cv = defaults.optInt("cv", 0);
                                            if (cfg.has("cv")) {
                                                cv = cfg.getInt("cv");
                                            }
                                            // cv is in minutes: cv 5 gives 300000 ms, while 0 or a
                                            // negative value is stored unchanged, e.g. -1 stays
                                            // -1.
                                            rule.config.interval = cv > 0 ? cv * 60000L : cv;
                                            int gmin = defaults.optInt("gmin", 0);
                                            if (cfg.has("gmin")) {
                                                gmin = cfg.getInt("gmin");
                                            }
                                            rule.config.gaidMin = gmin;
                                            int gmax = defaults.optInt("gmax", 100);
                                            if (cfg.has("gmax")) {
                                                gmax = cfg.getInt("gmax");
                                            }
                                            rule.config.gaidMax = gmax;
                                            int num = defaults.optInt("num", 0);
                                            if (cfg.has("num")) {
                                                num = cfg.getInt("num");
                                            }
                                            rule.config.num = num;
                                            int s = defaults.optInt("s", 10);
                                            if (cfg.has("s")) {
                                                s = cfg.getInt("s");
                                            }
                                            // s is in minutes with fallback 10, so a missing s
                                            // gives 600000 ms.
                                            rule.config.s = s * 60000L;
                                            int iw = defaults.optInt("iw", 0);
                                            if (cfg.has("iw")) {
                                                iw = cfg.getInt("iw");
                                            }
                                            rule.config.iw = iw;
                                            int ur = defaults.optInt("ur", 100);
                                            if (cfg.has("ur")) {
                                                ur = cfg.getInt("ur");
                                            }
                                            rule.config.userRatio = ur;
                                            int frq = defaults.optInt("frq", 0);
                                            if (cfg.has("frq")) {
                                                frq = cfg.getInt("frq");
                                            }
                                            // frq is in minutes, computed in int arithmetic: frq 2
                                            // gives 120000 ms.
                                            rule.config.frq = frq * 60 * 1000;
                                            int stats = defaults.optInt("stats", 0);
                                            if (cfg.has("stats")) {
                                                stats = cfg.getInt("stats");
                                            }
                                            rule.config.stats = stats;
                                        }
                                    }
                                }
                                // Applied to all rules in config, including ones this response did
                                // not mention.
                                if (json.has("table")) {
                                    JSONObject table = json.getJSONObject("table");
                                    for (SampleRule rule : config.rules) {
                                        // Only non-empty names overwrite. A missing or empty entry
                                        // keeps the rule's previous key.
                                        String name = table.optString(String.valueOf(rule.ruleId), "");
                                        if (name.length() > 0) {
                                            rule.key = name;
                                        }
                                    }
                                }
                                // Runs for every AppConfig result but reads the DEFAULT set, which
                                // need not be this task's config.
                                ConfigSet defaultSet = owner.registry.findConfigSet(EventIdRegistry.DEFAULT);
                                if (defaultSet != null) {
                                    // 间隔至少 30 秒
                                    long interval = defaultSet.getFirstInterval();
                                    // Example: a first interval of 10000 ms is raised to 30000,
                                    // while 60000 is kept.
                                    if (interval < 30000L) {
                                        interval = 30000L;
                                    }
                                    ApiUtils.reportInterval = interval;
                                }
                            } catch (Exception e) {
                                // A parse error, such as a group without cfg or tids, stops the
                                // remaining updates, but rules changed before it stay changed.
                                LoggerProxy.logger.error(Log.getStackTraceString(e));
                                TrackException.report("updateAppConfig", e);
                            }
                            // Reached even after a parse failure, so code 0 always notifies the
                            // listener and reports payload true.
                            if (AnalyticsSdk.listener != null) {
                                AnalyticsSdk.listener.onPayload(config);
                            }
                            // 更新配置组的维度 + 下次轮询时间
                            config.dim = sequence;
                            // The next poll is measured from when the result is handled, not from
                            // when the task was created.
                            config.setNpt(System.currentTimeMillis() + delayMillis);
                            payload = true;
                            break;
                        // Code 1 keeps the rules as they are and only advances dim and the poll
                        // time; payload stays false.
                        case 1:
                            config.dim = sequence;
                            config.setNpt(System.currentTimeMillis() + delayMillis);
                            break;
                        default:
                            // Any other code only counts a retry; dim and the poll time keep their
                            // old values.
                            config.rt++;
                            break;
                    }
                    // The callback runs before pendingCount is decremented.
                    if (callback != null) {
                        callback.onResult(config.configId, payload);
                    }
                    owner.pendingCount.decrementAndGet();
                }
            });
        }
        // The raw result is returned at once; the posted Runnable may not have run yet.
        return result;
    }
}
