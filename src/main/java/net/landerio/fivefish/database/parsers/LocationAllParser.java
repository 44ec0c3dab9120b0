/*
 * Copies the Location-All feed into the database inside one transaction, holding the lock from
 * getDbLock. For each entry under locationData.location, the constructor updates the matching
 * Location row with a title-cased French name and an mcc value. It then rebuilds
 * AlternateLocationName from the entry's alt pairs and replaces the FeedProcessed row for feed
 * type 3 with the feed's fetchTime. The two statement fields are compiled first, and the helper
 * methods reuse them, so the helpers depend on that order.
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
 * Parser class for Location-All feed
 *
 */
public class LocationAllParser {
    private static final String LOG_TAG = LocationAllParser.class.getSimpleName();

    /**
     * Compiled in the constructor before locationData runs, then rebound for every alternate name.
     */
    private SQLiteStatement insertAlternateLocationName;
    /**
     * Rebound for each location; all three parameters are set before every execute, so no value
     * carries over between rows.
     */
    private SQLiteStatement updateLocation;


    /**
     * Parser Constructor
     *
     * @param rootObject JSON data model to parse
     */
    public LocationAllParser(JSONObject rootObject) throws JSONException {

        FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();
        synchronized (databaseHelper.getDbLock()) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            Log.i(LOG_TAG, "Start Parsing Location-All");
            db.beginTransaction();
            try {
                insertAlternateLocationName = db.compileStatement("INSERT INTO AlternateLocationName(grn_location_id, location_name) VALUES(?, ?);");
                updateLocation = db.compileStatement("UPDATE Location SET french_location_name=?, mcc=? WHERE grn_location_id = ?;");

                // Every old alternate name is removed, so afterwards the table holds only the
                // names in this feed. A JSON error later in the parse rolls the delete back.
                db.execSQL("DELETE FROM AlternateLocationName;");

                locationData(rootObject.getJSONObject("locationData"));

                // fetchTime is read only after the locations are written; if it is missing, the
                // JSONException rolls back every update and insert made so far.
                String fetchTime = rootObject.getString("fetchTime");

                // The FeedProcessed row for type 3 is deleted and then inserted again, so at most
                // one row per run is left, stamped with this feed's fetchTime.
                db.execSQL("DELETE FROM FeedProcessed WHERE feed_type_id=?;", new String[]{Integer.toString(3)});
                db.execSQL("INSERT INTO FeedProcessed(feed_type_id, date_time_last_processed, feed_item_id, ui_language_tag) VALUES(?,?, '', '');",
                        new String[]{Integer.toString(3), fetchTime});
                db.setTransactionSuccessful();
            } finally {
                // If setTransactionSuccessful was not reached, ending the transaction rolls back
                // all its changes.
                db.endTransaction();
                db.close();
            }
            Log.i(LOG_TAG, "Finished Parsing Location-All");
        }
    }

    /**
     * Each array element must be an object with a "value" string. A row the database rejects with
     * a constraint error is logged and skipped, and the loop goes on with the next name.
     */
    private void alternateLocationName(JSONArray feedItem, String locationId) throws JSONException {
        // Parse an AlternateLocationName Entity
        for (int i = 0; i < feedItem.length(); i++) {
            JSONObject alternateName = feedItem.getJSONObject(i);

            insertAlternateLocationName.bindString(1, locationId);
            insertAlternateLocationName.bindString(2, alternateName.getString("value"));

            try {
                insertAlternateLocationName.execute();
            } catch (SQLiteConstraintException e) {
                Log.e(LOG_TAG, "Primary Key Violation: AlternateLocationName: locationID=" + locationId + ", name=" + alternateName.getString("value"));
            }
        }
    }

    private void locationData(JSONObject jsonObject) throws JSONException {
        JSONArray feedItem = jsonObject.getJSONArray("location");
        for (int i = 0; i < feedItem.length(); i++) {
            JSONObject locationObject = feedItem.getJSONObject(i);
            String locationId = locationObject.getString("id");
            // isNull is true both for a missing key and for JSON null, so either case stores NULL
            // in mcc.
            String mcc = !locationObject.isNull("mcc") ? locationObject.getString("mcc") : null;

            JSONObject nameObject = locationObject.getJSONObject("names");
            String frenchName = titleCase(nameObject.getString("frn"));

            updateLocation.bindString(1, frenchName);
            if (mcc == null) {
                updateLocation.bindNull(2);
            } else {
                updateLocation.bindString(2, mcc);
            }
            updateLocation.bindString(3, locationId);
            // An id with no Location row matches nothing, so no row changes; Location is filled by
            // another feed.
            updateLocation.execute();

            JSONObject alts = nameObject.getJSONObject("alt");
            JSONArray pairs = alts.getJSONArray("pair");
            if (pairs.length() > 0) {
                alternateLocationName(pairs, locationId);
            }
        }
    }

    /**
     * Lowercases the string, then uppercases the first letter and every letter that follows a
     * space or hyphen. For example, "SAINT-PIERRE ET MIQUELON" becomes "Saint-Pierre Et Miquelon"
     * and then "Saint-Pierre et Miquelon". An empty string is returned unchanged.
     */
    private String titleCase(String string) {

        if (string.length() == 0) {
            return string;
        }

        String tmp = string.toLowerCase();
        String result = tmp.substring(0, 1).toUpperCase();

        for (int i = 1; i < tmp.length(); i++) {
            String last = tmp.substring(i - 1, i);
            if (last.equals(" ") || last.equals("-")) {
                result += tmp.substring(i, i + 1).toUpperCase();
            } else {
                result += tmp.substring(i, i + 1);
            }
        }

        // Only one form is lowered: if "-Et-" appears, any " Et " is left capitalized.
        if (result.contains("-Et-")) {
            result = result.replace("-Et-", "-et-");
        } else {
            if (result.contains(" Et ")) {
                result = result.replace(" Et ", " et ");
            }
        }
        return result;
    }
}
