package net.landerio.fivefish.database.parsers;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a full language feed into the database in one transaction. The maps and compiled
 * statements are instance fields filled by the constructor, so each instance handles one feed.
 */
public class LanguageAllParser {

	//******************************************************************************//
	// private constants
	//******************************************************************************//
	private static final String LOG_TAG = LanguageAllParser.class.getSimpleName();
	
	//******************************************************************************//
	// private members
	//******************************************************************************//
	// map to store isoCode (key) and iso_id (value)
	private HashMap<String, Integer> mMapISO = new HashMap<String, Integer>(5000);
	
	// map to store PROGRAM_ID (key) and ProgramInfo (value)
	private HashMap<String, ProgramInfo> mMapProgram = new HashMap<String, ProgramInfo>();
	
	// map to store ProgramNumber (key) and state (value)
	private HashMap<String, Integer> mMapProgramState = new HashMap<String, Integer>();
	
	// The following members represent each SQL Statement that is used during the parsing. 
	//  Separate variables for each statement provides flexibility in parsing.
	private SQLiteStatement deleteAlternateLanguageName;
	private SQLiteStatement insertISOList;
	private SQLiteStatement insertProgram;
	private SQLiteStatement insertLanguagesPrograms;
	private SQLiteStatement insertAlternateLanguageName;
	private SQLiteStatement insertLanguages;
	private SQLiteStatement deleteVideo;
	private SQLiteStatement insertVideo;
	private SQLiteStatement insertJfLanguages;
	private SQLiteStatement selectTrackInfo;
	private SQLiteStatement updateProgram;
	private SQLiteStatement deleteProgramState;
	private SQLiteStatement insertProgramState;
	private SQLiteStatement deleteProgramSet;
	private SQLiteStatement insertProgramSet;
	
	/**
	 * The date is "" when the stored value is NULL. The count is the number of Tracks rows stored
	 * for the program.
	 */
	private class ProgramInfo
	{
		public String mDateTimeLastFeedUpdate;
		public int mNumDownloadedTracks;
		
		public ProgramInfo(String dateTimeLastFeedUpdate, int numDownloadedTracks)
		{
			mDateTimeLastFeedUpdate = dateTimeLastFeedUpdate;
			mNumDownloadedTracks = numDownloadedTracks;
		}
	};
	
	//******************************************************************************//
	// public constructor
	//******************************************************************************//
	
