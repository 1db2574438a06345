package app.network.track;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import analytics.event.store.EventStore;
import app.athena.EventTracker;
import app.net.config.ApiUtils;
import app.network.base.FileUtils;

/**
 * Uploads the stored events: every {@link ApiUtils#reportInterval}, and on request after a delay.
 * Uploads and their PostEventFileTasks run one at a time on {@link #uploadExecutor}.
 */
public class TrackManager {

    /**
     * A single daemon thread runs every upload and task in submission order, so uploads never
     * overlap.
     */
    public final ScheduledExecutorService uploadExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Athena Upload");
            thread.setDaemon(true);
            return thread;
        }
    });
    public final EventStore store;
    public final UploadHandler handler = new UploadHandler(this);
    public ScheduledFuture<?> nextUpload;

    public TrackManager(EventStore store) {
        this.store = store;
    }

    /**
     * Runs an upload and then the given work every report interval, read anew each time.
     */
    public void schedulePeriodic(final Runnable work) {
        // Rescheduling after each run, instead of using a fixed rate, means a changed
        // reportInterval applies from the next cycle. If upload or work throws, schedulePeriodic
        // is not reached and the cycle ends.
        uploadExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                upload();
                work.run();
                schedulePeriodic(work);
            }
        }, ApiUtils.reportInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Uploads after the delay, unless an upload is already due sooner.
     */
    public synchronized void requestUpload(long delayMs) {
        // A pending upload due within delayMs is kept. A later one is cancelled without
        // interrupting it and then replaced. For example, a pending upload 5000 ms away is
        // replaced by requestUpload(2000).
        if (nextUpload != null && !nextUpload.isDone()) {
            if (nextUpload.getDelay(TimeUnit.MILLISECONDS) <= delayMs) {
                return;
            }
            nextUpload.cancel(false);
        }
        // Synchronized, so concurrent callers cannot both replace nextUpload.
        nextUpload = uploadExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Uploads the event files of every tid that has some.
     */
    public void upload() {
        // The state is 1 only while an upload runs. The finally block resets it even if
        // uploadEvents throws.
        EventTracker.uploadState = 1;
        try {
            // The store lock is held across the file listing and every tid's upload.
            synchronized (store) {
                // The f_ and r_ files of one tid collapse into one entry, kept in listing order,
                // so each tid is uploaded once per pass.
                Set<Long> tids = new LinkedHashSet<>();
                for (File f : FileUtils.listFiles(store.baseDir + File.separator + ApiUtils.eventFileDir)) {
                    Long tid = FileUtils.tidOf(f);
                    if (tid != null) {
                        tids.add(tid);
                    }
                }
                for (long tid : tids) {
                    store.uploadEvents(tid, handler);
                }
            }
        } finally {
            EventTracker.uploadState = 0;
        }
    }

    public static class UploadHandler implements EventStore.UploadCallback {
        /**
         * A single handler is shared by every tid's upload.
         */
        public final TrackManager manager;

        public UploadHandler(TrackManager manager) {
            this.manager = manager;
        }
    }
}
