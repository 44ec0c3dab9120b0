package net.landerio.fivefishv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;
import androidx.appcompat.view.ActionMode;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.LocalizationUtils;

public class MyLibraryActivity extends ActivityBase implements ActionMode.Callback
{
    private static final String LOG_TAG;

    private boolean mSelectedLanguageMode; // Selected mode is by language
    private boolean mSelectedCategoryMode; // Selected mode is by category (program type)
    private String mSelectedLanguageId;
    private ArrayList<String> mAncestorLanguageIds;

    public enum ListViewType {
        GRID_VIEW, LIST_VIEW, TEXT_VIEW
    };

    public enum ListViewSortMode {
        LANGUAGE, TITLE, RECENT, FAVOURITES, TYPE, RECOMMENDED
    };

    public enum ListGroupMode {
        GROUP_BY_NONE, GROUP_BY_LANGUAGE, GROUP_BY_TYPE
    };

    private enum ListRowType {
        LANGUAGE_HEADER, CATEGORY_HEADER, GRID_ROW, LIST_ROW, LIST_ROW_WITH_LANGUAGE, TEXT_ROW, TEXT_ROW_WITH_LANGUAGE,
        LANGUAGE_GROUP, CATEGORY_GROUP, RELATED_LANGUAGES_HEADER, RELATED_LANGUAGE
    };

    private class MyLibraryListAdapter extends ArrayAdapter<ProgramListRow>
    {
        private ArrayList<ProgramListRow> mRowList;

        public MyLibraryListAdapter(Context context, int resource, int textViewResourceId, ArrayList<ProgramListRow> rowList) {
            super(context, resource, textViewResourceId);

            // The adapter keeps its own shallow copy of the list. Later changes to the caller's
            // list do not change the rows shown, but the row objects are shared.
            mRowList = (ArrayList<ProgramListRow>)rowList.clone();
        }

        @Override
        public int getCount() {
            return mRowList.size();
        }

        @Override
        public ProgramListRow getItem(int position) {
            return mRowList.get(position);
        }

    }

    /**
     * Builds the rows for the library list in a background task
     */
    private class LoadListDataTask extends ConcurrentAsyncTask<Void, Void, Boolean> {

        private ArrayList<ProgramListRow> getRowListForTextViewByCategory(ArrayList<ProgramDataType> programList) {

            ArrayList<ProgramListRow> rowList = new ArrayList<ProgramListRow>();
            // Sorts the caller's list in place.
            sortProgramsBySortMode(programList);
            int lastProgramTypeId = -1;
            for (ProgramDataType program : programList) {
                int orgId = program.getOrgId();
                String name = ProgramDataType.getNameForProgramType(MyLibraryActivity.this, orgId, program.getProgramTypeId());
                String desc = "";
                ProgramTypeDataType programType = new ProgramTypeDataType(orgId, program.getProgramTypeId(), name, program.getProgramTypeDescription(), desc, 0);
                LanguageDataType language = new LanguageDataType(program.getLanguageName(), program.getLanguageId());
                // A header is emitted each time the program type ID changes. This groups rows only
                // if the sort has already placed programs of the same type next to each other. No
                // headers are emitted in category mode.
                if ((lastProgramTypeId == -1 || lastProgramTypeId != program.getProgramTypeId()) && !mSelectedCategoryMode) {
                    rowList.add(new ProgramListRow(ListRowType.CATEGORY_HEADER, language, null, programType));
                }
                lastProgramTypeId = program.getProgramTypeId();
                rowList.add(new ProgramListRow(ListRowType.TEXT_ROW_WITH_LANGUAGE, language, new ProgramDataType[]{program}, programType));
            }

            return rowList;
        }

        private ArrayList<ProgramListRow> getRowListForTextViewByLanguage(ArrayList<ProgramDataType> programList) {

            ArrayList<ProgramListRow> rowList = new ArrayList<ProgramListRow>();
            sortProgramsBySortMode(programList);
            // Language headers are skipped only in single-language mode with at most one ancestor
            // ID.
            boolean needLanguageHeader = !mSelectedLanguageMode || (mAncestorLanguageIds != null && mAncestorLanguageIds.size() > 1);
            String lastLanguageId = null;
            for (ProgramDataType program : programList) {
                LanguageDataType language = new LanguageDataType(program.getLanguageName(), program.getLanguageId());
                // As with categories, this relies on programs of one language being sorted
                // together.
                if ((lastLanguageId == null || !lastLanguageId.equals(program.getLanguageId())) && needLanguageHeader) {
                    rowList.add(new ProgramListRow(ListRowType.LANGUAGE_HEADER, language, null, null));
                }
                lastLanguageId = program.getLanguageId();
                rowList.add(new ProgramListRow(ListRowType.TEXT_ROW, language, new ProgramDataType[] { program }, null));
            }

            return rowList;
        }

