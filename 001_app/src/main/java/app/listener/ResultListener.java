package app.listener;

import app.config.model.ConfigSet;
import analytics.event.EventRecord;

/**
 * Callbacks for log messages, config payloads, run statistics and the outcome of sending log
 * batches.
 */
public interface ResultListener {
    /**
     * 收到日志消息。
     *
     * @param data 消息内容
     */
    void onMessage(String data);

    /**
     * 收到服务端返回的配置下发消息
     *
     * @param configSet 配置内容
     */
    void onPayload(ConfigSet configSet);

    /**
     * 回调运行统计。
     *
     * @param timestamp 记录时间戳
     * @param action    事件动作
     * @param guid      关联GUID
     */
    void onEvent(long timestamp, int action, String guid);

    /**
     * 日志批发送成功回调
     *
     * @param eventRecord 日志批回调
     */
    void onBatch(EventRecord eventRecord);

    /**
     * 日志批发送失败回调
     *
     * @param eventRecord 日志批回调
     * @param reason      失败原因
     */
    void onBatchRetry(EventRecord eventRecord, int reason);

    /**
     * Called with no arguments when the work is finished.
     */
    void onComplete();
}
