/*
 * Provides a shared activity base with a navigation drawer built from a menu resource and a bottom
 * sliding-drawer audio player kept in step with PlaybackService through local broadcasts. onResume
 * registers the receivers, clears the player and asks the service for its status; the CHANGE
 * broadcast that follows starts LoadPlayerProgramDataTask, whose results feed the track list,
 * picture gallery and a per-track download status list, while UPDATE broadcasts move the seek bar
 * and pictures. onPause unregisters those receivers and stops timers, loading and share tasks. It
 * also plays language audio samples, shows one-time help overlays, queues thumbnail scaling, and
 * resets feed dates after a UI language change.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.downloads.AudioSampleDownloader;
import net.landerio.fivefish.global.Dimensions;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.HackyDrawerLayout;
import net.landerio.fivefishv2.widget.HelpOverlayBubble;
import net.landerio.fivefishv2.widget.NoFlingGallery;
import net.landerio.fivefishv2.widget.ResponsiveScrollView;
import net.landerio.fivefishv2.widget.SlidingDrawer;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.cast.framework.CastButtonFactory;
import net.landerio.fivefish.common.AppStoreInfo;
import net.landerio.fivefish.common.CommonConstants;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;
import android.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.SystemInfoHelper;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.cast.MediaQueueItem;
import net.landerio.fivefish.common.MediaTypes;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.KeyEvent;
import androidx.appcompat.view.menu.MenuPopupHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import net.landerio.fivefish.downloads.PictureDownloader;
import android.os.Parcelable;
import android.os.Process;
import com.google.android.gms.cast.MediaSeekOptions;
import net.landerio.fivefishv2.UserPreferencesV2.PlayerDisplayMode;
import android.text.Html;
import android.widget.ImageView;
import java.util.TimerTask;
import java.io.File;
import java.io.IOException;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.widget.ArrayAdapter;
import java.util.Locale;
import net.landerio.fivefish.common.FileLayoutCreator;
import android.view.Gravity;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

/**
 * Implements the bottom drawer's open, close and scroll callbacks, the seek bar listener, the
 * audio-focus and completion callbacks of the audio sample player, and Observer for the sample
 * downloader's notifications. The protected hooks near the end (onNavDrawerOpened,
 * onNavDrawerClosed, initialiseOverlayElements, positionOverlayElements) do nothing here.
 */
