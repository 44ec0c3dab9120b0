/*
 * Shows a searchable, letter-indexed list of locations. When one is picked, it stores it in user
 * preferences and opens FindLanguageActivity with its id. Each resume starts
 * RefreshCountryDataTask, which reads alternate names and locations from the SQLite database off
 * the main thread, puts a few extra entries ahead of the sorted standard list, and builds a fresh
 * CountriesListAdapter in onPostExecute. SearchView text goes through onQueryTextChange into the
 * adapter's filter, and each finished filter pass rebuilds the adapter's letter-to-row cache used
 * by the fast-scroll index. Scroll position and search state are kept in fields so they survive
 * pause, drawer opening and recreation, because the adapter is detached in onPause and only
 * rebuilt by the next refresh.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.FlagUtils;
import net.landerio.fivefish.global.LocalizationUtils;
import net.landerio.fivefish.global.LocationUtils;
import net.landerio.fivefishv2.widget.CustomizableArrayAdapter;
import net.landerio.fivefishv2.widget.HelpOverlayBubble;
import net.landerio.fivefishv2.widget.ListViewWithSectionIndexerFix;
import net.landerio.fivefishv2.widget.OverlayPanel;

@SuppressWarnings("deprecation")
public class FindCountryActivity extends ActivityBase implements SearchView.OnQueryTextListener {
    private static final String LOG_TAG = FindCountryActivity.class.getSimpleName();

    private FrameLayout mContentFrame;

    private Menu mOptionsMenu;
    private SearchView mSearchView;
    /**
     * Query text stashed when the drawer opens or state is saved, and put back into the SearchView
     * when the options menu is created.
     */
    private String mSearchViewTextToReinstate;
    /**
     * Iconified state stashed with the query; defaults to collapsed when nothing was saved.
     */
    private boolean mSearchViewIsIconified = true;

    private CountriesListAdapter mListAdapter;
    private ListViewWithSectionIndexerFix mCountryListView;
    private Filter.FilterListener mFilterCompleteListener;
    /**
     * True only when the Play services check returned zero; it decides whether the map menu item
     * is shown and enabled.
     */
    private boolean mIsMappingSupported;

    /**
     * True between onResume and onPause; onCreateOptionsMenu forces the stashed iconified state
     * only while this is set.
     */
    private boolean mIsRunning;

    /**
     * First visible row and its top pixel offset, kept up to date by the scroll listener and by
     * saved state; onPostExecute applies a non-zero row once and then resets both to zero.
     */
    private int mScrollPosToRestore = 0;
    private int mScrollOffsetToRestore = 0;
    /**
     * Static so the static highlighting helpers can read it; holds an RRGGBB hex string without
     * the leading '#'.
     */
    private static String mTextHighlightColor;

    /**
     * The refresh task in flight, or null; refreshData and onPause cancel it before dropping the
     * reference.
     */
    private RefreshCountryDataTask mRefreshCountryDataTask;

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The activity's layout is inflated into the base class's content frame instead of being
        // set as the whole content view.
        mContentFrame = (FrameLayout) findViewById(R.id.activity_main_content_frame);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_find_country, mContentFrame);

        mIsMappingSupported = FivefishV2Application.isGooglePlayServicesAvailable() == 0;
        // Masking with 0xffffff drops the alpha byte so the hex can go into an HTML font colour,
        // e.g. 0xFFFF8800 becomes "ff8800".
        mTextHighlightColor = Integer.toHexString(ContextCompat.getColor(this, R.color.search_string_highlight) & 0xffffff);

        mCountryListView = (ListViewWithSectionIndexerFix) findViewById(R.id.list);
        mCountryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Updates are skipped while the list has no items, so detaching the adapter in
                // onPause or waiting for a rebuild does not wipe the recorded position.
                if (totalItemCount > 0) {
                    mScrollPosToRestore = mCountryListView.getFirstVisiblePosition();

                    //
                    // Record scroll offset.
                    //
                    View firstChild = mCountryListView.getChildAt(0);
                    // The first child's top is zero or negative when that row is partly scrolled
                    // off; setSelectionFromTop later uses it to land on the same pixel.
                    mScrollOffsetToRestore = (firstChild != null) ? firstChild.getTop() : 0;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        mCountryListView.setFastScrollAlwaysVisible(true);

        // A filter pass changes getCount and which rows exist, so the letter-position cache has to
        // be recomputed each time a pass completes.
        mFilterCompleteListener = new Filter.FilterListener() {
            public void onFilterComplete(int count) {
                mListAdapter.refillSectionPositionCache();
            }
        };
    }

    @Override
    protected void initialiseOverlayElements(String sharedPrefsKey) {
        TextView header = (TextView) findViewById(R.id.help_header);
        TextView textView = (TextView) findViewById(R.id.help_text);

        // Both overlay keys use the same header; the country-select text has the stored location
        // name, or the "all" string when none is stored, formatted into it.
        if (sharedPrefsKey.equals("HasFindOverlayBeenShown")) {
            header.setText(getString(R.string.help_overlay_find_title));
            textView.setText(getString(R.string.help_overlay_find_text));
        }
        else if (sharedPrefsKey.equals("HasCountrySelectOverlayBeenShown")) {
            header.setText(getString(R.string.help_overlay_find_title));
            String locationName = UserPreferences.getInstance().getLocationName();
            if (locationName == null) {
                locationName = getString(R.string.location_all);
            }
            textView.setText(String.format(getString(R.string.help_overlay_country_select_text), locationName));
        }
    }

    @Override
    protected void positionOverlayElements(String sharedPrefsKey) {
        //
        // Get the position of the mContentFrame so we can deduct the offset to this and obtain the absolute position
        // of the ListView.
        //
        FrameLayout frame = (FrameLayout) findViewById(R.id.activity_main_content_frame);
        // The frame's screen position is the origin for overlay coordinates, so the list's screen
        // position is converted to frame-relative left and top values.
        int[] originLocOnScreen = new int[2];
        frame.getLocationOnScreen(originLocOnScreen);

        //
        // Calculate the coordinates of the centre of the ListView.
        //
        View list = findViewById(R.id.list);
        int[] listLocOnScreen = new int[2];
        list.getLocationOnScreen(listLocOnScreen);
        int left = listLocOnScreen[0] - originLocOnScreen[0];
        int top = listLocOnScreen[1] - originLocOnScreen[1];

        View helpBubble = findViewById(R.id.help_bubble);
        HelpOverlayBubble.PointerAlignment pointerAlignment = HelpOverlayBubble.PointerAlignment.BOTTOMCENTER;
        OverlayPanel panel = (OverlayPanel) findViewById(R.id.help_overlay_panel);

        //
        // Position the help bubble so it's not covering the transparent circle.
        //
        RelativeLayout.LayoutParams helpBubbleLayoutParams = (RelativeLayout.LayoutParams) helpBubble.getLayoutParams();

        // The circle is centred on the list with a radius just under half its shorter side; e.g. a
        // 600x1000 list gives radius min(294, 490) = 294 centred at (left+300, top+500).
        int highlightedAreaX = left + list.getWidth() / 2;
        int highlightedAreaY = top + list.getHeight() / 2;
        int highlightedAreaRadius = (int) Math.min(list.getWidth() * 0.49, list.getHeight() * 0.49);

        // In landscape the circle moves to the list's left edge (centre x = left + radius + 40)
        // and the bubble sits to its right, pointing left; e.g. a 1000x600 list gives radius 294,
        // centre x left+334 and bubble margin left+608, centred vertically on the list.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pointerAlignment = HelpOverlayBubble.PointerAlignment.LEFTCENTER;
            highlightedAreaX = left + highlightedAreaRadius + 40;
            helpBubbleLayoutParams.leftMargin = left + highlightedAreaRadius*2 + 20;
            helpBubbleLayoutParams.topMargin = top + (list.getHeight() - helpBubble.getHeight()) / 2;
        }
        else {
            helpBubbleLayoutParams.leftMargin = left + (list.getWidth() - helpBubble.getWidth()) / 2;
            // Portrait puts the bubble above the circle, overlapping it by 20 px, clamped so the
            // margin is never negative; e.g. top 0, list height 1000, radius 294 and a 300 px
            // bubble give max(0, 500-294-300+20) = 0.
            helpBubbleLayoutParams.topMargin = Math.max(0, top + list.getHeight()/2 - highlightedAreaRadius - helpBubble.getHeight() + 20);
        }
        helpBubble.setLayoutParams(helpBubbleLayoutParams);

        //
        // Set up the pointers to reference the circle.
        //
        setupOverlayHelpText(helpBubble, pointerAlignment);

        //
        // Highlight the list in the panel.
        //
        panel.setHighlightedRegion(highlightedAreaX, highlightedAreaY, highlightedAreaRadius);
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");

        mIsRunning = false;

        // Cancelling here stops a background load from delivering into a paused activity; the
        // field is cleared so the next refreshData starts from nothing.
        if (mRefreshCountryDataTask != null) {
            if (mRefreshCountryDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mRefreshCountryDataTask.cancel(true);
            }
            mRefreshCountryDataTask = null;
        }

        //
        // Detach the adapter while paused.
        //
        mCountryListView.setAdapter(null);

        super.onPause();

        if (mSearchView != null) {
            //
            // Stop receiving query changes while paused.
            //
            mSearchView.setOnQueryTextListener(null);
            mSearchView.clearFocus();
        }
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");

        mIsRunning = true;

        super.onResume();

        // The listener removed in onPause is reattached; until the menu is first created the
        // SearchView is null and this is skipped.
        if (mSearchView != null)
            mSearchView.setOnQueryTextListener((SearchView.OnQueryTextListener)this);

        // A second refresh is queued 250 ms after the immediate one below; each refreshData call
        // cancels a task that is still running, so the later call replaces the earlier one.
        mCountryListView.postDelayed(new Runnable() {
            public void run() {
                refreshData();
            }
        }, 250);

        handleOverlayDisplay("HasFindOverlayBeenShown", R.layout.help_overlay, R.id.help_overlay_root);

        refreshData();

        // Re-running menu preparation applies mIsMappingSupported and the stored preference check
        // marks again after returning to this screen.
        if (mOptionsMenu != null)
            onPrepareOptionsMenu(mOptionsMenu);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setTitle(getString(R.string.app_title_find_country));
        else
            setTitle(getString(R.string.app_title_find_country));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        //
        // See if the help overlay was visible when the activity was destroyed by the system.
        // If it was, display it.
        //
        if (savedInstanceState.getBoolean("SampleOverlayIsDisplayed", false))
            handleOverlayDisplay("HasAudioSamplesOverlayBeenShown", R.layout.help_overlay_samples, R.id.help_overlay_root);

        //
        // Retrieve the search view text and reinstate the query filter.
        //
        mSearchViewTextToReinstate = savedInstanceState.getString("searchViewQuery");
        // A null or empty restored query clears the filter; when no adapter exists yet both
        // branches do nothing, and the query is applied later when onPostExecute reads the
        // SearchView.
        onQueryTextChange(mSearchViewTextToReinstate);

        // The iconified state is applied in a posted runnable so it runs after the current
        // message; if the SearchView does not exist yet, onCreateOptionsMenu applies the field
        // instead.
        mSearchViewIsIconified = savedInstanceState.getBoolean("searchViewIsIconified", true);
        if (mSearchView != null) {
            mSearchView.post(new Runnable() {
                @Override
                public void run() {
                    mSearchView.setIconified(mSearchViewIsIconified);
                }
            });
        }

        // These values are also picked up by onPostExecute, which applies a non-zero row once the
        // new adapter is attached.
        mScrollPosToRestore = savedInstanceState.getInt("countryListScrollPos", 0);
        mScrollOffsetToRestore = savedInstanceState.getInt("countryListScrollOffset", 0);
        Log.d(LOG_TAG, "onViewCreated: pos=" + mScrollPosToRestore + ", offset=" + mScrollOffsetToRestore);

        // Copies are taken now because onScroll or onPostExecute can change the fields before the
        // posted runnable runs.
        final int pos = mScrollPosToRestore;
        final int offset = mScrollOffsetToRestore;

        mCountryListView.post(new Runnable() {
            @Override
            public void run() {
                mCountryListView.setSelectionFromTop(pos, offset);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //
        // mSearchView may not have been created yet.
        //
        if (mSearchView != null) {
            // Query and iconified state are captured only when the menu has been created;
            // otherwise the previously stashed fields are left as they are.
            mSearchViewTextToReinstate = mSearchView.getQuery().toString();
            mSearchViewIsIconified = mSearchView.isIconified();
            outState.putString("searchViewQuery", mSearchViewTextToReinstate);
            outState.putBoolean("searchViewIsIconified", mSearchViewIsIconified);
        }

        // The flag read back in onRestoreInstanceState is stored under "SampleOverlayIsDisplayed"
        // for the overlay key checked here.
        boolean overlayIsVisible = isOverlayDisplayed("HasAudioSamplesOverlayBeenShown");
        outState.putBoolean("SampleOverlayIsDisplayed", overlayIsVisible);

        int firstVisibleItem = mCountryListView.getFirstVisiblePosition();

        //
        // Record scroll offset.
        //
        View firstChild = mCountryListView.getChildAt(0);
        int scrollOffset = (firstChild != null) ? firstChild.getTop() : 0;

        // With the adapter detached in onPause the list reports row 0 at offset 0, so a pending
        // non-zero row from the scroll listener is saved instead; e.g. pending row 12 at offset
        // -30 is stored rather than 0 and 0.
        if (firstVisibleItem == 0 && scrollOffset == 0 && mScrollPosToRestore > 0) {
            //
            // If the ListView appears to be at the top position, see if we need to restore a previously selected one.
            //
            firstVisibleItem = mScrollPosToRestore;
            scrollOffset = mScrollOffsetToRestore;
        }
        outState.putInt("countryListScrollPos", firstVisibleItem);
        outState.putInt("countryListScrollOffset", scrollOffset);

        //
        // Record the position for restoring later if required.
        //
        mScrollPosToRestore = firstVisibleItem;
        mScrollOffsetToRestore = scrollOffset;

        Log.d(LOG_TAG, "onSaveInstanceState: pos=" + firstVisibleItem + ", offset=" + scrollOffset);
    }

    @Override
    protected void onNavDrawerOpened() {
        super.onNavDrawerOpened();

        // Opening the drawer stashes the query and iconified state, then empties and collapses the
        // SearchView; onCreateOptionsMenu later puts the stashed text back.
        if (mSearchView != null) {
            mSearchViewTextToReinstate = mSearchView.getQuery().toString();
            mSearchViewIsIconified = mSearchView.isIconified();
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(LOG_TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu);

        onCreateOptionsMenuHelper(menu, R.menu.find_country);
        mOptionsMenu = menu;

        // The SearchView is the search item's action view, so it exists only after this method
        // runs; every other use checks it for null.
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView)searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.action_search_hint_find_country));

        //
        // Keep the keyboard from switching to the extracted, full screen editing mode.
        //
        mSearchView.setImeOptions(mSearchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        // The iconified state is only forced while resumed; otherwise the runnable posted in
        // onRestoreInstanceState applies it.
        if (mIsRunning) {
            mSearchView.setIconified(mSearchViewIsIconified);
        }

        // Passing false only refills the text without submitting it.
        mSearchView.setQuery(mSearchViewTextToReinstate, false);

        mSearchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        //
        // Style the search text field.
        //
        SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete)mSearchView.findViewById(R.id.search_src_text);
        // The inner text field is looked up by id and may be missing, in which case styling is
        // skipped.
        if (searchEditText != null) {
            searchEditText.setTextColor(ContextCompat.getColor(this, R.color.SearchView_TextColor));
            searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.SearchView_HintTextColor));
            searchEditText.setBackgroundColor(ContextCompat.getColor(this, R.color.SearchView_BackgroundColor));
        }

        //
        // Disable autofocus of the EditBox to avoid the appearance of the soft-keyboard if the navigation drawer
        // is open.
        //
        if (isNavDrawerOpen())
            mSearchView.clearFocus();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //
        // Always show the Search item.
        //
        MenuItem item = menu.findItem(R.id.menu_search);
        item.setEnabled(true);
        item.setVisible(true);

        MenuItem shortItem = menu.findItem(R.id.menu_find_country_show_continents);
        MenuItem longItem = menu.findItem(R.id.menu_find_country_show_regions);
        MenuItem mapItem = menu.findItem(R.id.menu_find_country_from_map);

        //
        // The continent and region options are hidden.
        //
        if (shortItem != null) {
            shortItem.setEnabled(false);
            shortItem.setVisible(false);
        }

        if (longItem != null) {
            longItem.setEnabled(false);
            longItem.setVisible(false);
        }

        // The map item appears only when the Play services check succeeded in onCreate.
        if (mapItem != null) {
            mapItem.setEnabled(mIsMappingSupported);
            mapItem.setVisible(mIsMappingSupported);
        }

        // The check marks mirror the stored preferences even though both items are hidden above.
        UserPreferencesV2 userPrefs = UserPreferencesV2.getInstance();

        if (shortItem != null)
            shortItem.setChecked(userPrefs.getCountryShowContinents());

        if (longItem != null)
            longItem.setChecked(userPrefs.getCountryShowRegions());

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        UserPreferencesV2 userPrefs = UserPreferencesV2.getInstance();
        switch (item.getItemId()) {
            case R.id.menu_find_country_show_continents:
                // Each toggle stores the inverse of the current check mark and reloads, so the
                // location types in the SQL are rebuilt; onPrepareOptionsMenu then shows the new
                // check state.
                userPrefs.setCountryShowContinents(!item.isChecked());
                refreshData();
                return true;
            case R.id.menu_find_country_show_regions:
                userPrefs.setCountryShowRegions(!item.isChecked());
                refreshData();
                return true;
            case R.id.menu_find_country_from_map:
                doCmdCountryFromMap();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, or one without data, leaves the current screen as it is.
        if (resultCode == RESULT_CANCELED)
            return;

        if (resultCode == RESULT_OK && data != null) {
            // Request code 0 is the one doCmdCountryFromMap uses; the returned "LocationId" extra
            // is loaded as a standard-category location and handled as if it had been tapped in
            // the list.
            if (requestCode == 0) {
                String selectedLocationId = data.getExtras().getString("LocationId");
                LocationDataType selectedLocation = LocationDataType.loadFromDatabase(this, selectedLocationId, LocationDataType.LocationCategory.LocationCategoryStandard);
                selectLocation(selectedLocation);
            }
        }
    }

    private void doCmdCountryFromMap() {
        Intent i = new Intent(this, MapCountriesActivity.class);
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Runs the given query and reads columns in the order name, id, country code, type, matching
     * GET_LOCATIONS_SQL; returns an empty list when the database check fails.
     */
    private ArrayList<LocationDataType> getlocationsFromSQL(String selectSQL, HashMap<String, String> alternateLocations,
                                                            LocationDataType.LocationCategory locationCategory) {
        ArrayList<LocationDataType> locationInformation = new ArrayList<>();

        //
        // Get the handle to the DB
        //
        if (!verifyDatabaseExistence())
            return locationInformation;
        FiveFishDatabaseHelper dbOpenHelper = new FiveFishDatabaseHelper();
        // Reads go through the helper's shared lock, and the cursor and database are both closed
        // before the lock is released.
        synchronized (dbOpenHelper.getDbLock()) {
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

            Cursor c = db.rawQuery(selectSQL, null);

            if (c.moveToFirst()) {
                do {
                    String grnLocationID = c.getString(1);
                    String defaultLocationName = c.getString(0);
                    String locationCode = c.getString(2);
                    int locationType = c.getInt(3);

                    //
                    // Obtain the localized name of the location, if available,
                    // otherwise obtain the default name.
                    //
                    String localizedLocationName = LocalizationUtils.getLocalizedNameForLocation(this, defaultLocationName, grnLocationID);

                    // Alternate names keyed by location id are appended after a tab, which getView
                    // and saveLocationInPreferences split on later.
                    localizedLocationName = addAlternateNamesForLocation(localizedLocationName, grnLocationID, alternateLocations);

                    //
                    // Create LocationDataType.
                    //
                    LocationDataType location = new LocationDataType(localizedLocationName, grnLocationID, locationCode, locationType, locationCategory);

                    //
                    // Add it to the ArrayList.
                    //
                    locationInformation.add(location);
                } while (c.moveToNext());
            }

            //
            // Close the cursor and database.
            //
            c.close();
            db.close();
        }

        // The list is sorted again by localized name because the SQL ORDER BY uses the default
        // name.
        sortByLocalizedLocationName(locationInformation);
        return locationInformation;
    }

    /**
     * Appends "\t " plus the comma-joined alternate names when the map has an entry for the given
     * key; callers pass the location id as that key, e.g. "Germany" with entry "Deutschland"
     * becomes "Germany\t Deutschland".
     */
    private String addAlternateNamesForLocation(String localizedLocationName, String defaultLocationName, HashMap<String, String> alternateLocations) {
        if (alternateLocations.containsKey(defaultLocationName)) {
            localizedLocationName += "\t ";
            localizedLocationName += alternateLocations.get(defaultLocationName);
        }
        return localizedLocationName;
    }

    private void sortByLocalizedLocationName(ArrayList<LocationDataType> locationInformation) {
        // PRIMARY strength compares only base letters, so names that differ only in case or
        // similar secondary marks sort together under the default locale.
        final java.text.Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(locationInformation, new Comparator<LocationDataType>() {
            public int compare(LocationDataType lhs, LocationDataType rhs) {
                return collator.compare(lhs.getLocationName(), rhs.getLocationName());
            }
        });
    }

    /**
     * The position indexes the adapter's current, possibly filtered, contents.
     */
    private void selectItem(int position) {
        selectLocation(mListAdapter.getItem(position));
    }

    /**
     * The choice is written to preferences before FindLanguageActivity starts, and its id is
     * passed in the "LocationId" extra.
     */
    private void selectLocation(LocationDataType selectedLocation) {
        saveLocationInPreferences(selectedLocation);

        Intent i = new Intent(this, FindLanguageActivity.class);
        i.putExtra("LocationId", selectedLocation.getLocationId());
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * The text is kept for highlighting in getView, then an asynchronous filter pass starts; its
     * completion listener rebuilds the section cache. Before the first load finishes there is no
     * adapter and nothing happens.
     */
    private void setFilterText(String filterText) {
        if (mListAdapter != null) {
            mListAdapter.setFilterText(filterText);
            mListAdapter.getFilter().filter(filterText, mFilterCompleteListener);
        }
    }

    /**
     * Any previous task that has not finished is cancelled and dropped before a new one starts, so
     * at most one refresh is tracked at a time.
     */
    private void refreshData() {
        Log.d(LOG_TAG, "refreshData");

        if (mRefreshCountryDataTask != null) {
            if (mRefreshCountryDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mRefreshCountryDataTask.cancel(true);
            }
            mRefreshCountryDataTask = null;
        }

        mRefreshCountryDataTask = new RefreshCountryDataTask();
        mRefreshCountryDataTask.executeConcurrently();
    }

    private HashMap<String, String> getAlternateLocations() {
        // Only alternate names that differ from the location's default name are read, ordered by
        // id and then by name, so the joined names come out in ascending order.
        String getAlternateLocationsSQL =
            "SELECT A.grn_location_id, A.location_name FROM AlternateLocationName A WHERE " +
            "A.location_name <> (SELECT L.default_location_name FROM Location L WHERE L.grn_location_id=A.grn_location_id) " +
            "ORDER BY 1 ASC,2 ASC;";

        HashMap<String, String> alternateLocations = new HashMap<>();

        //
        // Get the handle to the DB.
        //
        if (!verifyDatabaseExistence())
            return alternateLocations;
        FiveFishDatabaseHelper dbOpenHelper = new FiveFishDatabaseHelper();
        synchronized (dbOpenHelper.getDbLock()) {
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

            Cursor c = db.rawQuery(getAlternateLocationsSQL, null);

            if (c.moveToFirst()) {
                do {
                    String grnLocationID = c.getString(0);
                    String alternateLocationName = c.getString(1);

                    // Several names for one id are joined with ", ", e.g. rows (X, "B") then (X,
                    // "C") give "B, C".
                    if (alternateLocations.containsKey(grnLocationID)) {
                        String alternateNames = alternateLocations.get(grnLocationID);
                        alternateLocations.put(grnLocationID, alternateNames + ", " + alternateLocationName);
                    }
                    else {
                        alternateLocations.put(grnLocationID, alternateLocationName);
                    }
                } while (c.moveToNext());
            }

            //
            // Close the cursor and database.
            //
            c.close();
            db.close();
        }

        return alternateLocations;
    }

    /**
     * Adds one extra entry ahead of the standard list; null ids and ids already in the list are
     * skipped, so each extra appears once.
     */
    private void addLocationIfNotPresent(ArrayList<LocationDataType> locations, HashMap<String, String> alternateLocations, String extraGrnLocationId,
                                         LocationDataType.LocationCategory locationCategory) {
        if (extraGrnLocationId == null)
            return;

        //
        // Check to make sure the location is not in the list.
        //
        for (int i=0; i<locations.size(); i++) {
            if (locations.get(i).getLocationId().equals(extraGrnLocationId))
                return;
        }

        //
        // Retrieve details from the location.
        //
        LocationDataType location;
        // The "all" category gets a placeholder with the localized label, empty id and code, and
        // type 0, not read from the database; other ids are loaded and skipped if nothing is
        // found.
        if (locationCategory == LocationDataType.LocationCategory.LocationCategoryAll) {
            location = new LocationDataType(getString(R.string.location_all), "", "", 0, locationCategory);
        }
        else {
            location = LocationDataType.loadFromDatabase(this, extraGrnLocationId, locationCategory);
            if (location == null)
                return;
        }

        //
        // Add the location to the list.
        //
        String locationName = location.getLocationName();
        location.setLocationName(addAlternateNamesForLocation(locationName, extraGrnLocationId, alternateLocations));
        locations.add(location);
    }

    /**
     * Shows the progress indicator in onPreExecute, builds the combined list in doInBackground,
     * and installs a new adapter in onPostExecute; onCancelled hides the indicator only for the
     * current task.
     */
    private class RefreshCountryDataTask extends ConcurrentAsyncTask<Void, Void, ArrayList<LocationDataType>> {
        @Override
        protected void onPreExecute() {
            showIndeterminateProgressIndicator(true);
        }

        @Override
        protected ArrayList<LocationDataType> doInBackground(Void... params) {
            Log.d(LOG_TAG, "RefreshCountryDataTask: doInBackground: START");

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

            HashMap<String, String> alternateLocations = getAlternateLocations();

            UserPreferencesV2 userPrefs = UserPreferencesV2.getInstance();
            // Type 3 is always included and the preferences add 1 and 2; with both enabled the
            // list is "3,1,2", which replaces @TYPES@ inside IN(...).
            String loc_types = "3";
            if (userPrefs.getCountryShowContinents()) {
                loc_types += ",1";
            }
            if (userPrefs.getCountryShowRegions()) {
                loc_types += ",2";
            }
            String getLocationSQL = GET_LOCATIONS_SQL.replace("@TYPES@", loc_types);

            // A stored country code for the IP address is turned into a location id; without one,
            // that extra is left out because addLocationIfNotPresent ignores null.
            String countryCodeFromIpAddress = UserPreferences.getInstance().getCountryOfIpAddress(null);
            String grnLocationIdFromIpAddress = null;
            if (countryCodeFromIpAddress != null) {
                grnLocationIdFromIpAddress = LocationUtils.getLocationIdForCountryCode(countryCodeFromIpAddress);
            }

            //
            // Add the extra locations ahead of the standard list.
            //
            ArrayList<LocationDataType> list = new ArrayList<>();

            LocationDataType.LocationCategory locationCategory;

            // The call order fixes the order of the extras: the "all" entry first, then network
            // operator, SIM, default locale, IP address and at most five recent ids, each skipped
            // if already listed.
            locationCategory = LocationDataType.LocationCategory.LocationCategoryAll;
            addLocationIfNotPresent(list, alternateLocations, "", locationCategory);

            locationCategory = LocationDataType.LocationCategory.LocationCategoryOther;
            addLocationIfNotPresent(list, alternateLocations, LocationUtils.getLocationIdOfNetworkOperator(), locationCategory);
            addLocationIfNotPresent(list, alternateLocations, LocationUtils.getLocationIdOfSimOperator(), locationCategory);
            addLocationIfNotPresent(list, alternateLocations, LocationUtils.getLocationIdOfDefaultLocale(), locationCategory);

            addLocationIfNotPresent(list, alternateLocations, grnLocationIdFromIpAddress, locationCategory);

            ArrayList<String> recentLocationIds = UserPreferences.getInstance().getRecentLocationIDs();
            for (int i=0; i<Math.min(5, recentLocationIds.size()); i++) {
                addLocationIfNotPresent(list, alternateLocations, recentLocationIds.get(i), locationCategory);
            }

            Log.d(LOG_TAG, "RefreshCountryDataTask: doInBackground: getlocationsFromSQL: " + getLocationSQL);
            // Standard entries are appended after the extras without checking for repeats, so a
            // recent location can show both above the separator and in the alphabetical part.
            list.addAll(getlocationsFromSQL(getLocationSQL, alternateLocations, LocationDataType.LocationCategory.LocationCategoryStandard));

            Log.d(LOG_TAG, "RefreshCountryDataTask: doInBackground: END");
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<LocationDataType> result) {
            Log.d(LOG_TAG, "RefreshCountryDataTask: onPostExecute: START");

            // A new adapter is built for each load; its constructor finds the separator and fills
            // the section cache from the unfiltered list.
            mListAdapter = new CountriesListAdapter(FindCountryActivity.this, R.layout.list_item_find_country, R.id.list_item_text, result);
            // The eligibility callback returns true only for standard-category entries.
            mListAdapter.setFilterEligigbility(new CustomizableArrayAdapter.FilterEligibility<LocationDataType>() {
                @Override
                public boolean isEligibleForFilter(LocationDataType value) {
                    return value.getLocationCategory() == LocationDataType.LocationCategory.LocationCategoryStandard;
                }
            });
            mCountryListView.setAdapter(mListAdapter);
            // The section index is invalidated because the cached positions now belong to the new
            // adapter.
            mCountryListView.invalidateSectionIndexer();

            mCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            });

            mCountryListView.setTextFilterEnabled(true);

            //
            // Now we have cached the sections (alphabet) positions, refresh the query text to do the filter and table
            // setup.
            //
            if (mSearchView != null)
                setFilterText(mSearchView.getQuery().toString());

            if (mScrollPosToRestore != 0) {
                //
                // Clear the pending values so they are applied only once.
                //
                final int pos = mScrollPosToRestore;
                final int offset = mScrollOffsetToRestore;
                mScrollPosToRestore = 0;
                mScrollOffsetToRestore = 0;

                //
                // Restore the ListView scroll position.
                //
                mCountryListView.postDelayed(new Runnable() {
                    public void run() {
                        mCountryListView.setSelectionFromTop(pos, offset);
                        Log.d(LOG_TAG, "CountryFragment: Runnable: pos=" + pos + ", offset=" + offset);
                    }
                }, 250);
            }

            // Cleared on success so onPause and refreshData see no running task.
            mRefreshCountryDataTask = null;
            showIndeterminateProgressIndicator(false);

            Log.d(LOG_TAG, "RefreshCountryDataTask: onPostExecute: END");
        }

        @Override
        protected void onCancelled() {
            // State is cleared only when this task is still current; a task cancelled by
            // refreshData finds the field pointing at its replacement and leaves that task's
            // indicator showing.
            if (mRefreshCountryDataTask == this || mRefreshCountryDataTask == null) {
                mRefreshCountryDataTask = null;
                showIndeterminateProgressIndicator(false);
            }
            super.onCancelled();
        }
    }

    public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            clearFilterText();
        }
        else {
            // Surrounding spaces are trimmed, e.g. " fra " filters on "fra".
            setFilterText(newText.toString().trim());
        }

        //
        // Scroll back to the top once the filtered list has settled.
        //
        if (mCountryListView != null) {
            mCountryListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCountryListView != null)
                        mCountryListView.setSelectionFromTop(0, 0);
                }
            }, 250);
        }
        return true;
    }

    /**
     * Clears the highlight text and runs an empty filter pass, then notifies the list so rows
     * repaint without highlights.
     */
    private void clearFilterText() {
        if (mListAdapter != null) {
            mListAdapter.setFilterText("");
            mListAdapter.getFilter().filter("", mFilterCompleteListener);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Submitting only drops focus; filtering already happened as the text changed, and returning
     * true marks the event handled.
     */
    public boolean onQueryTextSubmit(String query) {
        Log.d(LOG_TAG, "onQueryTextSubmit");

        //
        // Hide the Android keyboard and deselect the Search EditText in the SearchView.
        //
        if (mSearchView != null)
            mSearchView.clearFocus();

        return true;
    }

    /**
     * Rows above the separator position are the extras, drawn in italics on a special background;
     * the fast-scroll letters index only the part of the list from the separator on.
     */
    private static class CountriesListAdapter extends CustomizableArrayAdapter<LocationDataType> implements SectionIndexer {

        private static String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private String mFilterText;
        /**
         * For each letter, the row where entries with that initial or later begin in the current,
         * possibly filtered, list.
         */
        private int[] mSectionPositionCache = new int[mSections.length()];
        /**
         * Index of the first standard-category entry, or -1 when there is none; fixed at
         * construction.
         */
        private int mSeparatorPosition = -1;
        /**
         * Item count at construction; a different getCount means a filter is active.
         */
        private int mUnfilteredCount = 0;

        public CountriesListAdapter(Context context, int resource, int textViewResourceId, List<LocationDataType> locationDataTypes) {
            super(context, resource, textViewResourceId, locationDataTypes);

            // The separator is the first standard entry, e.g. one "all" entry followed by two
            // other extras puts it at 3.
            mUnfilteredCount = locationDataTypes.size();

            //
            // Cache the index position of the first item to be sorted alphabetically.
            //
            for (int i=0; i<locationDataTypes.size(); i++)
                if (locationDataTypes.get(i).getLocationCategory() == LocationDataType.LocationCategory.LocationCategoryStandard && mSeparatorPosition == -1)
                    mSeparatorPosition = i;

            refillSectionPositionCache();
        }

        /**
         * Unfiltered lists use the stored separator; filtered lists use 0, so no row is italic, on
         * the special background or marked with the separator line.
         */
        private int getSeparatorPosition() {
            return (mUnfilteredCount == getCount()) ? mSeparatorPosition : 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = convertView;

            // Recycled rows are reused; new ones are inflated without a parent.
            if (resultView == null) {
                LayoutInflater viewFactory = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                resultView = viewFactory.inflate(R.layout.list_item_find_country, null);
            }

            //
            // Display the extra locations above the separator in italics.
            //
            TextView topView = (TextView) resultView.findViewById(R.id.list_item_text);
            TextView bottomView = (TextView) resultView.findViewById(R.id.list_item_text_2);
            topView.setTypeface(null, (position < getSeparatorPosition()) ? Typeface.ITALIC : 0);

            String locationName = getItem(position).getLocationName();

            //
            // Alternate names follow a tab character.
            //
            int separatorIndex = locationName.indexOf('\t');
            // A tab after index 0 splits the main name from the alternates, e.g. "Germany\t
            // Deutschland" shows "Germany" on top and " Deutschland" below; both halves get
            // highlighting.
            if (separatorIndex > 0) {
                String displayName = locationName.substring(0, separatorIndex);
                topView.setText(getStyledTextForFilterOccurrences(displayName, mFilterText), TextView.BufferType.SPANNABLE);
                String alternateNames = locationName.substring(separatorIndex + 1);
                bottomView.setText(getStyledTextForFilterOccurrences(alternateNames, mFilterText), TextView.BufferType.SPANNABLE);
                bottomView.setVisibility(View.VISIBLE);
            }
            else {
                topView.setText(getStyledTextForFilterOccurrences(locationName, mFilterText), TextView.BufferType.SPANNABLE);
                bottomView.setText("");
                bottomView.setVisibility(View.GONE);
            }

            ImageView flagView = (ImageView)resultView.findViewById(R.id.flag);
            // The flag is looked up from id and country code and cleared when none exists, so a
            // recycled row keeps no earlier flag.
            Bitmap flag = FlagUtils.getBitmapForFlagFromLocation(getContext(), getItem(position).getLocationId(), getItem(position).getLocationCountryCode());
            if (flag != null)
                flagView.setImageBitmap(flag);
            else
                flagView.setImageDrawable(null);

            View separatorView = resultView.findViewById(R.id.separator);
            // The separator line is shown on the first standard row and only when the list is
            // unfiltered.
            separatorView.setVisibility((getCount() == mUnfilteredCount && position == getSeparatorPosition()) ? View.VISIBLE : View.GONE);

            //
            // Locations above the separator are placed on a 'special' background.
            //
            CardView cardView = (CardView) resultView.findViewById(R.id.listItemCard);
            cardView.setCardBackgroundColor((position < getSeparatorPosition()) ? ContextCompat.getColor(getContext(), R.color.cardview_background_special_countries) : Color.WHITE);

            return resultView;
        }

        public void setFilterText(String filterText) {
            this.mFilterText = filterText;
        }

        public int getCount() {
            return super.getCount();
        }

        public Filter getFilter() {
            return super.getFilter();
        }

        @Override
        public Object[] getSections() {
            String[] sections = new String[mSections.length()];

            for (int i = 0; i < mSections.length(); i++) {
                sections[i] = "" + mSections.charAt(i);
            }

            return sections;
        }

        /**
         * Sections past the end map to the last letter's row; section 0 and negative sections map
         * to row 0, the very top, including the extras.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section >= mSectionPositionCache.length) {
                if (mSectionPositionCache.length > 0)
                    return mSectionPositionCache[mSectionPositionCache.length - 1];
            } else if (section > 0)
                return mSectionPositionCache[section];

            return 0;
        }

        /**
         * Walks the rows from the separator and gives each letter the first row whose initial
         * collates at or after it; e.g. rows 3 "Albania", 4 "Brazil", 5 "Denmark" give A=3, B=4,
         * C=5, D=5, and E to Z all get the last row, 5.
         */
        public void refillSectionPositionCache() {
            //
            // Reorganise all the sections based on the available data's initial letter.
            //
            int s = 0;
            Locale locale = Locale.getDefault();
            java.text.Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            //
            // Start seeking section positions from the separator position (0 when the list is filtered).
            //
            for (int i = Math.max(0, getSeparatorPosition()); i < getCount() && s < mSections.length(); i++) {
                // Rows with empty names are skipped and never start a section.
                if (getItem(i).getLocationName().length() > 0) {
                    char itemNameChar = getItem(i).getLocationName().substring(0, 1).toUpperCase(locale).charAt(0);
                    // One row can fill several letters at once when letters in between have no
                    // entries, as C and D share row 5 in the example above.
                    while (s < mSections.length() && collator.compare(String.valueOf(itemNameChar), String.valueOf(mSections.charAt(s))) >= 0)
                        mSectionPositionCache[s++] = i;
                }
            }

            //
            // Update rest of unused sections.
            //
            while (s < mSections.length()) {
                // Letters after the last row's initial are set to the last row's position.
                mSectionPositionCache[s++] = Math.max(0, getCount() - 1);
            }

        }

        /**
         * Reverse of getPositionForSection: finds the last letter whose cached row is at or before
         * the position.
         */
        @Override
        public int getSectionForPosition(int position) {
            //
            // Seek the section in our cache based on the next known position of the available sections.
            //
            if (mSectionPositionCache.length > 0 && position < mSectionPositionCache[0])
                return 0;

            // With A=8 and B=10, position 9 meets the first larger entry at B and returns A; a
            // position before every cached row is handled above and returns 0.
            for (int i = 0, lastPos = 0; i < mSections.length(); i++) {
                //
                // If we have the next position, we can assume whether we are in this section.
                // i.e. sectionPositionCache[A(0)] = 8; // is 'A'
                //      sectionPositionCache[B(1)] = 10; // is 'B'
                //      position = 9
                //
                if (mSectionPositionCache[i] > position && lastPos <= position)
                    return i - 1;

                lastPos = mSectionPositionCache[i];
            }

            //
            // Assume 'Z', if we cannot find the section.
            //
            return mSections.length() - 1;
        }
    }

    /**
     * Tries the filter with its first letter capitalized, then as typed, and wraps the first match
     * at a word start in a font tag; e.g. filter "uni" on "United Kingdom" yields "<font
     * color='#...'>Uni</font>ted Kingdom".
     */
    private static Spanned getStyledTextForFilterOccurrences(String s, String filterText) {
        if (!TextUtils.isEmpty(filterText)) {
            //
            // First search for the String with the first character capitalized, then if
            // no check without capitalization (for '1st' strings, for example).
            //
            String capFilterText = filterText.substring(0, 1).toUpperCase(Locale.getDefault()) +
                    filterText.substring(1);

            // Both checks are case-sensitive, so "kingdom" finds nothing in "United Kingdom" as
            // typed but matches once capitalized.
            if (findOccurenceOfStringAtWordBoundary(s, capFilterText)) {
                s = highlightOccurenceOfStringAtWordBoundary(s, capFilterText, mTextHighlightColor);
            } else if (findOccurenceOfStringAtWordBoundary(s, filterText)) {
                s = highlightOccurenceOfStringAtWordBoundary(s, filterText, mTextHighlightColor);
            }
        }

        // Html.fromHtml turns the font tag into a colour span; names without a match are still
        // passed through it unchanged in text.
        return Html.fromHtml(s);
    }

    private static boolean findOccurenceOfStringAtWordBoundary(String target, String findStr) {
        try {
            // Pattern.quote makes the filter literal, so characters such as '.' or '(' typed by
            // the user match themselves; \b requires the match to start at a word boundary.
            Pattern p = Pattern.compile("\\b" + Pattern.quote(findStr));
            Matcher m = p.matcher(target);
            return m.find();
        }
        catch (PatternSyntaxException e) {
            Log.e(LOG_TAG, "findOccurenceOfStringAtWordBoundary: threw exception: " + e.getMessage());
            return false;
        }
    }

    private static String highlightOccurenceOfStringAtWordBoundary(String target, String findStr, String highlightColor) {
        try {
            // Only the first boundary match is wrapped; quoteReplacement keeps any '$' or '\' in
            // the filter text literal in the replacement.
            String replaceStr = "<font color='#" + highlightColor + "'>" + findStr + "</font>";
            return target.replaceFirst("\\b" + Pattern.quote(findStr), Matcher.quoteReplacement(replaceStr));
        }
        catch (PatternSyntaxException e) {
            Log.e(LOG_TAG, "highlightOccurenceOfStringAtWordBoundary: threw exception: " + e.getMessage());
            return target;
        }
    }

    /**
     * Alternate names after the tab are stripped before saving, so "Germany\t Deutschland" is
     * stored as "Germany"; the recent-locations list is updated only for type 3, the type every
     * location query includes.
     */
    private static void saveLocationInPreferences(LocationDataType location) {
        String locationName = location.getLocationName();
        int separatorindex = locationName.indexOf('\t');
        if (separatorindex > 0) {
            locationName = locationName.substring(0, separatorindex);
        }

        //
        // Save in the app preferences.
        //
        UserPreferences userPrefs = UserPreferences.getInstance();
        userPrefs.setLocationName(locationName);
        userPrefs.setLocationID(location.getLocationId());
        userPrefs.setLocationCountryCode(location.getLocationCountryCode());

        //
        // If the user selected a country then we can cache its selection.
        //
        if (location.getLocationType() == 3)
            userPrefs.updateRecentLocationIDs();
    }

    private static final String GET_LOCATIONS_SQL =
            "SELECT DISTINCT LO.default_location_name, LO.grn_location_id, LO.country_code, LO.location_type " +
                    "FROM Location LO " +
                    "WHERE LO.location_type IN(@TYPES@) AND EXISTS" +
                    "(SELECT 1 FROM LocationLanguages LL INNER JOIN Languages LA ON LA.grn_language_id=LL.language_id" +
                    "            WHERE LL.location_id=LO.grn_location_id LIMIT 1)" +
                    "ORDER BY 1 ASC;";
}
