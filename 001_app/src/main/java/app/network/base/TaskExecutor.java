package app.network.base;

import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one at a time on a single thread that stops after 5 idle minutes. Each key is held in
 * the task map until its task finishes.
 */
public class TaskExecutor implements Marker {
    public ExecutorService executor;
    public Map<String, BaseTask> tasks;
    public Handler handler;

    public TaskExecutor(Handler handler) {
        this.handler = handler;
        tasks = Collections.synchronizedMap(new HashMap<String, BaseTask>());
        executor = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), new NetworkThreadFactory());
    }

    public void enqueue(BaseTask task) {
        if (executor == null) {
            return;
        }

        // skip tasks whose key is already queued or running
        if (tasks.containsKey(task.getKey())) {
            return;
        }

        task.handler = handler;
        task.host = this;
        // The key is stored before the task is submitted, so a task that finishes at once still
        // removes its own key.
        tasks.put(task.getKey(), task);
        executor.execute(task);
    }

    public static class NetworkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("Athena Network");
            return thread;
        }
    }

}
