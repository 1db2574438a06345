/*
 * Keeps a buffer of ad items fetched page by page from a remote list and hands them out on
 * request. When the buffer runs short, it cycles through items it has already delivered.
 * requestItems takes items from the buffer under the write lock, parks a callback when nothing can
 * be returned yet, and calls loadNextPage once the buffer is at or below the prefetch threshold.
 * loadNextPage runs on the executor and requests a page at the current offset. The response
 * reaches ListCallback, which appends the items, advances offset and replays the parked requests.
 * The loading and hasMore flags gate new fetches.
 */
package game.ad;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;

import app.net.client.RetrofitFactory;
import game.ad.response.AdListApi;
import game.ad.response.FloatAdRequestEvents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PagedAdList<T> {

    /**
     * Has no methods; loadNextPage casts it to FloatAdLoader, so any other implementation fails
     * there.
     */
    public interface DataSource<T> {
    }

    public interface LoadCallback<T> {
        /**
         * When a page comes back empty, status is handed to the parked callbacks. hasMore false
         * stops all later fetches.
         */
        void onLoaded(Integer status, List<T> items, boolean hasMore);
    }

    public interface ResultCallback<T> {
        void onItems(List<T> items, Integer status);
    }

    public final int pageSize;
    /**
     * After a request, the next page is fetched if the buffer holds this many items or fewer. A
     * negative constructor value becomes 3.
     */
    public final int prefetchThreshold;
    public final DataSource<T> dataSource;
    public final Executor executor;

    /**
     * Count of items received so far; it is sent as the offset of the next request.
     */
    public int offset;
    public final List<T> buffer;
    /**
     * Every item handed out from the buffer, in order; fillFromRecycled reuses them when the
     * buffer is short.
     */
    public final List<T> recycled;
    /**
     * Position in recycled where the next fill starts; it wraps to 0 once past the end.
     */
    public int recycleIndex;
    public boolean loading;
    public boolean hasMore;
    /**
     * Keyed by callback, so one callback is parked at most once, with the count it last asked for.
     */
    public final SimpleArrayMap<ResultCallback<T>,Integer> pendingRequests;
    public final ReentrantReadWriteLock.WriteLock writeLock;
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public PagedAdList(@NonNull DataSource<T> dataSource, @NonNull Executor executor, int pageSize, int prefetchThreshold) {
        writeLock = lock.writeLock();
        buffer = new ArrayList<>();
        recycled = new ArrayList<>();
        loading = false;
        hasMore = true;
        pendingRequests = new SimpleArrayMap<>(1);

        this.dataSource = dataSource;
        this.executor = executor;
        this.pageSize = pageSize;
        this.prefetchThreshold = prefetchThreshold >= 0 ? prefetchThreshold : 3;

        // The first page is requested from the constructor, so items can arrive before the first
        // requestItems call.
        loadNextPage();
    }

    /**
     * A count of zero or less is answered at once with an empty list and a null status.
     */
    public void requestItems(int count, ResultCallback<T> callback) {
        if (count <= 0) {
            callback.onItems(Collections.emptyList(), null);
            return;
        }
        writeLock.lock();
        final List<T> buffer = this.buffer;
        // Example: a count of 5 with 2 items buffered takes both, moves them to recycled and
        // leaves 3 to fill from recycled.
        int fetchCount = Math.min(count, buffer.size());
        List<T> result = new ArrayList<>(count);

        for (int i = 0; i < fetchCount; i++) {
            final T data = buffer.remove(0);
            recycled.add(data);
            result.add(data);
        }

        int remainCount = count - fetchCount;

        if (remainCount > 0) {
            fillFromRecycled(result, remainCount);
        }

        final int bufferSize = buffer.size();
        final int resultSize = result.size();
        // A request is parked only when nothing could be returned and another page may come; a
        // second request with the same callback replaces the earlier count.
        final boolean parked = resultSize == 0 && hasMore;
        if (parked) {
            // nothing to deliver yet; answered once the next page arrives
            pendingRequests.put(callback,count);
        }
        // The prefetch and the callback below run after the lock is released.
        writeLock.unlock();

        // bufferSize is what remains after this request, so draining down to the threshold starts
        // a fetch. loadNextPage ignores the call while loading or after the last page.
        if (bufferSize <= prefetchThreshold) {
            loadNextPage();
        }
        // Items found now, or no more pages to wait for, are delivered at once with a null status,
        // even as an empty list.
        if (!parked) {
            callback.onItems(result, null);
        }
    }

    /**
     * Starts a page fetch unless there is no data source, a fetch is outstanding, or the server
     * reported no more pages. loading is cleared only in ListCallback.onLoaded.
     */
    public final void loadNextPage() {
        if (dataSource == null) return;
        if (loading) return;
        if (!hasMore) return;
        loading = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final FloatAdLoader source = (FloatAdLoader) dataSource;
                // The callback holds the list weakly, so an outstanding network call does not keep
                // the list reachable.
                final ListCallback<T> callback = new ListCallback<>(PagedAdList.this);
                // offset and pageSize are read on the executor thread when the task runs, not when
                // it was queued.
                final int requestOffset = offset;
                final int size = pageSize;
                if (FloatAd.DEBUG) {
                    Log.v("GameFloatAd",
                            "run()-> start request ad info.  appKey = " + source.appKey + " , offset = " + requestOffset + " , size = "
                            + size);
                }
                // Retrofit enqueues the call asynchronously; the response callback is given the
                // ListCallback, the page size and the loader's request events.
                RetrofitFactory.create(AdListApi.class).fetchFloatAds(source.appKey, requestOffset, size)
                        .enqueue(new FloatAdLoader.FloatAdResponseCallback((LoadCallback) callback, size, source.requestCallback));
                final FloatAdRequestEvents events = source.requestCallback;
                if (events != null) {
                    events.onRequestStart();
                }
            }
        });
    }

    // Cycles through already delivered items when the buffer runs short.
    public final void fillFromRecycled(List<T> result, int count) {
        final List<T> recycled = this.recycled;
        final int size = recycled.size();
        // With nothing recycled yet, the result stays short of the count asked for.
        if (size == 0) return;
        if (recycleIndex > size - 1) recycleIndex = 0;

        // Example: with 4 recycled items, recycleIndex 3 and a count of 3, end is 1 and item 3 is
        // added. The index becomes 4, so the recursive call wraps to 0 and adds items 0 and 1.
        int end = Math.min(count, size - recycleIndex);
        int index = recycleIndex;
        int i = 0;
        while (i < end) {
            result.add(recycled.get(index + i));
            recycleIndex ++;
            i++;
        }
        int remainCount = count - end;

        if (remainCount > 0) {
            fillFromRecycled(result, remainCount);
        }
    }

    public static class ListCallback<T> implements LoadCallback<T> {
        public final WeakReference<PagedAdList<T>> owner;

        public ListCallback(PagedAdList<T> owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void onLoaded(Integer status, List<T> items, boolean hasMore) {
            final PagedAdList<T> list = owner.get();
            // A list that has been collected drops the page silently.
            if (list == null) return;
            list.hasMore = hasMore;
            final int size = items == null ? 0 : items.size();
            SimpleArrayMap<ResultCallback<T>,Integer> pendingRequest = null;
            list.writeLock.lock();
            if (size > 0) {
                list.buffer.addAll(items);
                list.offset += items.size();
            }
            // Parked requests are copied and cleared under the lock, then answered outside it, so
            // any retry that parks again lands in the now empty map.
            if (list.pendingRequests.size() > 0) {
                pendingRequest = new SimpleArrayMap<>(list.pendingRequests);
                list.pendingRequests.clear();
            }
            list.writeLock.unlock();
            // Cleared before the replay so that retried requests can start the next fetch.
            list.loading = false;

            final int requestsSize = pendingRequest == null ? 0 : pendingRequest.size();
            if (requestsSize > 0) {
                for (int i = 0; i < requestsSize; i++) {
                    ResultCallback<T> cb = pendingRequest.keyAt(i);
                    // When the page brought items, parked requests are retried in full; otherwise
                    // they get an empty list together with the status.
                    if (size > 0) {
                        Integer requestCount = pendingRequest.valueAt(i);
                        // A null count becomes 0, which requestItems answers at once with an empty
                        // list and a null status.
                        list.requestItems(requestCount == null ? 0 : requestCount, cb);
                    } else {
                        cb.onItems(Collections.emptyList(), status);
                    }
                }
            }
        }
    }
}
