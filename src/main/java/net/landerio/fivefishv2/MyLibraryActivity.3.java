package net.landerio.fivefishv2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.core.graphics.drawable.IconCompat;
import java.util.ArrayList;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.arclight.ArclightAPI;
import net.landerio.fivefish.global.Utility;

public class MyLibraryActivity extends ActivityBase implements ActionMode.Callback {

    private static final String LOG_TAG;

    /**
     * The chosen value is saved through setLibraryListViewType when the user switches views.
     */
    public enum ListViewType {
        GRID_VIEW, LIST_VIEW, TEXT_VIEW
    }

    private ListViewType mViewType = ListViewType.GRID_VIEW;

    // user setting
    public enum ListViewSortMode {
        LANGUAGE, TITLE, RECENT, FAVOURITES, TYPE, RECOMMENDED
    }

    private ListViewSortMode mViewSortMode = ListViewSortMode.LANGUAGE;

    /**
     * Gates the language download item. Set from the list data currently shown.
     */
    private boolean mListDataContainsGrnAudioPrograms;

    private ActionMode mActionMode;
    private boolean mAllowActionModeToHaveZeroItemsSelected;

    /**
     * Selected-language and selected-category modes control which menu items are visible.
     */
    private boolean mSelectedLanguageMode, mSelectedCategoryMode;

    private boolean mSelectedLanguageHasGrnPrograms = false;

    private String mSelectedLanguageId;

