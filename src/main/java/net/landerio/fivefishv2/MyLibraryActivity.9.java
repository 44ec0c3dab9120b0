package net.landerio.fivefishv2;
import androidx.appcompat.view.ActionMode;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.UserPreferences;

public class MyLibraryActivity extends ActivityBase implements ActionMode.Callback {

    /**
     * Kinds of row the library list is built from. The builders below pair each with a language, a
     * programs array and a program type, leaving unused parts null.
     */
    private enum ListRowType
    {
        LANGUAGE_HEADER,
        CATEGORY_HEADER,
        GRID_ROW,
        LIST_ROW,
        LIST_ROW_WITH_LANGUAGE,
        TEXT_ROW,
        TEXT_ROW_WITH_LANGUAGE,
        LANGUAGE_GROUP,
        CATEGORY_GROUP,
        RELATED_LANGUAGES_HEADER,
        RELATED_LANGUAGE
    }

    /**
     * In selected-category mode category headers are hidden and grid rows span category changes.
     */
    private boolean mSelectedCategoryMode;
    /**
     * In selected-language mode language headers appear only with more than one ancestor id, and
     * programs are then ordered by ancestor position.
     */
    private boolean mSelectedLanguageMode;
    private ArrayList<String> mAncestorLanguageIds;
    /**
     * Decides which sort every row builder applies before grouping.
     */
    private ListViewSortMode mViewSortMode=ListViewSortMode.LANGUAGE;

    private class LoadListDataTask extends ConcurrentAsyncTask<Void, Void, Boolean> {

        /**
         * Builds grid rows for the language view. A language header goes before each change of
         * language when headers are shown, followed by rows of at most columns programs.
         */
        private ArrayList<ProgramListRow> getRowListForGridViewByLanguage(ArrayList<ProgramDataType> programs) {

            final ArrayList<ProgramListRow> programListRows = new ArrayList<>();

            sortProgramsBySortMode(programs);

            int columns = getNumberOfColumnsBasedOnScreenWidth();
            ArrayList<ProgramDataType> programSubset = new ArrayList<>();
            ProgramListRow programListRow;

            String prevLanguage = null;


            boolean showLanguageHeaders;
            if (mSelectedLanguageMode) {
                // with a selected language, headers are only shown when there is more than one
                // ancestor language id
                if (mAncestorLanguageIds!=null&&mAncestorLanguageIds.size()>1) {
                    showLanguageHeaders = true;
                } else {
                    showLanguageHeaders = false;
                }
            } else {
                showLanguageHeaders = true;
            }

            int i = 0;
            while (i < programs.size()) {

                ProgramDataType program = programs.get(i);
                LanguageDataType lang = new LanguageDataType(program.getLanguageName(), program.getLanguageId());

                // Runs are split on the language name here, while the list view splits on the
                // language id.
                if (prevLanguage == null || (!prevLanguage.equals(program.getLanguageName()))) {
                    if (showLanguageHeaders) {
                        programListRow = new ProgramListRow(ListRowType.LANGUAGE_HEADER, lang, null, null);
                        programListRows.add(programListRow);
                    }
                }
                prevLanguage = program.getLanguageName();
                programSubset.add(program);

                // fill the current grid row with the following programs of the same language
                while (true) {

                    // Each pass first steps past the program just added, so when the loop ends i
                    // points at the first program not yet placed. Example with 3 columns and
                    // languages A,A,A,A,B: rows [A,A,A] and [A], then a B header and the row [B].
                    i++;

                    if (programSubset.size() < columns) {
                        ProgramDataType nextProgram = i < programs.size() ? programs.get(i) : null;

                        // With headers hidden, rows run on across language changes. The row keeps
                        // the language of its first program.
                        if (nextProgram != null && (!showLanguageHeaders || nextProgram.getLanguageName().equals(prevLanguage))) {
                            // same.. so add it to the subset
                            programSubset.add(nextProgram);
                            continue;
                        }

                        // next is from a new language or there is none, so close the current row
                        programListRow = new ProgramListRow(ListRowType.GRID_ROW, lang, programSubset.toArray(new ProgramDataType[programSubset.size()]), null);
                        programListRows.add(programListRow);
                        programSubset.clear();
                    }

                    // Reached when the row filled up through continue. A row closed by the branch
                    // above has already been cleared, so it is never added twice.
                    if (programSubset.size() == columns) {
                        programListRow = new ProgramListRow(ListRowType.GRID_ROW, lang, programSubset.toArray(new ProgramDataType[programSubset.size()]), null);
                        programListRows.add(programListRow);

                        programSubset.clear();
                    }
                    break;
                }
            }
            return programListRows;
        }

