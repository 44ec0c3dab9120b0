package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.LocalizationUtils;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;

public final class LanguageSearchCommon {

	public static final String LOG_TAG = "LanguageSearchCommon";

	/**
	 * The cache file name includes each constant's ordinal, so reordering these constants makes
	 * cache files be read under a different scenario.
	 */
	public enum SavedLanguageScenarioType {
		AlternatesOn_IndigenousOn,
		AlternatesOff_IndigenousOff,
		AlternatesOff_IndigenousOn,
		AlternatesOn_IndigenousOff,
		None
	}


	// The scenario can be any of: None, AlternatesOn_IndigenousOn, AlternatesOff_IndigenousOff,
	// AlternatesOff_IndigenousOn, AlternatesOn_IndigenousOff
	// If the scenario is None, then don't look for any saved language records. Create a new list from scratch
	// and don't save it to a file.
	public static ArrayList<LanguageDataType> getSearchData(Context context, ProgressUpdater progressUpdater, SavedLanguageScenarioType scenario, String userCurrentLocationId, boolean alternates, boolean indigenous) {
		if (scenario != SavedLanguageScenarioType.None) {
			// See if we have a saved language list in the cache file and if it is current. If so, return it
			ArrayList<LanguageDataType> savedLanguages = getSavedLanguages(progressUpdater, scenario);
			if (savedLanguages != null)
				return savedLanguages;
		}

		// No saved list, so we must generate it.

		String selectSql;
		// Stays null unless a location filter is applied, and then it supplies the single "?"
		// parameter of the location queries.
		String todoUseLocationId = null;

		// Assemble the SQL select statement to run against the language list. This varies according to
		// whether we are using the user's current location id for a location sort, and whether we
		// want alternate names included.
		if (true) {

			// userCurrentLocationId must be non-null; an empty string means "no location", which
			// selects the unfiltered queries.
			if (userCurrentLocationId.equals("")) {

				// No current location, so ignore plan to do location-based filtering
				if (alternates)
					selectSql = "SELECT LA.default_language_name, LA.name_in, ALT.language_name, ALT.name_in, LA.grn_language_id, LA.audio_sample, " +
							"**PROGRAM_SUMMARY** 0 " +
							"FROM Languages LA " +
							"LEFT OUTER JOIN AlternateLanguageName ALT ON LA.grn_language_id = ALT.grn_language_id " +
							"ORDER BY 1 ASC, 2 ASC, 3 ASC;";
				else
					selectSql = "SELECT LA.default_language_name, LA.name_in, ALT.language_name, ALT.name_in, LA.grn_language_id, LA.audio_sample, " +
							"**PROGRAM_SUMMARY** 0 " +
							"FROM Languages LA " +
							"LEFT OUTER JOIN AlternateLanguageName ALT ON LA.grn_language_id = ALT.grn_language_id " +
							"ORDER BY 1 ASC, 2 ASC, 3 ASC;";

			} else {

				// Do location sort
				if (alternates)
					selectSql = "SELECT LA.default_language_name, LA.name_in, ALT.language_name, ALT.name_in, LA.grn_language_id, LA.audio_sample, " +
							"**PROGRAM_SUMMARY** LL.indigenous " +
							"FROM Languages LA " +
							"LEFT OUTER JOIN AlternateLanguageName ALT ON LA.grn_language_id = ALT.grn_language_id " +
							"INNER JOIN LocationLanguages LL ON LL.language_id = LA.grn_language_id " +
							"WHERE LL.location_id = ? " +
							"ORDER BY 1 ASC, 2 ASC;";
				else
					selectSql = "SELECT LA.default_language_name, LA.name_in, ALT.language_name, ALT.name_in, LA.grn_language_id, LA.audio_sample, " +
							"**PROGRAM_SUMMARY** LL.indigenous " +
							"FROM Languages LA " +
							"LEFT OUTER JOIN AlternateLanguageName ALT ON LA.grn_language_id = ALT.grn_language_id " +
							"INNER JOIN LocationLanguages LL ON LL.language_id = LA.grn_language_id " +
							"WHERE LL.location_id = ? " +
							"ORDER BY 1 ASC, 2 ASC;";

				todoUseLocationId = userCurrentLocationId;
			}

		}
		



		// Init the template by assuming we show all content.
		selectSql = selectSql.replace("**PROGRAM_SUMMARY**", "0, 0, 0, ");


		UserPreferencesV2.getInstance().getShowTextOnlyContent();


		// This selectSql2 has the pattern
		// SELECT L,SUM(N) FROM (... stuff ...) GROUP BY L ORDER BY 1
		// SELECT statement for getting the summary of content types, e.g. language "eng" has content mask value of
		// 3, indicating that it has both a program (1) and JESUS Film (2).
		String selectSql2 = "SELECT L,SUM(N) FROM (" +
				"SELECT DISTINCT language_id L,1 N FROM LanguagesPrograms " +
				"UNION " +
				"SELECT DISTINCT grn_language_id L,2 N FROM JfLanguages " +
				"UNION " +
				"SELECT DL.grn_language_id L,4 N " +
				"FROM DbpLanguages DL " +
				"INNER JOIN DbpVersions DV ON DL.dbp_language_id=DV.dbp_language_id AND (DV.has_audio<>0 OR DV.has_text<>0 OR DV.has_video<>0)  "
				+ "**TEXT_ONLY_TEST** "
				+ "UNION " +
				"SELECT B.grn_language_id L,8 N  " +
				"FROM DblBibles B "
				+ "**TEXT_ONLY_TEST** "
				+ "UNION " +
				"SELECT DISTINCT language_id L,16 N FROM LanguagesPrograms LP INNER JOIN Programs P ON P.grn_program_id=LP.program_id WHERE P.number_tracks > 0 " +
				"UNION " +
				"SELECT DISTINCT language_id L,32 N FROM LanguagesPrograms LP INNER JOIN Programs P ON P.grn_program_id=LP.program_id WHERE P.videos > 0 " +
				"UNION " +
				"SELECT DL.grn_language_id L,64 N " +
				"FROM DbpLanguages DL " +
				"INNER JOIN DbpVersions DV ON DL.dbp_language_id=DV.dbp_language_id AND (DV.has_video<>0) "
				+ ") " +
				"GROUP BY L ORDER BY 1";

		// Handle the text-only toggle
		selectSql2 = selectSql2.replace("**TEXT_ONLY_TEST**", " WHERE has_audio<>0");

		// On cancellation this method returns null before any list is built or saved.
		if (progressUpdater != null && progressUpdater.isCancelled())
			return null;
		
		ArrayList<LanguageDataType> languageNameData = new ArrayList<LanguageDataType>();

		FiveFishDatabaseHelper dh = new FiveFishDatabaseHelper();
		// All queries run under the shared database lock, and the database is closed before the
		// lock is released, including on the early-return paths.
		synchronized (dh.getDbLock())
		{
			SQLiteDatabase db = dh.getReadableDatabase();

			// Build a map of the summarized content types
			HashMap<String, Integer> languageSummaries = new HashMap<>();

			Cursor rowCursor2 = db.rawQuery(selectSql2, null);
			Log.d(LOG_TAG, "getSearchData: A");
			if (rowCursor2.moveToFirst()) {
				Log.d(LOG_TAG, "getSearchData: B");

				do {
					if (progressUpdater != null && progressUpdater.isCancelled()) {
						rowCursor2.close();
						db.close();
						return null;
					}

					// Because UNION drops duplicate rows, each (language, flag) pair is summed
					// once, so the value is a bitmask; e.g., programs (1) + JESUS Film (2) + DBP
					// Bible (4) stores 7.
					languageSummaries.put(rowCursor2.getString(0), rowCursor2.getInt(1));

				} while (rowCursor2.moveToNext());
			}
			rowCursor2.close();

			Log.d(LOG_TAG, "getSearchData: C");






			// Get the set of languages which have jesus film videos. We use this is in the main select's loop below.
			HashSet<String> jf_languages = new HashSet<>();
			rowCursor2 = db.rawQuery("SELECT DISTINCT grn_language_id FROM JfLanguages", null);
			Log.d(LOG_TAG, "getSearchData: D");
			if (rowCursor2.moveToFirst()) {
				Log.d(LOG_TAG, "getSearchData: E");

				do {
					if (progressUpdater != null && progressUpdater.isCancelled()) {
						rowCursor2.close();
						db.close();
						return null;
					}

					jf_languages.add(rowCursor2.getString(0));

				} while (rowCursor2.moveToNext());
			}
			rowCursor2.close();



			Log.d(LOG_TAG, "getSearchData: F " );
			// Run the selectSql query. Note: todoUseLocationId is null if we are not doing location sorting,
			// otherwise, todoUseLocationId is the user's current location ID.
			Cursor rowCursor = db.rawQuery(selectSql, todoUseLocationId == null ? null : new String[] {todoUseLocationId});

			if (rowCursor.moveToFirst()) {
				Log.d(LOG_TAG, "getSearchData: AT FIRST");

				String languageNameEn;
				String languageNameIn;
				String alternateNameEn;
				String alternateNameIn;
				String languageCodeEn;
				boolean hasSample;
				boolean languageHasPrograms;
				boolean languageHasJfVideo;
				boolean languageHasDbpBible;
				boolean languageHasDblBible;
				boolean languageHasDbpCdTracks;
				boolean languageHasProgramVideos;
				boolean languageHasDbpVideos;


				// Variables to remember the prior language's db data. To be used at end of loop.
				String priorLanguageNameEn = "";
				String priorLanguageNameIn = "";
				String priorAlternateNameEn = "";
				String priorAlternateNameIn = "";
				String priorLanguageCodeEn = "";
				boolean priorHasSample = false;
				boolean priorHasPrograms = false;
				boolean priorHasJfVideo = false;
				boolean priorHasDbpBible = false;
				boolean priorHasDblBible = false;
				boolean priorHasDbpCdTracks = false;
				boolean priorHasProgramVideos = false;
				boolean priorHasDbpVideos = false;

				// We'll collect all the alternate names for a particular language and create one text string that lists all
				// the language's names, so we can see all aliases for a particular language in one line of the language pulldown.
				ArrayList<LocalizationUtils.AlternateLanguageName> aliasNames_EnIn = new ArrayList<>();
				final StringBuilder sb = new StringBuilder();

				// The interface language picks the localized name of each language and, when
				// alternates are off, decides which aliases are kept.
				final String langSample = SystemInfoHelper.getLocaleAsInterfaceLanguage();

				int locationIndex;
				int numSummaries = 0;
				int numRows = 0;

				boolean safeGRNImageCheck = false;

				// do additional checks if api level 23 and above
				if(Build.VERSION.SDK_INT >= 23){
					safeGRNImageCheck = true;
				}	
				
				boolean showIdsForEachLanguageName = UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds();

				// Examine the rows returned from the database, using the 'alternates' and 'indigenous' flags to decide
				// which rows to use.
				do {

					if (progressUpdater != null && progressUpdater.isCancelled()) {
						rowCursor.close();
						db.close();
						return null;
					}
					
					numRows++;

					// Read the data from this row
					languageNameEn = rowCursor.getString(0);
					languageNameIn = rowCursor.isNull(1) ? null : rowCursor.getString(1);
					// The LEFT OUTER JOIN gives NULL when a language has no alternate name; that
					// is mapped to "" because the value is compared with equals() below.
					alternateNameEn = rowCursor.isNull(2) ? "" : rowCursor.getString(2);
					alternateNameIn = rowCursor.isNull(3) ? null : rowCursor.getString(3);
					languageCodeEn = rowCursor.getString(4);
					hasSample = rowCursor.getInt(5) != 0;
					// A language counts as having a sample if it has an audio sample or any JESUS
					// Film entry.
					if (!hasSample)
						hasSample = jf_languages.contains(languageCodeEn);
					
					Integer summary = languageSummaries.get(languageCodeEn);
					if (summary == null) {
						summary = 0;

						// This means that the language has no content
						Log.v(LOG_TAG, "Language " + languageCodeEn + " (" + languageNameEn + ") has no content");
					}
					// Decode the bitmask built from selectSql2; e.g., a summary of 20 (16 + 4)
					// sets only languageHasDbpCdTracks and languageHasDbpBible.
					languageHasPrograms = (summary & 1) != 0;
					languageHasJfVideo = (summary & 2) != 0;
					languageHasDbpBible = (summary & 4) != 0;
					languageHasDblBible = (summary & 8) != 0;
					languageHasDbpCdTracks = (summary & 16) != 0;
					languageHasProgramVideos = (summary & 32) != 0;
					languageHasDbpVideos = (summary & 64) != 0;
					if (!safeGRNImageCheck) {
						// DBP videos are treated as unavailable below API level 23.
						languageHasDbpVideos = false;
					}
					
					// Column 9 is LL.indigenous with a location filter, otherwise the literal 0;
					// the 0, 0, 0 placeholders fill columns 6 to 8.
					locationIndex = rowCursor.getInt(9);
					
					if (!languageHasPrograms && !languageHasDbpCdTracks && !languageHasJfVideo && !languageHasDblBible && !languageHasDbpBible && !languageHasDbpVideos) {
						// There's no playable content, so skip this language.
					} else if (todoUseLocationId != null && locationIndex == 0 && !indigenous) {
						// We are using a location filter, this language is not indigenous but the user has specified that only
						// indigenous languages are of interest.
					} else {

						// The row passed all tests. See if we have a name we haven't seen yet.

						String languageNameInCompare = languageNameIn == null ? "" : languageNameIn;
						String alternateNameInCompare = alternateNameIn == null ? "" : alternateNameIn;
						String priorLanguageNameInCompare = priorLanguageNameIn == null ? "" : priorLanguageNameIn;
						String priorAlternateNameInCompare = priorAlternateNameIn == null ? "" : priorAlternateNameIn;
						
						// Rows come sorted by name, so rows of the same language are adjacent; a
						// row identical to the previous one in all five fields adds nothing and is
						// skipped.
						if (!languageNameEn.equals(priorLanguageNameEn) || !languageNameInCompare.equals(priorLanguageNameInCompare) || !alternateNameEn.equals(priorAlternateNameEn) || !alternateNameInCompare.equals(priorAlternateNameInCompare) || !languageCodeEn.equals(priorLanguageCodeEn)) {

							// This is a language/alternate name combination we haven't seen before, so store it
							// into our text list.

							if (!languageNameEn.equals(priorLanguageNameEn) || !languageCodeEn.equals(priorLanguageCodeEn)) {
								// Flush the previous language's collected aliases before starting
								// a new one. On the first kept row priorLanguageNameEn is still
								// "", so emitLanguages returns without adding anything.
								emitLanguages(context, sb, languageNameData, priorLanguageNameEn, priorLanguageNameIn, priorLanguageCodeEn, priorHasSample, priorHasPrograms, priorHasJfVideo, priorHasDbpBible, priorHasDblBible, priorHasDbpCdTracks, priorHasProgramVideos, priorHasDbpVideos, aliasNames_EnIn, langSample, alternates, showIdsForEachLanguageName);
								// Start a fresh alias group for the new language.
								aliasNames_EnIn.clear();
								priorHasPrograms = languageHasPrograms;
								priorHasJfVideo = languageHasJfVideo;
								priorHasDbpBible = languageHasDbpBible;
								priorHasDblBible = languageHasDblBible;
								priorHasDbpCdTracks = languageHasDbpCdTracks;
								priorHasProgramVideos = languageHasProgramVideos;
								priorHasDbpVideos = languageHasDbpVideos;
								priorHasSample = hasSample;
								priorLanguageNameEn = languageNameEn;
								priorLanguageNameIn = languageNameIn;
								priorLanguageCodeEn = languageCodeEn;
							}
							aliasNames_EnIn.add(new LocalizationUtils.AlternateLanguageName(alternateNameEn, alternateNameIn));
							numSummaries++;
							priorAlternateNameEn = alternateNameEn;
							priorAlternateNameIn = alternateNameIn;
						}
					}

				}  while (rowCursor.moveToNext());

				// The last language group is never flushed inside the loop, so it is emitted here.
				emitLanguages(context, sb, languageNameData, priorLanguageNameEn, priorLanguageNameIn, priorLanguageCodeEn, priorHasSample, priorHasPrograms, priorHasJfVideo, priorHasDbpBible, priorHasDblBible, priorHasDbpCdTracks, priorHasProgramVideos, priorHasDbpVideos, aliasNames_EnIn, langSample, alternates, showIdsForEachLanguageName);

				Log.d(LOG_TAG, "getSearchData: numRows=" + numRows + ", numAliases=" + numSummaries);
			}

			rowCursor.close();
			db.close();
		}
		


		Log.d(LOG_TAG, "getSearchData: Before sort: " + languageNameData.size());
		
		// Sort the list
		sortByLocalizedLanguageName(languageNameData);

		// After sorting, compute the phonetic code for each language name.

		Log.d(LOG_TAG, "getSearchData: add phonetic codes: " + languageNameData.size());
		
		for (LanguageDataType ln : languageNameData)
			ln.createPhoneticCode();

		Log.d(LOG_TAG, "getSearchData: END");

		// Only a complete, sorted list with phonetic codes is cached, so a restored list needs
		// neither step again.
		if ((progressUpdater == null || !progressUpdater.isCancelled()) && scenario != SavedLanguageScenarioType.None) {
			// Save this list to a file for later use
			saveLanguagesToFile(languageNameData, getFullPathForSavedLanguagesFile(scenario));
		}
		
		return languageNameData;
	}




