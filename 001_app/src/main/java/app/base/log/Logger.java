/*
 * Writes messages to logcat under the tag given at construction. log and debug use debug priority,
 * and info and error use their own. Each goes through print.
 */
package app.base.log;

import android.util.Log;

/**
 * Writes to logcat under one tag.
 */
public class Logger {

    public final Config config;

    public Logger(String tag) {
        this.config = new Config(tag);
    }

    public void log(Object msg) {
        debug(msg);
    }

    public void debug(Object msg) {
        print(Log.DEBUG, config.tag, new Object[]{msg});
    }

    public void info(Object msg) {
        print(Log.INFO, config.tag, new Object[]{msg});
    }

    public void error(Object msg) {
        print(Log.ERROR, config.tag, new Object[]{msg});
    }

    /**
     * The parts are joined with spaces into one line at the given priority.
     */
    public void print(int priority, String tag, Object[] parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // The space goes only between parts: ["a", null] prints "a null", and a single part
            // prints unchanged.
            if (sb.length() > 0) sb.append(' ');
            sb.append(part);
        }
        Log.println(priority, tag, sb.toString());
    }

    public static class Config {
        public final String tag;

        public Config(String tag) {
            this.tag = tag;
        }
    }
}
