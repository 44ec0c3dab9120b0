/*
 * Answers connectivity questions through the Android ConnectivityManager, taking a Context on each
 * call and keeping no state between calls. Each check splits on API level: from Marshmallow (M) on
 * it reads the active Network's NetworkCapabilities, and below that it reads the deprecated
 * NetworkInfo. The four boolean checks differ only in what they test: the internet capability, any
 * of four transports, WiFi alone or cellular alone. getNetworkSpeedClass asks the private
 * getNetworkClass for a fine class and folds it into the coarser public NetworkSpeedClass.
 */
package net.landerio.fivefish.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Various functions to help with checking whether the app is connected to the Internet,
 * what type of connection is active, and whether the app should attempt to contact the server
 */
public final class NetworkConnectivity {

    /** Logging tag */
    private static final String LOG_TAG = NetworkConnectivity.class.getSimpleName();

    /**
     * Return true if the there is a network connection
     * @return True if there is a network connection
     */
    public static boolean networkIsOnline(Context context) {
        // Stays false unless a branch below proves a connection, so a null active network, null
        // capabilities or null NetworkInfo all give false.
        boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork and getNetworkCapabilities exist only from API 23 (M), hence the
        // version split repeated in every method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network n = connectivity.getActiveNetwork();
            if (n != null) {
                NetworkCapabilities nc = connectivity.getNetworkCapabilities(n);

                // Any transport counts here as long as the network reports
                // NET_CAPABILITY_INTERNET; that capability says the network claims internet
                // access, not that access was validated.
                if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    connected = true;
            }
        } else {
            // isConnectedOrConnecting also accepts a connection still being set up, so before M
            // this can answer true where networkIsConnected would still answer false.
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            //noinspection deprecation
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Return true if the there is a network connection
     * This method differs from networkIsOnline() in that is checks the actual network status.
     * @return True if there is a network connection
     */
    public static boolean networkIsConnected(Context context) {
        // Same false-by-default rule as networkIsOnline: every null along the way gives false.
        boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network n = connectivity.getActiveNetwork();
            if (n != null) {
                NetworkCapabilities nc = connectivity.getNetworkCapabilities(n);

                // Transport type decides here, not the internet capability: a network on WiFi,
                // cellular, Ethernet or Bluetooth counts even without NET_CAPABILITY_INTERNET,
                // while one reporting none of these four, such as one with only TRANSPORT_VPN,
                // gives false.
                if (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)))
                    connected = true;
            }
        } else {
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            // isConnected needs a finished connection, stricter than the isConnectedOrConnecting
            // test in networkIsOnline.
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Check if there is an active data connection using WiFi (WIFI)
     * @return True if there is an active data connection using WiFi
     */
    public static boolean wifiNetworkIsConnected(Context context) {
        boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network n = connectivity.getActiveNetwork();
            if (n != null) {
                NetworkCapabilities nc = connectivity.getNetworkCapabilities(n);
                // Only the active network is tested, so WiFi that is up but not the active network
                // gives false from M on.
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    connected = true;
            }
        } else {
            // Before M the WiFi info is fetched by type whether or not WiFi is the active network,
            // so the two branches can answer differently when several networks are up.
            NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Check if there is an active mobile data connection (GPRS, UMTS, etc.)
     * @return True if there is an active mobile data connection
     */
    public static boolean mobileNetworkIsConnected(Context context) {
        boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network n = connectivity.getActiveNetwork();
            if (n != null) {
                NetworkCapabilities nc = connectivity.getNetworkCapabilities(n);
                // As with WiFi, only the active network's transport is checked from M on.
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    connected = true;
            }
        } else {
            // Before M the mobile info is fetched by type, not taken from the active network.
            NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Get the network class
     * @return Network Class
     */
    private static NetworkClass getNetworkClass(Context context) {
        // Unlike the boolean checks, a null ConnectivityManager is handled here and reported as no
        // network.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return NetworkClass.NETWORK_CLASS_NONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network n = cm.getActiveNetwork();
            if (n != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null) {
                    // WiFi is tested first, so a network reporting both WiFi and cellular
                    // transports is classed as WiFi.
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return NetworkClass.NETWORK_CLASS_WIFI;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        // From M on the cellular class comes from the reported downstream
                        // bandwidth in kbps, not from the radio technology.
                        int downstreamBandwidth = nc.getLinkDownstreamBandwidthKbps();
                        Log.d(LOG_TAG, "Cellular bandwidth = " + downstreamBandwidth);
                        // Bounds are checked in rising order: 1500 kbps is not below 100 but is
                        // below 3000, giving 3G; 25000 kbps passes all three bounds and gives 5G;
                        // a reported 0 gives 2G.
                        if (downstreamBandwidth < 100)
                            return NetworkClass.NETWORK_CLASS_2G;
                        else if (downstreamBandwidth < 3000)
                            return NetworkClass.NETWORK_CLASS_3G;
                        else if (downstreamBandwidth < 20000)
                            return NetworkClass.NETWORK_CLASS_4G;
                        else
                            return NetworkClass.NETWORK_CLASS_5G;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        // getNetworkSpeedClass has no case for UNKNOWN, so VPN and every other
                        // transport end up rated SLOW through its default.
                        return NetworkClass.NETWORK_CLASS_UNKNOWN;
                    } else {
                        return NetworkClass.NETWORK_CLASS_UNKNOWN;
                    }
                } else
                    return NetworkClass.NETWORK_CLASS_NONE;
            } else
                return NetworkClass.NETWORK_CLASS_NONE;
        } else {
            // Before M the class comes from the connection type and, for mobile types, from the
            // radio subtype.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null)
                return NetworkClass.NETWORK_CLASS_NONE;

            //noinspection deprecation
            int netType = networkInfo.getType();
            // WiMAX and Ethernet are grouped with WiFi and so end up rated FAST.
            if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_WIMAX ||
                    netType == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkClass.NETWORK_CLASS_WIFI;
            } else if (netType == ConnectivityManager.TYPE_MOBILE || netType == ConnectivityManager.TYPE_MOBILE_MMS ||
                    netType == ConnectivityManager.TYPE_MOBILE_SUPL || netType == ConnectivityManager.TYPE_MOBILE_DUN ||
                    netType == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                // Each mobile subtype maps straight to a class; the trailing comments give typical
                // throughput for the technology.
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return NetworkClass.NETWORK_CLASS_2G; // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return NetworkClass.NETWORK_CLASS_2G; // ~ 14-64 kbps
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return NetworkClass.NETWORK_CLASS_2G; // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return NetworkClass.NETWORK_CLASS_3G; // ~ 400-1000 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return NetworkClass.NETWORK_CLASS_3G; // ~ 600-1400 kbps
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return NetworkClass.NETWORK_CLASS_2G; // ~ 100 kbps
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return NetworkClass.NETWORK_CLASS_3G; // ~ 2-14 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return NetworkClass.NETWORK_CLASS_3G; // ~ 700-1700 kbps
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return NetworkClass.NETWORK_CLASS_3G; // ~ 1-23 Mbps
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return NetworkClass.NETWORK_CLASS_3G; // ~ 400-7000 kbps
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return NetworkClass.NETWORK_CLASS_3G; // ~ 1-2 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return NetworkClass.NETWORK_CLASS_3G; // ~ 5 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return NetworkClass.NETWORK_CLASS_4G; // ~ 10-20 Mbps
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NetworkClass.NETWORK_CLASS_2G; // ~25 kbps
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkClass.NETWORK_CLASS_4G; // ~ 10+ Mbps
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return NetworkClass.NETWORK_CLASS_2G;
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return NetworkClass.NETWORK_CLASS_3G;
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return NetworkClass.NETWORK_CLASS_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return NetworkClass.NETWORK_CLASS_5G;
                    // Unknown
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    // Unknown and unlisted subtypes fall back to 2G, the slowest mobile class.
                    default:
                        return NetworkClass.NETWORK_CLASS_2G;
                }
            } else if (netType == 7)
                return NetworkClass.NETWORK_CLASS_BLUETOOTH;
            else
                return NetworkClass.NETWORK_CLASS_UNKNOWN;
        }
    }

    /**
     * Folds the fine class into four levels: no network gives NONE, 2G gives SLOW, 3G to 5G give
     * MODERATE, and WiFi gives FAST.
     */
    public static NetworkSpeedClass getNetworkSpeedClass(Context context) {
        NetworkClass netClass = getNetworkClass(context);
        switch (netClass) {
            case NETWORK_CLASS_NONE:
                return NetworkSpeedClass.NETWORK_SPEED_CLASS_NONE;
            case NETWORK_CLASS_2G:
                return NetworkSpeedClass.NETWORK_SPEED_CLASS_SLOW;
            case NETWORK_CLASS_3G:
            case NETWORK_CLASS_4G:
            case NETWORK_CLASS_5G:
                return NetworkSpeedClass.NETWORK_SPEED_CLASS_MODERATE;
            case NETWORK_CLASS_WIFI:
                return NetworkSpeedClass.NETWORK_SPEED_CLASS_FAST;
            // Bluetooth and UNKNOWN have no case of their own and land here as SLOW.
            default:
                return NetworkSpeedClass.NETWORK_SPEED_CLASS_SLOW;
        }
    }

    /**
     * Fine class used only inside this class; BLUETOOTH is produced only by the pre-M branch of
     * getNetworkClass.
     */
    private enum NetworkClass {
        NETWORK_CLASS_BLUETOOTH,
        NETWORK_CLASS_NONE,
        NETWORK_CLASS_WIFI,
        NETWORK_CLASS_2G,
        NETWORK_CLASS_3G,
        NETWORK_CLASS_4G,
        NETWORK_CLASS_5G,
        NETWORK_CLASS_UNKNOWN
    }

    /**
     * Coarse speed levels returned to callers, declared in rising order of expected speed.
     */
    public enum NetworkSpeedClass {
        NETWORK_SPEED_CLASS_NONE,
        NETWORK_SPEED_CLASS_SLOW,
        NETWORK_SPEED_CLASS_MODERATE,
        NETWORK_SPEED_CLASS_FAST
    }
}