	// This constructor does a synchronous parse of the JSONObject that is passed to it.
	public LanguageAllParser(JSONObject program) throws JSONException {
		
		// If the server reported an error, stop parsing
		if(!program.isNull("null")) 
		{
			String errorMessage = program.getString("null");
			Log.d(LOG_TAG, "ERROR in receiving response from server: " + errorMessage);
			throw new JSONException("ERROR in receiving response from server");
		}

		// The fetch time is read first, so if it is missing the exception comes before the list or
		// the database is touched.
		String feedProcessedDateTimeUTC = program.getString("fetchTime");
		
		// Clear the new programs list
		UserPreferences.getInstance().removeAllFromNewPrograms();

		FiveFishDatabaseHelper fiveFishDatabaseHelper = new FiveFishDatabaseHelper();
		// The lock is held for the whole parse, including the close.
		synchronized(fiveFishDatabaseHelper.getDbLock())
		{
			SQLiteDatabase db = fiveFishDatabaseHelper.getWritableDatabase();
	
			Log.i(LOG_TAG, "ParseLanguageAll: Start");
			
			Exception parseError = null;
			
			db.beginTransaction();
	
			try {
				// Prepare the statements that will be used for inserts, deletes, and updates
				deleteAlternateLanguageName = db.compileStatement("DELETE FROM AlternateLanguageName WHERE grn_language_id=?;");
				
				deleteVideo = db.compileStatement("DELETE FROM Video WHERE grn_program_id=?;");
				
				insertISOList = db.compileStatement("INSERT OR REPLACE INTO ISOList(iso_code) Values(?);");
				
				insertProgram = db.compileStatement(
						"INSERT OR REPLACE INTO Programs(grn_program_id, grn_program_type_id, default_program_title, program_duration, number_tracks, downloaded, videos, copyright_key, picture_file_name) Values(?,?,?,?,?,0,?,?,?);");
				
				insertLanguagesPrograms = db.compileStatement(
						"INSERT OR REPLACE INTO LanguagesPrograms(program_id, language_id, isPrimary) Values(?, ?, ?);");
				
				insertAlternateLanguageName = db.compileStatement(
						"INSERT OR REPLACE INTO AlternateLanguageName(grn_language_id, language_name, name_in) Values(?, ?, ?);");
				
				insertLanguages = db.compileStatement(
						"INSERT OR REPLACE INTO Languages(grn_language_id, iso_id, macro_iso_id, default_language_name, audio_sample, name_in, locale_string, parent_id) Values(?, ?, ?, ?, ?, ?, ?, ?);");
		
				insertVideo = db.compileStatement(
						"INSERT OR REPLACE INTO Video(grn_program_id, reference) Values(?, ?);");
				
				insertJfLanguages = db.compileStatement(
						"INSERT OR REPLACE INTO JfLanguages(grn_language_id, jf_language_id) values(?, ?);");
				
				selectTrackInfo = db.compileStatement(
						"SELECT COUNT(*) FROM Tracks T WHERE T.grn_program_id=?;");
				
				updateProgram = db.compileStatement("UPDATE Programs SET grn_program_type_id=?, default_program_title=?, program_duration=?, number_tracks=?, "
												  + "videos=?, copyright_key=?, picture_file_name=?, date_time_last_feed_update=NULL WHERE grn_program_id=?;");
				
				deleteProgramState = db.compileStatement("DELETE FROM ProgramStates WHERE grn_program_id=?");
				
				insertProgramState = db.compileStatement
						("INSERT OR REPLACE INTO ProgramStates(grn_program_id, state_id) Values(?, ?);");
		
				deleteProgramSet = db.compileStatement("DELETE FROM ProgramSets WHERE set_id=?;");
				
				insertProgramSet = db.compileStatement("INSERT INTO ProgramSets(old_grn_program_id, set_id) VALUES (?,?);");
				
				// Create all the lookup maps
				createISOMap(db);
				
				createProgramMap(db);
				
				createProgramStateMap(db);
		
				Log.v(LOG_TAG, "ParseLanguageAll: Maps created");
				
				JSONObject insertedRecords = program.optJSONObject("insertedRecords");

				JSONArray deletedRecords = program.optJSONArray("deletedRecords");
				
				if (insertedRecords != null)
				{
					JSONArray languages;
					
					languages = insertedRecords.optJSONArray("language");
					
					if (languages != null)
						languages(db, languages, feedProcessedDateTimeUTC);
				}

				if (deletedRecords != null)
				{													
					// Each deleted ID is flagged in its numeric form and in its legacy form. Every
					// member of the set, looked up by the numeric form, is flagged too, so a row
					// stored under either form is caught.
					for(int i = 0; i < deletedRecords.length(); i++)
					{
						// A deletedRecord ID may carry leading zeros.
						//  Convert it to the numeric form, which is the name of the Programs Set.
						String setId = convertToNumericProgramId(deletedRecords.getString(i));
						
						// Remove just the deletedRecord
						flagProgramForDeletion(db, setId);
	
						// Convert the deletedRecord ID to legacy format, and mark that program for deletion
						flagProgramForDeletion(db, convertToLegacyProgramId(deletedRecords.getString(i)));
	
						// Remove all programs that were part of this set.
						ArrayList<String> programIds = getMembersOfProgramSet(db, setId);
						
						for(int j = 0; j < programIds.size(); j++)
							flagProgramForDeletion(db, convertToLegacyProgramId(programIds.get(j)));
					}
				}
				
	            // Delete any other rows in FeedProcessed, and add one record for this
				db.execSQL("DELETE FROM FeedProcessed WHERE feed_type_id=?;", new String[]{Integer.toString(1)});
				
	            db.execSQL("INSERT INTO FeedProcessed(feed_type_id, date_time_last_processed, feed_item_id, ui_language_tag) VALUES(?,?, '', '');", 
	            		new String[]{Integer.toString(1), feedProcessedDateTimeUTC});
	            
				db.setTransactionSuccessful();
	
			} catch (Exception e) {
				Log.e(LOG_TAG, "ParseLanguageAll: Exception thrown while parsing");
				Log.e(LOG_TAG, Log.getStackTraceString(e));
				parseError = e;
			} finally {
				db.endTransaction();
			}

			db.close();
		
			Log.v(LOG_TAG, "ParseLanguageAll: Finish");
			
			if (parseError instanceof JSONException)
				throw (JSONException) parseError;
			if (parseError instanceof SQLException)
				throw (SQLException) parseError;
			if (parseError != null)
				throw new JSONException("ParseLanguageAll failed: " + parseError);
		}
	}

