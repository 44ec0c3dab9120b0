package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.LocalizationUtils;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;

/**
 * Implements OnQueryTextListener so that the SearchView placed in the options menu drives searches
 * directly; the activity's own layout is inflated into the body frame supplied by the base class
 * rather than set as the content view.
 */
public class SearchActivity extends ActivityBase implements SearchView.OnQueryTextListener {

    private final static String LOG_TAG = SearchActivity.class.getSimpleName();
    /**
     * Header marks a section title row, which the adapter draws with its own layout and disables;
     * the other values only tag which section a result row was produced by.
     */
    private enum SearchResultType {
        Header, Categories, Programs, Bibles, Scripts, Tracks, Locations, Languages
    }

    /**
     * Search text handed in through the launching intent's "SearchText" extra. It is applied once,
     * by whichever of onCreateOptionsMenu or onResume first finds the SearchView, and is then set
     * to null.
     */
    private String                  mInitialSearchText;
    private ListView                mListView;
    private TextView                mEmptyListTextView;
    private ProgressBar             mIndeterminateProgressBar;
    /**
     * The task currently producing results, or null when none is running; onQueryTextChange
     * cancels it before starting a new one, onPause cancels it, and its own onPostExecute clears
     * it.
     */
    private SearchTask              mSearchTask;
    /**
     * Highlight colour as a hex RGB string without alpha, passed to the highlighting helper for
     * every result row; being static, it is shared across instances and rewritten by each
     * onCreate.
     */
    private static String           mTextHighlightColor; 

    private SearchView              mSearchView;
    /**
     * Collapse state to re-apply to the SearchView after a restore, a pause or the nav drawer
     * opening.
     */
    private boolean                 mSearchViewIsIconified = false;
    /**
     * True only while onCreateOptionsMenu is setting up the SearchView; onQueryTextChange uses it
     * to skip the re-search that setQuery triggers when results are already on screen, and the
     * focus listener uses it to ignore focus changes made during setup.
     */
    private boolean                 mInOnCreateOptionsMenu;
    private boolean                 mIsRunning;
    /**
     * Whether the query field held focus, and so had the keyboard up, at the last user-driven
     * focus change; it starts true so a fresh screen opens with the keyboard requested.
     */
    private boolean                 mSearchViewIsShowingKeyboard = true;
    /**
     * Query text to put back into the SearchView when it is set up again; kept non-null, empty by
     * default.
     */
    private String                  mSearchViewTextToReinstate = "";

    /*--------------------------------------------------------------------------------------------------------------
    | Standard activity callbacks
    \-------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        FrameLayout flBody = findViewById(R.id.flActivityBody);
        // The search layout is inflated into the base class's body frame, so the list, empty-state
        // text and progress bar looked up below only exist after this call.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_search, flBody);

        mListView = findViewById(R.id.lvList);
        // The empty-state text is reused for the loading message, the nothing-to-search message
        // and the no-results message.
        mEmptyListTextView = findViewById(android.R.id.empty);
        mIndeterminateProgressBar = findViewById(R.id.progressBarIndeterminate);

        // Android colours are packed ARGB ints, so the mask drops the alpha byte; for example
        // 0xFFFF8800 becomes 0xFF8800 and the string "ff8800". toHexString does not pad, so a
        // colour such as 0xFF0000FF yields "ff" rather than "0000ff".
        mTextHighlightColor = Integer.toHexString(ContextCompat.getColor(this, R.color.search_string_highlight) & 0x00ffffff);

        mInitialSearchText = getIntent().getStringExtra("SearchText");
        // The initial search text is only applied once
        getIntent().removeExtra("SearchText");
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        // A missing key gives "" so the reinstate text stays non-null. The search for the restored
        // text starts right away, before the menu and SearchView exist, because onQueryTextChange
        // only needs the list and empty-state views found in onCreate.
        mSearchViewTextToReinstate = (savedInstanceState.getString("searchViewQuery") != null ?
                savedInstanceState.getString("searchViewQuery") : "");
        onQueryTextChange(mSearchViewTextToReinstate);

        // The defaults cover state saved before the SearchView existed, since onSaveInstanceState
        // writes none of these keys then: the view comes back collapsed with the keyboard
        // requested.
        mSearchViewIsIconified = savedInstanceState.getBoolean("searchViewIsIconified", true);
        mSearchViewIsShowingKeyboard = savedInstanceState.getBoolean("searchViewIsShowingKeyboard", true);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Log.d(LOG_TAG, "onSaveInstanceState");

        super.onSaveInstanceState(bundle);

        // Nothing is written while the menu has not yet created the SearchView, which leaves
        // onRestoreInstanceState to fall back on its defaults.
        if (mSearchView != null) {
            // The live query and collapse state are copied into the fields as well as the bundle,
            // so the same values are also reused if the menu is rebuilt without a restore.
            mSearchViewTextToReinstate = getSearchQueryText();
            mSearchViewIsIconified = mSearchView.isIconified();
            Log.d(LOG_TAG, "mSearchViewIsShowingKeyboard=" + mSearchViewIsShowingKeyboard);

            bundle.putString("searchViewQuery", mSearchViewTextToReinstate);
            bundle.putBoolean("searchViewIsIconified", mSearchViewIsIconified);
            bundle.putBoolean("searchViewIsShowingKeyboard", mSearchViewIsShowingKeyboard);
        }
    }

    @Override
    protected void onNavDrawerOpened() {
        Log.d(LOG_TAG, "onNavDrawerOpened");

        super.onNavDrawerOpened();

        // The query and collapse state are remembered before setQuery("") and setIconified(true)
        // overwrite them, so the next menu setup can put them back; because the listener is still
        // attached, clearing the query also runs an empty search, which leaves the list empty.
        if (mSearchView != null) {
            mSearchViewTextToReinstate = getSearchQueryText();
            mSearchViewIsIconified = mSearchView.isIconified();
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
        }
    }

    /*--------------------------------------------------------------------------------------------------------------
    | Options menu callbacks
    \-------------------------------------------------------------------------------------------------------------*/

    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(LOG_TAG, "onCreateOptionsMenu START");

        super.onCreateOptionsMenu(menu);
        // The base helper inflates the search menu resource into the menu; the SearchView is read
        // from that item's action view, so this must come first.
        super.onCreateOptionsMenuHelper(menu, R.menu.search_options_menu);

