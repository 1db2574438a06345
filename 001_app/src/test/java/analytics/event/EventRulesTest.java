/*
 * Checks two event rules: how EventBuilder turns each put's mode into a key suffix and a builder
 * mode that a Parcel round trip keeps, and how EventStore handles the files of one tid.
 * uploadEvents claims those files by renaming them, clears the temp dir and queues posts on the
 * TrackManager's executor. cleanupEvents then deletes the tid's files and its database rows.
 */
package analytics.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;

import com.transsion.core.CoreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import analytics.event.store.EventStore;
import app.net.config.ApiUtils;
import app.network.track.TrackManager;

@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    @Test
    public void modesMarkKeysAndTheFirstNonZeroModeSticks() {
        Bundle bundle = new Bundle();
        bundle.putString("k", "x");
        // As the expected JSON shows, every key gets a leading "_"; mode 1 adds "&add" and mode 2
        // adds "&append". The mode-1 string "t" and the null bundle "z" leave no key at all.
        EventBuilder builder = new EventBuilder()
                .putString("s", "v", 0)
                .putInt("n", 1, 1)
                .putString("t", "w", 1)
                .putInt("m", 2, 0)
                .putLong("l", 3L)
                .putBundle("z", null, 0)
                .putBundle("b", bundle, 2);

        assertEquals(2, builder.mode);
        assertEquals("{\"_s\":\"v\",\"_n&add\":1,\"_m\":2,\"_l\":3,\"_b&append\":{\"_k\":\"x\"}}",
                builder.json.toString());
        // A Parcel round trip must give back the same mode and the same JSON.
        Parcel parcel = Parcel.obtain();
        builder.writeToParcel(parcel, 0);
        // Rewinds to the start; without this createFromParcel would read from the end of the
        // written data.
        parcel.setDataPosition(0);
        EventBuilder copy = EventBuilder.CREATOR.createFromParcel(parcel);
        assertEquals(2, copy.mode);
        assertEquals(builder.json.toString(), copy.json.toString());
    }

    /**
     * Makes the directory if needed, and fails the test if the file was already there.
     */
    static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        return f;
    }

    /**
     * A sorted set, so higher(name) returns the name that sorts right after name, which is where
     * its renamed copy lands.
     */
    static TreeSet<String> names(File dir) {
        return new TreeSet<>(Arrays.asList(dir.list()));
    }

    @Test
    public void uploadClaimsTheTidsFilesAndCleanupDeletesThemWithTheirRows() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        EventStore store = new EventStore();
        File events = new File(store.baseDir, ApiUtils.eventFileDir);
        File temp = new File(store.baseDir, ApiUtils.eventTempDir);
        // Two unclaimed tid-5 files, one already claimed with an "upload" suffix, one of tid 56
        // (also starting with "5"), and one name outside the pattern.
        file(events, "f_5-1");
        file(events, "r_5-2");
        file(events, "f_5-3upload99");
        file(events, "f_56-1");
        file(events, "note");
        file(temp, "part");
        TrackManager manager = new TrackManager(store);
        // A task blocked on a latch that is never released holds the executor, so the posts
        // uploadEvents submits stay queued and shutdownNow can count them without sending
        // anything.
        CountDownLatch hold = new CountDownLatch(1);
        manager.uploadExecutor.submit(() -> {
            hold.await();
            return null;
        });

        store.uploadEvents(5, manager.handler);
        assertEquals("one post per file of tid 5", 3, manager.uploadExecutor.shutdownNow().size());
        TreeSet<String> claimed = names(events);
        assertEquals(5, claimed.size());
        assertTrue(claimed.containsAll(Arrays.asList("f_5-3upload99", "f_56-1", "note")));
        // Each unclaimed tid-5 file is renamed to its own name plus "upload" and a suffix; the
        // other three names stay as they were.
        assertTrue(claimed.higher("f_5-1").startsWith("f_5-1upload"));
        assertTrue(claimed.higher("r_5-2").startsWith("r_5-2upload"));
        assertFalse(temp.exists());

        // A tid-5 row, so that cleanup has a row to delete and reports it.
        ContentValues row = new ContentValues();
        row.put("tid", 5);
        store.db.openHelper.getWritableDatabase().insert("events", null, row);
        AtomicReference<String> deleted = new AtomicReference<>();
        store.cleanupEvents(Collections.singletonList(5L), true, deleted::set);
        // Cleanup removes every file but the tid-56 one, including the already-claimed file and
        // "note"; the callback receives the deleted row count as the string "1".
        assertEquals(Collections.singleton("f_56-1"), names(events));
        assertEquals("1", deleted.get());
    }
}