	/**
	 * Get all program IDs that were part of the set of program IDs that has this setId
	 * @param db
	 * @param setId
	 * @return
	 */
	private ArrayList<String> getMembersOfProgramSet(SQLiteDatabase db,
			String setId) {
		
		ArrayList<String> programIds = new ArrayList<String>();
		
		Cursor programSet = db.rawQuery("SELECT old_grn_program_id FROM ProgramSets WHERE set_id=?", new String[]{setId});
		if (programSet.moveToFirst())
			do{
				programIds.add(programSet.getString(0));
			} while (programSet.moveToNext());
		programSet.close();
		
		return programIds;
	}

	//******************************************************************************//
	// private methods
	//******************************************************************************//

	// Build a HashMap of the ISOList Table.
	//  This is needed because a JSONObject has the iso_code, which needs to be looked up
	//  in the database in order to have the value for iso_id.  This can be many times,
	//  making the process slow.  But putting it in this fashion into
	//  a HashMap, with the iso_code as the key, makes it fast!
	private void createISOMap(SQLiteDatabase db)
	{
		// The table is read once per parse, and isoList adds any codes inserted during the parse.
		Cursor isoList = db.rawQuery("SELECT iso_code, iso_id FROM ISOList;", null);		
		if (isoList.moveToFirst()) 
		{
			do{
				String isoCode = isoList.getString(0);
				int isoId = isoList.getInt(1);
					
				mMapISO.put(isoCode, isoId);
			} while (isoList.moveToNext());
		}
		isoList.close();
	}

	private void createProgramMap(SQLiteDatabase db)
	{
		Cursor programList = db.rawQuery("SELECT P.grn_program_id, P.date_time_last_feed_update," +
				" (SELECT COUNT(*) FROM Tracks T WHERE T.grn_program_id=P.grn_program_id) " +
				"FROM Programs P;", null);
		if (programList.moveToFirst())
		{
			do{
				String programId = programList.getString(0);
				String dateTimeLastFeedUpdate = programList.isNull(1) ? "" : programList.getString(1);
				int numDownloadedTracks = programList.getInt(2);
					
				mMapProgram.put(programId, new ProgramInfo(dateTimeLastFeedUpdate, numDownloadedTracks));
			} while (programList.moveToNext());
		}
		programList.close();
	}
	
	private void createProgramStateMap(SQLiteDatabase db)
	{
		Cursor programStateList = db.rawQuery("SELECT grn_program_id, state_id FROM ProgramStates;", null);
		if (programStateList.moveToFirst())
		{
			do{
				String programId = programStateList.getString(0);
				int stateId = programStateList.getInt(1);
					
				mMapProgramState.put(programId, stateId);
			} while (programStateList.moveToNext());
		}
		programStateList.close();
	}
	
	/**
	 * Examples: "00123" becomes "123", "A0012" becomes "12", and "0000" becomes "0". Characters
	 * after the first non-zero digit are kept as they are.
	 */
	private String convertToNumericProgramId(String programId) {

		// Drop leading zeros and non-digits until the first non-zero digit is reached.
		//  At least one character is always kept.
		while(programId.length() > 1)
		{
			Character c = programId.charAt(0);
			
			if (c.charValue() != '0' && Character.isDigit(c.charValue())) // if it's a non-zero digit
				break;
			programId = programId.substring(1); // Advance to the next character
		}
		
		return programId;
	}

	/**
	 * Examples: "123" becomes "100123" and "0042" becomes "100042". A numeric form longer than
	 * five digits is not padded, so "123456" becomes "1123456".
	 */
	private String convertToLegacyProgramId(String programId) {
		
		programId = convertToNumericProgramId(programId);
		
		while(programId.length() < 5)
			programId = "0" + programId;
		
		return  "1" + programId;
	}