    private void showOptionMenuItem(MenuItem menuItem) {

        boolean showMenuItem = false, checkMenuItem = false;
        String menuItemTitle = null;

        boolean connectedToHotspot = UserPreferences.getInstance().getConnectedToHotspot();

        ArrayList<String> recentLanguages = UserPreferencesV2.getInstance().getRecentLanguages();
        ArrayList<String> recentProgramIds = UserPreferencesV2.getInstance().getRecentProgramIds();

        // In the language and type groupings only the items listed in this branch can appear. Any
        // other item keeps showMenuItem false and is hidden.
        switch (getEffectiveGroupMode()) {

        case GROUP_BY_LANGUAGE:
        case GROUP_BY_TYPE:

            switch (menuItem.getItemId()) {
            case R.id.option_menu_show_favourite_programs_only:
                showMenuItem = true;
                menuItem.setChecked(UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly());
                break;

            case R.id.option_menu_show_downloaded_programs_only:
                showMenuItem = true;
                menuItem.setChecked(UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly());
                break;

            case R.id.option_menu_show_related_programs:
                showMenuItem = true;
                menuItem.setChecked(UserPreferencesV2.getInstance().getShowRelatedContent());
                break;

            case R.id.option_menu_show_text_only_contents:
                // checked state is kept, but the item stays hidden in grouped mode
                menuItem.setChecked(UserPreferencesV2.getInstance().getShowTextOnlyContent());
                break;

            case 2131361799:
            case 2131361828:
                showMenuItem = true;
                break;
            }

            break;

        default:
            switch (menuItem.getItemId()) {
            case R.id.option_menu_add_language_to_home_screen:
                showMenuItem = (mSelectedLanguageMode && Utility.canAddShortcutToHomeScreen(getApplicationContext()));
                break;

            case R.id.option_menu_languageinformation:
                showMenuItem = mSelectedLanguageMode;
                break;

            case 2131361822:
                showMenuItem = mSelectedLanguageMode;
                menuItem.setChecked(UserPreferencesV2.getInstance().getLanguageShowSamples());
                break;

            case R.id.option_menu_download: {
                // Downloading a language needs a selected language and GRN audio programs in the
                // current list, and it is offered only when not connected to a hotspot.
                showMenuItem = (mSelectedLanguageMode && mListDataContainsGrnAudioPrograms && !connectedToHotspot);
            }
            break;

            case 2131361799:
            case 2131361828:
                showMenuItem = true;
                break;

            case R.id.option_menu_share_language_link:
                showMenuItem = (mSelectedLanguageMode && mSelectedLanguageHasGrnPrograms);
                break;

            case R.id.option_menu_download_recent_programs:
                // The recent-programs submenu appears only on the top-level library, with no
                // category or language selected, and only when there is at least one recent
                // program.
                showMenuItem = (recentProgramIds.size() > 0 && !mSelectedCategoryMode && !mSelectedLanguageMode);
                break;

            case R.id.option_menu_sub_download_recent1:
                showMenuItem = (recentProgramIds.size() > 0);
                // Menu slots are zero-based here, but the handler passes one-based numbers: slot
                // recent1 reads index 0 and calls doCmdRecentProgram(1). If the name lookup
                // returns null, the item is hidden and its title left unchanged.
                menuItemTitle = showMenuItem ? StringCache.getProgramWithLanguageName(this, recentProgramIds.get(0)) : "";
                if (menuItemTitle == null)
                    showMenuItem = false;
                break;

            case R.id.option_menu_sub_download_recent2:
                showMenuItem = (recentProgramIds.size() > 1);
                menuItemTitle = showMenuItem ? StringCache.getProgramWithLanguageName(this, recentProgramIds.get(1)) : "";
                if (menuItemTitle == null)
                    showMenuItem = false;
                break;

            case R.id.option_menu_sub_download_recent3:
                // With three recent ids (size 3), recent1 to recent3 show and recent4 and recent5
                // stay hidden.
                showMenuItem = (recentProgramIds.size() > 2);
                menuItemTitle = showMenuItem ? StringCache.getProgramWithLanguageName(this, recentProgramIds.get(2)) : "";
                if (menuItemTitle == null)
                    showMenuItem = false;
                break;

            case R.id.option_menu_sub_download_recent4:
                showMenuItem = (recentProgramIds.size() > 3);
                menuItemTitle = showMenuItem ? StringCache.getProgramWithLanguageName(this, recentProgramIds.get(3)) : "";
                if (menuItemTitle == null)
                    showMenuItem = false;
                break;

            case R.id.option_menu_sub_download_recent5:
                showMenuItem = (recentProgramIds.size() > 4);
                menuItemTitle = showMenuItem ? StringCache.getProgramWithLanguageName(this, recentProgramIds.get(4)) : "";
                if (menuItemTitle == null)
                    showMenuItem = false;
                break;

            case R.id.option_menu_download_recent_languages:
                showMenuItem = (recentLanguages.size() > 0 && !mSelectedCategoryMode && !mSelectedLanguageMode);
                break;

            case R.id.option_menu_sub_download_recent1_lang:
                showMenuItem = (recentLanguages.size() > 0);
                // A null language name is not checked here, so the item stays visible and keeps
                // its previous title.
                menuItemTitle = showMenuItem ? StringCache.getLanguageName(this, recentLanguages.get(0)) : "";
                break;

            case R.id.option_menu_sub_download_recent2_lang:
                showMenuItem = (recentLanguages.size() > 1);
                menuItemTitle = showMenuItem ? StringCache.getLanguageName(this, recentLanguages.get(1)) : "";
                break;

            case R.id.option_menu_sub_download_recent3_lang:
                showMenuItem = (recentLanguages.size() > 2);
                menuItemTitle = showMenuItem ? StringCache.getLanguageName(this, recentLanguages.get(2)) : "";
                break;

            case R.id.option_menu_sub_download_recent4_lang:
                showMenuItem = (recentLanguages.size() > 3);
                menuItemTitle = showMenuItem ? StringCache.getLanguageName(this, recentLanguages.get(3)) : "";
                break;

            case R.id.option_menu_sub_download_recent5_lang:
                showMenuItem = (recentLanguages.size() > 4);
                menuItemTitle = showMenuItem ? StringCache.getLanguageName(this, recentLanguages.get(4)) : "";
                break;

            case R.id.option_menu_view_grid:
                showMenuItem = true;
                checkMenuItem = (mViewType == ListViewType.GRID_VIEW);
                break;

            case R.id.option_menu_view_list:
                showMenuItem = true;
                checkMenuItem = (mViewType == ListViewType.LIST_VIEW);
                break;

            case R.id.option_menu_view_text_only:
                showMenuItem = true;
                checkMenuItem = (mViewType == ListViewType.TEXT_VIEW);
                break;

            case R.id.option_menu_show_favourite_programs_only:
                showMenuItem = true;
                menuItem.setChecked(UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly());
                break;

            case R.id.option_menu_show_downloaded_programs_only:
                showMenuItem = true;
                menuItem.setChecked(UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly());
                break;

            case R.id.option_menu_show_related_programs:
                showMenuItem = true;
                menuItem.setChecked(UserPreferencesV2.getInstance().getShowRelatedContent());
                break;

            case R.id.option_menu_show_text_only_contents:
                // hidden here and always 'unchecked'
                UserPreferencesV2.getInstance().getShowTextOnlyContent();
                menuItem.setChecked(false);
                break;

            case 2131361869:
                showMenuItem = true;
                break;

            case R.id.option_menu_sort_alpha:
                showMenuItem = true;
                checkMenuItem = (mViewSortMode == ListViewSortMode.LANGUAGE);
                break;

            case R.id.option_menu_sort_title:
                showMenuItem = true;
                checkMenuItem = (mViewSortMode == ListViewSortMode.TITLE);
                break;

            case R.id.option_menu_sort_recent:
                showMenuItem = true;
                checkMenuItem = (mViewSortMode == ListViewSortMode.RECENT);
                break;

            case R.id.option_menu_sort_favourites:
                showMenuItem = true;
                checkMenuItem = (mViewSortMode == ListViewSortMode.FAVOURITES);
                break;

            case R.id.option_menu_sort_type:
                showMenuItem = true;
                checkMenuItem = (mViewSortMode == ListViewSortMode.TYPE);
                break;

            case R.id.option_menu_sort_recommended:
                showMenuItem = true;
                checkMenuItem = (mViewSortMode == ListViewSortMode.RECOMMENDED);
                break;

            case R.id.menu_pin_language:
                showMenuItem = mSelectedLanguageMode;

                break;
            }
            break;
        }

        boolean enabled = showMenuItem;

        // An active action mode hides and disables every option item, whatever was decided above.
        if (mActionMode != null)
            enabled = false;

        // Visibility and enabled state always move together, so a hidden item can't be triggered
        // by its shortcut either.
        menuItem.setEnabled(enabled).setVisible(enabled);
        // This can only set the checked state, never clear it. Unchecked view and sort items keep
        // whatever state they already had.
        if (checkMenuItem)
            menuItem.setChecked(true);
        if (menuItemTitle != null)
            menuItem.setTitle(menuItemTitle);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case R.id.option_menu_add_language_to_home_screen:
            addLanguageToHomeScreen(mSelectedLanguageId);
            return true;

        case R.id.option_menu_languageinformation:
            doCmdLanguageInformation();
            return true;

        case 2131361822:
            UserPreferencesV2.getInstance().setLanguageShowSamples(!item.isChecked());
            refreshView();
            return true;

        case 2131361828:
            // allow entering selection mode before any item is selected
            mAllowActionModeToHaveZeroItemsSelected = true;
            startSupportActionMode(this);
            mAllowActionModeToHaveZeroItemsSelected = false;
            return true;

        case R.id.option_menu_download:
            doCmdDownloadLanguage();
            return true;

        case R.id.option_menu_share_language_link: {
            String languageId = mSelectedLanguageId;
            String languageName = StringCache.getLanguageName(this, languageId);

            // shareLanguagesAsLinks takes a list, so the single selected language is wrapped in
            // one.
            LanguageDataType languageDataType = new LanguageDataType(languageName, languageId);
            ArrayList<LanguageDataType> languages = new ArrayList<>();
            languages.add(languageDataType);

            ProgramCommon.shareLanguagesAsLinks(this, languages);
        }
            return true;

        case R.id.option_menu_sub_download_recent1:
            doCmdRecentProgram(1);
            return true;

        case R.id.option_menu_sub_download_recent2:
            doCmdRecentProgram(2);
            return true;

        case R.id.option_menu_sub_download_recent3:
            doCmdRecentProgram(3);
            return true;

        case R.id.option_menu_sub_download_recent4:
            doCmdRecentProgram(4);
            return true;

        case R.id.option_menu_sub_download_recent5:
            doCmdRecentProgram(5);
            return true;

        case R.id.option_menu_sub_download_recent1_lang:
            doCmdRecentLanguage(1);
            return true;

        case R.id.option_menu_sub_download_recent2_lang:
            doCmdRecentLanguage(2);
            return true;

        case R.id.option_menu_sub_download_recent3_lang:
            doCmdRecentLanguage(3);
            return true;

        case R.id.option_menu_sub_download_recent4_lang:
            doCmdRecentLanguage(4);
            return true;

        case R.id.option_menu_sub_download_recent5_lang:
            doCmdRecentLanguage(5);
            return true;

        case R.id.option_menu_view_grid:
            // setViewType has to run first, because the stored preference is read from mViewType,
            // not from the item.
            setViewType(ListViewType.GRID_VIEW);
            item.setChecked(true);
            UserPreferencesV2.getInstance().setLibraryListViewType(mViewType);
            refreshView();
            return true;

        case R.id.option_menu_view_list:
            setViewType(ListViewType.LIST_VIEW);
            item.setChecked(true);
            UserPreferencesV2.getInstance().setLibraryListViewType(mViewType);
            refreshView();
            return true;

        case R.id.option_menu_view_text_only:
            setViewType(ListViewType.TEXT_VIEW);
            item.setChecked(true);
            UserPreferencesV2.getInstance().setLibraryListViewType(mViewType);
            refreshView();
            return true;

        case R.id.option_menu_show_favourite_programs_only:
            // The item's checked state was set from the stored preference when the menu was shown,
            // so negating it toggles the preference. refreshView then applies the new filter.
            UserPreferencesV2.getInstance().setShowFavouriteProgramsOnly(!item.isChecked());
            refreshView();
            return true;

        case R.id.option_menu_show_downloaded_programs_only:
            UserPreferencesV2.getInstance().setShowDownloadedProgramsOnly(!item.isChecked());
            refreshView();
            return true;

        case R.id.option_menu_show_related_programs:
            UserPreferencesV2.getInstance().setShowRelatedContent(!item.isChecked());
            refreshView();
            return true;

        case R.id.option_menu_show_text_only_contents:
            UserPreferencesV2.getInstance().setShowTextOnlyContent(!item.isChecked());
            refreshView();
            return true;

        case R.id.option_menu_sort_alpha:
            // The sort mode field is updated before it is saved, so the preference holds the new
            // mode.
            setSortMode(ListViewSortMode.LANGUAGE);
            item.setChecked(true);
            UserPreferencesV2.getInstance().setLibraryListSortMode(mViewSortMode);
            refreshView();
            return true;

        case R.id.option_menu_sort_title:
            setSortMode(ListViewSortMode.TITLE);
            item.setChecked(true);
            UserPreferencesV2.getInstance().setLibraryListSortMode(mViewSortMode);
            refreshView();
            return true;

        case R.id.option_menu_sort_recent:
            setSortMode(ListViewSortMode.RECENT);
            item.setChecked(true);
            UserPreferencesV2.getInstance().setLibraryListSortMode(mViewSortMode);
            refreshView();
            return true;

        case R.id.option_menu_sort_favourites:
            setSortMode(ListViewSortMode.FAVOURITES);
            item.setChecked(true);
            UserPreferencesV2.getInstance().setLibraryListSortMode(mViewSortMode);
            refreshView();
            return true;

        case R.id.option_menu_sort_type:
            setSortMode(ListViewSortMode.TYPE);
            item.setChecked(true);
            UserPreferencesV2.getInstance().setLibraryListSortMode(mViewSortMode);
            refreshView();
            return true;

        case R.id.option_menu_sort_recommended:
            setSortMode(ListViewSortMode.RECOMMENDED);
            item.setChecked(true);
            UserPreferencesV2.getInstance().setLibraryListSortMode(mViewSortMode);
            refreshView();
            return true;

        case R.id.menu_pin_language:
            // A pinned language goes down the removal path, with a one-element list passed to
            // deleteProgramsInLanguages. Otherwise the language is pinned and a toast confirms it.
            if (UserPreferencesV2.getInstance().getPinnedLanguages().contains(mSelectedLanguageId)) {
                ArrayList<String> selectedLanguages = new ArrayList<>();
                selectedLanguages.add(mSelectedLanguageId);
                deleteProgramsInLanguages(selectedLanguages);
            } else {
                UserPreferencesV2.getInstance().addToPinnedLanguages(mSelectedLanguageId);
                Toast.makeText(getApplicationContext(), getString(R.string.pinning_language_done), Toast.LENGTH_SHORT).show();
            }

            // The menu item is refreshed after either branch so its label or icon matches the new
            // pin state.
            updateLanguagePinMenuItem(item);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a home-screen shortcut for a program. JF programs are handed to
     * JFVideoDetailActivity. All others get a deep-link intent to this app.
     */
    private void addProgramToHomeScreen(ProgramDataType programInfo) {

        if(programInfo.isJfProgram()) {

            ArclightAPI.MediaComponent mediaComponent = new ArclightAPI.MediaComponent();
            ArclightAPI.MediaLanguage mediaLanguage = new ArclightAPI.MediaLanguage();

            String mediaComponentId = programInfo.getJfMediaComponentId();
            int languageId = programInfo.getJfLanguageId();
            String mediaTitle = programInfo.getProgramName(this);
            String languageName = programInfo.getLanguageName();

            mediaComponent.setMediaComponentId(mediaComponentId);
            mediaComponent.setTitle(mediaTitle);
            mediaLanguage.setLanguageId(languageId);
            mediaLanguage.setName(languageName);

            JFVideoDetailActivity.addToHomeScreen(mediaComponent, mediaLanguage);
        } else {
            String uriHost = (programInfo.isGrnVideoProgram() || programInfo.isDbpVideoProgram() ? "video" : "program");

            String programId = programInfo.getProgramId();
            // GRN video ids are converted to their program id for the link. The shortcut id below
            // still uses the unconverted id.
            String grnProgramId = (programInfo.isGrnVideoProgram() ? GrnVideoDetailActivity.getProgramIdFromGrnVideoProgramId(programId)
                    : programId);


            Intent programActivity = new Intent(Intent.ACTION_VIEW);
            // A shortcut intent is started from the launcher, outside any activity of this app, so
            // it needs NEW_TASK. CLEAR_TOP brings an existing instance of the target to the top
            // instead of stacking another.
            programActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            programActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            programActivity.setData(Uri.parse("5fish://deeplink/" + uriHost + "/" + grnProgramId));
            // Limits the deep link to this app's own package, so no other app that handles the
            // scheme can receive it.
            programActivity.setPackage(getApplicationContext().getPackageName());

            // The long label pairs program and language name, and the short label is the program
            // name alone.
            String title = programInfo.getProgramName(this) + " - " + programInfo.getLanguageName();
            String immutableTitle = programInfo.getProgramName(this);

            // The shortcut id is "program:" plus the program id, so a second request for the same
            // program gets the same id.
            String uri = "program:" + programInfo.getProgramId();

            Bitmap bitmap = null;
            String programImageName = programInfo.getProgramPictureName();

            // An icon is built only when a category picture name is present. That name must not be
            // null, since equals is called on it.
            if (!programInfo.getCategoryPictureName().equals("")) {
                bitmap = ProgramCommon.getProgramOrTrackImageBitmap(this, null, programImageName, programInfo.getCategoryPictureName());

                // Crop it to transparent circle
                if (bitmap != null) {
                    bitmap = Utility.makeTransparentCircleFromSquareBitmap(bitmap);
                }
            }

            // The shortcut is still added when no bitmap could be made, with a null icon.
            IconCompat icon = null;

            if (bitmap != null) {
                Log.d(LOG_TAG, "BitMap getConfig=" + bitmap.getConfig().name());
                Log.d(LOG_TAG, "BitMap getDensity=" + bitmap.getDensity());
                Log.d(LOG_TAG, "BitMap getHeight=" + bitmap.getHeight());
                Log.d(LOG_TAG, "BitMap getWidth=" + bitmap.getWidth());
                Log.d(LOG_TAG, "BitMap getByteCount=" + bitmap.getByteCount());
                icon = IconCompat.createWithBitmap(bitmap);
            }

            Utility.addShortcutToHomeScreen(getApplicationContext(), uri, programActivity, immutableTitle, title, icon);

        }

    }

}
