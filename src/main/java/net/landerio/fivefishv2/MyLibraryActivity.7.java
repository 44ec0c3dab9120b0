package net.landerio.fivefishv2;

import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.UserPreferences;

/**
 * Library screen that lists programs grouped or sorted by language, category or program. It is its
 * own ActionMode callback, so the multi-select action bar is driven from here.
 */
public class MyLibraryActivity extends ActivityBase implements ActionMode.Callback {
    private static final String LOG_TAG;

    private boolean mCalledFromHomePage;

    /**
     * Sort modes for the program list. RECOMMENDED is laid out the same way as LANGUAGE when rows
     * are built.
     */
    public enum ListViewSortMode {
        LANGUAGE,
        TITLE,
        RECENT,
        FAVOURITES,
        TYPE,
        RECOMMENDED;
    }

    private ListViewType mViewType = ListViewType.GRID_VIEW;
    private ListViewSortMode mViewSortMode = ListViewSortMode.LANGUAGE;
    private boolean mSelectedLanguageMode;                                                          // true = individual language selected, false = all languages selected
    private boolean mSelectedCategoryMode;                                                          // true = individual category selected, false = all categories selected
    private String mSelectedLanguageId;
    private String mSelectedCategoryId;
    private ListView mListView;
    private View mActionBarSpinner;
    private TextView mEmptyView;
    private ArrayList<ProgramListRow> mListData;
    private boolean mListDataLoaded;
    private boolean mListDataContainsProgramsInMultipleLanguages;
    private boolean mListDataContainsGrnAudioPrograms;
    private MyLibraryListAdapter mMyLibraryListAdapter;
    private LoadListDataTask mLoadListDataTask;

    /**
     * Zero means there is nothing to restore. The loader treats a zero position as "no scroll
     * needed" and shows pending dialogs at once.
     */
    private int mScrollPosToRestore = 0;
    private int mScrollOffsetToRestore = 0;

    private ArrayList<String> mSelectedItemIds = new ArrayList<>();                                 // ids of selected programs, categories and languages
    private ActionMode mActionMode;

    private boolean mDownloadProgramDialogIsToBeShown;
    private String mProgramIdToDownload;

    private boolean mDeleteProgramsDialogIsToBeShown;
    private ArrayList<String> mProgramIdsToDelete;
    private ArrayList<String> mLanguageIdsToDelete;
    private int mNumProgramsWithDownloadedData;

    /**
     * Builds the rows off the UI thread into its own fields, which shadow the activity's. The
     * results are copied to the activity only in onPostExecute, so the adapter never sees a
     * half-built list.
     */
    private class LoadListDataTask extends ConcurrentAsyncTask<Void, Void, Boolean> {
        private ArrayList<ProgramListRow> mListData = new ArrayList<ProgramListRow>();
        private boolean mListDataContainsProgramsInMultipleLanguages;
        private boolean mListDataContainsGrnAudioPrograms;
        private boolean mUsingGridMode = false;                                                     // true when mListData holds grid view rows
        private int mNumListDataItemsBeforeAddingRelatedLanguages;
        private boolean mScrollToTop;