        // Get the SearchView and listen for query changes
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.action_search_hint));

        // The two flags stop the keyboard from switching to a full-screen extract editor, for
        // example in landscape, so the results list stays visible while typing.
        mSearchView.setImeOptions(mSearchView.getImeOptions()
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        // Track whether the keyboard is showing, ignoring focus changes made while building the menu
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes made while paused or while the menu is being built are not the
                // user's doing, so they are not allowed to overwrite the remembered keyboard
                // state.
                if (!mIsRunning || mInOnCreateOptionsMenu) return;

                mSearchViewIsShowingKeyboard = hasFocus;
                Log.d(LOG_TAG, "OnFocusChangeListener: hasFocus=" + hasFocus);
            }
        });

        // From here until it is reset below, setQuery and setIconified calls count as setup: the
        // focus listener ignores them and onQueryTextChange re-searches only if no results adapter
        // is set yet.
        mInOnCreateOptionsMenu = true;

        // Collapse state and focus are only re-applied here while the activity is running;
        // otherwise the runnable posted by onResume applies them.
        if (mIsRunning) {
            mSearchView.setIconified(mSearchViewIsIconified);
        }

        // The intent's text is copied into the reinstate text so the setQuery below shows it, and
        // it is searched directly; nulling it keeps onResume from applying it a second time.
        if (mInitialSearchText != null) {
            mSearchViewTextToReinstate = mInitialSearchText;
            onQueryTextChange(mInitialSearchText);
            mInitialSearchText = null;
        }

        Log.d(LOG_TAG, "onCreateOptionsMenu: mIsRunning=" + mIsRunning + ", mSearchViewIsShowingKeyboard=" + mSearchViewIsShowingKeyboard);
        // Focus is requested or cleared to match the remembered keyboard state, which is what
        // makes the keyboard reappear or stay hidden after a rebuild.
        if (mIsRunning) {
            if (mSearchViewIsShowingKeyboard) {
                mSearchView.requestFocus();
            }
            else {
                mSearchView.clearFocus();
            }
        }

        // Putting the remembered text back fires the change callback; since mInOnCreateOptionsMenu
        // is still true, onQueryTextChange starts a search only when the list has no adapter, for
        // example when the restored search is still running and has cleared it.
        mSearchView.setQuery(mSearchViewTextToReinstate, false);

        // Reset after setQuery so that later text changes, all made by the user, always trigger a
        // new search.
        mInOnCreateOptionsMenu = false;

        // Initialize the search view formatting
        SearchView.SearchAutoComplete searchAutoComplete = mSearchView.findViewById(R.id.search_src_text);
        if (searchAutoComplete != null) {
            searchAutoComplete.setTextColor(ContextCompat.getColor(this, R.color.SearchView_TextColor));
            searchAutoComplete.setHintTextColor(ContextCompat.getColor(this, R.color.SearchView_HintTextColor));
            searchAutoComplete.setBackgroundColor(ContextCompat.getColor(this, R.color.SearchView_BackgroundColor));
        }

        // If nav drawer is open, keep the focus off the search view
        if (isNavDrawerOpen()) {
            mSearchView.clearFocus();
        }

        Log.d(LOG_TAG, "onCreateOptionsMenu END");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true so the menu is displayed; all item handling stays in the base class.
        Log.d(LOG_TAG, "onPrepareOptionsMenu: START");
        super.onPrepareOptionsMenu(menu);
        Log.d(LOG_TAG, "onPrepareOptionsMenu: END");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        // Every item, including the search item, is handled by the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        // Cleared before clearFocus runs below, so the focus loss caused by pausing is not stored
        // as the user hiding the keyboard.
        mIsRunning = false;

        super.onPause();

        if (mSearchView != null) {
            // Detaching the listener keeps text changes made while paused from starting searches;
            // onResume attaches it again.
            mSearchView.setOnQueryTextListener(null);
            mSearchView.clearFocus();
        }

        // Cancel any executing tasks
        if (mSearchTask != null) {
            // cancel(true) sets the flag that the section searches poll between rows; a cancelled
            // AsyncTask does not run onPostExecute, so its results never reach the list.
            if (mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
                mSearchTask.cancel(true);
            }
            mSearchTask = null;
        }
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        mIsRunning = true;

        super.onResume();

        if (mSearchView != null) {
            // Same one-time use of the intent's text as in onCreateOptionsMenu, for when the
            // SearchView already exists at resume; onQueryTextChange is called directly, so it
            // does not depend on the listener being attached yet.
            if (mInitialSearchText != null) {
                mSearchViewTextToReinstate = mInitialSearchText;
                onQueryTextChange(mInitialSearchText);
                mInitialSearchText = null;
            }
            mSearchView.setOnQueryTextListener(this);

            if (mSearchView != null) {
                // Posting defers the collapse and focus changes until the current resume work on
                // the UI thread has finished.
                mSearchView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Copied first because setIconified can move focus, and with mIsRunning
                        // already true the focus listener would overwrite the field before it is
                        // read.
                        boolean showingKeyboard_copy = mSearchViewIsShowingKeyboard;

                        mSearchView.setIconified(mSearchViewIsIconified);

                        // Focus is only adjusted when the view is expanded; a collapsed SearchView
                        // keeps no keyboard.
                        if (!mSearchViewIsIconified) {
                            if (showingKeyboard_copy) {
                                Log.d(LOG_TAG, "searchView.requestFocus");
                                mSearchView.requestFocus();
                            } else {
                                Log.d(LOG_TAG, "searchView.ClearFocus");
                                mSearchView.clearFocus();
                            }
                        }
                    }
                });
            }
        }
    }

    /*--------------------------------------------------------------------------------------------------------------
    | Implement SearchView.OnQueryTextListener
    \-------------------------------------------------------------------------------------------------------------*/

    @Override
    public boolean onQueryTextChange(String searchText) {
        // A search is started unless the menu is being set up and a results adapter is already
        // present. For example, after rotation the restored search may already have finished, so
        // the setQuery in onCreateOptionsMenu leaves its results alone; if it is still running the
        // adapter is null and a new search replaces it.
        if (!mInOnCreateOptionsMenu || mListView.getAdapter() == null) {
            if (mSearchTask != null) {
                mSearchTask.cancel(true);
                mSearchTask = null;
                Log.d(LOG_TAG, "Cancel running SearchTask");
            }

            // The list is emptied and the loading message and spinner are shown until
            // onPostExecute replaces them.
            mListView.setAdapter(null);
            mEmptyListTextView.setText(R.string.search_status_loading_text);
            mEmptyListTextView.setVisibility(View.VISIBLE);
            mIndeterminateProgressBar.setVisibility(View.VISIBLE);

            mSearchTask = new SearchTask();
            // trimLeft removes leading whitespace only, so trailing spaces remain part of the
            // regex and LIKE text; a query made only of spaces becomes empty and ends with the
            // nothing-to-search message.
            mSearchTask.executeConcurrently(Utility.trimLeft(searchText));
        }
        // Returning false leaves the SearchView's own default handling of text changes in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mSearchView != null) {
            // Submitting only hides the keyboard, since results already follow the text as it is
            // typed; returning true tells the SearchView the submit was handled, so it takes no
            // default action.
            mSearchView.clearFocus();
        }

        return true;
    }

    /*--------------------------------------------------------------------------------------------------------------
    | Private methods
    \-------------------------------------------------------------------------------------------------------------*/

    private String getSearchQueryText() {
        // Returns "" instead of null when there is no SearchView or query, so callers can call
        // trim and length without checks.
        if (mSearchView != null && mSearchView.getQuery() != null) {
            return mSearchView.getQuery().toString();
        }
        else {
            return "";
        }
    }

    /**
     * Runs on the SearchTask's background thread and returns every section's hits in one list. An
     * empty text returns an empty list without touching the database; otherwise each section
     * search returns its rows already sorted by title and headed by its section header, or an
     * empty list when it found nothing.
     */
    private ArrayList<SearchResult> searchForText(final SearchTask task, String searchText) {
        Log.d(LOG_TAG, "searchForText: START");

        ArrayList<SearchResult> searchResults = new ArrayList<>();

        if (searchText.length() > 0) {
            // ---------------------------------------------------------------------------------------
            // Get the list of programs to search
            // ---------------------------------------------------------------------------------------
            ArrayList<String> programsToSearch = getProgramsToSearch(task);

            // ---------------------------------------------------------------------------------------
            // Load list of programs
            // ---------------------------------------------------------------------------------------
            Log.d(LOG_TAG, "loadFromDatabase: START");
            
            // The updater passes task cancellation through so loading stops early; its long
            // progress overloads forward to the int overloads, which are empty, so no progress is
            // displayed.
            ArrayList<ProgramDataType> programs = ProgramDataType.loadFromDatabase(this, new ProgressUpdater() {
                @Override
                public boolean isCancelled() {
                    return searchTaskIsCancelled(task);
                }

                @Override
                public void setProgressCurr(long i) {
                    setProgressMax((int)i);
                }

                @Override
                public void setProgressMax(long i) {
                    setProgressMax((int)i);
                }

                @Override
                public void setProgressCurr(int i) {}

                @Override
                public void setProgressMax(int i) {}
            }, programsToSearch);

            Log.d(LOG_TAG, "loadFromDatabase: END. numPrograms=" + programs.size());
            
            // The order of these calls fixes the order of the sections on screen.
            searchResults.addAll(searchLocationsForText(task, searchText));
            searchResults.addAll(searchLanguagesForText(task, searchText));
            searchResults.addAll(searchCategoriesForText(task, searchText));
            searchResults.addAll(searchProgramsForText(task, programs, programsToSearch, searchText));
            searchResults.addAll(searchBiblesForText(task, searchText));
            searchResults.addAll(searchTracksForText(task, programs, programsToSearch, searchText));
            searchResults.addAll(searchTrackScriptsForText(task, programs, programsToSearch, searchText));
        }

        Log.d(LOG_TAG, "searchForText: END");

        return searchResults;
    }

    /**
     * Builds the program query by textual substitution: the pinned language ids, widened with
     * their ancestors by MyLibraryActivity's helper, go into the inner LanguagesPrograms query,
     * which is then spliced into the outer IN clause. Ids come back ordered by program id; if the
     * task is cancelled partway, the ids read so far are returned.
     */
    private ArrayList<String> getProgramsToSearch(final SearchTask task) {
        Log.d(LOG_TAG, "getProgramsToSearch: START");

        ArrayList<String> programsToSearch = new ArrayList<>();

        String pinnedLanguageIdString = UserPreferencesV2.getInstance().getPinnedLanguagesAsString();
        pinnedLanguageIdString = MyLibraryActivity.getLanguageStringIncludingAncestors(pinnedLanguageIdString);

        String selectProgramSQL =
                "SELECT P.grn_program_id FROM Programs P" +
                " WHERE P.grn_program_id IN (*PROGRAM_TEST*)" +
                " ORDER BY 1;";

        String searchProgramIdTest =
                "SELECT DISTINCT LP.program_id     " +
                "FROM LanguagesPrograms AS LP " +
                "WHERE LP.language_id IN (*LANGUAGEIDS*) AND LP.isPrimary IN (*PRIMARY*)";

        // Both isPrimary values are accepted, so primary and non-primary links to a pinned
        // language both count.
        String primary = "0,1";     // All primary and non-primary programs

        searchProgramIdTest = searchProgramIdTest.replace("*LANGUAGEIDS*", pinnedLanguageIdString);
        searchProgramIdTest = searchProgramIdTest.replace("*PRIMARY*", primary);

        // After the three replacements the query reads: SELECT P.grn_program_id FROM Programs P
        // WHERE P.grn_program_id IN (SELECT DISTINCT LP.program_id FROM LanguagesPrograms AS LP
        // WHERE LP.language_id IN (<ids>) AND LP.isPrimary IN (0,1)) ORDER BY 1;
        selectProgramSQL = selectProgramSQL.replace("*PROGRAM_TEST*", searchProgramIdTest);
        
        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        // The helper's lock is held for the whole query and cursor walk, and the cursor and
        // database are closed on both the normal and the cancelled exit.
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor programCursor = db.rawQuery(selectProgramSQL, null);

            if (programCursor.moveToFirst()) {
                do {
                    if (searchTaskIsCancelled(task)) {
                        programCursor.close();
                        db.close();
                        return programsToSearch;
                    }

                    programsToSearch.add(programCursor.getString(0));
                } while (programCursor.moveToNext());
            }
            programCursor.close();
            db.close();
        }

        Log.d(LOG_TAG, "getProgramsToSearch: END. NumPrograms=" + programsToSearch.size());

        return programsToSearch;
    }

    private SearchResult getSectionHeader(String headerText) {
        // Header rows carry only a title and no intent; the adapter disables them, so a tap on one
        // never reaches the launch code.
        SearchResult searchResult = new SearchResult(SearchResultType.Header);
        searchResult.setTitle(headerText);

        return searchResult;
    }

    /**
     * The single cancellation check used by every section search and progress updater; it logs
     * each time it reports that work should stop.
     */
    private boolean searchTaskIsCancelled(SearchTask task) {
        boolean taskIsNullOrCanceled = (task == null) | task.isCancelled();

        if (taskIsNullOrCanceled) {
            Log.d(LOG_TAG, "Aborting action in SearchTask");
        }

        return taskIsNullOrCanceled;
    }

    /**
     * Searches the Bible versions in the pinned languages from two sources, DBP versions and DBL
     * bibles, matching the query against the displayed version name; hits open either the video
     * detail screen or the viewer.
     */
    private ArrayList<SearchResult> searchBiblesForText(SearchTask task, String searchText) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();

        if (searchTaskIsCancelled(task)) return searchResults;

        UserPreferencesV2.getInstance().getShowTextOnlyContent();

        // Normalize the search text
        Pattern pattern;
        try {
            // The query is upper-cased and prefixed with a word-boundary, and is compiled as a
            // regex as it stands. For example "gen" matches "GENESIS" and "BOOK OF GENESIS" but
            // not "REGENERATION"; text that is not a valid regex, such as "(", makes this section
            // return no results.
            pattern = Pattern.compile("\\b" + searchText.toUpperCase(Locale.getDefault()));
        }
        catch (PatternSyntaxException ex) {
            Log.e(LOG_TAG, "searchCategoriesForText: threw exception: " + ex.getMessage());
            return searchResults;
        }

        // Admits versions with audio or text; the loop below narrows this to versions with audio
        // or video.
        String selectSQL =
                "SELECT V.version_name, V.dbp_language_id, V.version_id, IFNULL(V.is_drama,0), " +
                "V.drama_and_nondrama, V.has_audio, IFNULL(V.has_video,0), L.default_language_name, L.grn_language_id " +
                " FROM DbpVersions V " +
                " INNER JOIN DbpLanguages  DL ON DL.dbp_language_id=V.dbp_language_id " +
                " INNER JOIN Languages L ON L.grn_language_id=DL.grn_language_id " +
                " WHERE DL.grn_language_id IN (*LANGUAGEIDS*)" +
                " AND (V.has_audio<>0 OR V.has_text<>0) ;";

        String selectBibleSQL =
                "SELECT B.name, B.has_audio, B.dbl_id, L.default_language_name, L.grn_language_id " +
                " FROM DblBibles B " +
                " INNER JOIN Languages L ON L.grn_language_id=B.grn_language_id " +
                " WHERE B.grn_language_id IN (*LANGUAGEIDS*) ;";

        String pinnedLanguages = UserPreferencesV2.getInstance().getPinnedLanguagesAsString();
        pinnedLanguages = MyLibraryActivity.getLanguageStringIncludingAncestors(pinnedLanguages);

        // Both queries get the same language id list, pinned languages plus their ancestors.
        selectSQL      = selectSQL.replace("*LANGUAGEIDS*", pinnedLanguages);
        selectBibleSQL = selectBibleSQL.replace("*LANGUAGEIDS*", pinnedLanguages);

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // DBP versions
            Cursor cursor = db.rawQuery(selectSQL, null);
            if (cursor.moveToFirst()) {
                do {
                    if (searchTaskIsCancelled(task)) {
                        cursor.close();
                        db.close();
                        return searchResults;
                    }

                    // Column indexes follow the SELECT order: 5 is has_audio and 6 is has_video
                    // with nulls read as 0.
                    boolean hasAudio = (cursor.getInt(5) != 0);
                    boolean hasVideo = (cursor.getInt(6) != 0);

                    if (hasVideo || hasAudio) {
                        String name = cursor.getString(0);
                        String dbpVersionId = cursor.getString(2);
                        boolean isDrama = (cursor.getInt(3) != 0);
                        boolean hasDrama = (cursor.getInt(4) != 0);
                        String languageName = cursor.getString(7);
                        String grnLanguageId = cursor.getString(8);

                        // Strip off the language id prefix
                        String versionId = dbpVersionId.substring(3);
                        // For example an id "ABCXYZ1" gives language id "ABC" and version id
                        // "XYZ1"; the id must have at least three characters for these substrings.
                        String languageId = dbpVersionId.substring(0, 3);

                        name = DbpCommon.formatVersionName(this, name, isDrama, hasDrama, hasVideo);

                        // Ensure the version id prefix is at the beginning
                        if (!name.startsWith(versionId + " ")) {
                            name = versionId + " " + name;
                        }

                        boolean mustShowResult = false;
                        if (pattern.matcher(name.toUpperCase(Locale.getDefault())).find()) {
                            mustShowResult = true;
                        }

                        if (mustShowResult) {
                            // Only the version name is highlighted and the " - language" suffix
                            // stays plain; the plain title used for sorting includes the suffix.
                            String languageSuffix = " - " + LocalizationUtils.getLocalizedNameForLanguageUsingCache(this, languageName, grnLanguageId);

                            SearchResult searchResult = new SearchResult(SearchResultType.Bibles);
                            searchResult.setTitle(name + languageSuffix);
                            Spanned boldedText = Utility.getStyledTextForFilterOccurrences(name, searchText, mTextHighlightColor);
                            searchResult.setTitleSpanned((Spanned) TextUtils.concat(boldedText, languageSuffix));
                            // Versions with video open the video detail screen; the rest open the
                            // viewer, which also receives the drama flag.
                            if (hasVideo) {
                                Intent intent = new Intent(this, DbpVideoDetailActivity.class);
                                intent.putExtra("DbpLanguageId", languageId);
                                intent.putExtra("DbpVersionId", versionId);
                                intent.putExtra("GrnLanguageId", grnLanguageId);
                                searchResult.setIntentToLaunch(intent);
                            } else {
                                Intent intent = new Intent(this, DbpViewerActivity.class);
                                intent.putExtra("DbpLanguageId", languageId);
                                intent.putExtra("DbpVersionId", versionId);
                                intent.putExtra("DbpIsDrama", isDrama);
                                intent.putExtra("GrnLanguageId", grnLanguageId);
                                searchResult.setIntentToLaunch(intent);
                            }
                            searchResults.add(searchResult);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // DBL bibles
            cursor = db.rawQuery(selectBibleSQL, null);
            if (cursor.moveToFirst()) {
                do {
                    if (searchTaskIsCancelled(task)) {
                        cursor.close();
                        db.close();
                        return searchResults;
                    }

                    // DBL bibles appear only when they have audio.
                    boolean hasAudio = (cursor.getInt(1) != 0);

                    if (hasAudio) {
                        String name = cursor.getString(0);

                        boolean mustShowResult = false;

                        if (pattern.matcher(name.toUpperCase(Locale.getDefault())).find()) {
                            mustShowResult = true;
                        }

                        if (mustShowResult) {
                            String languageName = cursor.getString(3);
                            String grnLanguageId = cursor.getString(4);

                            String languageSuffix = " - " + LocalizationUtils.getLocalizedNameForLanguageUsingCache(this, languageName, grnLanguageId);

                            SearchResult searchResult = new SearchResult(SearchResultType.Bibles);
                            searchResult.setTitle(name + languageSuffix);
                            CharSequence boldedText = Utility.getStyledTextForFilterOccurrences(name, searchText, mTextHighlightColor);
                            searchResult.setTitleSpanned((Spanned) TextUtils.concat(boldedText, languageSuffix));

                            // DBL hits open the same viewer as DBP versions but are identified by
                            // their DblBibleId instead of DBP language and version ids.
                            Intent intent = new Intent(SearchActivity.this, DbpViewerActivity.class);
                            String dblBibleId = cursor.getString(2);

                            intent.putExtra("DblBibleId", dblBibleId);
                            intent.putExtra("GrnLanguageId", grnLanguageId);

                            searchResult.setIntentToLaunch(intent);

                            searchResults.add(searchResult);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }

        Log.d(LOG_TAG, "Num bibles found = " + searchResults.size());

        // Sorting happens before the header is inserted at index 0, and the header is added only
        // when there are hits, so an empty section leaves no trace in the list.
        Collections.sort(searchResults, new SearchResultTitleComparator());
        if (searchResults.size() > 0) {
            searchResults.add(0, getSectionHeader(getString(R.string.header_bibles)));
        }

        return searchResults;
    }

    /**
     * Finds the program categories available in the pinned languages and matches the query against
     * each category's name and description; a hit opens MyLibraryActivity filtered to that
     * category.
     */
    private ArrayList<SearchResult> searchCategoriesForText(final SearchTask task, String searchText) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();

        if (searchTaskIsCancelled(task)) return searchResults;

        // Normalize the search text
        Pattern pattern;
        try {
            pattern = Pattern.compile("\\b" + searchText.toUpperCase(Locale.getDefault()));
        }
        catch (PatternSyntaxException ex) {
            Log.e(LOG_TAG, "searchCategoriesForText: threw exception: " + ex.getMessage());
            return searchResults;
        }

        // The SQL is built as follows:
        // 1. Select the Grn program types
        // 2. Select the DBP program types
        // 3. Select the DBL program types
        // 4. Select the JF program types
        // In each case, pick only those program types pertaining to the selected languages.

        String selectSQL =
                "SELECT PT.program_type_id, 'not used' AS description, PT.org_id " +
                "FROM ProgramType PT " +
                "WHERE PT.program_type_id IN " +
                "(SELECT DISTINCT P.grn_program_type_id " +
                "FROM Programs          P " +
                " WHERE P.grn_program_id IN " +
                "(SELECT DISTINCT LP.program_id         " +
                "FROM LanguagesPrograms LP " +
                "WHERE LP.language_id   IN (*LANGUAGEIDS*) " +
                " AND LP.isPrimary IN (*PRIMARY*))) AND PT.org_id=0 " +
                "UNION " +
                "SELECT PT.program_type_id, 'not used' AS description, PT.org_id " +
                "FROM ProgramType PT " +
                "WHERE PT.program_type_id IN " +
                "(SELECT V.dbp_program_type_id  " +
                "FROM DbpVersions V " +
                " INNER JOIN DbpLanguages  L ON L.dbp_language_id=V.dbp_language_id " +
                " WHERE L.grn_language_id IN (*LANGUAGEIDS*) " +
                " AND (V.has_audio<>0 OR V.has_text<>0) ) AND PT.org_id=31 " +
                "UNION " +
                "SELECT PT.program_type_id, 'not used' AS description, PT.org_id " +
                "FROM ProgramType PT " +
                "WHERE PT.program_type_id IN " +
                "(SELECT B.program_type_id  " +
                "FROM DblBibles B " +
                " WHERE B.grn_language_id IN (*LANGUAGEIDS*)) AND PT.org_id=31 " +
                "UNION " +
                "SELECT PT.program_type_id, 'not used' AS description, PT.org_id " +
                "FROM ProgramType PT " +
                "WHERE PT.program_type_id IN " +
                "(SELECT PT.program_type_id " +
                "FROM ProgramType PT " +
                " INNER JOIN JfMediaComponentsLanguages JMCL ON PT.collection_id=JMCL.jf_media_component_id " +
                " INNER JOIN JfLanguages  L ON L.jf_language_id=JMCL.jf_language_id " +
                " WHERE PT.org_id=23 AND L.grn_language_id IN (*LANGUAGEIDS*))" +
                "AND PT.org_id=23 ;";

        String pinnedLanguages = UserPreferencesV2.getInstance().getPinnedLanguagesAsString();
        pinnedLanguages = MyLibraryActivity.getLanguageStringIncludingAncestors(pinnedLanguages);

        String primary = "0,1";     // All primary and non-primary programs

        selectSQL = selectSQL.replace("*LANGUAGEIDS*", pinnedLanguages);
        // The same language id list fills every branch, and "0,1" admits both primary and
        // non-primary program links.
        selectSQL = selectSQL.replace("*PRIMARY*", primary);

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectSQL, null);

            if (cursor.moveToFirst()) {
                do {
                    if (searchTaskIsCancelled(task)) {
                        cursor.close();
                        db.close();
                        return searchResults;
                    }

                    int currentProgramTypeId = cursor.getInt(0);
                    int currentOrgId = cursor.getInt(2);
                    // Name and description come from ProgramDataType, keyed by org id and program
                    // type id; a word-start match in either shows the category, with the name as
                    // the title and the description as the second line, both highlighted.
                    String description = ProgramDataType.getDescriptionForProgramType(this, currentOrgId, currentProgramTypeId);
                    String name = ProgramDataType.getNameForProgramType(this, currentOrgId, currentProgramTypeId);

                    boolean mustShowResult = false;
                    if (pattern.matcher(name.toUpperCase(Locale.getDefault())).find()) {
                        mustShowResult = true;
                    } else if (pattern.matcher(description.toUpperCase(Locale.getDefault())).find()) {
                        mustShowResult = true;
                    }

                    if (mustShowResult) {
                        SearchResult searchResult = new SearchResult(SearchResultType.Categories);
                        searchResult.setTitle(name);
                        searchResult.setTitleSpanned(Utility.getStyledTextForFilterOccurrences(name, searchText, mTextHighlightColor));
                        searchResult.setDisplayTextSpanned(Utility.getStyledTextForFilterOccurrences(description, searchText, mTextHighlightColor));


                        Intent intent = new Intent(SearchActivity.this, MyLibraryActivity.class);
                        // The category is identified by one string built from both ids, so
                        // MyLibraryActivity can tell program types of different orgs apart.
                        intent.putExtra("CategoryId", ProgramTypeDataType.makeProgramTypeIdString(currentOrgId, currentProgramTypeId));
                        searchResult.setIntentToLaunch(intent);

                        searchResults.add(searchResult);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }

        Log.d(LOG_TAG, "Num categories found = " + searchResults.size());

        Collections.sort(searchResults, new SearchResultTitleComparator());
        if (searchResults.size() > 0) {
            searchResults.add(0, getSectionHeader(getString(R.string.header_categories)));
        }

        return searchResults;
    }

    /**
     * Matches the query against the language names returned by LanguageSearchCommon and, when
     * developer info is shown, against language ids; hits carry content flags for the row icons
     * and open MyLibraryActivity for that language.
     */
    private ArrayList<SearchResult> searchLanguagesForText(final SearchTask task, String searchText) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();

        if (searchTaskIsCancelled(task)) return searchResults;

        // Normalize the search text
        String standardizedText = Utility.standardizeTextForSearch(searchText);

        Pattern patternFull;
        // Splitting on single spaces gives one pattern per word, so "north sami" yields patterns
        // for "north" and "sami".
        String[] words = standardizedText.split(" ");

        // Check each search word. Require every word in the search text to be found.
        Pattern[] patternPartial = new Pattern[words.length];
        for (int i = 0; i < words.length; i++) {
            try {
                patternPartial[i] = Pattern.compile("\\b" + words[i]);
            } catch (PatternSyntaxException ex) {
                Log.e(LOG_TAG, "searchCategoriesForText: threw exception: " + ex.getMessage());
                return searchResults;
            }
        }
        // Also check for a full expression match.
        try {
            patternFull = Pattern.compile("\\b" + standardizedText);
        }
        catch (PatternSyntaxException ex) {
            Log.e(LOG_TAG, "searchCategoriesForText: threw exception: " + ex.getMessage());
            return searchResults;
        }

        // When developer info is shown, a language whose id starts with the query is shown
        // regardless of its name.
        boolean showDeveloperInfo = UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds();

        ArrayList<LanguageDataType> languages =
                LanguageSearchCommon.getSearchData(this, new ProgressUpdater() {
            @Override
            public boolean isCancelled() {
                return searchTaskIsCancelled(task);
            }

            @Override
            public void setProgressCurr(long i) {
                setProgressMax((int)i);
            }

            @Override
            public void setProgressMax(long i) {
                setProgressMax((int)i);
            }

            @Override
            public void setProgressCurr(int i) {}

            @Override
            public void setProgressMax(int i) {}
        }, LanguageSearchCommon.SavedLanguageScenarioType.AlternatesOn_IndigenousOn, "", true, true);

        // A null list, for example when loading stops on cancellation, yields an empty section.
        if (languages == null) return searchResults;

        for (LanguageDataType currentLanguage : languages) {
            String grnLanguageId = currentLanguage.getLanguageId();
            // Default name with alt-name in tab separated field.
            String languageName  = currentLanguage.getLanguageName();

            boolean mustShowResult = false;

            // Require one of:
            // - The search term to be the first item in the language code list
            // - That the entire search text be found in the language name.
            // - That EVERY word in the search text be found in the language name
            if ((!showDeveloperInfo || !grnLanguageId.startsWith(standardizedText))
                    && !patternFull.matcher(Utility.standardizeTextForSearch(languageName)).find()) {
                // Reached only when neither the id prefix nor the full text matched, so every word
                // must then match at a word start. For example, with a standardized name of "sami
                // north", the query "north sami" fails the full pattern but matches both word
                // patterns and is shown, while "north lapp" fails on "lapp" and is dropped.
                mustShowResult = true;
                for (Pattern wordPattern : patternPartial) {
                    if (!wordPattern.matcher(Utility.standardizeTextForSearch(languageName)).find()) {
                        mustShowResult = false;
                        break;
                    }
                }
            } else {
                // mustShowResult is true in this case
                mustShowResult = true;
            }

            if (mustShowResult) {
                SearchResult searchResult = new SearchResult(SearchResultType.Languages);
                searchResult.setTitle(languageName);
                searchResult.setHasLanguageFlags(true);
                searchResult.setHasGrn(currentLanguage.getHasGrn());
                searchResult.setHasJf(currentLanguage.getHasJf());
                searchResult.setHasDbp(currentLanguage.getHasDbp());
                searchResult.setHasDbl(currentLanguage.getHasDbl());
                searchResult.setHasGrnAudio(currentLanguage.getHasGrnAudio());
                searchResult.setHasGrnVideo(currentLanguage.getHasGrnVideo());
                searchResult.setHasDbpVideo(currentLanguage.getHasDbpVideo());
                
                languageName = currentLanguage.getLanguageName();
                // The name holds the default name and the alternate names separated by a tab: the
                // part before the tab becomes the highlighted title and the part after it the
                // second line. A tab at position 0 is treated as no tab; the plain title keeps the
                // whole string.
                int startParenPos = languageName.indexOf('\t');
                if (startParenPos > 0) {
                    searchResult.setTitleSpanned(Utility.getStyledTextForFilterOccurrences(languageName.substring(0, startParenPos), searchText, mTextHighlightColor));
                    searchResult.setDisplayTextSpanned(Utility.getStyledTextForFilterOccurrences(languageName.substring(startParenPos+1), searchText, mTextHighlightColor));
                }
                else {
                    searchResult.setTitleSpanned(Utility.getStyledTextForFilterOccurrences(languageName, searchText, mTextHighlightColor));
                }

                Intent intent = new Intent(SearchActivity.this, MyLibraryActivity.class);

                // The click handler checks for this extra and records the language as recently
                // used before opening it.
                intent.putExtra("LanguageId", grnLanguageId);

                searchResult.setIntentToLaunch(intent);

                searchResults.add(searchResult);
            }
        }

        Log.d(LOG_TAG, "Num languages found = " + searchResults.size());

        Collections.sort(searchResults, new SearchResultTitleComparator());
        if (searchResults.size() > 0) {
            searchResults.add(0, getSectionHeader(getString(R.string.header_languages)));
        }

        return searchResults;
    }

    /**
     * Matches the query against location names, both the default names and any differing alternate
     * names, and lists each matching location once by its localized name; a hit opens
     * FindLanguageActivity for that location.
     */
    private ArrayList<SearchResult> searchLocationsForText(final SearchTask task, String searchText) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();

        if (searchTaskIsCancelled(task)) return searchResults;

        // Normalize the search text
        Pattern pattern;
        try {
            pattern = Pattern.compile("\\b" + searchText.toUpperCase(Locale.getDefault()));
        }
        catch (PatternSyntaxException ex) {
            Log.e(LOG_TAG, "searchCategoriesForText: threw exception: " + ex.getMessage());
            return searchResults;
        }

        // The second branch returns only alternate names that differ from the default, so one
        // location can still appear in several rows, once per distinct name.
        String selectSQL =
                "SELECT L.grn_location_id, L.default_location_name FROM " +
                "      Location L " +
                "UNION " +
                "SELECT A.grn_location_id, A.location_name FROM " +
                "AlternateLocationName A " +
                "WHERE A.location_name <> (SELECT L.default_location_name FROM Location L WHERE L.grn_location_id=A.grn_location_id) ";

        // Location ids already shown; the first matching row for a location wins and later rows
        // for the same id are skipped.
        HashSet<String> foundLocations = new HashSet<>();

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectSQL, null);

            if (cursor.moveToFirst()) {
                do {
                    if (searchTaskIsCancelled(task)) {
                        cursor.close();
                        db.close();
                        return searchResults;
                    }

                    String grnLocationId = cursor.getString(0);
                    String name = cursor.getString(1);
                    // The localized name is both matched and displayed, and the raw row name is
                    // tried as a fallback, so an alternate-name hit is still shown under the
                    // localized name.
                    String localizedName = LocalizationUtils.getLocalizedNameForLocation(this, name, grnLocationId);

                    boolean mustShowResult = false;

                    if (!foundLocations.contains(grnLocationId)) {
                        if (pattern.matcher(localizedName.toUpperCase(Locale.getDefault())).find()) {
                            mustShowResult = true;
                        }
                        else if (pattern.matcher(name.toUpperCase(Locale.getDefault())).find()) {
                            mustShowResult = true;
                        }
                    }

                    if (mustShowResult) {
                        SearchResult searchResult = new SearchResult(SearchResultType.Locations);
                        searchResult.setTitle(localizedName);
                        searchResult.setTitleSpanned(Utility.getStyledTextForFilterOccurrences(localizedName, searchText, mTextHighlightColor));

                        Intent intent = new Intent(SearchActivity.this, FindLanguageActivity.class);

                        intent.putExtra("LocationId", grnLocationId);

                        searchResult.setIntentToLaunch(intent);

                        searchResults.add(searchResult);
                        foundLocations.add(grnLocationId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }

        Log.d(LOG_TAG, "Num locations found = " + searchResults.size());

        Collections.sort(searchResults, new SearchResultTitleComparator());
        if (searchResults.size() > 0) {
            searchResults.add(0, getSectionHeader(getString(R.string.header_locations)));
        }

        return searchResults;
    }

    /**
     * Matches the query against the names of the loaded programs, or against program ids when
     * developer info is shown; results read "program - language" and open the program's detail
     * screen.
     */
    private ArrayList<SearchResult> searchProgramsForText(final SearchTask task,
                                                          final ArrayList<ProgramDataType> programs,
                                                          final ArrayList<String> programsToSearch,
                                                          String searchText) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();

        if (searchTaskIsCancelled(task)) return searchResults;

        // Normalize the search text
        Pattern pattern;
        try {
            pattern = Pattern.compile("\\b" + searchText.toUpperCase(Locale.getDefault()));
        }
        catch (PatternSyntaxException ex) {
            Log.e(LOG_TAG, "searchCategoriesForText: threw exception: " + ex.getMessage());
            return searchResults;
        }

        boolean displayProgramId = UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds();

        // We will use the list of full program names.
        for (ProgramDataType currentProgram : programs) {
            if (searchTaskIsCancelled(task)) return searchResults;

            boolean mustShowResult = false;

            // The id test is a case-sensitive prefix check on the raw query, for example "12"
            // matching program id "123"; the name test uses the word-start regex.
            if (displayProgramId && currentProgram.getProgramId().startsWith(searchText)) {
                mustShowResult = true;
            }
            else if (pattern.matcher(currentProgram.getProgramName(this).toUpperCase(Locale.getDefault())).find()) {
                mustShowResult = true;
            }

            if (mustShowResult) {
                SearchResult searchResult = new SearchResult(SearchResultType.Programs);

                String languageSuffix = " - " + currentProgram.getLanguageName();

                searchResult.setTitle(currentProgram.getProgramName(this) + languageSuffix);

                CharSequence boldedText = Utility.getStyledTextForFilterOccurrences(currentProgram.getProgramName(this), searchText, mTextHighlightColor);
                searchResult.setTitleSpanned((Spanned) TextUtils.concat(boldedText, languageSuffix));

                Intent intent;
                // Programs with tracks open the program detail screen; programs without tracks
                // open the video detail screen.
                if (currentProgram.getNumTracksInProgram() > 0) {
                    intent = new Intent(SearchActivity.this, ProgramDetailActivity.class);
                } else {
                    intent = new Intent(SearchActivity.this, GrnVideoDetailActivity.class);
                }

                intent.putExtra("ProgramId", currentProgram.getProgramId());

                searchResult.setIntentToLaunch(intent);

                searchResults.add(searchResult);
            }
        }

        Log.d(LOG_TAG, "Num programs found = " + searchResults.size());

        Collections.sort(searchResults, new SearchResultTitleComparator());
        if (searchResults.size() > 0) {
            searchResults.add(0, getSectionHeader(getString(R.string.header_programs)));
        }

        return searchResults;
    }

    /**
     * Searches track titles, in the interface language, of the programs being searched; each hit
     * is labelled with its program and language and opens the program detail screen at that track.
     */
    private ArrayList<SearchResult> searchTracksForText(final SearchTask task,
                                                        final ArrayList<ProgramDataType> programs,
                                                        final ArrayList<String> programsToSearch,
                                                        String searchText) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();

        if (searchTaskIsCancelled(task)) return searchResults;

        // Normalize the search text
        Pattern pattern;
        try {
            pattern = Pattern.compile("\\b" + searchText.toUpperCase(Locale.getDefault()));
        }
        catch (PatternSyntaxException ex) {
            Log.e(LOG_TAG, "searchCategoriesForText: threw exception: " + ex.getMessage());
            return searchResults;
        }

        // The ? is bound to the interface language tag; because the WHERE tests TT.track_title,
        // only tracks with a title in that language can match.
        String selectSQL =
                "SELECT T.grn_program_id, T.track_id, TT.track_title " +
                "FROM Tracks T " +
                "LEFT OUTER JOIN TrackTitle TT ON " +
                "T.grn_program_id=TT.grn_program_id AND T.track_id=TT.track_id " +
                "AND TT.language_tag=? " +
                "WHERE T.grn_program_id IN (*PROGRAMIDS*) AND TT.track_title LIKE '%*TEXT*%'";

        selectSQL = selectSQL.replace("*PROGRAMIDS*", Utility.getIdsAsStringForSQL(programsToSearch));
        // Quotes and percent signs are removed from the text spliced into the LIKE literal.
        // SQLite's LIKE ignores case for ASCII letters and matches anywhere, so it serves as a
        // coarse prefilter: for "lost", "The Lost Sheep" and "Almost" both pass, and the regex
        // below keeps only the first.
        selectSQL = selectSQL.replace("*TEXT*", searchText.replace("'", "").replace("%", ""));

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String languageISOTag = SystemInfoHelper.getLocaleAsInterfaceLanguage();

            Cursor cursor = db.rawQuery(selectSQL, new String[] {languageISOTag});

            if (cursor.moveToFirst()) {
                do {
                    if (searchTaskIsCancelled(task)) {
                        cursor.close();
                        db.close();
                        return searchResults;
                    }

                    String currentProgramId = cursor.getString(0);
                    int currentTrackId = cursor.getInt(1);
                    String title = cursor.getString(2);

                    boolean mustShowResult = false;

                    if (pattern.matcher(title.toUpperCase(Locale.getDefault())).find()) {
                        mustShowResult = true;
                    }

                    if (mustShowResult) {

                        ProgramDataType programToFind = new ProgramDataType();
                        programToFind.setProgramId(currentProgramId);
                        // binarySearch needs programs ordered by program id ignoring case,
                        // matching this comparator; a negative index means the track's program is
                        // not in the loaded list, and the hit is skipped.
                        int searchIndex = Collections.binarySearch(programs,
                                programToFind, new Comparator<ProgramDataType>() {
                                    @Override
                                    public int compare(ProgramDataType programDataType, ProgramDataType t1) {
                                        return programDataType.getProgramId().compareToIgnoreCase(t1.getProgramId());
                                    }
                                });

                        if (searchIndex >= 0) {

                            SearchResult searchResult = new SearchResult(SearchResultType.Tracks);

                            String titlePrefix = programs.get(searchIndex).getProgramName(this) + " - " + programs.get(searchIndex).getLanguageName() + ": ";
                            searchResult.setTitle(titlePrefix + title);

                            CharSequence boldedText = Utility.getStyledTextForFilterOccurrences(title, searchText, mTextHighlightColor);
                            // Only the track title part is highlighted; the "program - language: "
                            // prefix stays plain.
                            searchResult.setTitleSpanned((Spanned) TextUtils.concat(titlePrefix, boldedText));

                            Intent intent = new Intent(SearchActivity.this, ProgramDetailActivity.class);

                            intent.putExtra("ProgramId", currentProgramId);
                            intent.putExtra("TrackId", currentTrackId);

                            searchResult.setIntentToLaunch(intent);

                            searchResults.add(searchResult);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }

        Log.d(LOG_TAG, "Num tracks found = " + searchResults.size());

        Collections.sort(searchResults, new SearchResultTitleComparator());
        if (searchResults.size() > 0) {
            searchResults.add(0, getSectionHeader(getString(R.string.header_tracks)));
        }

        return searchResults;
    }

    /**
     * Searches the script text of tracks in the programs being searched and shows a snippet around
     * the first hit under the program, language and track title; a hit opens the program detail
     * screen at that track.
     */
    private ArrayList<SearchResult> searchTrackScriptsForText(final SearchTask task,
                                                              final ArrayList<ProgramDataType> programs,
                                                              final ArrayList<String> programsToSearch,
                                                              String searchText) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();

        if (searchTaskIsCancelled(task)) return searchResults;

        // Normalize the search text
        Pattern pattern;
        try {
            pattern = Pattern.compile("\\b" + searchText.toUpperCase(Locale.getDefault()));
        }
        catch (PatternSyntaxException ex) {
            Log.e(LOG_TAG, "searchCategoriesForText: threw exception: " + ex.getMessage());
            return searchResults;
        }

        // All three ? are bound to the same interface language tag: it picks the track title, the
        // TrackScriptLanguage row for the UI, and through that row's script language the
        // ScriptVersion text. The WHERE on SV.script_text keeps only tracks whose script text
        // exists and passes the LIKE prefilter.
        String selectSQL =
                "SELECT T.grn_program_id, T.track_id, SV.script_text, TT.track_title " +
                "FROM Tracks T " +
                "LEFT OUTER JOIN TrackTitle          TT ON T.grn_program_id=TT.grn_program_id AND T.track_id=TT.track_id " +
                "AND TT.language_tag=? " +
                "LEFT OUTER JOIN TrackScriptLanguage TS ON T.grn_program_id=TS.grn_program_id AND T.track_id=TS.track_id " +
                "AND TS.ui_language_tag=? " +
                "LEFT OUTER JOIN ScriptVersion SV ON SV.script_id=T.script_id AND SV.picture_number=T.script_picture_number " +
                "AND SV.language_tag=TS.script_language_tag " +
                "AND TS.ui_language_tag=? " +
                "WHERE T.grn_program_id IN (*PROGRAMIDS*) AND SV.script_text LIKE '%*TEXT*%'";

        selectSQL = selectSQL.replace("*PROGRAMIDS*", Utility.getIdsAsStringForSQL(programsToSearch));
        // Same stripping of quotes and percent signs as in the track title search before the text
        // goes into the LIKE literal.
        selectSQL = selectSQL.replace("*TEXT*", searchText.replace("'", "").replace("%", ""));

        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String languageISOTag = SystemInfoHelper.getLocaleAsInterfaceLanguage();

            Cursor cursor = db.rawQuery(selectSQL, new String[] {languageISOTag, languageISOTag, languageISOTag});

            if (cursor.moveToFirst()) {
                do {
                    if (searchTaskIsCancelled(task)) {
                        cursor.close();
                        db.close();
                        return searchResults;
                    }

                    String currentProgramId = cursor.getString(0);
                    int currentTrackId = cursor.getInt(1);
                    String scriptText = cursor.getString(2);
                    String title = cursor.getString(3);

                    boolean mustShowResult = false;

                    if (pattern.matcher(scriptText.toUpperCase(Locale.getDefault())).find()) {
                        mustShowResult = true;
                    }

                    // Find the first instance of the filter text and display context around it
                    scriptText = getFirstOccurrenceOfFilterStringWithContext(scriptText, searchText);

                    if (mustShowResult) {

                        ProgramDataType programToFind = new ProgramDataType();
                        programToFind.setProgramId(currentProgramId);
                        int searchIndex = Collections.binarySearch(programs,
                                programToFind, new Comparator<ProgramDataType>() {
                                    @Override
                                    public int compare(ProgramDataType programDataType, ProgramDataType t1) {
                                        return programDataType.getProgramId().compareToIgnoreCase(t1.getProgramId());
                                    }
                                });

                        if (searchIndex >= 0) {

                            SearchResult searchResult = new SearchResult(SearchResultType.Scripts);

                            String titlePrefix = programs.get(searchIndex).getProgramName(this) + " - " + programs.get(searchIndex).getLanguageName() + ": ";
                            // No spanned title is set for script hits, so the adapter shows this
                            // plain title, and the highlighted snippet becomes the second line.
                            searchResult.setTitle(titlePrefix + title);

                            Spanned boldedText = Utility.getStyledTextForFilterOccurrences(scriptText, searchText, mTextHighlightColor);
                            searchResult.setDisplayTextSpanned(boldedText);

                            Intent intent = new Intent(SearchActivity.this, ProgramDetailActivity.class);

                            intent.putExtra("ProgramId", currentProgramId);
                            intent.putExtra("TrackId", currentTrackId);

                            searchResult.setIntentToLaunch(intent);

                            searchResults.add(searchResult);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }

        Log.d(LOG_TAG, "Num scripts found = " + searchResults.size());

        Collections.sort(searchResults, new SearchResultTitleComparator());
        if (searchResults.size() > 0) {
            searchResults.add(0, getSectionHeader(getString(R.string.header_scripts)));
        }

        return searchResults;
    }

    /**
     * Cuts the content down to the first word-start match plus up to 50 characters on each side,
     * adding an ellipsis where text was cut off; with no match the content is returned unchanged.
     * It is called only after the caller compiled the same upper-cased text as a pattern.
     */
    private static String getFirstOccurrenceOfFilterStringWithContext(String contentText, String filterString) {
        // Normalize the search text
        Pattern pattern;

        // The case flags make the upper-cased filter match mixed-case content, including non-ASCII
        // letters.
        pattern = Pattern.compile("\\b" + filterString.toUpperCase(Locale.getDefault()),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(contentText);
        if (matcher.find()) {
            int startPos = matcher.start();
            int endPos = matcher.end();

            // For example with 300 characters of content and a match at 120 to 125, the window
            // runs from 70 to 175.
            int preContext = 50;
            int postContext = 50;

            int newStartPos = startPos  - preContext;
            int newEndPos   = endPos + postContext;

            // A leading ellipsis only when text before the window was dropped; a window starting
            // at or before 0 shows the content from its start.
            String ellipsis = newStartPos > 0 ? "\u2026" : "";
            String afterEllipsis = newEndPos >= contentText.length() ? "" : "\u2026";

            // The two substrings join into the text from max(0, start) to min(end, length). For
            // the example above that is "…" plus characters 70 to 175 plus "…", 105 characters
            // between the ellipses; a match at 20 to 25 in 60 characters gives characters 0 to 60
            // with no ellipsis at either end.
            contentText = ellipsis + contentText.substring(Math.max(0,newStartPos), endPos) +
                    contentText.substring(endPos, Math.min(newEndPos, contentText.length()))
                    + afterEllipsis;
        }

        return contentText;
    }

    /*--------------------------------------------------------------------------------------------------------------
    | Nested data types
    \-------------------------------------------------------------------------------------------------------------*/

    private class SearchResult {
        /**
         * Plain title, used for sorting and shown when no spanned title is set; it must be set on
         * every result, since the title comparator dereferences it.
         */
        private String mTitle;
        /**
         * Highlighted title, preferred by the adapter when present.
         */
        private Spanned mTitleSpanned;
        /**
         * Second line of the row; the adapter hides that line when this is null.
         */
        private Spanned mDisplayTextSpanned;
        private SearchResultType mSearchResultType;
        /**
         * Activity to open on tap; headers leave it null and are disabled.
         */
        private Intent mIntentToLaunch;

        // These fields are only used by the Languages.
        private boolean mHasLanguageFlags;
        private boolean mHasGrn;
        /**
         * Content flags passed to LanguageDisplay to draw the icon strip; they are read only when
         * mHasLanguageFlags is true, which only language results set.
         */
        private boolean mHasGrnAudio;
        private boolean mHasGrnVideo;
        private boolean mHasJf;
        private boolean mHasDbp;
        private boolean mHasDbl;
        private boolean mHasDbpVideo;


        public SearchResult(SearchResultType searchResultType) {
            mSearchResultType = searchResultType;
        }

        public SearchResultType getSearchResultType() {
            return mSearchResultType;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public Spanned getTitleSpanned() {
            return mTitleSpanned;
        }

        public void setTitleSpanned(Spanned titleText) {
            mTitleSpanned = titleText;
        }

        public Spanned getDisplayTextSpanned() {
            return mDisplayTextSpanned;
        }

        public void setDisplayTextSpanned(Spanned displayText) {
            mDisplayTextSpanned = displayText;
        }

        public Intent getIntentToLaunch() {
            return mIntentToLaunch;
        }

        public void setIntentToLaunch(Intent intent) {
            mIntentToLaunch = intent;
        }

        public boolean getHasLanguageFlags() {
            return mHasLanguageFlags;
        }

        public void setHasLanguageFlags(boolean hasLanguageFlags) {
            mHasLanguageFlags = hasLanguageFlags;
        }

        public boolean getHasJf() {
            return mHasJf;
        }

        public boolean getHasDbp() {
            return mHasDbp;
        }

        public boolean getHasDbl() {
            return mHasDbl;
        }

        public boolean getHasGrnAudio() {
            return mHasGrnAudio;
        }

        public boolean getHasGrnVideo() {
            return mHasGrnVideo;
        }

        public boolean getHasDbpVideo() {
            return mHasDbpVideo;
        }

        public void setHasGrn(boolean hasGrn) {
            mHasGrn = hasGrn;
        }

        public void setHasJf(boolean hasJf) {
            mHasJf = hasJf;
        }

        public void setHasDbp(boolean hasDbp) {
            mHasDbp = hasDbp;
        }

        public void setHasDbl(boolean hasDbl) {
            mHasDbl = hasDbl;
        }

        public void setHasGrnAudio(boolean hasGrnAudio) {
            mHasGrnAudio = hasGrnAudio;
        }

        public void setHasGrnVideo(boolean hasGrnVideo) {
            mHasGrnVideo = hasGrnVideo;
        }

        public void setHasDbpVideo(boolean hasDbpVideo) {
            mHasDbpVideo = hasDbpVideo;
        }
    }

    private class SearchResultTitleComparator implements Comparator<SearchResult> {
        @Override
        public int compare(SearchResult searchResult1, SearchResult searchResult2) {
            // Case-insensitive title order; each section is sorted with this before its header is
            // inserted.
            return searchResult1.getTitle().compareToIgnoreCase(searchResult2.getTitle());
        }
    }

    /**
     * Renders the combined results list with two row layouts, one for section headers and one for
     * results.
     */
    private class SearchResultsAdapter extends ArrayAdapter<SearchResult> {

        private ArrayList<SearchResult> mRowData;


        public SearchResultsAdapter(Context context, ArrayList<SearchResult> rowData) {
            // No layout resource and no backing list are given to the base class; the count and
            // the items come from mRowData through the overrides below.
            super(context, 0, 0);

            mRowData = rowData;
        }

        @Override
        public int getCount() {
            return mRowData.size();
        }

        @Override
        public int getViewTypeCount() {
            // Header rows and result rows
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // 0 is a header row and 1 a result row; with getViewTypeCount the ListView only
            // recycles a view into a row of the same type.
            return (mRowData.get(position).getSearchResultType() == SearchResultType.Header ? 0 : 1);
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling header rows keeps them from being tapped, so the click handler only sees
            // rows with an intent.
            return getItemViewType(position) != 0;
        }

        @Override
        public SearchResult getItem(int position) {
            return mRowData.get(position);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            final SearchResult searchResult = mRowData.get(position);

            // A new view is inflated only when there is no recycled one, using the layout for the
            // row's type.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                switch (getItemViewType(position)) {
                    case 0: // Header section
                        view = inflater.inflate(R.layout.list_section_header, null);
                        break;
                    case 1: // Row data
                        view = inflater.inflate(R.layout.list_item_search_result_row, null);

                        break;
                }
            }

            switch (getItemViewType(position)) {
                case 0: // Header section
                    TextView textView = view.findViewById(R.id.textHeader);
                    textView.setText(searchResult.getTitle());
                    break;

                case 1: // Row data
                    // Set the title
                    TextView txtTitle = view.findViewById(R.id.txtTitle);
                    // Rows without a highlighted title, such as script hits, fall back to the
                    // plain title.
                    if (searchResult.getTitleSpanned() == null) {
                        txtTitle.setText(searchResult.getTitle());
                    }
                    else {
                        txtTitle.setText(searchResult.getTitleSpanned(), TextView.BufferType.SPANNABLE);
                    }

                    // Set the display text
                    TextView textDisplayText = view.findViewById(R.id.txtDisplayText);
                    if (searchResult.getDisplayTextSpanned() == null) {
                        textDisplayText.setVisibility(View.GONE);
                    } else {
                        textDisplayText.setVisibility(View.VISIBLE);
                        textDisplayText.setText(searchResult.getDisplayTextSpanned(), TextView.BufferType.SPANNABLE);
                    }

                    FrameLayout flLanguageIconsAndFeatures = view.findViewById(R.id.flLanguageIconsAndFeatures);
                    // While connected to a hotspot the icon strip is hidden for every row;
                    // otherwise it is shown only for language results.
                    if (UserPreferences.getInstance().getConnectedToHotspot()) {
                        flLanguageIconsAndFeatures.setVisibility(View.GONE);
                    } else {
                        if (searchResult.getHasLanguageFlags()) {
                            LanguageDisplay.displayProgramContentIcons(getContext(), view,
                                    searchResult.getHasGrnAudio(), searchResult.getHasGrnVideo(), searchResult.getHasDbpVideo(),
                                    searchResult.getHasJf(), searchResult.getHasDbp(), searchResult.getHasDbl());

                            flLanguageIconsAndFeatures.setVisibility(View.VISIBLE);
                        }
                        else {
                            flLanguageIconsAndFeatures.setVisibility(View.GONE);
                        }
                    }
                    break;
            }

            return view;
        }
    }

    /**
     * Runs searchForText off the UI thread and puts the results in the list on completion; it
     * passes itself to searchForText so the section searches can poll its cancellation.
     */
    private class SearchTask extends ConcurrentAsyncTask<String, Integer, ArrayList<SearchResult>> {
        @Override
        protected ArrayList<SearchResult> doInBackground(String... searchText) {
            return searchForText(this, searchText[0]);
        }

        @Override
        protected void onPostExecute(final ArrayList<SearchResult> searchResults) {
            // Runs on the UI thread; each completed search installs a new adapter and a new click
            // listener bound to that adapter.
            final SearchResultsAdapter adapter = new SearchResultsAdapter(SearchActivity.this, searchResults);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = adapter.getItem(position).getIntentToLaunch();

                    // Only language results open MyLibraryActivity with a LanguageId; for those
                    // the language is added to the recent list and the downloaded-only filter is
                    // switched off before launching. Category results open the same activity but
                    // carry CategoryId instead.
                    if (intent.getComponent().getClassName().equals(MyLibraryActivity.class.getName()) &&
                            intent.hasExtra("LanguageId"))
                    {
                        String languageId = intent.getStringExtra("LanguageId");
                        UserPreferencesV2.getInstance().addToRecentLanguages(languageId);
                        UserPreferencesV2.getInstance().setShowDownloadedProgramsOnly(false);
                    }

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });

            // Clearing the field marks that no search is running, so the next onQueryTextChange
            // has nothing to cancel.
            mSearchTask = null;
            mIndeterminateProgressBar.setVisibility(View.GONE);
            if (searchResults.size() == 0) {
                // The empty message depends on the current query: a blank or all-space query gives
                // the nothing-to-search text, and, for example, "xyz" with no hits gives the
                // no-results text.
                if (getSearchQueryText().trim().length() == 0) {
                    mEmptyListTextView.setText(R.string.search_status_no_text_to_search);
                }
                else {
                    mEmptyListTextView.setText(R.string.search_status_no_results);
                }
                mEmptyListTextView.setVisibility(View.VISIBLE);
            }
            else {
                mEmptyListTextView.setVisibility(View.GONE);
            }

        }
    }
}
