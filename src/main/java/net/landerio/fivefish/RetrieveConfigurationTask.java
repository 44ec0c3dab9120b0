/*
 * Fetches the app's JSON configuration in the background, but only when a network is connected,
 * and stores its settings in the shared UserPreferences and UserPreferencesV2 singletons. Before
 * the fetch it stores the IP country, and it tries a second configuration URL when the first
 * returns null. The settings stored are feed, download and format locations, blacklists, refresh
 * intervals and the hotspot flag. When processing reports success, it may refresh the database
 * from feeds. When the stored hotspot flag is set, it clears the last feed update time of the
 * hotspot's programs. Those program sets and that flag are written during processing and read back
 * afterwards, so processConfigResponse must run before forceFeedForAllHotspotPrograms.
 */
package net.landerio.fivefish;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.database.DatabaseContentHandler;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.LocationUtils;
import net.landerio.fivefishv2.MyLibraryActivity;
import net.landerio.fivefishv2.UserPreferencesV2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no parameters and reports no progress; the Boolean result is the value returned by
 * processConfigResponse, or false when offline or the fetch fails.
 */
public class RetrieveConfigurationTask extends ConcurrentAsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "RetrieveConfigurationTask";
    @Override
    protected Boolean doInBackground(Void... voids) {
        if (!NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext())) {
            Log.i(LOG_TAG, "No internet connection available - skip fetching config info");
            return false;
        }

        Log.d(LOG_TAG, "Start");

		// The country found here is only written to preferences, and a failed lookup is just
		// logged, so the configuration fetch goes ahead either way.
		getCountry();
		String configData = fetchConfigResponse();
		if(configData == null) {
			Log.i(LOG_TAG, "Config request failed - skip processing config info");
			return false;
		}
        // This is false only when a JSON error happens before any primary feed was read; a later
        // parse error still yields true.
        boolean configUpdated = processConfigResponse(configData);
        if (configUpdated) {
            Context context = SystemInfoHelper.getAppContext();
            UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();

            if (userPreferencesV2.canRequestBackgroundData(context)) {
                // update the database from any feeds
                DatabaseContentHandler.updateDatabaseFromFeed(context, false);
            }
            // Reads the hotspot flag written during processing; if parsing stopped before that
            // point, the previous stored value decides.
            if (UserPreferences.getInstance().getConnectedToHotspot()) {
                // ensure that the feed is retrieved again for all programs
                forceFeedForAllHotspotPrograms();
            }
          }

        Log.d(LOG_TAG, "End");
        return configUpdated;
    }

    /**
     * Process configuration response from the server.
     *
     * @param configurationData the configuration response as a JSON string
     * @return false when no feed could be read; otherwise parsing errors are logged and the feeds
     * read so far are used.
     */
    public static boolean processConfigResponse(String configurationData) {

        Log.d(LOG_TAG, "processConfigResponse: " + configurationData);

        UserPreferences userPrefs = UserPreferences.getInstance();
        UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();

        // Empty defaults mean unused slots are stored as empty, and the catch block uses an empty
        // primary feed to tell that no feed was read.
        String primaryFeed = "";
        String secondaryFeed = "";
        String tertiaryFeed = "";

        try {
            // Process the configuration data
            JSONObject mainObject = new JSONObject(configurationData);

            // getJSONArray throws when "feeds" is missing, which skips every setter below and
            // makes the method return false.
            JSONArray rootArray = mainObject.getJSONArray("feeds");
            if (rootArray.length() >= 1)
                primaryFeed = rootArray.getString(0);
            if (rootArray.length() >= 2)
                secondaryFeed = rootArray.getString(1);
            if (rootArray.length() >= 3)
                tertiaryFeed = rootArray.getString(2);
            // All three slots are written even for a short array, so a two-entry array clears the
            // stored tertiary feed to an empty string.
            userPrefs.setPrimaryFeedLocation(primaryFeed);
            userPrefs.setSecondaryFeedLocation(secondaryFeed);
            userPrefs.setTertiaryFeedLocation(tertiaryFeed);

            // "pictures" and "samples" are required keys; if either is missing, the JSONException
            // leaves every later setting at its previous stored value.
            rootArray = mainObject.getJSONArray("pictures");
            if (rootArray.length() >= 1)
                userPrefs.setPictureDownloadLocation(rootArray.getString(0));

            rootArray = mainObject.getJSONArray("samples");
            if (rootArray.length() >= 1)
                userPrefs.setSampleDownloadLocation(rootArray.getString(0));

            // A format with a sets filter means the configuration came from a hotspot.
            boolean formatAllowsSetFiltering = false;

            // "formats" is optional; when it is absent, the stored program sets are left unchanged
            // and the hotspot flag is stored as false.
            if (mainObject.has("formats")) {
                // Clear the program sets of every known format; formats with a sets filter fill them again below.
                userPrefs.setProgramSets("mp3", "");
                userPrefs.setProgramSets("mp3-low", "");
                userPrefs.setProgramSets("mp4", "");
                userPrefs.setProgramSets("mp4-low", "");
                userPrefs.setProgramSets("v-mp4", "");
                userPrefs.setProgramSets("v-mp4-low", "");
                userPrefs.setProgramSets("v-preview", "");
                userPrefs.setProgramSets("3gp", "");

                rootArray = mainObject.getJSONArray("formats");
                for (int i = 0; i < rootArray.length(); i++) {
                    JSONObject arrayObject = rootArray.getJSONObject(i);
                    String format = arrayObject.getString("format");
                    if (arrayObject.has("paths")) {
                        JSONArray paths = arrayObject.getJSONArray("paths");
                        if (paths.length() >= 1) {
                            userPrefs.setDownloadLocation(format, paths.getString(0));
                        }
                    }
                    if (arrayObject.has("affix"))
                        userPrefs.setDownloadAffix(format, arrayObject.getString("affix"));
                    if (arrayObject.has("extension"))
                        userPrefs.setFileExtension(format, arrayObject.getString("extension"));
                    if (arrayObject.has("sets")) {
                        String setFilters = "";
                        HashSet<String> uniqueSetFilters = new HashSet<String>();
                        JSONArray sets = arrayObject.getJSONArray("sets");
                        if (sets.length() >= 1) {
                            for (int j = 0; j < sets.length(); j++) {
                                // Normalising lets differently padded ids compare equal, e.g.
                                // "007" becomes "7"; the loop stops at one character, so "000"
                                // becomes "0" rather than empty.
                                String setFilter = removeLeadingZeroes(sets.getString(j));

                                Log.d(LOG_TAG, "SET: " + setFilter + " in format " + format);

                                // Duplicates after normalisation are dropped while order is kept,
                                // e.g. ["01","1","2"] gives "1,2".
                                if (!uniqueSetFilters.contains(setFilter)) {
                                    uniqueSetFilters.add(setFilter);
                                    setFilters += (setFilters.length() > 0 ? "," : "") + setFilter;
                                }
                            }
                        }
                        // Even an empty "sets" array stores an empty list and still marks the
                        // configuration as coming from a hotspot.
                        userPrefs.setProgramSets(format, setFilters);
                        formatAllowsSetFiltering = true;
                    }
                }
            }
            userPrefs.setConnectedToHotspot(formatAllowsSetFiltering);

            // "youtube", "pic_black" and "jf_black" are required keys, like "pictures"; only the
            // keys checked with has() are optional.
            JSONArray youtubeBaseUrlArray = mainObject.getJSONArray("youtube");
            if (youtubeBaseUrlArray.length() >= 1) {
                userPrefs.setYoutubeBaseUrl(youtubeBaseUrlArray.getString(0));
            }

            //set black list
            JSONArray blackListedImagesJsonArray = mainObject.getJSONArray("pic_black");
            ArrayList<String> blackListedImages = new ArrayList<>();
            for (int i = 0; i < blackListedImagesJsonArray.length(); i++) {
                String imageName = blackListedImagesJsonArray.getString(i);
                // Only a lowercase ".jpg" suffix is removed, e.g. "cover.jpg" is stored as "cover"
                // while "cover.JPG" is kept as is.
                imageName = imageName.endsWith(".jpg") ? imageName.substring(0, imageName.length() - ".jpg".length()) : imageName;
                blackListedImages.add(imageName);
            }
            userPreferencesV2.setBlackListedImages(blackListedImages);

            // set JF Black list
            JSONArray jfBlackListJSONArray = mainObject.getJSONArray("jf_black");
            ArrayList<String> jfBlackList = new ArrayList<>();
            for (int i = 0; i < jfBlackListJSONArray.length(); i++) {
                jfBlackList.add(jfBlackListJSONArray.getString(i));
            }
            userPreferencesV2.setBlackListedJfMediaComponentIds(jfBlackList);

            if(mainObject.has("version"))
                userPrefs.setLatestAppVersionCode(mainObject.getInt("version"));

            if(mainObject.has("expire"))
                userPrefs.setFeedExpireAsJsonString(mainObject.getJSONArray("expire").toString());

            // When the key is absent, the default of 99999 is stored; the same value goes to both
            // the language and the set feed refresh intervals.
            int refreshInterval = 99999;
            if (mainObject.has("refresh_interval")) {
                refreshInterval = mainObject.getInt("refresh_interval");
            }
            userPrefs.setLanguageFeedRefreshInterval(refreshInterval);
            userPrefs.setSetFeedRefreshInterval(refreshInterval);

            // Only the first archive path is used; an empty "archives" array throws and ends
            // parsing here.
            if(mainObject.has("archives"))
                userPrefs.setArchivesPath(mainObject.getJSONArray("archives").getString(0));

            // An agency is stored only in hotspot mode; without an "agency" key it falls back to a
            // fixed name when the primary feed URL contains a marker substring, otherwise to an
            // empty string.
            if(formatAllowsSetFiltering) {
                String agency = "";
                if(mainObject.has("agency"))
                    agency = mainObject.getString("agency");
                else if(primaryFeed.contains("biblebox"))
                    agency = "BibleBox";
                UserPreferences.getInstance().setAgency(agency);
            }

            // save configuration response
            if (formatAllowsSetFiltering)
                userPrefs.setLastConfigResponseFromHotspot(configurationData);
            else
                userPrefs.setLastConfigResponseFromServer(configurationData);

        } catch (JSONException ie) {
            // Fields after the failing key keep their previous stored values. When a feed was
            // read, the feed selection and contacts fetch below still run.
            Log.e(LOG_TAG, "Error parsing configuration data");
            ie.printStackTrace();
            // Returning early only when no primary feed was read keeps partially parsed
            // configurations usable.
            if (primaryFeed.isEmpty())
                return false;
        }

        // The candidates are passed in priority order, empty slots included, and the chosen URL
        // becomes the base for later feed requests.
        String currentFeed = FeedUtils.findFirstAvailableUrl(new String[]{
                primaryFeed,
                secondaryFeed,
                tertiaryFeed});
        userPrefs.setCurrentFeedLocation(currentFeed);

        if (!userPrefs.getConnectedToHotspot()) {
            // The contacts path is appended directly, so this assumes currentFeed ends with a
            // slash.
            String feedUrl = currentFeed + "location/contacts.json" + SystemInfoHelper.getFeedParams();
            String contactFeedResponse = FeedUtils.getURLResponseAsString(feedUrl, HttpRequestType.CONTACT);
            userPrefs.setContactsFeedAsJsonString(contactFeedResponse);
        }

        // True means a feed was read, not that every key was parsed.
        return true;
    }

    public static String fetchConfigResponse() {
        // The alternate server is tried only on a null response, not on one that later fails to
        // parse.
        String response = fetchConfigResponse(false);
        if (response == null) {
            // try again with the alternate server
            response = fetchConfigResponse(true);
        }
        return response;
    }

    public static String fetchConfigResponse(boolean tryAltServer) {

        // The interface language is lowercased with Locale.US, so device locales with special
        // casing rules cannot change the value placed in the URL.
        String configId = SystemInfoHelper.getLocaleAsInterfaceLanguage();
        int appVersion = SystemInfoHelper.getAppVersionCode();

        String countryCode = LocationUtils.getCountryCodeOfNetworkOperator();
        if(countryCode.length() == 0)
            countryCode = java.util.Locale.getDefault().getCountry();

        Context context = SystemInfoHelper.getAppContext();

        int configUrlId = tryAltServer ? R.string.json_configuration_url_2 : R.string.json_configuration_url;

        // The URL resource holds %1 and %2 placeholders, e.g. version code 42 and language "EN"
        // give "42" and "en".
        String url = context.getString(configUrlId)
                .replace("%1", Integer.toString(appVersion))
                .replace("%2", configId.toLowerCase(Locale.US));

        if (UserPreferencesV2.getInstance().getEnableAnalytics()) {
            // Appended with "&", so the configured URL must already contain a query string.
            url += "&analytics";
        }

        Log.d(LOG_TAG, "Configuration requested. URL: " + NetworkHelper.getLogCatURLString(url));

        return FeedUtils.getURLResponseAsString(url, HttpRequestType.CONFIG);
    }

    /**
     * Only the mp3, mp3-low, v-mp4 and v-mp4-low sets are forced; the other formats cleared during
     * processing are not revisited here.
     */
    public static void forceFeedForAllHotspotPrograms() {
        // ensure the requested flags for program track details are reset
        MyLibraryActivity.resetProgramTrackDetailsRequestedState();

        forceFeedForPrograms(UserPreferences.getInstance().getProgramSets("mp3"));
        forceFeedForPrograms(UserPreferences.getInstance().getProgramSets("mp3-low"));

        forceFeedForPrograms(UserPreferences.getInstance().getProgramSets("v-mp4"));
        forceFeedForPrograms(UserPreferences.getInstance().getProgramSets("v-mp4-low"));
    }

    private static void forceFeedForPrograms(String programIds) {
        // Null or empty means no hotspot programs for this format, so no statement is run.
        if (programIds == null || programIds.length() <= 0) {
            return; // no hotspot programs for this category.
        }
        // bind each program id instead of inserting it into the statement
        String[] ids = programIds.split(",");
        // One placeholder per id, e.g. three ids give "?,?,?", so the number of bound arguments
        // matches the statement.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        String sql = "UPDATE Programs SET date_time_last_feed_update=NULL WHERE grn_program_id IN (**PROGRAM_IDS**)"
                .replace("**PROGRAM_IDS**", placeholders.toString());

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        // The helper's lock serialises writers that use it, and the database is closed before the
        // lock is released.
        synchronized (dbHelper.getDbLock()) {
            Log.d(LOG_TAG, "forceFeedForPrograms: sql=" + sql);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL(sql, ids);
            db.close();
        }
    }

    /**
     * Looks up the country of the device's public IP address over plain HTTP and stores it as a
     * two-letter upper-case code; any failure is only logged and leaves the stored value
     * unchanged.
     */
    private void getCountry() {

        String urlLine = "http://ip-api.com/json/?fields=2";
        // The response must be JSON holding a "countryCode" string; a missing key throws and is
        // caught below.
        String response = FeedUtils.getURLResponseAsString(urlLine, HttpRequestType.IP_QUERY);
        if (response == null) {
            Log.e(LOG_TAG, "getCountry: failed to obtain response to IP query on " + urlLine);
            return;
        }

        try {
            JSONObject countryQueryResponse = new JSONObject(response);

            String countryCode = countryQueryResponse.getString("countryCode");
            // Codes shorter than two characters are rejected, and longer ones are cut to two, e.g.
            // "usa" becomes "US".
            if(countryCode.length() < 2) {
                Log.e(LOG_TAG, "getCountry: bad countryCode: " + countryCode);
                return;
            }
            if(countryCode.length() > 2)
                countryCode = countryCode.substring(0, 2);
            countryCode = countryCode.toUpperCase();
            UserPreferences.getInstance().setCountryOfIpAddress(countryCode);

            Log.d(LOG_TAG, "getCountry: country code set to " + countryCode);

        } catch (JSONException ie) {
            Log.e(LOG_TAG, "getCountry: Error parsing IP query data");
            ie.printStackTrace();
        }
    }

    /**
     * Strips leading zeros but always keeps at least one character, e.g. "0012" gives "12" and "0"
     * stays "0"; the input must not be null.
     */
    private static String removeLeadingZeroes(String set) {
        String value = set;
        while(value.length() > 1 && value.startsWith("0"))
            value = value.substring(1);
        return value;
    }
}
