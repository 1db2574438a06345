package app.config;

/**
 * 配置更新结果回调。
 */
public abstract class ConfigCallback {

    /**
     * 配置更新完成的回调。
     *
     * @param configId 配置组 id(GlobalConfig 的 id 为 0,AppConfig 的 id 为其 configId)
     * @param payload 是否成功更新了 AppConfig(GlobalConfig 永远是 false)
     */
    public abstract void onResult(int configId, boolean payload);
}
