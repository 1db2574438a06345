package game.ad;

import static game.ad.AdHost.waitFor;
import static org.junit.Assert.assertEquals;

import com.transsion.gamead.bean.AdInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Paging through the ad-list server stand-in (a catalogue of 101..105) and recycling. */
@RunWith(RobolectricTestRunner.class)
public class PagedAdListTest {

    /**
     * Synchronized because page results and the test thread both touch it.
     */
    List<String> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records one line per answer, with ids joined by spaces. An empty answer records "".
     */
    PagedAdList.ResultCallback<AdInfo> callback = (items, total) -> {
        StringBuilder ids = new StringBuilder();
        for (AdInfo item : items) ids.append(ids.length() == 0 ? "" : " ").append(item.id);
        got.add(ids.toString());
    };

    @Before
    public void setUp() throws Exception {
        AdHost.reset();
        AdHost.sdk(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pagesUntilAShortPageThenServesDeliveredItemsAgainInTurn() throws Exception {
        // pages of 2, the next page asked for once the buffer is empty
        PagedAdList<AdInfo> list = new PagedAdList<>(new FloatAdLoader("3360365", null), Runnable::run, 2, 0);
        list.requestItems(1, callback); // parked until the first page arrives
        waitFor(() -> got.size() == 1);
        list.requestItems(2, callback); // the page's last item, then the first one again
        waitFor(() -> list.buffer.size() == 2 && !list.loading);
        list.requestItems(3, callback);
        waitFor(() -> list.buffer.size() == 1 && !list.loading);
        assertEquals(false, list.hasMore); // 1 item for a page of 2: the catalogue is done
        list.requestItems(1, callback); // no further page is asked for
        list.requestItems(4, callback); // wraps round the delivered items
        list.requestItems(0, callback);
        // Pages 101 102, 103 104 and 105 are each served once. Then delivered items come round
        // again, and a request for 0 gives "".
        assertEquals(Arrays.asList("101", "102 101", "103 104 102", "105", "103 104 105 101", ""), got);
        // 5 = 2 + 2 + 1, the items fetched over the three pages.
        assertEquals(5, list.offset);
        assertEquals(false, list.loading);
    }

    @Test
    public void aRequestAfterTheSourceEndedWithNoItemsIsAnsweredAtOnce() {
        // the executor runs no page load: the source's answer is given by hand
        PagedAdList<AdInfo> list = new PagedAdList<>(new FloatAdLoader("3360365", null), r -> { }, 2, 0);
        // The source answers with no items and no more to come.
        new PagedAdList.ListCallback<>(list).onLoaded(1, Collections.<AdInfo>emptyList(), false);
        list.requestItems(1, callback);
        // Answered empty at once, with nothing parked.
        assertEquals(Arrays.asList(""), got);
    }

    @Test
    public void aFailedPageAnswersParkedRequestsEmptyAndIsAskedForAgain() throws Exception {
        // the server refuses a request without an app key
        PagedAdList<AdInfo> list = new PagedAdList<>(new FloatAdLoader("", null), Runnable::run, 2, 0);
        list.requestItems(1, callback);
        waitFor(() -> got.size() == 1 && !list.loading);
        list.requestItems(1, callback);
        waitFor(() -> got.size() == 2 && !list.loading);
        assertEquals(Arrays.asList("", ""), got);
        // A failed page leaves hasMore set and offset at 0, so the next request asks for the same
        // page again.
        assertEquals(true, list.hasMore);
        assertEquals(0, list.offset);
    }
}
