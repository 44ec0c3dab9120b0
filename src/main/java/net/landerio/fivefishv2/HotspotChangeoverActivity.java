/*
 * Refreshes configuration when the device switches to a hotspot, doing all of the work on a
 * background thread. It first cancels the connected-to-hotspot notification. It then fetches a
 * fresh configuration if a network is connected, or falls back to the last cached server response.
 * Whatever the outcome, it forces a hotspot feed for every program and then finishes the activity.
 */
package net.landerio.fivefishv2;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import net.landerio.fivefish.R;
import net.landerio.fivefish.RetrieveConfigurationTask;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.UserPreferences;

public class HotspotChangeoverActivity extends AppCompatActivity {
    private static final String LOG_TAG = HotspotChangeoverActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_changeover);

        // The extra is only logged; nothing else in this activity branches on it.
        Log.d(LOG_TAG, "On entry, isNowConnectedToHotspot=" + getIntent().getBooleanExtra(
                "isNowConnectedToHotspot", false));

        // The network fetch cannot run on the main thread, so the whole sequence runs in a
        // separate thread.
        new Thread() {
            @Override
            public void run() {
                NetworkChangeReceiver.cancelConnectedToHotspotNotification(HotspotChangeoverActivity.this.getApplicationContext());
                String configResponse = null;

                if (NetworkConnectivity.networkIsConnected(HotspotChangeoverActivity.this.getApplicationContext())) {
                    configResponse = RetrieveConfigurationTask.fetchConfigResponse();
                }

                // configResponse stays null when there is no connection or the fetch yields
                // nothing. In that case the cached response is processed instead, if one exists.
                if (configResponse != null) {
                    RetrieveConfigurationTask.processConfigResponse(configResponse);
                }
                else {
                    String cachedConfigResponse = UserPreferences.getInstance().getLastConfigResponseFromServer();
                    if (cachedConfigResponse != null) {
                        RetrieveConfigurationTask.processConfigResponse(cachedConfigResponse);
                    }
                }

                //Whether or not we were able to update the config,
                //we still force a feed of hotspot content for each program.
                RetrieveConfigurationTask.forceFeedForAllHotspotPrograms();

                // finish is called only after the feed is forced, so the screen stays up while the
                // work runs.
                finish();
            }
        }.start();
    }
}
