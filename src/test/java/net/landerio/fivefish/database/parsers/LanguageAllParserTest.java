/*
 * Feeds hand-built language JSON to LanguageAllParser against a fresh copy of the bundled
 * database, then checks the resulting rows with SQL counts. Each test's setUp copies the database
 * again, so rows written by one test never reach the next. The tests cover which programs from an
 * inserted language get a Programs row, how a deleted id sent with leading zeros still finds its
 * row, and that refused feeds leave FeedProcessed and Languages as they were. Parsing happens
 * inside the constructor, so building the parser is the whole action under test.
 */
package net.landerio.fivefish.database.parsers;

import static net.landerio.fivefish.database.DatabaseContentHandlerTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The language feed's rules: what LanguageAllParser writes into the bundled database, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageAllParserTest {

    @Before
    public void bundledDatabase() throws Exception {
        // The context and preferences must be set before the database helper is used, since
        // copyDatabaseFromAssets is the next step.
        Application app = RuntimeEnvironment.getApplication();
        SystemInfoHelper.setAppContext(app);
        UserPreferences.initialise(app, 284);
        // Overwrites the database with the asset copy, so every test starts from the same rows.
        new FiveFishDatabaseHelper().copyDatabaseFromAssets();
    }

    @Test
    public void onlyAvailableProgramsWithContentGetARow() throws Exception {
        // Three programs: 990011 is in state 9 with 3 tracks, 990012 is in state 3 with no track
        // count, and 990013 is in state 9 with 0 tracks.
        new LanguageAllParser(new JSONObject("{\"fetchTime\":\"20990101000000+0000\",\"insertedRecords\":{\"language\":[{"
                + "\"id\":\"990001\",\"name\":\"Testish\",\"iso\":\"tst\",\"alternateNames\":[{\"name\":\"Testese\"}],"
                + "\"programs\":{\"program\":["
                + "{\"id\":\"990011\",\"state\":9,\"tracks\":3,\"title\":\"New\",\"duration\":60},"
                + "{\"id\":\"990012\",\"state\":3,\"title\":\"Withdrawn\",\"duration\":60},"
                + "{\"id\":\"990013\",\"state\":9,\"tracks\":0,\"title\":\"Empty\",\"duration\":60}]}}]}}"));

        assertEquals(1, count("SELECT COUNT(*) FROM Languages WHERE grn_language_id=990001"));
        // Only one of the three ids gets a Programs row, so both the withdrawn program and the one
        // with 0 tracks are left out.
        assertEquals(1, count("SELECT COUNT(*) FROM Programs WHERE grn_program_id IN ('990011','990012','990013')"));
        assertEquals(1, count("SELECT COUNT(*) FROM Programs WHERE grn_program_id='990011' AND number_tracks=3"));
        // The withdrawn program has no Programs row, but its state 3 is still recorded in
        // ProgramStates.
        assertEquals(1, count("SELECT COUNT(*) FROM ProgramStates WHERE grn_program_id='990012' AND state_id=3"));
        assertEquals(1, count("SELECT COUNT(*) FROM AlternateLanguageName WHERE grn_language_id=990001"));
        // A parsed language feed is recorded as feed type 1, with the feed's fetchTime as its
        // processing time.
        assertEquals(1, count("SELECT COUNT(*) FROM FeedProcessed WHERE feed_type_id=1 AND date_time_last_processed=?",
                "20990101000000+0000"));
    }

    @Test
    public void deletedRecordsAreFlaggedInNumericAndLegacyForm() throws Exception {
        String id;
        SQLiteDatabase db = new FiveFishDatabaseHelper().getReadableDatabase();
        // Takes an existing program that has tracks, so a change to number_tracks can be seen.
        try (Cursor c = db.rawQuery("SELECT grn_program_id FROM Programs WHERE number_tracks>0 AND length(grn_program_id)<=5 LIMIT 1", null)) {
            c.moveToFirst();
            id = c.getString(0);
        } finally {
            db.close();
        }
        // The id is sent with two leading zeros; the query below uses the bare id, so it passes
        // only if the parser matches the zero-padded form to the stored row.
        new LanguageAllParser(new JSONObject("{\"fetchTime\":\"20990101000000+0000\",\"deletedRecords\":[\"00" + id + "\"]}"));

        // A deleted program keeps its row, with number_tracks set to -1 and downloaded set to 0.
        assertEquals(1, count("SELECT COUNT(*) FROM Programs WHERE grn_program_id=? AND number_tracks=-1 AND downloaded=0", id));
    }

    @Test
    public void errorAndIncompleteFeedsAreRefusedBeforeAnyWrite() {
        // The FeedProcessed row count before any refused feed; each refusal must leave it
        // unchanged.
        long before = count("SELECT COUNT(*) FROM FeedProcessed");
        // Neither this feed nor the next has a fetchTime, and both throw JSONException.
        assertThrows(JSONException.class, () -> new LanguageAllParser(new JSONObject("{\"null\":\"all\"}")));
        assertThrows(JSONException.class, () -> new LanguageAllParser(new JSONObject("{\"insertedRecords\":{}}")));
        assertEquals(before, count("SELECT COUNT(*) FROM FeedProcessed"));
        // a language without its programs fails mid-parse: refused too, and rolled back
        assertThrows(JSONException.class, () -> new LanguageAllParser(new JSONObject("{\"fetchTime\":\"20990101000000+0000\","
                + "\"insertedRecords\":{\"language\":[{\"id\":\"990001\",\"name\":\"Testish\",\"alternateNames\":[]}]}}")));
        // The feed below fails partway through, yet no FeedProcessed row and no Languages row is
        // left behind.
        assertEquals(before, count("SELECT COUNT(*) FROM FeedProcessed"));
        assertEquals(0, count("SELECT COUNT(*) FROM Languages WHERE grn_language_id=990001"));
    }
}
