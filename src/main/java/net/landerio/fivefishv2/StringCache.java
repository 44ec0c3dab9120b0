/*
 * Keeps four in-memory name caches (category, language, program, and program with language), each
 * keyed by its id string. Every public getter checks its table first and only on a miss loads from
 * the database or ProgramDataType, then stores the result for later calls. The bCachedOnly
 * overloads and the are...Cached checks read the cache without any database access.
 * resetAfterUiLanguageChanged empties all four tables together. All state is static, so every
 * caller in the process shares the same tables.
 */
package net.landerio.fivefishv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.LocalizationUtils;

public final class StringCache
{
    /**
     * Hashtable synchronizes each individual get and put, so these tables can be read and filled
     * from more than one thread.
     */
    private static Hashtable<String, String> mCategoryNames = new Hashtable<String, String>();
    private static Hashtable<String, String> mLanguageNames = new Hashtable<String, String>();
    private static Hashtable<String, String> mProgramNames = new Hashtable<String, String>();
    private static Hashtable<String, String> mProgramWithLanguageNames = new Hashtable<String, String>();


    private static String getCategoryNameInternal(String keyString)
    {
        return mCategoryNames.get(keyString);
    }


    private static String getLanguageNameInternal(String keyString)
    {
        return mLanguageNames.get(keyString);
    }


    private static String getProgramNameInternal(String keyString)
    {
        String value = mProgramNames.get(keyString);
        return value;
    }


    private static String getProgramWithLanguageNameInternal(String keyString)
    {
        return mProgramWithLanguageNames.get(keyString);
    }


    private static void setCategoryName(String keyString, String value)
    {
        mCategoryNames.put(keyString, value);
    }


    private static void setLanguageName(String keyString, String value)
    {
        mLanguageNames.put(keyString, value);
    }


    /**
     * The only public setter, so other code can seed a program name directly without a load.
     */
    public static void setProgramName(String keyString, String value)
    {
        mProgramNames.put(keyString, value);
    }


    private static void setProgramWithLanguageName(String keyString, String value)
    {
        mProgramWithLanguageNames.put(keyString, value);
    }


    // Get the user's requested name of the specified program type
    public static String getCategoryName(Context context, String inProgramTypeIdString)
    {
        return getCategoryName(context, inProgramTypeIdString, false);
    }


    // Get the user's requested name of the specified program type
    public static String getCategoryName(Context context, String inProgramTypeIdString, boolean bCachedOnly)
    {
        String name = getCategoryNameInternal(inProgramTypeIdString);
        if (name == null)
        {
            if (bCachedOnly) {
                return null;
            }

            //use this opportunity to cache the value for next time
            int orgId = ProgramTypeDataType.getOrgIdFromProgramTypeIdString(inProgramTypeIdString);
            int programTypeId = ProgramTypeDataType.getProgramTypeIdFromProgramTypeIdString(inProgramTypeIdString);
            name = ProgramDataType.getNameForProgramType(context, orgId, programTypeId);
            setCategoryName(inProgramTypeIdString, name);
        }

        return name;
    }


    // Get the localized name of the specified language
    public static String getLanguageName(Context context, String inLanguageIdString)
    {
        return getLanguageName(context, inLanguageIdString, false);
    }


    // Get the localized name of the specified language
    public static String getLanguageName(Context context, String inLanguageIdString, boolean bCachedOnly)
    {
        String name = getLanguageNameInternal(inLanguageIdString);
        if (name == null)
        {
            if (bCachedOnly) {
                return null;
            }

            //use this opportunity to cache the value for next time
            FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
            synchronized (dbHelper.getDbLock()) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT default_language_name, name_in FROM Languages WHERE grn_language_id=?", new String[]{inLanguageIdString});

                if (cursor.moveToFirst()) {
                    String defaultName = cursor.getString(0);
                    String nameIn = null;
                    if (!cursor.isNull(1)) {
                        nameIn = cursor.getString(1);
                    }
                    String locale = SystemInfoHelper.getLocaleAsInterfaceLanguage();

                    name = LocalizationUtils.getLocalizedNameForLanguage(context, defaultName, inLanguageIdString, nameIn, locale,
                            LocalizationUtils.AlternateLanguageName.loadNamesForLanguage(db, inLanguageIdString, locale));

                    setLanguageName(inLanguageIdString, name);
                } else {
                    // An unknown language id yields "??" without caching it, so every later call
                    // queries the database again.
                    name = "??";
                }

                cursor.close();
                db.close();
            }
        }

        return name;
    }


    /**
     * Reads only the cache and never triggers a load.
     */
    public static boolean containsProgramName(String inProgramIdString)
    {
        return (getProgramNameInternal(inProgramIdString) != null);
    }


    // Get the name of the program
    public static String getProgramName(Context context, String inProgramIdString)
    {
        String name = getProgramNameInternal(inProgramIdString);
        if (name == null)
        {
            String lookUpProgramId = inProgramIdString;
            if (GrnVideoDetailActivity.isGrnVideoProgramId(inProgramIdString)) {
                //use originating program id on local server
                lookUpProgramId = GrnVideoDetailActivity.getProgramIdFromGrnVideoProgramId(inProgramIdString);
            }

            //get name from ProgramDataType object instead of cache
            ProgramDataType program = ProgramDataType.loadFromDatabase(context, lookUpProgramId);
            if (program != null)
            {
                name = program.getProgramNameBypassingCache(context);

                //use this opportunity to cache the value for next time
                if (inProgramIdString.length() > 0) {
                    setProgramName(inProgramIdString, name);
                }
            }
        }

        return name;
    }


    // Get the name of the program (in its language)
    public static String getProgramWithLanguageName(Context context, String inProgramIdString)
    {
        //use this opportunity to cache the value for next time
        String name = getProgramWithLanguageNameInternal(inProgramIdString);
        if (name == null)
        {
            String lookUpProgramId = inProgramIdString;
            if (GrnVideoDetailActivity.isGrnVideoProgramId(inProgramIdString)) {
                //use originating program id on local server
                lookUpProgramId = GrnVideoDetailActivity.getProgramIdFromGrnVideoProgramId(inProgramIdString);
            }

            //get name from ProgramDataType object instead of cache
            ProgramDataType program = ProgramDataType.loadFromDatabase(context, lookUpProgramId);
            if (program != null)
            {
                name = program.getProgramName(context) + " - " + program.getLanguageName();
                setProgramWithLanguageName(inProgramIdString, name);
            }
        }

        return name;
    }


    /**
     * Empties all four tables, since the cached names were resolved for the previous interface
     * language; the next getter calls reload them.
     */
    public static void resetAfterUiLanguageChanged()
    {
        mCategoryNames.clear();
        mLanguageNames.clear();
        mProgramNames.clear();
        mProgramWithLanguageNames.clear();
    }


    /**
     * Returns true for an empty list, and false at the first id that has no cached name.
     */
    public static boolean areLanguageNamesCached(ArrayList<String> inLanguageIdStringList)
    {
        for (String inLanguageIdString : inLanguageIdStringList)
        {
            if (getLanguageNameInternal(inLanguageIdString) == null) {
                return false;
            }
        }
        return true;
    }


    /**
     * Same rule as areLanguageNamesCached, applied to the program-with-language table; an empty
     * list gives true.
     */
    public static boolean areProgramWithLanguageNamesCached(ArrayList<String> inProgramIdStringList)
    {
        for (String inProgramIdString : inProgramIdStringList)
        {
            if (getProgramWithLanguageNameInternal(inProgramIdString) == null) {
                return false;
            }
        }
        return true;
    }

}