        /**
         * Builds one row per program, each carrying its language and program type. A category
         * header goes before each change of type id unless in selected-category mode.
         */
        private ArrayList<ProgramListRow> getRowListForListViewByCategory(ArrayList<ProgramDataType> programs) {
            final ArrayList<ProgramListRow> programListRows = new ArrayList<>();
            ProgramListRow programListRow;
            sortProgramsBySortMode(programs);

            int prevCategoryId = -1;

            for (int i = 0; i < programs.size(); i++) {
                ProgramDataType program = programs.get(i);
                int orgId = program.getOrgId();
                int id = program.getProgramTypeId();
                String progName = ProgramDataType.getNameForProgramType(MyLibraryActivity.this, orgId, id);

                ProgramTypeDataType programType = new ProgramTypeDataType(orgId, id, progName, program.getProgramTypeDescription(), "", 0);

                LanguageDataType lang = new LanguageDataType(program.getLanguageName(), program.getLanguageId());

                // -1 means there is no previous row, so the first program always starts a new
                // category.
                if (prevCategoryId == -1 || (prevCategoryId != program.getProgramTypeId())) {
                    if (!mSelectedCategoryMode) {
                        programListRow = new ProgramListRow(ListRowType.CATEGORY_HEADER, lang, null, programType);
                        programListRows.add(programListRow);
                    }
                }

                prevCategoryId= program.getProgramTypeId();

                programListRow = new ProgramListRow(ListRowType.LIST_ROW_WITH_LANGUAGE, lang, new ProgramDataType[] {program}, programType);
                programListRows.add(programListRow);

            }
            return programListRows;
        }

        /**
         * Builds one LIST_ROW per program, with a language header before each change of language
         * id when headers are shown.
         */
        private ArrayList<ProgramListRow> getRowListForListViewByLanguage(ArrayList<ProgramDataType> programs) {
            final ArrayList<ProgramListRow> programListRows = new ArrayList<>();
            ProgramListRow programListRow;
            sortProgramsBySortMode(programs);

            String prevLanguageId = null;

            // By default show language headers
            boolean showLanguageHeaders=true;
            if (mSelectedLanguageMode) {
                // with a selected language, headers are only shown when there is more than one
                // ancestor language id
                if (mAncestorLanguageIds==null||mAncestorLanguageIds.size()<=1) {
                    showLanguageHeaders=false;
                } else  {
                    showLanguageHeaders=true;
                }
            }

            for (ProgramDataType program : programs) {

                LanguageDataType lang = new LanguageDataType(program.getLanguageName(), program.getLanguageId());

                // Runs are split on the language id here, while the grid view splits on the
                // language name. A header is added at every change between neighbours, so a sort
                // mode that does not keep a language together shows the same header more than
                // once.
                if (prevLanguageId == null || !prevLanguageId.equals(program.getLanguageId())) {
                    if (showLanguageHeaders) {
                        programListRow = new ProgramListRow(ListRowType.LANGUAGE_HEADER, lang, null, null);
                        programListRows.add(programListRow);
                    }
                }
                prevLanguageId = program.getLanguageId();

                programListRow = new ProgramListRow(ListRowType.LIST_ROW, lang, new ProgramDataType[]{program}, null);
                programListRows.add(programListRow);

            }
            return programListRows;
        }

