package game.ad;

import com.transsion.gamead.bean.AdInfo;
import game.ad.response.FloatAdRequestEvents;
import app.auth.store.EventBus;

public class FloatAdLoaderHolder {

    /**
     * One shared paged list for the app's key, loading on the SDK executor. The two numbers 10
     * and 3 are passed as the list's paging arguments.
     */
    public static final PagedAdList<AdInfo> floatAdList
            = new PagedAdList<>(new FloatAdLoader(AdSdk.getInstance().appId, EventBus.createProxy(FloatAdRequestEvents.class)),
            AdSdk.getInstance().executor,
            10, 3);
}