        private ArrayList<ProgramListRow> getRowListForListViewByProgram(ArrayList<ProgramDataType> programList) {

            ArrayList<ProgramListRow> rowList = new ArrayList<ProgramListRow>();
            sortProgramsBySortMode(programList);
            for (ProgramDataType program : programList) {
                LanguageDataType language = new LanguageDataType(program.getLanguageName(), program.getLanguageId());
                rowList.add(new ProgramListRow(ListRowType.LIST_ROW_WITH_LANGUAGE, language, new ProgramDataType[] { program }, null));
            }

            return rowList;
        }

        private ArrayList<ProgramListRow> getRowListForTextViewByProgram(ArrayList<ProgramDataType> programList) {

            ArrayList<ProgramListRow> rowList = new ArrayList<ProgramListRow>();
            sortProgramsBySortMode(programList);
            for (ProgramDataType program : programList) {
                LanguageDataType language = new LanguageDataType(program.getLanguageName(), program.getLanguageId());
                rowList.add(new ProgramListRow(ListRowType.TEXT_ROW_WITH_LANGUAGE, language, new ProgramDataType[] { program }, null));
            }

            return rowList;
        }

        private ArrayList<ProgramListRow> appendRowListForRelatedLanguages(ArrayList<ProgramListRow> rows) {

            Log.d(LOG_TAG, "appendRowListForRelatedLanguages: " + "START");

            ArrayList<ProgramListRow> retList = new ArrayList<ProgramListRow>();
            for (ProgramListRow row : rows) {
                retList.add(row);
            }

            // The incoming row count marks where the related-languages header is inserted later.
            int origRowsSize = retList.size();
            if (!verifyDatabaseExistence()) {
                return retList;
            }

            LanguageDataType selectedLanguage = null;
            ArrayList<LanguageDataType> relatedLanguages = new ArrayList<LanguageDataType>();

            boolean showLanguageAndProgramIds = UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds();
            FiveFishDatabaseHelper hlpr = new FiveFishDatabaseHelper();
            // All queries and the close of the database run while holding the helper's lock.
            synchronized (hlpr.getDbLock())
            {
                SQLiteDatabase fiveFishDatabase = hlpr.getReadableDatabase();

                // Get the IDs of all languages that have a record in the JfLanguages table
                HashSet<String> languageIdsInJfLanguagesTable = new HashSet<String>();
                // These IDs are used in languageFromCursor to mark a language as having an audio
                // sample.
                Cursor c = fiveFishDatabase.rawQuery("SELECT DISTINCT grn_language_id FROM JfLanguages", null);
                Log.d(LOG_TAG, "getSearchData: " + "D");
                if (c.moveToFirst()) {
                    Log.d(LOG_TAG, "getSearchData: " + "E");
                    do {
                        String grnLanguageId = c.getString(0);
                        languageIdsInJfLanguagesTable.add(grnLanguageId);
                    } while (c.moveToNext());
                }
                c.close();

                // Test whether the selected language is an ISO language or a language variant
                boolean selectedLanguageIsIso = false;
                boolean selectedLanguageIsVariant = false;
                // Columns are is_macro, is_iso and is_variant, in that order. A NULL result counts
                // as false below.
                String languageInfoQuery = "SELECT (macro_iso_id IS NOT NULL AND iso_id IS NULL) AS is_macro, (L1.iso_id IS NOT NULL AND L1.parent_id IS NULL) OR ((SELECT L2.iso_id FROM Languages L2 WHERE L2.grn_language_id=L1.parent_id) IS NULL) AS is_iso, IFNULL((SELECT iso_id IS NULL AND parent_id IS NULL AND grn_language_id IN (SELECT parent_id FROM Languages WHERE parent_id IN (SELECT grn_language_id FROM Languages WHERE iso_id IS NULL AND parent_id IS NULL) AND   iso_id       IS NULL AND   macro_iso_id IS NULL)) OR parent_id IN (SELECT grn_language_id FROM Languages L2 WHERE L1.iso_id = L2.iso_id),0) AS is_variant FROM Languages L1 WHERE L1.grn_language_id=?";
                c = fiveFishDatabase.rawQuery(languageInfoQuery, new String[]{ mSelectedLanguageId });
                if (c.moveToFirst()) {
                    c.getInt(0);
                    selectedLanguageIsIso = !c.isNull(1) && c.getInt(1) != 0;
                    selectedLanguageIsVariant = !c.isNull(2) && c.getInt(2) != 0;
                }
                c.close();

                UserPreferencesV2.getInstance().getShowTextOnlyContent();
                // Column order must match the indices read in languageFromCursor (0 to 12). The
                // string ends in a space so a FROM clause can be appended directly. The replace
                // puts an audio test into have_dbp, so that column only counts versions with
                // audio.
                String languageFieldsQuery = "SELECT L1.default_language_name, L1.grn_language_id, L1.name_in, L1.audio_sample, EXISTS(SELECT 1 FROM LanguagesPrograms LP WHERE LP.language_id = L1.grn_language_id AND LP.isPrimary IN (0,1)) AS have_grn, EXISTS(SELECT 1 FROM ProgramType PT INNER JOIN JfMediaComponentsLanguages JMCL ON JMCL.jf_media_component_id=PT.collection_id INNER JOIN JfLanguages JL ON JL.jf_language_id=JMCL.jf_language_id INNER JOIN Languages L ON L.grn_language_id=JL.grn_language_id WHERE PT.org_id=23 AND JL.grn_language_id = L1.grn_language_id) AS have_jf, EXISTS (SELECT 1 FROM DbpVersions V INNER JOIN ProgramType PT ON PT.program_type_id=V.dbp_program_type_id INNER JOIN DbpLanguages DL ON DL.dbp_language_id=V.dbp_language_id INNER JOIN Languages L ON L.grn_language_id=DL.grn_language_id WHERE PT.org_id=31 AND (V.has_audio<>0 OR V.has_text<>0 OR IFNULL(V.has_video,0)<>0) *DBP_TEXT_ONLY_TEST* AND DL.grn_language_id = L1.grn_language_id) AS have_dbp, EXISTS (SELECT 1 FROM DblBibles B INNER JOIN Languages L ON L.grn_language_id=B.grn_language_id WHERE B.grn_language_id = L1.grn_language_id) AS have_dbl, EXISTS (SELECT 1 FROM Languages L3 WHERE L3.parent_id = L1.grn_language_id) AS have_children, EXISTS (SELECT 1 FROM Languages L4 WHERE L4.grn_language_id = L1.parent_id) AS have_parent, EXISTS(SELECT 1 FROM LanguagesPrograms LP INNER JOIN Programs P ON P.grn_program_id=LP.program_id WHERE LP.language_id = L1.grn_language_id AND LP.isPrimary IN (0,1) AND P.number_tracks > 0) AS have_grn_audio, EXISTS(SELECT 1 FROM LanguagesPrograms LP INNER JOIN Programs P ON P.grn_program_id=LP.program_id WHERE LP.language_id = L1.grn_language_id AND LP.isPrimary IN (0,1) AND P.videos > 0) AS have_grn_video, EXISTS (SELECT 1 FROM DbpVersions V INNER JOIN ProgramType PT ON PT.program_type_id=V.dbp_program_type_id INNER JOIN DbpLanguages DL ON DL.dbp_language_id=V.dbp_language_id INNER JOIN Languages L ON L.grn_language_id=DL.grn_language_id WHERE PT.org_id=31 AND (IFNULL(V.has_video,0)<>0) AND DL.grn_language_id = L1.grn_language_id) AS have_dbp_video ".replace("*DBP_TEXT_ONLY_TEST*", "AND (V.has_audio<>0) ");
                c = fiveFishDatabase.rawQuery(languageFieldsQuery + "FROM Languages L1 WHERE L1.grn_language_id= ?", new String[]{mSelectedLanguageId});
                if (c.moveToFirst()) {

                    // Get the details for the selected language, including whether it has any audio downloaded
                    selectedLanguage = languageFromCursor(fiveFishDatabase, c, showLanguageAndProgramIds, languageIdsInJfLanguagesTable);
                }
                c.close();

                // The selected language is treated as related only through its root ancestor when
                // it is neither ISO nor a variant.
                if (selectedLanguage == null) {
                    // Nothing to relate; reported after the database is closed
                } else if (!selectedLanguageIsIso && !selectedLanguageIsVariant) {

                    // Walk up from the selected language to its root ancestor
                    String currLangId = mSelectedLanguageId;
                    LanguageDataType rootLanguage = selectedLanguage;
                    // Each pass moves one step up the parent_id chain. The loop ends when the
                    // query finds no parent row.
                    while (true) {
                        c = fiveFishDatabase.rawQuery(languageFieldsQuery + "FROM Languages L1 WHERE L1.grn_language_id=(SELECT L2.parent_id FROM Languages L2 WHERE L2.grn_language_id = ?)", new String[]{currLangId});
                        if (c.moveToFirst()) {
                            LanguageDataType language = languageFromCursor(fiveFishDatabase, c, showLanguageAndProgramIds, languageIdsInJfLanguagesTable);
                            if (language != null) {
                                currLangId = language.getLanguageId();
                                rootLanguage = language;
                            } else {
                                c.close();
                                break;
                            }
                        } else {
                            c.close();
                            break;
                        }
                        c.close();
                    }

                    // Add the root language, then all of its descendant languages
                    retList.add(new ProgramListRow(ListRowType.RELATED_LANGUAGE, rootLanguage, null, null));
                    // Finds the first RELATED_LANGUAGE row, which is the root appended just above
                    // unless the incoming rows already held one.
                    for (int i = 0; i < retList.size(); ++i) {
                        if (retList.get(i).getRowType() == ListRowType.RELATED_LANGUAGE) {
                            addDescendantLanguages(i, retList, fiveFishDatabase, languageFieldsQuery, "FROM Languages L1 WHERE L1.parent_id=?", showLanguageAndProgramIds, languageIdsInJfLanguagesTable);
                            break;
                        }
                    }
                } else {

                    // Initialize the start language ID to the selected language
                    String currLangId = mSelectedLanguageId;
                    ArrayList<LanguageDataType> ancestorLanguages = new ArrayList<LanguageDataType>();
                    while (true) {
                        c = fiveFishDatabase.rawQuery(languageFieldsQuery + "FROM Languages L1 WHERE L1.grn_language_id=(SELECT L2.parent_id FROM Languages L2 WHERE L2.grn_language_id = ?)", new String[]{currLangId});
                        if (c.moveToFirst()) {
                            LanguageDataType language = languageFromCursor(fiveFishDatabase, c, showLanguageAndProgramIds, languageIdsInJfLanguagesTable);
                            if (language != null) {
                                // Inserting at the front leaves the list ordered root first,
                                // ending with the closest ancestor.
                                ancestorLanguages.add(0, language);
                                currLangId = language.getLanguageId();
                            } else {
                                c.close();
                                break;
                            }
                        } else {
                            c.close();
                            break;
                        }
                        c.close();
                    }

                    // The program count of a related language holds its indent level
                    int indentLevel = 0;
                    for (LanguageDataType ancestorLanguage : ancestorLanguages) {
                        ancestorLanguage.setNumPrograms(indentLevel++);
                        retList.add(new ProgramListRow(ListRowType.RELATED_LANGUAGE, ancestorLanguage, null, null));
                    }

                    // Add either the children of the closest ancestor or the selected language itself
                    ArrayList<String> languageIdsToCheckForChildren;
                    // A non-ISO language with ancestors is shown with its siblings, as all
                    // children of its closest ancestor. Otherwise the selected language itself is
                    // the starting row.
                    if (!selectedLanguageIsIso && ancestorLanguages.size() != 0) {
                        languageIdsToCheckForChildren = addImmediateChildLanguages(retList.size() - 1, retList, fiveFishDatabase, languageFieldsQuery, "FROM Languages L1 WHERE L1.parent_id=?", showLanguageAndProgramIds, languageIdsInJfLanguagesTable);
                    } else {
                        retList.add(new ProgramListRow(ListRowType.RELATED_LANGUAGE, selectedLanguage, null, null));
                        languageIdsToCheckForChildren = new ArrayList<String>();
                        languageIdsToCheckForChildren.add(selectedLanguage.getLanguageId());
                    }

                    // Add all the descendant languages of the languages just added
                    for (int i = 0; i < retList.size(); ++i) {
                        if (retList.get(i).getRowType() == ListRowType.RELATED_LANGUAGE && languageIdsToCheckForChildren.contains(retList.get(i).getLanguage().getLanguageId())) {
                            addDescendantLanguages(i, retList, fiveFishDatabase, languageFieldsQuery, "FROM Languages L1 WHERE L1.parent_id=?", showLanguageAndProgramIds, languageIdsInJfLanguagesTable);
                        }
                    }
                }

                fiveFishDatabase.close();
            }

            // The null result is returned only after the database has been closed and the lock
            // released.
            if (selectedLanguage == null) {
                Log.e(LOG_TAG, "Unable to retrieve language with ID=" + mSelectedLanguageId);
                return null;
            }

            // A header is added only when at least two related-language rows were appended. For
            // example, 5 rows plus 1 related row gives 6, which is not above 6, so the original
            // rows are returned without the related language.
            if (retList.size() > rows.size() + 1) {

                // Add a row header for related languages
                retList.add(origRowsSize, new ProgramListRow(ListRowType.RELATED_LANGUAGES_HEADER, null, null, null));

                Log.d(LOG_TAG, "appendRowListForRelatedLanguages: " + "END");
                return retList;
            } else {
                return rows;
            }
        }

