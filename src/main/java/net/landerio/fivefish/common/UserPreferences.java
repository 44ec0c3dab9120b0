package net.landerio.fivefish.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class allows access to the app's various settings.
 */
public final class UserPreferences {

    /*  How to Add and Use a New Setting

    First, add a getter and a setter for your new setting below, following the existing pattern.

    Usage: To get a setting's value, use the setting's getter. Example:

    String setting = UserPreferences.getInstance().getImageQuality();

    To set the value of a setting, use the appropriate setter. Example:

    UserPreferences.getInstance().setAudioContentQuality("HIGH");

     */

    /**
     * This object contains the single instance of the class.
     */
    private static UserPreferences instance;

    /**
     * This object allows us to retrieve the app's settings.
     */
    private SharedPreferences userPreferences;

    /**
     * This object allows us to store settings in the app's SharedPreferences.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Guards reads and writes of the picture download queue.
     */
    private static Object sPictureDownloadQueueLock = new Object();

    private int appVersionCode;

    /**
     * Returns null until initialise has been called. Every caller depends on initialise running
     * first.
     */
    public static UserPreferences getInstance() {
        return instance;
    }

    public static void initialise(Context ctx, int appVersionCode) {
        // Each call replaces the instance, so references obtained earlier from getInstance keep
        // the old object and its editor.
        instance = new UserPreferences(ctx, appVersionCode);
    }

    @SuppressLint("CommitPrefEdits") // Method commitOrApply() applies the edits.
    private UserPreferences(Context ctx, int appVersionCode) {
        // The default shared preferences file is the one the androidx preference screens use, so
        // settings edited there are seen here.
        userPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // One editor is created here and reused by every setter, so each apply() writes all edits
        // made through it so far.
        prefsEditor = userPreferences.edit();
        this.appVersionCode = appVersionCode;
    }

    /**
     * Add a program ID to the top of the list of favorite programs.
     * @param programID The ID of the program to be added.
     */
    public void addToFavorites(String programID) {

        // If the program is already a favorite, remove it from its current location.

        ArrayList<String> newFavoriteProgramIDs = getFavoriteProgramIds();

        // Only the first match is removed. addToFavorites never stores a duplicate, so one removal
        // is enough to move an existing favorite to the top.
        for (int i = 0; i < newFavoriteProgramIDs.size(); i++) {
            if (newFavoriteProgramIDs.get(i).equals(programID)) {
                newFavoriteProgramIDs.remove(i);
                break;
            }
        }

        // Add the program ID to the top of the list.

        newFavoriteProgramIDs.add(0, programID);

        // Store the updated list of the user's favorite program IDs.

        setFavoriteProgramIds(newFavoriteProgramIDs);
    }

    public void addToNewPrograms(String programID) {

        // If the program ID is already in the list of new programs, remove it from its current location.

        ArrayList<String> newProgramsIDs = getNewProgramIds();

        // Same move-to-top rule as favorites: an ID that is already present is taken out before
        // being reinserted at index 0, so the list holds each ID once.
        for (int i = 0; i < newProgramsIDs.size(); i++) {
            if (newProgramsIDs.get(i).equals(programID)) {
                newProgramsIDs.remove(i);
                break;
            }
        }

        // Add the program ID to the top of the list.

        newProgramsIDs.add(0, programID);

        // Store the updated list of the user's new programs.

        String newProgramIDsAsString = newProgramsIDs.toString();
        // ArrayList.toString gives "[12, 34]". Stripping the brackets and spaces stores "12,34",
        // which the getters split back on commas. IDs must therefore contain no commas, spaces or
        // brackets, or they will not round-trip intact.
        newProgramIDsAsString = newProgramIDsAsString.replace("[", "");
        newProgramIDsAsString = newProgramIDsAsString.replace("]", "");
        newProgramIDsAsString = newProgramIDsAsString.replace(" ", "");

        prefsEditor.putString("newProgramIds", newProgramIDsAsString);
        commitOrApply();
    }

