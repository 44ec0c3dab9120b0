package net.landerio.fivefish.global;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import net.landerio.fivefish.R;

/**
 * Static caches of localized language and location names. Each cache is tied to the default Locale
 * it was filled under and is emptied when that Locale changes.
 */
public final class LocalizationUtils {

    private final static String LOG_TAG = LocalizationUtils.class.getSimpleName();

    // Private members
    private static Hashtable<String, String> mLanguageNames = new Hashtable<String, String>();
    private static Hashtable<String, String> mLocationNames = new Hashtable<String, String>();
    private static HashMap<String, String> mStringsMap = new HashMap<String, String>();

    // Keep track of which Locale was used when the language names and location names cache was loaded. If
    // the Locale changes, then it is important to clear out the cache first.
    private static Locale mLanguagesLocale = null;
    private static Locale mLocationsLocale = null;
    private static Locale mStringsLocale = null;

    // Methods

    public static void clearLanguagesCache() {
        mLanguageNames.clear();
        mLanguagesLocale = null;
    }

    public static String getLocalizedNameForLanguage(Context context,
                                                     String englishFallbackName,
                                                     String languageIso1CodeOrLocalId,
                                                     String localeDisplayLanguage,
                                                     String countryDisplayLanguage,
                                                     ArrayList<AlternateLanguageName> alternateLanguageNamesList) {

        // Clear out the local cache of language names if needed
        if (mLanguagesLocale == null || !mLanguagesLocale.equals(Locale.getDefault())) {
            clearLanguagesCache();
        }
        // The locale is recorded after the check, so the next call compares against the locale
        // these entries were made for.
        mLanguagesLocale = (Locale) Locale.getDefault().clone();

        // Either get the language name from our locale name cache, or create it and add
        // it to the cache
        String languageName;
        // The cache is keyed by id alone. The name built on the first call, with that call's
        // alternate list, is returned for later calls with the same id until the locale changes.
        if (mLanguageNames.containsKey(languageIso1CodeOrLocalId)) {
            languageName = mLanguageNames.get(languageIso1CodeOrLocalId);
        } else {
            languageName = getLocalizedNameForLanguageUsingCache(context, englishFallbackName, languageIso1CodeOrLocalId);

            // If this language name was not in the resources of the app, try to use the alternate
            // language names if one is available. This will use the locale of the language which should
            // (in general) provide a better match for the user than the English name that is usually used.
            if (!languageNameWasFoundInResources(languageIso1CodeOrLocalId) && alternateLanguageNamesList != null) {
                languageName = useAlternateLanguageNameIfPossible(languageName, localeDisplayLanguage, countryDisplayLanguage, alternateLanguageNamesList);
            }

            mLanguageNames.put(languageIso1CodeOrLocalId, languageName);
        }

        return languageName;
    }

    /**
     * Returns "Alternate (Default)" when an alternate name in the country's display language
     * exists and differs, ignoring case, from the default. Otherwise returns the default
     * unchanged. Example: default "Swahili" with alternate "Kiswahili" gives "Kiswahili
     * (Swahili)".
     */
    public static String useAlternateLanguageNameIfPossible(String defaultLanguageName,
                                                            String localeDisplayLanguageName,
                                                            String countryDisplayLanguageName,
                                                            ArrayList<AlternateLanguageName> alternateLanguageNamesList) {
        String languageNameToShow;

        // If the display and country languages are the same, only display one (the standard language name)
        if (Utility.languagesEqual(localeDisplayLanguageName, countryDisplayLanguageName)) {
            languageNameToShow = defaultLanguageName;

        } else {

            // Look for an alternate name that matches countryDisplayLanguageName
            String alternateLanguageName = null;
            // The search runs from the end, so the last matching entry wins. For lists from
            // loadNamesForLanguage, that is the alphabetically last name.
            for (int i = alternateLanguageNamesList.size() - 1; i >= 0; i--) {
                AlternateLanguageName alt = alternateLanguageNamesList.get(i);
                if (Utility.languagesEqual(alt.getNameIn(), countryDisplayLanguageName)) {
                    alternateLanguageName = alt.getLanguageName();
                    break;
                }
            }

            // If an alternateLanguageName was found, then append it to the default
            if (alternateLanguageName != null && !alternateLanguageName.equalsIgnoreCase(defaultLanguageName)) {

                // This changes the caller's list: every entry equal, ignoring case, to the chosen
                // alternate or the default is removed.
                for (Iterator<AlternateLanguageName> iter = alternateLanguageNamesList.iterator(); iter.hasNext(); ) {
                    AlternateLanguageName ii = iter.next();
                    if (ii.getLanguageName().equalsIgnoreCase(alternateLanguageName) ||
                            ii.getLanguageName().equalsIgnoreCase(defaultLanguageName)) {
                        iter.remove();
                    }
                }

                languageNameToShow = alternateLanguageName + " (" + defaultLanguageName + ")";

                // Otherwise, just use the default language name
            } else {
                languageNameToShow = defaultLanguageName;
            }
        }

        return languageNameToShow;
    }