        /**
         * Always returns true. A cancelled run leaves mListData as the empty list it was
         * initialised with.
         */
        private Boolean doInBackgroundInner() {
            Log.d(LOG_TAG, "LoadListDataTask: START");

            switch (getEffectiveGroupMode()) {
                case GROUP_BY_LANGUAGE: {
                    ArrayList<LanguageDataType> languageListData = getLanguageListData(this);

                    if (!isCancelled()) {
                        mListData = getRowListForListViewByLanguageGroup(languageListData);
                        mListDataContainsProgramsInMultipleLanguages = false;
                        mListDataContainsGrnAudioPrograms = false;
                    }

                    // This is set even when cancelled, in which case it reads the size of the
                    // initial empty list, 0.
                    mNumListDataItemsBeforeAddingRelatedLanguages = mListData.size();

                    break;
                }

                case GROUP_BY_TYPE: {
                    ArrayList<ProgramTypeDataType> categoryListData = getCategoryListData(this);

                    if (!isCancelled()) {
                        mListData = getRowListForListViewByCategoryGroup(categoryListData);
                        mListDataContainsProgramsInMultipleLanguages = false;
                        mListDataContainsGrnAudioPrograms = false;
                    }

                    mNumListDataItemsBeforeAddingRelatedLanguages = mListData.size();

                    break;
                }

                default: {
                    ArrayList<ProgramDataType> programListData = getProgramListData(this);

                    // Both flags are worked out before the cancellation check. The
                    // grid-versus-list choice below depends on the multiple-language flag.
                    mListDataContainsProgramsInMultipleLanguages = isProgramListForMultipleLanguages(programListData);
                    mListDataContainsGrnAudioPrograms = doesProgramListContainGrnAudioPrograms(programListData);

                    if (!isCancelled()) {
                        // With no group mode, the layout depends on sort mode and view type. Only
                        // the branches that set mUsingGridMode produce grid rows.
                        if ((mViewSortMode == ListViewSortMode.LANGUAGE) || (mViewSortMode == ListViewSortMode.RECOMMENDED)) {
                            switch (mViewType) {
                                case GRID_VIEW: {
                                    mListData = getRowListForGridViewByLanguage(programListData);
                                    mUsingGridMode = true;
                                    break;
                                }
                                case TEXT_VIEW: {
                                    mListData = getRowListForTextViewByLanguage(programListData);
                                    break;
                                }
                                case LIST_VIEW: {
                                    mListData = getRowListForListViewByLanguage(programListData);
                                    break;
                                }
                            }
                        } else if (mViewSortMode == ListViewSortMode.TYPE) {
                            switch (mViewType) {
                                case GRID_VIEW: {
                                    // A category grid is built only for single-language data. With
                                    // several languages the list layout is used even in grid view.
                                    if (!mListDataContainsProgramsInMultipleLanguages) {
                                        mListData = getRowListForGridViewByCategory(programListData);
                                        mUsingGridMode = true;
                                    } else {
                                        mListData = getRowListForListViewByCategory(programListData);
                                    }
                                    break;
                                }
                                case TEXT_VIEW: {
                                    mListData = getRowListForTextViewByCategory(programListData);
                                    break;
                                }
                                case LIST_VIEW: {
                                    mListData = getRowListForListViewByCategory(programListData);
                                    break;
                                }
                            }
                        } else {
                            if (mListDataContainsProgramsInMultipleLanguages) {
                                switch (mViewType) {
                                    case GRID_VIEW:                                 // Grid view makes no sense when different languages are involved
                                    case LIST_VIEW: {
                                        mListData = getRowListForListViewByProgram(programListData);
                                        break;
                                    }
                                    case TEXT_VIEW: {
                                        mListData = getRowListForTextViewByProgram(programListData);
                                        break;
                                    }
                                }
                            } else {
                                switch (mViewType) {
                                    case GRID_VIEW: {
                                        mListData = getRowListForGridViewByLanguage(programListData);
                                        mUsingGridMode = true;
                                        break;
                                    }
                                    case TEXT_VIEW: {
                                        mListData = getRowListForTextViewByProgram(programListData);
                                        break;
                                    }
                                    case LIST_VIEW: {
                                        mListData = getRowListForListViewByProgram(programListData);
                                        break;
                                    }
                                }
                            }
                        }

                        // Counted before related-language rows are appended. If the rows come only
                        // from related languages, the empty message still shows (onPostExecute
                        // reads this count).
                        mNumListDataItemsBeforeAddingRelatedLanguages = mListData.size();

                        // Related languages are appended only when a single language is selected
                        // and the device is not on the hotspot.
                        if (mSelectedLanguageMode && (!UserPreferences.getInstance().getConnectedToHotspot())) {
                            mListData = appendRowListForRelatedLanguages(mListData);
                        }
                    }

                    break;
                }
            }

            Log.d(LOG_TAG, "LoadListDataTask: END");
            return true;
        }

