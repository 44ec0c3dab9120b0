package net.landerio.fivefishv2;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Observer;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.global.Dimensions;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.NoFlingGallery;
import net.landerio.fivefishv2.widget.SlidingDrawer;

/**
 * Base activity that keeps the player pane, bottom drawer and track picture gallery in step with
 * the playback service, cast state and picture download broadcasts.
 */
public class ActivityBase extends AppCompatActivity implements SlidingDrawer.OnDrawerCloseListener,
                                                               SlidingDrawer.OnDrawerOpenListener,
                                                               SlidingDrawer.OnDrawerScrollListener,
                                                               SeekBar.OnSeekBarChangeListener,
                                                               AudioManager.OnAudioFocusChangeListener,
                                                               MediaPlayer.OnCompletionListener, Observer {
    private final static String LOG_TAG;

    private boolean mTouchIsDown = false;
    private float mPlaybackSpeed = 1.0f;

    private ArrayList<BitmapScalerRequest> mBitmapScalerRequestQueue = new ArrayList<>();
    private boolean                        mBitmapScalerTaskActive;

    private Playable mCurrentPlayable;

    String mCurrentProgramId;
    private ArrayList<TrackDataType> mCurrentProgramTracksList;
    private ArrayList<TrackDownloadStatus> mTrackStatusList;
    private int mCurrentTrackInProgram;
    private int mCurrentTrackImageIndex;

    private boolean mUserIsDraggingProgressThumb;
    /**
     * Starts Unknown until a playable arrives or a cast disconnect marks it remote.
     */
    private PlaybackDestination mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;

    private RelativeLayout mPlayerControlsLayout;
    private RelativeLayout mPlayerContentLayout;
    private SeekBar mPlayerSeekBar;
    private TextView mPlayerCurrentPositionLabel;
    private TextView mPlayerTimeSeparator;
    private TextView mPlayerTotalDurationLabel;
    private ProgressBar mPlayerProgressBar;
    private ProgressBar mPlayerBufferingIndicator;
    private boolean mPlayPauseShowsPlay;


    private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;
    private LoadPlayerProgramDataTask mLoadPlayerProgramDataTask;


    private Toast mTrackChangeToast;

    private ClickableSlidingDrawer mBottomDrawer;
    private View mBottomDrawerFiller;
    private NoFlingGallery mTrackPictureGallery;
    PlayerTrackListAdapter mTrackListAdapter;

    /**
     * One pending bitmap scaling job: its source (assets or a path), the target dimensions and the
     * output file.
     */
    private class BitmapScalerRequest
    {
        private boolean mSourceFromAssets;
        private String mSourcePath;
        private String mSourceFileName;
        private Dimensions mBmDimensionsRequired;
        private String mDestFileName;

        public BitmapScalerRequest(boolean sourceFromAssets, String sourcePath, String sourceFileName, Dimensions bmDimensionsRequired, String destFileName)
        {
            mSourceFromAssets = sourceFromAssets;
            mSourcePath = sourcePath;
            mSourceFileName = sourceFileName;
            mBmDimensionsRequired = bmDimensionsRequired;
            mDestFileName = destFileName;
        }
    }

    /**
     * Where audio is going. The cast receiver compares against Remote to detect changes.
     */
    public enum PlaybackDestination
    {
        PlaybackDestinationUnknown,
        PlaybackDestinationLocal,
        PlaybackDestinationRemote
    }

    private class PlaybackUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // While the user touches the controls, service updates would fight the finger, so they
            // are dropped entirely.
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
            mPlaybackSpeed = bundle.getFloat("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", 1.0f);
            int bufferPercent = bundle.getInt("net.landerio.fivefishv2.playbackservice.EXTRA_BUFFER_PERCENT", 100);

            // A missing DURATION extra reads back as 1, so 1 works as "no duration" and the whole
            // update is dropped. A genuine 1 ms duration is dropped the same way.
            if(duration == 1)
            {
                Log.v(LOG_TAG, "Playback update; no duration dropout");
                return;
            }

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

            // A mismatch is only logged. The update is still applied to the current track's UI.
            if(mCurrentTrackInProgram != getTrackIndexFromId(trackId))
            {
                Log.e(LOG_TAG, "PlaybackUpdateReceiver: mCurrentTrackInProgram=" + mCurrentTrackInProgram + ", trackIndex=" + getTrackIndexFromId(trackId));
            }

            if(!mUserIsDraggingProgressThumb) {
                if(mCurrentProgramTracksList != null && mTrackStatusList != null)
                {
                    // Picks which of the track's pictures matches this position within the
                    // duration.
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
                // Secondary progress starts as fully loaded. It is narrowed below only when a
                // valid download percentage exists.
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

                // The position is persisted only while the user is not dragging, so a
                // half-finished drag is never saved.
                UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(pos, trackId);
            }

            if(!mUserIsDraggingProgressThumb) {
                mPlayerCurrentPositionLabel.setText(Utility.getFormattedTrackPositionUsingLocale(pos));
            }

            mPlayerTotalDurationLabel.setText(Utility.getFormattedTrackPositionUsingLocale(duration));
            mPlayerTimeSeparator.setVisibility(View.VISIBLE);
            // An absent buffer extra reads as 100, which hides the buffering indicator.
            mPlayerBufferingIndicator.setVisibility(bufferPercent < 100 ? View.VISIBLE : View.INVISIBLE);

            if(mCurrentProgramTracksList != null && mTrackStatusList != null)
            {
                // The track is looked up by the broadcast id, not by mCurrentTrackInProgram, since
                // the two can disagree.
                int trackIndex = TrackUtils.getIndexOfTrackWithId(mCurrentProgramTracksList, trackId);
                if(trackIndex >= 0)
                {
                    TrackDownloadStatus trackStatus = mTrackStatusList.get(trackIndex);
                    int percentage = trackStatus.getPercentage();

                    // Percentages outside 0..100 leave the secondary progress at full.
                    if(percentage >= 0 && percentage <= 100) {
                        // Scales the max by the download percentage, multiplying before dividing
                        // so no precision is lost. For example, max 200000 at 40% gives 80000. The
                        // product only stays within int range while the max is at most 21474836.
                        mPlayerSeekBar.setSecondaryProgress(mPlayerSeekBar.getMax() * percentage / 100);
                        mPlayerProgressBar.setSecondaryProgress(mPlayerProgressBar.getMax() * percentage / 100);
                    }
                }
            }

            updatePlayPauseInUI(isPlaying);
        }
    }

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
                // This opens a context for this app's own package with its code included. Its
                // class loader is what lets the Playable parcel be read back.
                contextRemoteBroadcaster = context.createPackageContext(context.getPackageName(), Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(LOG_TAG, "Name not found exception in playback change", e);
                return;
            }

            playableTitle = null;

            // The UI is reset before the new playable is examined, so a stale position or duration
            // never shows against a new track.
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
            // The class loader has to be set before getParcelable below. Otherwise the Playable
            // cannot be rebuilt from the parcel.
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
                // DBP programs are treated as nothing playing: prefs are cleared and the drawer is
                // hidden.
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
                        // -1 matches no valid track or image index, so the next comparison against
                        // these fields sees a change.
                        mCurrentTrackInProgram = -1;
                        mCurrentTrackImageIndex = -1;
                    }
                    setupPlayerUIForCurrentProgramAndTrack();
                }
            }
            if(mCurrentPlayable == null)
            {
                // The drawer is closed before being hidden, so it is not still open when it
                // reappears.
                mBottomDrawer.close();

                mBottomDrawer.setVisibility(View.GONE);
                mBottomDrawerFiller.setVisibility(View.GONE);
            }
            else
            {
                mBottomDrawer.setVisibility(View.VISIBLE);
                mBottomDrawerFiller.setVisibility(View.VISIBLE);
            }

            // Status requests only resync the UI. The title toast appears only on a real track
            // change, and the previous toast is cancelled so titles do not queue up.
            if(mCurrentPlayable != null && (!isStatusRequest))
            {
                playableTitle = mCurrentPlayable.getTitle();

                if (mTrackChangeToast != null)
                {
                    mTrackChangeToast.cancel();
                }

                mTrackChangeToast = Toast.makeText(ActivityBase.this, playableTitle, Toast.LENGTH_SHORT);
                // From Android R on, setGravity has no effect on text toasts, so it is applied
                // only on older versions.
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

    private class PlaybackCloseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(LOG_TAG, "Playback close received - calling clear player");
            clearPlayer();
            closePlayerIfOpen();
        }
    }

    private class PlaybackErrorReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(LOG_TAG, "Playback error received - toasting message");

            String errorMessage = context.getString(R.string.playback_service_unknown_error);

            int errorIndex = intent.getIntExtra("net.landerio.fivefishv2.playbackservice.ERROR", -1);

            // Errors are matched by enum ordinal, so PlaybackServiceError must keep the same order
            // on both sides. -1 or any unknown index keeps the generic message.
            if(errorIndex ==  PlaybackService.PlaybackServiceError.Playback.ordinal()) {
                errorMessage = context.getString(R.string.playback_service_playback);
            }
            else if(errorIndex ==  PlaybackService.PlaybackServiceError.Connection.ordinal()) {
                errorMessage = context.getString(R.string.playback_service_connection);
            }
            else if(errorIndex ==  PlaybackService.PlaybackServiceError.InvalidPlayable.ordinal()) {
                errorMessage = context.getString(R.string.playback_service_invalid_playable);
                // An invalid playable also empties the player, not just the toast.
                clearPlayer();
            }

            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private class CastConnectionChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "CastConnectionChangeReceiver: onReceive: START");
            Bundle b = intent.getExtras();

            String programId = null;

            boolean isConnected = b.getBoolean("net.landerio.fivefishv2.casteventsreceiver.IS_CONNECTED");
            String castMediaType = b.getString("net.landerio.fivefishv2.casteventsreceiver.MEDIA_TYPE");

            // On disconnect while GRN audio was casting, the destination is marked remote. The
            // check below then sees a mismatch and resumes that program locally.
            // MediaTypes.valueOf throws on a name it does not know.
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
            // Falls back to the program already shown in the player.
            if(programId == null)
            {
                programId = mCurrentProgramId;
            }

            // Acts only when the reported connection state disagrees with the current destination.
            // A repeat broadcast for the same state changes nothing.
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
                    // Playback is restarted only if the UI was showing pause, meaning it was
                    // playing before.
                    boolean startPlaying = !mPlayPauseShowsPlay;
                    resumeLocalPlaybackAfterCastChange(programId, startPlaying);
                }
            }

            Log.d(LOG_TAG, "CastConnectionChangeReceiver: onReceive: END. isConnected=" + isConnected);
        }
    }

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

            // Broadcasts not flagged as coming from the picture downloader advance the scaler
            // queue, even when the picture failed.
            if(!fromPictureDownloader)
            {
                // The request queue is guarded by its own monitor. Every access has to synchronize
                // on it.
                synchronized (mBitmapScalerRequestQueue) {
                    if(mBitmapScalerRequestQueue.size() > 0)
                    {
                        // Start scaling the first queued request whose output does not exist yet
                        while (mBitmapScalerRequestQueue.size() > 0) {
                            // Requests whose output file already exists are discarded. At most one
                            // new scaling task is started per broadcast.
                            BitmapScalerRequest nextRequest = mBitmapScalerRequestQueue.remove(0);
                            File destFile = new File(nextRequest.mDestFileName);
                            if (!destFile.exists()) {
                                createNewBitmapScalerTask (nextRequest);
                                break;
                            }
                        }
                    }

                    mBitmapScalerTaskActive = false;
                }
            }
        }
    }
}
