/*
 * Supplies pages of float ad entries to a PagedAdList. The nested FloatAdResponseCallback turns
 * one server reply into a single LoadCallback.onLoaded call. When an event sink is set, it also
 * sends an AdResult carrying FloatAdOptions. The reply must be stored in response, with
 * responseReceived set, before onResult runs, because onResult reads response whenever that flag
 * is true.
 */
package game.ad;

import android.util.Log;

import com.transsion.gamead.bean.AdInfo;
import com.transsion.gamead.bean.FloatAdInfoResponse;

import game.ad.response.AdResult;
import game.ad.response.FloatAdOptions;
import game.ad.response.FloatAdRequestEvents;
import app.auth.callback.FloatAdCallback;

import java.util.Collections;
import java.util.List;

public class FloatAdLoader implements PagedAdList.DataSource<AdInfo> {

    public final FloatAdRequestEvents requestCallback;
    public final String appKey;

    public FloatAdLoader(String appKey, FloatAdRequestEvents requestCallback) {
        this.appKey = appKey;
        this.requestCallback = requestCallback;
    }

    public static class FloatAdResponseCallback extends FloatAdCallback<FloatAdInfoResponse> {

        public final PagedAdList.LoadCallback<AdInfo> callback;
        public FloatAdInfoResponse response;
        public boolean responseReceived;
        /**
         * Page size the reply's list length is compared against to decide whether more pages may
         * follow.
         */
        public final int pageSize;
        public final FloatAdRequestEvents requestCallback;

        public FloatAdResponseCallback(PagedAdList.LoadCallback<AdInfo> callback, int pageSize, FloatAdRequestEvents requestCallback) {
            this.callback = callback;
            this.requestCallback = requestCallback;
            this.pageSize = pageSize;
        }

        @Override
        public void onResult(int stage, boolean success) {
            if (FloatAd.DEBUG) {
                Log.v("GameFloatAd", "end()-> status = " + stage);
            }
            // Without a received response, onLoaded gets a null status, a null list and true. The
            // event sink then gets a failed AdResult tagged loadDataFail.
            if (responseReceived) {
                final int status = response.status;
                // Only status 1 counts as success; any other status delivers an empty list and no
                // next page.
                final boolean isSuccess = status == 1;
                final List<AdInfo> adList = response.list;
                // A null list counts as zero entries. With pageSize 10, a null list or 9 entries
                // gives hasNext false, and 10 or more gives true.
                final int listLen = adList == null ? 0 : adList.size();
                if (isSuccess) {
                    // a full page means more data may follow
                    boolean hasNext = listLen >= pageSize;
                    callback.onLoaded(status, adList, hasNext);
                } else {
                    callback.onLoaded(status, Collections.<AdInfo>emptyList(), false);
                }
                if (requestCallback != null) {
                    // The first AdResult argument is true whenever a response arrived, even when
                    // its status was not 1. Success and the list length travel in FloatAdOptions.
                    requestCallback.onRequestResult(new AdResult<>(true, null, new FloatAdOptions(isSuccess, listLen)));
                }
            } else {
                callback.onLoaded(null, null, true);
                if (requestCallback != null) {
                    requestCallback.onRequestResult(new AdResult<FloatAdOptions>(false, "loadDataFail", null));
                }
            }
        }
    }
}
