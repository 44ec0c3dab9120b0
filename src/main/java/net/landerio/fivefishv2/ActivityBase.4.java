package net.landerio.fivefishv2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.MediaQueueItem;
import java.util.ArrayList;
import java.util.Observer;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.NoFlingGallery;
import net.landerio.fivefishv2.widget.SlidingDrawer;

/**
 * Base activity for screens that host the player in a bottom sliding drawer. Its playback
 * receivers are registered in onResumePlaybackHandling and removed in onPausePlaybackHandling,
 * except CastDeviceUpdateReceiver, which stays registered until the activity finishes.
 */
public class ActivityBase extends AppCompatActivity
	implements SlidingDrawer.OnDrawerCloseListener,
			   SlidingDrawer.OnDrawerOpenListener,
               SlidingDrawer.OnDrawerScrollListener,
               SeekBar.OnSeekBarChangeListener,
               AudioManager.OnAudioFocusChangeListener,
               MediaPlayer.OnCompletionListener,
               Observer {

    private static final String LOG_TAG = ActivityBase.class.getSimpleName();

    /**
     * Unknown is the starting value and the value stopPlayback() resets to. Remote is set only
     * when the cast device is playing one of the GRN audio media types.
     */
    public enum PlaybackDestination {
        PlaybackDestinationUnknown,
        PlaybackDestinationLocal,
        PlaybackDestinationRemote
    }

    private PlaybackUpdateReceiver mPlaybackUpdateReceiver;
    private PlaybackChangeNameReceiver mPlaybackChangeNameReceiver;
    private PlaybackCloseReceiver mPlaybackCloseReceiver;
    private PlaybackErrorReceiver mPlaybackErrorReceiver;
    private CastConnectionChangeReceiver mCastConnectionChangeReceiver;
    private CastDeviceUpdateReceiver mCastDeviceUpdateReceiver;
    private PictureDownloadCompleteReceiver mPictureDownloadCompleteReceiver;
    private DownloadStatusReceiver mDownloadStatusReceiver;
    private DownloadTrackCompleteReceiver mDownloadTrackCompleteReceiver;

    Dialog mDownloadTrackDialog;
    /**
     * Set when the download-track dialog must be shown again after the activity resumes. It is
     * saved and restored with the instance state.
     */
    boolean mDownloadTrackDialogIsToBeShown;

    private Dialog mDownloadProgramDialog;
    private boolean mDownloadProgramDialogIsToBeShown;
    private Dialog mDeleteProgramDialog;
    private boolean mDeleteProgramDialogIsToBeShown;
    private String mIdOfProgramToDelete;
    private String mNameOfProgramToDelete;
    int mTrackIdToDownload;

    private ClickableSlidingDrawer mBottomDrawer;
    private View mBottomDrawerFiller;
    private RelativeLayout mPlayerControlsLayout;
    private ListView mTrackListView;
    private NoFlingGallery mTrackPictureGallery;

    private ConcatProgramTrackFilesAndShareTask mCombineTracksTask;
    private CompressProgramsAndShareTask mCompressProgramsTask;
    private Download3gpFileAndShareTask mDownload3gpFileTask;
    private DeleteProgramsTask mDeleteProgramsTask;
    private LoadPlayerProgramDataTask mLoadPlayerProgramDataTask;

    private Playable mCurrentPlayable;
    String mCurrentProgramId;
    private int mCurrentTrackImageIndex;
    private int mCurrentTrackInProgram;
    private boolean mPlayPauseShowsPlay;

    private UserPreferencesV2.PlayerDisplayMode mPlayerDisplayMode = UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;
    private float mPlaybackSpeed = 1.0f;
    private PlaybackDestination mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;
    private boolean mTouchIsDown = false;

    public static final String EXTRA_SHOW_EXPANDED_PLAYER = "net.landerio.fivefishv2.EXTRA_SHOW_EXPANDED_PLAYER";

    /**
     * Called on resume. It reconciles the playback destination with the cast state, registers
     * fresh receivers, resets the player UI and re-shows any dialogs whose flags survived a pause
     * or recreation.
     */
    private void onResumePlaybackHandling() {
        Log.d(LOG_TAG, "onResumePlaybackHandling");

        Log.d(LOG_TAG, "onResumePlaybackHandling: mPlaybackDestination=" + mPlaybackDestination.name());
        // Only a remote destination can have been lost while paused. A stored program id is needed
        // so local playback knows what to resume.
        if (mPlaybackDestination == PlaybackDestination.PlaybackDestinationRemote) {
            final String currentPlayingProgramId = UserPreferencesV2.getInstance().getCurrentPlayingProgramId();
            if (CastEventsReceiver.getCastSession() == null
                    && currentPlayingProgramId != null) {

                Log.d(LOG_TAG, "onResumePlaybackHandling: While this activity was paused we disconnected from cast device that had been playing program: " + currentPlayingProgramId);
                // Posted rather than called so it runs after this method has finished, including
                // clearPlayer() and the receiver registration below.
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
            MediaQueueItem mediaQueueItem = CastEventsReceiver.getRemoteMediaClient().getCurrentItem();
            if (mediaQueueItem != null) {
                // Only these media types make the cast device the playback destination:
                //  MediaTypes.GrnAudio
                //  MediaTypes.GrnAudioAsVideo
                String mediaTypeString = mediaQueueItem.getMedia().getMetadata().getString("GRN_MediaType");
                if (mediaTypeString != null) {
                    // valueOf throws IllegalArgumentException unless the metadata value is exactly
                    // the name of a MediaTypes constant.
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
        // A new receiver instance is created on every resume. Each one must be unregistered in
        // onPausePlaybackHandling, or older instances keep receiving broadcasts.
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
            mCastDeviceUpdateReceiver = new CastDeviceUpdateReceiver();
            IntentFilter filter = new IntentFilter("net.landerio.fivefishv2.casteventsreceiver.UPDATE");
            filter.addCategory(MediaTypes.GrnAudio.name()); // pick up audio from cast device (i.e. not video)
            // One receiver is registered under two filters. The single unregisterReceiver call in
            // onPausePlaybackHandling removes both.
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
            mTrackListView.setVisibility(View.GONE);
            mTrackPictureGallery.setVisibility(View.GONE);
        }

        // Show/fade in the controls if the player is open
        mPlayerControlsLayout.clearAnimation();
        if (mBottomDrawer.isOpened()) {
            showControlsAndRestartTimer(true);
        }

        // ask the service what it is doing
        sendPlayerStatusRequest();

        // re-show any dialogs that may have been visible
        if (mDownloadProgramDialogIsToBeShown) {
            // Each flag is cleared before asking again, so a dialog is re-shown once per resume.
            mDownloadProgramDialogIsToBeShown = false;
            askAndThenDownloadProgram(mCurrentProgramId);
        }
        if (mDownloadTrackDialogIsToBeShown) {
            mDownloadTrackDialogIsToBeShown = false;
            askAndThenDownloadTrack(mTrackIdToDownload);
        }
        if (mDeleteProgramDialogIsToBeShown) {
            mDeleteProgramDialogIsToBeShown = false;
            askAndThenDeleteProgram(mIdOfProgramToDelete,
                                    mNameOfProgramToDelete);
        }

        // re-start the download status check timer
        restartDownloadStatusCheckTimer();


        // The pause handler has already cancelled and released these tasks. Nothing from an
        // earlier visit is referenced.
        mCombineTracksTask = null;
        mCompressProgramsTask = null;
        mDownload3gpFileTask = null;

        // reset this so we don't get stuck thinking sliding is still in process
        mTouchIsDown = false;

        // start up an expanded player if requested by intent extra, or because of previous action
        Intent intent = getIntent();
        String showExpandedId = EXTRA_SHOW_EXPANDED_PLAYER;
        // The intent extra takes precedence over the application flag.
        if (intent.getBooleanExtra(showExpandedId, false) == true) {
            // clear the flag so we don't lock into always showing expanded player
            getIntent().putExtra(showExpandedId, false);
            showPlayer(false);
        }
        else if (FivefishV2Application.getInstance().getExpandPlayerOnNextResume()) {
            FivefishV2Application.getInstance().setExpandPlayerOnNextResume(false);
            showPlayer(false);
        }
    }

    /**
     * Called on pause. It undoes the registrations made on resume, stops background work, and
     * dismisses dialogs while leaving their "to be shown" flags set so onResumePlaybackHandling
     * can re-show them.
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
            // Nulling the field lets the next resume register a new instance.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCastDeviceUpdateReceiver);
            mCastDeviceUpdateReceiver = null;
        }

        detachTrackPictureGalleryListeners();

        // stop the timer that will hide the controls
        cancelHideControlsTimer();

        // stop the loading of the player data
        if (mLoadPlayerProgramDataTask != null) {
            if (mLoadPlayerProgramDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                // cancel(true) also interrupts the worker thread. The reference is dropped even if
                // the task has already finished.
                mLoadPlayerProgramDataTask.cancel(true);
            }
            mLoadPlayerProgramDataTask = null;
        }

        // stop any running share tasks
        if (mCombineTracksTask != null) {
            // Notified whether or not the task has finished, and before it is cancelled.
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
        // Unlike the share tasks, the delete task is only notified, not cancelled, so a deletion
        // in progress carries on.
        if (mDeleteProgramsTask != null) {
            mDeleteProgramsTask.onActivityStopping();
            mDeleteProgramsTask = null;
        }
        if (mDeleteProgramDialog != null) {
            // Only the dialog objects are dropped. mDeleteProgramDialogIsToBeShown and the other
            // flags are left alone so the next resume can show the dialogs again.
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

        // These fields are overwritten from the current playable, not saved as they were. With no
        // playable, both become "" and the delete dialog flag is saved as false.
        mNameOfProgramToDelete = (mCurrentPlayable == null ? "" : mCurrentPlayable.getProgramName());
        mIdOfProgramToDelete = (mCurrentPlayable == null ? "" : mCurrentPlayable.getProgramId());
        boolean showDeleteProgramDialog = (mCurrentPlayable == null ? false : mDeleteProgramDialogIsToBeShown);
        outState.putBoolean("BASE_deleteProgramDialogIsToBeShown", showDeleteProgramDialog);
        outState.putString("BASE_idOfProgramToDelete", mIdOfProgramToDelete);
        outState.putString("BASE_nameOfProgramToDelete", mNameOfProgramToDelete);

        outState.putInt("BASE_trackIdToDownload", mTrackIdToDownload);

        outState.putFloat("BASE_playbackSpeed", mPlaybackSpeed);

        // Display mode is persisted in preferences rather than the bundle, and
        // onRestoreInstanceStatePlaybackHandling reads it back from there.
        UserPreferencesV2.getInstance().setPlayerDisplayMode(mPlayerDisplayMode);
    }

    private void onRestoreInstanceStatePlaybackHandling(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState_playbackHandling");

        // go back to the player if it was shown earlier
        if (savedInstanceState.getBoolean("BASE_playerIsShown")) {
            // A missing key reads as false, so the drawer stays closed.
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

        // Defaults apply only when the key is absent: track id 1 and a playback speed of 1.0.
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
        // With no current program nothing is stopped. The list must be non-null and have no null
        // elements, since equals is called on each element.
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
     * Besides stopping the service, this forgets the saved position (program id null, track 0,
     * position 0,0). A later resume therefore has nothing to restore, and the destination returns
     * to Unknown.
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
	 * With animate true, the drawer opens after a 1000 ms delay. The delayed call uses the
	 * non-animated overload, so the delay happens only once.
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
			// Both views are made visible before opening, so a hidden drawer can animate open. A
			// drawer that is already open is not re-animated.
			mBottomDrawer.setVisibility(View.VISIBLE);
			mBottomDrawerFiller.setVisibility(View.VISIBLE);
			if (! mBottomDrawer.isOpened()) {
				mBottomDrawer.animateOpen();
			}
		}
	}

	// handle close playback service notification
	private class PlaybackCloseReceiver extends BroadcastReceiver {

		// update from the playback service
		@Override
		public void onReceive (Context context, Intent intent) {
			Log.d(LOG_TAG, "Playback close received - calling clear player");
			// The player is cleared before the drawer is closed.
			clearPlayer();
			closePlayerIfOpen();
		}
	}

    private class PlaybackErrorReceiver extends BroadcastReceiver {

        // update from the playback service
        @Override
        public void onReceive (Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback error received - toasting message");
            String toastMessage = context.getString(R.string.playback_error_default_title);

            // Codes are compared against PlaybackServiceError ordinals, so reordering that enum
            // changes which message is shown. A missing extra gives -1, which matches no constant
            // and keeps the default title.
            int errorCode = intent.getIntExtra("net.landerio.fivefishv2.playbackservice.ERROR", -1);
            if (errorCode == PlaybackService.PlaybackServiceError.Playback.ordinal()) {
                toastMessage = context.getString(R.string.playback_error_mediaplayer_title);
            }
            else if (errorCode == PlaybackService.PlaybackServiceError.Connection.ordinal()) {
                toastMessage = context.getString(R.string.playback_error_connection_title);
            }
            else if (errorCode == PlaybackService.PlaybackServiceError.InvalidPlayable.ordinal()) {
                toastMessage = context.getString(R.string.playback_error_invalid_playable);
                // Only the invalid-playable error clears the player. The other errors just show a
                // toast.
                clearPlayer();  // remove the invalid player from the player control panel
            }

            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

	// receive notifications about what the Cast device is doing currently
    private class CastDeviceUpdateReceiver extends BroadcastReceiver {

        // update from the cast-events-receiver
        @Override
        public void onReceive (Context context, Intent intent) {
            // getExtras() returns null when the intent carries no extras, so every UPDATE
            // broadcast must carry some.
            boolean isPlaying = intent.getExtras().getBoolean("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);

            // set the initial state of the play/pause button
            ActivityBase.this.mPlayPauseShowsPlay = !isPlaying;	// if it's playing we want to show the pause button
        }
    }
}
