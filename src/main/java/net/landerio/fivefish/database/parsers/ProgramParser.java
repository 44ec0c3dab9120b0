/*
 * Reconciles the local SQLite records for one program with a JSON feed response, doing all of its
 * work inside the constructor. Error responses are rejected first, and a discontinued-code
 * response marks the program. Otherwise the constructor measures which feed tracks already exist
 * as files on the phone and loads the supported format ids. Then, under the helper's database lock
 * and in one transaction, it chooses by the feed's state and contents whether to mark the program
 * discontinued, record its state, or rewrite its tracks, pictures, titles, script texts and
 * formats. The compiled statements are fields shared by the helper methods and are used only while
 * the constructor's database is open. Observers passed in receive one String[] of picture file
 * names whenever tracks are written.
 */
package net.landerio.fivefish.database.parsers;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance exists only to run the import in its constructor and to notify observers; nothing
 * can be called on it afterwards, because its statement fields belong to a database that the
 * constructor closes.
 */
public class ProgramParser extends Observable
{
	
	private static final String LOG_TAG = "ProgramParser";

	/**
	 * Each statement is compiled against the constructor's writable database and bound and
	 * executed once per track or program, so values left bound from a previous track are
	 * overwritten before each execute.
	 */
	private SQLiteStatement insertScriptVersion;
	private SQLiteStatement insertTracks;
	private SQLiteStatement deleteTrackImages;
	private SQLiteStatement deleteTracks;
	private SQLiteStatement deleteTrackScriptLanguage;
	private SQLiteStatement deleteTrackTitle;
	private SQLiteStatement insertTrackImages;
	private SQLiteStatement insertTrackTitle;
	private SQLiteStatement insertTrackScriptLanguage;
	private SQLiteStatement updateTrackFile;
	private SQLiteStatement updateTrackPicture;
	private SQLiteStatement updateTracks;
	private SQLiteStatement deleteProgramState;
	private SQLiteStatement insertProgramState;
	private SQLiteStatement deleteProgramFormats;
	private SQLiteStatement insertProgramFormats;
	
	/**
	 * LIKE pattern prefix for updateTrackPicture, so only stored pictures starting with this text
	 * are replaced by the feed's picture.
	 */
	private String importPrefix;
	
	/**
	 * Counts feed tracks whose file length came back non-negative; it is only reported in the log.
	 */
	private int mNumTracksVerified;
	/**
	 * One entry per feed track, in feed order, so index i in insertAllTracks refers to the same
	 * track as index i of the feed's "tracks" array.
	 */
	private ArrayList<Integer> mTrackFileLengths;
	
