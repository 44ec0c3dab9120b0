/*
 * Rebuilds the Location and LocationType tables from the Subregions feed in one transaction,
 * holding the lock from getDbLock. After the tables are cleared, locationType seeds the three type
 * rows. continent then walks the nested regions: each continent is stored as type 1 with no
 * parent, and region stores each child that has subregions as type 2, with the continent as its
 * parent. country stores the children of those regions as type 3, with the region as parent and an
 * optional code. The shared insertLocation statement is rebound for every row and closed at the
 * end. Last, the FeedProcessed row for feed type 6 is replaced with the feed's fetchTime.
 */
package net.landerio.fivefish.database.parsers;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import net.landerio.fivefish.database.FiveFishDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser Class for Subregions feed
 *
 */
public class SubregionsParser {
    private static final String LOG_TAG = SubregionsParser.class.getSimpleName();
    /**
     * Compiled after both tables are cleared; continent, region and country all reuse it, so it
     * must exist before continent is called.
     */
    private SQLiteStatement insertLocation;

    /**
     * Parser Class for Subregions feed
     * @param rootObject JSONObject model of its corresponding data
     */
    public SubregionsParser(JSONObject rootObject) throws JSONException {

        FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();
        synchronized (databaseHelper.getDbLock()) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            Log.d(LOG_TAG, "ParseSubregions: START");
            db.beginTransaction();
            try {
                db.execSQL("DELETE FROM Location;");
                // LocationType is emptied here, so locationType always finds it empty and inserts
                // the three type rows again inside this transaction.
                db.execSQL("DELETE FROM LocationType;");
                insertLocation = db.compileStatement("INSERT INTO Location(grn_location_id, parent_location_id, location_type, default_location_name, country_code) Values(?, ?, ?, ?, ?);");

                locationType(db);

                JSONObject regions = rootObject.getJSONObject("regions");
                JSONArray continents = regions.getJSONArray("region");

                continent(continents);

                // A missing fetchTime throws after all locations are inserted, and the whole
                // rebuild is rolled back.
                String fetchTime = rootObject.getString("fetchTime");

                // Delete then insert leaves one FeedProcessed row for type 6 from this run.
                db.execSQL("DELETE FROM FeedProcessed WHERE feed_type_id=?;", new String[]{Integer.toString(6)});
                db.execSQL("INSERT INTO FeedProcessed(feed_type_id, date_time_last_processed, feed_item_id, ui_language_tag) VALUES(?,?, '', '');",
                        new String[]{Integer.toString(6), fetchTime});
                db.setTransactionSuccessful();

            } finally {
                // The null check covers a failure before the statement was compiled, for example
                // while the tables were being deleted.
                if (insertLocation != null) {
                    insertLocation.close();
                }
                // Ends without commit unless setTransactionSuccessful ran, which restores the old
                // Location and LocationType rows.
                db.endTransaction();
                db.close();
            }
            Log.d(LOG_TAG, "ParseSubregions: FINISH");
        }
    }

    // Location type 1: Continent
    private void continent(JSONArray continents) throws JSONException {
        // Each continent is bound with a NULL parent and a NULL country code. It must have a
        // subregions.region array; a missing one throws and rolls back the feed.
        for (int i = 0; i < continents.length(); i++) {
            JSONObject cont = continents.getJSONObject(i);
            String grnLocationId = cont.get("id").toString();
            insertLocation.bindString(1, grnLocationId);
            insertLocation.bindNull(2);
            insertLocation.bindString(3, "1");
            insertLocation.bindString(4, cont.get("name").toString());
            insertLocation.bindNull(5);
            // A rejected insert is logged, and the continent's regions are still processed with
            // its id as their parent.
            try {
                insertLocation.execute();
            } catch (SQLiteConstraintException e) {
                Log.e(LOG_TAG, "Primary Key Violation: ");
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
            JSONObject subregions = cont.getJSONObject("subregions");
            JSONArray regions = subregions.getJSONArray("region");
            region(regions, grnLocationId);
        }
    }

    // Location type 2: Region; regions without subregions are skipped
    private void region(JSONArray regions, String parentRegionID) throws JSONException {
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            // A child without subregions gets no row at all, not even as a region, and none of its
            // data is read.
            if (!region.has("subregions")) continue;

            String grnLocationId = region.get("id").toString();
            insertLocation.bindString(1, grnLocationId);
            insertLocation.bindString(2, parentRegionID);
            insertLocation.bindString(3, "2");
            insertLocation.bindString(4, region.get("name").toString());
            insertLocation.bindNull(5);

            try {
                insertLocation.execute();
            } catch (SQLiteConstraintException e) {
                Log.e(LOG_TAG, "Primary Key Violation");
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }

            JSONObject subregions = region.getJSONObject("subregions");
            JSONArray countries = subregions.getJSONArray("region");

            country(countries, grnLocationId);
        }
    }

    // Location type 3: Country
    private void country(JSONArray countries, String parentRegionID) throws JSONException {
        for (int i = 0; i < countries.length(); i++) {
            JSONObject con = countries.getJSONObject(i);

            insertLocation.bindString(1, con.get("id").toString());
            insertLocation.bindString(2, parentRegionID);
            insertLocation.bindString(3, "3");

            insertLocation.bindString(4, con.get("name").toString());

            // The code column is filled only when the key exists; otherwise it is stored as NULL.
            if (con.has("code")) {
                insertLocation.bindString(5, con.get("code").toString());
            } else {
                insertLocation.bindNull(5);
            }

            try {
                insertLocation.execute();
            } catch (SQLiteConstraintException e) {
                Log.e(LOG_TAG, "Primary Key Violation");
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * The three rows use type ids 1, 2 and 3, which match the strings that continent, region and
     * country bind as location_type. The inserts run only when the table is empty, so calling this
     * again adds no duplicates.
     */
    private void locationType(SQLiteDatabase db) {
        if (DatabaseUtils.queryNumEntries(db, "LocationType") == 0) {
            db.execSQL("INSERT INTO LocationType(type_id, type_name) values('1','Continent');");
            db.execSQL("INSERT INTO LocationType(type_id, type_name) values('2','Region');");
            db.execSQL("INSERT INTO LocationType(type_id, type_name) values('3','Country');");
        }
    }

}