    /**
     * Adds one or more program IDs to the picture download queue.
     * @param programIDs An ArrayList containing the list of one or more program IDs.
     * @param atFront
     * @param skipExisting
     */
    public void addToPictureDownloadQueue(ArrayList<String> programIDs, boolean atFront , boolean skipExisting) {
        // The lock is static, so every instance shares it and the read-modify-write of the queue
        // string cannot interleave with getFirstInPictureDownloadQueue or
        // clearPictureDownloadQueue. The favorites, new-program and recent-location lists have no
        // such guard.
        synchronized (sPictureDownloadQueueLock) {
            // Retrieve the current picture download queue and convert it to an ArrayList.

            ArrayList<String> pictureDownloadQueue = getPictureDownloadQueue();

            // Iterate through each program ID and add it to the queue.

            for (String programId : programIDs) {
                // With skipExisting true, an ID already queued keeps its place. With false, it is
                // moved to the front or back. Example: for a queue of a,b,c and adding b at the
                // front with skipExisting false, the result is b,a,c.
                if (!skipExisting || !pictureDownloadQueue.contains(programId)) {
                    // Remove any existing copies of the program ID from the queue.

                    pictureDownloadQueue.remove(programId);

                    // Add the program ID to the queue.

                    if (atFront) {
                        // Each ID is inserted at index 0 in turn, so a batch added at the front
                        // ends up in reverse order. Example: adding x,y to a queue of a gives
                        // y,x,a.
                        pictureDownloadQueue.add(0, programId);
                    } else {
                        pictureDownloadQueue.add(programId);
                    }
                }
            }

            // Store the updated picture download queue.

            setPictureDownloadQueue(pictureDownloadQueue);
        }
    }

    public String getAudioContentQuality() {
        return userPreferences.getString("audioContentQuality", "AUTO");
    }

    public boolean getCheckForUpgradesAtStartup() {
        return userPreferences.getBoolean("checkForUpgradesAtStartup", true);
    }

    public String getContactsFeedAsJsonString() {
        // An empty string means no contacts feed has been stored. It is not valid JSON, so callers
        // should test for it before parsing.
        return userPreferences.getString("contactsFeedAsJsonString", "");
    }

    public  String getFeedExpireAsJsonString() {
        return userPreferences.getString("feedExpireAsJsonString", "");
    }


    public String getCurrentFeedLocation() {
        return userPreferences.getString("currentFeedLocation", "https://api.media-library.example/feeds/");
    }

    public String getCustomDirForImport() {
        return userPreferences.getString("CustomDirForImport", "/mnt/sdcard");
    }

    public boolean getDontShowSpaceWarningAgain() {
        return userPreferences.getBoolean("dontShowSpaceWarningAgain", false);
    }

    public ArrayList<String> getFavoriteProgramIds() {
        String favoriteProgramIdsAsString = this.getFavoriteProgramIdsAsString();

        // "".split(",") returns one empty element, not none. This check makes a missing or empty
        // value come back as an empty list instead of a list holding "".
        if (favoriteProgramIdsAsString.length() == 0) {
            ArrayList<String> tempList = new ArrayList<String>();
            return tempList; // Return a new, empty ArrayList.
        }

        // Build an ArrayList containing the current list of program IDs that the user has marked as favorites.
        // The list is returned as a comma-separated string, so split it into an array and convert it into an ArrayList.

        ArrayList<String> listOfFavoriteProgramIDs = new ArrayList<String>(Arrays.asList(favoriteProgramIdsAsString.split(",")));
        return listOfFavoriteProgramIDs;
    }

    public String getFavoriteProgramIdsAsString(){
        return userPreferences.getString("favoriteProgramIds", "");
    }

