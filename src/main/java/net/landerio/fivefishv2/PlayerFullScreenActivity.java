package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.MediaSeekOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.AppStoreInfo;
import net.landerio.fivefish.common.CommonConstants;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.downloads.PictureDownloader;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.NoFlingGallery;

public class PlayerFullScreenActivity extends Activity 
    implements SeekBar.OnSeekBarChangeListener {
    private static final String LOG_TAG = "PlayerFullScreenActivity";
    private EventLoggingInfo loggingInfo;

    private PlayerDetailAdapter mTrackPictureGalleryAdapter;
    private NoFlingGallery mTrackPictureGallery;
    private ImageButton mPlayPauseButton;
    private ImageButton mPreviousTrackButton;
    private ImageButton mNextTrackButton;
    private ImageButton mPlayerSettingsButton;
    private ImageButton mPlayerExitFullScreenButton;
    private ImageButton mSkipForwardButton;
    private ImageButton mSkipBackwardButton;
    /**
     * The resource currently on the play/pause button, so the image is reset only when it changes.
     */
    private int mPlayPauseButtonDrawableResId;
    private RelativeLayout mPlayerContentLayout;
    private RelativeLayout mPlayerControlsLayout;
    private RelativeLayout mTrackPictureLayout;
    private SeekBar mPlayerSeekBar;
    private TextView mTrackTitleInContent;
    private TextView mPlayerCurrentPositionLabel;
    private TextView mPlayerTotalDurationLabel;
    private TextView mPlayerTimeSeparator;
    private ProgressBar mPlayerBufferingIndicator;

    /**
     * True from layoutPlayerBasedOnDisplayMode until its delayed second part finishes.
     */
    private boolean mPlayerLayoutInProgress;
    /**
     * True while the button offers play, that is, the player is stopped or paused. False while
     * playing.
     */
    private boolean mPlayPauseShowsPlay;
    /**
     * Value of mPlayPauseShowsPlay when a seek-bar drag began, used to resume playback after the
     * drag.
     */
    private boolean mSavePlayPauseShowsPlay;
    private boolean mUserIsDraggingProgressThumb;

    private CharSequence mActivityTitle;

    /**
     * Last known speed. It is set locally when a speed is picked and replaced by every UPDATE
     * broadcast.
     */
    private float mPlaybackSpeed = 1.0f;

    private Timer mHideControlsTimer;
    private Timer mSkipButtonDownTimer = null;
    private boolean mSkipDirectionIsForward = false;
    /**
     * Ticks since the current skip-button hold began; it selects the jump size.
     */
    private int mSkipCount = 0;
    private boolean mTouchIsDown = false;

    Dialog mDownloadTrackDialog;
    /**
     * Set when a track download prompt must be shown on the next resume. It is saved with the
     * instance state along with mTrackIdToDownload.
     */
    boolean mDownloadTrackDialogIsToBeShown;
    int mTrackIdToDownload;

    private View mRootView;

    private PlaybackUpdateReceiver mPlaybackUpdateReceiver;
    private PlaybackChangeNameReceiver mPlaybackChangeNameReceiver;
    private PlaybackCloseReceiver mPlaybackCloseReceiver;
    private PlaybackErrorReceiver mPlaybackErrorReceiver;
    private PictureDownloadCompleteReceiver mPictureDownloadCompleteReceiver;
    private DownloadStatusReceiver mDownloadStatusReceiver;
    private DownloadTrackCompleteReceiver mDownloadTrackCompleteReceiver;

    //**********************************************************************************
    // Receiver: PlaybackUpdateReceiver {
    //**********************************************************************************
    private class PlaybackUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // While mTouchIsDown is set, every update is dropped and the seek bar and labels keep
            // their values. onResumePlaybackHandling resets it.
            if (mTouchIsDown)
            {
                Log.d(LOG_TAG, "IGNORE UPDATE MSG");
                return;
            }

            Bundle bundle = intent.getExtras();

            // A missing duration extra reads as 1, the "no duration" marker rejected below. A real
            // duration of 1 ms is treated the same way.
            int duration = bundle.getInt("net.landerio.fivefishv2.playbackservice.DURATION", 1);
            int position = bundle.getInt("net.landerio.fivefishv2.playbackservice.POSITION", 0);
            int track_id = bundle.getInt("net.landerio.fivefishv2.playbackservice.TRACK_ID", 0 /* Undefined */);
            boolean is_playing = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);
            mPlaybackSpeed = bundle.getFloat("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", 1.0f /* Default */);
            int buffering_percent = bundle.getInt("net.landerio.fivefishv2.playbackservice.EXTRA_BUFFER_PERCENT", 100 /* Default */);

            if (duration == 1)
            {
                // No duration dropout
                //
                Log.v(LOG_TAG, "Playback update; no duration dropout");
                return;
            }
            // -1 means no track is selected. This guard keeps the picture-list lookups below
            // within range.
            if (mCurrentTrackInProgram < 0 ||
                mCurrentTrackInProgram >= mCurrentProgramTracksList.size())
            {
                Log.d(LOG_TAG, "Ignore playback update when no current track");
                return;
            }
            // A zero duration is rejected, so an update never sets the seek bar maximum to 0.
            if (duration == 0)
            {
                Log.e(LOG_TAG, "Playback update; track duration is ZERO!!");
                return;
            }

            if (mUserIsDraggingProgressThumb == false)
            {
                if (mCurrentProgramTracksList != null && mTrackStatusList != null)
                {
                    // Update current track image to show and highlight (if necessary)
                    //
                    int trackImageIndex = getTrackImageIndex(position, duration);
                    // The adapter is touched only when the picture index changes, not on every
                    // update.
                    if (trackImageIndex != mCurrentTrackImageIndex)
                    {
                        mCurrentTrackImageIndex = trackImageIndex;
                        if (mTrackPictureGallery != null && mTrackPictureGallery.getAdapter() != null)
                        {
                            // test and test2 feed only the log line.
                            ArrayList<TrackPictureDataType> test = mCurrentProgramTrackPictureList.get(mCurrentTrackInProgram);
                            TrackPictureDataType test2 = test.get(mCurrentTrackImageIndex);
                            Log.d(LOG_TAG, "New image: " + mCurrentTrackImageIndex + " : " + test2.getPictureFileName());
                            PlayerDetailAdapter detailAdapter = (PlayerDetailAdapter) mTrackPictureGallery.getAdapter();
                            detailAdapter.setCurrentTrackPictureIndex(mCurrentTrackImageIndex);
                            detailAdapter.displayPictureForTrackWithId(track_id);
                        }
                    }
                }

                // Update progress slider to reflect track's current position
                //
                mPlayerSeekBar.setMax(duration);
                mPlayerSeekBar.setProgress(position);
                // Secondary progress starts at full and is narrowed below to the download
                // percentage of the playing track.
                mPlayerSeekBar.setSecondaryProgress(duration);     // start with 100%
                mPlayerSeekBar.setVisibility(android.view.View.VISIBLE);

                // Save current position in progress/track
                //
                UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(position, track_id);
            }

            // Update current track position label
            //
            if (mUserIsDraggingProgressThumb == false)
            {
                String durationFormatted = Utility.getFormattedTrackPositionUsingLocale(position);
                mPlayerCurrentPositionLabel.setText(durationFormatted);
            }

            // Update track total duration label
            //
            String durationFormatted = Utility.getFormattedTrackPositionUsingLocale(duration);
            mPlayerTotalDurationLabel.setText(durationFormatted);
            mPlayerTimeSeparator.setVisibility(android.view.View.VISIBLE);

            // Show buffering if buffer is below 100%
            //
            mPlayerBufferingIndicator.setVisibility(
                buffering_percent < 100 ? android.view.View.VISIBLE : android.view.View.INVISIBLE);

            // Update downloaded bar
            //
            if (mCurrentProgramTracksList != null && mTrackStatusList != null)
            {
                int trackIndex = TrackUtils.getIndexOfTrackWithId(mCurrentProgramTracksList, track_id);
                if (trackIndex >= 0)
                {
                    TrackDownloadStatus trackStatus = mTrackStatusList.get(trackIndex);
                    int trackPercentage = trackStatus.getPercentage();
                    if (trackPercentage >= 0 && trackPercentage <= 100)
                    {
                        // Example: a max of 180000 ms at 40% gives 72000. The product of max and
                        // percentage stays within int while max is below 21474837 ms, about 5.9
                        // hours. A percentage outside 0..100 leaves the full bar set above.
                        mPlayerSeekBar.setSecondaryProgress(mPlayerSeekBar.getMax() * trackPercentage / 100);
                    }
                }
            }

            // Update playing "play/pause" status in UI (as opposed to what the user select)
            //
            updatePlayPauseInUI(is_playing);
        }
    }
    //**********************************************************************************
    // } End of Receiver: PlaybackUpdateReceiver
    //**********************************************************************************

    //**********************************************************************************
    // Receiver: PlaybackChangeNameReceiver {
    //**********************************************************************************
    private class PlaybackChangeNameReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            Log.d(LOG_TAG, "PlaybackChangeNameReceiver: onReceive: START");

            Context remoteContext = null;
            try {
                // A context for this same package supplies the class loader used to unparcel the
                // Playable below. If it cannot be created, the whole broadcast is skipped,
                // including the slider reset.
                remoteContext = c.createPackageContext(c.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Name not found exception in playback change", e);
                return;
            }

            // Reset player's slider and duration display
            //
            mPlayerCurrentPositionLabel.setText("");
            mPlayerTotalDurationLabel.setText("");
            mPlayerTimeSeparator.setVisibility(android.view.View.GONE);
            mPlayerSeekBar.setProgress(0);
            mPlayerSeekBar.setSecondaryProgress(0);
            mPlayerSeekBar.setMax(0);
            mPlayerSeekBar.setVisibility(android.view.View.GONE);

            // De-serialize our new playable
            //
            Bundle bundle = intent.getExtras();
            boolean dueToStatusRequest = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST");
            // The class loader must be set before getParcelable so the Playable class can be
            // resolved when the bundle is unparcelled.
            bundle.setClassLoader(remoteContext.getClassLoader());
            mCurrentPlayable = bundle.getParcelable("PLAYABLE_TYPE");

            if (mCurrentPlayable != null && mCurrentPlayable.getProgramId() != null)
            {
                // Nothing to do if it's a DBP program ID
                //
                String newProgramId = mCurrentPlayable.getProgramId();
                // For a DBP program id nothing is reloaded or laid out, and the stored program id
                // is left as it is. Only the track toast below still appears.
                if (!DbpCommon.isDbpProgramId(newProgramId))
                {
                    // For the same program already in memory, the lists are reused. A reply to a
                    // status request sets both indexes to -1 so the setup call treats the track as
                    // new and reselects its gallery item, even when the index is unchanged.
                    if (mCurrentProgramTracksList != null &&
                        newProgramId.equals(UserPreferencesV2.getInstance().getCurrentPlayingProgramId()))
                    {
                        // We got a new playable for the same program already in memory
                        // - just setup the UI
                        //
                        if (dueToStatusRequest)
                        {
                            mCurrentTrackInProgram = -1;
                            mCurrentTrackImageIndex = -1;
                        }
                        setupPlayerUIForCurrentProgramAndTrack();
                    }
                    else
                    {
                        // A new program is about to be played
                        // - load the data for the program in an async task
                        // - that will get the picture, and then setup the UI at the end
                        //
                        // Save new program ID in preferences
                        //
                        UserPreferencesV2.getInstance().setCurrentPlayingProgramId(newProgramId);

                        // The new id is saved first because LoadPlayerProgramDataTask reads the
                        // program id from preferences, not from this playable. Any earlier load is
                        // cancelled and dropped, so the field refers only to the newest task.
                        if (mLoadPlayerProgramDataTask != null)
                        {
                            if (mLoadPlayerProgramDataTask.getStatus() != AsyncTask.Status.FINISHED)
                            {
                                mLoadPlayerProgramDataTask.cancel(true);
                            }
                            mLoadPlayerProgramDataTask = null;
                        }
                        mLoadPlayerProgramDataTask = new LoadPlayerProgramDataTask();
                        mLoadPlayerProgramDataTask.executeConcurrently();
                    }
                }
            }
            else
            {
                // We got a null playable or one without a program
                // - clear program ID, reset index and current position
                //
                UserPreferencesV2.getInstance().setCurrentPlayingProgramId(null);
                UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(0);
                UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0, 0);
            }
            // Replies to status requests show no toast, so only real track changes announce the
            // new title.
            if (mCurrentPlayable != null && dueToStatusRequest == false)
            {
                String trackName = mCurrentPlayable.getTitle();

                // Display a little message to the user about the track now playing
                //
                if (mTrackChangeToast != null)
                    mTrackChangeToast.cancel();
                // The previous toast was cancelled so that quick track changes replace it instead
                // of queueing behind it.
                mTrackChangeToast = Toast.makeText(PlayerFullScreenActivity.this, trackName, Toast.LENGTH_SHORT);

                // From Android 11 (API 30), setGravity has no effect on text toasts, so the 50 dp
                // top offset is applied only on older versions.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
                    mTrackChangeToast.setGravity(Gravity.TOP|Gravity.CENTER, 0, (int) PixelUtils.convertDpToPixel(50));
                mTrackChangeToast.show();
            }

            Log.d(LOG_TAG, "PlaybackChangeNameReceiver: onReceive: END: " +
                (mCurrentPlayable == null ? "None" : mCurrentPlayable.getTrackId() + ": " + mCurrentPlayable.getTitle()));
        }
    }
    //**********************************************************************************
    // } End of Receiver: PlaybackChangeNameReceiver
    //**********************************************************************************

    //**********************************************************************************
    // Receiver: PlaybackCloseReceiver {
    //**********************************************************************************
    private class PlaybackCloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, android.content.Intent intent) {

            Log.d(LOG_TAG, "Playback close received - calling clear player");
            clearPlayer();
            finish();
        }
    }
    //**********************************************************************************
    // } End of Receiver: PlaybackCloseReceiver
    //**********************************************************************************

    //**********************************************************************************
    // Receiver: PlaybackErrorReceiver {
    //**********************************************************************************
    private class PlaybackErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, android.content.Intent intent) {

            Log.d(LOG_TAG, "Playback error received - toasting message");
            String error_text = c.getString(R.string.error_playback_service);

            int error_code = intent.getIntExtra("net.landerio.fivefishv2.playbackservice.ERROR", -1);
            // The error extra carries the ordinal of PlaybackServiceError, so reordering that enum
            // changes which message is shown. A missing extra reads as -1 and keeps the generic
            // text.
            if (error_code == PlaybackService.PlaybackServiceError.Playback.ordinal())
            {
                error_text = c.getString(R.string.error_playback_service_playback);
            }
            else if (error_code == PlaybackService.PlaybackServiceError.Connection.ordinal())
            {
                error_text = c.getString(R.string.error_playback_service_connection);
            }
            else if (error_code == PlaybackService.PlaybackServiceError.InvalidPlayable.ordinal())
            {
                // Only an invalid playable also clears the player; other errors leave the display
                // as it is.
                error_text = c.getString(R.string.error_playback_service_invalid_playable);

                // Stops showing track as playable
                //
                clearPlayer();
            }

            Toast toast = Toast.makeText(c, error_text, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    //**********************************************************************************
    // } End of Receiver: PlaybackErrorReceiver
    //**********************************************************************************

    //**********************************************************************************
    // Receiver: PictureDownloadCompleteReceiver {
    //**********************************************************************************
    private class PictureDownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {

            String pictureFileNameToDisplay = intent.getStringExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_PICTURE_FILENAME");

            // If no gallery adapter is set yet, the finished picture is not passed on.
            if (mTrackPictureGallery != null && mTrackPictureGallery.getAdapter() != null)
            {
                // Signal progress adapter that a program picture has been downloaded
                //
                ((PlayerDetailAdapter) mTrackPictureGallery.getAdapter()).updateTrackPicture(pictureFileNameToDisplay);
            }
        }
    }
    //**********************************************************************************
    // } End of Receiver: PictureDownloadCompleteReceiver
    //**********************************************************************************

    //**********************************************************************************
    // Receiver: DownloadStatusReceiver {
    //**********************************************************************************
    private class DownloadStatusReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context c, Intent intent) 
        {
            // Status broadcasts are ignored until a program's lists are loaded.
            if (mCurrentProgramTracksList == null)
                return;
            if (mCurrentProgramTrackPictureList == null)
                return;
            if (mTrackStatusList == null)
                return;

            Bundle bundle = intent.getExtras();
            // Broadcasts covering all downloads are skipped; only per-program status is handled.
            if (bundle.getBoolean("net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS") == true)
                return;

            String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
            // A null mCurrentProgramId, meaning nothing is loaded or the player was cleared, never
            // matches.
            if (!programId.equals(mCurrentProgramId))
            {
                // Download status doesn't relate to the program in progress
                //
                return;
            }

            // Find the program in progress within the handed list
            //
            ArrayList<DownloadableList> progsList =
                    bundle.getParcelableArrayList("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS");

            // The list can hold several programs; only the first entry for the current program is
            // applied.
            for (DownloadableList prog : progsList)
            {
                programId = prog.getProgramId();
                if (programId.equals(mCurrentProgramId))
                {
                    // Update statuses of the program's tracks
                    //
                    for (Downloadable dl : prog.getDownloadables())
                    {
                        int trackId = dl.getTrackId();
                        int trackStatusPercentage = dl.getPercentage();
                        Downloadable.Status trackStatus = dl.getStatus();
                        updateTrackStatus(trackId, trackStatusPercentage, trackStatus);
                    }
                    break;
                }

            }

        }
    }
    //**********************************************************************************
    // } End of Receiver: DownloadStatusReceiver
    //**********************************************************************************

    //**********************************************************************************
    // Receiver: DownloadTrackCompleteReceiver {
    //**********************************************************************************
    private class DownloadTrackCompleteReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context c, Intent intent) 
        {
            if (mCurrentProgramTracksList == null)
                return;
            if (mCurrentProgramTrackPictureList == null)
                return;
            if (mTrackStatusList == null)
                return;

            Bundle bundle = intent.getExtras();
            String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
            int trackId = bundle.getInt("net.landerio.fivefishv2.downloadservice.EXTRA_TRACK_ID");

            if (programId.equals(mCurrentProgramId))
            {
                // Set statuses of the program's tracks
                //
                int trackIndex = TrackUtils.getIndexOfTrackWithId(mCurrentProgramTracksList, trackId);
                if (trackIndex >= 0)
                {
                    TrackDataType track = mCurrentProgramTracksList.get(trackIndex);
                    // Only the track's downloaded flag is set here. mTrackStatusList keeps its
                    // values until a STATUS broadcast updates it.
                    track.setTrackDownloaded(true);
                }
            }
        }
    }
    //**********************************************************************************
    // } End of Receiver: DownloadTrackCompleteReceiver
    //**********************************************************************************

    //**********************************************************************************
    // Members for Program Data Loading {
    //**********************************************************************************
    String mCurrentProgramId;
    /**
     * True when the loaded program id is longer than five characters; recomputed after each load.
     */
    private boolean mCurrentProgramIsLegacyGrnProgram;
    private String mCurrentProgramPictureFileName;
    private String mCurrentCategoryPictureFileName;
    private ArrayList<TrackDataType> mCurrentProgramTracksList;
    /**
     * One inner list per track, in the same order as mCurrentProgramTracksList.
     */
    private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;
    /**
     * Index-aligned with mCurrentProgramTracksList.
     */
    private ArrayList<TrackDownloadStatus> mTrackStatusList;
    /**
     * Index into mCurrentProgramTracksList; -1 means no track is selected.
     */
    private int mCurrentTrackInProgram;
    /**
     * Index into the current track's picture list; -1 makes the next update pick a picture.
     */
    private int mCurrentTrackImageIndex;
    private Playable mCurrentPlayable;
    //**********************************************************************************
    // } End of Members for Program Data Loading
    //**********************************************************************************

    @Override
    protected void onStart() {
        super.onStart();
        // Starts a tracking session for this screen; onStop ends the same session with the
        // returned info.
        loggingInfo = FBATrackingHelper.getInstance().startSession(this.getClass().getSimpleName(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FBATrackingHelper.getInstance().endSession(this.getClass().getSimpleName(), this, loggingInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppStoreInfo appStoreInfo = FivefishV2Application.getInstance().getAppStoreInfo(CommonConstants.APP_STORE);
        Log.i(LOG_TAG, "Activity   : " + this.getClass().getSimpleName());
        Log.i(LOG_TAG, "App version: " + Utility.getAppVersionText(this.getApplicationContext(), appStoreInfo));

        // Turn off the window's title bar
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Change app language
        //
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        // The title bar is removed and the language call made before super.onCreate and
        // setContentView. requestWindowFeature must come before any content is added, and the
        // layout is inflated only after the language call.
        super.onCreate(savedInstanceState);

        // Setup layout
        //
        setContentView(R.layout.activity_player_full_screen);
        Utility.setWindowFullscreen(this);

        mRootView = findViewById(R.id.root_player_detail_full);

        onCreatePlaybackHandling();
    }

    @Override
    protected void onDestroy() {
        // Playback handling is torn down after super.onDestroy. Then drawable callbacks are cut
        // and a garbage collection is requested.
        super.onDestroy();

        onDestroyPlaybackHandling();
        unbindDrawables(mRootView);
        System.gc();
    }

    /**
     * Walks the view tree, detaching each background drawable's callback and emptying every
     * ViewGroup. AdapterView children are left in place because removeAllViews throws
     * UnsupportedOperationException on an AdapterView.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);

        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            if (view instanceof AdapterView == false)
                ((ViewGroup) view).removeAllViews();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        onPausePlaybackHandling();
    }

    @Override
    protected void onResume() {
        super.onResume();

        onResumePlaybackHandling();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        onRestoreInstanceStatePlaybackHandling(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        onSaveInstanceStatePlaybackHandling(outState);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Store title for use
        //
        mActivityTitle = title;

        super.setTitle(title);
    }

    public void onClickPlayerClose(View v) {
        finish();
    }

    //**********************************************************************************
    // Implementation of PlayerFullScreenActivity {
    //**********************************************************************************

    @SuppressLint({"ClickableViewAccessibility","NewApi"})
    private void onCreatePlaybackHandling()
    {
        // Binds the views and all listeners once per activity instance. The controls start
        // invisible with the play icon, and onResume fades them in.
        mTrackPictureGallery = findViewById(R.id.trackPictureGallery);
        mTrackPictureLayout = findViewById(R.id.trackPictureLayout);
        mPlayerContentLayout = findViewById(R.id.root_player_detail_full);
        mPlayerControlsLayout = findViewById(R.id.controlsLayout);
        mPlayerSeekBar = findViewById(R.id.playerSeekBar);
        mTrackTitleInContent = findViewById(R.id.txt_player_track_title);
        mPlayerCurrentPositionLabel = findViewById(R.id.txt_player_current_position);
        mPlayerTotalDurationLabel = findViewById(R.id.txt_player_total_duration);
        mPlayerTimeSeparator = findViewById(R.id.txt_player_time_separator);
        mPlayerBufferingIndicator = findViewById(R.id.player_buffering_indicator);
        mPlayPauseButton = findViewById(R.id.controlPlaybackPlay);
        mPreviousTrackButton = findViewById(R.id.controlTrackPrevious);
        mNextTrackButton = findViewById(R.id.controlTrackNext);
        mPlayerSettingsButton = findViewById(R.id.controlSettings);
        mSkipForwardButton = findViewById(R.id.player_ff);
        mSkipBackwardButton = findViewById(R.id.player_rwd);
        mPlayerExitFullScreenButton = findViewById(R.id.player_exit_full_screen);
        mPlayerExitFullScreenButton.setImageResource(R.drawable.exo_ic_fullscreen_exit);

        // Playback handling
        //
        mPlayerLayoutInProgress = false;
        mPlayPauseShowsPlay = true;
        mPlayerControlsLayout.setVisibility(android.view.View.INVISIBLE);

        // Play/pause button
        //
        mPlayPauseButtonDrawableResId = R.drawable.exo_ic_play_circle_filled;
        mPlayPauseButton.setImageResource(R.drawable.exo_ic_play_circle_filled);
        View.OnClickListener playPauseOnClickListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Set from the current track only; it stays false when the lists are not loaded.
                boolean programHasAtLeastOneDownloadedTrack = false;
                boolean networkIsConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                if (mCurrentProgramTracksList != null && mTrackStatusList != null)
                {
                    // Check whether the current track is already downloaded
                    //
                    if (mCurrentTrackInProgram < 0 || mCurrentTrackInProgram >= mCurrentProgramTracksList.size())
                    {
                        Log.d(LOG_TAG, "Ignore click when no current track");
                        return;
                    }
                    TrackDataType trackAtClickPoint = mCurrentProgramTracksList.get(mCurrentTrackInProgram);
                    programHasAtLeastOneDownloadedTrack = trackAtClickPoint.isTrackDownloaded();
                }

                // A press is dropped only when offline, showing play, and the current track is not
                // downloaded. A pause press always goes through.
                if (networkIsConnected == false && mPlayPauseShowsPlay &&
                    programHasAtLeastOneDownloadedTrack == false)
                {
                    // Play button in a disabled state (i.e. gray) and no track downloaded,
                    // just ignore the press
                }
                else
                {
                    // Otherwise, just toggle the play/pause
                    //
                    toggleBetweenPlayAndPause();
                }
            }
        };
        mPlayPauseButton.setOnClickListener(playPauseOnClickListener);

        // Settings button
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Attach a click listener, which will build a popup menu
            //
            View.OnClickListener settingsOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Create the popup menu
                    //
                    Context wrapper = new ContextThemeWrapper(PlayerFullScreenActivity.this, R.style.RtlAwarePopupMenu);
                    PopupMenu popup = new PopupMenu(wrapper, v);

                    // Inflate the menu
                    //
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.playback_speed, popup.getMenu());

                    // Check current item
                    //
                    int playback_speed_index = ActivityBase.getPlaybackSpeedMenuIndex(popup, mPlaybackSpeed);
                    popup.getMenu().getItem(playback_speed_index).setChecked(true /* Checked */);

                    // Attach a listener
                    //
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            // Setup playback speed based on selected menu item
                            //
                            switch (item.getItemId()) {
                                case R.id.playback_speed_0_25:
                                    setPlaybackSpeed(0.25f);
                                    break;

                                case R.id.playback_speed_0_50:
                                    setPlaybackSpeed(0.5f);
                                    break;

                                case R.id.playback_speed_0_75:
                                    setPlaybackSpeed(0.75f);
                                    break;

                                case R.id.playback_speed_1_00:
                                    setPlaybackSpeed(1.0f);
                                    break;

                                case R.id.playback_speed_1_25:
                                    setPlaybackSpeed(1.25f);
                                    break;

                                case R.id.playback_speed_1_50:
                                    setPlaybackSpeed(1.5f);
                                    break;

                                case R.id.playback_speed_2_00:
                                    setPlaybackSpeed(2.0f);
                                    break;

                                // Unknown ids return false, leaving the click unhandled.
                                default:
                                    return false;
                            }

                            return true;
                        }
                    });

                    Context context = PlayerFullScreenActivity.this;
                    ActivityBase.updatePlaybackSpeedMenuItemNames(context, popup);
                    popup.show();
                }
            };
            mPlayerSettingsButton.setOnClickListener(settingsOnClickListener);
        } else {
            // Below API 23 the speed button is hidden and no menu is attached.
            mPlayerSettingsButton.setVisibility(android.view.View.GONE);
        }

        // Skip forward button
        //
        mSkipForwardButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps skip 10 s forward but only 5 s back.
                final int MSEC_10_SECONDS = 10000;
                skipForward(MSEC_10_SECONDS);
            }
        });

        // Skip backward button
        //
        mSkipBackwardButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final int MSEC_5_SECONDS = 5000;
                skipBackward(MSEC_5_SECONDS);
            }
        });

        // Previous track button
        //
        mPreviousTrackButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                skipToPreviousTrack(false /* Don't force previous track */);
            }
        });

        // Previous track button long click listener
        //
        mPreviousTrackButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Skip backwards by an initial amount
                //
                final int MSEC_2750MS = 2750;
                // The long press skips 2.75 s at once; the repeating timer then continues until
                // the finger lifts.
                skipBackward(MSEC_2750MS);

                // Start fast skip backwards
                //
                startSkipButtonDownTimer(false /* Backwards */);

                return true;
            }
        });

        // Previous track button touch listener
        //
        mPreviousTrackButton.setOnTouchListener(
                new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Returning false leaves click and long-click detection to the button;
                        // only the lift is watched here.
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                            // Stop fast skip backward
                            //
                            cancelSkipButtonDownTimer();
                        }

                        return false;
                    }
                });

        // Next track button
        //
        mNextTrackButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

                skipToNextTrack();
            }
        });

        // Next track button long click listener
        //
        mNextTrackButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Skip forwards by an initial amount
                //
                final int MSEC_2750MS = 2750;
                skipForward(MSEC_2750MS);

                // Start fast skip forward
                //
                startSkipButtonDownTimer(true /* Forwards */);

                return true;
            }
        });

        // Next track button touch listener
        //
        mNextTrackButton.setOnTouchListener(
        new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    // Stop fast skip forward
                    //
                    cancelSkipButtonDownTimer();
                }

                return false;
            }
        });

        // Exit full screen button
        //
        View.OnClickListener exitFullScreenOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        };
        mPlayerExitFullScreenButton.setOnClickListener(exitFullScreenOnClickListener);
        mPlayerSeekBar.setOnSeekBarChangeListener(this);
        mUserIsDraggingProgressThumb = false;

        // Returning true consumes the touch, so the gallery does not scroll when the finger is on
        // the visible seek bar or either control group.
        mTrackPictureGallery.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Don't allow scrolling when touching visible controls over
                // part of the gallery
                //
                final View seekBar               = PlayerFullScreenActivity.this.findViewById(R.id.playerSeekBar);
                final View extraControlLeft      = PlayerFullScreenActivity.this.findViewById(R.id.rightControls);
                final View extraControlBottom    = PlayerFullScreenActivity.this.findViewById(R.id.bottomControls);

                // Each finer check also requires the touch to be inside the controls layout while
                // it is visible.
                boolean touchIsOverControls = (Utility.hitTest(mPlayerControlsLayout, event) && mPlayerControlsLayout.getVisibility() == android.view.View.VISIBLE);
                boolean touchIsOverSeekbar  = (touchIsOverControls && Utility.hitTest(seekBar, event) && seekBar.getVisibility() == android.view.View.VISIBLE);
                boolean touchIsOverLeftCtlr = (touchIsOverControls && Utility.hitTest(extraControlLeft, event) && extraControlLeft.getVisibility() == android.view.View.VISIBLE);
                boolean touchIsOverBtnCtlr  = (touchIsOverControls && Utility.hitTest(extraControlBottom, event) && extraControlBottom.getVisibility() == android.view.View.VISIBLE);
                if (touchIsOverSeekbar || touchIsOverBtnCtlr || touchIsOverLeftCtlr) {

                    Log.d(LOG_TAG, "mTrackPictureGallery TOUCH IGNORED: " + touchIsOverControls + "|" + touchIsOverSeekbar + "|" + touchIsOverBtnCtlr + "|" + touchIsOverLeftCtlr);
                    return true;
                }
                return false;
            }
        });
    }

    private void onDestroyPlaybackHandling()
    {
        Log.d(LOG_TAG, "onDestroy_playbackHandling");

        // Stop any fast skip still running
        //
        cancelSkipButtonDownTimer();

        // Drops the adapter so the gallery no longer refers to the track lists after destroy.
        mTrackPictureGallery.setAdapter(null);
    }

    private void onResumePlaybackHandling()
    {
        Log.d(LOG_TAG, "onResumePlaybackHandling");

        mRootView.setOnTouchListener(null);

        // Register playback status update receiver
        //
        mPlaybackUpdateReceiver = new PlaybackUpdateReceiver();
        // All receivers are registered before clearPlayer and sendPlayerStatusRequest below, so
        // the CHANGE reply, including the local one sent when the service is not running, reaches
        // a registered receiver. A new instance is created on each resume, and the same instance
        // is unregistered in onPausePlaybackHandling. LocalBroadcastManager delivers on the main
        // thread, so the receivers touch views directly.
        LocalBroadcastManager.getInstance(this).registerReceiver((mPlaybackUpdateReceiver),
            new IntentFilter("net.landerio.fivefishv2.playbackservice.UPDATE"));

        // Register playback name status change receiver
        //
        mPlaybackChangeNameReceiver = new PlaybackChangeNameReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver((mPlaybackChangeNameReceiver),
            new IntentFilter("net.landerio.fivefishv2.playbackservice.CHANGE"));

        // Register playback status close receiver
        //
        mPlaybackCloseReceiver = new PlaybackCloseReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver((mPlaybackCloseReceiver),
            new IntentFilter("net.landerio.fivefishv2.playbackservice.CLOSE"));

        // Register the playback service's error receiver
        //
        mPlaybackErrorReceiver = new PlaybackErrorReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver((mPlaybackErrorReceiver),
            new IntentFilter("net.landerio.fivefishv2.playbackservice.ERROR"));

        // Register interest in picture downloader broadcasts
        //
        mPictureDownloadCompleteReceiver = new PictureDownloadCompleteReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver((mPictureDownloadCompleteReceiver),
            new IntentFilter("net.landerio.fivefishv2.picturedownloader.PICTURE_COMPLETE"));

        // Register download status receiver
        //
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver((mDownloadStatusReceiver),
            new IntentFilter("net.landerio.fivefishv2.downloadservice.STATUS"));

        // Register download track complete receiver
        //
        mDownloadTrackCompleteReceiver = new DownloadTrackCompleteReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver((mDownloadTrackCompleteReceiver),
            new IntentFilter("net.landerio.fivefishv2.downloadservice.TRACK_COMPLETE"));

        // After we pause/resume, default to a blank state (program content is blank)
        //
        clearPlayer();

        // Ensure player controls are cleared of any animation, refreshed
        //
        mPlayerControlsLayout.clearAnimation();
        // Clears any fade left mid-way and shows the controls, which also starts the 5 s hide
        // timer.
        showControlsAndRestartTimer(true);

        // Ask the playback service for its current status
        //
        sendPlayerStatusRequest();

        // A pending track download dialog is shown again once the program is loaded (LoadPlayerProgramDataTask)

        // Restart download status timer
        //
        restartDownloadStatusCheckTimer();

        // A resume always starts with playback updates accepted.
        mTouchIsDown = false;
    }

    /**
     * Undoes onResumePlaybackHandling: receivers, gallery listeners, timers, the load task and the
     * prompt dialog.
     */
    private void onPausePlaybackHandling()
    {
        Log.d(LOG_TAG, "onPausePlaybackHandling");

        // Unregister Playback Name Change receiver
        //
        LocalBroadcastManager.getInstance(this).unregisterReceiver((mPlaybackChangeNameReceiver));

        // Unregister Playback Close receiver
        //
        LocalBroadcastManager.getInstance(this).unregisterReceiver((mPlaybackCloseReceiver));

        // Unregister Playback Error receiver
        //
        LocalBroadcastManager.getInstance(this).unregisterReceiver((mPlaybackErrorReceiver));

        // Unregister Playback Status Update receiver
        //
        LocalBroadcastManager.getInstance(this).unregisterReceiver((mPlaybackUpdateReceiver));

        // Unregister picture obtained receiver
        //
        LocalBroadcastManager.getInstance(this).unregisterReceiver((mPictureDownloadCompleteReceiver));

        // Unregister download status receiver
        //
        LocalBroadcastManager.getInstance(this).unregisterReceiver((mDownloadStatusReceiver));

        // Unregister download track complete receiver
        //
        LocalBroadcastManager.getInstance(this).unregisterReceiver((mDownloadTrackCompleteReceiver));

        // Gallery listeners are reattached only by initTrackPictureGallery, after program data has
        // loaded again.
        detachTrackPictureGalleryListeners();

        // Cancel the hide control timer
        //
        cancelHideControlsTimer();

        // Cancel the program data loading task, if needed
        //
        if (mLoadPlayerProgramDataTask != null)
        {
            // After a resume, the player is cleared and status requested again, and a CHANGE reply
            // starts a new load when needed.
            if (mLoadPlayerProgramDataTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                mLoadPlayerProgramDataTask.cancel(true);
            }
            mLoadPlayerProgramDataTask = null;
        }

        if (mDownloadTrackDialog != null)
        {
            mDownloadTrackDialog.dismiss();
            mDownloadTrackDialog = null;
        }

        // Cancel download status timer
        //
        cancelDownloadStatusCheckTimer();

    }

    /**
     * Runs between onStart and onResume. onResumePlaybackHandling then calls clearPlayer, which
     * sets the play flag back to true and both indexes back to -1. Only the speed and the download
     * prompt state outlast the restore. Keys must match onSaveInstanceStatePlaybackHandling.
     */
    private void onRestoreInstanceStatePlaybackHandling(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onRestoreInstanceStatePlaybackHandling");

        // Restore the "shows play button possibly displayed in Stopped or Paused states" flag
        //
        mPlayPauseShowsPlay = savedInstanceState.getBoolean("BASE_playPauseShowsPlay");

        // Restore the track in progress and image index
        //
        mCurrentTrackInProgram = savedInstanceState.getInt("BASE_currentTrackInProgram");
        mCurrentTrackImageIndex = savedInstanceState.getInt("BASE_currentTrackImageIndex");

        // Restore request dialog state
        //
        mDownloadTrackDialogIsToBeShown = savedInstanceState.getBoolean("BASE_downloadTrackDialogIsToBeShown", false);
        // A missing track id defaults to 1.
        mTrackIdToDownload = savedInstanceState.getInt("BASE_trackIdToDownload", 1);

        mPlaybackSpeed = savedInstanceState.getFloat("BASE_playbackSpeed", 1.0f /* Speed */);

        // Re-layout the UI at the appropriate size
        //
        layoutPlayerBasedOnDisplayMode();
    }

    /**
     * Keys here must match onRestoreInstanceStatePlaybackHandling.
     */
    private void onSaveInstanceStatePlaybackHandling(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onSaveInstanceStatePlaybackHandling");

        // Save the "shows play button possibly displayed in Stopped or Paused states" flag
        //
        savedInstanceState.putBoolean("BASE_playPauseShowsPlay", mPlayPauseShowsPlay);

        // Save the track in progress and image index
        //
        savedInstanceState.putInt("BASE_currentTrackInProgram", mCurrentTrackInProgram);
        savedInstanceState.putInt("BASE_currentTrackImageIndex", mCurrentTrackImageIndex);

        // Save request dialog state
        //
        savedInstanceState.putBoolean("BASE_downloadTrackDialogIsToBeShown", mDownloadTrackDialogIsToBeShown);
        savedInstanceState.putInt("BASE_trackIdToDownload", mTrackIdToDownload);

        savedInstanceState.putFloat("BASE_playbackSpeed", mPlaybackSpeed);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean handled = false;

        boolean isMediaKeyEvent = (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS);

        // Media keys are taken only when a playable exists and a current track is selected;
        // otherwise they go to the default handling.
        if (isMediaKeyEvent && mCurrentPlayable != null)
        {
            if (mCurrentTrackInProgram < 0 ||
                mCurrentTrackInProgram >= mCurrentProgramTracksList.size())
            {
                return super.onKeyUp(keyCode, event);
            }

            handled = true;
            switch (keyCode) {

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    toggleBetweenPlayAndPause();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (mPlayPauseShowsPlay == false)
                        toggleBetweenPlayAndPause();
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    skipToNextTrack();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    skipToPreviousTrack(false /* Don't force previous track */);
                    break;
            }
        }

        return (handled ? true : super.onKeyUp(keyCode, event));
    }

    //**********************************************************************************
    // Toggle play/pause button methods {
    //**********************************************************************************

    private void toggleBetweenPlayAndPause() {
        // Delegate play/pause toggling to PlaybackService
        //
        Context applicationContext = this.getApplicationContext();
        // Toggling is owned by PlaybackService, but the icon is flipped at once from the current
        // flag. If the button showed play (flag true), updatePlayPauseInUI(true) switches it to
        // pause before the service answers. The next UPDATE broadcast then sets the real state.
        Intent myIntent = new Intent(applicationContext,
                PlaybackService.class);
        myIntent.setAction("net.landerio.fivefishv2.playbackservice.TOGGLE_PLAY");

        PlaybackService.passIntentToService(this, applicationContext, myIntent);

        // Avoid user pressing the button twice, update playing "play/pause" status in UI now
        //
        updatePlayPauseInUI(mPlayPauseShowsPlay);
    }

    /**
     * Asks PlaybackService to broadcast its current playable and state again. When the service is
     * not running with the app in the foreground, a CHANGE broadcast with a null playable is sent
     * locally instead. Either way the CHANGE receiver runs, and in the second case it leaves the
     * player empty.
     */
    private void sendPlayerStatusRequest() {
        Context applicationContext = this.getApplicationContext();

        // Only send status request to the playback service if it is running
        //
        if (PlaybackService.isServiceRunningAndAppInForeground())
        {
            Intent myIntent = new Intent(applicationContext,
                PlaybackService.class);
            myIntent.setAction("net.landerio.fivefishv2.playbackservice.STATUS");

            PlaybackService.passIntentToService(this, applicationContext, myIntent);
        }
        else
        {
            // PlaybackService was not running - broadcast an empty playable change
            //
            Intent intent = new Intent("net.landerio.fivefishv2.playbackservice.CHANGE");
            // The cast selects the Parcelable overload of putExtra, since a bare null would be
            // ambiguous between overloads. The CHANGE receiver then reads a null playable and
            // clears the stored program. It shows no toast because the status-request flag is set.
            intent.putExtra("PLAYABLE_TYPE", (Parcelable) null);
            intent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST", true);

            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
        }
    }

    //**********************************************************************************
    // } End of Toggle play/pause button methods
    //**********************************************************************************

    //**********************************************************************************
    // Set playing playback speed method {
    //**********************************************************************************

    private void setPlaybackSpeed(float speedValue) {
        // Delegate the playback speed change to PlaybackService
        //
        Context applicationContext = this.getApplicationContext();
        Intent myIntent = new Intent(applicationContext,
            PlaybackService.class);
        myIntent.setAction("net.landerio.fivefishv2.playbackservice.SET_PLAYBACK_SPEED");
        myIntent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", speedValue);

        PlaybackService.passIntentToService(this, applicationContext, myIntent);

        // Set locally at once so the menu checks the right item. The next UPDATE broadcast
        // replaces it with the service's value.
        mPlaybackSpeed = speedValue;
    }

    //**********************************************************************************
    // } End of Set playback speed method
    //**********************************************************************************

    //**********************************************************************************
    // Skip backwards and forwards within current playing track {
    //**********************************************************************************

    private void skipBackward(final int msecsToSkip) {

        // The work is posted to the main looper because this is also called from the skip Timer
        // thread, and the seek bar must be read on the UI thread. The target is not clamped: 5 s
        // back from 3000 ms gives -2000.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int toPos = mPlayerSeekBar.getProgress() - msecsToSkip;

                    // With a Cast session the seek goes to the remote media client, and resume
                    // state 0 leaves the remote play/pause state unchanged. Without one, a SEEK_TO
                    // intent goes to PlaybackService.
                    if (CastEventsReceiver.getRemoteMediaClient() != null)
                    {
                        MediaSeekOptions seekOptions = new MediaSeekOptions.Builder().setPosition(toPos).setResumeState(0).build();
                        CastEventsReceiver.getRemoteMediaClient().seek(seekOptions);
                    }
                    else
                    {
                        Context applicationContext = PlayerFullScreenActivity.this.getApplicationContext();
                        Intent myIntent = new Intent(applicationContext,
                            PlaybackService.class);
                        myIntent.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
                        myIntent.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO",toPos);

                        PlaybackService.passIntentToService(null, applicationContext, myIntent);
                    }
            }
        });
    }

    private void skipForward(final int msecsToSkip) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The forward target is not clamped to the duration either: 10 s forward from
                // 235000 of 240000 ms asks for 245000.
                int toPos = mPlayerSeekBar.getProgress() + msecsToSkip;

                    if (CastEventsReceiver.getRemoteMediaClient() != null)
                    {
                        MediaSeekOptions seekOptions = new MediaSeekOptions.Builder().setPosition(toPos).setResumeState(0).build();
                        CastEventsReceiver.getRemoteMediaClient().seek(seekOptions);
                    }
                    else
                    {
                        Context applicationContext = PlayerFullScreenActivity.this.getApplicationContext();
                        Intent myIntent = new Intent(applicationContext,
                            PlaybackService.class);
                        myIntent.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
                        myIntent.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO",toPos);

                        PlaybackService.passIntentToService(null, applicationContext, myIntent);
                    }
            }
        });
    }

    //**********************************************************************************
    // } End of Skip backwards and forwards within current playing track
    //**********************************************************************************

    private void skipToPreviousTrack(boolean forcePreviousTrack) {
        // Delegate skip to previous track to service
        //
        Context applicationContext = this.getApplicationContext();
        // Only gallery swipes pass true here; the buttons and media keys pass false.
        Intent myIntent = new Intent(applicationContext,
            PlaybackService.class);
        myIntent.setAction("net.landerio.fivefishv2.playbackservice.PLAYPREVIOUS");
        myIntent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_FORCE_PREV_TRACK", forcePreviousTrack);

        PlaybackService.passIntentToService(this, applicationContext, myIntent);
    }

    private void skipToNextTrack() {
        // Delegate skip to next track to service
        //
        Context applicationContext = this.getApplicationContext();
        Intent myIntent = new Intent(applicationContext,
            PlaybackService.class);
        myIntent.setAction("net.landerio.fivefishv2.playbackservice.PLAYNEXT");

        PlaybackService.passIntentToService(this, applicationContext, myIntent);
    }

    private void skipToTrack(int trackIndex, boolean playTrack) {

        // Delegate skip to track to service
        //
        Context applicationContext = this.getApplicationContext();
        // trackIndex is a position in the program's track list. playTrack false moves to the track
        // without starting playback.
        Intent myIntent = new Intent(applicationContext,
            PlaybackService.class);
        myIntent.setAction("net.landerio.fivefishv2.playbackservice.SET_TRACK_INDEX");
        myIntent.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_INDEX", trackIndex);
        myIntent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", playTrack);
        PlaybackService.passIntentToService(this, applicationContext, myIntent);
    }

    /**
     * Clears the display and all program data, and sets the play flag to true. mTrackStatusList
     * and the play/pause icon are left as they are, and the icon follows on the next update. The
     * placeholder title depends on whether a load task exists: downloading while one is pending,
     * otherwise no program loaded.
     */
    private void clearPlayer()
    {
        // Clears the player display (other than toggle play/pause button) and sets
        // content to "NO PROGRAM LOADED", resets seekbar etc ...
        //
        mPlayPauseShowsPlay = true;

        // Show can't play status
        //
        setProgramAndTrackTitleText(false /* Playing program not being downloaded */, "", "", "");
        setPlayerContentVisibility(false /* Is playing */);

        // Reset player's slider and duration display
        //
        mPlayerCurrentPositionLabel.setText("");
        mPlayerTotalDurationLabel.setText("");
        mPlayerTimeSeparator.setVisibility(android.view.View.GONE);
        mPlayerSeekBar.setProgress(0);
        mPlayerSeekBar.setSecondaryProgress(0);
        mPlayerSeekBar.setMax(0);
        mPlayerSeekBar.setVisibility(android.view.View.GONE);

        // Clear playable
        //
        mCurrentPlayable = null;

        // Clear program, track and picture info
        //
        mCurrentProgramId = null;
        mCurrentCategoryPictureFileName = null;
        mCurrentProgramPictureFileName = null;
        mCurrentProgramTracksList = null;

        mCurrentProgramTrackPictureList = null;

        mCurrentTrackInProgram = -1;
        mCurrentTrackImageIndex = -1;
    }

    private void setupPlayerUIForCurrentProgramAndTrack()
    {
        // Nothing happens without a playable that carries a program id.
        if (mCurrentPlayable == null || mCurrentPlayable.getProgramId() == null)
            return;

        setProgramAndTrackTitleText(false /* Playing program not being downloaded */,
            mCurrentPlayable.getProgramName(), mCurrentPlayable.getTitle(), mCurrentPlayable.getLanguageName());
        setPlayerContentVisibility(true /* Is playing */);

        // Set & select the track picture gallery item of the currently playing track, if required
        //
        int currentTrackIdInPlayer = mCurrentPlayable.getTrackId();
        // getTrackIndexFromId returns 0 for an unknown id, so an unmatched track selects the first
        // gallery item.
        int newTrackIndex = getTrackIndexFromId(currentTrackIdInPlayer);

        // The gallery selection, overlay size and saved index and position change only when the
        // track index changes. Setting both indexes to -1 beforehand forces this.
        if (newTrackIndex != mCurrentTrackInProgram)
        {
            if (mTrackPictureGallery != null &&
                newTrackIndex != mTrackPictureGallery.getSelectedItemPosition()) {
                mTrackPictureGallery.setSelection(newTrackIndex);
            }

            // Save track index
            //
            mCurrentTrackInProgram = newTrackIndex;
            // -1 makes the next UPDATE choose and display a picture for the new track.
            mCurrentTrackImageIndex = -1;
            resizeControlsOverlay();
            UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(mCurrentTrackInProgram);

            // Save position within track
            //
            UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0 /* Position */, currentTrackIdInPlayer);
        }
    }

    /**
     * Sizes the controls overlay to the gallery picture: width and horizontal margins from the
     * adapter, height from the measured player root. Nothing changes before the first measure,
     * when any size is 0, or when the padding is negative.
     */
    private void resizeControlsOverlay() {
        // Resize controls layout to be the same size as the current picture in the gallery
        //
        android.util.Log.d(LOG_TAG, "resizeControlsOverlay");
        if (mTrackPictureGalleryAdapter == null)
            return;

        int imageHeight = mTrackPictureGalleryAdapter.getImageHeight();
        int imageWidth = mTrackPictureGalleryAdapter.getImageWidth();
        int horizPadding = mTrackPictureGalleryAdapter.getImageHorizPadding();
        mTrackPictureGalleryAdapter.getImageVertPadding();

        RelativeLayout playerLayout = (RelativeLayout) findViewById(R.id.root_player_detail_full);
        // The adapter's image height read above is replaced by the root's measured height, so the
        // overlay spans the full player height.
        imageHeight = playerLayout.getMeasuredHeight();

	RelativeLayout controlsOverlay = (RelativeLayout) findViewById(R.id.controlsLayout);

        // Return if the layout isn't available, or measured sizes are 0 or horiz. padding not available
        //
        if (controlsOverlay == null || imageHeight <= 0 || imageWidth <= 0 || horizPadding < 0) return;

	RelativeLayout.LayoutParams layoutParams;
	layoutParams = (RelativeLayout.LayoutParams) controlsOverlay.getLayoutParams();

        layoutParams.height = imageHeight;
        layoutParams.width = imageWidth;
        layoutParams.leftMargin = horizPadding;
        layoutParams.rightMargin = horizPadding;
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;

	controlsOverlay.setLayoutParams(layoutParams);
    }

    /**
     * Returns 0 both when the id is not found and when no list is loaded.
     */
    private int getTrackIndexFromId(int trackIdInPlayer) {
        if (mCurrentProgramTracksList != null) {
            int newTrackIndex = 0;
            for (TrackDataType track : mCurrentProgramTracksList)
            {
                if (track.getTrackId() == trackIdInPlayer)
                    return newTrackIndex;
                ++newTrackIndex;
            }
        }
        return 0;
    }

    /**
     * Sets the play, pause or disabled-play icon and the matching flag. The disabled icon is used
     * when showing play while offline and the current track is not downloaded. The screen is kept
     * on only while playing.
     */
    private void updatePlayPauseInUI(boolean playerIsPlaying)
    {
        int drawableResId = R.drawable.exo_ic_play_circle_filled;

        if (playerIsPlaying)
        {
            // Player playing
            //
            drawableResId = R.drawable.exo_ic_pause_circle_filled;
            mPlayPauseShowsPlay = false;

        }
        else
        {
            // Player stopped or paused
            //
            drawableResId = R.drawable.exo_ic_play_circle_filled;
            mPlayPauseShowsPlay = true;
        }

        boolean networkIsConnected = NetworkConnectivity.networkIsConnected(this /* Context */);
        boolean programHasAtLeastOneDownloadedTrack =
            (mTrackStatusList != null &&
            mCurrentProgramTracksList != null &&
            mCurrentTrackInProgram >= 0 &&
            mCurrentTrackInProgram < mTrackStatusList.size() &&
            mCurrentTrackInProgram < mCurrentProgramTracksList.size() &&
            mCurrentProgramTracksList.get(mCurrentTrackInProgram).isTrackDownloaded());
        if (mPlayPauseShowsPlay &&
            networkIsConnected == false && programHasAtLeastOneDownloadedTrack == false)
        {
            drawableResId = R.drawable.ic_baseline_play_disabled_24_white;
        }

        if (drawableResId != mPlayPauseButtonDrawableResId)
        {
            mPlayPauseButtonDrawableResId = drawableResId;
            mPlayPauseButton.setImageResource(drawableResId);
        }

        // Keep screen on when playing
        //
        mTrackPictureGallery.setKeepScreenOn(playerIsPlaying);
    }

    private void setProgramAndTrackTitleText(boolean isDownloading, String programTitle, String trackTitle, String trackLanguage)
    {
        // The placeholder reads downloading whenever a load task exists, even when isDownloading
        // is false. Once programTitle is non-empty, only trackTitle is shown.
        String placeHolderText = (isDownloading ||
                                  mLoadPlayerProgramDataTask != null ?
            getString(R.string.label_downloading_program_ellipsis) :
            getString(R.string.label_no_program_loaded));

        // Show can't play status
        //
        if (programTitle.length() == 0)
            mTrackTitleInContent.setText(placeHolderText);
        else
            mTrackTitleInContent.setText(trackTitle);
    }

    /**
     * While a layout pass is pending this does nothing, so the gallery is neither laid out again
     * nor hidden until layoutPlayerBasedOnDisplayModePart2 clears the flag.
     */
    private void setPlayerContentVisibility(boolean currentlyPlayingTrack)
    {
        // Display the track picture gallery, if no operation is in progress
        //
        if (mPlayerLayoutInProgress == false)
        {
            if (currentlyPlayingTrack)
            {
                layoutPlayerBasedOnDisplayMode();
            }
            else
            {
                // Hide the track picture gallery
                //
                mTrackPictureLayout.setVisibility(View.GONE);
            }
        }
    }

    //**********************************************************************************
    // mTrackPictureGallery manipulation {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user-driven changes restart the hide timer, without animation; positions set from
        // UPDATE broadcasts do not.
        if (fromUser)
            showControlsAndRestartTimer(false /* animate? */);

        // Determine if thumb dragging or not
        //
        if (mUserIsDraggingProgressThumb)
        {
            // Dragging, update time and bring in thumb image if available
            //
            String durationFormatted = Utility.getFormattedTrackPositionUsingLocale(progress);
            mPlayerCurrentPositionLabel.setText(durationFormatted);


            // The preview needs loaded pictures and a track index within the list.
            if (mCurrentProgramTrackPictureList == null)
                return;

            if (mCurrentProgramTrackPictureList.size() <= mCurrentTrackInProgram)
                return;

            ArrayList<TrackPictureDataType> trackPictureList =
                    mCurrentProgramTrackPictureList.get(mCurrentTrackInProgram);

            // A track with a single picture shows no preview.
            if (trackPictureList.size() > 1) {

                int trackDuration = mPlayerSeekBar.getMax();
                int trackPictureIndexOfCurrDragPoint =
                        getTrackImageIndex(progress, trackDuration);

                TrackPictureDataType trackImage =
                        trackPictureList.get(trackPictureIndexOfCurrDragPoint);
                String trackImagePath = trackImage.getPictureFilePath();
                Bitmap theImage = Utility.getBitmapFromImageFile(this, trackImagePath);
                if (theImage != null) {
                    ImageView thumbImageView = (ImageView) findViewById(R.id.trackPictureNarrationSelectImage);
                    thumbImageView.setImageBitmap(theImage);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbImageView.getLayoutParams();

                    // Find thumb center in seekbar and position half image left of there
                    //
                    float thumbRatioWithinSeekbar = (trackDuration <= 0 ? 0 : (float) progress / (float) trackDuration);
                    if (thumbRatioWithinSeekbar > 1.0f)
                        thumbRatioWithinSeekbar = 1.0f;

                    float seekbarWidth = seekBar.getWidth();
                    float thumbX = seekbarWidth * thumbRatioWithinSeekbar;
                    int leftOfThumbImage = (int) thumbX;

                    thumbImageView.setVisibility(android.view.View.VISIBLE);
                    thumbImageView.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED);
                    int thumWidth = thumbImageView.getMeasuredWidth();
                    int thumbHeight = thumbImageView.getMeasuredHeight();
                    leftOfThumbImage -= thumWidth / 2;

                    // Make sure image doesn't hang off the edges of the Seekbar
                    //
                    if (leftOfThumbImage >= 0) {
                        if (leftOfThumbImage + thumWidth > seekBar.getWidth())
                            leftOfThumbImage = seekBar.getWidth() - thumWidth;
                    } else {
                        leftOfThumbImage = 0;
                    }

                    View trackPictureGalleryLayout = findViewById(R.id.trackPictureGallery);
                    View controlsOverlay = findViewById(R.id.controlsLayout);
                    View seekBar2 = findViewById(R.id.playerSeekBar);

                    int seekbarLeft = seekBar.getLeft();
                    int picTop = trackPictureGalleryLayout.getTop();
                    int controlsOverlayTop = controlsOverlay.getTop();
                    int seekbarTop = seekBar2.getTop();
                    // The preview's top edge is placed 1.5 preview heights above this sum, so it
                    // floats above the thumb. Example: a sum of 600 with a preview height of 80
                    // gives a top margin of 480.
                    int thumbYInSeekbar = seekbarTop + picTop + controlsOverlayTop;

                    params.leftMargin = seekbarLeft + leftOfThumbImage;
                    params.topMargin = thumbYInSeekbar - (int) ((double) thumbHeight * 1.5);
                    thumbImageView.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(LOG_TAG, "OnSeekbarChangeListener: onStartTrackingTouch");

        // When the user starts dragging the "thumb" around, we need to:
        // - pause the player (if not already paused)
        // - set an instance flag to ignore updates coming in from notifications being emitted from
        //   the playback service; otherwise - it would move the seek bar's thumb, even as the user
        //   was dragging it around!!
        //
        mUserIsDraggingProgressThumb = true;

        // 1) Save the current state of the service's player, make sure our service is in pause state before
        //    the user starts messing around with the seek bar "thumb" ...
        //
        if ((mSavePlayPauseShowsPlay = mPlayPauseShowsPlay) == false)
        {
            // The assignment above records the state. A false value means it was playing, so it is
            // paused here and resumed in onStopTrackingTouch.
            toggleBetweenPlayAndPause();
        }

        // 2) Show the player controls and restart the hide timer

        showControlsAndRestartTimer(true /* animate? */);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(LOG_TAG, "OnSeekbarChangeListener: onStopTrackingTouch");

        mUserIsDraggingProgressThumb = false;

        // When the user stops dragging the "thumb" around, we need to:
        // - seek to the location indicated by where the thumb is now on the seekbar
        // - stop ignoring notifications coming in from the player after it has received a
        //   "seek to" command
        //
        // Note: never send service a seek request to a position beyond the secondary progress
        //       caused by already downloaded amount
        int seekTo = seekBar.getProgress();
        // Example: a drag to 100000 with 72000 downloaded seeks to 72000 and snaps the thumb back
        // there. With secondary progress 0, any position is sent as is.
        int secondaryProgress = seekBar.getSecondaryProgress();

        // Don't do this if secondary seek bar is at 0 progress
        //
        if (secondaryProgress > 0 && seekTo > secondaryProgress) {
            seekBar.setProgress(secondaryProgress);
            seekTo = secondaryProgress;
        }
        Intent playbackIntent = new Intent(this, PlaybackService.class);
        playbackIntent.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
        playbackIntent.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", seekTo);
        PlaybackService.passIntentToService(this, this, playbackIntent);

        // 1) Restore the state of the service's, to get it back to the state
        //    the selected program was in before the user started messing around with the seek bar "thumb" ...
        //
        if (mSavePlayPauseShowsPlay == false)
        {
            // Only a track that was playing when the drag began is resumed.
            toggleBetweenPlayAndPause();
        }

        // 2) Show the controls and restart the hide timer

        showControlsAndRestartTimer(true /* animate? */);

        // 3. Hide narration pick progress image
        //
        ImageView thumbImageView = (ImageView) findViewById(R.id.trackPictureNarrationSelectImage);
        thumbImageView.setVisibility(android.view.View.GONE);
    }
    // } mTrackPictureGallery manipulation
    //**********************************************************************************

    //**********************************************************************************
    // Handling for display/hide of seekbar, text and controls {
    //**********************************************************************************

    private boolean playerControlsAreShown() {
        return mPlayerControlsLayout.getVisibility() == android.view.View.VISIBLE;
    }

    /**
     * Does nothing when the controls are already in the requested state. Hiding takes effect when
     * the fade-out ends, while showing sets VISIBLE right away so the fade-in is seen.
     */
    private void showPlayerControlsWithFade(boolean showPlayerControls) {
        // Only trigger fade it status wants to change
        //
        if (showPlayerControls != playerControlsAreShown()) {
            // Get fade animation based on required status
            //
            final Animation fadeOutAnim = AnimationUtils.loadAnimation(
                this,
                (showPlayerControls ? R.anim.player_controls_fade_in : R.anim.player_controls_fade_out));

            // If we want to hide the controls then register for callback via listener
            // on animation end
            //
            if (showPlayerControls == false) {

                // Create listener that will be called at the end of the fade anim
                //
                fadeOutAnim.setAnimationListener(
                        new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation anim) {

                                // Animation complete, let's make sure the player
                                // controls layout is hidden and its animation cleared
                                //
                                mPlayerControlsLayout.setVisibility(android.view.View.INVISIBLE);
                                mPlayerControlsLayout.clearAnimation();
                            }

                            @Override
                            public void onAnimationRepeat(Animation anim) {

                                // Needed to satisfy interface requirements
                            }

                            @Override
                            public void onAnimationStart(Animation anim) {

                                // Needed to satisfy interface requirements
                            }
                        });
            }

            // Start the fade animation on the controls
            //
            mPlayerControlsLayout.startAnimation(fadeOutAnim);

            // If we want to show the controls then need to display them immediately
            //
            if (showPlayerControls) {
                boolean hideFullFastForwardAndRewindButtons = true;

                if (mTrackPictureGalleryAdapter != null) {
                    float trackImageWidthDp = PixelUtils.convertPixelsToDp(mTrackPictureGalleryAdapter.getImageWidth());
                    // The separate skip buttons show only when the picture is at least 280 dp
                    // wide. With no adapter their visibility is left as it is.
                    hideFullFastForwardAndRewindButtons = (trackImageWidthDp < 280);
                    mSkipForwardButton.setVisibility(hideFullFastForwardAndRewindButtons ? android.view.View.GONE : android.view.View.VISIBLE);
                    mSkipBackwardButton.setVisibility(hideFullFastForwardAndRewindButtons ? android.view.View.GONE : android.view.View.VISIBLE);
                }

                mPlayerControlsLayout.setVisibility(android.view.View.VISIBLE);
            }
        }
    }

    private boolean shouldHideControls() {
        // The controls stay up while the seek thumb is dragged or a skip button is held.
        return (mUserIsDraggingProgressThumb == false && skipButtonIsDown() == false);
    }

    private void cancelHideControlsTimer() {
        if (mHideControlsTimer != null) {
            Log.d(LOG_TAG, "cancelHideControlsTimer: cancels the timer");

            // Stop any message bundle from being processed
            //
            mHideControlsTimer.cancel();
            mHideControlsTimer = null;
        }
    }

    /**
     * Always cancels the pending hide first. The flag only decides whether the controls fade in
     * now; the hide timer restarts either way when shouldHideControls allows it.
     */
    private void showControlsAndRestartTimer(boolean animateControls) {
        Log.d(LOG_TAG, "showControlsAndRestartTimer: showControls=" + animateControls);

        cancelHideControlsTimer();

        // Now, if we have a request to show the controls because of something the
        // user has done in the player, do that
        //
        if (animateControls)
            showPlayerControlsWithFade(true /* showPlayerControls */);

        // Restart the timer if required
        //
        if (shouldHideControls()) {
            Log.d(LOG_TAG, "showControlsAndRestartTimer: restarts the timer");

            mHideControlsTimer = new Timer();
            mHideControlsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer thread, so the fade is posted to the UI thread.
                    // The condition is checked again there because a drag or skip hold may have
                    // started in the meantime.
                    mTrackPictureGallery.post(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldHideControls()) {
                                Log.d(LOG_TAG, "showControlsAndRestartTimer: fades out the controls");
                                showPlayerControlsWithFade(false /* showPlayerControls */);
                            }
                        }
                    });
                }
                // Fade out the controls after 5 seconds
            }, 5000);
        }
    }

    //**********************************************************************************
    // } End of Handling for display/hide of seekbar, text and controls
    //**********************************************************************************

    //**********************************************************************************
    // Implementation of skip button down handling {
    //**********************************************************************************

    private boolean skipButtonIsDown() {
        return (mSkipButtonDownTimer != null);
    }

    private void cancelSkipButtonDownTimer() {
        if (mSkipButtonDownTimer != null) {
            mSkipButtonDownTimer.cancel();
            mSkipButtonDownTimer = null;
        }
    }

    /**
     * Starts the repeating skip used while the previous or next button is held after a long press.
     * A tick fires every 275 ms. The first 18 ticks jump 2.75 s each, about ten times normal
     * speed, and later ticks jump 10 s each, about 36 times. Example: holding for 2 s after the
     * long press gives 7 ticks, 7 × 2750 = 19250 ms, plus the 2750 ms the long-click handler
     * skipped itself. The timer stays set until ACTION_UP or ACTION_CANCEL on the button, a new hold,
     * or the screen's destroy cancels it. While it is
     * set, skipButtonIsDown() keeps the controls from auto-hiding.
     */
    private void startSkipButtonDownTimer(boolean skipForward) {
        // Save skip direction and reset skip count
        //
        final int SKIP_MSEC_INIT_COUNT = 18;
        final int SKIP_MSEC_INIT = 2750;
        final int SKIP_MSEC_AFTER_INIT_COUNT = 10000;
        final int SKIP_EVERY_MSEC = 275;

        mSkipDirectionIsForward = skipForward;
        mSkipCount = 0;

        // Keep skipping while the skip button is down
        //
        cancelSkipButtonDownTimer();
        mSkipButtonDownTimer = new Timer();
        mSkipButtonDownTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Ignore timer request, if timer has been canceled already
                        //
                        if (mSkipButtonDownTimer == null) {
                            return;
                        }

                        // Increment skip count
                        //
                        mSkipCount++;
                        int msecToJumpBy;

                        // Jump by 2.75 seconds at a time for the first n
                        // skips, then go to 10 seconds at a time
                        //
                        msecToJumpBy = (mSkipCount <= SKIP_MSEC_INIT_COUNT ? SKIP_MSEC_INIT : SKIP_MSEC_AFTER_INIT_COUNT);

                        if (mSkipDirectionIsForward) {
                            // skipForward and skipBackward post to the main looper themselves, so
                            // the seek bar is still read on the UI thread when called from this
                            // Timer thread.
                            skipForward(msecToJumpBy);
                        } else {
                            skipBackward(msecToJumpBy);
                        }
                    }

                },
                SKIP_EVERY_MSEC,
                SKIP_EVERY_MSEC);
    }
    //**********************************************************************************
    // } End of Implementation of skip button down handling
    //**********************************************************************************

    //**********************************************************************************
    // Implementation of download status update handling {
    //**********************************************************************************

    private Timer mDownloadStatusCheckTimer;

    private void cancelDownloadStatusCheckTimer() {
        if (mDownloadStatusCheckTimer != null) {
            Log.d(LOG_TAG, "cancelDownloadStatusCheckTimer");

            // Stop any message bundle from being processed
            //
            mDownloadStatusCheckTimer.cancel();
            mDownloadStatusCheckTimer = null;
        }
    }

    /**
     * Every 2 s, starting after 20 ms, asks DownloadService for status while any track of the
     * current program is not yet downloaded. One request covers the whole program. Runs on the
     * Timer thread.
     */
    private void restartDownloadStatusCheckTimer() {
        Log.d(LOG_TAG, "restartDownloadStatusCheckTimer");

        mDownloadStatusCheckTimer = new Timer();
        mDownloadStatusCheckTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Ignore timer request, if timer has been canceled already
                        //
                        if (mDownloadStatusCheckTimer == null) {
                            return;
                        }

                        // Send status requests if we have tracks that are not yet downloaded
                        //
                        ArrayList<TrackDataType> tracksList = mCurrentProgramTracksList;
                        if (tracksList == null) {
                            return;
                        }
                        for (int trackIndex = 0; trackIndex < tracksList.size(); ++trackIndex) {
                            TrackDataType track = tracksList.get(trackIndex);
                            if (track.isTrackDownloaded() == false) {
                                sendDownloadStatusRequest();
                                break;
                            }
                        }
                    }

                },
                (20 /* Start after 20msec */),
                (2000 /* Call timer every 2 seconds */));
    }
    //**********************************************************************************
    // } End of Implementation of download status update handling
    //**********************************************************************************

    //**********************************************************************************
    // Class: LoadPlayerProgramDataTask {
    //**********************************************************************************

    private class LoadPlayerProgramDataTask extends ConcurrentAsyncTask<Void, Void, Boolean> {
        /**
         * These fields shadow the activity's fields of the same names. doInBackground fills them
         * off the UI thread, and onPostExecute copies them to the activity. The activity therefore
         * holds either the old lists or the complete new ones.
         */
        private String mCurrentProgramId;
        private String mCurrentProgramPictureFileName;
        private String mCurrentCategoryPictureFileName;
        private ArrayList<TrackDataType> mCurrentProgramTracksList;
        private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;

        @Override
        protected void onPreExecute() {

            // Set program title as loading, until we're finished
            //
            setProgramAndTrackTitleText(true, "" /* No program title */, "" /* No track title */, "" /* No track language name */);
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // On failure, when no program id is stored, the activity's lists are left unchanged.
            if (success) {
                PlayerFullScreenActivity.this.mCurrentProgramId = mCurrentProgramId;
                PlayerFullScreenActivity.this.mCurrentProgramTracksList = mCurrentProgramTracksList;
                PlayerFullScreenActivity.this.mCurrentProgramTrackPictureList = mCurrentProgramTrackPictureList;
                PlayerFullScreenActivity.this.mCurrentCategoryPictureFileName = mCurrentCategoryPictureFileName;
                PlayerFullScreenActivity.this.mCurrentProgramPictureFileName = mCurrentProgramPictureFileName;

                // Get the current track download status and display the program pictures
                //
                mTrackStatusList = getTrackStatusListFromTracksList();
                PictureDownloader.downloadAnyRequiredPictures(
                    TrackPictureDataType.getPicturesFromTrackPictureList(mCurrentProgramTrackPictureList));

                // Initialize and setup the track picture gallery
                //
                initTrackPictureGallery();

                // Reset current track and image
                //
                mCurrentTrackInProgram = -1;
                // Both indexes go to -1 so setupPlayerUIForCurrentProgramAndTrack treats the
                // playing track as new and selects it.
                mCurrentTrackImageIndex = -1;

                // Setup player UI and save current track
                //
                setupPlayerUIForCurrentProgramAndTrack();

                // If waiting to show track download dialog (none shown yet), show it: onResume cleared the program it needs
                //
                if (mDownloadTrackDialogIsToBeShown && mDownloadTrackDialog == null) {
                    // The flag is cleared before prompting, so a pause and resume during the prompt does
                    // not show it again.
                    mDownloadTrackDialogIsToBeShown = false;
                    askAndThenDownloadTrack(mTrackIdToDownload);
                }
            }
            // Recomputed after every load, failed or not. Example: id "12345" gives false and
            // "123456" gives true.
            mCurrentProgramIsLegacyGrnProgram = (PlayerFullScreenActivity.this.mCurrentProgramId != null &&
                    PlayerFullScreenActivity.this.mCurrentProgramId.length() > 5);

            mLoadPlayerProgramDataTask = null;
        }

        @Override
        protected void onCancelled() {

            if (mLoadPlayerProgramDataTask == this)
                mLoadPlayerProgramDataTask = null;
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            // Extract the program ID, make sure we've got something to work with
            //
            mCurrentProgramId = UserPreferencesV2.getInstance().getCurrentPlayingProgramId();
            if (mCurrentProgramId == null)
                return false;

            Log.d(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: START");

            // Get track list
            //
            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getTrackListForProgram");
            mCurrentProgramTracksList = TrackUtils.getTrackListForProgram(
                    PlayerFullScreenActivity.this, mCurrentProgramId, true);

            // Get track picture list
            //
            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getTrackPictureListForProgram");
            mCurrentProgramTrackPictureList = TrackUtils.getTrackPictureListForProgram(mCurrentProgramId);

            // Find program picture
            //
            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getPictureFileNameForProgram");
            mCurrentCategoryPictureFileName = getPictureFileNameForProgramCategory(mCurrentProgramId);
            mCurrentProgramPictureFileName = getPictureFileNameForProgram(mCurrentProgramId);

            // For each track, if no pictures, get the default
            //
            for (int trackIndex = 0; trackIndex < mCurrentProgramTracksList.size(); ++trackIndex) {
                if (mCurrentProgramTrackPictureList.get(trackIndex).size() == 0) {
                    String trackPictureFileName = mCurrentProgramTracksList.get(trackIndex).getTrackPictureFileName();
                    mCurrentProgramTrackPictureList.get(trackIndex).add(new TrackPictureDataType(trackPictureFileName, 100.0f));
                }
            }
            Log.d(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: END");
            return true;
        }
    }

    private LoadPlayerProgramDataTask mLoadPlayerProgramDataTask;

    //**********************************************************************************
    // } End of Class: LoadPlayerProgramDataTask
    //**********************************************************************************

    private Toast mTrackChangeToast;

    /**
     * Builds a new adapter over the loaded lists, starts at the first item, and reattaches the
     * gallery listeners removed in onPause. Does nothing when no program is loaded.
     */
    private void initTrackPictureGallery() {

        if (mCurrentProgramId == null) {
            return;
        }

        Log.d(LOG_TAG, "initTrackPictureGallery START");

        // Instantiate the adapter with the program and category picture, track
        // list and picture list
        //
        mTrackPictureGalleryAdapter = new PlayerDetailAdapter(
                this,
                0,
                mCurrentProgramTracksList,
                mCurrentProgramTrackPictureList,
                mCurrentCategoryPictureFileName,
                mCurrentProgramPictureFileName);

        mTrackPictureGallery.setAdapter(mTrackPictureGalleryAdapter);
        mTrackPictureGallery.setSelection(0);
        mTrackPictureGalleryAdapter.setOwnerView(mTrackPictureGallery);

        // Make sure picture shown full-screen
        //
        mTrackPictureGalleryAdapter.setFullScreenMode(true);
        attachTrackPictureGalleryListeners();
        Log.d(LOG_TAG, "initTrackPictureGallery END");
    }

    private void attachTrackPictureGalleryListeners() {
        mTrackPictureGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int newTrackIndex, long id) {
                Log.d(LOG_TAG, "mTrackPictureGallery.onItemSelected");

                // A selection equal to the current track is ignored.
                if (newTrackIndex == mCurrentTrackInProgram) {
                    Log.d(LOG_TAG, "mTrackPictureGallery.onItemSelected - IGNORED: " + newTrackIndex);
                    return;
                }
                boolean networkIsConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                // The download state is read for the newly selected track.
                boolean trackIsDownloaded = (mCurrentProgramTracksList != null ?
                    mCurrentProgramTracksList.get(newTrackIndex).isTrackDownloaded() :
                    false);
                // While playing and able to play, a swipe moves exactly one track in its direction
                // however far the gallery moved, then status is requested again. Otherwise the
                // selected index is set without starting playback.
                if (mPlayPauseShowsPlay == false &&
                    (networkIsConnected || trackIsDownloaded))
                {
                    // Player is playing and track is downloaded or connected
                    // - skip to the adjacent track in the selected direction
                    //
                    if (newTrackIndex < mCurrentTrackInProgram)
                    {
                        // Dragging to previous track - force previous track play
                        //
                        skipToPreviousTrack(true /* Force previous track; i.e. don't play current track again */);
                    }
                    else
                        skipToNextTrack();
                    sendPlayerStatusRequest();
                }
                else
                {
                    // If player is stopped or not connected and the track not already downloaded
                    // - just navigate to the track selected within the program
                    //
                    if (mCurrentProgramTracksList != null)
                        skipToTrack(newTrackIndex, false /* Playing? */);
                }

                if (shouldHideControls())
                    showControlsAndRestartTimer(false /* animate? */);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mTrackPictureGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {

                // When controls are hidden, ignore the click
                //
                if (playerControlsAreShown() == false)
                {
                    // A tap while the controls are hidden does not toggle; the touch dispatcher
                    // brings the controls back on lift.
                    return;
                }

                // Same rule as the play/pause button: a tap on the picture toggles playback unless
                // offline, showing play, and the current track is not downloaded.
                boolean programHasAtLeastOneDownloadedTrack = false;
                boolean networkIsConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                if (mCurrentProgramTracksList != null && mTrackStatusList != null)
                {
                    // Check whether the current track is already downloaded
                    //
                    if (mCurrentTrackInProgram < 0 || mCurrentTrackInProgram >= mCurrentProgramTracksList.size())
                    {
                        Log.d(LOG_TAG, "Ignore click when no current track");
                        return;
                    }
                    TrackDataType trackAtClickPoint = mCurrentProgramTracksList.get(mCurrentTrackInProgram);
                    programHasAtLeastOneDownloadedTrack = trackAtClickPoint.isTrackDownloaded();
                }

                if (networkIsConnected == false && mPlayPauseShowsPlay &&
                    programHasAtLeastOneDownloadedTrack == false)
                {
                    // Play button in a disabled state (i.e. gray) and no track downloaded,
                    // just ignore the press
                }
                else
                {
                    // Otherwise, just toggle the play/pause
                    //
                    toggleBetweenPlayAndPause();
                }
            }

        });
    }

    private void detachTrackPictureGalleryListeners() {
        mTrackPictureGallery.setOnItemSelectedListener(null);
        mTrackPictureGallery.setOnItemClickListener(null);
    }

    /**
     * Returns the program's picture file name, or null when there is no row or the column is NULL.
     * Because of the inner join, a program without a matching ProgramType row also gives null. A
     * new helper is created per call, the query runs under its lock, and the connection is closed
     * before returning. Called from the load task's background thread.
     */
    private String getPictureFileNameForProgram(String programId) {

        String pictureFileName = null;

        FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();
        synchronized (databaseHelper.getDbLock()) {

            SQLiteDatabase dbConn = databaseHelper.getReadableDatabase();
            Cursor dbCursor = dbConn.rawQuery(
                    "SELECT P.picture_file_name " +
                            "FROM Programs P " +
                            "INNER JOIN ProgramType PT ON PT.program_type_id=P.grn_program_type_id " +
                            "WHERE P.grn_program_id=?",
                    new String[]{programId});

            if (dbCursor.moveToFirst()) {
                if (dbCursor.isNull(0) == false) {
                    pictureFileName = dbCursor.getString(0);
                }
            }
            dbCursor.close();
            dbConn.close();
        }
        return pictureFileName;
    }

    /**
     * Same lookup, but for the picture of the program's type.
     */
    private String getPictureFileNameForProgramCategory(String programId) {

        String pictureFileName = null;

        FiveFishDatabaseHelper databaseHelper = new FiveFishDatabaseHelper();
        synchronized (databaseHelper.getDbLock()) {

            SQLiteDatabase dbConn = databaseHelper.getReadableDatabase();
            Cursor dbCursor = dbConn.rawQuery(
                    "SELECT PT.picture_name " +
                            "FROM Programs P " +
                            "INNER JOIN ProgramType PT ON PT.program_type_id=P.grn_program_type_id " +
                            "WHERE P.grn_program_id=?",
                    new String[]{programId});

            if (dbCursor.moveToFirst())
                pictureFileName = dbCursor.getString(0);

            dbCursor.close();
            dbConn.close();
        }

        return pictureFileName;
    }

    //**********************************************************************************
    // Models {
    //**********************************************************************************

    private ArrayList<TrackDownloadStatus> getTrackStatusListFromTracksList() {
        // Index-aligned with mCurrentProgramTracksList. Downloaded tracks start at Success and
        // 100%, others at None and 0%.
        ArrayList<TrackDownloadStatus> downloadStatusList = new ArrayList<>();

        for (TrackDataType track : mCurrentProgramTracksList) {
            TrackDownloadStatus status = new TrackDownloadStatus();
            if (track.isTrackDownloaded()) {
                status.setStatus(Downloadable.Status.Success);
                status.setPercentage(100);
            } else {
                status.setStatus(Downloadable.Status.None);
                status.setPercentage(0);
            }
            downloadStatusList.add(status);
        }
        return downloadStatusList;
    }

    //**********************************************************************************
    // } End of Models
    //**********************************************************************************

    private void askAndThenDownloadTrack(int trackId) {
        // Ask the user, then download the track
        //
        TrackDownloadPrompt trackDownloadPrompt =
                new TrackDownloadPrompt(PlayerFullScreenActivity.this, trackId);
        trackDownloadPrompt.start();
    }

    private void sendDownloadStatusRequest() {
        Intent myIntent = new Intent(this, DownloadService.class);
        myIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS");
        myIntent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", mCurrentProgramId);
        startService(myIntent);
    }

    //**********************************************************************************
    // Helpers {
    //**********************************************************************************

    final TrackDownloadStatus getDownloadStatusFromTrackId(int trackId)
    {
        // Returns null when no list is loaded or no track has the id.
        if (mCurrentProgramTracksList == null)
            return null;

        int trackIndex = 0;
        for (TrackDataType track : mCurrentProgramTracksList)
        {
            if (trackId == track.getTrackId())
            {
                return mTrackStatusList.get(trackIndex);
            }
            ++trackIndex;
        }

        return null;
    }

    /**
     * Updates the status of the first track with this id. Returns true only when the percentage or
     * status changed. A Success status marks the track downloaded even when nothing else changed.
     */
    final boolean updateTrackStatus(int trackId, int percentage, Downloadable.Status status) {

        int trackIndex = 0;
        for (TrackDataType track : mCurrentProgramTracksList) {
            if (trackId != track.getTrackId()) {
                ++trackIndex;
                continue;
            }

            TrackDownloadStatus trackStatus = mTrackStatusList.get(trackIndex);

            if (status == Downloadable.Status.Success)
            {
                // Keep the track's downloaded status in the track list current
                //
                track.setTrackDownloaded(true);
            }

            if (trackStatus.getPercentage() != percentage ||
                    trackStatus.getStatus() != status) {
                trackStatus.setPercentage(percentage);
                trackStatus.setStatus(status);
                return true;
            }
            break;
        }
        return false;
    }

    //**********************************************************************************
    // Layout related methods {
    //**********************************************************************************

    private void layoutPlayerBasedOnDisplayMode()
    {
        // Layout happens in two phases. First the picture area is made visible. After the
        // gallery's next layout completes, layoutPlayerBasedOnDisplayModePart2 does the sizing 50
        // ms later. mPlayerLayoutInProgress stays true in between.
        android.util.Log.d(LOG_TAG, "layoutPlayerBasedOnDisplayMode called");

        // Flag the layout as in progress
        //
        mPlayerLayoutInProgress = true;

        mTrackPictureLayout.setVisibility(View.VISIBLE);

        // Setup an on-layout complete listener for the track picture gallery,
        // that will be called back when a layout take place (from calling setVisibility()
        // above) to line up the seek bar with the track's thumbnail being displayed
        //
        mTrackPictureGallery.setOnLayoutCompleteListener(new NoFlingGallery.OnLayoutCompleteListener() {
            @Override
            public void onLayoutCommence() {

                // Not used
                //
            }

            @Override
            public void onLayoutComplete() {

                // The listener above has done its job - unhook it from further gallery notifications
                //
                android.util.Log.d(LOG_TAG, "mTrackPictureGallery.onLayoutComplete called");
                // The listener is one-shot: it removes itself so later gallery layouts do not
                // start another pass.
                mTrackPictureGallery.setOnLayoutCompleteListener(null);

                // Do the rest of the work in a delayed task
                //
                mTrackPictureGallery.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutPlayerBasedOnDisplayModePart2();
                    }
                }, 50);
            }
        });
    }

    private void layoutPlayerBasedOnDisplayModePart2()
    {
        // Centers the picture vertically. Example: a content height of 1000 and a picture height
        // of 700 give a top margin of 150, and a picture taller than the content gets 0. The
        // picture area takes the full content width.
        Log.d(LOG_TAG, "layoutPlayerBasedOnDisplayMode_part2 called");

        // Determine player content available vertical space
        //
        int contentHeight = mPlayerContentLayout.getMeasuredHeight();

        // Determine player content available horizontal space
        //
        int contentWidth = mPlayerContentLayout.getMeasuredWidth();

        // Make sure the gallery is measured before attempting to size other elements based on the
        // size of its picture item cell
        //
        final int mode = View.MeasureSpec.AT_MOST;
        // AT_MOST lets the gallery choose its own size, bounded by the content area.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, mode);

        final int mode2 = View.MeasureSpec.AT_MOST;
        int heightSpec = View.MeasureSpec.makeMeasureSpec(contentHeight, mode2);

        mTrackPictureGallery.measure(widthSpec, heightSpec);

        // Get new picture size
        //
        int pictureCellHeight = mTrackPictureGallery.getMeasuredHeight();
        int pictureCellWidth = mTrackPictureGallery.getMeasuredWidth();

        Log.d(LOG_TAG, "Content: h=" + contentHeight + ", w=" + contentWidth);
        Log.d(LOG_TAG, "Picture: h=" + pictureCellHeight + ", w=" + pictureCellWidth);

        // Now, center the track's picture vertically within the player
        //
        int topMarginAdjustment = Math.max(0, (contentHeight - pictureCellHeight) / 2);

        LinearLayout.LayoutParams params;
        params = (LinearLayout.LayoutParams) mTrackPictureLayout.getLayoutParams();
        params.height = pictureCellHeight;
        params.width = contentWidth;

        Log.d(LOG_TAG, "Track picture layout padding was " + mTrackPictureLayout.getPaddingBottom());

        // Set new margins
        //
        params.setMargins(params.leftMargin, topMarginAdjustment, params.rightMargin, params.bottomMargin);
        mTrackPictureLayout.setLayoutParams(params);
        Log.d(LOG_TAG, "Track picture top    margin set to " + topMarginAdjustment);
        Log.d(LOG_TAG, "Track picture bottom margin set to " + params.bottomMargin);
        Log.d(LOG_TAG, "Track picture left   margin set to " + params.leftMargin);
        Log.d(LOG_TAG, "Track picture right  margin set to " + params.rightMargin);

        // This relayout the main picture gallery based on the new layout we've just done
        //
        if (mTrackPictureGallery.getAdapter() != null) {
            ((PlayerDetailAdapter) mTrackPictureGallery.getAdapter()).notifyDataSetChanged();
        }

        // Re-size the controls layout to match the size of the picture (its height/width could have changed)
        //
        resizeControlsOverlay();

        // Restart the controls hide timer
        //
        showControlsAndRestartTimer(false /* animate? */);

        // Let dispatcher know we're finished with the layout
        //
        mPlayerLayoutInProgress = false;
    }

    //**********************************************************************************
    // } End of Layout related methods
    //**********************************************************************************

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Every touch is consumed here, since this always returns true. A lift shows the controls
        // again after 100 ms. Events reach the views when the touch is over the controls, when the
        // controls are shown, or when the touch is over the gallery outside the controls. Anything
        // else while the controls are hidden is dropped.
        Log.d(LOG_TAG, "dispatchTouchEvent");

        // Work out where the touch is relative to the controls and the gallery
        //
        final boolean touchIsOverControls = Utility.hitTest(mPlayerControlsLayout, ev);
        final boolean touchIsOverGallery = Utility.hitTest(mTrackPictureGallery, ev);
        final boolean touchIsOverGalleryOutsideOfControls =
            (touchIsOverGallery && Utility.hitTest(mPlayerControlsLayout, ev) == false);
        final boolean controlsCurrentlyShown = playerControlsAreShown();

        // Show the controls when the touch ends
        //
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    showControlsAndRestartTimer(true /* animate? */);
                }
            }, 100 /* Delay */);
        }

        // Handle dispatching of event based on the control-currently-shown/
        // touch-is-over-controls states
        //
        if (controlsCurrentlyShown == false && touchIsOverControls) {
            // When touch on controls and they are not currently shown,
            // pass it on
            //
            super.dispatchTouchEvent(ev);
        } else if (controlsCurrentlyShown || touchIsOverGalleryOutsideOfControls) {

            // When controls are shown OR touch is over the gallery and not the controls,
            // we just pass the event on - this will trigger whatever touch action
            // is required
            //
            super.dispatchTouchEvent(ev);
        } else {
            // Toss event away
            //
            Log.d(LOG_TAG, "dispatchTouchEvent: IGNORE TAP");
        }
        return true;
    }

    /**
     * Maps a playback position to the picture to show for the current track. Each picture owns a
     * share of the track as a percentage, and the shares are walked in order until their running
     * total passes the position. Example: shares 25, 25 and 50 with position 90000 of 240000 ms
     * give 37.5%. That is not below 25 but is below 50, so the result is index 1. A position at or
     * past the total runs off the end and is clamped to the last picture. Requires
     * mCurrentProgramTrackPictureList to be loaded and mCurrentTrackInProgram to be a valid index.
     */
    private int getTrackImageIndex(int currentTrackPos, int trackDuration)
    {
        // Before displaying current position in element form below, convert position/duration
        // into a percentage
        //
        float trackPositionPercent = 0.0f;
        // A zero duration counts as 0% instead of dividing by zero, which selects the first
        // picture with a non-zero share.
        if (trackDuration == 0)
        {
            trackPositionPercent = 0.0f;
        }
        else
        {
            trackPositionPercent = (float) ( 100.0 * (double) currentTrackPos / (double) trackDuration);
        }

        // Scan through pictures within the current track to determine which image to show
        // based on the current position in the track
        //
        ArrayList<TrackPictureDataType> trackPictures = mCurrentProgramTrackPictureList.get(mCurrentTrackInProgram);
        int trackPictureElementIndex = 0;
        float trackPictureCumulativePercent = 0.0f;
        for (int trackPictureIndex = 0; trackPictureIndex < trackPictures.size(); trackPictureIndex++)
        {
            // Increment cumulative percent and see if the current position fall into the position-percentage
            // the image represents
            //
            trackPictureCumulativePercent += trackPictures.get(trackPictureIndex).getPercentageOfTrackDuration();
            if (trackPositionPercent < trackPictureCumulativePercent)
                break;
            ++trackPictureElementIndex;
        }

        // If reach the end of the array, return its index now
        //
        if (trackPictureElementIndex >= trackPictures.size())
            return trackPictures.size() - 1;

        // Current image index found
        //
        return trackPictureElementIndex;
    }
    //**********************************************************************************
    // } End of Implementation of PlayerFullScreenActivity
    //**********************************************************************************
}