	/**
	 * Unlike deleteProgram, this leaves tracks, titles, videos and language links in place. The
	 * Programs row stays, with number_tracks set to -1.
	 */
	private void flagProgramForDeletion(SQLiteDatabase db, String programId)
	{
		Log.v(LOG_TAG, "flagProgramForDeletion: " + programId);
		
		// Keep the Programs table row as a place holder for date-time-last-fed.  Set these to reflect that this program is not available
		db.execSQL("UPDATE Programs SET number_tracks=-1, downloaded=0, videos=0 WHERE grn_program_id=?;", 
				new String[] {programId});

		// And delete its state row
		db.execSQL("DELETE FROM ProgramStates  WHERE grn_program_id=?;", new String[] {programId});
	}
	
	/**
	 * ProgramSets rows are matched only on set_id, so rows naming this program as an old program
	 * remain.
	 */
	private void deleteProgram(SQLiteDatabase db, String programId)
	{
		Log.v(LOG_TAG, "deleteProgram: " + programId);
		
		db.execSQL("DELETE FROM TrackTitle        \tWHERE grn_program_id=?;", new String[] {programId});
		db.execSQL("DELETE FROM TrackScriptLanguage WHERE grn_program_id=?;", new String[] {programId});
		db.execSQL("DELETE FROM Tracks            \tWHERE grn_program_id=?;", new String[] {programId});
		db.execSQL("DELETE FROM LanguagesPrograms \tWHERE program_id=?;", 	  new String[] {programId});
		db.execSQL("DELETE FROM Video            \tWHERE grn_program_id=?;", new String[] {programId});
		db.execSQL("DELETE FROM ProgramSets       \tWHERE set_id=?;", 	  	  new String[] {programId});
		db.execSQL("DELETE FROM Programs          \tWHERE grn_program_id=?;", new String[] {programId});
		db.execSQL("DELETE FROM ProgramStates  \tWHERE grn_program_id=?;", new String[] {programId});
	}
	
	// If tracks are already stored for this program, use their count.
	//  Otherwise use the number of tracks given by the feed.
	private int getNumTracksForProgramUpdate(String programId, int numTracks)
	{
		selectTrackInfo.bindString(1, programId);

		int nComputedNumTracks = (int)selectTrackInfo.simpleQueryForLong(); 
				
		if(nComputedNumTracks != 0)
			numTracks = nComputedNumTracks;

		return numTracks;
	}
	
	private void video(String programId, String key){
		
		// A URL keeps everything after the first "v=", including any later parameters, and any
		// other value is stored as given. A URL without "v=" leaves the existing Video row
		// untouched. A failed statement is only logged, so the parse continues.
		try{
				if (key.startsWith("http"))
				{	
					int vParamPos = key.indexOf("v=");
					if (vParamPos >= 0)
					{
						key = key.substring(vParamPos+2); // Skip past "v="
					}
					else
					{
						Log.e(LOG_TAG, 
								"Cannot insert records into Video table: programID=" + programId + 
								" Malformed reference: " + key);
						return;
					}
				}
				
				deleteVideo.bindString(1, programId);
				deleteVideo.execute();
						
				insertVideo.bindString(1, programId);
				insertVideo.bindString(2, key);
				insertVideo.execute();
						
		}
		catch(SQLException e){Log.e(LOG_TAG, "Failed to Insert Video: Video: programID=" + programId);}
	}
	
