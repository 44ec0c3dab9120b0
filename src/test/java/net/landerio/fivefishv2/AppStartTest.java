package net.landerio.fivefishv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.landerio.fivefish.R;

import java.time.Duration;

import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** The app's start from its launcher activity, following each Intent the app starts. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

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
    }

    @Test
    public void freshInstallReachesHomeThroughTutorial() throws Exception {
        Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity = next(activity, SplashscreenActivity.class);
        activity = next(activity, LaunchActivity.class);
        activity = next(activity, HelpTutorialActivity.class);
        activity.findViewById(R.id.skip).performClick();
        activity = next(activity, LaunchActivity.class);
        activity = next(activity, IntroActivity.class);

        assertTrue(FiveFishDatabaseHelper.getDatabaseFile().exists());
        assertTrue(UserPreferences.getInstance().getCurrentFeedLocation().length() > 0);
        waitUntil("SELECT COUNT(*) FROM FeedProcessed WHERE feed_type_id=1 AND date_time_last_processed > "
                + "(SELECT value FROM CatalogueSetting WHERE name='snapshot')");
    }

    @Test
    public void drawerOpensMyLibraryThroughLaunchActivity() throws Exception {
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity = next(activity, SplashscreenActivity.class);
        activity = next(activity, LaunchActivity.class);
        activity = next(activity, IntroActivity.class);
        ListView drawer = ReflectionHelpers.getField(activity, "mLeftDrawerList");
        Menu menu = ReflectionHelpers.getField(activity, "mLeftDrawerMenu");
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getItemId() == R.id.my_library)
                drawer.performItemClick(null, i, i);
        activity = next(activity, LaunchActivity.class);
        next(activity, MyLibraryActivity.class);
    }

    @Test
    public void fifthStartAsksForFeedback() throws Exception {
        // four earlier starts, the tutorial seen on the first
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        UserPreferencesV2.getInstance().setNumLaunchesSinceInstallOrUpgrade(4);
        Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity = next(activity, SplashscreenActivity.class);
        activity = next(activity, LaunchActivity.class);
        next(activity, FeedbackActivity.class);
    }

    /** Waits (up to 3 min; the language feed starts after 10 s) until the query counts a row. */
    static void waitUntil(String sql) throws InterruptedException {
        for (int i = 0; i < 720 && count(sql) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
        assertTrue(sql, count(sql) > 0);
    }

    static long count(String sql) {
        SQLiteDatabase db = new FiveFishDatabaseHelper().getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    /** Waits (up to 60 s) for the Activity the app starts from {@code from}, checks its class and creates it. */
    static Activity next(Activity from, Class<? extends Activity> expected) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 1200 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null)
                Thread.sleep(50);
        }
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        System.out.println("== " + expected.getSimpleName() + texts(activity.getWindow().getDecorView()));
        return activity;
    }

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
