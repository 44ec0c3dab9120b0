/*
 * Drives one program from download to deletion on top of DownloadServiceTest's fixture. It opens
 * program 10274's detail screen and starts a download with disk space faked low. It then expects
 * the paused-for-space notification, opens the download manager from that notification's intent,
 * frees space and waits until every track is stored as an mp3. Finally it deletes the program from
 * the detail menu. Each stage hands pump a label and the condition that marks the stage as done.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.count;
import static net.landerio.fivefishv2.DownloadServiceTest.notification;
import static net.landerio.fivefishv2.DownloadServiceTest.openProgram;
import static net.landerio.fivefishv2.DownloadServiceTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** A program downloaded from its detail screen, watched in the download manager, then deleted. */
@RunWith(AppTestRunner.class)
public class ProgramDetailActivityTest {

    /**
     * The fixture is reused by holding an instance rather than by inheritance, so setUp and
     * tearDown must forward to it explicitly.
     */
    private final DownloadServiceTest base = new DownloadServiceTest();

    @Before
    public void setUp() {
        base.setUp();
    }

    @After
    public void tearDown() {
        base.tearDown();
    }

    @Test
    public void programDownloadsPausesForSpaceAndIsDeleted() throws Exception {
        ProgramDetailActivity detail = openProgram("10274");
        // Counted up front so later checks can compare against the full track list; more than one
        // track makes the queue and the file count meaningful.
        int tracks = (int) count("SELECT count(*) FROM Tracks WHERE grn_program_id = 10274");
        assertTrue(tracks > 1);

        // little free space: the app warns first (the user downloads anyway), then the service pauses and says why
        ShadowStatFs.registerStats("/", 1_000_000, 512, 512);
        detail.findViewById(R.id.ProgramDownload).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The paused notice is looked up with a null tag and id -2; the wait ends once it has been
        // posted.
        pump("paused for free space", () -> shadowOf(manager).getNotification(null, -2) != null);
        // The saved intent behind contentIntent is what a tap on the notice would launch.
        Intent tap = shadowOf(shadowOf(manager).getNotification(null, -2).contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("pausedDueToFreeSpace", false));

        // Starting the manager with that intent stands in for the user's tap, extras included.
        DownloadManagerActivity downloads = Robolectric.buildActivity(DownloadManagerActivity.class, tap).setup().get();
        // Remaining equal to the full count shows that no track finished before the pause.
        pump("queue shown", () -> ReflectionHelpers.<Integer>getField(downloads, "mNumTracksRemaining") == tracks);
        assertTrue(ReflectionHelpers.<Boolean>getField(downloads, "mDownloadsArePaused"));
        assertTrue(ReflectionHelpers.<android.app.Dialog>getField(downloads, "mPausedForFreeSpaceDialog").isShowing());

        // space freed: the service resumes by itself and finishes; the manager's queue empties
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000);
        // Both conditions are needed: the database flag and the manager's own counter, which
        // updates separately, must each show completion.
        pump("program downloaded", () -> count("SELECT count(*) FROM Programs WHERE grn_program_id = 10274 AND downloaded = 1") == 1
                && ReflectionHelpers.<Integer>getField(downloads, "mNumTracksRemaining") == 0);
        assertEquals(tracks, count("SELECT count(*) FROM Tracks WHERE grn_program_id = 10274 AND track_downloaded = 1"));
        File folder = new File(FileLayoutCreator.createAudioPath("10274"));
        // Exactly one .mp3 file per track is expected in the program's audio folder.
        assertEquals(tracks, folder.listFiles((dir, name) -> name.endsWith(".mp3")).length);
        // FLAG_AUTO_CANCEL on the program's notification marks the completion notice.
        pump("completion notice", () -> (notification("10274").flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // delete from the detail screen's menu
        detail = (ProgramDetailActivity) Robolectric.buildActivity(ProgramDetailActivity.class,
                new Intent().putExtra("ProgramId", "10274")).setup().get();
        // detail is reassigned, so the lambda below needs this effectively final copy.
        ProgramDetailActivity screen = detail;
        // A click listener on the download button is taken as the sign that the screen has
        // finished loading.
        pump("loaded", () -> screen.findViewById(R.id.ProgramDownload).hasOnClickListeners());
        shadowOf(detail).clickMenuItem(R.id.action_delete_program);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion must clear every track's downloaded flag and also remove the folder itself.
        pump("program deleted", () -> count("SELECT count(*) FROM Tracks WHERE grn_program_id = 10274 AND track_downloaded = 1") == 0
                && !folder.exists());
    }
}
