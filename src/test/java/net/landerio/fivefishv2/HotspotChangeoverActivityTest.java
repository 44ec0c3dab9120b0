/*
 * Walks a hotspot changeover from the network change to its result. setUp runs AppStartTest's
 * setup and skips the tutorial. The test gives two programs a feed-update time, puts a set list in
 * the system property standin.hotspot.sets, reports a connected Wi-Fi network and broadcasts the
 * connectivity change. It then follows the posted notification into HotspotChangeoverActivity and
 * checks the stored preferences, the removed notification and the database. tearDown clears the
 * property, because system properties outlive a single test in the same JVM.
 */
package net.landerio.fivefishv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Joining a Wi-Fi network whose configuration lists program sets (a hotspot): the notification and the changeover. */
@RunWith(AppTestRunner.class)
public class HotspotChangeoverActivityTest {

    @Before
    public void setUp() {
        new AppStartTest().setUp();
        // Set after AppStartTest's setup, so the flag holds for every screen this test opens
        // afterwards.
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
    }

    @After
    public void tearDown() {
        // Without this, any later test in the same JVM would still read a set list and could take
        // the hotspot path.
        System.clearProperty("standin.hotspot.sets");
    }

    @Test
    public void hotspotConfigurationTriggersChangeover() throws Exception {
        Activity activity = DownloadServiceTest.home();
        SQLiteDatabase db = new FiveFishDatabaseHelper().getWritableDatabase();
        // Both programs get a feed-update time, so the end of the test can tell them apart: 10002,
        // the listed set, is cleared to NULL, while 10003 keeps its value.
        db.execSQL("UPDATE Programs SET date_time_last_feed_update=? WHERE grn_program_id IN (10002, 10003)", new Object[]{"20260101000000+0000"});
        db.close();

        // the Wi-Fi network the device joins has no Internet (no time server answers) and serves a configuration with sets
        System.setProperty("standin.hotspot.sets", "10002");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The connectivity broadcast below is only meaningful once the active network reads as a
        // connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The app reacts to the broadcast off the test thread, so this polls until a notification
        // with tag null and id -5 exists.
        BrowseTest.waitFor(() -> shadowOf(nm).getNotification(null, -5) != null);
        Notification notification = shadowOf(nm).getNotification(null, -5);

        // A content intent is a PendingIntent that Robolectric does not fire; its shadow exposes
        // the wrapped Intent, which is used to build the activity directly.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HotspotChangeoverActivity.class.getName(), intent.getComponent().getClassName());
        Activity changeover = Robolectric.buildActivity(HotspotChangeoverActivity.class, intent).setup().get();
        // Bounded wait of 600 × 50 ms = 30 s for the changeover to do its work and finish.
        for (int i = 0; i < 600 && !changeover.isFinishing(); i++)
            Thread.sleep(50);
        assertTrue(changeover.isFinishing());
        assertTrue(UserPreferences.getInstance().getConnectedToHotspot());
        // The id list from the property, "10002", becomes the program sets stored under "mp3".
        assertEquals("10002", UserPreferences.getInstance().getProgramSets("mp3"));
        assertNull(shadowOf(nm).getNotification(null, -5));     // the changeover took the notification away
        assertEquals(1, AppStartTest.count("SELECT count(*) FROM Programs WHERE grn_program_id=10002 AND date_time_last_feed_update IS NULL"));
        assertEquals(1, AppStartTest.count("SELECT count(*) FROM Programs WHERE grn_program_id=10003 AND date_time_last_feed_update IS NOT NULL"));
    }
}
