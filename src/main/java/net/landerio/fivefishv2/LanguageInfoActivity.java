/*
 * Shows details for one language chosen by the "LanguageId" intent extra: its localized name as
 * the action bar title, its alternate names on one line, and the locations where it is spoken,
 * each with a flag. Each onResume starts a background task that runs three queries under the
 * database helper's lock and keeps the results in its own fields; onPostExecute then fills the
 * views on the UI thread. onPause cancels any pending task and detaches the list adapter, so the
 * data is reloaded on every resume. The enclosing ScrollView's offset is saved relative to the
 * list's top and restored after the next load.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.FlagUtils;
import net.landerio.fivefish.global.LocalizationUtils;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.CustomizableArrayAdapter;

public class LanguageInfoActivity  extends ActivityBase {
    private static final String LOG_TAG = LanguageInfoActivity.class.getSimpleName();

    private FrameLayout mContentFrame;
    private TextView mAlternateNamesView;
    private ListView mCountryListView;
    private ScrollView mScrollView;
    private TextView mLocationHeading;

    /**
     * At most one load is tracked here; refreshData cancels the previous one before starting
     * another, and the task clears this field when it finishes.
     */
    private RefreshLanguageDataTask mRefreshLanguageDataTask;
    private CountriesListAdapter mListAdapter;

    /* The language ID to view information for */
    private String mLanguageId;

    private boolean mIsRunning;

    /**
     * Stands for "was scrolled to the top". It differs from 0, which onPostExecute treats as
     * "nothing pending", so a restore is still posted after the first load.
     */
    private int mScrollPosToRestore = Integer.MIN_VALUE + 1;

    @Override
    protected void onStart()
    {
        Log.d(LOG_TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Log.d(LOG_TAG, "onStop");
        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setLeftDrawerFeatureEnabled(false);
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate");

        // content_frame is looked up only after super.onCreate, and this screen's layout is
        // inflated into it so the findViewById calls below can find its views.
        mContentFrame = (FrameLayout)findViewById(R.id.content_frame);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("unused")
        View contentView = inflater.inflate(R.layout.activity_language_info, mContentFrame);

        Intent data = getIntent();
        mLanguageId = data.getStringExtra("LanguageId");

        mCountryListView = (ListView)findViewById(R.id.language_info_list);
        mAlternateNamesView = (TextView) findViewById(R.id.language_info_list_alt_names);
        mScrollView = (ScrollView)findViewById(R.id.language_info_scrollview);
        mLocationHeading = (TextView) findViewById(R.id.language_info_locations_heading);

        // Placeholder title; onPostExecute replaces it only when the language row is found.
        getSupportActionBar().setTitle("...");
    }

    @Override
    protected void onPause()
    {
        Log.d(LOG_TAG, "onPause");
        mIsRunning = false;

        // Cancels the load so its results are not applied while paused; onResume starts a fresh
        // one.
        if (mRefreshLanguageDataTask != null)
        {
            if (mRefreshLanguageDataTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                mRefreshLanguageDataTask.cancel(true);
            }
            mRefreshLanguageDataTask = null;
        }

        // Detached here and rebuilt in onPostExecute, so the list never shows an adapter from
        // before the pause.
        mCountryListView.setAdapter(null);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.d(LOG_TAG, "onResume");
        mIsRunning = true;
        super.onResume();

        // Loads twice. The first task sleeps 500 ms before checking isCancelled, so the delayed
        // call at 250 ms normally cancels it, and only the later task's results reach the screen.
        mCountryListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshData();
            }
        }, 250);

        refreshData();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        final String TAG_FUNC = "onRestoreInstanceState";

        Log.d(LOG_TAG, TAG_FUNC);

        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
            // With no saved value, the same top-of-view sentinel used at construction is applied.
            mScrollPosToRestore = savedInstanceState.getInt("ScrollPos", Integer.MIN_VALUE + 1);
            Log.d(LOG_TAG, TAG_FUNC + ": ScrollPos=" + mScrollPosToRestore);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        final String TAG_FUNC = "onSaveInstanceState";

        Log.d(LOG_TAG, TAG_FUNC);
        super.onSaveInstanceState(outState);

        // The saved value is relative to the list's top, so it survives a change in the header's
        // height. Example: scrollY 900 with the list at top 300 saves 600, and the restore adds
        // the new top back. A scrollY of 0 saves the sentinel.
        int headerHeight = mCountryListView.getTop();
        Log.d(LOG_TAG, "header height = "+ headerHeight);
        mScrollPosToRestore = (mScrollView.getScrollY() == 0) ? Integer.MIN_VALUE + 1 : mScrollView.getScrollY() - headerHeight;
        outState.putInt("ScrollPos", mScrollPosToRestore);

        Log.d(LOG_TAG, TAG_FUNC + ": ScrollPos=" + mScrollPosToRestore);
    }

    /**
     * Any unfinished task is cancelled first, so only the newest task can reach onPostExecute.
     */
    private void refreshData()
    {
        if (mRefreshLanguageDataTask != null)
        {
            if (mRefreshLanguageDataTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                mRefreshLanguageDataTask.cancel(true);
            }
            mRefreshLanguageDataTask = null;
        }

        mRefreshLanguageDataTask = new RefreshLanguageDataTask();
        mRefreshLanguageDataTask.executeConcurrently();
    }

    /**
     * Runs the queries off the UI thread and keeps the results in its own fields until
     * onPostExecute applies them. A cancelled task gets onCancelled instead, so its fields are
     * never shown.
     */
    private class RefreshLanguageDataTask extends ConcurrentAsyncTask<Void, Void, Void>
    {
        /* This language info */
        private LanguageDataType mThisLanguage;

        /* Alternate names */
        ArrayList<String> mAlternateNames = new ArrayList<String>();

        /* Locations info */
        ArrayList<LocationDataType> mLocations = new ArrayList<LocationDataType>();

        @Override
        protected void onPreExecute()
        {
            // Empties the old adapter so stale locations don't show while loading.
            showIndeterminateProgressIndicator(true);
            if (mListAdapter != null) {
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            final String TAG_FUNC = "RefreshLanguageDataTask: doInBackground";

            Log.d(LOG_TAG, TAG_FUNC + ": START");
            // The delay leaves room for a quick second refresh to cancel this task before any
            // database work; the isCancelled check below acts on it.
            SystemClock.sleep(500);

            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);

            if (this.isCancelled())
            {
                return null;
            }

            // Returning here leaves mThisLanguage null, so onPostExecute only hides the progress
            // indicator.
            if (!verifyDatabaseExistence())
            {
                return null;
            }

            FiveFishDatabaseHelper fiveFishDatabaseHelper = new FiveFishDatabaseHelper();

            // All three queries and the close of the database run while holding the helper's lock
            // object.
            synchronized (fiveFishDatabaseHelper.getDbLock())
            {
                SQLiteDatabase db = fiveFishDatabaseHelper.getReadableDatabase();

                Cursor languageCursor = db.rawQuery(
                        "SELECT L.default_language_name, L.grn_language_id, L.name_in FROM Languages L WHERE L.grn_language_id=?",
                        new String[]{mLanguageId});

                // Only the first matching row is used; with no row, mThisLanguage stays null and
                // the screen is not filled.
                if (languageCursor.moveToFirst())
                {
                    String defaultName = languageCursor.getString(0);
                    String languageId = languageCursor.getString(1);
                    String nameIn = null;
                    // name_in may be NULL, in which case null is passed on to the localization
                    // lookup.
                    if (!languageCursor.isNull(2))
                    {
                        nameIn = languageCursor.getString(2);
                    }
                    String displayLanguage = SystemInfoHelper.getLocaleAsInterfaceLanguage();
                    // The alternate names for the interface language are loaded first, so the
                    // localized-name lookup can pick from them.
                    ArrayList<LocalizationUtils.AlternateLanguageName> alternateLanguageNames = LocalizationUtils.AlternateLanguageName.loadNamesForLanguage(db, languageId, displayLanguage);
                    String localizedName = LocalizationUtils.getLocalizedNameForLanguage(LanguageInfoActivity.this, defaultName, languageId, nameIn, displayLanguage, alternateLanguageNames);
                    // With appendCode false, the localized name is used as is, with no code
                    // suffix.
                    String displayLanguageName = languageNameForDisplay(localizedName, languageId, false);
                    LanguageDataType language = new LanguageDataType(displayLanguageName, languageId);

                    mThisLanguage = language;
                }
                languageCursor.close();

                // DISTINCT drops duplicate spellings, and ORDER BY 1 sorts them by the name
                // itself.
                Cursor alternateNameCursor = db.rawQuery(
                        "SELECT DISTINCT A.language_name FROM AlternateLanguageName A WHERE A.grn_language_id = ? ORDER BY 1",
                        new String[]{ mLanguageId });

                if (alternateNameCursor.moveToFirst())
                {
                    do
                    {
                        String languageName = alternateNameCursor.getString(0);
                        mAlternateNames.add(languageName);
                    } while (alternateNameCursor.moveToNext());
                }
                alternateNameCursor.close();

                // Selects the locations linked to this language through LocationLanguages. The SQL
                // order uses the default name and is replaced by the localized sort below.
                Cursor locationsCursor = db.rawQuery(
                        "SELECT LO.default_location_name, " +    // 0
                        "LO.grn_location_id, " +    // 1
                        "LO.country_code, " +       // 2
                        "LO.location_type " +               // 3
                        "FROM Location LO WHERE LO.grn_location_id IN (SELECT LL.location_id FROM LocationLanguages LL WHERE LL.language_id=?) ORDER BY 1",
                        new String[]{mLanguageId});

                if (locationsCursor.moveToFirst()) {
                    do
                    {
                        String locationName = locationsCursor.getString(0);
                        String locationId = locationsCursor.getString(1);
                        String countryCode = locationsCursor.getString(2);
                        int locationType = locationsCursor.getInt(3);
                        String displayLocationName = LocalizationUtils.getLocalizedNameForLocation(LanguageInfoActivity.this, locationName, locationId);

                        // Every location gets the "other" category, and the adapter never shows a
                        // category.
                        LocationDataType location = new LocationDataType(displayLocationName, locationId, countryCode, locationType, LocationDataType.LocationCategory.LocationCategoryOther);
                        mLocations.add(location);

                    } while (locationsCursor.moveToNext());
                }
                locationsCursor.close();

                db.close();
            }

            // Sorted again because the display names are localized, so the SQL order by default
            // name may no longer hold.
            sortByLocalizedLocationName(mLocations);

            // Logged only; the task returns null either way, and onPostExecute checks the field
            // itself.
            if (mThisLanguage == null)
            {
                Log.e(LOG_TAG, "Unable to retrieve language with ID=" + mLanguageId);
                return null;
            }

            Log.d(LOG_TAG, TAG_FUNC + ": END");

            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            // Nothing is filled in, so the title stays "..." and the list stays empty.
            if (mThisLanguage == null)
            {
                mRefreshLanguageDataTask = null;
                LanguageInfoActivity.this.showIndeterminateProgressIndicator(false);
                return;
            }

            final String TAG_FUNC = "RefreshLanguageDataTask: onPostExecute";

            Log.d(LOG_TAG, TAG_FUNC + ": START");

            ActivityBase parentActivity = LanguageInfoActivity.this;

            // The adapter gets its own list object, so clearing the adapter in a later
            // onPreExecute leaves mLocations unchanged.
            @SuppressWarnings("unchecked")
            ArrayList<LocationDataType> locations = (ArrayList<LocationDataType>) mLocations.clone();

            mListAdapter = new CountriesListAdapter(LanguageInfoActivity.this, R.layout.list_item_language_info,
                    R.id.language_info_country, locations);
            mCountryListView.setAdapter(mListAdapter);
            resizeCountryListView();

            if(mLocations.isEmpty())
            {
                mLocationHeading.setVisibility(View.GONE);
            }

            StringBuilder sb = new StringBuilder();
            for (String alternate : mAlternateNames)
            {
                if (sb.length() > 0)
                {
                    sb.append("\u00A0\u2022 ");
                }
                sb.append(alternate);
            }
            mAlternateNamesView.setText(sb.toString());

            Log.d(LOG_TAG, "onPostExecute: pos=" + mScrollPosToRestore);
            // The position is taken and reset to 0 so it is applied only once. The 250 ms delay
            // lets the posted list resize settle before the list's top is read.
            if (mScrollPosToRestore != 0)
            {
                final int pos = mScrollPosToRestore;
                mScrollPosToRestore = 0;
                mCountryListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int scrollPos = mCountryListView.getTop() + pos;
                        mScrollView.smoothScrollTo(0, scrollPos);
                        Log.d(LOG_TAG, "Runnable: restore pos=" + scrollPos);
                    }
                }, 250);
            }

            getSupportActionBar().setTitle(mThisLanguage.getLanguageName());

            mRefreshLanguageDataTask = null;
            if (parentActivity != null) {
                parentActivity.showIndeterminateProgressIndicator(false);
            }

            Log.d(LOG_TAG, TAG_FUNC + ": END");
        }

        @Override
        protected void onCancelled()
        {
            // Clears the field only if it still points to this task, so a newer task started by
            // refreshData stays tracked.
            if (mRefreshLanguageDataTask == this)
            {
                mRefreshLanguageDataTask = null;
            }
            LanguageInfoActivity.this.showIndeterminateProgressIndicator(false);
            super.onCancelled();
        }

        /**
         * Example: "Name" and code "abc" with appendCode true give "Name (abc)".
         */
        private String languageNameForDisplay(String localizedName, String ethnologueCode, boolean appendCode)
        {
            return appendCode ? (localizedName + " (" + ethnologueCode + ")") : localizedName;
        }

        private void sortByLocalizedLocationName(ArrayList<LocationDataType> locations) {
            final Collator collator = Collator.getInstance();
            // PRIMARY strength compares base letters only, so in most locales case and accents do
            // not change the order.
            collator.setStrength(Collator.PRIMARY);
            Collections.sort(locations, new Comparator<LocationDataType>() {
                @Override
                public int compare(LocationDataType x, LocationDataType y)
                {
                    return collator.compare(x.getLocationName(), y.getLocationName());
                }
                });
        }

        /**
         * Posted to the list's message queue so it runs after the new adapter is attached and the
         * current layout pass is over.
         */
        private void resizeCountryListView()
        {
             mCountryListView.post(new Runnable(){
                 public void run()
                 {
                     Utility.setListViewHeightBasedOnChildren(mCountryListView);
                 }
             });
        }
 }

    /**
     * Fills each row with the location name and a flag bitmap looked up by location id and country
     * code.
     */
    private class CountriesListAdapter extends CustomizableArrayAdapter<LocationDataType> {

        private int mLayoutId;

        public CountriesListAdapter(Context context, int layoutId, int textViewResourceId,
                                    List<LocationDataType> objects) {
            super(context, layoutId, textViewResourceId, objects);

            mLayoutId = layoutId;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;

            // Create a new view if it isn't being recycled
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent; the ListView attaches the returned row itself.
                view = vi.inflate(mLayoutId, null);
            }

            TextView tv1 = (TextView) view
                    .findViewById(R.id.language_info_country);
            TextView tv2 = (TextView) view
                    .findViewById(R.id.language_info_country_category);

            // Typeface, category text and visibility are reset on every call because recycled rows
            // may carry values from another position.
            tv1.setTypeface(null, Typeface.NORMAL);
            tv1.setText(getItem(position).getLocationName());

            tv2.setText("");
            tv2.setVisibility(View.GONE);

            ImageView flagImageView = (ImageView)view.findViewById(R.id.country_flag_image);
            Bitmap flagBitmap = FlagUtils.getBitmapForFlagFromLocation(getContext(),
                    getItem(position).getLocationId(), (getItem(position).getLocationCountryCode()));
            // A missing flag clears the image, so a recycled row does not keep the previous row's
            // flag.
            if (flagBitmap != null) {
                flagImageView.setImageBitmap(flagBitmap);
            } else {
                flagImageView.setImageDrawable(null);
            }

            return view;
        }
    }
}
