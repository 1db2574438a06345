/*
 * Tests TaskExecutor's one-task-per-key rule. enqueue drops a task whose key is already queued or
 * running, and the key is freed when its task ends, even when the task ends inside enqueue. The
 * second test runs PostEventFileTask against a local HttpServer. It checks that a file of event
 * lines is posted with its tid and line count, and deleted only after a code 0 answer.
 */
package app.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import app.config.model.UploadConfig;
import app.network.base.BaseTask;
import app.network.base.PostEventFileTask;
import app.network.base.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * The task records its key when it starts and then blocks on the shared latch, so the test
     * decides when every task ends; an interrupt just ends the wait.
     */
    static BaseTask<Void> task(String key, List<String> runs, CountDownLatch release) {
        return new BaseTask<Void>() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public Void call() {
                runs.add(key);
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        };
    }

    @Test
    public void aKeyQueuedOrRunningDropsTasksWithThatKeyUntilItsTaskEnds() throws Exception {
        TaskExecutor executor = new TaskExecutor(null);
        List<String> runs = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        BaseTask<Void> first = task("a", runs, release);
        executor.enqueue(first);
        executor.enqueue(task("a", runs, release));
        executor.enqueue(task("b", runs, release));
        // The second "a" was dropped and the first kept; tasks holds one entry per key, hence two
        // entries.
        assertSame(first, executor.tasks.get("a"));
        assertEquals(2, executor.tasks.size());

        // Opening the latch lets both tasks finish. Polling for up to 250 × 20 ms = 5 seconds
        // waits for their keys to be removed.
        release.countDown();
        for (int i = 0; i < 250 && !executor.tasks.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(executor.tasks.isEmpty());
        // The latch is already open, so this task ends at once. Its key "a" is accepted because
        // the first "a" has finished.
        executor.enqueue(task("a", runs, release));
        for (int i = 0; i < 250 && runs.size() < 3; i++) {
            Thread.sleep(20);
        }
        // Each key started once before the release, and "a" started a second time after it.
        assertEquals("[a, b, a]", runs.toString());

        // a task that ends before enqueue returns still removes its key
        executor.executor = MoreExecutors.newDirectExecutorService();
        // The direct executor service runs call() on this thread before enqueue returns, and the
        // open latch lets it end at once.
        executor.enqueue(task("c", runs, release));
        assertTrue(executor.tasks.isEmpty());
    }

    @Test
    public void aFileIsDeletedOnlyWhenTheServerAnswersCodeZero() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            posts.add(ex.getRequestHeaders().getFirst("X-Tid") + " " + ex.getRequestHeaders().getFirst("X-Lines"));
            // The first request is answered with code 1 and every later one with code 0.
            byte[] out = (posts.size() == 1 ? "{\"code\":1}" : "{\"code\":0}").getBytes(UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "f_7-1upload1");
            Files.write(file.toPath(), "{\"event\":\"a\"}\n{\"event\":\"b\"}\n".getBytes(UTF_8));
            UploadConfig config = new UploadConfig();
            config.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/log/upload";

            // Code 1 leaves the file in place; the second run gets code 0 and deletes it. Both
            // posts carried tid 7 and a count of 2, one per JSON line written above.
            new PostEventFileTask(7, file, config).run();
            assertTrue(file.exists());
            new PostEventFileTask(7, file, config).run();
            assertFalse(file.exists());
            assertEquals("[7 2, 7 2]", posts.toString());
        } finally {
            server.stop(0);
        }
    }
}
