/*
 * Holds one program record for the catalog and turns its stored IDs into display text. The static
 * loaders sort the requested IDs by kind and run a query for each kind under a lock from
 * FiveFishDatabaseHelper. They localize language and type names and build instances through the
 * constructors; the three short constructors fix mOrgId, which every is...Program check compares.
 * Type names and descriptions come from resource string arrays indexed by program type ID, with a
 * fallback when the index is out of range. Other static helpers build a SQL size expression,
 * language lists and notification titles, and clear feed dates for programs whose tracks lack
 * language data.
 */
package net.landerio.fivefishv2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.LocalizationUtils;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;

/**
 * Instances are mutable through the setters below, and a loaded instance is returned as-is to
 * callers, so changes made by one holder are seen by every other holder of the same object.
 */
public class ProgramDataType
{
	private static final String LOG_TAG = "ProgramDataType";

	// Maps a DBP program type ID to its index in the DBP program type arrays
	private static int mapDbpProgramTypeIdToIndex(int programTypeId) {
		// Seven fixed IDs map to the consecutive indices 0 to 6 and every other ID gives -1.
		// Callers treat -1 as out of range and answer with an empty description or the Bible
		// fallback name.
		switch (programTypeId) {
			case 31218:
				return 0;
			case 31221:
				return 1;
			case 31222:
				return 2;
			case 31223:
				return 3;
			case 31300:
				return 4;
			case 31301:
				return 5;
			case 31342:
				return 6;
			default:
				return -1;
		}
	}

	/**
	 * Plain holder filled from one ProgramFormats row; the GRN loader stores it in mVideoFormats
	 * under the text of the Formats.format column.
	 */
	public static class VideoFormatDataType {
		public int mFormatId;
		public int mDuration;
		public int mSize;
	}
	
	private String mProgramName;
	private String mProgramId;
	private int mOrgId; // 0 = GRN, 23 = JF, 31 = DBP, 1000 = DBL
	private int mProgramTypeId;
	private String mProgramTypeDescription;
	private String mCategoryPictureName;
	private String mProgramPictureName;
	private String mLanguageName;
	private String mLanguageId;
	/**
	 * Display string of every language of the program; for GRN rows with more than one language it
	 * is the "; "-joined list from getLanguagesForProgram, and the short constructors may append
	 * "(id)" to it.
	 */
	private String mLanguageNames;
	private int mNumLanguages;
	private boolean mDownloaded;
	private int mProgramSize;
	
	private String mSetPath;
	private String mSetPrefix;
	private String mSetSuffix;
	private String mCopyrightKey;
	
	private int mProgramDuration;
	/**
	 * Declared track count from the Programs row, while mNumTrackRecords counts the Tracks rows
	 * actually stored; areTrackRecordsAvailable and isSetFeedRequired compare the two.
	 */
	private int mNumTracksInProgram;
	private int mNumTrackRecords;
	private int mNumTracksDownloaded;
	/**
	 * Only set through setSortOrder; no constructor or loader here assigns it, so it stays 0 until
	 * a caller does.
	 */
	private int mSortOrder;
	/**
	 * Starts empty and is filled only for GRN programs by the formats query in
	 * loadGrnProgramsFromDatabase; isSetFeedRequired reads its size.
	 */
	private HashMap<String, VideoFormatDataType> mVideoFormats = new HashMap<String, VideoFormatDataType>();
	private String mVideoId;
	/**
	 * The GRN loader passes "declared track count above zero" here, and getHas3gp additionally
	 * returns false for program IDs longer than five characters.
	 */
	private boolean mHas3gp;
	private String mJfMediaComponentId;
	private int mJfLanguageId;
	private String mDbpLanguageId;
	private String mDbpVersionId;
	private boolean mDbpIsDrama;

	/**
	 * Leaves every field at its default, so mOrgId is 0 and isGrnProgram() reports true for such
	 * an instance.
	 */
	public ProgramDataType() {
	}

	public ProgramDataType(String programName, String programId,
						   int orgId, int programTypeId, String programTypeDescription, String categoryPictureName, String programPictureName,
						   String languageName, String languageNames, String languageId, int numLanguages, boolean downloaded,
						   int numTracksInProgram, int numTrackRecords, int numTracksDownloaded, int programSize, int programDuration, String videoId, boolean has3gp,
						   String setPath, String setPrefix, String setSuffix)
	{
		mProgramName = programName;
		mProgramId = programId;
		mOrgId = orgId;
		mProgramTypeId = programTypeId;
		mProgramTypeDescription = programTypeDescription;
		mCategoryPictureName = categoryPictureName;
		mProgramPictureName = programPictureName;
		mLanguageName = languageName;
		mLanguageNames = languageNames;
		mLanguageId = languageId;
		mNumLanguages = numLanguages;
		mDownloaded = downloaded;
		mNumTracksInProgram = numTracksInProgram;
		mNumTrackRecords = numTrackRecords;
		mNumTracksDownloaded = numTracksDownloaded;
		mProgramSize = programSize;
		mProgramDuration = programDuration;
		mHas3gp = has3gp;
		
		mSetPath = setPath;
		mSetPrefix = setPrefix;
		mSetSuffix = setSuffix;
		
		setVideoId(videoId);  // validates the video ID before storing it
	}

	public ProgramDataType(String programName, String programId,
			int programTypeId, String programTypeDescription, String categoryPictureName,
			String languageName, String languageId)
	{
		mProgramName = programName;
		mProgramId = programId;
		mOrgId = 1000;  // fake DBL Org ID value so that we can recognize DBL programs
		mProgramTypeId = programTypeId;
		mProgramTypeDescription = programTypeDescription;
		mCategoryPictureName = categoryPictureName;
		mProgramPictureName = null;
		mLanguageName = languageName;
		// mLanguageNames starts equal to the single language name, so getLanguageNames matches
		// getLanguageName unless the ID suffix below is appended, e.g. "French" and "123" give
		// "French(123)" with no space.
		mLanguageNames = languageName;
		mLanguageId = languageId;
		mNumLanguages = 1;
		mDownloaded = false;
		mNumTracksInProgram = 0;
		mNumTrackRecords = 0;
		mNumTracksDownloaded = 0;
		mProgramSize = 0;
		mProgramDuration = 0;
		// Empty rather than null, so getYouTubeUrl returns the bare base URL for programs built by
		// this constructor.
		mVideoId = "";
		
		// if the user has the preference turned on to see Program and Language IDs, add the Language ID here
		if (UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds())
			mLanguageNames += "(" + mLanguageId + ")";
	}
	
