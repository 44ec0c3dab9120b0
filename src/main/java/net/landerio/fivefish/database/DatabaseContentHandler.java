/*
 * Keeps the language data current. updateDatabaseFromFeed asks isUpdateRequired, which compares
 * the last processed time stored in the FeedProcessed table with the feed's language/all expiry
 * entry and the refresh interval from preferences. It then builds the language/all.json URL, with
 * a since parameter read from the same table, and hands it to JSONFeedParser. A successful parse
 * shows a toast with the message stored by initialise, so initialise has to run first for the
 * toast to carry that text. Each database read synchronizes on the shared helper lock and closes
 * its cursor and database before leaving.
 */
package net.landerio.fivefish.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.database.parsers.JSONFeedParser;
import net.landerio.fivefish.database.parsers.ParseType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the content of the Five Fish database such as updating
 * the database from an updated feed.
 * <p/>
 */

public final class DatabaseContentHandler {
    private static final String LOG_TAG = DatabaseContentHandler.class.getSimpleName();
    /**
     * Static and set only by initialise; every later success toast shows this value.
     */
    private static String dbUpdateMessage;

    public static void initialise(String dbUpdateMessage, int messageDurationSeconds) {
        DatabaseContentHandler.dbUpdateMessage = dbUpdateMessage;
    }

    /**
     * Check whether an update is required, and if so, update the DBMS from the new feed data.
     * @param context
     * @param bForce Force update even if not required
     */
    public static void updateDatabaseFromFeed(final Context context, final boolean bForce) {
        // With bForce set, isUpdateRequired is never called, so its database query and age logging
        // are skipped.
        if (bForce || isUpdateRequired(context)) {
            JSONFeedParser.ParseCompletionListener listener = new JSONFeedParser.ParseCompletionListener() {
                   public void onParseComplete(boolean success) {
                       if (success) {
                           Toast.makeText(context, dbUpdateMessage, Toast.LENGTH_SHORT).show();
                       }
                   }
            };

            String feedUrl = UserPreferences.getInstance().getCurrentFeedLocation();
            // An empty since parameter, when no processed row exists, asks for the full language
            // list rather than changes only.
            String URL = feedUrl + "language/all.json" + SystemInfoHelper.getFeedParams() + getSinceParam(context);

            JSONFeedParser.launchParserRequest(
                    ParseType.Language_Update,
                    new String[]{URL},
                    true,
                    context,
                    listener);
        }
    }

    /**
     * Returns the date of the last entry with type "language" and key "all" in the stored expiry
     * array, or null if there is none. A JSONException, for example an entry missing "date", stops
     * the loop and keeps whatever match was found before it.
     */
    private static Date getLanguageAllExpiryDate() {
        String jsonArray = UserPreferences.getInstance().getFeedExpireAsJsonString();
        Date expiryDateTime = null;
        try {
            JSONArray JSONFeedsArray = new JSONArray(jsonArray);
            for (int i = 0; i < JSONFeedsArray.length(); i++) {
                JSONObject entryExpiry = JSONFeedsArray.getJSONObject(i);
                String type = entryExpiry.getString("type");
                String key = entryExpiry.getString("key");
                String dateString = entryExpiry.getString("date");

                if (type.equals("language") && key.equals("all")) {
                    expiryDateTime = parseFeedDate(dateString);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getLanguageAllExpiryDate throws exception: " + e.getMessage());
        }

        return expiryDateTime;
    }

    /**
     * Returns true when there is no processed row, when its date can't be parsed, or when it is at
     * or before the feed expiry. Otherwise it returns true only once the whole-day age reaches the
     * refresh interval: processed 2.5 days ago gives ageDays 2, so an interval of 3 returns false
     * and an interval of 2 returns true.
     */
    private static boolean isUpdateRequired(Context context) {
        boolean bResult = false;

        int maxAgeDays = UserPreferences.getInstance().getLanguageFeedRefreshInterval();
        Date expireDate = getLanguageAllExpiryDate();
        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock())
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // IFNULL maps a null item id to 0, so null, 0, '' and 'all' all match the single
            // all-languages row of feed type 1.
            Cursor crs = db.rawQuery("SELECT date_time_last_processed FROM FeedProcessed WHERE IFNULL(feed_item_id, 0) IN ('all', '', 0) AND feed_type_id = ?", new String[]{Integer.toString(1)});

            if (crs.moveToFirst()) {
                String dateTimeParsedStr = crs.getString(0);
                Date dateTimeParsed = parseFeedDate(dateTimeParsedStr);

                if (dateTimeParsed != null) {
                    // Force a refresh if the date parse is earlier than the language/all.json expire
                    if (expireDate != null && dateTimeParsed.compareTo(expireDate) <= 0) {
                        crs.close();
                        db.close();
                        return true;
                    }

                    // Dividing by a float milliseconds-per-day and flooring drops partial days. A
                    // clock set earlier than the stored time gives a negative age, which never
                    // reaches a positive interval.
                    int ageDays = (int) (Math.floor((new Date().getTime() - dateTimeParsed.getTime()) / (1000 * 60 * 60 * 24.0f)));
                    FBATrackingHelper.getInstance().logDBStatusEvent(LOG_TAG, ageDays);
                    crs.close();
                    db.close();
                    bResult = maxAgeDays <= ageDays;
                } else {
                    // date/time could not be parsed, so refresh
                    crs.close();
                    db.close();
                    bResult = true;
                }
            } else {
                // no date/time found, so refresh
                crs.close();
                db.close();
                bResult = true;
            }
        }

        return bResult;
    }

    // Feed date/time format: YYYYMMDDHHMMSS+TimeZoneOffset
    @SuppressLint("SimpleDateFormat")
    private static Date parseFeedDate(String feedDateStr) {
        Date result = null;

        // The expected form is 14 digits for the date and time plus a five-character offset such
        // as "+0100". Any other length returns null without trying to parse, and isUpdateRequired
        // treats null as needing a refresh.
        if (feedDateStr.length() == 19) {
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssZZZZZ");
            try {
                result = df.parse(feedDateStr);
            } catch (ParseException e) {
                Log.e(LOG_TAG, "error parsing date: " + feedDateStr);
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }

        return result;
    }

    /**
     * Reads the same processed row as isUpdateRequired, so the request asks only for changes since
     * the time that row records.
     */
    private static String getSinceParam(Context context) {
        String result = "";

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock())
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor crs = db.rawQuery("SELECT date_time_last_processed FROM FeedProcessed WHERE IFNULL(feed_item_id, 0) IN ('all', '', 0) AND feed_type_id = ?", new String[]{Integer.toString(1)});
            if (crs.moveToFirst()) {
                // Encoding matters because the stored time carries a "+" offset, which becomes
                // "%2B". Left raw, it would be read as a space in the query string.
                result = "&since=" + escapeStringForUrl(crs.getString(0));
            }
            crs.close();
            db.close();
        }

        return result;
    }

    /**
     * If UTF-8 encoding is unavailable, the input is returned unencoded.
     */
    private static String escapeStringForUrl(String input) {
        String result = input;

        try {
            result = URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

}
