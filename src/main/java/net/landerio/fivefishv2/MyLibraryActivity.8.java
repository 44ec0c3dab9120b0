package net.landerio.fivefishv2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import androidx.appcompat.view.ActionMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.database.ProgramInfoRequestsManager;
import net.landerio.fivefish.downloads.PictureDownloader;
import net.landerio.fivefish.global.LocalizationUtils;
import net.landerio.fivefish.global.LocalizationUtils.AlternateLanguageName;
import net.landerio.fivefish.global.Utility;

public class MyLibraryActivity extends ActivityBase implements ActionMode.Callback {

	private static final String LOG_TAG;
	/**
	 * Set only when the list is built for a single selected language. It holds that language's id
	 * and its ancestor ids.
	 */
	private ArrayList<String> mAncestorLanguageIds;
	private String mSelectedCategoryId;
	private boolean mSelectedCategoryMode;
	private String mSelectedLanguageId;
	private boolean mSelectedLanguageMode;
	
	/**
	 * Builds the combined library list from GRN, JF, DBP and DBL queries, honouring the
	 * favourites, downloaded-only, hotspot and category preferences.
	 */
	private class LoadListDataTask extends ConcurrentAsyncTask<Void, Void, Boolean> {	
    	
        /**
         * Always returns a non-null list. It is empty when the task is cancelled early or the
         * database does not exist, and partial when cancelled during a query.
         */
        private ArrayList<ProgramDataType> getProgramListData(LoadListDataTask task) {
        	SQLiteDatabase db = null;
        	Cursor cur = null;
        	ArrayList<ProgramDataType> listData = new ArrayList<ProgramDataType>();
            long elapsedTime = SystemClock.elapsedRealtime();
            
            // A task cancelled before starting returns an empty list.
            if (task.isCancelled()) {
        		Log.d(LOG_TAG, "LoadListDataTask: CANCEL <<");
            	return listData;
            }
            
    		ArrayList<String> mediaComponentsNeedingLanguageDetails = new ArrayList<String>();
            
            // Get the list of languages and ancestor languages to generate the list of programs
    		String languageString = "";
    		// In selected-language mode the ancestor ids are also stored in mAncestorLanguageIds.
    		// In pinned-languages mode that field is left unchanged.
    		if (mSelectedLanguageMode) {
    			languageString = getLanguageStringIncludingAncestors(mSelectedLanguageId);
    			mAncestorLanguageIds = Utility.getIdsFromSqlString(languageString);
    		}  
    		else {
    			languageString = getLanguageStringIncludingAncestors(UserPreferencesV2.getInstance().getPinnedLanguagesAsString());
    		}
    		
    		// The column order of this SELECT is fixed by the cursor indexes read below (0 to 27),
    		// so adding, removing or moving a column means renumbering every getX call. For
    		// example, column 10 is the count of all Tracks rows and column 13 is the count of
    		// tracks whose picture starts with 'Import-'.
    		String sql = "SELECT P.default_program_title, P.grn_program_id, P.downloaded AS program_fully_downloaded, PT.picture_name, ";
    		sql = sql + "(SELECT SUM(track_size) FROM Tracks WHERE Tracks.grn_program_id = P.grn_program_id) AS program_size, ";
    		sql = sql + "(SELECT L.default_language_name FROM LanguagesPrograms AS LP INNER JOIN Languages L ON L.grn_language_id = LP.language_id ";
    		// When both 0 and 1 are allowed, ORDER BY isPrimary DESC with LIMIT 1 still picks a
    		// primary language first if the program has one.
    		sql = sql + "WHERE LP.program_id = P.grn_program_id AND LP.isPrimary IN (*PRIMARY*) ORDER BY isPrimary DESC LIMIT 1) AS program_language, ";
    		sql = sql + "(SELECT L.grn_language_id FROM LanguagesPrograms AS LP INNER JOIN Languages L ON L.grn_language_id = LP.language_id ";
    		sql = sql + "WHERE LP.program_id = P.grn_program_id AND LP.isPrimary IN (*PRIMARY*) ORDER BY isPrimary DESC LIMIT 1) AS program_language_id, ";
    		sql = sql + "(SELECT COUNT(*) FROM LanguagesPrograms AS LP INNER JOIN Languages L ON L.grn_language_id = LP.language_id ";
    		sql = sql + "WHERE LP.program_id = P.grn_program_id) AS numLanguages, "; 
    		sql = sql + "Video.reference AS video_id, P.number_tracks, ";
    		sql = sql + "(SELECT COUNT(*) FROM Tracks      WHERE Tracks.grn_program_id = P.grn_program_id) AS number_track_records, ";
    		sql = sql + "(SELECT COUNT(*) FROM Tracks      WHERE Tracks.grn_program_id = P.grn_program_id AND Tracks.track_downloaded=1) AS number_tracks_downloaded, ";
    		sql = sql + "(SELECT COUNT(*) FROM Tracks      WHERE Tracks.grn_program_id = P.grn_program_id AND Tracks.track_size_low_quality=0 AND Tracks.track_size_high_quality=0) AS number_tracks_without_download_sizes, ";
    		sql = sql + "(SELECT COUNT(*) FROM Tracks      WHERE Tracks.grn_program_id = P.grn_program_id AND Tracks.track_picture LIKE 'Import-%') AS number_tracks_imported_pictures, ";
    		sql = sql + "(SELECT SUM(track_duration) FROM Tracks WHERE Tracks.grn_program_id = P.grn_program_id) AS program_duration, ";
     		sql = sql + "P.program_duration AS program_duration_minutes, "; 
     		sql = sql + "PT.program_type_id, 'CAT:'+PT.program_type_id AS program_type_description, ";
     		sql = sql + "P.videos, P.prefix, P.date_time_last_feed_update, PT.org_id, ";
     		sql = sql + "(SELECT L.name_in FROM LanguagesPrograms AS LP INNER JOIN Languages L ON L.grn_language_id = LP.language_id WHERE LP.program_id = P.grn_program_id AND LP.isPrimary IN (*PRIMARY*) ORDER BY isPrimary DESC LIMIT 1) AS name_in, ";
     		sql = sql + "(SELECT COUNT(*) FROM ProgramFormats WHERE ProgramFormats.grn_program_id = P.grn_program_id) AS number_video_format_records, ";
    		sql = sql + "P.path, P.suffix, P.copyright_key, P.picture_file_name ";
    		sql = sql + "FROM Programs AS P "; 
    		sql = sql                         + "INNER JOIN ProgramType PT ON PT.program_type_id   = P.grn_program_type_id ";
    		sql = sql                         + "LEFT JOIN Video           ON Video.grn_program_id = P.grn_program_id ";
    		// Every *...* marker here must be replaced before rawQuery, or the statement is
    		// invalid SQL. Program type filtering, favourites and the language subquery are all
    		// injected as text.
    		sql = sql + "WHERE P.grn_program_id IN (*PROGRAM_TEST*) AND PT.org_id=0 *PROGRAM_TYPE_TEST* *DOWNLOADED_TEST* *FAVOURITES_TEST* ;";
    		      		
    		// Construct the GRN program code replacing several items
    		String programSql = "SELECT DISTINCT LP.program_id     FROM LanguagesPrograms AS LP WHERE LP.language_id IN (*LANGUAGEIDS*) AND LP.isPrimary IN (*PRIMARY*)".replace("*LANGUAGEIDS*", languageString);
    	
			// The inserted subquery still contains *PRIMARY*, so it must go in before the
			// *PRIMARY* replacement further down. Otherwise that marker would reach SQLite
			// unreplaced and the query would fail to parse.
			sql = sql.replace("*PROGRAM_TEST*", programSql);
			// The base WHERE already requires PT.org_id=0, so in category mode only a category
			// whose org id is 0 can return GRN rows.
			if (mSelectedCategoryMode)
				sql = sql.replace("*PROGRAM_TYPE_TEST*", "AND PT.org_id=*ORG_ID* AND PT.program_type_id=*PROGRAM_TYPE_ID*").replace("*ORG_ID*", "" + ProgramTypeDataType.getOrgIdFromProgramTypeIdString(mSelectedCategoryId)).replace("*PROGRAM_TYPE_ID*", "" + ProgramTypeDataType.getProgramTypeIdFromProgramTypeIdString(mSelectedCategoryId));
			else
				sql = sql.replace("*PROGRAM_TYPE_TEST*", "");
			
			// Get the downloaded programs if needed
        	ArrayList<ProgramDataType> downloadedAudioGrnPrograms = new ArrayList<ProgramDataType>();
        	ArrayList<ProgramDataType> downloadedVideoGrnPrograms = new ArrayList<ProgramDataType>();			
        	// These lists are only filled when one of the two per-row filters below will read
        	// them. In every other case they stay empty.
        	if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly() || UserPreferences.getInstance().getConnectedToHotspot()) {
        		downloadedAudioGrnPrograms = DownloadManagerActivity.getDownloadedGrnAudioPrograms(MyLibraryActivity.this, null, null);
        		downloadedVideoGrnPrograms = DownloadManagerActivity.getDownloadedGrnVideoPrograms(MyLibraryActivity.this, null, null);
        	}
			
