/*
 * Stores the app's user settings in the default SharedPreferences through one process-wide
 * instance. initialise must create that instance before getInstance returns anything but null.
 * Every setter writes through one shared editor and then applies it, while getters read straight
 * from the preferences, so an applied value is visible to the next getter at once. Lists such as
 * pinned and recent languages, recent programs, downloadable programs, blacklists and file rename
 * operations are flattened into comma- or semicolon-joined strings and parsed again on every read;
 * no list is kept in memory. Enum settings are stored by ordinal. The locale helpers turn a stored
 * language code into a Locale and push it into an Activity's configuration.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.global.Utility;

public final class UserPreferencesV2
{
    private static final String LOG_TAG = "UserPreferencesV2";

    /**
     * A static lock handed out by getDownloadableProgramsLock. Nothing in this class synchronizes
     * on it, so callers that read, change and write back the downloadable programs list must hold
     * it themselves; otherwise two such updates can overwrite each other.
     */
    private final static Object DOWNLOAD_PROGRAMS_LOCK = new Object();

    private SharedPreferences mUserPreferences;
    /**
     * One editor reused for the object's lifetime. Each put accumulates in it, and the next apply
     * publishes every pending edit, including a value that getPinnedLanguagesAsString put without
     * applying.
     */
    private SharedPreferences.Editor mPrefsEditor;

    /**
     * Every instance returns the same static object, so callers keep sharing the lock even after
     * initialise has replaced the instance.
     */
    public Object getDownloadableProgramsLock() {
        return DOWNLOAD_PROGRAMS_LOCK;
    }

    //
    //============================================================================================
    // User Preferences Handling
    //*******************************
    @SuppressLint("StaticFieldLeak")
    private static UserPreferencesV2 mInstance;

    /**
     * Each call builds a fresh instance and replaces the previous one; references obtained earlier
     * from getInstance keep pointing at the old object.
     */
    public static void initialise(Context ctx, int mode) {
        mInstance = new UserPreferencesV2(ctx, mode);
    }

    /**
     * Returns null until initialise has run at least once.
     */
    public static UserPreferencesV2 getInstance() {
        return mInstance;
    }

    @SuppressLint("CommitPrefEdits")
    private UserPreferencesV2(Context ctx, int mode)
    {
        // The editor is created once here and reused by every setter, so all writes go through the
        // same pending-edit buffer.
        mUserPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        mPrefsEditor = mUserPreferences.edit();
    }

    @SuppressLint("NewApi")
    private void commitOrApply() {
        // apply updates the in-memory map immediately and writes to disk in the background, which
        // is why a getter called right after a setter already sees the new value.
        mPrefsEditor.apply();
    }

    /**
     * Generic access to any boolean key. The named boolean getters that follow use fixed keys, and
     * each defaults to false when nothing is stored.
     */
    public boolean getBoolean(String key, boolean defValue) { return mUserPreferences.getBoolean(key, defValue); }
    public void setBoolean(String key, boolean value) { mPrefsEditor.putBoolean(key, value); commitOrApply(); }

    public boolean getCountryShowContinents() { return mUserPreferences.getBoolean("CountryShowContinents", false); }
    public void setCountryShowContinents(boolean b) { mPrefsEditor.putBoolean("CountryShowContinents", b); commitOrApply(); }

    public boolean getCountryShowRegions() { return mUserPreferences.getBoolean("CountryShowRegions", false); }
    public void setCountryShowRegions(boolean b) { mPrefsEditor.putBoolean("CountryShowRegions", b); commitOrApply(); }

    public boolean getHasTutorialBeenShown() { return mUserPreferences.getBoolean("HasTutorialBeenShown", false); }
    public void setHasTutorialBeenShown(boolean b) { mPrefsEditor.putBoolean("HasTutorialBeenShown", b); commitOrApply(); }

    public boolean getLanguageShowAlternameNames() { return mUserPreferences.getBoolean("LanguageShowAlternameNames", false); }
    public void setLanguageShowAlternameNames(boolean b) { mPrefsEditor.putBoolean("LanguageShowAlternameNames", b); commitOrApply(); }

    public boolean getLanguageShowNonIndigenous() { return mUserPreferences.getBoolean("LanguageShowNonIndigenous", false); }
    public void setLanguageShowNonIndigenous(boolean b) { mPrefsEditor.putBoolean("LanguageShowNonIndigenous", b); commitOrApply(); }

    public boolean getLanguageShowSamples() { return mUserPreferences.getBoolean("LanguageShowSamples", false); }
    public void setLanguageShowSamples(boolean b) { mPrefsEditor.putBoolean("LanguageShowSamples", b); commitOrApply(); }

    /**
     * Returns null when no current program has been stored; setCurrentPlayingProgramPos relies on
     * that null to skip updating the recent list.
     */
    public String getCurrentPlayingProgramId() { return mUserPreferences.getString("CurrentPlayingProgramId", null); }
    public void setCurrentPlayingProgramId(String s) { mPrefsEditor.putString("CurrentPlayingProgramId", s); commitOrApply(); }

    public int getCurrentPlayingProgramTrackIndex() { return mUserPreferences.getInt("CurrentPlayingProgramTrackIndex", 0); }
    public void setCurrentPlayingProgramTrackIndex(int n) { mPrefsEditor.putInt("CurrentPlayingProgramTrackIndex", n); commitOrApply(); }

    public int getCurrentPlayingProgramPos() { return mUserPreferences.getInt("CurrentPlayingProgramPos", 0); }
    /**
     * Saves the position. Then, if a current program id is stored, moves that program to the front
     * of the recent-programs list with this track and position. trackId goes only to that list and
     * is not written to CurrentPlayingProgramTrackIndex.
     */
    public void setCurrentPlayingProgramPos(int n, int trackId) {
        mPrefsEditor.putInt("CurrentPlayingProgramPos", n);
        commitOrApply();
        if (getCurrentPlayingProgramId() != null) {
            addToRecentPrograms(getCurrentPlayingProgramId(), trackId, n);
        }
    }

    public enum PlayerDisplayMode
    {
        PictureOnlyOBSOLETE,        // this is obsolete (i.e. no longer supported)
        PictureWithTrackList,
        PictureWithScript
    }

    public PlayerDisplayMode getPlayerDisplayMode() {
        PlayerDisplayMode defaultVal = PlayerDisplayMode.PictureWithTrackList;
        // The mode is stored as an ordinal, so reordering or removing enum constants would change
        // what saved values mean. A stored number outside 0..2 throws
        // ArrayIndexOutOfBoundsException here.
        PlayerDisplayMode ret = PlayerDisplayMode.values()[mUserPreferences.getInt("PlayerDisplayMode", defaultVal.ordinal())];
        // A stored PictureOnlyOBSOLETE (ordinal 0) is returned as the default, so old saved values
        // still load as a supported mode.
        if (ret == PlayerDisplayMode.PictureOnlyOBSOLETE) ret = defaultVal;
        return ret;
    }
    public void setPlayerDisplayMode(PlayerDisplayMode value) {
        mPrefsEditor.putInt("PlayerDisplayMode", value.ordinal());
        commitOrApply();
    }

    public MyLibraryActivity.ListGroupMode getLibraryListGroupMode() {
        MyLibraryActivity.ListGroupMode defaultVal = MyLibraryActivity.ListGroupMode.GROUP_BY_NONE;
        // Same ordinal storage as the player display mode, but with no fallback: an ordinal beyond
        // the enum's constants throws. The sort mode and view type getters below follow the same
        // pattern.
        MyLibraryActivity.ListGroupMode ret = MyLibraryActivity.ListGroupMode.values()[mUserPreferences.getInt("LibraryListGroupMode", defaultVal.ordinal())];
        return ret;
    }
    public void setLibraryListGroupMode(MyLibraryActivity.ListGroupMode value) {
        mPrefsEditor.putInt("LibraryListGroupMode", value.ordinal());
        commitOrApply();
    }

    public MyLibraryActivity.ListViewSortMode getLibraryListSortMode() {
        MyLibraryActivity.ListViewSortMode defaultVal = MyLibraryActivity.ListViewSortMode.LANGUAGE;
        MyLibraryActivity.ListViewSortMode ret = MyLibraryActivity.ListViewSortMode.values()[mUserPreferences.getInt("LibraryListSortMode", defaultVal.ordinal())];
        return ret;
    }
    public void setLibraryListSortMode(MyLibraryActivity.ListViewSortMode value) {
        mPrefsEditor.putInt("LibraryListSortMode", value.ordinal());
        commitOrApply();
    }

    public MyLibraryActivity.ListViewType getLibraryListViewType() {
        MyLibraryActivity.ListViewType defaultVal = MyLibraryActivity.ListViewType.GRID_VIEW;
        MyLibraryActivity.ListViewType ret = MyLibraryActivity.ListViewType.values()[mUserPreferences.getInt("LibraryListViewType", defaultVal.ordinal())];
        return ret;
    }
    public void setLibraryListViewType(MyLibraryActivity.ListViewType value) {
        mPrefsEditor.putInt("LibraryListViewType", value.ordinal());
        commitOrApply();
    }

    public void addToPinnedLanguages(String languageId) {
        // Blank or whitespace-only ids are rejected and logged with a stack trace, so the calling
        // site can be traced. A null id throws NullPointerException at trim.
        if (languageId.trim().length() == 0) {
            Log.e(LOG_TAG, "addToPinnedLanguages: empty languageId");
            Log.e(LOG_TAG, Log.getStackTraceString(new Exception("")));
            return;
        }
        ArrayList<String> currPinnedLanguages = getPinnedLanguages();
        // Removing first and then inserting at index 0 keeps each id once and moves a re-pinned
        // language to the front, e.g. [a,b,c] plus b gives [b,a,c]. Unlike the recent list, this
        // list has no size cap.
        currPinnedLanguages.remove(languageId);
        currPinnedLanguages.add(0, languageId);
        setPinnedLanguages(currPinnedLanguages);
    }

    public ArrayList<String> getPinnedLanguages() {
        String stg = getPinnedLanguagesAsString();
        // The empty case must be handled separately because "".split(",") yields one empty
        // element, which would read back as a pinned language with an empty id.
        return (stg.length() == 0) ?
                new ArrayList<String>() :
                new ArrayList<String>(Arrays.asList(stg.split(",")));
    }

    public String getPinnedLanguagesAsString() {
        final String PINNED_LANGUAGES = "pinnedLanguages";

        String stg = mUserPreferences.getString(PINNED_LANGUAGES, "");
        // Repairs stray separators, e.g. ",en,,fr," becomes "en,fr". The cleaned value is only put
        // into the editor and is not applied here, so it reaches storage with the next setter's
        // apply.
        if (stg.contains(",,") || stg.startsWith(",") || stg.endsWith(",")) {
            while (stg.contains(",,")) stg = stg.replace(",,", ",");
            if (stg.startsWith(",")) stg = stg.substring(1);
            if (stg.endsWith(",")) stg = stg.substring(0, stg.length() - 1);
            mPrefsEditor.putString(PINNED_LANGUAGES, stg);
        }

        return stg;
    }

    public void setPinnedLanguages(ArrayList<String> pinnedLanguages) {
        // ArrayList.toString gives "[a, b]", and stripping the brackets and spaces yields "a,b".
        // Ids must therefore contain no space or bracket to survive unchanged, and a comma inside
        // an id would split it into two ids on the next read.
        String stg = pinnedLanguages.toString();
        mPrefsEditor.putString("pinnedLanguages",
                stg.replace("[", "").replace("]", "").replace(" ", ""));
        commitOrApply();
    }

    public void addToRecentLanguages(String languageId) {
        ArrayList<String> currRecentLanguages = getRecentLanguages();
        currRecentLanguages.remove(languageId);
        // The cap is applied after insertion, so the list keeps the 10 most recently added ids,
        // newest first; adding an 11th distinct id drops the oldest.
        currRecentLanguages.add(0, languageId);
        while (currRecentLanguages.size() > 10) currRecentLanguages.remove(10);
        setRecentLanguages(currRecentLanguages);
    }

    public ArrayList<String> getRecentLanguages() {
        String stg = getRecentLanguagesAsString();
        return (stg.length() == 0) ?
                new ArrayList<String>() :
                new ArrayList<String>(Arrays.asList(stg.split(",")));
    }

    private String getRecentLanguagesAsString() {
        return mUserPreferences.getString("recentLanguages", "");
    }

    /**
     * Uses the same bracket-and-space stripping join as setPinnedLanguages.
     */
    private void setRecentLanguages(ArrayList<String> recentLanguages) {
        String stg = recentLanguages.toString();
        mPrefsEditor.putString("recentLanguages",
                stg.replace("[", "").replace("]", "").replace(" ", ""));
        commitOrApply();
    }

    /**
     * One recently played program. The class is non-static, so it can only be created through a
     * UserPreferencesV2 instance. Its toString produces exactly the "id:track:pos" record that the
     * recent-programs parsers read back, so changing it changes the stored format.
     */
    public class PlayedProgramDataType
    {
        private String mProgramId;
        private int mTrackId;
        private int mPosition;

        public PlayedProgramDataType(String programId, int trackId, int position) {
            mProgramId = programId;
            mTrackId = trackId;
            mPosition = position;
        }

        public String getProgramId() { return mProgramId; }
        public int getTrackId() { return mTrackId; }
        public int getPosition() { return mPosition; }

        public String toString() {
            return getProgramId() + ":" + getTrackId() + ":" + getPosition();
        }
    }

    public void addToRecentPrograms(String programId, int trackId, int position) {
        ArrayList<PlayedProgramDataType> currRecentPrograms = getRecentPrograms();

        for (int i=0; i<currRecentPrograms.size(); i++) {
            PlayedProgramDataType rp = currRecentPrograms.get(i);
            // Only the first matching record is removed. Program ids must contain no ':' or ','
            // because those characters separate fields and records in storage.
            if (programId.equals(rp.getProgramId())) {
                currRecentPrograms.remove(i);
                break;
            }
        }
        // e.g. the list [P1:1:5, P2:0:9] plus P2, track 3, position 40 becomes [P2:3:40, P1:1:5],
        // and is then trimmed to 10 entries.
        currRecentPrograms.add(0, new PlayedProgramDataType(programId, trackId, position));
        while (currRecentPrograms.size() > 10) currRecentPrograms.remove(10);
        setRecentPrograms(currRecentPrograms);
    }

    /**
     * Unlike getRecentPrograms, this keeps every record's first field without checking for three
     * fields or parsing the numbers, so a malformed record still contributes its id.
     */
    public ArrayList<String> getRecentProgramIds() {
        ArrayList<String> ret = new ArrayList<>();
        String programsStg = getRecentProgramsAsString();
        if (programsStg.length() > 0) {
            String[] programsStgArr = programsStg.split(",");
            for (String programStg : programsStgArr) {
                String[] programStgElems = programStg.split(":");
                if (programStgElems.length > 0) {
                    ret.add(programStgElems[0]);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first well-formed record whose id matches, or null. The numbers are parsed for
     * each three-field record before the id is compared, so a non-numeric track or position throws
     * NumberFormatException even when it belongs to another program.
     */
    public PlayedProgramDataType getRecentProgramInfo(String programId) {
        PlayedProgramDataType ret = null;

        String programsStg = getRecentProgramsAsString();
        if (programsStg.length() > 0) {
            String[] programsStgArr = programsStg.split(",");
            for (String programStg : programsStgArr) {
                String[] programStgElems = programStg.split(":");
                if (programStgElems.length == 3) {
                    String pId = programStgElems[0];
                    int trackId = Integer.parseInt(programStgElems[1]);
                    int pos = Integer.parseInt(programStgElems[2]);
                    if (pId.equals(programId)) {
                        return new PlayedProgramDataType(pId, trackId, pos);
                    }
                }
            }
        }
        return ret;
    }

    public ArrayList<PlayedProgramDataType> getRecentPrograms() {
        ArrayList<PlayedProgramDataType> ret = new ArrayList<>();
        String programsStg = getRecentProgramsAsString();
        if (programsStg.length() > 0) {
            String[] programsStgArr = programsStg.split(",");
            for (String programStg : programsStgArr) {
                String[] programStgElems = programStg.split(":");
                // Records without exactly three fields are skipped silently; a non-numeric track
                // or position throws NumberFormatException.
                if (programStgElems.length == 3) {
                    String pId = programStgElems[0];
                    int trackId = Integer.parseInt(programStgElems[1]);
                    int pos = Integer.parseInt(programStgElems[2]);
                    ret.add(new PlayedProgramDataType(pId, trackId, pos));
                }
            }
        }
        return ret;
    }

    private String getRecentProgramsAsString() {
        return mUserPreferences.getString("recentPrograms", "");
    }

    /**
     * Relies on PlayedProgramDataType.toString, giving e.g. "P2:3:40,P1:1:5" after the brackets
     * and spaces are stripped.
     */
    private void setRecentPrograms(ArrayList<PlayedProgramDataType> recentPrograms) {
        String stg = recentPrograms.toString();
        mPrefsEditor.putString("recentPrograms",
                stg.replace("[", "").replace("]", "").replace(" ", ""));
        commitOrApply();
    }

    /**
     * Removes the first record with this id, if any, then rewrites the list with the same join as
     * setRecentPrograms. When the id is absent, the unchanged list is written back.
     */
    public void removeFromRecentPrograms(String programId) {
        ArrayList<PlayedProgramDataType> currRecentPrograms = getRecentPrograms();

        for (int i=0; i<currRecentPrograms.size(); i++) {
            PlayedProgramDataType rp = currRecentPrograms.get(i);
            if (rp.getProgramId().equals(programId)) {
                currRecentPrograms.remove(i);
                break;
            }
        }
        String stg = currRecentPrograms.toString();
        mPrefsEditor.putString("recentPrograms",
                stg.replace("[", "").replace("]", "").replace(" ", ""));
        commitOrApply();
    }

    public boolean getShowDownloadedProgramsOnly() { return mUserPreferences.getBoolean("ShowDownloadedProgramsOnly", false); }
    public void setShowDownloadedProgramsOnly(boolean b) { mPrefsEditor.putBoolean("ShowDownloadedProgramsOnly", b); commitOrApply(); }

    public boolean getShowFavouriteProgramsOnly() { return mUserPreferences.getBoolean("ShowFavouriteProgramsOnly", false); }
    public void setShowFavouriteProgramsOnly(boolean b) { mPrefsEditor.putBoolean("ShowFavouriteProgramsOnly", b); commitOrApply(); }

    public boolean getShowRelatedContent() { return mUserPreferences.getBoolean("ShowRelatedContent", false); }
    public void setShowRelatedContent(boolean b) { mPrefsEditor.putBoolean("ShowRelatedContent", b); commitOrApply(); }

    public boolean getShowTextOnlyContent() { return mUserPreferences.getBoolean("ShowTextOnlyContent", false); }
    public void setShowTextOnlyContent(boolean b) { mPrefsEditor.putBoolean("ShowTextOnlyContent", b); commitOrApply(); }

    // programId:trackId1;trackID2;...;trackIdN,programId:trackId:...
    public ArrayList<String> getDownloadablePrograms() {
        String stg = getDownloadableProgramsAsString();
        return (stg.length() == 0) ?
                new ArrayList<String>() :
                new ArrayList<String>(Arrays.asList(stg.split(",")));
    }

    public String getDownloadableProgramsAsString() {
        return mUserPreferences.getString("downloadablePrograms", "");
    }

    public void setDownloadablePrograms(ArrayList<String> programsList) {
        String stg = programsList.toString();
        mPrefsEditor.putString("downloadablePrograms",
                stg.replace("[", "").replace("]", "").replace(" ", ""));
        commitOrApply();
    }

    /**
     * Takes each record's text before the first ':'; a record with no colon yields the whole
     * record.
     */
    public ArrayList<String> getProgramIdsToDownload() {
        ArrayList<String> programIds = new ArrayList<>();
        for (String p : getDownloadablePrograms()) {
            String pId = p.split(":")[0];
            programIds.add(pId);
        }
        return programIds;
    }

    /**
     * Finds the first record for the id and parses its semicolon-separated track ids, e.g.
     * "P1:3;5;8" gives [3,5,8]. A record "P1:" splits into one field, because trailing empty
     * strings are dropped, and so gives an empty list, as does a program that isn't stored. A
     * non-numeric track id throws NumberFormatException.
     */
    public ArrayList<Integer> getDownloadableTracksForProgram(String programId) {
        ArrayList<Integer> ret = new ArrayList<>();

        ArrayList<String> downloadablePrograms = getDownloadablePrograms();
        if (downloadablePrograms != null) {
            for (String program : downloadablePrograms) {
                String[] stgArr = program.split(":");
                if (programId.equals(stgArr[0])) {
                    if (stgArr.length == 2) {
                        String trackIdsStg = stgArr[1];
                        String[] trackIdsArr = trackIdsStg.split(";");
                        if (trackIdsArr != null) {
                            for (int i = 0; i < trackIdsArr.length; i++) {
                                ret.add(Integer.valueOf(trackIdsArr[i]));
                            }
                        }
                    }
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Drops the program's existing record. Then, when trackIds is not null, puts a new record at
     * the front, so passing null removes the program. An empty list stores "P1:", which reads back
     * as no tracks.
     */
    public void setDownloadableTracksForProgram(String programId, ArrayList<Integer> trackIds) {
        ArrayList<String> downloadablePrograms = getDownloadablePrograms();
        for (String program : downloadablePrograms) {
            String[] stgArr = program.split(":");
            if (programId.equals(stgArr[0])) {
                // Removing during the for-each doesn't throw ConcurrentModificationException only
                // because the loop breaks immediately afterwards.
                downloadablePrograms.remove(program);
                break;
            }
        }
        if (trackIds != null) {
            String trackIdsStg = "";
            for (Integer trackId : trackIds) {
                if (trackIdsStg.length() > 0) trackIdsStg+=";";
                trackIdsStg+=trackId.toString();
            }
            downloadablePrograms.add(0, programId + ":" + trackIdsStg);
        }
        setDownloadablePrograms(downloadablePrograms);
    }

    public enum DownloadPauseMode
    {
        NotPaused,
        PausedByUser,
        PausedDueToSlowNetwork,
        PausedDueToFreeSpace,
        PausedDueToNetworkDisconnected
    }

    public DownloadPauseMode getDownloadPauseMode() {
        DownloadPauseMode defaultVal = DownloadPauseMode.NotPaused;
        // Stored by ordinal, like the other enum settings; a stored number beyond the five
        // constants throws ArrayIndexOutOfBoundsException.
        DownloadPauseMode ret = DownloadPauseMode.values()[mUserPreferences.getInt("DownloadPauseMode", defaultVal.ordinal())];
        return ret;
    }
    public void setDownloadPauseMode(DownloadPauseMode value) {
        mPrefsEditor.putInt("DownloadPauseMode", value.ordinal());
        commitOrApply();
    }

    public String getAllowableDownloadNetworkClass() { return mUserPreferences.getString("AllowableDownloadNetworkClass", "ALL"); } // default is 'ALL'
    public void setAllowableDownloadNetworkClass(String stg) { mPrefsEditor.putString("AllowableDownloadNetworkClass", stg); commitOrApply(); }
    /**
     * Writes stg only when the key has never been stored, so seeding a default doesn't overwrite a
     * user's choice. Until it is seeded, the getter falls back to "ALL".
     */
    public void setAllowableDownloadNetworkClassDefaultValue(String stg) {
        if (!mUserPreferences.contains("AllowableDownloadNetworkClass")) {
            setAllowableDownloadNetworkClass(stg);
        }
    }

    public String getAllowableBackgroundDataNetworkClass() { return mUserPreferences.getString("AllowableBackgroundDataNetworkClass", "ALL"); } // default is 'ALL'
    public void setAllowableBackgroundDataNetworkClass(String stg) { mPrefsEditor.putString("AllowableBackgroundDataNetworkClass", stg); commitOrApply(); }
    /**
     * Applies the same seed-once rule as the download network class.
     */
    public void setAllowableBackgroundDataNetworkClassDefaultValue(String stg) {
        if (!mUserPreferences.contains("AllowableBackgroundDataNetworkClass")) {
            setAllowableBackgroundDataNetworkClass(stg);
        }
    }

    /**
     * Returns false whenever there is no network connection. Otherwise the stored class decides:
     * NONE gives false, ALL gives true, WIFI_ONLY needs the FAST speed class, WIFI_3GPLUS accepts
     * FAST or MODERATE, and any other stored text gives false. The setting is read through
     * getInstance rather than through this object.
     */
    public boolean canRequestBackgroundData(Context ctx)
    {
        UserPreferencesV2 userPreferences = UserPreferencesV2.getInstance();
        boolean networkConnected = NetworkConnectivity.networkIsConnected(ctx);
        if (!networkConnected) return false;

        String allowableNetworkClass = userPreferences.getAllowableBackgroundDataNetworkClass();
        NetworkConnectivity.NetworkSpeedClass currentNetworkSpeed = NetworkConnectivity.getNetworkSpeedClass(ctx);

        if (allowableNetworkClass.equals("NONE")) {
            return false;
        } else if (allowableNetworkClass.equals("ALL")) {
            return true;
        } else if (allowableNetworkClass.equals("WIFI_ONLY")) {
            return (currentNetworkSpeed == NetworkConnectivity.NetworkSpeedClass.NETWORK_SPEED_CLASS_FAST);
        } else if (allowableNetworkClass.equals("WIFI_3GPLUS")) {
            return ((currentNetworkSpeed == NetworkConnectivity.NetworkSpeedClass.NETWORK_SPEED_CLASS_FAST) ||
                    (currentNetworkSpeed == NetworkConnectivity.NetworkSpeedClass.NETWORK_SPEED_CLASS_MODERATE));
        } else {
            return false;
        }
    }

    public boolean getShowGRNLanguageAndProgramIds() { return mUserPreferences.getBoolean("ShowGRNLanguageAndProgramIds", false); }
    public void setShowGRNLanguageAndProgramIds(boolean b) { mPrefsEditor.putBoolean("ShowGRNLanguageAndProgramIds", b); commitOrApply(); }

    public int getAudioFilesLocation() { return mUserPreferences.getInt("AudioFilesLocation", 0); }
    public void setAudioFilesLocation(int n) { mPrefsEditor.putInt("AudioFilesLocation", n); commitOrApply(); }

    public int getAudioFilesFolderPrefixType() { return mUserPreferences.getInt("AudioFilesFolderPrefixType", 0); }
    public void setAudioFilesFolderPrefixType(int n) { mPrefsEditor.putInt("AudioFilesFolderPrefixType", n); commitOrApply(); }

    /**
     * Defaults to -1, which no int written by the setter needs to use, so -1 can mean that nothing
     * has been stored.
     */
    public int getUpgradeFromVersion() { return mUserPreferences.getInt("UpgradeFromVersion", -1); }
    public void setUpgradeFromVersion(int n) { mPrefsEditor.putInt("UpgradeFromVersion", n); commitOrApply(); }

    /**
     * Analytics default to enabled when nothing has been stored.
     */
    public boolean getEnableAnalytics() { return mUserPreferences.getBoolean("EnableAnalytics", true); }
    public void setEnableAnalytics(boolean b) { mPrefsEditor.putBoolean("EnableAnalytics", b); commitOrApply(); }
    /**
     * Seeds the value only when the key is absent, so an explicit opt-out survives later calls.
     */
    public void setEnableAnalyticsDefaultValue(boolean b) {
        if (!mUserPreferences.contains("EnableAnalytics")) {
            setEnableAnalytics(b);
        }
    }

    public int getNumLaunchesSinceInstallOrUpgrade() { return mUserPreferences.getInt("NumLaunchesSinceInstallOrUpgrade", 0); }
    public void setNumLaunchesSinceInstallOrUpgrade(int n) { mPrefsEditor.putInt("NumLaunchesSinceInstallOrUpgrade", n); commitOrApply(); }

    /**
     * Null means no explicit choice; getUserRequestedLocale then falls back to the system locale.
     */
    public String getUserRequestedLocaleLanguage() {
        return mUserPreferences.getString("UserRequestedLocaleLanguage", null);
    }

    /**
     * With no stored code, returns the locale of the system resources' configuration rather than
     * that of any activity.
     */
    public Locale getUserRequestedLocale() {
        String userRequestedLanguageId = getUserRequestedLocaleLanguage();
        if (userRequestedLanguageId == null) {
            Configuration config = Resources.getSystem().getConfiguration();
            Locale systemLocale = Utility.getSystemLocale(config);
            return systemLocale;
        }
        // Appending "___XX" guarantees enough '_' fields, so indexes 1 and 2 always exist. For
        // example, "pt_BR" gives language pt, country BR and an empty variant, and "en" gives en
        // with an empty country and variant.
        String language = (userRequestedLanguageId + "___XX").split("_")[0];
        String country = (userRequestedLanguageId + "___XX").split("_")[1];
        String variant = (userRequestedLanguageId + "___XX").split("_")[2];
        // For Chinese only the variant decides the country: "zh__Hant" gives variant Hant and so
        // country HK, while "zh" or "zh_TW" both become CN.
        if (language.equalsIgnoreCase("zh")) {
            // for Chinese, determine between simplified and traditional
            if (variant.equalsIgnoreCase("hant")) {
                country = "HK";  // traditional (= Hong Kong)
            } else {
                country = "CN";  // simplified (mainland China)
            }
            variant = "";  // we'll keep this empty
        }
        Locale ret = new Locale(language, country, variant);
        return ret;
    }

    public void setUserRequestedLocaleLanguage(String localeCode) {
        mPrefsEditor.putString("UserRequestedLocaleLanguage", localeCode);
        commitOrApply();
    }

    /**
     * Acts only when the requested language or country differs from either the configuration's
     * locale or the JVM default, so repeated calls with no change do nothing.
     */
    @SuppressLint("NewApi")
    public void setConfigToUserRequestedLocaleLanguage(Activity activity) {
        // set the locale language to match what is selected
        Locale userRequestedLocale = getUserRequestedLocale();
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();

        Locale currSystemLocale = Utility.getSystemLocale(config);

        if (   !userRequestedLocale.getLanguage().equals(currSystemLocale.getLanguage())
                || !userRequestedLocale.getLanguage().equals(Locale.getDefault().getLanguage())
                || !userRequestedLocale.getCountry().equals(currSystemLocale.getCountry())
                || !userRequestedLocale.getCountry().equals(Locale.getDefault().getCountry())
                ) {
            Log.d(LOG_TAG, "Locale set to language=" + userRequestedLocale.getLanguage() +
                    ", country=" + userRequestedLocale.getCountry());
            // The JVM default is set first, so code using Locale.getDefault matches the
            // configuration updated below.
            Locale.setDefault((Locale)userRequestedLocale.clone());

            Utility.setSystemLocale(config, userRequestedLocale);

            // note: Configuration.setLayoutDirection only available for Android version 17 or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLayoutDirection(userRequestedLocale);
            }

            // Pushes the modified configuration into this activity's resources, so later resource
            // lookups use the new locale. The layout direction is also set on the decor view, so
            // the window that already exists follows the new locale's direction.
            resources.updateConfiguration(config, resources.getDisplayMetrics());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                activity.getWindow().getDecorView().setLayoutDirection(
                        TextUtils.getLayoutDirectionFromLocale(userRequestedLocale));
            }
        }
    }

    public boolean getAudioFilesVisibleToOtherApps() { return mUserPreferences.getBoolean("AudioFilesVisibleToOtherApps", true); }
    public void setAudioFilesVisibleToOtherApps(boolean b) { mPrefsEditor.putBoolean("AudioFilesVisibleToOtherApps", b); commitOrApply(); }

    public ArrayList<String> getBlackListedJfMediaComponentIds() {
        // default blacklist of media component ids, used until one has been stored
        String blackListedMediaComponentIdsStgDefault = "2_0-Breathe,2_0-Doll-Face,2_0-Dying-Roads,2_0-Flow,2_0-Invisible,2_0-Jangled,2_0-La-Liberte,2_0-La_Busqueda_The_Search,2_0-Marea,2_0-PaperHats,2_0-Vinyl";

        // The built-in default is used only while the key is absent. Once an empty list has been
        // stored, it reads back as empty and not as the default.
        String stg = mUserPreferences.getString("blackListedJfMediaComponentIds", blackListedMediaComponentIdsStgDefault);
        return (stg.length() == 0) ?
                new ArrayList<String>() :
                new ArrayList<String>(Arrays.asList(stg.split(",")));
    }

    public void setBlackListedJfMediaComponentIds(ArrayList<String> mediaComponentIds) {
        String stg = mediaComponentIds.toString();
        mPrefsEditor.putString("blackListedJfMediaComponentIds",
                stg.replace("[", "").replace("]", "").replace(" ", ""));
        commitOrApply();
    }

    /**
     * Returns an empty string, not null, when nothing has been stored.
     */
    public String getLastSeenUiLanguageTag() {
        return mUserPreferences.getString("lastSeenUiLanguageTag", "");
    }

    public void setLastSeenUiLanguageTag(String lastSeenUiLanguageTag) {
        mPrefsEditor.putString("lastSeenUiLanguageTag", lastSeenUiLanguageTag);
        commitOrApply();
    }

    /**
     * Return a list of image file names that should not be used.  This specifically holds
     * file names and not file ids.
     */
    public ArrayList<String> getBlackListedImages() {
        String stg = getBlackListedImagesAsString();
        return (stg.length() == 0) ?
                new ArrayList<String>() :
                new ArrayList<String>(Arrays.asList(stg.split(",")));
    }

    public String getBlackListedImagesAsString() {
        return mUserPreferences.getString("blackListedImages", "");
    }

    /**
     * Uses the same join as the other comma lists, so file names must contain no comma, space or
     * bracket to read back unchanged.
     */
    public void setBlackListedImages(ArrayList<String> imageFileNames) {
        String stg = imageFileNames.toString();
        mPrefsEditor.putString("blackListedImages",
                stg.replace("[", "").replace("]", "").replace(" ", ""));
        commitOrApply();
    }

    /**
     * One pending rename of a track file. Its fields are stored joined by ':' and records end in
     * ';', so none of the four values may contain either character.
     */
    public class TrackFileRenameOp
    {
        private String mProgramId;
        private int mTrackId;
        private String mNameFrom;
        private String mNameTo;

        public TrackFileRenameOp(String programId, int trackId, String nameFrom, String nameTo) {
            mProgramId = programId;
            mTrackId = trackId;
            mNameFrom = nameFrom;
            mNameTo = nameTo;
        }

        public String getProgramId() { return mProgramId; }
        public int getTrackId() { return mTrackId; }
        public String getNameFrom() { return mNameFrom; }
        public String getNameTo() { return mNameTo; }

        /**
         * Gives the same field order as the stored record. setTrackFileRenameOps builds its own
         * text and does not call this method.
         */
        public String toString() {
            return getProgramId() + ":" + getTrackId() + ":" + getNameFrom() + ":" + getNameTo();
        }
    }

    /**
     * Appends at the end, so operations keep the order in which they were added; duplicates are
     * kept.
     */
    public void addToTrackFileRenameOps(String programId, int trackId, String nameFrom, String nameTo) {
        ArrayList<TrackFileRenameOp> trackFileRenameOps = getTrackFileRenameOps();
        trackFileRenameOps.add(new TrackFileRenameOp(programId, trackId, nameFrom, nameTo));
        setTrackFileRenameOps(trackFileRenameOps);
    }

    public ArrayList<TrackFileRenameOp> getTrackFileRenameOps() {
        ArrayList<TrackFileRenameOp> ret = new ArrayList<>();
        String trackFileRenameOpsAsString = getTrackFileRenameOpsAsString();
        if (trackFileRenameOpsAsString.length() > 0) {
            // Each record ends with ';' and split drops the trailing empty string, so
            // "P1:2:a:b;P1:3:c:d;" gives two operations. Records without exactly four fields are
            // skipped, and a non-numeric track id throws NumberFormatException.
            String[] trackFileRenameOpsArray = trackFileRenameOpsAsString.split(";");
            for (String trackFileRenameOpAsString : trackFileRenameOpsArray) {
                String[] trackFileRenameOpsElems = trackFileRenameOpAsString.split(":");
                if (trackFileRenameOpsElems.length == 4) {
                    String programId = trackFileRenameOpsElems[0];
                    int trackId = Integer.parseInt(trackFileRenameOpsElems[1]);
                    String nameFrom = trackFileRenameOpsElems[2];
                    String nameTo = trackFileRenameOpsElems[3];
                    ret.add(new TrackFileRenameOp(programId, trackId, nameFrom, nameTo));
                }
            }
        }
        return ret;
    }

    private String getTrackFileRenameOpsAsString() {
        return mUserPreferences.getString("trackFileRenameOps", "");
    }

    private void setTrackFileRenameOps(ArrayList<TrackFileRenameOp> recentPrograms) {
        // Each record gets a trailing ';', e.g. "P1:2:a:b;"; the parser above copes with that
        // final separator.
        StringBuilder sb = new StringBuilder();
        for (TrackFileRenameOp item : recentPrograms) {
            sb.append(item.getProgramId() + ":" + item.getTrackId() + ":" + item.getNameFrom() + ":" + item.getNameTo() + ";");
        }

        String stg = sb.toString();
        mPrefsEditor.putString("trackFileRenameOps", stg);
        commitOrApply();
    }

    /**
     * Removes the key entirely, so getTrackFileRenameOps then returns an empty list.
     */
    public void removeAllTrackFileRenameOps() {
        mPrefsEditor.remove("trackFileRenameOps");
        commitOrApply();
    }

    public boolean getEnableExperimentalFeatures() { return mUserPreferences.getBoolean("EnableExperimentalFeatures", false); }
    public void setEnableExperimentalFeatures(boolean b) { mPrefsEditor.putBoolean("EnableExperimentalFeatures", b); commitOrApply(); }

    /**
     * Returns null when nothing is stored or the text can't be parsed. The pattern uses the
     * default locale and time zone, as the setter's formatter does, so a value reads back as it
     * was written only while those defaults stay the same.
     */
    public Date getDateOfFirstReviewRequest() {
        final String preferenceName = "DateOfFirstReviewRequest";
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date ret = null;

        String stg = mUserPreferences.getString(preferenceName, null);
        if (stg == null) return ret;

        try {
            ret = format.parse(stg);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "getDateOfFirstReviewRequest: error parsing date: " + stg);
        }

        return ret;
    }

    public void setDateOfFirstReviewRequest(Date dateOfFirstReviewRequest) {
        final String preferenceName = "DateOfFirstReviewRequest";
        // Null removes the value. Either way the change is applied through commitOrApply.
        if (dateOfFirstReviewRequest == null) {
            mPrefsEditor.remove(preferenceName);
        } else {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String stg = format.format(dateOfFirstReviewRequest);
            mPrefsEditor.putString(preferenceName, stg);
        }
        commitOrApply();
    }

    public boolean getCanShowShareAppInvitation() { return mUserPreferences.getBoolean("CanShowShareAppInvitation", true); }
    public void setCanShowShareAppInvitation(boolean b) { mPrefsEditor.putBoolean("CanShowShareAppInvitation", b); commitOrApply(); }

    /**
     * Returns 0 when nothing has been stored.
     */
    public int getLaunchNumberWhenShareAppInvitationWasLastShown() {
        return mUserPreferences.getInt("LaunchNumberWhenShareAppInvitationWasLastShown", 0);
    }

    public void setLaunchNumberWhenShareAppInvitationWasLastShown(int launchNumber) {
        mPrefsEditor.putInt("LaunchNumberWhenShareAppInvitationWasLastShown", launchNumber);
        commitOrApply();
    }

}