        @Override
        protected void onCancelled() {
            Log.d(LOG_TAG, "LoadListData: CANCELLED");

            showIndeterminateProgressIndicator(false);
            if (mActionBarSpinner != null) {
                mActionBarSpinner.setVisibility(View.VISIBLE);
            }

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(LOG_TAG, "onPostExecute" + (isCancelled()? " CANCELLED": ""));
            // Clears the running-task reference first, so a new load can be started from here on.
            mLoadListDataTask = null;

            mListDataLoaded = true;
            // Publishes the task's results to the activity fields of the same names.
            MyLibraryActivity.this.mListData = mListData;
            MyLibraryActivity.this.mListDataContainsProgramsInMultipleLanguages = mListDataContainsProgramsInMultipleLanguages;
            MyLibraryActivity.this.mListDataContainsGrnAudioPrograms = mListDataContainsGrnAudioPrograms;

            mMyLibraryListAdapter = new MyLibraryListAdapter(MyLibraryActivity.this, R.layout.list_section_header, R.id.title, mListData);
            mListView.setAdapter(mMyLibraryListAdapter);
            registerForContextMenu(mListView);

            // The list is hidden only when it has no rows at all. The empty message uses the count
            // taken before related languages, so both can be visible together: 3 related-language
            // rows and 0 own rows shows the list and the message.
            mListView.setVisibility((mListData.size() == 0)? View.GONE: View.VISIBLE);
            mEmptyView.setVisibility((mNumListDataItemsBeforeAddingRelatedLanguages == 0)? View.VISIBLE: View.GONE);

            int emptyViewTextResId = 0;
            boolean openNavDrawerIfClosed = false;

            if (mNumListDataItemsBeforeAddingRelatedLanguages == 0) {
                if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly() || UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly()) {
                    emptyViewTextResId = 2131755330;
                } else {
                    if (mSelectedLanguageMode) {
                        // The related-content variant of the message is used only when related
                        // content is switched off and some exists for this language.
                        boolean relatedContentButtonToBeDisplayed = (!UserPreferencesV2.getInstance().getShowRelatedContent()) &&
                                                                    relatedContentExistsForLanguage(mSelectedLanguageId);
                        if (relatedContentButtonToBeDisplayed) {
                            emptyViewTextResId = 2131755326;
                        } else {
                            emptyViewTextResId = 2131755327;
                        }
                    } else if (mCalledFromHomePage) {
                        emptyViewTextResId = 2131755325;
                        openNavDrawerIfClosed = true;
                    } else {
                        emptyViewTextResId = 2131755325;
                    }
                }

                mEmptyView.setText(emptyViewTextResId);
            } else {
                // The help overlay is offered only in all-languages mode, and only when there is
                // content.
                if (!mSelectedLanguageMode) {
                    handleOverlayDisplay("HasLibraryOverlayBeenShown", R.layout.help_overlay, R.id.help_my_library_overlay_root_view);
                }
            }

            if (openNavDrawerIfClosed) {
                openNavDrawerIfClosed();
            }

            // Restoring selections

