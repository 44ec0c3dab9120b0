/*
 * Feeds a single program's set feed to ProgramParser, using a program from the bundled database
 * that has tracks, then checks its Tracks and Programs rows. The track helper puts its suffix and
 * formats arguments into the JSON unquoted, so a test can pass a quoted string, JSON null or an
 * array. The tests show that a track missing a suffix or its formats is dropped, a feed missing
 * the set's file-name fields throws before writing any track, and an error feed only marks the
 * program.
 */
package net.landerio.fivefish.database.parsers;

import static net.landerio.fivefish.database.DatabaseContentHandlerTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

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

/** The set feed's rules: what ProgramParser imports from a program's feed, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgramParserTest {

    /**
     * The program id in its stored form, without leading zeros, set fresh by each setUp.
     */
    private String id;

    @Before
    public void bundledDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemInfoHelper.setAppContext(app);
        UserPreferences.initialise(app, 284);
        new FiveFishDatabaseHelper().copyDatabaseFromAssets();
        // MIN on the text column is read through count as a long, so the id goes through a number
        // and comes back as digits with no leading zeros.
        id = Long.toString(count("SELECT MIN(grn_program_id) FROM Programs WHERE number_tracks > 0"));
    }

    /**
     * The suffix and formats are placed as raw JSON, so track(2, "null", f) gives
     * "trackFileSuffix":null, while a suffix of 01 must be passed as "\"01\"".
     */
    private static String track(int trackId, String suffix, String formats) {
        return "{\"id\":" + trackId + ",\"title\":\"T" + trackId + "\",\"trackFileSuffix\":" + suffix + ",\"trackFormats\":" + formats + "}";
    }

    @Test
    public void tracksWithoutSuffixOrFormatsAreLeftOut() throws Exception {
        // The high-quality mp3 entry is 4000 bytes long and lasts 61 s; the mp3-low entry is 1000
        // bytes long and lasts 60 s.
        String formats = "[{\"format\":\"mp3\",\"size\":4000,\"duration\":61},{\"format\":\"mp3-low\",\"size\":1000,\"duration\":60}]";
        // The grnId has one leading zero added, so the queries below on the bare id also check
        // that the parser drops that zero.
        new ProgramParser(new JSONObject("{\"grnId\":\"0" + id + "\",\"fetchTime\":\"20990101000000+0000\",\"setPath\":\"p/\","
                + "\"setFileBase\":\"B_\",\"setFileSuffix\":\"\",\"tracks\":[" + track(1, "\"01\"", formats) + ","
                + track(2, "null", formats) + "," + track(3, "\"03\"", "null") + "]}"), "Import-", null);

        // Track 1's duration of 61 comes from the mp3 entry, not from mp3-low, and its file name
        // is B_ + 01 + .mp3, because setFileSuffix is empty.
        assertEquals(1, count("SELECT COUNT(*) FROM Tracks WHERE grn_program_id=? AND track_id=1 AND track_duration=61 "
                + "AND track_size_high_quality=4000 AND track_size_low_quality=1000 AND track_file_name='B_01.mp3'", id));
        // number_tracks is 1, because track 2 (null suffix) and track 3 (null formats) are left
        // out; path and prefix come from setPath and setFileBase.
        assertEquals(1, count("SELECT COUNT(*) FROM Programs WHERE grn_program_id=? AND number_tracks=1 AND path='p/' AND prefix='B_'", id));
    }

    @Test
    public void aFeedWithoutItsFileNamesImportsNothing() {
        // There is no setPath, setFileBase or setFileSuffix, so the parser throws JSONException.
        assertThrows(JSONException.class, () -> new ProgramParser(new JSONObject("{\"grnId\":\"" + id
                + "\",\"fetchTime\":\"20990101000000+0000\",\"tracks\":[" + track(1, "\"01\"", "[]") + "]}"), "Import-", null));
        assertEquals(0, count("SELECT COUNT(*) FROM Tracks WHERE grn_program_id=?", id));
    }

    @Test
    public void discontinuedProgramErrorOnlyFlagsTheProgram() throws Exception {
        // An error feed with code 257 carries no tracks and no fetchTime.
        new ProgramParser(new JSONObject("{\"error\":\"withdrawn\",\"code\":\"257\",\"grnId\":\"" + id + "\"}"), "Import-", null);

        // The program is only flagged with number_tracks -1, and no feed-update time is recorded
        // for it.
        assertEquals(1, count("SELECT COUNT(*) FROM Programs WHERE grn_program_id=? AND number_tracks=-1 AND date_time_last_feed_update IS NULL", id));
    }
}