	/**
	 * Same shape as the DBL constructor, but it fixes mOrgId at 23, keeps the given program size
	 * and stores the two JF identifiers.
	 */
	public ProgramDataType(String programName, String programId,
			int programTypeId, String programTypeDescription, String categoryPictureName,
			String languageName, String languageId,
			String jfMediaComponentId, int jfLanguageId, int programSize)
	{
		mProgramName = programName;
		mProgramId = programId;
		mOrgId = 23;  // fake JF Org ID value so that we can recognize JF programs
		mProgramTypeId = programTypeId;
		mProgramTypeDescription = programTypeDescription;
		mCategoryPictureName = categoryPictureName;
		mProgramPictureName = null;
		mLanguageName = languageName;
		mLanguageNames = languageName;
		mLanguageId = languageId;
		mNumLanguages = 1;
		mDownloaded = false;
		mNumTracksInProgram = 0;
		mNumTrackRecords = 0;
		mNumTracksDownloaded = 0;
		mProgramSize = programSize;
		mProgramDuration = 0;
		mVideoId = "";
		mJfMediaComponentId = jfMediaComponentId;
		mJfLanguageId = jfLanguageId;
		
		// if the user has the preference turned on to see Program and Language IDs, add the Language ID here
		if (UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds())
			mLanguageNames += "(" + mLanguageId + ")";
	}
	
	/**
	 * Same shape again, fixing mOrgId at 31 and keeping the DBP language ID, version ID and drama
	 * flag that loadDbpProgramsFromDatabase split from the version ID.
	 */
	public ProgramDataType(String programName, String programId,
			int programTypeId, String programTypeDescription, String categoryPictureName,
			String languageName, String languageId,
			String dbpLanguageId, String dbpVersionId, boolean dbpIsDrama, int programSize)
	{
		mProgramName = programName;
		mProgramId = programId;
		mOrgId = 31;  // fake DBP Org ID value so that we can recognize DBP programs
		mProgramTypeId = programTypeId;
		mProgramTypeDescription = programTypeDescription;
		mCategoryPictureName = categoryPictureName;
		mProgramPictureName = null;
		mLanguageName = languageName;
		mLanguageNames = languageName;
		mLanguageId = languageId;
		mNumLanguages = 1;
		mDownloaded = false;
		mNumTracksInProgram = 0;
		mNumTrackRecords = 0;
		mNumTracksDownloaded = 0;
		mProgramSize = programSize;
		mProgramDuration = 0;
		mVideoId = "";
		mDbpLanguageId= dbpLanguageId;
		mDbpVersionId = dbpVersionId;
		mDbpIsDrama = dbpIsDrama;
		
		// if the user has the preference turned on to see Program and Language IDs, add the Language ID here
		if (UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds())
			mLanguageNames += "(" + mLanguageId + ")";
	}
	
	public void setProgramName(String programName)
	{
		mProgramName = programName;
	}
	
	/**
	 * Returns the same localized type substitution as getProgramName but skips StringCache
	 * completely: nothing is read from or written to it, and no "* " marker is added.
	 */
	public String getProgramNameBypassingCache(Context context)
	{
		String programName = updateNameForProgramType(context, mOrgId, mProgramTypeId, mProgramName);
		return programName;
	}
	
	/**
	 * Resolves the name through the process-wide StringCache keyed by program ID. On a miss it
	 * localizes the type name, marks a six-character GRN ID with "* ", e.g. "Hymns" becomes "*
	 * Hymns", and stores the result, so later calls return the marked name.
	 */
	public String getProgramName(Context context)
	{
		String programName;
		
		if (StringCache.containsProgramName(mProgramId))
		{
			programName = StringCache.getProgramName(context, mProgramId);
		}
		else
		{
			programName = updateNameForProgramType(context, mOrgId, mProgramTypeId, mProgramName);
			
			// Only an ID of exactly six characters is marked here, while isLegacyGrnProgram
			// accepts any length above five and excludes video programs.
			if (isGrnProgram() && mProgramId.length() == 6 /* magic number: legacy program */)
				programName = "* " + programName;
			
			// An empty name is not cached, so the next call repeats the lookup.
			if (programName.length() > 0)
				StringCache.setProgramName(mProgramId, programName);
		}
		
		return programName;
	}

	public void setProgramId(String programId)
	{
		mProgramId = programId;
	}
	
	public String getProgramId()
	{
		return mProgramId;
	}
	
	public int getOrgId()
	{
		return mOrgId;
	}
	
	public int getProgramTypeId()
	{
		return mProgramTypeId;
	}
	
	/**
	 * The order comes from ProgramTypeDataType and depends on both the organization and the type
	 * ID, since type IDs from different organizations are looked up separately.
	 */
	public int getProgramTypeSortOrder() {
		return ProgramTypeDataType.getSortOrder(mOrgId, mProgramTypeId);
	}

	public String getProgramTypeDescription()
	{
		return mProgramTypeDescription;
	}
	
	public void setCategoryPictureName(String categoryPictureName)
	{
		mCategoryPictureName = categoryPictureName; 
	}
	
	public String getCategoryPictureName()
	{
		return mCategoryPictureName;
	}
	
	public String getProgramPictureName()
	{
		return mProgramPictureName;
	}

	/**
	 * Builds the link by appending the bare video ID to the base URL from UserPreferences. A null
	 * ID gives null, and a URL-form ID without "v=" also gives null.
	 */
	public String getYouTubeUrl()
	{
		if (mVideoId == null)
			return null;
		else
		{
			String videoId = mVideoId;

			if (videoId.startsWith("http"))
			{
				int n = videoId.indexOf("v=");
				if (n < 0)
					return null;
				videoId = videoId.substring(n + 2);
			}

			return UserPreferences.getInstance().getYoutubeBaseUrl() + videoId;
		}
	}
	
	/**
	 * Stores the video ID; for a URL, only the part after "v=" is kept (null if there is none)
	 */
	public void setVideoId(String videoId)
	{
		// A null ID passes through unchanged; only strings starting with "http" are cut down, and
		// those lacking "v=" are stored as null.
		if (videoId != null && videoId.startsWith("http"))
		{
			int n = videoId.indexOf("v=");
			if (n < 0)
				videoId = null;
			else
				videoId = videoId.substring(n + 2);
		}

		mVideoId = videoId;
	}

	public String getVideoId()
	{
		return mVideoId;
	}
	
	/**
	 * Needs mProgramId to be set, because the length check reads it before the stored flag.
	 */
	public boolean getHas3gp()
	{
		// No 3GP files for program IDs longer than 5 characters
		if (mProgramId.length() > 5)
			return false;
		
		return mHas3gp;
	}
	
	public void setLanguageName(String languageName)
	{
		mLanguageName = languageName;
	}
	
	public String getLanguageName()
	{
		return mLanguageName;
	}
	
	public String getLanguageId()
	{
		return mLanguageId;
	}

	public String getDbpLanguageId()
	{
		return mDbpLanguageId;
	}
	
	public String getDbpVersionId()
	{
		return mDbpVersionId;
	}
	
	public boolean getDbpIsDrama()
	{
		return mDbpIsDrama;
	}
	
	public String getJfMediaComponentId()
	{
		return mJfMediaComponentId;
	}
	
	public int getJfLanguageId()
	{
		return mJfLanguageId;
	}
	
	public int getNumLanguages()
	{
		return mNumLanguages;
	}
	
	public String getLanguageNames()
	{
		return mLanguageNames;
	}
	
