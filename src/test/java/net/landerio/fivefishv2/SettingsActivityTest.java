package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.BrowseTest.drawer;
import static net.landerio.fivefishv2.DownloadServiceTest.home;
import static net.landerio.fivefishv2.JFVideoDetailActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import net.landerio.fivefish.R;

import java.util.List;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings reached from the navigation drawer: each choice is stored and read where the app uses it. */
@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        inForeground();
    }

    /** Robolectric's process list is empty, so the app reads itself as in the background; a device showing its screen lists it as foreground. */
    static void inForeground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    @Test
    public void languageAndBackgroundNetworkChangeWhatTheAppDoes() throws Exception {
        Activity settings = fromDrawer(R.id.settings, SettingsActivity.class);

        // background data: "Never" (NONE) stops the feed updates the configuration task would start
        assertTrue(UserPreferencesV2.getInstance().canRequestBackgroundData(settings));
        settings.findViewById(R.id.settings_rlAllowableBackgroundDataNetworks).performClick();
        choose(settings.getResources().getStringArray(R.array.allowableBackgroundDataNetworkValues).length - 1);
        assertEquals("NONE", UserPreferencesV2.getInstance().getAllowableBackgroundDataNetworkClass());
        assertFalse(UserPreferencesV2.getInstance().canRequestBackgroundData(settings));

        // interface language: French; the screen restarts, and the feeds are asked for in French
        settings.findViewById(R.id.settings_rlLanguage).performClick();
        choose(indexOf(ShadowAlertDialog.getLatestAlertDialog(), "Français"));
        Activity restarted = next(settings, SettingsActivity.class);
        assertEquals("fr", UserPreferencesV2.getInstance().getUserRequestedLocaleLanguage());
        assertEquals("Français", ((TextView) restarted.findViewById(R.id.settings_tvLanguageValue)).getText().toString());
        assertTrue(SystemInfoHelper.getFeedParams(), SystemInfoHelper.getFeedParams().contains("i=fr"));
    }

    @Test
    public void pauseAfterTrackIsSentToPlaybackService() throws Exception {
        Activity settings = fromDrawer(R.id.settings, SettingsActivity.class);
        boolean before = UserPreferences.getInstance().getPausePlayerAfterTrackPlayed();
        settings.findViewById(R.id.settings_rlPausePlayerAfterTrackPlayed).performClick();
        for (int i = 0; i < 20; i++)
            idle();

        Intent sent = shadowOf(settings).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), sent.getComponent().getClassName());
        assertEquals("net.landerio.fivefishv2.playbackservice.SERVICE_CHANGE_SETTINGS", sent.getAction());
        assertEquals(!before, sent.getBooleanExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PAUSE_AFTER_TRACK", before));
    }

    @Test
    public void cancelledQualityDialogKeepsTheSetting() throws Exception {
        // a harmless mistake: opening the audio quality choice and backing out of it
        Activity settings = fromDrawer(R.id.settings, SettingsActivity.class);
        String quality = UserPreferences.getInstance().getAudioContentQuality();
        settings.findViewById(R.id.settings_rlContentQualityAudio).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(quality, UserPreferences.getInstance().getAudioContentQuality());
        // the screen coming back does not reopen the dismissed dialog
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        settings.recreate();
        assertEquals(cancelled, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** From the launcher to the home screen, then the navigation drawer's item, through LaunchActivity. */
    static Activity fromDrawer(int itemId, Class<? extends Activity> expected) throws Exception {
        Activity activity = home();
        // the start's configuration task has stored the contacts feed
        for (int i = 0; i < 600 && UserPreferences.getInstance().getContactsFeedAsJsonString().isEmpty(); i++)
            idle();
        drawer(activity, itemId);
        return next(next(activity, LaunchActivity.class), expected);
    }

    /** Picks the item at {@code index} in the choice dialog shown last. */
    static void choose(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int indexOf(AlertDialog dialog, String name) {
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (dialog.getListView().getItemAtPosition(i).toString().startsWith(name))
                return i;
        throw new AssertionError(name + " not offered");
    }
}
