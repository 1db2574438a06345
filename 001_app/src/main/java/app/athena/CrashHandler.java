/*
 * Installs itself as the process-wide handler for uncaught exceptions, records crashes and
 * reported exceptions as analytics events, and then passes each crash to the handler that was
 * installed before it. Crashes of three system-related kinds go straight to that earlier handler
 * without being tracked. Every other crash produces a simple count event and a full event with
 * device details and a stack trace cut to 1024 characters. trackException turns a TrackException
 * into an "ev_athena" event and adds usable storage space for ids containing "sql". Neither path
 * tracks anything while the host app id is 0.
 */
package app.athena;

import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import analytics.event.EventBuilder;
import analytics.event.EventIdRegistry;
import com.transsion.core.CoreUtil;
import app.network.util.DeviceUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static CrashHandler instance;

    /**
     * This field is initialised before the constructor body runs, so it holds the handler that was
     * the default before this one replaced it. It is null if there was none.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler() {
        // Each construction installs this object as the default handler, so it chains to whichever
        // handler was the default at that moment.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        int tid = EventIdRegistry.hostAppId;
        if (DeviceUtils.isTestMode()) {
            DeviceUtils.logger.log("uncaughtException hostAppId = " + tid + "," + Log.getStackTraceString(e));
        }


        // A zero id means no host app is configured, so nothing is tracked, but the crash is still
        // forwarded after the one-second pause.
        if (tid != 0) {

            String type=e.getClass().getName();
            String stackTrace = Log.getStackTraceString(e);
            // these are passed on to the previous handler without being tracked
            if("java.util.concurrent.TimeoutException".equals(type) || "android.app.RemoteServiceException".equals(type)|| stackTrace.startsWith("java.lang.RuntimeException: android.os.DeadSystemException")) {

                // These skipped types return at once, without the one-second pause that tracked
                // crashes get.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                } else {
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
                return;
            }

            // The trace is cut to its first 1024 characters, so a 3000-character trace keeps only
            // its top frames.
            if (stackTrace.length() > 1024) {
                stackTrace = stackTrace.substring(0, 1024);
            }

            EventTracker.getTracker(tid).trackEvent("athena_crash_simple", new EventBuilder()
                    .putInt("count", 1, 1),tid);

            EventBuilder eventBuilder = new EventBuilder()
                    .putInt("pid", Process.myPid(), 0)
                    .putString("aver", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "null", 0)
                    .putString("model", Build.MODEL != null ? Build.MODEL : "null", 0)
                    .putString("message", e.getMessage() != null ? e.getMessage() : "null", 0)
                    .putString("stackTrace", stackTrace != null ? stackTrace : "null", 0);

            EventTracker.getTracker(tid).trackEvent("athena_crash_full", eventBuilder,tid);
        }

        try {
            // The pause comes after tracking and before forwarding, which gives the events queued
            // above one second before the process is ended.
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            // With no earlier handler, the process ends itself by killing its own pid and then
            // calling System.exit(10).
            Process.killProcess(Process.myPid());
            System.exit(10);
        }

    }

    public void trackException(TrackException exception) {
        int tid = EventIdRegistry.hostAppId;
        if (tid == 0) {
            DeviceUtils.logger.error("trackException tid not configure");
            return;
        }
        String eventId = exception.eventId;
        // addJSON failures are not reported
        if (eventId.contains("addJSON")) {
            return;
        }
        EventBuilder eventBuilder = new EventBuilder()
                .putInt("count", 1, 1)
                .putString("eid", eventId, 0)
                .putInt("pid", Process.myPid(), 2)

                .putBundle("extra", exception.extra, 2);

        Throwable cause = exception.getCause();
        String stackTrace;


        // A SQLiteFullException is recorded by class name only. Otherwise the trace comes from one
        // level deeper when the cause has its own cause. For example, a TrackException wrapping a
        // RuntimeException that wraps an IOException records the IOException trace.
        if (cause != null) {
            if (cause instanceof SQLiteFullException)
                stackTrace = cause.getClass().getName();
            else if (cause.getCause() != null) {
                stackTrace = Log.getStackTraceString(cause.getCause());
            } else {
                stackTrace = Log.getStackTraceString(cause);
            }
            if (stackTrace.length() > 1024) {
                stackTrace = stackTrace.substring(0, 1024);
            }
        } else {
            // A TrackException built from a Bundle has no cause, so it is recorded with the text
            // "null" as its trace.
            stackTrace = null;
        }

        eventBuilder = eventBuilder.putString("stackTrace", stackTrace != null ? stackTrace : "null", 0);

        if (eventId.contains("sql")) {
            // The value stays 0 when no context is available or when the space lookup throws.
            long availableBytes = 0;

            try {
                if (CoreUtil.isAvailable()) {
                    availableBytes = CoreUtil.getContext().getFilesDir().getUsableSpace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            eventBuilder.putLong("usableSpace", availableBytes);
        }

        EventTracker.getTracker(tid).trackEvent("ev_athena", eventBuilder, tid);
    }
}