	public void setDownloaded(boolean downloaded)
	{
		mDownloaded = downloaded;
	}
	
	public boolean getDownloaded()
	{
		return mDownloaded;
	}
	
	public void setProgramSize(int programSize)
	{
		mProgramSize = programSize;
	}
	
	public int getProgramSize()
	{
		return mProgramSize;
	}
	
	/**
	 * The GRN loader fills this from the summed track_duration or, when that is 0, from the
	 * program's minutes times 60, so one value can come from either source.
	 */
	public int getProgramDuration() { return mProgramDuration; }
	
	public int getNumTracksInProgram()
	{
		return mNumTracksInProgram;
	}

	public int getNumTrackRecords()
	{
		return mNumTrackRecords;
	}
	
	public void setNumTracksDownloaded (int numTracksDownloaded)
	{
		mNumTracksDownloaded = numTracksDownloaded;
	}
	
	public int getNumTracksDownloaded()
	{
		return mNumTracksDownloaded;
	}
	
	public void setSortOrder(int sortOrder)
	{
		mSortOrder = sortOrder;
	}
	
	public int getSortOrder()
	{
		return mSortOrder;
	}
	
	/**
	 * The GRN loader stores "" here when the column is null; the other constructors leave it null.
	 */
	public String getPath()
	{
		return mSetPath;
	}

	public void setPrefix(String prefix)
	{
		mSetPrefix = prefix;
	}
	
	public String getPrefix()
	{
		return mSetPrefix;
	}
	
	public String getSuffix()
	{
		return mSetSuffix;
	}
	
	public void setCopyrightKey(String copyrightKey)
	{
		mCopyrightKey = copyrightKey;
	}
	
	public String getCopyrightKey()
	{
		return mCopyrightKey;
	}

	/**
	 * Returns the live map rather than a copy, so a put by the caller changes this instance; the
	 * GRN formats loop relies on exactly that.
	 */
	public HashMap<String, VideoFormatDataType> getVideoFormats()
	{
		return mVideoFormats;
	}
	
	/**
	 * Non-GRN programs never qualify; for GRN the type must be one of the listed IDs, so type 9 or
	 * 12 returns false while 10 or 24 returns true.
	 */
	public boolean programTypeShouldCastAsMp4()
	{
		// Only GRN programs of these program types are cast as MP4
		if (this.getOrgId() != 0)
			return false;

		switch (this.getProgramTypeId())
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 24:
			case 25:
				return true;
		}

