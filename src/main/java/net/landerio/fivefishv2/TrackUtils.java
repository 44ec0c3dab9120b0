/*
 * Static helpers that read a program's tracks from the local SQLite database and turn them into
 * track objects, per-track picture timelines and download or playback lists.
 * getTrackListForProgram is the core reader: it builds one TrackDataType per Tracks row, with a
 * localized title, a language name and a computed download URL. The downloadable and playable list
 * builders both call it and wrap each track through Downloadable.DownloadableFactory. Every
 * database method takes the helper's lock, opens a readable database, and closes the cursor and
 * the database before releasing the lock.
 */
package net.landerio.fivefishv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.LocalizationUtils;
import net.landerio.fivefish.global.Utility;

public final class TrackUtils {
    private final static String LOG_TAG = TrackUtils.class.getSimpleName();

    /**
     * Returns true as soon as one track is not yet downloaded, so a partly downloaded program
     * still offers a download; an empty list returns false.
     */
    public static boolean canDownloadProgram(ArrayList<TrackDataType> tracks) {
        for (TrackDataType tr : tracks) {
            if (!tr.isTrackDownloaded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads every track of the given program ordered by track_id. With loadScripture false, the
     * bible reference and script text columns are fixed empty strings, which skips the two
     * ScriptVersion subqueries. Both queries return the same 19 columns in the same order, so the
     * single reading loop below serves either case. The context supplies the fallback title string
     * and is passed to language-name localization.
     */
    public static ArrayList<TrackDataType> getTrackListForProgram(Context context, String grnProgramId,
                                                                  boolean loadScripture) {
        ArrayList<TrackDataType> nTrackDataTypes = new ArrayList<>();
        // The interface locale code ranks the translated titles, selects the script language row,
        // and is passed to language-name localization.
        String currentLocaleCode = SystemInfoHelper.getLocaleAsInterfaceLanguage();

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        // The lock is held for the whole read, including the language-name lookups that reuse db
        // inside the loop, and both handles are closed before it is released.
        synchronized (dbHelper.getDbLockFromMainThread()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query;
            Cursor cursor;

            // Bind values follow the order of the ? placeholders: the scripture query has three
            // locale placeholders (title ranking, bible reference, script text) before the program
            // id, while the plain query has only the title one.
            String [] paramNoScripture = {currentLocaleCode,grnProgramId};
            String [] paramWithScripture = {currentLocaleCode,currentLocaleCode,currentLocaleCode,grnProgramId};
            if(loadScripture) {
                // Using user's current locale code to prioritise data retrieval in case more than one
                // localized language group of the title exists.
                query = "SELECT T.track_id, T.lang_id, (SELECT TT.track_title FROM TrackTitle TT "+
                        "WHERE TT.grn_program_id=T.grn_program_id AND TT.track_id=T.track_id ORDER BY (TT.language_tag=?) "+
                        "DESC LIMIT 1) AS track_title, "+
                        // Specifying that translated script and bible translation are from the same script version.
                        "(SELECT SV.bible_ref FROM ScriptVersion SV " +
                        "    INNER JOIN TrackScriptLanguage TS ON TS.grn_program_id=T.grn_program_id AND TS.track_id=T.track_id AND TS.ui_language_tag=? " +
                        "    WHERE SV.script_id=T.script_id AND SV.picture_number=T.script_picture_number AND SV.language_tag=TS.script_language_tag) AS track_bible, " +
                        "T.track_file_name_on_server, T.track_file_name, T.track_duration, T.track_size, T.track_size_low_quality, T.track_size_high_quality, " +
                        "T.track_picture, T.track_downloaded, " +
                        "(SELECT SV.script_text FROM ScriptVersion SV " +
                        "    INNER JOIN TrackScriptLanguage TS ON TS.grn_program_id=T.grn_program_id AND TS.track_id=T.track_id AND TS.ui_language_tag=? " +
                        "    WHERE SV.script_id=T.script_id AND SV.picture_number=T.script_picture_number AND SV.language_tag=TS.script_language_tag) AS track_script, " +
                        "L.default_language_name, L.name_in, " +
                        "P.prefix, P.suffix, P.path, P.grn_program_id < 100000 " +
                        "FROM Tracks T INNER JOIN Programs P ON P.grn_program_id=T.grn_program_id " +
                        "LEFT OUTER JOIN Languages L ON L.grn_language_id=T.lang_id " +
                        "WHERE T.grn_program_id=? " +
                        "ORDER BY T.track_id";
                cursor = db.rawQuery(query, paramWithScripture);
            } else {
                // Using user's current locale code to prioritise data retrieval in case more than one
                // localized language group of the title exists.
                query = "SELECT T.track_id, T.lang_id, (SELECT TT.track_title FROM TrackTitle TT "+
                        "WHERE TT.grn_program_id=T.grn_program_id AND TT.track_id=T.track_id ORDER BY (TT.language_tag=?) DESC LIMIT 1) "+
                        "AS track_title, '' AS track_bible, T.track_file_name_on_server, T.track_file_name, T.track_duration, T.track_size, T.track_size_low_quality, T.track_size_high_quality, " +
                        "T.track_picture, T.track_downloaded, '' AS track_script, " +
                        "L.default_language_name, L.name_in, " +
                        "P.prefix, P.suffix, P.path, P.grn_program_id < 100000 " +
                        "FROM Tracks T INNER JOIN Programs P ON P.grn_program_id=T.grn_program_id " +
                        "LEFT OUTER JOIN Languages L ON L.grn_language_id=T.lang_id " +
                        "WHERE T.grn_program_id=? " +
                        "ORDER BY T.track_id";
                cursor = db.rawQuery(query, paramNoScripture);
            }
            // Column indexes below follow the SELECT list: 0 track_id, 1 lang_id, 2 title, 3
            // bible, 4 server file name, 5 local file name, 6 to 9 duration and sizes, 10 picture,
            // 11 downloaded flag, 12 script, 13 and 14 language names, 15 to 17 program prefix,
            // suffix and path, 18 the program-id comparison.
            if (cursor.moveToFirst()) {
                do {
                    int trackId = cursor.getInt(0);
                    String grnLangId = cursor.getString(1);
                    String title = cursor.getString(2);
                    String bibleScripture;
                    // An untitled track gets a numbered title from the format resource using its
                    // 1-based position in the result; e.g. if the third row has no title, the list
                    // holds 2 tracks before it is added, so the title is formatted with 3.
                    if (title == null || title.isEmpty()) {
                        String defTitle = context.getString(R.string.content_no_title_track_title_format);
                        title = String.format(Locale.getDefault(), defTitle, nTrackDataTypes.size() + 1);
                    }
                    // The bible subquery yields NULL when no ScriptVersion row matches the track's
                    // script language, and that case becomes an empty string.
                    if (cursor.isNull(3)) {
                        bibleScripture = "";
                    } else {
                        bibleScripture = cursor.getString(3);
                    }
                    String fileNameOnServer = cursor.getString(4);
                    // The two file names back each other up: an empty server name takes the local
                    // name, and an empty local name takes the server name as already updated here.
                    if (fileNameOnServer.length() == 0) {
                        fileNameOnServer = cursor.getString(5);
                    }
                    String fileName = cursor.getString(5);
                    if (fileName.length() == 0) {
                        fileName = fileNameOnServer;
                    }
                    int duration = cursor.getInt(6);
                    int size = cursor.getInt(7);
                    int sizeLowQuality = cursor.getInt(8);
                    int sizeHighQuality = cursor.getInt(9);
                    String imagePath = cursor.getString(10);
                    // Any nonzero track_downloaded value counts as downloaded.
                    boolean isDownloaded = (cursor.getInt(11) != 0);
                    String text = cursor.getString(12);
                    String languageName = "";
                    // The language name stays empty when the track has no Languages row (the left
                    // join gives NULL) or the default name is empty; otherwise it is localized for
                    // the interface locale, using name_in when present and alternate names loaded
                    // from the same open database.
                    if (!cursor.isNull(13)) {
                        languageName = cursor.getString(13);
                        if (languageName.length() > 0) {
                            languageName = LocalizationUtils.getLocalizedNameForLanguage(context, languageName,
                                    grnLangId, cursor.isNull(14) ? null : cursor.getString(14),
                                    currentLocaleCode,
                                    LocalizationUtils.AlternateLanguageName.loadNamesForLanguage(db,
                                            grnLangId, currentLocaleCode));
                        }
                    }
                    String programPrefix = cursor.isNull(15) ? null : cursor.getString(15);
                    String programSuffix = cursor.isNull(16) ? null : cursor.getString(16);
                    String programRelativePath = cursor.isNull(17) ? null : cursor.getString(17);
                    // Column 18 is the SQL comparison grn_program_id < 100000, read as 1 or 0; a
                    // download URL is built only when it is 1, otherwise downloadUrl stays null.
                    boolean fileOnServer = (cursor.getInt(18) == 1);
                    String downloadUrl = null;

                    //Compute downloadUrl (download option = LOW/HI)
                    String audioContentQuality = UserPreferences.getInstance().getAudioContentQuality();
                    // High quality is chosen when the preference is "HI" and a high-quality size
                    // exists, or whenever no low-quality size exists regardless of preference;
                    // e.g. preference "HI" with sizeHighQuality 0 and sizeLowQuality 500 picks
                    // low, while any preference with sizeLowQuality 0 picks high.
                    boolean downloadOptionsHigh = (audioContentQuality.equals("HI") && sizeHighQuality>0) ||
                            (!audioContentQuality.equals(("HI")) && sizeLowQuality<=0) ||
                            (sizeLowQuality<=0);
                    if (fileOnServer) {
                        String downloadFileNameAffix;
                        String downloadFileExtension;
                        if (downloadOptionsHigh) {
                            downloadFileNameAffix = UserPreferences.getInstance().getDownloadAffix("mp3");
                            downloadFileExtension = UserPreferences.getInstance().getFileExtension("mp3");
                        } else {
                            downloadFileNameAffix = UserPreferences.getInstance().getDownloadAffix("mp3-low");
                            downloadFileExtension = UserPreferences.getInstance().getFileExtension("mp3-low");
                        }
                        // The base location, file name affix and extension all come from the same
                        // "mp3" or "mp3-low" preference key, so the URL parts match the chosen
                        // quality.
                        String baseUrl = downloadOptionsHigh ? UserPreferences.getInstance().getDownloadLocation("mp3") : UserPreferences.getInstance().getDownloadLocation("mp3-low");
                        // The URL is base location, program path, program prefix, affix and server
                        // file name joined in that order, then passed through
                        // Utility.forceFileExtension with the extension set for that quality.
                        String fileBaseName = programRelativePath+programPrefix+downloadFileNameAffix+fileNameOnServer;
                        downloadUrl = Utility.forceFileExtension(baseUrl+fileBaseName, downloadFileExtension);
                    }

                    TrackDataType trackDataType = new TrackDataType(trackId, grnLangId, languageName, title,
                            bibleScripture, fileName, downloadUrl, duration, size, sizeLowQuality, sizeHighQuality,
                            imagePath, isDownloaded, text);
                    nTrackDataTypes.add(trackDataType);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return nTrackDataTypes;
    }

    /**
     * Builds, for each track of the program in track_id order, the ordered list of pictures shown
     * during it with the share of the track's duration each covers. The outer list index is the
     * track's position, not its track_id. An image whose name contains "intro" is afterwards
     * replaced by a run of cover pictures collected from the tracks.
     */
    public static ArrayList<ArrayList<TrackPictureDataType>> getTrackPictureListForProgram(String grnProgramId) {
        ArrayList<ArrayList<TrackPictureDataType>> ntrackPictureDataTypes = new ArrayList<>();
        // Despite its name, this collects track cover pictures that are not on the user's black
        // list; these later replace the intro picture.
        ArrayList<String> blacklistedImages = new ArrayList<>();

        // Where the intro image sits: its track index, its index within that track's list, and its
        // duration in track-duration units; a track index of -1 means no intro image was found.
        int intIntroPicTrackIndexStart = -1;
        int intIntroPictureIndex = -1;
        int intIntroPicDuration = 0;

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLockFromMainThread()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Probes whether the program has any rows in the per-program TrackImages table; if so
            // those are used, otherwise pictures come from the script-based TrackImage table keyed
            // by script id and picture number.
            String query = "SELECT 1 FROM TrackImages WHERE grn_program_id=? LIMIT 1";
            Cursor cursor = db.rawQuery(query, new String[]{grnProgramId});
            if(cursor.moveToFirst()) {
                // Both queries return track_id, cover picture, image name, duration share and
                // track duration, ordered by track and then sequence number, so a track's images
                // arrive consecutively and in display order; the left join yields one row with a
                // NULL image for a track without images.
                query = "SELECT T.track_id, T.track_picture, TI2.picture_file_name, "+
                        "TI2.percentage_points_of_track_duration, T.track_duration FROM Tracks T "+
                        "LEFT OUTER JOIN TrackImages TI2 ON T.grn_program_id=TI2.grn_program_id "+
                        "AND T.track_id=TI2.track_id WHERE T.grn_program_id=? ORDER BY T.track_id ASC,"+
                        "TI2.sequence_number ASC";
            } else {
                query = "SELECT T.track_id, T.track_picture, TI.picture_file_name, "+
                        "TI.percentage_of_track_duration, T.track_duration FROM Tracks T "+
                        "LEFT OUTER JOIN TrackImage TI ON T.script_id=TI.script_id "+
                        "AND T.script_picture_number=TI.picture_number WHERE "+
                        "T.grn_program_id=? ORDER BY T.track_id ASC, TI.sequence_number ASC";
            }
            cursor.close();
            cursor = db.rawQuery(query, new String[]{grnProgramId});
            // Starting currentTrackId at Integer.MAX_VALUE makes the first row open a new track
            // group, and currentTrackIndex then becomes 0.
            int currentTrackId = Integer.MAX_VALUE;
            int currentTrackIndex = -1;
            if (cursor.moveToFirst()) {
                do {
                    int trackId = cursor.getInt(0);
                    String trackPicture = cursor.getString(1);
                    String trackBibleImage = cursor.getString(2);
                    // The stored share is in tenths of a percent, so a stored 255 becomes 25.5.
                    float trackPicPercBibleTrackDuration = cursor.getInt(3)/10.0f;
                    int trackDuration = cursor.getInt(4);

                    // A track with no image row shows its cover picture for the whole track (100
                    // percent).
                    if (trackBibleImage == null) {
                        trackPicPercBibleTrackDuration = 100.0f;
                        trackBibleImage = trackPicture;
                    }

                    // Removing the .jpg file extension from the file name if present.
                    if(trackPicture.endsWith(".jpg")) {
                        trackPicture = trackPicture.substring(0, trackPicture.length()-4);
                    }

                    // Removing the .jpg file extension from the file name if present.
                    if(trackBibleImage.endsWith(".jpg")) {
                        trackBibleImage = trackBibleImage.substring(0, trackBibleImage.length()-4);
                    }


                    // Consecutive rows with the same track_id go into one inner list; a changed id
                    // opens the next one.
                    if(trackId!=currentTrackId) {
                        ntrackPictureDataTypes.add(new ArrayList<TrackPictureDataType>());
                        currentTrackId = trackId;
                        // Collecting the cover pictures of tracks after the intro track.
                        currentTrackIndex++;
                        // Before any intro is seen intIntroPicTrackIndexStart is -1, so every
                        // track's cover is collected; once an intro is found at index k, only
                        // covers of tracks after k are added. Covers on the preference black list
                        // are skipped, and this check runs before the row's own intro test.
                        if(currentTrackIndex>intIntroPicTrackIndexStart && pictureNotInBlackList(trackPicture))
                            blacklistedImages.add(trackPicture);
                    }
                    ntrackPictureDataTypes.get(currentTrackIndex).add(new TrackPictureDataType(trackBibleImage, trackPicPercBibleTrackDuration));
                    // Names are lowercased with Locale.US, and if several images match, the last
                    // one found wins. Its duration is floor(trackDuration × share / 100), e.g. 60
                    // × 25.5 / 100 = 15.3 becomes 15.
                    if(trackBibleImage.toLowerCase(Locale.US).contains("intro")) {
                        intIntroPictureIndex = ntrackPictureDataTypes.get(currentTrackIndex).size()-1;
                        intIntroPicTrackIndexStart = currentTrackIndex;
                        intIntroPicDuration = (int)Math.floor((trackDuration*trackPicPercBibleTrackDuration)/100.0);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        // Runs only when an intro image was found; the intro entry is then replaced in place by up
        // to numVideoImages collected covers that split its share evenly.
        if(intIntroPicTrackIndexStart>=0) {
            Log.d(LOG_TAG, "Intro track#="+intIntroPicTrackIndexStart+", picture#="+intIntroPictureIndex);
            Log.d(LOG_TAG, "Num track pictures="+ntrackPictureDataTypes.get(intIntroPicTrackIndexStart).size());
            int numVideoImages = Math.min(blacklistedImages.size(), intIntroPicDuration / 3); // One video image per three units of intro picture duration, limited to the number of collected track pictures.
            if (numVideoImages > 0) {
                // E.g. an intro share of 25.5 with intro duration 15 and eight collected covers
                // gives min(8, 5) = 5 images of 5.1 percent each; an intro duration below 3 gives
                // 0 and leaves the intro picture unchanged.
                float videoImageTrackPercDuration = ntrackPictureDataTypes.get(intIntroPicTrackIndexStart).get(intIntroPictureIndex).getPercentageOfTrackDuration() / numVideoImages;
                // Removing first and then inserting at intIntroPictureIndex + i keeps the
                // replacements at the intro's position, ahead of any pictures that followed it.
                ntrackPictureDataTypes.get(intIntroPicTrackIndexStart).remove(intIntroPictureIndex);
                for (int i = 0; i < numVideoImages; i++) {
                    TrackPictureDataType videoImage = new TrackPictureDataType(blacklistedImages.get(i), videoImageTrackPercDuration);
                    ntrackPictureDataTypes.get(intIntroPicTrackIndexStart).add(intIntroPictureIndex + i, videoImage);
                    Log.d(LOG_TAG, "i=" + i + ", Pc=" + videoImageTrackPercDuration + ", f=" + blacklistedImages.get(i));


                }
            }
        }
        return ntrackPictureDataTypes;
    }

    /**
     * Returns false if the picture matches, ignoring case, any entry of the black list kept in
     * UserPreferencesV2; an empty list lets every picture pass.
     */
    private static boolean pictureNotInBlackList(String picture) {
        ArrayList<String> blacklistedImages = UserPreferencesV2.getInstance().getBlackListedImages(); // Always get most recent set of black listed images.
        for(int i=0; i<blacklistedImages.size(); i++)
            if(picture.equalsIgnoreCase(blacklistedImages.get(i)))
                return false;
        return true;
    }

    /**
     * Builds the download list from the program's tracks, loaded without scripture. Tracks for
     * which the factory returns null are skipped; the result is null when the program has no
     * tracks or none yields a downloadable. Each entry is tagged with the program id, the track's
     * quality and the hotspot agency for logging.
     */
    public static DownloadableList getDownloadableListForProgram(Context context, ProgramDataType program) {
        ArrayList<TrackDataType> tracks = TrackUtils.getTrackListForProgram(context, program.getProgramId(), false);
        if(tracks.size()==0) return null;

        ArrayList<Downloadable> downloadables = new ArrayList<>();
        for (TrackDataType track : tracks) {
            Downloadable downloadable = Downloadable.DownloadableFactory.audioFileForTrack(program.getProgramId(), track);
            if (downloadable != null) {
                downloadable.setMediaIdForLogging(program.getProgramId());
                downloadable.setMediaQualityForLogging(track.getTrackQualityForLogging());
                downloadable.setAgency(UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                downloadables.add(downloadable);
            }
        }
        if(downloadables.size()==0) return null;
        return DownloadableList.DownloadableListFactory.fromDownloadables(downloadables);
    }

    /**
     * Builds a playable list in track order, passing loadScripture through to the track query. A
     * track is included only if the download factory produces an entry for it, and that entry's
     * source URL becomes the playable's URL; the result is null if nothing qualifies.
     */
    public static PlayableList getPlayableListForProgram(Context context, ProgramDataType program, boolean loadScripture) {
        ArrayList<TrackDataType> tracks = TrackUtils.getTrackListForProgram(context, program.getProgramId(),loadScripture);
        if(tracks.size()==0) return null;

        ArrayList<Playable> playables = new ArrayList<>();
        for (TrackDataType track : tracks) {
            Downloadable downloadable = Downloadable.DownloadableFactory.audioFileForTrack(program.getProgramId(), track);
            if (downloadable != null) {
                // Combines program and track, e.g. program "1234" with track 5 gives "1234 / 5".
                String uniqueTrackId = program.getProgramId()+" / "+track.getTrackId();
                Playable playable = Playable.PlayableFactory.fromURL(downloadable.getSourceUrl(),
                        null, track.getTrackAudioFilePath(program.getProgramId()),
                        track.getTrackTitle(),
                        program.getProgramId(), program.getProgramName(context),
                        program.getLanguageId(), program.getLanguageName(),
                        track.getTrackId(), track.getTrackPictureFilePath(),
                        uniqueTrackId,
                        program.getCopyrightKey(), null, null,
                        UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                playables.add(playable);
            }
        }
        if(playables.size()==0) return null;
        return PlayableList.PlayableListFactory.fromPlayables(playables);
    }

    /**
     * Linear search returning the position of the first track with that id, or -1 when none
     * matches, including for an empty list.
     */
    public static int getIndexOfTrackWithId(ArrayList<TrackDataType> tracks, int trackId) {
        int index = 0;
        for(TrackDataType track : tracks) {
            if(track.getTrackId()==trackId) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Returns each distinct language id among programs with at least one downloaded track, one id
     * per program: the subquery prefers the row marked primary through ORDER BY isPrimary DESC. A
     * program with no LanguagesPrograms row gives NULL, which is read back as a null entry.
     */
    public static ArrayList<String> getLanguagesForAllDownloadedTracks() {
        ArrayList<String> list = new ArrayList<>();
        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Prioritise retrieval of program's primary language.
            String query = "SELECT DISTINCT (SELECT LP.language_id FROM LanguagesPrograms LP "+
                    "WHERE LP.program_id=T.grn_program_id ORDER BY LP.isPrimary DESC LIMIT 1) "+
                    "FROM Tracks T INNER JOIN Programs P ON T.grn_program_id=P.grn_program_id "+
                    "WHERE T.track_downloaded=1";
            Cursor cursor = db.rawQuery(query, null);
            if(cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return list;
    }
}