    public String getFavoriteProgramIdsAsStringForSql() {
        String favoriteProgramIdsAsString = getFavoriteProgramIdsAsString();

        // Returns "" rather than an empty quoted list, so a caller building an IN (...) clause
        // must handle the no-favorites case itself.
        if (favoriteProgramIdsAsString.length() == 0) {
            return "";
        }

        // Turns the stored "12,34" into "'12','34'" for use inside an SQL IN list. The comma is
        // only added before the second and later IDs.
        StringBuilder listOfFavoriteProgramIDsAsString = new StringBuilder();
        String[] temp = favoriteProgramIdsAsString.split(",");

        for (String tempProgramID : temp){

            if (listOfFavoriteProgramIDsAsString.length() > 0) {
                listOfFavoriteProgramIDsAsString.append(",");
            }

            // Escape single quotes so the ID stays a single SQL string literal.
            listOfFavoriteProgramIDsAsString.append("'" + tempProgramID.replace("'", "''") + "'");
        }

        return listOfFavoriteProgramIDsAsString.toString();
    }

    public String getFirstInPictureDownloadQueue(boolean willBeDeleted) {
        String programID = null;

        // The peek and the optional removal happen under the same lock, so two callers passing
        // true cannot both take the same head ID.
        synchronized (sPictureDownloadQueueLock) {
            // Retrieve the current picture download queue and convert it to an ArrayList.

            ArrayList<String> pictureDownloadQueue = getPictureDownloadQueue();

            // If there are no program IDs at the top of the queue, return null.

            if (pictureDownloadQueue.size() == 0) {
                // An empty queue gives null, not an empty string, so callers must check for null.
                programID = null;
            } else {
                // Retrieve the first program ID in the queue.

                programID = pictureDownloadQueue.get(0);

                // If the program ID will be deleted, remove it from the queue and store the results.

                if (willBeDeleted) {
                    // With willBeDeleted false the queue is left untouched, so repeated calls keep
                    // returning the same head ID.
                    pictureDownloadQueue.remove(0);
                    setPictureDownloadQueue(pictureDownloadQueue);
                }
            }
        }

        return programID;
    }

    public String getImageQuality() {
        return userPreferences.getString("imageQuality", "MED");
    }

    public int getLanguageFeedRefreshInterval() {
        return userPreferences.getInt("LanguageFeedRefreshInterval", 99999);
    }

    public int getLatestAppVersionCode() {
        int defaultVal = appVersionCode;

        try{
            // Until a newer version code is stored, the running app's own version code is
            // returned, so it reads as "no newer version".
            return userPreferences.getInt("latestAppVersionCode", defaultVal);
        }
        catch(ClassCastException e){ //in case the stored value is not an int
            // A value stored under this key with a non-int type yields 0 instead of throwing.
            return 0;
        }
    }

    public String getLocationCountryCode() {
        // These location getters default to null, not "", so callers must null-check.
        // updateRecentLocationIDs relies on this.
        return userPreferences.getString("locationCountryCode", null);
    }

    public String getLocationID() {
        return userPreferences.getString("locationID", null);
    }

    public String getLocationName() {
        return userPreferences.getString("locationName", null);
    }

    public ArrayList<String> getNewProgramIds() {
        String newProgramIdsAsString = this.getNewProgramIdsAsString();

        if (newProgramIdsAsString.length() == 0) {
            ArrayList<String> tempList = new ArrayList<String>();
            return tempList; // Return a new, empty ArrayList.
        }

        // Build an ArrayList containing the current list of program IDs that the user has marked as new.
        // The list is returned as a comma-separated string, so split it into an array and convert it into an ArrayList.

        ArrayList<String> listOfNewProgramIDs = new ArrayList<String>(Arrays.asList(newProgramIdsAsString.split(",")));
        return listOfNewProgramIDs;
    }

    public String getNewProgramIdsAsString(){
        return userPreferences.getString("newProgramIds", "");
    }

    public boolean getPausePlayerAfterTrackPlayed() {
        return userPreferences.getBoolean("pausePlayerAfterTrackPlayed", false);
    }

    public String getPictureDownloadLocation() {
        return userPreferences.getString("pictureDownloadLocation", "https://pictures.media-library.example/p/");
    }

