/*
 * Watches connectivity broadcasts to tell whether the device has joined a Micro Pi hotspot, then
 * posts or clears one notification to match. Each onReceive starts a worker thread that holds a
 * lock shared by all instances and steps through the active network in order. The network must be
 * connected Wi-Fi, must fail the internet check in isWifiConnectedToInternet, and must return a
 * config response whose formats carry a sets key. That outcome, with the stored connected flag and
 * last config response in UserPreferences, picks one of three actions: notify connected, notify
 * disconnected, or cancel. Sending and cancelling share one notification id, so each post replaces
 * the last.
 */
package net.landerio.fivefishv2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.InetAddress;
import java.net.URL;

import net.landerio.fivefish.R;
import net.landerio.fivefish.RetrieveConfigurationTask;
import net.landerio.fivefish.common.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = NetworkChangeReceiver.class.getSimpleName();
    /**
     * Being static, the lock is shared by every receiver instance in the process, so broadcasts
     * that arrive close together queue their checks instead of interleaving notifications.
     */
    private static final Object mLock = new Object(); // Lock so that only one network check runs at any one time.
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // The work runs off the main thread because onReceive is called on it, and the DNS lookup
        // and config fetch below are blocking network calls that Android does not allow there.
        Thread networkCheckThread = new Thread()
        {
            public void run()
            {
                synchronized(mLock)
                {
                    Log.d(LOG_TAG, "NetworkChangeReceiver: START");

                    // All three flags start false, so any early exit below (no service, no
                    // network, not connected, not Wi-Fi, internet reachable, no sets data) leads
                    // to the not-on-hotspot branches of the final decision.
                    boolean isCurrentlyConnectedToHotspot = false;
                    boolean isConnectedToInternet = false;
                    boolean isSameHotspotAsPrevious = false;

                    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager == null)
                    {
                        Log.e(LOG_TAG, "No ConnectivityManager");
                    }
                    else
                    {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo == null)
                        {
                            Log.d(LOG_TAG, "No network. Aeroplane Mode?");
                        }
                        else if (!networkInfo.isConnected())
                        {
                            Log.d(LOG_TAG, "Network is not connected");
                        }
                        else // To be a Micro Pi hotspot, only use WIFI and need the ability to get the config from the config URL.
                        {
                            Log.d(LOG_TAG, "Network is connected");

                            int connectivityType = networkInfo.getType();
                            String networkTypeName = networkInfo.getTypeName();

                            Log.d(LOG_TAG, "-- Network type = " + networkTypeName);
                            if (connectivityType != ConnectivityManager.TYPE_WIFI)
                                Log.d(LOG_TAG, "-- Is not WIFI so cannot be MicroPi");
                            else
                            {
                                // Reaching the internet rules out the hotspot; a failed check
                                // proves nothing by itself, so the config fetch below decides.
                                isConnectedToInternet = isWifiConnectedToInternet(context);
                                Log.d(LOG_TAG, "-- isConnectedToInternet = " + isConnectedToInternet);
                                if (isConnectedToInternet)
                                    Log.d(LOG_TAG, "-- Cannot be MicroPi");
                                else
                                {
                                    // Now want to test if get the config information from the micro pi.
                                    Log.d(LOG_TAG, "-- Might be MicroPi");
                                    // Blocking fetch; a null or non-JSON response makes
                                    // isSetDataPresentInConfigResponse return false.
                                    final String configResponseFromConfigUrl = RetrieveConfigurationTask.fetchConfigResponse();
                                    boolean isSetDataPresent = isSetDataPresentInConfigResponse(configResponseFromConfigUrl);
                                    if (!isSetDataPresent)
                                    {
                                        Log.d(LOG_TAG, "-- Is definitely NOT MicroPi");
                                    }
                                    else
                                    {
                                        Log.d(LOG_TAG, "-- Is definitely MicroPi");
                                        isCurrentlyConnectedToHotspot = true;
                                        // Compares this response with the last stored one, so
                                        // joining a hotspot with a different config counts as a
                                        // change even when the stored flag already says connected.
                                        isSameHotspotAsPrevious = isSameHotspotAsPrevious(configResponseFromConfigUrl);
                                    }
                                }
                            }
                        }
                    }

                    // On a hotspot, notify connected unless the config is the same and the stored
                    // flag is already true. Off a hotspot, notify disconnected only when the
                    // stored flag is true. Example: hotspot found, same config, flag true gives
                    // the cancel branch; no hotspot with flag false also cancels.
                    if (isCurrentlyConnectedToHotspot &&
                            (!isSameHotspotAsPrevious ||
                            !UserPreferences.getInstance().getConnectedToHotspot()))
                    {
                        sendConnectedToHotspotNotification(context, true);
                    }
                    else if (!isCurrentlyConnectedToHotspot &&
                            UserPreferences.getInstance().getConnectedToHotspot())
                    {
                        sendConnectedToHotspotNotification(context, false);
                    }
                    else
                    {
                        // Otherwise, cancel in case it was previously notified as being true.
                        cancelConnectedToHotspotNotification(context);
                    }
                    Log.d(LOG_TAG, "NetworkChangeReceiver: END");
                }
            }
        };

        networkCheckThread.start();
    }

    /**
     * Cancels with the same id that sendConnectedToHotspotNotification posts with and a null tag,
     * so it clears either the connected or the disconnected message.
     */
    public static void cancelConnectedToHotspotNotification(Context context)
    {
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(-5);
    }

    /**
     * Builds a notification whose tap opens HotspotChangeoverActivity with the
     * isNowConnectedToHotspot extra set to connected, then posts it under the fixed id, replacing
     * any earlier one.
     */
    private void sendConnectedToHotspotNotification(Context context, boolean connected)
    {
        String contentText = "";
        if (connected)
        {
            contentText = context.getString(R.string.connected_to_micro_pi_use_fivefish_mode_notification);
        }
        else
        {
            contentText = context.getString(R.string.disconnected_from_micro_pi_normal_fivefish_mode_notification);
        }

        Log.d(LOG_TAG, "sendConnectedToHotspotNotification: " + connected);

        Intent contentIntent = new Intent(context, HotspotChangeoverActivity.class);
        contentIntent.setAction(Intent.ACTION_VIEW);
        contentIntent.addCategory(Intent.CATEGORY_DEFAULT);

        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent.putExtra("isNowConnectedToHotspot", connected);

        // The request code is always 0, so FLAG_UPDATE_CURRENT makes the pending intent carry the
        // latest extra instead of a stale one; FLAG_IMMUTABLE satisfies newer Android releases
        // that require a mutability flag.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Posting uses this channel id string; on Android 8 and later the channel must already
        // exist for the notification to show.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "DEFAULT_NOTIFICATION_CHANNEL_ID");
        notificationBuilder.setContentText(contentText)
                .setTicker(contentText)
                .setSmallIcon(R.drawable.ic_notif_5fish)
                .setWhen(System.currentTimeMillis()) // Used for sorting within the category.
                .setAutoCancel(false)
                .setContentIntent(contentPendingIntent);
        // Below API 24 the title is set to the app name; from 24 on the system header already
        // shows the app name.
        if (Build.VERSION.SDK_INT < 24)
        {
            notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        }

        Notification n = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(null, -5, n);
    }

    /**
     * Resolves the host of a fixed URL and compares its IPv4 address with the Wi-Fi DHCP server's
     * address. Different addresses count as internet. Equal addresses, a null DhcpInfo, or any
     * exception give false, including a failed lookup when offline.
     */
    private boolean isWifiConnectedToInternet(Context context)
    {
        boolean isConnected = false;
        try
        {
            // Test if connected to Internet.
            URL url = new URL("http://time.windows.com");
            byte[] addressBytes = InetAddress.getByName(url.getHost()).getAddress();
            int timeServerAddress = 0;
            for (int byteIndex = 0; byteIndex < 4; byteIndex++)
            {
                timeServerAddress |= (addressBytes[byteIndex] & 0xff) << (byteIndex * 8);
            }
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            if (dhcp == null)
                isConnected = false;
            else
            {
                final int micropiServerAddress = dhcp.serverAddress;
                Log.d(LOG_TAG, "isWifiConnectedToInternet: ADDRESSES: " + micropiServerAddress + "," + timeServerAddress);
                // Connected to the Internet when the time server's address is not the DHCP server's.
                if (micropiServerAddress != timeServerAddress)
                    isConnected = true;
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "isConnectedToInternet fails: " + e.toString());
        }

        return isConnected;
    }

    /**
     * True only when both strings are non-null and equal character for character; any difference
     * from the stored response counts as a new hotspot.
     */
    private boolean isSameHotspotAsPrevious(final String configResponseFromConfigUrl)
    {
        if (configResponseFromConfigUrl == null)
            return false;

        final String lastConfigResponseInPrefs = UserPreferences.getInstance().getLastConfigResponseFromHotspot();
        if (lastConfigResponseInPrefs == null) // If is null, then there is no previous hotspot yet specified, so there won't be a same one as previous.
            return false;

        return configResponseFromConfigUrl.equals(lastConfigResponseInPrefs);
    }

    private boolean isSetDataPresentInConfigResponse(final String configResponseFromConfigUrl)
    {
        // Test if the response has SET data in it.  If not, it is not the micro pi connected.
        if (configResponseFromConfigUrl == null)
            return false;

        // Stays false on malformed JSON, a missing formats array, or a non-object element before
        // the first match, because the exception is swallowed. Example:
        // {"formats":[{"id":1},{"sets":[]}]} returns true at index 1.
        boolean isSetDataPresent = false;
        try
        {
            JSONObject configResponseJo = new JSONObject(configResponseFromConfigUrl);
            if (configResponseJo.has("formats") == true)
            {
                JSONArray formatsJa = configResponseJo.getJSONArray("formats");
                for (int formatIndex = 0; formatIndex < formatsJa.length(); formatIndex++)
                {
                    JSONObject formatJo = formatsJa.getJSONObject(formatIndex);
                    // 'sets' key only exists in the MicroPi config response.
                    if (formatJo.has("sets") == true)
                    {
                        isSetDataPresent = true;
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }

        return isSetDataPresent;
    }
}
