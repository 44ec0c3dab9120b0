/*
 * Shows one program's details and track list, and lets the user download, cancel, delete, play,
 * share or favourite it. Each onResume starts LoadDataTask, which reads the program from the
 * database off the UI thread. displayData then fills the header views, rebuilds mTrackStatusList
 * to run in parallel with mProgramTracksList, and binds the list adapter. While the program's
 * track feed is still required, a one-second timer polls for it. Local broadcasts from the
 * download service and the delete task change per-track status entries, matched to tracks by list
 * index, and the rows and header buttons are then refreshed from those entries. Receivers, the
 * network callback, dialogs, timer and tasks are created in onResume and released in onPause.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.ProgramInfoRequestsManager;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.HelpOverlayBubble;

public class ProgramDetailActivity extends ActivityBase {

	private static final String LOG_TAG = ProgramDetailActivity.class.getSimpleName();

	/**
	 * Read from the intent's "ProgramId" extra by processExtraData. It is the key for every
	 * database reload and the filter applied to most incoming broadcasts.
	 */
	private String mProgramId;
	/**
	 * Starts as a placeholder that holds only mProgramId. It is replaced by LoadDataTask's
	 * database result and again by the track feed timer once the feed has arrived.
	 */
	private ProgramDataType mProgram;
	private ProgramDeletedReceiver mProgramDeletedReceiver;
	/**
	 * Track records for the program. Index i here pairs with index i in mTrackStatusList, and the
	 * adapter shares this same list object as its rows.
	 */
	private ArrayList<TrackDataType> mProgramTracksList;
	/**
	 * Per-track download status, one entry per element of mProgramTracksList and in the same
	 * order. It is rebuilt by loadTrackData and then changed in place by the receivers and
	 * actions.
	 */
	private ArrayList<TrackDownloadStatus> mTrackStatusList;
	private ListView mTrackListView;
	private ScrollView mScrollView;
	private ProgramDetailActivity.DownloadStatusReceiver mDownloadStatusReceiver;
	private DownloadProgramCancelledReceiver mDownloadProgramCancelledReceiver;
	private DownloadProgramCompleteReceiver mDownloadProgramCompleteReceiver;
	private DownloadTrackCompleteReceiver mDownloadTrackCompleteReceiver;
	/**
	 * The three flags stay true while their dialog is open and are written to the saved state. The
	 * download dialogs are reopened in LoadDataTask.onPostExecute and the delete dialog in
	 * populateTrackList's delayed runnable.
	 */
	private boolean mDownloadProgramDialogIsToBeShown;
	private boolean mDownloadTrackDialogIsToBeShown;
	private boolean mDeleteProgramDialogIsToBeShown;
	/**
	 * Track whose download dialog is pending. It is saved so the same track's dialog can be
	 * reopened after recreation; the restore default is 1.
	 */
	private int mTrackIdToDownload;
	private Dialog mDownloadProgramDialog;
	private Dialog mDownloadTrackDialog;
	private Dialog mDeleteProgramDialog;
	private DeleteProgramsTask mDeleteProgramsTask;
	private LoadDataTask mLoadDataTask;
	private DownloadProgressReceiver mDownloadProgressReceiver;
	private NetworkConnectivityChangeReceiver mNetworkConnectivityChangeReceiver;
	private ProgramDetailTrackListAdapter mTrackListAdapter;
	/**
	 * Single row view reused by the adapter while mIsMeasuringListViewHeight is true, so that
	 * measuring the list does not inflate one view per track.
	 */
	private View mViewForMeasuringListViewRowHeight;
	private ConcatProgramTrackFilesAndShareTask mCombineTracksTask;
	private CompressProgramsAndShareTask mCompressProgramsTask;
	/**
	 * The currently active polling timer. A timer task compares itself with this field to learn
	 * whether it has been replaced, and the synchronized helpers clear the field.
	 */
	private Timer mTrackFeedTimer;
	/**
	 * -1 means no track to scroll to. It is set from the intent's "TrackId" extra and reset to -1
	 * once the delayed scroll runnable has used it.
	 */
	private int mTrackIdToScrollTo = -1;
	/**
	 * Scroll offset measured from the top of the track list rather than from the top of the scroll
	 * view. Integer.MIN_VALUE + 1 is stored when the scroll view was at the very top.
	 */
	private int mScrollPosToRestore;
	/**
	 * True between onResume and onPause. Deferred work (task results, posted runnables, timer
	 * callbacks) checks it before touching views or state.
	 */
	private boolean mIsRunning;
	private boolean mIsMeasuringListViewHeight = false;
	/**
	 * Used on API 24 and later in place of mNetworkConnectivityChangeReceiver; onResume and
	 * onPause pick between the two with the same SDK test.
	 */
	private MyNetworkCallback mNetworkCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");


		// The "download" extra switches the left drawer feature on or off, and this is set before
		// the base class's onCreate runs.
		boolean showDownloadButtons = getIntent().getBooleanExtra("download", false);
		this.setLeftDrawerFeatureEnabled(showDownloadButtons);
	
		super.onCreate(savedInstanceState);

		mScrollPosToRestore = Integer.MIN_VALUE + 1;
	
		// The screen layout is inflated into the base class's content frame. The findViewById
		// calls below only succeed after this inflation.
		FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_program_detail, frame);

		mTrackListView = (ListView) findViewById(R.id.track_list);
		mScrollView = (ScrollView) findViewById(R.id.li_ScrollView);
		
		// Get program ID and track ID from intent.
		processExtraData();

		// Placeholder program carrying only the ID, with empty strings, zeros and false in the
		// other fields. It lets displayData and the menus run before LoadDataTask has delivered
		// the real record.
		mProgram = new ProgramDataType("", mProgramId, 0, 0, "", "", "", "", "", "",
									   0, false, 0, 0, 0, 0, 0, "", false,
									   "", "", "");
	}

	@Override
	protected void initialiseOverlayElements(String identifer) {
		// Only this screen's overlay identifier is handled; calls with any other identifier return
		// without changes.
		if (identifer != "HasProgramDetailOverlayBeenShown") {
			return;
		}
		TextView bubbleText = (TextView) findViewById(R.id.bubbleText);
		bubbleText.setText(String.format(getString(R.string.HelpOverlayProgramDetail), mProgram.getProgramName(ProgramDetailActivity.this)));
		TextView dismissText = (TextView) findViewById(R.id.dismissText);
		dismissText.setText(getString(R.string.HelpOverlayDismiss));
	}

	@Override
	protected void positionOverlayElements(String identifer) {
		if (identifer != "HasProgramDetailOverlayBeenShown") {
			return;
		}
		// Main content for bubble.
		View bubbleOuter = findViewById(R.id.bubbleOuter);
		View bubbleSpacer = findViewById(R.id.bubbleSpacer);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleOuter.getLayoutParams();
		// Centres the bubble inside the spacer. For example, a spacer 600 px high and a bubble 200
		// px high give a top margin of (600 - 200) / 2 = 200.
		params.topMargin = (bubbleSpacer.getHeight() - bubbleOuter.getHeight()) / 2;
		params.leftMargin = (bubbleSpacer.getWidth() - bubbleOuter.getWidth()) / 2;
		bubbleOuter.setLayoutParams(params);
		setupOverlayHelpText(bubbleOuter, HelpOverlayBubble.PointerAlignment.NONE);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(LOG_TAG, "onNewIntent");
		super.onNewIntent(intent);
		// setIntent has to come first, because processExtraData reads getIntent(). The new program
		// ID is then picked up by the LoadDataTask that the following onResume starts.
		setIntent(intent);
		processExtraData();
	}

	private void processExtraData() {
		mProgramId = getIntent().getStringExtra("ProgramId");

		mTrackIdToScrollTo = getIntent().getIntExtra("TrackId", -1);
		// Removing the extra means the scroll-to-track request is applied only once; any later
		// read of this intent returns the -1 default.
		getIntent().removeExtra("TrackId");

		Log.d(LOG_TAG, "ProgramId=" + mProgramId);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onRestoreInstanceState");
		
		super.onRestoreInstanceState(savedInstanceState);

		mDownloadProgramDialogIsToBeShown = savedInstanceState.getBoolean("DownloadProgramDialogIsToBeShown", false);
		mDownloadTrackDialogIsToBeShown = savedInstanceState.getBoolean("DownloadTrackDialogIsToBeShown", false);
		mDeleteProgramDialogIsToBeShown = savedInstanceState.getBoolean("DeleteProgramDialogIsToBeShown", false);
		// When no value was saved, 1 is used as the track ID.
		mTrackIdToDownload = savedInstanceState.getInt("TrackIdToDownload", 1);
		mScrollPosToRestore = savedInstanceState.getInt("ScrollPos", Integer.MIN_VALUE + 1);
		
		Log.d(LOG_TAG, "ScrollPos=" + mScrollPosToRestore);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(LOG_TAG, "onSaveInstanceState");

		super.onSaveInstanceState(outState);

		outState.putBoolean("DownloadProgramDialogIsToBeShown", mDownloadProgramDialogIsToBeShown);
		outState.putBoolean("DownloadTrackDialogIsToBeShown", mDownloadTrackDialogIsToBeShown);
		outState.putBoolean("DeleteProgramDialogIsToBeShown", mDeleteProgramDialogIsToBeShown);
		outState.putInt("TrackIdToDownload", mTrackIdToDownload);

		// The saved position is relative to the list top so it still fits if the header height
		// changes. For example, scrollY 900 with the list top at 400 saves 500, while scrollY 0
		// saves the top sentinel.
		int headerHeight = mTrackListView.getTop();
		Log.d(LOG_TAG, "header height = " + headerHeight);
		mScrollPosToRestore = ((mScrollView.getScrollY() == 0) ? Integer.MIN_VALUE + 1 : mScrollView.getScrollY() - headerHeight);
		outState.putInt("ScrollPos", mScrollPosToRestore);

		Log.d(LOG_TAG, "ScrollPos=" + mScrollPosToRestore);
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause");

		super.onPause();

		// Unregisters every receiver that onResume registered. Each is guarded by a null check
		// because onPause can run without a matching registration having happened.
		if (mDownloadProgressReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadProgressReceiver);
		}
		if (mDownloadStatusReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStatusReceiver);
		}
		if (mDownloadProgramCancelledReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadProgramCancelledReceiver);
		}
		if (mDownloadProgramCompleteReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadProgramCompleteReceiver);
		}
		if (mDownloadTrackCompleteReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadTrackCompleteReceiver);
		}
		if (mProgramDeletedReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mProgramDeletedReceiver);
		}
		// Mirrors the SDK branch in onResume: below API 24 a broadcast receiver was registered,
		// otherwise a default network callback.
		if (Build.VERSION.SDK_INT < 24) {
			if (mNetworkConnectivityChangeReceiver != null) {
				unregisterReceiver(mNetworkConnectivityChangeReceiver);
			}
		}
		else {
			if (mNetworkCallback != null) {
				ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				conman.unregisterNetworkCallback(mNetworkCallback);
			}
		}

		cancelTrackFeedTimer();

		// dismiss does not fire the dialogs' cancel listeners, so the IsToBeShown flags stay set.
		// They are then saved and the dialog is shown again after the next resume.
		if (mDownloadProgramDialog != null) {
			mDownloadProgramDialog.dismiss();
			mDownloadProgramDialog = null;
		}
		if (mDownloadTrackDialog != null) {
			mDownloadTrackDialog.dismiss();
			mDownloadTrackDialog = null;
		}
		if (mDeleteProgramDialog != null) {
			mDeleteProgramDialog.dismiss();
			mDeleteProgramDialog = null;
		}
		// Cancels an unfinished load, so its result is never applied to a paused activity.
		if (mLoadDataTask != null) {
			if (mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
				mLoadDataTask.cancel(true);
			}
			mLoadDataTask = null;
		}
		// Share tasks are told the activity is stopping before they are cancelled, and are then
		// forgotten.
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
		// The delete task is told the activity is stopping but is not cancelled here. Its
		// completion listener clears mDeleteProgramsTask when it ends.
		if (mDeleteProgramsTask != null) {
			mDeleteProgramsTask.onActivityStopping();
			mDeleteProgramsTask = null;
		}

		mIsRunning = false;
	}
	
	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		
		super.onResume();
	
		mIsRunning = true;
		
		// A fresh load runs on every resume. Its result is applied only if the activity is still
		// running when it finishes.
		mLoadDataTask = null;
		mLoadDataTask = new LoadDataTask();
		mLoadDataTask.executeConcurrently();

		handleOverlayDisplay("HasProgramDetailOverlayBeenShown",
							 R.layout.help_overlay,
							 R.id.helpOverlay);

		updateToggleFavoritesMenuItem();
		supportInvalidateOptionsMenu();

		// Runs at once with whatever mProgram currently holds (the placeholder on first start, or
		// earlier data), and runs again from LoadDataTask.onPostExecute with fresh data.
		displayData();

		// Each of these local receivers filters by program ID, so broadcasts about other programs
		// are ignored.
		mDownloadProgressReceiver = new DownloadProgressReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadProgressReceiver, new IntentFilter("net.landerio.fivefishv2.downloadservice.PROGRESS"));
		
		mDownloadStatusReceiver = new ProgramDetailActivity.DownloadStatusReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadStatusReceiver, new IntentFilter("net.landerio.fivefishv2.downloadservice.STATUS"));

		mDownloadProgramCancelledReceiver = new DownloadProgramCancelledReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadProgramCancelledReceiver, new IntentFilter("net.landerio.fivefishv2.downloadservice.PROGRAM_CANCELLED"));

		mDownloadProgramCompleteReceiver = new DownloadProgramCompleteReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadProgramCompleteReceiver, new IntentFilter("net.landerio.fivefishv2.downloadservice.PROGRAM_COMPLETE"));

		mDownloadTrackCompleteReceiver = new DownloadTrackCompleteReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadTrackCompleteReceiver, new IntentFilter("net.landerio.fivefishv2.downloadservice.TRACK_COMPLETE"));

		mProgramDeletedReceiver = new ProgramDeletedReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mProgramDeletedReceiver, new IntentFilter("net.landerio.fivefishv2.deleteprogramstask.DELETE_PROGRAM"));

		// Respond to changes in network connectivity for whatever reason and reflect the change.
		if (Build.VERSION.SDK_INT < 24) {
			mNetworkConnectivityChangeReceiver = new NetworkConnectivityChangeReceiver();
			registerReceiver(mNetworkConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else {
			mNetworkCallback = new MyNetworkCallback();
			ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			conman.registerDefaultNetworkCallback(mNetworkCallback);
		}

		// Share tasks from an earlier session were already stopped in onPause; only tasks started
		// after this resume are tracked.
		mCombineTracksTask = null;
		mCompressProgramsTask = null;
	}

	@Override
	public void onDrawerClosed() {
		// The favourites state may have been changed from the drawer, so the toggle icon is
		// refreshed and the menu rebuilt.
		super.onDrawerClosed();
		updateToggleFavoritesMenuItem();
		supportInvalidateOptionsMenu();
	}

	private void displayData() {
		getSupportActionBar().setTitle(mProgram.getProgramName(this));
		getSupportActionBar().setSubtitle(mProgram.getLanguageName());

		setLanguagesForProgram();

		setImageForProgram();
	
		setDescriptionForProgram();
	
		setDurationForProgram();
	
		setSizeForProgram();
	
		setIdForProgram();
	
		setTrackInfoForProgram();
	
		updateProgramButtonStates();
	
		updateProgramProgress(0);
	
		// loadTrackData must run before populateTrackList, because the adapter's getView reads
		// mTrackStatusList by the same index as the track list.
		loadTrackData(); // Loads track status
	
		populateTrackList(); // Needs track status
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		onCreateOptionsMenuHelper(menu, R.menu.program_detail);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Falls back to the default behaviour when the menu has not been inflated yet or there is
		// no program to judge it by.
		if ((mProgram == null) || (menu == null) || menu.findItem(R.id.action_add_to_favorites) == null) {
			return super.onPrepareOptionsMenu(menu);
		}
		boolean downloaded = ProgramCommon.programHasDownloadedFiles(mProgram.getProgramId());
		boolean downloadable = ProgramCommon.canDownloadProgram(mProgram);
		boolean playable = ProgramCommon.canPlayProgram(mProgram);
		boolean watchable = ProgramCommon.canWatchProgram(mProgram);
		boolean canAddShareFiles = ProgramCommon.canShareFiles(mProgram);
		boolean isFavorite = ProgramCommon.programIsInFavorites(mProgram.getProgramId());
  		boolean inProgress = areAnyTrackDownloadsInProgress();
  		// Link, copy-link and QR items need a program that is not a legacy GRN program; the 3gp
  		// item also needs the program to have a 3gp file.
  		boolean showGRNItems = !mProgram.isLegacyGrnProgram();
  		boolean showGRN3gpItems = mProgram.getHas3gp() && !mProgram.isLegacyGrnProgram();
  		boolean canAddShortcutToHomeScreen = Utility.canAddShortcutToHomeScreen(this.getApplicationContext());

  		menu.findItem(R.id.action_add_to_favorites).setVisible(!isFavorite).setEnabled(!isFavorite);
		menu.findItem(R.id.action_add_to_home_screen).setVisible(canAddShortcutToHomeScreen).setEnabled(canAddShortcutToHomeScreen);
  		menu.findItem(R.id.action_cancel_download).setVisible(inProgress).setEnabled(inProgress);
		menu.findItem(R.id.action_delete_program).setVisible(downloaded).setEnabled(downloaded);
		menu.findItem(R.id.action_download_program).setVisible(downloadable).setEnabled(downloadable);
		menu.findItem(R.id.action_play_program).setVisible(playable).setEnabled(playable);
		menu.findItem(R.id.action_remove_from_favorites).setVisible(isFavorite).setEnabled(isFavorite);
		// The share_other and watch_VLC entries are always hidden by this method, although
		// onOptionsItemSelected still handles their IDs.
		menu.findItem(R.id.action_share_other_items).setVisible(false).setEnabled(false);
		menu.findItem(R.id.action_share_other_items2).setVisible(false).setEnabled(false);
		menu.findItem(R.id.action_share_other_items3).setVisible(false).setEnabled(false);

		// The share menu is shown if any of its items are shown.
		boolean showShareMenu = false;
		menu.findItem(R.id.action_share_program_copylink).setVisible(showGRNItems).setEnabled(showGRNItems);
		showShareMenu = showShareMenu || showGRNItems;
		menu.findItem(R.id.action_share_program_as_link).setVisible(showGRNItems).setEnabled(showGRNItems);
		showShareMenu = showShareMenu || showGRNItems;
		menu.findItem(R.id.action_share_program_qr_code).setVisible(showGRNItems).setEnabled(showGRNItems);
		showShareMenu = showShareMenu || showGRNItems;
		menu.findItem(R.id.action_share_program_files).setVisible(canAddShareFiles).setEnabled(canAddShareFiles);
		showShareMenu = showShareMenu || canAddShareFiles;
		menu.findItem(R.id.action_share_program_zipfile).setVisible(canAddShareFiles).setEnabled(canAddShareFiles);
		showShareMenu = showShareMenu || canAddShareFiles;
		menu.findItem(R.id.action_share_program_tracks).setVisible(canAddShareFiles).setEnabled(canAddShareFiles);
		showShareMenu = showShareMenu || canAddShareFiles;
		menu.findItem(R.id.action_share_program_3gp_file).setVisible(showGRN3gpItems).setEnabled(showGRN3gpItems);
		showShareMenu = showShareMenu || showGRN3gpItems;
		menu.findItem(R.id.action_share_program).setVisible(showShareMenu).setEnabled(showShareMenu);
		menu.findItem(R.id.action_watch_other_items1).setVisible(watchable).setEnabled(watchable);
		menu.findItem(R.id.action_watch_VLC1).setVisible(false).setEnabled(false);
		menu.findItem(R.id.action_watch_VLC2).setVisible(false).setEnabled(false);
		menu.findItem(R.id.action_watch_VLC3).setVisible(false).setEnabled(false);
		menu.findItem(R.id.action_watch_VLC4).setVisible(false).setEnabled(false);
		menu.findItem(R.id.action_watch_VLC5).setVisible(false).setEnabled(false);

		MenuItem item = menu.findItem(R.id.action_toggle_favorites);
		updateToggleFavoritesMenuItem(item);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add_to_favorites:
				addToFavorites(mProgram);
				return true;

			case R.id.action_add_to_home_screen:
				addToHomeScreen(mProgram);
				return true;

			case R.id.action_cancel_download:
				cancelDownload();
				return true;

			case R.id.action_delete_program:
				askAndThenDeleteProgram(mProgram);
				return true;

			case R.id.action_download_program:
				askAndThenDownloadProgram(mProgramId);
				return true;
			
			case R.id.action_play_program:
				ProgramCommon.playProgram(this, mProgram);
				return true;
			
			case R.id.action_remove_from_favorites:
				removeFromFavorites(mProgram);
				return true;
			
			case R.id.action_share_program_files:
				ProgramCommon.shareProgramAsFiles(this, mProgram.getProgramId(), mProgram.getProgramName(this), mProgram.getLanguageName());
				return true;
			
			case R.id.action_share_program_tracks:
				// The returned task is kept so that onPause can stop it if the activity goes to
				// the background while tracks are being combined.
				mCombineTracksTask = ProgramCommon.shareProgramTracksAsOneFile(this, mProgram.getProgramId(), mProgram.getProgramName(this), mProgram.getLanguageName(), mProgram.getCategoryPictureName(), mProgram.getProgramPictureName());
				return true;

			case R.id.action_share_program_zipfile:
				// Kept for the same reason as mCombineTracksTask: onPause stops and forgets it.
				mCompressProgramsTask = ProgramCommon.shareProgramAsZipFile(this, mProgram.getProgramId(), mProgram.getProgramName(this), mProgram.getLanguageName());
				return true;
			
			case R.id.action_share_program_3gp_file:
				Intent shareIntent3 = new Intent(ProgramDetailActivity.this, Download3gpFileAndShareActivity.class);
				shareIntent3.putExtra("ProgramId", mProgram.getProgramId());
				shareIntent3.putExtra("ProgramName", mProgram.getProgramName(this));
				shareIntent3.putExtra("LanguageName", mProgram.getLanguageName());
				startActivity(shareIntent3);
				return true;

			case R.id.action_share_program_copylink:
			// The hidden share_other items trigger the same actions as the visible share items
			// they sit next to.
			case R.id.action_share_other_items:
				ProgramCommon.shareProgramAsCopyLink(this, mProgram, null);
				return true;

			case R.id.action_share_program_as_link:
			case R.id.action_share_other_items2:
				ProgramCommon.shareProgramAsLink(this, mProgram, null);
				return true;

			case R.id.action_share_program_qr_code:
			case R.id.action_share_other_items3:
				shareProgramAsQrCode();
				return true;

			case R.id.action_watch_other_items1:
				ProgramCommon.watchProgramUsingYoutube(mProgram);
				return true;

			case R.id.action_watch_VLC1:
				ProgramCommon.watchProgramUsingFiveFish(this, mProgram, 1);
				return true;

			case R.id.action_watch_VLC2:
				ProgramCommon.watchProgramUsingFiveFish(this, mProgram, 2);
				return true;

			case R.id.action_watch_VLC3:
				ProgramCommon.watchProgramUsingFiveFish(this, mProgram, 3);
				return true;

			case R.id.action_watch_VLC4:
				ProgramCommon.watchProgramUsingFiveFish(this, mProgram, 4);
				return true;

			case R.id.action_watch_VLC5:
				ProgramCommon.watchProgramUsingFiveFish(this, mProgram, 5);
				return true;

			// Chooses add or remove from the stored favourites state at the time of the click, not
			// from the icon currently shown.
			case R.id.action_toggle_favorites:
				if (ProgramCommon.programIsInFavorites(mProgram.getProgramId())) {
					removeFromFavorites(mProgram);
				}
				else {
					addToFavorites(mProgram);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The adapter's positions match mProgramTracksList, so info.position is also the track
		// index.
		TrackDataType item = mTrackListAdapter.getItem(info.position);

		boolean networkIsAvailable = NetworkConnectivity.networkIsConnected(this);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.program_detail_context_menu, menu);

		File file = new File(item.getTrackAudioFilePath(mProgram.getProgramId()));
		
		// A track is playable by streaming when a network is connected, or from disk when its
		// audio file exists.
		boolean playable = networkIsAvailable || file.exists();
		// Downloading is offered only for tracks not yet downloaded, and never for legacy GRN
		// programs.
		boolean downloadable = (!item.isTrackDownloaded()) && (!mProgram.isLegacyGrnProgram());
		boolean shareable = item.isTrackDownloaded();
		boolean viewable = item.hasTrackScript() || item.hasTrackBibleRef();
		menu.findItem(R.id.action_download_track).setVisible(downloadable).setEnabled(downloadable);
		menu.findItem(R.id.action_play_track).setVisible(playable).setEnabled(playable);
		menu.findItem(R.id.action_view_track_script).setVisible(viewable).setEnabled(viewable);
		menu.findItem(R.id.action_share_track_file).setVisible(shareable).setEnabled(shareable);
		
		menu.setHeaderTitle(item.getTrackTitle());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		TrackDataType itemTrackData = mTrackListAdapter.getItem(info.position);
		switch (item.getItemId()) {
			case R.id.action_play_track: {
				// The list position doubles as the track index for playback and for the script
				// screen.
				int posToPlayFrom = info.position;
				ProgramCommon.playProgramTrackWithTrackIndex(this, mProgram, posToPlayFrom);
				break;
			}

			case R.id.action_download_track:
				askAndThenDownloadTrack(mProgram, itemTrackData.getTrackId());
				break;

			case R.id.action_view_track_script: {
				Intent shareIntent4 = new Intent(ProgramDetailActivity.this, TrackScriptActivity.class);
				shareIntent4.putExtra("ProgramId", mProgram.getProgramId());
				shareIntent4.putExtra("TrackIndex", info.position);
				startActivity(shareIntent4);
				break;
			}

			case R.id.action_share_track_file:
				ProgramCommon.shareProgramTrackFile(this, mProgram.getProgramId(), mProgram.getProgramName(this), mProgram.getLanguageName(), itemTrackData);
				break;
		}
		// Returns true for every item, so the selection is always treated as handled here.
		return true;
	}

	private void askAndThenDeleteProgram(final ProgramDataType program) {
		// Both runnables clear the dialog reference and the flag. Only the positive one goes on to
		// delete.
		mDeleteProgramDialog = showDeleteProgramDialog(program,
			new Runnable() {
				@Override
				public void run() {
					mDeleteProgramDialog = null;
					mDeleteProgramDialogIsToBeShown = false;
					deleteProgram(program);
				}
			},
			new Runnable() {
				@Override
				public void run() {
					mDeleteProgramDialog = null;
					mDeleteProgramDialogIsToBeShown = false;
				}
			}
		);
		// The flag is set after the dialog exists, so a state save while the dialog is open
		// records it.
		mDeleteProgramDialogIsToBeShown = true;
	}

	private Dialog showDeleteProgramDialog(ProgramDataType program, Runnable runnableForDeletingPrograms, Runnable runnableForAbandoningDelete) {
		final ProgramDetailActivity baseActivity = this;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		builder.setMessage(String.format(getString(R.string.dialog_delete_program_message), program.getProgramName(ProgramDetailActivity.this)));
		
		builder.setPositiveButton(getString(R.string.dialog_delete_program_yesno_button_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Activity) baseActivity).runOnUiThread(runnableForDeletingPrograms);
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.dialog_yesno_button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				((Activity) baseActivity).runOnUiThread(runnableForAbandoningDelete);
				dialog.dismiss();
			}
		});
		
		// Back press or tapping outside the dialog is handled as choosing not to delete.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {			
            @Override
            public void onCancel(DialogInterface dialog) {
				((Activity) baseActivity).runOnUiThread(runnableForAbandoningDelete);
            }
		});
		
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	private void askAndThenDownloadProgram(final String programId) {
		Runnable runnableForRequestingStatus = new Runnable() {
			@Override
			public void run() {
				sendDownloadStatusRequest();
			}
		};
		
		// askAboutDownloadIfSpaceIsLow may return null, and the flag below is set only when a
		// dialog was actually returned.
		mDownloadProgramDialog = ProgramCommon.askAboutDownloadIfSpaceIsLow(this,
			new Runnable() {
				@Override
				public void run() {
					mDownloadProgramDialog = null;
					mDownloadProgramDialogIsToBeShown = false;
					// The status-request runnable is handed over so the download service can be
					// asked for fresh status once the download has been queued.
					ProgramCommon.downloadProgram(ProgramDetailActivity.this, programId, runnableForRequestingStatus);
					int trackId;
					int trackIndex = 0;
					// Tracks that are idle, failed or cancelled are marked NotDownloaded (queued)
					// at 0%. Tracks already queued, downloading or done are left as they are. For
					// example, statuses [Success, None, Error] become [Success, NotDownloaded,
					// NotDownloaded]. Every row is then refreshed.
					for (TrackDataType itemTrackData : mProgramTracksList) {
						trackId = itemTrackData.getTrackId();
						TrackDownloadStatus itemTrackStatusData = mTrackStatusList.get(trackIndex);
						switch (itemTrackStatusData.getStatus()) {
							case None:
							case Error:
							case Cancelled:
								updateTrackStatus(trackId, 0, Downloadable.Status.NotDownloaded);
								break;
						}
						mTrackListAdapter.updateDownloadStatusForTrackId(trackId, getDownloadStatusFromTrackId(trackId));
						trackIndex++;
					}
					updateProgramButtonStates();
				}
			},
			new Runnable() {
				@Override
				public void run() {
					mDownloadProgramDialog = null;
					mDownloadProgramDialogIsToBeShown = false;
				}
			}
		);
		mDownloadProgramDialogIsToBeShown = (mDownloadProgramDialog != null);
	}

	private void askAndThenDownloadTrack(final ProgramDataType program, final int trackId) {
		Runnable runnableForDownloading = new Runnable() {
			@Override
			public void run() {
				mDownloadTrackDialog = null;
				mDownloadTrackDialogIsToBeShown = false;
				TrackDownloadStatus itemTrackStatusData = getDownloadStatusFromTrackId(trackId);
				// Starts the download only when the track is idle, failed or cancelled. A track
				// that is already queued, downloading or complete is not requested again, though
				// its row is still refreshed.
				switch (itemTrackStatusData.getStatus()) {
					case None:
					case Error:
					case Cancelled:
						ProgramCommon.downloadTrack(ProgramDetailActivity.this, program, trackId);
						updateTrackStatus(trackId, 0, Downloadable.Status.NotDownloaded);
						break;
				}
				mTrackListAdapter.updateDownloadStatusForTrackId(trackId, getDownloadStatusFromTrackId(trackId));
				updateProgramButtonStates();
			}
		};
		
		Runnable runnableForCancelling = new Runnable() {
			@Override
			public void run() {
				mDownloadTrackDialog = null;
				mDownloadTrackDialogIsToBeShown = false;
			}
		};
		
		// Stored so the dialog for this same track can be reopened after recreation.
		mTrackIdToDownload = trackId;
		mDownloadTrackDialog = ProgramCommon.askAboutDownloadIfSpaceIsLow(this, runnableForDownloading, runnableForCancelling);
		mDownloadTrackDialogIsToBeShown = (mDownloadTrackDialog != null);
	}

	private void addToFavorites(ProgramDataType program) {
		// Add to user preferences.
		UserPreferences.getInstance().addToFavorites(program.getProgramId());
		// Add to V2 prefs.
		UserPreferencesV2.getInstance().addToPinnedLanguages(program.getLanguageId());

		updateToggleFavoritesMenuItem(getOptionsMenu().findItem(R.id.action_toggle_favorites));
		
		Toast.makeText(this, String.format(getString(R.string.toast_program_has_been_added_to_favorites), program.getProgramName(ProgramDetailActivity.this)), Toast.LENGTH_SHORT).show();
	}

	private void addToHomeScreen(ProgramDataType program) {

		// Intent
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Deep-link intent for this program. Setting the package restricts it to this app, and the
		// flags clear any screens stacked above the target.
		intent.setData(Uri.parse("5fish://deeplink/program/" + program.getProgramId()));
		intent.setPackage(this.getApplicationContext().getPackageName());

		// Label
		String label = program.getProgramName(ProgramDetailActivity.this) + " - " + program.getLanguageName();
		String shortLabel = program.getProgramName(ProgramDetailActivity.this);

		// Unique ID
		String uniqueId = "program:" + program.getProgramId();

		// Icon (use program picture or category picture).
		String iconPic = program.getProgramPictureName();
		String iconPic2 = program.getCategoryPictureName();

		// Get full icon.
		Bitmap bitmap = ProgramCommon.getProgramOrTrackImageBitmap(ProgramDetailActivity.this,
				null,
				iconPic,
				iconPic2);

		// Convert to circular (from square).
		if (bitmap != null) {
			bitmap = Utility.makeTransparentCircleFromSquareBitmap(bitmap);
		}
		if (bitmap != null) {
			Log.d(LOG_TAG, "BitMap getConfig=" + bitmap.getConfig().name());
			Log.d(LOG_TAG, "BitMap getDensity=" + bitmap.getDensity());
			Log.d(LOG_TAG, "BitMap getHeight=" + bitmap.getHeight());
			Log.d(LOG_TAG, "BitMap getWidth=" + bitmap.getWidth());
			Log.d(LOG_TAG, "BitMap getByteCount=" + bitmap.getByteCount());
		}

		// Convert to icon for shortcut.
		IconCompat icon = (bitmap != null) ? IconCompat.createWithBitmap(bitmap) : null;

		Utility.addShortcutToHomeScreen(getApplicationContext(), uniqueId, intent, label, shortLabel, icon);
	}

	private void cancelDownload() {
		ArrayList<String> programList = new ArrayList<>();
		programList.add(mProgramId);
		// Stops the service's download for this program before the local status list is adjusted.
		ProgramCommon.stopDownloadIfProgramInList(programList);

		Toast.makeText(this, R.string.DownloadCancelBackgroundDownloadStopped, Toast.LENGTH_LONG).show();

		// Queued and in-progress tracks become Cancelled at 0%. updateTrackStatus then refuses
		// BeingDownloaded updates for them, so progress broadcasts that arrive late cannot bring
		// them back.
		if ((mProgramTracksList != null) && (mTrackStatusList != null)) {
			int trackId;
			int trackIndex = 0;
			for (TrackDataType itemTrackData : mProgramTracksList) {
				trackId = itemTrackData.getTrackId();
				TrackDownloadStatus itemTrackStatusData = mTrackStatusList.get(trackIndex);
				switch (itemTrackStatusData.getStatus()) {
					case NotDownloaded:
					case BeingDownloaded:
						itemTrackStatusData.setStatus(Downloadable.Status.Cancelled);
						itemTrackStatusData.setPercentage(0);
						mTrackListAdapter.updateDownloadStatusForTrackId(trackId, getDownloadStatusFromTrackId(trackId));
						break;
				}
				trackIndex++;
			}
		}
		updateProgramButtonStates();

		// Asks the service for its current state so that DownloadStatusReceiver can bring the
		// screen back in line with it.
		sendDownloadStatusRequest();
	}

	private void deleteProgram(final ProgramDataType program) {
		ArrayList<String> programList = new ArrayList<>();
		programList.add(program.getProgramId());
		// Any download of this program is stopped before the delete task starts.
		ProgramCommon.stopDownloadIfProgramInList(programList);

		mDeleteProgramsTask = new DeleteProgramsTask(this, programList,
			new DeleteProgramsTask.DeleteProgramsCompleteListener() {
				@Override
				public void onDeleteProgramsComplete(boolean cancelled, ArrayList<String> programsDeleted, int totalProgramsDeleted, int totalProgramsNotDeleted) {
					mDeleteProgramsTask = null;
					// After a delete that was not cancelled, every track is reset and the program
					// size is rebuilt as the sum of the tracks' effective sizes. For example,
					// tracks of 1, 2 and 3 MB give 6 MB.
					if (!cancelled) {
						int programSize = 0;
						for (int i = 0; i < mProgramTracksList.size(); i++) {
							mProgramTracksList.get(i).setTrackDownloaded(false);
							mTrackStatusList.get(i).setStatus(Downloadable.Status.None);
							programSize += mProgramTracksList.get(i).getTrackSizeEffective();
						}
						program.setNumTracksDownloaded(0);
						program.setDownloaded(false);
						program.setProgramSize(programSize);
						if (mTrackListAdapter != null) {
							mTrackListAdapter.notifyDataSetChanged();
						}
						setSizeForProgram();
						setTrackInfoForProgram();
						updateProgramButtonStates();
						updateProgramProgress(0);
						// The tracks are reset even when deletion partly failed; the toast tells
						// the user that not everything was removed.
						if (totalProgramsNotDeleted > 0) {
							String toastMessage = String.format(getString(R.string.toast_programs_deleted_with_error), program.getProgramName(ProgramDetailActivity.this));
							Toast.makeText(ProgramDetailActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		);
		mDeleteProgramsTask.executeConcurrently();
	}

	private void removeFromFavorites(ProgramDataType program) {
		// Only the program is removed here; the language pinned by addToFavorites is not touched.
		UserPreferences.getInstance().removeFromFavorites(program.getProgramId());
		
		updateToggleFavoritesMenuItem(getOptionsMenu().findItem(R.id.action_toggle_favorites));
		
		Toast.makeText(this, String.format(getString(R.string.toast_program_has_been_removed_from_favorites), program.getProgramName(ProgramDetailActivity.this)), Toast.LENGTH_SHORT).show();
	}

	private void shareProgramAsQrCode() {
		Intent newIntent = new Intent(this, QrCodeActivity.class);
		newIntent.putExtra("url", ProgramCommon.getShareUrlForGrnAudioProgram(mProgram));
		startActivity(newIntent);
	}
	
	/**
	 * Synchronized on the activity because the timer thread and the UI thread can both change
	 * mTrackFeedTimer.
	 */
	private synchronized void cancelTrackFeedTimer() {
		if (mTrackFeedTimer != null) {
			mTrackFeedTimer.cancel();
			mTrackFeedTimer = null;
		}
	}

	/**
	 * The timer is always cancelled, but the field is cleared only if it still refers to this
	 * timer, so a newer timer that replaced it stays tracked.
	 */
	private synchronized void stopTrackFeedTimer(Timer timer) {
		timer.cancel();
		if (mTrackFeedTimer == timer) {
			mTrackFeedTimer = null;
		}
	}

	/**
	 * Replaces any running poll with a new timer whose task first runs after 1000 ms and then
	 * every 1000 ms on the timer's own thread.
	 */
	private void restartTrackFeedTimer() {

		cancelTrackFeedTimer();

		final Timer timer = new Timer();
		mTrackFeedTimer = timer;
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				// Check if this timer is still the current one.
				if (mTrackFeedTimer != timer) {
					timer.cancel();
					return;
				}

				// Get the program... or return if cannot get one.
				final ProgramDataType program = ProgramDataType.loadFromDatabase(ProgramDetailActivity.this, mProgramId);
				if (program == null) {
					Log.w(LOG_TAG, "Track feed timer running for program that cannot be retrieved: " + mProgramId);
					stopTrackFeedTimer(timer);
					return;
				}

				// Once the feed is no longer required, its download has failed or there is
				// no network, show the loaded program and stop polling.
				if (!program.isSetFeedRequired() ||
						ProgramInfoRequestsManager.getInstance().hasDownloadFailed(mProgramId) ||
						!NetworkConnectivity.networkIsConnected(ProgramDetailActivity.this)) {
					// View work is posted to the UI thread, and it is skipped if the activity has
					// been paused in the meantime.
					mTrackListView.post(new Runnable() {
						@Override
						public void run() {
							if (mIsRunning) {
								mProgram = program;
								displayData();
							}
						}
					});
					stopTrackFeedTimer(timer);
				}
			}
		}, 1000, 1000);
	}

	/**
	 * Null-safe form for callers that may run before the options menu has been created.
	 */
	private void updateToggleFavoritesMenuItem() {
		Menu menu = getOptionsMenu();
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.action_toggle_favorites);
			if (item != null) {
				updateToggleFavoritesMenuItem(item);
			}
		}
	}

	private void updateToggleFavoritesMenuItem(MenuItem item) {
		// Red icon when the program is in favourites, dark outline icon when it is not.
		item.setIcon(ProgramCommon.programIsInFavorites(mProgram.getProgramId()) ? R.drawable.ic_action_favorite_red : R.drawable.ic_action_favorite_holo_dark);
	}

	private void setDescriptionForProgram() {
		TextView descriptionView = (TextView) findViewById(R.id.ProgramDescription);
		final String fullProgramDescription = mProgram.getProgramTypeDescription();
		// "<br><br>" marks a description with HTML. The collapsed text is everything before its
		// first occurrence, and the full HTML is shown only when the text is expanded.
		final boolean hasHtml = fullProgramDescription.contains("<br><br>");
		if (hasHtml) {
			descriptionView.setText(fullProgramDescription.substring(0, fullProgramDescription.indexOf("<br><br>")));
		} else {
			descriptionView.setText(fullProgramDescription);
		}

		Utility.setGravityForLocale(descriptionView);

		final TextView expandHint = (TextView) findViewById(R.id.ProgramDescription_ExpandHint);
		expandHint.setVisibility(View.GONE);

		// Three fixed lines are set before layout so the first layout pass can report the real
		// line count.
		descriptionView.setLines(3);
		descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				final TextView descriptionTextViewInner = (TextView) findViewById(R.id.ProgramDescription);
				// The listener removes itself, so the measurement and collapse happen once per
				// call to this method.
				descriptionTextViewInner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				final int numLines = descriptionTextViewInner.getLineCount();
				// Text with HTML, or more than 3 measured lines, is collapsed to 2 lines with an
				// ellipsis and the expand hint is shown. For example, 5 measured lines collapse to
				// 2, and a tap restores 5.
				if (hasHtml || (numLines > 3)) {
					descriptionTextViewInner.setMaxLines(2);
					descriptionTextViewInner.setEllipsize(TextUtils.TruncateAt.END);
					View.OnClickListener showMoreListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView descriptionTextView = (TextView) findViewById(R.id.ProgramDescription);
							TextView expandHint = (TextView) findViewById(R.id.ProgramDescription_ExpandHint);
							if ((descriptionTextView != null) && (expandHint != null)) {
								expandHint.setVisibility(View.GONE);
								descriptionTextView.setEllipsize(null);
								descriptionTextView.setMaxLines(9999);
								if (hasHtml) {
									// Rendered HTML has a different line count from the plain
									// text, so a second one-time layout listener sets the height
									// after the new text is laid out.
									descriptionTextView.setText(Html.fromHtml(fullProgramDescription));
									descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
									descriptionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											final TextView descriptionTextViewInner = (TextView) findViewById(R.id.ProgramDescription);
											descriptionTextViewInner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
											descriptionTextViewInner.setLines(descriptionTextViewInner.getLineCount());
										}
									});
								} else {
									// Plain text reuses the line count measured in the first
									// layout pass.
									descriptionTextView.setLines(numLines);
								}
							}
						}
					};
					expandHint.setOnClickListener(showMoreListener);
					descriptionTextViewInner.setOnClickListener(showMoreListener);
					expandHint.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void setDurationForProgram() {
		TextView txtDuration = (TextView) findViewById(R.id.ProgramDuration);
		txtDuration.setText(Utility.formatProgramDuration(this, mProgram.getProgramDuration()));
	}

	private void setImageForProgram() {
		ImageView imgThumb = (ImageView) findViewById(R.id.ProgramImage);
		Bitmap bitmap = ProgramCommon.getProgramOrTrackImageBitmap(ProgramDetailActivity.this, null, mProgram.getProgramPictureName(), mProgram.getCategoryPictureName());
		if (bitmap != null) {
			imgThumb.setImageBitmap(bitmap);
			imgThumb.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE rather than GONE keeps the image's space in the header layout.
			imgThumb.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("NewApi")
	private void setLanguagesForProgram() {
		View languagesArea = findViewById(R.id.ProgramLanguagesHolder);
		TextView txtLanguages = (TextView) findViewById(R.id.ProgramLanguages);
		ImageView imgLeftArrow = (ImageView) findViewById(R.id.left_arrow);
		ImageView imgRightArrow = (ImageView) findViewById(R.id.right_arrow);
		// The language list and arrow appear only for programs with more than one language. The
		// arrow goes on the side matching the text's horizontal gravity: LEFT gravity shows the
		// left arrow, RIGHT the right one.
		if (mProgram.getNumLanguages() > 1) {
			Utility.setGravityForLocale(txtLanguages);
			txtLanguages.setText(mProgram.getLanguageNames());
			txtLanguages.setVisibility(View.VISIBLE);
			languagesArea.setVisibility(View.VISIBLE);

			int gravity = txtLanguages.getGravity();
			int horizontalGravity = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
			imgLeftArrow.setVisibility((horizontalGravity == Gravity.LEFT) ? View.VISIBLE : View.GONE);
			imgRightArrow.setVisibility((horizontalGravity == Gravity.RIGHT) ? View.VISIBLE : View.GONE);
		} else {
			txtLanguages.setVisibility(View.GONE);
			languagesArea.setVisibility(View.GONE);
			imgLeftArrow.setVisibility(View.GONE);
			imgRightArrow.setVisibility(View.GONE);
		}
	}

	private void setSizeForProgram() {
		int bgdColour;
		int fgdColour;
		boolean useAnim = false;
		boolean enableClick = false;
		String message;
		
		// Track records are missing although the program expects tracks, so the size is not known
		// yet. The message chosen is failure (clickable to retry), waiting with a blinking
		// animation while online, or no internet.
		if (!mProgram.areTrackRecordsAvailable() && (mProgram.getNumTracksInProgram() > 0)) {
			if (ProgramInfoRequestsManager.getInstance().hasDownloadFailed(mProgramId)) {
				message = getString(R.string.ProgramSizeCannotBeRetrieved);
				Log.d(LOG_TAG, "Displaying msg: " + message);
				useAnim = false;
				fgdColour = R.color.ProgramDetailMessageErrorTextColor;
				bgdColour = R.color.ProgramDetailMessageErrorBgdColor;
				enableClick = true;
			} else {
				if (NetworkConnectivity.networkIsConnected(this)) {
					useAnim = true;
					message = getString(R.string.FilesSpaceRequired);
					Log.d(LOG_TAG, "Displaying msg: " + message);
					fgdColour = R.color.ProgramDetailMessageWaitingTextColor;
					bgdColour = R.color.ProgramDetailMessageWaitingBgdColor;
				} else {
					message = getString(R.string.NoInternetProgramSizeCannotBeRetrieved);
					Log.d(LOG_TAG, "Displaying msg: " + message);
					Log.d(LOG_TAG, "networkIsConnected returns: " + NetworkConnectivity.networkIsConnected(this));
					Log.d(LOG_TAG, "networkIsOnline    returns: " + NetworkConnectivity.networkIsOnline(this));
					Log.d(LOG_TAG, "wifiNetworkIsConnected   returns: " + NetworkConnectivity.wifiNetworkIsConnected(this));
					Log.d(LOG_TAG, "mobileNetworkIsConnected returns: " + NetworkConnectivity.mobileNetworkIsConnected(this));
					useAnim = false;
					fgdColour = R.color.ProgramDetailMessageErrorTextColor;
					bgdColour = R.color.ProgramDetailMessageErrorBgdColor;
				}
			}
		} else {
			useAnim = false;
			message = Utility.formatProgramOrTrackSize(this, mProgram.getProgramSize());
			fgdColour = R.color.ProgramDetailMessageNormalTextColor;
			bgdColour = R.color.ProgramDetailMessageNormalBgdColor;
		}
		TextView txtSize = (TextView) findViewById(R.id.ProgramSize);
		txtSize.setText(message);
		txtSize.setBackgroundColor(ContextCompat.getColor(this, bgdColour));
		txtSize.setTextColor(ContextCompat.getColor(this, fgdColour));
		
		if (useAnim) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.blink);
			txtSize.startAnimation(anim);
		} else {
			txtSize.clearAnimation();
		}

		if (enableClick) {
			txtSize.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Retries only while the failure is still recorded. It re-queues the info
					// request, shows the waiting message and restarts polling for the feed.
					if (ProgramInfoRequestsManager.getInstance().hasDownloadFailed(mProgramId)) {
						ArrayList<String> tempProgramList = new ArrayList<>();
						tempProgramList.add(mProgramId);
						ProgramInfoRequestsManager.getInstance().downloadProgramInfos(tempProgramList, null);
						setSizeForProgram();
						restartTrackFeedTimer();
					}
				}
			});
		} else {
			// A listener set by an earlier call may remain on the view, but it checks
			// hasDownloadFailed before doing anything.
			txtSize.setClickable(false);
		}
	}

	private void setIdForProgram() {
		TextView txtProgramId = (TextView) findViewById(R.id.ProgramId);
		// The program ID line is shown only when the user preference for GRN language and program
		// IDs is on.
		if (UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds()) {
			txtProgramId.setText(String.format(getString(R.string.ProgramId), mProgramId));
			txtProgramId.setVisibility(View.VISIBLE);
		} else {
			txtProgramId.setVisibility(View.GONE);
		}
	}

	private void setTrackInfoForProgram() {
		TextView trackInfo = (TextView) findViewById(R.id.ProgramTrackInfo);
		if (trackInfo == null) {
			return;
		}

		int numTracks = mProgram.getNumTracksInProgram();
		int numTracksDownloaded = mProgram.getNumTracksDownloaded();

		String infoText;
		// -1 tracks means the count is still being worked out.
		if (numTracks == -1) {
			infoText = getString(R.string.CountingTracks);
		}
		else {
			String trackCountText;
			if (numTracks == 1) {
				trackCountText = String.format(getString(R.string.NumberOfTracksSingular), numTracks);
			}
			else {
				trackCountText = String.format(getString(R.string.NumberOfTracks), numTracks);
			}

			// Partial downloads show a "downloaded of total" form. For example, 3 of 10 downloaded
			// uses NumberOfTracksInfo2 with (3, 10); 0 or 10 downloaded shows only the plain track
			// count.
			if ((numTracks > 0) && (numTracksDownloaded > 0) && (numTracksDownloaded < numTracks)) {
				if (numTracks == 1) {
					infoText = String.format(getString(R.string.NumberOfTracksInfo), numTracksDownloaded, numTracks);
				} else {
					infoText = String.format(getString(R.string.NumberOfTracksInfo2), numTracksDownloaded, numTracks);
				}
			} else {
				infoText = trackCountText;
			}
		}
		trackInfo.setText(infoText);
	}

	@SuppressLint("NewApi")
	private void updateProgramButtonStates() {
		// Get play button. Return if not found.
		View playButton = findViewById(R.id.ProgramPlay);
		if (playButton == null) {
			return;
		}

		// If we can PLAY program then register an event and show it.
		// Otherwise hide it and disable it.
		if (ProgramCommon.canPlayProgram(mProgram)) {
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProgramCommon.playProgram(ProgramDetailActivity.this, mProgram);
				}
			});
			playButton.setVisibility(View.VISIBLE);
			playButton.setEnabled(true);
			playButton.setClickable(true);
		}
		else {
			playButton.setVisibility(View.GONE);
			playButton.setEnabled(false);
			playButton.setClickable(false);
		}

		// Download button should only be visible if we have track records for program.
		// If we have a legacy GRN program we can only playProgram... so we should not show a download option.
		final View downloadButton = findViewById(R.id.ProgramDownload);
		ImageView downloadImage = (ImageView) findViewById(R.id.ProgramDownload_Image);
		if ((downloadButton == null) || (downloadImage == null)) {
			return;
		}
		// The download button needs track records and must not belong to a legacy GRN program,
		// which can only be played.
		if (mProgram.areTrackRecordsAvailable() && !mProgram.isLegacyGrnProgram()) {
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Get program.
					final ProgramDataType program = ProgramDataType.loadFromDatabase(ProgramDetailActivity.this, mProgram.getProgramId());

					// Return if no tracks for program.
					if (program.getNumTrackRecords() <= 0) {
						return;
					}

					// If downloads are in progress then cancel them if we click.
					if (areAnyTrackDownloadsInProgress()) {
						cancelDownload();
					}
					else if (program.getNumTracksDownloaded() < program.getNumTrackRecords()) {
						askAndThenDownloadProgram(mProgramId);
					}
					else {
						askAndThenDeleteProgram(mProgram);
					}
				}
			});
			// The icon follows the same order: cancel while active, download while downloadable,
			// complete otherwise.
			if (areAnyTrackDownloadsInProgress()) {
				downloadImage.setImageResource(R.drawable.ic_action_cancel);
			}
			else if (ProgramCommon.canDownloadProgram(mProgram)) {
				downloadImage.setImageResource(R.drawable.ic_action_download);
			}
			else {
				downloadImage.setImageResource(R.drawable.ic_action_download_complete);
			}
			downloadImage.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.VISIBLE);
			downloadButton.setEnabled(true);
			downloadButton.setClickable(true);
		} else {
			downloadImage.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			downloadButton.setEnabled(false);
			downloadButton.setClickable(false);
		}

		// Padding to add (20) between the play and download buttons when both are shown.
		int paddingToAdd = (int) (((downloadButton.getVisibility() == View.VISIBLE) && (playButton.getVisibility() == View.VISIBLE)) ?  PixelUtils.convertDpToPixel(20) : 0);

		// Get linear params.  Adjust margins depending on LTR or RTL.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playButton.getLayoutParams();
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ||
			  (android.text.TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) != View.LAYOUT_DIRECTION_RTL)) {
			params.setMargins(paddingToAdd, params.topMargin, params.rightMargin, params.bottomMargin);
		}
		else {
			params.setMargins(params.leftMargin, params.topMargin, paddingToAdd, params.bottomMargin);
		}
		playButton.setLayoutParams(params);
	}

	private void loadTrackData() {
		Log.d(LOG_TAG, "loadTrackData START");
		// Programs with no tracks, or with -1 while the count is unknown, get an empty list
		// without a database query.
		if (mProgram.getNumTracksInProgram() <= 0) {
			mProgramTracksList = new ArrayList<>();
		} else {
			mProgramTracksList = TrackUtils.getTrackListForProgram(this, mProgram.getProgramId(), true);
		}
		mTrackStatusList = new ArrayList<>();
		for (int i = 0; i < mProgramTracksList.size(); i++) {
			TrackDownloadStatus trackStatus = new TrackDownloadStatus();
			// The initial status comes only from the downloaded flag: Success for downloaded
			// tracks, None for all others. The service's queue state is merged in later by the
			// status broadcasts.
			trackStatus.setStatus(mProgramTracksList.get(i).isTrackDownloaded() ? Downloadable.Status.Success : Downloadable.Status.None);
			mTrackStatusList.add(trackStatus);
		}
		Log.d(LOG_TAG, "loadTrackData END");
	}

	private void populateTrackList() {
		// With no tracks this returns early, so no adapter is set, no scroll is restored and a
		// pending delete dialog is not reopened here.
		if ((mProgramTracksList == null) || (mProgramTracksList.size() == 0)) {
			return;
		}

		Log.d(LOG_TAG, "populateTrackList START");

		mTrackListAdapter = new ProgramDetailTrackListAdapter(this, R.layout.list_item_program_detail_track_list_row, R.id.TrackTitle, mProgramTracksList);
		mTrackListView.setAdapter(mTrackListAdapter);
		// Registering the list gives each row the long-press context menu handled by
		// onCreateContextMenu.
		registerForContextMenu(mTrackListView);
		
		mTrackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final TrackDataType itemTrackData = mProgramTracksList.get(position);
				onTrackItemClick(position, itemTrackData);
			}
		});

		resizeTrackListView();

		// Restore the scroll position after a short delay, once the list has been laid out.
		final int pos = mScrollPosToRestore;
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {

				// If activity is stopping then return.
				if (!mIsRunning) {
					return;
				}

				// Get starting pos for scroll.
				int headerHeight = mTrackListView.getTop();
				int restorePos = pos + headerHeight;

				// If user wants to scroll to a particular track then do this instead
				// (giving priority).
				// (Only try if total number of items in list is same number
				// of tracks for program).
				if ((mTrackIdToScrollTo >= 0) && (mTrackListView.getChildCount() == mProgramTracksList.size())) {
					boolean trackPosFound = false;
					int trackScrollPos = 0;
					int trackId = mTrackIdToScrollTo;
					// Cleared before the search, so the request is used at most once even when the
					// track is not found.
					mTrackIdToScrollTo = -1;

					for (TrackDataType trackData : mProgramTracksList) {
						if (trackId == trackData.getTrackId()) {
							trackPosFound = true;
							break;
						}
						trackScrollPos++;
					}
					if (trackPosFound) {
						View selectedItem = mTrackListView.getChildAt(trackScrollPos);
						int itemScrollPos = selectedItem.getTop();
						restorePos = itemScrollPos + headerHeight;
					}
				}
				final int finalRestorePos = restorePos;

				// Scroll to final position.
				mScrollView.smoothScrollTo(0, finalRestorePos);
				Log.d(LOG_TAG, "Runnable: restore pos=" + finalRestorePos);

				// Show the delete dialog again if it was showing before.
				if (mDeleteProgramDialogIsToBeShown) {
					mDeleteProgramDialogIsToBeShown = false;
					askAndThenDeleteProgram(mProgram);
				}
			}
		};
		// Run it after 250ms.
		mScrollView.postDelayed(myRunnable, 250);

		Log.d(LOG_TAG, "populateTrackList END");
	}

	public void onTrackItemClick(int position, TrackDataType trackData) {
		boolean networkIsAvailable = NetworkConnectivity.networkIsConnected(this);
		File file = new File(trackData.getTrackAudioFilePath(mProgram.getProgramId()));

		TrackDownloadStatus trackDownloadStatus = getDownloadStatusFromTrackId(trackData.getTrackId());
		// Queued or downloading tracks cancel the whole program's download. Downloaded tracks play
		// if a network or the local file is available. Idle, failed or cancelled tracks stream
		// when online, and otherwise offer a download unless already downloaded or legacy.
		switch (trackDownloadStatus.getStatus()) {

			case NotDownloaded:
			case BeingDownloaded:
				cancelDownload();
				break;

			case Success:
				if (networkIsAvailable || file.exists()) {
					ProgramCommon.playProgramTrackWithTrackIndex(ProgramDetailActivity.this, mProgram, position);
				}
				break;

			default:
				if (networkIsAvailable) {
					ProgramCommon.playProgramTrackWithTrackIndex(ProgramDetailActivity.this, mProgram, position);
				} else {
					if ((!trackData.isTrackDownloaded()) && (!mProgram.isLegacyGrnProgram())) {
						askAndThenDownloadTrack(mProgram, trackData.getTrackId());
					}
				}
				break;
		}
	}

	private void resizeTrackListView() {
		// Posted so it runs after the list has been attached and laid out. The measuring flag
		// makes getView hand back the shared row view while the height is worked out, and the
		// shared view is dropped afterwards.
		mTrackListView.post(new Runnable() {
			@Override
			public void run() {
				mIsMeasuringListViewHeight = true;
				mViewForMeasuringListViewRowHeight = null;
				Utility.setListViewHeightBasedOnChildren(mTrackListView);
				mIsMeasuringListViewHeight = false;
				mViewForMeasuringListViewRowHeight = null;
			}
		});
	}

	/**
	 * The service answers with a STATUS broadcast for this program ID, which
	 * DownloadStatusReceiver handles.
	 */
	private void sendDownloadStatusRequest() {
		Intent intent = new Intent(ProgramDetailActivity.this, DownloadService.class);
		intent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS");
		intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", mProgramId);
		startService(intent);
	}

	private void updateProgramProgress(int percentage) {
		ProgressBar programProgress = (ProgressBar) findViewById(R.id.ProgramProgress);
		ImageView downloadImage = (ImageView) findViewById(R.id.ProgramDownload_Image);
		if ((programProgress == null) || (downloadImage == null)) {
			return;
		}
		programProgress.setMax(100);
		// A program already marked downloaded is always treated as 100%. At 100 the bar is emptied
		// and the complete icon is shown; for example, 45 while tracks are active shows 45% with
		// the cancel icon.
		percentage = (mProgram.getDownloaded() ? 100 : percentage);
		if (percentage == 100) {
			programProgress.setProgress(0);
			downloadImage.setImageResource(R.drawable.ic_action_download_complete);
		} else if (areAnyTrackDownloadsInProgress()) {
			programProgress.setProgress(percentage);
			downloadImage.setImageResource(R.drawable.ic_action_cancel);
		} else {
			programProgress.setProgress(0);
			downloadImage.setImageResource(R.drawable.ic_action_download);
		}
	}

	/**
	 * NotDownloaded counts as in progress because it means queued for download.
	 */
	private boolean areAnyTrackDownloadsInProgress() {
		if (mTrackStatusList != null) {
			for (TrackDownloadStatus trackStatusData : mTrackStatusList) {
				switch (trackStatusData.getStatus()) {
					case NotDownloaded:
					case BeingDownloaded:
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds the track's index and changes the paired status entry, returning true only when
	 * something changed. A downloaded track is always forced to Success at 100%. A Cancelled entry
	 * refuses BeingDownloaded, so late 40% progress after a cancel returns false. An unknown ID
	 * also returns false.
	 */
	private boolean updateTrackStatus(int trackId, int percentage, Downloadable.Status status) {
		TrackDataType foundTrackData = null;
		int count = 0;
		for (TrackDataType trackData : mProgramTracksList) {
			if (trackId == trackData.getTrackId()) {
				foundTrackData = trackData;
				break;
			}
			count++;
		}
		if (foundTrackData != null) {
			TrackDownloadStatus trackStatus = mTrackStatusList.get(count);
			if (foundTrackData.isTrackDownloaded()) {
				percentage = 100;
				status = Downloadable.Status.Success;
			}
			if ((trackStatus.getPercentage() != percentage) || (trackStatus.getStatus() != status)) {
				// A cancelled track ignores late progress updates.
				if (trackStatus.getStatus() == Downloadable.Status.Cancelled) {
					switch (status) {
						case BeingDownloaded:
							return false;
					}
				}
				trackStatus.setPercentage(percentage);
				trackStatus.setStatus(status);
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search by ID that returns the status entry at the same index, or null when the ID is
	 * not in the list.
	 */
	private TrackDownloadStatus getDownloadStatusFromTrackId(int trackId) {
		int count = 0;
		for (TrackDataType trackData : mProgramTracksList) {
			if (trackId == trackData.getTrackId()) {
				return mTrackStatusList.get(count);
			}
			count++;
		}
		return null;
	}

	/**
	 * Maps track ID to list index, so a status broadcast covering many tracks can look each one up
	 * without a linear search. If an ID appears twice, the later index wins.
	 */
	private HashMap<Integer, Integer> getTrackMap() {
		HashMap<Integer, Integer> trackMap = new HashMap<>();
		int count = 0;
		for (TrackDataType trackData : mProgramTracksList) {
			trackMap.put(trackData.getTrackId(), count++);
		}
		return trackMap;
	}
	
	private TrackDownloadStatus getDownloadStatusFromTrackId(int trackId, HashMap<Integer, Integer> trackMap) {
		if (trackMap != null) {
			Integer count = trackMap.get(trackId);
			if (count != null) {
				return mTrackStatusList.get(count);
			}
		}
		return null;
	}

	/**
	 * Counts from the in-memory track flags, which the receivers keep current as tracks complete.
	 */
	private int getCountOfTracksDownloadedFromTrackList() {
		int countDownloaded = 0;
		for (TrackDataType trackData : mProgramTracksList) {
			if (trackData.isTrackDownloaded()) {
				countDownloaded++;
			}
		}
		return countDownloaded;
	}

	private void onNetworkConnectivityChanged() {
		Log.d(LOG_TAG, "onNetworkConnectivityChanged");
		// Network callbacks arrive on a background thread, so the work is moved to the UI thread.
		// Rows are redrawn because the icon for idle tracks depends on connectivity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ((mProgramTracksList == null) || (mTrackStatusList == null)) {
					return;
				}
				int trackId;
				TrackDownloadStatus trackStatusData;
				for (int trackIndex = 0; trackIndex < mProgramTracksList.size(); trackIndex++) {
					trackId = mProgramTracksList.get(trackIndex).getTrackId();
					trackStatusData = mTrackStatusList.get(trackIndex);
					mTrackListAdapter.updateDownloadStatusForTrackId(trackId, trackStatusData);
				}
				updateProgramButtonStates();
			}
		});
	}

	/**
	 * Row adapter for the track list. It passes no list to the superclass and overrides getCount
	 * and getItem to read mRowList, which is the same object as mProgramTracksList.
	 */
	private class ProgramDetailTrackListAdapter extends ArrayAdapter<TrackDataType> {
	
		private int mLayoutId;
		private ArrayList<TrackDataType> mRowList;
	
		public ProgramDetailTrackListAdapter(Context context, int layoutId, int textViewResourceId, ArrayList<TrackDataType> trackList) {
			super(context, layoutId, textViewResourceId);
			mLayoutId = layoutId;
			mRowList = trackList;
		}
	
		@Override
		public int getCount() {
			return mRowList.size();
		}
	
		@Override
		public TrackDataType getItem(int position) {
			return mRowList.get(position);
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int trackIndex, View convertView, ViewGroup parent) {
			View currentView = convertView;
			View returnView;

			// During height measurement, one shared unbound row is returned for every position, so
			// only the row layout's height matters.
			if (mIsMeasuringListViewHeight) {
				// While measuring the list height a single shared row view is used.
				if (mViewForMeasuringListViewRowHeight == null) {
					mViewForMeasuringListViewRowHeight= getLayoutInflater().inflate(mLayoutId, null);
				}
				returnView = mViewForMeasuringListViewRowHeight;
			}
			else {
				ViewHolder viewHolder = null;

				if (currentView == null) {
					currentView = getLayoutInflater().inflate(mLayoutId, null);

					viewHolder = new ViewHolder();

					viewHolder.mTitleTextView = (TextView) currentView.findViewById(R.id.TrackTitle);
					viewHolder.mSizeTextView = (TextView) currentView.findViewById(R.id.TrackSize);
					viewHolder.mDurationTextView = (TextView) currentView.findViewById(R.id.TrackDuration);
					viewHolder.mLanguageNameView = (TextView) currentView.findViewById(R.id.TrackLanguageName);
					viewHolder.mTrackDownloadButton = (FrameLayout) currentView.findViewById(R.id.TrackDownloadButton);
					viewHolder.mTrackDownloadIcon = (ImageView) currentView.findViewById(R.id.TrackDownloadIcon);
					viewHolder.mTrackDownloadIconBackground = (ImageView) currentView.findViewById(R.id.TrackDownloadIconBackground);
					viewHolder.mTrackDownloadProgressBar = (ProgressBar) currentView.findViewById(R.id.TrackRoundProgressBar);

					currentView.setTag(viewHolder);
				}
				returnView = currentView;

				viewHolder = (ViewHolder) currentView.getTag();
				TrackDataType trackData = mRowList.get(trackIndex);
				// The status entry is taken by the same index as the track, relying on the two
				// lists staying in step.
				TrackDownloadStatus trackStatusData = mTrackStatusList.get(trackIndex);
				viewHolder.mTrackId = trackData.getTrackId();
				viewHolder.mTitleTextView.setText(trackData.getTrackTitle());
				Utility.setGravityForLocale(viewHolder.mTitleTextView);
				viewHolder.mDurationTextView.setText(Utility.formatTrackDuration(ProgramDetailActivity.this, trackData.getTrackDuration()));
				// A size of zero is shown as blank rather than formatted.
				String sizeString = (trackData.getTrackSizeEffective() == 0) ? "" : Utility.formatProgramOrTrackSize(ProgramDetailActivity.this, trackData.getTrackSizeEffective());
				viewHolder.mSizeTextView.setText(sizeString);
				// The track's language is shown only in multi-language programs, when the track
				// has a language ID other than "0", a non-empty name, and a language different
				// from the program's.
				String trackLanguageName = ((mProgram.getNumLanguages() <= 1) || TextUtils.equals(trackData.getLanguageId(), "0") || (trackData.getLanguageName().length() == 0) || TextUtils.equals(trackData.getLanguageId(), mProgram.getLanguageId())) ? "" : trackData.getLanguageName();
				viewHolder.mLanguageNameView.setText(trackLanguageName);
				updateDownloadStatusForViewHolder(viewHolder, trackStatusData);

				// Listeners are set again on every bind because recycled row views move between
				// tracks.
				viewHolder.mTrackDownloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onTrackItemClick(trackIndex, trackData);
					}
				});

				final View finalView = currentView;
				addContextMenuForTrack(finalView, trackData, R.id.TrackContextMenu);
			}

			return returnView;
		}

		/**
		 * The overflow button opens the row's context menu. Making it non-focusable lets taps on
		 * the rest of the row still reach the list's item click listener.
		 */
		private void addContextMenuForTrack(final View finalView, final TrackDataType trackData, int contextMenuButtonId) {
			ImageButton mContextMenuButton = (ImageButton) finalView.findViewById(contextMenuButtonId);
			mContextMenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openContextMenu(finalView);
				}
			});
			mContextMenuButton.setFocusable(false);
			mContextMenuButton.setFocusableInTouchMode(false);
		}

		/**
		 * Caches the row's child views. Its equality is by owning adapter and track ID, which lets
		 * getViewHolderForTrackId locate a row with findViewWithTag.
		 */
		private class ViewHolder {
			private TextView mTitleTextView;
			private TextView mSizeTextView;
			private TextView mDurationTextView;
			private TextView mLanguageNameView;
			private FrameLayout mTrackDownloadButton;
			private ImageView mTrackDownloadIcon;
			private ImageView mTrackDownloadIconBackground;
			private ProgressBar mTrackDownloadProgressBar;
	
			private int mTrackId;
	
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime * result + mTrackId;
				return result;
			}
	
			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				ViewHolder other = (ViewHolder) obj;
				if (!getOuterType().equals(other.getOuterType())) {
					return false;
				}
				if (mTrackId != other.mTrackId) {
					return false;
				}
				return true;
			}

			private ProgramDetailTrackListAdapter getOuterType() {
				return ProgramDetailTrackListAdapter.this;
			}
		}
		
		/**
		 * Rows that are off screen have no view, so nothing happens to them now; they show their
		 * status from mTrackStatusList when getView binds them.
		 */
		public void updateDownloadStatusForTrackId(int trackId, TrackDownloadStatus trackStatusData) {
			ViewHolder viewHolder = getViewHolderForTrackId(trackId);
			if (viewHolder == null) {
				return;
			}
			updateDownloadStatusForViewHolder(viewHolder, trackStatusData);
		}

		private void updateDownloadStatusForViewHolder(ViewHolder viewHolder, TrackDownloadStatus trackStatusData) {

			int iconRes;
			int bgdRes;
			int progressBarPercentage;
			boolean networkIsAvailable = NetworkConnectivity.networkIsConnected(ProgramDetailActivity.this);

			// Queued and downloading tracks show a cancel icon, and only downloading ones show
			// progress. Downloaded tracks show play. Other statuses show play when online, or when
			// offline the download icon, or the round grey button drawable for legacy programs, on
			// a distinct background.
			switch (trackStatusData.getStatus()) {
				case BeingDownloaded:
					progressBarPercentage = trackStatusData.getPercentage();
					iconRes = R.drawable.ic_action_cancel;
					bgdRes = R.drawable.round_grey_button;
					break;

				case NotDownloaded:
					progressBarPercentage = 0;
					iconRes = R.drawable.ic_action_cancel;
					bgdRes = R.drawable.round_grey_button;
					break;

				case Success:
					progressBarPercentage = 0;
					iconRes = R.drawable.ic_action_play_shift_right_3dp;
					bgdRes = R.drawable.round_grey_button;
					break;

				default:
					progressBarPercentage = 0;
					iconRes = R.drawable.ic_action_play_shift_right_3dp;
					if (!networkIsAvailable) {
						iconRes = (mProgram.isLegacyGrnProgram() ? R.drawable.round_grey_button : R.drawable.ic_action_download);
					}
					bgdRes = R.drawable.round_button;
					break;
			}

			viewHolder.mTrackDownloadIcon.setImageResource(iconRes);
			viewHolder.mTrackDownloadIconBackground.setImageResource(bgdRes);
			viewHolder.mTrackDownloadProgressBar.setMax(100);
			viewHolder.mTrackDownloadProgressBar.setProgress(progressBarPercentage);
		}
		
		private ViewHolder getViewHolderForTrackId(int trackId) {
			// ViewHolder equality is by track ID, so a probe holder finds the row's view.
			ViewHolder viewHolderTest = new ViewHolder();
			viewHolderTest.mTrackId = trackId;
			View trackView = mTrackListView.findViewWithTag(viewHolderTest);
			if (trackView == null) {
				return null;
			}
			return ((ViewHolder) trackView.getTag());
		}
	}
	
	private class DownloadProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
			int trackId = bundle.getInt("net.landerio.fivefishv2.downloadservice.EXTRA_TRACK_ID");
			int programPercentage = bundle.getInt("net.landerio.fivefishv2.downloadservice.EXTRA_PERCENT_PROGRAM");
			int trackPercentage = bundle.getInt("net.landerio.fivefishv2.downloadservice.EXTRA_PERCENT_TRACK");
			// Progress for other programs is ignored. The row is redrawn only when
			// updateTrackStatus reports a change, while the program bar is updated on every
			// broadcast.
			if (programId.equals(mProgram.getProgramId())) {
				if (updateTrackStatus(trackId, trackPercentage, Downloadable.Status.BeingDownloaded)) {
					mTrackListAdapter.updateDownloadStatusForTrackId(trackId, getDownloadStatusFromTrackId(trackId));
				}
				updateProgramProgress(programPercentage);
			}
		}
	}

	private class DownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean found = false;
			Bundle bundle = intent.getExtras();
			boolean overallStatusRequest = bundle.getBoolean("net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS");
			// Replies covering all downloads are ignored; this screen only handles replies for its
			// own program.
			if (overallStatusRequest) {
				return;
			}

			String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
			if (!programId.equals(mProgramId)) {
				return;
			}

			// Map of track ID to track index.
			HashMap<Integer, Integer> trackMap = getTrackMap();

			// Lists the programs the service is downloading. When this program is among them, each
			// listed track's status and percentage is applied.
			ArrayList<DownloadableList> programList = bundle.getParcelableArrayList("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS");
			for (DownloadableList item : programList) {
				if (item.getProgramId().equals(mProgramId)) {
					// Get track details.
					ArrayList<Downloadable> trackList = item.getDownloadables();
					for (Downloadable itemTrack : trackList) {
						int trackId = itemTrack.getTrackId();
						if (updateTrackStatus(trackId, itemTrack.getPercentage(), itemTrack.getStatus())) {
							mTrackListAdapter.updateDownloadStatusForTrackId(trackId, getDownloadStatusFromTrackId(trackId, trackMap));
						}
					}
					updateProgramProgress(item.getPercentage());
					updateProgramButtonStates();
					found = true;
					break;
				}
			}
			// If the program is not in the service's list, nothing is being downloaded for it, so
			// queued or downloading tracks go back to None at 0%.
			if (!found) {
				// The program is no longer being downloaded, so reset any tracks still marked as in progress.
				int trackId;
				for (TrackDataType itemTrackData : mProgramTracksList) {
					trackId = itemTrackData.getTrackId();
					TrackDownloadStatus itemTrackStatusData = getDownloadStatusFromTrackId(trackId, trackMap);
					switch (itemTrackStatusData.getStatus()) {
						case BeingDownloaded:
						case NotDownloaded:
							if (updateTrackStatus(trackId, 0, Downloadable.Status.None)) {
								mTrackListAdapter.updateDownloadStatusForTrackId(trackId, itemTrackStatusData);
							}
							break;
					}
				}
				updateProgramProgress(0);
				updateProgramButtonStates();
			}
		}
	}

	private class DownloadProgramCancelledReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			final String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
			if (!programId.equals(mProgram.getProgramId())) {
				return;
			}

			// When a program download is cancelled, some tracks may already have completed...
			// re-get the track list and ensure the status in the program detail screen is correct.
			final Activity baseActivity = ProgramDetailActivity.this;
			// The track list is reloaded on a background-priority thread because some tracks may
			// have finished before the cancel. The result is applied on the UI thread unless the
			// activity is finishing.
			Thread myThread = new Thread() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

					final ArrayList<TrackDataType> tracksList = TrackUtils.getTrackListForProgram(baseActivity, programId, false);

					// If activity is finishing then give up!
					if (baseActivity.isFinishing()) {
						return;
					}

					// Now run an update on the UI...
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If activity is finishing then give up!
							if (baseActivity.isFinishing()) {
								return;
							}

							// Mark tracks that are downloaded in the database but not on screen
							// as downloaded (the lists are matched by index).
							int trackIndex = 0;
							// The reloaded list is matched to mTrackStatusList by index, so it has
							// to be in the same order as the list on screen.
							for (TrackDataType trackData : tracksList) {

								// Get the status record.
								TrackDownloadStatus trackStatus = mTrackStatusList.get(trackIndex);

								if (trackData.isTrackDownloaded() &&
									(trackStatus.getStatus() != Downloadable.Status.Success)) {
									int trackId = trackData.getTrackId();
									Log.d(LOG_TAG, "DownloadProgramCancelledReceiver: Resync downloaded track: " + trackId);
									updateTrackStatus(trackId, 0, Downloadable.Status.Success);
									mProgramTracksList.get(trackIndex).setTrackDownloaded(true);
									mTrackListAdapter.updateDownloadStatusForTrackId(trackId, getDownloadStatusFromTrackId(trackId));
								}

								trackIndex++;
							}

							// Update the program buttons.
							updateProgramButtonStates();
						}
					});
				}
			};
			myThread.start();
		}
	}

	private class DownloadProgramCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
			// Completion of the whole program fills progress to 100, which shows the complete
			// icon.
			if (programId.equals(mProgram.getProgramId())) {
				updateProgramProgress(100);
				updateProgramButtonStates();
			}
		}
	}

	private class DownloadTrackCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
			int trackId = bundle.getInt("net.landerio.fivefishv2.downloadservice.EXTRA_TRACK_ID");
			if (programId.equals(mProgram.getProgramId())) {
				int trackIndex = TrackUtils.getIndexOfTrackWithId(mProgramTracksList, trackId);
				if (trackIndex >= 0) {
					// The downloaded flag is set before updateTrackStatus, so that call already
					// forces Success at 100%. The header count is then recomputed from the flags.
					mProgramTracksList.get(trackIndex).setTrackDownloaded(true);
					if (updateTrackStatus(trackId, 100, Downloadable.Status.Success)) {
						mTrackListAdapter.updateDownloadStatusForTrackId(trackId, getDownloadStatusFromTrackId(trackId));
					}

					// Update the downloaded track count from the track list.
					mProgram.setNumTracksDownloaded(getCountOfTracksDownloadedFromTrackList());
					setTrackInfoForProgram();
					updateProgramButtonStates();
				}
			}
		}
	}

	private class ProgramDeletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String programId = bundle.getString("net.landerio.fivefishv2.deleteprogramstask.EXTRA_PROGRAM_ID");
			// Sent by the delete task. Every track is reset to not downloaded with status None,
			// and notifyDataSetChanged rebinds all visible rows.
			if (programId.equals(mProgram.getProgramId())) {
				for (int i = 0; i < mProgramTracksList.size(); i++) {
					mProgramTracksList.get(i).setTrackDownloaded(false);
					mTrackStatusList.get(i).setStatus(Downloadable.Status.None);
				}
				mProgram.setNumTracksDownloaded(0);
				mProgram.setDownloaded(false);
				mTrackListAdapter.notifyDataSetChanged();
				setTrackInfoForProgram();
				updateProgramButtonStates();
				updateProgramProgress(0);
			}
		}
	}

	/**
	 * Loads the program record off the UI thread; the Boolean result is always null and is not
	 * used.
	 */
	private class LoadDataTask extends ConcurrentAsyncTask<Void, String, Boolean> {
	
		ProgramDataType mProgramDataHolder;

		@Override
		protected Boolean doInBackground(Void... params) {
			mProgramDataHolder = ProgramDataType.loadFromDatabase(ProgramDetailActivity.this, mProgramId);
			return null;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			// If activity is stopping then return.
			if (!mIsRunning) {
				return;
			}
			
			mLoadDataTask = null;
			// A program that cannot be loaded closes the screen.
			if (mProgramDataHolder == null) {
				ProgramDetailActivity.this.finish();
				return;
			}
			mProgram = mProgramDataHolder;
			updateToggleFavoritesMenuItem();
			supportInvalidateOptionsMenu();
			
			// While online and the feed is still needed, this program's pending info request is
			// moved to the front of the queue. If none is queued and none is being retrieved or
			// parsed, a new request is submitted. Polling is restarted in every case.
			if (NetworkConnectivity.networkIsConnected(ProgramDetailActivity.this) && mProgramDataHolder.isSetFeedRequired()) {
				// If we can raise program info request priority for this program, then do so.
				if (ProgramInfoRequestsManager.getInstance().makeProgramInfoRequestHighestPrority(mProgramId)) {
					Log.d(LOG_TAG, "Moved program info request to top of queue for program: " + mProgramId);
				}
				else {
					Log.d(LOG_TAG, "No queued program info request found for program: " + mProgramId);
					if (ProgramInfoRequestsManager.getInstance().isRequestBeingRetrievedForProgram(mProgramId)) {
						Log.d(LOG_TAG, "Program info request is currently being retrieved for program: " + mProgramId);
					}
					else if (ProgramInfoRequestsManager.getInstance().isRequestBeingParsedForProgram(mProgramId)) {
						Log.d(LOG_TAG, "Program info request is currently being parsed for program: " + mProgramId);
					}
					else {
						Log.w(LOG_TAG, "Submitting new program info request for program : " + mProgramId);
						ArrayList<String> tempProgramList = new ArrayList<>();
						tempProgramList.add(mProgramId);
						ProgramInfoRequestsManager.getInstance().downloadProgramInfos(tempProgramList, null);
					}
				}
				restartTrackFeedTimer();
			}
			displayData();
			// Asks for the service's status after displayData has rebuilt the status list, so the
			// reply updates the current entries.
			sendDownloadStatusRequest();
	
			// Download dialogs that were open before recreation are shown again now that real
			// program data is present.
			if (mDownloadProgramDialogIsToBeShown) {
				mDownloadProgramDialogIsToBeShown = false;
				askAndThenDownloadProgram(mProgramId);
			}
	
			if (mDownloadTrackDialogIsToBeShown) {
				mDownloadTrackDialogIsToBeShown = false;
				askAndThenDownloadTrack(mProgram, mTrackIdToDownload);
			}
		}
	
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The field is cleared only if it still refers to this task, so a newer load is not
			// forgotten.
			if (mLoadDataTask == this)
				mLoadDataTask = null;
		}
	}

	/**
	 * Registered as the default network callback on API 24 and later. Each change simply triggers
	 * onNetworkConnectivityChanged.
	 */
	private class MyNetworkCallback extends ConnectivityManager.NetworkCallback {
		@Override
		public void onAvailable(Network network) {
			Log.d(LOG_TAG, "ConnectivityManager:NetworkCallback:onAvailable");
			super.onAvailable(network);
			onNetworkConnectivityChanged();
		}

		@Override
		public void onUnavailable() {
			Log.d(LOG_TAG, "ConnectivityManager:NetworkCallback:onUnavailable");
			super.onUnavailable();
			onNetworkConnectivityChanged();
		}

		@Override
		public void onLost(Network network) {
			Log.d(LOG_TAG, "ConnectivityManager:NetworkCallback:onLost");
			super.onLost(network);
			onNetworkConnectivityChanged();
		}
	}

	// Used below API 24 to follow changes in network connectivity.
	private class NetworkConnectivityChangeReceiver extends BroadcastReceiver {

		/**
		 * Fires for the connectivity change broadcast registered in onResume.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "NetworkConnectivityChangeReceiver:onReceive");
			onNetworkConnectivityChanged();
		}

	}



}