	// Parse a Program, which is within a Language object.  This involves inserting into or updating
	//  Programs, ProgramStates, ProgramSets and maybe Video.
	// Return value: The program ID that has been parsed, or null means don't process parsed items
	//  based upon this program.
	@SuppressLint("NewApi")
	private String programs(SQLiteDatabase db, JSONObject program, String feedProcessedDateTimeUTC) throws JSONException, NumberFormatException 
	{	
		// Get all the values prior to issuing the database operations
		String programId = program.getString("id").trim();
		
		// "id" and "state" are required. "title" and "duration" are read only after the early
		// returns have been passed.
		int stateId = program.getInt("state");

		int numDownloadedTracks = 0;
		
		int numTracks = 0;
		
		int videos = 0;
				
		if(program.has("tracks"))
			numTracks = program.getInt("tracks");

		if(program.has("videos"))
			videos = program.getInt("videos");
			
		Log.d(LOG_TAG, "ProgramId=" + programId + " state=" + stateId + " numTracks=" + numTracks + ", hasVideos=" + videos);

		// Get the old state
		Integer oldStateId = mMapProgramState.get(programId);
	
		// Is there an existing program?
		ProgramInfo programInfo = mMapProgram.get(programId);
		boolean bProgramExists = (programInfo != null);

		if(!bProgramExists)
			numDownloadedTracks = 0;
		else
			numDownloadedTracks = programInfo.mNumDownloadedTracks;
	
		// This runs before the early returns and before the date check, so the set is replaced
		// even when the program row itself is left alone.
		if(bProgramExists && program.has("old_programs"))
		{
			// This program exists already, and has old_programs, which must be replacing the
			//  old_programs of a previous version of the same program.  So, replace them now.
			JSONArray oldPrograms = program.getJSONArray("old_programs");
			
			oldPrograms(programId, oldPrograms);
		}
		
		// These cases are not currently handled, so complain if they arise
		if(stateId == 11)
		{
			Log.e(LOG_TAG, "Program encountered with state=11: ID=" + programId);
		}

		// Only a program with stored tracks is skipped here. For one with none, a missing "tracks"
		// value counts as 0.
		if(!program.has("tracks") && numDownloadedTracks > 0)
		{
			// return immediately, but consider it a success (return programId)
			
			// If this is a downloaded program and no tracks value has been provided
			//  that means that nothing has changed.
			return programId;
		}

		// This block runs in every case except state 9 with tracks or videos. The block below
		// covers exactly that case, so a program that gets this far has its state row either
		// written or removed.
		if((numTracks == 0 && videos == 0) || stateId != 9)
		{
			// Record the program's state
			insertProgramState.bindString(1, programId);
			insertProgramState.bindLong(2, stateId);
			insertProgramState.executeInsert();

			// Example: a new program in state 3 with 5 tracks records its state and returns here
			// with no Programs row, while the caller still links it to the language. An existing
			// program with no stored tracks is removed completely, and returning null stops that
			// link.
			if(numDownloadedTracks == 0)
			{
				// Nothing is downloaded: an existing program is deleted,
				//  a new one is not inserted.
				if(bProgramExists)
				{
					deleteProgram(db, programId);
					return null;
				}
				return programId;
			}
		}

		if((numTracks > 0 || videos > 0) && stateId == 9)
		{
			// There are tracks or videos in state 9, so no state row is kept
			deleteProgramState.bindString(1, programId);
			deleteProgramState.executeUpdateDelete();
		}
		
		String programTypeId = "1"; // Default if no programType is provided for this language

		if(program.has("programType"))
			programTypeId = program.getString("programType").trim();

		String defaultProgramTitle = program.getString("title").trim();
		
		int duration = program.getInt("duration");

		boolean bHasVideo = program.has("youtubeVideoId");
		
		// if there isn't a video skip this step.
		String key = (!bHasVideo) ? null : program.getString("youtubeVideoId").trim();
		
		boolean bHasVideos = videos != 0;
		
		int copyrightKey = 0;
		if(program.has("copyright_key"))
			copyrightKey = program.getInt("copyright_key");
		
		String pictureFileName = null;
		if(program.has("picture"))
			pictureFileName = program.getString("picture");
		
		if(bProgramExists)
		{
			// The row is rewritten only when its stored feed date is strictly earlier than this
			// feed's fetch time. A program inserted earlier in this same feed carries that same
			// time, so it is not rewritten again.
			if(isNotSameOrEarlierDateTime(programInfo.mDateTimeLastFeedUpdate, feedProcessedDateTimeUTC))
			{
				// Don't allow to fail due to constraint violation (in case the numbers no longer match)
				int nRowsUpdated = 0;
				
				updateProgram.bindString(8, programId);
				
				updateProgram.bindString(1, programTypeId);
				
				updateProgram.bindString(2, defaultProgramTitle);
				
				updateProgram.bindLong(3, duration);
				
				// Example: the feed says 12 tracks but 10 are stored, so 10 is written. With none
				// stored, 12 is written.
				updateProgram.bindLong(4, getNumTracksForProgramUpdate(programId, numTracks));
				
				updateProgram.bindLong(5, bHasVideos ? 1 : 0);
				
				updateProgram.bindLong(6, copyrightKey);

				if(pictureFileName != null)
					updateProgram.bindString(7, pictureFileName);
				else
					updateProgram.bindNull(7);
				
				try {
					nRowsUpdated = updateProgram.executeUpdateDelete();
				} catch (SQLiteConstraintException e) {
					Log.e(LOG_TAG, "Programs: Failed to update program: " + programId);
					Log.e(LOG_TAG, Log.getStackTraceString(e));
				}

				// A constraint failure above also leaves the count at 0, so it is logged here as
				// well. The video is refreshed only when a row was changed.
				if(nRowsUpdated == 0)
					Log.e(LOG_TAG, "Programs: Failed to update program - key mismatch: " + programId);
				
				if(nRowsUpdated > 0 && bHasVideo)
					video(programId, key);
			}
		}else{
			// ======================= PROGRAMS INSERT =============================
			
			insertProgram.bindString(1, programId);
			
			insertProgram.bindString(2, programTypeId);
			
			insertProgram.bindString(3, defaultProgramTitle);
			
			insertProgram.bindLong(4, duration);
			
			insertProgram.bindLong(5, numTracks);
			
			insertProgram.bindLong(6, bHasVideos ? 1 : 0);
			
			insertProgram.bindLong(7, copyrightKey);
			
			if(pictureFileName != null)
				insertProgram.bindString(8, pictureFileName);
			else
				insertProgram.bindNull(8);
			
			if(program.has("updated") && !program.isNull("updated"))
			{
				String updateDate = program.getString("updated").trim();
				if (updateDate.length() == 10 && !updateDate.equals("0100-01-01"))
				{
					int year = Integer.parseInt(updateDate.substring(0,4));
					int month = Integer.parseInt(updateDate.substring(5,7));
					int day = Integer.parseInt(updateDate.substring(8,10));
					new Date(year, month, day);
				}
			}
			
			// A key violation is only logged. The program is still added to the map and to the
			// new-programs list.
			try {
				insertProgram.executeInsert();
			} catch (SQLiteConstraintException e) {
				Log.e(LOG_TAG, "Programs: Failed to insert program: Key Violation: " + programId);
			}
			
			// Add the program to the map - even though it isn't fully downloaded yet
			mMapProgram.put(programId, new ProgramInfo(feedProcessedDateTimeUTC, 0)); 
				
			UserPreferences.getInstance().addToNewPrograms(programId);
			
			Log.d(LOG_TAG, "Added new program: " + programId);
			
			// ======================= VIDEO =============================
			
				if(bHasVideo)
					video(programId, key);
	
			// ======================= OLD_PROGRAMS INSERT =============================
			
				if(program.has("old_programs"))
				{
					// Record the old programs that this new program replaces.
					JSONArray oldPrograms = program.getJSONArray("old_programs");
					
					if(oldPrograms != null)
						oldPrograms(programId, oldPrograms);
				}
		}
		
		// Pass the programId to the caller, verifying that the program was part of the feed
		return programId;
		
	}
	
