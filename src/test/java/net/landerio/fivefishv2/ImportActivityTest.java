/*
 * Checks that mp3s shared from one install can be imported into another. It reuses
 * ProgramDetailActivityShareTest to download a program and capture both its zip share and its file
 * share. It then wipes to a fresh install, writes the zip's entries into Downloads, one track into
 * the bluetooth folder and an altered copy beside them. Finally it runs ImportActivity with both
 * sources ticked and checks the database, the audio folder and the result dialog.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Importing a program's mp3s that another install shared (its zip, unpacked, or its files) into a fresh install. */
@RunWith(AppTestRunner.class)
public class ImportActivityTest {

    @Before
    public void setUp() {
        // Prepares the storage that the download and share helpers of
        // ProgramDetailActivityShareTest write to and read from.
        ProgramDetailActivityShareTest.setUpStorage();
    }

    @Test
    public void sharedZipAndFilesImportIntoFreshInstall() throws Exception {
        String program = ProgramDetailActivityShareTest.PROGRAM;
        Activity activity = ProgramDetailActivityShareTest.programWithDownloadedTracks();
        byte[] zip = ProgramDetailActivityShareTest.sharedZip(activity);
        // The file share is started after the zip bytes are taken, so shared(activity) on the next
        // line returns this second share's intent.
        shadowOf(activity).clickMenuItem(R.id.action_share_program_files);
        ArrayList<Uri> files = ProgramDetailActivityShareTest.shared(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Keeps the bytes of the first shared track, because the fresh install below removes the
        // app's own files.
        byte[] first = ProgramDetailActivityShareTest.read(files.get(0));

        // a fresh install: no database, no audio files, no running app; the zip unpacked in Downloads, one file by Bluetooth
        ProgramDetailActivityShareTest.freshInstall(activity);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
                Files.write(new File(downloads, new File(entry.getName()).getName()).toPath(), in.readAllBytes());
        }
        File bluetooth = Environment.getExternalStoragePublicDirectory("bluetooth");
        bluetooth.mkdirs();
        Files.write(new File(bluetooth, "shared.mp3").toPath(), first);
        byte[] untagged = java.util.Arrays.copyOf(first, first.length);
        // An ID3v1 tag is the last 128 bytes, starting with "TAG"; overwriting its first byte
        // leaves a file that is otherwise identical to a real track.
        untagged[untagged.length - 128] = 'X';        // no ID3v1 tag: not one of the app's files
        Files.write(new File(downloads, "other.mp3").toPath(), untagged);

        activity = DownloadServiceTest.home();
        // Baseline: the fresh database has no downloaded tracks for the program before the import
        // runs.
        assertEquals(0, AppStartTest.count("SELECT count(*) FROM Tracks WHERE grn_program_id=? AND track_downloaded=1", program));
        BrowseTest.drawer(activity, R.id.import_files);
        // The drawer item opens LaunchActivity first, which then opens ImportActivity; next
        // follows each hop.
        activity = next(next(activity, LaunchActivity.class), ImportActivity.class);
        ((CheckBox) activity.findViewById(R.id.import_download)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.import_bluetooth)).setChecked(true);
        activity.findViewById(R.id.import_files).performClick();
        // The poll returns once six rows are downloaded; the exact check after it shows that the
        // second copy of track one and the untagged file did not push the count past six.
        BrowseTest.waitFor(() -> AppStartTest.count("SELECT count(*) FROM Tracks WHERE grn_program_id=? AND track_downloaded=1", program) >= 6);
        assertEquals(6, AppStartTest.count("SELECT count(*) FROM Tracks WHERE grn_program_id=? AND track_downloaded=1", program));
        File[] imported = new File(FileLayoutCreator.createAudioPath(program)).listFiles();
        assertEquals(6, imported.length);
        for (File file : imported) {     // the untagged file is not among them
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Reads the three bytes at length - 128 of every imported file; the file name is the
            // assertion message, so a failure names the file.
            assertEquals(file.getName(), "TAG", new String(bytes, bytes.length - 128, 3));
        }
        // The expected text is built from the same resource with the count 6, so the dialog must
        // show this exact message.
        String done = activity.getString(R.string.file_dialog_import_msgs_succeeded_with_files_imported, 6);
        assertTrue(done, done.contains("6"));      // the dialog says how many tracks were imported
        BrowseTest.waitFor(() -> done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
