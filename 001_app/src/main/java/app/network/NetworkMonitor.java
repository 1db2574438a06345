/*
 * Tracks the device's current connection as a NetInfo (transport code, cellular subtype,
 * generation label) and posts transport changes to netTypeLive. On API 23 and up, a
 * NetworkCallback limited to cellular and Wi-Fi networks feeds buildNetInfo; on older releases, an
 * immediate snapshot plus a CONNECTIVITY_ACTION receiver does the same. Every change goes through
 * updateNetInfo. It drops duplicates, keeps Wi-Fi until Wi-Fi is reported lost, and posts only
 * when the transport code changes. The single instance lives in NetworkMonitorHolder, and its
 * constructor registers the callbacks, so CoreSdk's application must be set before the first
 * static getter or init() is called.
 */
package app.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.auth.CoreSdk;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class NetworkMonitor {
    /**
     * Carries only transport codes: -1 for no network, TransportType.TRANSPORT_CELLULAR (0),
     * TransportType.TRANSPORT_WIFI (1), or 7 for any other transport. postValue is used because
     * updates arrive on callback threads.
     */
    public final MutableLiveData<Integer> netTypeLive = new MutableLiveData<>();
    /**
     * Starts in the same lost state that buildNetInfo produces for a null network, so the static
     * getters can dereference it without a null check. Only non-null NetInfo values are ever
     * stored.
     */
    public final AtomicReference<NetInfo> current = new AtomicReference<>(new NetInfo(-1, 0, "Lost"));

    /**
     * Replaced as a whole on each link-properties change. Writers hold the list's own monitor, so
     * readers must synchronize on the same list to see a complete set.
     */
    public final List<String> dnsServers = new ArrayList<>();

    public NetworkMonitor() {
        // Seeds the observers with the lost code before any callback can post a real transport.
        netTypeLive.postValue(-1);
        registerCallbacks();
    }

    public static void init() {
        // Touching the holder creates the instance, which registers the callbacks.
        NetworkMonitor monitor = NetworkMonitorHolder.INSTANCE;
    }

    public static LiveData<Integer> getNetTypeLive() {
        return NetworkMonitorHolder.INSTANCE.netTypeLive;
    }

    public static int getTransport() {
        return NetworkMonitorHolder.INSTANCE.current.get().transport;
    }

    public static String getGeneralName() {
        return NetworkMonitorHolder.INSTANCE.current.get().generalName;
    }

    /**
     * Class initialization of this holder runs once and is thread-safe in the JVM, so concurrent
     * first calls share a single monitor and a single callback registration.
     */
    public static class NetworkMonitorHolder {
        public static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    /**
     * Returns a lost NetInfo (-1, 0, "Lost") when there is no network or no capabilities.
     * Otherwise the NetInfo carries the transport code, the cellular subtype and the label from
     * getNetworkGeneration.
     */
    @SuppressLint("MissingPermission")
    public static NetInfo buildNetInfo(ConnectivityManager connectivityManager, @Nullable  Network network, @Nullable NetworkCapabilities networkCapabilities) {
        int transport = -1;
        int subType = 0;
        String subTypeName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != network) {
                // onCapabilitiesChanged passes fresh capabilities. The other callers pass null, so
                // the capabilities are queried here.
                if (null == networkCapabilities) {
                    networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                }
                if (null != networkCapabilities) {
                    // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular is
                    // recorded as Wi-Fi.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        transport = TransportType.TRANSPORT_WIFI;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        transport = TransportType.TRANSPORT_CELLULAR;
                        // Subtype information is available only from the older NetworkInfo API. It
                        // is read for this specific network, not for the active one.
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (null != networkInfo) {
                            subType = networkInfo.getSubtype();
                            subTypeName = networkInfo.getSubtypeName();
                        }
                    } else {
                        // Any transport other than Wi-Fi or cellular becomes code 7, which
                        // getNetworkGeneration labels "Others".
                        transport = 7;
                    }
                }
            }
            // Reached with transport still -1 when network or capabilities are null, which yields
            // "Lost".
            return new NetInfo(transport, subType, getNetworkGeneration(transport, subType, subTypeName));
        }


        // Before API 23 only the single active network can be inspected, so there is no
        // per-network state.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isAvailable()) {
            transport = -1;
        } else {
            int type = networkInfo.getType();
            subType = networkInfo.getSubtype();
            subTypeName = networkInfo.getSubtypeName();
            if (type == ConnectivityManager.TYPE_MOBILE) {
                transport = TransportType.TRANSPORT_CELLULAR;
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                transport = TransportType.TRANSPORT_WIFI;
            } else {
                transport = 7;
            }
        }
        return new NetInfo(transport, subType, getNetworkGeneration(transport, subType, subTypeName));
    }


    /**
     * Rules, in order: an equal NetInfo is ignored; while Wi-Fi is current, any report other than
     * lost (-1) or Wi-Fi is ignored; otherwise current is replaced. Examples: Wi-Fi then cellular
     * is dropped; Wi-Fi then -1 is stored and posts -1; cellular 3G then 4G is stored but posts
     * nothing, because the transport stays 0.
     */
    public final void updateNetInfo(NetInfo info) {
        NetInfo prev = current.get();
        if (Objects.equals(prev, info)) {
            return;
        }
        if (prev != null &&prev.transport == TransportType.TRANSPORT_WIFI && info.transport != -1 &&info.transport != TransportType.TRANSPORT_WIFI) {
            return;
        }
        current.set(info);
        // Observers are told only about transport changes. Subtype and label changes update
        // current silently.
        if (prev == null || prev.transport != info.transport) {
            netTypeLive.postValue(info.transport);
        }
    }

    public final void registerCallbacks() {
        final Context context = CoreSdk.getInstance().application;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A request with several transport types matches a network that has any one of them,
            // so both cellular and Wi-Fi networks are reported.
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            connectivityManager.registerNetworkCallback(request, new NetCallback());
        } else {
            // Takes a snapshot first, so current reflects the real state before the first
            // broadcast arrives.
            updateNetInfo(buildNetInfo((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), null, null));
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(new ConnectivityReceiver(), intentFilter);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class NetCallback extends ConnectivityManager.NetworkCallback {

        /**
         * Networks are kept in arrival order. Index 0 is the one used as the fallback when the
         * network in use disappears.
         */
        public final ArrayList<Network> activeNetworks = new ArrayList<>();
        public final ConnectivityManager connectivityManager = (ConnectivityManager) CoreSdk.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        @Override
        public void onAvailable(Network network) {
            // Repeated onAvailable calls for the same network are ignored, so the list never holds
            // duplicates.
            if (activeNetworks.contains(network)) {
                return;
            }
            int beforeCount = activeNetworks.size();
            activeNetworks.add(network);
            // Only the first network to arrive changes the state. Example: Wi-Fi arrives and is
            // recorded, then cellular arrives and is only stored at index 1 as a fallback.
            if (beforeCount <= 0) {
                updateNetInfo(buildNetInfo(connectivityManager, network, null));
            }
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            // A network that is about to go is treated as already gone.
            removeNetwork(network);
        }

        @Override
        public void onLost(Network network) {
            removeNetwork(network);
        }

        @Override
        public void onUnavailable() {
            // Fired when no matching network can be found, so the state becomes lost.
            updateNetInfo(buildNetInfo(connectivityManager,null, null));
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // Fires for every tracked network, not just the first one. The Wi-Fi hold in
            // updateNetInfo stops a cellular change from displacing a current Wi-Fi state.
            updateNetInfo(buildNetInfo(connectivityManager, network, networkCapabilities));
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {

            // Whichever network last changed its link properties decides the list, whether or not
            // it is the network recorded in current.
            List<InetAddress> dns = linkProperties.getDnsServers();
            synchronized (dnsServers) {
                dnsServers.clear();
                for (InetAddress address : dns) {
                    String ip = address.getHostAddress();
                    address.getHostName();
                    dnsServers.add(ip);
                }
            }
        }

        /**
         * Networks that were never added are ignored. Removing the last network sets the lost
         * state.
         */
        public final void removeNetwork(Network network) {
            if (!activeNetworks.remove(network)) {
                return;
            }
            if (activeNetworks.isEmpty()) {
                updateNetInfo(buildNetInfo(connectivityManager,null, null));
            } else {
                // Falls back to the oldest remaining network. Falling back from Wi-Fi to another
                // transport means the Wi-Fi network is gone, so the state is marked lost first and
                // the Wi-Fi hold of updateNetInfo does not keep it.
                NetInfo next = buildNetInfo(connectivityManager, activeNetworks.get(0), null);
                // Example: the list is [Wi-Fi, cellular] and Wi-Fi is lost. The list becomes
                // [cellular] and next is cellular, so current is reset to lost; updateNetInfo then
                // sees -1 versus 0, stores cellular and posts 0. Observers go from 1 straight to
                // 0, because the reset writes current directly and posts nothing.
                if (current.get().transport == TransportType.TRANSPORT_WIFI && next.transport != TransportType.TRANSPORT_WIFI) {
                    current.set(buildNetInfo(connectivityManager, null, null));
                }
                updateNetInfo(next);
            }
        }
    }

    /**
     * Registered only below API 23. Each broadcast rebuilds the state from the active network and
     * reaches the singleton through the holder.
     */
    public static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkMonitorHolder.INSTANCE.updateNetInfo(buildNetInfo((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), null, null));
        }
    }

    /**
     * Immutable value type. equals compares all three fields, which is what updateNetInfo relies
     * on to skip repeats.
     */
    public static class NetInfo {
        public final int transport;
        public final int subType;
        public final String generalName;

        public NetInfo(int transport, int subType, String generalName) {
            this.transport = transport;
            this.subType = subType;
            this.generalName = generalName;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NetInfo netInfo = (NetInfo) o;
            if (transport != netInfo.transport) return false;
            if (subType != netInfo.subType) return false;
            return Objects.equals(generalName, netInfo.generalName);
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, so equal NetInfo values always hash
            // alike.
            int result = transport;
            result = 31 * result + subType;
            result = 31 * result + (generalName != null ? generalName.hashCode() : 0);
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "NetInfo{" +
                    "transport=" + transport +
                    ", subType=" + subType +
                    ", generalName='" + generalName + '\'' +
                    '}';
        }
    }

    /**
     * Returns "Lost" for -1, "Wifi" for Wi-Fi, "Others" for any other non-cellular code, and "2G",
     * "3G", "4G" or "Unknown" for cellular. Example: cellular with NETWORK_TYPE_NR matches no case
     * and ends as "Unknown", unless its subtype name is WCDMA or CDMA2000.
     */
    public static String getNetworkGeneration(int trans, int subType, String subTypeName) {
        if (trans == -1) {
            return "Lost";
        }
        if (trans == TransportType.TRANSPORT_WIFI) {
            return "Wifi";
        }
        if (trans != TransportType.TRANSPORT_CELLULAR) {
            return "Others";
        }
        String netType;
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                netType = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                netType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                netType = "4G";
                break;
            default:
                netType = null;
                break;
        }
        // The subtype name is consulted only when the numeric subtype matched no case. Matching
        // ignores case, so "wcdma" also gives "3G".
        if (netType == null && !TextUtils.isEmpty(subTypeName)) {
            if ("WCDMA".equalsIgnoreCase(subTypeName) || "CDMA2000".equalsIgnoreCase(subTypeName)) {
                netType = "3G";
            }
        }
        return netType == null ? "Unknown" : netType;
    }
}
