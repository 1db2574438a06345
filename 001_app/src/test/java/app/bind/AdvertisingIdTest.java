/*
 * Checks DeviceUtils.getAdvertisingId through Robolectric's service-binding shadow. The call binds
 * to the ad id service, reads the id over the returned binder and then unbinds. The test expects
 * it to refuse the main thread, a device without the store package, and a bind that fails. The
 * Binder in the first test answers the transactions the call makes, so the test pins the parcel
 * layout as well as the result.
 */
package app.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Parcel;

import app.athena.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

    /**
     * The shadow maps this intent action to the fake service; enforceInterface checks the
     * descriptor on each incoming parcel.
     */
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the lookup on a new thread because a main-thread call throws IllegalStateException. It
     * waits at most 10 seconds and rethrows the cause of an ExecutionException, so assertThrows
     * sees the original type, for example NameNotFoundException.
     */
    private ServiceToken offMainThread() throws Throwable {
        FutureTask<ServiceToken> task = new FutureTask<>(() -> DeviceUtils.getAdvertisingId(app));
        new Thread(task).start();
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    /**
     * Registers the store package with the shadow package manager; before this call the lookup
     * fails with NameNotFoundException.
     */
    private void installPlayStore() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void idIsReadOverTheBoundServiceBinder() throws Throwable {
        installPlayStore();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(DESCRIPTOR);
                // Transaction 1 replies with the id, and transaction 2 replies with 0 only when
                // its first int argument is 1. Any other code returns false, which fails the
                // transaction.
                if (code == 1) {
                    reply.writeNoException();
                    reply.writeString("ad-id-42");
                    return true;
                }
                if (code == 2 && data.readInt() == 1) {
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                }
                return false;
            }
        };
        Intent intent = new Intent(ACTION).setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdIdService"), service);
        // Delivers onServiceConnected inside bindService, so the worker thread gets the binder
        // without a looper pass.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);

        assertEquals("ad-id-42", offMainThread().id);
        // Exactly one connection has been unbound once the id has been read.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void mainThreadMissingStoreAndFailedBindAreRefused() {
        assertThrows(IllegalStateException.class, () -> DeviceUtils.getAdvertisingId(app));
        assertThrows(PackageManager.NameNotFoundException.class, this::offMainThread);
        installPlayStore();
        // With the action unbindable, bindService fails and the lookup throws IOException with the
        // message checked below.
        shadowOf(app).declareActionUnbindable(ACTION);
        IOException e = assertThrows(IOException.class, this::offMainThread);
        assertEquals("Google Play connection failed", e.getMessage());
    }
}