	/**
	 * Every set row under this program ID is replaced. The plain INSERT is not guarded here, so if
	 * it fails the whole parse is aborted.
	 */
	private void oldPrograms(String programId, JSONArray oldPrograms) throws JSONException
	{
		if(oldPrograms == null) // If there are no "old_program" elements
			return;
		
		deleteProgramSet.bindString(1, programId);
		deleteProgramSet.executeUpdateDelete();

		for(int i = 0; i < oldPrograms.length(); i++)
		{
			String oldProgramId = oldPrograms.getString(i);
			insertProgramSet.bindString(1, oldProgramId);
			insertProgramSet.bindString(2, programId);
			insertProgramSet.executeInsert();
		}
	}
	
	// Parse a LanguagesPrograms object, which is within a Language object.  This involves 
	//  inserting into Programs and LanguagesPrograms.
	private void programsLanguages(SQLiteDatabase db, JSONObject programsLanguages, int languageId, String feedProcessedDateTimeUTC) throws JSONException
	{	
		// A missing "program" key throws and aborts the whole parse. An empty array is only
		// logged.
		JSONArray program = programsLanguages.getJSONArray("program"); // Note: this should be "program" not "programs"
		
		if (program.length() == 0)
			Log.d(LOG_TAG, "Language " + languageId + " has no GRN programs");
		
		for(int i = 0; i < program.length(); i++) // means that there may be zero programs
		{						
			JSONObject thisProgram = program.getJSONObject(i);
			
			String PROGRAM_ID = programs(db, thisProgram, feedProcessedDateTimeUTC);
			
			if(PROGRAM_ID == null)
				continue; // don't process related items for this program
			
			// A program without a "primary" value is linked as primary.
			int isPrimary = thisProgram.optInt("primary", 1);

			insertLanguagesPrograms.bindString(1, PROGRAM_ID);
			
			insertLanguagesPrograms.bindLong(2, languageId);
			
			insertLanguagesPrograms.bindLong(3, isPrimary);

			try {
				insertLanguagesPrograms.execute();
			} catch (SQLiteConstraintException e) {
				Log.e(LOG_TAG, "ProgramsLanguages: Key Violation: programId: " + PROGRAM_ID + ", languageID: " + languageId);
			}
		}
	}
	//***************this populates the alternate names table in the database.
	//General Alternate Language Names information here.
    //  Delete before inserting, so that this kind of feed can be fully executed as many times as needed.
	private void alternateNames(JSONArray alternateNames, int languageId) throws JSONException
	{
		deleteAlternateLanguageName.bindLong(1, languageId);
		deleteAlternateLanguageName.execute();
		
		for(int i = 0; i < alternateNames.length(); i++){
			
			try{
				JSONObject alternate = alternateNames.getJSONObject(i);
					
				String name = alternate.getString("name");
				String ietf = alternate.optString("ietf");
				
				insertAlternateLanguageName.bindLong(1, languageId);
				
				insertAlternateLanguageName.bindString(2, name.trim());
				
				// optString gives "" for a missing "ietf", and that is stored as NULL.
				if(ietf.length() == 0)
					insertAlternateLanguageName.bindNull(3);
				else
					insertAlternateLanguageName.bindString(3, ietf.trim());
				
				insertAlternateLanguageName.execute();
				
			}catch(SQLiteConstraintException e){Log.e(LOG_TAG, "AlternateNames: Primary Key Violation: languageId: " + languageId);}
		}
	}
	
