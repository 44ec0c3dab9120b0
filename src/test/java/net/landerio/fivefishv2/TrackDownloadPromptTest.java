package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.count;
import static net.landerio.fivefishv2.DownloadServiceTest.openProgram;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.landerio.fivefish.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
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
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUp() {
        base.setUp();
        // Robolectric's MediaPlayer plays only data sources it has media info for: each track lasts 10 min.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 10));
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
    }

    @Test
    public void drawerPromptConfirmedDownloadsTheTrack() throws Exception {
        playProgramFromDetail();
        // the home screen recreated while its drawer asked about track 2
        ActivityBase home = (ActivityBase) Robolectric.buildActivity(IntroActivity.class).setup(pendingPrompt(2)).get();
        serve("prompt shown", () -> home.mDownloadTrackDialog != null && home.mDownloadTrackDialog.isShowing());
        assertEquals(2, home.mTrackIdToDownload);

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        serve("track 2 downloaded", () -> home.mDownloadTrackDialog == null && count("SELECT count(*) FROM Tracks WHERE grn_program_id=" + PROGRAM
                + " AND track_id=2 AND track_downloaded=1") == 1);
        assertEquals(1, count("SELECT count(*) FROM Tracks WHERE grn_program_id=" + PROGRAM + " AND track_downloaded=1"));
    }

    @Test
    public void fullScreenPromptCancelledClearsIt() throws Exception {
        playProgramFromDetail();
        // the full-screen player recreated while it asked about track 3
        PlayerFullScreenActivity full = Robolectric.buildActivity(PlayerFullScreenActivity.class,
                new Intent().putExtra("ProgramId", PROGRAM)).setup(pendingPrompt(3)).get();
        serve("prompt shown", () -> full.mDownloadTrackDialog != null && full.mDownloadTrackDialog.isShowing());
        assertEquals(3, full.mTrackIdToDownload);

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        serve("prompt cleared", () -> full.mDownloadTrackDialog == null);
        assertFalse(full.mDownloadTrackDialogIsToBeShown);
        serve("status asked", () -> services.containsKey(DownloadService.class.getName()));   // the screen's 2 s status check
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
        serve("playing", () -> services.containsKey(PlaybackService.class.getName())
                && (boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                        services.get(PlaybackService.class.getName()).get(), "isPlaying"));
        // 50 MB free: below the app's 100 MB warning, above the service's 10 MB floor
        ShadowStatFs.registerStats("/", 1_000_000, 12_800, 12_800);
    }

    /** Runs the main looper and hands each started Intent to its service, created once, until done (60 s). */
    private void serve(String what, BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 240 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = name.equals(PlaybackService.class.getName())
                            ? Robolectric.buildService(PlaybackService.class, intent).create()
                            : Robolectric.buildService(DownloadService.class, intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, i + 1);
            }
            Thread.sleep(250);
        }
        assertTrue(what, done.getAsBoolean());
    }
}
