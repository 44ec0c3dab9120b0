/*
 * Starts the app from PermissionsActivity, much as the launcher does on a device, and follows each
 * Intent it starts. next waits for that Intent, checks the manifest and builds the activity. The
 * tests cover a fresh install through the tutorial, the fifth start asking for feedback, migrating
 * a version-34 database without losing a download, and a newer release offered through a
 * notification. The static helpers count, waitUntil, catalogueUpdated, next, started and texts are
 * also used by the other screen tests. Waits run in two clocks at once: the paused main looper is
 * idled for virtual time, and the test thread sleeps so that background fetch and parse threads
 * can progress.
 */
package net.landerio.fivefishv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.landerio.fivefish.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandIn;

/** The app's start from its launcher activity, following each Intent the app starts. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    /**
     * Holds the manifest and package built for the upgrade test; the folder is removed after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        StandIn.start();
        // IntroActivity's help overlay moves its bubble in a global-layout listener, which asks for the next layout: a device
        // draws that at the next vsync, a free-running Robolectric choreographer runs it again within the same idle, forever.
        ShadowChoreographer.setPaused(true);
        // Robolectric's active network has no transport (the app counts that as slow); a device here would be on Wi-Fi.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // Robolectric's external storage reads as removed; a device's primary storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // The system property lasts for the whole JVM, so it is cleared here to keep the upgrade
        // test's package away from later tests.
        System.clearProperty("standin.apk");
    }

    @Test
    public void freshInstallReachesHomeThroughTutorial() throws Exception {
        // A fresh install: with no tutorial flag set, LaunchActivity sends the app to the tutorial
        // before IntroActivity.
        Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity = next(activity, SplashscreenActivity.class);
        activity = next(activity, LaunchActivity.class);
        activity = next(activity, HelpTutorialActivity.class);
        // Skipping the tutorial goes back to LaunchActivity, which then opens IntroActivity.
        activity.findViewById(R.id.skip).performClick();
        activity = next(activity, LaunchActivity.class);
        activity = next(activity, IntroActivity.class);

        assertTrue(FiveFishDatabaseHelper.getDatabaseFile().exists());
        assertTrue(UserPreferences.getInstance().getCurrentFeedLocation().length() > 0);
        // Also waits for the background language feed to be applied after the start.
        catalogueUpdated();
    }

    @Test
    public void fifthStartAsksForFeedback() throws Exception {
        // four earlier starts, the tutorial seen on the first
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        // The count of four earlier launches makes this start the fifth.
        UserPreferencesV2.getInstance().setNumLaunchesSinceInstallOrUpgrade(4);
        Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity = next(activity, SplashscreenActivity.class);
        activity = next(activity, LaunchActivity.class);
        next(activity, FeedbackActivity.class);
    }

    @Test
    public void startMigratesVersion34DatabaseKeepingDownloads() throws Exception {
        // the previous release's database: version 34, with one program's tracks downloaded
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        // Copies the bundled database and then lowers its recorded version to 34, so the start has
        // to run the migration.
        new FiveFishDatabaseHelper().copyDatabaseFromAssets();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FiveFishDatabaseHelper.getDatabaseAbsoluteFileName(), null, 0);
        db.execSQL("UPDATE Properties SET value=? WHERE property_name=?", new Object[]{34, "version"});
        // Chooses the program with the fewest tracks, which keeps the number of files written
        // small.
        String id = DatabaseUtils.stringForQuery(db, "SELECT grn_program_id FROM Programs WHERE number_tracks > 0 ORDER BY number_tracks LIMIT 1", null);
        long tracks = DatabaseUtils.longForQuery(db, "SELECT number_tracks FROM Programs WHERE grn_program_id=?", new String[]{id});
        // A 256-byte file: 128 zero bytes, then a 128-byte block that starts with TAG at offset
        // 128.
        byte[] mp3 = Arrays.copyOf(new byte[128], 256);
        System.arraycopy("TAG".getBytes(), 0, mp3, 128, 3);      // an ID3v1 tag ends a complete file
        for (int track = 1; track <= tracks; track++) {
            // For example, id 123 and track 1 give 123_01.mp3.
            String name = String.format("%s_%02d.mp3", id, track);
            db.execSQL("INSERT INTO Tracks(grn_program_id, track_id, track_file_name, track_size, track_downloaded) VALUES(?,?,?,?,1)",
                    new Object[]{id, track, name, mp3.length});
            File file = new File(FileLayoutCreator.createAudioPath(id), name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), mp3);
        }
        // Closed before the app starts, so the app opens the file itself.
        db.close();

        Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity = next(activity, SplashscreenActivity.class);
        activity = next(activity, LaunchActivity.class);
        next(activity, IntroActivity.class);

        // After the start the version property reads 35, and the program is still marked as
        // downloaded.
        assertEquals(35, count("SELECT value FROM Properties WHERE property_name=?", "version"));
        assertEquals(1, count("SELECT downloaded FROM Programs WHERE grn_program_id=?", id));
    }

    @Test
    public void newerReleaseOffersUpgradeThroughNotification() throws Exception {
        // the media library serves a release one version newer: a resource package with only its manifest
        File manifest = folder.newFile("AndroidManifest.xml");
        // A manifest with the app's package name and a versionCode one above the installed one.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + RuntimeEnvironment.getApplication().getPackageName() + "\" android:versionCode=\""
                + (SystemInfoHelper.getAppVersionCode() + 1) + "\"/>");
        File apk = new File(folder.getRoot(), "app.apk");
        // Builds the package with aapt against the framework resources at that path; both must be
        // present on the machine running the test, or the exit code is not 0.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
        // The package's path is handed on through this system property; tearDown clears it.
        System.setProperty("standin.apk", apk.getPath());
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);

        // this start's configuration names the release, which the next start tells of
        Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity = next(activity, SplashscreenActivity.class);
        activity = next(activity, LaunchActivity.class);
        next(activity, IntroActivity.class);
        // Polls for up to 600 × 50 ms = 30 s until the stored latest version code is above the
        // installed one.
        for (int i = 0; i < 600 && UserPreferences.getInstance().getLatestAppVersionCode() <= SystemInfoHelper.getAppVersionCode(); i++)
            Thread.sleep(50);
        // Drops the first start's static state, so the second start behaves like a new process.
        AppTestRunner.endProcess();
        activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity = next(activity, SplashscreenActivity.class);
        next(activity, LaunchActivity.class);

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The upgrade notification is looked up with a null tag and id -3.
        Notification notification = shadowOf(nm).getNotification(null, -3);
        assertNotNull(notification);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppUpgradeActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(AppUpgradeActivity.class, intent).setup().get();
        // Prints the upgrade screen's visible texts to the test output; nothing is asserted about
        // them.
        System.out.println("== AppUpgradeActivity" + texts(activity.getWindow().getDecorView()));
    }

    /** Waits until the start's catalogue update is applied: recorded in FeedProcessed after the bundled snapshot. */
    static void catalogueUpdated() throws InterruptedException {
        // The comparison is between the stored time strings, so the row must be later than the
        // snapshot value in CatalogueSetting.
        waitUntil("SELECT COUNT(*) FROM FeedProcessed WHERE feed_type_id=1 AND date_time_last_processed > "
                + "(SELECT value FROM CatalogueSetting WHERE name='snapshot')");
    }

    /** Waits (up to 3 min; the language feed starts after 10 s) until the query counts a row. */
    static void waitUntil(String sql) throws InterruptedException {
        // Up to 720 rounds of 250 ms, which is 180 s; each round advances the main looper's
        // virtual clock and sleeps in real time for the background threads.
        for (int i = 0; i < 720 && count(sql) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
        // Fails with the SQL text as its message if no row was ever counted.
        assertTrue(sql, count(sql) > 0);
    }

    /**
     * Opens a new helper for each call and closes the database afterwards; the query must return
     * at least one row, and column 0 is read as a long.
     */
    static long count(String sql, String... args) {
        SQLiteDatabase db = new FiveFishDatabaseHelper().getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    /** Waits (up to 60 s) for the Activity the app starts from {@code from}, checks it is declared, and creates it. */
    static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        // The Intent must name exactly the expected class.
        Intent intent = started(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue(expected.getSimpleName() + " is not declared in the manifest",
                Files.readString(new File("src/main/AndroidManifest.xml").toPath()).contains('"' + expected.getName() + '"'));
        // Creates and resumes the activity from the very Intent the app started, so its extras
        // arrive as well.
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        System.out.println("== " + expected.getSimpleName() + texts(activity.getWindow().getDecorView()));
        return activity;
    }

    /** Waits (up to 60 s) for the next Intent the activity starts. */
    static Intent started(Activity from) throws InterruptedException {
        Intent intent = null;
        // Up to 1200 rounds of 50 ms, which is 60 s; getNextStartedActivity takes the Intent out,
        // so each Intent is returned only once.
        for (int i = 0; i < 1200 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null)
                Thread.sleep(50);
        }
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return intent;
    }

    /**
     * Depth-first over the view tree, collecting each shown TextView that has text; for example,
     * visible labels A and B give " | A | B".
     */
    static String texts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            return " | " + ((TextView) view).getText();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
