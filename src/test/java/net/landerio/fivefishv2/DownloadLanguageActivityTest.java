/*
 * Drives a language download from My Library through DownloadLanguageActivity, then checks that
 * the language's tracks were imported and the language pinned. A second test checks the error
 * shown for a language whose archive the server lacks. setUp reuses DownloadServiceTest's fixture.
 * Its pump helper runs the main looper and passes each Intent started for DownloadService to one
 * service instance until the condition holds or time runs out.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.count;
import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.DownloadServiceTest.home;
import static net.landerio.fivefishv2.DownloadServiceTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import net.landerio.fivefish.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** A language's zip from the archives path, unzipped and imported. */
@RunWith(AppTestRunner.class)
public class DownloadLanguageActivityTest {

    /**
     * Counts downloaded tracks of programs whose primary language is 1030; the isPrimary = 1 join
     * leaves out programs that list 1030 only as a secondary language.
     */
    private static final String TRACKS_OF_1030 = "SELECT count(*) FROM Tracks T JOIN LanguagesPrograms LP ON LP.program_id = T.grn_program_id "
            + "AND LP.language_id = 1030 AND LP.isPrimary = 1 WHERE T.track_downloaded = 1";

    @Before
    public void setUp() {
        // Prepares the app start, 2 GB of reported free space, a fresh temporary audio folder and
        // a shown tutorial, and clears the shared service.
        new DownloadServiceTest().setUp();
    }

    @Test
    public void languageZipDownloadsAndImports() throws Exception {
        Activity library = DbpViewerActivityTest.open("5fish://deeplink/language/1030", MyLibraryActivity.class);
        // Waits until the library has flagged audio programs in its list, so the download menu
        // item has something to act on.
        pump("programs listed", () -> ReflectionHelpers.<Boolean>getField(library, "mListDataContainsGrnAudioPrograms"));
        shadowOf(library).clickMenuItem(R.id.option_menu_download);
        Activity download = next(library, DownloadLanguageActivity.class);
        // ProgressDialog is a subclass of AlertDialog, so it is excluded here; otherwise the
        // progress shown during the download would end the wait at once. An error dialog also ends
        // it, and the finishing assertion then fails instead of a 240-second timeout.
        pump("imported", 240, () -> download.isFinishing() || ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertTrue(download.isFinishing());
        assertTrue(count(TRACKS_OF_1030) > 5);
        assertTrue(UserPreferencesV2.getInstance().getPinnedLanguages().contains("1030"));
    }

    @Test
    public void languageWithoutArchiveShowsError() throws Exception {
        home();
        // a language with no programs has no archive on the server
        Activity download = Robolectric.buildActivity(DownloadLanguageActivity.class,
                new Intent().putExtra("LanguageId", "190")).setup().get();
        // The dialog must also be showing, not just created.
        pump("error shown", () -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing()
                && !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(download.getString(R.string.error_dropped_connection),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, count("SELECT count(*) FROM Tracks WHERE track_downloaded = 1"));
    }
}
