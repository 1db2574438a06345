package app.base.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

/**
 * Reads the SIM of the default subscription.
 */
public class SimInfo {

    /**
     * The raw IMSI, or null when there is no SIM or no permission to read it.
     */
    public static String getImsi() {
        try {
            // Without permission, or with no service, the exception is caught and null is
            // returned.
            TelephonyManager tm = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }
}
