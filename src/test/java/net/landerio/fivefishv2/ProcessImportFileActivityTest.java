/*
 * Builds import zips in a temporary folder and serves that folder through FolderProvider as the
 * document tree the user picks. Each test then drives ProcessImportFileActivity from the drawer,
 * through its explanation dialog and the folder picker, to the result. The tests check the rows
 * and audio files an import writes, whether the zip is deleted as the delete-after box says, and
 * that a folder with no import zip ends the screen with a toast. setUp registers the provider and
 * sets its folder before pickFolder sends the tree URI.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.count;
import static net.landerio.fivefishv2.AppStartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.HttpRequestType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Processing an import zip (manifest, program data, track mp3s) that the user picks through the Storage Access Framework. */
@RunWith(AppTestRunner.class)
public class ProcessImportFileActivityTest {

    /**
     * The authority that setUp registers FolderProvider under. pickFolder builds the picked tree
     * URI from it, so the screen's queries reach this provider.
     */
    static final String AUTHORITY = "net.landerio.fivefish.test.documents";

    /**
     * A folder the user can pick, served as a device's Downloads documents provider serves it: document "root" and its files
     * by name. (Robolectric's ContentResolver calls the query form that DocumentsProvider refuses, so the URIs are served here.)
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Set in setUp after the provider is created. It is static so the instance Robolectric
         * creates sees it. query, openFile and call each treat a document id as a file name inside
         * it.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE});
            // A tree's children URI ends in "/children". Such a query gets one row for each file
            // in the folder, and any other URI gets one row for its own document id.
            boolean children = uri.getPath().endsWith("/children");
            // A document id is the file's name. For the root document "root", the single row
            // refers to a file that does not exist, so File.length gives 0 as its size.
            for (String name : children ? folder.list() : new String[]{DocumentsContract.getDocumentId(uri)}) {
                File file = new File(folder, name);
                // Only names ending in ".zip" are typed as zips. For example, "GRN10002.zip" gets
                // application/zip and "GRN-not-a-zip.mp3" gets application/octet-stream.
                cursor.addRow(new Object[]{name, name, name.endsWith(".zip") ? "application/zip" : "application/octet-stream", file.length()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Deleting removes the file named by the EXTRA_URI's document id. This is how a test
            // sees zip.exists() become false after an import.
            if (method.equals("android:deleteDocument"))        // DocumentsContract.METHOD_DELETE_DOCUMENT
                new File(folder, DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI))).delete();
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // getType answers null, so callers learn a document's type only from query's
            // COLUMN_MIME_TYPE.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder downloads = new TemporaryFolder();

    @Before
    public void setUp() {
        ProgramDetailActivityShareTest.setUpStorage();
        // Registers FolderProvider under AUTHORITY so that the ContentResolver sends this
        // authority's URIs to it.
        Robolectric.buildContentProvider(FolderProvider.class).create(AUTHORITY);
        FolderProvider.folder = downloads.getRoot();
    }

    @Test
    public void pickedZipIsProcessedIntoFreshInstallAndDeleted() throws Exception {
        // another install's program: its tracks from the share menu's zip, its data from the feed, with the manifest
        String program = ProgramDetailActivityShareTest.PROGRAM;
        Activity activity = ProgramDetailActivityShareTest.programWithDownloadedTracks();
        byte[] shared = ProgramDetailActivityShareTest.sharedZip(activity);
        // Fetches the program's data JSON from the current feed. It becomes the zip's set entry.
        String data = FeedUtils.getURLResponseAsString(UserPreferences.getInstance().getCurrentFeedLocation() + "set/" + program + ".json"
                + SystemInfoHelper.getFeedParams(), HttpRequestType.INFO);
        int version = SystemInfoHelper.getAppVersionCode();
        File zip = downloads.newFile("GRN" + program + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(shared))) {
            // The manifest comes first. Its version_codes name this build's version code as "app"
            // and 7 as "grn_api".
            out.putNextEntry(new ZipEntry("5fish.json"));
            out.write(("{\"version_codes\":[{\"app\":" + version + ",\"grn_api\":7}]}").getBytes());
            // The program data entry is named set/<program>.7.json, which carries the same 7 as
            // the manifest's grn_api.
            out.putNextEntry(new ZipEntry("set/" + program + ".7.json"));
            out.write(data.getBytes());
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Each track entry is copied from the shared zip under its own name. transferTo on
                // a ZipInputStream copies only the current entry's data.
                in.transferTo(out);
            }
        }

        // a fresh install with experimental features on: no database, no audio files
        ProgramDetailActivityShareTest.freshInstall(activity);
        // The screen opens on the fresh install, which has no database and no track files.
        activity = pickFolder();
        assertEquals(0, count("SELECT count(*) FROM Tracks WHERE grn_program_id=? AND track_downloaded=1", program));
        assertTrue(((CheckedTextView) activity.findViewById(R.id.ctv_delete_after)).isChecked());
        AlertDialog done = processNow(activity);
        // The completion message is formatted with 1 here, and with 0 when the zip holds no
        // program data.
        assertEquals(activity.getString(R.string.cs_pt_import_complete_message, 1), shadowOf(done).getMessage());

        assertEquals(6, count("SELECT count(*) FROM Tracks WHERE grn_program_id=? AND track_downloaded=1", program));
        assertEquals(1, count("SELECT downloaded FROM Programs WHERE grn_program_id=?", program));
        assertEquals(6, new File(FileLayoutCreator.createAudioPath(program)).listFiles().length);
        // Delete-after was left ticked, so the provider's delete call has removed the picked zip.
        assertFalse(zip.exists());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The dialog's OK button finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zipIsKeptWhenDeleteAfterIsUnticked() throws Exception {
        // This zip holds only a manifest, with no program data or tracks.
        File zip = downloads.newFile("GRN-empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("5fish.json"));
            out.write(("{\"version_codes\":[{\"app\":" + SystemInfoHelper.getAppVersionCode() + ",\"grn_api\":7}]}").getBytes());
        }
        Activity activity = pickFolder();
        // The box starts ticked, so this click unticks it.
        activity.findViewById(R.id.ctv_delete_after).performClick();
        AlertDialog done = processNow(activity);
        assertEquals(activity.getString(R.string.cs_pt_import_complete_message, 0), shadowOf(done).getMessage());
        assertTrue(zip.exists());
    }

    @Test
    public void folderWithoutImportZipEndsTheScreen() throws Exception {
        // The folder holds only an mp3, with no zip.
        downloads.newFile("GRN-not-a-zip.mp3");
        Activity activity = pickFolder();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.cs_pt_no_files_found)));
        assertTrue(activity.isFinishing());
    }

    /** From the app's start with experimental features on, the drawer's item, its explanation and the folder picker's answer. */
    private static Activity pickFolder() throws Exception {
        UserPreferencesV2.getInstance().setEnableExperimentalFeatures(true);
        Activity activity = DownloadServiceTest.home();
        BrowseTest.drawer(activity, R.id.process_import_file);
        // The drawer item starts LaunchActivity, which then starts the import screen.
        activity = next(next(activity, LaunchActivity.class), ProcessImportFileActivity.class);

        // The latest dialog is the screen's explanation. Its positive button starts the folder
        // picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));     // past the dialog's first frame, which holds the click
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(pick.getAction()))    // the one before is LaunchActivity's start of this screen
            pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Answers the picker with the tree URI of document "root" under AUTHORITY.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")));
        // A final copy of activity, so the lambda below can use it.
        Activity screen = activity;
        // Waits until the screen shows its buttons, or until it finishes because the folder has no
        // import zip.
        BrowseTest.waitFor(() -> screen.findViewById(R.id.buttons_layout).isShown() || screen.isFinishing());
        return activity;
    }

    /** Process now; returns the completion dialog. */
    private static AlertDialog processNow(Activity activity) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.buttons_layout)).getChildAt(1).performClick();
        AlertDialog done = null;
        // Up to 1200 rounds of about 100 ms each, some 2 minutes in all. The loop ends when the
        // latest dialog carries the completion title, or returns null if there is no dialog at
        // all.
        for (int i = 0; i < 1200 && (done = ShadowAlertDialog.getLatestAlertDialog()) != null
                && !shadowOf(done).getTitle().equals(activity.getString(R.string.cs_pt_import_complete_title)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done;
    }
}
