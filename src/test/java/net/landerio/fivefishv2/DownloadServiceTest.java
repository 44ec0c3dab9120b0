package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.count;
import static net.landerio.fivefishv2.AppStartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** DownloadService: a 404 on a track reaching Track404ResolverActivity, and the queue rules. */
@RunWith(AppTestRunner.class)
public class DownloadServiceTest {

    /** The one DownloadService instance Android would keep running; created by the first Intent for it. */
    static DownloadService service;

    @Before
    public void setUp() {
        new AppStartTest().setUp();
        // Robolectric's StatFs reports no free space at all; a device here has 2 GB free.
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000);
        // Without the EXTERNAL_STORAGE variable a device sets, the app keeps audio in /storage/sdcard0, a real folder of
        // this machine shared by every test and run, where files of earlier runs look downloaded; a fresh install's is empty.
        SystemInfoHelper.setExternalStoragePathAudio(RuntimeEnvironment.getTempDirectory().create("external").toString());
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        service = null;
    }

    @After
    public void tearDown() {
        if (service != null)
            service.onDestroy();
    }

    /** Launcher to home, then the program's link (5fish://deeplink/program/ID) opens its detail screen. */
    static ProgramDetailActivity openProgram(String programId) throws Exception {
        ProgramDetailActivity detail = (ProgramDetailActivity) DbpViewerActivityTest.open("5fish://deeplink/program/" + programId,
                ProgramDetailActivity.class);
        // the track list comes from set/NNNNN.json, fetched by the screen
        pump("tracks of " + programId, () -> count("SELECT count(*) FROM Tracks WHERE grn_program_id=" + programId) > 0);
        pump("track list shown", () -> ReflectionHelpers.getField(detail, "mTrackFeedTimer") == null
                && detail.findViewById(R.id.ProgramDownload).hasOnClickListeners());
        return detail;
    }

    /** The launcher's way to the home screen (IntroActivity). */
    static Activity home() throws Exception {
        Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity = next(activity, SplashscreenActivity.class);
        activity = next(activity, LaunchActivity.class);
        return next(activity, IntroActivity.class);
    }

    /** Runs the main looper and hands each Intent the app started for DownloadService to the service, until done (60 s). */
    static void pump(String what, BooleanSupplier done) throws InterruptedException {
        pump(what, 60, done);
    }

    static void pump(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 4 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                    if (service == null)
                        service = Robolectric.buildService(DownloadService.class).create().get();
                    service.onStartCommand(intent, 0, i + 1);
                }
            }
            Thread.sleep(250);
        }
        assertTrue(what, done.getAsBoolean());
    }

    static void sql(String statement) {
        SQLiteDatabase db = new FiveFishDatabaseHelper().getWritableDatabase();
        db.execSQL(statement);
        db.close();
    }

    static Notification notification(String programId) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(null, ProgramCommon.getNotificationIdForProgramAndTrack(programId, 0));
    }

    @Test
    public void trackMissingOnServerLeadsToResolver() throws Exception {
        ProgramDetailActivity detail = openProgram("11150");
        // the stored file name of the first track is one the media library does not serve
        sql("UPDATE Tracks SET track_file_name_on_server = '99.mp3' WHERE grn_program_id = 11150 "
                + "AND track_id = (SELECT min(track_id) FROM Tracks WHERE grn_program_id = 11150)");
        assertEquals(1, count("SELECT count(*) FROM Tracks WHERE grn_program_id = 11150 AND track_file_name_on_server = '99.mp3'"));
        detail.findViewById(R.id.ProgramDownload).performClick();
        pump("download ends", () -> service != null && ReflectionHelpers.<HashMap<?, ?>>getField(service, "mProgramsBeingDownloaded").isEmpty()
                && notification("11150") != null && (notification("11150").flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(0, count("SELECT count(*) FROM Tracks WHERE grn_program_id = 11150 AND track_downloaded = 1"));

        // tapping the notification opens the resolver, which finds other file names in the feed and offers to take them
        Intent tap = shadowOf(notification("11150").contentIntent).getSavedIntent();
        assertEquals(Track404ResolverActivity.class.getName(), tap.getComponent().getClassName());
        Activity resolver = Robolectric.buildActivity(Track404ResolverActivity.class, tap).setup().get();
        pump("retry offered", () -> resolver.findViewById(R.id.retry_layout).getVisibility() == View.VISIBLE);
        ((Track404ResolverActivity) resolver).onclickOk(null);
        next(resolver, ProgramDetailActivity.class);
        assertEquals(0, count("SELECT count(*) FROM Tracks WHERE grn_program_id = 11150 AND track_file_name_on_server = '99.mp3'"));
    }

    @Test
    public void cancelStopsRunningDownloadAndClearsQueue() throws Exception {
        ProgramDetailActivity detail = openProgram("10274");
        // free space below 10 MB: the task waits before writing, so it is still running when the user cancels
        ShadowStatFs.registerStats("/", 1_000_000, 512, 512);
        UserPreferences.getInstance().setDontShowSpaceWarningAgain(true);
        detail.findViewById(R.id.ProgramDownload).performClick();
        pump("download queued", () -> service != null && ReflectionHelpers.<HashMap<?, ?>>getField(service, "mProgramDownloadTasks").size() == 1);
        detail.findViewById(R.id.ProgramDownload).performClick();   // the button now cancels
        pump("download cancelled", () -> ReflectionHelpers.<HashMap<?, ?>>getField(service, "mProgramsBeingDownloaded").isEmpty());
        assertTrue(UserPreferencesV2.getInstance().getDownloadableTracksForProgram("10274").isEmpty());
        assertEquals(0, count("SELECT count(*) FROM Tracks WHERE grn_program_id = 10274 AND track_downloaded = 1"));
    }

    /** Tracks of a program as the app queues them (ProgramCommon.downloadProgram / downloadTrack). */
    private static Intent request(String programId, int... trackIds) {
        ArrayList<Downloadable> downloadables = new ArrayList<>();
        for (TrackDataType track : TrackUtils.getTrackListForProgram(RuntimeEnvironment.getApplication(), programId, false))
            for (int id : trackIds)
                if (track.getTrackId() == id)
                    downloadables.add(Downloadable.DownloadableFactory.audioFileForTrack(programId, track));
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .setAction("net.landerio.fivefishv2.downloadservice.SERVICE_DOWNLOAD_PROGRAM")
                .putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", programId)
                .putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_NAME", programId)
                .putExtra("DOWNLOADABLELIST_TYPE", DownloadableList.DownloadableListFactory.fromDownloadables(downloadables));
    }

    @Test
    public void whilePausedRequestsQueueAndMergeByTrackThenResumeDownloads() throws Exception {
        openProgram("10274");
        Intent[] status = new Intent[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent;
            }
        }, new IntentFilter("net.landerio.fivefishv2.downloadservice.STATUS"));
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, DownloadService.class).setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_PAUSE"));
        app.startService(request("10274", 1, 2));
        app.startService(request("10274", 2, 3));    // track 2 again: kept once
        app.startService(new Intent(app, DownloadService.class).setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS"));
        pump("status", () -> status[0] != null);
        assertTrue(status[0].getBooleanExtra("net.landerio.fivefishv2.downloadservice.EXTRA_IS_PAUSED", false));
        ArrayList<DownloadableList> queued = status[0].getParcelableArrayListExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS");
        assertEquals(1, queued.size());
        assertEquals(3, queued.get(0).getDownloadables().size());
        assertTrue(ReflectionHelpers.<HashMap<?, ?>>getField(service, "mProgramDownloadTasks").isEmpty());

        app.startService(new Intent(app, DownloadService.class).setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_RESUME"));
        pump("three tracks downloaded", () -> count("SELECT count(*) FROM Tracks WHERE grn_program_id = 10274 AND track_downloaded = 1") == 3);
        assertEquals(0, count("SELECT count(*) FROM Programs WHERE grn_program_id = 10274 AND downloaded = 1"));
    }
}
