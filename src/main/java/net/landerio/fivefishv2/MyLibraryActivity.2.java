package net.landerio.fivefishv2;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

import net.landerio.fivefish.R;
import net.landerio.fivefish.global.Utility;

/**
 * Library screen listing saved programs with view type, sort order and grouping read from user
 * preferences. Background tasks started here are tied to the resume/pause cycle: onResume starts
 * fresh, onPause detaches or cancels every task it holds.
 */
public class MyLibraryActivity extends ActivityBase implements ActionMode.Callback {
    private static final String LOG_TAG;

    private boolean mSelectedCategoryMode;
    private boolean mSelectedLanguageMode;

    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ProgramDataType mContextMenuProgram;
    private int mProgramColumnForContextMenu;

    private DownloadStatusReceiver mDownloadStatusReceiver;

    private String mProgramIdToDownload;
    private DeleteProgramsTask mDeleteProgramsTask;
    private ConcatProgramTrackFilesAndShareTask mCombineTracksTask;
    private CompressProgramsAndShareTask mCompressProgramsTask;
    private Download3gpFileAndShareTask mDownload3gpFileTask;
    private FetchMclsAndShareProgramsTask mFetchMclsAndShareProgramsTask;

    private LoadListDataTask mLoadListDataTask;

    private MyLibraryListAdapter mMyLibraryListAdapter;
    private ListView mListView;

    private Dialog mDownloadProgramDialog;
    private Dialog mDeleteProgramsDialog;

    private ListViewType mViewType = ListViewType.GRID_VIEW;
    private ListViewSortMode mViewSortMode = ListViewSortMode.LANGUAGE;
    private ListGroupMode mGroupMode = ListGroupMode.GROUP_BY_NONE;

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");

