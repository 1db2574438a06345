/*
 * Integer codes for the two transports NetworkMonitor distinguishes.
 */
package app.network;

public class TransportType {
    public static final int TRANSPORT_CELLULAR;
    public static final int TRANSPORT_WIFI;
    static {
        TRANSPORT_CELLULAR = 0;
        TRANSPORT_WIFI = 1;
    }
}