	private static String getFullPathForSavedLanguagesFile(SavedLanguageScenarioType scenario) {
		String filePath = FileLayoutCreator.createTempFilePath();
		FileLayoutCreator.createFileLayout(filePath);
		// Each scenario, device language and ID setting gets its own file; e.g., scenario
		// AlternatesOff_IndigenousOn (ordinal 2) in English with IDs shown gives
		// "SavedLanguagesV9.type2en_WITH_IDS".
		return new File(filePath, "SavedLanguagesV9.type" + scenario.ordinal() + Locale.getDefault().getLanguage() + (UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds() ? "_WITH_IDS" : "")).getAbsolutePath();
	}


	// Save a language list to a file for later use
	// The dummy item in the languageNameData list is used for error checking: If its language id isn't a 0-length string,
	// then the file is invalid.
	private static boolean saveLanguagesToFile(ArrayList<LanguageDataType> languageNameData, String fileName) {
		Log.d(LOG_TAG, "saveLanguagesToFile: START");
		ObjectOutputStream output = null;
		FileOutputStream fileStream = null;
		boolean success = false;
		try
		{
			fileStream = new FileOutputStream(fileName);
			BufferedOutputStream buffer = new BufferedOutputStream(fileStream);
			output = new ObjectOutputStream(buffer);

			// Write each LanguageDataType object to the output stream
			for (LanguageDataType ld : languageNameData)
				output.writeObject(ld);

			// Write a dummy item so we can tell on input that the file was successfully saved.
			LanguageDataType ld = new LanguageDataType("", "");

			// The restore stops at the first record with an empty language id and accepts the file
			// only if it reaches one, so this trailer must be written last.
			output.writeObject(ld);
			
			success = true;
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(output != null)
				{
					// Buffered data reaches the file only on flush/close, so a failure here also
					// marks the save as failed.
					output.flush();
					output.close();
				}
			}
			catch(IOException e)
			{
				success = false;
				e.printStackTrace();
			}
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// The cache check only tests whether the file exists, so a partial file is removed rather
		// than left to be found.
		if (!success) {
			// Delete the file because it is invalid or imcomplete
			File file = new File(fileName);
			file.delete();
		}

		Log.d(LOG_TAG, "saveLanguagesToFile: END: numrecs=" + languageNameData.size());

		return success;
	}