    public int getPreviousAppVersionCode() {
        int defaultVal = -1;

        // -1 means no previous version code has ever been stored.
        return userPreferences.getInt("previousAppVersionCode", defaultVal);
    }

    public ArrayList<String> getRecentLocationIDs() {
        String recentLocationIDsAsString = this.getRecentLocationIDsAsString();

        if (recentLocationIDsAsString.length() == 0) {
            ArrayList<String> tempList = new ArrayList<String>();
            return tempList; // Return a new, empty ArrayList.
        }

        // Build an ArrayList containing the recent list of locations ID that the user has accessed.
        // The list is returned as a comma-separated string, so split it into an array and convert it into an ArrayList.

        ArrayList<String> listOfRecentProgramIDs = new ArrayList<String>(Arrays.asList(recentLocationIDsAsString.split(",")));
        return listOfRecentProgramIDs;
    }

    public String getRecentLocationIDsAsString(){
        return userPreferences.getString("recentLocationIds", "");
    }

    public String getSampleDownloadLocation() {
        return userPreferences.getString("sampleDownloadLocation", "https://storage.googleapis.com/example-media/GOKit_MP3/sample-");
    }

    public ArrayList<String> getSelectedLanguages() {
        String selectedLanguagesAsString = this.getSelectedLanguagesAsString();

        if (selectedLanguagesAsString.length() == 0) {
            ArrayList<String> tempList = new ArrayList<String>();
            return tempList; // Return a new, empty ArrayList.
        }

        // Build an ArrayList containing the current list of language codes that the user has selected.
        // The list is returned as a comma-separated string, so split it into an array and convert it into an ArrayList.

        ArrayList<String> listOfSelectedLanguages = new ArrayList<String>(Arrays.asList(selectedLanguagesAsString.split(",")));
        return listOfSelectedLanguages;
    }

    public String getSelectedLanguagesAsString(){
        // Brackets and spaces are stripped on read as well. This means a value stored as raw
        // ArrayList.toString output, such as "[en, fr]", still parses as "en,fr".
        return userPreferences.getString("selectedLanguages", "").replace("[", "").replace("]", "").replace(" ","");
    }

    public String getYoutubeBaseUrl() {
        return userPreferences.getString("youtubeBaseUrl", "https://m.youtube.com/watch?v=");
    }

    public void removeAllFromNewPrograms() {
        // An empty string is read back by getNewProgramIds as an empty list.
        prefsEditor.putString("newProgramIds", "");
        commitOrApply();
    }

    /**
     * Remove a program ID from the favorites list.
     * @param programID The ID of the program to be removed.
     */
    public void removeFromFavorites(String programID) {

        // Remove the program from the favorites list.

        ArrayList<String> newFavoriteProgramIDs = getFavoriteProgramIds();

        // Removing an ID that is not in the list leaves it unchanged, but the list is still
        // written back.
        for (int i = 0; i < newFavoriteProgramIDs.size(); i++) {
            if (newFavoriteProgramIDs.get(i).equals(programID))	{
                newFavoriteProgramIDs.remove(i);
                break;
            }
        }

        // Store the updated list of the user's favorite program IDs.

        String newFavoriteProgramIDsAsString = newFavoriteProgramIDs.toString();
        newFavoriteProgramIDsAsString = newFavoriteProgramIDsAsString.replace("[", "");
        newFavoriteProgramIDsAsString = newFavoriteProgramIDsAsString.replace("]", "");
        newFavoriteProgramIDsAsString = newFavoriteProgramIDsAsString.replace(" ", "");

        prefsEditor.putString("favoriteProgramIds", newFavoriteProgramIDsAsString);
        commitOrApply();
    }

    /**
     * Store the audio content quality.
     * @param audioContentQuality
     */
    public void setAudioContentQuality(String audioContentQuality) {
        prefsEditor.putString("audioContentQuality", audioContentQuality);
        commitOrApply();
    }