        	// Get sets of audio/video programs on the local wi-fi hotspot
        	HashSet<String> localAudioProgramIds = new HashSet<String>();
        	HashSet<String> localVideoProgramIds = new HashSet<String>();
        	// Each set merges the normal and low-quality program sets, so a program counts as
        	// available on the hotspot if either quality is listed.
        	if (UserPreferences.getInstance().getConnectedToHotspot()) {						
        		
        		localAudioProgramIds.addAll(Utility.hashSetFromSqlString(UserPreferences.getInstance().getProgramSets("mp3")));
        		localAudioProgramIds.addAll(Utility.hashSetFromSqlString(UserPreferences.getInstance().getProgramSets("mp3-low")));
        		localVideoProgramIds.addAll(Utility.hashSetFromSqlString(UserPreferences.getInstance().getProgramSets("v-mp4")));
        		localVideoProgramIds.addAll(Utility.hashSetFromSqlString(UserPreferences.getInstance().getProgramSets("v-mp4-low")));
        	}
			
    		// Downloaded condition
    		sql = sql.replace("*DOWNLOADED_TEST*", "");
    		
    		// Favourites condition
    		if (UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly()) {
    			String programIds = UserPreferences.getInstance().getFavoriteProgramIdsAsStringForSql();
    			
    			// GRN audio and video favourites both match the plain GRN program id
    			programIds = programIds.replaceAll("GRNV#", "");
    			
    			sql = sql.replace("*FAVOURITES_TEST*", "AND P.grn_program_id IN (*FAVOURITES*)").replace("*FAVOURITES*", programIds);
    		} else {
    			sql = sql.replace("*FAVOURITES_TEST*", "");
    		}
    		// This replacement comes last because *PRIMARY* appears both in the column subqueries
    		// and in the program subquery inserted above. "0,1" lets related (non-primary)
    		// language links count, and "1" keeps only primary ones.
    		if (UserPreferencesV2.getInstance().getShowRelatedContent())
    			sql = sql.replace("*PRIMARY*", "0,1");
    		else
    			sql = sql.replace("*PRIMARY*", "1");    			
    		    			
