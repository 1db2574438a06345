/*
 * Registers a FloatAdEventLogger on the EventBus, then fetches account info, passing it an
 * AccountListener proxy created by EventBus.
 */
package game.ad;

import app.auth.session.UserHelper;
import app.auth.store.AccountListener;
import app.auth.store.EventBus;
import game.ad.response.FloatAdEventLogger;

public final class SdkInitTask implements Runnable {
    @Override
    public void run() {
        EventBus.register(new FloatAdEventLogger());
        AccountListener proxy = EventBus.createProxy(AccountListener.class);
        UserHelper.fetchAccountInfo(proxy);
    }
}
