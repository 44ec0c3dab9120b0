/*
 * Tests PlaybackService together with the screens that drive it, under a custom AbsSpinner shadow
 * that keeps Android's deferred selection. setUp resets the app, gives the file system room, gives
 * MediaPlayer media info and records every change, close and error broadcast in broadcasts. One
 * test downloads a program through the app and opens a track from a view intent, then drives the
 * service from the drawer, the full-screen player and a media key. The other tests start the
 * service directly with streamed playables, check that a foreign file is refused, and check
 * PlayableList's range, lookup and parcel round trip.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.count;
import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.DbpViewerActivityTest.idleUntil;
import static net.landerio.fivefishv2.DbpViewerActivityTest.sServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsSpinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.database.ProgramInfoRequestsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** PlaybackService, the bottom player drawer, the full-screen player and PlaybackIntentHandlerActivity. */
@RunWith(AppTestRunner.class)
@Config(shadows = PlaybackServiceTest.ShadowLayoutSelectingSpinner.class)
public class PlaybackServiceTest {

    /**
     * Robolectric's AbsSpinner calls the item-selected listener inside setSelection; Android's selects in the next
     * layout and posts the call. The drawer sets its gallery's selection before it records the new track, so the
     * early call read as a swipe to the next track.
     */
    @Implements(AbsSpinner.class)
    public static class ShadowLayoutSelectingSpinner extends ShadowAbsSpinner {
        /**
         * Robolectric injects the AbsSpinner instance that this shadow belongs to.
         */
        @RealObject
        private AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            // Runs the framework's own setSelection through a @Direct reflector, bypassing
            // ShadowAbsSpinner's version that calls the listener at once.
            reflector(SpinnerReflector.class, spinner).setSelection(position);
        }
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }

    private static final String PROGRAM = "11150";     // five tracks in the stand-in's catalogue

    /**
     * Filled by the receiver registered in setUp; each test instance starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        // sServices is static and shared with DbpViewerActivityTest; clearing it stops a service
        // from an earlier test from satisfying the waits here.
        sServices.clear();
        // Robolectric's file systems report no space at all; a device has room for a program (1 GB).
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
        // Robolectric's MediaPlayer plays only data sources it has media info for: each file lasts 10 min and prepares in 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 10));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(PlaybackService.CHANGE_ACTION);
        filter.addAction(PlaybackService.CLOSE_ACTION);
        filter.addAction(PlaybackService.ERROR_ACTION);
        // The receiver is registered on the application's LocalBroadcastManager, where the
        // filtered PlaybackService actions arrive.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @Test
    public void downloadedMp3OpensAndPlaysThroughDrawerAndFullScreen() throws Exception {
        IntroActivity home = startAndDownload();
        File track1 = trackFile(1);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(track1));
        // setup() runs create, start and resume; the handler has finished by the time it returns
        // and has started LaunchActivity.
        Activity handler = Robolectric.buildActivity(PlaybackIntentHandlerActivity.class, view).setup().get();
        assertTrue(handler.isFinishing());
        Activity launch = next(handler, LaunchActivity.class);
        // Robolectric leaves each screen resumed when the app opens the next one; a device pauses and stops it
        leave(home);
        ActivityBase intro = (ActivityBase) next(launch, IntroActivity.class);
        assertNull(intro.getIntent().getStringExtra("PlaybackProgramId"));   // taken by onResume

        // PLAY_MULTIPLE of the program's five downloaded tracks, then SET_TRACK_INDEX of track 1
        idleUntil("playback started", () -> sServices.containsKey(PlaybackService.class));
        PlaybackService service = (PlaybackService) sServices.get(PlaybackService.class).get();
        idleUntil("playing", () -> isPlaying(service));
        // The whole program of five tracks is queued, and the file prepared is track 1's local
        // path.
        assertEquals(5, ((PlayableList) ReflectionHelpers.getField(service, "mCurrentPlayableList")).getPlayables().size());
        assertEquals(track1.getPath(), ReflectionHelpers.getField(service, "mLastPreparedUrl"));
        // A foreground notification is present while the service plays.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // the drawer shows the program and drives the service
        assertTrue(intro.findViewById(R.id.bottomDrawer).isShown());
        intro.findViewById(R.id.playerExpandedForward).performClick();
        // The forward button moves the service to track 2; trackId reads the track id of
        // mCurrentPlayable.
        idleUntil("playing track 2", () -> isPlaying(service) && trackId(service) == 2);
        // a hold on a skip button skips until the touch ends, also when the touch is cancelled (the finger slides off)
        intro.findViewById(R.id.playerExpandedForward).performLongClick();
        // The long press starts a repeat timer; the cancel event must clear it, or skipping would
        // go on after the finger leaves.
        assertNotNull(ReflectionHelpers.getField(intro, "mSkipButtonDownTimer"));
        intro.findViewById(R.id.playerExpandedForward).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertNull(ReflectionHelpers.getField(intro, "mSkipButtonDownTimer"));
        // the speed button's menu is androidx's PopupMenu, which Robolectric does not track: its 1.5x item's call
        ReflectionHelpers.callInstanceMethod(ActivityBase.class, intro, "setPlaybackSpeed",
                ReflectionHelpers.ClassParameter.from(float.class, 1.5f));
        // The cast unboxes the stored speed before it is compared with 1.5f.
        idleUntil("speed 1.5", () -> (float) ReflectionHelpers.getField(service, "mPlaybackSpeed") == 1.5f);
        // The same button toggles: while playing, a click pauses.
        intro.findViewById(R.id.playerExpandedPlay).performClick();
        idleUntil("paused", () -> !isPlaying(service));

        // the full-screen player opens from the drawer and plays on from its own controls
        intro.findViewById(R.id.player_full_screen_button).performClick();
        Activity full = next(intro, PlayerFullScreenActivity.class);
        // Pauses and stops the drawer screen, as a device does when the full-screen player covers
        // it.
        leave(intro);
        full.findViewById(R.id.controlPlaybackPlay).performClick();
        idleUntil("playing", () -> isPlaying(service));
        full.findViewById(R.id.controlTrackNext).performClick();
        idleUntil("playing track 3", () -> isPlaying(service) && trackId(service) == 3);
        // once the screen has loaded the program, a headset's pause key pauses
        idleUntil("full screen's track", () -> (int) ReflectionHelpers.getField(full, "mCurrentTrackInProgram") >= 0);
        full.onKeyUp(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        idleUntil("paused by the pause key", () -> !isPlaying(service));
        // At least one CHANGE_ACTION broadcast arrived during the whole run.
        assertTrue(broadcasts.stream().anyMatch(b -> PlaybackService.CHANGE_ACTION.equals(b.getAction())));
    }

    @Test
    public void fileThatIsNotTheAppsIsRefused() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        // Zero-filled content with an .mp3 name, so nothing in the file marks it as one of the
        // app's tracks.
        Files.write(file.toPath(), new byte[30000]);
        Activity handler = Robolectric.buildActivity(PlaybackIntentHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        assertTrue(handler.isFinishing());
        // Unlike an accepted file, which led to LaunchActivity, a refused file starts nothing.
        assertNull(shadowOf(handler).getNextStartedActivity());
        assertEquals(handler.getString(R.string.pop_invalid_grn_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previousRestartsATrackPlayedOverFiveSecondsElseGoesBack() throws Exception {
        ServiceController<PlaybackService> controller = playingSecondOfThreeStreams();
        PlaybackService service = controller.get();
        // Each fake track lasts 10 minutes, so advancing the clock by 6 s carries the position
        // past 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue((int) ReflectionHelpers.callInstanceMethod(service, "getPosition") > 5000);
        // Start ids rise with each command (1 for play, then 2 and 3), as a real start would
        // number them.
        controller.withIntent(command(PlaybackService.PLAYPREVIOUS_CMD)).startCommand(0, 2);
        idleUntil("track restarted", () -> (int) ReflectionHelpers.callInstanceMethod(service, "getPosition") < 1000);
        // At over 5000 ms the first previous rewinds the current track, so it stays on track 2.
        assertEquals(2, trackId(service));
        controller.withIntent(command(PlaybackService.PLAYPREVIOUS_CMD)).startCommand(0, 3);
        // Right after the rewind the position is under 1000 ms, so the second previous goes back
        // to track 1.
        idleUntil("playing track 1", () -> isPlaying(service) && trackId(service) == 1);
        controller.destroy();
        // Idling delivers the broadcast posted during destroy before the last broadcast is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackService.CLOSE_ACTION, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    /** The service playing the second of three tracks that have no local file, from their URLs. */
    private ServiceController<PlaybackService> playingSecondOfThreeStreams() throws Exception {
        ArrayList<Playable> playables = new ArrayList<>();
        // Track ids follow the loop variable, 1 to 3, which trackId reads back later.
        for (int id = 1; id <= 3; id++)
            playables.add(Playable.PlayableFactory.fromURL("https://media.media-library.example/" + id + ".mp3", null,
                    "/nowhere/" + id + ".mp3", "t" + id, PROGRAM, "p", "1", "l", id, null, "m", null, null, null, null));
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
        // Registered in sServices like a service the app started, so lookups through that map find
        // this instance.
        sServices.put(PlaybackService.class, controller);
        PlaybackService service = controller.get();
        controller.withIntent(command(PlaybackService.PLAY_MULTIPLE_CMD)
                .putExtra(PlaybackService.PLAYABLELIST_TYPE, new PlayableList(playables))
                .putExtra(PlaybackService.TRACK_INDEX, 1)).startCommand(0, 1);
        idleUntil("playing track 2", () -> isPlaying(service) && trackId(service) == 2);
        return controller;
    }

    @Test
    public void playableListTakesInclusiveRangeAndFindsTracksById() {
        ArrayList<Playable> playables = new ArrayList<>();
        for (int id = 10; id <= 14; id++)
            playables.add(Playable.PlayableFactory.fromURL(null, null, "/a/" + id, "t", PROGRAM, "p", "1", "l", id,
                    null, "m", null, null, null, null));
        // Indices 2 to 4 inclusive of ids 10 to 14 keep ids 12, 13 and 14: three playables.
        PlayableList list = PlayableList.PlayableListFactory.fromPlayables(playables, 2, 4);
        assertEquals(3, list.getPlayables().size());
        // Id 13 sits at index 1 of the narrowed list.
        assertEquals(1, list.getIndexFromTrackId(13));
        assertEquals(0, list.getIndexFromTrackId(99));      // no such track: the first
        // A start index past the end index (3, 2) yields an empty list rather than an error.
        assertEquals(0, new PlayableList(playables, 3, 2).getPlayables().size());
        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        // Rewinds the parcel so that CREATOR reads from the first byte written.
        parcel.setDataPosition(0);
        PlayableList copy = PlayableList.CREATOR.createFromParcel(parcel);
        // The third copy is id 14, so the order survives the parcel round trip.
        assertEquals(14, copy.getPlayables().get(2).getTrackId());
        assertNull(copy.getPlayables().get(0).getCopyrightKey());
    }

    private static void leave(Activity activity) {
        // Pause, then stop: the order a device uses when another screen covers this one.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }

    private static Intent command(String action) {
        // An explicit intent to the service whose action is the command, the form that
        // startCommand hands to the service.
        return new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class).setAction(action);
    }

    /** App start to home, then the program's info and its five tracks through the app's DownloadService. */
    private IntroActivity startAndDownload() throws Exception {
        IntroActivity intro = (IntroActivity) DownloadServiceTest.home();
        // Waits until the app start has stored a feed location before asking for program info.
        idleUntil("feed location", () -> UserPreferences.getInstance().getCurrentFeedLocation().length() > 0);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(PROGRAM);
        ProgramInfoRequestsManager.getInstance().downloadProgramInfos(ids, null);
        // Program info arrives asynchronously; the wait ends when its five tracks are in the
        // Tracks table.
        idleUntil("five tracks", () -> count("SELECT COUNT(*) FROM Tracks WHERE grn_program_id=" + PROGRAM) == 5);
        // the app's audio storage (Utility.getStorageDirectories: /storage/sdcard0 without EXTERNAL_STORAGE) outlives a
        // test: start without the program's files
        File folder = new File(FileLayoutCreator.createAudioPath(PROGRAM));
        // listFiles is only called when the folder exists; otherwise an empty array is used.
        for (File file : folder.exists() ? folder.listFiles() : new File[0])
            file.delete();
        // Runs the app's own download path for the program's five tracks.
        ProgramCommon.downloadProgram(intro, PROGRAM, null);
        // Only when all five rows are marked downloaded are the local files there to open.
        idleUntil("five tracks downloaded", () -> count("SELECT COUNT(*) FROM Tracks WHERE track_downloaded=1 AND grn_program_id=" + PROGRAM) == 5);
        return intro;
    }

    private static File trackFile(int trackId) {
        SQLiteDatabase db = new FiveFishDatabaseHelper().getReadableDatabase();
        // The values are bound as strings; the cursor closes with the try and the database in
        // finally.
        try (Cursor c = db.rawQuery("SELECT track_file_name FROM Tracks WHERE grn_program_id=? AND track_id=?",
                new String[]{PROGRAM, String.valueOf(trackId)})) {
            c.moveToFirst();
            return new File(FileLayoutCreator.createAudioPath(PROGRAM), c.getString(0));
        } finally {
            db.close();
        }
    }

    private static boolean isPlaying(PlaybackService service) {
        return (boolean) ReflectionHelpers.callInstanceMethod(service, "isPlaying");
    }

    private static int trackId(PlaybackService service) {
        // mCurrentPlayable is read by reflection, so this reports whichever track the service
        // holds at this moment.
        return ((Playable) ReflectionHelpers.getField(service, "mCurrentPlayable")).getTrackId();
    }
}