    public void setCheckForUpgradesAtStartup(boolean checkForUpgradesAtStartup) {
        prefsEditor.putBoolean("checkForUpgradesAtStartup", checkForUpgradesAtStartup);
        commitOrApply();
    }

    /**
     * Store the contacts feed as a JSON string.
     * @param contacts
     */
    public void setContactsFeedAsJsonString(String contacts) {
        prefsEditor.putString("contactsFeedAsJsonString", contacts);
        commitOrApply();
    }

    /**
     * Store the feed expiry data as a JSON string.
     * @param articles
     */
    public void setFeedExpireAsJsonString(String articles) {
        prefsEditor.putString("feedExpireAsJsonString", articles);
        commitOrApply();
    }

    /**
     * Store to currently valid feed location
     * @param feed_location_id
     */
    public void setCurrentFeedLocation(String feed_location_id) {
        prefsEditor.putString("currentFeedLocation", feed_location_id);
        commitOrApply();
    }

    public void setCustomDirForImport(String value) {
        prefsEditor.putString("CustomDirForImport", value);
        commitOrApply();
    }

    public void setDontShowSpaceWarningAgain(boolean dontShowSpaceWarningAgain) {
        prefsEditor.putBoolean("dontShowSpaceWarningAgain", dontShowSpaceWarningAgain);
        commitOrApply();
    }

    public void setFavoriteProgramIds(ArrayList<String> favoriteProgramIDs) {
        String favoriteProgramIDsAsString = favoriteProgramIDs.toString();
        favoriteProgramIDsAsString = favoriteProgramIDsAsString.replace("[", "");
        favoriteProgramIDsAsString = favoriteProgramIDsAsString.replace("]", "");
        favoriteProgramIDsAsString = favoriteProgramIDsAsString.replace(" ", "");

        prefsEditor.putString("favoriteProgramIds", favoriteProgramIDsAsString);
        commitOrApply();
    }

    public void setImageQuality(String imageQuality) {
        prefsEditor.putString("imageQuality", imageQuality);
        commitOrApply();
    }

    /**
     * Store the time interval in which the feed list is valid.
     * @param time
     */
    public void setLanguageFeedRefreshInterval(int time) {
        prefsEditor.putInt("LanguageFeedRefreshInterval", time);
        commitOrApply();
    }

    /**
     * Store the time interval in which the feed list is valid.
     * @param time
     */
    public void setSetFeedRefreshInterval(int time) {
        prefsEditor.putInt("SetFeedRefreshInterval", time);
        commitOrApply();
    }

	public void setLatestAppVersionCode(int latestAppVersionCode)
	{
		prefsEditor.putInt("latestAppVersionCode", latestAppVersionCode);
		commitOrApply();
	}

    public void setLocationCountryCode(String locationCountryCode) {
        prefsEditor.putString("locationCountryCode", locationCountryCode);
        commitOrApply();
    }

    /**
     * Store the ID of the selected location.
     * @param locationID
     */
    public void setLocationID(String locationID) {
        prefsEditor.putString("locationID", locationID);
        commitOrApply();
    }

    public void setLocationName(String locationName) {
        prefsEditor.putString("locationName", locationName);
        commitOrApply();
    }

    public void setPausePlayerAfterTrackPlayed(boolean pausePlayerAfterTrackPlayed) {
        prefsEditor.putBoolean("pausePlayerAfterTrackPlayed", pausePlayerAfterTrackPlayed);
        commitOrApply();
    }

    public void setPictureDownloadLocation(String pictureDownloadLocation) {
        prefsEditor.putString("pictureDownloadLocation", pictureDownloadLocation);
        commitOrApply();
    }

    public void setPreviousAppVersionCode(int previousAppVersionCode) {
        prefsEditor.putInt("previousAppVersionCode", previousAppVersionCode);
        commitOrApply();
    }