        /**
         * Expands the subtree rooted at the row at rowIndexToScan, depth first. Children are
         * inserted directly after their parent, so the next pass of the loop visits the first
         * child and expands it before its siblings. For example, root A at index i with children B
         * and C gives A, B, B's children, C. Only rows whose IDs are in ancestorLanguageIds are
         * expanded, so other RELATED_LANGUAGE rows further down the list are left alone.
         */
        private void addDescendantLanguages(int rowIndexToScan, ArrayList<ProgramListRow> relatedLanguages, SQLiteDatabase fiveFishDatabase, String fieldSubquery, String descendantsSubquery, boolean showLanguageAndProgramIds, HashSet<String> languagesInJfLanguages) {

            ArrayList<LanguageDataType> childLanguages = new ArrayList<LanguageDataType>();
            HashSet<String> ancestorLanguageIds = new HashSet<String>();

            // Mark the current language as an ancestor
            ancestorLanguageIds.add(relatedLanguages.get(rowIndexToScan).getLanguage().getLanguageId());

            // For every ancestor language
            for (int i = rowIndexToScan; i < relatedLanguages.size(); ++i) {
                ProgramListRow row = relatedLanguages.get(i);
                if (row.mRowType == ListRowType.RELATED_LANGUAGE) {
                    LanguageDataType ancestorLanguage = relatedLanguages.get(i).getLanguage();
                    if (ancestorLanguageIds.contains(ancestorLanguage.getLanguageId()) && ancestorLanguage.getHasChildren()) {

                        // Build a list of child languages
                        childLanguages.clear();
                        Cursor c = fiveFishDatabase.rawQuery(fieldSubquery + descendantsSubquery, new String[]{ancestorLanguage.getLanguageId()});
                        if (c.moveToFirst()) {
                            do {
                                LanguageDataType childLanguage = languageFromCursor(fiveFishDatabase, c, showLanguageAndProgramIds, languagesInJfLanguages);
                                // The program count carries the indent level, so a child is always
                                // one level deeper than its parent.
                                childLanguage.setNumPrograms(ancestorLanguage.getNumPrograms() + 1);
                                childLanguages.add(childLanguage);
                                ancestorLanguageIds.add(childLanguage.getLanguageId());
                            } while (c.moveToNext());
                        }
                        c.close();

                        // Sort the child languages by name
                        sortByLocalizedLanguageName(childLanguages);

                        // Insert the child languages into the relatedLanguages
                        int childRowIndex = i + 1;
                        for (LanguageDataType childLanguage : childLanguages) {
                            relatedLanguages.add(childRowIndex++, new ProgramListRow(ListRowType.RELATED_LANGUAGE, childLanguage, null, null));
                        }
                    }
                }
            }
        }

