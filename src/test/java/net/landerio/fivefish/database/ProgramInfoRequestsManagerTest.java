/*
 * One Robolectric test requests a program's set feed through ProgramInfoRequestsManager and checks
 * the stored tracks against the Catalogue* tables in the bundled database. The setup matches
 * DatabaseContentHandlerTest but skips configure(). The program is the lowest-numbered
 * non-withdrawn one whose series has type 6. The request's callback collects picture names, and
 * the test waits until date_time_last_feed_update is set. It then compares durations, sizes,
 * titles, images, path, prefix, scripts and pictures with the catalogue.
 */
package net.landerio.fivefish.database;

import static net.landerio.fivefish.database.DatabaseContentHandlerTest.count;
import static net.landerio.fivefish.database.DatabaseContentHandlerTest.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.parsers.JSONFeedParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.StandIn;

/** A program's set feed, requested as the library screens request it, fills the program's tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgramInfoRequestsManagerTest {

    @Test
    public void setFeedFillsTheProgramsTracks() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        SystemInfoHelper.setAppContext(app);
        SystemInfoHelper.setAppVersionCode(284);
        UserPreferences.initialise(app, 284);
        JSONFeedParser.initialise("Import-");
        new FiveFishDatabaseHelper().copyDatabaseFromAssets();
        // the feed base is the app's default one (no configuration yet)

        String id;
        SQLiteDatabase db = new FiveFishDatabaseHelper().getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT MIN(grn_program_id) FROM Programs JOIN CatalogueProgram USING (grn_program_id) "
                + "JOIN CatalogueSeries S USING (series_id) WHERE S.program_type_id=6 AND withdrawn IS NULL", null)) {
            c.moveToFirst();
            id = c.getString(0);
        } finally {
            db.close();
        }
        // Picture names from the callback go into a synchronized list; the last check compares the
        // number of distinct names.
        List<String> pictures = Collections.synchronizedList(new ArrayList<>());
        ProgramInfoRequestsManager.getInstance().downloadProgramInfos(new ArrayList<>(List.of(id)),
                (observable, pictureNames) -> pictures.addAll(List.of((String[]) pictureNames)));
        waitUntil("tracks of " + id, "SELECT COUNT(*) FROM Programs WHERE grn_program_id=? AND date_time_last_feed_update IS NOT NULL", id);

        // Tracks must match the catalogue in duration, and each high-quality size must exceed its
        // low-quality size.
        long tracks = count("SELECT COUNT(*) FROM CatalogueTrack WHERE grn_program_id=?", id);
        assertEquals(tracks, count("SELECT COUNT(*) FROM Tracks T JOIN CatalogueTrack C USING (grn_program_id, track_id) "
                + "WHERE grn_program_id=? AND T.track_duration=C.duration AND T.track_size_high_quality > T.track_size_low_quality", id));
        assertEquals(tracks, count("SELECT COUNT(*) FROM TrackTitle T JOIN CatalogueTrack C USING (grn_program_id, track_id) "
                + "WHERE grn_program_id=? AND T.track_title=C.title", id));
        // Each track must have exactly two image rows.
        assertEquals(2 * tracks, count("SELECT COUNT(*) FROM TrackImages WHERE grn_program_id=?", id));
        // Path and prefix are the id padded with zeros to five digits: id "123" gives "00123/" and
        // "00123_"; parseInt needs a numeric id.
        assertEquals(1, count("SELECT COUNT(*) FROM Programs WHERE grn_program_id=? AND number_tracks=? AND path=? AND prefix=?",
                id, Long.toString(tracks), String.format("%05d/", Integer.parseInt(id)), String.format("%05d_", Integer.parseInt(id))));
        // Each track's script text at its own picture number must be distinct, which gives one
        // text per track.
        assertEquals(tracks, count("SELECT COUNT(DISTINCT script_text) FROM ScriptVersion JOIN Tracks USING (script_id) "
                + "WHERE grn_program_id=? AND picture_number=script_picture_number", id));
        // ?1 binds the id in both halves, and UNION drops duplicates, so the count is the number
        // of distinct track and track-picture images.
        assertEquals(count("SELECT COUNT(*) FROM (SELECT picture FROM CatalogueTrack WHERE grn_program_id=?1 "
                + "UNION SELECT image FROM CatalogueTrackPicture WHERE grn_program_id=?1)", id), new HashSet<>(pictures).size());
    }
}
