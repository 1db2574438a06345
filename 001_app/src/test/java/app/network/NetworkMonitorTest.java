/*
 * Tests how NetworkMonitor describes a network, as a transport code and a generation name, and how
 * its NetCallback keeps the current network in monitor.current. The first available network
 * becomes current, and a cellular network does not displace Wi-Fi. Losing the current network
 * falls back to another known one. netTypeLive posts only when the transport code changes. Updates
 * arrive through the main looper, so each callback is followed by idling it.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.auth.CoreSdk;

/** Which network the SDK reports as "net", and when its observers hear of a change. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    ConnectivityManager cm;
    NetworkMonitor monitor;
    /**
     * Records every transport code netTypeLive posts; its first entry, -1, is delivered by the
     * idle in setUp.
     */
    final List<Integer> posted = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CoreSdk.instance = new CoreSdk(new CoreSdk.Builder(app, "3360365"));
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        monitor = new NetworkMonitor();
        monitor.netTypeLive.observeForever(posted::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fake connected network whose capabilities hold the given transports. Its
     * NetworkInfo is always mobile with subType, which sets the generation name of cellular
     * networks.
     */
    Network network(int id, int subType, int... transports) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int t : transports) {
            shadowOf(caps).addTransportType(t);
        }
        shadowOf(cm).setNetworkCapabilities(network, caps);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, subType, true, NetworkInfo.State.CONNECTED));
        return network;
    }

    String info(Network network) {
        NetworkMonitor.NetInfo info = NetworkMonitor.buildNetInfo(cm, network, null);
        return info.transport + " " + info.generalName;
    }

    @Test
    public void transportAndGenerationOfANetwork() {
        // Reported codes are 0 for cellular, 1 for Wi-Fi, 7 for other transports and -1 with no
        // network. A network with both cellular and Wi-Fi transports is reported as Wi-Fi.
        assertEquals("1 Wifi", info(network(101, 0, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI)));
        assertEquals("0 4G", info(network(102, TelephonyManager.NETWORK_TYPE_LTE, NetworkCapabilities.TRANSPORT_CELLULAR)));
        assertEquals("0 3G", info(network(103, TelephonyManager.NETWORK_TYPE_HSPAP, NetworkCapabilities.TRANSPORT_CELLULAR)));
        assertEquals("0 2G", info(network(104, TelephonyManager.NETWORK_TYPE_GSM, NetworkCapabilities.TRANSPORT_CELLULAR)));
        assertEquals("7 Others", info(network(105, 0, NetworkCapabilities.TRANSPORT_ETHERNET)));
        assertEquals("-1 Lost", info(null));
        // With subtype 0 the generation comes from the name string: "wcdma" maps to 3G, while
        // "LTE-A" gives Unknown.
        assertEquals("3G", NetworkMonitor.getNetworkGeneration(TransportType.TRANSPORT_CELLULAR, 0, "wcdma"));
        assertEquals("Unknown", NetworkMonitor.getNetworkGeneration(TransportType.TRANSPORT_CELLULAR, 0, "LTE-A"));
    }

    /**
     * Runs a callback, drains the main looper so posted updates are applied, and returns the
     * current network.
     */
    NetworkMonitor.NetInfo after(Runnable callback) {
        callback.run();
        shadowOf(Looper.getMainLooper()).idle();
        return monitor.current.get();
    }

    @Test
    public void firstNetworkDecidesWifiHoldsAndObserversHearTransportChangesOnly() {
        NetworkMonitor.NetCallback callback = monitor.new NetCallback();
        Network cell = network(201, TelephonyManager.NETWORK_TYPE_HSPAP, NetworkCapabilities.TRANSPORT_CELLULAR);
        Network wifi = network(202, 0, NetworkCapabilities.TRANSPORT_WIFI);
        // Cellular arrives first and becomes current, posting 0.
        after(() -> callback.onAvailable(cell));
        assertEquals("3G", after(() -> callback.onAvailable(wifi)).generalName); // queued behind the first
        // Re-registering the cellular network with an LTE subtype changes the NetworkInfo that the
        // next capabilities change reads.
        shadowOf(cm).addNetwork(cell, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // same transport, new generation: current changes, observers hear nothing
        assertEquals("4G", after(() -> callback.onCapabilitiesChanged(cell, cm.getNetworkCapabilities(cell))).generalName);
        assertEquals("Wifi", after(() -> callback.onLost(cell)).generalName); // falls back to the next network
        // while on Wi-Fi a cellular network cannot take over
        assertEquals("Wifi", after(() -> callback.onCapabilitiesChanged(cell, cm.getNetworkCapabilities(cell))).generalName);
        // onLosing neither changes the current network nor posts; the onLost that follows switches
        // to Lost and posts -1.
        after(() -> callback.onLosing(wifi, 100));
        assertEquals("Lost", after(() -> callback.onLost(wifi)).generalName);
        // The entries are -1 from setUp, 0 for cellular, 1 when Wi-Fi took over and -1 when
        // nothing was left. The 3G to 4G change posted nothing.
        assertEquals(Arrays.asList(-1, 0, 1, -1), posted);
    }

    @Test
    public void losingWifiFallsBackToTheCellularNetworkBesideIt() {
        NetworkMonitor.NetCallback callback = monitor.new NetCallback();
        Network wifi = network(301, 0, NetworkCapabilities.TRANSPORT_WIFI);
        Network cell = network(302, TelephonyManager.NETWORK_TYPE_LTE, NetworkCapabilities.TRANSPORT_CELLULAR);
        after(() -> callback.onAvailable(wifi));
        after(() -> callback.onAvailable(cell));
        // Wi-Fi came first, so it stayed current while cellular was added. Losing it switches to
        // cellular, and posted gets 1 then 0 after the initial -1.
        assertEquals("4G", after(() -> callback.onLost(wifi)).generalName);
        assertEquals(Arrays.asList(-1, 1, 0), posted);
    }
}