		return false;
	}

	// getDescriptionForProgramType - returns the description for the given organization and program type
	public static String getDescriptionForProgramType(Context context, int orgId, int programTypeId)
	{
		String[] arrayDescriptions;
		int arrayIndex;

		switch (orgId) {
			case 0:
				arrayIndex = programTypeId - 1;
				arrayDescriptions = context.getResources().getStringArray(R.array.program_types);
				break;

			case 23:
				arrayIndex = programTypeId - 23100;
				arrayDescriptions = context.getResources().getStringArray(R.array.jf_program_types);
				break;

			case 31:
				arrayIndex = mapDbpProgramTypeIdToIndex(programTypeId);
				arrayDescriptions = context.getResources().getStringArray(R.array.dbp_program_types);
				break;

			default:
				// No category descriptions for other organizations
				return "";
		}

		// A negative or too-large index logs the pair and returns "" instead of throwing, e.g. GRN
		// type 0 gives index -1.
		if (arrayIndex < 0 || arrayIndex >= arrayDescriptions.length) {
			Log.d(LOG_TAG, "getDescriptionForProgramType: OrgId:ProgramTypeId not found: " + orgId + ":" + programTypeId);
			return "";
		}

		return arrayDescriptions[arrayIndex];
	}

    public static String getDescriptionForProgram(Context context, int orgId, int programTypeId, String copyrightHolder,
            String copyrightDetails, String copyrightUrl, String custInfo, String recyear) {
        String desc = getDescriptionForProgramType(context, orgId, programTypeId);

        if (custInfo != null)
            desc += "<br><br>" + String.format(context.getString(R.string.program_description_custinfo_label) + ": %s", custInfo);

        if (copyrightDetails != null)
            desc += "<br><br>" + copyrightDetails;

        if (recyear != null || copyrightHolder != null) {
            desc += "<br><br>&copy;";
            if (recyear != null)
                desc += " " + recyear;
            if (copyrightHolder != null)
                desc += " " + copyrightHolder;
        }

        return desc;
    }

	/**
	 * Returns the primary language followed by the others sorted as plain strings, joined with ";
	 * ", e.g. primary "English" with "Zulu" and "Afrikaans" gives "English; Afrikaans; Zulu". The
	 * caller owns the database and must keep it open, since only the cursor is closed here.
	 */
	public static String getLanguagesForProgram(Context context, SQLiteDatabase database, String mProgramId) {
		ArrayList<String> otherLanguages = new ArrayList<String>();
		String primaryLanguage = "";

		String query = "SELECT LP.language_id, L.default_language_name, LP.isPrimary, L.name_in " +
				"FROM  LanguagesPrograms LP " +
				"INNER JOIN Programs P ON P.grn_program_id=LP.program_id " +
				"INNER JOIN Languages L ON L.grn_language_id=LP.language_id " +
				"WHERE P.grn_program_id =?";
		Cursor cursor = database.rawQuery(query, new String[]{ mProgramId });

		if (cursor.moveToFirst())
		{
			do
			{
				String languageId = cursor.getString(0);
				String englishLanguageName = cursor.getString(1);
				// If several rows are marked primary, the last one read wins; if none is, the
				// result starts with the first sorted non-primary name.
				boolean languageIsPrimary = cursor.getInt(2) == 1;
				String languageNameIn = cursor.isNull(3) ? null : cursor.getString(3);

                // Get the locale
                String locale = SystemInfoHelper.getLocaleAsInterfaceLanguage();

                // Do we have an alternate language that we can use?
                ArrayList<LocalizationUtils.AlternateLanguageName> alternateNames = LocalizationUtils.AlternateLanguageName.loadNamesForLanguage(database, languageId, locale);

				// Determine which name to use based on the locale
                String languageName = LocalizationUtils.getLocalizedNameForLanguage(context, englishLanguageName, languageId, languageNameIn, locale, alternateNames);
				
				// if the user has the preference turned on to see Program and Language IDs, add the Language ID here
				if (UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds())
					languageName += "(" + languageId + ")";
				
				if (languageIsPrimary)
					primaryLanguage = languageName;
				else
					otherLanguages.add(languageName);
			} while (cursor.moveToNext());
		}
		
		// Closed before sorting because all names are already copied into local strings.
		cursor.close();

		// Sort the non-primary languages alphabetically (plain string sort)
		Collections.sort(otherLanguages);
		
		// Now finish adding the languages
		for (String nl : otherLanguages)
		{
			// The separator is added only after existing text, so there is no leading "; " when no
			// primary language was found.
			if (primaryLanguage.length() > 0)
				primaryLanguage += "; ";
			primaryLanguage += nl;
		}

		return primaryLanguage;
	}
	
	/**
	 * GRN uses the type ID itself as the index, unlike the description lookup's typeId - 1, so
	 * element 0 of the GRN array doubles as the fallback name. DBL (1000) shares the DBP array and
	 * mapping, and an unknown orgId forces index -1.
	 */
	private static String getNameForProgramTypeForCurrentLocale(Context context, int orgId, int programTypeId) {
		String[] arrayNames;
		int arrayIndex;
		int arrayId = R.array.program_type_names;

		switch (orgId) {
			case 0:
				arrayIndex = programTypeId;
				break;

			case 23:
				arrayIndex = programTypeId - 23100;
				arrayId = R.array.jf_program_type_names;
				break;

			case 31:
			case 1000:
				arrayIndex = mapDbpProgramTypeIdToIndex(programTypeId);
				arrayId = R.array.dbp_program_type_names;
				break;

			default:
				arrayIndex = -1;
				break;
		}

		// Loaded after the switch so the default case and GRN both fall back to
		// program_type_names.
		arrayNames = context.getResources().getStringArray(arrayId);

		// Out-of-range indices never throw: DBP and DBL get the Bible fallback string, and every
		// other organization gets element 0 of the array chosen above.
		if (arrayIndex < 0 || arrayIndex >= arrayNames.length) {
			Log.d(LOG_TAG, "getNameForProgramTypeForCurrentLocale: OrgId:ProgramTypeId not found: " + orgId + ":" + programTypeId);

			if (orgId == 31 || orgId == 1000)
				return context.getResources().getString(R.string.program_type_name_bible_fallback);
			else
				return arrayNames[0];
		}

		return arrayNames[arrayIndex];
	}
	
	/**
	 * Mirrors the current-locale lookup with the _en arrays, so both functions index the same
	 * position. In the default case the localized program_type_names array is loaded, but only its
	 * element 0 is ever reached through the fallback.
	 */
	private static String getNameForProgramTypeForEnglishLocale(Context context, int orgId, int programTypeId) {
		String[] names;
		int indexInNames;

		switch (orgId) {
			case 0:
				names = context.getResources().getStringArray(R.array.program_type_names_en);
				indexInNames = programTypeId;
				break;

			case 23:
				names = context.getResources().getStringArray(R.array.jf_program_type_names_en);
				indexInNames = programTypeId - 23100;
				break;

			case 31:
			case 1000:
				names = context.getResources().getStringArray(R.array.dbp_program_type_names_en);
				indexInNames = mapDbpProgramTypeIdToIndex(programTypeId);
				break;

			default:
				names = context.getResources().getStringArray(R.array.program_type_names);
				indexInNames = -1;
				break;
		}

		if (indexInNames < 0 || indexInNames >= names.length) {
			Log.d(LOG_TAG, "getNameForProgramTypeForEnglishLocale: OrgId:ProgramTypeId not found: " + orgId + ":" + programTypeId);

			if (orgId == 31 || orgId == 1000)
				return context.getResources().getString(R.string.program_type_name_bible_fallback);
			else
				return names[0];
		}

		return names[indexInNames];
	}

	/**
	 * Both lookups always run; the localized name is used unless it is empty, in which case the
	 * English name at the same index is returned.
	 */
	public static String getNameForProgramType(Context context, int orgId, int programTypeId)
	{
		String currentLocalizedName = getNameForProgramTypeForCurrentLocale(context, orgId, programTypeId);
		String englishName = getNameForProgramTypeForEnglishLocale(context, orgId, programTypeId);

		// If for some reason there isn't a name in the current language, use the English name
		if (currentLocalizedName.length() > 0)
			return currentLocalizedName;
		else
			return englishName;
	}
	
	/**
	 * Returns a SQL CASE expression that picks a size column for each track row. Downloaded tracks
	 * always use track_size, while pending ones prefer the preferred quality, then the other one,
	 * then track_size, whenever that size is above 0. Any preference value other than "HI" counts
	 * as low, e.g. with "HI", high 0 and low 500, the row contributes 500.
	 */
	public static String getTrackSizeExpressionForCurrentQualityPreference()
	{
		// return the high or low quality size, depending on the user's preference, for tracks not yet downloaded
		if (UserPreferences.getInstance().getAudioContentQuality().equals("HI"))
			return "CASE WHEN " + "(track_downloaded=0)" + " AND " + "track_size_high_quality" + " > 0 THEN " + "track_size_high_quality" + " ELSE CASE WHEN " + "(track_downloaded=0)" + " AND " + "track_size_low_quality" + " > 0 THEN " + "track_size_low_quality" + " ELSE " + "track_size" + " END END";
		else
			return "CASE WHEN " + "(track_downloaded=0)" + " AND " + "track_size_low_quality" + " > 0 THEN " + "track_size_low_quality" + " ELSE CASE WHEN " + "(track_downloaded=0)" + " AND " + "track_size_high_quality" + " > 0 THEN " + "track_size_high_quality" + " ELSE " + "track_size" + " END END";
	}
	
	/**
	 * Type 0 returns the name untouched. Otherwise every occurrence of the English type name is
	 * replaced by the localized one, e.g. English "Songs" and localized "Chants" turn "Songs 2"
	 * into "Chants 2". When both locales give the same text, the replace changes nothing.
	 * programName must be non-null for non-zero types.
	 */
	public static String updateNameForProgramType(Context context, int orgId, int programTypeId, String programName)
	{
		String modifiedProgramName = programName;
		
		if (programTypeId != 0 /* magic number: use as-is */)
		{
			String nameFromCurrentLocale = getNameForProgramTypeForCurrentLocale(context, orgId, programTypeId);
			String nameFromEnglishLocale = getNameForProgramTypeForEnglishLocale(context, orgId, programTypeId);
	
			if (nameFromCurrentLocale.length() != 0 && nameFromEnglishLocale.length() != 0)
				modifiedProgramName = programName.replace(nameFromEnglishLocale, nameFromCurrentLocale); 
		}

		return modifiedProgramName;
	}

	/**
	 * Wraps the list loader with no progress updater and returns null unless exactly one program
	 * comes back, e.g. for an unknown ID or a JF video ID, which the list loader skips.
	 */
	public static ProgramDataType loadFromDatabase(Context context, String programId) {
		ArrayList<String> programIds = new ArrayList<String>();
		programIds.add(programId);

		ArrayList<ProgramDataType> programs = loadFromDatabase(context, null, programIds);
		if (programs.size() != 1)
			return null;

		return programs.get(0);
	}

	/**
	 * Returns DBP results first, then DBL, then GRN, so input order is lost; the GRN part is
	 * ordered by ID. An empty input returns an empty list without opening the database. Duplicate
	 * IDs repeat for DBP and DBL, which query each ID, but collapse for GRN, which uses one IN
	 * list.
	 */
	public static ArrayList<ProgramDataType> loadFromDatabase(Context context, ProgressUpdater updater, ArrayList<String> programIds)
	{
		ArrayList<ProgramDataType> programs = new ArrayList<ProgramDataType>();

		if (programIds.size() == 0)
			return programs;

		// Split the IDs into DBP, DBL and GRN lists; JF video programs are skipped
		ArrayList<String> dbpProgramIds = new ArrayList<String>();
		ArrayList<String> dblProgramIds = new ArrayList<String>();
		ArrayList<String> grnProgramIds = new ArrayList<String>();
		// The tests run in a fixed order: DBP first, then DBL, then JF video, and any ID matching
		// none of them is treated as GRN.
		for (String programId : programIds) {
			if (DbpCommon.isDbpProgramId(programId)) {
				dbpProgramIds.add(programId);
			}
			else if (DblCommon.isDblProgramId(programId)) {
				dblProgramIds.add(programId);
			}
			else if (JFVideoDetailActivity.isJfVideoProgramId(programId)) {
				continue;
			}
			else {
				grnProgramIds.add(programId);
			}
		}

		if (dbpProgramIds.size() > 0) {
			programs.addAll(loadDbpProgramsFromDatabase(context, updater, dbpProgramIds));
		}

		if (dblProgramIds.size() > 0) {
			programs.addAll(loadDblProgramsFromDatabase(context, updater, dblProgramIds));
		}

		if (grnProgramIds.size() > 0) {
			programs.addAll(loadGrnProgramsFromDatabase(context, updater, grnProgramIds));
		}

		return programs;
	}

	/**
	 * Runs the main program query, then a formats query whose rows are attached to the matching
	 * programs. Only rows with a primary language ID become instances. The single-ID case takes
	 * the main-thread lock and larger batches take the general lock.
	 */
	private static ArrayList<ProgramDataType> loadGrnProgramsFromDatabase(Context context, ProgressUpdater updater, ArrayList<String> programIds)
	{
		ArrayList<ProgramDataType> grnPrograms = new ArrayList<ProgramDataType>();

		if (programIds.size() == 0)
			return grnPrograms;

		// Produces the text that replaces *IDS* in both queries, so the main and format queries
		// cover the same set of programs.
		String programIdsAsStringForSql = Utility.getIdsAsStringForSQL(programIds);
		
		// Run two queries: one for program details and a second for video formats
		String query = "SELECT " +
				"P.default_program_title, " +
				"P.grn_program_id, " +
				"P.downloaded AS program_fully_downloaded, " +
				"PT.picture_name, " +
				"'CAT:'+PT.program_type_id AS program_type_description, " +
				"(SELECT L.default_language_name FROM LanguagesPrograms AS LP INNER JOIN Languages L ON L.grn_language_id = LP.language_id WHERE LP.program_id = P.grn_program_id ORDER BY isPrimary DESC LIMIT 1) AS program_language, " +
				"(SELECT L.grn_language_id FROM LanguagesPrograms AS LP INNER JOIN Languages L ON L.grn_language_id = LP.language_id WHERE LP.program_id = P.grn_program_id ORDER BY isPrimary DESC LIMIT 1) AS program_language_id, " +
				"(SELECT L.name_in FROM LanguagesPrograms AS LP INNER JOIN Languages L ON L.grn_language_id = LP.language_id WHERE LP.program_id = P.grn_program_id ORDER BY isPrimary DESC LIMIT 1) AS program_language_name_in, " +
				
				"(SELECT COUNT(*) FROM LanguagesPrograms AS LP INNER JOIN Languages L ON L.grn_language_id = LP.language_id WHERE LP.program_id = P.grn_program_id) AS numLanguages, " +
				"Video.reference AS video_id, " +
				"P.number_tracks, " +
				"(SELECT COUNT(*) FROM Tracks      WHERE Tracks.grn_program_id = P.grn_program_id) AS number_track_records, " +
				"(SELECT COUNT(*) FROM Tracks      WHERE Tracks.grn_program_id = P.grn_program_id AND Tracks.track_downloaded=1) AS number_tracks_downloaded, " +
				"(SELECT SUM(track_duration) FROM Tracks WHERE Tracks.grn_program_id = P.grn_program_id) AS program_duration, " +
	            "P.program_duration AS program_duration_minutes, " +
				"PT.program_type_id, " +
	            "(SELECT SUM(*TRACK_SIZE*) FROM Tracks WHERE Tracks.grn_program_id = P.grn_program_id) AS program_size, " +
				"P.videos AS has_video, " +

				// Columns used to construct the program description:
				"P.prefix, " + 
				"C.copyright_holder, " +
				"C.copyright_details, " +
				"C.copyright_url, " +
				"P.custinfo, " +
				"P.recyear, " +

				// Set path, suffix, copyright key and remote picture file name
				"P.path, " +
				"P.suffix, " +
				"P.copyright_key, " +
				"P.picture_file_name " +
				
				"FROM Programs AS P " +
				"INNER JOIN ProgramType PT ON PT.program_type_id   = P.grn_program_type_id " +
				"LEFT JOIN Video           ON Video.grn_program_id = P.grn_program_id " +

				"LEFT JOIN Copyrights   C  ON C.copyright_key=P.copyright_key AND C.org_id=0 " +
				
				"WHERE P.grn_program_id IN(*IDS*) " +
				"AND PT.org_id=0 " +
				"ORDER BY 2";
		
		// Placeholders are filled by plain text replacement before the query runs; *TRACK_SIZE*
		// sits inside SUM, so program_size adds the per-track size chosen for the current quality
		// preference.
		query = query.replace("*IDS*", programIdsAsStringForSql);
		
		query = query.replace("*TRACK_SIZE*", getTrackSizeExpressionForCurrentQualityPreference());
	
		// A template whose *KEY* is replaced with grn_program_id just below, so formats are
		// matched by the same ID column as the main query.
		final String QUERY_PROGRAM_FORMATS_TEMPLATE = "SELECT " +
				"PF.grn_program_id, " +
				"PF.format_id, " +
				"PF.duration, " +
				"PF.size, " +
				"F.format " +
				
				"FROM ProgramFormats PF " +
				"INNER JOIN Formats  F ON PF.format_id=F.format_id " +
		
				"WHERE PF.*KEY* IN(*IDS*) ";
		
		// replace *KEY* and *IDS* with the appropriate values
		String queryProgramFormats = QUERY_PROGRAM_FORMATS_TEMPLATE;
		queryProgramFormats = queryProgramFormats.replace("*KEY*", "grn_program_id");
		queryProgramFormats = queryProgramFormats.replace("*IDS*", programIdsAsStringForSql);
		
		// grab a handle to the databaseHelper that's used to coordinate database access
		FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();
			
		// Lock when we're actually dealing with the database
		synchronized (programIds.size() == 1 ? databaseHelper.getDbLockFromMainThread() : databaseHelper.getDbLock())
		{
			// Both queries and the final close run inside the synchronized block above, so no
			// other holder of the same lock touches the database between them.
			SQLiteDatabase database = databaseHelper.getReadableDatabase();

			Cursor cursor = database.rawQuery(query, null);
			
			if (cursor.moveToFirst())
			{
				do
				{
					// Cancelling stops reading further rows but keeps the programs built so far;
					// the formats query still runs and checks cancellation again.
					if (updater != null && updater.isCancelled())
						break;

					String programName = cursor.getString(0);
					String programId   = cursor.getString(1);
					boolean fullyDownloaded = cursor.getInt(2) ==0 ? false: true;
					String programPicture =  cursor.getString(3);
					String programLanguage =  cursor.getString(5);
					String programLanguageId = cursor.getString(6);
					String programLanguageNameIn = cursor.getString(7);
					int numberLanguages = cursor.getInt(8);
					String videoId = cursor.getString(9);
	
					int numberTracksInProgram = cursor.getInt(10);
					int numberTrackRecords = cursor.getInt(11);
					int numberTracksDownloaded = cursor.getInt(12);
	                int programDuration = cursor.getInt(13);
					int programMinutes = cursor.getInt(14);
					int programTypeId = cursor.getInt(15);
					int programSize = cursor.getInt(16);
					
					// Becomes mHas3gp: any program with a declared track count above zero is
					// flagged, and getHas3gp then rules out IDs longer than five characters.
					boolean setParticipatesInVideoSubsystem = numberTracksInProgram > 0;

					String prefix;
					// A null prefix defaults to "A", while a null path or suffix below defaults to
					// "".
					if (cursor.isNull(18))
						prefix = "A";
					else
						prefix =  cursor.getString(18);
					
					// Columns used to construct the program description:
					String copyrightHolder = cursor.getString(19);
					String copyrightDetails = cursor.getString(20);
					String copyrightUrl = cursor.getString(21);
					String custInfo = cursor.getString(22);
					String recyear;
					if (cursor.isNull(23))
						recyear = null;
					else
						recyear =  "" + cursor.getInt(23);

					// Set path, suffix and copyright key
					String path;
					if (cursor.isNull(24))
						path = "";
					else
						path =  cursor.getString(24);

					String suffix;
					if (cursor.isNull(25))
						suffix = "";
					else
						suffix =  cursor.getString(25);
					
					String copyrightKey = cursor.getString(26);

					String remoteProgramPictureFileName = null;
					// Stays null when the column is null; it is passed as the program picture
					// name, while the type's picture_name from column 3 becomes the category
					// picture.
					if (!cursor.isNull(27)) {
						remoteProgramPictureFileName = cursor.getString(27);
					}

					// A program with no LanguagesPrograms row gets a null language ID from the
					// subquery and is left out of the result entirely.
					if (programLanguageId != null)
					{
						// Get the locale
                        String locale = SystemInfoHelper.getLocaleAsInterfaceLanguage();

                        // Do we have an alternate language that we can use?
                        ArrayList<LocalizationUtils.AlternateLanguageName> alternateNames = LocalizationUtils.AlternateLanguageName.loadNamesForLanguage(database, programLanguageId, locale);

                        // Determine which name to use based on the locale
                        programLanguage = LocalizationUtils.getLocalizedNameForLanguage(context, programLanguage, programLanguageId, programLanguageNameIn, locale, alternateNames);
                        
                        // Program names and descriptions are resolved with org 0, matching the
                        // query's PT.org_id=0 filter.
                        programName = ProgramDataType.updateNameForProgramType(context, 0, programTypeId, programName);
                        
                        String programDescription = ProgramDataType.getDescriptionForProgram(context, 0, programTypeId, copyrightHolder, copyrightDetails, copyrightUrl, custInfo, recyear);
                        // Falls back to the Programs table's minute count when the tracks sum to
                        // 0, e.g. 12 minutes gives 720.
                        if (programDuration == 0) {
                            programDuration = programMinutes * 60;
                        }
                        
						// Update program language, if there is more than one
						String programLanguages = numberLanguages > 1 ? getLanguagesForProgram(context, database, programId) : programLanguage;
						
						// Only programs with more than one language pay for the extra
						// getLanguagesForProgram query; otherwise the localized single name serves
						// as the list.
						ProgramDataType grnProgramDataType = new ProgramDataType(programName, programId, 0, programTypeId, programDescription, programPicture, remoteProgramPictureFileName, programLanguage, programLanguages, programLanguageId, numberLanguages, fullyDownloaded, numberTracksInProgram, numberTrackRecords, numberTracksDownloaded, programSize, programDuration, videoId, setParticipatesInVideoSubsystem, path, prefix, suffix);

						// Save the copyright key for this program
						grnProgramDataType.setCopyrightKey(copyrightKey);
						
						grnPrograms.add(grnProgramDataType);
					}

				} while (cursor.moveToNext());
			}
	
			cursor.close();
			
			// Next, query the formats
	        
	        cursor = database.rawQuery(queryProgramFormats, null);
	
			if (cursor.moveToFirst())
			{
	            do
	            {
	            	if (updater != null && updater.isCancelled())
	            		break;

	            	VideoFormatDataType vfdt = new VideoFormatDataType();	            	
	            	String programId = cursor.getString(0);
	            	vfdt.mFormatId = cursor.getInt(1);
	            	vfdt.mDuration = cursor.getInt(2);
	            	vfdt.mSize = cursor.getInt(3);
	
	            	String formatType = cursor.getString(4);
	            	
	            	// Each format row scans the whole result list. A second row with the same
	            	// format text for one program replaces the earlier entry, and rows for
	            	// programs skipped above are dropped.
	            	for (ProgramDataType grnProgramDataType : grnPrograms)
	            	{
	            		if (grnProgramDataType.getProgramId().equals(programId))
	            		{
	            			grnProgramDataType.getVideoFormats().put(formatType, vfdt);
	            		}
	            	}
	            	
				} while (cursor.moveToNext());
	        }
	            
	        cursor.close();

			// Closed while still inside the lock, after both cursors are closed.
			database.close();
		}
		
		return grnPrograms;
	}

	/**
	 * Queries one ID at a time with a bound parameter and LIMIT 1, so each DBP ID yields at most
	 * one program. The column compared to the ID is the expression returned by
	 * DbpCommon.makeProgramIdForSql.
	 */
	private static ArrayList<ProgramDataType> loadDbpProgramsFromDatabase(Context context, ProgressUpdater updater, ArrayList<String> programIds)
	{
		ArrayList<ProgramDataType> dbpPrograms = new ArrayList<ProgramDataType>();

		if (programIds.size() == 0)
			return dbpPrograms;

		FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();

		// The program name falls back from version_name to language_name to version_id, so the
		// first column is non-null whenever version_id is.
		final String DBP_QUERY = "SELECT " +
			"IFNULL(V.version_name, IFNULL(V.language_name, version_id)) AS ProgramName, " +
			"PT.picture_name as PictureName, " +
			"L.default_language_name AS LanguageName, " +
			"L.grn_language_id AS LanguageId, " +
			"PT.program_type_id AS ProgramTypeId, " +
			"'CAT:'+PT.program_type_id AS ProgramTypeDescription, " +
			"V.dbp_language_id, " +
			"V.version_id, " +
			"IFNULL(V.is_drama,0), " +
			"V.drama_and_nondrama, " +
			"PT.org_id, " +
            "L.name_in, " +
            "IFNULL(V.has_video, 0) " +
			"FROM DbpVersions V " +
			"INNER JOIN ProgramType  PT ON PT.program_type_id=V.dbp_program_type_id " +
			"INNER JOIN DbpLanguages DL ON DL.dbp_language_id=V.dbp_language_id " +
			"INNER JOIN Languages     L ON L.grn_language_id=DL.grn_language_id " +
			"WHERE (*KEY*) = ? " +
			"AND PT.org_id=31 " +
			"ORDER BY 1 LIMIT 1";
		
		// Lock when we're actually dealing with the database
		synchronized (programIds.size() == 1 ? databaseHelper.getDbLockFromMainThread() : databaseHelper.getDbLock())
		{
			SQLiteDatabase database = databaseHelper.getReadableDatabase();
	
			// Query each dbp program Id in turn
			for (String programId : programIds) {
				// The ID is bound as a query argument; only the key expression is inserted as
				// text.
				Cursor cursor = database.rawQuery(DBP_QUERY.replace("*KEY*", DbpCommon.makeProgramIdForSql()), new String[]{ programId });

				if (cursor.moveToFirst())
				{
					do
					{
						if (updater != null && updater.isCancelled())
							break;

						String programName = cursor.getString(0);
						String programPicture =  cursor.getString(1);
						String programLanguage =  cursor.getString(2);
						String programLanguageId = cursor.getString(3);
						int programTypeId = cursor.getInt(4);
						String dbpVersionId = cursor.getString(7);
						boolean dbpIsDrama = cursor.getInt(8) ==0 ? false: true;
						boolean dbpIsDramaAndNonDrama = cursor.getInt(9) ==0 ? false: true;
						int orgId = cursor.getInt(10);
						String programLanguageNameIn = cursor.isNull(11) ? null : cursor.getString(11);
						boolean dbpHasVideo = cursor.getInt(12) == 0 ? false : true;
                        
                        // Get the language code and version code from the version ID
                        String dbpLanguageId = dbpVersionId.substring(0, 3);
                        // The first three characters become the DBP language ID and the rest the
                        // version code, e.g. "ABCDEF" gives "ABC" and "DEF"; the version ID must
                        // have at least three characters.
                        dbpVersionId = dbpVersionId.substring(3);
                        
						// Get the locale
						String locale = SystemInfoHelper.getLocaleAsInterfaceLanguage();

						// Load any alternate names for the language
                        ArrayList<LocalizationUtils.AlternateLanguageName> alternateNames = LocalizationUtils.AlternateLanguageName.loadNamesForLanguage(database, programLanguageId, locale);

						// Determine which name to use based on the locale
                        programLanguage = LocalizationUtils.getLocalizedNameForLanguage(context, programLanguage, programLanguageId, programLanguageNameIn, locale, alternateNames);

						// Generate the version name based on the type, prefixed with the version code
						programName = DbpCommon.formatVersionName(context, programName, dbpIsDrama, dbpIsDramaAndNonDrama, dbpHasVideo);
						// The version code is prefixed unless the formatted name already starts
						// with it and a space, e.g. version "DEF" turns "Drama" into "DEF Drama"
						// and leaves "DEF Drama" unchanged.
						if (!programName.startsWith(dbpVersionId + " ")) {
							programName = dbpVersionId + " " + programName;
						}

						// Type description
						String programTypeDescription = ProgramDataType.getDescriptionForProgramType(context, orgId, programTypeId);

						// Size is passed as 0, so DBP programs report no program size.
						ProgramDataType dbpProgramDataType = new ProgramDataType(programName, programId, programTypeId, programTypeDescription, programPicture,
								programLanguage, programLanguageId, dbpLanguageId, dbpVersionId, dbpIsDrama, 0);

						dbpPrograms.add(dbpProgramDataType);

					} while (cursor.moveToNext());
				}

				cursor.close();
			}
			database.close();
		}
		
		return dbpPrograms;
	}

	/**
	 * Follows the DBP loader's pattern: one bound query per ID with LIMIT 1, so each DBL ID gives
	 * at most one program, built with the DBL constructor.
	 */
	private static ArrayList<ProgramDataType> loadDblProgramsFromDatabase(Context context, ProgressUpdater updater, ArrayList<String> programIds)
	{
		ArrayList<ProgramDataType> dblPrograms = new ArrayList<ProgramDataType>();

		if (programIds.size() == 0)
			return dblPrograms;

		FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();

		final String DBL_QUERY = "SELECT " +
				"B.name AS ProgramName, " +
				"PT.picture_name as PictureName, " +
				"L.default_language_name AS LanguageName, " +
				"L.grn_language_id AS LanguageId, " +
				"PT.program_type_id AS ProgramTypeId, " +
				"'CAT:'+PT.program_type_id AS ProgramTypeDescription, " +
				"B.dbl_id, " +
				"PT.org_id, " +
	            "L.name_in " +
				"FROM DblBibles B " +
				"INNER JOIN ProgramType PT ON PT.program_type_id=B.program_type_id " +
				"INNER JOIN Languages L ON L.grn_language_id=B.grn_language_id " +
				"WHERE (*KEY*) = ? " +
				"AND PT.org_id=31 " +
				"ORDER BY 1 LIMIT 1";

		// Lock when we're actually dealing with the database
		synchronized (programIds.size() == 1 ? databaseHelper.getDbLockFromMainThread() : databaseHelper.getDbLock())
		{
			SQLiteDatabase database = databaseHelper.getReadableDatabase();

			// Query each dbl program Id in turn
			for (String programId : programIds) {
				// The compared column is the expression from DblCommon.makeProgramIdForSql, with
				// the ID bound as a parameter.
				Cursor cursor = database.rawQuery(DBL_QUERY.replace("*KEY*", DblCommon.makeProgramIdForSql()), new String[]{ programId });

				if (cursor.moveToFirst()) {
					do {
						if (updater != null && updater.isCancelled())
							break;

						String programName = cursor.getString(0);
						String programPicture = cursor.getString(1);
						String programLanguage = cursor.getString(2);
						String programLanguageId = cursor.getString(3);
						int programTypeId = cursor.getInt(4);
						int orgId = cursor.getInt(7);
						String programLanguageNameIn = cursor.isNull(8) ? null : cursor.getString(8);

						// Get the current locale and use this to load any alternate names
						String locale = SystemInfoHelper.getLocaleAsInterfaceLanguage();
                        ArrayList<LocalizationUtils.AlternateLanguageName> alternateNames = LocalizationUtils.AlternateLanguageName.loadNamesForLanguage(database, programLanguageId, locale);

						// Determine which name to use based on the locale
                        programLanguage = LocalizationUtils.getLocalizedNameForLanguage(context, programLanguage, programLanguageId, programLanguageNameIn, locale, alternateNames);

						// Type description
						String programTypeDescription = ProgramDataType.getDescriptionForProgramType(context, orgId, programTypeId);

						// The description above uses the row's org_id, which the query restricts
						// to 31, so it comes from the DBP description array, while this
						// constructor gives the instance mOrgId 1000.
						ProgramDataType dblProgramDataType = new ProgramDataType(programName, programId, programTypeId, programTypeDescription, programPicture, programLanguage, programLanguageId);
						dblPrograms.add(dblProgramDataType);


					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			database.close();
		}
		
		return dblPrograms;
	}

	/**
	 * True only when every declared track has a stored record and at least one is declared, e.g.
	 * 10 of 10 is true, 8 of 10 false and 0 of 0 false.
	 */
	public boolean areTrackRecordsAvailable() {
		return (mNumTrackRecords == mNumTracksInProgram && mNumTracksInProgram > 0);
	}

	public boolean isGrnProgram()
	{
		return (mOrgId == 0);
	}

	public boolean isGrnVideoProgram() {
		// Requires both the GRN organization and the ID shape recognized by
		// GrnVideoDetailActivity.
		return isGrnProgram() && GrnVideoDetailActivity.isGrnVideoProgramId(mProgramId);
	}

	/**
	 * Treats any GRN ID longer than five characters as legacy unless it is a video ID.
	 */
	public boolean isLegacyGrnProgram() {
		return (isGrnProgram() && !isGrnVideoProgram() && mProgramId.length() > 5);
	}

	public boolean isJfProgram()
	{
		return (mOrgId == 23);
	}

	public boolean isDbpProgram()
	{
		return (mOrgId == 31);
	}

	public boolean isDbpVideoProgram() {
		return isDbpProgram() && DbpVideoDetailActivity.isDbpVideoProgramId(mProgramId);
	}

	// DBL SUPPORT
	public boolean isDblProgram()
	{
		return (mOrgId == 1000);
	}

	/**
	 * The checks run in order: non-GRN and legacy GRN programs never need a feed. A GRN video with
	 * no formats yet always needs one. Otherwise a feed is needed while track records fall short,
	 * e.g. 10 declared and 8 stored returns true.
	 */
	public boolean isSetFeedRequired() {
		if (!isGrnProgram()) {
			// Non-GRN programs eg DBP, DBL shouldn't get a feed.
			return false;
		}

		else if (isLegacyGrnProgram()) {
			// Legacy GRN programs shouldn't get a feed.
			return false;
		}

		else if (isGrnVideoProgram() && getVideoFormats().size() == 0) {
			// For video programs, if no formats have been set yet, return true.
			return true;
		}

		else if (getNumTracksInProgram() > 0) {
			// If we don't have all the track records, return true. Otherwise return false.
			return getNumTrackRecords() < getNumTracksInProgram();
		}

		// Reached by GRN programs with no declared tracks, including videos whose formats are
		// already loaded.
		return false;
	}
	
	/**
	 * Finds every program that has a track missing either a TrackTitle row or a
	 * TrackScriptLanguage row for the given tag, with both placeholders bound to the programId
	 * argument. It resets each one's requested state and clears date_time_last_feed_update for all
	 * of them in a single update.
	 */
	public static void resetProgramFeedDatesWhereLanguageDataNeeded(String programId)
	{
		StringBuilder programsAtRiskBuilder = new StringBuilder();
		int countDistinctProgramsAtRisk = 0;
		
		final String QUERY_DISTINCT_PROGRAMS_AT_RISK = "SELECT DISTINCT T.grn_program_id "
				+ "FROM Tracks T "
				+ "LEFT OUTER JOIN TrackTitle          TT ON T.grn_program_id=TT.grn_program_id AND T.track_id=TT.track_id AND TT.language_tag=? "
				+ "LEFT OUTER JOIN TrackScriptLanguage TS ON T.grn_program_id=TS.grn_program_id AND T.track_id=TS.track_id AND TS.ui_language_tag=? "
				+ "WHERE TT.track_id IS NULL OR TS.track_id IS NULL";
		
		// grab a handle to the databaseHelper that's used to coordinate database access
		FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();
			
		synchronized (databaseHelper.getDbLock()) {
			SQLiteDatabase database = databaseHelper.getReadableDatabase();

			Cursor cursor = database.rawQuery(QUERY_DISTINCT_PROGRAMS_AT_RISK, new String [] { programId, programId });
			if (cursor.moveToFirst()) {
				do {
					String workingProgramId = cursor.getString(0);

					// Collect the programs missing language data
					if (programsAtRiskBuilder.length() > 0) programsAtRiskBuilder.append(",");
					// IDs go into the IN list exactly as read from the rows, separated by commas
					// with no separator before the first.
					programsAtRiskBuilder.append(workingProgramId);
					countDistinctProgramsAtRisk++;

					// Called once per program found, inside the database lock, before the feed
					// dates are cleared.
					MyLibraryActivity.resetProgramTrackDetailsRequestedStateForProgram(workingProgramId);

				} while (cursor.moveToNext());
			}
			cursor.close();

			// Reset the date_time_last_feed_update value of those programs so that the feed data is downloaded again
			if (programsAtRiskBuilder.length() > 0) {
				Log.d(LOG_TAG, "SET date_time_last_feed_update=NULL for " + countDistinctProgramsAtRisk + " programs");

				String where = "grn_program_id IN (" + programsAtRiskBuilder.toString() + ")";

				ContentValues updateValues = new ContentValues();
				updateValues.putNull("date_time_last_feed_update");

				int updateResult = database.update("Programs", updateValues, where, null);
				// The number of updated rows is compared with the number of programs found, e.g. 5
				// found and 4 updated logs "1 out of 5".
				if (updateResult != countDistinctProgramsAtRisk)
				{
					Log.e(LOG_TAG, "Unable to SET date_time_last_feed_update=NULL for " + (countDistinctProgramsAtRisk - updateResult) + " out of " + countDistinctProgramsAtRisk);
				}
			}

			// Closed inside the lock whether or not any program needed a reset.
			database.close();
		}
	}
    
    /**
     * Returns "<localized program name> : <localized language name>", e.g. "Songs : French". The
     * type is resolved as GRN (org 0), and the caller supplies an open database for the
     * alternate-name lookup.
     */
    public static String getNotificationTitleForProgram(Context context, SQLiteDatabase database, String grnProgramTitle, int grnProgramTypeId, String grnDefaultLanguageName, String grnLanguageId, String languageNameIn)
    {
        // Determine which language name to use based on the locale
        String locale = SystemInfoHelper.getLocaleAsInterfaceLanguage();
        String languageName = LocalizationUtils.getLocalizedNameForLanguage(context, grnDefaultLanguageName, grnLanguageId, languageNameIn, locale, LocalizationUtils.AlternateLanguageName.loadNamesForLanguage(database, grnLanguageId, locale));
        
        String programTypeName = ProgramDataType.updateNameForProgramType(context, 0, grnProgramTypeId, grnProgramTitle);
        return programTypeName + " : " + languageName;
    }
}