	public ProgramParser(JSONObject JSONtracksOfProgram, String importPrefix, Observer updateNotices) throws JSONException, SQLException
	{
		// On an error response the constructor returns before any field is set or any observer is
		// added, so the object has no effect beyond what testForValidResponse did.
		if(!testForValidResponse(JSONtracksOfProgram))
			return;
		long t = System.currentTimeMillis();
		mNumTracksVerified = 0;
		
		this.importPrefix = importPrefix;
		if(updateNotices != null)
			addObserver(updateNotices);

		// The id is stored without leading zeroes, so "00089" becomes the key used in every table
		// below.
		String programId = JSONtracksOfProgram.getString("grnId");	// 00089
		programId = FileLayoutCreator.stripLeadingZeroes(programId);

		// A missing "state" defaults to 9, which leads to the full track rewrite as long as the
		// server offers tracks or videos.
		int programState = 9;
		if(JSONtracksOfProgram.has("state"))
			programState = JSONtracksOfProgram.getInt("state");
		
		// This runs before the lock below is taken, because
		// getMapOfNameAndIdsOfTracksWithTracksRecordsForProgram opens and closes its own
		// connection.
		mTrackFileLengths = getTrackFileLengths(JSONtracksOfProgram, programId);
		// The lock-wait figure logged at the end is measured from here, so it also includes the
		// format query that follows.
		long a = System.currentTimeMillis();
		HashMap<String, Integer> allWantedFormats = getMapFromFormatCodesToIds();
		
		FiveFishDatabaseHelper mFiveFishDatabaseHelper = new FiveFishDatabaseHelper();
		long b;
		// getTrackFileLengths and getMapFromFormatCodesToIds have already taken and released this
		// same lock, so only statement work happens while it is held.
		synchronized (mFiveFishDatabaseHelper.getDbLock())
		{
		SQLiteDatabase database = mFiveFishDatabaseHelper.getWritableDatabase();
		b = System.currentTimeMillis();

		insertScriptVersion = database.compileStatement("INSERT OR REPLACE INTO ScriptVersion(script_id, picture_number, language_tag, bible_ref, script_text) VALUES(?, ?, ?, ?, ?);");
		insertTracks = database.compileStatement("INSERT INTO Tracks(track_id, lang_id, grn_program_id, track_file_name, track_file_name_on_server, track_duration, track_size, track_size_low_quality, track_size_high_quality, track_picture, track_downloaded, script_id, script_picture_number) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		deleteTrackImages = database.compileStatement("DELETE FROM TrackImages WHERE grn_program_id=? AND track_id=?;");
		deleteTracks = database.compileStatement("DELETE FROM Tracks     WHERE grn_program_id=? AND track_id=?;");
		deleteTrackScriptLanguage = database.compileStatement("DELETE FROM TrackScriptLanguage WHERE grn_program_id=? AND track_id=?;");
		deleteTrackTitle = database.compileStatement("DELETE FROM TrackTitle WHERE grn_program_id=? AND track_id=?;");
		insertTrackImages = database.compileStatement("INSERT INTO TrackImages(grn_program_id, track_id, sequence_number, picture_file_name, percentage_points_of_track_duration) VALUES(?, ?, ?, ?, ?);");
		insertTrackTitle = database.compileStatement("INSERT OR REPLACE INTO TrackTitle(grn_program_id, track_id, language_tag, track_title) VALUES(?, ?, ?, ?);");
		insertTrackScriptLanguage = database.compileStatement("INSERT OR REPLACE INTO TrackScriptLanguage(grn_program_id, track_id, ui_language_tag, script_language_tag) VALUES(?, ?, ?, ?);");
		updateTrackFile = database.compileStatement("UPDATE Tracks SET track_file_name=? WHERE grn_program_id=? AND track_id=?;");
		updateTrackPicture = database.compileStatement("UPDATE Tracks SET track_picture=? WHERE grn_program_id=? AND track_id=? AND track_picture LIKE ?;");
		updateTracks = database.compileStatement("UPDATE Tracks SET lang_id=?, track_file_name_on_server=?, track_duration=?, track_size=?, track_size_low_quality=?, track_size_high_quality=?, track_downloaded=?, script_id=?, script_picture_number=? WHERE grn_program_id=? AND track_id=?;");
		deleteProgramState = database.compileStatement("DELETE FROM ProgramStates WHERE grn_program_id=?");
		insertProgramState = database.compileStatement("INSERT OR REPLACE INTO ProgramStates(grn_program_id, state_id) VALUES(?, ?);");
		deleteProgramFormats = database.compileStatement("DELETE FROM ProgramFormats WHERE grn_program_id=?");
		insertProgramFormats = database.compileStatement("INSERT OR REPLACE INTO ProgramFormats(grn_program_id, format_id, duration, size) VALUES(?, ?, ?, ?)");

		// Everything from here to setTransactionSuccessful, including markProgramForDeletion and
		// all helper writes, commits or rolls back as one unit.
		database.beginTransaction();
		try{
			// "fetchTime" is read with getString, so a feed without it throws JSONException, the
			// transaction rolls back, and the exception leaves the constructor.
			String timeOfUpdate = JSONtracksOfProgram.getString("fetchTime");	
			JSONArray JSONDataTracks;
			if(JSONtracksOfProgram.has("tracks"))
				JSONDataTracks = JSONtracksOfProgram.getJSONArray("tracks");
			else
				JSONDataTracks = new JSONArray();
			String defaultLanguage = null;
			if(JSONtracksOfProgram.has("textLang"))
				defaultLanguage = JSONtracksOfProgram.getString("textLang");
			String metadataUpdatedDate = null;
			if(JSONtracksOfProgram.has("recyear"))
				metadataUpdatedDate = JSONtracksOfProgram.getString("recyear");
			String metadataUpdatedUsername = null;
			if(JSONtracksOfProgram.has("custinfo"))
				metadataUpdatedUsername = JSONtracksOfProgram.getString("custinfo");

			String prefix = null;
			if(JSONtracksOfProgram.has("setPath"))
				prefix = JSONtracksOfProgram.getString("setPath");
			
			String path = null;
			if(JSONtracksOfProgram.has("setFileBase"))
				path = JSONtracksOfProgram.getString("setFileBase");
			
			String suffix = null;
			if(JSONtracksOfProgram.has("setFileSuffix"))
				suffix = JSONtracksOfProgram.getString("setFileSuffix");
			
			JSONArray setFormats;
			if(JSONtracksOfProgram.has("setFormats"))
				setFormats = JSONtracksOfProgram.getJSONArray("setFormats");
			else
				setFormats = new JSONArray();

			// All three counts come from different sources: the feed's track array, file lengths
			// measured on the phone, and the video folder on disk.
			int numTracksOnServer = JSONDataTracks.length();
			int numTracksOnPhone = 0;
			// Only lengths above zero count as on the phone; -1 (no record or no usable length)
			// and 0 do not, so the lengths [-1, 0, 5120] give 1.
			for (Integer fileLength : mTrackFileLengths)
				if(fileLength > 0)
					numTracksOnPhone++;
			boolean programHasTracks = (numTracksOnServer > 0);
			// True when setFormats lists a supported format whose id is 4 or 5.
			boolean programHasVideos = hasSupportedVideoFormats(setFormats, allWantedFormats);
			boolean programIsDownloaded = (numTracksOnPhone > 0);
			boolean programHasVideo = hasDownloadedVideo(programId);

			// In state 11 the program is kept with its state row if any audio or video is local;
			// otherwise it is marked discontinued and its state row is removed.
			if(programState == 11)
			{
				if(programIsDownloaded || programHasVideo)
				{
					insertProgramState.bindString(1,programId);
					insertProgramState.bindLong(2, programState);
					insertProgramState.executeInsert();
				}
				else
				{
					markProgramForDeletion(database, programId);
					
					deleteProgramState.bindString(1,programId);
					deleteProgramState.executeUpdateDelete();
				}
			}
			else if(!programHasTracks && !programHasVideos)
			{
				// Nothing to offer on the server: keep the program only if something is on the phone
				if(!programIsDownloaded && !programHasVideo)
					markProgramForDeletion(database, programId);
				// The state row is written whether or not the program was just marked.
				insertProgramState.bindString(1,programId);
				insertProgramState.bindLong(2, programState);
				insertProgramState.executeInsert();
			}
			else if(programState == 9)
			{
				// These ids decide, per feed track, between update and insert, and any id not in
				// the feed is deleted afterwards.
				ArrayList<Integer> tracksRecordsInDB = getListOfIdsOfTracksWithTracksRecordsForProgram(database, programId);

				insertAllTracks(JSONtracksOfProgram, JSONDataTracks, programId, tracksRecordsInDB, defaultLanguage);
				insertAllFormats(JSONtracksOfProgram, setFormats, programId, allWantedFormats);

				// The three derived columns are computed after insertAllTracks and
				// insertAllFormats, so they reflect this feed. With three tracks all downloaded,
				// number_tracks is 3 and downloaded is 1; with one track at track_downloaded=0,
				// downloaded is 0; with no tracks, the count of zero makes downloaded 1.
				database.execSQL("UPDATE Programs SET prefix=?, suffix=?, path=?, recyear=?, custinfo=?, date_time_last_feed_update=?, " +
						"videos          = (EXISTS (SELECT 1 FROM ProgramFormats WHERE ProgramFormats.grn_program_id=Programs.grn_program_id AND ProgramFormats.format_id IN (4,5))), " +
						"number_tracks   =       (SELECT COUNT(*)            FROM Tracks WHERE Tracks.grn_program_id=Programs.grn_program_id), " +
						"downloaded      =(      (SELECT COUNT(*)            FROM Tracks WHERE Tracks.grn_program_id=Programs.grn_program_id AND Tracks.track_downloaded=0) = 0) " +
						"WHERE grn_program_id=?",
						new Object[] { 
						path, suffix, prefix, metadataUpdatedDate, metadataUpdatedUsername, timeOfUpdate,
						programId });					

				// After a normal update the program has no ProgramStates row.
				deleteProgramState.bindString(1,programId);
				deleteProgramState.executeUpdateDelete();
			}
			else
			{
				// Any state other than 9 or 11, with something on the server, is recorded the same
				// way as the no-content case.
				if(!programIsDownloaded && !programHasVideo)
					markProgramForDeletion(database, programId);
				insertProgramState.bindString(1,programId);
				insertProgramState.bindLong(2, programState);
				insertProgramState.executeInsert();
			}
			// Any exception thrown above skips this line, so endTransaction rolls the whole import
			// back and the exception propagates after the database is closed.
			database.setTransactionSuccessful();
		}finally{
			database.endTransaction();
			database.close();
		}
		}
		// Elapsed time is measured from before testForValidResponse's successful return, while the
		// lock-hold time runs from opening the writable database until after it is closed.
		long c = System.currentTimeMillis();
		Log.v(LOG_TAG, "Elapsed time=" + (int) (c - t)+" msec");
		Log.v(LOG_TAG, "Wait for lock time=" + (int) (b - a) + " msec");
		Log.v(LOG_TAG, "Lock hold time=" + (c - b) + " msec");
		Log.v(LOG_TAG, "Num Tracks Verified=" + mNumTracksVerified);
	}

	/**
	 * This returns true only when "error" is absent or null. Error code "257" with a grnId marks
	 * that program as discontinued, in its own connection and outside any transaction, using grnId
	 * with its leading zeroes stripped.
	 */
	private boolean testForValidResponse(JSONObject response) throws JSONException, SQLException {
        if (response.isNull("error")) {
            return true;
		}

		String errorMessage = response.getString("error");
		Log.d(LOG_TAG, "ERROR detected at server: " + errorMessage);
		// A response without "code" or with another code simply returns false and leaves the
		// database untouched.
		if(!response.isNull("code") && response.getString("code").equals("257"))
		{
			if(response.has("grnId"))
			{
				String mGrnId = response.getString("grnId");
				mGrnId = FileLayoutCreator.stripLeadingZeroes(mGrnId);
				FiveFishDatabaseHelper mFiveFishDatabaseHelper = new FiveFishDatabaseHelper();
				synchronized (mFiveFishDatabaseHelper.getDbLock())
				{
					SQLiteDatabase database = mFiveFishDatabaseHelper.getWritableDatabase();

					markProgramForDeletion(database, mGrnId);

					database.close();
				}
			}
		}
		return false;
	}

	/**
	 * Uses the caller's connection, so it joins any transaction that connection has open; inside
	 * the constructor it rolls back with everything else on failure.
	 */
	private void markProgramForDeletion(SQLiteDatabase database, String mGrnId)
	{
		Log.d(LOG_TAG, "Set number of tracks to -1 for discontinued program: " + mGrnId);
		// The program's records are kept; number_tracks=-1 marks it as discontinued
		database.execSQL("UPDATE Programs SET number_tracks=-1, downloaded=0, videos=0 WHERE grn_program_id=?", new String[]{mGrnId});
	}
	
	/**
	 * Uses the caller's open database, without taking the lock itself, and returns an empty list
	 * when the program has no Tracks rows.
	 */
	private ArrayList<Integer> getListOfIdsOfTracksWithTracksRecordsForProgram(SQLiteDatabase database, String programId)
	{
		Cursor trackIds = null;
		ArrayList<Integer> tracksRecordsInDB = new ArrayList<Integer>();

		trackIds = database.rawQuery("SELECT track_id "+
				"FROM Tracks      " +
				"WHERE grn_program_id=?", new String[] {programId});
		if(trackIds.moveToFirst()){
			do{
				tracksRecordsInDB.add(trackIds.getInt(0));
			}while(trackIds.moveToNext());
			trackIds.close();
		}else
			trackIds.close();
		trackIds = null;
		return tracksRecordsInDB;
	}
	
	/**
	 * Keys are the format code text stored in Formats and values its format_id; because SQLite's
	 * LIKE ignores ASCII case, codes containing "3GP" or "MP4" in any case are also kept.
	 */
	private HashMap<String, Integer> getMapFromFormatCodesToIds()
	{
		Cursor result = null;
		HashMap<String, Integer> allWantedFormats = new HashMap<String, Integer>();

		// Only pull formats from the server which we can handle
		FiveFishDatabaseHelper mFiveFishDatabaseHelper = new FiveFishDatabaseHelper();
		synchronized (mFiveFishDatabaseHelper.getDbLock())
		{
		SQLiteDatabase database = mFiveFishDatabaseHelper.getReadableDatabase();
		result = database.rawQuery("SELECT format, format_id " +
				"FROM Formats " +
				"WHERE format LIKE '%3gp%' " +
				"OR format LIKE '%mp4%'", null);
		if(result.moveToFirst())
		{
			do{
				// A repeated format code would keep the id of the last row read.
				allWantedFormats.put(result.getString(0), result.getInt(1));
			}while(result.moveToNext());
			result.close();
		}
		else
			result.close();
		result = null;
		database.close();
		}
		return allWantedFormats;
	}
	
	/**
	 * Opens and closes its own readable connection under the lock; the map's value is the stored
	 * file name, which getTrackFileLengths uses to find the file on the phone.
	 */
	private HashMap<Integer, String> getMapOfNameAndIdsOfTracksWithTracksRecordsForProgram(String programId)
	{
		Cursor trackIds = null;
		HashMap<Integer, String> tracksRecordsInDB = new HashMap<Integer, String>();

		FiveFishDatabaseHelper mFiveFishDatabaseHelper = new FiveFishDatabaseHelper();
		synchronized (mFiveFishDatabaseHelper.getDbLock())
		{
		SQLiteDatabase database = mFiveFishDatabaseHelper.getReadableDatabase();
		trackIds = database.rawQuery("SELECT track_id, track_file_name "+
				"FROM Tracks      " +
				"WHERE grn_program_id=?", new String[] {programId});
		if(trackIds.moveToFirst()){
			do{
				tracksRecordsInDB.put(trackIds.getInt(0), trackIds.getString(1));
			}while(trackIds.moveToNext());
			trackIds.close();
		}else
			trackIds.close();
		trackIds = null;
		database.close();
		}
		return tracksRecordsInDB;
	}

	/**
	 * The new extension is concatenated directly, so any dot it needs must be part of
	 * newExtension.
	 */
	public static String forceFileExtension(String fileName, String newExtension)
	{
		return stripExtensionFromFileName(fileName) + newExtension;
	}

	/**
	 * Only the text after the last dot is removed: "a.b.mp3" gives "a.b", and a name without a dot
	 * is returned unchanged.
	 */
	public static String stripExtensionFromFileName(String fileName)
	{
		int dotPos = fileName.lastIndexOf(".");
		if(dotPos < 0)
			return fileName;
		return fileName.substring(0, dotPos);
	}

	/**
	 * The id goes through fillWithZeros with width 5 before matching, so files are matched against
	 * that widened form, not the stripped id. A missing folder makes listFiles return null, and
	 * the result is false.
	 */
	private boolean hasDownloadedVideo(String programId)
	{
		programId = FileLayoutCreator.fillWithZeros(programId, 5);
		String programFolder = FileLayoutCreator.createVideoPath();
        File dir = new File(programFolder);
        File[] content = dir.listFiles();
        if(content != null) {
            for (File f : content) {
                if (f.isFile() && f.getName().startsWith(programId + "."))
                    return true;
            }
        }
		return false;
	}

	/**
	 * Returns one entry per feed track in feed order, or an empty list when the feed has no
	 * "tracks" key, which keeps the list aligned with the track array used by the constructor and
	 * insertAllTracks.
	 */
	private ArrayList<Integer> getTrackFileLengths(JSONObject tracksData, String programId) throws JSONException
	{
		ArrayList<Integer> trackLengths = new ArrayList<Integer>();

		HashMap<Integer, String> tracksRecordsInDB = getMapOfNameAndIdsOfTracksWithTracksRecordsForProgram(programId);
		if(tracksData.has("tracks"))
		{
			JSONArray tracks = tracksData.getJSONArray("tracks");
			for(int i = 0; i < tracks.length(); i++)
			{
				JSONObject track = tracks.getJSONObject(i);
				int trackId = track.getInt("id");

				int trackLength = -1;
				// A track with no stored record keeps -1 and is never looked up on disk.
				String fileName = tracksRecordsInDB.get(trackId);
				if(fileName != null)
				{
					// The stored name's extension is replaced by the user's preferred extension
					// before the file length is read.
					fileName = forceFileExtension(fileName, UserPreferences.getInstance().getFileExtension("mp3"));
					String sFileNameWithPath = FileLayoutCreator.createAudioPath(programId) + fileName;
					trackLength = Utility.getQuickLengthOfMp3FileWithID3V1Tag(sFileNameWithPath);
				}
				if(trackLength >= 0)	// Make sure file exists and id3 lengths exists!
					mNumTracksVerified++;
				trackLengths.add(trackLength);
			}
		}
		return trackLengths;
	}

	/**
	 * For every feed track this updates or inserts the Tracks row, replaces its TrackImages, and
	 * writes script text, script language and title. It then deletes rows for tracks that are
	 * absent from the feed. JSONException from a required key is not caught here, so it aborts the
	 * caller's transaction.
	 */
	private int insertAllTracks(JSONObject tracksData, JSONArray tracks, String programId, ArrayList<Integer> tracksRecordsInDB, String defaultLanguage) throws JSONException{
		String interfaceLang = SystemInfoHelper.getLocaleAsInterfaceLanguage();
		// Starts as every stored id; each id seen in the feed is removed, and whatever remains is
		// deleted at the end.
		ArrayList<Integer> tracksDataForDeletion = (ArrayList<Integer>)tracksRecordsInDB.clone();

		ArrayList<String> tracksHavingPictures = new ArrayList<String>();
		int numTracks = 0;
		for(int i = 0; i < tracks.length(); i++){
			JSONObject track = tracks.getJSONObject(i);
			
			int trackId = track.getInt("id");			
			// The int is boxed before remove, so ArrayList.remove(Object) drops the value rather
			// than treating trackId as an index.
			boolean trackAlreadyExists = (tracksRecordsInDB.indexOf(trackId) != -1);

			// to help work out which tracks to eliminate later
			if(trackAlreadyExists)
				tracksDataForDeletion.remove(new Integer(trackId));

			// The deletion-list removal happens before these checks, so a stored track that the
			// feed sends without a suffix or formats keeps its old rows untouched.
			if(track.isNull("trackFileSuffix"))	// every track must have a suffix
			{
				Log.e(LOG_TAG, "Track ignored due to no trackFileSuffix specified in feed. Program " + programId + " Track " + trackId);
				continue;
			}
			if(track.isNull("trackFormats"))	// every track must have formats specified
			{
				Log.e(LOG_TAG, "Track ignored due to no trackFormats specified in feed. Program " + programId + " Track " + trackId);
				continue;
			}

			String trackTitle = "";
			if(!track.isNull("title"))
				trackTitle = track.getString("title");

			String fileSuffix = track.getString("trackFileSuffix");
			// setPath and setFileSuffix must be present in the feed
			tracksData.getString("setPath");
			String setFileBase = tracksData.getString("setFileBase");
			tracksData.getString("setFileSuffix");
			String extension = UserPreferences.getInstance().getFileExtension("mp3");

			// With setFileBase "P", suffix "07" and an extension of ".mp3", the phone name is
			// "P07.mp3" while the server name is "07.mp3".
			String oldTrackFileNameForPhone = fileSuffix + extension;
			String trackFileNameForPhone = setFileBase + fileSuffix + extension;
			String trackFileNameOnServer = oldTrackFileNameForPhone;
			// Relies on mTrackFileLengths having the same order and length as this array, because
			// both come from the same "tracks" key.
			int fileSize = mTrackFileLengths.get(i);
			boolean trackDownloaded = (fileSize > 0);

			String language = defaultLanguage;
			if(track.has("textLang"))
				language = track.getString("textLang");
			numTracks++;
			// Index 0 is the stored size, and indexes 1 and 2 are the "mp3-low" and "mp3" sizes
			// from the feed.
			Integer[] trackFileSizeLowAndHighRes = parseFileSize(track);
			String trackPictureFileName = parsePicture(track);
			
			String scriptId = parseScriptId(track);
			Integer scriptPicNum = parsePictureNumber(track);
			ArrayList<TrackPicture> trackPictures = null;
			// parsePictureNumber never returns null, so this condition in fact depends only on a
			// non-blank scriptId.
			boolean canDisplayTrackTextAndPicture = (scriptId != null && scriptPicNum != null);
			if(canDisplayTrackTextAndPicture)
				trackPictures = parseTrackPictures(track);
			String bibleRef = " ";
			if(!track.isNull("bible"))
				bibleRef = track.getString("bible");
			String trackText = " ";
			if(!track.isNull("text"))
				trackText = track.getString("text");
			// Rounded to whole seconds when bound, so 121.6 is stored as 122.
			double trackDuration = parseDuration(track);

			// If file exists on the phone, use the ACTUAL file length, which corresponds to neither
			// of the HQ/LQ choices.
			if(trackDownloaded)
				trackFileSizeLowAndHighRes[0] = fileSize;
			else if(trackFileSizeLowAndHighRes[1] != 0 || trackFileSizeLowAndHighRes[2] != 0)
				trackFileSizeLowAndHighRes[0] = 0;

			// Logged only; the track is still written with zero sizes.
			if(trackFileSizeLowAndHighRes[1] == 0 && trackFileSizeLowAndHighRes[2] == 0)
				Log.e(LOG_TAG, "Program " + programId + " Track " + trackId + " has no valid track size info");
			if(track.has("text") && (!canDisplayTrackTextAndPicture || language == null))
				Log.e(LOG_TAG, "Program " + programId + " Track " + trackId + " has \"text\" and no \"scriptId\" or no \"picno\" or no \"textLang\"");
				
			// An existing track keeps its row and is changed field by field; the picture and file
			// name columns are only overwritten under the conditions below.
			if(trackAlreadyExists){
				if(!track.isNull("picture")) {
					updateTrackPicture.bindString(1,trackPictureFileName);
					updateTrackPicture.bindString(2,programId);
					updateTrackPicture.bindLong(3,trackId);
					// Only update records whose picture starts with the import prefix
					updateTrackPicture.bindString(4, importPrefix+"%");
					updateTrackPicture.execute();
					// The picture name is reported to observers even if the LIKE condition left
					// the stored picture unchanged.
					if(trackPictureFileName.length() > 0)
					{
						if (trackPictureFileName.indexOf(".") < 0)
							tracksHavingPictures.add(trackPictureFileName + ".jpg");
						else
							tracksHavingPictures.add(trackPictureFileName);
					}
				}

				// A downloaded track keeps its stored file name so it still points at the file on
				// the phone.
				if(!trackDownloaded)
				{
					updateTrackFile.bindString(1,trackFileNameForPhone);
					updateTrackFile.bindString(2,programId);
					updateTrackFile.bindLong(3,trackId);
					updateTrackFile.execute();
				}
				
				// Refresh the track data from the feed
				updateTracks.bindLong(1,(long)(track.isNull("langId")? 0 : (int)track.getInt("langId")));
				updateTracks.bindString(2,trackFileNameOnServer);
				updateTracks.bindLong(3,(int)Math.round(trackDuration));
				updateTracks.bindLong(4,(int)trackFileSizeLowAndHighRes[0]);
				updateTracks.bindLong(5,(int)trackFileSizeLowAndHighRes[1]);
				updateTracks.bindLong(6,(int)trackFileSizeLowAndHighRes[2]);
				updateTracks.bindLong(7,trackDownloaded ? 1 : 0);
				if(scriptId != null)
					updateTracks.bindString(8,scriptId);
				else
					updateTracks.bindNull(8);
				if(scriptPicNum != null)
					updateTracks.bindLong(9,(int)scriptPicNum);
				else
					updateTracks.bindNull(9);
				updateTracks.bindString(10,programId);
				updateTracks.bindLong(11,trackId);
				updateTracks.execute();
			}else{
				
				// Here we handle a track that is not yet in the database
				
				insertTracks.bindLong(1,trackId);
				// Column order follows the INSERT column list, with the track file name for the
				// phone at 4 and the server name at 5.
				insertTracks.bindLong(2,(long)(track.isNull("langId")? 0 : (int)track.getInt("langId")));				
				insertTracks.bindString(3,programId);				
				insertTracks.bindString(4,trackFileNameForPhone);				
				insertTracks.bindString(5,trackFileNameOnServer);			
				insertTracks.bindLong(6,(int)Math.round(trackDuration));			
				insertTracks.bindLong(7,(int)trackFileSizeLowAndHighRes[0]);				
				insertTracks.bindLong(8,(int)trackFileSizeLowAndHighRes[1]);				
				insertTracks.bindLong(9,(int)trackFileSizeLowAndHighRes[2]);				
				insertTracks.bindString(10,trackPictureFileName);					
				insertTracks.bindLong(11,trackDownloaded ? 1 : 0);				
				if(scriptId != null)
					insertTracks.bindString(12,scriptId);
				else
					insertTracks.bindNull(12);
				if(scriptPicNum != null)
					insertTracks.bindLong(13,(int)scriptPicNum);
				else
					insertTracks.bindNull(13);
				insertTracks.execute();
				
				// Names without an extension are reported with ".jpg" added back, so "p12" becomes
				// "p12.jpg" while "p12.png" is kept as is.
				if(trackPictureFileName.length() > 0)
				{
					if (trackPictureFileName.indexOf(".") < 0)
						tracksHavingPictures.add(trackPictureFileName + ".jpg");
					else
						tracksHavingPictures.add(trackPictureFileName);
				}
			}
			// Old image rows are removed for every written track, even when the feed has no
			// pictures, so a track that loses its "pictures" ends up with none.
			deleteTrackImages.bindString(1, programId);
			deleteTrackImages.bindLong(2, trackId);
			try
			{
				Log.d(LOG_TAG ,"DeleteTrackImages: "+ programId +", "+ trackId);
				deleteTrackImages.execute();
			}
			catch(SQLException sqle)
			{
				Log.e(LOG_TAG, "deleteTrackImages failed");
				sqle.printStackTrace();
			}
			
			if(trackPictures != null)
			{
				for(int j=0; j<trackPictures.size(); j++)
				{
					String p = trackPictures.get(j).getPictureFileName();
					int picPercent = trackPictures.get(j).getPercentage();
					
					insertTrackImages.bindString(1,programId);
					insertTrackImages.bindLong(2,trackId);
					// Sequence numbers start at 1 and follow the feed order of "pictures".
					insertTrackImages.bindLong(3,j+1);
					insertTrackImages.bindString(4,p);
					insertTrackImages.bindLong(5,picPercent);
					try
					{
						Log.d(LOG_TAG ,"InsertTrackImages: "+ programId +", "+ trackId +", "+ p);
						insertTrackImages.execute();
					}
					catch(SQLException sqle)
					{
						Log.e(LOG_TAG, "insertTrackImages failed");
						sqle.printStackTrace();
					}
					if(p.length() > 0)
					{
						if (p.indexOf(".") < 0)
							tracksHavingPictures.add(p + ".jpg");
						else
							tracksHavingPictures.add(p);
					}
				}
			}
					
			// Script text is keyed by scriptId, picture number and language, so tracks sharing a
			// scriptId and picno overwrite each other's text per language.
			if(canDisplayTrackTextAndPicture && language != null){
				insertScriptVersion.bindString(1,scriptId);
				insertScriptVersion.bindLong(2,scriptPicNum);
				insertScriptVersion.bindString(3,language);
				insertScriptVersion.bindString(4,bibleRef);
				insertScriptVersion.bindString(5,trackText);
				try{
					insertScriptVersion.execute();
				}catch(SQLException sqle){
					Log.e(LOG_TAG, "insertScriptVersion failed");
					sqle.printStackTrace();
				}
			}

			// The script language is stored for every track, even without a title; it is null when unknown
			{
				// The row is keyed by the device's interface language, so each interface language
				// gets its own script-language row for the track.
				insertTrackScriptLanguage.bindString(1, programId);
				insertTrackScriptLanguage.bindLong(2,trackId);
				insertTrackScriptLanguage.bindString(3, interfaceLang);
				if(language == null)
					insertTrackScriptLanguage.bindNull(4);
				else
					insertTrackScriptLanguage.bindString(4, language);
				try
				{
					insertTrackScriptLanguage.execute();
				}
				catch(SQLException sqle)
				{
					Log.e(LOG_TAG, "insertTrackScriptLanguage failed");
					sqle.printStackTrace();
				}
			}
	
			// A missing title is stored as an empty string, not null.
			insertTrackTitle.bindString(1, programId);
			insertTrackTitle.bindLong(2,trackId);
			insertTrackTitle.bindString(3, interfaceLang);
			insertTrackTitle.bindString(4, trackTitle);
			try
			{
				insertTrackTitle.execute();
			}
			catch(SQLException sqle)
			{
				Log.e(LOG_TAG, "insertTrackTitle failed");
				sqle.printStackTrace();
			}
		}

		// Runs after the loop, because only then does tracksDataForDeletion hold exactly the
		// stored ids that the feed no longer lists.
		removeDataForTracksInList(programId, tracksDataForDeletion);

        // tell observers which picture files the tracks refer to
		setChanged();
		// Observers get the names collected from track pictures and image lists; duplicates are
		// not removed.
		notifyObservers(tracksHavingPictures.toArray(new String[tracksHavingPictures.size()]));
		return numTracks;
	}
	
	/**
	 * Replaces all of the program's format rows with those feed formats present in
	 * allWantedFormats; a failing delete is only logged, so inserts still run and OR REPLACE
	 * overwrites any matching rows.
	 */
	private int insertAllFormats(JSONObject tracksData, JSONArray JSONformats, String programId, HashMap<String, Integer> allWantedFormats) throws JSONException
	{
		try
		{
			deleteProgramFormats.bindString(1, programId);
			deleteProgramFormats.execute();
		}
		catch(SQLException sqle)
		{
			Log.e(LOG_TAG, "deleteProgramFormats failed");
			sqle.printStackTrace();
		}

		int numFormatsInserted = 0;
		for(int i = 0; i < JSONformats.length(); i++)
		{
			JSONObject JSONFormat = JSONformats.getJSONObject(i);			
			String format = JSONFormat.getString("format");
			if(!allWantedFormats.containsKey(format))
				continue;
			int formatId = allWantedFormats.get(format);
			// The duration is truncated, not rounded, so 123.9 is stored as 123.
			int duration = (int)JSONFormat.getDouble("duration");
			int size = JSONFormat.getInt("size");

			insertProgramFormats.bindString(1, programId);
			insertProgramFormats.bindLong(2, formatId);
			insertProgramFormats.bindLong(3, duration);
			insertProgramFormats.bindLong(4, size);
			try
			{
				insertProgramFormats.execute();
				numFormatsInserted++;
			}
			catch(SQLException sqle)
			{
				Log.e(LOG_TAG, "insertProgramFormats failed");
				sqle.printStackTrace();
			}
		}		
		return numFormatsInserted;
	}
	
	/**
	 * Applies the same supported-format filter as insertAllFormats but writes nothing, so the
	 * constructor can decide its branch before any track is touched.
	 */
	private boolean hasSupportedVideoFormats(JSONArray JSONformats, HashMap<String, Integer> allWantedFormats) throws JSONException
	{
		for(int i = 0; i < JSONformats.length(); i++)
		{
			JSONObject JSONFormat = JSONformats.getJSONObject(i);			
			String format = JSONFormat.getString("format");
			if(!allWantedFormats.containsKey(format))
				continue;
			int formatId = allWantedFormats.get(format);
			if(formatId == 4 || formatId == 5)
				return true;
		}		
		return false;
	}

	private void removeDataForTracksInList(String programId, ArrayList<Integer> tracksDataForDeletion) {
		for (Integer trackId : tracksDataForDeletion) {
			deleteTracks.bindString(1, programId);
			deleteTrackScriptLanguage.bindString(1, programId);
			deleteTrackTitle.bindString(1, programId);

			deleteTracks.bindLong(2, trackId);
			deleteTrackScriptLanguage.bindLong(2, trackId);
			deleteTrackTitle.bindLong(2, trackId);
			deleteTrackImages.bindString(1, programId);
			deleteTrackImages.bindLong(2, trackId);
			
			try {
				Log.v(LOG_TAG, "Deleting obsolete track: for P="
						+ programId + ", T=" + trackId);
				// The dependent rows go before the Tracks row, and a failure on one track is
				// logged and the loop moves on to the next id.
				deleteTrackScriptLanguage.execute();
				deleteTrackTitle.execute();
				deleteTrackImages.execute();
				deleteTracks.execute();
			} catch (SQLException sqle) {
				Log.e(LOG_TAG, "deleteTracks failed for P=" + programId
						+ ", T=" + trackId);
				sqle.printStackTrace();
			}
		}
	}
	
	/**
	 * Formats other than "mp3-low" and "mp3" are ignored, and a repeated code keeps its last size;
	 * index 0 stays 0 for the caller to fill.
	 */
	public static Integer[] parseFileSize(JSONObject track) throws JSONException
	{
		Integer[] sizes = new Integer[3];	// track size, low quality size, high quality size
		sizes[0] = 0;
		sizes[1] = 0;
		sizes[2] = 0;
		JSONArray formats = track.getJSONArray("trackFormats");

		for(int i = 0; i < formats.length(); i++)
		{
			JSONObject format = formats.getJSONObject(i);
			String sSetNum = format.getString("format");
			// While on a hotspot, a format whose program set is empty in the preferences is
			// skipped, so its size stays 0.
			if (UserPreferences.getInstance().getConnectedToHotspot()) {
				if (UserPreferences.getInstance().getProgramSets(sSetNum).length() == 0)
					continue;
			}

			if(sSetNum.equals("mp3-low"))
				sizes[1] = format.getInt("size");
			else if(sSetNum.equals("mp3"))
				sizes[2] = format.getInt("size");
		}
		return sizes;
	}

	/**
	 * Returns the largest "duration" among the same formats that parseFileSize accepts, or 0 when
	 * none qualify; "mp3-low" 120 and "mp3" 121 give 121.
	 */
	public static double parseDuration(JSONObject track) throws JSONException
	{
		JSONArray formats = track.getJSONArray("trackFormats");
		double duration = 0;

		for(int i = 0; i < formats.length(); i++)
		{
			double thisDuration = 0;
			JSONObject format = formats.getJSONObject(i);
			String sSetNum = format.getString("format");
			if(UserPreferences.getInstance().getConnectedToHotspot())
			{
				if(UserPreferences.getInstance().getProgramSets(sSetNum).length() == 0)
					continue;
			}

			if(sSetNum.equals("mp3-low"))
				thisDuration = format.getInt("duration");
			else if(sSetNum.equals("mp3"))
				thisDuration = format.getInt("duration");
			if(thisDuration > duration)
				duration = thisDuration;
		}
		return duration;
	}

	/**
	 * Only a trailing ".jpg" is removed, so "p12.jpg" becomes "p12" while "p12.png" is kept; an
	 * absent key gives "".
	 */
	public static String parsePicture(JSONObject track) throws JSONException
	{
		String sPicFileName = "";
		if(track.has("picture"))
		{
			sPicFileName = track.getString("picture");
			if(sPicFileName.endsWith(".jpg"))
				sPicFileName = sPicFileName.substring(0, sPicFileName.length() - 4);
		}
		return sPicFileName;
	}
	
	/**
	 * Both a missing key and a null value give null, as does a value that is blank after trimming.
	 */
	private String parseScriptId(JSONObject track) throws JSONException{
		String scriptId = null;
		if(track.has("scriptId"))
			if(!track.isNull("scriptId"))
			{
				String scriptIdTemp = track.getString("scriptId");
				scriptIdTemp = scriptIdTemp.trim();
				if(!scriptIdTemp.equals(""))	// a blank script id counts as none
					scriptId = scriptIdTemp;
			}
		return scriptId;
	}
	/**
	 * A missing "picno" yields 0, so the result is never null.
	 */
	private Integer parsePictureNumber(JSONObject track) throws JSONException
	{
		Integer defaultScriptPictureNumberIfUnspecified = 0;
		return track.has("picno")? track.getInt("picno") : defaultScriptPictureNumberIfUnspecified;
	}
	
	/**
	 * Holds one picture of a track with its share of the track's duration, in the thousandths read
	 * from the feed's "ratio".
	 */
	private class TrackPicture 
	{
		private String mPictureFileName;
		private int mPercentage;
		
		public TrackPicture(String pictureFileName, int percentage) {
			super();
			mPictureFileName = pictureFileName;
			mPercentage = percentage;
		}

		public String getPictureFileName() {
			return mPictureFileName;
		}

		public int getPercentage() {
			return mPercentage;
		}
		
	}
	
	/**
	 * Returns null when the track has no "pictures" key, and the caller then inserts no images.
	 * Ratios are in tenths of a percent, so three pictures at 333, 333 and 334 sum to the expected
	 * 1000.
	 */
	private ArrayList<TrackPicture> parseTrackPictures(JSONObject track) throws JSONException
	{
		ArrayList<TrackPicture> trackPictures = null;
		
		if( track.has("pictures"))
		{
			int trackId = track.getInt("id");
			trackPictures = new ArrayList<TrackPicture>();
		
			JSONArray pictures = track.getJSONArray("pictures");

			int sum = 0;
			for(int i=0; i<pictures.length(); i++)
			{

				JSONObject picture = pictures.getJSONObject(i);
				
				int percentage = picture.getInt("ratio");
				String s = picture.getString("image");
				if(s.endsWith(".jpg"))
					s = s.substring(0, s.length()-4);

				// An out-of-range ratio is only logged and is still stored.
				if(percentage > 1000){
					Log.e(LOG_TAG, "Track " + trackId + " Track picture percentage*10 exceeds 1000: " + percentage );
				}

				sum += percentage;
				trackPictures.add(new TrackPicture(s, percentage));
			}

			// Any sum other than 1000 is logged, whether it is above or below, and the pictures
			// are returned unchanged.
			if(sum != 1000)
				Log.e(LOG_TAG, "Track " + trackId + " Sum of all track picture percentages*10 exceeds 1000: " + sum );
		}
		
		return trackPictures;
	}

}