	// Returns the iso_id for the iso_code, inserting the code if it is new, or 0 for a blank code
	private int isoList(String isoCode) throws JSONException{	
		int iso_id;

		// A three-space code means there is no ISO code. The caller stores the returned 0 as NULL.
		if (isoCode.equals("   ")) return 0;
		
		// The map is kept up to date with new inserts, so a code that repeats in the feed gets the
		// same ID without another insert.
		if(mMapISO.containsKey(isoCode))
		{
			iso_id = mMapISO.get(isoCode);
		}
		else
		{
			insertISOList.bindString(1, isoCode);
		
			iso_id = (int)insertISOList.executeInsert();
		
			// Add it to the map
			mMapISO.put(isoCode, iso_id);
		}
		
		return iso_id;
	}
	
	//*****************************************Language level***************************************************************//
	// Insert into Languages
	private void languages(SQLiteDatabase db, JSONArray languages, String feedProcessedDateTimeUTC) throws JSONException{
		
		for(int i = 0; i < languages.length(); i++){
			
			// Get all the values prior to issuing the database operations.
			JSONObject languagesObject = languages.getJSONObject(i);
			
			// The "id", "name", "alternateNames" and "programs" keys are required, and "id" and
			// "parentId" must parse as integers. Otherwise the exception aborts the whole parse.
			int languageId = Integer.parseInt(languagesObject.get("id").toString());
			
			String defaultLanguageName = languagesObject.get("name").toString();
			
			String nameIn = languagesObject.optString("nameIetf");
			
			String languageLocale = languagesObject.optString("ietf");
			
			int ISO_ID = 0;
			if (languagesObject.has("iso"))
				ISO_ID = isoList(languagesObject.get("iso").toString());
			
			int ISO_ID_MACRO = 0;
			if (languagesObject.has("macro"))
				ISO_ID_MACRO =  isoList(languagesObject.get("macro").toString());
			
			int parentId = 0;
			if (languagesObject.has("parentId"))
				parentId = Integer.parseInt(languagesObject.get("parentId").toString());
				
			int audioSample = 0;
			if (languagesObject.has("audioSample"))
			{
				String s = languagesObject.getString("audioSample");
				
				// Only "1" and "true" (in any case) give 1. An empty string, "0", "false" or any
				// other text such as "yes" leaves 0.
				if(s.length() == 0)
					audioSample = 0;
				else if(s.equals("1"))
					audioSample = 1;
				else if(s.equals("0"))
					audioSample = 0;
				else if(s.equalsIgnoreCase("true"))
					audioSample = 1;
				else if(s.equalsIgnoreCase("false"))
					audioSample = 0;
			}

			//*****************************************Languages insert***************************************************************//
			
			insertLanguages.bindLong(1, languageId);

			insertLanguages.bindString(4, defaultLanguageName);
			
			// A 0 from isoList or from a missing key is stored as NULL. The same applies to the
			// macro code and the parent ID below.
			if(ISO_ID == 0)
				insertLanguages.bindNull(2);
			else
				insertLanguages.bindLong(2, ISO_ID);
			
			if(ISO_ID_MACRO == 0)
				insertLanguages.bindNull(3);
			else
				insertLanguages.bindLong(3, ISO_ID_MACRO);
			
			insertLanguages.bindLong(5, (audioSample != 0) ? 1 : 0);

			if(nameIn.length() == 0)
				insertLanguages.bindNull(6);
			else	
				insertLanguages.bindString(6, nameIn);
			
			if(languageLocale.length() == 0)
				insertLanguages.bindNull(7);
			else
				insertLanguages.bindString(7, languageLocale);
			
			if(parentId == 0)
				insertLanguages.bindNull(8);
			else
				insertLanguages.bindLong(8, parentId);
			
			try {
				insertLanguages.execute();
			} catch (SQLiteConstraintException e) {
				Log.e(LOG_TAG, "Languages: Primary Key Violation: languageId: " + languageId);
			}
			//*****************************************alternate insert***************************************************************//
			alternateNames(languagesObject.getJSONArray("alternateNames"), languageId);
			
			
			//*****************************************program level***************************************************************//
			programsLanguages(db, languagesObject.getJSONObject("programs"), languageId, feedProcessedDateTimeUTC);
								
			//****************************************jf insert***************************************************************//
			if(languagesObject.has("jfIds"))
				jfLanguages(languagesObject.getJSONArray("jfIds"), languageId);
		}
	}
	