    /**
     * Store the user's primary RSS feed location.
     * @param locationURL
     */
    public void setPrimaryFeedLocation(String locationURL) {
        prefsEditor.putString("primaryFeedLocation", locationURL);
        commitOrApply();
    }

    public void setSampleDownloadLocation(String sampleDownloadLocation) {
        prefsEditor.putString("sampleDownloadLocation", sampleDownloadLocation);
        commitOrApply();
    }

    /**
     * Store the user's secondary RSS feed location.
     * @param locationURL
     */
    public void setSecondaryFeedLocation(String locationURL) {
        prefsEditor.putString("secondaryFeedLocation", locationURL);
        commitOrApply();
    }

    /**
     * Store the user's tertiary RSS feed location.
     * @param locationURL
     */
    public void setTertiaryFeedLocation(String locationURL) {
        prefsEditor.putString("tertiaryFeedLocation", locationURL);
        commitOrApply();
    }

    /**
     * Update the user's RSS feed location history. We want to store the current feed location ID
     * at the top of the list, but we don't want to list a location ID more than once. If the
     * current location ID is already in the list, delete it from that location. Then insert
     * the current location ID at the top of the list.
     */

    public void updateRecentLocationIDs() {
        String selectedLocationID = getLocationID();

        // With no selected location there is nothing to record, so the stored history stays as it
        // is.
        if (selectedLocationID == null)	{
            return;
        }

        // Build an ArrayList containing the current set of location IDs.

        ArrayList<String> recentLocationIDs = getRecentLocationIDs();

        // Iterate through the list of location IDs, removing the selected location ID, if present.
        // This prevents the same ID from occurring multiple times in the list.

        for (int i=0; i < recentLocationIDs.size(); i++) {
            // Only the first match is removed. Because this method always removes before
            // inserting, the list never holds the same ID twice.
            if (recentLocationIDs.get(i).equals(selectedLocationID))	{
                recentLocationIDs.remove(i);
                break;
            }
        }

        // Insert the selected location ID at the top of the list.

        recentLocationIDs.add(0, selectedLocationID);

        // Limit the number of locations we store, in case the user selects lots of locations.

        int maxRecentFeeds = 6;
        // One ID is added per call and at most one is dropped. This keeps the list at no more than
        // 6 IDs as long as the stored list already held 6 or fewer. Example: 6 stored plus 1 new
        // gives 7, and index 6, the oldest, is removed.
        if (recentLocationIDs.size() > maxRecentFeeds) {
            recentLocationIDs.remove(maxRecentFeeds);
        }

        // Store the list of recent location IDs.

        String recentLocationIDsAsString = recentLocationIDs.toString();
        recentLocationIDsAsString = recentLocationIDsAsString.replace("[", "");
        recentLocationIDsAsString = recentLocationIDsAsString.replace("]", "");
        recentLocationIDsAsString = recentLocationIDsAsString.replace(" ", "");

        prefsEditor.putString("recentLocationIds", recentLocationIDsAsString);
        commitOrApply();
    }

    public void setYoutubeBaseUrl(String youtubeBaseURL) {
        prefsEditor.putString("youtubeBaseUrl", youtubeBaseURL);
        commitOrApply();
    }

	/**
	 * @hide
	 */
	@SuppressLint("NewApi")
	private void commitOrApply()
	{
		//apply() = don't block the UI while writing to disk
		prefsEditor.apply();
	}

	public void clearPictureDownloadQueue() {
		synchronized (sPictureDownloadQueueLock) {

			// Remove the picture download queue.

			prefsEditor.remove("pictureDownloadQueue");
			commitOrApply();
		}
	}

    private ArrayList<String> getPictureDownloadQueue() {
        // Retrieve the current picture download queue and convert it to an ArrayList.

        String pictureDownloadQueueAsString = userPreferences.getString("pictureDownloadQueue", "");

        // Always replaced below, on both branches.
        ArrayList<String> pictureDownloadQueue = null;

        if (pictureDownloadQueueAsString.length() == 0) {
            pictureDownloadQueue = new ArrayList<String>();
        } else {
            pictureDownloadQueue = new ArrayList<String>(Arrays.asList(pictureDownloadQueueAsString.split(",")));
        }

        return pictureDownloadQueue;
    }