	// Read the saved file, if it exists. Returns null if the file doesn't exist or
	// it has errors.
	private static ArrayList<LanguageDataType> restoreLanguagesFromFile(ProgressUpdater progressUpdater, String fileName) {
		Log.d(LOG_TAG, "restoreLanguagesFromFile: START");
		boolean ok = false;
		ObjectInputStream inputStream = null;
		ArrayList<LanguageDataType> languageNameData = new ArrayList<>();
		
		try
		{
			FileInputStream file = new FileInputStream(new File(fileName));
			BufferedInputStream buffer = new BufferedInputStream(file);
			inputStream = new ObjectInputStream(buffer);

			// Read in the stored LanguageDataType objects
			while (true) {
				LanguageDataType ld = (LanguageDataType) inputStream.readObject();
				if (ld.getLanguageId().length() > 0) {
					// getLanguageId has data, so it's a regular record
					
					if (progressUpdater != null && progressUpdater.isCancelled())
						return null;
                    else
                        languageNameData.add(ld);
				} else {
					// It's a dummy record. All data read has been successfully read.
					ok = true;
					break;
				}
			}
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		Log.d(LOG_TAG, "restoreLanguagesFromFile: END: numrecs=" + languageNameData.size());

		// If the stream ends or fails before the trailer record, the whole file is rejected rather
		// than partly used.
		return ok ? languageNameData : null;
	}


	// Get the language list stored in the cached file, if it exists and the data it contains
	// is still valid. Otherwise, return null.
	private static ArrayList<LanguageDataType> getSavedLanguages(ProgressUpdater progressUpdater, SavedLanguageScenarioType scenario) {
		// Get the date/time of the cached file, if it exists.
		Date dateOfSavedLanguagesFile = getDateOfLastSavedLanguagesFile(scenario);
		
		if (dateOfSavedLanguagesFile == null)
			return null;

		// See if there was a feed download after the cached file was created. If not, return the
		// contents of the cached file.
		Date dateOfFeedUpdate = getDateOfLastFeedUpdate();

		// The cache is used only if it was written at or after the last feed processing time; the
		// file's modification time serves as its creation time.
		return (dateOfSavedLanguagesFile.getTime() >= dateOfFeedUpdate.getTime()) ? restoreLanguagesFromFile(progressUpdater, getFullPathForSavedLanguagesFile(scenario)) : null;
	}




	private static Date getDateOfLastSavedLanguagesFile(SavedLanguageScenarioType scenario) {
		String fileName = getFullPathForSavedLanguagesFile(scenario);
		File tempFile = new File(fileName);
		return tempFile.exists() ? new Date(tempFile.lastModified()) : null;
	}


	@SuppressLint("SimpleDateFormat")
	private static Date getDateOfLastFeedUpdate() {
		// If no usable feed row exists, the time is "now", so any existing cache file is older and
		// the list is rebuilt.
		Date d = new Date(); // Setting to now() means 'no news is good news'

		FiveFishDatabaseHelper dh = new FiveFishDatabaseHelper();
		synchronized (dh.getDbLock())
		{
			SQLiteDatabase db = dh.getReadableDatabase();

			// Get the date/time for the "all items" translations feed
			Cursor rowCursor = db.rawQuery("SELECT date_time_last_processed FROM FeedProcessed WHERE IFNULL(feed_item_id, 0) IN ('all', '', 0) AND feed_type_id = ?", new String[] {Integer.toString(1)});
			if (rowCursor.moveToFirst()) {
				String dateString = rowCursor.getString(0);
				// 19 characters = 14 for yyyyMMddHHmmss plus 5 for the zone offset; any other
				// length keeps the fallback time.
				if (dateString.length() == 19)
				{
					DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssZZZZZ");

					try {
						d = formatter.parse(dateString);
					} catch (ParseException e) {
						Log.e(LOG_TAG, "error parsing date: " + dateString);
						Log.e(LOG_TAG, Log.getStackTraceString(e));
					}
				}
			}

			rowCursor.close();
			db.close();
		}

		return d;
	}

	/**
	 * With IDs shown, the code is appended in parentheses, e.g. "English" becomes "English (eng)".
	 */
	private static String languageNameForDisplay(String languageName, String languageCodeEn, boolean showIds) {
		return showIds ? languageName + " (" + languageCodeEn + ")" : languageName;
	}

	/**
	 * Adds one or more entries for a single language from its collected aliases. An empty
	 * languageNameEn means no language has been collected yet, and nothing is added.
	 */
	private static void emitLanguages(Context context, StringBuilder sb, ArrayList<LanguageDataType> languageNameData, String languageNameEn, String languageNameIn, String languageCodeEn, boolean sample, boolean hasPrograms, boolean jf, boolean hasDbpBible, boolean hasDblBible, boolean hasDbpCdTracks, boolean hasProgramVideos, boolean hasDbpVideos, ArrayList<LocalizationUtils.AlternateLanguageName> aliasNames_EnIn, String langSample, boolean alternates, boolean showIds) {
		
		if (languageNameEn.equals(""))
			return;

		if (aliasNames_EnIn.size() == 1) {
			// If aliasNames[0] is 0-length, there could only be one language name
			if (aliasNames_EnIn.get(0).getLanguageName().equals("")) {
				// Use languageNameEn as the language name to display
				String localizedLanguageName = languageNameForDisplay(LocalizationUtils.getLocalizedNameForLanguage(context, languageNameEn, languageCodeEn, languageNameIn, langSample, aliasNames_EnIn), languageCodeEn, showIds);
				languageNameData.add(new LanguageDataType(localizedLanguageName, languageCodeEn, sample, hasPrograms, jf, hasDbpBible, hasDblBible, false, false, hasDbpCdTracks, hasProgramVideos, hasDbpVideos));
				return;
			}

			if (languageNameEn.startsWith(aliasNames_EnIn.get(0).getLanguageName() + ":")) {
				// aliasNames[0] occurs at the start of languageNameEn, so we can use aliasNames[0] as the language name
				// to display
				String localizedLanguageName = languageNameForDisplay(LocalizationUtils.getLocalizedNameForLanguage(context, languageNameEn, languageCodeEn, languageNameIn, langSample, aliasNames_EnIn), languageCodeEn, showIds);
				languageNameData.add(new LanguageDataType(localizedLanguageName, languageCodeEn, sample, hasPrograms, jf, hasDbpBible, hasDblBible, false, false, hasDbpCdTracks, hasProgramVideos, hasDbpVideos));
				return;
			}
		}

		// If we get here, languageNameEn doesn't appear in the list of aliases, so we must build
		// a composite language names string for display. Since we may have a lot of aliases,
		// there may be too many to fit onto one line of the spinner. Handle this by
		// emitting as many text lines as needed to display all the aliases.
		HashSet<String> done_aliases = new HashSet<>();
		// Aliases are split into blocks of 999, one entry per block; e.g., 2500 aliases give three
		// entries (0-998, 999-1997, 1998-2499), each starting with the localized name.
		for (int blockStart = 0; blockStart < aliasNames_EnIn.size(); blockStart += 999) {
			sb.setLength(0);

			String localizedLanguageName = LocalizationUtils.getLocalizedNameForLanguage(context, languageNameEn, languageCodeEn, languageNameIn, langSample, aliasNames_EnIn);

			sb.append(languageNameForDisplay(localizedLanguageName, languageCodeEn, showIds));

			int numDisplayed = 0;

			for (int i = blockStart; i < aliasNames_EnIn.size() && i < (blockStart + 999); i++) {
				String an = aliasNames_EnIn.get(i).getLanguageName();
				String an_in = aliasNames_EnIn.get(i).getNameIn();

				// When alternates are off, only aliases whose name_in matches the interface
				// language are listed.
				if (!alternates && !Utility.languagesEqual(an_in, langSample))
					continue;	// When alternates are turned off, we only want the aliases for the local language

				// Emit only language names we haven't already shown. It wouldn't be expected to have the exact same
				// alias from different languages, but just in case we do it this way:
				if (!an.equals(localizedLanguageName) && !done_aliases.contains(an)) {
					if (numDisplayed == 0)
						sb.append("\t ");
					else
						sb.append("\u00A0\u2022 ");

					sb.append(an);

					numDisplayed++;
					done_aliases.add(an);
				}
			}

			// Add the string to the list of language names
			languageNameData.add(new LanguageDataType(sb.toString(), languageCodeEn, sample, hasPrograms, jf, hasDbpBible, hasDblBible, false, false, hasDbpCdTracks, hasProgramVideos, hasDbpVideos));
		}
	}

	
	private static void sortByLocalizedLanguageName(ArrayList<LanguageDataType> languageList) {

		final Collator collator = Collator.getInstance();
        // PRIMARY strength ignores case and accent differences, so names differing only in those
        // compare equal; Collections.sort is stable, so such ties keep their query order.
        collator.setStrength(Collator.PRIMARY);
		
		Collections.sort(languageList, new Comparator<LanguageDataType>() { 

			@Override
			public int compare(LanguageDataType item1, LanguageDataType item2) {
				
				String ln1 = item1.getLanguageName();
				String ln2 = item2.getLanguageName();

				return collator.compare(ln1, ln2);
			}
		});
	}
}
