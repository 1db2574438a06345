package app.bind;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the bound service's binder to the thread waiting in awaitBinder.
 */
public class BinderConnection implements ServiceConnection {

    /**
     * Capacity one: while a binder waits to be taken, offer drops a second one.
     */
    public final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binders.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Blocks until the service connects.
     */
    public IBinder awaitBinder() throws InterruptedException {
        // No timeout. onServiceConnected arrives on the main thread, so waiting there never
        // returns.
        return binders.take();
    }
}
