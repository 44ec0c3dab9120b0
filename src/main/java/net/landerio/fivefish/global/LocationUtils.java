/*
 * Finds a location id in the app's Location table for the device's country, taken from the default
 * locale, the SIM operator or the network operator. Operator strings start with a mobile country
 * code, which is turned into a country code: 310 to 316 map straight to "US", and other codes go
 * through the table's mcc column. The country code is then matched to a grn_location_id. An empty
 * country code at any step ends in a null location id. Every database read runs while holding the
 * helper's db lock.
 */
package net.landerio.fivefish.global;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import java.util.Locale;

import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;

public final class LocationUtils {

    // Methods
    public static String getCountryCodeOfDefaultLocale() {
        return Locale.getDefault().getCountry();
    }

    public static String getCountryCodeOfSimOperator() {
        // Stays "" when no TelephonyManager is available. getCountryCodeFromMcc also returns ""
        // when no row matches, as with the -1 produced by a missing or short operator string.
        String countryCode = "";
        TelephonyManager telephonyManager = (TelephonyManager) SystemInfoHelper.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String mccAndMnc = telephonyManager.getSimOperator();
            int mcc = getMccFromMccAndMncString(mccAndMnc);
            countryCode = getCountryCodeFromMcc(mcc);
        }

        return countryCode;
    }

    public static String getCountryCodeOfNetworkOperator() {
        String countryCode = "";
        TelephonyManager telephonyManager = (TelephonyManager) SystemInfoHelper.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String mccAndMnc = telephonyManager.getNetworkOperator();
            int mcc = getMccFromMccAndMncString(mccAndMnc);
            countryCode = getCountryCodeFromMcc(mcc);
        }

        return countryCode;
    }

    public static String getLocationIdOfDefaultLocale() {
        String locationId = null;
        String countryCode = getCountryCodeOfDefaultLocale();
        // A locale with no region, or a failed operator lookup, gives "", which skips the query
        // and returns null.
        if (!countryCode.equals("")) {
            locationId = getLocationIdForCountryCode(countryCode);
        }
        return locationId;
    }

    public static String getLocationIdOfSimOperator() {
        String locationId = null;
        String countryCode = getCountryCodeOfSimOperator();
        if (!countryCode.equals("")) {
            locationId = getLocationIdForCountryCode(countryCode);
        }
        return locationId;
    }

    public static String getLocationIdOfNetworkOperator() {
        String locationId = null;
        String countryCode = getCountryCodeOfNetworkOperator();
        if (!countryCode.equals("")) {
            locationId = getLocationIdForCountryCode(countryCode);
        }
        return locationId;
    }

    public static String getLocationIdForCountryCode(String country) {
        FiveFishDatabaseHelper helper = new FiveFishDatabaseHelper();
        // The lock is held across opening, querying and closing the database, so the close can't
        // interleave with another reader using the same lock.
        synchronized (helper.getDbLock()) {
            SQLiteDatabase db = helper.getReadableDatabase();

            String grnLocationId = null;
            String sql = "SELECT grn_location_id " +
                    "FROM Location " +
                    "WHERE country_code=? " +
                    "LIMIT 1";

            Cursor cursor = db.rawQuery(sql, new String[]{country});
            // Only one row is read, so if several locations share a country code, the database's
            // row order decides which id is returned.
            if (cursor.moveToFirst()) {
                grnLocationId = cursor.getString(0);
            }
            cursor.close();
            db.close();

            return grnLocationId;
        }
    }

    private static int getMccFromMccAndMncString(String mccAndMnc) {
        int mcc = -1;
        // Takes the first three characters as the MCC, so "310260" gives 310. A null string, a
        // string shorter than three characters, or a non-numeric prefix gives -1.
        if (mccAndMnc != null && mccAndMnc.length() >= 3) {
            String mccStr = mccAndMnc.substring(0, 3);
            try {
                mcc = Integer.parseInt(mccStr);
            } catch (NumberFormatException nfe) {
                mcc = -1;
            }
        }

        return mcc;
    }

    private static String getCountryCodeFromMcc(int mcc) {

        // If MCC is between 310 and 316 then the country code should be US (United States)
        if (mcc >= 310 && mcc <= 316) {
            return "US";
        }

        // Otherwise, we're going to look up the MCC in our own database
        String countryCode = "";

        // Any failure while opening or querying the database is swallowed and leaves "". If
        // several rows share the mcc, the first row returned is used.
        try {
            FiveFishDatabaseHelper helper = new FiveFishDatabaseHelper();
            synchronized (helper.getDbLock()) {
                SQLiteDatabase db = helper.getReadableDatabase();

                String sql = "SELECT country_code " +
                        "FROM Location " +
                        "WHERE mcc=?";
                Cursor cursor = db.rawQuery(sql, new String[]{Integer.toString(mcc)});
                if (cursor.moveToFirst()) {
                    countryCode = cursor.getString(0);
                }
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            // Do nothing
        }

        return countryCode;
    }
}