            if (mSelectedItemIds.size() > 0) {
                // Per-row checks are restored only for non-grid rows. Grid rows are skipped, but
                // action mode is still restarted below.
                if (!mUsingGridMode) {
                    for (int row = 0; row < mMyLibraryListAdapter.getCount(); row++) {
                        ProgramListRow rowListRow = mMyLibraryListAdapter.getItem(row);

                        switch (rowListRow.getRowType()) {
                            case LANGUAGE_GROUP: {
                                ProgramListRow languageGroup = rowListRow;
                                String languageId = languageGroup.getLanguage().getLanguageId();
                                if (mSelectedItemIds.contains(languageId)) {
                                    Log.d(LOG_TAG, "Restoring language selection: " + languageId);
                                    mListView.setItemChecked(row, true);
                                }
                                break;
                            }
                            case CATEGORY_GROUP: {
                                ProgramListRow categoryGroup = rowListRow;
                                // Selected ids are stored as strings, so the numeric type id is
                                // turned into a string before the lookup.
                                String categoryId = "" + categoryGroup.getCategory().getProgramTypeId();
                                if (mSelectedItemIds.contains(categoryId)) {
                                    Log.d(LOG_TAG, "Restoring category selection: " + categoryId);
                                    mListView.setItemChecked(row, true);
                                }
                                break;
                            }
                            case LIST_ROW:
                            case LIST_ROW_WITH_LANGUAGE:
                            case TEXT_ROW:
                            case TEXT_ROW_WITH_LANGUAGE: {
                                ProgramListRow programRow = rowListRow;
                                String programId = programRow.getProgram(1).getProgramId();
                                if (mSelectedItemIds.contains(programId)) {
                                    Log.d(LOG_TAG, "Restoring program selection: " + programId);
                                    mListView.setItemChecked(row, true);
                                }
                                break;
                            }
                        }
                    }
                }

                // Starts action mode only if it is not already active, so a reload keeps the
                // existing one.
                if (mActionMode == null) {
                    startSupportActionMode(MyLibraryActivity.this);
                }
            }

            // With no scroll to apply, pending dialogs are shown at once. Otherwise they are shown
            // inside the delayed runnable after the list has been positioned.
            if (!mScrollToTop && (mScrollPosToRestore == 0)) {
                if (mDownloadProgramDialogIsToBeShown) {
                    // The flag is cleared before the dialog is shown, so each request is shown
                    // only once.
                    mDownloadProgramDialogIsToBeShown = false;
                    askAndThenDownloadProgram(mProgramIdToDownload);
                }

                if (mDeleteProgramsDialogIsToBeShown) {
                    mDeleteProgramsDialogIsToBeShown = false;
                    askAndThenDeletePrograms(mProgramIdsToDelete, mLanguageIdsToDelete, mNumProgramsWithDownloadedData);
                }
            } else {
                final int pos = mScrollToTop? 0: mScrollPosToRestore;
                final int offset = mScrollToTop? 0: mScrollOffsetToRestore;
                // Cleared here so that a later reload does not jump back to this position.
                mScrollPosToRestore = 0;
                mScrollOffsetToRestore = 0;
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        mListView.setSelectionFromTop(pos, offset);

                        Log.d(LOG_TAG, "Runnable: pos=" + pos + ", offset=" + offset);

                        if (mDownloadProgramDialogIsToBeShown) {
                            mDownloadProgramDialogIsToBeShown = false;
                            askAndThenDownloadProgram(mProgramIdToDownload);
                        }

                        if (mDeleteProgramsDialogIsToBeShown) {
                            mDeleteProgramsDialogIsToBeShown = false;
                            askAndThenDeletePrograms(mProgramIdsToDelete, mLanguageIdsToDelete, mNumProgramsWithDownloadedData);
                        }
                    }
                };

