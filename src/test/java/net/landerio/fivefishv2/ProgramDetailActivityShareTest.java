package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Sharing a program from its screen's share menu: each way ends in the share Intent with what it made. */
@RunWith(AppTestRunner.class)
public class ProgramDetailActivityShareTest {

    static final String PROGRAM = "10002";      // six tracks, with a slideshow (3gp) on the media host

    @Before
    public void setUp() {
        setUpStorage();
    }

    static void setUpStorage() {
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        // A device's first volume (EXTERNAL_STORAGE) is its primary external storage, which the FileProvider's external-path
        // covers; here EXTERNAL_STORAGE (target/sdcard) is not Robolectric's primary storage, so audio is kept on the latter.
        SystemInfoHelper.setExternalStoragePathAudio(android.os.Environment.getExternalStorageDirectory().getPath());
    }

    /** From the app's start, the program's screen through the app's own link, with its tracks downloaded. */
    static Activity programWithDownloadedTracks() throws Exception {
        Activity activity = DbpViewerActivityTest.open("5fish://deeplink/program/" + PROGRAM, ProgramDetailActivity.class);
        AppStartTest.waitUntil("SELECT count(*) FROM Tracks WHERE grn_program_id=" + PROGRAM);
        // the downloads DownloadService would make: each track file from its URL, then marked downloaded
        for (TrackDataType track : TrackUtils.getTrackListForProgram(activity, PROGRAM, false)) {
            new java.io.File(track.getTrackAudioFilePath(PROGRAM)).getParentFile().mkdirs();
            assertTrue(track.getTrackAudioUrl(), Utility.downloadFromUrlToFile(track.getTrackAudioUrl(), track.getTrackAudioFilePath(PROGRAM),
                    HttpRequestType.TRACK, false, null));
        }
        android.database.sqlite.SQLiteDatabase db = new FiveFishDatabaseHelper().getWritableDatabase();
        db.execSQL("UPDATE Tracks SET track_downloaded=1 WHERE grn_program_id=?", new Object[]{PROGRAM});
        db.execSQL("UPDATE Programs SET downloaded=1 WHERE grn_program_id=?", new Object[]{PROGRAM});
        db.close();
        return activity;
    }

    /** The app as a fresh install would find it after the screen: no running app, no database, no audio files of PROGRAM. */
    static void freshInstall(Activity activity) throws InterruptedException {
        AppStartTest.catalogueUpdated();        // else the old install's update would write into the new database
        activity.finish();
        for (int i = 0; i < 20; i++)            // the screen's pending work ends with it
            JFVideoDetailActivityTest.idle();
        AppTestRunner.endProcess();
        FiveFishDatabaseHelper.getDatabaseFile().delete();
        for (java.io.File file : new java.io.File(FileLayoutCreator.createAudioPath(PROGRAM)).listFiles())
            file.delete();
    }

    /** Waits (up to 60 s) for the chooser the activity starts; returns the Intent it offers. */
    static Intent shared(Activity activity) throws InterruptedException {
        Intent intent = AppStartTest.started(activity);
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The zip the share menu makes of the screen's program. */
    static byte[] sharedZip(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_share_program_zipfile);
        return read(shared(activity).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The shared file's bytes. Robolectric's closing of a ParcelFileDescriptor needs java.io opened to it (not on this JVM), so it stays open. */
    static byte[] read(Uri uri) throws Exception {
        InputStream in = new java.io.FileInputStream(RuntimeEnvironment.getApplication().getContentResolver()
                .openFileDescriptor(uri, "r").getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Test
    public void programIsSharedAsFilesZipOneMp3AndLinks() throws Exception {
        Activity activity = programWithDownloadedTracks();
        long bytes = 0;
        for (TrackDataType track : TrackUtils.getTrackListForProgram(activity, PROGRAM, false))
            bytes += new java.io.File(track.getTrackAudioFilePath(PROGRAM)).length();

        shadowOf(activity).clickMenuItem(R.id.action_share_program_files);
        ArrayList<Uri> files = shared(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(6, files.size());

        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(sharedZip(activity)))) {
            while (in.getNextEntry() != null)
                entries++;
        }
        assertEquals(6, entries);

        shadowOf(activity).clickMenuItem(R.id.action_share_program_tracks);
        byte[] joined = read(shared(activity).getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(joined.length + " of " + bytes, joined.length > bytes / 2);

        shadowOf(activity).clickMenuItem(R.id.action_share_program_as_link);
        String text = shared(activity).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(PROGRAM));

        shadowOf(activity).clickMenuItem(R.id.action_share_program_copylink);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(PROGRAM));

        shadowOf(activity).clickMenuItem(R.id.action_share_program_qr_code);
        Activity qr = next(activity, QrCodeActivity.class);
        assertTrue(qr.getIntent().getStringExtra("url").contains(PROGRAM));
        assertNotNull(((ImageView) qr.findViewById(R.id.qr_code_image_view)).getDrawable());
    }

    @Test
    public void programIsSharedAs3gpFile() throws Exception {
        Activity activity = programWithDownloadedTracks();
        shadowOf(activity).clickMenuItem(R.id.action_share_program_3gp_file);
        Activity download = next(activity, Download3gpFileAndShareActivity.class);
        Intent video = shared(download);
        assertEquals("video/3gpp", video.getType());
        assertTrue(read(video.getParcelableExtra(Intent.EXTRA_STREAM)).length > 0);
    }

    @Test
    public void filmIsSharedAsMediaComponentLink() throws Exception {
        // My library's share-link item for a film (ml_share_link on a JF program) runs this task
        UserPreferencesV2.getInstance().addToPinnedLanguages("101");
        Activity library = JFVideoDetailActivityTest.openMyLibrary();
        ProgramDataType film = JFVideoDetailActivityTest.listed(library, ProgramDataType::isJfProgram);
        ProgramCommon.fetchMclsAndSharePrograms(library, new ArrayList<>(java.util.List.of(film)));
        String text = shared(library).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("/watch/") && text.contains(film.getJfLanguageId() + "-"));     // the Arclight share link of the film in its language
    }
}