        // Unregister the BroadcastReceiver that was registered in onResume.
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStatusReceiver);

        // The delete task is only detached from the activity here. Unlike the tasks below, it is
        // not cancelled.
        if (mDeleteProgramsTask != null) {
            mDeleteProgramsTask.onActivityStopping();
            mDeleteProgramsTask = null;
        }

        // Dismiss any dialogs that may be showing.
        if (mDownloadProgramDialog != null) {
            mDownloadProgramDialog.dismiss();
            mDownloadProgramDialog = null;
        }
        if (mDeleteProgramsDialog != null) {
            mDeleteProgramsDialog.dismiss();
            mDeleteProgramsDialog = null;
        }

        // Clear any context from AsyncTasks. Also cancel task if it is not completed.
        if (mCombineTracksTask != null) {
            mCombineTracksTask.onActivityStopping();
            if (mCombineTracksTask.getStatus() != AsyncTask.Status.FINISHED) {
                mCombineTracksTask.cancel(true);
            }
            mCombineTracksTask = null;
        }
        if (mCompressProgramsTask != null) {
            mCompressProgramsTask.onActivityStopping();
            if (mCompressProgramsTask.getStatus() != AsyncTask.Status.FINISHED) {
                mCompressProgramsTask.cancel(true);
            }
            mCompressProgramsTask = null;
        }
        if (mDownload3gpFileTask != null) {
            mDownload3gpFileTask.onActivityStopping();
            if (mDownload3gpFileTask.getStatus() != AsyncTask.Status.FINISHED) {
                mDownload3gpFileTask.cancel(true);
            }
            mDownload3gpFileTask = null;
        }
        if (mFetchMclsAndShareProgramsTask != null) {
            mFetchMclsAndShareProgramsTask.onActivityStopping();
            if (mFetchMclsAndShareProgramsTask.getStatus() != AsyncTask.Status.FINISHED) {
                mFetchMclsAndShareProgramsTask.cancel(true);
            }
            mFetchMclsAndShareProgramsTask = null;
        }
        // The list load task has no activity detach step. It is only cancelled if still running,
        // and then dropped.
        if (mLoadListDataTask != null) {
            if (mLoadListDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadListDataTask.cancel(true);
            }
            mLoadListDataTask = null;
        }

        unregisterAudioSampleListView();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");

        super.onResume();

        // Reset task references so that new tasks get created.
        mLoadListDataTask = null;
        mCombineTracksTask = null;
        mCompressProgramsTask = null;
        mDownload3gpFileTask = null;
        mFetchMclsAndShareProgramsTask = null;

        // Preferences are read before loadListData so the list is built with the current group,
        // view and sort settings.
        mGroupMode = UserPreferencesV2.getInstance().getLibraryListGroupMode();
        mViewType = UserPreferencesV2.getInstance().getLibraryListViewType();
        mViewSortMode = UserPreferencesV2.getInstance().getLibraryListSortMode();

        loadListData(false);

        // Register the BroadcastReceiver in onResume
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadStatusReceiver,
                new IntentFilter("net.landerio.fivefishv2.downloadservice.STATUS"));

        // The options menu may not exist yet on the first resume. The pin item is updated only
        // when it is found.
        if (getOptionsMenu() != null) {
            MenuItem sortLanguagePinnedGroup = getOptionsMenu().findItem(R.id.ml_sort_language_pinned_group);
            if (sortLanguagePinnedGroup != null) {
                updateLanguagePinMenuItem(sortLanguagePinnedGroup);
            }
        }
        supportInvalidateOptionsMenu();

        registerAudioSampleListView(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        ProgramListRow programListRow = mMyLibraryListAdapter.getItem(info.position);
        ProgramDataType program;
        // Grid rows hold several programs, and mProgramColumnForContextMenu picks the one pressed.
        // Other program rows use column 1. Header and related-language rows return before
        // inflating, so no context menu appears for them.
        switch (programListRow.getRowType()) {
            case GRID_ROW:
                program = programListRow.getProgram(mProgramColumnForContextMenu);
                break;
            case CATEGORY_HEADER:
            case LANGUAGE_HEADER:
            case RELATED_LANGUAGES_HEADER:
            case RELATED_LANGUAGE:
                // Do not show context menu for these list row types, just return.
                return;
            default:
                program = programListRow.getProgram(1);
                break;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.my_library_context_menu, (Menu)menu);

        boolean isGrnProgram = program.isGrnProgram();
        boolean isGrnNonVideoProgram = program.isGrnProgram() && !program.isGrnVideoProgram();
        boolean isGrnVideoProgram = program.isGrnProgram() && program.isGrnVideoProgram();
        boolean isJfProgram = program.isJfProgram();
        boolean isDbpProgram = program.isDbpProgram();
        boolean isDbpVideoProgram = program.isDbpVideoProgram();
        boolean isDblProgram = program.isDblProgram();
        boolean isLegacyGrnProgram = program.isLegacyGrnProgram();

        // Shortcut and favorites entries apply only to GRN, JF, DBP and DBL programs. Add and
        // remove favorites are mutually exclusive, based on whether the program id is already in
        // favorites.
        final boolean shouldHaveHomeScreenShortcut = (isGrnProgram || isJfProgram || isDbpProgram || isDblProgram) && Utility.canAddShortcutToHomeScreen(getApplicationContext());
        final boolean shouldHaveAddToFavorites = (isGrnProgram || isJfProgram || isDbpProgram || isDblProgram) && !ProgramCommon.programIsInFavorites(program.getProgramId());
        final boolean shouldHaveDeleteFromFavorites = (isGrnProgram || isJfProgram || isDbpProgram || isDblProgram) && ProgramCommon.programIsInFavorites(program.getProgramId());
        boolean shouldHaveDelete = isGrnNonVideoProgram && ProgramCommon.canShareFiles(program);
        boolean shouldHavePlay = isGrnNonVideoProgram && ProgramCommon.canPlayProgram(program);
        boolean shouldHaveShare = isGrnNonVideoProgram && ProgramCommon.canShareFiles(program);
        final boolean shouldHaveDownload = isGrnNonVideoProgram && ProgramCommon.canDownloadProgram(program);
        // Legacy GRN programs never get the 3gp or link share options.
        final boolean shouldHaveShare3gp = isGrnProgram && program.getHas3gp() && !isLegacyGrnProgram;
        boolean shouldHaveShareLink = isGrnProgram && !isLegacyGrnProgram;
        boolean shouldHaveShareCopyLink = isGrnProgram && !isLegacyGrnProgram;

        // Bible programs override the defaults. Delete depends on downloaded content, play is
        // always offered, file sharing is never offered, and links are offered only for DBP.
        if (isDbpProgram || isDblProgram) {
            shouldHaveDelete = BibleCommon.hasDownloads(program.getProgramId());

            menu.findItem(R.id.ml_delete)
                    .setTitle(R.string.delete_menu_item_bible);
            if (isDbpVideoProgram) {
                menu.findItem(R.id.ml_play)
                        .setTitle(R.string.play_bible_video_menu_item);
            } else {
                menu.findItem(R.id.ml_play)
                        .setTitle(R.string.play_bible_menu_item);
            }
            shouldHaveShareLink = isDbpProgram;
            shouldHaveShareCopyLink = isDbpProgram;
            shouldHavePlay = true;
            shouldHaveShare = false;
        }
        // JF programs offer the share link but never the copy link, whatever the earlier flags
        // said.
        if (isJfProgram) {
            shouldHaveShareCopyLink = false;
            shouldHaveShareLink = true;
        }

        // For GRN video, delete is offered only when the metadata file exists on disk. The delete
        // title is set in exactly one of three places: the Bible block, the video branch, or the
        // final else.
        if (isGrnVideoProgram) {
            final File metadataFile = new File(GrnVideoDetailActivity.getMetadataPathForGrnVideoProgram(program));
            shouldHaveDelete = metadataFile.exists();

            menu.findItem(R.id.ml_delete)
                    .setTitle(R.string.delete_video_menu_item);
        } else if (!isDbpProgram && !isDblProgram) {
            menu.findItem(R.id.ml_delete)
                    .setTitle(R.string.delete_menu_item);
        }

        final boolean shouldHaveMoreDetails = true;
        menu.findItem(R.id.ml_program_details)
                .setVisible(shouldHaveMoreDetails)
                .setEnabled(shouldHaveMoreDetails);
        menu.findItem(R.id.ml_add_shortcut)
                .setVisible(shouldHaveHomeScreenShortcut)
                .setEnabled(shouldHaveHomeScreenShortcut);
        menu.findItem(R.id.ml_add_to_favorites)
                .setVisible(shouldHaveAddToFavorites)
                .setEnabled(shouldHaveAddToFavorites);
        menu.findItem(R.id.ml_delete_from_favorites)
                .setVisible(shouldHaveDeleteFromFavorites)
                .setEnabled(shouldHaveDeleteFromFavorites);
        // These two share items are always hidden in the context menu.
        menu.findItem(2131361859)
                .setVisible(false)
                .setEnabled(false);
        menu.findItem(2131361860)
                .setVisible(false)
                .setEnabled(false);
        menu.findItem(R.id.ml_share_files)
                .setVisible(shouldHaveShare)
                .setEnabled(shouldHaveShare);
        menu.findItem(R.id.ml_share_3gp)
                .setVisible(shouldHaveShare3gp)
                .setEnabled(shouldHaveShare3gp);
        menu.findItem(R.id.ml_share_files_as_one)
                .setVisible(shouldHaveShare)
                .setEnabled(shouldHaveShare);
        menu.findItem(R.id.ml_share_files_as_zip)
                .setVisible(shouldHaveShare)
                .setEnabled(shouldHaveShare);
        menu.findItem(R.id.ml_share_link)
                .setVisible(shouldHaveShareLink)
                .setEnabled(shouldHaveShareLink);
        menu.findItem(R.id.ml_share_link_copy)
                .setVisible(shouldHaveShareCopyLink)
                .setEnabled(shouldHaveShareCopyLink);

        // Show the share options entry only if at least one share option is available.
        final boolean addShareHeader = shouldHaveShare || shouldHaveShare3gp || shouldHaveShareLink || shouldHaveShareCopyLink;
        menu.findItem(R.id.separator_share_options)
                .setVisible(addShareHeader)
                .setEnabled(addShareHeader);

        menu.findItem(R.id.ml_delete)
                .setVisible(shouldHaveDelete)
                .setEnabled(shouldHaveDelete);
        menu.findItem(R.id.ml_play)
                .setVisible(shouldHavePlay)
                .setEnabled(shouldHavePlay);
        menu.findItem(R.id.ml_download)
                .setVisible(shouldHaveDownload)
                .setEnabled(shouldHaveDownload);

        // The header reads as the program name, then " - ", then the language name.
        menu.setHeaderTitle(program.getProgramName(this) + " - " + program.getLanguageName());
    }

    @Override
    public boolean onContextItemSelected(MenuItem activatedItem) {
        ProgramDataType program = null;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)activatedItem.getMenuInfo();
        // A null menu info means the item came from a follow-up choice rather than a list row, so
        // the program saved by the share options entry is used.
        if (info == null) {
            // No menu info, use the saved program
            program = mContextMenuProgram;
        } else {
            ProgramListRow programListRow = mMyLibraryListAdapter.getItem(info.position);
            // This mapping from row type to program must match the one in onCreateContextMenu, or
            // the action would run on a different program than the menu was built for.
            switch (programListRow.getRowType()) {
                case CATEGORY_HEADER:
                case LANGUAGE_HEADER:
                case RELATED_LANGUAGES_HEADER:
                case RELATED_LANGUAGE:
                    // No context menu for these list row types, just return.
                    return true;
                case GRID_ROW:
                    program = programListRow.getProgram(mProgramColumnForContextMenu);
                    break;
                default:
                    program = programListRow.getProgram(1);
                    break;
            }
        }

        // programId is null when no program was resolved.
        String programId = (program == null) ? null : program.getProgramId();

        // Handle item selection
        switch (activatedItem.getItemId()) {
            case R.id.ml_program_details: {
                if (program.isDbpProgram() || program.isDblProgram()) {
                    displayBibleInfo(program);
                } else {
                    displayProgramDetails(program);
                }
                break;
            }
            case R.id.ml_add_shortcut: {
                addProgramToHomeScreen(program);
                break;
            }
            case R.id.ml_add_to_favorites: {
                addToFavorites(programId, program.getLanguageId());
                break;
            }
            case R.id.ml_delete_from_favorites: {
                removeFromFavorites(programId);
                break;
            }
            case R.id.ml_delete: {
                ArrayList<String> programIds = new ArrayList<String>();
                programIds.add(programId);
                deleteItems(programIds);
                break;
            }
            case R.id.ml_play: {
                if (program.isDbpProgram()) {
                    if (program.isDbpVideoProgram()) {
                        Intent launchVideoIntent = new Intent(this, DbpVideoDetailActivity.class);
                        launchVideoIntent.putExtra("DbpLanguageId", DbpCommon.getDbpLanguageIdFromProgramId(programId));
                        launchVideoIntent.putExtra("DbpVersionId", DbpCommon.getDbpVersionIdFromProgramId(programId));
                        launchVideoIntent.putExtra("GrnLanguageId", program.getLanguageId());
                        startActivity(launchVideoIntent);
                    } else {
                        Intent launchBibleViewerIntent = new Intent(this, DbpViewerActivity.class);
                        launchBibleViewerIntent.putExtra("DbpLanguageId", DbpCommon.getDbpLanguageIdFromProgramId(programId));
                        launchBibleViewerIntent.putExtra("DbpVersionId", DbpCommon.getDbpVersionIdFromProgramId(programId));
                        launchBibleViewerIntent.putExtra("DbpIsDrama", DbpCommon.getDbpIsDramaFromProgramId(programId));
                        launchBibleViewerIntent.putExtra("GrnLanguageId", program.getLanguageId());
                        startActivity(launchBibleViewerIntent);
                    }
                    this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else if (program.isDblProgram()) {
                    Intent launchBibleViewerIntent = new Intent(this, DbpViewerActivity.class);
                    launchBibleViewerIntent.putExtra("DblBibleId", DblCommon.getDblBibleIdFromProgramId(programId));
                    launchBibleViewerIntent.putExtra("GrnLanguageId", program.getLanguageId());
                    startActivity(launchBibleViewerIntent);
                    this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else if (program.isGrnProgram() && !program.isGrnVideoProgram()) {
                    ProgramCommon.playProgram(this, program);

                    // This assumes the options menu already exists, since findItem is called on it
                    // without a null check.
                    updateLanguagePinMenuItem(getOptionsMenu().findItem(R.id.ml_sort_language_pinned_group));
                }
                break;
            }
            // When a later selection arrives with no menu info, onContextItemSelected falls back
            // to the program saved here, so this must be stored before that choice is handled.
            case R.id.separator_share_options: {
                // Keep the program for the share option picked next.
                mContextMenuProgram = program;
                break;
            }
            case R.id.ml_share_3gp: {
                // The returned task is kept so onPause can detach it and cancel it if it is still
                // running. The same applies to the other tasks stored in fields below.
                mDownload3gpFileTask = ProgramCommon.shareProgramAs3gpFile(this,
                        program.getProgramId(),
                        program.getProgramName(this),
                        program.getLanguageName());
                break;
            }
            case R.id.ml_download: {
                // The id is kept in mProgramIdToDownload as well as being passed to the
                // confirmation step.
                mProgramIdToDownload = program.getProgramId();
                askAndThenDownloadProgram(mProgramIdToDownload);
                break;
            }
            // The raw numeric id shares this branch with ml_share_link_copy. Both are hidden in
            // onCreateContextMenu.
            case R.id.ml_share_link_copy:
            case 2131361859: {
                ProgramCommon.shareProgramAsCopyLink(this, program, null /* destContainer */);
                break;
            }
            // JF programs go through an MCL fetch task before sharing. All other programs share a
            // link directly.
            case R.id.ml_share_link:
            case 2131361860: {
                if (program.isJfProgram()) {
                    ArrayList<ProgramDataType> selectedPrograms = new ArrayList<ProgramDataType>();
                    selectedPrograms.add(program);
                    mFetchMclsAndShareProgramsTask = ProgramCommon.fetchMclsAndSharePrograms(this, selectedPrograms);
                } else {
                    ProgramCommon.shareProgramAsLink(this, program, null /* destContainer */);
                }
                break;
            }
            case R.id.ml_share_files_as_one: {
                mCombineTracksTask = ProgramCommon.shareProgramTracksAsOneFile(this,
                        program.getProgramId(),
                        program.getProgramName(this),
                        program.getLanguageName(),
                        program.getCategoryPictureName(),
                        program.getProgramPictureName());
                break;
            }
            case R.id.ml_share_files_as_zip: {
                mCompressProgramsTask = ProgramCommon.shareProgramAsZipFile(this,
                        program.getProgramId(),
                        program.getProgramName(this),
                        program.getLanguageName());
                break;
            }
            case R.id.ml_share_files: {
                ProgramCommon.shareProgramAsFiles(this,
                        program.getProgramId(),
                        program.getProgramName(this),
                        program.getLanguageName());
                break;
            }
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        onCreateOptionsMenuHelper(menu, R.menu.my_library_options_menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sortLanguagePinnedGroup = menu.findItem(R.id.ml_sort_language_pinned_group);
        if (sortLanguagePinnedGroup != null) {
            updateLanguagePinMenuItem(sortLanguagePinnedGroup);
        }

        ArrayList<String> recentLanguages = UserPreferencesV2.getInstance().getRecentLanguages();

        ArrayList<String> recentPrograms = UserPreferencesV2.getInstance().getRecentProgramIds();

        // Filter out JF video programs
        ArrayList<String> grnPrograms = new ArrayList<String>();
        for (String programId : recentPrograms) {
            if (JFVideoDetailActivity.isJfVideoProgramId(programId)) continue;

            grnPrograms.add(programId);
        }

        // Show the menu items only once all names are cached; otherwise fetch them first.
        if (!StringCache.areLanguageNamesCached(recentLanguages)) {
            fetchLanguageNamesInBackground(recentLanguages);
        } else if (!StringCache.areProgramWithLanguageNamesCached(grnPrograms)) {
            fetchProgramWithLanguageNameInBackground(grnPrograms);
        } else {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);

                showOptionMenuItem(menuItem);

                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu == null) continue;

                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem itemMenuItem = subMenu.getItem(j);

                    showOptionMenuItem(itemMenuItem);
                }
            }
        }

        // The group navigation list is set only when neither the selected category mode nor the
        // selected language mode is active.
        if (!mSelectedCategoryMode && !mSelectedLanguageMode) {
            // ensure that the navigation list shows the current mGroupMode
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            // The navigation list position is taken from mGroupMode.ordinal(), so the order of
            // ListGroupMode constants must match the order of the navigation list entries.
            getSupportActionBar().setSelectedNavigationItem(mGroupMode.ordinal());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Warms the language name cache, then invalidates the options menu so onPrepareOptionsMenu can
     * move to the next stage.
     */
    private void fetchLanguageNamesInBackground(final ArrayList<String> languageIds) {
        Log.d(LOG_TAG, "fetchLanguageNamesInBackground: START");

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Name lookups run at background priority so the UI thread is not slowed. Results
                // are only cached, and the return values are discarded.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                for (String languageId : languageIds) {
                    StringCache.getLanguageName(MyLibraryActivity.this, languageId);
                }

                // Checked again on the UI thread below, because the activity may finish between
                // posting and running.
                if (isFinishing()) return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;

                        Log.d(LOG_TAG, "fetchLanguageNamesInBackground: END");

                        supportInvalidateOptionsMenu();
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Warms the program-with-language name cache for non-JF-video ids, then invalidates the
     * options menu so onPrepareOptionsMenu can show the items.
     */
    private void fetchProgramWithLanguageNameInBackground(final ArrayList<String> programIds) {
        Log.d(LOG_TAG, "fetchProgramWithLanguageNameInBackground: START");

        Thread thread = new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                for (String programId : programIds) {
                    if (!JFVideoDetailActivity.isJfVideoProgramId(programId)) {
                        String programName = StringCache.getProgramWithLanguageName(MyLibraryActivity.this, programId);
                        // A missing name is logged and the loop goes on with the remaining ids.
                        if (programName == null) {
                            Log.e(LOG_TAG, "fetchProgramWithLanguageNameInBackground: Could not find name for programId=" + programId);
                        }
                    }
                }

                if (isFinishing()) return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;

                        Log.d(LOG_TAG, "fetchProgramWithLanguageNameInBackground: END");

                        supportInvalidateOptionsMenu();
                    }
                });
            }
        };

        thread.start();
    }

}
