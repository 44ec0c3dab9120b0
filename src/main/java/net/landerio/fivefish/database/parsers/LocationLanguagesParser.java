/*
 * Replaces the whole LocationLanguages table with the contents of the Location-Languages feed,
 * holding the lock from getDbLock. For each entry under locationData.location, locationData calls
 * language twice, first with the "languages" list, flagged 0, and then with the "indLangs" list,
 * flagged 1. Each call inserts one row per language id through a statement compiled in the
 * constructor. When all rows are written, the FeedProcessed row for feed type 7 is replaced with
 * the feed's fetchTime.
 */
package net.landerio.fivefish.database.parsers;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import net.landerio.fivefish.database.FiveFishDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser Class for LocationLanguages feed
 *
 */
public class LocationLanguagesParser {
    private static final String LOG_TAG = LocationLanguagesParser.class.getSimpleName();
    /**
     * Compiled in the constructor before locationData runs; language rebinds all three parameters
     * for every row.
     */
    private SQLiteStatement insertLocationLanguages;


    /**
     * Parser Class for LocationLanguages feed
     * @param rootObject JSONObject model of its corresponding LocationLanguages feed data
     */
    public LocationLanguagesParser(JSONObject rootObject) throws JSONException {

        FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();
        synchronized (databaseHelper.getDbLock()) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            Log.i(LOG_TAG, "Start Parsing Location-Languages");
            // LocationLanguages is cleared and refilled inside one transaction, so a JSONException
            // restores its previous contents and the previous FeedProcessed row.
            db.beginTransaction();
            try {
                insertLocationLanguages = db.compileStatement("INSERT INTO LocationLanguages(location_id, language_id, indigenous) Values(?, ?, ?);");
                db.execSQL("DELETE FROM LocationLanguages;");

                locationData(rootObject.getJSONObject("locationData"));

                // Reading fetchTime after the inserts means a feed without it discards all the new
                // rows.
                String fetchTime = rootObject.getString("fetchTime");

                // Deleting before inserting keeps at most one FeedProcessed row per run for type
                // 7.
                db.execSQL("DELETE FROM FeedProcessed WHERE feed_type_id=?;", new String[]{Integer.toString(7)});
                db.execSQL("INSERT INTO FeedProcessed(feed_type_id, date_time_last_processed, feed_item_id, ui_language_tag) VALUES(?,?, '', '');",
                        new String[]{Integer.toString(7), fetchTime});

                db.setTransactionSuccessful();
            } finally {
                // Without setTransactionSuccessful, this rolls back; the database is then closed
                // either way.
                db.endTransaction();
                db.close();
            }

            Log.i(LOG_TAG, "Finished Parsing Location-Languages");
        }
    }

    /**
     * The "id" entry must be an array of language ids; an empty array adds no rows. A row the
     * database rejects with a constraint error is logged and skipped, so the loop continues.
     */
    private void language(JSONObject feedItem, String locationID, boolean indigeneousFlag) throws JSONException {

        JSONArray languages = feedItem.getJSONArray("id");
        for (int j = 0; j < languages.length(); j++) {
            String id = languages.getString(j);

            insertLocationLanguages.bindString(1, locationID);
            insertLocationLanguages.bindString(2, id);
            insertLocationLanguages.bindLong(3, indigeneousFlag ? 1 : 0);

            try {
                insertLocationLanguages.execute();
            } catch (SQLiteConstraintException e) {
                if(e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
                Log.v(LOG_TAG, "Primary Key Violation: insertLocationLanguages: locationId=" + locationID + ", languageId=" + id);
            }
        }
    }

    private void locationData(JSONObject jsonObject) throws JSONException {
        JSONArray locations = jsonObject.getJSONArray("location");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);

            // Using get().toString() accepts the id as either a JSON number or a string.
            String locationId = location.get("id").toString();

            // Both "languages" and "indLangs" must be present objects; if either is missing, a
            // JSONException rolls back the whole feed.
            language(location.getJSONObject("languages"), locationId, false);
            language(location.getJSONObject("indLangs"), locationId, true);
        }
    }
}