    private void setPictureDownloadQueue(ArrayList<String> pictureDownloadQueue) {
        String pictureDownloadQueueAsString = pictureDownloadQueue.toString();
        pictureDownloadQueueAsString = pictureDownloadQueueAsString.replace("[", "");
        pictureDownloadQueueAsString = pictureDownloadQueueAsString.replace("]", "");
        pictureDownloadQueueAsString = pictureDownloadQueueAsString.replace(" ", "");

        prefsEditor.putString("pictureDownloadQueue", pictureDownloadQueueAsString);
        commitOrApply();
    }
    /**
     * For a media type, get the server path where it can be downloaded from
     *
     */
    public String getDownloadLocation(String _type){
        String defaultVal = "";
        if (_type.equals("3gp"))
            defaultVal = "https://media.media-library.example/Slideshow_3GP/";
        else if (_type.equals("avi"))
            defaultVal = "https://media.media-library.example/Slideshow_AVI/";
        else if (_type.equals("mp4"))
            defaultVal = "https://media.media-library.example/Slideshow_MP4/";
        else if (_type.equals("v-mp4"))
            defaultVal = "https://media.media-library.example/Video_web_MP4s/";
        else if (_type.equals("v-mp4-low"))
            defaultVal = "https://media.media-library.example/Video_low_MP4s/";
        else if (_type.equals("mp3"))
            defaultVal = "https://storage.googleapis.com/example-media/Audio_MP3/";
        else if (_type.equals("mp3-low"))
            defaultVal = "https://storage.googleapis.com/example-media/Audio_MP3_low/";
        else if (_type.equals("jf-audio-preview"))
            defaultVal = "https://cdn.preview-host.example/output/";
        // A value stored per type under "DownloadLocation_" plus the type overrides the built-in
        // default. A type not listed above defaults to "". A null type throws before the lookup.
        return userPreferences.getString("DownloadLocation_" + _type, defaultVal);
    }
    /**
     * Set the server path where the media can be downloaded from
     *
     */
    public void setDownloadLocation(String _type, String _storedLocation) {
        prefsEditor.putString("DownloadLocation_"+_type, _storedLocation);
        commitOrApply();
    }
    /**
     * For a media type, get the affix used for downloads
     *
     */
    public String getDownloadAffix(String _type){
        String defaultVal = "";
        if(_type.equals("mp4"))
            defaultVal = "";
        else if(_type.equals("mp3"))
            defaultVal = "";
        else if(_type.equals("mp3-low"))
            defaultVal = "M";
        // Of the listed types, only "mp3-low" has a non-empty default affix. Any type can be
        // overridden through setDownloadAffix.
        return userPreferences.getString("DownloadAffix_" + _type, defaultVal);
    }
    /**
     * Set the affix used for downloads of a media type
     *
     */
    public void setDownloadAffix(String _type, String _storedLocation) {
        prefsEditor.putString("DownloadAffix_"+_type, _storedLocation);
        commitOrApply();
    }
    /**
     * For a media type, get the file extension
     *
     */
    public String getFileExtension(String _type){
        String defaultVal = "";
        if (_type.equals("3gp"))
            defaultVal = "";
        else if(_type.equals("avi"))
            defaultVal = "";
        else if(_type.equals("mp4"))
            defaultVal = ".mp4";
        else if (_type.equals("v-mp4-low"))
            defaultVal = ".mp4";
        else if (_type.equals("v-mp4"))
            defaultVal = ".mp4";
        else if(_type.equals("mp3"))
            defaultVal = ".mp3";
        else if(_type.equals("mp3-low"))
            defaultVal = ".mp3";
        else if(_type.equals("jf-audio-preview"))
            defaultVal = ".aac";
        // Types with no extension in the list, and unknown types, default to "". A stored
        // "FileExtension_" value for the type takes precedence.
        return userPreferences.getString("FileExtension_" + _type, defaultVal);
    }
    /**
     * Set the file extension
     *
     */
    public void setFileExtension(String _type, String _fileExtension) {
        prefsEditor.putString("FileExtension_"+_type, _fileExtension);
        commitOrApply();
    }
    /**
     * Get the root path of the archive directory
     *
     */
    public  String getArchivesPath(){
        String defaultVal = "https://api.media-library.example/files/";
        return userPreferences.getString("ArchivesPath", defaultVal);
    }
    /**
     * Set the root path of the archive directory
     *
     */
    public  void setArchivesPath(String _path){
        prefsEditor.putString("ArchivesPath", _path);
        commitOrApply();
    }
    /**
     * Get the program names contained in a program set
     *
     */
    public  String getProgramSets(String _set){
        String defaultVal = "";
        // Each set is stored under its own key, "ProgramSets_" plus the set name. An unknown set
        // gives "".
        return userPreferences.getString("ProgramSets_" + _set, defaultVal);
    }
    /**
     * Set the program sets
     *
     */
    public  void setProgramSets(String _set, String _tabSeparatedProgramSets){
        prefsEditor.putString("ProgramSets_" + _set, _tabSeparatedProgramSets);
        commitOrApply();
    }
    /**
     * Get if the phone is connected to the hotspot
     *
     */
    public boolean getConnectedToHotspot(){
        return userPreferences.getBoolean("ConnectedToHotspot", false);
    }
    /**
     * Set if the phone is connected to the hotspot
     *
     */
    public void setConnectedToHotspot(boolean yes){
        prefsEditor.putBoolean("ConnectedToHotspot", yes);
        commitOrApply();
    }
    /**
     * Get the last configuration json string received from the server
     *
     */
    public String getLastConfigResponseFromServer(){
        // Null means no configuration has been received from the server yet.
        return userPreferences.getString("LastConfigResponseFromServer", null);
    }
    /**
     * Set the last configuration json string received from the server
     *
     */
    public void setLastConfigResponseFromServer(String config){
        prefsEditor.putString("LastConfigResponseFromServer", config);
        commitOrApply();
    }
    /**
     * Get the last configuration json string received from the hotspot
     *
     */
    public String getLastConfigResponseFromHotspot(){
        // Null means no configuration has been received from the hotspot yet.
        return userPreferences.getString("LastConfigResponseFromHotspot", null);
    }
    /**
     * Set the last configuration json string received from the hotspot
     *
     */
    public void setLastConfigResponseFromHotspot(String config){
        prefsEditor.putString("LastConfigResponseFromHotspot", config);
        commitOrApply();
    }
    /**
     * Get the country of the last ip used
     *
     */
    public String getCountryOfIpAddress(){
        // When no country has been stored, "US" is returned.
        return  getCountryOfIpAddress("US");
    }
    public String getCountryOfIpAddress(String defaultCountry){
        return userPreferences.getString("CountryOfIpAddress", defaultCountry);
    }
    /**
     * Set the country of the last ip used
     *
     */
    public void setCountryOfIpAddress(String country){
        prefsEditor.putString("CountryOfIpAddress", country);
        commitOrApply();
    }

    /**
     * Get the hotspot connected agency name and if not connected to hotspot or empty return null
     *
     */
    public String getAgencyForReportingIfIsConnectedToHotspot(){
        // Returns null unless the hotspot flag is set and the agency name is non-empty. Either
        // condition alone is not enough.
        if(this.getConnectedToHotspot() && this.getAgency().length() > 0)
            return this.getAgency();
        else
            return null;
    }

    /**
     * Get the Agency name
     *
     */
    public String getAgency(){
        return userPreferences.getString("Agency", "");
    }
    /**
     * Set the Agency name
     *
     */
    public void setAgency(String agency){
        prefsEditor.putString("Agency", agency);
        commitOrApply();
    }
}
