package app.network.config.manager;

import app.config.model.ConfigStore;
import app.net.config.ApiUtils;

/**
 * Holds the analytics engine's configs.
 */
public class ConfigManager {

    public final ConfigStore configHolder = new ConfigStore();

    /**
     * The device facts sent with every upload, or null when they cannot be read.
     */
    public Object getParams() {
        try {
            // Any exception while reading device info is swallowed, and the caller gets null.
            return ApiUtils.getDeviceInfo();
        } catch (Exception e) {
            return null;
        }
    }
}
