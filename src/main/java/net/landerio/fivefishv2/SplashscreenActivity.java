/*
 * Runs the app's startup screen: it animates the logo and the language images while a background
 * task prepares storage and the SQLite database, then hands control to LaunchActivity. onCreate
 * first checks that the main and audio folders are writable, then starts the task. The task's
 * doInBackgroundBody copies the database from assets if it is missing, checks it, migrates its
 * format, and then runs a fixed sequence of repair steps over tracks, programs, files, favorites,
 * pinned languages, downloads and playback. The steps that touch the database take the helper's
 * lock around their own open, use and close of it. Failures are stored in flags on the task and
 * turned into dialogs in onPostExecute, whose retry buttons call waitToLoad again. On success the
 * next activity is started and the app instance count is raised, which makes any later splash
 * instance forward straight to LaunchActivity.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import net.landerio.fivefish.R;
import net.landerio.fivefish.RetrieveConfigurationTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.database.DatabaseMigrationHandler;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.LocationUtils;
import net.landerio.fivefish.global.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashscreenActivity extends Activity {
	//
	// Static final members
	//

	private static final String LOG_TAG = SplashscreenActivity.class.getSimpleName();

	//
	// Private members
	//

	private Intent mIntentAfterAppStart = null;
	/**
	 * Cleared by a touch or a key press. The background wait loop reads it and stops waiting as
	 * soon as it is false, so a user can cut the splash short once maintenance has finished.
	 */
	private boolean mActive = true;
	/**
	 * Minimum time in milliseconds the splash stays up, measured from mStartTime. Maintenance that
	 * takes longer than this is never cut short; this only pads a fast start.
	 */
	private int mSplashTime = 2600;
	/**
	 * Wall-clock time in milliseconds taken at the end of onCreate. The background task reads it
	 * while waiting out mSplashTime.
	 */
	private long mStartTime;
	/**
	 * Session handle returned by startSession in onStart; it must be handed back to endSession in
	 * onStop so the two calls pair up.
	 */
	private EventLoggingInfo loggingInfo;

	//
	// Override Methods
	//
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Start-up order matters here: window features, then content, then the early exit for a
		// running app, then remembering a deferred intent, then the storage check and loading, and
		// finally the animation and the start time.
		Log.d(LOG_TAG, "onCreate");
		
        super.onCreate(savedInstanceState);
        
		//
		// Remove title bar
		//
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The content view is set only after requestWindowFeature, because Android rejects window
        // feature requests once content has been added.
        setContentView(R.layout.activity_splash_screen);

		//
		// Relaunch the primary activity if not already launched.
		//
		if (SystemInfoHelper.getAppInstanceCount() > 0) {
			// A positive instance count means startup already ran in this process. All loading and
			// animation are skipped: LaunchActivity is brought up directly, and finish plus return
			// keep the rest of onCreate from running.
			Intent intent = new Intent(this, LaunchActivity.class);
			startActivity(intent);
			Log.d(LOG_TAG, "Relaunch the home screen");
			finish();
			return;
		}

		//
		// Remember an intent that is to be handled after startup.
		//
		Intent intent = this.getIntent();
		// The intent passed in by a caller is kept until startup ends. onPostExecute then nests it
		// inside the LaunchActivity intent rather than starting it here.
		Object obj = intent.getParcelableExtra(LaunchActivity.EXTRA_INTENT_AFTER_APP_START);
		if (obj != null) {
			mIntentAfterAppStart = (Intent) obj;
			// The target class name is only written to the log.
			String className = mIntentAfterAppStart.getComponent().getClassName();
			Log.d(LOG_TAG, "After startup will redirect to " + className);
		}

		// When a folder is not writable, verifyExternalStorageIsAvailable has already shown a
		// dialog. Loading then waits for that dialog's retry or internal-memory button to call
		// waitToLoad, while the animation below still runs.
		if (verifyExternalStorageIsAvailable()) {
			//
			// Load the database
			//
			waitToLoad();
		}

		//
		// Create views/animation for splash screen
		//
		startAnimating();
		
		//
		// Set time
		//
		mStartTime = System.currentTimeMillis();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts a tracking session for this screen. The returned info is kept in loggingInfo for
		// the matching endSession in onStop.
		loggingInfo = FBATrackingHelper.getInstance().startSession(LOG_TAG, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the session opened in onStart with the same info object, so each visible period
		// is logged once.
		FBATrackingHelper.getInstance().endSession(LOG_TAG, this, loggingInfo);
	}

	@SuppressLint("UseValueOf")
	private void startAnimating()
	{
		//
		// Scale images
		//
        Display display = getWindowManager().getDefaultDisplay();
        // The logo's margins are a quarter of the display on each side. On a 1080x1920 display
        // that gives margins of 270 and 480, leaving a centred box of 540x960 for the logo.
        int width = display.getWidth();
        int height = display.getHeight();
        
        ImageView iv = (ImageView) findViewById(R.id.splashScreenImageViewLogo);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        params.setMargins(width/4, height/4, width/4, height/4);
        iv.setLayoutParams(params);  
        
		// NameViewBuilder fills this layout with image views for language names. The loop below
		// then animates those children.
		AbsoluteLayout languagesLayout = (AbsoluteLayout) findViewById(R.id.absoluteLayout1);
		NameViewBuilder nvb = new NameViewBuilder(this);
		nvb.buildLanguageNameViews(languagesLayout);
		
		ImageView globeImage = (ImageView) findViewById(R.id.splashScreenImageViewGlobe);
		Animation languages1 = AnimationUtils.loadAnimation(this, R.anim.languages_splash1);
		Animation languages2 = AnimationUtils.loadAnimation(this, R.anim.languages_splash2);
		Animation globe      = AnimationUtils.loadAnimation(this, R.anim.continent_splash);
		
		// Children are taken two at a time: even indexes get the first language animation and odd
		// indexes the second. With five children the last pass asks for index 5, which getChildAt
		// returns as null, hence the null checks.
		for (int i = 0 ; i < languagesLayout.getChildCount(); i = i + 2) {
			ImageView view1 = (ImageView) languagesLayout.getChildAt(i);
			ImageView view2 = (ImageView) languagesLayout.getChildAt(i+1);
			if (view1 != null)
				view1.startAnimation(languages1);
			if (view2 != null)
				view2.startAnimation(languages2);
		}
		
		// The globe animation starts after the language views, all from the same call on the UI
		// thread, so they begin together.
		globeImage.startAnimation(globe);
	}
	
	/**
	 * Returns true when the database file already exists or was freshly copied and indexed. It
	 * returns false only when copying from assets throws IOException. Indexes are built only on a
	 * fresh copy.
	 */
	private boolean loadDatabase()
	{
    	File f = FiveFishDatabaseHelper.getDatabaseFile();
    	if (!f.exists()) {
			Log.i(LOG_TAG, "Database Not Found");
			try {
				FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
				// The helper's lock is held across the copy and the index build, so other code
				// that takes the same lock cannot open the file while it is half written or not
				// yet indexed.
				synchronized (dbc.getDbLock()) {
					Log.d(LOG_TAG, "  copyDatabaseFromAssets");
					dbc.copyDatabaseFromAssets();
					SQLiteDatabase db = dbc.getWritableDatabase();
					Log.d(LOG_TAG, "  createIndexes");
					DatabaseMigrationHandler.createIndexes(db);
					db.close();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Database was not created");
				e.printStackTrace();
				return false;
			}	
			Log.i(LOG_TAG, "Database created");
			return true;
		} else {
			Log.i(LOG_TAG, "Database Found");
			return true;
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void waitToLoad()
	{
		// Each call builds a new task, so every retry button that calls waitToLoad starts over
		// with all failure flags cleared and runs the whole maintenance sequence again.
		new AsyncTask<Void, Integer, Boolean>() {
			//
			// Private members
			//
			private static final int SHOW_DIALOG_BEGIN_UPGRADE = 1;
			// Progress codes published from the background thread. onProgressUpdate turns them
			// into showing or closing the upgrade dialog on the UI thread.
			private static final int SHOW_DIALOG_END_UPGRADE = 2;

			// The next three flags are written on the background thread and read in onPostExecute
			// after the task completes. Together they choose which failure dialog to show.
			private boolean mUpdateFailed = false;
			private boolean mVerifyFailed = false;
			private boolean mStorageFullFailure = false;
			// The upgrade dialog that is currently shown. It is held between the begin and end
			// progress codes so the end code can close it.
			private AlertDialog mDlg = null;

			//
			// Override methods
			//
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				// No dialog is shown or touched once the activity is finishing, since its window
				// may already be gone.
				if (isFinishing())
					return;
				
				switch (progress[0]) {
					case SHOW_DIALOG_BEGIN_UPGRADE : {
						// The dialog is not cancelable, so it stays on screen until the end code
						// arrives after the format update.
						mDlg = createUpgradeInProgressDialog(SplashscreenActivity.this);
						mDlg.show();
						break;	
					}
					case SHOW_DIALOG_END_UPGRADE : {
						if (mDlg != null) {
							try {
								// Dismissing can throw IllegalArgumentException when the dialog's
								// window is no longer attached. The exception is logged and the
								// reference cleared, so startup can go on.
								if (mDlg.isShowing())
									mDlg.dismiss();
							}
							catch (IllegalArgumentException e) {
								Log.e(LOG_TAG, "closing progress dialog resulted in exception: " + e.getMessage());
								e.printStackTrace();
							}
							mDlg = null;
						}
						break;	
					}
				}				
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// A full disk anywhere in the body surfaces as SQLiteFullException. It is
					// turned into the storage-full flag, so the user sees the low-storage dialog
					// with a retry instead of a crash.
					return doInBackgroundBody();
				}
				catch (SQLiteFullException e) {
					mStorageFullFailure = true;
					return null;
				}
			}

			//
			// Private methods
			// 

			private Boolean doInBackgroundBody() {
				Log.d(LOG_TAG, "LoadDatabase");
				// If the database could not be created, the whole maintenance sequence and the
				// wait are skipped and only the memory status is logged. onPostExecute then
				// decides from the file's existence and the flags.
				if (loadDatabase()) {
					// The row-count check runs before anything else reads the database, so a
					// damaged copy leads to the verify dialog and no maintenance step runs on it.
					if (!verifyDatabase()) {
						Log.e(LOG_TAG, "verifyDatabase failed");
						mVerifyFailed = true;
						return null;
					}
					
					Log.d(LOG_TAG, "Update configuration");
					// The configuration task is started and not awaited, so it runs alongside the
					// remaining steps.
					RetrieveConfigurationTask rct = new RetrieveConfigurationTask();
					rct.executeConcurrently(null);

					Log.d(LOG_TAG, "updateDBFormat");
					// The format update is bracketed by the begin and end progress codes. The end
					// code is published before success is checked, so the dialog closes on failure
					// too.
					if (DatabaseMigrationHandler.isUpdateDbFormatRequired())
					{
						publishProgress(SHOW_DIALOG_BEGIN_UPGRADE);
					
						ArrayList<DatabaseMigrationHandler.DiscontinuedProgramNameData> discontinuedPrograms = new ArrayList<>();
						// updateDBFormat fills discontinuedPrograms with programs dropped during
						// migration. They are announced by notification below only when the update
						// succeeded.
						boolean success = DatabaseMigrationHandler.updateDBFormat(getApplicationContext(), discontinuedPrograms);
						
						publishProgress(SHOW_DIALOG_END_UPGRADE);
						
						if (!success) {
							mUpdateFailed = true;
							return null;
						}
						
						if (discontinuedPrograms.size() > 0) {
							sendNotificationsForDiscontinuedPrograms(discontinuedPrograms); 
						}
					}

					Log.d(LOG_TAG, "verifyDatabaseFiles");
					// verifyDatabaseFiles returns false only when the disk filled up while it
					// wrote, so a false result is reported as low storage.
					if (!verifyDatabaseFiles()) {
						mStorageFullFailure = true;
						return null;
					}
					
					Log.d(LOG_TAG, "removeOldTempFiles");
					removeOldTempFiles();
					
					Log.d(LOG_TAG, "setSpecialDefaultsOnNewInstallOnly");
					// This must run before ensureLocationSet: a fresh install is recognised by the
					// missing location ID, which ensureLocationSet would otherwise fill in first.
					setSpecialDefaultsOnNewInstallOnly();
					
					Log.d(LOG_TAG, "ensureLocationSet");
					ensureLocationSet();

					Log.d(LOG_TAG, "convertV1LanguagePlaylistsToV2");
					// Languages chosen under the older preferences are merged into the pinned list
					// before the checks below add the languages of downloaded content.
					convertV1LanguagePlaylistsToV2();

					Log.d(LOG_TAG, "resetProgramTrackDetailsRequestedState");
					MyLibraryActivity.resetProgramTrackDetailsRequestedState();
					
					Log.d(LOG_TAG, "verifyDownloadedTrackLanguagesArePinned");
					verifyDownloadedTrackLanguagesArePinned();
					
					Log.d(LOG_TAG, "verifyDownloadedGrnVideoLanguagesArePinned");
					verifyDownloadedGrnVideoLanguagesArePinned(SplashscreenActivity.this);
					
					Log.d(LOG_TAG, "verifyDownloadedJfVideoLanguagesArePinned");
					verifyDownloadedJfVideoLanguagesArePinned();
					
					Log.d(LOG_TAG, "verifyDownloadedDbpOrDblBibleLanguagesArePinned");
					verifyDownloadedDbpOrDblBibleLanguagesArePinned();
					
					Log.d(LOG_TAG, "createOrRemoveNomediaFiles");
					createOrRemoveNomediaFiles();
					
					Log.d(LOG_TAG, "deleteVideosWithDuplicateProgramIds");
					deleteVideosWithDuplicateProgramIds();

					Log.d(LOG_TAG, "deleteOrphanedScriptVersionRecords");
					deleteOrphanedScriptVersionRecords();

					Log.d(LOG_TAG, "resetProgramFeedDatesWhereLanguageDataNeeded");
					resetProgramFeedDatesWhereLanguageDataNeeded();

					Log.d(LOG_TAG, "deleteOrphanedAudioFiles");
					deleteOrphanedAudioFiles();

					Log.d(LOG_TAG, "performLegacyProgramMaintenance");
					// Legacy maintenance marks unused legacy programs with number_tracks -1.
					// deleteDiscontinuedPrograms, which removes programs with number_tracks <= 0
					// and no videos, then deletes them in the same start, and
					// deleteFilesForDeletedPrograms afterwards removes their audio folders.
					performLegacyProgramMaintenance();

					Log.d(LOG_TAG, "deleteDiscontinuedPrograms");
					deleteDiscontinuedPrograms();

					Log.d(LOG_TAG, "deleteFilesForDeletedPrograms");
					deleteFilesForDeletedPrograms();

					Log.d(LOG_TAG, "renameTrackFiles");
					// Pending renames run after the deletions, so renames for tracks whose rows
					// were just removed find no file name and are skipped.
					renameTrackFiles();

					Log.d(LOG_TAG, "removeDbpExpiredVersions");
					removeDbpExpiredVersions();

					Log.d(LOG_TAG, "migrateFavoritePrograms");
					migrateFavoritePrograms();

					Log.d(LOG_TAG, "sendNotificationIfAppUpgradeAvailable");
					sendNotificationIfAppUpgradeAvailable();

					Log.d(LOG_TAG, "setupPlayer");
					// Playback and downloads are restored only after the database and files have
					// been reconciled, so both read corrected track and program records.
					setupPlayer();

					Log.d(LOG_TAG, "setupDownloads");
					setupDownloads();

					//
					// Register network-change receiver
					//
					Log.d(LOG_TAG, "registerNetworkChangeReceiver");
					FivefishV2Application.getInstance().registerNetworkChangeReceiver();

					//
					// Loop until we've waited long enough or the user interrupted the splash screen
					// 
					Log.d(LOG_TAG, "DONE");
					try {
						// Polls every 100 ms until mSplashTime has passed since mStartTime or a
						// touch clears mActive. If maintenance took 800 ms, about 18 more polls
						// follow; if it took over 2600 ms, the loop does not wait at all.
						while(mActive && (System.currentTimeMillis() - mStartTime < mSplashTime)){
							Thread.sleep(100);
						}
					} catch(InterruptedException e){
						e.printStackTrace();
					}
				}

				//
				// Log in FBA analytics the current memory status
				//
				FBATrackingHelper.getInstance().logMemoryStatusEvent(LOG_TAG,
						SystemInfoHelper.getTotalInternalMemorySize(),
						SystemInfoHelper.getAvailableInternalMemorySize(),
						SystemInfoHelper.checkSD(),
						SystemInfoHelper.getTotalExternalMemorySize(),
						SystemInfoHelper.getAvailableExternalMemorySize());

				// The outcome of the task travels in its flags and in the database file's
				// existence, not in this return value.
				return null;
			}

			protected void onPostExecute(Boolean result) {
				// Nothing more happens if the activity was closed while the task ran.
				if (isFinishing())
					return;
				
				//
				// Check if database available
				//
				File f = FiveFishDatabaseHelper.getDatabaseFile();
    			// The checks run in a fixed order of priority: missing database, failed
    			// verification, failed format update, full storage. Only the first that applies
    			// shows its dialog, and the app does not continue.
    			if (!f.exists()) {
    				showDatabaseFailureDialog();
	    			return;
    			}

    			//
				// Check if database verification failed
				//
				if (mVerifyFailed) {
					showDatabaseVerifyFailureDialog();
	    			return;
				}
				
                //
				// Check if database update failed
				//
				if (mUpdateFailed) {
					showDatabaseUpdateFailureDialog();
	    			return;
				}
				
                //
				// Check if storage is full
				//
				if (mStorageFullFailure) {
					showStorageFullDialog();
	    			return;
				}
				
				//
				// Start the next activity
				//
    			Intent intent3 = null;
    			// A deferred intent is nested in a LaunchActivity intent, so LaunchActivity starts
    			// first and opens the requested screen over itself.
    			if (mIntentAfterAppStart != null) {
    				//
    				// After the Splash Screen the requested intent
    				// needs to have been started after the main launch activity.
    				//
    				intent3 = new Intent(SplashscreenActivity.this, LaunchActivity.class);
    				intent3.putExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH, mIntentAfterAppStart);
				}
				else {
					//
					// If the tutorial has not been shown, then show it
					//
					intent3 = new Intent(SplashscreenActivity.this, LaunchActivity.class);
					// A user who has not yet seen the tutorial gets it as the nested intent on
					// this launch.
					if (UserPreferencesV2.getInstance().getHasTutorialBeenShown() == false) {
						Intent tutorialIntent = new Intent(SplashscreenActivity.this, HelpTutorialActivity.class);
						intent3.putExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH, tutorialIntent);
					}

					//
					// Invite the user to give feedback on certain launches.
					//
					if (intent3.getParcelableExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH) == null) {
						int nLaunches = UserPreferencesV2.getInstance().getNumLaunchesSinceInstallOrUpgrade();
						++nLaunches;
						UserPreferencesV2.getInstance().setNumLaunchesSinceInstallOrUpgrade(nLaunches);
						boolean hasReviewRequestBeenShownForCurrentAppVersion = (UserPreferencesV2.getInstance().getDateOfFirstReviewRequest() != null);
						Log.d(LOG_TAG, "Launch number = " + nLaunches);
						if (nLaunches == 5 || (FeedbackActivity.useGooglesInAppReviewProcess() && hasReviewRequestBeenShownForCurrentAppVersion)) {
							Intent reviewAppIntent = new Intent(SplashscreenActivity.this, FeedbackActivity.class);
							intent3.putExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH, reviewAppIntent);
						}
					}
				}
				// The instance count is raised after the hand-off, so any later onCreate in this
				// process takes the early exit to LaunchActivity.
				SplashscreenActivity.this.startActivity(intent3);
				SplashscreenActivity.this.finish();
				SystemInfoHelper.incrementAppInstanceCount();
			}
		}.execute();
	}

	/**
	 * Shown when no database file exists after loading. Its only button closes the screen.
	 */
	private void showDatabaseFailureDialog()
	{
		Log.d(LOG_TAG, "showDatabaseFailureDialog");
		
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashscreenActivity.this);       
    	builder.setTitle(R.string.splashscreen_database_failure_dialog_title);
        builder.setPositiveButton(R.string.dialog_button_close_app, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
        AlertDialog dlg = builder.create();
        dlg.show();
	}
	
	/**
	 * Shown when the database format update failed. Its only button closes the screen.
	 */
	private void showDatabaseUpdateFailureDialog()
	{
		Log.d(LOG_TAG, "showDatabaseUpdateFailureDialog");
		 
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashscreenActivity.this);       
    	builder.setTitle(R.string.splashscreen_database_update_failure_dialog_title);
        builder.setPositiveButton(R.string.dialog_button_close_app, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
        AlertDialog dlg = builder.create();
        dlg.show();
	}
	
	
	/**
	 * Offers three ways on after a failed check: close, retry with the same file, or delete the
	 * file and retry. Deleting makes loadDatabase copy a fresh database from assets on the next
	 * run.
	 */
	private void showDatabaseVerifyFailureDialog()
	{
		Log.d(LOG_TAG, "showDatabaseVerifyFailureDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.splashscreen_database_verify_failure_dialog_title);
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
        builder.setPositiveButton(R.string.splashscreen_database_verify_failure_dialog_positive_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
        builder.setNeutralButton(R.string.splashscreen_database_verify_failure_dialog_neutral_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				waitToLoad();
			}
		});
        builder.setNegativeButton(R.string.splashscreen_database_verify_failure_dialog_negative_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FiveFishDatabaseHelper.getDatabaseFile().delete();
				waitToLoad();
			}
		});
        AlertDialog dlg = builder.create();
        dlg.show();
	}

	/**
	 * The title and message describe the main folder when it failed, and the audio folder
	 * otherwise. Quitting or cancelling leads to the offer to send a storage report rather than
	 * closing at once.
	 */
	private void showExternalStorgageNotAccessibleDialog(boolean mainPathAvailable, boolean audioPathAvailable)
	{
		Log.d(LOG_TAG, "showExternalStorgageNotAccessibleDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (!mainPathAvailable) {
			builder.setTitle(R.string.splashscreen_main_folder_failure_dialog_title);
		    builder.setMessage(R.string.splashscreen_main_folder_failure_dialog_message);
		}
		else {
			builder.setTitle(R.string.splashscreen_audio_folder_failure_dialog_title);
		    builder.setMessage(R.string.splashscreen_audio_folder_failure_dialog_message);
		}

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				showSendReportDialog();
			}
		});
		builder.setPositiveButton(R.string.common_quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showSendReportDialog();
			}
		});
		builder.setNeutralButton(R.string.common_retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A retry repeats the folder check. If it fails again, the check shows a new copy
				// of this dialog.
				if (verifyExternalStorageIsAvailable())
					waitToLoad();
			}
		});

		if (mainPathAvailable)
		{
			//
			// The main path was fine, so give the user the option of reverting to internal memory
			//
			builder.setNegativeButton(R.string.splashscreen_audio_folder_failure_dialog_use_internal_memory, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Audio storage is switched back to location 0 with folder prefix 0 and pushed
					// into SystemInfoHelper. The repeated check then tests the new audio path
					// instead of the failed one.
					UserPreferencesV2.getInstance().setAudioFilesLocation(0);
					UserPreferencesV2.getInstance().setAudioFilesFolderPrefixType(0);
					FivefishV2Application.setAudioStorageFromUserPrefererencesIntoSystemInfoHelper();
					if (verifyExternalStorageIsAvailable())
						waitToLoad();
				}
			});
		}

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Last step after the storage dialog. Every choice ends by closing the screen, and submitting
	 * first passes the app context to Utility.sendStorageDiagnostics.
	 */
	private void showSendReportDialog()
	{
		Log.d(LOG_TAG, "showSendReportDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.splashscreen_send_report_dialog_title);
		builder.setMessage(R.string.splashscreen_send_report_dialog_message);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.setPositiveButton(R.string.common_quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNeutralButton(R.string.splashscreen_send_report_dialog_submit_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Context context = SystemInfoHelper.getAppContext();
				Utility.sendStorageDiagnostics(context, R.string.splashscreen_send_report_dialog_email_subject);
				finish();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Shown when a full disk stopped maintenance. A retry runs the whole task again, whose repair
	 * steps are meant to be repeatable.
	 */
	private void showStorageFullDialog()
	{
		Log.d(LOG_TAG, "showStorageFullDialog");
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);       
    	builder.setTitle(R.string.common_device_low_on_storage);
        builder.setMessage(R.string.common_device_low_on_storage2);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
        builder.setPositiveButton(R.string.common_quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
        builder.setNeutralButton(R.string.common_retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				waitToLoad();
			}
		});
        AlertDialog dlg = builder.create();
        dlg.show();		
	}
	
	@SuppressLint("NewApi")
	private static AlertDialog createUpgradeInProgressDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);       
    	builder.setTitle(R.string.splashscreen_database_upgrade_dialog_title);
    	builder.setMessage(R.string.splashscreen_database_upgrade_dialog_message);
    	builder.setCancelable(false);
    	return builder.create();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back to the splash after it was stopped closes it instead of showing the startup
		// screen again.
		finish();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		//
		// A touch ends the splash screen wait
		//
    	mActive = false;
    	// Returning true consumes the touch after ending the wait.
    	return true;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//
		// A key press ends the splash screen wait
		//
		mActive = false;
		// Every key is consumed, so no key reaches the default handling while the splash is up.
		return true;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        // The quarter margins are recomputed from the current display size, so after a rotation
        // the logo box follows the new width and height.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        
        ImageView iv = (ImageView) findViewById(R.id.splashScreenImageViewLogo);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        
	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	params.setMargins(width/4, height/4, width/4, height/4);
	    }else {
	    	params.setMargins(width/4, height/4, width/4, height/4);
	    }
	    
        iv.setLayoutParams(params);  
	    Log.d(LOG_TAG, "margins=" + (width/4) + "," + (height/4));
    }
	
	/**
	 * Cleans the temp folder by name and age. Files are judged by the rules below, and subfolders
	 * older than one day are emptied and removed.
	 */
	private void removeOldTempFiles()
	{
		Date nowDate = new Date();
		String tempPath = FileLayoutCreator.createTempFilePath();
		
		// These are milliseconds, since they are subtracted from getTime(): 2592000000 is 30 days
		// and 86400000 is one day.
		long expMinsFor3gp = 2592000000L;
		long expMinsForCsv = 86400000L;
		
		long expirationTimeFor3gp = nowDate.getTime() - expMinsFor3gp;
		long expirationTimeForCsv = nowDate.getTime() - expMinsForCsv;
		
		File directory = new File(tempPath);
		File[] files = directory.listFiles();
		
		if (null != files) {
			for (File file : files) {
				//
				// Delete if file
				//
				if (file.isFile()) {
					// The rules are: SavedLanguages files V1 to V8 are deleted at any age, V9 is
					// always kept, .3gp files go after 30 days, and any other file goes after one
					// day. So a 10-day-old .3gp stays and a 2-day-old .csv is deleted.
					boolean is3gp = (file.getName().toLowerCase(Locale.US).endsWith(".3gp"));
					boolean isSavedLanguagesV1 = (file.getName().startsWith("SavedLanguages.type"));
					boolean isSavedLanguagesV2 = (file.getName().startsWith("SavedLanguagesV2.type"));
					boolean isSavedLanguagesV3 = (file.getName().startsWith("SavedLanguagesV3.type"));
					boolean isSavedLanguagesV4 = (file.getName().startsWith("SavedLanguagesV4.type"));
					boolean isSavedLanguagesV5 = (file.getName().startsWith("SavedLanguagesV5.type"));
					boolean isSavedLanguagesV6 = (file.getName().startsWith("SavedLanguagesV6.type"));
					boolean isSavedLanguagesV7 = (file.getName().startsWith("SavedLanguagesV7.type"));
					boolean isSavedLanguagesV8 = (file.getName().startsWith("SavedLanguagesV8.type"));
					boolean isSavedLanguagesV9 = (file.getName().startsWith("SavedLanguagesV9.type"));

					//
					// Delete obsolete saved language files, keep the current ones
					//
					if (isSavedLanguagesV1 ||
						isSavedLanguagesV2 ||
						isSavedLanguagesV3 ||
						isSavedLanguagesV4 ||
						isSavedLanguagesV5 ||
						isSavedLanguagesV6 ||
						isSavedLanguagesV7 ||
						isSavedLanguagesV8 || (isSavedLanguagesV9 == false && (

						//
						// if expired, delete
						//
						(is3gp && file.lastModified() < expirationTimeFor3gp) ||
						(is3gp == false && file.lastModified() < expirationTimeForCsv)))
					) {
						Log.i(LOG_TAG, "removeOldTempFiles: deleting file: " + file.getAbsolutePath());
		    			file.delete();
		    		}
				}
				
				//
				// Delete if directory
				//
				else if (file.isDirectory()) {

					//
					// If expired, delete
					//
					if (file.lastModified() < expirationTimeForCsv) {
						// The folder's files are deleted before the folder itself is removed.
						Log.i(LOG_TAG, "removeOldTempFiles: deleting dir: " + file.getAbsolutePath());
						Utility.deleteFilesInFolder(file.getAbsolutePath());
						Utility.deleteFolder(file.getAbsolutePath());
					}
				}
			}
		}
	}
	
	/**
	 * Passes only when the Programs table answers a count of at least 1000 rows. A count of 999
	 * fails, and so does any exception while opening or querying, which triggers the verify
	 * dialog.
	 */
	private boolean verifyDatabase()
	{
		final boolean PASS = true;
		final boolean FAIL = false;
		
    	try {
			//
			// Get a database and lock so that we can update it.
			//
			FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();

			synchronized (dbHelper.getDbLock()) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				Cursor c = db.rawQuery("SELECT COUNT(*) FROM Programs", null);
				
				// COUNT(*) yields one row even on an empty table, so an empty cursor means the
				// query itself went wrong.
				if (!c.moveToFirst()) {
					//
					// Should always have at least 1 row
					//
					Log.e(LOG_TAG, "\"SELECT COUNT(*) FROM Programs\" returned without result");
					c.close();
					db.close();
					return FAIL;
				}

				int count = c.getInt(0);
				c.close();
				db.close();

				if (count < 1000) {
					//
					// Should always be more than 1000 records.
					//
					Log.e(LOG_TAG, "less than 1000 entries in table \"Programs\" detected");
					return FAIL;
				}

				return PASS;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "database verification resulted in exception: " + e.getMessage());
			return FAIL;
		}
	}

	/**
	 * Wraps the reconciliation in the lock and closes the database in finally. A full disk turns
	 * into false, while other exceptions propagate to the task.
	 */
	private boolean verifyDatabaseFiles()
	{
		Log.d(LOG_TAG, "verifyDatabaseFiles START...");

		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();

			try {
				verifyDatabaseFiles(db);
			}
			catch (SQLiteFullException e) {
				return false;
			}
			finally {
				db.close();
			}
		}

		Log.d(LOG_TAG, "verifyDatabaseFiles END");
		return true;
	}

	/**
	 * Brings the Tracks table in line with the mp3 files on disk. Corrections are first collected
	 * and then written in one transaction, after which each program's downloaded flag is matched
	 * to its tracks.
	 */
	private void verifyDatabaseFiles(SQLiteDatabase db) throws SQLiteFullException
	{
		//
		// getting elapse time
		//
		long startTime = SystemClock.elapsedRealtime();

		Cursor c;
		int count_total = 0;
		int count_partial = 0;
		int count_complete = 0;

		String audioPath = FileLayoutCreator.createAudioPath();

		// build file list
		File path = new File(audioPath);
		// The map is keyed by file path. Each track's path is built the same way below and looked
		// up in it, so only one directory listing is needed.
		HashMap<String, Long> fileList = Utility.mapOfFilesInDirectoryWithExtension(path, ".mp3");
		Log.d(LOG_TAG, "mapOfFilesInDirectoryWithExtension mp3 DONE: " + path);

		c = db.rawQuery(	"SELECT T.grn_program_id, T.track_id, T.track_file_name, T.track_size, T.track_size_low_quality, T.track_size_high_quality, T.track_downloaded, T.track_picture " +
							"FROM " +
							"Tracks T " +
							"ORDER BY 1,2", null);

		if (!c.moveToFirst()) {
			c.close();
			c = null;
		} else {
			ArrayList<TrackDownloadState> changes = new ArrayList<>();

			String audioBasePath = FileLayoutCreator.createAudioPath();

			do {
				int fileSize;

				String id = c.getString(0);
				int trackId = c.getInt(1);
				String fileName = c.getString(2);
				int trackSize = c.getInt(3);
				int trackSizeLowQuality = c.getInt(4);
				int trackSizeHighQuality = c.getInt(5);
				boolean trackDownloaded = (c.getInt(6) != 0);

				// build filepath
				String filePath = FileLayoutCreator.createAudioPath(audioBasePath, id) + fileName;

				if (fileList.containsKey(filePath)) {
					fileSize = Utility.getQuickLengthOfMp3FileWithID3V1Tag(filePath);
				} else {
					// A size of -1 marks a track whose file is not on disk.
					fileSize = -1;
				}

				if (fileSize >= 0) {
					if (fileSize != trackSize) {
						Log.d(LOG_TAG, "Track file size differs: " + id + "/" + trackId + " : " + trackSize + " : " + fileSize + " : " + trackDownloaded);
					}
					// A zero-length file counts as a partial download. The track is set to not
					// downloaded with size 0 when either value differs.
					if (fileSize == 0) {
						count_partial++;
						if (trackDownloaded || trackSize != fileSize) {
							changes.add(new TrackDownloadState(id, trackId, fileSize, false));
						}
					} else {
						// A non-empty file counts as complete. The track is marked downloaded with
						// the size taken from the file when either the flag or the size is off.
						count_complete++;
						if (!trackDownloaded || trackSize != fileSize) {
							Log.d(LOG_TAG, "Track file present but not marked as downloaded or file size changed: " + id + "/" + trackId);
							changes.add(new TrackDownloadState(id, trackId, fileSize, true));							
						}
					}
				}
				else {
					if (trackDownloaded) {
						Log.d(LOG_TAG, "Track file not present but marked as downloaded: " + id + "/" + trackId);
						//
						// Keep the recorded size unless quality-specific sizes exist,
						// in which case the size is reset to 0
						//
						fileSize = trackSize;
						// With a recorded size of 1200 and a low-quality size of 800, the stored
						// size becomes 0. With no quality sizes, 1200 is kept.
						if (trackSizeLowQuality > 0 || trackSizeHighQuality > 0)
							fileSize = 0;

						changes.add(new TrackDownloadState(id, trackId, fileSize, false));						
					}
				}

				count_total++;
			} while (c.moveToNext());

			c.close();
			c = null;

			Log.d(LOG_TAG, "Number of Tracks records verified          = " + count_total);
			Log.d(LOG_TAG, "Number of Tracks records partly downloaded = " + count_partial);
			Log.d(LOG_TAG, "Number of Tracks records fully downloaded  = " + count_complete);

			if (changes.size() > 0) {
				// All corrections go into one transaction, which is committed only if every update
				// hit exactly one row. Otherwise endTransaction rolls all of them back.
				db.beginTransaction();

				int count_errors = 0;
				count_total = 0;
				for (TrackDownloadState tds : changes) {
					// update track record
					ContentValues values = new ContentValues();
					values.put("track_downloaded", tds.trackDownloaded ? 1 : 0);
					values.put("track_size", tds.trackSize);

					int numrows = db.update("Tracks", values, "grn_program_id=? AND track_id=?", new String[] { tds.programId, Integer.toString(tds.trackId) });
					if (numrows == 1) {
						count_total++;
					} else {
						Log.e(LOG_TAG, "Failure updating Tracks record for: " + tds.programId + "/" + tds.trackId);
						count_errors++;
					}
				}

				if (count_errors == 0) {
					db.setTransactionSuccessful();
				}

				db.endTransaction();

				Log.d(LOG_TAG, "Number of Tracks records updated = " + count_total);
			}

			String qry;
			// Counts programs whose downloaded flag disagrees with whether all of their tracks are
			// downloaded. A program with number_tracks 10, ten downloaded tracks and downloaded=0
			// is one such program.
			qry = "SELECT Count(grn_program_id) FROM Programs  WHERE (downloaded=1) <> (number_tracks = (SELECT Count(track_downloaded) FROM Tracks WHERE Tracks.track_downloaded <> 0 AND Programs.grn_program_id=Tracks.grn_program_id))";
			c = db.rawQuery(qry, null);
			
			c.moveToFirst();
			count_total = c.getInt(0);
			c.close();
			c = null;

			if (count_total > 0) {
				// update program record
				qry = "UPDATE Programs SET downloaded = (number_tracks = (SELECT Count(track_downloaded) FROM Tracks WHERE Tracks.track_downloaded <> 0 AND Programs.grn_program_id=Tracks.grn_program_id)) WHERE (downloaded=1) <> (number_tracks = (SELECT Count(track_downloaded) FROM Tracks WHERE Tracks.track_downloaded <> 0 AND Programs.grn_program_id=Tracks.grn_program_id))";
				// Sets downloaded to the result of the same comparison, but only on the mismatched
				// rows counted above.
				db.execSQL(qry);
				Log.d(LOG_TAG, "Number of Programs records updated = " + count_total);
			}
		}
		
		//
		// initialize downloaded field to 0 of the program table
		//
		db.execSQL("UPDATE Programs SET downloaded = 0 WHERE number_tracks <= 0");

		long totalTime = SystemClock.elapsedRealtime() - startTime;
		Log.d(LOG_TAG, "verifyDatabaseFiles: ElapsedTime = " + totalTime + " (msec)");
	}
	
	public void setSpecialDefaultsOnNewInstallOnly()
	{
		// A missing location ID in the older preferences is taken as a fresh install. On such an
		// install, audio files start hidden from other apps.
		boolean isFreshInstall = (UserPreferences.getInstance().getLocationID() == null);
		if (isFreshInstall) {
			Log.i(LOG_TAG, "New install detected - force setAudioFilesVisibleToOtherApps to false");
			UserPreferencesV2.getInstance().setAudioFilesVisibleToOtherApps(false);
		}
	}

	private void ensureLocationSet()
	{
		String locationID = UserPreferences.getInstance().getLocationID();
		// A null or empty location is filled from the Location row for the device locale's
		// country, or the US when the locale has none. If no row matches, the preferences stay
		// unset, and the location is logged either way.
		if (locationID == null || locationID.equals("")) {
			//
			// The location has not been set. Try to set it now.
			// Set location to the default location for the country code,
			// and if the country code is not set, default to the US.
			//
			String countryCode = LocationUtils.getCountryCodeOfDefaultLocale();
			if (countryCode.equals(""))
				countryCode = "US";

			FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
			synchronized (dbc.getDbLock()) {
				SQLiteDatabase db = dbc.getReadableDatabase();

				String qry;
				qry = "SELECT grn_location_id, default_location_name FROM Location WHERE country_code=?";

				Cursor c = db.rawQuery(qry, new String[] { countryCode });

				if (c.moveToFirst()) {
					String grnLocationId = c.getString(0);
					String defaultLocationName = c.getString(1);

					UserPreferences.getInstance().setLocationID(grnLocationId);
					UserPreferences.getInstance().setLocationName(defaultLocationName);
					UserPreferences.getInstance().setLocationCountryCode(countryCode);
				}

				c.close();
				db.close();
			}
		}
		
		FBATrackingHelper.getInstance().logLocationStatusEvent(LOG_TAG,
				UserPreferences.getInstance().getLocationID(),
				UserPreferences.getInstance().getLocationName(),
				UserPreferences.getInstance().getLocationCountryCode());
	}
	
	private void convertV1LanguagePlaylistsToV2()
	{
		// Adds each older selected language that is not yet pinned, keeping the existing order.
		// Pinned [b, c] with older [a, b] becomes [b, c, a].
		ArrayList<String> v1_languages = UserPreferences.getInstance().getSelectedLanguages();
		ArrayList<String> v2_languages = UserPreferencesV2.getInstance().getPinnedLanguages();
		
		for (String v1_language : v1_languages) {
			if (!v2_languages.contains(v1_language))
				v2_languages.add(v1_language);
		}
		
		UserPreferencesV2.getInstance().setPinnedLanguages(v2_languages);
	}
	
	private void createOrRemoveNomediaFiles()
	{
		//
		// Make sure folders are blocked from showing up
		// in google play music etc.
		//
		Utility.createNomediaFile(FileLayoutCreator.createPicturePath());
		// The picture folder always gets a .nomedia file, while the audio folder gets or loses one
		// according to the visibility preference.
		String audioPath = FileLayoutCreator.createAudioPath();
		boolean audioFilesVisibleToOtherApps = UserPreferencesV2.getInstance().getAudioFilesVisibleToOtherApps();
		if (audioFilesVisibleToOtherApps) {
			Utility.removeNomediaFile(audioPath);
		}
		else {
			Utility.createNomediaFile(audioPath);
		}
	}

	/**
	 * Runs the duplicate-video cleanup from DatabaseMigrationHandler under the lock on a writable
	 * database.
	 */
	private void deleteVideosWithDuplicateProgramIds()
	{
		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();

		//
		// Get a database and lock so that we can update it.
		//
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();
			DatabaseMigrationHandler.deleteVideosWithDuplicateProgramIds(db);
			db.close();
		}
	}

	/**
	 * Restores the saved download state. A user pause is re-sent to DownloadService, any mode
	 * other than user pause or not paused is reset to not paused, and then each pending program's
	 * download is rebuilt and restarted.
	 */
	private void setupDownloads()
	{
		UserPreferencesV2.DownloadPauseMode pauseMode = UserPreferencesV2.getInstance().getDownloadPauseMode();

		switch (pauseMode) {
			case PausedByUser : {
				Intent pauseIntent = new Intent(this, DownloadService.class);
				pauseIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_PAUSE");
				startService(pauseIntent);
				break;
			}
			case NotPaused : {
				//
				// Nothing to do.
				//
				break;
			}
			default : {
				UserPreferencesV2.getInstance().setDownloadPauseMode(UserPreferencesV2.DownloadPauseMode.NotPaused);
				break;
			}
		}

		ArrayList<String> programIdsToDownload = UserPreferencesV2.getInstance().getProgramIdsToDownload();
		for (String programId : programIdsToDownload) {
			// The checks pick how a program's downloadable list is rebuilt. A null list at the end
			// means the download cannot be restored and is dropped.
			boolean GrnVideoProgram = GrnVideoDetailActivity.isGrnVideoProgramId(programId);
			boolean JfVideoProgram = JFVideoDetailActivity.isJfVideoProgramId(programId);
			boolean DbpProgram = DbpCommon.isDbpProgramId(programId);
			boolean DblProgram = DblCommon.isDblProgramId(programId);
			String programName = "??";
			DownloadableList downloadableList = null;

			if (GrnVideoProgram) {
				String metadataPath = GrnVideoDetailActivity.getMetadataPathForGrnVideoProgram(programId);
				try {
					JSONObject metadataJson = Utility.getJsonObjectFromFile(new File(metadataPath));
					if (metadataJson != null) {
						programName = metadataJson.getString("title");
						int size = metadataJson.getInt("size");
						String downloadUrl = metadataJson.getString("downloadUrl");
						String fileName = metadataJson.getString("fileName");
						String mediaId = metadataJson.getString("mediaIdForLogging");
						String mediaQuality = metadataJson.getString("mediaQualityForLogging");

						String path = FileLayoutCreator.createVideoPath(fileName);

						File file = new File(path);
						// A file whose length already equals the size in the metadata is complete.
						// The list stays null, so the program's pending download state is cleared
						// below.
						if (size != file.length()) {
							Downloadable downloadable = Downloadable.DownloadableFactory.videoFileForGrnProgram(
									fileName,
									programName,
									downloadUrl,
									size);
							downloadable.setMediaIdForLogging(mediaId);
							downloadable.setMediaQualityForLogging(mediaQuality);
							downloadable.setAgency(UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());

							ArrayList<Downloadable> downloadables = new ArrayList<>();
							downloadables.add(downloadable);
							downloadableList = DownloadableList.DownloadableListFactory.fromDownloadables(downloadables);
						}
					}
				}
				catch (JSONException e) {
					// Unreadable metadata: the download is dropped below
				}
			}
			else if (JfVideoProgram) {
				//
				// Jesus Film videos keep their metadata next to the video file.
				//
				String jfVideoProgramId = programId;
				String metadataPath = FileLayoutCreator.createVideoPath(jfVideoProgramId) + ".metadata";
				try {
					JSONObject metadataJson = Utility.getJsonObjectFromFile(new File(metadataPath));
					if (metadataJson != null) {
						programName = metadataJson.getString("title");
						int size = metadataJson.getInt("size");
						String downloadUrl = metadataJson.getString("downloadUrl");

						String path = FileLayoutCreator.createVideoPath(jfVideoProgramId) + ".mp4";

						File file = new File(path);
						if (size != file.length()) {
							// The downloadable is created from the program ID with no name or
							// size. The source URL is set separately, with its *API_KEY* token
							// replaced.
							Downloadable downloadable = Downloadable.DownloadableFactory.videoFileForJfProgram(
								programId,
								"",
								"",
								0);
							downloadable.setSourceUrl(downloadUrl.replace("*API_KEY*", "<JF_API_KEY>"));
							downloadable.setMediaIdForLogging(JFVideoDetailActivity.getComponentIdFromJfVideoProgramId(jfVideoProgramId));
							downloadable.setMediaQualityForLogging("Unknown");
							ArrayList<Downloadable> downloadables = new ArrayList<>();
							downloadables.add(downloadable);
							downloadableList = DownloadableList.DownloadableListFactory.fromDownloadables(downloadables);
						}
					}
				}
				catch (JSONException e) {
					// Unreadable metadata: the download is dropped below
				}
			}
			else if (DbpProgram || DblProgram) {
				//
				// The Digital Bible Platform or Digital Bible Library.
				//
				ArrayList<Integer> tracks = UserPreferencesV2.getInstance().getDownloadableTracksForProgram(programId);
				String bibleId = BibleCommon.getBibleIdFromProgramId(programId);
				BibleCommon.BibleMetadata bibleMetadata = BibleCommon.makeBibleMetadataFromBibleId(getApplicationContext(), bibleId, null);
				if (bibleMetadata.loadMetadata(false, null, false)) {
					programName = bibleMetadata.getTitle();
					ArrayList<Downloadable> downloadables = new ArrayList<>();
					// Requested track numbers are chapter indexes. Numbers past the end of the
					// chapter list, number 2000 and chapters without audio are skipped.
					for (int trackNum : tracks) {
						// Track number 2000 is skipped
						if (trackNum != 2000) {
							if (trackNum < bibleMetadata.getBibleChapters().size()) {
								BibleCommon.BibleChapter track = bibleMetadata.getBibleChapters().get(trackNum);
								if (track.getHasAudio()) {
									Downloadable downloadable = Downloadable.DownloadableFactory.audioFileForBibleChapter(bibleId, track, trackNum, bibleMetadata.getServerPathPrefix());
									downloadable.setMediaIdForLogging(bibleId);
									downloadables.add(downloadable);
								}
							}
						}
					}
					if (downloadables.size() > 0) {
						downloadableList = DownloadableList.DownloadableListFactory.fromDownloadables(downloadables);
						downloadableList.setProgramId(programId);
					}
				}
			}
			else {
				// Any other ID is an ordinary program, whose list is built from its database
				// record. A program no longer in the database leaves the list null.
				ProgramDataType programData = ProgramDataType.loadFromDatabase(this, programId);
				if (programData != null) {
					programName = programData.getProgramName(this);
					downloadableList = TrackUtils.getDownloadableListForProgram(this, programData);
					if (downloadableList != null)
						downloadableList.setProgramId(programId);
				}
			}

			if (downloadableList == null) {
				//
				// Nothing could be restored, so clear the download state for the program
				// so that it does not appear to be currently downloading.
				//
				UserPreferencesV2.getInstance().setDownloadableTracksForProgram(programId, null);
				Log.d(LOG_TAG, "Removed download for program " + programId + ": " + programName);
			}
			else {
				//
				// Keep only the tracks that were requested for download and
				// mark them as not yet downloaded.
				//
				ArrayList<Integer> tracks = UserPreferencesV2.getInstance().getDownloadableTracksForProgram(programId);
				ArrayList<Downloadable> downloadables = new ArrayList<>();
				for (Downloadable downloadable : downloadableList.getDownloadables()) {
					for (int downloadableTrackId : tracks) {
						if (downloadable.getTrackId() == downloadableTrackId) {
							downloadable.setStatus(Downloadable.Status.NotDownloaded);
							downloadables.add(downloadable);
							break;
						}
					}
				}

				//
				// Now restart the download if there is anything to download.
				//
				if (downloadables.size() > 0) {
					DownloadableList remainingDownloadableList = DownloadableList.DownloadableListFactory.fromDownloadables(downloadables);
					remainingDownloadableList.setProgramId(programId);

					Context context = getApplicationContext();

					Intent downloadIntent = new Intent(context, DownloadService.class);
					downloadIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_DOWNLOAD_PROGRAM");
					// The service receives the filtered list together with the program's ID and
					// name, so its progress can be shown under that program.
					downloadIntent.putExtra("DOWNLOADABLELIST_TYPE", remainingDownloadableList);
					downloadIntent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", programId);
					downloadIntent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_NAME", programName);

					context.startService(downloadIntent);
					Log.d(LOG_TAG, "Restarted download for program " + programId + ": " + programName + " : tracks " + tracks.toString());					
				}
			}
		}
	}

	private void setupPlayer()
	{
		// Restores the last program being played at its saved position and track, with IS_PLAYING
		// false so playback is prepared but not started. DBP programs and programs missing from
		// the database are skipped.
		String programId = UserPreferencesV2.getInstance().getCurrentPlayingProgramId();
		int programPos = UserPreferencesV2.getInstance().getCurrentPlayingProgramPos();
		int trackIndex = UserPreferencesV2.getInstance().getCurrentPlayingProgramTrackIndex();
		boolean pausePlayerAfterTrackPlayed = UserPreferences.getInstance().getPausePlayerAfterTrackPlayed();

		if (programId != null) {
			if (DbpCommon.isDbpProgramId(programId))
				return;

			ProgramDataType programData = ProgramDataType.loadFromDatabase(this, programId);
			if (programData != null) {
				PlayableList playableList = TrackUtils.getPlayableListForProgram(this, programData, true);

				Context context = getApplicationContext();

				Intent playerServiceIntent = new Intent(context, PlaybackService.class);

				playerServiceIntent.setAction("net.landerio.fivefishv2.playbackservice.PLAY_MULTIPLE");
				playerServiceIntent.putExtra("PLAYABLELIST_TYPE", playableList);
				playerServiceIntent.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", programPos);
				playerServiceIntent.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_INDEX", trackIndex);
				playerServiceIntent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);				
				playerServiceIntent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PAUSE_AFTER_TRACK", pausePlayerAfterTrackPlayed);				
				PlaybackService.passIntentToService(this, context, playerServiceIntent);
			}
		}
	}
	
	/**
	 * Adds the language of each downloaded DBP program to the pinned list. Language ID "0" counts
	 * as no language.
	 */
	private void verifyDownloadedDbpOrDblBibleLanguagesArePinned()
	{
		//
		// Get pinned languages
		//
		UserPreferencesV2 userPrefs = UserPreferencesV2.getInstance();
		ArrayList<String> pinnedLanguages = userPrefs.getPinnedLanguages();
		final int prevNumPinnedLanguages = pinnedLanguages.size();

		ArrayList<ProgramDataType> programDataTypes = DownloadManagerActivity.getDownloadedDbpPrograms(this, null, null);
			
		for (ProgramDataType programData : programDataTypes) {
			String languageId = programData.getLanguageId();
			if (languageId != null && !languageId.equals("0")) {
				if (!pinnedLanguages.contains(languageId)) {
					//
					// This language is not in the pinned language list, so add it.
					//
					pinnedLanguages.add(languageId);
				}
			}
		}

		final int numPinnedLanguages = pinnedLanguages.size();
		userPrefs.setPinnedLanguages(pinnedLanguages);
		
		if (numPinnedLanguages > prevNumPinnedLanguages) {
			int numAdded = numPinnedLanguages - prevNumPinnedLanguages;
			Log.d(LOG_TAG, "Added " + numAdded + " languages to MyLibrary");
		}
	}
	
	/**
	 * Adds the language of each downloaded GRN video to the pinned list, skipping null IDs and IDs
	 * already pinned. Static so it can be called with any context.
	 */
	public static void verifyDownloadedGrnVideoLanguagesArePinned(Context context)
	{
		//
		// Get pinned languages
		//
		UserPreferencesV2 userPrefs = UserPreferencesV2.getInstance();
		ArrayList<String> pinnedLanguages = userPrefs.getPinnedLanguages();
		final int prevNumPinnedLanguages = pinnedLanguages.size();

		ArrayList<ProgramDataType> programDataTypes = DownloadManagerActivity.getDownloadedGrnVideoPrograms(context, null, null);
			
		for (ProgramDataType programData : programDataTypes) {
			String languageId = programData.getLanguageId();
			if (languageId != null && !pinnedLanguages.contains(languageId)) {
				//
				// This language is not in the pinned language list, so add it.
				//
				pinnedLanguages.add(languageId);
			}
		}

		final int numPinnedLanguages = pinnedLanguages.size();
		userPrefs.setPinnedLanguages(pinnedLanguages);
		
		if (numPinnedLanguages > prevNumPinnedLanguages) {
			int numAdded = numPinnedLanguages - prevNumPinnedLanguages;
			Log.d(LOG_TAG, "Added " + numAdded + " languages to MyLibrary");
		}
	}

	/**
	 * Adds the language of each downloaded JF video to the pinned list. A missing or "0" language
	 * ID is resolved through the JfLanguages table, and videos still without an ID are skipped.
	 */
	public static void verifyDownloadedJfVideoLanguagesArePinned()
	{
		//
		// Get pinned languages
		//
		UserPreferencesV2 userPrefs = UserPreferencesV2.getInstance();
		ArrayList<String> pinnedLanguages = userPrefs.getPinnedLanguages();
		final int prevNumPinnedLanguages = pinnedLanguages.size();

		ArrayList<ProgramDataType> programDataTypes = DownloadManagerActivity.getDownloadedJfPrograms(null, null);

		for (ProgramDataType programData : programDataTypes) {
			String grnLanguageId = programData.getLanguageId();
			int jfLanguageId = programData.getJfLanguageId();

			if (grnLanguageId != null) {
				if (grnLanguageId.equals("0"))
					grnLanguageId = null;
			}

			if (grnLanguageId == null) {
				grnLanguageId = getGrnLanguageIdForJfLanguageId(jfLanguageId);
			}

			if (grnLanguageId != null && !pinnedLanguages.contains(grnLanguageId)) {
				//
				// This language is not in the pinned language list, so add it.
				//
				pinnedLanguages.add(grnLanguageId);
			}
		}

		final int numPinnedLanguages = pinnedLanguages.size();
		userPrefs.setPinnedLanguages(pinnedLanguages);

		if (numPinnedLanguages > prevNumPinnedLanguages) {
			int numAdded = numPinnedLanguages - prevNumPinnedLanguages;
			Log.d(LOG_TAG, "Added " + numAdded + " languages to MyLibrary");
		}
	}

	/**
	 * Returns the first grn_language_id mapped to the given JF ID, or null when no row matches.
	 * The ID is an int, so building the query by concatenation yields a plain number.
	 */
	private static String getGrnLanguageIdForJfLanguageId(int jfLanguageId)
	{
		String grnLanguageId = null;

		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getReadableDatabase();
			String qry = "SELECT grn_language_id FROM JfLanguages WHERE jf_language_id=" + jfLanguageId + " LIMIT 1";
			Cursor cursor = db.rawQuery(qry, null);
			if (cursor.moveToFirst()) {
				grnLanguageId = cursor.getString(0);
			}
			cursor.close();
			db.close();
			return grnLanguageId;
		}
	}

	/**
	 * Adds the language of every downloaded track to the pinned list, so content on the device
	 * stays reachable from the library.
	 */
	public static void verifyDownloadedTrackLanguagesArePinned()
	{
		ArrayList<String> downloadedTrackLanguages = TrackUtils.getLanguagesForAllDownloadedTracks();

		//
		// Get pinned languages
		//
		UserPreferencesV2 userPrefs = UserPreferencesV2.getInstance();
		ArrayList<String> pinnedLanguages = userPrefs.getPinnedLanguages();
		final int prevNumPinnedLanguages = pinnedLanguages.size();

		for (String trackLanguage : downloadedTrackLanguages) {
			if (!pinnedLanguages.contains(trackLanguage)) {
				//
				// This language is not in the pinned language list, so add it.
				//
				pinnedLanguages.add(trackLanguage);
			}
		}

		final int numPinnedLanguages = pinnedLanguages.size();
		userPrefs.setPinnedLanguages(pinnedLanguages);
		
		if (numPinnedLanguages > prevNumPinnedLanguages) {
			int numAdded = numPinnedLanguages - prevNumPinnedLanguages;
			Log.d(LOG_TAG, "Added " + numAdded + " languages to MyLibrary");
		}
	}

	private void sendNotificationIfAppUpgradeAvailable()
	{
		//
		// Check for new app versions and send a notification if a new version is available
		//
		if (UserPreferences.getInstance().getCheckForUpgradesAtStartup()) {
			checkForNewerAppVersions();
		}
	}

	/**
	 * Sends the upgrade notification only when the installed version code is lower than the latest
	 * one stored in preferences. Equal codes or a stored value of 0 send nothing.
	 */
	private void checkForNewerAppVersions() {
		int currentAppVersionCode = SystemInfoHelper.getAppVersionCode();
		int latestAppVersionCode = UserPreferences.getInstance().getLatestAppVersionCode();

		Log.d(LOG_TAG, "checkForNewerAppVersions: currentAppVersionCode=" + currentAppVersionCode);
		Log.d(LOG_TAG, "checkForNewerAppVersions: latestAppVersionCode =" + latestAppVersionCode);

		if (currentAppVersionCode < latestAppVersionCode) {
			sendAppUpgradeNotification();
		}
	}

	private void sendAppUpgradeNotification()
	{
		Context context = getApplicationContext();

		String appName = context.getString(R.string.app_name);
		String textToDisplay = String.format(context.getString(R.string.upgrade_app_notification),  appName);

		Intent intent = new Intent(this, AppUpgradeActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this one, and
		// FLAG_IMMUTABLE keeps other apps from changing it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT |
					PendingIntent.FLAG_IMMUTABLE);

		// sets up the notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, 
				"DEFAULT_NOTIFICATION_CHANNEL_ID")
				.setContentText(textToDisplay)
				.setTicker(textToDisplay)
				.setSmallIcon(R.drawable.ic_notif_5fish)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setContentIntent(pendingIntent);
		// Before Android N the title is set to the app name by hand. From N on, the system shows
		// the app name in the notification header.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			builder.setContentTitle(getString(R.string.app_name));
		}

		Notification notification = builder.build();

		// pushes out the notification
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A null tag with the fixed ID -3 means each new upgrade notification replaces the
		// previous one instead of stacking.
		nm.notify(null, -3, notification);		
	}
	
	/**
	 * Posts one notification per discontinued program, with a title built from the program's
	 * database data. The database is held open under the lock so every title can be looked up.
	 */
	private void sendNotificationsForDiscontinuedPrograms(ArrayList<DatabaseMigrationHandler.DiscontinuedProgramNameData> discontinuedPrograms)
	{
		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();
			
			for (DatabaseMigrationHandler.DiscontinuedProgramNameData programData : discontinuedPrograms) {
				Context context = getApplicationContext();

				String programDetailsNotifTitle = ProgramDataType.getNotificationTitleForProgram(SplashscreenActivity.this, db, 
						programData.mProgramName,
						programData.mProgramTypeId,
						programData.mLanguageName,
						programData.mLanguageId,
						programData.mLanguageNameIn);

				String textToDisplay = getString(R.string.notif_program_discontinued) + ": " + programDetailsNotifTitle;
				String programId = programData.mProgramId;

				//
				//  set up the notification builder
				//
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, 
						"DEFAULT_NOTIFICATION_CHANNEL_ID")
						.setStyle(new NotificationCompat.BigTextStyle()
				         .bigText(textToDisplay))
						.setContentText(textToDisplay)
						.setTicker(textToDisplay)
						.setSmallIcon(R.drawable.ic_notif_5fish)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(false);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					builder.setContentTitle(getString(R.string.app_name));
				}
					
				Notification notification = builder.build();
				
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Tagging with the program ID under the fixed ID -4 gives each program its own
				// notification, while a repeat for the same program replaces the older one.
				nm.notify(programId, -4, notification);		
			}

			db.close();
		}
	}
	
	/**
	 * Logs the app's external folders, moves a legacy app folder into place, and then checks that
	 * the main and audio paths are writable. On failure it shows the storage dialog and returns
	 * false, which holds back loading.
	 */
	private boolean verifyExternalStorageIsAvailable()
	{
		//
		// Log the app-specific external files directory.
		//
		File externalStorageInfoPrimaryAppDir;
		externalStorageInfoPrimaryAppDir = getExternalFilesDir(null);		

		Log.d(LOG_TAG, "getExternalFilesDir: " + (externalStorageInfoPrimaryAppDir == null ? "null" : externalStorageInfoPrimaryAppDir.getPath()));

		//
		// Log all app-specific external files directories.
		//
		File[] externalStorageInfo = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
		for (File info : externalStorageInfo)
			Log.d(LOG_TAG, "getExternalFilesDirs: " + (info == null ? "null" : info.getPath()));

		// The move runs before the paths are built and checked, so a moved folder is what gets
		// tested.
		renameLegacyAppFolderIfRequired();

		int folderPrefixType = UserPreferencesV2.getInstance().getAudioFilesFolderPrefixType();

		String mainPath = SystemInfoHelper.getExternalStoragePathMain() + FileLayoutCreator.getAppBaseDir(true);
		String audioPath = SystemInfoHelper.getExternalStoragePathAudio() +
				FileLayoutCreator.getAudioFolderPrefix(folderPrefixType) +
				FileLayoutCreator.getBaseAudioFolder()
				;

		boolean mainPathAvailable = Utility.pathIsAvailableAndWritable(mainPath);
		boolean audioPathAvailable = Utility.pathIsAvailableAndWritable(audioPath);

		if (mainPathAvailable && audioPathAvailable) {
			return true;
		}
		else {
			showExternalStorgageNotAccessibleDialog(mainPathAvailable, audioPathAvailable);
			return false;
		}
	}

	private void deleteOrphanedScriptVersionRecords()
	{
		int count_total = 0;

		//
		// Get a database and lock so that we can update it.
		//
		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();

			//
			// Remove any leading and trailing blanks from script ids
			//
			db.execSQL("UPDATE Tracks        SET script_id=TRIM(script_id, ' ') WHERE script_id IS NOT NULL AND script_id <> TRIM(script_id, ' ')");
			db.execSQL("UPDATE ScriptVersion SET script_id=TRIM(script_id, ' ') WHERE                           script_id <> TRIM(script_id, ' ')");

			int count_deleted = 0;

			db.beginTransaction();

			//
			// Find all the ScriptVersion records that have no corresponding Track records,
			// that is, those that are orphaned.
			//
			String qry = 	"SELECT DISTINCT SV.script_id, SV.picture_number " +
							"FROM ScriptVersion SV " +
							"LEFT OUTER JOIN Tracks T " +
							"ON T.script_id=SV.script_id " +
							"AND T.script_picture_number=SV.picture_number " +
							"WHERE T.track_id IS NULL";

			String id;
			int picno;

			Cursor c = db.rawQuery(qry, null);
			if (c.moveToFirst()) {
				do {
					//
					// Delete the orphaned records.
					//
					id = c.getString(0);
					picno = c.getInt(1);
					Log.d(LOG_TAG, "Deleting scriptId=" + id + ", picNo=" + picno);

					// The picture number is passed as a string because delete takes only string
					// arguments.
					int numDel = db.delete("ScriptVersion", "script_id=? AND picture_number=?", new String[] {id, "" + picno});
					if (numDel == 0)
						Log.w(LOG_TAG, "deleteOrphanedScriptVersionRecords: numDel==0: id=" + id + ", picno=" + picno);

					count_deleted += numDel;
				} while (c.moveToNext());
			}
			c.close();
			c = null;

			db.setTransactionSuccessful();
			db.endTransaction();

			count_total += count_deleted;

			db.close();
		}

		if (count_total > 0) {
			Log.d(LOG_TAG, "Number of ScriptVersion records removed = " + count_total);
		}
	}

	private void resetProgramFeedDatesWhereLanguageDataNeeded()
	{
		String locale = SystemInfoHelper.getLocaleAsInterfaceLanguage();
		ProgramDataType.resetProgramFeedDatesWhereLanguageDataNeeded(locale);
	}

	/**
	 * Removes programs with no tracks and no videos, which includes legacy programs flagged with
	 * -1. Notification data is read before the rows are deleted, and the notifications are sent
	 * after the database is closed.
	 */
	private void deleteDiscontinuedPrograms()
	{
		int count_deleted = 0;

		//
		// Get a list of discontinued programs to delete.
		//
		ArrayList<String> discontinued_ids = new ArrayList<>();

		//
		// Get names and update notification dates for the discontinued programs
		//
		ArrayList<DatabaseMigrationHandler.DiscontinuedProgramNameData> discontinued_program_data = new ArrayList<>();

		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();

			String qry;
			qry = 	"SELECT grn_program_id " +
					"FROM Programs " +
					"WHERE number_tracks <= 0 " +
					"AND Videos = 0";

			Cursor c = db.rawQuery(qry, null);
			
			if (c.moveToFirst()) {
				do {
					String id;
					
					id = c.getString(0);
					// IDs are collected first and the cursor closed before any deletes run on the
					// same tables.
					discontinued_ids.add(id);
				} while (c.moveToNext());
			}
			c.close();
			c = null;
			
			//
			// Get names and update notification dates for the discontinued programs
			//
			for (String programId : discontinued_ids) {
				DatabaseMigrationHandler.DiscontinuedProgramNameData discontinuedProgramData = DatabaseMigrationHandler.getDiscontinuedProgramNameData(db, "MAIN", programId);
				if (discontinuedProgramData != null) {
					discontinued_program_data.add(discontinuedProgramData);
				}
			}

			for (String id : discontinued_ids) {
				Log.v(LOG_TAG, "Deleting discontinued program from database: " + id);
				// Every row tied to the program is removed from nine tables, with the Programs row
				// itself deleted near the end.
				qry = "DELETE FROM TrackTitle        	WHERE grn_program_id=?;";
				db.execSQL(qry, new String[] {id});
				qry = "DELETE FROM TrackScriptLanguage  WHERE grn_program_id=?;";
				db.execSQL(qry, new String[] {id});
				qry = "DELETE FROM Tracks            	WHERE grn_program_id=?;";
				db.execSQL(qry, new String[] {id});
				qry = "DELETE FROM LanguagesPrograms 	WHERE program_id=?;";
				db.execSQL(qry, new String[] {id});
				qry = "DELETE FROM Video            	WHERE grn_program_id=?;";
				db.execSQL(qry, new String[] {id});
				qry = "DELETE FROM ProgramSets       	WHERE set_id=?;";
				db.execSQL(qry, new String[] {id});
				qry = "DELETE FROM ProgramFormats    	WHERE grn_program_id=?;";
				db.execSQL(qry, new String[] {id});
				qry = "DELETE FROM Programs          	WHERE grn_program_id=?;";
				db.execSQL(qry, new String[] {id});
				qry = "DELETE FROM ProgramStates     	WHERE grn_program_id=?;";
				db.execSQL(qry, new String[] {id});

				count_deleted += 1;
			}
			
			db.close();
		}

		if (count_deleted > 0) {
			Log.d(LOG_TAG, "Number of discontinued programs deleted = " + count_deleted);
		}

		if (discontinued_program_data.size() > 0) {
			sendNotificationsForDiscontinuedPrograms(discontinued_program_data);
		}

	}

	/**
	 * For each downloaded program that has more mp3 files than tracks, the files named in Tracks
	 * are set aside, and the rest are deleted only when exactly the surplus remains.
	 */
	private void deleteOrphanedAudioFiles()
	{
		int count_deleted = 0;

		//
		// Get a database and lock so that we can update it.
		//
		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();

			String qry;
			qry = "SELECT grn_program_id, number_tracks FROM Programs WHERE downloaded=1 ORDER BY 1";

			Cursor c = db.rawQuery(qry, null);

			if (c.moveToFirst()) {
				do {
					String id = c.getString(0);
					int nTracks = c.getInt(1);
					String audioPath = FileLayoutCreator.createAudioPath(id);

					File path = new File(audioPath);

					ArrayList<File> files = Utility.filesInDirectoryWithExtension(path, ".mp3");
					if (files.size() > nTracks) {
						Log.d(LOG_TAG, "Program " + id + ": numTracks=" + nTracks + " < numFiles=" + files.size());

						// The surplus count is used below as a guard. With 10 tracks and 12 files
						// it is 2.
						int fileLimit = files.size() - nTracks;

						Cursor d = db.rawQuery("SELECT track_file_name FROM Tracks WHERE grn_program_id=?", new String[] { id });
						if (d.moveToFirst()) {
							do {
								String fileName = d.getString(0);
								for (File file : files) {
									if (file.getName().equalsIgnoreCase(fileName)) {
										// Removing inside the loop is allowed here only because
										// the loop breaks at once.
										files.remove(file);
										break;
									}
								}
							} while (d.moveToNext());
						}
						d.close();
						d = null;

						//				
						// Delete orphan files only if files list contains exactly
						// the leftover files that are not known to the database.
						//
						if (files.size() == fileLimit) {
							for (File file : files) {
								Log.d(LOG_TAG, "Deleting orphaned track file: " + file.getAbsolutePath());
								file.delete();
								
								count_deleted++;
							}
						}
					}
				} while (c.moveToNext());
			}
			c.close();
			c = null;

			db.close();
		}

		if (count_deleted > 0) {
			Log.d(LOG_TAG, "Number of orphaned track files deleted = " + count_deleted);
		}
	}
	
	/**
	 * Deletes audio folders that no longer belong to any program known in Programs, ProgramSets or
	 * ProgramStates. The samples folder is always spared.
	 */
	private void deleteFilesForDeletedPrograms()
	{
		String audioPath = SystemInfoHelper.getExternalStoragePathAudio() +
							SystemInfoHelper.getAudioStorageFolderPrefix() +
							FileLayoutCreator.getBaseAudioFolder();

		HashSet<String> paths = Utility.getPathsOfFoldersContainedInDir(new File(audioPath));

		//
		// ignore the samples folder
		//
		String samplePath = FileLayoutCreator.createAudioSamplePath();
		// The last character of the sample path is dropped so it can be compared with the folder
		// paths in the set.
		samplePath = samplePath.substring(0, samplePath.length() - 1);
		paths.remove(samplePath);

		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();

			String qry;
			qry = 	"SELECT DISTINCT grn_program_id        FROM Programs" +
					" UNION " +
					"SELECT DISTINCT old_grn_program_id FROM ProgramSets" +
					" UNION " +
					"SELECT DISTINCT grn_program_id        FROM ProgramStates";

			Cursor c = db.rawQuery(qry, null);
			if (c.moveToFirst()) {
				do {
					String id = c.getString(0);
					// IDs are padded with FileLayoutCreator.fillWithZeros(id, 5) so they match the
					// names of the program folders before being removed from the set.
					id = FileLayoutCreator.fillWithZeros(id, 5);
					paths.remove(new File(audioPath, id).getPath());
				} while (c.moveToNext());
			}
			c.close();
			c = null;

			db.close();
		}

		int numberOfAudioFilesFoldersLeftOver = paths.size();
		if (numberOfAudioFilesFoldersLeftOver > 0) {

			for (String path : paths) {
				Utility.deleteFilesInFolder(path);
				Utility.deleteFolder(path);
			}

			Log.d(LOG_TAG, "Number of orphaned audio program folders deleted = " + numberOfAudioFilesFoldersLeftOver);
		}
	}

	/**
	 * Deletes expired Bible versions, first their files on disk and then their catalog rows, and
	 * prunes languages left without any use. All of it runs in one transaction.
	 */
	private void removeDbpExpiredVersions()
	{
		//
		// Get a database and lock so that we can update it.
		//
		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();
			String qry;
			String bibleId;
			String biblePath;
			Cursor c;

			db.beginTransaction();

			Date currentDate = new Date();
			// The timestamp format runs from year down to second at fixed width in GMT, so
			// comparing strings with expiration orders them by time.
			DateFormat df= new SimpleDateFormat("yyyyMMddHHmmssZ");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			String currentDateString = df.format(currentDate);

			//
			// Get bible ID for expired versions.
			//
			boolean expiredBiblesExist = false;
			// version_id is split into its first three characters and the rest, which together
			// with the drama and video flags rebuild the Bible ID used for its folder.
			qry = "SELECT SUBSTR(version_id, 1, 3), SUBSTR(version_id, 4), IFNULL(is_drama,0), IFNULL(has_video, 0) FROM DbpVersions WHERE expiration < ?";
			c = db.rawQuery(qry, new String[] {currentDateString});
			if (c.moveToFirst()) {
				expiredBiblesExist = true;

				do {
					String dblId = c.getString(0);
					String dbpId = c.getString(1);
					boolean isDrama = c.getInt(2) != 0;
					boolean hasVideo = c.getInt(3) != 0;
					bibleId = DbpCommon.makeDbpBibleId(dblId, dbpId, isDrama, hasVideo);

					Log.d(LOG_TAG, "Deleting expired bible: " + bibleId);
					biblePath = FileLayoutCreator.createBiblePath(bibleId);
					File fbiblePath = new File(biblePath);
					if (fbiblePath.exists()) {
						Log.d(LOG_TAG, "Delete files for expired bible: " + bibleId);
						Utility.deleteFilesAndFoldersInFolder(biblePath);
						Utility.deleteFolder(biblePath);
					}
				} while (c.moveToNext());
			}
			c.close();
			c = null;

			// delete recs from db tables that are expired
			if (expiredBiblesExist) {
				qry = "DELETE FROM DbpVersions WHERE expiration < ?";
				db.execSQL(qry, new String[] {currentDateString});

				//
				// Remove languages for Bibles we no longer support. To be on the safe side,
				// we also assume that if one Bible was removed, the DBP/catalog has changed
				// and that we need to check for removed languages. We only delete those languages
				// that are not used for any programs.
				//
				qry = "DELETE FROM DbpLanguages WHERE dbp_language_id NOT IN (SELECT DISTINCT dbp_language_id FROM DbpVersions)";
				// Pruning runs in order: DbpLanguages, then alternate names and location
				// languages, and Languages last, since its check reads both of those tables.
				db.execSQL(qry);

				//
				// If the DBP/catalog changed, then we also need to check for removed alternate language names.
				//
				qry = "DELETE FROM AlternateLanguageName WHERE grn_language_id NOT IN (SELECT grn_language_id FROM JfLanguages) " +
						"AND   grn_language_id NOT IN (SELECT language_id     FROM LanguagesPrograms) " +
						"AND   grn_language_id NOT IN (SELECT grn_language_id FROM DblBibles) " +
						"AND   grn_language_id NOT IN (SELECT grn_language_id FROM DbpLanguages) ";
				db.execSQL(qry);

				//
				// If the DBP/catalog changed, then we also need to check for removed location languages.
				//
				qry = "DELETE FROM LocationLanguages WHERE language_id NOT IN (SELECT grn_language_id FROM JfLanguages) " +
						"AND   language_id NOT IN (SELECT language_id     FROM LanguagesPrograms) " +
						"AND   language_id NOT IN (SELECT grn_language_id FROM DblBibles) " +
						"AND   language_id NOT IN (SELECT grn_language_id FROM DbpLanguages) ";
				db.execSQL(qry);

				//
				// If the DBP/catalog changed, then we also need to check for removed general languages.
				//
				qry = "DELETE FROM Languages WHERE grn_language_id NOT IN (SELECT grn_language_id FROM JfLanguages) " +
						"AND   grn_language_id NOT IN (SELECT language_id     FROM LanguagesPrograms) " +
						"AND   grn_language_id NOT IN (SELECT parent_id       FROM Languages) " +
						"AND   grn_language_id NOT IN (SELECT language_id     FROM LocationLanguages) " +
						"AND   grn_language_id NOT IN (SELECT grn_language_id FROM LanguageScripts) " +
						"AND   grn_language_id NOT IN (SELECT grn_language_id FROM MajorLanguages) " +
						"AND   grn_language_id NOT IN (SELECT grn_language_id FROM AlternateLanguageName) " +
						"AND   grn_language_id NOT IN (SELECT grn_language_id FROM DblBibles) " +
						"AND   grn_language_id NOT IN (SELECT grn_language_id FROM DbpLanguages)" ;
				db.execSQL(qry);
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			db.close();
		}
	}
	
	/**
	 * Applies queued track file renames. An operation runs only while the database still holds its
	 * old name, and the database row changes only when the file rename succeeded. The queue is
	 * emptied afterwards whatever the outcome.
	 */
	private void renameTrackFiles()
	{
		UserPreferencesV2 prefs = UserPreferencesV2.getInstance();
		ArrayList<UserPreferencesV2.TrackFileRenameOp> renameOps = prefs.getTrackFileRenameOps();
		int numOps = renameOps.size();
		int numRenamed = 0;

		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();

			db.beginTransaction();
			
			for (UserPreferencesV2.TrackFileRenameOp renameOp : renameOps) {
				String audioPath = FileLayoutCreator.createAudioPath(renameOp.getProgramId());
				String nameDb = getFileNameForTrack(db, renameOp.getProgramId(), renameOp.getTrackId());
				
				//
				// If the name is not the same as the database (may have been changed already)
				// then don't rename it.
				//
				if (nameDb == null || !renameOp.getNameFrom().equals(nameDb))
					continue;
				
				//
				// If renaming the file succeeded, then modify the Tracks table to use the new filename.
				//
				File fileFrom = new File(audioPath, renameOp.getNameFrom());
				File fileTo = new File(audioPath, renameOp.getNameTo());
				boolean renamed = fileFrom.renameTo(fileTo);
				// The && short-circuits, so the database row is updated only after the file on
				// disk has been renamed.
				if (renamed && setFileNameForTrack(db, renameOp.getProgramId(), renameOp.getTrackId(), renameOp.getNameFrom(), renameOp.getNameTo())) {
					++numRenamed;
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			db.close();
		}

		// Operations that were skipped or failed are dropped too and are not tried on the next
		// start.
		prefs.removeAllTrackFileRenameOps();
		Log.i(LOG_TAG, "Renamed " + numRenamed + " of " + numOps + " track files");
	}

	/**
	 * Returns the stored file name, or null when the row does not exist or the query throws.
	 */
	private String getFileNameForTrack(SQLiteDatabase db, String programId, int trackId)
	{
		Cursor c = null;
		String fileName = null;
		try {
			c = db.rawQuery("SELECT track_file_name FROM Tracks WHERE grn_program_id=? AND track_id=?", new String[]{programId, "" + trackId});
			if (c.moveToFirst()) {
				fileName = c.getString(0);
			}
		}
		catch (SQLException e) {
			Log.e(LOG_TAG, "Failure fetching track file name");
			e.printStackTrace();
		}
		finally {
			if (c != null)
				c.close();
		}

		return fileName;
	}

	/**
	 * The old name is part of the condition, so a row already changed elsewhere is left alone.
	 * True only when exactly one row was updated.
	 */
	private boolean setFileNameForTrack(SQLiteDatabase db, String programId, int trackId, String nameFrom, String nameTo)
	{
		ContentValues cv = new ContentValues();
		cv.put("track_file_name", nameTo);

		int numRowsChanged = 0;
		try {
			numRowsChanged = db.update("Tracks", cv, "grn_program_id=? AND track_id=? AND track_file_name=?", new String[]{programId, "" + trackId, nameFrom});
		}
		catch (SQLException e) {
			Log.e(LOG_TAG, "Failure updating track file name");
			e.printStackTrace();
		}

		if (numRowsChanged != 1)
			return false;

		return true;
	}

	private void renameLegacyAppFolderIfRequired()
	{
		//
		// Move the legacy "5fish" folder on external storage to the current
		// app base folder, but only if the legacy folder exists.
		//
		String legacyAppBaseDir = SystemInfoHelper.getExternalStoragePathMain() + "/" + "5fish" + "/";
		// The source is the legacy app folder on the main external path, and the destination is
		// the current base folder.
		String newAppBaseDir    = SystemInfoHelper.getExternalStoragePathMain() + FileLayoutCreator.getAppBaseDir(true);
		String newAppBaseDirMod = newAppBaseDir.replace("/" + "5fish" + "/", "/");

		File dirFrom = new File(legacyAppBaseDir);
		File dirTo = new File(newAppBaseDir);
		File dirToParent = new File(newAppBaseDirMod);

		if (dirFrom.exists()) {
			Log.d(LOG_TAG, "renameLegacyAppFolderIfRequired: Renaming " + legacyAppBaseDir + " to " + newAppBaseDir);

			// The destination's parent is created first because renameTo fails when the target's
			// parent folder is missing.
			dirToParent.mkdirs();
			try {
				if (!dirFrom.renameTo(dirTo)) {
					Log.e(LOG_TAG, "Cannot rename legacy folder: " + legacyAppBaseDir + " to " + newAppBaseDir);				
				}
			}
			catch (SecurityException e) {
				Log.e(LOG_TAG, "Exception trying to rename legacy folder: " + legacyAppBaseDir + " to " + newAppBaseDir);
				Log.e(LOG_TAG, e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Compares the processed-feed timestamps of types 99 and 1. Legacy programs are flagged when
	 * type 99 was never processed, or when it is older than type 1. In that second case the
	 * type-99 row is also deleted, so the next start takes the first branch again.
	 */
	private void performLegacyProgramMaintenance()
	{
		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getWritableDatabase();

			String qry = "SELECT feed_type_id, date_time_last_processed FROM FeedProcessed WHERE feed_type_id IN (?,?)";
			Cursor c = db.rawQuery(qry, new String[] { "" + 99, "" + 1 });
			
			String dateTimeLastProcessedLegacies = null;
			String dateTimeLastProcessedPrograms = null;
			if (c.moveToFirst())
			{
				do 
				{
					int feedTypeId = c.getInt(0);
					String dateTimeLastProcessed = c.getString(1);
					
					switch (feedTypeId) {
						case 99 : dateTimeLastProcessedLegacies = dateTimeLastProcessed; break;
						case 1  : dateTimeLastProcessedPrograms = dateTimeLastProcessed; break;
					}					
				} while (c.moveToNext());
			}
			c.close();
			
			if (dateTimeLastProcessedLegacies == null) {
				//
				// Legacies not done at all. Flag all unused programs for deletion.
				//
				flagLegacyProgramsForDeletion(db);
			}
			else {
				// The timestamps are compared as strings, so this depends on both sharing a
				// fixed-width format.
				if (dateTimeLastProcessedPrograms != null && 
					dateTimeLastProcessedLegacies.compareTo(dateTimeLastProcessedPrograms) < 0) {
					//
					// Programs done after legacy. Flag unused programs for deletion and remove
					// record indicating that legacies were done.
					//
					flagLegacyProgramsForDeletion(db);

					qry = "DELETE FROM FeedProcessed WHERE feed_type_id=?";
					db.execSQL(qry, new String[] { ""+99 });
				}
			}

			db.close();
		}
	}

	/**
	 * Flags a legacy program with number_tracks -1 when it has no downloaded tracks, or when its
	 * ID minus the first character is not among the known program IDs. deleteDiscontinuedPrograms
	 * later removes the flagged rows.
	 */
	private void flagLegacyProgramsForDeletion(SQLiteDatabase db)
	{
		Log.d(LOG_TAG, "flagLegacyProgramsForDeletion: STARTS");

		//
		// Legacy program ids are >= 100000. They are flagged for deletion
		// by setting their number of tracks to -1.
		//

		//
		// First we build a hashset of all v2 program ids. We use this to find which
		// v1 program ids were not replaced.
		//
		HashSet<String> programIdSet = new HashSet<>();

		String qry = "SELECT DISTINCT grn_program_id FROM Programs UNION SELECT DISTINCT old_grn_program_id FROM ProgramSets UNION SELECT DISTINCT grn_program_id FROM ProgramStates";
		Cursor c;
		c = db.rawQuery(qry, null);

		if (c.moveToFirst()) {
			do {
				programIdSet.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();

		qry = "SELECT P.grn_program_id,  EXISTS(SELECT 1 FROM Tracks T        WHERE T.grn_program_id=P.grn_program_id        AND T.track_downloaded=1) " +
			  "FROM Programs P WHERE P.grn_program_id >= 100000";

		c = db.rawQuery(qry, null);
		if (c.moveToFirst()) {
			do {
				String v1Id              = c.getString(0);
				boolean hasDownloadedTracks = (c.getInt(1) != 0);

				int len = v1Id.length();
				// The ID to look up in the set is the legacy ID with its first character dropped.
				String v2Id = v1Id.substring(1, len);

				if (!hasDownloadedTracks) {
					//
					// The program has no downloaded tracks, so flag it for deletion.
					//
					db.execSQL("UPDATE Programs SET number_tracks=-1 WHERE grn_program_id=?", new String[] { v1Id });

					Log.d(LOG_TAG, "Flag legacy program for deletion - no downloaded tracks: " + v1Id);
				}
				else if (!programIdSet.contains(v2Id)) {
					//
					// The id disappeared from the program feeds, so the program
					// is treated as discontinued.
					//
					db.execSQL("UPDATE Programs SET number_tracks=-1 WHERE grn_program_id=?", new String[] { v1Id });

					Log.d(LOG_TAG, "Flag legacy program for deletion - discontinued: " + v1Id);
				}

			} while (c.moveToNext());
		}
		c.close();

		Log.d(LOG_TAG, "flagLegacyProgramsForDeletion: ENDS");
	}
	
	/**
	 * Updates favorites in three passes: adding legacy IDs whose last five digits are a favorite,
	 * adding program sets that contain a favorite, and dropping favorites that are no longer in
	 * Programs unless they are DBP, DBL, GRN video or JF IDs. Each pass saves its result before
	 * the next query reads it.
	 */
	private void migrateFavoritePrograms() {
		UserPreferences userPrefs = UserPreferences.getInstance();

		//
		// Get database
		//
		FiveFishDatabaseHelper dbc = new FiveFishDatabaseHelper();

		//
		// Get a database and lock so that we can update it.
		//
		synchronized (dbc.getDbLock()) {
			SQLiteDatabase db = dbc.getReadableDatabase();
			Cursor c;
			String qry;
			String programId;

			ArrayList<String> favPrograms = userPrefs.getFavoriteProgramIds();

			qry = "SELECT grn_program_id FROM Programs WHERE grn_program_id >= 100000";
			c = db.rawQuery(qry, null);
			if (c.moveToFirst()) {
				do {
					programId = c.getString(0);
					// For the legacy ID 100123, 100123 % 100000 gives 123, so a favorite "123"
					// brings in "100123".
					String removePrefix = "" + Integer.parseInt(programId) % 100000;

					if (favPrograms.contains(removePrefix) && !favPrograms.contains(programId)) {
						favPrograms.add(programId);
						Log.d(LOG_TAG, "migrateFavoritePrograms added legacy program:" + programId);
					}
				} while (c.moveToNext());
			}
			c.close();
			userPrefs.setFavoriteProgramIds(favPrograms);

			// The favorites are saved before this query because its IN list is built from the
			// stored preferences, not from the local list.
			qry = "SELECT old_grn_program_id, set_id FROM ProgramSets WHERE old_grn_program_id IN (" + userPrefs.getFavoriteProgramIdsAsStringForSql() + ")";
			c = db.rawQuery(qry, null);
			if (c.moveToFirst()) {
				do {
					programId = c.getString(0);
					String setId = c.getString(1);

					if (favPrograms.contains(programId) && !favPrograms.contains(setId)) {
						favPrograms.add(setId);
						Log.d(LOG_TAG, "migrateFavoritePrograms added programSet: " + setId);
					}
				} while (c.moveToNext());
			}
			c.close();
			userPrefs.setFavoriteProgramIds(favPrograms);

			String favoriteProgramIdsAsStringForSql = userPrefs.getFavoriteProgramIdsAsStringForSql();
			qry = "SELECT grn_program_id FROM Programs WHERE grn_program_id IN (" + favoriteProgramIdsAsStringForSql + ")";

			// Work is done on a copy, so IDs can be struck off as they are found while favPrograms
			// stays whole. What is left are the favorites missing from Programs.
			ArrayList<String> temp = (ArrayList<String>) favPrograms.clone();  // copy favPrograms
			c = db.rawQuery(qry, null);
			if (c.moveToFirst()) {
				do {
					programId = c.getString(0);
					if (temp.contains(programId)) {
						temp.remove(programId);
					}
				} while (c.moveToNext());
			}
			c.close();
			for (String programid : temp) {
				if (!DbpCommon.isDbpProgramId(programid) &&
						!DblCommon.isDblProgramId(programid) &&
						!GrnVideoDetailActivity.isGrnVideoProgramId(programid) &&
						!JFVideoDetailActivity.isJfFavoriteProgramId(programid)
				) {
					favPrograms.remove(programid);
					Log.d(LOG_TAG, "migrateFavoritePrograms deleted program: " + programid);
				}
			}
			userPrefs.setFavoriteProgramIds(favPrograms);

			db.close();
		}
	}

	/**
	 * One pending correction to a Tracks row, gathered during the scan and written later in a
	 * single transaction.
	 */
	private class TrackDownloadState
	{
		private String programId;
		private int trackId;
		private long trackSize;
		private boolean trackDownloaded;

		public TrackDownloadState(String programId, int trackId, long trackSize, boolean trackDownloaded)
		{
			super();
			this.programId = programId;
			this.trackId = trackId;
			this.trackSize = trackSize;
			this.trackDownloaded = trackDownloaded;
		}
	}
}
