/*
 * Shows the languages for the currently selected location as a searchable, alphabetically indexed
 * list, and opens the library screen for the language the user taps. Each onResume starts a
 * RefreshLanguageDataTask. It reads the location and two list preferences on the UI thread, then
 * loads the languages in the background, reusing the previous result when those inputs have not
 * changed. It then builds a new LanguagesListAdapter, reapplies the search-view query as a filter
 * and restores any saved scroll position. The refresh task field and mFilterActive together
 * decide, in showEmptyViewIfRequired, whether the list or a status message is visible. Menu
 * toggles and the expand-search button write preferences and start a new refresh.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.common.ConnectionResult;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.global.FlagUtils;
import net.landerio.fivefish.global.LocalizationUtils;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.CustomizableArrayAdapter;
import net.landerio.fivefishv2.widget.HelpOverlayBubble;
import net.landerio.fivefishv2.widget.ListViewWithSectionIndexerFix;
import net.landerio.fivefishv2.widget.OverlayPanel;

/**
 * The query listener is attached in onCreateOptionsMenu and again in every onResume, and detached
 * in onPause, so search text only drives the adapter filter while the activity is in the
 * foreground.
 */
public class FindLanguageActivity extends ActivityBase implements SearchView.OnQueryTextListener {
    private final static String LOG_TAG = "FindLanguageActivity";

    private LanguagesListAdapter mListAdapter;
    private ListViewWithSectionIndexerFix mLanguageListView;
    private TextView mCountryNameView;
    private ImageView mFlagView;
    private RelativeLayout mCountryLayout;
    private Menu mOptionsMenu;
    private RefreshLanguageDataTask mRefreshLanguageDataTask;

    private boolean mIsMappingSupported;
    private TextView mEmptyView;
    /**
     * True from onResume until onPause. Two actions happen only while it is set:
     * onCreateOptionsMenu applying the saved iconified state, and showEmptyViewIfRequired opening
     * or focusing the search view.
     */
    private boolean mIsRunning;

    /**
     * These two fields carry the search view's query and collapsed state across instance-state
     * saves and nav-drawer openings; onCreateOptionsMenu writes them back into a newly created
     * search view.
     */
    private boolean mSearchViewIsIconified = true;
    private String mSearchViewTextToReinstate;

    /**
     * Set when a filter request is queued and cleared by mFilterCompleteListener; while it is
     * true, showEmptyViewIfRequired hides the list and shows a "finding" message instead of a
     * possibly stale empty result.
     */
    private boolean mFilterActive;
    private FrameLayout mContentFrame;
    private SearchView mSearchView;

    private RelativeLayout mExpandSearchLayout;
    private TextView mIndigenousOnlyTextViewP;
    private TextView mIndigenousOnlyTextViewL;

    /**
     * Written by the scroll listener and onSaveInstanceState, read back from the bundle in
     * onRestoreInstanceState, and reset to 0 by onPostExecute once it schedules the restore, so a
     * later refresh does not jump again.
     */
    private int mScrollPosToRestore = 0;
    private int mScrollOffsetToRestore = 0;

    // Results of the last language data refresh, with the settings they were computed for
    private boolean mSavedWantNonIndigenous;
    /**
     * Held only by this activity instance. A refresh whose location id and both flags equal the
     * saved ones returns this list without querying again.
     */
    private ArrayList<LanguageDataType> mSavedLanguages;
    private boolean mSavedShowAlternameNames;
    private String mSavedLocationId;
    /**
     * Static so the static LanguagesListAdapter can read it in getView; it is overwritten by each
     * onCreate.
     */
    private static String mTextHighlightColor;

    /**
     * Passed to every filter request so the empty view and section cache are updated once the
     * asynchronous filter has produced its result.
     */
    private Filter.FilterListener mFilterCompleteListener;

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
        setLeftDrawerFeatureEnabled(false);
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        mContentFrame = (FrameLayout)findViewById(R.id.content_frame);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into the base class's content frame, with attachment, so the rest of the base
        // layout, including its overlay frame, stays in place.
        inflater.inflate(R.layout.activity_find_language, mContentFrame);

        // Check for Maps
        mIsMappingSupported = FivefishV2Application.isGooglePlayServicesAvailable() == ConnectionResult.SUCCESS;

        // Get the colour for highlighted characters as an "rrggbb" hex string (alpha removed)
        mTextHighlightColor = Integer.toHexString(ContextCompat.getColor(this, R.color.search_string_highlight) & 0x00ffffff);

        // Find the location that was provided as an extra in the intent
        Intent intent = getIntent();
        // The extra is an id string, where "" means no location has been chosen yet; any other
        // value is looked up in the database.
        String locationUid = intent.getStringExtra("LocationId");
        LocationDataType location;
        // An empty id builds an in-memory entry with category All and empty id and country code,
        // so the preferences end up with "" as the location id.
        if (locationUid.equals("")) {
            // This occurs if the user has not yet selected a location
            location = new LocationDataType(getString(R.string.text_location_all_choice_text), "", "", 0, LocationDataType.LocationCategory.LocationCategoryAll);
        } else {
            // Find the object for the passed-in location
            location = LocationDataType.loadFromDatabase(this, locationUid, LocationDataType.LocationCategory.LocationCategoryOther);
        }

        // When the database lookup returns null the stored location preferences are left as they
        // were, and the refresh uses that earlier location.
        if (location != null) {
            // Update the user preferences with the given location
            saveLocationInPreferences(location);
        }

