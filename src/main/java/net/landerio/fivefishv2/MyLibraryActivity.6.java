package net.landerio.fivefishv2;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;

public class MyLibraryActivity extends ActivityBase implements ActionMode.Callback {
    private static final String LOG_TAG = MyLibraryActivity.class.getSimpleName();

    public enum ListGroupMode { GROUP_BY_NONE, GROUP_BY_LANGUAGE, GROUP_BY_TYPE }

    private ListView mListView;
    private ArrayList<ProgramListRow> mListData;

    private Download3gpFileAndShareTask mDownload3gpFileTask;
    private CompressProgramsAndShareTask mCompressProgramsTask;
    private FetchMclsAndShareProgramsTask mFetchMclsAndShareProgramsTask;
    private ConcatProgramTrackFilesAndShareTask mCombineTracksTask;

    /**
     * When false, onPrepareActionMode closes the contextual action bar as soon as the selection
     * drops to zero.
     */
    private boolean mAllowActionModeToHaveZeroItemsSelected;
    private ActionMode mActionMode;
    /**
     * Holds the selected IDs as strings. They are program IDs, language IDs or program type IDs,
     * depending on the current group mode.
     */
    private ArrayList<String> mSelectedItemIds = new ArrayList<>();


    /**
     * The order of these checks decides which screen opens. A program that matches more than one
     * test goes to the first match. isDbpVideoProgram must stay ahead of isDbpProgram so DBP video
     * opens its detail screen, not the viewer.
     */
    private void displayProgramDetails(ProgramDataType selProgram)
    {
        if (selProgram.isJfProgram()) {
            Intent intent = new Intent(MyLibraryActivity.this, JFVideoDetailActivity.class);
            intent.putExtra("MediaComponentId", selProgram.getJfMediaComponentId());
            intent.putExtra("MediaLanguageId", selProgram.getJfLanguageId());
            intent.putExtra("GrnLanguageId", selProgram.getLanguageId());
            startActivity(intent);
        }
        else if (selProgram.isDbpVideoProgram()) {
            Intent intent = new Intent(MyLibraryActivity.this, DbpVideoDetailActivity.class);
            intent.putExtra("DbpLanguageId", selProgram.getDbpLanguageId());
            intent.putExtra("DbpVersionId", selProgram.getDbpVersionId());
            intent.putExtra("GrnLanguageId", selProgram.getLanguageId());
            startActivity(intent);
        }
        else if (selProgram.isDbpProgram()) {
            Intent intent = new Intent(MyLibraryActivity.this, DbpViewerActivity.class);
            intent.putExtra("DbpLanguageId", selProgram.getDbpLanguageId());
            intent.putExtra("DbpVersionId", selProgram.getDbpVersionId());
            intent.putExtra("DbpIsDrama", selProgram.getDbpIsDrama());
            intent.putExtra("GrnLanguageId", selProgram.getLanguageId());
            startActivity(intent);
        }
        else if (selProgram.isDblProgram()) {
            Intent intent = new Intent(MyLibraryActivity.this, DbpViewerActivity.class);
            intent.putExtra("DblBibleId", DblCommon.getDblBibleIdFromProgramId(selProgram.getProgramId()));
            intent.putExtra("GrnLanguageId", selProgram.getLanguageId());
            startActivity(intent);
        }
        else if (selProgram.isGrnVideoProgram()) {
            Intent intent = new Intent(MyLibraryActivity.this, GrnVideoDetailActivity.class);
            intent.putExtra("ProgramId", selProgram.getProgramId());
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(MyLibraryActivity.this, ProgramDetailActivity.class);
            intent.putExtra("ProgramId", selProgram.getProgramId());
            startActivity(intent);
        }
        // This runs after whichever activity was started, so every branch gets the same slide
        // animation.
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_left);
    }


    /**
     * Opens a new instance of this same screen, filtered by the CategoryId extra.
     */
    private void performDefaultActionForCategory(ProgramTypeDataType selCategory) {
        Intent intent = new Intent(this, MyLibraryActivity.class);
        intent.putExtra("CategoryId", selCategory.getProgramTypeIdString());
        startActivity(intent);
    }


    /**
     * Opens a new instance of this same screen, filtered by the LanguageId extra.
     */
    private void performDefaultActionForLanguage(LanguageDataType selLanguage) {
        Intent intent = new Intent(this, MyLibraryActivity.class);
        intent.putExtra("LanguageId", selLanguage.getLanguageId());
        startActivity(intent);
    }


    private void performDefaultActionForProgram(ProgramDataType selProgram) {
        displayProgramDetails(selProgram);
    }

    // context for list - end /////////////////////////////////////////////////


    // ActionMode.Callback implementation ////////////////////////////////////////////////

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         // Every handled action closes the action bar afterwards, even if it did nothing.
         // Single-program actions use only the first selected program and skip silently when the
         // list is empty.
         switch (item.getItemId()) {
            case R.id.delete_action: {
                deleteItems(mSelectedItemIds);
                mode.finish(); // Action picked, so close the CAB
            }
            return true;


            case R.id.share_program_as_copylink_action: {
                // Copy-link only acts in GROUP_BY_NONE. The other modes just close the bar.
                switch (getEffectiveGroupMode()) {
                    case GROUP_BY_LANGUAGE:
                        break;

                    case GROUP_BY_NONE: {
                        ArrayList<ProgramDataType> progList = getProgramsForSelectedIDs();
                        if (progList.size() > 0) {
                            ProgramCommon.shareProgramAsCopyLink(this, progList.get(0), null);
                        }
                    }
                    break;

                    case GROUP_BY_TYPE:
                        break;
                }
                mode.finish(); // Action picked, so close the CAB
            }
            return true;


            case R.id.share_collection_as_link_action: {
                switch (getEffectiveGroupMode()) {
                    case GROUP_BY_LANGUAGE: {
                        ArrayList<LanguageDataType> langList = getLanguagesForSelectedIDs();
                        ProgramCommon.shareLanguagesAsLinks(this, langList);
                    }
                    break;

                    case GROUP_BY_NONE: {
                        // If any selected program is a JF program, sharing goes through a task
                        // that fetches extra data first. The task is kept in a field.
                        if (selectionHasJfCollection()) {
                            mFetchMclsAndShareProgramsTask =
                                    ProgramCommon.fetchMclsAndSharePrograms(this, getProgramsForSelectedIDs());
                        }
                        else {
                            ProgramCommon.shareProgramsAsLinks(this, getProgramsForSelectedIDs(), null);
                        }
                    }
                    break;

                    case GROUP_BY_TYPE:
                        break;
                }
                mode.finish(); // Action picked, so close the CAB
            }
            return true;


            case R.id.share_program_as_copylink_to_media_file_action: {
                ArrayList<ProgramDataType> progList = getProgramsForSelectedIDs();
                if (progList.size() > 0) {
                    ProgramCommon.shareProgramAsCopyLink(this, progList.get(0), null);
                }
                mode.finish(); // Action picked, so close the CAB
            }
            return true;


            case R.id.share_program_as_link_to_media_file_action: {
                ArrayList<ProgramDataType> progList = getProgramsForSelectedIDs();
                if (progList.size() > 0) {
                    ProgramCommon.shareProgramAsLink(this, progList.get(0), null);
                }
                mode.finish(); // Action picked, so close the CAB
            }
            return true;


            case R.id.share_program_tracks_as_one_file: {
                ArrayList<ProgramDataType> progList = getProgramsForSelectedIDs();
                if (progList.size() > 0) {
                    ProgramDataType program = progList.get(0);
                    mCombineTracksTask = ProgramCommon.shareProgramTracksAsOneFile(this,
                            program.getProgramId(),
                            program.getProgramName(MyLibraryActivity.this),
                            program.getLanguageName(),
                            program.getCategoryPictureName(),
                            program.getProgramPictureName());
                }
                mode.finish(); // Action picked, so close the CAB
            }
            return true;


            case R.id.share_program_as_3gp_file_action: {
                ArrayList<ProgramDataType> progList = getProgramsForSelectedIDs();
                if (progList.size() > 0) {
                    ProgramDataType program = progList.get(0);
                    mDownload3gpFileTask = ProgramCommon.shareProgramAs3gpFile(this,
                            program.getProgramId(),
                            program.getProgramName(MyLibraryActivity.this),
                            program.getLanguageName());
                }
                mode.finish(); // Action picked, so close the CAB
            }
            return true;


            case R.id.share_program_as_individual_tracks_action: {
                ArrayList<ProgramDataType> progList = getProgramsForSelectedIDs();
                if (progList.size() > 0) {
                    ProgramDataType program = progList.get(0);
                    ProgramCommon.shareProgramAsFiles(this,
                            program.getProgramId(),
                            program.getProgramName(MyLibraryActivity.this),
                            program.getLanguageName());
                }
                mode.finish(); // Action picked, so close the CAB
            }
            return true;


            case R.id.share_program_as_zip_action: {
                ArrayList<ProgramDataType> progList = getProgramsForSelectedIDs();
                if (progList.size() > 0) {
                    ProgramDataType program = progList.get(0);
                    mCompressProgramsTask = ProgramCommon.shareProgramAsZipFile(this,
                            program.getProgramId(),
                            program.getProgramName(MyLibraryActivity.this),
                            program.getLanguageName());
                }

                mode.finish(); // Action picked, so close the CAB
            }
            return true;


            // Returning false leaves unknown items to other handlers.
            default: return false;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.my_library_action_mode_menu, menu);
        // Set before supportInvalidateOptionsMenu so the rebuilt options menu sees that action
        // mode is active.
        mActionMode = mode;

        lockBottomDrawer();
        // Hides tagged per-row controls while rows are being selected.
        enableAllContextMenusInChildren(mListView, false);
        supportInvalidateOptionsMenu();

        return true; // Return false if nothing is done
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Selection state is cleared here so the next action mode starts with nothing selected.
        mSelectedItemIds.clear();
        mListView.clearChoices();
        mListView.invalidateViews();

        unlockBottomDrawer();
        enableAllContextMenusInChildren(mListView, true);
        // Cleared before supportInvalidateOptionsMenu so the options menu rebuilds in its normal
        // state.
        mActionMode = null;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int numItems = mSelectedItemIds.size();
        // The title shows the selection count. Locale.getDefault() formats the number for the
        // user's locale.
        mode.setTitle(String.format(Locale.getDefault(), getString(R.string.context_action_bar_subtitle), numItems));
        boolean isSingleDownloadedProgram =
                (numItems == 1 && numItems == getNumSelectedProgramsWithDownloadedTracks());

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Menu submenu = item.getSubMenu();
            if (submenu == null) {
                showActionModeMenuItem(item, isSingleDownloadedProgram);
            }
            else {
                boolean showSubmenu = false;
                for (int j = 0; j < submenu.size(); j++) {
                    MenuItem submenuItem = submenu.getItem(j);
                    showActionModeMenuItem(submenuItem, isSingleDownloadedProgram);
                    // A parent item with a submenu stays visible only if at least one of its
                    // children is visible.
                    if (submenu.getItem(j).isVisible()) {
                        showSubmenu = true;
                    }
                }
                item.setVisible(showSubmenu);
            }
        }

        // If the CAB is showing but 0 rows are selected, auto-close it unless that is allowed
        if (!mAllowActionModeToHaveZeroItemsSelected && numItems == 0) {
            // Closing here triggers onDestroyActionMode, which clears the selection and restores
            // the drawer and row controls.
            mode.finish();
        }
        return true; // Return false if nothing is done
    }

    // end of ActionMode.Callback implementation ////////////////////////////////////////////////

    private void enableAllContextMenusInChildren(ViewGroup layout, boolean onoff) {
        if (layout == null) return;
        // Recurses into every nested ViewGroup. Only leaf views carry the tag check, so a tagged
        // ViewGroup is not hidden itself. INVISIBLE keeps the hidden control's space in the
        // layout.
        for (int i=layout.getChildCount()-1; i>=0; i--) {
            View ctl = layout.getChildAt(i);
            if (ctl instanceof ViewGroup) {
                enableAllContextMenusInChildren((ViewGroup)ctl, onoff);
            }
            else {
                if (ctl != null && "disable_during_action_mode".equals(ctl.getTag())) {
                    ctl.setVisibility(onoff ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns an empty list unless grouping is by type. Results follow mListData order, not the
     * order of selection.
     */
    private ArrayList<ProgramTypeDataType> getCategoriesForSelectedIDs()
    {
        ArrayList<ProgramTypeDataType> selectedItems = new ArrayList<>();
        if (getEffectiveGroupMode() == ListGroupMode.GROUP_BY_TYPE) {
            for (ProgramListRow item : mListData) {
                switch (item.getRowType()) {
                    case CATEGORY_GROUP: {
                        ProgramTypeDataType category = item.getCategory();
                        if (category != null) {
                            // Selection IDs are strings, so the numeric type ID is converted
                            // before lookup.
                            if (mSelectedItemIds.contains("" + category.getProgramTypeId())) {
                                selectedItems.add(category);
                            }
                        }
                    }
                }
            }
        }
        return selectedItems;
    }

    /**
     * Trims the input, splits it on commas and passes each piece through stripLeadingZeroes before
     * rejoining. Empty or whitespace-only input comes back as an empty string. A null input throws
     * at trim().
     */
    public static String getLanguageStringIncludingAncestors(String languageIdListString) {
        String allLanguagesAsString = languageIdListString.trim();
        if (allLanguagesAsString.length() > 0) {
            String[] languageIds = allLanguagesAsString.split(",");
            for (int i = 0; i < languageIds.length; i++) {
                languageIds[i] = FileLayoutCreator.stripLeadingZeroes(languageIds[i]);
            }
            allLanguagesAsString = TextUtils.join(",", languageIds);
        }
        Log.d(LOG_TAG, "allLanguagesAsString=" + allLanguagesAsString);
        return allLanguagesAsString;
    }

    /**
     * Returns an empty list unless grouping is by language. Only LANGUAGE_GROUP rows count.
     */
    private ArrayList<LanguageDataType> getLanguagesForSelectedIDs()
    {
        ArrayList<LanguageDataType> selectedItems = new ArrayList<>();
        if (getEffectiveGroupMode() == ListGroupMode.GROUP_BY_LANGUAGE) {
            for (ProgramListRow item : mListData) {
                switch (item.getRowType()) {
                    case LANGUAGE_GROUP: {
                        LanguageDataType language = item.getLanguage();
                        if (language != null) {
                            if (mSelectedItemIds.contains(language.getLanguageId())) {
                                selectedItems.add(language);
                            }
                        }
                    }
                }
            }
        }
        return selectedItems;
    }

    /**
     * Returns an empty list unless grouping is by none. Header and other row types are ignored.
     */
    private ArrayList<ProgramDataType> getProgramsForSelectedIDs()
    {
        ArrayList<ProgramDataType> selectedItems = new ArrayList<>();
        if (getEffectiveGroupMode() == ListGroupMode.GROUP_BY_NONE) {
            for (ProgramListRow item : mListData) {
                switch (item.getRowType()) {
                    case GRID_ROW:
                    case LIST_ROW:
                    case LIST_ROW_WITH_LANGUAGE:
                    case TEXT_ROW:
                    case TEXT_ROW_WITH_LANGUAGE:
                        // A row holds up to six programs, at positions 1 to 6
                        for (int i = 1; i < 7; i++)
                        {
                            ProgramDataType program = item.getProgram(i);
                            if (program != null) {
                                if (mSelectedItemIds.contains(program.getProgramId())) {
                                    selectedItems.add(program);
                                }
                            }
                        }
                        break;
                }
            }
        }
        return selectedItems;
    }

    private int getNumSelectedProgramsWithDownloadedTracks()
    {
        int count = 0;
        for (ProgramDataType program : getProgramsForSelectedIDs()) {
            if (program.isGrnProgram()) {
                if (program.getNumTracksDownloaded() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * False when listFiles returns null, which happens when the audio directory is missing or
     * unreadable.
     */
    private boolean programHasTrackData(String programId) {
        boolean hasTrackData = false;
        String audioPath = FileLayoutCreator.createAudioPath(programId);
        File dir = new File(audioPath);
        File[] trackNames = dir.listFiles();
        if (trackNames != null) {
            for (File name : trackNames) {
                if (!name.getPath().startsWith(".")) {
                    hasTrackData = true;
                    break;
                }
            }
        }
        return hasTrackData;
    }

    private boolean selectionHas3gp()
    {
        boolean has3gpFile = false;
        ArrayList<ProgramDataType> progList = getProgramsForSelectedIDs();
        if (progList.size() > 0) {
            has3gpFile = progList.get(0).getHas3gp();
        }
        return has3gpFile;
    }

    private boolean selectionHasDbpPrograms()
    {
        boolean hasDbpProgram = false;
        switch (getEffectiveGroupMode()) {
            case GROUP_BY_LANGUAGE:
                break;

            case GROUP_BY_NONE: {
                for (ProgramDataType program : getProgramsForSelectedIDs()) {
                    if (program.isDbpProgram() || program.isDblProgram()) {
                        hasDbpProgram = true;
                        break;
                    }
                }
            }
            break;

            case GROUP_BY_TYPE: {
                for (ProgramTypeDataType category : getCategoriesForSelectedIDs()) {
                    if (category.isDbpProgramType()) {
                        hasDbpProgram = true;
                        break;
                    }
                }
            }
            break;
        }
        return hasDbpProgram;
    }

    private boolean selectionHasJfCollection()
    {
        boolean hasJfCollection = false;
        switch (getEffectiveGroupMode()) {
            case GROUP_BY_LANGUAGE:
                break;

            case GROUP_BY_NONE: {
                for (ProgramDataType program : getProgramsForSelectedIDs()) {
                    if (program.isJfProgram()) {
                        hasJfCollection = true;
                        break;
                    }
                }
            }
            break;

            case GROUP_BY_TYPE: {
                for (ProgramTypeDataType category : getCategoriesForSelectedIDs()) {
                    if (category.isJesusFilmProgramType()) {
                        hasJfCollection = true;
                        break;
                    }
                }
            }
            break;
        }
        return hasJfCollection;
    }

    private boolean selectionHasOnlyJfCollection()
    {
        // Starts true, so an empty selection in GROUP_BY_NONE or GROUP_BY_TYPE counts as only-JF.
        // The delete rule also requires a non-zero count, which covers that case.
        boolean hasOnlyJfCollection = true;
        switch (getEffectiveGroupMode()) {
            case GROUP_BY_LANGUAGE:
                hasOnlyJfCollection = false;
                break;

            case GROUP_BY_NONE: {
                for (ProgramDataType program : getProgramsForSelectedIDs()) {
                    if (!program.isJfProgram()) {
                        hasOnlyJfCollection = false;
                        break;
                    }
                }
            }
            break;

            case GROUP_BY_TYPE: {
                for (ProgramTypeDataType category : getCategoriesForSelectedIDs()) {
                    if (!category.isJesusFilmProgramType()) {
                        hasOnlyJfCollection = false;
                        break;
                    }
                }
            }
            break;
        }
        return hasOnlyJfCollection;
    }

    private void showActionModeMenuItem(MenuItem item, boolean isSingleDownloadedProgram) {
        boolean showMenuItem = false;
        int numSelectedItems = mSelectedItemIds.size();
        selectionHasDbpPrograms();
        boolean hasJfCollection = selectionHasJfCollection();
        boolean hasOnlyJfCollection = selectionHasOnlyJfCollection();
        // Always false in GROUP_BY_TYPE, so in that mode only delete can appear.
        boolean hasFileToShare = (numSelectedItems > 0 && getEffectiveGroupMode() != ListGroupMode.GROUP_BY_TYPE);

        boolean isSingleSelectedProgramId =
                (numSelectedItems == 1 && getEffectiveGroupMode() == ListGroupMode.GROUP_BY_NONE &&
                        !hasJfCollection);

        boolean isSingleSelectedProgramInfo =
                (numSelectedItems == 1 && getEffectiveGroupMode() == ListGroupMode.GROUP_BY_NONE &&
                        selectionHas3gp());

        // True when a single selected program has downloaded tracks or a 3gp file to share.
        boolean hasMultimedia = (hasFileToShare && (isSingleDownloadedProgram || isSingleSelectedProgramInfo));

        switch (item.getItemId()) {
            case R.id.delete_action:
                // Delete is hidden when every selected item is JF.
                showMenuItem = (hasOnlyJfCollection == false && numSelectedItems > 0);
                break;

            case R.id.share_program_as_copylink_action:
                showMenuItem = isSingleSelectedProgramId;
                break;

            case R.id.share_program_as_individual_tracks_action:
                showMenuItem = (hasFileToShare && isSingleDownloadedProgram);
                break;

            case R.id.share_collection_as_link_action:
                // The plain link share is offered only when no single-program media share applies.
                // For example, one program with downloaded tracks shows the media options instead
                // of this one.
                showMenuItem = (hasFileToShare && !hasMultimedia);
                break;

            case R.id.share_program_tracks_as_one_file:
                showMenuItem = (hasFileToShare && isSingleDownloadedProgram);
                break;

            case R.id.share_program_as_zip_action:
                showMenuItem = (hasFileToShare && isSingleDownloadedProgram);
                break;

            case R.id.share_program_as_3gp_file_action:
                showMenuItem = (hasFileToShare && isSingleSelectedProgramInfo);
                break;

            case R.id.share_program_as_copylink_to_media_file_action:
                showMenuItem = (isSingleSelectedProgramId && hasMultimedia);
                break;

            case R.id.share_program_as_link_to_media_file_action:
                showMenuItem = (hasFileToShare && hasMultimedia);
                break;
        }
        // Hidden items are also disabled, so they cannot be triggered while invisible.
        item.setEnabled(showMenuItem).setVisible(showMenuItem);
    }

    private View findActionBarSpinner() {
        View spinner = null;
        // Starts at the root of the window, not the content view, so the action bar's views are
        // searched too.
        ViewGroup actionBarLayout = (ViewGroup)findViewById(android.R.id.content).getRootView();
        List<View> spinners = traverseViewChildren(actionBarLayout);
        spinner = findListNavigationSpinner(spinners);
        return spinner;
    }

    private View findListNavigationSpinner(List<View> spinners) {
        View spinner = null;
        // Exactly one spinner must be found. Zero or several give null.
        if (spinners.size() == 1) {
            spinner = spinners.get(0);
        }
        return spinner;
    }

    private List<View> traverseViewChildren(ViewGroup viewGroup) {
        List<View> spinnersList = new ArrayList<>();

        for (int i = 0; i<viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            String className = view.getClass().getName();
            // The class-name check also catches compat spinners that are not Spinner subclasses. A
            // spinner's own children are not searched.
            if (view instanceof Spinner || className.contains("SpinnerICS")) {
                spinnersList.add(view);
                continue;
            }
            if (view instanceof ViewGroup) {
                spinnersList.addAll(traverseViewChildren((ViewGroup) view));
            }
        }
        return spinnersList;
    }

    private class LoadListDataTask extends ConcurrentAsyncTask<Void, Void, Boolean> {
        /**
         * This list belongs to the task and is separate from the activity field of the same name.
         */
        private ArrayList<ProgramListRow> mListData = new ArrayList<>();
        private boolean mUsingGridMode = false;
        private boolean mScrollToTop;
        private boolean mListDataContainsProgramsInMultipleLanguages;
        private boolean mListDataContainsGrnAudioPrograms;
        private int mNumListDataItemsBeforeAddingRelatedLanguages;

        public LoadListDataTask(boolean scrollToTop) {
            mScrollToTop = scrollToTop;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            // The exception is logged and then rethrown, so the failure still propagates. A null
            // message is logged as "null".
            try {
                return doInBackgroundInner();
            } catch (Exception e) {
                Log.e(LOG_TAG, "LoadListDataTask: doInBackgroundInner threw exception:" + e.getMessage());
                throw e;
            }
        }

    }
}
