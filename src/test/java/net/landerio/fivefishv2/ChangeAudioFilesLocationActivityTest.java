package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.SettingsActivityTest.choose;
import static net.landerio.fivefishv2.SettingsActivityTest.fromDrawer;
import static net.landerio.fivefishv2.JFVideoDetailActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import net.landerio.fivefish.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Audio files moved from the device's storage to its SD card, chosen in the settings. */
@RunWith(AppTestRunner.class)
public class ChangeAudioFilesLocationActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String mInternal, mSdCard;

    @Before
    public void setUp() throws Exception {
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        SettingsActivityTest.inForeground();
        // A device with an SD card names its storage volumes in the process environment (Utility.getStorageDirectories
        // reads EXTERNAL_STORAGE and SECONDARY_STORAGE); a JVM has neither. The application read them when it was created,
        // before this setup, so it reads them again as a process started with them would have.
        mInternal = folder.newFolder("storage").getPath();
        mSdCard = folder.newFolder("sdcard").getPath();
        setenv("EXTERNAL_STORAGE", mInternal);
        setenv("SECONDARY_STORAGE", mSdCard);
        FivefishV2Application.setAudioStorageFromUserPrefererencesIntoSystemInfoHelper();
        // Robolectric's StatFs reports no blocks for unknown paths; a device reports its volumes' sizes (4 KiB blocks).
        ShadowStatFs.registerStats(mInternal, 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void tearDown() throws Exception {
        setenv("EXTERNAL_STORAGE", null);
        setenv("SECONDARY_STORAGE", null);
    }

    @Test
    public void audioFilesMoveToSdCardAndStillPlay() throws Exception {
        ShadowStatFs.registerStats(mSdCard, 1 << 20, 1 << 19, 1 << 19);
        String id = downloadedProgram();
        Activity activity = toMoveScreen();
        assertEquals(mSdCard, ((TextView) activity.findViewById(R.id.change_audio_location_dest_dir_textview)).getText().toString()
                .substring(0, mSdCard.length()));
        activity.findViewById(R.id.change_audio_location_proceed_button).performClick();
        for (int i = 0; i < 600 && ReflectionHelpers.getField(activity, "mMoveAudioFilesTask") != null; i++)
            idle();

        // playback and downloads were stopped first
        List<String> actions = new ArrayList<>();
        for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            actions.add(sent.getAction());
        assertTrue(actions.toString(), actions.contains("net.landerio.fivefishv2.playbackservice.STOP_PLAYBACK"));
        assertTrue(actions.toString(), actions.contains("net.landerio.fivefishv2.downloadservice.SERVICE_CANCEL_DOWNLOADS"));
        // the app now keeps its audio on the SD card, and the program's playables are the moved files
        assertEquals(1, UserPreferencesV2.getInstance().getAudioFilesLocation());
        assertTrue(FileLayoutCreator.createAudioPath(), FileLayoutCreator.createAudioPath().startsWith(mSdCard));
        PlayableList playables = TrackUtils.getPlayableListForProgram(activity,
                ProgramDataType.loadFromDatabase(activity, id), false);
        for (Playable playable : playables.getPlayables()) {
            assertTrue(playable.getLocalPath(), playable.getLocalPath().startsWith(mSdCard));
            assertEquals(playable.getLocalPath(), 24576, new File(playable.getLocalPath()).length());
        }
    }

    @Test
    public void fullSdCardCannotTakeTheFiles() throws Exception {
        // a harmless mistake: the chosen card has under the 100 MB the move leaves free
        ShadowStatFs.registerStats(mSdCard, 1 << 20, 1 << 10, 1 << 10);
        downloadedProgram();
        Activity activity = toMoveScreen();
        assertEquals(View.GONE, activity.findViewById(R.id.change_audio_location_proceed_button).getVisibility());
        TextView cannot = activity.findViewById(R.id.change_audio_location_cannot_proceed_textview);
        assertEquals(View.VISIBLE, cannot.getVisibility());
        assertEquals(activity.getString(R.string.change_audio_location_cannot_proceed_insufficient_space, 100L), cannot.getText().toString());
        assertEquals(0, UserPreferencesV2.getInstance().getAudioFilesLocation());
    }

    /** Launcher → home → drawer → Settings → audio files location: the SD card; waits for the count. */
    private Activity toMoveScreen() throws Exception {
        Activity settings = fromDrawer(R.id.settings, SettingsActivity.class);
        settings.findViewById(R.id.settings_rlAudioFilesLocation).performClick();
        choose(1);
        Activity activity = next(settings, ChangeAudioFilesLocationActivity.class);
        for (int i = 0; i < 600 && ReflectionHelpers.getField(activity, "mCountAudioFilesTask") != null; i++)
            idle();
        return activity;
    }

    /** One program's tracks downloaded into the current audio folder, as DownloadService leaves them. */
    private static String downloadedProgram() throws Exception {
        new FiveFishDatabaseHelper().copyDatabaseFromAssets();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FiveFishDatabaseHelper.getDatabaseAbsoluteFileName(), null, 0);
        String id = DatabaseUtils.stringForQuery(db, "SELECT grn_program_id FROM Programs WHERE number_tracks > 0 ORDER BY number_tracks LIMIT 1", null);
        long tracks = DatabaseUtils.longForQuery(db, "SELECT number_tracks FROM Programs WHERE grn_program_id=?", new String[]{id});
        byte[] mp3 = Arrays.copyOf(new byte[24448], 24576);
        System.arraycopy("TAG".getBytes(), 0, mp3, 24448, 3);      // an ID3v1 tag ends a complete file
        for (int track = 1; track <= tracks; track++) {
            String name = String.format("%s_%02d.mp3", id, track);
            db.execSQL("INSERT OR REPLACE INTO Tracks(grn_program_id, track_id, track_file_name, track_file_name_on_server, track_size, "
                    + "track_picture, track_downloaded) VALUES(?,?,?,?,?,?,1)", new Object[]{id, track, name, name, mp3.length, id + ".jpg"});
            File file = new File(FileLayoutCreator.createAudioPath(id), name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), mp3);
        }
        db.execSQL("UPDATE Programs SET downloaded=1 WHERE grn_program_id=?", new Object[]{id});
        db.close();
        return id;
    }

    /** Sets (or with null removes) a variable of this process's environment, as the system sets it for an app's process. */
    @SuppressWarnings("unchecked")
    static void setenv(String name, String value) throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Map<String, String> env = System.getenv();
        Method offset = unsafeClass.getMethod("objectFieldOffset", Field.class);
        Method getObject = unsafeClass.getMethod("getObject", Object.class, long.class);
        Map<String, String> inner = (Map<String, String>) getObject.invoke(unsafe, env,
                offset.invoke(unsafe, env.getClass().getDeclaredField("m")));
        if (value == null)
            inner.remove(name);
        else
            inner.put(name, value);
    }
}
