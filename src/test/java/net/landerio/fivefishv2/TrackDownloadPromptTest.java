package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.count;
import static net.landerio.fivefishv2.DbpViewerActivityTest.idleUntil;
import static net.landerio.fivefishv2.DbpViewerActivityTest.sServices;
import static net.landerio.fivefishv2.DownloadServiceTest.openProgram;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;


import net.landerio.fivefish.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The one-track download prompt of the player drawer (TrackDownloadThread) and of the full-screen player
 * (TrackDownloadPrompt). Nothing in the app asks it first: a screen shows it again when Android recreates the
 * screen from the state it saved while the prompt (the low-space warning) was up, once the player has loaded
 * the program that is playing.
 */
@RunWith(AppTestRunner.class)
public class TrackDownloadPromptTest {

    private static final String PROGRAM = "11150";      // five tracks in the stand-in's catalogue

    private final DownloadServiceTest base = new DownloadServiceTest();

    @Before
    public void setUp() {
        base.setUp();
        sServices.clear();
        // Robolectric's MediaPlayer plays only data sources it has media info for: each track lasts 10 min.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 10));
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : sServices.values())
            controller.destroy();
    }

    @Test
    public void drawerPromptConfirmedDownloadsTheTrack() throws Exception {
        playProgramFromDetail();
        // the home screen recreated while its drawer asked about track 2
        ActivityBase home = (ActivityBase) Robolectric.buildActivity(IntroActivity.class).setup(pendingPrompt(2)).get();
        idleUntil("prompt shown", () -> home.mDownloadTrackDialog != null && home.mDownloadTrackDialog.isShowing());
        assertEquals(2, home.mTrackIdToDownload);

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("track 2 downloaded", () -> home.mDownloadTrackDialog == null && count("SELECT count(*) FROM Tracks WHERE grn_program_id=" + PROGRAM
                + " AND track_id=2 AND track_downloaded=1") == 1);
        assertEquals(1, count("SELECT count(*) FROM Tracks WHERE grn_program_id=" + PROGRAM + " AND track_downloaded=1"));
    }

    @Test
    public void fullScreenPromptCancelledClearsIt() throws Exception {
        playProgramFromDetail();
        // the full-screen player recreated while it asked about track 3
        PlayerFullScreenActivity full = Robolectric.buildActivity(PlayerFullScreenActivity.class,
                new Intent().putExtra("ProgramId", PROGRAM)).setup(pendingPrompt(3)).get();
        idleUntil("prompt shown", () -> full.mDownloadTrackDialog != null && full.mDownloadTrackDialog.isShowing());
        assertEquals(3, full.mTrackIdToDownload);

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("prompt cleared", () -> full.mDownloadTrackDialog == null);
        assertFalse(full.mDownloadTrackDialogIsToBeShown);
        idleUntil("status asked", () -> sServices.containsKey(DownloadService.class));   // the screen's 2 s status check
        assertTrue(UserPreferencesV2.getInstance().getProgramIdsToDownload().isEmpty());
        assertEquals(0, count("SELECT count(*) FROM Tracks WHERE grn_program_id=" + PROGRAM + " AND track_downloaded=1"));
    }

    /** The state the screen saved with the prompt up (ActivityBase / PlayerFullScreenActivity onSaveInstanceState). */
    private static Bundle pendingPrompt(int trackId) {
        Bundle state = new Bundle();
        state.putBoolean("BASE_downloadTrackDialogIsToBeShown", true);
        state.putInt("BASE_trackIdToDownload", trackId);
        return state;
    }

    /** Launcher to the program's detail screen, whose play button streams the program (nothing downloaded). */
    private void playProgramFromDetail() throws Exception {
        ProgramDetailActivity detail = openProgram(PROGRAM);
        detail.findViewById(R.id.ProgramPlay).performClick();
        idleUntil("playing", () -> sServices.containsKey(PlaybackService.class)
                && (boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                        sServices.get(PlaybackService.class).get(), "isPlaying"));
        // 50 MB free: below the app's 100 MB warning, above the service's 10 MB floor
        ShadowStatFs.registerStats("/", 1_000_000, 12_800, 12_800);
    }
}