        // Find the views that we need a reference to
        mLanguageListView = (ListViewWithSectionIndexerFix)findViewById(R.id.lstLanguage);
        mCountryNameView = (TextView)findViewById(R.id.txtLanguageListCountryName);
        mFlagView = (ImageView)findViewById(R.id.imgLanguageListFlag);
        mCountryLayout = (RelativeLayout)findViewById(R.id.rlCountry);
        mExpandSearchLayout = (RelativeLayout)findViewById(R.id.rl_expand_search);
        mIndigenousOnlyTextViewP = (TextView)findViewById(R.id.txt_bottom_location_indigenous_only_p);
        mIndigenousOnlyTextViewL = (TextView)findViewById(R.id.txt_bottom_location_indigenous_only_l);
        mEmptyView = (TextView)findViewById(android.R.id.empty);
        mLanguageListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only track the scroll position while the list has items
                if (totalItemCount > 0) {
                    // Recording is skipped when the item count is 0, because onPause detaches the
                    // adapter; this way the last real position survives until onSaveInstanceState
                    // reads it.
                    mScrollPosToRestore = mLanguageListView.getFirstVisiblePosition();
                    View v = mLanguageListView.getChildAt(0);
                    mScrollOffsetToRestore = (v == null) ? 0 : v.getTop();
                }
            }
        });

        // Set the scroll indicator to persistent
        mLanguageListView.setFastScrollAlwaysVisible(true);

        // Every filter request from setFilterText and clearFilterText ends here; filtering runs
        // asynchronously, so this is where the activity learns the result count.
        mFilterCompleteListener = new Filter.FilterListener() {
            public void onFilterComplete(int count) {
                // The flag must be cleared before showEmptyViewIfRequired runs; otherwise that
                // method stays in its "finding" branch and keeps the list hidden.
                mFilterActive = false;
                showEmptyViewIfRequired(count);
                // Filtering changes which item sits at each position, so the letter-to-position
                // cache must be rebuilt or the fast-scroll letters would jump to wrong rows.
                mListAdapter.refillSectionPositionCache();
            }
        };

        // Click handler for "Expand Search" button
        ((Button)findViewById(R.id.btn_expand_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Include alternate names for languages, and languages that are for non-indigenous populations
                UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();
                // Turning on both preferences makes LanguagesListAdapter.shouldShowExpandSearch
                // false for the next adapter, so the panel stays hidden after the refresh.
                userPreferencesV2.setLanguageShowAlternameNames(true);
                userPreferencesV2.setLanguageShowNonIndigenous(true);

                // Clear caches to force re-query
                LocalizationUtils.clearLanguagesCache();

                // The panel and both indigenous-only notices are hidden at once rather than
                // waiting for onPostExecute, which would otherwise recompute them only after the
                // new query finishes.
                mExpandSearchLayout.setVisibility(View.GONE);
                mIndigenousOnlyTextViewP.setVisibility(View.GONE);
                mIndigenousOnlyTextViewL.setVisibility(View.GONE);

                // Re-query
                refreshData();
            }
        });
    }

    @Override
    protected void initialiseOverlayElements(String overlayName) {
        // Fills the shared help overlay's header and body for the overlay identified by
        // overlayName; names other than the two handled here leave the text untouched.
        TextView overlayTextViewHdr = (TextView)findViewById(R.id.tv_overlay_hdr);
        TextView overlayTextViewBody = (TextView)findViewById(R.id.tv_overlay_body);

        if (overlayName.equals("HasFindOverlayBeenShown")) {
            overlayTextViewHdr.setText(getString(R.string.overlay_language_select_hint_title));
            overlayTextViewBody.setText(getString(R.string.overlay_language_select_hint_body));
        } else if (overlayName.equals("HasCountrySelectOverlayBeenShown")) {
            overlayTextViewHdr.setText(getString(R.string.overlay_language_select_hint_title));

            // Find the correct location name and replace the %1$s token
            String locationName = UserPreferences.getInstance().getLocationName();
            // No stored location name means no location was chosen, so the "all locations" label
            // is put into the hint text instead.
            if (locationName == null) {
                locationName = getString(R.string.text_location_all_choice_text);
            }

            overlayTextViewBody.setText(String.format(getString(R.string.overlay_country_select_hint_body), locationName));
        }
    }

    @Override
    protected void positionOverlayElements(String overlayName) {
        // The overlay frame's screen position is subtracted from the country box's position so
        // that every coordinate below is relative to the overlay frame.
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.flContentFrameOverlay);
        int[] location = new int[2];
        frameLayout.getLocationOnScreen(location);
        int overlayFrameX = location[0];
        int overlayFrameY = location[1];

        // Find the country box on-screen
        View countryDiv = findViewById(R.id.rlCountry);

        // Compute the centroid of the country box to use as a circle centroid
        countryDiv.getLocationOnScreen(location);
        // Worked example: a country box at (100, 300) relative to the frame, 400 wide and 200
        // high, gives a circle centre of (300, 400) and a radius of min(196, 98) = 98.
        int countryDivX = location[0] - overlayFrameX;
        int countryDivY = location[1] - overlayFrameY;
        int circleX = countryDivX + countryDiv.getWidth() / 2;
        int circleY = countryDivY + countryDiv.getHeight() / 2;

        // Find the overlay bubble
        View hintView = findViewById(R.id.rlMessageBubble);
        HelpOverlayBubble.PointerAlignment pointerAlignment = HelpOverlayBubble.PointerAlignment.BOTTOMCENTER;

        // Find the panel
        OverlayPanel panel = (OverlayPanel)findViewById(R.id.overlayPanel);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)hintView.getLayoutParams();

        // Compute the radius of the circle
        int circleRadius = (int)Math.min((double)countryDiv.getWidth() * .49, (double)countryDiv.getHeight() * .49);

        // Use the circle as a guide to position the overlay bubble, centered if portrait mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pointerAlignment = HelpOverlayBubble.PointerAlignment.LEFTCENTER;
            // Landscape puts the bubble to the right of the circle with the pointer on its left.
            // With the example box: the circle is moved to x = 100 + 98 + 40 = 238, the bubble's
            // left margin is 100 + 196 + 20 = 316, and the bubble is centred vertically on the
            // box.
            circleX = countryDivX + circleRadius + 40;
            params.leftMargin = countryDivX + circleRadius * 2 + 20;
            params.topMargin = countryDivY + (countryDiv.getHeight() - hintView.getHeight()) / 2;
        } else {
            params.leftMargin = countryDivX + (countryDiv.getWidth() - hintView.getWidth()) / 2;
            // Portrait centres the bubble horizontally over the box and places it above the
            // circle. With the example box and a 150-high bubble, the top margin is max(0, 400 -
            // 98 - 150 + 20) = 172; the max keeps it from going off the top.
            params.topMargin = Math.max(0, (countryDivY + countryDiv.getHeight() / 2) - circleRadius - hintView.getHeight() + 20);
        }

        hintView.setLayoutParams(params);

        setupOverlayHelpText(hintView, pointerAlignment);

        // The panel highlights the circle around the country box, which the bubble's pointer
        // refers to.
        panel.setHighlightedRegion(circleX, circleY, circleRadius);
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        // Cancelling the refresh task and clearing the field means onCancelled sees no newer task,
        // so it hides the progress indicator.
        mIsRunning = false;
        if (mRefreshLanguageDataTask != null) {
            if (mRefreshLanguageDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mRefreshLanguageDataTask.cancel(true);
            }
            mRefreshLanguageDataTask = null;
        }

        // Detaching the adapter empties the list; this is why onScroll ignores zero counts and
        // onSaveInstanceState falls back on the tracked position.
        mLanguageListView.setAdapter(null);
        unregisterAudioSampleListView();

        super.onPause();

        if (mSearchView != null) {
            // With the listener removed, clearing focus or any text change during teardown cannot
            // start filtering on a detached adapter.
            mSearchView.setOnQueryTextListener(null);
            mSearchView.clearFocus();
        }
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        // Set before super.onResume so code run from there, and from showEmptyViewIfRequired later
        // in this method, treats the activity as running.
        mIsRunning = true;
        super.onResume();

        registerAudioSampleListView(mLanguageListView);

        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(this);
        }

        mFilterActive = false;

        // A second refreshData is scheduled 250 ms later; it cancels the task started just below
        // if that task has not finished, then starts a new one.
        mLanguageListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshData();
            }
        }, 250);

        handleOverlayDisplay("HasCountrySelectOverlayBeenShown", R.layout.help_overlay, R.id.llOverlayMaster);
        // The immediate refresh clears the adapter and shows the "finding" state in its
        // onPreExecute before the delayed call runs.
        refreshData();

        // Refresh the options menu
        if (mOptionsMenu != null) {
            // The menu is prepared again because the preferences and location may have changed
            // while the activity was paused.
            onPrepareOptionsMenu(mOptionsMenu);
        }

        // Set the title in the toolbar differently depending on orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UserPreferences userPreferences = UserPreferences.getInstance();
            String locationId = userPreferences.getLocationID();
            String locationName = userPreferences.getLocationName();
            // In landscape the country header is hidden by onPostExecute, so the toolbar title
            // carries the location name, or the "all locations" label when no id is stored.
            if (locationId == null) {
                setTitle(getString(R.string.text_location_all_choice_text));
            } else {
                setTitle(String.format(getString(R.string.location_subtitle), locationName));
            }
        } else {
            setTitle(getString(R.string.find_activity_title));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // A samples overlay that was on screen when state was saved is shown again after
        // recreation.
        if (savedInstanceState.getBoolean("SampleOverlayIsDisplayed", false)) {
            handleOverlayDisplay("HasAudioSamplesOverlayBeenShown", R.layout.help_overlay_samples, R.id.llOverlayMaster);
        }

        mSearchViewTextToReinstate = savedInstanceState.getString("searchViewQuery");
        // Only reapplies the saved query as a filter if an adapter already exists; a null or empty
        // query counts as empty and clears the filter. The stored text is also put back into the
        // search view by onCreateOptionsMenu.
        onQueryTextChange(mSearchViewTextToReinstate);

        mSearchViewIsIconified = savedInstanceState.getBoolean("searchViewIsIconified", true);
        if (mSearchView != null) {
            // Posted so that the search view's own state restore cannot override the saved
            // collapsed state.
            mSearchView.post(new Runnable() {
                public void run() {
                    mSearchView.setIconified(mSearchViewIsIconified);
                }
            });
        }

        // These values are consumed by onPostExecute, which scrolls to them once the new adapter
        // is in place.
        mScrollPosToRestore = savedInstanceState.getInt("languageListScrollPos", 0);
        mScrollOffsetToRestore = savedInstanceState.getInt("languageListScrollOffset", 0);
        Log.d(LOG_TAG, "onViewCreated: pos=" + mScrollPosToRestore + ", offset=" + mScrollOffsetToRestore);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        if (mSearchView != null) {
            // The current text and collapsed state are copied into the fields as well as the
            // bundle, so onCreateOptionsMenu can use them if the menu is rebuilt.
            mSearchViewTextToReinstate = mSearchView.getQuery().toString();
            mSearchViewIsIconified = mSearchView.isIconified();
            savedInstanceState.putString("searchViewQuery", mSearchViewTextToReinstate);
            savedInstanceState.putBoolean("searchViewIsIconified", mSearchViewIsIconified);
        }

        // keep track of whether the overlay is displaying
        savedInstanceState.putBoolean("SampleOverlayIsDisplayed", isOverlayDisplayed("HasAudioSamplesOverlayBeenShown"));

        // Save the scroll position and offset if available.  If the list reports the top
        // position, fall back on the scroll position tracked earlier.
        int pos = mLanguageListView.getFirstVisiblePosition();
        View v = mLanguageListView.getChildAt(0);
        int offset = v == null ? 0 : v.getTop();
        // Position 0 with offset 0 also results after onPause has detached the adapter, so a
        // tracked non-zero position is preferred. Example: tracked row 42, offset -12, list now
        // empty, gives 42 and -12 saved.
        if ((pos == 0) && (offset == 0) && (mScrollPosToRestore > 0)) {
            offset = mScrollOffsetToRestore;
            pos = mScrollPosToRestore;
        }

        savedInstanceState.putInt("languageListScrollPos", pos);
        savedInstanceState.putInt("languageListScrollOffset", offset);

        // Keeping the saved values in the fields lets onPostExecute restore them even when the
        // activity is not recreated.
        mScrollPosToRestore = pos;
        mScrollOffsetToRestore = offset;

        Log.d(LOG_TAG, "onSaveInstanceState: pos=" + pos + ", offset=" + offset);
    }

    @Override
    protected void onNavDrawerOpened() {
        super.onNavDrawerOpened();
        if (mSearchView != null) {
            // The query and collapsed state are stashed before being cleared, so
            // onCreateOptionsMenu can put them back later.
            mSearchViewTextToReinstate = mSearchView.getQuery().toString();
            mSearchViewIsIconified = mSearchView.isIconified();
            // Clearing the text fires onQueryTextChange, which clears the adapter filter, so the
            // list shows all languages while the drawer is open.
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(LOG_TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);

        onCreateOptionsMenuHelper(menu, R.menu.find_language);
        // Kept so that onResume can run onPrepareOptionsMenu against it again.
        mOptionsMenu = menu;

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView)searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.search_view_hint_languages));

        // Keep the keyboard from using the extract UI or going full-screen
        int imeOptions = mSearchView.getImeOptions();
        // The two flags are ORed into the existing options, keeping whatever IME action was
        // already set while stopping the keyboard from taking the full screen.
        int newImeOptions = (imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mSearchView.setImeOptions(newImeOptions);

        // Only applied while running; before onResume the saved state is applied by the post in
        // onRestoreInstanceState.
        if (mIsRunning) {
            mSearchView.setIconified(mSearchViewIsIconified);
        }

        // A null stashed query, as on first creation, leaves the search view empty.
        mSearchView.setQuery(mSearchViewTextToReinstate, false);
        mSearchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // Set the colors for the SearchView specifics
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
        // The inner text field is found by its support-library id; if it is absent the default
        // colours stay.
        if (searchAutoComplete != null) {
            searchAutoComplete.setTextColor(ContextCompat.getColor(this, R.color.SearchView_TextColor));
            searchAutoComplete.setHintTextColor(ContextCompat.getColor(this, R.color.SearchView_HintTextColor));
            searchAutoComplete.setBackgroundColor(ContextCompat.getColor(this, R.color.SearchView_BackgroundColor));
        }

        // Don't let the search view take the focus while the nav drawer is open
        if (isNavDrawerOpen()) {
            mSearchView.clearFocus();
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String locationID = UserPreferences.getInstance().getLocationID();
        boolean isLocationTypeAll = true;
        if (locationID != null) {
            try {
                int id = Integer.parseInt(locationID);
                isLocationTypeAll = (id == 0);
            } catch (NumberFormatException e) {
            }
        }

        // Set the state of the Find menu item
        MenuItem itemFind = menu.findItem(R.id.action_search);
        // The search item is always enabled and visible; the other items may be missing from the
        // inflated menu, hence the null checks.
        itemFind.setEnabled(true);
        itemFind.setVisible(true);

        MenuItem item = menu.findItem(R.id.option_menu_alternate_names);
        MenuItem itemMapSearch = menu.findItem(R.id.option_menu_map_search_button_pressed);
        MenuItem itemIncludeNonIndigenous = menu.findItem(R.id.option_menu_include_non_indigenous);
        MenuItem itemPlaySamples = menu.findItem(R.id.option_menu_play_samples_when_available);
        MenuItem itemAddToHomeScreen = menu.findItem(R.id.option_menu_add_selection_to_home_screen);

        if (item != null) {
            item.setEnabled(true);
            item.setVisible(true);
        }

        if (itemMapSearch != null) {
            // Map search is always hidden and disabled here, so doCmdLanguagesFromMap cannot be
            // reached from this menu.
            itemMapSearch.setEnabled(false);
            itemMapSearch.setVisible(false);
        }

        if (itemIncludeNonIndigenous != null) {
            itemIncludeNonIndigenous.setEnabled(true);
            itemIncludeNonIndigenous.setVisible(true);
        }

        if (itemPlaySamples != null) {
            itemPlaySamples.setEnabled(true);
            itemPlaySamples.setVisible(true);
        }

        if (itemAddToHomeScreen != null) {
            // The home-screen item is shown only when Utility reports that a shortcut can be
            // added.
            itemAddToHomeScreen.setEnabled(Utility.canAddShortcutToHomeScreen(getApplicationContext()));
            itemAddToHomeScreen.setVisible(Utility.canAddShortcutToHomeScreen(getApplicationContext()));
        }

        // Update the state of the checkboxes
        UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();
        if (item != null) {
            // The alternate-names check mark mirrors the preference directly: checked means
            // alternate names are shown.
            item.setChecked(userPreferencesV2.getLanguageShowAlternameNames());
        }

        if (itemIncludeNonIndigenous != null) {
            // This check mark is the inverse of the preference: checked means non-indigenous
            // languages are excluded. Example: preference false shows the item checked.
            itemIncludeNonIndigenous.setChecked(!userPreferencesV2.getLanguageShowNonIndigenous());
        }

        if (itemPlaySamples != null) {
            itemPlaySamples.setChecked(userPreferencesV2.getLanguageShowSamples());
        }

        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();

        // Handle presses on the OnActionBar items
        switch (item.getItemId()) {
            case R.id.option_menu_alternate_names:
                // The menu item's check state is not toggled by the framework, so isChecked is the
                // old state and the preference is set to its opposite.
                userPreferencesV2.setLanguageShowAlternameNames(!item.isChecked());
                refreshData();
                return true;

            case R.id.option_menu_include_non_indigenous:
                // Because of the inverted check mark, storing the old checked state flips the
                // preference. Example: preference false shows checked, and the tap stores true.
                userPreferencesV2.setLanguageShowNonIndigenous(item.isChecked());
                refreshData();
                return true;

            case R.id.option_menu_play_samples_when_available:
                // Turning samples on (old state unchecked) also shows the samples help overlay;
                // the refresh redraws rows with or without sample buttons.
                userPreferencesV2.setLanguageShowSamples(!item.isChecked());
                // if we are going to show sample audio, give directions about how it works
                if (!item.isChecked())
                {
                    handleOverlayDisplay("HasAudioSamplesOverlayBeenShown", R.layout.help_overlay_samples, R.id.llOverlayMaster);
                }
                refreshData();
                return true;

            case R.id.option_menu_map_search_button_pressed:
                doCmdLanguagesFromMap();
                return true;

            case R.id.option_menu_add_selection_to_home_screen:
                addLocationToHomeScreen();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored; only RESULT_OK with data opens a
        // language.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (resultCode == RESULT_OK && data != null) {
            // Open the language that was selected; it is also added to the recent languages
            Bundle bundle = data.getExtras();
            // Expects the returned extras to carry a "LanguageId" string.
            selectLanguage(bundle.getString("LanguageId"));
        }
    }

    /**
     * Records the language as recent, turns off the downloaded-only filter so the library shows
     * all programs, and then opens MyLibraryActivity for that id with a slide-in transition.
     */
    private void selectLanguage(String languageId) {
        UserPreferencesV2.getInstance().addToRecentLanguages(languageId);
        UserPreferencesV2.getInstance().setShowDownloadedProgramsOnly(false);// Set preference: don't show downloaded programs only
        Intent intent = new Intent(this, MyLibraryActivity.class);
        intent.putExtra("LanguageId", languageId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Does the same steps as the id overload, taking the id from the tapped list item.
     */
    private void selectLanguage(LanguageDataType language) {
        String languageId = language.getLanguageId();
        UserPreferencesV2.getInstance().addToRecentLanguages(languageId);
        UserPreferencesV2.getInstance().setShowDownloadedProgramsOnly(false);// Set preference: don't show downloaded programs only

        Intent intent = new Intent(this, MyLibraryActivity.class);
        intent.putExtra("LanguageId", languageId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    // Loads the languages for the current location and settings into the list
    private class RefreshLanguageDataTask extends ConcurrentAsyncTask<Void, Void, ArrayList<LanguageDataType>> {
        /**
         * Snapshot of the location and preference flags, taken on the UI thread in onPreExecute,
         * so the background query and the saved-result comparison see one consistent set of
         * inputs.
         */
        private String mLocationId;
        private boolean mShowAlternameNames;
        private boolean mWantNonIndigenous;
        private String mLocationName;
        private String mLocationCountryCode;

        @Override
        protected void onPreExecute() {
            // Show an indeterminate progress indicator
            showIndeterminateProgressIndicator(true);

            // onPreExecute runs on the UI thread inside executeConcurrently, after refreshData has
            // stored this task, so showEmptyViewIfRequired below sees a running refresh and shows
            // the "finding" message.
            UserPreferences userPreferences = UserPreferences.getInstance();
            UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();
            mLocationId = userPreferences.getLocationID();
            mLocationName = userPreferences.getLocationName();
            mLocationCountryCode = userPreferences.getLocationCountryCode();
            // A missing location id is normalised to "", so doInBackground can call equals on it
            // and compares it against the saved id as an empty string.
            if (mLocationId == null) {
                mLocationId = "";
                mLocationName = getString(R.string.text_location_all_choice_text);
                mLocationCountryCode = "";
            } else {
                // Use the localized name of the location
                mLocationName = LocalizationUtils.getLocalizedNameForLocation(FindLanguageActivity.this, mLocationName, mLocationId);
            }
            mShowAlternameNames = userPreferencesV2.getLanguageShowAlternameNames();
            mWantNonIndigenous = userPreferencesV2.getLanguageShowNonIndigenous();

            // The old rows are cleared right away so stale languages from a previous location are
            // not shown during the query.
            if (mListAdapter != null) {
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
            }

            // Update the country name and flag for the "Find Language" dialog header
            updateLanguageListHeadings(mLocationId, mLocationName, mLocationCountryCode);
            // The argument is 0, but while a task is stored the method shows the "finding" message
            // regardless.
            showEmptyViewIfRequired(0);
        }

        @Override
        protected ArrayList<LanguageDataType> doInBackground(Void... params) {
            Log.d(LOG_TAG, "RefreshLanguageDataTask: doInBackground: START");

            // The pause uses SystemClock.sleep, which ignores interrupts, so a cancel(true) during
            // it does not cut it short.
            SystemClock.sleep(500);
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            ArrayList<LanguageDataType> languages;

            // Check for early out: no changes
            if (mLocationId.equals(mSavedLocationId) &&
                    (mShowAlternameNames == mSavedShowAlternameNames) &&
                    (mWantNonIndigenous == mSavedWantNonIndigenous) &&
                    (mSavedLanguages != null)) {
                // An unchanged location and flags return the saved list without running the query
                // again.
                languages = mSavedLanguages;
                return languages;
            }

            // Bail if the database isn't there
            if (!verifyDatabaseExistence()) {
                // A null result still reaches onPostExecute, and nothing is saved.
                return null;
            }
            // Scenario types are chosen only for the all-locations case (empty id): each of the
            // four combinations of the two flags maps to one type. A specific location keeps None.
            LanguageSearchCommon.SavedLanguageScenarioType scenarioType = LanguageSearchCommon.SavedLanguageScenarioType.None;

            if ((mLocationId == null) || mLocationId.equals("")) {
                if (mShowAlternameNames && mWantNonIndigenous) {
                    scenarioType = LanguageSearchCommon.SavedLanguageScenarioType.AlternatesOn_IndigenousOn;
                }
                else if (mShowAlternameNames && !mWantNonIndigenous) {
                    scenarioType = LanguageSearchCommon.SavedLanguageScenarioType.AlternatesOn_IndigenousOff;
                }
                else if (!mShowAlternameNames && mWantNonIndigenous) {
                    scenarioType = LanguageSearchCommon.SavedLanguageScenarioType.AlternatesOff_IndigenousOn;
                }
                else if (!mShowAlternameNames && !mWantNonIndigenous) {
                    scenarioType = LanguageSearchCommon.SavedLanguageScenarioType.AlternatesOff_IndigenousOff;
                }
            }

            // Get the languages list
            ProgressUpdater progressUpdater = new ProgressUpdater() {
                // Progress values are not shown; isCancelled forwards this task's cancellation
                // state to getSearchData.
                @Override
                public void setProgressMax(long progressMax) {
                    setProgressMax((int)progressMax);
                }
                public void setProgressMax(int progressMax) {}
                public void setProgressCurr(long progressCurr) {setProgressMax((int) progressCurr);}
                public void setProgressCurr(int progressCurr) {}
                public boolean isCancelled() {
                    return RefreshLanguageDataTask.this.isCancelled();
                }
            };

            // Run the expensive query that pulls all the records from the languages table
            languages = LanguageSearchCommon.getSearchData(FindLanguageActivity.this, progressUpdater, scenarioType, mLocationId, mShowAlternameNames, mWantNonIndigenous);
            Log.d(LOG_TAG, "RefreshLanguageDataTask: doInBackground: END");

            // Save the results; they take a while to compute
            mSavedLanguages = languages;
            // The saved inputs are recorded together with the list, so the early-out test above
            // matches only a completed query.
            mSavedLocationId = mLocationId;
            mSavedShowAlternameNames = mShowAlternameNames;
            mSavedWantNonIndigenous = mWantNonIndigenous;

            return languages;
        }

        @Override
        protected void onPostExecute(ArrayList<LanguageDataType> languages) {
            Log.d(LOG_TAG, "RefreshLanguageDataTask: onPostExecute: START");

            // Update the list adapter and set it in the list view
            FindLanguageActivity activity = FindLanguageActivity.this;
            // A new adapter is built on every completion, so filter text and section cache start
            // afresh; the current query is reapplied further down.
            mListAdapter = new LanguagesListAdapter(FindLanguageActivity.this, FindLanguageActivity.this, R.layout.list_item_find_language, R.id.txtLanguageName, languages);
            mLanguageListView.setAdapter(mListAdapter);
            // The list view is told to drop its cached sections, since the new adapter may have
            // different positions.
            mLanguageListView.invalidateSectionIndexer();

            // Handle item clicks on the language list items
            mLanguageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Position is within the adapter's current, possibly filtered, contents, and
                    // selectItem reads the item from that same adapter.
                    selectItem(position);
                }
            });

            mLanguageListView.setTextFilterEnabled(true);

            // If we have valid saved scroll values for our data set, make it happen
            Log.d(LOG_TAG, "onPostExecute: pos=" + mScrollPosToRestore + ", offset=" + mScrollOffsetToRestore);
            // A stored position of 0 skips the restore. The fields are zeroed before the post so a
            // later refresh does not scroll again, and the 250 ms delay gives the list time to lay
            // out the new adapter first.
            if (mScrollPosToRestore != 0) {
                final int pos = mScrollPosToRestore;
                final int offset = mScrollOffsetToRestore;
                mScrollPosToRestore = 0;
                mScrollOffsetToRestore = 0;

                mLanguageListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLanguageListView.setSelectionFromTop(pos, offset);
                        Log.d(LOG_TAG, "LanguageFragment: Runnable: pos=" + pos + ", offset=" + offset);
                    }
                }, 250);
            }

            // Sets the country name and flag in the "Find Language" dialog's heading area
            updateLanguageListHeadings(mLocationId, mLocationName, mLocationCountryCode);

            // In landscape mode, the location information goes into the toolbar, so we can remove the layout from the screen
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the location appears in the toolbar title set by onResume, so the
                // header row is removed.
                mCountryLayout.setVisibility(View.GONE);
            } else {
                mCountryLayout.setVisibility(View.VISIBLE);
            }

            // Show the "Indigenous only" message only for a specific location while non-indigenous languages are excluded
            boolean isLocationTypeAll = ((mLocationId == null) || mLocationId.equals("")) ? true : false;
            // The notice appears only for a specific location while non-indigenous languages are
            // excluded, in its portrait or landscape variant.
            if (isLocationTypeAll || UserPreferencesV2.getInstance().getLanguageShowNonIndigenous()) {
                mIndigenousOnlyTextViewP.setVisibility(View.GONE);
                mIndigenousOnlyTextViewL.setVisibility(View.GONE);
            } else {
                if (FindLanguageActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mIndigenousOnlyTextViewP.setVisibility(View.GONE);
                    mIndigenousOnlyTextViewL.setVisibility(View.VISIBLE);
                } else {
                    mIndigenousOnlyTextViewP.setVisibility(View.VISIBLE);
                    mIndigenousOnlyTextViewL.setVisibility(View.GONE);
                }
            }

            // Filter the list with existing search param, if there is one
            if (activity.mSearchView != null) {
                // The query typed before or during the refresh is reapplied to the new adapter,
                // which also sets mFilterActive until the filter completes.
                String str = activity.mSearchView.getQuery().toString();
                setFilterText(str);
            }

            // The field is cleared before showEmptyViewIfRequired so it leaves the "finding"
            // branch, unless a filter was just started above.
            mRefreshLanguageDataTask = null;
            showEmptyViewIfRequired(mListAdapter.getCount());

            // Hide the indeterminate progress indicator
            if (activity != null) {
                activity.showIndeterminateProgressIndicator(false);
            }
            Log.d(LOG_TAG, "RefreshLanguageDataTask: onPostExecute: END");
        }

        @Override
        protected void onCancelled() {
            // The field is cleared only if it still refers to this task; when refreshData has
            // already replaced it, the newer task keeps its progress indicator. After onPause the
            // field is null, so the indicator is hidden.
            if (mRefreshLanguageDataTask == this) {
                mRefreshLanguageDataTask = null;
            }

            // Hide the indeterminate progress indicator unless a newer refresh is running
            if (mRefreshLanguageDataTask == null) {
                showIndeterminateProgressIndicator(false);
            }
            super.onCancelled();
        }
    }

    // User has chosen a language
    private void selectItem(int position) {
        // The item comes from the adapter's current contents, so under an active filter the
        // position refers to the filtered list.
        LanguageDataType language = mListAdapter.getItem(position);

        // Open the My Library activity for the selected language
        selectLanguage(language);
    }

    /**
     * Adds filter-text highlighting, audio-sample buttons and A-to-Z fast-scroll sections to the
     * base adapter; it reads sample-playback state and the expand-search layout directly from the
     * owning activity.
     */
    private static class LanguagesListAdapter extends CustomizableArrayAdapter<LanguageDataType> implements SectionIndexer {
        private FindLanguageActivity mCaller;
        /**
         * Twenty-six single-letter sections; getSections, the cache size and both lookup methods
         * all use its length.
         */
        private static String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private String mFilterText;
        /**
         * Entry k holds the index of the first item whose leading letter sorts at or after section
         * letter k; refillSectionPositionCache fills it.
         */
        private int mSectionPositionCache[] = new int[mSections.length()];
        private Context mContext;

        // Constructor
        public LanguagesListAdapter(Context context, FindLanguageActivity caller, int resourceId, int textViewResourceId, List<LanguageDataType> languages)
        {
            super(context, resourceId, textViewResourceId, languages);
            mContext = context;
            mCaller = caller;

            // Determine whether we need to show the 'Expand Search' panel
            if (shouldShowExpandSearch())
            {
                // Disable phonetic matching while the search is restricted
                setAllowPhoneticMatch(false);
                // Phonetic matching is off whenever alternate names or non-indigenous languages
                // are excluded, and the expand-search panel is shown instead.
                caller.mExpandSearchLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                setAllowPhoneticMatch(true);
                caller.mExpandSearchLayout.setVisibility(View.GONE);
            }

            Log.d(LOG_TAG, "Languages list count is " + getCount());

            // Split names on hyphens, spaces and brackets for filtering
            setFilterSplitPattern("[\\-\\ \\(\\)]");

            // Split off text after the main language name, delimited by tab plus space or non-breaking space, bullet and space
            setFilterSplitPattern2("\\\t\\ |\\\u00a0\\\u2022\\ ");

            // Compute the cached section positions
            refillSectionPositionCache();
        }

        /**
         * True when either alternate names or non-indigenous languages are turned off; false only
         * when both are on.
         */
        private boolean shouldShowExpandSearch() {
            UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();
            if (!userPreferencesV2.getLanguageShowAlternameNames()) return true;
            return (!userPreferencesV2.getLanguageShowNonIndigenous());
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the visibility, animation and drawables from their last language,
            // which is why every state below is set explicitly.
            View row = convertView;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.list_item_find_language, null);
            }

            // Display the language name(s)
            LanguageDataType language = getItem(position);
            TextView txtLanguageName1 = (TextView)row.findViewById(R.id.txtLanguageName);
            TextView txtLanguageName2 = (TextView)row.findViewById(R.id.txtLanguageName2);

            String str = language.getLanguageName();
            // A name with a tab shows the part before the tab in the first line and the rest in
            // the second; for example "Aaa\tBbb" gives "Aaa" and "Bbb". A tab at index 0 counts as
            // no tab.
            int tabPosition = str.indexOf('\t');
            if (tabPosition > 0) {
                txtLanguageName1.setText(Utility.getStyledTextForFilterOccurrences(str.substring(0, tabPosition), mFilterText, mTextHighlightColor), TextView.BufferType.SPANNABLE);
                txtLanguageName2.setText(Utility.getStyledTextForFilterOccurrences(str.substring(tabPosition + 1), mFilterText, mTextHighlightColor), TextView.BufferType.SPANNABLE);
                txtLanguageName2.setVisibility(View.VISIBLE);
            } else {
                txtLanguageName1.setText(Utility.getStyledTextForFilterOccurrences(str, mFilterText, mTextHighlightColor), TextView.BufferType.SPANNABLE);
                txtLanguageName2.setText("");
                txtLanguageName2.setVisibility(View.GONE);
            }

            boolean wantSamples = UserPreferencesV2.getInstance().getLanguageShowSamples();
            // The button appears only when the preference wants samples and this language has one.
            boolean hasSample = wantSamples && language.getHasAudioSample();
            // Phonetic matches are set in italics so they stand apart from literal name matches.
            txtLanguageName1.setTypeface(null, language.getPhoneticMatch() ? Typeface.ITALIC : Typeface.NORMAL);

            // Update the sample indicator button
            ImageView btnSampleButton = (ImageView)row.findViewById(R.id.imgLanguageButton);
            // INVISIBLE rather than GONE keeps the button's space, so names line up in rows with
            // and without samples.
            btnSampleButton.setVisibility(hasSample ? View.VISIBLE : View.INVISIBLE);
            // A recycled row may still be running the download animation from another language, so
            // it is cleared before any new one starts.
            btnSampleButton.clearAnimation();
            btnSampleButton.setFocusable(false);
            btnSampleButton.setFocusableInTouchMode(false);
            if (hasSample)
            {
                boolean isCurrentLanguageBeingPlayed;
                String languageId = language.getLanguageId();
                boolean isDownloading = false;
                boolean isPlaying = false;
                boolean isInFailureState = false;

                // Is this row's language the one whose sample is current?
                isCurrentLanguageBeingPlayed = ((mCaller.mAudioSampleCurrentLanguageBeingPlayed != null) &&
                                                (mCaller.mAudioSampleCurrentLanguageBeingPlayed.equals(languageId)));

                // Downloading means this row's language is the current sample and the activity's
                // downloader task exists.
                if (isCurrentLanguageBeingPlayed && (mCaller.mAudioSampleDownloaderTask != null)) {
                    isDownloading = true;
                }

                // The playing and failure flags describe the current sample only; they change the
                // icon only for the row whose language is current.
                isPlaying = mCaller.mAudioSamplePlayerIsRunning;
                isInFailureState = mCaller.mAudioSampleDownloadFailed;

                if (isCurrentLanguageBeingPlayed) {
                    Log.d(LOG_TAG, "CurrentLanguage   = " + languageId);
                    Log.d(LOG_TAG, "isDownloading     = " + Boolean.toString(isDownloading));
                    Log.d(LOG_TAG, "isPlaying         = " + Boolean.toString(isPlaying));
                    Log.d(LOG_TAG, "");
                    Log.d(LOG_TAG, "---");
                }

                // Determine if we are in an RTL locale
                int sdkVersion = Build.VERSION.SDK_INT;
                boolean isRtl = false;
                // TextUtils.getLayoutDirectionFromLocale exists only from API 17, so older devices
                // are always treated as left-to-right.
                if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==	View.LAYOUT_DIRECTION_RTL) {
                        isRtl = true;
                    }
                }

                // For the current item: a pause button while playing, an animated download button while
                // downloading, a download button after a failed download.
                // Otherwise show the (vector) speaker icon, mirrored in RTL locales.
                boolean useVectorDrawable = true;
                boolean useEnableScaleX = false;
                boolean startAnimation = false;
                int drawableResourceId = R.drawable.volume_high;
                // Icon choice for the current language: playing gives the animated pause icon,
                // downloading gives the animated download icon, neither with no failure gives the
                // speaker, and a failure gives a static download icon. Every other row gets the
                // speaker.
                if (isCurrentLanguageBeingPlayed) {
                    if (isPlaying) {
                        useVectorDrawable = false;
                        startAnimation = true;
                        drawableResourceId = R.drawable.dark_pause_button;
                    } else if (isDownloading) {
                        useVectorDrawable = false;
                        startAnimation = true;
                        drawableResourceId = R.drawable.dark_download_button;
                    } else if (!isInFailureState) {
                        useVectorDrawable = true;
                        useEnableScaleX = true;
                    } else {
                        useVectorDrawable = false;
                        drawableResourceId = R.drawable.dark_download_button;
                    }
                } else {
                    useVectorDrawable = true;
                    useEnableScaleX = true;
                }
                if (useVectorDrawable) {
                    VectorDrawableCompat drawable = VectorDrawableCompat.create(mContext.getResources(), drawableResourceId, null);
                    // Only the speaker is mirrored: a scale of -1 flips it horizontally in
                    // right-to-left locales, and 1 restores it on a recycled row.
                    float scaleVal = (useEnableScaleX && isRtl) ? -1 : 1;
                    btnSampleButton.setScaleX(scaleVal);
                    btnSampleButton.setImageDrawable(drawable);
                } else {
                    btnSampleButton.setImageResource(drawableResourceId);
                }
                if (startAnimation) {
                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.downloading_in_progress);
                    btnSampleButton.startAnimation(anim);
                }
                // The id is captured as a final local so the click listener starts or pauses the
                // sample for this row's language, not for whatever the row shows later.
                final String finalLanguageId = language.getLanguageId();
                btnSampleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCaller.onClickPlayOrPauseAudioSample(finalLanguageId);
                    }
                });

                btnSampleButton.setBackgroundResource(R.drawable.language_sample_button);
            }

            // Hide the right arrow for an item without a language ID
            if (language.getLanguageId().equals("")) {
                // An empty language id gets no arrow and no content icons.
                row.findViewById(R.id.imgLanguageRightArrow).setVisibility(View.INVISIBLE);
            } else {
                row.findViewById(R.id.imgLanguageRightArrow).setVisibility(View.VISIBLE);

                // Display the icons for the types of program content available
                LanguageDisplay.displayProgramContentIcons(mContext,
                                                           row,
                                                           language.getHasGrnAudio(),
                                                           language.getHasGrnVideo(),
                                                           language.getHasDbpVideo(),
                                                           language.getHasJf(),
                                                           language.getHasDbp(),
                                                           language.getHasDbl());
            }

            return (row);
        }

        // Save the current filter text
        public void setFilterText(String filterText) {
            // Only stores the text used for highlighting in getView; filtering itself is started
            // separately by the activity.
            mFilterText = filterText;
        }

        // Return a filter for the search text box
        @Override
        public Filter getFilter() {
            return super.getFilter();
        }

        // Return an array of the buckets (sections)
        @Override
        public Object[] getSections() {
            // Builds one single-letter string per character of mSections: "A", "B", through "Z".
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++) {
                sections[i] = "" + mSections.charAt(i);
            }

            return sections;
        }

        // Return the position of the first item in the bucket "sectionIndex"; section 0 always maps to position 0
        @Override
        public int getPositionForSection(int sectionIndex) {
            // Indexes past the end return the last cached position, and section 0 returns 0.
            // Example: cache [0, 1, 2, 2, 3, ...] gives 2 for section 3 ("D").
            if (sectionIndex >= mSectionPositionCache.length) {
                return mSectionPositionCache.length > 0 ? mSectionPositionCache[mSectionPositionCache.length - 1] : 0;
            }

            return (sectionIndex > 0 ? mSectionPositionCache[sectionIndex] : 0);
        }

        /**
         * Walks the items in order and expects them sorted by name. Example: "Ama", "Bora", "Dani"
         * give A=0, B=1, C=2, D=2, and E through Z=3, the item count.
         */
        public void refillSectionPositionCache() {
            int maxNbrRecords;

            try {
                // An exception from the base count leaves the previous cache in place.
                maxNbrRecords = super.getCount();
            } catch (NullPointerException e) {
                return;
            }

            Locale locale = Locale.getDefault();
            Collator clr = Collator.getInstance();
            // Primary strength ignores accent and case differences, so, for example, a name
            // starting with an accented E falls into the E section.
            clr.setStrength(Collator.PRIMARY);
            int sectionNbr = 0;
            int code;
            for (int i = 0; i < maxNbrRecords; i++) {
                // Only the first character of each name decides its section, after upper-casing in
                // the default locale.
                String langName = this.getItem(i).getLanguageName().substring(0, 1);
                char c = langName.toUpperCase(locale).charAt(0);

                // If the current entry compares true to the section character at
                // index 'sectionNbr', update the section index cache
                while (sectionNbr < mSections.length() &&
                        (code = clr.compare(String.valueOf(c), String.valueOf(mSections.charAt(sectionNbr)))) >= 0) {
                    mSectionPositionCache[sectionNbr] = i;
                    sectionNbr++;
                }
            }

            // Update any empty buckets left at the end
            while (sectionNbr < mSections.length()) {
                // Letters after the last item's letter point at the item count, which is one past
                // the end.
                mSectionPositionCache[sectionNbr] = maxNbrRecords;
                sectionNbr++;
            }
        }

        @Override
        public LanguageDataType getItem(int position) {
            return super.getItem(position);
        }

        // Return the section (bucket) that contains the given item position in the array
        @Override
        public int getSectionForPosition(int position) {
            // Check if the requested section is before the first section
            if ((mSectionPositionCache.length > 0) && (position < (mSectionPositionCache[0])))
                return 0;
            // Example with cache [0, 1, 2, 2, 3, ...]: position 2 first meets a larger entry at
            // index 4 ("E"), while the previous entry 2 is <= 2, so section 3 ("D") is returned.
            int sectionCount = mSections.length();
            int lastIndex = sectionCount - 1;
            int lastPosition = 0;
            for (int i = 0; i < sectionCount; i++) {
                // The first entry greater than the position marks the section after the one that
                // holds it; lastPosition <= position confirms the previous section starts at or
                // before the position.
                if (mSectionPositionCache[i] > (position)) {
                    if (lastPosition <= position) {
                        return i - 1;
                    }
                }
                lastPosition = mSectionPositionCache[i];
            }

            // Positions at or past every cached start belong to the last section, "Z".
            return lastIndex;
        }

        @Override
        public int getCount() {
            int maxNbrRecords;

            try {
                // An exception from the base count is reported as an empty list instead of being
                // thrown to callers.
                maxNbrRecords = super.getCount();
            } catch (NullPointerException e) {
                maxNbrRecords = 0;
            }

            return maxNbrRecords;
        }
    }

    /**
     * Highlighting text is stored before filtering starts, so rows redrawn by the filter already
     * show the new highlights.
     */
    private void setFilterText(String str) {
        // The list adapter gets cleared if we are doing a data query on the list items.  Under those conditions don't touch it.
        if (mListAdapter != null) {
            mFilterActive = true;
            mListAdapter.setFilterText(str);
            mListAdapter.getFilter().filter(str, mFilterCompleteListener);
            showEmptyViewIfRequired(0);// the filter listener updates this again when filtering completes
        }
    }

    private void refreshData() {
        // A task that has not finished is cancelled before a new one starts, so only the newest
        // refresh fills the list; onCancelled of the old task sees the replaced field and keeps
        // the progress indicator.
        if (mRefreshLanguageDataTask != null) {
            if (mRefreshLanguageDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mRefreshLanguageDataTask.cancel(true);
            }
            mRefreshLanguageDataTask = null;
        }
        // Constructed fresh each time, since an AsyncTask can run only once.
        mRefreshLanguageDataTask = new RefreshLanguageDataTask();
        mRefreshLanguageDataTask.executeConcurrently();
    }

    /**
     * Decides between showing the list and a status message. The row count comes from the adapter
     * when one exists; otherwise it is 0.
     */
    public void showEmptyViewIfRequired(int nbrRows) {
        boolean locationIsEmpty = true;
        boolean queryIsEmpty = true;

        String locationStringToCheck = UserPreferences.getInstance().getLocationID();

        if ((locationStringToCheck != null) && !locationStringToCheck.equals("")) {
            locationIsEmpty = false;
        }

        if (mListAdapter != null) {
            // With an adapter present its count is used, which reflects the current filter.
            nbrRows = mListAdapter.getCount();

            // A missing search view is treated as a non-empty query, so the no-location hint and
            // the search-view focusing below are skipped.
            if ((mSearchView == null) || (mSearchView.getQuery().toString().trim().length() != 0)) {
                queryIsEmpty = false;
            }

            // If the location is empty, zero out the list items for display purposes if the query is empty too
            if (locationIsEmpty && queryIsEmpty) {
                // No location and no query hide every row, even if the adapter holds some, so the
                // hint to search or choose a location is shown.
                nbrRows = 0;
            }
        } else {
            queryIsEmpty = false;
            nbrRows = 0;
        }

        Log.d(LOG_TAG, "showEmptyViewIfRequired: count=" + nbrRows);

        // While a refresh or a filter is pending the list is hidden and a "finding" message is
        // shown, whatever the count.
        if ((mRefreshLanguageDataTask != null) || mFilterActive) {
            // Data refresh is active or a filter is active; stay in this state until we get more data
            if (mRefreshLanguageDataTask == null && !queryIsEmpty) {
                // A filter with query text and no refresh running shows the language-finding text;
                // any refresh shows the search-finding text.
                mEmptyView.setText(R.string.status_language_finding);
            } else {
                mEmptyView.setText(R.string.status_search_finding);
            }

            mLanguageListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            // No location and no search text
            if (locationIsEmpty && queryIsEmpty) {
                // When running, the search view is expanded, or given focus if it is already
                // expanded and the drawer is closed, inviting the user to type.
                mEmptyView.setText(R.string.empty_language_search_add_hint_2);
                if (mIsRunning) {
                    if (mSearchView.isIconified()) {
                        mSearchView.setIconified(false);
                    } else {
                        if (!isNavDrawerOpen()) {
                            mSearchView.requestFocus();
                        }
                    }
                }
            } else if (!queryIsEmpty) {
                mEmptyView.setText(R.string.empty_language_location_search_hint);
            } else {
                mEmptyView.setText("");
            }

            // Exactly one of the list and the empty view is visible: the list when rows exist, the
            // message otherwise.
            mLanguageListView.setVisibility(nbrRows != 0 ? View.VISIBLE : View.GONE);
            mEmptyView.setVisibility(nbrRows != 0 ? View.GONE : View.VISIBLE);
        }
    }

    // Sets the country name and flag in the "Find Language" dialog heading
    private void updateLanguageListHeadings(String locationId, String locationName, String locationCountryCode) {
        // Used before and after the refresh with the same snapshot values, so the header is shown
        // even while the query runs.
        mCountryNameView.setText(locationName);

        Bitmap bitmap = FlagUtils.getBitmapForFlagFromLocation(this, locationId, locationCountryCode);
        // Without a bitmap the previous flag image stays.
        if (bitmap != null) {
            mFlagView.setImageBitmap(bitmap);
        }
    }

    /**
     * Same as setFilterText with empty text, and it also redraws the rows at once so the old
     * highlights disappear.
     */
    private void clearFilterText() {
        if (mListAdapter != null) {
            mFilterActive = true;
            mListAdapter.setFilterText("");
            mListAdapter.getFilter().filter("", mFilterCompleteListener);
            mListAdapter.notifyDataSetChanged();
            showEmptyViewIfRequired(0);// the filter listener updates this again when filtering completes
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Null or empty text clears the filter; other text is trimmed first, so "  Ama " filters
        // as "Ama".
        if (TextUtils.isEmpty(newText)) {
            clearFilterText();
        } else {
            setFilterText(newText.toString().trim());
        }

        if (mLanguageListView != null)  {
            // Delayed by 250 ms so the jump to the top happens after the filtered rows are likely
            // in place.
            mLanguageListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLanguageListView.setSelectionFromTop(0, 0);
                }
            }, 250);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(LOG_TAG, "onQueryTextSubmit");
        // Filtering already happens on every text change, so a submit only drops focus and is
        // reported as handled.
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        return true;
    }

    /**
     * Creates a home-screen shortcut for the stored location, labelled with its name and using its
     * flag as the icon when one exists.
     */
    private void addLocationToHomeScreen() {
        // Get some properties of the selected location
        UserPreferences userPreferences = UserPreferences.getInstance();
        String locationName = userPreferences.getLocationName();
        String locationId = userPreferences.getLocationID();
        String locationCountryCode = userPreferences.getLocationCountryCode();

        // Set up the intent that launches the Location details page
        Intent iconIntent = new Intent(Intent.ACTION_VIEW);
        iconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iconIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The location id is appended to a deep-link URI, and the intent is limited to this app's
        // package.
        iconIntent.setData(Uri.parse("5fish://deeplink/location/" + locationId));
        iconIntent.setPackage(getApplicationContext().getPackageName());

        // Construct shortcut instance data
        String shortcutId ="location:" + locationId;

        // Get the icon and convert to an icon compat type
        IconCompat icon = null;
        // Without a flag bitmap the icon stays null and is passed on as null.
        Bitmap bitmap = FlagUtils.getBitmapForFlagFromLocation(getApplicationContext(), locationId, locationCountryCode);
        if (bitmap != null) {
            icon = IconCompat.createWithBitmap(bitmap);
        }

        // The shortcut id embeds the location id, giving each location its own shortcut id.
        Utility.addShortcutToHomeScreen(getApplicationContext(), shortcutId, iconIntent, locationName, locationName, icon);
    }

    // Set user preferences based on the given location
    private static void saveLocationInPreferences(LocationDataType location) {
        // Writes name, id and country code into the shared preferences that
        // RefreshLanguageDataTask and the title code read.
        String locationName = location.getLocationName();

        // Keep only the text before a tab character
        int tabPosition = locationName.indexOf('\t');
        // Text after the first tab is dropped, so "Name\tExtra" is stored as "Name"; a tab at
        // index 0 leaves the name unchanged.
        if (tabPosition > 0) {
            locationName = locationName.substring(0, tabPosition);
        }

        // Save the selection data in shared preferences
        UserPreferences userPreferences = UserPreferences.getInstance();
        userPreferences.setLocationName(locationName);
        userPreferences.setLocationID(location.getLocationId());
        userPreferences.setLocationCountryCode(location.getLocationCountryCode());

        // Only locations of type 3 update the recent locations
        if (location.getLocationType() == 3) {
            // Recent-location ids are updated only for location type 3; other types leave the
            // recent list unchanged.
            userPreferences.updateRecentLocationIDs();
        }
    }

    // Map search is not available
    private void doCmdLanguagesFromMap() {
    }
}
