package app.athena;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Orders scan results by signal level, strongest first.
 */
public final class WifiLevelComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        ScanResult sr1=(ScanResult) o1;
        ScanResult sr2=(ScanResult) o2;

        // Higher level sorts first, so the strongest signal leads.
        return sr2.level - sr1.level;

    }


}