	private void jfLanguages(JSONArray jfLanguages, int grn_language_id) throws JSONException
	{
		// Existing rows for the language are not removed first, so IDs dropped from the feed stay
		// mapped.
		for(int i = 0; i < jfLanguages.length(); i++){
			
			int jf_language_id = jfLanguages.getInt(i); // each jfId is a number, not a JSONObject
			
			insertJfLanguages.bindLong(1, grn_language_id);
			
			insertJfLanguages.bindLong(2, jf_language_id);
			
			try {
				insertJfLanguages.execute();
			} catch (SQLiteConstraintException e) {
				Log.e(LOG_TAG, "JfLanguages: Key Violation: GRN language ID: " + grn_language_id + ", JF Language ID: " + jf_language_id);
			}
		}
	}
	
	private static boolean isNotSameOrEarlierDateTime(String dateTime1, String dateTime2)
	{
		// A value in any other shape gives false, so the caller skips the update. That includes
		// the empty string stored for a NULL date.
		if(dateTime1.length() != 19) // If the format is not the one we expect, then override
			return false; // Same as not being later
		
		if(dateTime2.length() != 19) // If the format is not the one we expect, then override
			return false; // Same as not being later
		
		if(!dateTime1.endsWith("+0000")) // If the format is not the one we expect, then override
			return false; // Same as not being later
		
		if(!dateTime2.endsWith("+0000")) // If the format is not the one we expect, then override
			return false; // Same as not being later
		
		// Plain string comparison is chronological only because both values passed the fixed
		// length of 19 and share the "+0000" suffix checked above. True means dateTime1 is
		// strictly earlier.
		return dateTime1.compareTo(dateTime2) < 0;
	}
}
