/*
 * Builds a state where program 11150 is fully downloaded and 10274 is queued but paused by
 * DownloadService for lack of free space. It then opens DownloadManagerActivity from the drawer
 * and checks the paused dialog, the program list, the resume and pause toggle and a row's
 * navigation. Setup and teardown go through a DownloadServiceTest instance. That class's static
 * service field and pump helper are shared, so the service that pump created is destroyed after
 * the test.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.count;
import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.DownloadServiceTest.openProgram;
import static net.landerio.fivefishv2.DownloadServiceTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The download manager from the navigation drawer: downloaded and waiting programs, the paused dialog, resume and pause all, details. */
@RunWith(AppTestRunner.class)
public class DownloadManagerActivityTest {

    /**
     * Holds the fixture whose tearDown calls onDestroy on the shared service when one was created.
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
    public void listsProgramsKeepsPausedResumesAndPausesAllAndOpensDetails() throws Exception {
        // one program downloaded, a second one waiting: too little free space (the service pauses and says why)
        ProgramDetailActivity detail = openProgram("11150");
        detail.findViewById(R.id.ProgramDownload).performClick();
        pump("11150 downloaded", () -> count("SELECT count(*) FROM Programs WHERE grn_program_id = 11150 AND downloaded = 1") == 1);
        // Cuts the free and available blocks from 500,000 to 512, below the 10 MB at which the
        // service waits and pauses instead of writing.
        ShadowStatFs.registerStats("/", 1_000_000, 512, 512);
        // Suppresses the space warning, so the second download click reaches the service directly.
        UserPreferences.getInstance().setDontShowSpaceWarningAgain(true);
        ProgramDetailActivity second = Robolectric.buildActivity(ProgramDetailActivity.class,
                new Intent().putExtra("ProgramId", "10274")).setup().get();
        // Loading is done once the track feed timer is cleared and the download button has a
        // listener.
        pump("loaded", () -> ReflectionHelpers.getField(second, "mTrackFeedTimer") == null
                && second.findViewById(R.id.ProgramDownload).hasOnClickListeners());
        second.findViewById(R.id.ProgramDownload).performClick();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Polls for the notification with null tag and id -2, the one posted when the service
        // pauses.
        pump("paused for free space", () -> shadowOf(manager).getNotification(null, -2) != null);

        // the drawer's download manager item, through LaunchActivity
        BrowseTest.drawer(second, R.id.download_manager);
        Activity launch = next(second, LaunchActivity.class);
        // The drawer item goes through LaunchActivity, which starts the download manager.
        DownloadManagerActivity downloads = (DownloadManagerActivity) next(launch, DownloadManagerActivity.class);
        pump("paused dialog", () -> ReflectionHelpers.<Dialog>getField(downloads, "mPausedForFreeSpaceDialog") != null
                && ReflectionHelpers.<Dialog>getField(downloads, "mPausedForFreeSpaceDialog").isShowing());
        ListView list = downloads.findViewById(R.id.downloading_programs);
        // At least 3 rows means the header plus both programs; a position above 0 confirms each
        // program is below the header.
        pump("header and both programs", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3
                && position(list.getAdapter(), "10274") > 0 && position(list.getAdapter(), "11150") > 0);
        // "keep paused", then the header's button: resume all (its status request answers at once), then pause all
        ((AlertDialog) ReflectionHelpers.<Dialog>getField(downloads, "mPausedForFreeSpaceDialog"))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // "Keep paused" dismisses the dialog and clears its field; the header row with the toggle
        // button must be laid out before it is clicked.
        pump("header shown", () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.btn_toggle_pause_downloads) != null
                && ReflectionHelpers.getField(downloads, "mPausedForFreeSpaceDialog") == null);
        assertTrue(ReflectionHelpers.<Boolean>getField(DownloadServiceTest.service, "mDownloadingIsPaused"));
        list.getChildAt(0).findViewById(R.id.btn_toggle_pause_downloads).performClick();
        // The first toggle click resumes; the activity's flag turns false after the service
        // answers its status request.
        pump("resumed", () -> !ReflectionHelpers.<Boolean>getField(downloads, "mDownloadsArePaused"));
        list.getChildAt(0).findViewById(R.id.btn_toggle_pause_downloads).performClick();
        // The second click pauses again, and both the activity and the service must report paused.
        pump("paused", () -> ReflectionHelpers.<Boolean>getField(downloads, "mDownloadsArePaused")
                && ReflectionHelpers.<Boolean>getField(DownloadServiceTest.service, "mDownloadingIsPaused"));
        // Pausing through the toggle records PausedByUser as the pause mode.
        assertEquals(UserPreferencesV2.DownloadPauseMode.PausedByUser, UserPreferencesV2.getInstance().getDownloadPauseMode());
        assertEquals(1, UserPreferencesV2.getInstance().getProgramIdsToDownload().size());

        // a row opens the program's details
        int row = position(list.getAdapter(), "11150");
        // The position passed counts the header row, matching what position returned.
        list.performItemClick(null, row, row);
        ProgramDetailActivity opened = (ProgramDetailActivity) next(downloads, ProgramDetailActivity.class);
        assertEquals("11150", opened.getIntent().getStringExtra("ProgramId"));
    }

    /** The list row (after the header) of the program, or -1. */
    private static int position(Adapter adapter, String programId) {
        // Row i maps to adapter item i - 1. With a count of 3, i takes the values 1 and 2 and
        // checks items 0 and 1. When no item matches, the result is -1.
        for (int i = 1; i < adapter.getCount(); i++)
            if (((ProgramDataType) adapter.getItem(i - 1)).getProgramId().equals(programId))
                return i;
        return -1;
    }
}
