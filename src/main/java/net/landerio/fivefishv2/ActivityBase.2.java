package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.cast.framework.CastButtonFactory;
import java.util.ArrayList;
import java.util.Observer;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.AppStoreInfo;
import net.landerio.fivefish.common.CommonConstants;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.downloads.AudioSampleDownloader;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.HackyDrawerLayout;
import net.landerio.fivefishv2.widget.SlidingDrawer;

public class ActivityBase extends AppCompatActivity implements
        SlidingDrawer.OnDrawerCloseListener,
        SlidingDrawer.OnDrawerOpenListener,
        SlidingDrawer.OnDrawerScrollListener,
        SeekBar.OnSeekBarChangeListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        Observer
{
	private static final String LOG_TAG = ActivityBase.class.getSimpleName();

    // base
    private View mRootView;
    private boolean mLeftDrawerFeatureEnabled = true;
    private CharSequence mActivityTitle;
    private boolean mIsRunning;
    private ProgressBar mIndeterminateProgressBar;
    private int mProgressLevel = 0;
    private Menu mOptionsMenu;
    private ClickableSlidingDrawer mBottomDrawer;
    private CastDeviceUpdateReceiver mCastDeviceUpdateReceiver;

    private HackyDrawerLayout mLeftDrawerLayout;
    private ListView mLeftDrawerList;
    private Menu mLeftDrawerMenu;
    private AlertDialog mDatabaseDeletedDialog;
    private ActionBarDrawerToggle mLeftDrawerToggle;
    private CharSequence mLeftDrawerTitle;

    // audio sample player
    protected boolean mAudioSamplePlayerIsRunning;
    private MediaPlayer mAudioSampleMediaPlayer = new MediaPlayer();
    protected AudioSampleDownloader mAudioSampleDownloaderTask;


    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() does not stop onCreate, so setup below still runs. super.onCreate must be
        // reached anyway, or the platform throws. The original intent travels as an extra so it
        // can be started once the app has started.
        if (!Utility.wasAppAlreadyRunning(this)) {
            Intent newIntent = new Intent(ActivityBase.this, PermissionsActivity.class);
            newIntent.putExtra(LaunchActivity.EXTRA_INTENT_AFTER_APP_START, getIntent());

            Log.d(LOG_TAG, "start SplashscreenActivity before starting: " + this.getClass().getSimpleName());
            finish();
            ActivityBase.this.startActivity(newIntent);
        }

        // Apply the UI language requested by the user
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        AppStoreInfo appStoreInfo = FivefishV2Application.getInstance().getAppStoreInfo(CommonConstants.APP_STORE);

        Log.i(LOG_TAG, "Activity   : " + this.getClass().getSimpleName());
        Log.i(LOG_TAG, "App version: " + Utility.getAppVersionText(getApplicationContext(), appStoreInfo));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        mIndeterminateProgressBar = toolbar.findViewById(R.id.indeterminate_progress_bar);
        mIndeterminateProgressBar.setVisibility(View.GONE);

        // The spinner color filter is applied only below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	mIndeterminateProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.progress_spinner_color), PorterDuff.Mode.SRC_ATOP);
        }

        mRootView = findViewById(R.id.drawer_layout);
        mActivityTitle = getTitle();

        PackageManager pm = getPackageManager();

        // If the label lookup fails, the error is logged and the title from getTitle() is kept.
        try {
            android.content.pm.ActivityInfo activityInfo = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            int labelRes = activityInfo.labelRes;
            if (labelRes != 0) {
                mActivityTitle = getString(labelRes);

                setTitle(mActivityTitle);
                getSupportActionBar().setTitle(mActivityTitle);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Error NameNotFoundException fetching package name for " + getComponentName());
        } catch (java.lang.NoClassDefFoundError e) {
            Log.e(LOG_TAG, "Error NoClassDefFoundError fetching package name for " + getComponentName());
        }

        mLeftDrawerTitle = Utility.getApplicationName(this);
        mLeftDrawerLayout = findViewById(R.id.drawer_layout);
        mLeftDrawerList = findViewById(R.id.left_drawer);

	    DisplayMetrics metrics =  getResources().getDisplayMetrics();
	    // Drawer width is the screen width minus the action bar height, capped at five rows of
	    // list height (64dp rows on tablets, 56dp otherwise). For example, on a 1080px-wide phone
	    // at density 3 with a 168px action bar, 1080 - 168 = 912 and the cap is 168 * 5 = 840, so
	    // the width is 840px.
	    int pixelWidth = (int)(metrics.widthPixels - (getActionBarHeight()));
	    // Five rows' worth of the row height
	    int pixelMaxWidth = (int)PixelUtils.convertDpToPixel( isTablet(getApplicationContext()) ? 64 : 56) * 5;
	    pixelWidth = Math.min(pixelWidth, pixelMaxWidth);

        // Set the width of the list view
	    DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mLeftDrawerList.getLayoutParams();
	    params.width = pixelWidth;
	    mLeftDrawerList.setLayoutParams(params);

        // Set the drawer shadow
        mLeftDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set navigation drawer to open/close on mobile when app icon (that indicates
        // presence of navigation drawer) is pressed
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mLeftDrawerToggle = new ActionBarDrawerToggle(
                this,                  					// host Activity
                mLeftDrawerLayout,         					// DrawerLayout object
                R.string.navigation_drawer_open,  		// "open drawer" description for accessibility
                R.string.navigation_drawer_close  		// "close drawer" description for accessibility
                ) {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mActivityTitle);
                onNavDrawerClosed();
                // Invalidating the menu makes onPrepareOptionsMenu run again, which hides or shows
                // action items to match the drawer state.
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
            	getSupportActionBar().setTitle(mLeftDrawerTitle);
                onNavDrawerOpened();
                supportInvalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        mLeftDrawerLayout.setDrawerListener(mLeftDrawerToggle);

        // The list starts empty; rebuildMenu fills it on every onResume.
        ArrayList<NavDrawerListRow> NavDrawerListRowList = new ArrayList<>();

        NavDrawerAdapter arrayAdapter = new NavDrawerAdapter(this, R.layout.list_item_nav_drawer, R.id.drawer_row_text, NavDrawerListRowList);
        mLeftDrawerList.setAdapter(arrayAdapter);

        // Set the list's click listener
        mLeftDrawerList.setOnItemClickListener(new NavDrawerItemClickListener());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Log.d(LOG_TAG, "NavigationOnClick");

            	// With the drawer feature disabled, the navigation button acts as back and
            	// finishes this activity.
            	if (mLeftDrawerFeatureEnabled) {
					toggleNavDrawer();
				} else {
            		finish();
				}
            }
        });

	    // Ellipsize the toolbar title in the middle
	    final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.my_toolbar);
	    // Takes the toolbar's second child as its title view. If the child order differs or it
	    // isn't a TextView, the title is simply not ellipsized.
	    if (viewGroup != null && viewGroup.getChildCount() >= 2) {
		    final View view = viewGroup.getChildAt(1);
		    if (view != null && view instanceof TextView) {
			    final TextView titleTextView = (TextView) view;
			    titleTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		    }
	    }

        onCreatePlaybackHandling();
    }

    protected void onDestroy() {
        super.onDestroy();
        onDestroyPlaybackHandling();

        // The player is nulled after release so it is never released twice. Audio focus is
        // released only in that same case.
        if (mAudioSampleMediaPlayer != null) {
            mAudioSampleMediaPlayer.release();
            mAudioSampleMediaPlayer = null;
            releaseAudioFocus();
        }

        if (mCastDeviceUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCastDeviceUpdateReceiver);
            mCastDeviceUpdateReceiver = null;
        }

        unbindDrawables(mRootView);
        System.gc();
    }

    private void toggleNavDrawer() {
    	if (mLeftDrawerLayout.isDrawerVisible(mLeftDrawerList)) {
    		mLeftDrawerLayout.closeDrawer(mLeftDrawerList);
    	} else {
    		mLeftDrawerLayout.openDrawer(mLeftDrawerList);
    	}
    }

    public void rebuildMenu() {
		Log.d(LOG_TAG, "rebuildMenu");

	    // A scratch menu is inflated on each rebuild, so visibility and titles are recomputed from
	    // the current preferences.
	    mLeftDrawerMenu = new MenuBuilder(getApplicationContext());
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.nav_drawer_menu, mLeftDrawerMenu);

	    ArrayList<NavDrawerListRow> NavDrawerListRowList = new ArrayList<>();

	    for (int i = 0; i < mLeftDrawerMenu.size(); i++) {
		    MenuItem menuItem = mLeftDrawerMenu.getItem(i);

		    if ((UserPreferencesV2.getInstance().getEnableExperimentalFeatures() == false) && (menuItem.getItemId() == R.id.process_import_file)) {
		    	menuItem.setVisible(false);
		    }

		    // The title depends on the same hotspot flag that getActivityClassForCommand uses to
		    // pick the target activity.
		    if (menuItem.getItemId() == R.id.get_files) {
			    if (UserPreferences.getInstance().getConnectedToHotspot()) {
			    	menuItem.setTitle(getString(R.string.action_back_to_local_library));
			    } else {
				    menuItem.setTitle(getString(R.string.action_offline_library));
			    }
		    }

		    if (menuItem.isVisible()) {
			    // NOTE: menuItem.getTitleCondensed() is not used for its intended purpose
			    //       Instead we use the Title Condensed property to indicate whether
                //	     to draw a separator below the menu item
			    NavDrawerListRowList.add(
					    new NavDrawerListRow(
							    (menuItem.getTitle().toString()),
							    menuItem.getIcon(),
							    (menuItem.getTitleCondensed().equals("-")),
							    menuItem.getItemId()));
		    }
	    }

	    // Hidden items are removed walking backwards so removals don't shift the indices still to
	    // be visited. Afterwards the menu's item positions match the adapter's rows, which
	    // selectNavDrawerListItem relies on.
	    for (int i = mLeftDrawerMenu.size() - 1; i >= 0; i--) {
		    if (mLeftDrawerMenu.getItem(i).isVisible() == false) {
		        mLeftDrawerMenu.removeItem(mLeftDrawerMenu.getItem(i).getItemId());
		    }
	    }

	    NavDrawerAdapter arrayAdapter = (NavDrawerAdapter) mLeftDrawerList.getAdapter();
	    arrayAdapter.setRows(NavDrawerListRowList);
	    arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Clears drawable callbacks down the whole view tree so the backgrounds no longer hold
     * references to the views being destroyed.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unbindDrawables(((ViewGroup) view).getChildAt(i));

            // AdapterView does not support removeAllViews and throws, so its children are unbound
            // but left attached.
            if (!(view instanceof AdapterView))
                ((ViewGroup) view).removeAllViews();
        }
    }

    protected void onPause() {
        super.onPause();

        onPausePlaybackHandling();

        if (mDatabaseDeletedDialog != null) {
            mDatabaseDeletedDialog.dismiss();
            mDatabaseDeletedDialog = null;
        }

        // cancel(false) does not interrupt a download that is already running. The reference is
        // dropped either way, so a later sample starts a new task.
        if (mAudioSampleDownloaderTask != null) {
            if (mAudioSampleDownloaderTask.getStatus() != AsyncTask.Status.FINISHED) {
                mAudioSampleDownloaderTask.cancel(false);
            }

            mAudioSampleDownloaderTask = null;
        }

        if (mAudioSamplePlayerIsRunning) {
            stopAudioSample();
        }

        mIsRunning = false;
    }

    protected void onResume() {
        super.onResume();
        mIsRunning = true;
        // mIsRunning and the progress level are reset on each resume. rebuildMenu below picks up
        // preference changes made while paused.
        mProgressLevel = 0;

        testForUiLanguageChanged();
        onResumePlaybackHandling();

        rebuildMenu();
    }

    private class NavDrawerItemClickListener implements ListView.OnItemClickListener {
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		selectNavDrawerListItem(position);
    	}
    }

    private class NavDrawerListRow {
    	private String mTitle;
    	private Drawable mIcon;
    	private boolean mDrawSeparatorAfter;
    	private int mCmd;

    	// Constructor
    	public NavDrawerListRow(String title, Drawable icon, boolean drawSeparatorAfter, int cmd) {
    		mTitle = title;
    		mIcon = icon;
    		mDrawSeparatorAfter = drawSeparatorAfter;
    		mCmd = cmd;
    	}

    	public String getTitle() {
    		return mTitle;
    	}

    	public Drawable getIcon() {
    		return mIcon;
    	}

    	public boolean getDrawSeparatorAfter() {
    		return mDrawSeparatorAfter;
    	}

    	public int getCmd() {
    		return mCmd;
    	}
    }

    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onRestoreInstanceStatePlaybackHandling(savedInstanceState);
    }

    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStatePlaybackHandling(outState);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean shouldDisplayMenu = super.onPrepareOptionsMenu(menu);

    	// If the nav drawer is open, hide action items related to the content view
    	// Determine whether to hide the action items
    	boolean showItems = !mLeftDrawerLayout.isDrawerOpen(mLeftDrawerList);
    	// While the nav drawer is open, every action item is hidden and disabled, and false is
    	// returned so the menu is not shown.
    	if (!showItems) {
    		shouldDisplayMenu = false;

            // hide menu items if nav drawer is open
    		for (int i = 0; i < menu.size(); i++) {
    			menu.getItem(i).setVisible(showItems).setEnabled(showItems);
    		}

            // reset the action bar to standard navigation mode
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	}

        return shouldDisplayMenu;
    }

    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenuHelper(Menu menu, int menuId) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);

        // Optional icons can be forced visible only on MenuBuilder, a restricted API, hence the
        // lint suppression.
        if ((menu instanceof MenuBuilder)) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }

        mOptionsMenu = menu;

        // The cast button is set up only when casting is available and the inflated menu contains
        // the media route item.
        if(CastEventsReceiver.isCastingAvailable()) {
            if(menu.findItem(R.id.media_route_menu_item) != null) {
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
            }
        }
    }

    public Menu getOptionsMenu() {
        return mOptionsMenu;
    }

    /*
     * Called when the options menu for the activity is about to be opened
     */
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The options menu is suppressed while the bottom drawer is opened.
        if (!mBottomDrawer.isOpened()) {
            return super.onMenuOpened(featureId, menu);
        }

        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "onOptionsItemSelected");

		// When the drawer feature is on, the toggle consumes the home button. Otherwise home
		// finishes the activity.
		if (mLeftDrawerFeatureEnabled && mLeftDrawerToggle.onOptionsItemSelected(item)) {
  		  return true;
  		} else if (item.getItemId() == android.R.id.home) {
  			finish();
  			return true;
  		}

        return super.onOptionsItemSelected(item);
    }

    private Class<?> getActivityClassForCommand (int cmd) {
        switch(cmd) {
		    case R.id.get_files: {
			    return UserPreferences.getInstance().getConnectedToHotspot()
					    ? LocalLibraryActivity.class
					    : FindCountryActivity.class;
		    }
		    case R.id.my_library:
                return MyLibraryActivity.class;
		    case R.id.import_files:
                return ImportActivity.class;
		    case R.id.process_import_file:
			    return ProcessImportFileActivity.class;
		    case R.id.download_manager:
                return DownloadManagerActivity.class;
		    case R.id.search:
                return SearchActivity.class;
		    case R.id.app_share:
			    return AppShareActivity.class;
		    case R.id.intro:
			    return IntroActivity.class;
		    case R.id.about:
			    return AboutActivity.class;
		    case R.id.help:
			    return HelpActivity.class;
		    case R.id.contact_us:
			    return ContactActivity.class;
		    case R.id.settings:
			    return SettingsActivity.class;
		    default: {
                break;
            }
        }

		// Unknown command ids yield null, and the caller then just closes the drawer.
		return null;
    }

    private void selectNavDrawerListItem(int position) {
        // Position is an adapter row index. It maps to a menu item only because rebuildMenu
        // removed every hidden item.
        int cmd = mLeftDrawerMenu.getItem(position).getItemId();
        Class<?> classToLaunch = getActivityClassForCommand(cmd);
        if (classToLaunch != null) {
	        Intent newIntent = new Intent(this, classToLaunch);

			// Only launch if the selected activity is not the current one (compared by class name)
			if (!newIntent.getComponent().getClassName().equals(getClass().getName())) {
				// Navigation goes through LaunchActivity with CLEAR_TOP, and this activity then
				// finishes. Choosing the current activity only closes the drawer.
				Intent intent = new Intent(this, LaunchActivity.class);
				intent.putExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH, newIntent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
        }

        mLeftDrawerLayout.closeDrawer(mLeftDrawerList);
    }

    /**
     * The stored title is what onDrawerClosed restores after the drawer title was shown.
     */
    public void setTitle(CharSequence title) {
        mActivityTitle = title;
        getSupportActionBar().setTitle(mActivityTitle);
    }

    /**
     * syncState runs after instance state is restored, so the toggle indicator matches the
     * drawer's restored open or closed state.
     */
    protected void onPostCreate (Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);

    	if (mLeftDrawerFeatureEnabled) {
	        mLeftDrawerToggle.syncState();
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mLeftDrawerFeatureEnabled) {
        	mLeftDrawerToggle.onConfigurationChanged(newConfig);
		}
    }
}
