/*
 * Robolectric tests of the language-feed update run over the database copied from assets, checking
 * the result against the Catalogue* tables held in that same database. Before each test the
 * preferences, feed parser and content handler are initialised, and only then is the database
 * copied. configure() fetches the configuration and stores the feed base, expiry and refresh
 * interval, which the update then reads. The update runs in the background, so the test waits on
 * the database with waitUntil. count and waitUntil are also used by
 * ProgramInfoRequestsManagerTest.
 */
package net.landerio.fivefish.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import net.landerio.fivefish.R;
import net.landerio.fivefish.RetrieveConfigurationTask;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.database.parsers.JSONFeedParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIn;

/**
 * The start-up update against the media-library stand-in: with the configuration's settings, the language feed since
 * the bundled database's date. Expectations come from the catalogue tables that the bundled database carries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseContentHandlerTest {

    private Application app;

    /**
     * Runs before each test; the database helper is used only after the application, version code,
     * preferences, parser and content handler are set up.
     */
    @Before
    public void bundledDatabaseAndStandIn() throws Exception {
        StandIn.start();
        // set by the platform on a device; FeedUtils builds its User-Agent from it
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        app = RuntimeEnvironment.getApplication();
        SystemInfoHelper.setAppContext(app);
        SystemInfoHelper.setAppVersionCode(284);
        UserPreferences.initialise(app, 284);
        JSONFeedParser.initialise("Import-");
        DatabaseContentHandler.initialise(app.getString(R.string.database_name), 284);
        new FiveFishDatabaseHelper().copyDatabaseFromAssets();
    }

    /** What RetrieveConfigurationTask keeps of the configuration for the language update: feed base, expiry, interval. */
    private JSONObject configure() throws Exception {
        // %1 and %2 in the configuration URL take the version code and the language code;
        // findFirstAvailableUrl picks among the first two feed bases, with the empty string as the
        // last choice.
        JSONObject config = new JSONObject(FeedUtils.getURLResponseAsString(app.getString(R.string.json_configuration_url)
                .replace("%1", "284").replace("%2", "en"), HttpRequestType.CONFIG));
        JSONArray feeds = config.getJSONArray("feeds");
        UserPreferences preferences = UserPreferences.getInstance();
        preferences.setCurrentFeedLocation(FeedUtils.findFirstAvailableUrl(new String[]{feeds.getString(0), feeds.getString(1), ""}));
        preferences.setFeedExpireAsJsonString(config.getJSONArray("expire").toString());
        preferences.setLanguageFeedRefreshInterval(config.getInt("refresh_interval"));
        return config;
    }

    /**
     * Gives the first column of the first row as a long, so the SQL must return one row, such as a
     * COUNT(*); each call opens and closes its own database handle.
     */
    public static long count(String sql, String... args) {
        SQLiteDatabase db = new FiveFishDatabaseHelper().getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    /**
     * Checks every 250 ms for up to 90 seconds until the query counts at least one row, and fails
     * with the condition's text once time runs out; idling the main looper on each turn lets work
     * posted to the main thread run.
     */
    static void waitUntil(String condition, String sql, String... args) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (count(sql, args) == 0) {
            assertTrue("timed out waiting: " + condition, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(250);
        }
    }

    @Test
    public void languageFeedSinceTheBundledDateAddsWhatCameLater() throws Exception {
        // Spliced into the SQL as a scalar subquery, so each comparison reads the bundled
        // database's snapshot date from CatalogueSetting.
        String snapshot = "(SELECT value FROM CatalogueSetting WHERE name='snapshot')";
        // a language that neither changed nor gained programs later: a feed since the snapshot leaves it alone
        SQLiteDatabase db = new FiveFishDatabaseHelper().getWritableDatabase();
        // Renames the lowest-numbered language that was not updated after the snapshot and has no
        // program updated after it; the assertion below, that one row still has this name, shows
        // the feed left that language alone.
        db.execSQL("UPDATE Languages SET default_language_name='Edited here' WHERE grn_language_id=(SELECT min(grn_language_id) "
                + "FROM CatalogueLanguage L WHERE updated <= " + snapshot + " AND NOT EXISTS (SELECT 1 FROM CatalogueProgramLanguage PL "
                + "JOIN CatalogueProgram P USING (grn_program_id) WHERE PL.grn_language_id=L.grn_language_id AND P.updated > " + snapshot + "))");
        db.close();

        configure();
        DatabaseContentHandler.updateDatabaseFromFeed(app, false);
        // Feed type 1 is the language feed; a last-processed time later than the snapshot shows
        // that the update has finished.
        waitUntil("language feed processed", "SELECT COUNT(*) FROM FeedProcessed WHERE feed_type_id=1 AND date_time_last_processed > " + snapshot);

        // Every catalogued language must now exist, and each published (state 9), not-withdrawn
        // program updated after the snapshot must carry its series' title and track count.
        assertEquals(count("SELECT COUNT(*) FROM CatalogueLanguage"), count("SELECT COUNT(*) FROM Languages"));
        String current = "FROM CatalogueProgram C JOIN CatalogueSeries S USING (series_id) WHERE C.state=9 AND C.withdrawn IS NULL "
                + "AND C.updated > " + snapshot;
        assertTrue(count("SELECT COUNT(*) " + current) > 0);
        assertEquals(count("SELECT COUNT(*) " + current), count("SELECT COUNT(*) FROM Programs JOIN (SELECT C.grn_program_id, "
                + "S.title, S.track_count " + current + ") N USING (grn_program_id) WHERE default_program_title=N.title AND number_tracks=N.track_count"));
        // No link between a not-withdrawn catalogued program and one of its languages may be
        // missing from LanguagesPrograms.
        assertEquals(0, count("SELECT COUNT(*) FROM CatalogueProgramLanguage CPL JOIN Programs USING (grn_program_id) JOIN CatalogueProgram C "
                + "USING (grn_program_id) WHERE C.withdrawn IS NULL AND NOT EXISTS (SELECT 1 FROM LanguagesPrograms LP WHERE LP.program_id=CPL.grn_program_id AND LP.language_id=CPL.grn_language_id)"));
        assertEquals(1, count("SELECT COUNT(*) FROM Languages WHERE default_language_name='Edited here'"));
        // Programs withdrawn after the snapshot must all have number_tracks set to -1.
        assertEquals(count("SELECT COUNT(*) FROM Programs JOIN CatalogueProgram USING (grn_program_id) WHERE withdrawn > " + snapshot),
                count("SELECT COUNT(*) FROM Programs JOIN CatalogueProgram USING (grn_program_id) WHERE withdrawn > " + snapshot + " AND number_tracks=-1"));
    }

    @Test
    public void theConfigurationIsKeptAsReadAndAPageThatIsNotOneChangesNothing() throws Exception {
        // An HTML sign-in page makes processConfigResponse return false and leaves the stored feed
        // location as it was.
        JSONObject config = configure();
        UserPreferences preferences = UserPreferences.getInstance();
        assertEquals(config.getInt("refresh_interval"), preferences.getLanguageFeedRefreshInterval());
        String feed = preferences.getCurrentFeedLocation();
        // a captive portal's sign-in page in place of the configuration
        assertFalse(RetrieveConfigurationTask.processConfigResponse("<html>Sign in to this network</html>"));
        assertEquals(feed, preferences.getCurrentFeedLocation());
    }
}