        /**
         * Adds only one level of children below the given row, sorted by name. It returns their
         * IDs so the caller can expand each of them later. The result is empty when the row is not
         * a related language or has no children.
         */
        private ArrayList<String> addImmediateChildLanguages(int rowIndexToScan, ArrayList<ProgramListRow> relatedLanguages, SQLiteDatabase fiveFishDatabase, String fieldSubquery, String descendantsSubquery, boolean showLanguageAndProgramIds, HashSet<String> languagesInJfLanguages) {

            ArrayList<LanguageDataType> childLanguages = new ArrayList<LanguageDataType>();
            ArrayList<String> languageIds = new ArrayList<String>();

            // For the language in the row at the given index
            ProgramListRow row = relatedLanguages.get(rowIndexToScan);
            if (row.mRowType == ListRowType.RELATED_LANGUAGE) {
                LanguageDataType ancestorLanguage = relatedLanguages.get(rowIndexToScan).getLanguage();
                // The have_children column avoids a query for languages known to have no children.
                if (ancestorLanguage.getHasChildren()) {

                    // Build a list of child languages
                    childLanguages.clear();
                    Cursor c = fiveFishDatabase.rawQuery(fieldSubquery + descendantsSubquery, new String[]{ancestorLanguage.getLanguageId()});
                    if (c.moveToFirst()) {
                        do {
                            LanguageDataType childLanguage = languageFromCursor(fiveFishDatabase, c, showLanguageAndProgramIds, languagesInJfLanguages);
                            childLanguage.setNumPrograms(ancestorLanguage.getNumPrograms() + 1);
                            childLanguages.add(childLanguage);
                        } while (c.moveToNext());
                    }
                    c.close();

                    // Sort the child languages by name
                    sortByLocalizedLanguageName(childLanguages);

                    // Insert the child languages into the relatedLanguages
                    int childRowIndex = rowIndexToScan + 1;
                    for (LanguageDataType childLanguage : childLanguages) {
                        relatedLanguages.add(childRowIndex++, new ProgramListRow(ListRowType.RELATED_LANGUAGE, childLanguage, null, null));
                        languageIds.add(childLanguage.getLanguageId());
                    }
                }
            }
            return languageIds;
        }


