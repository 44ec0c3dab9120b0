/*
 * Shows the languages that have primary programs in the user's selected program sets. Each
 * onResume schedules refreshData 250 ms later. refreshData cancels any unfinished
 * RefreshLanguageDataTask and starts a new one. In the background the task loads the worldwide
 * language search data and keeps only the ids returned by getAllowableLanguages. onPostExecute
 * builds a fresh adapter, restores the saved scroll position once and switches between the list
 * and the empty view. onPause and onSaveInstanceState store the scroll position in two fields that
 * the next refresh consumes. Tapping a row saves the language as recent and opens
 * MyLibraryActivity for it.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefishv2.LanguageSearchCommon.SavedLanguageScenarioType;
import net.landerio.fivefishv2.widget.CustomizableArrayAdapter;

public class LocalLibraryActivity  extends ActivityBase
{
    private static final String LOG_TAG = LocalLibraryActivity.class.getSimpleName();

    // UI elements
    private TextView mEmptyView;

    // Program list controls
    private ListView mLanguageListView;
    /**
     * Stays null until the first refresh finishes. It is cleared in onPreExecute and replaced by a
     * new instance in every onPostExecute.
     */
    private LanguagesListAdapter mListAdapter;
    private boolean mIsRunning;

    /**
     * Holds a value from refreshData until the task finishes or is cancelled.
     * showEmptyViewIfRequired shows the loading text while it is set.
     */
    private RefreshLanguageDataTask mRefreshLanguageDataTask;

    // Saved values that were stored previously
    private int mScrollPosToRestore = 0;
    /**
     * A position of 0 means there is nothing to restore. onPostExecute resets both values to 0
     * after it applies them.
     */
    private int mScrollOffsetToRestore = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // The library layout is inflated into the activity_content frame instead of being set as
        // the content view, so the frame must be present once super.onCreate returns.
        FrameLayout frame = (FrameLayout) this.findViewById(R.id.activity_content);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_local_library, frame);

        mLanguageListView = (ListView) findViewById(R.id.library_list);
        mEmptyView = (TextView) findViewById(android.R.id.empty);

    }

    @Override
    protected void onPause()
    {
        Log.d(LOG_TAG, "onPause");
        mIsRunning = false;
        // The position is captured only while an adapter is attached. A pause before the first
        // refresh finishes therefore keeps the values already restored. For example, if item 12 is
        // the first row shown and its top is at -30 px, the stored values are 12 and -30.
        if (mLanguageListView.getAdapter() != null) {
            mScrollPosToRestore = mLanguageListView.getFirstVisiblePosition();
            View v = mLanguageListView.getChildAt(0);
            mScrollOffsetToRestore = (v == null) ? 0 : v.getTop();
        }
        // Detaching the adapter empties the list. The list is rebuilt by the refresh that every
        // onResume schedules.
        mLanguageListView.setAdapter(null);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.d(LOG_TAG, "onResume");
        mIsRunning = true;

        super.onResume();

        // The refresh is posted through the list view so it runs on the UI thread after a delay of
        // 250 ms.
        mLanguageListView.postDelayed(new Runnable() {
            public void run() {
                refreshData();
            }
        }, 250);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Always load the 2 scroll values
            mScrollPosToRestore = savedInstanceState.getInt("languageListScrollPos", 0);
            mScrollOffsetToRestore = savedInstanceState.getInt("languageListScrollOffset", 0);
            Log.d(LOG_TAG, "onViewCreated: pos=" + mScrollPosToRestore + ", offset=" + mScrollOffsetToRestore);
        }
    }

    @Override protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        int scrollPos = mLanguageListView.getFirstVisiblePosition();
        View v = mLanguageListView.getChildAt(0);
        int offset = (v == null) ? 0 : v.getTop();

        // Get scroll position, but carry over previous values when scroll position not yet set
        if (scrollPos == 0 && offset == 0 && mScrollPosToRestore > 0) {
            scrollPos = mScrollPosToRestore;
            offset = mScrollOffsetToRestore;
        }

        savedInstanceState.putInt("languageListScrollPos", scrollPos);
        savedInstanceState.putInt("languageListScrollOffset", offset);

        // Store values
        mScrollPosToRestore = scrollPos;
        mScrollOffsetToRestore = offset;

        Log.d(LOG_TAG, "onSaveInstanceState: pos=" + scrollPos + ", offset=" + offset);
    }

    /**
     * Each preference string is inserted as is into an IN (...) list, so each is expected to be
     * comma-separated program ids. The query returns the distinct language ids that have an
     * isPrimary=1 row for a program in any of the four sets. The language names are only logged.
     */
    private HashSet<String> getAllowableLanguages() {
        HashSet<String> languageIds = new HashSet<>();

        String mp3Programs = UserPreferences.getInstance().getProgramSets("mp3");
        String mobileMp3ProgramsStr = UserPreferences.getInstance().getProgramSets("mp3-low");
        String videoProgramStr = UserPreferences.getInstance().getProgramSets("v-mp4");
        String mobileVideoProgramStr = UserPreferences.getInstance().getProgramSets("v-mp4-low");

        String[] arrayOfMp3Programs = mp3Programs.split(",");
        String[] arrayOfMobileMp3Programs = mobileMp3ProgramsStr.split(",");

        String sql = "SELECT DISTINCT LP.language_id, L.default_language_name"
                + " FROM LanguagesPrograms LP"
                + " INNER JOIN Languages L ON LP.language_id=L.grn_language_id"
                + " WHERE (   LP.program_id IN (" + mp3Programs + ") "
                + "       OR LP.program_id IN (" + mobileMp3ProgramsStr + ") "
                + "       OR LP.program_id IN (" + videoProgramStr + ") "
                + "       OR LP.program_id IN (" + mobileVideoProgramStr + ")"
                + ") AND LP.isPrimary=1";


        // Query database with new connection
        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        // The helper's lock is held from opening the database until both the cursor and the
        // database are closed, so other users of the same lock wait for the whole read.
        synchronized(dbHelper.getDbLock()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery(sql, null);
            // When the query returns no rows, moveToFirst returns false and the method returns an
            // empty set.
            if (c.moveToFirst()) {
                do {
                    String languageId = c.getString(0);
                    String languageName = c.getString(1);

                    Log.d(LOG_TAG, "ID=" + languageId + ", name=" + languageName);
                    languageIds.add(languageId);
                } while (c.moveToNext());
            }
            c.close();
            db.close();
        }

        return languageIds;
    }

    private void refreshData() {
        // Cancelling with true may interrupt a task that is still running. The new task is
        // assigned before it executes, so the field already refers to it when onPreExecute runs.
        if (mRefreshLanguageDataTask != null) {
            if (mRefreshLanguageDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mRefreshLanguageDataTask.cancel(true);
            }
            mRefreshLanguageDataTask = null;
        }
        mRefreshLanguageDataTask = new LocalLibraryActivity.RefreshLanguageDataTask();
        mRefreshLanguageDataTask.executeConcurrently();
    }

    private class RefreshLanguageDataTask extends ConcurrentAsyncTask<Void, Void, ArrayList<LanguageDataType>> {

        /**
         * These values are reset in onPreExecute to fixed worldwide defaults: an empty location
         * id, alternate names off and non-indigenous languages on.
         */
        private String mLocationId;
        private String mLocationName;
        private String mLocationCountryCode;
        private boolean mShowAlternameNames;
        private boolean mWantNonIndigenous;

        @Override
        protected void onPreExecute() {

            showIndeterminateProgressIndicator(true);
            UserPreferences preferences = UserPreferences.getInstance();
            UserPreferencesV2 preferencesV2 = UserPreferencesV2.getInstance();

            mLocationId = "";
            mLocationName = getString(R.string.worldwide);
            mLocationCountryCode = "";
            mShowAlternameNames = false;
            mWantNonIndigenous = true;

            // Clear existing data, which also means ListView will show "No data"
            if (mListAdapter != null) {
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
            }
            // mRefreshLanguageDataTask is already set at this point, so this call shows the
            // loading text and hides the list.
            showEmptyViewIfRequired(0);
        }

        @Override
        protected ArrayList<LanguageDataType> doInBackground(Void ... unused) {
            Log.d(LOG_TAG, "RefreshLanguageDataTask: doInBackground: START");

            // The task waits 500 ms and then raises its own thread to foreground priority before
            // the database work starts.
            SystemClock.sleep(500);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

            // Verify the database exists
            if (!verifyDatabaseExistence()) {
                // A null result reaches onPostExecute, which then shows an empty list.
                return null;
            }

            // Setup parameters used for the language-only search
            SavedLanguageScenarioType scenarioType = SavedLanguageScenarioType.None;
            // The scenario is chosen from the two flags only when there is no location id, and it
            // stays None otherwise. With the defaults from onPreExecute (alternates false,
            // non-indigenous true) the result is AlternatesOff_IndigenousOn.
            if (mLocationId == null || mLocationId.equals("")) {
                if (mShowAlternameNames && mWantNonIndigenous) {
                    scenarioType = SavedLanguageScenarioType.AlternatesOn_IndigenousOn;
                } else if (mShowAlternameNames && (!mWantNonIndigenous)) {
                    scenarioType = SavedLanguageScenarioType.AlternatesOn_IndigenousOff;
                } else if ((!mShowAlternameNames) && mWantNonIndigenous) {
                    scenarioType = SavedLanguageScenarioType.AlternatesOff_IndigenousOn;
                } else if ((!mShowAlternameNames) && (!mWantNonIndigenous)) {
                    scenarioType = SavedLanguageScenarioType.AlternatesOff_IndigenousOff;
                }
            }

            // Only isCancelled does real work, so getSearchData can check whether this task was
            // cancelled. Every progress call ends in the empty int setters, so the progress values
            // are dropped.
            ProgressUpdater progressUpdater = new ProgressUpdater() {

                @Override
                public boolean isCancelled() {
                    return RefreshLanguageDataTask.this.isCancelled();
                }

                @Override
                public void setProgressMax(int maxProgress) {
                }

                @Override
                public void setProgressCurr(int currProgress) {
                }

                @Override
                public void setProgressMax(long maxProgress) {
                    setProgressMax((int)maxProgress);
                }

                @Override
                public void setProgressCurr(long currProgress) {
                    setProgressMax((int)currProgress);
                }
            };
            ArrayList<LanguageDataType> list = LanguageSearchCommon.getSearchData(LocalLibraryActivity.this,
                    progressUpdater, scenarioType, mLocationId, mShowAlternameNames, mWantNonIndigenous);

            HashSet<String> languageIds = getAllowableLanguages();
            ArrayList<LanguageDataType> output = new ArrayList<>();
            // The filter keeps the order of the search results. For example, results A, B and C
            // with allowable ids {C, A} give A, C.
            for (LanguageDataType x: list) {
                if (languageIds.contains(x.getLanguageId())) {
                    output.add(x);
                }
            }



            Log.d(LOG_TAG, "RefreshLanguageDataTask: doInBackground: END");
            return output;
        }

        @Override
        protected void onPostExecute(ArrayList<LanguageDataType> result)
        {
            Log.d(LOG_TAG, "RefreshLanguageDataTask: onPostExecute: START");

            // Update the displayed items
            mListAdapter = new LanguagesListAdapter(
                    LocalLibraryActivity.this,
                    LocalLibraryActivity.this,
                    R.layout.list_item_find_language,
                    R.id.find_item_text,
                    result != null ? result : new ArrayList<LanguageDataType>());
            mLanguageListView.setAdapter(mListAdapter);

            // Show data
            mLanguageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    selectItem(position);
                }
            });

            mLanguageListView.setTextFilterEnabled(true);

            // Set ListView's current/restored position before showEmptyViewIfRequired() call
            // Otherwise the list jumps to the top
            Log.d(LOG_TAG, "onPostExecute: pos=" + mScrollPosToRestore + ", offset=" + mScrollOffsetToRestore);
            // The saved position is applied only once, because both fields are reset to 0 before
            // the delayed call.
            if (mScrollPosToRestore != 0) {
                final int pos = mScrollPosToRestore;
                final int offset = mScrollOffsetToRestore;
                mScrollPosToRestore = 0;
                mScrollOffsetToRestore = 0;
                // The position is applied 250 ms after the adapter is set, using the stored
                // first-row index and its top offset.
                mLanguageListView.postDelayed(new Runnable() {
                    public void run() {
                        mLanguageListView.setSelectionFromTop(pos, offset);
                        Log.d(LOG_TAG, "LanguageFragment: Runnable: pos=" + pos + ", offset="+ offset);
                    }
                }, 250);
            }

            // This must be cleared before showEmptyViewIfRequired runs, or the view would keep
            // showing the loading text instead of the list or the no-data message.
            mRefreshLanguageDataTask = null;

            // Show message if there is no data
            showEmptyViewIfRequired(mListAdapter.getCount());

            showIndeterminateProgressIndicator(false);

            Log.d(LOG_TAG, "RefreshLanguageDataTask: onPostExecute: END");
        }

        @Override
        protected void onCancelled() {
            // refreshData replaces the field before the old task's cancellation arrives, so this
            // check keeps an older task from clearing the reference to, or the progress indicator
            // of, the task that replaced it.
            if (mRefreshLanguageDataTask == this) {
                mRefreshLanguageDataTask = null;
                showIndeterminateProgressIndicator(false);
            }
            super.onCancelled();
        }

    }

    /**
     * Renders each LanguageDataType row in the list_item_find_language layout. Each row shows one
     * or two name lines, uses italics for phonetic matches, and has its icon and button frame
     * hidden.
     */
    private static class LanguagesListAdapter extends CustomizableArrayAdapter<LanguageDataType> {

        private Context mContext;
        private LocalLibraryActivity mCaller;

        public LanguagesListAdapter(Context context, LocalLibraryActivity caller,
                                    int resource, int textViewResourceId, List<LanguageDataType> objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
            mCaller = caller;

            Log.d(LOG_TAG, "Languages list count is " + this.getCount());
        }

        @SuppressLint("InflateParams") @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused when one is given, and a new row is inflated only
            // otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_find_language, null);
            }
            LanguageDataType languageInfo = this.getItem(position);

            TextView languageText1 = (TextView)v.findViewById(R.id.find_item_text);
            TextView languageText2 = (TextView)v.findViewById(R.id.find_item_text2);

            // Show both parts of a tab-separated language name when both exist
            final String combinedLanguageName = languageInfo.getLanguageName();
            final int tab = combinedLanguageName.indexOf('\t');
            // The name is split at its first tab only when the tab is not the first character. For
            // example, "Name\tOther" shows "Name" on the first line and "Other" on the second. A
            // name with no tab, or one that starts with a tab, is shown whole, and the second line
            // is removed.
            if (tab > 0) {
                languageText1.setText(combinedLanguageName.substring(0, tab));
                languageText2.setText(combinedLanguageName.substring(tab + 1));
                languageText2.setVisibility(View.VISIBLE);
            } else {
                languageText1.setText(combinedLanguageName);
                languageText2.setText("");
                languageText2.setVisibility(View.GONE);
            }

            // Italic for phonetic matches
            languageText1.setTypeface(null, languageInfo.getPhoneticMatch() ? Typeface.ITALIC : Typeface.NORMAL);

            // Hide the icon and the button frame
            ImageView languageIcon = (ImageView)v.findViewById(R.id.find_item_icon);
            // INVISIBLE keeps the space of the icon and the frame in the layout, so the text stays
            // in the same place as in layouts where they are shown.
            languageIcon.setVisibility(View.INVISIBLE);

            View languageButtonFrame = v.findViewById(R.id.language_button_frame);
            languageButtonFrame.setVisibility(View.INVISIBLE);

            return v;
        }

        @Override
        public LanguageDataType getItem(int i) {
            return super.getItem(i);
        }

        @Override
        public int getCount() {
            // If the parent count throws a NullPointerException, the count is reported as 0.
            try {
                int count = super.getCount();
                return count;
            } catch (NullPointerException e) {
                return 0;
            }
        }
    }

    private void selectItem(int position)
    {
        // The clicked position is used directly as the adapter index.
        LanguageDataType selectedData = mListAdapter.getItem(position);
        selectLanguage(selectedData);
    }

    private void selectLanguage(LanguageDataType selectedData) {
        String selectedLanguageId = selectedData.getLanguageId();
        // The chosen language is added to the recent languages and the downloaded-only filter is
        // turned off before MyLibraryActivity opens with the id in the "LanguageId" extra.
        UserPreferencesV2.getInstance().addToRecentLanguages(selectedLanguageId);
        UserPreferencesV2.getInstance().setShowDownloadedProgramsOnly(false);

        Intent programsIntent = new Intent(this, MyLibraryActivity.class);
        programsIntent.putExtra("LanguageId", selectedLanguageId);

        startActivity(programsIntent);

        // The slide transition is applied to the activity just started.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void showEmptyViewIfRequired(int count) {
        String currentLocId = UserPreferences.getInstance().getLocationID();
        if (currentLocId != null && !currentLocId.equals(""))
        {
            // Do nothing
        }
        // The decision uses the current adapter's count and whether a refresh task is set.
        final int listCount = mListAdapter != null ? mListAdapter.getCount() : 0;
        Log.d(LOG_TAG, "showEmptyViewIfRequired: count=" + listCount);

        // While a refresh is pending, the loading text replaces the list. Otherwise exactly one of
        // the list and the message is shown, depending on whether the count is zero.
        if (mRefreshLanguageDataTask != null) {
            mEmptyView.setText(R.string.msgLoadingDotDotDot);
            mLanguageListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setText("No languages available?");
            mLanguageListView.setVisibility(listCount == 0 ? View.GONE : View.VISIBLE);
            mEmptyView.setVisibility(listCount == 0 ? View.VISIBLE : View.GONE);
        }


    }



}