        /**
         * Works like the language grid, but runs are keyed by program type description and headers
         * are hidden in selected-category mode.
         */
        private ArrayList<ProgramListRow> getRowListForGridViewByCategory(ArrayList<ProgramDataType> programs) {
            final ArrayList<ProgramListRow>     programListRows=new ArrayList<>();
            ProgramListRow                      programListRow;
            ArrayList<ProgramDataType>          programSubset=new ArrayList<>();
            sortProgramsBySortMode(programs);

            int columns=getNumberOfColumnsBasedOnScreenWidth();

            String prevCategory = null;

            int i=0;
            while(i<programs.size()) {

                ProgramDataType program = programs.get(i);
                int orgId = program.getOrgId();
                int id = program.getProgramTypeId();
                String progName = ProgramDataType.getNameForProgramType(MyLibraryActivity.this, orgId, id);
                ProgramTypeDataType programType= new ProgramTypeDataType(orgId, id, progName,
                        program.getProgramTypeDescription(),"",0);

                LanguageDataType lang = new LanguageDataType(program.getLanguageName(), program.getLanguageId());

                // Categories are told apart by description here but by program type id in the list
                // view. A header is added at every change, so a sort mode that scatters a category
                // can repeat the same header.
                if (prevCategory == null || (!prevCategory.equals(program.getProgramTypeDescription()))) {
                    if (!mSelectedCategoryMode) {
                        programListRow = new ProgramListRow(ListRowType.CATEGORY_HEADER, lang, null, programType);
                        programListRows.add(programListRow);
                    }
                }
                prevCategory = program.getProgramTypeDescription();
                programSubset.add(program);


                // fill the current grid row with the following programs of the same category
                while(true) {

                    i++;

                    if (programSubset.size()<columns) {
                        ProgramDataType nextProgram = i<programs.size() ? programs.get(i) : null;

                        // In selected-category mode no headers are shown, so rows run on across
                        // category changes.
                        if (nextProgram!=null && (mSelectedCategoryMode||nextProgram.getProgramTypeDescription().equals(prevCategory))) {
                            // same.. so add it to the subset
                            programSubset.add(nextProgram);
                            continue;
                        }

                        // next is from a new category or there is none, so close the current row
                        programListRow = new ProgramListRow(ListRowType.GRID_ROW, lang, programSubset.toArray(new ProgramDataType[programSubset.size()]),programType);
                        programListRows.add(programListRow);
                        programSubset.clear();
                    }

                    if (programSubset.size()==columns) {
                        programListRow = new ProgramListRow(ListRowType.GRID_ROW, lang, programSubset.toArray(new ProgramDataType[programSubset.size()]),programType);
                        programListRows.add(programListRow);

                        programSubset.clear();
                    }
                    break;
                }
            }
            return programListRows;
        }

        private void sortProgramsBySortMode(ArrayList<ProgramDataType> programs) {
            // There is no default branch, so a mode not listed here leaves the list in its
            // incoming order. Each sort works in place on the caller's list, and some also
            // overwrite each program's sort order.
            switch (mViewSortMode) {
                case LANGUAGE:
                    sortProgramsByLanguage(programs);
                    break;
                case RECOMMENDED:
                    sortProgramsByRecommended(programs);
                    break;
                case FAVOURITES:
                    sortProgramsByFavorite(programs);
                    break;
                case RECENT:
                    sortProgramsByRecent(programs);
                    break;
                case TITLE:
                    sortProgramsByTitle(programs);
                    break;
                case TYPE:
                    sortProgramsByCategory(programs);
                    break;
            }
        }


