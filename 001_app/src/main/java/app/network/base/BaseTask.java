/*
 * Base for queued network work. run executes call, drops its result, and then unregisters the
 * task's key from its host.
 */
package app.network.base;

import android.os.Handler;
import android.util.Log;

import app.network.util.DeviceUtils;

public abstract class BaseTask<T> implements Runnable, Comparable {
    public int priority = 1;
    public volatile boolean cancelled = false;
    public Handler handler;
    public Marker host;

    public String getKey() {
        return Integer.toString(priority);
    }

    public abstract T call();

    @Override
    public void run() {
        try {
            // Any exception is logged and not thrown, so the key removal below always runs.
            call();
        } catch (Exception e) {
            DeviceUtils.logger.error(Log.getStackTraceString(e));
        }

        if (host != null) {
            // The cast assumes host is a TaskExecutor.
            TaskExecutor executor = (TaskExecutor) host;
            executor.tasks.remove(getKey());
        }
    }

    @Override
    public int compareTo(Object object) {
        if (object instanceof BaseTask) {
            int priority = ((BaseTask) object).priority;
            if (priority < this.priority) {
                return -1;
            } else if (priority == this.priority) {
                return 0;
            } else {
                return 1;
            }
        }
        return -1;
    }

}