            // If the database is missing, an empty list is returned and no query is run.
            if (!verifyDatabaseExistence())
            	return listData;      
			            
            FiveFishDatabaseHelper ffDbHelper = new FiveFishDatabaseHelper();		
            // All four queries and the database close run under the helper's lock. The cursors are
            // closed before db.close() below, which must stay last inside this block.
            synchronized (ffDbHelper.getDbLock()) {
	            db = ffDbHelper.getReadableDatabase();
	            
	            Log.d(LOG_TAG, "getProgramListData: Submit GRN query");
	    		cur = db.rawQuery(sql, null);
	    		
	    		// Cancellation is checked before the first row and at the top of every row. A
	    		// break leaves listData holding whatever was added so far, and that partial list
	    		// is still returned.
	    		if (!task.isCancelled() && cur.moveToFirst())
	    		{
	                // Determine if we can request background data, for downloading program and track information
	                boolean canRequestBackgroundData = UserPreferencesV2.getInstance().canRequestBackgroundData(getApplicationContext());
					while (true) {
						if (task.isCancelled()) break;
						String programName = cur.getString(0);
						String programId = cur.getString(1);
						boolean programDownloaded = (cur.getInt(2) != 0);
						String pictureName = cur.getString(3);
						
						int programSize = cur.getInt(4);
						String programLanguage = cur.getString(5);
						String languageId = cur.getString(6);
						int numLanguages = cur.getInt(7);
						String videoId = cur.getString(8);
						int numberTracks = cur.getInt(9);
						int numberTracksWithoutTrackInfo = cur.getInt(10);
						int numberTracksDownloaded = cur.getInt(11);
						int numberTracksWithoutSizes = cur.getInt(12);
						int numberTracksWithoutPictures = cur.getInt(13);
						int programDuration = cur.getInt(14);
						int programDurationMinutes = cur.getInt(15); 
						int programTypeId = cur.getInt(16);
						String programTypeDescription = cur.getString(17);
						boolean hasVideo = (cur.getInt(18) != 0);
						
						// hasAudio depends only on the number_tracks column. A program with tracks
						// and a Video row therefore produces two list entries, while one with zero
						// tracks produces at most the video entry.
						boolean hasContent = numberTracks > 0;
						boolean hasAudio = numberTracks > 0;
						
						String prefix = "A";
						if (!cur.isNull(19))
							prefix = cur.getString(19);
						
						String dateTimeLastFeedUpdate = null;
						if (!cur.isNull(20))
							dateTimeLastFeedUpdate = cur.getString(20);

						int orgId = cur.getInt(21);
						
						String languageNameIn = null;
						if (!cur.isNull(22))
							languageNameIn = cur.getString(22);
						
						int numberVideoFormatRecords = cur.getInt(23);						
						
						String path = "";
						if (!cur.isNull(24))
							path = cur.getString(24);
						String suffix = "";
						if (!cur.isNull(25))
							suffix = cur.getString(25);
						String copyrightKey = cur.getString(26);

						String customPicture = null;
						if (!cur.isNull(27))
							customPicture = cur.getString(27);

						// Localize name to the calling language
						String systemLanguageIdForLocalization = SystemInfoHelper.getLocaleAsInterfaceLanguage();
						
						// Load the list of alternate names for the language, for the calling language
						ArrayList<AlternateLanguageName> listOfAvailableLanguageAlternateNames = AlternateLanguageName.loadNamesForLanguage(db, languageId, systemLanguageIdForLocalization);
						
						String defaultName = programLanguage;
						programLanguage = LocalizationUtils.getLocalizedNameForLanguage(MyLibraryActivity.this, defaultName, languageId, languageNameIn, systemLanguageIdForLocalization, listOfAvailableLanguageAlternateNames);
						
						// SUM over no tracks is NULL and getInt returns 0 for it, so the stored
						// minutes are used instead. For example, 12 minutes gives 720.
						if (programDuration == 0)
							programDuration = programDurationMinutes * 60;

						String language = programLanguage;
						// With several languages the full list replaces the single name, so the id
						// suffix is only ever added for single-language programs.
						if (numLanguages > 1)
						{
							// List all the languages of the program
							language = ProgramDataType.getLanguagesForProgram(MyLibraryActivity.this, db, programId);
						}
						else if (UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds()) {
							// No space is inserted before the parenthesis, so the result reads
							// like "Name(123)".
							language += "(" + languageId + ")";
						}
						
                        // Requests are only queued when background data is allowed.
                        // Language-detail requests collected here are sent after the database lock
                        // is released.
                        if (canRequestBackgroundData) {
                            downloadTrackInfoIfNeeded(programId, dateTimeLastFeedUpdate, numberTracksWithoutTrackInfo, numberTracks, numberTracksWithoutPictures, numberTracksWithoutSizes, hasAudio, hasVideo, numberVideoFormatRecords, mediaComponentsNeedingLanguageDetails);
                        
                            // Download picture if needed
                            if (customPicture != null) {
                            	ArrayList<String> fileNames = new ArrayList<String>(Arrays.asList(customPicture));
                            	PictureDownloader.downloadAnyRequiredPictures(fileNames);
                            }
                        }
						
						if (hasAudio)
						{
							boolean show = true;
		
							boolean fullyDownloaded = false;
							
							// Determine if the option is filtering by downloaded only
							if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly() || UserPreferences.getInstance().getConnectedToHotspot()) {
								fullyDownloaded = false;
								for (ProgramDataType item : downloadedAudioGrnPrograms)
								{
									
									String id = item.getProgramId();
									if (id.equals(programId))
									{
										fullyDownloaded = true;
										break;
									}
								}
							}
							
							if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly())
							{
								show = fullyDownloaded;
							}
							
							// On a hotspot an audio entry stays visible only if it is downloaded
							// or listed in the hotspot audio sets. With downloaded-only also on,
							// it must be downloaded.
							if (show && UserPreferences.getInstance().getConnectedToHotspot()) {								
								if (!fullyDownloaded && !localAudioProgramIds.contains(programId))
									show = false;								
							}
		                    if (show) {
								ProgramDataType programData = new ProgramDataType(programName, programId, orgId, programTypeId, programTypeDescription, pictureName, customPicture, programLanguage, language, languageId, numLanguages, programDownloaded, numberTracks, numberTracksWithoutTrackInfo, numberTracksDownloaded, programSize, programDuration, videoId, hasContent, path, prefix, suffix);
								programData.setCopyrightKey(copyrightKey);
								listData.add(programData);
		                	}
						}
						
	                    if (hasVideo) {
	                    	// The downloaded check for video compares against this video program
	                    	// id. The hotspot check below compares the plain GRN id against the
	                    	// video sets.
	                    	String videoId2 = GrnVideoDetailActivity.makeGrnVideoProgramId(programId);
							boolean fullyDownloaded = false;	// Determine if this is downloaded
							
							boolean show = true;
							if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly() || UserPreferences.getInstance().getConnectedToHotspot()) {
								fullyDownloaded = false;
								for (ProgramDataType item : downloadedVideoGrnPrograms)
								{
									String id = item.getProgramId();
									if (id.equals(videoId2))
									{
										fullyDownloaded = true;
										break;
									}
								}
							}
							
							if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly())
							{
								show = fullyDownloaded;
							}
							