        /**
         * Builds a language from one row of languageFieldsQuery. The indent level in numPrograms
         * always starts at 0 and is set by the caller.
         */
        private LanguageDataType languageFromCursor(SQLiteDatabase fiveFishDatabase, Cursor c, boolean showLanguageAndProgramIds, HashSet<String> languagesInJfLanguages) {

            String name = c.getString(0);
            String langId = c.getString(1);
            String nameIn = c.getString(2);
            // A language also counts as having an audio sample when it appears in JfLanguages,
            // even if the audio_sample column is 0.
            boolean haveAudioSample = c.getInt(3) != 0 || languagesInJfLanguages.contains(langId);
            boolean hasGrnContent = c.getInt(4) != 0;
            boolean hasJfContent = c.getInt(5) != 0;
            boolean hasDbpContent = c.getInt(6) != 0;
            boolean hasDblContent = c.getInt(7) != 0;
            boolean hasChildren = c.getInt(8) != 0;
            boolean hasParent = c.getInt(9) != 0;
            boolean hasGrnAudio = c.getInt(10) != 0;
            boolean hasGrnVideo = c.getInt(11) != 0;
            boolean hasDbpVideo = c.getInt(12) != 0;
            // Video from DBP is never offered below API level 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                hasDbpVideo = false;
            }

