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

/**
 * Base for the app's screens. It hosts the bottom player drawer, the help overlays, audio sample
 * playback and the playback broadcast receivers, so each subclass gets these by extending it.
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

    private static String sProgramIdForBitmapCache;
    /**
     * Static, so it is shared by every activity instance and outlives any one of them.
     */
    private static HashMap<String, Bitmap> sBitmapCache = new HashMap<>();
    private static boolean uiLanguageChangedTestingIsProgress = false;

    private CharSequence mActivityTitle;
    protected String mAudioSampleCurrentLanguageBeingPlayed;
    protected boolean mAudioSampleDownloadFailed;
    private Observable mAudioSampleDownloadObservable;
    protected AudioSampleDownloader mAudioSampleDownloaderTask;
    private ListView mAudioSampleListView;
    private String mAudioSampleMediaPlayerDataSource;
    protected boolean mAudioSamplePlayerIsRunning;
    private boolean mBitmapScalerTaskActive;
    private ClickableSlidingDrawer mBottomDrawer;
    private View mBottomDrawerFiller;
    private CastConnectionChangeReceiver mCastConnectionChangeReceiver;
    private CastDeviceUpdateReceiver mCastDeviceUpdateReceiver;
    private ConcatProgramTrackFilesAndShareTask mCombineTracksTask;
    private CompressProgramsAndShareTask mCompressProgramsTask;
    private String mCurrentCategoryPictureFileName;
    private Playable mCurrentPlayable;
    private boolean mCurrentProgramHas3gp;
    String mCurrentProgramId;
    private boolean mCurrentProgramIsLegacyGrnProgram;
    private String mCurrentProgramPictureFileName;
    private String mCurrentProgramPrefix;
    private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;
    private ArrayList<TrackDataType> mCurrentProgramTracksList;
    private int mCurrentTrackImageIndex;
    private int mCurrentTrackInProgram;
    private AlertDialog mDatabaseDeletedDialog;
    private Dialog mDeleteProgramDialog;
    private boolean mDeleteProgramDialogIsToBeShown;
    private DeleteProgramsTask mDeleteProgramsTask;
    private Download3gpFileAndShareTask mDownload3gpFileTask;
    private Dialog mDownloadProgramDialog;
    private boolean mDownloadProgramDialogIsToBeShown;
    private Timer mDownloadStatusCheckTimer;
    private DownloadStatusReceiver mDownloadStatusReceiver;
    private DownloadTrackCompleteReceiver mDownloadTrackCompleteReceiver;
    Dialog mDownloadTrackDialog;
    boolean mDownloadTrackDialogIsToBeShown;
    private Timer mHideControlsTimer;
    private String mIdOfProgramToDelete;
    private ProgressBar mIndeterminateProgressBar;
    private boolean mIsRunning;
    private HackyDrawerLayout mLeftDrawerLayout;
    private ListView mLeftDrawerList;
    private Menu mLeftDrawerMenu;
    private CharSequence mLeftDrawerTitle;
    private ActionBarDrawerToggle mLeftDrawerToggle;
    private LoadPlayerProgramDataTask mLoadPlayerProgramDataTask;
    private EventLoggingInfo mLoggingInfo;
    private String mNameOfProgramToDelete;
    private ImageButton mNextTrackButton;
    private Menu mOptionsMenu;
    private PictureDownloadCompleteReceiver mPictureDownloadCompleteReceiver;
    private int mPlayPauseButtonDrawableResIdInContractedPlayer;
    private int mPlayPauseButtonDrawableResIdInExpandedPlayer;
    private ImageButton mPlayPauseButtonInContractedPlayer;
    private ImageButton mPlayPauseButtonInExpandedPlayer;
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
    private boolean mSavePlayPauseShowsPlay;
    private ImageButton mSkipBackwardButton;
    private ImageButton mSkipForwardButton;
    private Button mStopButtonInContractedPlayer;
    private Toast mTrackChangeToast;
    int mTrackIdToDownload;
    PlayerTrackListAdapter mTrackListAdapter;
    private ListView mTrackListView;
    private NoFlingGallery mTrackPictureGallery;
    private PlayerDetailAdapter mTrackPictureGalleryAdapter;
    private RelativeLayout mTrackPictureLayout;
    private TextView mTrackScriptTextView;
    private ArrayList<TrackDownloadStatus> mTrackStatusList;
    private TextView mTrackTitleInContent;
    private TextView mTrackTitleInContractedPlayer;
    private boolean mUserIsDraggingProgressThumb;
    private boolean mLeftDrawerFeatureEnabled = true;
    private UserPreferencesV2.PlayerDisplayMode mPlayerDisplayMode = UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;
    private boolean mIsMeasuringListViewHeight = false;
    private int mProgressLevel = 0;
    /**
     * 1.0 is normal speed.
     */
    private float mPlaybackSpeed = 1.0F;
    /**
     * Pending scale requests. The order of insertion is kept by the list.
     */
    private ArrayList<BitmapScalerRequest> mBitmapScalerRequestQueue = new ArrayList<>();
    private MediaPlayer mAudioSampleMediaPlayer = new MediaPlayer();
    private String mAudioSampleLastPlayedSampleFileName = null;
    /**
     * Stays Unknown until setPlaybackDestination is called.
     */
    private PlaybackDestination mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;
    /**
     * Holds the propertyId of the overlay now on screen, or null when none is shown. Only one
     * overlay can be shown at a time.
     */
    private String mCurrentlyShownOverlay = null;
    private ViewTreeObserver.OnGlobalLayoutListener mHelpOverlayLayoutListener = null;
    private Timer mSkipButtonDownTimer = null;
    private boolean mSkipDirectionIsForward = false;
    private int mSkipCount = 0;
    private boolean mTouchIsDown = false;

    public void setPlaybackDestination(PlaybackDestination mPlaybackDestination) {
        Log.d(LOG_TAG, "setPlaybackDestination: " + mPlaybackDestination.name());
        this.mPlaybackDestination = mPlaybackDestination;
    }
	
	@Override
    protected void onStart() {
        super.onStart();
        // The session name is the runtime subclass's simple name, so each screen is tracked
        // separately. The returned info must be kept for endSession in onStop.
        mLoggingInfo = FBATrackingHelper.getInstance().startSession(getClass().getSimpleName(), this);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        // Closes the session opened in onStart with the same name and logging info.
        FBATrackingHelper.getInstance().endSession(getClass().getSimpleName(), this, mLoggingInfo);
    }
	
	protected void handleOverlayDisplay(final String propertyId, int layoutId, final int mainLayoutId) {
		if (mCurrentlyShownOverlay != null) {
			// We should only ever show one overlay at a time - otherwise help bubbles can obscure each other
			return;
		}

		// This flag is set to true by cancelOverlayDisplay. Once the user has dismissed an overlay
		// it is never inflated again for that propertyId.
		boolean exitingUser = UserPreferencesV2.getInstance().getBoolean(propertyId, false);
		if (!exitingUser) {
			// Find the frame layout where we're going to plonk our overlay
			FrameLayout overlayRouter = (FrameLayout) findViewById(R.id.overlay_router);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(layoutId, overlayRouter);

			// Initialise the graphics and text for the overlay
			initialiseOverlayElements(propertyId);

			// The first placement happens here. Later placements come from the layout listener
			// below, because sizes can change after the first layout pass.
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
			observer.addOnGlobalLayoutListener(mHelpOverlayLayoutListener);

			// Set up the handler for hiding it (with a nice animation)
			Animation figureAnimation;
			final View overlayMain = findViewById(mainLayoutId);

			// The overlay fades in when shown and fades out when tapped.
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
	
			// Returning true consumes every touch on the overlay, so views underneath receive
			// nothing while it is shown.
			overlayMain.setOnTouchListener(new View.OnTouchListener() {
				@Override
				@SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View view, MotionEvent motionEvent) {
					overlayMain.startAnimation(helpAnimation);
					return true;			
				}
			});
			
			// Set last. It marks the overlay as shown, which blocks other overlays and lets
			// cancelOverlayDisplay act for this propertyId.
			mCurrentlyShownOverlay = propertyId;
			
		}
	}

    @SuppressLint("NewApi")
	protected void cancelOverlayDisplay(final String propertyId, final int mainLayoutId) {		
		// Does nothing unless this propertyId is the overlay currently shown. Calling it again
		// after a dismissal, or for another overlay, is harmless.
		if (mCurrentlyShownOverlay != null && mCurrentlyShownOverlay.equals(propertyId)) {
			// get rid of the layout
			FrameLayout overlayRouter = (FrameLayout) findViewById(R.id.overlay_router);
			final LinearLayout internalLayout = (LinearLayout) findViewById(R.id.overlay_internal_container);
			overlayRouter.removeView(findViewById(mainLayoutId));
			
            internalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mHelpOverlayLayoutListener);
			
			// Clearing this lets the next handleOverlayDisplay call show a different overlay.
			mCurrentlyShownOverlay = null;
			
			// persist that the user has seen the overlay 
			UserPreferencesV2.getInstance().setBoolean(propertyId, true);

		}
	}
	
	protected boolean isOverlayDisplayed(String propertyId) {
		// True only for the overlay with this exact propertyId. A different overlay being shown
		// returns false.
		return mCurrentlyShownOverlay != null && mCurrentlyShownOverlay.equals(propertyId);
	}

	/** Gives the view a help bubble background pointing in the given direction */
	@SuppressLint("NewApi")
    protected void setupOverlayHelpText(View view, HelpOverlayBubble.PointerAlignment alignment) {
        view.setBackground(new HelpOverlayBubble(this, alignment));
        // A software layer makes the bubble background draw without hardware acceleration.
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


    private class CastDeviceUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = intent.getExtras().getBoolean("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);
            // When the extra is absent, isPlaying defaults to false, so the button shows Play.
            mPlayPauseShowsPlay = !isPlaying;
        }
    }


    private class PlaybackErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback error received - toasting message");
            String errorMessage = context.getString(R.string.playback_error_unknown_reason);
            // The default of -1 can never match an enum ordinal, because ordinals start at 0. A
            // missing extra therefore keeps the unknown-reason message.
            int errorCode = intent.getIntExtra("net.landerio.fivefishv2.playbackservice.ERROR", -1);
            if (errorCode == PlaybackService.PlaybackServiceError.Playback.ordinal()) {
                errorMessage = context.getString(R.string.playback_error_playback);
            }
            else if (errorCode == PlaybackService.PlaybackServiceError.Connection.ordinal()) {
                errorMessage = context.getString(R.string.playback_error_no_connection);
            } else if (errorCode == PlaybackService.PlaybackServiceError.InvalidPlayable.ordinal()) {
                errorMessage = context.getString(R.string.playback_error_invalid_track);
                // Only an invalid playable clears the player. Playback and connection errors just
                // show a message and leave the player as it is.
                clearPlayer();
            }

            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }


    private class PlaybackCloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback close received - calling clear player");
            // The player is cleared first and then closed, so the drawer never closes while still
            // showing the old playable.
            clearPlayer();
            closePlayerIfOpen();
        }
    }
}