public class ActivityBase extends AppCompatActivity 
							   implements SlidingDrawer.OnDrawerCloseListener,
											SlidingDrawer.OnDrawerOpenListener,
											SlidingDrawer.OnDrawerScrollListener,
                                            SeekBar.OnSeekBarChangeListener,
                                            AudioManager.OnAudioFocusChangeListener,
                                            MediaPlayer.OnCompletionListener,
                                            Observer {

    /** A queued request to scale a bitmap to the required dimensions */
    private class BitmapScalerRequest {
        /**
         * mSourceFromAssets says whether mSourcePath is read from the app assets (the category
         * picture fallback passes true with a program_pictures/ path) or from a file.
         * mSourceFileName goes into the completion intent. mDestFileName is the scaled target,
         * whose existence the queue checks so it can skip requests that are already done.
         */
        private boolean mSourceFromAssets;
        private String mSourcePath;
        private String mSourceFileName;
        private Dimensions mBmDimensionsRequired;
        private String mDestFileName;

        public BitmapScalerRequest(boolean mSourceFromAssets, String mSourcePath, String mSourceFileName,
                Dimensions mBmDimensionsRequired, String mDestFileName) {
            this.mSourceFromAssets = mSourceFromAssets;
            this.mSourcePath = mSourcePath;
            this.mSourceFileName = mSourceFileName;
            this.mBmDimensionsRequired = mBmDimensionsRequired;
            this.mDestFileName = mDestFileName;
        }
    }

    /**
     * Records where playback was last known to happen. Remote is set when the cast device reports
     * GRN audio, Local when the service announces a playable, and Unknown after stopPlayback.
     * onResumePlaybackHandling and CastConnectionChangeReceiver compare against Remote to detect a
     * cast session that began or ended.
     */
    public enum PlaybackDestination {
        PlaybackDestinationUnknown,
        PlaybackDestinationLocal,
        PlaybackDestinationRemote
    }
	
	// activity consts
    private static final String LOG_TAG = ActivityBase.class.getSimpleName();
    /**
     * The key is the full class name with the suffix added directly, with no separator, giving
     * "net.landerio.fivefishv2.ActivityBaseEXTRA_SHOW_EXPANDED_PLAYER".
     */
    public static final String EXTRA_SHOW_EXPANDED_PLAYER = ActivityBase.class.getName() + "EXTRA_SHOW_EXPANDED_PLAYER";

    /**
     * Static, so the thumbnail cache outlives a single activity instance.
     * PlayerTrackListAdapter.getView empties sBitmapCache whenever mCurrentProgramId differs from
     * this id and then records the new id, so the cache only holds bitmaps for one program at a
     * time. Keys are the paths of the scaled PNG files.
     */
    private static String sProgramIdForBitmapCache;
    private static HashMap<String, Bitmap> sBitmapCache = new HashMap<>();
    /**
     * Static guard shared by every activity built on this class. testForUiLanguageChanged sets it
     * when it starts ResetProgramFeedDatesIfNeededTask, and the end of that task's doInBackground
     * clears it, so another activity resuming in the meantime does not start a second reset.
     */
    private static boolean uiLanguageChangedTestingIsProgress = false;

    private CharSequence mActivityTitle;
    /**
     * Language id of the sample that is downloading or playing, or null when there is none.
     * onClickPlayOrPauseAudioSample compares taps against it, and update() drops downloader
     * notifications for any other language.
     */
    protected String mAudioSampleCurrentLanguageBeingPlayed;
    /**
     * Set when the downloader reports DOWNLOAD_FAILED. While it is set, tapping the same language
     * downloads again instead of pausing or resuming.
     */
    protected boolean mAudioSampleDownloadFailed;
    private Observable mAudioSampleDownloadObservable;
    protected AudioSampleDownloader mAudioSampleDownloaderTask;
    private ListView mAudioSampleListView;
    /**
     * File currently loaded into mAudioSampleMediaPlayer. playAudioSample returns early when asked
     * for this same file, which is how repeated BLOCK_READ notifications for a growing download
     * avoid restarting playback.
     */
    private String mAudioSampleMediaPlayerDataSource;
    /**
     * True only between a successful start or resume and the next pause or stop; each change is
     * followed by invalidating the list registered through registerAudioSampleListView.
     */
    protected boolean mAudioSamplePlayerIsRunning;
    /**
     * True while a BitmapScalerTask is in flight. It is read and written only while synchronized
     * on mBitmapScalerRequestQueue, together with the queue itself.
     */
    private boolean mBitmapScalerTaskActive;
    private ClickableSlidingDrawer mBottomDrawer;
    private View mBottomDrawerFiller;
    private CastConnectionChangeReceiver mCastConnectionChangeReceiver;
    private CastDeviceUpdateReceiver mCastDeviceUpdateReceiver;
    private ConcatProgramTrackFilesAndShareTask mCombineTracksTask;
    private CompressProgramsAndShareTask mCompressProgramsTask;
    private String mCurrentCategoryPictureFileName;
    /**
     * The playable from the latest CHANGE broadcast. It is null after clearPlayer, after
     * stopPlayback, and after a CHANGE with no playable or with a DBP program. Media keys and the
     * saved delete-dialog state act only when it is non-null.
     */
    private Playable mCurrentPlayable;
    private boolean mCurrentProgramHas3gp;
    /**
     * Program whose tracks are loaded into the player. It is set only in
     * LoadPlayerProgramDataTask.onPostExecute and cleared by clearPlayer. Package-visible, like
     * mTrackListAdapter and the track dialog fields.
     */
    String mCurrentProgramId;
    private boolean mCurrentProgramIsLegacyGrnProgram;
    private String mCurrentProgramPictureFileName;
    private String mCurrentProgramPrefix;
    /**
     * One picture list per track, in track order. After a load every inner list has at least one
     * entry, because a track without pictures gets its own picture covering 100 percent of its
     * duration.
     */
    private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;
    /**
     * Tracks of the loaded program. mTrackStatusList holds one status per entry at the same index,
     * and PlayerTrackListAdapter works on this same list object, so marking a track downloaded
     * here shows up in the list.
     */
    private ArrayList<TrackDataType> mCurrentProgramTracksList;
    /**
     * Index into the current track's picture list that was last pushed to the gallery, or -1 so
     * that the next playback update pushes one.
     */
    private int mCurrentTrackImageIndex;
    /**
     * Index of the playing track in mCurrentProgramTracksList, or -1 for none.
     * setupPlayerUIForCurrentProgramAndTrack refreshes the gallery, list and script only when the
     * playable's index differs from this value, so setting -1 forces a full refresh.
     */
    private int mCurrentTrackInProgram;
    private AlertDialog mDatabaseDeletedDialog;
    private Dialog mDeleteProgramDialog;
    /**
     * The IsToBeShown flags survive recreation through the saved state. They tell
     * onResumePlaybackHandling, or LoadPlayerProgramDataTask for the track prompt, to show the
     * matching prompt again, because onPausePlaybackHandling dismisses the dialogs themselves.
     */
    private boolean mDeleteProgramDialogIsToBeShown;
    private DeleteProgramsTask mDeleteProgramsTask;
    private Download3gpFileAndShareTask mDownload3gpFileTask;
    private Dialog mDownloadProgramDialog;
    private boolean mDownloadProgramDialogIsToBeShown;
    /**
     * Polls the download service every 2 s while the activity is resumed; see
     * restartDownloadStatusCheckTimer.
     */
    private Timer mDownloadStatusCheckTimer;
    private DownloadStatusReceiver mDownloadStatusReceiver;
    private DownloadTrackCompleteReceiver mDownloadTrackCompleteReceiver;
    Dialog mDownloadTrackDialog;
    boolean mDownloadTrackDialogIsToBeShown;
    /**
     * Fades out the player controls 5 s after the last interaction; null when no fade is
     * scheduled.
     */
    private Timer mHideControlsTimer;
    /**
     * Id and name for a pending delete prompt, kept so that the prompt can be rebuilt after the
     * activity is recreated.
     */
    private String mIdOfProgramToDelete;
    private ProgressBar mIndeterminateProgressBar;
    /**
     * True between onResume and onPause. setPlayerContentVisibility stops retrying once it is
     * false.
     */
    private boolean mIsRunning;
    private HackyDrawerLayout mLeftDrawerLayout;
    private ListView mLeftDrawerList;
    /**
     * Rebuilt by rebuildMenu with hidden items removed, so its item at index i is the command
     * behind nav drawer row i.
     */
    private Menu mLeftDrawerMenu;
    private CharSequence mLeftDrawerTitle;
    private ActionBarDrawerToggle mLeftDrawerToggle;
    private LoadPlayerProgramDataTask mLoadPlayerProgramDataTask;
    private EventLoggingInfo mLoggingInfo;
    private String mNameOfProgramToDelete;
    private ImageButton mNextTrackButton;
    private Menu mOptionsMenu;
    private PictureDownloadCompleteReceiver mPictureDownloadCompleteReceiver;
    /**
     * Drawable ids last applied to the two play/pause buttons. updatePlayPauseInUI compares
     * against them so that it does not set an unchanged image again.
     */
    private int mPlayPauseButtonDrawableResIdInContractedPlayer;
    private int mPlayPauseButtonDrawableResIdInExpandedPlayer;
    private ImageButton mPlayPauseButtonInContractedPlayer;
    private ImageButton mPlayPauseButtonInExpandedPlayer;
    /**
     * True when the buttons show the play icon, meaning playback is paused or stopped, and false
     * while playing. The play/pause guards throughout allow a tap whenever this is false, because
     * pausing never needs the network.
     */
    private boolean mPlayPauseShowsPlay;
    private PlaybackChangeNameReceiver mPlaybackChangeNameReceiver;
    private PlaybackCloseReceiver mPlaybackCloseReceiver;
    private PlaybackErrorReceiver mPlaybackErrorReceiver;
    private PlaybackUpdateReceiver mPlaybackUpdateReceiver;
    private ProgressBar mPlayerBufferingIndicator;
    private FrameLayout mPlayerContentFrame;
    private RelativeLayout mPlayerContentLayout;
    private ResponsiveScrollView mPlayerContentScrollView;
    private RelativeLayout mPlayerControlsLayout;
    private TextView mPlayerCurrentPositionLabel;
    private ImageButton mPlayerFullScreenButton;
    private RelativeLayout mPlayerHandleWhenContracted;
    private RelativeLayout mPlayerHandleWhenExpanded;
    /**
     * True from layoutPlayerBasedOnDisplayMode until 200 ms after the bottom drawer next reports
     * that its layout is complete. setPlayerContentVisibility waits for it to clear.
     */
    private boolean mPlayerLayoutInProgress;
    private ImageButton mPlayerOptionsMenuButton;
    private ProgressBar mPlayerProgressBar;
    private SeekBar mPlayerSeekBar;
    private ImageButton mPlayerSettingsButton;
    private TextView mPlayerTimeSeparator;
    private TextView mPlayerTotalDurationLabel;
    private ImageButton mPreviousTrackButton;
    private TextView mProgramAndLanguageInContractedPlayer;
    private TextView mProgramLanguageInExpandedPlayer;
    private TextView mProgramTitleInExpandedPlayer;
    private View mRootView;
    /**
     * Play/pause state captured when the user starts dragging the seek thumb. Playback that was
     * paused for the drag is resumed only if it was playing before.
     */
    private boolean mSavePlayPauseShowsPlay;
    private ImageButton mSkipBackwardButton;
    private ImageButton mSkipForwardButton;
    private Button mStopButtonInContractedPlayer;
    private Toast mTrackChangeToast;
    /**
     * Track id for a pending track download prompt. It is restored from saved state with a default
     * of 1 and handed to TrackDownloadThread once the program has loaded.
     */
    int mTrackIdToDownload;
    PlayerTrackListAdapter mTrackListAdapter;
    private ListView mTrackListView;
    private NoFlingGallery mTrackPictureGallery;
    private PlayerDetailAdapter mTrackPictureGalleryAdapter;
    private RelativeLayout mTrackPictureLayout;
    private TextView mTrackScriptTextView;
    /**
     * Download status per track, parallel to mCurrentProgramTracksList by index. It is built fresh
     * on each program load.
     */
    private ArrayList<TrackDownloadStatus> mTrackStatusList;
    private TextView mTrackTitleInContent;
    private TextView mTrackTitleInContractedPlayer;
    /**
     * True while the user drags the seek bar thumb. Playback updates then leave the bars, the
     * position label and the pictures alone, and the fade timer is not started.
     */
    private boolean mUserIsDraggingProgressThumb;
    /**
     * When false, the toolbar navigation button finishes the activity instead of toggling the
     * drawer, and the drawer toggle is skipped in onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected.
     */
    private boolean mLeftDrawerFeatureEnabled = true;
    private UserPreferencesV2.PlayerDisplayMode mPlayerDisplayMode = UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;
    /**
     * Set only while resizeTrackListView measures the rows, so getView skips the picture work for
     * rows built just for measuring.
     */
    private boolean mIsMeasuringListViewHeight = false;
    /**
     * Nesting count of showIndeterminateProgressIndicator calls. The spinner shows while the count
     * is at least 1, marquees stay off while it is above 0, and onResume resets it to 0.
     */
    private int mProgressLevel = 0;
    /**
     * Last known playback rate. The speed menu sets it and every playback update overwrites it;
     * the speed menu uses it to tick the matching item.
     */
    private float mPlaybackSpeed = 1.0F;
    /**
     * Scale requests waiting for the single active BitmapScalerTask. This list and
     * mBitmapScalerTaskActive are only changed while synchronized on the list.
     */
    private ArrayList<BitmapScalerRequest> mBitmapScalerRequestQueue = new ArrayList<>();
    /**
     * One player is reused for every sample. playAudioSample resets it before loading a new file,
     * and onDestroy releases it.
     */
    private MediaPlayer mAudioSampleMediaPlayer = new MediaPlayer();
    /**
     * Last sample file reported to tracking, so pausing and replaying the same file does not log
     * another start event.
     */
    private String mAudioSampleLastPlayedSampleFileName = null;
    private PlaybackDestination mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;
    /**
     * Property id of the help overlay currently on screen, or null. Only one overlay is shown at a
     * time.
     */
    private String mCurrentlyShownOverlay = null;
    private ViewTreeObserver.OnGlobalLayoutListener mHelpOverlayLayoutListener = null;
    /**
     * Non-null while a previous or next button is held after a long press. skipButtonIsDown reads
     * it, so the controls do not fade during a held skip.
     */
    private Timer mSkipButtonDownTimer = null;
    private boolean mSkipDirectionIsForward = false;
    /**
     * Ticks of the held-skip timer since the long press. The count decides when the skip grows
     * from 2.75 s to 10 s.
     */
    private int mSkipCount = 0;
    /**
     * True while the player content scroll view is being scrolled. PlaybackUpdateReceiver ignores
     * updates during that time, and onResume resets the flag.
     */
    private boolean mTouchIsDown = false;

    /**
     * Callers must pass a non-null value, because the log line calls name() on it.
     */
    public void setPlaybackDestination(PlaybackDestination mPlaybackDestination) {
        Log.d(LOG_TAG, "setPlaybackDestination: " + mPlaybackDestination.name());
        this.mPlaybackDestination = mPlaybackDestination;
    }
	
	/**
	 * Each visible period is one tracking session, keyed by the concrete class name. The
	 * EventLoggingInfo returned here is handed back in onStop to close that same session.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        mLoggingInfo = FBATrackingHelper.getInstance().startSession(getClass().getSimpleName(), this);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        FBATrackingHelper.getInstance().endSession(getClass().getSimpleName(), this, mLoggingInfo);
    }
	
	/**
	 * Shows the help overlay layoutId at most until it is dismissed. The boolean preference under
	 * propertyId marks it as seen and is written only when the overlay is dismissed, so an overlay
	 * that is never tapped appears again next time. The layout is inflated into
	 * R.id.overlay_router, subclasses fill and place its contents through
	 * initialiseOverlayElements and positionOverlayElements, and mainLayoutId names the root view
	 * that fades in, takes the dismissing tap and is removed afterwards.
	 */
	protected void handleOverlayDisplay(final String propertyId, int layoutId, final int mainLayoutId) {
		if (mCurrentlyShownOverlay != null) {
			// We should only ever show one overlay at a time - otherwise help bubbles can obscure each other
			return;
		}

		// A true value means the overlay was dismissed before; the default of false shows it to
		// new users.
		boolean exitingUser = UserPreferencesV2.getInstance().getBoolean(propertyId, false);
		if (!exitingUser) {
			// Find the frame layout where we're going to plonk our overlay
			FrameLayout overlayRouter = (FrameLayout) findViewById(R.id.overlay_router);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(layoutId, overlayRouter);

			// Initialise the graphics and text for the overlay
			initialiseOverlayElements(propertyId);

			// The elements are positioned once now and again after every global layout, because
			// they are placed against views whose sizes can still change.
			positionOverlayElements(propertyId); // initial position
			final LinearLayout internalLayout = (LinearLayout) findViewById(R.id.overlay_internal_container);
			ViewTreeObserver observer = internalLayout.getViewTreeObserver();
			// Add the listener
			// next position after a layout update
			mHelpOverlayLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					positionOverlayElements(propertyId);
				}			
			};
			// The listener is kept in a field so that cancelOverlayDisplay can remove exactly this
			// instance.
			observer.addOnGlobalLayoutListener(mHelpOverlayLayoutListener);

			// Set up the handler for hiding it (with a nice animation)
			Animation figureAnimation;
			final View overlayMain = findViewById(mainLayoutId);

			figureAnimation = AnimationUtils.loadAnimation(this, R.anim.help_overlay_fade_in);
			overlayMain.startAnimation(figureAnimation);

			// Figure out what animation to run when we tap the overlay
			final Animation helpAnimation = AnimationUtils.loadAnimation(this, R.anim.help_overlay_fade_out);
			// We add a listener so we get told when the animation is done
			helpAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					cancelOverlayDisplay(propertyId, mainLayoutId);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}				
			});
	
			// Any touch on the overlay starts the fade-out and consumes the touch. The overlay is
			// removed and marked as seen only when that animation ends.
			overlayMain.setOnTouchListener(new View.OnTouchListener() {
				@Override
				@SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View view, MotionEvent motionEvent) {
					overlayMain.startAnimation(helpAnimation);
					return true;			
				}
			});
			
			// Set last, once the view exists, because cancelOverlayDisplay and isOverlayDisplayed
			// key off this value.
			mCurrentlyShownOverlay = propertyId;
			
		}
	}

    /**
     * Acts only when propertyId is the overlay on screen, so a call for any other id leaves that
     * overlay in place. It removes the overlay root from the router, detaches the layout listener,
     * clears the field and stores true under propertyId so the overlay is not shown again.
     */
    @SuppressLint("NewApi")
	protected void cancelOverlayDisplay(final String propertyId, final int mainLayoutId) {		
		if (mCurrentlyShownOverlay != null && mCurrentlyShownOverlay.equals(propertyId)) {
			// get rid of the layout
			FrameLayout overlayRouter = (FrameLayout) findViewById(R.id.overlay_router);
			final LinearLayout internalLayout = (LinearLayout) findViewById(R.id.overlay_internal_container);
			overlayRouter.removeView(findViewById(mainLayoutId));
			
            internalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mHelpOverlayLayoutListener);
			
			mCurrentlyShownOverlay = null;
			
			// persist that the user has seen the overlay 
			UserPreferencesV2.getInstance().setBoolean(propertyId, true);

		}
	}
	
	protected boolean isOverlayDisplayed(String propertyId) {
		return mCurrentlyShownOverlay != null && mCurrentlyShownOverlay.equals(propertyId);
	}

	/** Gives the view a help bubble background pointing in the given direction */
	@SuppressLint("NewApi")
    protected void setupOverlayHelpText(View view, HelpOverlayBubble.PointerAlignment alignment) {
        view.setBackground(new HelpOverlayBubble(this, alignment));
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

    public void setLeftDrawerFeatureEnabled(boolean mLeftDrawerFeatureEnabled) {
        this.mLeftDrawerFeatureEnabled = mLeftDrawerFeatureEnabled;
    }

    public void lockBottomDrawer() {
        mBottomDrawer.lockDrawer();
    }

    public void unlockBottomDrawer() {
        mBottomDrawer.unlockDrawer();
    }


    /**
     * Follows what the cast device reports. Only the play/pause flag is updated, inverted because
     * mPlayPauseShowsPlay is true when not playing; the button images are not touched here.
     */
    private class CastDeviceUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = intent.getExtras().getBoolean("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);
            mPlayPauseShowsPlay = !isPlaying;
        }
    }


    /**
     * Maps the service's error code, sent as a PlaybackServiceError ordinal, to a message. A
     * missing code (-1), or a code with no case, keeps the generic text. InvalidPlayable also
     * resets the player state and views through clearPlayer.
     */
    private class PlaybackErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback error received - toasting message");
            String errorMessage = context.getString(R.string.playback_error_unknown_reason);
            int errorCode = intent.getIntExtra("net.landerio.fivefishv2.playbackservice.ERROR", -1);
            if (errorCode == PlaybackService.PlaybackServiceError.Playback.ordinal()) {
                errorMessage = context.getString(R.string.playback_error_playback);
            }
            else if (errorCode == PlaybackService.PlaybackServiceError.Connection.ordinal()) {
                errorMessage = context.getString(R.string.playback_error_no_connection);
            } else if (errorCode == PlaybackService.PlaybackServiceError.InvalidPlayable.ordinal()) {
                errorMessage = context.getString(R.string.playback_error_invalid_track);
                clearPlayer();
            }

            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * When the service closes, the player is reset and the bottom drawer closed if it was open;
     * the drawer's visibility is left as it was.
     */
    private class PlaybackCloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback close received - calling clear player");
            clearPlayer();
            closePlayerIfOpen();
        }
    }

    /**
     * When the app was not already running, the launch is redirected through PermissionsActivity,
     * which carries this intent along. finish() only marks the activity to close, so the rest of
     * onCreate still runs and every view below is set up on that path too.
     */
    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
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

        // The user's locale was applied above, before this call and before setContentView, so the
        // layout inflated next uses it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        mIndeterminateProgressBar = toolbar.findViewById(R.id.indeterminate_progress_bar);
        mIndeterminateProgressBar.setVisibility(View.GONE);

        // Before Lollipop the spinner is tinted here with a colour filter; newer versions keep the
        // drawable as the theme draws it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	mIndeterminateProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.progress_spinner_color), PorterDuff.Mode.SRC_ATOP);
        }

        mRootView = findViewById(R.id.drawer_layout);
        mActivityTitle = getTitle();

        // The manifest label of the concrete activity, when it has one, becomes both the window
        // title and the action bar title. Lookup errors are only logged, and the title from
        // getTitle() is kept.
        PackageManager pm = getPackageManager();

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
	    // The drawer is the screen width less one action bar height, capped at five rows of 56 dp
	    // (64 dp on tablets). For example, a 1080 px screen with a 168 px action bar gives 912 px;
	    // if 56 dp converts to 168 px, the cap is 840 px and the drawer ends up 840 px wide.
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
            // Restores the activity title when the drawer closes and shows the application name
            // while it is open. It then lets subclasses react and invalidates the options menu, so
            // onPrepareOptionsMenu hides or restores the action items.
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mActivityTitle);
                onNavDrawerClosed();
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

        // The adapter starts empty; onResume calls rebuildMenu, which fills the rows from the menu
        // resource.
        ArrayList<NavDrawerListRow> NavDrawerListRowList = new ArrayList<>();

        NavDrawerAdapter arrayAdapter = new NavDrawerAdapter(this, R.layout.list_item_nav_drawer, R.id.drawer_row_text, NavDrawerListRowList);
        mLeftDrawerList.setAdapter(arrayAdapter);

        // Set the list's click listener
        mLeftDrawerList.setOnItemClickListener(new NavDrawerItemClickListener());

        // The toolbar's navigation button toggles the drawer, or acts like back by finishing when
        // the drawer feature is turned off.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Log.d(LOG_TAG, "NavigationOnClick");

            	if (mLeftDrawerFeatureEnabled) {
					toggleNavDrawer();
				} else {
            		finish();
				}
            }
        });

	    // Ellipsize the toolbar title in the middle
	    final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.my_toolbar);
	    // The toolbar title TextView is expected as child 1. The count and type checks skip the
	    // ellipsizing when the toolbar's children are laid out differently.
	    if (viewGroup != null && viewGroup.getChildCount() >= 2) {
		    final View view = viewGroup.getChildAt(1);
		    if (view != null && view instanceof TextView) {
			    final TextView titleTextView = (TextView) view;
			    titleTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		    }
	    }

        onCreatePlaybackHandling();
    }

    /**
     * Releases the playback views' adapters, the sample player with its audio focus, and the cast
     * update receiver that is kept through pauses. It then detaches background drawable callbacks
     * throughout the view tree and empties every non-AdapterView group.
     */
    protected void onDestroy() {
        super.onDestroy();
        onDestroyPlaybackHandling();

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

    /**
     * isDrawerVisible is true while the drawer is even partly on screen, so a tap while the drawer
     * is sliding closes it.
     */
    private void toggleNavDrawer() {
    	if (mLeftDrawerLayout.isDrawerVisible(mLeftDrawerList)) {
    		mLeftDrawerLayout.closeDrawer(mLeftDrawerList);
    	} else {
    		mLeftDrawerLayout.openDrawer(mLeftDrawerList);
    	}
    }

    /**
     * Inflates the nav drawer menu into a fresh MenuBuilder on every resume, so the
     * experimental-feature setting and hotspot state are read anew. Visible items become adapter
     * rows, and the hidden items are then removed from mLeftDrawerMenu too, so row position and
     * menu index line up for selectNavDrawerListItem. For example, with items A, hidden B and C,
     * the rows are A and C, the menu becomes A and C, and tapping row 1 reads C.
     */
    public void rebuildMenu() {
		Log.d(LOG_TAG, "rebuildMenu");

	    mLeftDrawerMenu = new MenuBuilder(getApplicationContext());
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.nav_drawer_menu, mLeftDrawerMenu);

	    ArrayList<NavDrawerListRow> NavDrawerListRowList = new ArrayList<>();

	    for (int i = 0; i < mLeftDrawerMenu.size(); i++) {
		    MenuItem menuItem = mLeftDrawerMenu.getItem(i);

		    // The import-processing entry appears only when experimental features are switched on.
		    if ((UserPreferencesV2.getInstance().getEnableExperimentalFeatures() == false) && (menuItem.getItemId() == R.id.process_import_file)) {
		    	menuItem.setVisible(false);
		    }

		    // This entry's title depends on the hotspot connection; getActivityClassForCommand
		    // makes the same check to pick the target activity.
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

	    // The loop walks from the end, so removing an item does not shift the indices still to be
	    // visited.
	    for (int i = mLeftDrawerMenu.size() - 1; i >= 0; i--) {
		    if (mLeftDrawerMenu.getItem(i).isVisible() == false) {
		        mLeftDrawerMenu.removeItem(mLeftDrawerMenu.getItem(i).getItemId());
		    }
	    }

	    // setRows copies the list, so the local list can be dropped afterwards.
	    NavDrawerAdapter arrayAdapter = (NavDrawerAdapter) mLeftDrawerList.getAdapter();
	    arrayAdapter.setRows(NavDrawerListRowList);
	    arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Works depth-first: children are unbound before their parent is emptied. AdapterView groups
     * are not emptied, since AdapterView does not support removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unbindDrawables(((ViewGroup) view).getChildAt(i));

            if (!(view instanceof AdapterView))
                ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Tears down in order: playback receivers, tasks and dialogs first; then the database dialog,
     * a still-running sample download (cancelled without interrupting), and a playing sample,
     * which stops and releases focus. mIsRunning is cleared last.
     */
    protected void onPause() {
        super.onPause();

        onPausePlaybackHandling();

        if (mDatabaseDeletedDialog != null) {
            mDatabaseDeletedDialog.dismiss();
            mDatabaseDeletedDialog = null;
        }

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

    /**
     * Restarts the spinner count at 0, so show calls made before the pause no longer count. Then
     * it checks for a UI language change, sets up playback handling, and rebuilds the nav drawer
     * menu.
     */
    protected void onResume() {
        super.onResume();
        mIsRunning = true;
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

    /**
     * One nav drawer row: the title and icon from the menu item, whether a separator follows (from
     * the title-condensed marker), and the item id that getActivityClassForCommand maps to an
     * activity.
     */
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

    /**
     * Both state callbacks forward to the playback handlers, which write and read the BASE_ keys.
     */
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStatePlaybackHandling(outState);
    }

    /**
     * While the nav drawer is fully open, every action item is hidden and disabled and false is
     * returned, so no menu is shown. With the drawer closed, the superclass result is returned
     * unchanged and item visibility is left as the subclass set it.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean shouldDisplayMenu = super.onPrepareOptionsMenu(menu);

    	// If the nav drawer is open, hide action items related to the content view
    	// Determine whether to hide the action items
    	boolean showItems = !mLeftDrawerLayout.isDrawerOpen(mLeftDrawerList);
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

    /**
     * Inflates menuId into the options menu on behalf of subclasses, forces overflow icons to show
     * when the menu is a MenuBuilder, and keeps the menu for getOptionsMenu. The cast button is
     * attached only when casting is available and the inflated menu contains
     * R.id.media_route_menu_item.
     */
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenuHelper(Menu menu, int menuId) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);

        if ((menu instanceof MenuBuilder)) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }

        mOptionsMenu = menu;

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
        // Returning false blocks the options menu while the full player covers the screen.
        if (!mBottomDrawer.isOpened()) {
            return super.onMenuOpened(featureId, menu);
        }

        return false;
    }

    /**
     * With the drawer feature on, the toggle consumes the home button. Otherwise home finishes the
     * activity, like the toolbar navigation button.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "onOptionsItemSelected");

		if (mLeftDrawerFeatureEnabled && mLeftDrawerToggle.onOptionsItemSelected(item)) {
  		  return true;
  		} else if (item.getItemId() == android.R.id.home) {
  			finish();
  			return true;
  		}

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a nav drawer item id to its activity class, or returns null for ids with no activity.
     * NavDrawerAdapter uses the same mapping to highlight the row of the running activity, so
     * launching and highlighting always agree.
     */
    private Class<?> getActivityClassForCommand (int cmd) {
        switch(cmd) {
		    // A hotspot connection picks the local library instead of country selection, matching
		    // the title chosen in rebuildMenu.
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

		return null;
    }

    /**
     * position indexes mLeftDrawerMenu directly, which is valid because rebuildMenu removed the
     * hidden items. A different activity is started through LaunchActivity with CLEAR_TOP, and
     * this one finishes. Choosing the current activity, or an item with no activity, only closes
     * the drawer.
     */
    private void selectNavDrawerListItem(int position) {
        int cmd = mLeftDrawerMenu.getItem(position).getItemId();
        Class<?> classToLaunch = getActivityClassForCommand(cmd);
        if (classToLaunch != null) {
	        Intent newIntent = new Intent(this, classToLaunch);

			// Only launch if the selected activity is not the current one (compared by class name)
			if (!newIntent.getComponent().getClassName().equals(getClass().getName())) {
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
     * Keeps the stored title, which is restored when the nav drawer closes, in step with every
     * title change.
     */
    public void setTitle(CharSequence title) {
        mActivityTitle = title;
        getSupportActionBar().setTitle(mActivityTitle);
    }

    /**
     * syncState after restoration makes the toggle icon match whether the drawer came back open or
     * closed.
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

    /**
     * Looks up the player views and starts with the drawer closed and gone, play icons shown and
     * controls hidden. It wires play/pause, the speed menu (API 23 and up), 10 s forward and 5 s
     * back, stop, previous and next with long-press repeat, full screen and options. It also
     * filters gallery touches that land on the controls and installs the scroll listeners.
     */
    @SuppressLint("NewApi")
    private void onCreatePlaybackHandling() {

        // Bottom drawer and track cover pages
        mBottomDrawer = (ClickableSlidingDrawer)findViewById(R.id.bottomDrawer);
        mBottomDrawerFiller = (View) findViewById(R.id.bottomDrawerFiller);
        mTrackPictureGallery = findViewById(R.id.trackPictureGallery);
        mTrackPictureLayout = findViewById(R.id.trackPictureLayout);
        mTrackListView = findViewById(R.id.trackList);
        mTrackScriptTextView = findViewById(R.id.trackTextView);

        mPlayerFullScreenButton = findViewById(R.id.player_full_screen_button);
        mPlayerOptionsMenuButton = findViewById(R.id.player_options_button);
        mPlayerHandleWhenContracted = findViewById(R.id.player_handle_contracted);
        mPlayerHandleWhenExpanded = findViewById(R.id.player_handle_drawer_open);
        mPlayerControlsLayout = findViewById(R.id.playerControlsLayout);
        mPlayerContentLayout = findViewById(R.id.playerContentLayout);

        // Labels
        mProgramAndLanguageInContractedPlayer = findViewById(R.id.textview_program_with_language);
        mProgramTitleInExpandedPlayer = findViewById(R.id.playerExpandedProgramname);
        mProgramLanguageInExpandedPlayer = findViewById(R.id.playerExpandedLanguage);
        mTrackTitleInContent = findViewById(R.id.playerControlsContentTrackTitle);
        mTrackTitleInContractedPlayer = findViewById(R.id.playerContentForwardTrackTitle);
        mPlayerContentScrollView = findViewById(R.id.playerContentScrollView);
        mPlayerContentFrame = findViewById(R.id.playerContentFrame);

        mPlayerSeekBar = findViewById(R.id.playerSeekBar);
        mPlayerProgressBar = findViewById(R.id.playerProgressBar);
        mPlayerCurrentPositionLabel = findViewById(R.id.playerCurrentPosition);
        mPlayerTotalDurationLabel = findViewById(R.id.playerTotalDuration);
        mPlayerTimeSeparator = findViewById(R.id.playerTimeSlash);
        mPlayerBufferingIndicator = findViewById(R.id.player_progress_bar);

        // Menu buttons
        mStopButtonInContractedPlayer = findViewById(R.id.bottomDrawerClose);
        mPlayPauseButtonInContractedPlayer = findViewById(R.id.less);
        mPlayPauseButtonInExpandedPlayer = findViewById(R.id.playerExpandedPlay);
        mPreviousTrackButton = findViewById(R.id.playerExpandedBack);
        mNextTrackButton = findViewById(R.id.playerExpandedForward);
        mPlayerSettingsButton = findViewById(R.id.playerExpandedSettings);
        mSkipForwardButton = findViewById(R.id.playerExpandedForward10s);
        mSkipBackwardButton = findViewById(R.id.playerExpandedBack5s);

        Utility.setGravityForLocale(mTrackTitleInContractedPlayer);
        Utility.setGravityForLocale(mProgramAndLanguageInContractedPlayer);
        Utility.setGravityForLocale(mProgramTitleInExpandedPlayer);
        Utility.setGravityForLocale(mProgramLanguageInExpandedPlayer);

        mBottomDrawer.setOnDrawerOpenListener(this);
        mBottomDrawer.setOnDrawerCloseListener(this);
        mBottomDrawer.setOnDrawerScrollListener(this);
        mBottomDrawer.close();
        mBottomDrawer.setVisibility(View.GONE);

        mBottomDrawerFiller.setVisibility(View.GONE);
        mPlayerHandleWhenContracted.setVisibility(View.VISIBLE);
        mPlayerHandleWhenExpanded.setVisibility(View.GONE);
        mTrackScriptTextView.setText("");
        mPlayerLayoutInProgress = false;
        mPlayPauseShowsPlay = true;

        mPlayerDisplayMode = UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;

        mPlayPauseButtonDrawableResIdInContractedPlayer = R.drawable.ic_baseline_play_arrow_24_white;
        mPlayPauseButtonDrawableResIdInExpandedPlayer = R.drawable.exo_ic_play_circle_filled;
        mPlayPauseButtonInContractedPlayer.setImageResource(mPlayPauseButtonDrawableResIdInContractedPlayer);
        mPlayPauseButtonInExpandedPlayer.setImageResource(mPlayPauseButtonDrawableResIdInExpandedPlayer);

        /*
            Hide player controls initially
         */
        mPlayerControlsLayout.setVisibility(View.INVISIBLE);
        mPlayerProgressBar.setVisibility(View.INVISIBLE);

        // Shared by both play/pause buttons. The downloaded check needs both the adapter and a
        // status list; without them, or when no row is playing, an offline tap on play does
        // nothing.
        View.OnClickListener onPlayPauseClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean networkIsConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                boolean curPlayRowIsDownloaded = false;
                int rowThatIsPlaying;

                if ((mTrackListAdapter != null) && (mTrackStatusList != null)) {
                    rowThatIsPlaying = mTrackListAdapter.getRowThatIsPlaying();
                    if (rowThatIsPlaying >= 0) {
                        curPlayRowIsDownloaded = mTrackListAdapter.getItem(rowThatIsPlaying).isTrackDownloaded();
                    }
                }

                // Only start playing when online or when the playing track is downloaded; pausing is always allowed
                if (networkIsConnected || (! mPlayPauseShowsPlay) || curPlayRowIsDownloaded) {
                    toggleBetweenPlayAndPause();
                }

            }
        };
        mPlayPauseButtonInContractedPlayer.setOnClickListener(onPlayPauseClicked);
        mPlayPauseButtonInExpandedPlayer.setOnClickListener(onPlayPauseClicked);

        // Create a listener only for devices that can support playback speeds (Android Marshmallow and newer)
        if (Build.VERSION.SDK_INT >= 23) {

            // Builds a fresh popup on each tap, ticks the item matching mPlaybackSpeed and
            // relabels the items from the speed strings. Choosing an item sends the new rate
            // through setPlaybackSpeed; an unknown item returns false.
            View.OnClickListener onPlaybackSpeedClicked = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // Set the style with RTL support
                    ContextThemeWrapper themedContext = new ContextThemeWrapper(ActivityBase.this, R.style.RtlAwarePopupMenu);
                    PopupMenu popup = new PopupMenu(themedContext, view);
                    popup.inflate(R.menu.playback_speed);

                    Menu playbackSpeedMenu = popup.getMenu();

                    // Get the index of the current playback speed and check it
                    int menuItemIndex = getPlaybackSpeedMenuIndex(popup, mPlaybackSpeed);
                    MenuItem thisItem = playbackSpeedMenu.getItem(menuItemIndex);
                    thisItem.setChecked(true);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.playback_speed_0_25:
                                    setPlaybackSpeed((float) 0.25);
                                    break;

                                case R.id.playback_speed_0_50:
                                    setPlaybackSpeed((float) 0.50);
                                    break;

                                case R.id.playback_speed_0_75:
                                    setPlaybackSpeed((float) 0.75);
                                    break;

                                case R.id.playback_speed_1_00:
                                    setPlaybackSpeed((float) 1.00);
                                    break;

                                case R.id.playback_speed_1_25:
                                    setPlaybackSpeed((float) 1.25);
                                    break;

                                case R.id.playback_speed_1_50:
                                    setPlaybackSpeed((float) 1.50);
                                    break;

                                case R.id.playback_speed_2_00:
                                    setPlaybackSpeed((float) 2.00);
                                    break;

                                default:
                                    return false;
                            }

                            return true;
                        }
                    });

                    // Update the menu item names
                    updatePlaybackSpeedMenuItemNames(ActivityBase.this, popup);

                    popup.show();
                }
            };

            mPlayerSettingsButton.setOnClickListener(onPlaybackSpeedClicked);
        } else {  // Hide - playback speed is only supported on Android Marshmallow and newer
            mPlayerSettingsButton.setVisibility(View.GONE);
        }

        // Single taps skip a fixed amount: 10 s forward and 5 s back.
        mSkipForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                skipForward(10000);

            }
        });

        mSkipBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipBackward(5000);
            }
        });

        // The contracted player's stop button stops the current program and hides the drawer
        // completely.
        mStopButtonInContractedPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doCmdClearPlayer();

            }
        });

        // A short tap on previous passes false for EXTRA_FORCE_PREV_TRACK; a gallery swipe passes
        // true.
        mPreviousTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                skipToPreviousTrack(false);

            }
        });
        // A long press skips back 2.75 s at once and then keeps skipping every 275 ms until the
        // finger lifts. Returning true keeps the click from firing as well.
        mPreviousTrackButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                skipBackward(2750);
                startSkipButtonDownTimer(false);
                return true;
            }
        });
        // Only ACTION_UP or ACTION_CANCEL stops the repeating skip. Returning false lets the
        // button's own click and long-click handling still see every event.
        mPreviousTrackButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){

                    // We're done skipping backwards
                    cancelSkipButtonDownTimer();
                }
                return false;
            }
        });

        mNextTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                skipToNextTrack();

            }
        });
        // Same as the previous button's long press, but skipping forward.
        mNextTrackButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                skipForward(2750);
                startSkipButtonDownTimer(true);
                return true;
            }
        });
        mNextTrackButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){

                    // We're done skipping forward
                    cancelSkipButtonDownTimer();
                }
                return false;
            }
        });

        View.OnClickListener onPlayFullScreen = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doCmdPlayFullScreen();

            }
        };

        mPlayerFullScreenButton.setOnClickListener(onPlayFullScreen);

        View.OnClickListener onDisplayPlayerOptions = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onDisplayPlayerOptionsMenu();

            }
        };

        mPlayerOptionsMenuButton.setOnClickListener(onDisplayPlayerOptions);

        mPlayerSeekBar.setOnSeekBarChangeListener(this);

        mUserIsDraggingProgressThumb = false;

        mTrackPictureGallery.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                /*
                    When the player controls are visible and the touch is on the
                    seek bar or one of two other widgets inside them, the touch
                    is consumed so the gallery does not handle it.
                 */

                Log.d(LOG_TAG, "mTrackPictureGallery TOUCH: " + (motionEvent.getAction() & MotionEvent.ACTION_MASK));

                boolean playerControlsActive = false;
                boolean seekBarHit = false;
                boolean bottomDrawerHandleHit = false;
                boolean playerBackFillerHit = false;

                View trackSeekBar = findViewById(R.id.playerSeekBar);
                View bottomDrawerHandle = findViewById(R.id.player_handle_drawer_ase);
                View playerBackFiller = findViewById(R.id.player_back_filler);

                if ((Utility.hitTest(mPlayerControlsLayout, motionEvent)) &&
                        (mPlayerControlsLayout.getVisibility() == View.VISIBLE)) {
                    playerControlsActive = true;
                }

                // The seek bar, drawer handle and back filler count only when the touch is also
                // inside the visible controls.
                if ((playerControlsActive) && (Utility.hitTest(trackSeekBar, motionEvent)) &&
                        (trackSeekBar.getVisibility() == View.VISIBLE)) {
                    seekBarHit = true;
                }

                if ((playerControlsActive) && (Utility.hitTest(bottomDrawerHandle, motionEvent)) &&
                        (bottomDrawerHandle.getVisibility() == View.VISIBLE)) {
                    bottomDrawerHandleHit = true;
                }

                if ((playerControlsActive) && (Utility.hitTest(playerBackFiller, motionEvent)) &&
                        (playerBackFiller.getVisibility() == View.VISIBLE)) {
                    playerBackFillerHit = true;
                }

                if (seekBarHit || playerBackFillerHit || bottomDrawerHandleHit) {

                    Log.d(LOG_TAG, "mTrackPictureGallery TOUCH IGNORED: "
                            + playerControlsActive + "|" + seekBarHit
                            + "|" + playerBackFillerHit + "|" + bottomDrawerHandleHit);

                    return true; // Do not send it on down the line
                }

                return false;               // Send it on down the line
            }
        });

        // Set the scroll listeners
        setScrollListeners();


        // Always clear this when activity is created
        FivefishV2Application.getInstance().setExpandPlayerOnNextResume(false);

    }

    /**
     * Detaching the adapters drops the gallery's and list's links to the track data when the
     * activity is destroyed.
     */
    private void onDestroyPlaybackHandling() {

        Log.d(LOG_TAG, "onDestroy_playbackHandling");

        mTrackPictureGallery.setAdapter(null);
        mTrackListView.setAdapter(null);

    }  // end onDestroyPlaybackHandling

    /**
     * Rebuilds the player each time the activity comes to the front. It detects cast changes made
     * while away, registers the broadcast receivers, clears the player and asks the service for
     * its status, so the UI is filled from the service's answer. It also re-shows pending dialogs,
     * restarts the download poll and expands the player when asked to.
     */
    private void onResumePlaybackHandling() {
        Log.d(LOG_TAG, "onResumePlaybackHandling");

        Log.d(LOG_TAG, "onResumePlaybackHandling: mPlaybackDestination=" + mPlaybackDestination.name());
        // Playback had gone to a cast device, but the session is now gone. The program saved in
        // preferences is handed back without starting, and the call is posted so it runs after
        // this method has registered the receivers.
        if (mPlaybackDestination == PlaybackDestination.PlaybackDestinationRemote) {
            final String currentPlayingProgramId = UserPreferencesV2.getInstance().getCurrentPlayingProgramId();
            if (CastEventsReceiver.getCastSession() == null
                    && currentPlayingProgramId != null) {

                Log.d(LOG_TAG, "onResumePlaybackHandling: While this activity was paused we disconnected from cast device that had been playing program: " + currentPlayingProgramId);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resumeLocalPlaybackAfterCastChange(currentPlayingProgramId, false);
                    }
                });
            }
        }

        // We may have connected from the local player to the cast player from another activity
        // so check that now
        if (CastEventsReceiver.getRemoteMediaClient() != null) {
            // The GRN_MediaType metadata holds the name of a MediaTypes constant; valueOf turns it
            // back into the enum for the comparison below.
            MediaQueueItem mediaQueueItem = CastEventsReceiver.getRemoteMediaClient().getCurrentItem();
            if (mediaQueueItem != null) {
                // Only these media types make the cast device the playback destination:
                //  MediaTypes.GrnAudio
                //  MediaTypes.GrnAudioAsVideo
                String mediaTypeString = mediaQueueItem.getMedia().getMetadata().getString("GRN_MediaType");
                if (mediaTypeString != null) {
                    MediaTypes castMediaType = MediaTypes.valueOf(mediaTypeString);
                    if (castMediaType == MediaTypes.GrnAudio ||
                        castMediaType == MediaTypes.GrnAudioAsVideo) {
                        setPlaybackDestination(PlaybackDestination.PlaybackDestinationRemote);
                    }
                }
            }
        }

        // listen for notifications saying that the playback status has changed
        mPlaybackUpdateReceiver = new PlaybackUpdateReceiver();
        // Each of these eight receivers is created anew here and unregistered in
        // onPausePlaybackHandling, so every resume has exactly one registration of each.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackUpdateReceiver, new IntentFilter("net.landerio.fivefishv2.playbackservice.UPDATE"));

        // listen for notifications saying that the name of the playback current program/track has changed
        mPlaybackChangeNameReceiver = new PlaybackChangeNameReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackChangeNameReceiver, new IntentFilter("net.landerio.fivefishv2.playbackservice.CHANGE"));

        // listen for notifications saying that the playback service has stopped
        mPlaybackCloseReceiver = new PlaybackCloseReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackCloseReceiver, new IntentFilter("net.landerio.fivefishv2.playbackservice.CLOSE"));

        // listen for notifications saying that the playback service has had an error
        mPlaybackErrorReceiver = new PlaybackErrorReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackErrorReceiver, new IntentFilter("net.landerio.fivefishv2.playbackservice.ERROR"));

        // listen for notifications saying that the the cast device has been
        // connected or disconnected
        mCastConnectionChangeReceiver = new CastConnectionChangeReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mCastConnectionChangeReceiver, new IntentFilter("net.landerio.fivefishv2.casteventsreceiver.CONNECT"));

        // notification for picture availability
        mPictureDownloadCompleteReceiver = new PictureDownloadCompleteReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPictureDownloadCompleteReceiver, new IntentFilter("net.landerio.fivefishv2.picturedownloader.PICTURE_COMPLETE"));

        // notification from download service about download status
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadStatusReceiver, new IntentFilter("net.landerio.fivefishv2.downloadservice.STATUS"));

        // notification from download service that a track has been downloaded
        mDownloadTrackCompleteReceiver = new DownloadTrackCompleteReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadTrackCompleteReceiver, new IntentFilter("net.landerio.fivefishv2.downloadservice.TRACK_COMPLETE"));

        // Receive update about what the Cast device is playing.
        if (mCastDeviceUpdateReceiver == null) {
            // Created once and kept through pauses; the null check prevents a second registration
            // on later resumes, and it is removed when the activity finishes or is destroyed. Two
            // filters with the same action are registered, one per media type category, so updates
            // for GRN audio and for GRN audio played as video both arrive.
            mCastDeviceUpdateReceiver = new CastDeviceUpdateReceiver();
            IntentFilter filter = new IntentFilter("net.landerio.fivefishv2.casteventsreceiver.UPDATE");
            filter.addCategory(MediaTypes.GrnAudio.name()); // pick up audio from cast device (i.e. not video)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mCastDeviceUpdateReceiver,
                    filter);

            IntentFilter filter2 = new IntentFilter("net.landerio.fivefishv2.casteventsreceiver.UPDATE");
            filter2.addCategory(MediaTypes.GrnAudioAsVideo.name()); // pick up audio played as video from cast device
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mCastDeviceUpdateReceiver,
                    filter2);

        }

        // clear the player
        clearPlayer();

        // if the drawer is not open, hide the track list and picture gallery
        if (! mBottomDrawer.isOpened()) {
            // With the drawer closed, these views stay gone until onDrawerOpened shows them.
            mTrackListView.setVisibility(View.GONE);
            mTrackPictureGallery.setVisibility(View.GONE);
        }

        // Show/fade in the controls if the player is open
        mPlayerControlsLayout.clearAnimation();
        // If the drawer is open after the resume, its controls are shown and the fade timer
        // restarted.
        if (mBottomDrawer.isOpened()) {
            showControlsAndRestartTimer(true);
        }

        // ask the service what it is doing
        sendPlayerStatusRequest();

        // re-show any dialogs that may have been visible
        if (mDownloadProgramDialogIsToBeShown) {
            // Cleared first because askAndThenDownloadProgram sets it again if a dialog is
            // actually shown.
            mDownloadProgramDialogIsToBeShown = false;
            askAndThenDownloadProgram(UserPreferencesV2.getInstance().getCurrentPlayingProgramId());
        }
        // the track download prompt is re-shown once the player has loaded its program (LoadPlayerProgramDataTask)
        if (mDeleteProgramDialogIsToBeShown) {
            // askAndThenDeleteProgram sets the flag again once the dialog is up.
            mDeleteProgramDialogIsToBeShown = false;
            askAndThenDeleteProgram(mIdOfProgramToDelete,
                                    mNameOfProgramToDelete);
        }

        // re-start the download status check timer
        restartDownloadStatusCheckTimer();


        // onPausePlaybackHandling already stopped these tasks, so each resume starts with no share
        // task referenced.
        mCombineTracksTask = null;
        mCompressProgramsTask = null;
        mDownload3gpFileTask = null;

        // reset this so we don't get stuck thinking sliding is still in process
        mTouchIsDown = false;

        // start up an expanded player if requested by intent extra, or because of previous action
        Intent intent = getIntent();
        String showExpandedId = EXTRA_SHOW_EXPANDED_PLAYER;
        if (intent.getBooleanExtra(showExpandedId, false) == true) {
            // clear the flag so we don't lock into always showing expanded player
            getIntent().putExtra(showExpandedId, false);
            showPlayer(false);
        }
        else if (FivefishV2Application.getInstance().getExpandPlayerOnNextResume()) {
            // The application-wide request is one-shot too: it is cleared before the player is
            // expanded.
            FivefishV2Application.getInstance().setExpandPlayerOnNextResume(false);
            showPlayer(false);
        }
    }

    /**
     * Undoes onResumePlaybackHandling. It unregisters the receivers and detaches gallery
     * listeners, cancels the fade timer, the program load and the share tasks (with interruption),
     * tells the delete task the activity is stopping without cancelling it, dismisses the dialogs
     * and stops the status poll. The dialogs' IsToBeShown flags stay set, which lets onResume or
     * onRestoreInstanceState show them again.
     */
    private void onPausePlaybackHandling() {
        Log.d(LOG_TAG, "onPause_playbackHandling");

        // remove the receivers we created in onResume
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackChangeNameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackCloseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCastConnectionChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPictureDownloadCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadTrackCompleteReceiver);

        // keep the CastDeviceUpdateReceiver registered unless the activity is finishing
        if (isFinishing()) {
            // When finishing, the cast update receiver is unregistered too and its field cleared,
            // so onDestroy's unregister is skipped.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCastDeviceUpdateReceiver);
            mCastDeviceUpdateReceiver = null;
        }

        detachTrackPictureGalleryListeners();

        // stop the timer that will hide the controls
        cancelHideControlsTimer();

        // stop the loading of the player data
        if (mLoadPlayerProgramDataTask != null) {
            // Cancelled with interruption. The task's onCancelled clears the field only while it
            // is still the current task, which it no longer is after the null assignment here.
            if (mLoadPlayerProgramDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadPlayerProgramDataTask.cancel(true);
            }
            mLoadPlayerProgramDataTask = null;
        }

        // stop any running share tasks
        if (mCombineTracksTask != null) {
            // onActivityStopping is called on every share task, including one that has already
            // finished, before any cancel.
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
        if (mDeleteProgramsTask != null) {
            mDeleteProgramsTask.onActivityStopping();
            mDeleteProgramsTask = null;
        }
        if (mDeleteProgramDialog != null) {
            mDeleteProgramDialog.dismiss();
            mDeleteProgramDialog = null;
        }
        if (mDownloadProgramDialog != null) {
            mDownloadProgramDialog.dismiss();
            mDownloadProgramDialog = null;
        }
        if (mDownloadTrackDialog != null) {
            mDownloadTrackDialog.dismiss();
            mDownloadTrackDialog = null;
        }

        // stop the download status check timer
        cancelDownloadStatusCheckTimer();
    }

    /**
     * Stores player state under BASE_ keys. The display mode goes to preferences rather than the
     * bundle, and onRestoreInstanceStatePlaybackHandling reads it back from there.
     */
    private void onSaveInstanceStatePlaybackHandling(Bundle outState) {
        Log.d(LOG_TAG, "onSaveInstanceStatePlaybackHandling");

        // remember whether the player was shown
        outState.putBoolean("BASE_playerIsShown", mBottomDrawer.isOpened());

        // remember whether the play or pause button was showing
        outState.putBoolean("BASE_playPauseShowsPlay", mPlayPauseShowsPlay);

        // remember the track we were playing
        outState.putInt("BASE_currentTrackInProgram", mCurrentTrackInProgram);

        // remember the track image index
        outState.putInt("BASE_currentTrackImageIndex", mCurrentTrackImageIndex);

        outState.putBoolean("BASE_downloadProgramDialogIsToBeShown", mDownloadProgramDialogIsToBeShown);

        outState.putBoolean("BASE_downloadTrackDialogIsToBeShown", mDownloadTrackDialogIsToBeShown);

        // The delete prompt is worth restoring only when a playable is loaded; otherwise false is
        // saved with empty id and name. The delete fields themselves are overwritten here from the
        // current playable.
        mNameOfProgramToDelete = (mCurrentPlayable == null ? "" : mCurrentPlayable.getProgramName());
        mIdOfProgramToDelete = (mCurrentPlayable == null ? "" : mCurrentPlayable.getProgramId());
        boolean showDeleteProgramDialog = (mCurrentPlayable == null ? false : mDeleteProgramDialogIsToBeShown);
        outState.putBoolean("BASE_deleteProgramDialogIsToBeShown", showDeleteProgramDialog);
        outState.putString("BASE_idOfProgramToDelete", mIdOfProgramToDelete);
        outState.putString("BASE_nameOfProgramToDelete", mNameOfProgramToDelete);

        outState.putInt("BASE_trackIdToDownload", mTrackIdToDownload);

        outState.putFloat("BASE_playbackSpeed", mPlaybackSpeed);

        UserPreferencesV2.getInstance().setPlayerDisplayMode(mPlayerDisplayMode);
    }

    /**
     * Runs after onCreate and before onResume. Opening the drawer here means
     * onResumePlaybackHandling finds it open and shows the controls; the dialog flags restored
     * here are acted on in onResume or after the program loads.
     */
    private void onRestoreInstanceStatePlaybackHandling(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState_playbackHandling");

        // go back to the player if it was shown earlier
        if (savedInstanceState.getBoolean("BASE_playerIsShown")) {
            mBottomDrawer.open();
        }

        // play/pause button initial state
        mPlayPauseShowsPlay = savedInstanceState.getBoolean("BASE_playPauseShowsPlay");

        // restore the current track / image index
        mCurrentTrackInProgram = savedInstanceState.getInt("BASE_currentTrackInProgram");
        mCurrentTrackImageIndex = savedInstanceState.getInt("BASE_currentTrackImageIndex");

        // restore which dialogs are to be re-shown
        mDownloadProgramDialogIsToBeShown = savedInstanceState.getBoolean("BASE_downloadProgramDialogIsToBeShown", false);
        mDownloadTrackDialogIsToBeShown = savedInstanceState.getBoolean("BASE_downloadTrackDialogIsToBeShown", false);
        mDeleteProgramDialogIsToBeShown = savedInstanceState.getBoolean("BASE_deleteProgramDialogIsToBeShown", false);
        mIdOfProgramToDelete = savedInstanceState.getString("BASE_idOfProgramToDelete");
        mNameOfProgramToDelete = savedInstanceState.getString("BASE_nameOfProgramToDelete");

        // Missing keys default to track id 1 and speed 1.0.
        mTrackIdToDownload = savedInstanceState.getInt("BASE_trackIdToDownload", 1);

        mPlaybackSpeed = savedInstanceState.getFloat("BASE_playbackSpeed", 1.0f);

        // restore player display mode from the preferences
        mPlayerDisplayMode = UserPreferencesV2.getInstance().getPlayerDisplayMode();

        // set the layout appropriately
        layoutPlayerBasedOnDisplayMode();
    }

    // If the currently playing programId is in the list of programs passed in
    // stop it.
    public void stopPlaybackIfProgramInList(ArrayList<String> programIds) {
        // Nothing happens while no program is loaded. Ids are compared with equals, and a single
        // match stops playback.
        if (mCurrentProgramId != null) {
            boolean stop = false;
            for (String programId : programIds) {
                if (programId.equals(mCurrentProgramId)) {
                    stop = true;
                    break;
                }
            }
            if (stop) {
                stopPlayback();
            }
        }
    }

    /**
     * Sends STOP_PLAYBACK to the service and forgets the playing program in preferences (id null,
     * track 0, position 0), so a later resume has nothing to restore. The player views are left as
     * they are.
     */
    public void stopPlayback() {
        // Stop playing.
        Context appContext = this.getApplicationContext();
        Intent intent = new Intent(appContext, PlaybackService.class);
        intent.setAction("net.landerio.fivefishv2.playbackservice.STOP_PLAYBACK");
        PlaybackService.passIntentToService(this, appContext, intent);

        // Clear the current program/pos info.
        UserPreferencesV2.getInstance().setCurrentPlayingProgramId(null);
        UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(0);
        UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0, 0);

        mCurrentPlayable = null;
        setPlaybackDestination(PlaybackDestination.PlaybackDestinationUnknown);
    }

	protected void showPlayer(boolean clearTitle) {
		showPlayer(clearTitle, false);
	}

	/**
	 * With animate, the same request is repeated without animation 1000 ms later on the drawer's
	 * handler. Otherwise the drawer and its filler become visible, and the drawer animates open
	 * unless it already is open.
	 */
	protected void showPlayer(final boolean clearTitle, boolean animate) {
		if (animate) {
            mBottomDrawer.postDelayed(new Runnable() {
                public void run() {
                    showPlayer(clearTitle);
                }
            }
                    , 1000);
		}
		else {
			if (clearTitle) {
				this.setProgramAndTrackTitleText(true, "", "", "");
			}
			mBottomDrawer.setVisibility(View.VISIBLE);
			mBottomDrawerFiller.setVisibility(View.VISIBLE);
			if (! mBottomDrawer.isOpened()) {
				mBottomDrawer.animateOpen();
			}
		}
	}

    /**
     * Resolves the theme's actionBarSize into pixels; when the theme has no value, 48 dp is used.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        else {
            actionBarHeight = (int) PixelUtils.convertDpToPixel(48);
        }

        return actionBarHeight;
    }

    /**
     * Needs a loaded program with at least one track; otherwise the content layout is hidden and
     * the old adapter stays. The adapter receives mCurrentProgramTracksList itself, plus the
     * program language and language count it uses to label tracks in another language.
     */
    private void populateTrackListView(ProgramDataType programData) {
        if (mCurrentProgramId == null || mCurrentProgramTracksList == null || mCurrentProgramTracksList.size() == 0) {
            if (mPlayerContentLayout != null) {
                mPlayerContentLayout.setVisibility(View.INVISIBLE);
            }
            return;
        }

        Log.d(LOG_TAG, "populateTrackListView START");

        mTrackListAdapter = new PlayerTrackListAdapter(
                this,
                R.layout.list_item_player_track_list_row,
                R.id.player_track_list_text_primary,
                mCurrentProgramTracksList,
                programData.getLanguageId(),
                programData.getNumLanguages());

        mTrackListView.setAdapter(mTrackListAdapter);
        mTrackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isNetworkConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                TrackDataType item = mTrackListAdapter.getItem(position);
                boolean isAvailableOffline = item.isTrackDownloaded();

                // Tapping the playing row acts like the play/pause button. Tapping another row
                // plays that track, but only when online or when that track is downloaded.
                if (position == mCurrentTrackInProgram) { // i.e. Tapped on track in list that is currently playing
                    if (isNetworkConnected ||
                            !mPlayPauseShowsPlay ||
                            isAvailableOffline) {
                        toggleBetweenPlayAndPause();
                    }
                }
                else {
                    if (isNetworkConnected ||
                            isAvailableOffline) {
                        skipToTrack(position, true);
                    }
                }
            }
        });

        if (mPlayerContentLayout != null) {
            mPlayerContentLayout.setVisibility(View.VISIBLE);
        }

        // The height is fixed after the rows exist, through
        // Utility.setListViewHeightBasedOnChildren.
        resizeTrackListView();

        Log.d(LOG_TAG, "populateTrackListView END");
    }

    /**
     * Creates the gallery adapter from the loaded tracks and pictures, with the category and
     * program pictures as fallbacks, and attaches the listeners. It does nothing before a program
     * is loaded.
     */
    private void initTrackPictureGallery() {
        if (mCurrentProgramId == null) {
            return;
        }

        Log.d(LOG_TAG, "initTrackPictureGallery START");

        mTrackPictureGalleryAdapter = new PlayerDetailAdapter(
                this,
                0,
                mCurrentProgramTracksList,
                mCurrentProgramTrackPictureList,
                mCurrentCategoryPictureFileName,
                mCurrentProgramPictureFileName);

        // Page 0 is selected first; setupPlayerUIForCurrentProgramAndTrack later moves the gallery
        // to the playing track.
        mTrackPictureGallery.setAdapter(mTrackPictureGalleryAdapter);
        mTrackPictureGallery.setSelection(0);
        mTrackPictureGalleryAdapter.setOwnerView(mTrackPictureGallery);

        attachTrackPictureGalleryListeners();

        boolean displayScript = shouldDisplayScriptInGallery();
        mTrackPictureGalleryAdapter.setDisplayScript(displayScript);

        Log.d(LOG_TAG, "initTrackPictureGallery END");
    }

    /**
     * onItemSelected turns gallery swipes into track changes, and onItemClick turns taps into
     * play/pause. detachTrackPictureGalleryListeners removes both in onPause.
     */
    private void attachTrackPictureGalleryListeners() {
        mTrackPictureGallery.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(LOG_TAG,"mTrackPictureGallery.onItemSelected");

                        // A selection equal to the track already shown sends nothing to the
                        // service.
                        if (position == mCurrentTrackInProgram) {
                            Log.d(LOG_TAG, "mTrackPictureGallery.onItemSelected - IGNORED: " + position);
                            return;
                        }

                        // Force a relayout on API 19+ when the script is shown in the gallery
                        if (shouldDisplayScriptInGallery()) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                mTrackPictureGallery.forceLayout();
                            }
                        }

                        boolean isNetworkConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                        boolean isAvailableOffline = false;
                        if (mTrackListAdapter != null) {
                            // The list adapter and the gallery share mCurrentProgramTracksList, so
                            // the same position addresses the same track.
                            TrackDataType item = mTrackListAdapter.getItem(position);
                            isAvailableOffline = item.isTrackDownloaded();
                        }

                        // While playing, the swipe moves one track in its direction (previous when
                        // the new page lies before the current track) and then asks for status.
                        // When paused, or when offline with the target not downloaded, the track
                        // is only selected without playing.
                        if (!mPlayPauseShowsPlay &&
                                (isNetworkConnected ||
                                        isAvailableOffline))
                        {
                            if (position < mCurrentTrackInProgram) {
                                skipToPreviousTrack(true);
                            }
                            else {
                                skipToNextTrack();
                            }
                            sendPlayerStatusRequest();
                        }
                        else {
                            if (mCurrentProgramTracksList != null) {
                                skipToTrack(position, false);
                            }
                        }

                        // The fade timer is restarted unless a drag or held skip is in progress.
                        if (shouldHideControls()) {
                            showControlsAndRestartTimer(false);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        // Tapping a gallery item toggles between play and pause while the controls are shown
        mTrackPictureGallery.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    // Taps toggle play/pause only while the controls are visible; with them
                    // hidden, a tap on a gallery item toggles nothing.
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (playerControlsAreShown()) {
                            boolean isNetworkConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                            boolean isAvailableOffline = false;

                            if (mTrackListAdapter != null) {
                                if (mTrackStatusList != null) {
                                    int trackIndexThatIsCurrentlyPlaying = mTrackListAdapter.getRowThatIsPlaying();
                                    if (trackIndexThatIsCurrentlyPlaying >= 0) {
                                        TrackDataType item = mTrackListAdapter.getItem(trackIndexThatIsCurrentlyPlaying);
                                        isAvailableOffline = item.isTrackDownloaded();
                                    }
                                }
                            }

                            if (isNetworkConnected ||
                                    !mPlayPauseShowsPlay ||
                                    isAvailableOffline)
                            {
                                toggleBetweenPlayAndPause();
                            }
                        }
                    }
                }
        );
    }

    private void detachTrackPictureGalleryListeners() {
        mTrackPictureGallery.setOnItemSelectedListener(null);
        mTrackPictureGallery.setOnItemClickListener(null);
    }

    /**
     * Linear search by track id. An unknown id or a missing list gives 0, the first track, rather
     * than -1. For example, with ids 11, 12 and 13, id 13 gives 2 and id 99 gives 0.
     */
    private int getTrackIndexFromId(int trackId) {
        int trackIndex = 0;

        if (mCurrentProgramTracksList != null) {
            for (TrackDataType track : mCurrentProgramTracksList) {
                if (track.getTrackId() == trackId) {
                    return trackIndex;
                }
                ++trackIndex;
            }
        }

        return 0;
    }

    /**
     * Called from LoadPlayerProgramDataTask.doInBackground. Under the helper's lock it reads
     * picture_file_name of the program joined with its ProgramType row, and returns null when no
     * such row exists or the column is NULL. The cursor and database are closed before the lock is
     * released.
     */
    private String getPictureFileNameForProgram(String programId) {
        String pictureFileName = null;
        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            String[] getPictureFileNameByProgramIdArgs = new String[] {
                    programId
            };

            // Query for the picture file name of a given program identifier
            String getPictureFileNameByProgramIdQuery =
                    "SELECT P.picture_file_name FROM Programs P INNER JOIN " +
                            "ProgramType PT ON PT.program_type_id=P.grn_program_type_id " +
                            "WHERE P.grn_program_id=?";
            final Cursor cursor = database.rawQuery(getPictureFileNameByProgramIdQuery, getPictureFileNameByProgramIdArgs);
            if (cursor.moveToFirst()) {
                if (cursor.isNull(0) == false) {
                    pictureFileName = cursor.getString(0);
                }
            }

            cursor.close();
            database.close();
        }

        return pictureFileName;
    }

    /**
     * Same query shape as getPictureFileNameForProgram, but returns the ProgramType's
     * picture_name, the category picture; null when the program has no row.
     */
    private String getPictureFileNameForProgramCategory(String programId) {
        String pictureFileName = null;
        FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            String[] getPictureFileNameByProgramIdArgs = new String[] {
                    programId
            };

            // Query for the category picture name of a given program identifier
            String getPictureFileNameByProgramIdQuery =
                    "SELECT PT.picture_name FROM Programs P INNER JOIN " +
                            "ProgramType PT ON PT.program_type_id=P.grn_program_type_id " +
                            "WHERE P.grn_program_id=?";
            final Cursor cursor = database.rawQuery(getPictureFileNameByProgramIdQuery, getPictureFileNameByProgramIdArgs);
            if (cursor.moveToFirst()) {
                pictureFileName = cursor.getString(0);
            }

            cursor.close();
            database.close();
        }

        return pictureFileName;
    }

    /**
     * Builds mTrackStatusList in track order. Downloaded tracks start as Success at 100 percent
     * and the others as None at 0. Every later status lookup relies on the index being parallel to
     * mCurrentProgramTracksList.
     */
    private ArrayList<TrackDownloadStatus> getTrackStatusListFromTracksList() {
        ArrayList<TrackDownloadStatus> trackDownloadStatusList = new ArrayList<TrackDownloadStatus>();
        for (TrackDataType track : mCurrentProgramTracksList) {
            TrackDownloadStatus status = new TrackDownloadStatus();
            if (track.isTrackDownloaded()) {
                status.setStatus(Downloadable.Status.Success);
                status.setPercentage(100);
            }
            else {
                status.setStatus(Downloadable.Status.None);
                status.setPercentage(0);
            }
            trackDownloadStatusList.add(status);
        }
        return trackDownloadStatusList;
    }

    /**
     * Back first closes the nav drawer, then the full player, and leaves only when neither was
     * open. As the task root, it starts LaunchActivity before finishing.
     */
    @Override
    public void onBackPressed() {
        if (closeNavDrawerIfOpen()) {
            return;
        }

        if (closePlayerIfOpen()) {
            return;
        }

        if (isTaskRoot()) {
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }
        else {
            finish();
        }
    }

    /**
     * The cast receiver gets the first look at every key event; the activity handles only keys it
     * does not consume.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return CastEventsReceiver.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Media keys are handled only while a playable is loaded and the track index is valid. In that
     * case the key is consumed even when nothing is done, for example PAUSE while already paused.
     * PLAY_PAUSE follows the same online-or-downloaded rule as the buttons; other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isMediaKey = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        if (isMediaKey && (mCurrentPlayable != null) &&
                (mCurrentTrackInProgram >= 0) &&
                (mCurrentTrackInProgram < mCurrentProgramTracksList.size()))
        {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    boolean isNetworkConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                    boolean isAvailableOffline = false;

                    if (mTrackListAdapter != null) {
                        if (mTrackStatusList != null) {
                            int trackIndexThatIsCurrentlyPlaying = mTrackListAdapter.getRowThatIsPlaying();
                            if (trackIndexThatIsCurrentlyPlaying >= 0) {
                                TrackDataType item = mTrackListAdapter.getItem(trackIndexThatIsCurrentlyPlaying);
                                isAvailableOffline = item.isTrackDownloaded();
                            }
                        }
                    }

                    if (isNetworkConnected ||
                            !mPlayPauseShowsPlay ||
                            isAvailableOffline)
                    {
                        toggleBetweenPlayAndPause();
                    }
                }
                break;

                // PAUSE acts only while playing; it never starts playback.
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (mPlayPauseShowsPlay == false)
                        toggleBetweenPlayAndPause();
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    if (isMediaKey && (mCurrentPlayable != null)) {
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                            skipToNextTrack();
                        }
                        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                            skipToPreviousTrack(false);
                        }
                    }
                }
                break;
            }

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public boolean isNavDrawerOpen() {
        return mLeftDrawerLayout.isDrawerOpen(mLeftDrawerList);
    }

    public boolean closeNavDrawerIfOpen() {
        if (mLeftDrawerLayout.isDrawerOpen(mLeftDrawerList)) {
            mLeftDrawerLayout.closeDrawer(mLeftDrawerList);
            return true;
        }
        return false;
    }

    public boolean openNavDrawerIfClosed() {
        if (!mLeftDrawerLayout.isDrawerOpen(mLeftDrawerList)) {
            mLeftDrawerLayout.openDrawer(mLeftDrawerList);
            return true;
        }
        return false;
    }

    public boolean closePlayerIfOpen() {
        if (mBottomDrawer.isOpened()) {
            mBottomDrawer.close();
            return true;
        }
        return false;
    }

    /**
     * Determine if the device is a tablet
     * @param context Context
     * @return True if a tablet; false if a handset
     */
    public static boolean isTablet(Context context) {
        // Compares the screen-size bits of screenLayout: LARGE and XLARGE screens count as
        // tablets, SMALL and NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Ignored until a program's tracks are loaded.
     */
    private void setNewPlayerDisplayMode(UserPreferencesV2.PlayerDisplayMode newMode) {
        if (mCurrentProgramTracksList == null) {
            return;
        }

        // When switching to a new display mode scroll the player's top edge back down to be fully visible
        mPlayerDisplayMode = newMode;
        mPlayerContentScrollView.scrollTo(0, 0);

        layoutPlayerBasedOnDisplayMode();
    }

    /**
     * The recent-program items show names from StringCache, so the names for the recent non-JF ids
     * are checked first. If any are missing, the menu is not shown now;
     * fetchProgramWithLanguageNameInBackground reopens it once they are cached. The popup is
     * rebuilt from player_options_menu each time, and every item and sub-item passes through
     * showMenuItem, which shows, enables, ticks or retitles it.
     */
    private void onDisplayPlayerOptionsMenu() {
        final ArrayList<String> recentProgramIds = UserPreferencesV2.getInstance().getRecentProgramIds();
        ArrayList<String> nonJfIds = new ArrayList<>();
        for (String programId : recentProgramIds) {
            if (JFVideoDetailActivity.isJfVideoProgramId(programId)) {
                continue; // skip over JF video programs
            }
            nonJfIds.add(programId);
        }

        boolean areCached = StringCache.areProgramWithLanguageNamesCached(nonJfIds);
        if (!areCached) {
            fetchProgramWithLanguageNameInBackground(nonJfIds);
            return;
        }

        final MenuBuilder menuBuilder = new MenuBuilder(this);
        final MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.player_options_menu, menuBuilder);
        // Anchored to the player's options button, with icons forced visible.
        final MenuPopupHelper menuPopup = new MenuPopupHelper(this, menuBuilder, mPlayerOptionsMenuButton);
        menuPopup.setForceShowIcon(true);
        // Program name, language and pictures are read when an item is tapped, not when the menu
        // opened.
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                String programName = (mCurrentPlayable == null) ? null : mCurrentPlayable.getProgramName();
                String language = (mCurrentPlayable == null) ? null : mCurrentPlayable.getLanguageName();
                String categoryPicture = mCurrentCategoryPictureFileName;
                String programPicture = mCurrentProgramPictureFileName;
                String originalLanguageName = mCurrentProgramPrefix;

                switch (item.getItemId()) {
                    case R.id.mnuPlayerShowProgramDetail:
                        doCmdShowProgramDetail(mCurrentProgramId);
                        break;

                    case R.id.mnuPlayerDownloadProgram:
                        doCmdDownloadProgram(mCurrentProgramId);
                        break;

                    case R.id.mnuPlayerDeleteProgram:
                        doCmdDeleteProgram(mCurrentProgramId, programName);
                        break;

                    case R.id.mnuPlayerAddToFavorites:
                        doCmdAddToFavorites(mCurrentProgramId);
                        break;

                    case R.id.mnuPlayerRemoveFromFavorites:
                        doCmdRemoveFromFavorites(mCurrentProgramId);
                        break;

                    case R.id.mnuPlayerSelectRecentProgram1:
                        doCmdRecentProgram(1);
                        break;

                    case R.id.mnuPlayerSelectRecentProgram2:
                        doCmdRecentProgram(2);
                        break;

                    case R.id.mnuPlayerSelectRecentProgram3:
                        doCmdRecentProgram(3);
                        break;

                    case R.id.mnuPlayerSelectRecentProgram4:
                        doCmdRecentProgram(4);
                        break;

                    case R.id.mnuPlayerSelectRecentProgram5:
                        doCmdRecentProgram(5);
                        break;

                    case R.id.mnuPlayerClearPlayer:
                        doCmdClearPlayer();
                        break;

                    case R.id.main_menu_item_copy_script_text:
                        doCmdCopyScriptText();
                        break;

                    // Sharing options
                    case R.id.mnuPlayerShareProgramAsFiles:
                        doCmdShareProgramAsFiles(ActivityBase.this, mCurrentProgramId, programName, language);
                        break;

                    case R.id.mnuPlayerShareProgramAsLink:
                        doCmdShareProgramAsLink(mCurrentProgramId, programName, language, originalLanguageName);
                        break;

                    case R.id.mnuPlayerShareProgramAsCopyLink:
                        doCmdShareProgramAsCopyLink(mCurrentProgramId, programName, language, originalLanguageName);
                        break;

                    case R.id.mnuPlayerShareProgramAs3gpFile:
                        doCmdShareProgramAs3gpFile(mCurrentProgramId, programName, language);
                        break;

                    case R.id.mnuPlayerShareProgramAsMp3File:
                        doCmdShareProgramAsMp3File(mCurrentProgramId, programName, language, categoryPicture, programPicture);
                        break;

                    case R.id.mnuPlayerShareProgramAsZipFile:
                        doCmdShareProgramAsZipFile(mCurrentProgramId, programName, language);
                        break;

                    case R.id.mnuPlayerShareProgramAsQrCode:
                        doCmdShareProgramAsQrCode(mCurrentProgramId, programName, language, originalLanguageName);
                        break;

                    // Player display options
                    case R.id.mnuPlayerDisplayFormatPicturesAndTracklist:
                        setNewPlayerDisplayMode(UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList);
                        break;

                    case R.id.mnuPlayerDisplayFormatPicturesAndScript:
                        setNewPlayerDisplayMode(UserPreferencesV2.PlayerDisplayMode.PictureWithScript);
                        break;

                    default:
                        return false;
                }
                return true;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) { }
        });

        // Only one level of sub-menus is visited.
        for (int i=0; i < menuBuilder.size(); ++i) {
            MenuItem menuItem = menuBuilder.getItem(i);
            showMenuItem(menuItem);

            final Menu subMenu = menuItem.getSubMenu();
            if ((subMenu != null) && (subMenu.size() > 0)) {
                // Show all sub-items
                for (int j=0; j<subMenu.size(); ++j) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    showMenuItem(subMenuItem);
                }
            }
        }

        menuPopup.show();
    }

    /**
     * Load the program-with-language names into the cache on a background thread and then
     * display the player options menu
     */
    private void fetchProgramWithLanguageNameInBackground(final ArrayList<String> programIds)
    {
        Log.d(LOG_TAG, "fetchProgramWithLanguageNameInBackground: START");

        // A background-priority thread fills the cache, and ids without a name are only logged.
        // isFinishing is checked before posting and again on the UI thread, because the activity
        // can finish in between.
        new Thread() {
            @Override
            public void run() {

                // Run at background priority since this is not critical work
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Call the cache to load the results
                for (String programId : programIds) {

                    // Skip the Jesus Film program
                    if (JFVideoDetailActivity.isJfVideoProgramId(programId)) {
                        continue;
                    }

                    String programWithLanguageName = StringCache.getProgramWithLanguageName(ActivityBase.this, programId);

                    if (programWithLanguageName == null) {
                        Log.e(LOG_TAG, "fetchProgramWithLanguageNameInBackground: Could not find name for programId=" + programId);
                    }
                }

                // Move back on the main UI thread if the activity is still alive, to display the menu
                if (isFinishing()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (isFinishing()) {
                            return;
                        }

                        Log.d(LOG_TAG, "fetchProgramWithLanguageNameInBackground: END");
                        onDisplayPlayerOptionsMenu();
                    }
                });
            }
        }.start();
    }

    /**
     * Decide whether a player menu item is shown and enabled, whether it is checked,
     * and set the titles of the recent program items
     */
    private void showMenuItem(MenuItem item)
    {
        // Every item starts hidden and disabled, and only the cases below can turn it on, so
        // unlisted items stay hidden. For example, mnuPlayerSelectRecentProgram3 needs at least
        // three recent ids and a cached name for the third; with two recent ids it stays hidden.
        boolean enabled = false;
        String dynamicTitle = null;
        boolean allowMenuItemToBeChecked = false;

        // Set enabled to "true" if any of the following conditions apply
        boolean currentProgramIsAvailable = (mCurrentProgramId != null);
        ArrayList<String> recentList = UserPreferencesV2.getInstance().getRecentProgramIds();
        boolean foundRecent;
        boolean currentProgramInFavorites = (mCurrentProgramId != null) && ProgramCommon.programIsInFavorites(mCurrentProgramId);

        boolean canDownloadCurrentProgram = (mCurrentProgramId != null) && TrackUtils.canDownloadProgram(mCurrentProgramTracksList);

        // Legacy GRN programs cannot be downloaded
        if (mCurrentProgramIsLegacyGrnProgram) {
            canDownloadCurrentProgram = false;
        }

        switch (item.getItemId()) {
            case R.id.mnuPlayerRemoveFromFavorites:
                enabled = (mCurrentProgramId != null) && currentProgramInFavorites;
                break;
            case R.id.mnuPlayerAddToFavorites:
                enabled = (mCurrentProgramId != null) && !currentProgramInFavorites;
                break;
            case R.id.mnuPlayerDownloadProgram:
                enabled = (mCurrentProgramId != null) && canDownloadCurrentProgram;
                break;
            case R.id.mnuPlayerSharePlayback:
            case R.id.mnuPlayerPlayFullScreen:
            case R.id.mnuPlayerClearPlayer:
            case R.id.mnuPlayerShowProgramDetail:
            case R.id.mnuPlayerShareProgramAsFiles:
            case R.id.mnuPlayerShareProgramAsLink:
            case R.id.mnuPlayerShareProgramAsQrCode:
            case R.id.mnuPlayerShareProgramAsCopyLink:
            case R.id.main_menu_item_copy_script_text:
                enabled = (mCurrentProgramId != null);
                break;
            // The 3GP share depends only on the loaded program's has-3gp flag.
            case R.id.mnuPlayerShareProgramAs3gpFile:
                enabled = mCurrentProgramHas3gp;
                break;
            case R.id.mnuPlayerShareProgramAsZipFile:
            case R.id.mnuPlayerShareProgramAsMp3File:
                enabled = (mCurrentProgramId != null);
                break;
            case R.id.mnuPlayerDeleteProgram:
                enabled = (mCurrentProgramId != null) && ProgramCommon.programHasDownloadedFiles(mCurrentProgramId);
                break;
            case R.id.mnuPlayerDisplayFormatPicturesAndScript:
                enabled = currentProgramIsAvailable;
                allowMenuItemToBeChecked = (mPlayerDisplayMode == UserPreferencesV2.PlayerDisplayMode.PictureWithScript);
                break;
            case R.id.mnuPlayerDisplayFormatPicturesAndTracklist:
                enabled = currentProgramIsAvailable;
                allowMenuItemToBeChecked = (mPlayerDisplayMode == UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList);
                break;

            case R.id.mnuPlayerSelectRecentProgram1:
                foundRecent = recentList.size() > 0;
                // Names come from StringCache, which onDisplayPlayerOptionsMenu filled first; a
                // null name hides the item.
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(0)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            case R.id.mnuPlayerSelectRecentProgram2:
                foundRecent = recentList.size() > 1;
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(1)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            case R.id.mnuPlayerSelectRecentProgram3:
                foundRecent = recentList.size() > 2;
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(2)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            case R.id.mnuPlayerSelectRecentProgram4:
                foundRecent = recentList.size() > 3;
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(3)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            case R.id.mnuPlayerSelectRecentProgram5:
                foundRecent = recentList.size() > 4;
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(4)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            // The sixth recent item appears whenever any recent program exists.
            case R.id.mnuPlayerSelectRecentProgram6:
                enabled = recentList.size() > 0;
                break;
        }

        // Apply the decision on whether to show the menu
        item.setEnabled(enabled).setVisible(enabled);

        // Set the choice as checked, if appropriate
        if (allowMenuItemToBeChecked) {
            Log.d(LOG_TAG, item.getTitle() + " set checked");
            item.setChecked(true);
        }

        // Change the title if it was set above
        if (dynamicTitle != null) {
            item.setTitle(dynamicTitle);
        }
    }

    /**
     * Add the selected program to the list of favorites
     */
    private void doCmdAddToFavorites(String programId)
    {
        UserPreferences.getInstance().addToFavorites(programId);
    }

    /**
     * Close the program on the audio player and hide it, if it is visible
     */
    private void doCmdClearPlayer()
    {
        // Stop the playback of the current program
        if (mCurrentProgramId != null) {
            // stopPlaybackIfProgramInList compares against mCurrentProgramId, so this list always
            // matches while a program is loaded.
            ArrayList<String> programIdList = new ArrayList<>();
            programIdList.add(mCurrentProgramId);

            stopPlaybackIfProgramInList(programIdList);
        }

        // Close the drawer and make it invisible
        mBottomDrawer.close();
        mBottomDrawer.setVisibility(View.GONE);
        mBottomDrawerFiller.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
    private void doCmdCopyScriptText()
    {
        // Build the text string from the current track and place it on the clipboard
        if ((mCurrentTrackInProgram >= 0) && (mCurrentTrackInProgram < mCurrentProgramTracksList.size())) {
            String bibleVerses = mCurrentProgramTracksList.get(mCurrentTrackInProgram).getTrackBibleRef();
            String trackScript = mCurrentProgramTracksList.get(mCurrentTrackInProgram).getTrackScript();

            // The reference and script are trimmed and joined by CRLF, and either may be missing.
            // For example, " Ref 1:2 " and " Text " give "Ref 1:2\r\nText", while a track with
            // neither shows the error toast.
            String combinedStr = "";

            if (bibleVerses != null) {
                combinedStr += bibleVerses.trim();
            }

            if (trackScript != null) {
                if (combinedStr.length() > 0) {
                    combinedStr += "\r\n";
                }

                combinedStr += trackScript.trim();
            }

            if (combinedStr.length() == 0) {
                Toast.makeText(this, R.string.copy_script_text_error, Toast.LENGTH_SHORT).show();
            } else {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is "URL", and the confirmation reuses the copied-URL message
                // string.
                ClipData clip = ClipData.newPlainText("URL", combinedStr);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(this, R.string.copy_url_message, Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, R.string.copy_script_text_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Issue the command to remove files of a program the user has downloaded
     *
     * @param programId the program to delete files from
     * @param programName the program name to display in the toast
     */
    private void doCmdDeleteProgram(final String programId, final String programName)
    {
        // Ask the user to confirm this action and delete
        askAndThenDeleteProgram(programId, programName);
    }

    /**
     * Start downloading the current program
     *
     * @param programId program ID (the current program is downloaded)
     */
    private void doCmdDownloadProgram(String programId)
    {
        // Ask the user to confirm this action and download
        askAndThenDownloadProgram(mCurrentProgramId);
    }

    /**
     * Opens the full-screen player with the program id under the "ProgramId" extra; the id is null
     * when no program is loaded.
     */
    private void doCmdPlayFullScreen()
    {
        Intent intent = new Intent(this, PlayerFullScreenActivity.class);
        intent.putExtra("ProgramId", mCurrentProgramId);
        startActivity(intent);
    }

    /**
     * Select the program that was previously played
     * @param recentId one-based index of the recent program to open
     */
    private void doCmdRecentProgram(int recentId)
    {
        int recentArrayIndex = recentId - 1;

        ArrayList<String> recentList = UserPreferencesV2.getInstance().getRecentProgramIds();

        // Indices beyond the stored recent list do nothing.
        if (recentArrayIndex < recentList.size()) {

            final String programId = recentList.get(recentArrayIndex);

            // Handle a DBP program differently because it is not loaded from the database
            if (DbpCommon.isDbpProgramId(programId)) {

                // DbpCommon takes the language, version and drama flag apart from the program id
                // for the viewer.
                Intent intent = new Intent(this, DbpViewerActivity.class);
                intent.putExtra("DbpLanguageId", DbpCommon.getDbpLanguageIdFromProgramId(programId));
                intent.putExtra("DbpVersionId", DbpCommon.getDbpVersionIdFromProgramId(programId));
                intent.putExtra("DbpIsDrama", DbpCommon.getDbpIsDramaFromProgramId(programId));
                startActivity(intent);

            } else {

                // Load the program from the database in the background, then play it or show its details
                new Thread() {
                    @Override
                    public void run() {

                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        // The database load happens off the UI thread. On the UI thread, unless
                        // the activity is finishing, the program is played or its detail screen
                        // opened.
                        final ProgramDataType program = ProgramDataType.loadFromDatabase(ActivityBase.this, programId);

                        if (isFinishing()) {
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (ActivityBase.this.isFinishing()) {
                                    return;
                                }

                                if (ProgramCommon.canPlayProgram(program)) {
                                    ProgramCommon.playProgram(ActivityBase.this, program);
                                } else {
                                    doCmdShowProgramDetail(programId);
                                }
                            }
                        });
                    };
                }.start();
            }
        }
    }

    /**
     * Remove the program from the list of favorites
     */
    private void doCmdRemoveFromFavorites(String programId)
    {
        UserPreferences.getInstance().removeFromFavorites(programId);
    }

    /**
     * Share the selected program by copying its link
     */
    private void doCmdShareProgramAsCopyLink(String menuProgramId, String menuProgramName, String menuLanguageName, String menuProgramNamePrefix)
    {
        // A ProgramDataType is built from just the four menu values; the share helper receives
        // nothing else about the program.
        ProgramDataType menuProgram = new ProgramDataType();
        menuProgram.setProgramId(menuProgramId);
        menuProgram.setProgramName(menuProgramName);
        menuProgram.setLanguageName(menuLanguageName);
        menuProgram.setPrefix(menuProgramNamePrefix);
        ProgramCommon.shareProgramAsCopyLink(this, menuProgram, null);
    }

    /**
     * Share the selected program using the QR Code
     */
    private void doCmdShareProgramAsQrCode(String menuProgramId, String menuProgramName, String menuLanguageName, String menuProgramNamePrefix)
    {
        // Same four-value program as the link shares; the player is closed before the QR screen
        // opens with the share URL.
        ProgramDataType menuProgram = new ProgramDataType();
        menuProgram.setProgramId(menuProgramId);
        menuProgram.setProgramName(menuProgramName);
        menuProgram.setLanguageName(menuLanguageName);
        menuProgram.setPrefix(menuProgramNamePrefix);

        closePlayerIfOpen();

        Intent intent = new Intent(this, QrCodeActivity.class);
        String url = ProgramCommon.getShareUrlForGrnAudioProgram(menuProgram);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Share the files of the selected program
     */
    private void doCmdShareProgramAsFiles(Context context, String menuProgramId, String menuProgramName, String menuLanguageName)
    {
        ProgramCommon.shareProgramAsFiles(context, menuProgramId, menuProgramName, menuLanguageName);
    }

    /**
     * Share the selected program as a download link (via another application such as email or social media)
     */
    private void doCmdShareProgramAsLink(String menuProgramId, String menuProgramName, String menuLanguageName, String menuProgramNamePrefix)
    {
        ProgramDataType menuProgram = new ProgramDataType();
        menuProgram.setProgramId(menuProgramId);
        menuProgram.setProgramName(menuProgramName);
        menuProgram.setLanguageName(menuLanguageName);
        menuProgram.setPrefix(menuProgramNamePrefix);
        ProgramCommon.shareProgramAsLink(this, menuProgram, null);
    }

    /**
     * Share the selected program as a 3GP file (via another application such as email or social media)
     */
    private void doCmdShareProgramAs3gpFile(String menuProgramId, String menuProgramName, String menuLanguageName)
    {
        // The returned task is kept so that onPausePlaybackHandling can stop it; the MP3 and ZIP
        // shares keep theirs the same way.
        mDownload3gpFileTask = ProgramCommon.shareProgramAs3gpFile(this, menuProgramId, menuProgramName, menuLanguageName);
    }

    /**
     * Share a single MP3 file for the selected program
     */
    private void doCmdShareProgramAsMp3File(String menuProgramId, String menuProgramName, String menuLanguageName, String menuProgramNamePrefix, String snackbarMessage)
    {
        mCombineTracksTask = ProgramCommon.shareProgramTracksAsOneFile(this, menuProgramId, menuProgramName, menuLanguageName, menuProgramNamePrefix, snackbarMessage);
    }

    /**
     * Share the selected program as a ZIP file
     */
    private void doCmdShareProgramAsZipFile(String menuProgramId, String menuProgramName, String menuLanguageName)
    {
        mCompressProgramsTask = ProgramCommon.shareProgramAsZipFile(this, menuProgramId, menuProgramName, menuLanguageName);
    }

    /**
     * Issue the command to open the program detail for the selected program
     */
    private void doCmdShowProgramDetail(String programId)
    {
        // Close the player if it is open
        closePlayerIfOpen();

        // The bottom drawer is closed before the detail screen opens with the id under
        // "ProgramId".
        Intent intent = new Intent(this, ProgramDetailActivity.class);
        intent.putExtra("ProgramId", programId);
        startActivity(intent);
    }

    /**
     * Present a dialog box to confirm the request to delete the files for the program
     * @param programId program ID of the program to delete
     * @param programName program name displayed to the user (without a prefix), for display purposes
     */
    private void askAndThenDeleteProgram(final String programId, final String programName)
    {
        // Display the dialog confirming the required action
        mDeleteProgramDialog = showDeleteProgramDialog(programId, programName,
            new Runnable() {
                @Override
                public void run() {

                    // The dialog is no longer shown
                    mDeleteProgramDialog = null;
                    mDeleteProgramDialogIsToBeShown = false;

                    // Delete the program files
                    deleteProgram(programId, programName);
                }
            },
            new Runnable() {
                @Override
                public void run()
                {
                    // The dialog is no longer shown
                    mDeleteProgramDialog = null;
                    mDeleteProgramDialogIsToBeShown = false;
                }
            });

        // Set after the dialog is created, and both runnables clear it, so it stays true exactly
        // while the prompt is unanswered; onSaveInstanceState records it for recreation.
        mDeleteProgramDialogIsToBeShown = true;
    }

    /**
     * Delete a single program as requested by the user
     *
     * @param programId program ID of the program to delete
     * @param programName program name displayed to the user (without a prefix), for display purposes
     */
    private void deleteProgram(final String programId, final String programName)
    {
        // Stops any running download of the program before its files are deleted. The listener
        // clears the task field and shows a toast only when the task reports failure with at least
        // one program counted. The field also lets onPause tell the task that the activity is
        // stopping.
        ArrayList<String> programIds = new ArrayList<>();
        programIds.add(programId);

        // Stop the download of the program if it is downloading
        ProgramCommon.stopDownloadIfProgramInList(programIds);

        // Initiate the task to delete the files
        mDeleteProgramsTask = new DeleteProgramsTask(
            this,
            programIds,
            new DeleteProgramsTask.DeleteProgramsCompleteListener()
            {

                @Override
                public void onDeleteProgramsComplete(boolean result, ArrayList<String> successProgramIds, int totalMb, int numPrograms)
                {
                    mDeleteProgramsTask = null;

                    if (!result && (numPrograms > 0)) {
                        String formatStr = getString(R.string.error_unable_to_remove_programs);
                        String completeStr = String.format(formatStr, programName);
                        Toast.makeText(ActivityBase.this, completeStr, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        // Run the task in the background
        mDeleteProgramsTask.executeConcurrently();
    }

    /**
     * Display the dialog box that asks the user to confirm deleting the program
     *
     * @param programId program ID of the program to delete
     * @param programName program name displayed to the user (without a prefix), for display purposes
     * @param runnableForDeletingPrograms runnable to execute on the main thread if the dialog is confirmed
     * @param runnableForAbandoningDelete runnable to execute on the main thread if the dialog is abandoned
     */
    private Dialog showDeleteProgramDialog(final String programId, final String programName,
          final Runnable runnableForDeletingPrograms, final Runnable runnableForAbandoningDelete)
    {
        // Both buttons and cancel run their runnable through runOnUiThread; since dialog callbacks
        // already arrive on the UI thread, the runnable runs at once. Back or a touch outside the
        // dialog counts as Cancel.
        final Activity baseActivity = this;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.confirm_delete_program), programName));

        builder.setPositiveButton(getString(R.string.delete_menu_option),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Run the action
                    baseActivity.runOnUiThread(runnableForDeletingPrograms);

                    dialog.dismiss();
                }
            });

        builder.setNegativeButton(R.string.dialog_cancel,
             new DialogInterface.OnClickListener()
             {
                 public void onClick(DialogInterface dialog, int id)
                 {
                    // User cancelled the dialog: no program is to be deleted
                    baseActivity.runOnUiThread(runnableForAbandoningDelete);

                    dialog.dismiss();
                 }
             }
         );

        // Treat cancelling the dialog the same as the "Cancel" button
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                // Cancelled the dialog by touching outside the dialog
                baseActivity.runOnUiThread(runnableForAbandoningDelete);
            }
        });

        AlertDialog deleteConfirmationDialog = builder.create();
        deleteConfirmationDialog.show();
        return deleteConfirmationDialog;
    }

    /**
     * Verify if the requestor wishes to download the program and then proceed with the download
     *
     * @param programId the program to download
     */
    private void askAndThenDownloadProgram(final String programId)
    {
        // Ask the user to confirm the download action
        final Runnable runnableForRequestingStatus = new Runnable() {

            @Override
            public void run()
            {
                sendDownloadStatusRequest();
            }
        };

        // askAboutDownloadIfSpaceIsLow receives a confirm runnable and an abandon runnable;
        // confirming starts the download with a callback that asks the service for status. The
        // flag records whether a dialog object came back, so onResume asks again only when a
        // prompt was up.
        mDownloadProgramDialog = ProgramCommon.askAboutDownloadIfSpaceIsLow(this,
            new Runnable() {
                @Override
                public void run()
                {
                    // The dialog is no longer shown
                    mDownloadProgramDialog = null;
                    mDownloadProgramDialogIsToBeShown = false;

                    ProgramCommon.downloadProgram(ActivityBase.this, programId, runnableForRequestingStatus);
                }
            },
            new Runnable() {
                @Override
                public void run()
                {
                    // The dialog is no longer shown
                    mDownloadProgramDialog = null;
                    mDownloadProgramDialogIsToBeShown = false;
                }
            });

        mDownloadProgramDialogIsToBeShown = (mDownloadProgramDialog != null);
    }

    /**
     * Verify if the requestor wishes to download the track and then proceed with the download
     *
     * @param trackId the track to download
     */
    private void askAndThenDownloadTrack(final int trackId)
    {
        // Start the request on a separate thread and ask the user on the UI thread
        new Thread() {

            @Override
            public void run()
            {
                // The thread only hops back to the UI thread, and each step checks isFinishing
                // first. The prompt uses mDownloadProgramDialog and its flag, and confirming
                // downloads the track from whichever program is current at that moment.
                if (isFinishing()) {
                    return;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        if (isFinishing()) {
                            return;
                        }

                        final Runnable runnableForRequestingStatus = new Runnable() {

                            @Override
                            public void run()
                            {
                                sendDownloadStatusRequest();
                            }
                        };

                        // Ask the user to confirm the download action before proceeding
                        mDownloadProgramDialog = ProgramCommon.askAboutDownloadIfSpaceIsLow(
                            ActivityBase.this,
                            new Runnable() {
                                @Override
                                public void run()
                                {
                                    // The dialog is no longer shown
                                    mDownloadProgramDialog = null;
                                    mDownloadProgramDialogIsToBeShown = false;

                                    ProgramCommon.downloadTrack(ActivityBase.this, mCurrentProgramId, trackId, runnableForRequestingStatus);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run()
                                {
                                    // The dialog is no longer shown
                                    mDownloadProgramDialog = null;
                                    mDownloadProgramDialogIsToBeShown = false;
                                }
                            });

                        mDownloadProgramDialogIsToBeShown = (mDownloadProgramDialog != null);
                    }
                });
            }
        }.start();
    }

    /**
     * Ask the background download service to reply with the current download status of the program.
     */
    private void sendDownloadStatusRequest()
    {
        // Starts DownloadService with the status action and the current program id, which may be
        // null. DownloadStatusReceiver handles the service's STATUS broadcasts.
        Intent downloadStatusRequestIntent = new Intent(ActivityBase.this, DownloadService.class);
        downloadStatusRequestIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS");
        downloadStatusRequestIntent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", mCurrentProgramId);
        startService(downloadStatusRequestIntent);
    }

    /**
     * Return the download status for the selected track or null if status is not available
     *
     * @param trackId the track ID to search for
     * @return null or the status of the selected track
     */
    TrackDownloadStatus getTrackDownloadStatus(int trackId)
    {
        // Linear search over the tracks, reading the status at the same index; null when the id is
        // not found or nothing is loaded.
        TrackDownloadStatus returnVal = null;

        if (mCurrentProgramTracksList != null) {

            int statusArrayIndex = 0;

            for (TrackDataType track : mCurrentProgramTracksList) {
                if (trackId == track.getTrackId()) {
	                returnVal = mTrackStatusList.get(statusArrayIndex);
                	break;
                }
                statusArrayIndex++;
            }
        }

        return returnVal;
    }

    /**
     * Get the data structure to relate track ID to its track number in the program track list
     *
     * @return an instance of the hash map class to map track ID to track position, or null if the program track list is not initialized
     */
    private HashMap<Integer,Integer> getTrackMap()
    {
        // Built once per status broadcast, so each row lookup is a hash hit instead of a scan.
        // With duplicate track ids the later index wins, because put overwrites.
        HashMap<Integer,Integer> trackMap = null;

        if (mCurrentProgramTracksList != null) {

            trackMap = new HashMap<>();
            int statusArrayIndex = 0;

            for (TrackDataType track : mCurrentProgramTracksList) {
                trackMap.put(track.getTrackId(), statusArrayIndex);
			    statusArrayIndex++;
		    }
	    }

        return trackMap;
    }

    /**
     * Return the download status for the selected track or null if status is not available
     *
     * @param trackId the track ID to search for
     * @param trackMap or null. This is the track ID-to-track position data structure to complete the search more efficiently
     * @return null or the status of the selected track
     */
    private TrackDownloadStatus getDownloadStatusFromTrackId(int trackId, HashMap<Integer, Integer> trackMap)
    {
        // Null for a null map or an id not in it.
        TrackDownloadStatus returnVal = null;

        if (trackMap != null) {
            Integer position = trackMap.get(trackId);
            if (position != null) {
                returnVal = mTrackStatusList.get(position);
            }
        }

        return returnVal;
    }

    /**
     * Update the track's download status
     *
     * @param trackId the track ID to update
     * @param percentage the download percentage
     * @param status the download status
     * @return true if the stored percentage or status changed
     */
    boolean setTrackDownloadStatus(int trackId, int percentage, Downloadable.Status status)
    {
        // Returns true only when percentage or status actually changed, so callers redraw a row
        // only on a real change; for example, 40 percent followed by 40 percent again gives true,
        // then false. A Success report marks the track downloaded even when nothing else changed.
        // A track list must be loaded.
        boolean returnVal = false;

        int statusArrayIndex = 0;

        for (TrackDataType track : mCurrentProgramTracksList) {
            if (trackId == track.getTrackId()) {

                TrackDownloadStatus downloadStatus = mTrackStatusList.get(statusArrayIndex);

                // Mark the track as downloaded once the download succeeded
                if (status == Downloadable.Status.Success) {
                    track.setTrackDownloaded(true);
                }

                if ((downloadStatus.getPercentage() != percentage) || (downloadStatus.getStatus() != status)) {
                    downloadStatus.setPercentage(percentage);
                    downloadStatus.setStatus(status);
                    returnVal = true;
                }

                break;
            }
            statusArrayIndex++;
        }

        return returnVal;
    }

    /**
     * Initiate the download of any required supporting pictures for the tracks in the current program
     */
    protected void downloadAnyRequiredPictures()
    {
        // Does nothing before a program's picture lists are loaded.
        if (mCurrentProgramTrackPictureList != null) {
            PictureDownloader.downloadAnyRequiredPictures(TrackPictureDataType.getPicturesFromTrackPictureList(mCurrentProgramTrackPictureList));
        }
    }

    /**
     * Return true if the device in landscape mode
     * @return true if in landscape mode
     */
    public boolean deviceIsInLandscapeMode()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

	/**
	 * Shows the track list for PictureWithTrackList or the script for PictureWithScript, keeps the
	 * gallery's script flag in step, and hides the list while the drawer is closed. It then waits
	 * for the drawer's next layout pass: 200 ms after it, the playing track is scrolled into view,
	 * the controls overlay resized and the controls shown, and only then is
	 * mPlayerLayoutInProgress cleared. The listener removes itself, so it fires once per call.
	 */
	private void layoutPlayerBasedOnDisplayMode() {
		
		Log.d(LOG_TAG, "layoutPlayerBasedOnDisplayMode called");
		mPlayerLayoutInProgress = true;
		mPlayerFullScreenButton.setVisibility(View.VISIBLE);
		mTrackPictureLayout.setVisibility(View.VISIBLE);
		mPlayerContentScrollView.setVisibility(View.VISIBLE);
		
		mTrackListView.setVisibility(
				(mPlayerDisplayMode == PlayerDisplayMode.PictureWithTrackList) ? View.VISIBLE : View.GONE);

		mTrackScriptTextView.setVisibility(
				(mPlayerDisplayMode == PlayerDisplayMode.PictureWithScript) ? View.VISIBLE : View.GONE);
		
		// keep the gallery's script display in step with the current display mode
		if (mTrackPictureGalleryAdapter != null) {
			boolean shouldDisplayScript = shouldDisplayScriptInGallery();
			if (shouldDisplayScript != mTrackPictureGalleryAdapter.getDisplayScript()) {
				mTrackPictureGalleryAdapter.setDisplayScript(shouldDisplayScript);
				mTrackPictureGalleryAdapter.notifyDataSetChanged();
			}
		}
		
		if (!mBottomDrawer.isOpened()) {
			Log.d(LOG_TAG, "layoutPlayerBasedOnDisplayMode hides track listview");
			mTrackListView.setVisibility(View.GONE);
		}
		
		// once the drawer has been laid out, reposition the track list and resize the controls overlay
		mBottomDrawer.setOnLayoutCompleteListener(new SlidingDrawer.OnLayoutCompleteListener() {
			
			@Override
			public void onLayoutComplete() {
				Log.d(LOG_TAG, "mBottomDrawer.onLayoutComplete called");
				mBottomDrawer.setOnLayoutCompleteListener(null);
				mBottomDrawer.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollCurrentTrackIntoViewIfAppropriate();
						resizeControlsOverlay();
						showControlsAndRestartTimer(false);
						mPlayerLayoutInProgress = false;
					}
				}, 200);
			}
			
		});
	}

	/**
	 * Sends TOGGLE_PLAY and flips the buttons at once instead of waiting for the service. With
	 * play showing (true), playback is starting, so updatePlayPauseInUI(true) shows pause. The
	 * next playback update then sets the confirmed state.
	 */
	private void toggleBetweenPlayAndPause() {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.TOGGLE_PLAY");
		PlaybackService.passIntentToService(ActivityBase.this, context, i);
		updatePlayPauseInUI(mPlayPauseShowsPlay);
	}

	/**
	 * If the service is running with the app in front, it is sent a STATUS request. Otherwise an
	 * empty CHANGE broadcast, marked as a status reply, is sent locally, so
	 * PlaybackChangeNameReceiver clears the saved program and hides the player.
	 */
	private void sendPlayerStatusRequest() {
		Context context = getApplicationContext();
		if (PlaybackService.isServiceRunningAndAppInForeground()) {
			Intent i = new Intent(context, PlaybackService.class);
			i.setAction("net.landerio.fivefishv2.playbackservice.STATUS");
			PlaybackService.passIntentToService(ActivityBase.this, context, i);
		} else {
			Intent i = new Intent("net.landerio.fivefishv2.playbackservice.CHANGE");
			i.putExtra("PLAYABLE_TYPE", (Parcelable) null);
			i.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST", true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
	}

	/**
	 * The local value is recorded at once; playback updates overwrite it with the service's rate.
	 */
	private void setPlaybackSpeed(float speed) {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.SET_PLAYBACK_SPEED");
		i.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", speed);
		PlaybackService.passIntentToService(ActivityBase.this, context, i);
		mPlaybackSpeed = speed;
	}

	/**
	 * Seeks relative to the seek bar's progress, which playback updates set in the same units as
	 * the track duration. Posted to the main looper because the held-skip timer calls this from
	 * its own thread, and this way the seek bar is read on the UI thread. For example, at 30000
	 * with 5000 to skip the target is 25000. A remote client gets a seek that keeps its play
	 * state; otherwise SEEK_TO goes to the service.
	 */
	private void skipBackward(final int msecToSkip) {
		// post this call to the handler, so that it runs on the main UI thread
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {				
				int position = mPlayerSeekBar.getProgress() - msecToSkip;
				if (CastEventsReceiver.getRemoteMediaClient() != null) {
					MediaSeekOptions options = new MediaSeekOptions.Builder()
					.setPosition(position)
					.setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
					.build();
					CastEventsReceiver.getRemoteMediaClient().seek(options);
				} else {
					Context context = getApplicationContext();
					Intent i = new Intent(context, PlaybackService.class);
					i.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
					i.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", position);
					PlaybackService.passIntentToService(null, context, i);
				}
			}
		});
	}

	/**
	 * Mirror of skipBackward; for example, 30000 plus 10000 gives 40000.
	 */
	private void skipForward(final int msecToSkip) {
		// post this call to the handler, so that it runs on the main UI thread
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {				
				int position = mPlayerSeekBar.getProgress() + msecToSkip;
				if (CastEventsReceiver.getRemoteMediaClient() != null) {
					MediaSeekOptions options = new MediaSeekOptions.Builder()
					.setPosition(position)
					.setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
					.build();
					CastEventsReceiver.getRemoteMediaClient().seek(options);
				} else {
					Context context = getApplicationContext();
					Intent i = new Intent(context, PlaybackService.class);
					i.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
					i.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", position);
					PlaybackService.passIntentToService(null, context, i);
				}
			}
		});
	}

	/**
	 * EXTRA_FORCE_PREV_TRACK carries isFromUser: true from a gallery swipe, false from the button
	 * and the media key.
	 */
	private void skipToPreviousTrack(boolean isFromUser) {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.PLAYPREVIOUS");
		i.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_FORCE_PREV_TRACK", isFromUser);
		PlaybackService.passIntentToService(ActivityBase.this, context, i);
	}

	private void skipToNextTrack() {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.PLAYNEXT");
		PlaybackService.passIntentToService(ActivityBase.this, context, i);
	}

	/**
	 * startPlaying is sent as IS_PLAYING: list taps pass true, and gallery swipes while paused
	 * pass false.
	 */
	private void skipToTrack(int trackIndex, boolean startPlaying) {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.SET_TRACK_INDEX");
		i.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_INDEX", trackIndex);
		i.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", startPlaying);
		PlaybackService.passIntentToService(this, context, i);
	}

	/**
	 * Returns the player to its empty state: play icons, placeholder titles, hidden content, bars
	 * at zero, and no program, tracks or pictures. Track and image indexes become -1, so the next
	 * program or status report fully refreshes the UI. The options menu is invalidated so its
	 * program-dependent items are evaluated again.
	 */
	private void clearPlayer() {
		mPlayPauseButtonDrawableResIdInContractedPlayer = R.drawable.ic_baseline_play_arrow_24_white;
		mPlayPauseButtonDrawableResIdInExpandedPlayer = R.drawable.exo_ic_play_circle_filled;
		mPlayPauseButtonInContractedPlayer.setImageResource(R.drawable.ic_baseline_play_arrow_24_white);
		mPlayPauseButtonInExpandedPlayer.setImageResource(mPlayPauseButtonDrawableResIdInExpandedPlayer);
		mPlayPauseShowsPlay = true;
		setProgramAndTrackTitleText(false, "", "", "");
		setPlayerContentVisibility(false);
		mPlayerCurrentPositionLabel.setText("");
		mPlayerTotalDurationLabel.setText("");
		mPlayerTimeSeparator.setVisibility(View.GONE);
		mPlayerSeekBar.setProgress(0);
		mPlayerSeekBar.setSecondaryProgress(0);
		mPlayerSeekBar.setMax(0);
		mPlayerSeekBar.setVisibility(View.GONE);
		mPlayerProgressBar.setProgress(0);
		mPlayerProgressBar.setSecondaryProgress(0);
		mPlayerProgressBar.setMax(0);
		mPlayerProgressBar.setVisibility(View.INVISIBLE);
		mCurrentPlayable = null;
		mCurrentProgramId = null;
		mCurrentCategoryPictureFileName = null;
		mCurrentProgramPictureFileName = null;
		mCurrentProgramTracksList = null;
		mCurrentProgramTrackPictureList = null;
		mCurrentTrackInProgram = -1;
		mCurrentTrackImageIndex = -1;
		supportInvalidateOptionsMenu();
	}

	/**
	 * Applies mCurrentPlayable to the UI. Titles and content visibility are set every time; the
	 * gallery page, highlighted row, script, scroll and overlay size change only when the
	 * playable's track index differs from mCurrentTrackInProgram. In that case the index is also
	 * stored in preferences, with position 0. Without a playable, placeholder titles are shown.
	 */
	private void setupPlayerUIForCurrentProgramAndTrack() {
		if ((mCurrentPlayable != null) && (mCurrentPlayable.getProgramId() != null)) {
			
			setProgramAndTrackTitleText(false,
				mCurrentPlayable.getProgramName(),
				mCurrentPlayable.getTitle(),
				mCurrentPlayable.getLanguageName());
			
			setPlayerContentVisibility(true);
			
			// determine position of current track within the tracks list of the current program
			int trackId = mCurrentPlayable.getTrackId();
			// An id missing from the loaded list maps to index 0.
			int index = getTrackIndexFromId(trackId);
			if (index != mCurrentTrackInProgram) {
				
				// update the image gallery participating in the playable UI
				if (mTrackPictureGallery != null) {
					if (index != mTrackPictureGallery.getSelectedItemPosition()) {
						mTrackPictureGallery.setSelection(index);
					}
				}
				
				// update the track listview participating in the playable UI
				if (mTrackListAdapter != null) {
					mTrackListAdapter.setRowThatIsPlaying(index);
				}
				
				mCurrentTrackInProgram = index;
				mCurrentTrackImageIndex = -1;
				
				mTrackListView.invalidateViews();
				setTrackScriptText(index);
				
				// determine if we should scroll the new track to the top for user convenience
				scrollScriptToTopIfAppropriate();
				
				// determine if we should scroll the new track to view for user convenience
				scrollCurrentTrackIntoViewIfAppropriate();
					
				resizeControlsOverlay();
				// Position 0 is saved with the new track id; later playback updates save the
				// actual position.
				UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(mCurrentTrackInProgram);
				UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0, trackId);
			}
			
		} else {
			setProgramAndTrackTitleText(false, "", "", "");
		}
	}

	// Sizes the controls overlay to match the current track picture's dimensions and padding.
	// In landscape mode the height comes from the icon row layout instead.
	private void resizeControlsOverlay() {
		
		Log.d(LOG_TAG, "resizeControlsOverlay");
		
		if (mTrackPictureGalleryAdapter == null) {
			return;
		}
		
		int imageHeight = mTrackPictureGalleryAdapter.getImageHeight();
		int imageWidth = mTrackPictureGalleryAdapter.getImageWidth();
		int imageHorizPadding = mTrackPictureGalleryAdapter.getImageHorizPadding();
		int imageVertPadding = mTrackPictureGalleryAdapter.getImageVertPadding();
		
		if (deviceIsInLandscapeMode()) {
			RelativeLayout iconRowLayout = (RelativeLayout) findViewById(R.id.control_layout);
			if (iconRowLayout == null) return;
			imageHeight = iconRowLayout.getMeasuredHeight();
			imageVertPadding = 0;
		}
		
		RelativeLayout controlsOverlay = (RelativeLayout) findViewById(R.id.controls_overlay);
		if (controlsOverlay == null) return;
		
		// The overlay keeps its previous size unless height and width are positive and neither
		// padding is negative.
		if ((imageHeight > 0) && (imageWidth > 0) && (imageHorizPadding >= 0) && (imageVertPadding >= 0)) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlsOverlay.getLayoutParams();
			lp.height = imageHeight;
			lp.width = imageWidth;
			lp.leftMargin = imageHorizPadding;
			lp.rightMargin = imageHorizPadding;
			lp.topMargin = imageVertPadding;
			lp.bottomMargin = imageVertPadding;
			controlsOverlay.setLayoutParams(lp);
		}
		
	}

	/**
	 * Uses the list's measured height divided evenly among the tracks as the row height. For
	 * example, 8 tracks in an 800 px list give 100 px rows, so track 3 scrolls to y=300. Applies
	 * only in track-list mode, and does nothing without tracks.
	 */
	private void scrollCurrentTrackIntoViewIfAppropriate() {
		
		// check for valid criteria that would allow this
		if (mCurrentProgramTracksList == null) {
			return;
		}
		
		if (mCurrentProgramTracksList.size() == 0) {
			return;
		}
		
		if (mPlayerDisplayMode == PlayerDisplayMode.PictureWithTrackList) {
			
			// here we use the list view as a proxy for a positioning element on the scroll view
			// first determine relative position of row as a ratio of height: index/count
			int count = mCurrentProgramTracksList.size();
			int height = mTrackListView.getMeasuredHeight();
			int rowHeight = height / count;
			int scrollYPos = (mCurrentTrackInProgram * rowHeight);
			mPlayerContentScrollView.smoothScrollTo(0, scrollYPos);
		}
	}

	/**
	 * In script mode, a new track's script starts at its top.
	 */
	private void scrollScriptToTopIfAppropriate() {
		if (mPlayerDisplayMode == PlayerDisplayMode.PictureWithScript) {
			mPlayerContentScrollView.scrollTo(0, 0);
		}
	}

	/**
	 * playPlayableNow is the new state; true means playing, so the buttons show pause. The list is
	 * redrawn only when the state actually flips in track-list mode, for example play showing and
	 * playPlayableNow true. While paused, play becomes a disabled icon when offline and the
	 * playing track is not downloaded. Images are set only when the contracted drawable id
	 * changes, and both buttons change together.
	 */
	private void updatePlayPauseInUI(boolean playPlayableNow) {
		
		// update display of current playing track in listview
		if ((playPlayableNow == mPlayPauseShowsPlay) && (mPlayerDisplayMode == PlayerDisplayMode.PictureWithTrackList)) {
			mTrackListView.invalidateViews();
		}
		
		// Calculate new image and values to hold the settings for:
		// - the drawable resource to present for the expanded player
		// - the drawable resource to present for the contracted player
		int imageResId, expandedImageResId;
		if (playPlayableNow) {
			mPlayPauseShowsPlay = false;
			imageResId = R.drawable.ic_baseline_pause_24_white;
			expandedImageResId = R.drawable.exo_ic_pause_circle_filled;
		} else {
			mPlayPauseShowsPlay = true;
			imageResId = R.drawable.ic_baseline_play_arrow_24_white;
			expandedImageResId = R.drawable.exo_ic_play_circle_filled;
		}
		
		// determine if the play button should be disabled - iff the network is not available
		// and the current track is not downloaded
		boolean networkIsAvailable = NetworkConnectivity.networkIsConnected(ActivityBase.this);
		boolean currentTrackIsDownloaded = false;
		if ((mTrackListAdapter != null) && (mTrackStatusList != null)) {
			int trackIndex = mTrackListAdapter.getRowThatIsPlaying();
			int count = mTrackListAdapter.getCount();
			// The row index is checked against both the adapter and the status list sizes before
			// the track is read.
			if ((trackIndex >= 0) && (trackIndex < count) && (trackIndex < mTrackStatusList.size())) {
				currentTrackIsDownloaded = mTrackListAdapter.getItem(trackIndex).isTrackDownloaded();
			}
		}		
		// Pausing is always possible, so the disabled icon is only chosen while the play icon is
		// showing.
		boolean enablePlayButton = (mPlayPauseShowsPlay) ? ((currentTrackIsDownloaded) || (networkIsAvailable)) : true;
		if (!enablePlayButton) {
			imageResId = R.drawable.ic_baseline_play_disabled_24_white;
			expandedImageResId = R.drawable.ic_baseline_play_disabled_24_white;
		}
		
		// only update the buttons when the drawable has changed
		if (imageResId != mPlayPauseButtonDrawableResIdInContractedPlayer) {
			mPlayPauseButtonDrawableResIdInContractedPlayer = imageResId;
			mPlayPauseButtonDrawableResIdInExpandedPlayer = expandedImageResId;
			mPlayPauseButtonInContractedPlayer.setImageResource(imageResId);
			mPlayPauseButtonInExpandedPlayer.setImageResource(mPlayPauseButtonDrawableResIdInExpandedPlayer);
		}
	}

	/**
	 * Loads the program on a background-priority thread. Back on the UI thread, and only if the
	 * activity is not finishing, it passes the program to ProgramCommon.playProgram with
	 * startPlayingIfReady, provided canPlayProgram accepts it.
	 */
	private void resumeLocalPlaybackAfterCastChange(final String programId, final boolean startPlayingIfReady) {
		
		Log.d(LOG_TAG, "resumeLocalPlaybackAfterCastChange: programId=" + programId + ", startPlaying=" + startPlayingIfReady);
		
		Thread t = new Thread() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				final ProgramDataType program = ProgramDataType.loadFromDatabase(ActivityBase.this, programId);
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (ProgramCommon.canPlayProgram(program)) {
							ProgramCommon.playProgram(ActivityBase.this, program, startPlayingIfReady);
						}
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Posted to the list, so it runs after the current message. The flag is on only for the
	 * synchronous measuring call, so getView skips picture work while it runs.
	 */
	private void resizeTrackListView() {
		mTrackListView.post(new Runnable() {
			public void run() {
				mIsMeasuringListViewHeight = true;
				Utility.setListViewHeightBasedOnChildren(mTrackListView);
				mIsMeasuringListViewHeight = false;
			}
		});
	}

	/**
	 * An empty programName means no program: names are cleared and both track titles show a
	 * placeholder. The placeholder reads loading when asked for or while a load task exists, and
	 * otherwise prompts to select a track. With a name, the contracted player shows "name -
	 * language", for example "Stories - Tok". Marquees are evaluated again last.
	 */
	private void setProgramAndTrackTitleText(boolean showPlaceholderText, String programName, String trackName, String languageName) {

		String placeholderText = (showPlaceholderText || (mLoadPlayerProgramDataTask != null)) ?
				getString(R.string.msg_loading_ellipses):
					getString(R.string.msg_select_track);
				
		if (programName.length() == 0) {
			mProgramAndLanguageInContractedPlayer.setText("");
			mProgramLanguageInExpandedPlayer.setText("");
			mProgramTitleInExpandedPlayer.setText("");
			mTrackTitleInContent.setText(placeholderText);
			mTrackTitleInContractedPlayer.setText(placeholderText);
		} else {
			mProgramAndLanguageInContractedPlayer.setText(programName + " - " + languageName);
			mProgramLanguageInExpandedPlayer.setText(languageName);
			mProgramTitleInExpandedPlayer.setText(programName);
			mTrackTitleInContent.setText(trackName);
			mTrackTitleInContractedPlayer.setText(trackName);
		}
		
		enableMarquees(true);
	}

	/**
	 * Marquee scrolling follows the selected state of the five title views. It is forced off while
	 * the progress spinner is up or when no program title is shown, whatever the caller asks.
	 */
	public void enableMarquees(boolean enableMarquees) {
		if ((mProgressLevel > 0) || (mProgramAndLanguageInContractedPlayer.getText().toString().trim().length() == 0)) {
			enableMarquees = false;
		}
		Log.d(LOG_TAG, "enablesMarquees: " + enableMarquees);
		mProgramAndLanguageInContractedPlayer.setSelected(enableMarquees);
		mProgramLanguageInExpandedPlayer.setSelected(enableMarquees);
		mProgramTitleInExpandedPlayer.setSelected(enableMarquees);
		mTrackTitleInContent.setSelected(enableMarquees);
		mTrackTitleInContractedPlayer.setSelected(enableMarquees);
	}

    /**
     * Counted rather than a boolean, so overlapping work keeps the spinner up: show, show, hide
     * leaves it visible, and a hide that brings the count to 0 or below hides it. The count
     * changes while holding the action bar object's monitor.
     */
    public void showIndeterminateProgressIndicator(boolean display)
    {
        synchronized (getSupportActionBar())
        {
            if (display)
            {
                mProgressLevel++;
                if (mProgressLevel == 1)
                {
                    mIndeterminateProgressBar.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                mProgressLevel--;
                if (mProgressLevel <= 0)
                {
                    mIndeterminateProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Showing waits for any layout in progress, retrying every 100 ms while the activity is
     * resumed, and then runs layoutPlayerBasedOnDisplayMode. Hiding simply hides the picture area,
     * the scroll view and the full-screen button.
     */
    private void setPlayerContentVisibility(final boolean makeVisible)
    {
        if (makeVisible)
        {
            if (!mPlayerLayoutInProgress)
            {
                layoutPlayerBasedOnDisplayMode();
            }
            else
            {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mIsRunning)
                        {
                            setPlayerContentVisibility(makeVisible);
                        }
                    }
                }, 100);
            }
        }
        else
        {
            mTrackPictureLayout.setVisibility(View.GONE);
            mPlayerContentScrollView.setVisibility(View.GONE);
            mPlayerFullScreenButton.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the track's script as HTML. It falls back to the not-available string when nothing
     * is loaded, the index is past the list, or the script is empty.
     */
    private void setTrackScriptText(int trackIndex)
    {
        String trackScript = "";
        if (mCurrentProgramTracksList != null &&
                trackIndex < mCurrentProgramTracksList.size())
        {
            TrackDataType trackData = mCurrentProgramTracksList.get(trackIndex);
            trackScript = trackData.getTrackScriptTextForDisplayAsHTML();
        }
        if (trackScript.length() == 0)
        {
            trackScript = this.getString(R.string.track_script_not_available_html);
        }
        mTrackScriptTextView.setText(Html.fromHtml(trackScript));
    }

    /**
     * Any change the user makes to the bar restarts the fade timer. During a drag the position
     * label follows the thumb, and for a track with more than one picture, the picture for that
     * point is shown as a thumbnail above the thumb.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser)
        {
            showControlsAndRestartTimer(false);
        }

        if (mUserIsDraggingProgressThumb)
        {
            //
            // Set the current position label value
            //
            mPlayerCurrentPositionLabel.setText(Utility.getFormattedTrackPositionUsingLocale(progress));

            //
            // Display the thumbnail image at the appropriate x-coordinate
            //
            if (mCurrentProgramTrackPictureList == null)
            {
                return;
            }
            // Stops when the track index lies beyond the loaded picture lists.
            if (mCurrentProgramTrackPictureList.size() <= mCurrentTrackInProgram)
            {
                return;
            }

            ArrayList<TrackPictureDataType> currentTrackPictureList =
                    mCurrentProgramTrackPictureList.get(mCurrentTrackInProgram);
            if (currentTrackPictureList.size() > 1)
            {
                // This track has multiple images associated with it, so determine which one to display
                int seekBarMax = mPlayerSeekBar.getMax();
                String pictureFilePath =
                        currentTrackPictureList.get(getTrackImageIndex(progress, seekBarMax)).getPictureFilePath();
                Bitmap bm = Utility.getBitmapFromImageFile(this, pictureFilePath);
                if (bm != null)
                {
                    ImageView thumbnailImageView = (ImageView) findViewById(R.id.player_thumbnail_image_view);
                    thumbnailImageView.setImageBitmap(bm);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) thumbnailImageView.getLayoutParams();

                    // The thumb's x position is progress over max times the bar width, capped at
                    // the bar's end. For example, 30000 of 60000 on a 600 px bar gives x=300, so a
                    // 120 px thumbnail starts at 240; the start is clamped between 0 and 480.
                    float positionRatio;
                    if (seekBarMax <= 0)
                    {
                        positionRatio = 0;
                    }
                    else
                    {
                        positionRatio = ((float) progress) / ((float) seekBarMax);
                    }

                    if (positionRatio > 1.0f)
                    {
                        positionRatio = 1.0f;
                    }

                    int scrubberXPos = (int) (seekBar.getWidth() * positionRatio);
                    thumbnailImageView.setVisibility(View.VISIBLE);
                    thumbnailImageView.measure(0, 0);
                    int thumbnailWidth = thumbnailImageView.getWidth();
                    int thumbnailHeight = thumbnailImageView.getHeight();
                    int marginLeft = scrubberXPos - thumbnailWidth / 2;
                    if (marginLeft < 0)
                    {
                        marginLeft = 0;
                    }
                    else if (marginLeft + thumbnailWidth > seekBar.getWidth())
                    {
                        marginLeft = seekBar.getWidth() - thumbnailWidth;
                    }

                    View innerContainer = findViewById(R.id.inner_player_controls_container);
                    View outerContainer = findViewById(R.id.outer_player_controls_container);
                    View thumbnailLayout = findViewById(R.id.thumbnail_layout);
                    // The top is the thumbnail layout's offset within both containers, and the
                    // image is raised 1.3 times its height above it.
                    int scrimLeft = seekBar.getLeft();
                    int top = outerContainer.getTop() + innerContainer.getTop() +
                                thumbnailLayout.getTop();
                    lp.leftMargin = scrimLeft + marginLeft;
                    double multiplier = 1.3;
                    lp.topMargin = top - (int)(multiplier * thumbnailHeight);
                    thumbnailImageView.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * If playing, playback pauses during the drag, and the earlier state is remembered so
     * onStopTrackingTouch can resume it. The controls are shown, and because a drag is now in
     * progress the fade timer is not restarted.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        Log.d(LOG_TAG, "OnSeekbarChangeListener: onStartTrackingTouch");
        mUserIsDraggingProgressThumb = true;
        mSavePlayPauseShowsPlay = mPlayPauseShowsPlay;
        if (!mSavePlayPauseShowsPlay)
        {
            toggleBetweenPlayAndPause();
        }
        showControlsAndRestartTimer(true);
    }

    /**
     * Seeks to the release position, resumes playback if it was playing before the drag, restarts
     * the fade timer and hides the scrub thumbnail. A position past the secondary progress, which
     * playback updates set from the track's download percentage, is pulled back to it: with 40
     * percent of a 200000 track downloaded, a release at 120000 seeks to 80000. A secondary of 0
     * applies no limit.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        Log.d(LOG_TAG, "OnSeekbarChangeListener: onStopTrackingTouch");
        mUserIsDraggingProgressThumb = false;

        int position = seekBar.getProgress();
        int maxLoadedTrackPosition = seekBar.getSecondaryProgress();
        if (maxLoadedTrackPosition > 0 && position > maxLoadedTrackPosition)
        {
            // Don't seek beyond the secondary progress position; use that position instead.
            position = maxLoadedTrackPosition;
            // The thumb moves back as well, so it matches the position sent.
            seekBar.setProgress(position);
        }

        Intent trackSeekIntent = new Intent(this, PlaybackService.class);
        trackSeekIntent.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
        trackSeekIntent.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", position);
        PlaybackService.passIntentToService(this, this, trackSeekIntent);

        if (!mSavePlayPauseShowsPlay)
        {
            toggleBetweenPlayAndPause();
        }

        showControlsAndRestartTimer(true);

        // Hide the thumbnail view that was shown while the user was scrubbing
        ImageView thumbnailImageView = (ImageView) findViewById(R.id.player_thumbnail_image_view);
        thumbnailImageView.setVisibility(View.GONE);
    }

    private boolean playerControlsAreShown()
    {
        return mPlayerControlsLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when the controls are already in the requested state. Fading out makes them
     * invisible only when the animation ends. Fading in shows them at once, hides the thin
     * progress bar, and hides the skip buttons when the gallery's parent is narrower than 280 dp;
     * for example, 720 px at a density of 3 is 240 dp, so they are hidden.
     */
    private void showPlayerControlsWithFade(final boolean show)
    {
        //
        // Toggle the visibility of the player controls based on the parameter
        //
        if (show != playerControlsAreShown())
        {
            Animation fade_animation;
            if (show)
                fade_animation = AnimationUtils.loadAnimation(this, R.anim.player_controls_fade_in);
            else
                fade_animation = AnimationUtils.loadAnimation(this, R.anim.player_controls_fade_out);

            if (!show)
            {
                fade_animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        mPlayerControlsLayout.setVisibility(View.INVISIBLE);
                        // The thin bar shows only once a duration has been set; clearPlayer sets
                        // its max to 0.
                        mPlayerProgressBar.setVisibility(mPlayerProgressBar.getMax() != 0 ?
                                View.VISIBLE : View.INVISIBLE);
                        mPlayerControlsLayout.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
            mPlayerControlsLayout.startAnimation(fade_animation);

            if (show)
            {
                // Hide the skip buttons if the gallery's parent layout is narrower than 280dp.
                if (mTrackPictureGalleryAdapter != null)
                {
                    RelativeLayout galleryParentLayout = (RelativeLayout) findViewById(R.id.player_exploded_info_layout);
                    if (galleryParentLayout != null)
                    {
                        boolean hideSkipButtons =
                                PixelUtils.convertPixelsToDp(galleryParentLayout.getMeasuredWidth()) < 280.0f;
                        mSkipForwardButton.setVisibility(hideSkipButtons ? View.GONE :
                                View.VISIBLE);
                        mSkipBackwardButton.setVisibility(hideSkipButtons ? View.GONE :
                                View.VISIBLE);
                    }
                }
                mPlayerControlsLayout.setVisibility(View.VISIBLE);
                mPlayerProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The controls may fade only when no drag and no held skip is in progress.
     */
    private boolean shouldHideControls()
    {
        return (!mUserIsDraggingProgressThumb && !skipButtonIsDown());
    }

    private void cancelHideControlsTimer()
    {
        if (mHideControlsTimer != null)
        {
            Log.d(LOG_TAG, "cancelHideControlsTimer: cancels the timer");
            mHideControlsTimer.cancel();
            mHideControlsTimer = null;
        }
    }

    /**
     * Always cancels the pending fade; show=true also fades the controls in. A new 5 s timer is
     * scheduled unless a drag or held skip is in progress. The timer runs on its own thread, so it
     * posts to the gallery to reach the UI thread, and it checks shouldHideControls again there
     * because a drag may have started meanwhile.
     */
    private void showControlsAndRestartTimer(boolean show)
    {
        Log.d(LOG_TAG, "showControlsAndRestartTimer: showControls=" + show);

        //
        // Cancel the existing timer
        //
        cancelHideControlsTimer();
        if (show)
        {
            showPlayerControlsWithFade(true);
        }

        if (shouldHideControls())
        {
            //
            // Fade out the controls if no touch activity occurs for a while
            //

            Log.d(LOG_TAG, "showControlsAndRestartTimer: restarts the timer");
            mHideControlsTimer = new Timer();
            final long FADE_DELAY = 5000;
            mHideControlsTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    mTrackPictureGallery.post(new
                            Runnable()
                            {
                                public void run()
                                {
                                    if (shouldHideControls())
                                    {
                                        Log.d(LOG_TAG, "showControlsAndRestartTimer: fades out the controls");
                                        showPlayerControlsWithFade(false);
                                    }
                                }
                            });
                }
            }, FADE_DELAY);

        }
    }

    /**
     * Switches to the full player: expanded handle, action bar hidden and window full screen,
     * track list (in list mode) and gallery shown, controls shown, nav drawer locked closed. A
     * status request follows so the UI reflects the service at once.
     */
    @Override
    public void onDrawerOpened()
    {
        Log.d(LOG_TAG, "onDrawerOpened: isOpened=" + mBottomDrawer.isOpened());

        mPlayerHandleWhenContracted.setVisibility(View.GONE);
        mPlayerHandleWhenExpanded.setVisibility(View.VISIBLE);

        // Hide the action bar
        getSupportActionBar().hide();
        showStatusBar(false);

        if (mPlayerDisplayMode == UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList)
        {
            mTrackListView.setVisibility(View.VISIBLE);
        }

        mTrackPictureGallery.setVisibility(View.VISIBLE);
        resizeTrackListView();

        showControlsAndRestartTimer(true);

        mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Request the current player status.
        sendPlayerStatusRequest();
    }

    /**
     * Reverses the handle, bars and nav drawer lock set by onDrawerOpened; the track list and
     * gallery are left as they are.
     */
    @Override
    public void onDrawerClosed()
    {
        Log.d(LOG_TAG, "onDrawerClosed: isOpened=" + mBottomDrawer.isOpened());

        mPlayerHandleWhenContracted.setVisibility(View.VISIBLE);
        mPlayerHandleWhenExpanded.setVisibility(View.GONE);

        getSupportActionBar().show();
        showStatusBar(true);

        mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Checked 100 ms later, so the bars follow the drawer's state at that time.
     */
    @Override
    public void onScrollStarted()
    {
        Log.d(LOG_TAG, "onScrollStarted: isOpened=" + mBottomDrawer.isOpened());

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mBottomDrawer.isOpened())
                {
                    getSupportActionBar().hide();
                    showStatusBar(false);
                }
                else
                {
                    getSupportActionBar().show();
                    showStatusBar(true);
                }
            }
        }, 100);
    }

    /**
     * Same delayed check as onScrollStarted, run after the drag ends.
     */
    @Override
    public void onScrollEnded()
    {
        Log.d(LOG_TAG, "onScrollEnded: isOpened=" + mBottomDrawer.isOpened());

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mBottomDrawer.isOpened())
                {
                    getSupportActionBar().hide();
                    showStatusBar(false);
                }
                else
                {
                    getSupportActionBar().show();
                    showStatusBar(true);
                }
            }
        }, 100);
    }

    @SuppressLint("NewApi")
    private void showStatusBar(boolean showIt)
    {
        if (showIt)
        {
            Utility.setWindowFullscreenOff(this);
        }
        else
        {
            Utility.setWindowFullscreen(this);
        }
    }

    private boolean skipButtonIsDown()
    {
        return mSkipButtonDownTimer != null;
    }

    private void cancelSkipButtonDownTimer()
    {
        if (mSkipButtonDownTimer != null)
        {
            mSkipButtonDownTimer.cancel();
            mSkipButtonDownTimer = null;
        }
    }

    /**
     * Repeats every 275 ms on the timer's thread, starting 275 ms after the long press. Ticks 1 to
     * 18 skip 2.75 s, and from tick 19, about 5.2 s into the hold, each skips 10 s. The field
     * check makes a tick that is already running when cancel clears the field do nothing.
     */
    private void startSkipButtonDownTimer(boolean skipForward)
    {
        final long INITIAL_DELAY_MSEC = 275;
        final long REPEATING_INTERVAL_MSEC = 275;

        mSkipDirectionIsForward = skipForward;
        mSkipCount = 0;

        mSkipButtonDownTimer = new Timer();
        mSkipButtonDownTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (mSkipButtonDownTimer != null)
                    {
                        // Skip a larger amount once the button has been held down for a while
                        mSkipCount++;
                        int skipMsec = mSkipCount <= 18 ? 2750 : 10000;
                        if (mSkipDirectionIsForward)
                        {
                            skipForward(skipMsec);
                        }
                        else
                        {
                            skipBackward(skipMsec);
                        }
                    }
                }
            }, INITIAL_DELAY_MSEC, REPEATING_INTERVAL_MSEC);
    }

    private void cancelDownloadStatusCheckTimer()
    {
        if (mDownloadStatusCheckTimer != null)
        {
            Log.d(LOG_TAG, "cancelDownloadStatusCheckTimer");
            mDownloadStatusCheckTimer.cancel();
            mDownloadStatusCheckTimer = null;
        }
    }

    /**
     * Polls every 2 s after a 20 ms start, from the timer thread. A status request is sent only
     * while a program is loaded with at least one track not yet downloaded; once all are
     * downloaded, ticks send nothing. onPausePlaybackHandling cancels it.
     */
    private void restartDownloadStatusCheckTimer()
    {
        Log.d(LOG_TAG, "restartDownloadStatusCheckTimer");
        mDownloadStatusCheckTimer = new Timer();
        final long INITIAL_DELAY_MSEC = 20;
        final long REPEATING_INTERVAL_MSEC = 2000;
        mDownloadStatusCheckTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                if (mDownloadStatusCheckTimer == null ||
                        mCurrentProgramTracksList == null)
                {
                    return;
                }

                // Check the download progress only if all tracks have not yet been downloaded
                boolean allTracksHaveBeenDownloaded = true;
                for (int track = 0;
                     track < mCurrentProgramTracksList.size(); track++)
                {
                    TrackDataType trackData = mCurrentProgramTracksList.get(track);
                    if (!trackData.isTrackDownloaded())
                    {
                        allTracksHaveBeenDownloaded = false;
                        break;
                    }
                }
                if (!allTracksHaveBeenDownloaded)
                {
                    // Request the download status.
                    sendDownloadStatusRequest();
                }
            }
        }, INITIAL_DELAY_MSEC, REPEATING_INTERVAL_MSEC);
    }

    /**
     * With the drawer closed, events pass straight through. A touch inside the controls schedules
     * a controls refresh and fade-timer restart 100 ms after ACTION_UP, and the event itself still
     * goes on to the superclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e)
    {
        Log.d(LOG_TAG, "dispatchTouchEvent");

        if (!mBottomDrawer.isOpened())
        {
            return super.dispatchTouchEvent(e);
        }

        boolean hitControls = Utility.hitTest(mPlayerControlsLayout, e);
        boolean hitGallery = Utility.hitTest(mTrackPictureGallery, e);
        boolean hitFullScreenImage = hitGallery && !Utility.hitTest(mPlayerControlsLayout, e);
        boolean playerControlsVisible = mPlayerControlsLayout.getVisibility() == View.VISIBLE;
        if (hitControls)
        {
            // Restart the timer that hides the controls
            if (e.getActionMasked() == MotionEvent.ACTION_UP)
            {
                mRootView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showControlsAndRestartTimer(true);
                    }
                }, 100);
            }
            if (!playerControlsVisible)
            {
                return super.dispatchTouchEvent(e);
            }
            if (!playerControlsVisible && !hitFullScreenImage)
            {
                Log.d(LOG_TAG, "dispatchTouchEvent: IGNORE TAP");
                return true;
            }
            return super.dispatchTouchEvent(e);
        }

        return super.dispatchTouchEvent(e);
    }

    /**
     * Brackets each scroll of the player content, so playback updates are ignored while it lasts.
     */
    private void setScrollListeners()
    {
        mPlayerContentScrollView.setOnBeginScrollListener(new ResponsiveScrollView.OnBeginScrollListener()
        {
            @Override
            public void onBeginScroll()
            {
                mTouchIsDown = true;
            }
        });

        mPlayerContentScrollView.setOnEndScrollListener(new ResponsiveScrollView.OnEndScrollListener()
        {
            @Override
            public void onEndScroll()
            {
                mTouchIsDown = false;
            }
        });
    }

    /**
     * Starts the request at once when no scaler is running and nothing is queued; otherwise
     * appends it for PictureDownloadCompleteReceiver to start when the running scale completes.
     * Only one scale runs at a time. getView can queue the same target repeatedly, and the
     * duplicates are skipped when dequeued because their output file exists by then.
     */
    private void addBitmapScalerRequestToQueue(boolean sourceFromAssets,
                                               String sourcePath,
                                               String sourceFileName,
                                               Dimensions bmDimensionsRequired,
                                               String destFileName)
    {
        BitmapScalerRequest bitmapScalerRequest = new BitmapScalerRequest(sourceFromAssets,
                sourcePath,
                sourceFileName,
                bmDimensionsRequired,
                destFileName);

        synchronized (mBitmapScalerRequestQueue)
        {
            if (!mBitmapScalerTaskActive &&
                    mBitmapScalerRequestQueue.size() == 0)
            {
                mBitmapScalerTaskActive = true;
                createNewBitmapScalerTask(bitmapScalerRequest);
            }
            else
            {
                mBitmapScalerRequestQueue.add(bitmapScalerRequest);
            }
        }
    }

    /**
     * The intent given to the task carries the PICTURE_COMPLETE action and the source name.
     * PictureDownloadCompleteReceiver treats such an intent, which lacks
     * EXTRA_FROM_PICTURE_DOWNLOADER, as a finished scale and starts the next queued request.
     */
    private void createNewBitmapScalerTask(BitmapScalerRequest bitmapScalerRequest)
    {
        Intent intent = new Intent("net.landerio.fivefishv2.picturedownloader.PICTURE_COMPLETE");
        intent.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_PICTURE_FILENAME",
                bitmapScalerRequest.mSourceFileName);
        // Execute the task
        new BitmapScalerTask(bitmapScalerRequest.mSourceFromAssets,
                bitmapScalerRequest.mSourcePath,
                bitmapScalerRequest.mBmDimensionsRequired.getWidth(),
                bitmapScalerRequest.mBmDimensionsRequired.getHeight(),
                bitmapScalerRequest.mDestFileName,
                intent)
            .executeConcurrently();
    }

    /**
     * Progress becomes a percentage of seekBarMax (0 when the max is 0), and the pictures'
     * duration percentages are added up until the sum exceeds it. For pictures of 30, 50 and 20
     * percent, 45000 of 60000 is 75 percent: 30 is not above 75 but 80 is, so the index is 1. A
     * percentage at or beyond the total gives the last index, and loading guarantees each track
     * has at least one picture.
     */
    private int getTrackImageIndex(int progress, int seekBarMax)
    {
        // Return the index of the image whose accumulated percentage duration ranges exceed the
        // percentage progress of the seek bar.
        float progressPercent = 0;
        if (seekBarMax != 0)
        {
            progressPercent = (float) ((progress * 100.0) / seekBarMax);
        }
        ArrayList<TrackPictureDataType> trackImageList =
                mCurrentProgramTrackPictureList.get(mCurrentTrackInProgram);
        float lastTrackImagePercent = 0;
        int imageIndex = 0;
        for (int imageIndexLoop = 0; imageIndexLoop < trackImageList.size (); imageIndexLoop++)
        {
            TrackPictureDataType trackImageData = trackImageList.get(imageIndexLoop);
            lastTrackImagePercent += trackImageData.getPercentageOfTrackDuration();
            if (progressPercent < lastTrackImagePercent)
            {
                return imageIndex;
            }
            imageIndex++;
        }
        return trackImageList.size() - 1;
    }

    protected void onNavDrawerOpened() {
        // overridden by children
    }

    protected void onNavDrawerClosed() {
        // overridden by children
    }

    /**
     * Hooks for subclasses that show help overlays: the first fills the inflated overlay's views,
     * and the second places them and is called again after each layout pass.
     */
    protected void initialiseOverlayElements(String overlayName) {    }

    protected void positionOverlayElements(String overlayName) {    }

    /**
     * Treats a database file of 1,000,000 bytes or less as missing or damaged; File.length is 0
     * for a file that does not exist. On failure it returns false at once and posts a
     * non-cancelable dialog to the UI thread, shown only while no such dialog exists. Its OK
     * lowers the app instance count and restarts at SplashscreenActivity with CLEAR_TOP and
     * NEW_TASK.
     */
    protected boolean verifyDatabaseExistence() {
        Log.d(LOG_TAG, "verifyDatabaseExistence");

        int threshold = 1000000;
        File databaseFile = new File(FiveFishDatabaseHelper.getDatabaseAbsoluteFileName());
        if(databaseFile.length() > threshold) {
            return true;
        } else {
            Log.d(LOG_TAG, "verifyDatabaseExistence: Fails. DB size is " + databaseFile.length());
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mDatabaseDeletedDialog == null) {
                        FBATrackingHelper.getInstance().logError(LOG_TAG, "verifyDatabaseExistence reported missing or corrupt database");
                        AlertDialog.Builder confirmClearBuilder = new AlertDialog.Builder(ActivityBase.this);
                        confirmClearBuilder.setTitle(R.string.alert_title_database_deleted);
                        confirmClearBuilder.setMessage(R.string.alert_message_database_deleted);
                        confirmClearBuilder.setCancelable(false);

                        confirmClearBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SystemInfoHelper.decrementAppInstanceCount();

                                // Go to splashscreen
                                Intent splashscreenIntent = new Intent(ActivityBase.this, SplashscreenActivity.class);
                                splashscreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(splashscreenIntent);
                                finish();

                                mDatabaseDeletedDialog.dismiss();
                                mDatabaseDeletedDialog = null;
                            }
                        });
                        mDatabaseDeletedDialog = confirmClearBuilder.create();
                        mDatabaseDeletedDialog.show();
                    }
                }
            });
            return false;
        }
    }

    /**
     * Checks whether the UI language has changed since it was last seen and, if so,
     * resets the string cache and starts a ResetProgramFeedDatesIfNeededTask.
     */
    private void testForUiLanguageChanged() {
        // Once we have kicked off the language change process no need to resubmit another
        if(uiLanguageChangedTestingIsProgress) {
            return;
        }

        // Test the current interface language against the one that was recorded last time
        String currentUiLanguageCode = SystemInfoHelper.getLocaleAsInterfaceLanguage();

        // The stored tag is written only when ResetProgramFeedDatesIfNeededTask finishes, so a
        // language stays unprocessed until a reset completes.
        if(currentUiLanguageCode.equals(UserPreferencesV2.getInstance().getLastSeenUiLanguageTag())) {
            return;
        }
        // Commence resetting for the new UI language
        Log.d(LOG_TAG, "Commence resetting UI language to: " + currentUiLanguageCode);
        // The string cache is reset on the UI thread before the database work starts.
        StringCache.resetAfterUiLanguageChanged();

        uiLanguageChangedTestingIsProgress = true;
        new ResetProgramFeedDatesIfNeededTask().executeConcurrently();
    }

	/**
	 * Loads the playing program off the UI thread into fields that shadow the activity's, then
	 * copies them over together in onPostExecute on the UI thread, so the activity never sees a
	 * half-built program. The program id is read from preferences when the task runs;
	 * PlaybackChangeNameReceiver stores it just before starting the task.
	 */
	private class LoadPlayerProgramDataTask extends ConcurrentAsyncTask<Void, Void, Boolean> {

        private ProgramDataType mCurrentProgramData;
        private String mCurrentProgramId;
        private ArrayList<TrackDataType> mCurrentProgramTracksList;
        private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;
        private String mCurrentCategoryPictureFileName;
        private String mCurrentProgramPictureFileName;

        @Override
        protected void onPreExecute() {
        	// Shows the loading placeholder; setProgramAndTrackTitleText also chooses loading
        	// while mLoadPlayerProgramDataTask is set.
        	setProgramAndTrackTitleText(true, "", "", "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mCurrentProgramId = UserPreferencesV2.getInstance().getCurrentPlayingProgramId();
            if(mCurrentProgramId == null) {
                // No saved program, or no database row, returns false. onPostExecute then leaves
                // the activity's program fields unchanged but still refreshes the titles.
                return false;
            }

            Log.d(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: START");
            mCurrentProgramData = ProgramDataType.loadFromDatabase(ActivityBase.this, mCurrentProgramId);
            if(mCurrentProgramData == null) {
                Log.d(LOG_TAG, "LoadPlayerProgramDataTask: doInBackground: programId cannot be found in database: " + mCurrentProgramId);
                return false;
            }

            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getTrackListForProgram");
            mCurrentProgramTracksList = TrackUtils.getTrackListForProgram(ActivityBase.this, mCurrentProgramId, true);

            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getTrackPictureListForProgram");
            mCurrentProgramTrackPictureList = TrackUtils.getTrackPictureListForProgram(mCurrentProgramId);

            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getPictureFileNameForProgram");
            mCurrentCategoryPictureFileName = getPictureFileNameForProgramCategory(mCurrentProgramId);

            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getPictureFileNameForProgram");
            mCurrentProgramPictureFileName = getPictureFileNameForProgram(mCurrentProgramId);

            // Use the track's own picture where a track has no pictures
            for(int trackCount = 0; trackCount < mCurrentProgramTracksList.size(); trackCount++) {
                // Expects one inner picture list per track, in the same order as the tracks.
                if(mCurrentProgramTrackPictureList.get(trackCount).size() == 0) {
                    String trackPictureFileName = mCurrentProgramTracksList.get(trackCount).getTrackPictureFileName();
                    mCurrentProgramTrackPictureList.get(trackCount).add(new TrackPictureDataType(trackPictureFileName, 100.0f));
                }
            }

            Log.d(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: END");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(success) {
                // The fields are swapped in together, and the status list is rebuilt from the new
                // tracks so the parallel-index rule holds.
                ActivityBase.this.mCurrentProgramId = mCurrentProgramId;
                ActivityBase.this.mCurrentProgramTracksList = mCurrentProgramTracksList;
                ActivityBase.this.mCurrentProgramTrackPictureList = mCurrentProgramTrackPictureList;
                ActivityBase.this.mCurrentCategoryPictureFileName = mCurrentCategoryPictureFileName;
                ActivityBase.this.mCurrentProgramPictureFileName = mCurrentProgramPictureFileName;
                mTrackStatusList = getTrackStatusListFromTracksList();
                mCurrentProgramHas3gp = mCurrentProgramData.getHas3gp();
                mCurrentProgramPrefix = mCurrentProgramData.getPrefix();
                mCurrentProgramIsLegacyGrnProgram = mCurrentProgramData.isLegacyGrnProgram();

                downloadAnyRequiredPictures();

                // While a cast session is active, the local player drawer is hidden.
                if(CastEventsReceiver.getRemoteMediaClient() != null) {
                    Log.d(LOG_TAG, "LoadPlayerProgramDataTask: hiding our player since casting is active");
                    mBottomDrawer.close();
                    mBottomDrawer.setVisibility(View.GONE);
                    mBottomDrawerFiller.setVisibility(View.GONE);
                }

                populateTrackListView(mCurrentProgramData);
                initTrackPictureGallery();

                // Restore the row that is playing
                if(mTrackListAdapter != null) {
                    // mCurrentTrackInProgram still holds its earlier value here. It is reset to -1
                    // just below, and setupPlayerUIForCurrentProgramAndTrack then sets the actual
                    // playing row.
                    mTrackListAdapter.setRowThatIsPlaying(mCurrentTrackInProgram);
                }

                // onResume cleared the program: its pending track download prompt (none shown yet) needs the one loaded here
                if (mDownloadTrackDialogIsToBeShown && mDownloadTrackDialog == null) {
                    mDownloadTrackDialogIsToBeShown = false;
                    new TrackDownloadThread(ActivityBase.this, mTrackIdToDownload).start();
                }
            }
            // Clearing the task field before the UI refresh lets the titles leave the loading
            // placeholder, and the index reset makes setupPlayerUIForCurrentProgramAndTrack treat
            // the track as new.
            mLoadPlayerProgramDataTask = null;
            mCurrentTrackInProgram = -1;
            mCurrentTrackImageIndex = -1;
            setupPlayerUIForCurrentProgramAndTrack();
        }

        @Override
        protected void onCancelled() {
            Log.d(LOG_TAG, "LoadPlayerProgramDataTask:onCancelled");
            // Clears the field only if no newer task has replaced this one.
            if (mLoadPlayerProgramDataTask == this)
                mLoadPlayerProgramDataTask = null;
            super.onCancelled();
        }
	}

    /**
     * Returns the index of the item whose rate equals playbackRate exactly; exact comparison works
     * because 0.25, 0.5, 0.75, 1.25, 1.5 and 2.0 are all exact in binary. The 1.00 case records
     * its index and then falls through to default, so an unmatched rate such as 0.8 returns the
     * 1.00 item, or 0 when there is none. Items with other ids count as 1.0.
     */
    public static int getPlaybackSpeedMenuIndex(PopupMenu popup, float playbackRate) {
        int playbackSpeedIndex = 0;
        final int menuCount = popup.getMenu().size();
        for( int i = 0; i < menuCount; i++){
            MenuItem item = popup.getMenu().getItem(i);
            float currentItemPlaybackRate;
            switch (item.getItemId()) {
                case R.id.playback_speed_0_25:
                    currentItemPlaybackRate = 0.25f;
                    break;
                case R.id.playback_speed_0_50:
                    currentItemPlaybackRate = 0.5f;
                    break;
                case R.id.playback_speed_0_75:
                    currentItemPlaybackRate = 0.75f;
                    break;
                case R.id.playback_speed_1_00:
                    // Normal speed is the fallback when no item matches
                    playbackSpeedIndex = i;
                default:
                    currentItemPlaybackRate = 1.0f;
                    break;
                case R.id.playback_speed_1_25:
                    currentItemPlaybackRate = 1.25f;
                    break;
                case R.id.playback_speed_1_50:
                    currentItemPlaybackRate = 1.5f;
                    break;
                case R.id.playback_speed_2_00:
                    currentItemPlaybackRate = 2.0f;
                    break;
            }

            if(playbackRate == currentItemPlaybackRate) {
                playbackSpeedIndex = i;
                break;
            }
        }
        return playbackSpeedIndex;
    }

    /**
     * Relabels the seven items from the exo_controls_playback_speeds array, slowest first, finding
     * each by its rate. An array of any other length keeps the titles from the menu resource.
     */
    public static void updatePlaybackSpeedMenuItemNames(Context context, PopupMenu popup) {
        String[] speeds = context.getResources().getStringArray(R.array.exo_controls_playback_speeds);
        if(speeds.length == 7) {
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 0.25f)).setTitle(speeds[0]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 0.5f)).setTitle(speeds[1]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 0.75f)).setTitle(speeds[2]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 1.00f)).setTitle(speeds[3]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 1.25f)).setTitle(speeds[4]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 1.50f)).setTitle(speeds[5]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 2.00f)).setTitle(speeds[6]);
        }
    }

    public void registerAudioSampleListView(ListView listView) {
        mAudioSampleListView = listView;
    }

    public void unregisterAudioSampleListView() {
        mAudioSampleListView = null;
    }

    /**
     * Tapping the language already loaded toggles between pause and resume. Tapping another
     * language stops the current sample, cancels any download and starts a download for the new
     * one, observed through update(). After a failed download, even the same language starts over.
     * Playback itself begins when the downloader reports data.
     */
    public void onClickPlayOrPauseAudioSample(String languageId) {
        if(mAudioSampleCurrentLanguageBeingPlayed != null && !mAudioSampleDownloadFailed) {
            // Same language: pause or resume
            if (mAudioSampleCurrentLanguageBeingPlayed.equals(languageId)) {
                if(mAudioSamplePlayerIsRunning) {
                    pauseAudioSample();
                } else {
                    resumeAudioSample();
                }
                return;
            } else if(mAudioSamplePlayerIsRunning) {
                stopAudioSample();
            }
        }

        // At this point it's time to download the sample
        // Stop any existing download
        if(mAudioSampleDownloaderTask != null) {
            mAudioSampleDownloaderTask.cancel(true);
            mAudioSampleDownloaderTask = null;
        }

        // Commence download and register with observer
        mAudioSampleDownloaderTask = new AudioSampleDownloader(languageId);
        mAudioSampleDownloadObservable = mAudioSampleDownloaderTask.getObservable();
        mAudioSampleDownloadObservable.addObserver(this);

        // Commence download
        mAudioSampleDownloadFailed = false;
        mAudioSampleDownloaderTask.executeConcurrently();
        // update() drops notifications whose language differs from this value, so a replaced
        // download's later notifications are ignored.
        mAudioSampleCurrentLanguageBeingPlayed = languageId;
        mAudioSamplePlayerIsRunning = false;
    }

    /**
     * Called by the downloader's observable. BLOCK_READ and FILE_COMPLETE both try to play the
     * file; playAudioSample ignores files under 10000 bytes and the file already loaded, so
     * playback starts once enough data has arrived and later blocks do not restart it. A failure
     * shows a toast, records the failure and refreshes the sample list.
     */
    @Override
    public void update(Observable downloadObservable, Object data) {
        if(mAudioSampleCurrentLanguageBeingPlayed == null) {
            return;
        }

        if(!(downloadObservable instanceof AudioSampleDownloader.DownloadNotification)) {
            return;
        }

        AudioSampleDownloader.DownloadNotification downloadUpdate = (AudioSampleDownloader.DownloadNotification) downloadObservable;
        if(!downloadUpdate.getLanguageId().equals(mAudioSampleCurrentLanguageBeingPlayed)) {
            return;
        }

        switch(downloadUpdate.getStatusCode()) {
            case BLOCK_READ:
                playAudioSample(downloadUpdate.getFullFileName());
                break;
            case FILE_COMPLETE:
                // All done
                mAudioSampleDownloaderTask = null;
                playAudioSample(downloadUpdate.getFullFileName());
                break;
            case DOWNLOAD_FAILED:
                mAudioSampleDownloaderTask = null;
                mAudioSampleDownloadFailed = true;
                Toast.makeText(this, getString(R.string.toast_audio_sample_download_failed), Toast.LENGTH_SHORT).show();
                if(mAudioSampleListView != null) {
                    mAudioSampleListView.invalidateViews();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs audio focus. On an IOException the data source is forgotten and focus released,
     * leaving the sample stopped.
     */
    private void playAudioSample(String fileName) {
        if(mAudioSampleMediaPlayerDataSource != null && mAudioSampleMediaPlayerDataSource.equals(fileName)) {
            if(mAudioSampleListView != null) {
                mAudioSampleListView.invalidateViews();
            }
            return;
        }
        File audioSampleFile = new File(fileName);
        // File.length is 0 for a missing file, so this check also covers a download that has not
        // created the file yet.
        if(audioSampleFile.length() < 10000) {
            Log.e(LOG_TAG, "Unable to play sample because file does not exist or is too small: " + fileName + ", size=" + Long.toString(audioSampleFile.length()));
            return;
        }
        if(getAudioFocus()) {
            Log.d(LOG_TAG, "playAudioSample with filename:" + fileName);
            mAudioSampleMediaPlayer.reset();
            try {
                mAudioSampleMediaPlayerDataSource = fileName;
                mAudioSampleMediaPlayer.setDataSource(fileName);
                mAudioSampleMediaPlayer.prepare();
                mAudioSampleMediaPlayer.start();
                mAudioSamplePlayerIsRunning = true;
                if(mAudioSampleListView != null) {
                    mAudioSampleListView.invalidateViews();
                }
                // The completion listener is set after start; onCompletion stops and forgets the
                // sample.
                mAudioSampleMediaPlayer.setOnCompletionListener(this);

                // Log to tracking unless this file was the last one played
                if(mAudioSampleLastPlayedSampleFileName == null || !mAudioSampleLastPlayedSampleFileName.equals(fileName)) {
                    mAudioSampleLastPlayedSampleFileName = fileName;

                    FBATrackingHelper.getInstance().logSamplePlayerStartEvent(LOG_TAG, mAudioSampleCurrentLanguageBeingPlayed, new File(fileName).getName());
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to play sample: " + fileName);
                e.printStackTrace();
                mAudioSampleMediaPlayerDataSource = null;
                releaseAudioFocus();
            }
        }
    }

    /**
     * pause can throw IllegalStateException when the player is not in a pausable state; that is
     * ignored and the sample is marked paused either way.
     */
    private void pauseAudioSample() {
        try {
            mAudioSampleMediaPlayer.pause();
        } catch(IllegalStateException e) {
            // NOP
        }
        releaseAudioFocus();
        mAudioSamplePlayerIsRunning = false;
        if(mAudioSampleListView != null) {
            mAudioSampleListView.invalidateViews();
        }
    }

    /**
     * Resets the player and forgets both the file and the language, so the next tap on any
     * language downloads afresh. Called on pause, completion, focus loss and language switches.
     */
    private void stopAudioSample() {
        try {
            mAudioSampleMediaPlayer.reset();
        } catch(IllegalStateException e) {
            // NOP
        }
        releaseAudioFocus();
        mAudioSampleMediaPlayerDataSource = null;
        mAudioSampleCurrentLanguageBeingPlayed = null;
        mAudioSamplePlayerIsRunning = false;
        if(mAudioSampleListView != null) {
            mAudioSampleListView.invalidateViews();
        }
    }

    /**
     * Resumes only a paused, loaded sample, and only after audio focus is granted.
     */
    private void resumeAudioSample() {
        if(mAudioSampleCurrentLanguageBeingPlayed != null && mAudioSampleMediaPlayerDataSource != null && !mAudioSamplePlayerIsRunning) {
            if (getAudioFocus()) {
                Log.d(LOG_TAG, "resumeAudioSample with filename:" + mAudioSampleMediaPlayerDataSource);
                try {
                    mAudioSampleMediaPlayer.start();
                    mAudioSamplePlayerIsRunning = true;
                    if(mAudioSampleListView != null) {
                        mAudioSampleListView.invalidateViews();
                    }
                    mAudioSampleMediaPlayer.setOnCompletionListener(this);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unable to resume sample: " + mAudioSampleMediaPlayerDataSource);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requests full focus with this activity as listener; only AUDIOFOCUS_REQUEST_GRANTED counts
     * as success.
     */
    @SuppressLint("NewApi")
    private boolean getAudioFocus() {
        int result = Utility.requestAudioFocus(this, AudioManager.AUDIOFOCUS_GAIN, this);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private void releaseAudioFocus() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if(am != null) {
            am.abandonAudioFocus(this);
        }
    }

    /**
     * Any loss of focus, even a transient or duckable one, stops the sample outright.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("PhoneCallListener", "onAudioFocusChange:" + Integer.toString(focusChange));
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS:
                stopAudioSample();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopAudioSample();
    }

    /**
     * Fixed at false, so the gallery never shows the script and the API 19 relayout in
     * onItemSelected never runs.
     */
    private boolean shouldDisplayScriptInGallery() {
        return false;
    }

    /**
     * Backs the player's track list with the activity's own track list object, so changes such as
     * setTrackDownloaded show on the next redraw. The superclass holds no items; getCount and
     * getItem read mRowList. Rows show a scaled thumbnail, the title, the duration, a language
     * name for tracks in another language, and the button and fader from
     * updateDownloadStatusForViewHolder.
     */
    class PlayerTrackListAdapter extends ArrayAdapter<TrackDataType> {
        private ArrayList<TrackDataType> mRowList;
        private int mLayoutId;
        private int mRowThatIsPlaying;
        private String mProgramLanguageId;
        private int mNumLanguagesInProgram;

        @Override
        public int getCount() {
            return mRowList.size();
        }

        public PlayerTrackListAdapter(Context context, int resource,
                                      int textViewResourceId,
                                      ArrayList<TrackDataType> mRowList,
                                      String currentLanguageId,
                                      int numLanguagesInProgram) {
            super(context, resource, textViewResourceId);
            this.mLayoutId = resource;
            this.mRowList = mRowList;
            mRowThatIsPlaying = -1;
            this.mProgramLanguageId = currentLanguageId;
            this.mNumLanguagesInProgram = numLanguagesInProgram;
        }

        /**
         * -1 when nothing is playing or the stored row lies outside the list.
         */
        public int getRowThatIsPlaying() {
            if (mRowThatIsPlaying < 0 || mRowThatIsPlaying >= mRowList.size())
                return -1;
            return mRowThatIsPlaying;
        }

        public void setRowThatIsPlaying(int newRowThatIsPlaying) {
            mRowThatIsPlaying = newRowThatIsPlaying;
        }

        @Override
        public TrackDataType getItem(int position) {
            return mRowList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(mLayoutId, null);
                viewHolder = new ViewHolder();
                viewHolder.mPictureImageView = (ImageView) convertView.findViewById(R.id.imagePicture);
                viewHolder.mPictureImageFaderView = (ImageView) convertView.findViewById(R.id.imagePictureFader);
                viewHolder.mButtonImageView = (ImageView) convertView.findViewById(R.id.imageButton);
                viewHolder.mTitleTextView = (TextView) convertView.findViewById(R.id.textTitle);
                viewHolder.mLanguageNameView = (TextView) convertView.findViewById(R.id.textLanguageName);
                viewHolder.mDurationTextView = (TextView) convertView.findViewById(R.id.textDuration);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TrackDataType track = getItem(position);
            viewHolder.mTrackId = track.getTrackId();
            // The holder stores track id and position so status updates can find the row; both are
            // rewritten on every bind because rows are recycled.
            viewHolder.mTrackIndex = position;
            viewHolder.mTrackPictureRequired = false;
            viewHolder.mProgramPictureRequired = false;
            viewHolder.mTitleTextView.setText(track.getTrackTitle());

            String languageDisplayName = "";
            // A language name appears only in multi-language programs, and only for tracks with a
            // real, named language that differs from the program's; "0" counts as none.
            if (mNumLanguagesInProgram > 1 && !track.getLanguageId().equals("0")
                    && track.getLanguageName().length() != 0
                    && !track.getLanguageId().equals(mProgramLanguageId)) {
                languageDisplayName = track.getLanguageName();
            }

            viewHolder.mLanguageNameView.setText(languageDisplayName);
            viewHolder.mLanguageNameView.setVisibility(languageDisplayName.length() == 0 ? View.GONE : View.VISIBLE);

            int durationInMilliseconds = track.getTrackDuration();
            viewHolder.mDurationTextView.setText(Utility.formatTrackDuration(getApplicationContext(), durationInMilliseconds));

            if (!mIsMeasuringListViewHeight) {
                Bitmap bmp = null;

                // Clear thumnail cache if new program
                if (mCurrentProgramId != null &&
                        !mCurrentProgramId.equals(sProgramIdForBitmapCache)) {
                    // sBitmapCache is static and keyed by scaled file path; switching programs
                    // empties it.
                    Log.d(LOG_TAG, "Resetting program thumbnail bitmap cache");
                    sBitmapCache.clear();
                    sProgramIdForBitmapCache = mCurrentProgramId;
                }

                // See if we have a track picture
                if (track.getTrackPictureFileName().trim().length() > 0) {
                    // Thumbnail sources are tried in order: the track picture, then the program
                    // picture, then the category picture from the app assets. A source whose
                    // scaled PNG exists is loaded and cached. Otherwise a scale is queued and the
                    // row falls through to the next source or the help icon, and it is rebuilt
                    // when the scale completes.
                    String pictureSourcePath = track.getTrackPictureFilePath();
                    if (new File(pictureSourcePath).exists()) {
                        String pictureSourceName = track.getTrackPictureFileName();
                        Dimensions pictureSourceDimensions = getBitmapBounds(pictureSourcePath);
                        if (pictureSourceDimensions != null) {
                            // Scaled size and target name: a 400x300 source for a 100x100 view
                            // becomes 100x75, and for /p/a.jpg the target is /p/.a_100x75.png.
                            Dimensions targetPictureDimensions = getScaledDimensionsForBitMapForImageView(viewHolder.mPictureImageView, pictureSourceDimensions.getWidth(), pictureSourceDimensions.getHeight());
                            String pictureTargetPath = getFileNameWithDimensions(pictureSourcePath,
                                    targetPictureDimensions.getWidth(),
                                    targetPictureDimensions.getHeight(),
                                    "png");  // always scaled bitmaps as png

                            if (new File(pictureTargetPath).exists()) {
                                bmp = loadBitmapFromFile(pictureTargetPath);
                                sBitmapCache.put(pictureTargetPath, bmp);
                            } else {
                                addBitmapScalerRequestToQueue(false, pictureSourcePath, pictureSourceName,
                                        targetPictureDimensions,
                                        pictureTargetPath);
                                viewHolder.mTrackPictureRequired = true;
                            }
                        }
                    }
                }

                // If the track picture isn't available yet then try using program picture
                if (bmp == null) {
                    String pictureSourcePath = FileLayoutCreator.createPicturePath() + mCurrentProgramPictureFileName;
                    if (new File(pictureSourcePath).exists() && new File(pictureSourcePath).length() > 0) {
                        String pictureSourceName = mCurrentProgramPictureFileName;
                        Dimensions pictureSourceDimensions = getBitmapBounds(pictureSourcePath);
                        if (pictureSourceDimensions != null) {
                            Dimensions targetPictureDimensions = getScaledDimensionsForBitMapForImageView(viewHolder.mPictureImageView, pictureSourceDimensions.getWidth(), pictureSourceDimensions.getHeight());
                            String pictureTargetPath = getFileNameWithDimensions(pictureSourcePath,
                                    targetPictureDimensions.getWidth(),
                                    targetPictureDimensions.getHeight(),
                                    "png");  // always scaled bitmaps as png

                            if (new File(pictureTargetPath).exists()) {
                                bmp = loadBitmapFromFile(pictureTargetPath);
                                sBitmapCache.put(pictureTargetPath, bmp);
                            } else {
                                addBitmapScalerRequestToQueue(false, pictureSourcePath, pictureSourceName,
                                        targetPictureDimensions,
                                        pictureTargetPath);
                                viewHolder.mProgramPictureRequired = true;
                            }
                        }
                    }
                }

                // If still no picture then try using the category picture
                if (bmp == null) {
                    // The category picture's size is read from assets, while its scaled target
                    // path lies in the downloaded-pictures directory.
                    String pictureSourcePath = FileLayoutCreator.createPicturePath() + mCurrentCategoryPictureFileName;
                    String pictureSourcePathInAssets = "program_pictures/" + mCurrentCategoryPictureFileName;
                    String pictureSourceName = mCurrentCategoryPictureFileName;
                    Dimensions pictureSourceDimensions = Utility.getBitmapBoundsFromAsset(pictureSourcePathInAssets);
                    if (pictureSourceDimensions != null) {
                        Dimensions targetPictureDimensions = getScaledDimensionsForBitMapForImageView(viewHolder.mPictureImageView, pictureSourceDimensions.getWidth(), pictureSourceDimensions.getHeight());
                        String pictureTargetPath = getFileNameWithDimensions(pictureSourcePath,
                                targetPictureDimensions.getWidth(),
                                targetPictureDimensions.getHeight(),
                                "png");  // always scaled bitmaps as png

                        if (new File(pictureTargetPath).exists()) {
                            bmp = loadBitmapFromFile(pictureTargetPath);
                            sBitmapCache.put(pictureTargetPath, bmp);
                        } else {
                            addBitmapScalerRequestToQueue(true, pictureSourcePathInAssets, pictureSourceName,
                                    targetPictureDimensions,
                                    pictureTargetPath);
                            viewHolder.mProgramPictureRequired = true;
                        }
                    }
                }

                if (bmp == null)
                    viewHolder.mPictureImageView.setImageResource(R.drawable.ic_action_help);
                else
                    viewHolder.mPictureImageView.setImageBitmap(bmp);

                // The button and fader are drawn last, after the picture is set.
                updateDownloadStatusForViewHolder(viewHolder);
            } // mIsMeasuringListViewHeight

            return convertView;
        }

        /**
         * A cache hit returns without decoding. A miss decodes at full size without density
         * scaling, and the caller stores the result.
         */
        private Bitmap loadBitmapFromFile(String pictureTargetPath) {
            if (sBitmapCache.containsKey(pictureTargetPath)) {
                return sBitmapCache.get(pictureTargetPath);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;  // no density scaling
            Bitmap bmp = BitmapFactory.decodeFile(pictureTargetPath, options);
            return bmp;
        }

        /**
         * Inserts a dot before the file name and replaces the last four characters (a dot plus a
         * three-letter extension) with _WxH and the given extension. For example, /pics/abc.jpg at
         * 120x90 as png gives /pics/.abc_120x90.png. Locale.US keeps the digits ASCII.
         */
        private String getFileNameWithDimensions(String srcPath, int targetWidth, int targetHeight, String targetExtension) {
            // Add a dot to the beginning of the file name
            int posLastForwardDash = srcPath.lastIndexOf("/");
            if (posLastForwardDash >= 0)
                srcPath = srcPath.substring(0, posLastForwardDash + 1) + "." + srcPath.substring(posLastForwardDash + 1);

            return srcPath.substring(0, srcPath.length() - 4) + String.format(Locale.US, "_%dx%d.%s", targetWidth, targetHeight, targetExtension);
        }

        /**
         * Fits the bitmap's aspect ratio inside the view's layout size; comparing the two ratios
         * decides whether width or height is kept. A 100x100 view with a 200x100 bitmap gives
         * 100x50; with a 100x200 bitmap it gives 50x100.
         */
        private Dimensions getScaledDimensionsForBitMapForImageView(ImageView view, int originalWidth, int originalHeight) {
            int viewHeight = view.getLayoutParams().height;
            int viewWidth = view.getLayoutParams().width;
            double aspectRatioView = viewWidth / (double)viewHeight;
            double aspectRatioBitmap = originalWidth / (double)originalHeight;
            if (aspectRatioView < aspectRatioBitmap) {
                // Use max width
                viewHeight = (int) Math.round(viewWidth / aspectRatioBitmap);
            } else {
                // Use max height
                viewWidth = (int) Math.round(viewHeight * aspectRatioBitmap);
            }
            return new Dimensions(viewWidth, viewHeight);
        }

        /**
         * Decodes only the header; returns null for a missing file or when the reported height is
         * 0.
         */
        private Dimensions getBitmapBounds(String pictureFilePath) {
            if (!new File(pictureFilePath).exists())
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pictureFilePath, options);
            if (options.outHeight == 0)
                return null;
            return new Dimensions(options.outWidth, options.outHeight);
        }

        // Tag used to identify correct view for async callbacks
        private class ViewHolder {
            private ImageView mPictureImageView;
            private ImageView mPictureImageFaderView;
            private ImageView mButtonImageView;
            private TextView mTitleTextView;
            private TextView mDurationTextView;
            private TextView mLanguageNameView;
            private int mTrackIndex;
            private int mTrackId;
            private boolean mTrackPictureRequired;
            private boolean mProgramPictureRequired;

            @Override
            public int hashCode() {
                throw new UnsupportedOperationException();
            }

            /**
             * Two holders are equal when they belong to the same adapter and carry the same track
             * id. getViewHolderForTrackId builds a key holder with only the id set, and
             * findViewWithTag compares that key to each view's tag with this method.
             */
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
                if (this.mTrackId != other.mTrackId) {
                    return false;
                }
                return true;
            }

            private PlayerTrackListAdapter getOuterType() {
                return PlayerTrackListAdapter.this;
            }
        }

        /**
         * Returns null when no row on screen shows the track.
         */
        private ViewHolder getViewHolderForTrackId(int trackId) {
            ViewHolder trackIdToFind = new ViewHolder();
            trackIdToFind.mTrackId = trackId;
            View view = mTrackListView.findViewWithTag(trackIdToFind);
            if (view == null) {
                return null;
            } else {
                return (ViewHolder) view.getTag();
            }
        }

        /**
         * Rebinds the visible rows a newly available picture affects. The first row whose track
         * picture matches is rebuilt and the loop stops. If the file is the program or category
         * picture, every visible row reached is rebuilt, since any of them may use that fallback.
         */
        public void updateTrackPicture(String pictureFileName) {
            int first = mTrackListView.getFirstVisiblePosition();
            int last = mTrackListView.getLastVisiblePosition();

            for (int i = first; i <= last; i++) {
                View view = mTrackListView.getChildAt(i - first);
                ViewHolder viewHolder = (ViewHolder)view.getTag();

                TrackDataType track = getItem(i);
                String trackPictureFileName = track.getTrackPictureFileName();
                if (trackPictureFileName.equals(pictureFileName)) {
                    getView(i, view, mTrackListView);
                    Log.d(LOG_TAG, "updateTrackPicture: OK: Track: " + pictureFileName);
                    break;
                } else if ((mCurrentProgramPictureFileName != null) && mCurrentProgramPictureFileName.equals(pictureFileName) ||
                        (mCurrentCategoryPictureFileName != null) && mCurrentCategoryPictureFileName.equals(pictureFileName)) {
                    Log.d(LOG_TAG, "updateTrackPicture: OK: Program: " + pictureFileName);
                    getView(i, view, mTrackListView);
                }
            }
        }


        public void updateDownloadStatusForTrackId(int trackId, TrackDownloadStatus status) {
            ViewHolder viewHolder = getViewHolderForTrackId(trackId);
            if (viewHolder == null)
                return; // track not visible
            updateDownloadStatusForViewHolder(viewHolder);
        }

        /**
         * Does nothing when the adapter and the status list differ in length. The title is bold
         * for the playing row. A downloaded track, or any track while online, shows pause on the
         * playing row while playing or play while paused, and nothing on other rows. A track not
         * downloaded while offline gets a faded picture and no button.
         */
        private void updateDownloadStatusForViewHolder(ViewHolder viewHolder) {
            if (getCount() != mTrackStatusList.size()) {
                Log.w(LOG_TAG, "updateDownloadStatusForViewHolder: exit getCount()(" + getCount() + ") !=  mTrackStatusList.size()(" + mTrackStatusList.size() + ")");
                return;
            }

            // Update the button and fader to correspond to the download and playing status
            int nodePlaying = viewHolder.mTrackIndex;
            boolean isPlaying = (mTrackListAdapter.getRowThatIsPlaying() == nodePlaying);
            boolean isConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
            TrackDataType track = getItem(nodePlaying);
            viewHolder.mButtonImageView.clearAnimation();
            viewHolder.mTitleTextView.setTypeface(null, isPlaying ? Typeface.BOLD : Typeface.NORMAL);
            viewHolder.mPictureImageView.setVisibility(View.VISIBLE);

            int imageId = 0;
            if (track.isTrackDownloaded()) {
                imageId = isPlaying ? (!mPlayPauseShowsPlay ? R.drawable.exo_ic_pause_circle_filled : R.drawable.exo_ic_play_circle_filled) : 0;
            } else {
                if (!isConnected)
                    imageId = -1;
                else
                    imageId = isPlaying ? (!mPlayPauseShowsPlay ? R.drawable.exo_ic_pause_circle_filled : R.drawable.exo_ic_play_circle_filled) : 0;
            }

            if (imageId == -1) {
                // Not downloaded and no network (fade picture and clear the button)
                viewHolder.mButtonImageView.setVisibility(View.INVISIBLE);
                viewHolder.mPictureImageFaderView.setVisibility(View.VISIBLE);
            } else if (imageId != 0) {
                viewHolder.mButtonImageView.setImageResource(imageId);
                viewHolder.mButtonImageView.setVisibility(View.VISIBLE);
                viewHolder.mPictureImageFaderView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mPictureImageFaderView.setVisibility(View.INVISIBLE);
                viewHolder.mButtonImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rows come from a copy of the list passed to setRows. Two view types, with and without a
     * separator line, keep recycled rows on the right layout. The running activity's row gets a
     * highlight colour and the others colour 0, which is transparent.
     */
    private class NavDrawerAdapter extends ArrayAdapter<NavDrawerListRow> {
        private ArrayList<NavDrawerListRow> mRowList;

        public NavDrawerAdapter(Context context, int resource,
                                int textViewResourceId,
                                ArrayList<NavDrawerListRow> mRowList
        ) {
            super(context, resource, textViewResourceId);
            setRows(mRowList);
        }

        public void setRows(ArrayList<NavDrawerListRow> list) {
            mRowList = (ArrayList<ActivityBase.NavDrawerListRow>) list.clone();
        }

        @Override
        public int getCount() {
            return mRowList.size();
        }

        @Override
        public int getItemViewType(int position) {
            NavDrawerListRow node = mRowList.get(position);

            if (node.getDrawSeparatorAfter())
                return 1;

            return 0;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                int resource = R.layout.list_item_nav_drawer_no_separator;

                if (getItemViewType(position) == 1)
                    resource = R.layout.list_item_nav_drawer_plus_separator;

                convertView = getLayoutInflater().inflate(resource, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.textViewTitle);
            title.setText(mRowList.get(position).getTitle());

            ImageView iconView = (ImageView) convertView.findViewById(R.id.imageViewIcon);
            iconView.setImageDrawable(mRowList.get(position).getIcon());

            // Flip some icons
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // In right-to-left locales the icons of the two program actions are mirrored, and
                // other rows are set back to unmirrored, because row views are recycled.
                boolean icuIsRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
                if (icuIsRtl) {
                    int cmd = mRowList.get(position).getCmd();
                    boolean isFirst = cmd == R.id.action_this_program || cmd == R.id.action_whole_set;
                    iconView.setRotationY(isFirst ? 180.0f : 0f);
                }
            }

            // getActivityClassForCommand returns null for rows with no activity, so such rows are
            // never highlighted.
            int cmd = mRowList.get(position).getCmd();
            Class<?> theClass = getActivityClassForCommand(cmd);

            int background = 0;
            if (theClass != null) {
                // Highlight the row of the current activity
                String classNameCurr = theClass.getName();
                String classNameThis = ActivityBase.this.getClass().getName();
                if (classNameCurr.equals(classNameThis))
                    background = ContextCompat.getColor(getApplicationContext(), R.color.nav_menu_item_background_current);
            }

            convertView.setBackgroundColor(background);

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Applies the service's periodic position report. Reports are dropped while the content
     * scrolls, when the duration is the default 1, when no track is current, with a zero duration
     * for a real track, or with no track id; an id that maps to another index is only logged.
     * Without a drag, the picture for the position, both bars and the saved position follow the
     * report. The duration label, buffering spinner, download-based secondary progress and buttons
     * are updated in every report that gets that far.
     */
    private class PlaybackUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(mTouchIsDown)
            {
                Log.d(LOG_TAG, "Ignore playback updates while touch is down");
                return;
            }

            Bundle bundle = intent.getExtras();

            final int duration   = bundle.getInt("net.landerio.fivefishv2.playbackservice.DURATION", 1);
            final int pos        = bundle.getInt("net.landerio.fivefishv2.playbackservice.POSITION", 0);
            final int trackId    = bundle.getInt("net.landerio.fivefishv2.playbackservice.TRACK_ID", -1);
            final boolean isPlaying = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);
            // The rate is taken from each report, so the speed menu ticks the service's rate.
            mPlaybackSpeed = bundle.getFloat("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", 1.0f);
            int bufferPercent = bundle.getInt("net.landerio.fivefishv2.playbackservice.EXTRA_BUFFER_PERCENT", 100);

            if(duration == 1)
            {
                Log.v(LOG_TAG, "Playback update; no duration dropout");
                return;
            }

            // The test stops at -1 before the track list, which clearPlayer sets to null, is
            // touched.
            if(mCurrentTrackInProgram < 0 || mCurrentTrackInProgram >= mCurrentProgramTracksList.size())
            {
                Log.d(LOG_TAG, "Ignore playback update when no current track");
                return;
            }

            if(duration == 0 && trackId != -1)
            {
                // Ignore updates with zero duration and a valid track id
                return;
            }

            if(trackId == -1)
            {
                return;
            }

            if(mCurrentTrackInProgram != getTrackIndexFromId(trackId))
            {
                Log.e(LOG_TAG, "PlaybackUpdateReceiver: mCurrentTrackInProgram=" + mCurrentTrackInProgram + ", trackIndex=" + getTrackIndexFromId(trackId));
            }

            if(!mUserIsDraggingProgressThumb) {
                if(mCurrentProgramTracksList != null && mTrackStatusList != null)
                {
                    int imageIndex = getTrackImageIndex(pos, duration);

                    if(imageIndex != mCurrentTrackImageIndex)
                    {
                        mCurrentTrackImageIndex = imageIndex;

                        if(mTrackPictureGallery != null && mTrackPictureGallery.getAdapter() != null)
                        {
                            ArrayList<TrackPictureDataType> trackPictureList = mCurrentProgramTrackPictureList.get(mCurrentTrackInProgram);
                            Log.d(LOG_TAG, "New image: " + mCurrentTrackImageIndex + " : " + trackPictureList.get(mCurrentTrackImageIndex).getPictureFileName());

                            PlayerDetailAdapter playerAdapter = (PlayerDetailAdapter) mTrackPictureGallery.getAdapter();
                            playerAdapter.setCurrentTrackPictureIndex(mCurrentTrackImageIndex);
                            playerAdapter.displayPictureForTrackWithId(trackId);
                        }
                    }
                }

                mPlayerSeekBar.setMax(duration);
                mPlayerSeekBar.setProgress(pos);
                // Secondary progress starts at the full duration and is lowered below when the
                // track's download percentage is known; for example, 40 percent of 200000 gives
                // 80000.
                mPlayerSeekBar.setSecondaryProgress(duration);
                mPlayerSeekBar.setVisibility(View.VISIBLE);

                mPlayerProgressBar.setMax(duration);
                mPlayerProgressBar.setProgress(pos);
                mPlayerProgressBar.setSecondaryProgress(duration);

                // Only show the mini-progress bar when the player pane is closed
                if(mPlayerControlsLayout.getVisibility() != View.VISIBLE)
                {
                    mPlayerProgressBar.setVisibility(View.VISIBLE);
                }

                UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(pos, trackId);
            }

            if(!mUserIsDraggingProgressThumb) {
                mPlayerCurrentPositionLabel.setText(Utility.getFormattedTrackPositionUsingLocale(pos));
            }

            mPlayerTotalDurationLabel.setText(Utility.getFormattedTrackPositionUsingLocale(duration));
            mPlayerTimeSeparator.setVisibility(View.VISIBLE);
            // The buffering spinner shows while less than 100 percent is buffered; a missing extra
            // counts as 100.
            mPlayerBufferingIndicator.setVisibility(bufferPercent < 100 ? View.VISIBLE : View.INVISIBLE);

            if(mCurrentProgramTracksList != null && mTrackStatusList != null)
            {
                int trackIndex = TrackUtils.getIndexOfTrackWithId(mCurrentProgramTracksList, trackId);
                if(trackIndex >= 0)
                {
                    TrackDownloadStatus trackStatus = mTrackStatusList.get(trackIndex);
                    int percentage = trackStatus.getPercentage();

                    if(percentage >= 0 && percentage <= 100) {
                        mPlayerSeekBar.setSecondaryProgress(mPlayerSeekBar.getMax() * percentage / 100);
                        mPlayerProgressBar.setSecondaryProgress(mPlayerProgressBar.getMax() * percentage / 100);
                    }
                }
            }

            updatePlayPauseInUI(isPlaying);
        }
    }

    /**
     * Handles the service announcing a playable, or the local empty reply from
     * sendPlayerStatusRequest. It resets the bars, reads the Playable, and then either clears the
     * saved program (no playable, or a DBP program, which is never saved), starts loading a
     * different program, or refreshes the UI for the same one. The drawer is shown only with a
     * playable, and a toast names the new track unless this is a status reply.
     */
    private class PlaybackChangeNameReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(LOG_TAG, "PlaybackChangeNameReceiver: onReceive: START");

            String playableTitle;

            Context contextRemoteBroadcaster;

            try
            {
                // A package context supplies a class loader that can rebuild the parcelled
                // Playable; setClassLoader below installs it on the bundle.
                contextRemoteBroadcaster = context.createPackageContext(context.getPackageName(), Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(LOG_TAG, "Name not found exception in playback change", e);
                return;
            }

            playableTitle = null;

            mPlayerCurrentPositionLabel.setText("");
            mPlayerTotalDurationLabel.setText("");
            mPlayerTimeSeparator.setVisibility(View.GONE);

            mPlayerSeekBar.setProgress(0);
            mPlayerSeekBar.setSecondaryProgress(0);
            mPlayerSeekBar.setMax(0);
            mPlayerSeekBar.setVisibility(View.GONE);

            mPlayerProgressBar.setProgress(0);
            mPlayerProgressBar.setSecondaryProgress(0);
            mPlayerProgressBar.setMax(0);
            mPlayerProgressBar.setVisibility(View.INVISIBLE);

            Bundle b = intent.getExtras();

            boolean isStatusRequest = b.getBoolean("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST");
            b.setClassLoader(contextRemoteBroadcaster.getClassLoader());

            mCurrentPlayable = (Playable) b.getParcelable("PLAYABLE_TYPE");
            if (mCurrentPlayable == null || mCurrentPlayable.getProgramId() == null)
            {
                UserPreferencesV2.getInstance().setCurrentPlayingProgramId(null);
                UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(0);
                UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0,0);
                mCurrentPlayable = null;
            }
            else
            {
                String newProgramId = mCurrentPlayable.getProgramId();
                if(DbpCommon.isDbpProgramId(newProgramId))
                {
                    // Do not save DBP program to user prefs
                    UserPreferencesV2.getInstance().setCurrentPlayingProgramId(null);
                    UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(0);
                    UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0,0);
                    mCurrentPlayable = null;
                }
                else if (mCurrentProgramTracksList == null || (!newProgramId.equals(UserPreferencesV2.getInstance().getCurrentPlayingProgramId())))
                {
                    // A load is needed when no tracks are loaded or the program differs from the
                    // saved one. Any running load is cancelled, so only the newest writes the
                    // fields.
                    UserPreferencesV2.getInstance().setCurrentPlayingProgramId(newProgramId);

                    if (mLoadPlayerProgramDataTask != null)
                    {
                        if (mLoadPlayerProgramDataTask.getStatus() != AsyncTask.Status.FINISHED)
                        {
                            mLoadPlayerProgramDataTask.cancel(true);
                        }
                        mLoadPlayerProgramDataTask = null;
                    }

                    if(mPlayerContentLayout != null)
                    {
                        mPlayerContentLayout.setVisibility(View.INVISIBLE);
                    }

                    mLoadPlayerProgramDataTask = new LoadPlayerProgramDataTask();
                    mLoadPlayerProgramDataTask.executeConcurrently();
                }
                else
                {
                    // Current program is still okay
                    if(isStatusRequest)
                    {
                        // A status reply resets the indexes, so
                        // setupPlayerUIForCurrentProgramAndTrack redraws the current track even
                        // when it has not changed.
                        mCurrentTrackInProgram = -1;
                        mCurrentTrackImageIndex = -1;
                    }
                    setupPlayerUIForCurrentProgramAndTrack();
                }
            }
            // Without a playable the drawer is closed and hidden; with one it is made visible but
            // left open or closed as it was.
            if(mCurrentPlayable == null)
            {
                mBottomDrawer.close();

                mBottomDrawer.setVisibility(View.GONE);
                mBottomDrawerFiller.setVisibility(View.GONE);
            }
            else
            {
                mBottomDrawer.setVisibility(View.VISIBLE);
                mBottomDrawerFiller.setVisibility(View.VISIBLE);
            }

            if(mCurrentPlayable != null && (!isStatusRequest))
            {
                playableTitle = mCurrentPlayable.getTitle();

                if (mTrackChangeToast != null)
                {
                    mTrackChangeToast.cancel();
                }

                mTrackChangeToast = Toast.makeText(ActivityBase.this, playableTitle, Toast.LENGTH_SHORT);
                // Before Android R the toast is moved to the top centre, 50 dp down.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    mTrackChangeToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) PixelUtils.convertDpToPixel(50.0f));
                }
                mTrackChangeToast.show();
            }

            if(mCurrentPlayable != null)
                setPlaybackDestination(PlaybackDestination.PlaybackDestinationLocal);

            Log.d(LOG_TAG, "PlaybackChangeNameReceiver: onReceive: END: " + ((mCurrentPlayable == null) ? "None" : mCurrentPlayable.getTrackId() + ": " + mCurrentPlayable.getTitle()));
        }
    }

    /**
     * Reacts to the cast connection changing. A disconnect that reports GRN audio with a program
     * id marks the destination remote, so the comparison below sees a change for that program;
     * otherwise the loaded program is used. Whenever the connection state disagrees with the
     * destination, local playback is stopped on connect and the program is passed to
     * resumeLocalPlaybackAfterCastChange, starting if the pause icon was showing.
     */
    private class CastConnectionChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "CastConnectionChangeReceiver: onReceive: START");
            Bundle b = intent.getExtras();

            String programId = null;

            boolean isConnected = b.getBoolean("net.landerio.fivefishv2.casteventsreceiver.IS_CONNECTED");
            String castMediaType = b.getString("net.landerio.fivefishv2.casteventsreceiver.MEDIA_TYPE");

            if(!isConnected && castMediaType!=null)
            {
                MediaTypes localMediaType = MediaTypes.valueOf(castMediaType);
                if (localMediaType == MediaTypes.GrnAudio || localMediaType == MediaTypes.GrnAudioAsVideo)
                {
                    programId = b.getString("net.landerio.fivefishv2.casteventsreceiver.PROGRAM_ID");
                    if (programId != null)
                    {
                        setPlaybackDestination(PlaybackDestination.PlaybackDestinationRemote);
                    }
                }
            }
            if(programId == null)
            {
                programId = mCurrentProgramId;
            }

            // Connected with a destination other than remote, or disconnected with a remote
            // destination, means the target changed. For example, a disconnect for program p sets
            // Remote above, so false differs from true and p is passed on.
            if(isConnected != (mPlaybackDestination == PlaybackDestination.PlaybackDestinationRemote))
            {
                boolean haveCurrentSession = CastEventsReceiver.getCastSession() != null;
                boolean haveCurrentProgramId = programId != null;

                Log.d(LOG_TAG, "CastConnectionChangeReceiver: onReceive: have Current CastSession=" + haveCurrentSession);
                Log.d(LOG_TAG, "CastConnectionChangeReceiver: onReceive: have Current ProgramId  =" + haveCurrentProgramId);

                if (isConnected)
                {
                    // Stop any local playback
                    stopPlayback();
                }

                if (haveCurrentProgramId)
                {
                    boolean startPlaying = !mPlayPauseShowsPlay;
                    resumeLocalPlaybackAfterCastChange(programId, startPlaying);
                }
            }

            Log.d(LOG_TAG, "CastConnectionChangeReceiver: onReceive: END. isConnected=" + isConnected);
        }
    }

    /**
     * A successful picture refreshes the list rows and gallery pages that use the file.
     * Completions not flagged as coming from the picture downloader are scaler completions: queued
     * requests whose output already exists are discarded, the first missing one is started, and
     * the active flag is cleared only when the queue runs empty. A failed completion still
     * advances the queue.
     */
    private class PictureDownloadCompleteReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String pictureFileName = intent.getStringExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_PICTURE_FILENAME");
            boolean fromPictureDownloader = intent.getBooleanExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_FROM_PICTURE_DOWNLOADER", false);

            boolean failed = intent.getBooleanExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_FAILED", false);

            if(!failed)
            {
                if(mTrackListAdapter != null) {
                    mTrackListAdapter.updateTrackPicture(pictureFileName);
                }

                if(mTrackPictureGallery != null && mTrackPictureGallery.getAdapter() != null) {
                    ((PlayerDetailAdapter) mTrackPictureGallery.getAdapter()).updateTrackPicture(pictureFileName);
                }
            }

            if(!fromPictureDownloader)
            {
                synchronized (mBitmapScalerRequestQueue) {
                    if(mBitmapScalerRequestQueue.size() > 0)
                    {
                        // Start scaling the first queued request whose output does not exist yet
                        while (mBitmapScalerRequestQueue.size() > 0) {
                            // Requests are taken from the front, so scales run in the order they
                            // were queued.
                            BitmapScalerRequest nextRequest = mBitmapScalerRequestQueue.remove(0);
                            File destFile = new File(nextRequest.mDestFileName);
                            if (!destFile.exists()) {
                                createNewBitmapScalerTask (nextRequest);
                                return;
                            }
                        }
                    }

                    mBitmapScalerTaskActive = false;
                }
            }
        }
    }

	/**
	 * Applies a download-service status broadcast to the loaded program's rows. It needs the
	 * adapter with rows, the track and picture lists and the status list, and it ignores
	 * all-download summaries and other programs. When the broadcast lists this program, each
	 * downloadable's percentage and status are stored and changed rows redrawn. When it does not,
	 * tracks still marked NotDownloaded or BeingDownloaded return to None at 0 percent.
	 */
	private class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Discard if the mTrackListAdapter is null or has no entries
			if (mTrackListAdapter == null) return;
			if (mTrackListAdapter.getCount() == 0) return;

			if (mCurrentProgramTracksList == null) return;
			if (mCurrentProgramTrackPictureList == null) return;

			if (mTrackStatusList == null) return;

			Bundle bundle = intent.getExtras();

			boolean isAllDownloads = bundle.getBoolean ("net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS");
			if (isAllDownloads) return;

			String programId = bundle.getString ("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
			if (!programId.equals(mCurrentProgramId)) return;

			// Built once here, so each row lookup below is a hash hit.
			HashMap<Integer, Integer> trackIdToIndexMap = getTrackMap();

			ArrayList<DownloadableList> programList = bundle.getParcelableArrayList ("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS");
			boolean haveDownloadableTracks = false;
			for (DownloadableList lst : programList) {
				if (lst.getProgramId().equals(mCurrentProgramId)) {
					haveDownloadableTracks = true;
					ArrayList<Downloadable> downloadableList = lst.getDownloadables();
					for (Downloadable dl : downloadableList) {
						int trackId = dl.getTrackId();
						boolean trackDownloadStatusChanged = setTrackDownloadStatus(trackId, dl.getPercentage(), dl.getStatus());
						if (trackDownloadStatusChanged) {
							mTrackListAdapter.updateDownloadStatusForTrackId(
									trackId, getDownloadStatusFromTrackId(trackId, trackIdToIndexMap));
						}
					}
					break;
				}
			}
			if (! haveDownloadableTracks) {
				// No downloadable tracks in the update for the current program: update the track list accordingly.
				for (int i = 0; i < mTrackListAdapter.getCount(); i++) {
					int trackId = mTrackListAdapter.getItem(i).getTrackId();
					TrackDownloadStatus status = getDownloadStatusFromTrackId(trackId, trackIdToIndexMap);
					switch (status.getStatus()) {
						case NotDownloaded:
						case BeingDownloaded:
							boolean trackDownloadStatusChanged = setTrackDownloadStatus(trackId, 0, Downloadable.Status.None);
							if (trackDownloadStatusChanged) {
								mTrackListAdapter.updateDownloadStatusForTrackId(trackId, status);
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Marks the finished track downloaded with status Success at 100 percent, and redraws its row
	 * if that changed; tracks of other programs are ignored.
	 */
	private class DownloadTrackCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Discard if the mTrackListAdapter is null or has no entries
			if (mTrackListAdapter == null) return;
			if (mTrackListAdapter.getCount() == 0) return;

			if (mCurrentProgramTracksList == null) return;
			if (mCurrentProgramTrackPictureList == null) return;

			if (mTrackStatusList == null) return;

			Bundle bundle = intent.getExtras();
			String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
			int trackId = bundle.getInt("net.landerio.fivefishv2.downloadservice.EXTRA_TRACK_ID");

			// trackIndex is -1 for an id not in the loaded list, and such a report is ignored.
			if (programId.equals(mCurrentProgramId)) {

				// Position of the mCurrentProgramTracksList item with track_id == trackId

				int trackIndex = TrackUtils.getIndexOfTrackWithId(mCurrentProgramTracksList, trackId);
				if (trackIndex >= 0) {
					mCurrentProgramTracksList.get(trackIndex).setTrackDownloaded (true);

					// Report 100% complete and success status for the completed track
					boolean trackDownloadStatusChanged = setTrackDownloadStatus(trackId, 100, Downloadable.Status.Success);
					if (trackDownloadStatusChanged) {
						mTrackListAdapter.updateDownloadStatusForTrackId(trackId, getTrackDownloadStatus(trackId));
					}
				}
			}

		}
	}

	/**
	 * Resets feed dates for programs that need language data in the current UI language. Database
	 * errors are only logged; the tag is stored and the static flag cleared either way, so the
	 * reset runs once per language change. The flag is cleared from the worker thread.
	 */
	private class ResetProgramFeedDatesIfNeededTask extends ConcurrentAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... v) {
			long start = SystemClock.elapsedRealtime();

			// Reset the Program Feed Dates where language data is needed for the current UI language
			String currentUILanguageTag = SystemInfoHelper.getLocaleAsInterfaceLanguage();

			try {
				ProgramDataType.resetProgramFeedDatesWhereLanguageDataNeeded(currentUILanguageTag);
			} catch (SQLiteException se) {
				Log.e(LOG_TAG, "SQLiteException seen in rawQuery in ProgramDataType.resetProgramFeedDatesWhereLanguageDataNeeded");
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "RuntimeException seen in rawQuery in ProgramDataType.resetProgramFeedDatesWhereLanguageDataNeeded");
			}
			Log.d(LOG_TAG, "Complete resetting UI language to: "+ currentUILanguageTag);

			UserPreferencesV2.getInstance().setLastSeenUiLanguageTag(currentUILanguageTag);

            uiLanguageChangedTestingIsProgress = false;

            long end = SystemClock.elapsedRealtime();
			Log.d(LOG_TAG, "ResetProgramFeedDatesIfNeededTask: ElapsedTime = " + (end - start) + " (msec)");
			return null;
		}
	}
}
