package app.network.track;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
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

    public final ScheduledExecutorService uploadExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Athena Upload");
        thread.setDaemon(true);
        return thread;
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
    public void schedulePeriodic(Runnable work) {
        uploadExecutor.schedule(() -> {
            upload();
            work.run();
            schedulePeriodic(work);
        }, ApiUtils.reportInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Uploads after the delay, unless an upload is already due sooner.
     */
    public synchronized void requestUpload(long delayMs) {
        if (nextUpload != null && !nextUpload.isDone()) {
            if (nextUpload.getDelay(TimeUnit.MILLISECONDS) <= delayMs) {
                return;
            }
            nextUpload.cancel(false);
        }
        nextUpload = uploadExecutor.schedule(this::upload, delayMs, TimeUnit.MILLISECONDS);
    }

    public void upload() {
        EventTracker.uploadState = 1;
        try {
            synchronized (store) {
                for (long tid : pendingTids()) {
                    store.uploadEvents(tid, handler);
                }
            }
        } finally {
            EventTracker.uploadState = 0;
        }
    }

    /**
     * The tids that have event files, read from the names "f_<tid>-..." and "r_<tid>-...".
     */
    public Set<Long> pendingTids() {
        Set<Long> tids = new LinkedHashSet<>();
        for (File f : FileUtils.listFiles(store.baseDir + File.separator + ApiUtils.eventFileDir)) {
            String name = f.getName();
            int dash = name.indexOf('-');
            if ((name.startsWith("f_") || name.startsWith("r_")) && dash > 2) {
                try {
                    tids.add(Long.parseLong(name.substring(2, dash)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return tids;
    }

    public static class UploadHandler implements EventStore.UploadCallback {
        public final TrackManager manager;

        public UploadHandler(TrackManager manager) {
            this.manager = manager;
        }
    }
}
