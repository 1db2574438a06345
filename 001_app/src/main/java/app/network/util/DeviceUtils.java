package app.network.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.TimeZone;

import app.base.log.Logger;

/**
 * The analytics engine's logger and device helpers.
 */
public class DeviceUtils {

    public static final Logger logger = new Logger("Athena");

    /**
     * The advertising id used to sample this device; null until it is known.
     */
    public static volatile String gaid;

    public static volatile boolean screenOn = true;

    public static volatile boolean testMode;

    /**
     * GMT offset of the device's time zone, in minutes.
     */
    public static int gmtOffset;

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may give null. A null manager, or no active network, counts as not
        // connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the calling process or this app itself.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void updateGmtOffset() {
        // getOffset includes daylight saving at the current instant. For example, +05:30 gives
        // 330. It is only recomputed when this method is called again.
        gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * The app id a tid belongs to: its first four digits, e.g. 3622001 gives 3622.
     */
    public static Integer leadingDigits(long tid) {
        // Integer division drops trailing digits until fewer than five remain. For example, 36220
        // also gives 3622. Values below 10000 come back unchanged.
        while (tid >= 10000) {
            tid /= 10;
        }
        return (int) tid;
    }
}
