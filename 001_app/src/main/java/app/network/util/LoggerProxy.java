package app.network.util;

import app.base.log.Logger;

/**
 * The analytics config tasks' logger.
 */
public class LoggerProxy {
    /**
     * This is the same instance as DeviceUtils.logger.
     */
    public static final Logger logger = DeviceUtils.logger;
}
