package net.landerio.fivefishv2;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.Arrays;
import java.util.List;

import net.landerio.fivefish.R;

/*
 * When you are configuring your mobile sender application with the Cast SDK, you must provide
 * a class that implements the OptionsProvider interface, which describes the custom options for
 * the application.
 *
 * The points of interest in this implementation are:
 * - Set the App ID.
 * - Set the buttons to appear in the UI.
 * - Set the options for mini controllers (notifications) to have the same buttons.
 */

public class CastOptionsProvider implements OptionsProvider {

    /**
     * Returns options to initialize Google Cast.
     */
    @Override
    public CastOptions getCastOptions(Context appContext) {

        // The compact indices {1, 3} point into the action list, here toggle playback and stop
        // casting. Reordering the list changes which buttons appear in the compact view.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedMediaControlsActivity.class.getName())
                .setActions(Arrays.asList(MediaIntentReceiver.ACTION_SKIP_PREV,
                                          MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                                          MediaIntentReceiver.ACTION_SKIP_NEXT,
                                          MediaIntentReceiver.ACTION_STOP_CASTING), new int[] { 1, 3 })
                .setSkipStepMs(10000L) // 10 seconds
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedMediaControlsActivity.class.getName())
                .build();
        // No Android TV receiver app is requested, so only the receiver named by the app ID is
        // launched.
        LaunchOptions launchOptions = new LaunchOptions.Builder()
                .setAndroidReceiverCompatible(false)
                .build();
        return new CastOptions.Builder()
                .setLaunchOptions(launchOptions)
                .setReceiverApplicationId(getCastReceiverApplicationIdFromPrefs())
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Only the default Cast session provider is used.
        return null;
    }

    /**
     *  Retrieves the Google Cast App ID from the app's string resources.
     */
    static private String getCastReceiverApplicationIdFromPrefs() {
        // The ID is read from a string resource, so it is fixed for each build.
        return FivefishV2Application.getInstance().getApplicationContext().getString(R.string.google_cast_app_id);
    }

    /**
     *  Retrieves the Google Cast App ID
     *  and then deploys it to the {@link CastContext}
     */
    static public void deployCastReceiverApplicationIdFromPrefs() {
        // This pushes the ID to the shared CastContext, which must already be initialized.
        final String castReceiverApplicationId = getCastReceiverApplicationIdFromPrefs();
        CastContext.getSharedInstance().setReceiverApplicationId(castReceiverApplicationId);
    }
}