            // Override the language name with a localized name, if possible
            String iface_language = SystemInfoHelper.getLocaleAsInterfaceLanguage();
            ArrayList<LocalizationUtils.AlternateLanguageName> altNames = LocalizationUtils.AlternateLanguageName.loadNamesForLanguage(fiveFishDatabase, langId, iface_language);
            String localLanguageName = languageNameForDisplay(LocalizationUtils.getLocalizedNameForLanguage(MyLibraryActivity.this, name, langId, nameIn, iface_language, altNames), langId, false);

            LanguageDataType newLanguage = new LanguageDataType(localLanguageName, langId, haveAudioSample, hasGrnContent, hasJfContent, hasDbpContent, hasDblContent, hasChildren, hasParent, hasGrnAudio, hasGrnVideo, hasDbpVideo, 0);
            return newLanguage;
        }

        /**
         * With IDs shown, the name becomes "name (languageId)".
         */
        private String languageNameForDisplay(String name, String languageId, boolean showLanguageAndProgramIds)
        {
            String retVal = name;
            if (showLanguageAndProgramIds) {
                retVal = name + " (" + languageId + ")";
            }
            return retVal;
        }

        /**
         * PRIMARY strength compares base letters only, so case and accents are ignored under the
         * default locale's rules. Collections.sort is stable, so names that compare equal keep
         * their query order.
         */
        private void sortByLocalizedLanguageName(ArrayList<LanguageDataType> languageInfoList) {

            final Collator clt = Collator.getInstance();
            clt.setStrength(Collator.PRIMARY);
            Collections.sort(languageInfoList, new Comparator<LanguageDataType>() {
                public int compare(LanguageDataType l1, LanguageDataType l2) {
                    return clt.compare(l1.getLanguageName(), l2.getLanguageName());
                }
            });
        }
    }
}
