/*
 * Holds one location (name, id, country code, numeric type and category) and loads it from the
 * database. loadFromDatabase looks up a single Location row by grn_location_id, replaces a null
 * country code with an empty string and localizes the name through LocalizationUtils. The category
 * is not read from the database; the caller supplies it. The name can change later through a
 * package-private setter, and toString returns that name, so an ArrayAdapter that uses toString
 * displays it.
 */
package net.landerio.fivefishv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.LocalizationUtils;

public class LocationDataType
{

    private String mLocationId;
    private String mLocationName;
    private String mCountryCode;
    private int mLocationType;
    private LocationCategory mLocationCategory;

    /**
     * The category is never read from the Location table. It is whatever the caller passes to the
     * constructor or to loadFromDatabase.
     */
    public enum LocationCategory {
        LocationCategoryAll,
        LocationCategoryStandard,
        LocationCategoryOther,
    }

    public LocationDataType(String locationName, String locationId, String locationCountryCode, int locationType, LocationCategory locationCategory) {
        mLocationName = locationName;
        mLocationId = locationId;
        mCountryCode = locationCountryCode;
        mLocationType = locationType;
        mLocationCategory = locationCategory;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public int getLocationType() { return mLocationType; }

    public String getLocationCountryCode() {
        return mCountryCode;
    }

    public String getLocationId() {
        return mLocationId;
    }

    /**
     * The name is the only field that can change after construction, and only code in this package
     * can change it.
     */
    void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    public LocationCategory getLocationCategory() { return mLocationCategory; }

    /**
     * ArrayAdapter shows toString by default, so the adapter displays the current, possibly
     * localized, name.
     */
    @Override
    public String toString() { return getLocationName(); }

    /**
     * Loads the location with the given id from the database.
     * @return the location, or null if it is not found
     */
    public static LocationDataType loadFromDatabase(Context context, String grnLocationId, LocationCategory locationCategory) {

        LocationDataType locationDataType = null;

        // LIMIT 1 makes the method use only the first matching row, even when several rows share
        // the same id.
        final String sql = "SELECT default_location_name, country_code, location_type "
                + "FROM Location WHERE grn_location_id=? LIMIT 1";
        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The id is passed as a bound argument, not written into the SQL text.
            Cursor c = db.rawQuery(sql, new String[] { grnLocationId });
            if (c.moveToFirst()) {
                String locationName = c.getString(0);
                String countryCode = c.getString(1);
                int locationType = c.getInt(2);
                // A null country code becomes "", so getLocationCountryCode never returns null for
                // a location loaded here.
                countryCode = (countryCode == null) ? "" : countryCode;

                // The raw database name and the location id are both passed for localization, and
                // the returned name is the one stored.
                locationName = LocalizationUtils.getLocalizedNameForLocation(context, locationName, grnLocationId);
                locationDataType = new LocationDataType(locationName, grnLocationId, countryCode, locationType, locationCategory);
            }
            // The cursor and the database are closed while the helper's lock is still held,
            // whether or not a row was found.
            c.close();
            db.close();
        }

        return locationDataType;
    }

}