							if (show && UserPreferences.getInstance().getConnectedToHotspot()) {								
								if (!fullyDownloaded && !localVideoProgramIds.contains(programId))
									show = false;								
							}
	                    	if (show) {
								// Video entries carry zero track counts and size and an empty
								// video id, so track-based logic treats them as having no audio
								// tracks.
								ProgramDataType programData = new ProgramDataType(programName, videoId2, orgId, programTypeId, programTypeDescription, pictureName, customPicture, programLanguage, language, languageId, numLanguages, programDownloaded, 0, 0, 0, 0, programDuration, "", hasContent, path, prefix, suffix);
								programData.setCopyrightKey(copyrightKey);
								listData.add(programData);
	                    	}
	                    }
						
						// moveToNext returns false after the last row, which is the only normal
						// exit from this loop.
						if (!cur.moveToNext()) 
							break;
					};
	    		}
	    		
	    		// Close this cursor
				cur.close();
	            
	            // JF media components
	            if (FivefishV2Application.getInstance().getEnableJfFeatures() && !UserPreferences.getInstance().getConnectedToHotspot()) {            
		            // JF, DBP and DBL content is skipped while connected to a hotspot, so hotspot
		            // mode lists GRN programs only.
		            sql = "SELECT 'CAT:'+PT.program_type_id AS ProgramName, " +
		    		"("+JFVideoDetailActivity.makeProgramIdForSql()+") AS ProgramId, PT.picture_name as PictureName, L.default_language_name AS LanguageName, L.grn_language_id AS LanguageId, PT.program_type_id AS ProgramTypeId, 'CAT:'+PT.program_type_id AS ProgramTypeDescription, " +
		    		"PT.collection_id AS JfMediaComponentId, JL.jf_language_id AS JfLanguageId, PT.org_id, L.name_in " +
		    		"FROM ProgramType PT INNER JOIN JfMediaComponentsLanguages JMCL "+
		    		"ON JMCL.jf_media_component_id=PT.collection_id INNER JOIN JfLanguages JL ON JL.jf_language_id=JMCL.jf_language_id "+
		    		"INNER JOIN Languages L ON L.grn_language_id=JL.grn_language_id WHERE PT.org_id=23 "+
		    		"AND JL.grn_language_id IN (*LANGUAGEIDS*) *PROGRAM_TYPE_TEST* *FAVOURITES_TEST* ";
		            sql = sql.replace("*LANGUAGEIDS*", languageString);
		            
		   		 	if (mSelectedCategoryMode)
		   			 	sql = sql.replace("*PROGRAM_TYPE_TEST*", "AND PT.org_id=*ORG_ID* AND PT.program_type_id=*PROGRAM_TYPE_ID*").replace("*ORG_ID*", "" + ProgramTypeDataType.getOrgIdFromProgramTypeIdString(mSelectedCategoryId)).replace("*PROGRAM_TYPE_ID*", "" + ProgramTypeDataType.getProgramTypeIdFromProgramTypeIdString(mSelectedCategoryId));
		   		 	else {
		   			 	sql = sql.replace("*PROGRAM_TYPE_TEST*", "");
		            }
		   		 
		   		 	if (UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly()) {
		   		 		sql = sql.replace("*FAVOURITES_TEST*", "AND (*JF_PROGRAMID*) IN (*FAVOURITES*)").replace("*FAVOURITES*", UserPreferences.getInstance().getFavoriteProgramIdsAsStringForSql()).replace("*JF_PROGRAMID*", JFVideoDetailActivity.makeProgramIdForSql());
		    		} else {
		    			sql = sql.replace("*FAVOURITES_TEST*", "");
		    		}		            
		            Log.d(LOG_TAG, "getProgramListData: Submit JF query");
		            // IF NOT EXISTS makes this a no-op after the first run, so it can safely
		            // execute on every load before the JF join on jf_language_id.
		            db.execSQL("CREATE INDEX IF NOT EXISTS IX_JFLANGUAGES ON JfLanguages(jf_language_id)");
		            cur = db.rawQuery(sql, null);
		            
		    		if (!task.isCancelled() && cur.moveToFirst())
		    		{
		    			Log.d(LOG_TAG, "getProgramListData: Submit JF query-1");
		    			while (true) {
		    				if (task.isCancelled()) break;
		    				
		    				// Get field values
		                	String programId = cur.getString(1);
		                	String pictureName = cur.getString(2);
		                	String languageName = cur.getString(3);
		                	String languageId = cur.getString(4);
		                	int programTypeId = cur.getInt(5);
		                    String jfMediaComponentId = cur.getString(7);
		                    int jfLanguageKey = cur.getInt(8);
		                    int orgId = cur.getInt(9);
		                    
							String languageNameIn = null;
							if (!cur.isNull(10))
								languageNameIn = cur.getString(10);
			                    
		                    // JF downloads are checked per media component and language key, not
		                    // against a preloaded list.
		                    if (!UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly() || JFVideoDetailActivity.downloadedContentExistsForJfComponent(jfLanguageKey, jfMediaComponentId)) {

		                    	// Localize name to the calling language
		        				String systemLanguageIdForLocalization = SystemInfoHelper.getLocaleAsInterfaceLanguage();
		                    	
		        				// Load the list of alternate names for the language, for the calling language
		        				ArrayList<AlternateLanguageName> listOfAvailableLanguageAlternateNames = AlternateLanguageName.loadNamesForLanguage(db, languageId, systemLanguageIdForLocalization);
		        				
		        				String defaultName = languageName;
		        				languageName = LocalizationUtils.getLocalizedNameForLanguage(MyLibraryActivity.this, defaultName, languageId, languageNameIn, systemLanguageIdForLocalization, listOfAvailableLanguageAlternateNames);
		        				
			                    String programName = ProgramDataType.getNameForProgramType(MyLibraryActivity.this, orgId, programTypeId);
			                    
			                    String programDescription = ProgramDataType.getDescriptionForProgramType(MyLibraryActivity.this, orgId, programTypeId);
			                    
								ProgramDataType programData = new ProgramDataType(programName, programId, programTypeId, programDescription, pictureName, languageName, languageId, jfMediaComponentId, jfLanguageKey, 0);
			                    
			                    listData.add(programData);
								Log.d(LOG_TAG, "getProgramListData: Submit JF query-2");
		                    }
		    				
		    				if (!cur.moveToNext()) 
		    					break;
		    			};
	    				Log.d(LOG_TAG, "getProgramListData: Submit JF query-3");
		    		}
		    		cur.close();
	    			Log.d(LOG_TAG, "getProgramListData: Submit JF query-4");
	            }
	            
	            // DBP programs
	            if (FivefishV2Application.getInstance().getEnableDbpFeatures() && !UserPreferences.getInstance().getConnectedToHotspot()) {            
		            sql = "SELECT IFNULL(V.version_name, IFNULL(V.language_name, version_id)) AS ProgramName, PT.picture_name as PictureName, " +
		    		"L.default_language_name AS LanguageName, L.grn_language_id AS LanguageId, PT.program_type_id AS ProgramTypeId, " +
		    		"'CAT:'+PT.program_type_id AS ProgramTypeDescription, V.dbp_language_id, V.version_id, IFNULL(V.is_drama,0), " +
		    		"V.drama_and_nondrama, V.has_audio,V.has_text,IFNULL(V.has_video,0)," +
		    		"("+DbpCommon.makeProgramIdForSql()+") AS ProgramId, " +
		    		"PT.org_id, L.name_in " +
		    		"FROM DbpVersions V INNER JOIN ProgramType PT "+
		    		"ON PT.program_type_id=V.dbp_program_type_id INNER JOIN DbpLanguages DL ON DL.dbp_language_id=V.dbp_language_id "+
		    		"INNER JOIN Languages L ON L.grn_language_id=DL.grn_language_id WHERE PT.org_id=31 "+
		    		"AND DL.grn_language_id IN (*LANGUAGEIDS*) AND (V.has_audio<>0 OR V.has_text<>0 OR IFNULL(V.has_video, 0)<>0) *PROGRAM_TYPE_TEST* *FAVOURITES_TEST* *DBP_TEXT_ONLY_TEST* ";
		            sql = sql.replace("*LANGUAGEIDS*", languageString);
		            
		   		 	if (mSelectedCategoryMode)
		   			 	sql = sql.replace("*PROGRAM_TYPE_TEST*", "AND PT.org_id=*ORG_ID* AND PT.program_type_id=*PROGRAM_TYPE_ID*").replace("*ORG_ID*", "" + ProgramTypeDataType.getOrgIdFromProgramTypeIdString(mSelectedCategoryId)).replace("*PROGRAM_TYPE_ID*", "" + ProgramTypeDataType.getProgramTypeIdFromProgramTypeIdString(mSelectedCategoryId));
		   		 	else {
		   			 	sql = sql.replace("*PROGRAM_TYPE_TEST*", "");
		            }
		   		 
        			// This stays null unless downloaded-only is on. The loop that reads it checks
        			// the preference again and depends on it returning the same value.
        			ArrayList<ProgramDataType> downloadedDbpPrograms = null;
                	if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly()) {
                		downloadedDbpPrograms = DownloadManagerActivity.getDownloadedDbpPrograms(MyLibraryActivity.this, null, null);
                	}
                	
		   		 	if (UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly()) {
		   		 		sql = sql.replace("*FAVOURITES_TEST*", "AND (*DBP_PROGRAMID*) IN (*FAVOURITES*)").replace("*FAVOURITES*", UserPreferences.getInstance().getFavoriteProgramIdsAsStringForSql()).replace("*DBP_PROGRAMID*", DbpCommon.makeProgramIdForSql());
		    		} else {
		    			sql = sql.replace("*FAVOURITES_TEST*", "");
		    		}
		   		 	
		   		 	// The text-only preference is read, but only audio or video content is listed
		   		 	UserPreferencesV2.getInstance().getShowTextOnlyContent();
		   		 	// The WHERE clause already requires audio, text or video. This extra condition
		   		 	// drops versions that have text only.
		   		 	String textOnly = "AND (V.has_audio<>0 OR IFNULL(V.has_video, 0)<>0)";
		   		 	sql = sql.replace("*DBP_TEXT_ONLY_TEST*", textOnly);
		   		 	
		            Log.d(LOG_TAG, "getProgramListData: Submit DBP query");
		            cur = db.rawQuery(sql, null);
		            
		    		if (!task.isCancelled() && cur.moveToFirst())
		    		{
		    			while (true) {
		    				if (task.isCancelled()) break;
		    				
		    				// Get field values
		                	String programName = cur.getString(0);
		                	String pictureName = cur.getString(1);
		                	String languageName = cur.getString(2);
		                	String languageId = cur.getString(3);
		                	int programTypeId = cur.getInt(4);
		                    String dbpLanguageId = cur.getString(6);
		                    String dbpVersionId = cur.getString(7);
		                    boolean isDrama = (cur.getInt(8) != 0);
		                    boolean isDnd = (cur.getInt(9) != 0);
		                    boolean hasAudio = (cur.getInt(10) != 0);
		                    boolean hasText = (cur.getInt(11) != 0);
		                    boolean hasVideo = cur.getInt(12) != 0;
		                    String programId = cur.getString(13);
		                    int orgId = cur.getInt(14);
		                    
							String languageNameIn = null;
							if (!cur.isNull(15))
								languageNameIn = cur.getString(15);

		            		// This assumes version ids of at least three characters, or substring
		            		// throws. For example, "ABCDEF" splits into "ABC" and "DEF".
		            		String primaryMediaType = dbpVersionId.substring(0, 3);
		            		String mediaVersionCode = dbpVersionId.substring(3);
		                    
			            	// Versions with video are listed only on Android 6.0 (API 23) and
			            	// later. Below that, only non-video versions appear.
			            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || !hasVideo) {
			                    boolean include = true;
			                    if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly()) {
			                    	boolean foundProgram = false;
			                    	for (ProgramDataType p : downloadedDbpPrograms) {
			                    		if (p.getProgramId().equals(programId)) {
			                    			foundProgram = true;
			                    			break;
			                    		}
			                    	}
			                    	if (!foundProgram) include = false;
			                    }
			                    
			                    if (include) {
			                    	
			                    	// Localize the drama-type field if needed.
			    		    		String version_name = DbpCommon.formatVersionName(MyLibraryActivity.this, programName, isDrama, isDnd, hasVideo);			    		    		
			    		    		
									// Prefix the version name with the media version code
			    		    		if (!version_name.startsWith(mediaVersionCode + " "))
			    		    		{
			    		    			version_name = mediaVersionCode + " " + version_name;
			    		    		}	                    
			                    	
			                    	// Localize name to the calling language
			        				String systemLanguageIdForLocalization = SystemInfoHelper.getLocaleAsInterfaceLanguage();
			                    	
			        				// Load the list of alternate names for the language, for the calling language
			        				ArrayList<AlternateLanguageName> listOfAvailableLanguageAlternateNames = AlternateLanguageName.loadNamesForLanguage(db, languageId, systemLanguageIdForLocalization);
			        				
			        				String defaultName = languageName;
			        				languageName = LocalizationUtils.getLocalizedNameForLanguage(MyLibraryActivity.this, defaultName, languageId, languageNameIn, systemLanguageIdForLocalization, listOfAvailableLanguageAlternateNames);
			        				
			                    	String programDescription = ProgramDataType.getDescriptionForProgramType(MyLibraryActivity.this, orgId, programTypeId);
			                    	
			                    	boolean isAptContent = (hasVideo || hasText || hasAudio);
			                    	if (isAptContent) {
			                    		ProgramDataType programData = new ProgramDataType(version_name, programId, programTypeId, programDescription, pictureName, languageName, languageId, primaryMediaType, mediaVersionCode, isDrama, 0);
			                    		
			                    		listData.add(programData);
			                    	}
			                    }
			            	}
			            	
		    				if (!cur.moveToNext()) 
		    					break;
		    			};
		    		}
		    		cur.close();
	            }
	            
	            // DBL programs
	            if (FivefishV2Application.getInstance().getEnableDblFeatures() && !UserPreferences.getInstance().getConnectedToHotspot()) {            
		            String sql2 = "SELECT B.dbl_id, B.grn_language_id, L.default_language_name, B.name, B.name_local, PT.program_type_id, PT.picture_name FROM DblBibles B " +
		            		"INNER JOIN Languages L ON B.grn_language_id=L.grn_language_id " + 
		            		"INNER JOIN ProgramType PT ON PT.org_id=31 AND PT.program_type_id=B.program_type_id " +
		            		"WHERE B.grn_language_id IN (*LANGUAGEIDS*) *PROGRAM_TYPE_TEST* *FAVOURITES_TEST* *DBL_TEXT_ONLY_TEST* ";
		            sql2 = sql2.replace("*LANGUAGEIDS*", languageString);
		    		
		   		 	if (mSelectedCategoryMode)
		   		 		sql2 = sql2.replace("*PROGRAM_TYPE_TEST*", "AND PT.org_id=*ORG_ID* AND PT.program_type_id=*PROGRAM_TYPE_ID*").replace("*ORG_ID*", "" + ProgramTypeDataType.getOrgIdFromProgramTypeIdString(mSelectedCategoryId)).replace("*PROGRAM_TYPE_ID*", "" + ProgramTypeDataType.getProgramTypeIdFromProgramTypeIdString(mSelectedCategoryId));
		   		 	else {
		   		 		sql2 = sql2.replace("*PROGRAM_TYPE_TEST*", "");
		            }
		   		 
        			ArrayList<ProgramDataType> downloadedDblPrograms = null;
                	if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly())
                		downloadedDblPrograms = DownloadManagerActivity.getDownloadedDbpPrograms(MyLibraryActivity.this, null, null);
                	
		   		 	if (UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly())
		   		 		sql2 = sql2.replace("*FAVOURITES_TEST*", "AND (*DBL_PROGRAMID*) IN (*FAVOURITES*)").replace("*FAVOURITES*", UserPreferences.getInstance().getFavoriteProgramIdsAsStringForSql()).replace("*DBL_PROGRAMID*", DblCommon.makeProgramIdForSql());
		    		else
		    			sql2 = sql2.replace("*FAVOURITES_TEST*", "");
		   		 	
		   		 	// The text-only preference is read, but only audio content is listed
		   		 	UserPreferencesV2.getInstance().getShowTextOnlyContent();
		   		 	String textOnly = "AND (B.has_audio<>0)";
		   		 	sql2 = sql2.replace("*DBL_TEXT_ONLY_TEST*", textOnly);
		            
		            Log.d(LOG_TAG, "getProgramListData: Submit DBL query");
		            cur = db.rawQuery(sql2, null);
		            
		    		if (!task.isCancelled() && cur.moveToFirst())
		    		{
		    			while (true) {
		    				if (task.isCancelled()) break;
		    				
		    				// Get field values
		    				String dblId = cur.getString(0);
		                	String programName = cur.getString(3);
		                	// DBL program ids are built in Java from dbl_id. The favourites filter
		                	// builds the same id in SQL through DblCommon.makeProgramIdForSql.
		                	String programId = DblCommon.makeProgramId(dblId);
		                	String languageId = cur.getString(1);
		                	String languageName = cur.getString(2);
		                	int programTypeId = cur.getInt(5);
		                    String pictureName = cur.getString(6);


			            	boolean include = true;				            
			            	
		                	// Filter by the downloaded programs
		                    if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly()) {
		                    	boolean foundProgram = false;
		                    	for (ProgramDataType p : downloadedDblPrograms) {
		                    		if (p.getProgramId().equals(programId)) {
		                    			foundProgram = true;
		                    			break;
		                    		}
		                    	}
		                    	if (!foundProgram) include = false;
		                    }
		                    
		                    if (include) {
			                    
		                    	// Localize name to the calling language
		        				String systemLanguageIdForLocalization = SystemInfoHelper.getLocaleAsInterfaceLanguage();
		                    	
		        				// Load the list of alternate names for the language, for the calling language
		        				ArrayList<AlternateLanguageName> listOfAvailableLanguageAlternateNames = AlternateLanguageName.loadNamesForLanguage(db, languageId, systemLanguageIdForLocalization);
		        				
		        				String defaultName = languageName;
		        				// The DBL query selects no name_in column, so null is passed for
		        				// it.
		        				languageName = LocalizationUtils.getLocalizedNameForLanguage(MyLibraryActivity.this, defaultName, languageId, null, systemLanguageIdForLocalization, listOfAvailableLanguageAlternateNames);
		        				
		                    	String programDescription = ProgramDataType.getDescriptionForProgramType(MyLibraryActivity.this, 31, programTypeId);
		                    	
		                    	ProgramDataType programData = new ProgramDataType(programName, programId, programTypeId, programDescription, pictureName, languageName, languageId);
		                    	
		                    	listData.add(programData);
		                    }
			            	
		    				if (!cur.moveToNext()) 
		    					break;
		    			};
		    		}
		    		cur.close();
	            }
	            
	    		// Closing here means no later step in this method may use db or a cursor from it.
	    		db.close();
            }        		    

			// On cancellation the queued language-detail requests are dropped and the partial list
			// is returned.
			if (task.isCancelled()) {
        		Log.d(LOG_TAG, "getProgramListData: Exiting from running LoadListDataTask: 3");
	    		return listData;
			}			

            // Sent after the lock is released, and only when at least one row queued a media
            // component.
            if (mediaComponentsNeedingLanguageDetails.size() > 0)
            	ProgramInfoRequestsManager.getInstance().downloadProgramInfos(mediaComponentsNeedingLanguageDetails, null);
            
            Log.d(LOG_TAG, "getProgramListData: ElapsedTime = " + (SystemClock.elapsedRealtime() - elapsedTime) + " (msec)");

        	return listData;
        }
    }
}