        private boolean doesProgramListContainGrnAudioPrograms(
                ArrayList<ProgramDataType> programs) {
            for (ProgramDataType program : programs) {
                if (program.isGrnProgram()) {
                    // Only Grn programs that are not video count. Programs from other sources
                    // never make this true.
                    if (!program.isGrnVideoProgram()) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean isProgramListForMultipleLanguages(
                ArrayList<ProgramDataType> programs) {
            HashSet<String> languagesMap=new HashSet<>();
            for (ProgramDataType program : programs) {
                languagesMap.add(program.getLanguageId());

                // Returns as soon as a second distinct id is seen. An empty or single-language
                // list gives false.
                if (languagesMap.size()>1) {
                    return true;
                }
            }
            return false;
        }

        private void sortCategoriesByDefaultSortOrder(ArrayList<ProgramTypeDataType> categories) {
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            // Only sort order is compared. Collections.sort is stable, so categories with equal
            // sort order keep their incoming order.
            Collections.sort(categories, new Comparator<ProgramTypeDataType>() {
                @Override
                public int compare(ProgramTypeDataType o1, ProgramTypeDataType o2) {
                    int result = 0;
                    if (o1.getSortOrder() < o2.getSortOrder())
                    {
                        result = -1;
                    }
                    else if (o1.getSortOrder() > o2.getSortOrder())
                    {
                        result = 1;
                    }
                    return result;
                }
            });
        }

        private void sortProgramsByLanguage(ArrayList<ProgramDataType> list) {
            // This test must match the one in the comparator. Sort orders are only refreshed here,
            // so a mismatch would make the comparator read values left by an earlier sort.
            if (mSelectedLanguageMode&&mAncestorLanguageIds!=null&&mAncestorLanguageIds.size()>1) {
                // Rank each program by the position of its zero-stripped language id among the
                // ancestor language ids; programs of other languages go last.
                for (ProgramDataType p : list) {
                    // Only the program's id is stripped, so entries in mAncestorLanguageIds must
                    // already be in stripped form to match.
                    String strippedLanguageId = FileLayoutCreator.stripLeadingZeroes(p.getLanguageId());
                    // Integer.MAX_VALUE ranks unmatched programs last. The comparators use < and >
                    // rather than subtraction, so this value cannot overflow.
                    int index=Integer.MAX_VALUE;
                    for (int i = 0; i<mAncestorLanguageIds.size();i++) {
                        if (strippedLanguageId.equals(mAncestorLanguageIds.get(i))) {
                            index = i;
                            break;
                        }
                    }
                    p.setSortOrder(index);
                }
            }

            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            Collections.sort(list, new Comparator<ProgramDataType>() {
                @Override
                public int compare(ProgramDataType p1, ProgramDataType p2) {

                    int result = 0;

                    // Ties on the ancestor rank go straight to the source rank and never compare
                    // language names.
                    if (mSelectedLanguageMode&&mAncestorLanguageIds!=null&&mAncestorLanguageIds.size()>1) {
                        if (p1.getSortOrder() < p2.getSortOrder()) {
                            return -1;
                        } else if (p1.getSortOrder() > p2.getSortOrder()) {
                            return 1;
                        }
                    } else {
                        result = collator.compare(p1.getLanguageName(), p2.getLanguageName());

                        if (result != 0) {
                            return result;
                        }
                    }

                    // Source rank is Grn 1, Dbp 3, Dbl 4, anything else 2. The flags are tested in
                    // that order, so a Grn program ranks 1 whatever its other flags are.
                    int o1 = p1.isGrnProgram() ? 1 : (p1.isDbpProgram() ? 3 : (p1.isDblProgram() ? 4 : 2));
                    int o2 = p2.isGrnProgram() ? 1 : (p2.isDbpProgram() ? 3 : (p2.isDblProgram() ? 4 : 2));

                    if (o1 > o2) {
                        return 1;
                    } else if (o1 < o2) {
                        return -1;
                    } else {
                        // both have the same source rank... so sort by program type
                        if (p1.getProgramTypeSortOrder() < p2.getProgramTypeSortOrder()) {
                            return -1;
                        } else if (p1.getProgramTypeSortOrder() > p2.getProgramTypeSortOrder()) {
                            return 1;
                        } else {
                            result = collator.compare(p1.getProgramName(MyLibraryActivity.this),
                                    p2.getProgramName(MyLibraryActivity.this));

                            if (result != 0) {
                                return result;
                            }
                        }
                    }

                    // "0" sorts before "1", so non-video programs come before video ones when
                    // everything else is equal.
                    result = collator.compare(p1.isGrnVideoProgram() ? "1" : "0", p2.isGrnVideoProgram() ? "1" : "0");

                    return result;
                }
            });
        }

        private void sortProgramsByRecommended(ArrayList<ProgramDataType> list) {
            UserPreferencesV2 preferencesV2 = UserPreferencesV2.getInstance();

            ArrayList<String> recentLanguages = preferencesV2.getRecentLanguages();
            for (ProgramDataType p : list) {
                String languageId=p.getLanguageId();
                int index=Integer.MAX_VALUE;
                // Language ids are matched as given, without the leading-zero stripping used for
                // ancestor ids. A language missing from the recent list ranks last.
                for (int i=0;i<recentLanguages.size();i++) {
                    if (languageId.equals(recentLanguages.get(i))) {
                        index = i;
                        break;
                    }
                }
                p.setSortOrder(index);
            }

            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            Collections.sort(list, new Comparator<ProgramDataType>() {
                @Override
                public int compare(ProgramDataType p1, ProgramDataType p2) {
                    int result = 0;

                    if (p1.getSortOrder() < p2.getSortOrder()) {
                        return -1;
                    } else if (p1.getSortOrder() > p2.getSortOrder()) {
                        return 1;
                    } else {
                        // Languages outside the recent list share one rank, so they fall back to
                        // ordering by language name.
                        result = collator.compare(p1.getLanguageName(), p2.getLanguageName());

                        if (result != 0) {
                            return result;
                        }

                        if (p1.getProgramTypeSortOrder() < p2.getProgramTypeSortOrder()) {
                            return -1;
                        } else if (p1.getProgramTypeSortOrder() > p2.getProgramTypeSortOrder()) {
                            return 1;
                        } else {
                            result = collator.compare(p1.getProgramName(MyLibraryActivity.this),
                                    p2.getProgramName(MyLibraryActivity.this));

                            if (result != 0) {
                                return result;
                            }
                        }
                    }

                    result = collator.compare(p1.isGrnVideoProgram() ? "1" : "0", p2.isGrnVideoProgram() ? "1" : "0");

                    return result;
                }
            });
        }

        private void sortProgramsByRecent(ArrayList<ProgramDataType> list) {
            UserPreferencesV2 preferencesV2 = UserPreferencesV2.getInstance();

                ArrayList<String> recentPrograms = preferencesV2.getRecentProgramIds();
                for (ProgramDataType p : list) {
                    String programId=p.getProgramId();
                    int index=Integer.MAX_VALUE;
                    // A lower position in getRecentProgramIds sorts first. Programs not in that
                    // list share Integer.MAX_VALUE and fall back to program type, name and
                    // language.
                    for (int i=0;i<recentPrograms.size();i++) {
                        if (programId.equals(recentPrograms.get(i))) {
                            index = i;
                            break;
                        }
                    }
                    p.setSortOrder(index);
                }
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            Collections.sort(list, new Comparator<ProgramDataType>() {
                    @Override
                    public int compare(ProgramDataType p1, ProgramDataType p2) {
                        int result = 0;

                        if (p1.getSortOrder() < p2.getSortOrder()) {
                            return -1;
                        } else if (p1.getSortOrder() > p2.getSortOrder()) {
                            return 1;
                        } else {
                            if (p1.getProgramTypeSortOrder() < p2.getProgramTypeSortOrder()) {
                                return -1;
                            } else if (p1.getProgramTypeSortOrder() > p2.getProgramTypeSortOrder()) {
                                return 1;
                            } else {
                                result = collator.compare(p1.getProgramName(MyLibraryActivity.this),
                                        p2.getProgramName(MyLibraryActivity.this));

                                if (result != 0) {
                                    return result;
                                }
                            }

                            // In this mode program type and name are compared before language
                            // name.
                            result = collator.compare(p1.getLanguageName(), p2.getLanguageName());

                            if (result != 0) {
                                return result;
                            }
                        }

                        result = collator.compare(p1.isGrnVideoProgram() ? "1" : "0", p2.isGrnVideoProgram() ? "1" : "0");

                        return result;
                    }
                });
        }

        private void sortLanguagesByName(ArrayList<LanguageDataType> list) {
            Collator collator = Collator.getInstance();
            // PRIMARY strength makes names that differ only by accent or case compare equal.
            // Collections.sort is stable, so such names keep their incoming order.
            collator.setStrength(Collator.PRIMARY);

            Collections.sort(list, new Comparator<LanguageDataType>() {
                @Override
                public int compare(LanguageDataType l1, LanguageDataType l2) {
                    return collator.compare(l1.getLanguageName(), l2.getLanguageName());
                }
            });
        }


        private ArrayList<ProgramListRow> getRowListForListViewByLanguageGroup(
                ArrayList<LanguageDataType> languages) {

            final ArrayList<ProgramListRow> programListRows = new ArrayList<>();

            // Sorts the caller's list in place, then builds one LANGUAGE_GROUP row per language
            // with no programs attached.
            sortLanguagesByName(languages);

            for (LanguageDataType language : languages)
            {
                programListRows.add(new ProgramListRow(ListRowType.LANGUAGE_GROUP, language, null, null));
            }

            return programListRows;
        }

        private void sortProgramsByFavorite(ArrayList<ProgramDataType> list) {
            UserPreferences preferences = UserPreferences.getInstance();
            // Favourite programs sort before all others; ties are broken by program type sort
            // order, program name, language name and finally audio before video.

            ArrayList<String> favoriteProgramIds = preferences.getFavoriteProgramIds();
            for (ProgramDataType p : list) {
                // Every favourite gets 0, so favourites are ordered among themselves only by the
                // tie-breaks below.
                int index=favoriteProgramIds.contains(p.getProgramId())?0:Integer.MAX_VALUE;
                p.setSortOrder(index);
            }

            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            Collections.sort(list, new Comparator<ProgramDataType>() {
                @Override
                public int compare(ProgramDataType p1, ProgramDataType p2) {
                    int result = 0;

                    if (p1.getSortOrder() < p2.getSortOrder()) {
                        return -1;
                    } else if (p1.getSortOrder() > p2.getSortOrder()) {
                        return 1;
                    } else {

                        if (p1.getProgramTypeSortOrder() < p2.getProgramTypeSortOrder()) {
                            return -1;
                        } else if (p1.getProgramTypeSortOrder() > p2.getProgramTypeSortOrder()) {
                            return 1;
                        } else {
                            result = collator.compare(p1.getProgramName(MyLibraryActivity.this),
                                    p2.getProgramName(MyLibraryActivity.this));

                            if (result != 0) {
                                return result;
                            }

                            result = collator.compare(p1.getLanguageName(), p2.getLanguageName());

                            if (result != 0) {
                                return result;
                            }
                        }
                    }

                    result = collator.compare(p1.isGrnVideoProgram() ? "1" : "0", p2.isGrnVideoProgram() ? "1" : "0");

                    return result;
                }
            });
        }

        private void sortProgramsByCategory(ArrayList<ProgramDataType> list) {
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            Collections.sort(list, new Comparator<ProgramDataType>() {
                @Override
                public int compare(ProgramDataType p1, ProgramDataType p2) {
                    int result = 0;

                    if (p1.getProgramTypeSortOrder() < p2.getProgramTypeSortOrder()) {
                        return -1;
                    } else if (p1.getProgramTypeSortOrder() > p2.getProgramTypeSortOrder()) {
                        return 1;
                    } else {

                        // Program types with equal sort order are kept apart by type id, so each
                        // type stays in one run.
                        if (p1.getProgramTypeId() < p2.getProgramTypeId()) {
                            return -1;
                        } else if (p1.getProgramTypeId() > p2.getProgramTypeId()) {
                            return 1;
                        } else {
                            result = collator.compare(p1.getProgramName(MyLibraryActivity.this),
                                    p2.getProgramName(MyLibraryActivity.this));

                            if (result != 0) {
                                return result;
                            }

                            result = collator.compare(p1.getLanguageName(), p2.getLanguageName());

                            if (result != 0) {
                                return result;
                            }
                        }
                    }

                    result = collator.compare(p1.isGrnVideoProgram() ? "1" : "0", p2.isGrnVideoProgram() ? "1" : "0");

                    return result;
                }
            });
        }

        private void sortProgramsByTitle(ArrayList<ProgramDataType> list) {
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            Collections.sort(list, new Comparator<ProgramDataType>() {
                @Override
                public int compare(ProgramDataType p1, ProgramDataType p2) {
                    // Language name and the video flag only break ties between equal titles.
                    int result = collator.compare(p1.getProgramName(MyLibraryActivity.this), p2.getProgramName(MyLibraryActivity.this));

                    if (result != 0) {
                        return result;
                    }

                    result = collator.compare(p1.getLanguageName(), p2.getLanguageName());

                    if (result != 0) {
                        return result;
                    }

                    result = collator.compare(p1.isGrnVideoProgram() ? "1" : "0", p2.isGrnVideoProgram() ? "1" : "0");

                    return result;
                }
            });
        }

        private ArrayList<ProgramListRow> getRowListForListViewByCategoryGroup(
                ArrayList<ProgramTypeDataType> categories)
        {
            final ArrayList<ProgramListRow> programListRows = new ArrayList<>();

            sortCategoriesByDefaultSortOrder(categories);

            for (ProgramTypeDataType category : categories)
            {
                // One row per category, with no language or programs. The order comes from the
                // sort above, which also reorders the caller's list.
                programListRows.add(new ProgramListRow(ListRowType.CATEGORY_GROUP, null, null, category));
            }
            return programListRows;
        }
    }
}