    /**
     * Looks up the R.string field "location_<id>" by reflection and falls back to
     * englishFallbackName when it is absent or fails. The result is cached per id for the current
     * locale.
     */
    public static String getLocalizedNameForLocation(Context context, String englishFallbackName, String locationId) {

        // Clear out the local cache of location names if needed
        if (mLocationsLocale == null || !mLocationsLocale.equals(Locale.getDefault())) {
            mLocationNames.clear();
        }
        mLocationsLocale = (Locale) Locale.getDefault().clone();

        String localizedLocationName;
        if (mLocationNames.containsKey(locationId)) {
            localizedLocationName = mLocationNames.get(locationId);
        } else {
            int stringId = 0;
            try {
                Field stringIdsField = R.string.class.getField("location_" + locationId);
                stringId = stringIdsField.getInt(null);

                // If a locale was found in the strings.xml, then use it. Otherwise, use the default
                // English name that was supplied as the method parameter.
                if (stringId != 0) {
                    localizedLocationName = context.getString(stringId);
                } else {
                    localizedLocationName = englishFallbackName;
                }
            } catch (NoSuchFieldException e) {
                localizedLocationName = englishFallbackName;
            } catch (RuntimeException e) {
                localizedLocationName = englishFallbackName;
            } catch (IllegalAccessException e) {
                localizedLocationName = englishFallbackName;
            }

            mLocationNames.put(locationId, localizedLocationName);
        }

        return localizedLocationName;
    }

    /**
     * This is true only for ids that loadCacheWithLanguageNames stored with non-blank text, so the
     * cache must already be loaded for the current locale.
     */
    private static boolean languageNameWasFoundInResources(String languageIso1CodeOrLocalId) {
        return (mStringsMap.get(languageIso1CodeOrLocalId) != null);
    }

    /**
     * Fills mStringsMap from every R.string field named language_<digits>, keyed by the digits.
     * The reflection scan runs once per default Locale.
     */
    public static void loadCacheWithLanguageNames(Context context) {

        // Return if the cache has already been loaded for this locale
        if (mStringsLocale != null && mStringsLocale.equals(Locale.getDefault())) {
            return;
        }
        mStringsLocale = (Locale) Locale.getDefault().clone();

        // Otherwise, clear the cached strings and continue on
        mStringsMap = new HashMap<String, String>();

        Log.d(LOG_TAG, "loadCacheWithLanguageNames: START");

        int numStrings = 0;
        int numStringsFailed = 0;

        // Get all the fields in R.string
        Field[] stringIdsFields = R.string.class.getFields();
        for (Field field : stringIdsFields) {

            // If the string starts with "language_" then cache it. Skip the first 9 letters
            // to get the language code. Skip any string that doesn't look like a number.
            if (field.getName().startsWith("language_")) {
                // "language_" has 9 characters; for example, language_1234 yields the key "1234".
                String languageCode = field.getName().substring(9);
                if (TextUtils.isDigitsOnly(languageCode)) {

                    int stringId = 0;
                    try {
                        stringId = field.getInt(null);
                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }

                    // A field whose id could not be read is skipped without being counted as
                    // failed.
                    if (stringId != 0) {
                        CharSequence stringCS = context.getResources().getText(stringId, null);
                        // Blank strings are counted as failed and not stored, so those ids fall
                        // back to the English name.
                        if (stringCS == null || stringCS.toString().trim().length() == 0) {
                            numStringsFailed++;
                        } else {
                            String text = stringCS.toString();
                            mStringsMap.put(languageCode, text.trim());
                            numStrings++;
                        }
                    }
                }
            }
        }
        Log.d(LOG_TAG, "loadCacheWithLanguageNames: END. NumStrings=" + numStrings +
                "  NumFailed=" + numStringsFailed);
    }

    /**
     * Returns the resource name for languageCode, or englishFallbackName when there is none.
     */
    public static String getLocalizedNameForLanguageUsingCache(Context context, String englishFallbackName,
                                                               String languageCode) {

        loadCacheWithLanguageNames(context);

        String languageName = mStringsMap.get(languageCode);
        if (languageName == null) {
            languageName = englishFallbackName;
        }

        return languageName;
    }

    /**
     * An alternate name (mLanguageName) for a language, written in the language given by mNameIn.
     */
    public static class AlternateLanguageName {

        // Private members
        private String mLanguageName;
        private String mNameIn;

        // Constructor
        public AlternateLanguageName(String languageName, String nameIn) {
            mLanguageName = languageName;
            mNameIn = nameIn;
        }

        // Public methods
        public String getLanguageName() {
            return mLanguageName;
        }

        public String getNameIn() {
            return mNameIn;
        }

        // Static methods
        public static ArrayList<AlternateLanguageName> loadNamesForLanguage(SQLiteDatabase db, String grnLanguageId, String countryDisplayLanguageCode) {
            ArrayList<AlternateLanguageName> nameList = new ArrayList<AlternateLanguageName>();

            // Only names whose name_in equals countryDisplayLanguageCode are returned, ordered by
            // language_name. With no rows the list is empty. The cursor is closed here; the
            // database is not.
            Cursor cursor = db.rawQuery("SELECT language_name, name_in " +
                            "FROM AlternateLanguageName " +
                            "WHERE (grn_language_id=?) AND (name_in=?) " +
                            "ORDER BY language_name",
                    new String[]{grnLanguageId, countryDisplayLanguageCode});

            if (cursor.moveToFirst()) {
                do {
                    String languageName = cursor.getString(0);
                    String nameIn = cursor.isNull(1) ? null : cursor.getString(1);
                    AlternateLanguageName altLanguageName = new AlternateLanguageName(languageName, nameIn);
                    nameList.add(altLanguageName);
                } while (cursor.moveToNext());
            }
            cursor.close();

            return nameList;
        }
    }
}