                // Scrolling and any pending dialogs run 250 ms after the new adapter is set, not
                // right away.
                mListView.postDelayed(runnable, 250);
            }

            showIndeterminateProgressIndicator(false);
            if (mActionBarSpinner != null) {
                mActionBarSpinner.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Counts programs per program type. When a category is selected, only that type is kept;
         * the id is compared as a string against String.valueOf of the int type. The result
         * follows HashMap order, so it has no defined sort.
         */
        private ArrayList<ProgramTypeDataType> getCategoryListData(LoadListDataTask task) {
            ArrayList<ProgramDataType> programList = getProgramListData(task);
            ArrayList<String> allowedProgramTypeIdList = null;

            if (mSelectedCategoryMode) {
                allowedProgramTypeIdList = new ArrayList<>();
                allowedProgramTypeIdList.add(mSelectedCategoryId);
            }

            HashMap<Integer, ProgramTypeDataType> hashMap = new HashMap<>();

            for (ProgramDataType data : programList) {
                int programTypeId = data.getProgramTypeId();

                if ((allowedProgramTypeIdList == null) ||
                    allowedProgramTypeIdList.contains(String.valueOf(programTypeId))) {

                    ProgramTypeDataType categoryDataType;

                    // The name, description and picture for a type come from the first program of
                    // that type met in the list.
                    if (hashMap.containsKey(programTypeId)) {
                        categoryDataType = hashMap.get(programTypeId);
                    } else {
                        String name = ProgramDataType.getNameForProgramType(MyLibraryActivity.this, data.getOrgId(), programTypeId);
                        String description = ProgramDataType.getDescriptionForProgramType(MyLibraryActivity.this, data.getOrgId(), programTypeId);
                        String categoryPictureName = data.getCategoryPictureName();
                        categoryDataType = new ProgramTypeDataType(data.getOrgId(), programTypeId, name, description, categoryPictureName, 0);
                        hashMap.put(programTypeId, categoryDataType);
                    }

                    int numPrograms = categoryDataType.getNumPrograms();
                    categoryDataType.setNumPrograms(++numPrograms);
                }
            }

            ArrayList<ProgramTypeDataType> programTypeList = new ArrayList<>();

            Iterator<Integer> it = hashMap.keySet().iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                ProgramTypeDataType data = hashMap.get(key);
                programTypeList.add(data);
            }

            return programTypeList;
        }

        /**
         * Counts programs per language and records which program families each language has. Only
         * the selected language is kept, or, with none selected, the pinned languages. The result
         * follows HashMap order.
         */
        private ArrayList<LanguageDataType> getLanguageListData(LoadListDataTask task) {
            ArrayList<ProgramDataType> programList = getProgramListData(task);
            ArrayList<String> allowedLanguageIdList = null;

            if (mSelectedLanguageMode) {
                allowedLanguageIdList = new ArrayList<>();
                allowedLanguageIdList.add(mSelectedLanguageId);
            } else {
                // Programs whose language is not pinned are left out entirely in all-languages
                // mode.
                allowedLanguageIdList = UserPreferencesV2.getInstance().getPinnedLanguages();
            }

            HashMap<String, LanguageDataType> hashMap = new HashMap<>();

            for(ProgramDataType data: programList) {
                String languageId = data.getLanguageId();

                if (allowedLanguageIdList.contains(languageId)) {
                    LanguageDataType languageDataType;

                    if(hashMap.containsKey(languageId)) {
                        languageDataType = hashMap.get(languageId);
                    } else {
                        String name = data.getLanguageName();
                        languageDataType = new LanguageDataType(name, languageId);
                        hashMap.put(languageId, languageDataType);
                    }

                    // The checks are exclusive and in this order: GRN, then DBL, then DBP, then
                    // JF. A program that answers true to several sets only the first matching
                    // flag. GRN sets only one of video or audio.
                    if (data.isGrnProgram()) {
                        if (data.isGrnVideoProgram()) {
                            languageDataType.setHasGrnVideo(true);
                        } else {
                            languageDataType.setHasGrnAudio(true);
                        }
                    } else if (data.isDblProgram()) {
                        languageDataType.setHasDbl(true);
                    } else if (data.isDbpProgram()) {
                        languageDataType.setHasDbp(true);
                        if (data.isDbpVideoProgram()) {
                            languageDataType.setHasDbpVideo(true);
                        }
                    } else if (data.isJfProgram()) {
                        languageDataType.setHasJf(true);
                    }

                    // Every allowed program is counted, including one that sets none of the flags
                    // above.
                    int numPrograms = languageDataType.getNumPrograms();
                    languageDataType.setNumPrograms(++numPrograms);
                }
            }

            ArrayList<LanguageDataType> languageList = new ArrayList<>();

            Iterator<String> it = hashMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                LanguageDataType data = hashMap.get(key);
                languageList.add(data);
            }

            return languageList;
        }
    }
}
