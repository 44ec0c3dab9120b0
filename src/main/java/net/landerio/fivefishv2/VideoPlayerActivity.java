/*
 * Plays one video full screen, given in the Intent extras either as a "Uri" (streamed when it
 * starts with "http") or as a file "Path", along with media and program ids, tracking values and a
 * start position. onCreate reads those extras and installs a play/pause/stop listener whose
 * callbacks add up playing time in wall-clock milliseconds. A buffering dialog, shown from
 * onResume and hidden from onPrepared or onPause, adds up buffering time the same way. When
 * playback is suspended, the net of the two totals is reported through FBATrackingHelper, and the
 * reached position is stored in the Recent List if a program id was given. onPause saves the
 * position and duration and suspends the view; onResume starts and seeks on the first run, and
 * resumes, seeks and pauses on later runs.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.MediaController;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.VideoViewWithListener;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private final static String LOG_TAG = VideoPlayerActivity.class.getSimpleName();

    private VideoViewWithListener mVideoView;
    private MediaController mMediaController;

    /**
     * Session handle returned by startSession in onStart and handed back to endSession in onStop.
     */
    private EventLoggingInfo loggingInfo;
    private MediaTypes mMediaType;
    private String mMediaId;
    private String mProgramId;

    private String mJfReferenceId;
    private String mJfApiSessionId;
    /**
     * True only when the "Uri" extra starts with "http"; a file Path never counts as streaming. In
     * onError it selects the no-connection message.
     */
    private boolean mIsStreaming;
    private String mCopyrightKey;
    private String mAgency;

    // True between onResume() and onPause(); error dialogs are only shown while running
    private boolean mIsRunning;

    /**
     * Playback position in milliseconds. It starts from the "StartPosition" extra (0 if absent),
     * is refreshed in onPause and is the point onResume seeks to; a value of 0 or less means no
     * seek.
     */
    private int mCurrentPosition;
    /**
     * Duration in milliseconds, written only in onPause, so it stays 0 until the first pause.
     */
    private int mDuration;

    private ProgressDialog mProgressDialog;
    /**
     * Wall-clock time of the last change into playing; with mIsCurrentlyPlaying it brackets one
     * stretch of play, which is added to mTotalPlaybackTimeInMilliseconds when playing stops.
     */
    private long mTimePlaybackCommenced;

    private double mTotalPlaybackTimeInMilliseconds;
    private double mTotalMediaLengthInMilliseconds;
    /**
     * Sum of the times the buffering dialog was visible; it is subtracted from the play total
     * before reporting.
     */
    private double mTotalBufferingTimeInMilliseconds;
    private boolean mIsCurrentlyPlaying = false;
    /**
     * Set when the user pauses, so the next onPlay is logged as a resume rather than a start;
     * cleared in onResume and on play.
     */
    private boolean mIsPausedByUser = false;

    /**
     * When the current buffering dialog appeared; hideProgressDialog subtracts it from the current
     * time to get the wait.
     */
    private long mTimeProgressDialogShown;

    /**
     * True until the first onResume, which starts playback instead of restoring a paused position.
     */
    private boolean mInitialState;



    @Override
    protected void onStart() {
        super.onStart();
        loggingInfo = FBATrackingHelper.getInstance().startSession(LOG_TAG, this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        FBATrackingHelper.getInstance().endSession(LOG_TAG, this, loggingInfo);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");


        //Below line "removes" the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The locale is applied before super.onCreate and setContentView so the inflated layout
        // and strings use the language the user chose.
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        super.onCreate(savedInstanceState);

        //Initialize the layout
        setContentView(R.layout.activity_video_player);
        Utility.setWindowFullscreen(this);

        mVideoView = (VideoViewWithListener) findViewById(R.id.videoPlayer);

        // Either get the video by URI (when it is streamed), or by path (when it is loaded from
        // file system)
        if (getIntent().getStringExtra("Uri") != null) {
            mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra("Uri")));
            Log.d(LOG_TAG, "setVideoURI: " + NetworkHelper.getLogCatURLString(getIntent().getStringExtra("Uri")));
        } else if (getIntent().getStringExtra("Path") != null) {
            mVideoView.setVideoPath(getIntent().getStringExtra("Path"));
            Log.d(LOG_TAG, "setVideoPath: " + getIntent().getStringExtra("Path"));
        } else {
            // With neither extra there is nothing to play, so the activity finishes.
            finish();
        }

        mMediaType = MediaTypes.valueOf(getIntent().getStringExtra("MediaType"));
        mMediaId = getIntent().getStringExtra("MediaId");
        mProgramId = getIntent().getStringExtra("ProgramId");
        mJfReferenceId = getIntent().getStringExtra("jfReferenceId");
        mJfApiSessionId = getIntent().getStringExtra("jfApiSessionId");
        // Only a Uri with an http or https prefix counts as streaming; another scheme or a Path
        // does not.
        mIsStreaming = getIntent().getStringExtra("Uri") != null &&
                getIntent().getStringExtra("Uri").startsWith("http");
        mCopyrightKey = getIntent().hasExtra("CopyrightKey") ?
                getIntent().getStringExtra("CopyrightKey") : null;
        mAgency = getIntent().hasExtra("Agency") ?
                getIntent().getStringExtra("Agency") : null;
        mCurrentPosition = getIntent().getIntExtra("StartPosition", 0);

        if (mJfReferenceId != null) {
            if (mJfApiSessionId == null) {
                // A reference id without a session id gets the placeholder "None", so both values
                // are always logged together.
                mJfApiSessionId = "None";
            }

            if (canLogToEventTracker()) {
                Log.d(LOG_TAG, "-- jfReferenceId  = " + mJfReferenceId);
                Log.d(LOG_TAG, "-- jfApiSessionId = " + mJfApiSessionId);
                Log.d(LOG_TAG, "-- isStreaming    = " + mIsStreaming);
            }
        }

        // Reporting and Recent List updates need both the media type and the id; without them no
        // listener is installed and playback is never reported.
        if (mMediaType != null && mMediaId != null) {
            VideoViewWithListener.PlayPauseStopListener ppsListener =
                    new VideoViewWithListener.PlayPauseStopListener() {
                        @Override
                        public void onPlay() {
                            Log.d(LOG_TAG, "--onPlay");

                            // Duration is re-read on every play, so the length reported later is
                            // the value seen at the most recent play.
                            mTotalMediaLengthInMilliseconds = mVideoView.getDuration();

                            // Only a change from not playing starts a new timed stretch; a
                            // repeated onPlay keeps the original start time.
                            if (!mIsCurrentlyPlaying) {
                                mIsCurrentlyPlaying = true;
                                mTimePlaybackCommenced = System.currentTimeMillis();

                                if (canLogToEventTracker()) {
                                    if (mIsPausedByUser) {
                                        Log.d(LOG_TAG, "---playResumed");
                                    } else {
                                        Log.d(LOG_TAG, "---playStarted");
                                    }
                                    mIsPausedByUser = false;
                                }
                            }
                        }

                        @Override
                        public void onPausePlaying() {
                            Log.d(LOG_TAG, "--onPausePlaying");

                            // Closes the current stretch: for example, playing from wall-clock
                            // 10000 to 14500 ms adds 4500 ms to the total.
                            if (mIsCurrentlyPlaying) {
                                mIsCurrentlyPlaying = false;

                                mTotalPlaybackTimeInMilliseconds +=
                                        (double)(System.currentTimeMillis() - mTimePlaybackCommenced);

                                if (canLogToEventTracker()) {
                                    Log.d(LOG_TAG, "---playPaused");
                                }
                            }

                            // Set even when nothing was playing, so the next onPlay is logged as a
                            // resume.
                            mIsPausedByUser = true;
                        }

                        @Override
                        public void onResumePlaying() {
                            Log.d(LOG_TAG, "--onResumePlaying");
                        }

                        @Override
                        public void onSuspendPlaying() {
                            Log.d(LOG_TAG, "--onSuspendPlaying");

                            // Any open stretch is closed before reporting, so time played right up
                            // to the suspend is counted.
                            if (mIsCurrentlyPlaying) {
                                mIsCurrentlyPlaying = false;

                                mTotalPlaybackTimeInMilliseconds +=
                                        (double)(System.currentTimeMillis() - mTimePlaybackCommenced);
                            }

                            if (canLogToEventTracker()) {
                                Log.d(LOG_TAG, "mTotalPlaybackTimeInMilliseconds=" + mTotalPlaybackTimeInMilliseconds);
                                Log.d(LOG_TAG, "---playStopped: " + mTotalMediaLengthInMilliseconds);
                            }

                            if (mMediaType != null && mMediaId != null) {
                                // log an event
                                double netPlaybackTimeInMilliseconds =
                                        mTotalPlaybackTimeInMilliseconds - mTotalBufferingTimeInMilliseconds;

                                Log.d(LOG_TAG, "netPlaybackTime=" + netPlaybackTimeInMilliseconds);

                                if (netPlaybackTimeInMilliseconds < 0) {
                                    Log.e(LOG_TAG, "netPlaybackTime was negative: " + netPlaybackTimeInMilliseconds);
                                    netPlaybackTimeInMilliseconds = 0;
                                }

                                // Reset after each report so the same play and buffering time
                                // is not counted again.
                                mTotalBufferingTimeInMilliseconds = 0;
                                mTotalPlaybackTimeInMilliseconds = 0;

                                FBATrackingHelper.getInstance().logPlayMediaEvent(
                                        LOG_TAG,
                                        mMediaType,
                                        mMediaId,
                                        (long)netPlaybackTimeInMilliseconds,
                                        (long)mTotalMediaLengthInMilliseconds,
                                        mIsStreaming,
                                        false,
                                        mCopyrightKey,
                                        null,
                                        null,
                                        mAgency);
                            }


                            //If mProgramId != null then it will add this video to the Recent List
                            if (mProgramId != null) {
                                //Record the position reached so the Recent List can show how much was watched
                                int recordThisHowMuchPlayed = mCurrentPosition;
                                //Within the last 5 seconds of the video, record 0 instead
                                if (mCurrentPosition > (mDuration - 5000)) {
                                    // With mDuration 600000, a position of 597000 is past 595000
                                    // and records 0, while 300000 records 300000. While mDuration
                                    // is still 0, every position is above -5000 and records 0.
                                    recordThisHowMuchPlayed = 0;
                                }

                                UserPreferencesV2.getInstance().addToRecentPrograms(mProgramId, 0,
                                        recordThisHowMuchPlayed);
                            }
                        }

                        @Override
                        public void onStopPlaying() {
                            Log.d(LOG_TAG, "--onStopPlaying");

                            // Only clears the playing flag and logs; unlike suspend it adds no
                            // time and reports nothing, so the totals carry over to the next
                            // report.
                            if (mIsCurrentlyPlaying) {
                                mIsCurrentlyPlaying = false;
                            }

                            if (canLogToEventTracker()) {
                                Log.d(LOG_TAG, "mTotalPlaybackTimeInMilliseconds=" + mTotalPlaybackTimeInMilliseconds);
                                Log.d(LOG_TAG, "---playStopped: " + mTotalMediaLengthInMilliseconds);
                            }
                        }
                    };

            mVideoView.setPlayPauseListener(ppsListener);
        }

        // The controller is created here and attached below; onPrepared invalidates it and
        // onResume shows it when the user returns.
        mMediaController = new MediaController(this);

        // All three listeners are set before playback starts in onResume, so preparation, errors
        // and completion all reach this activity.
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);

        //below line "adds" the controls (pause/stop/fast forward/etc...)
        mVideoView.setMediaController(mMediaController);

        //Playback is started in onResume.
        mInitialState = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged");

        // The locale is re-applied before super so the new configuration keeps the user's
        // language; fullscreen is re-applied afterwards.
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        super.onConfigurationChanged(newConfig);

        Utility.setWindowFullscreen(this);

    }


    @SuppressLint("NewApi")
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "onPrepared");
        // Preparation ends the buffering wait; hiding the dialog adds its visible time to the
        // buffering total.
        hideProgressDialog();
        Utility.requestAudioFocus(this, AudioManager.STREAM_MUSIC, null);

        // Redrawn now that the media is prepared.
        mMediaController.invalidate();
    }


    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        // Set on every resume, since onError shows its dialog only while this is true.
        mIsRunning = true;


        Utility.setWindowFullscreen(this);

        Utility.requestAudioFocus(this, AudioManager.STREAM_MUSIC, null);

        mVideoView.requestFocus();

        if (mInitialState) {
            //First run: start the video
            mVideoView.start(); // starts the video


            // A position of 0 or less plays from the beginning.
            if (mCurrentPosition > 0) {
                mVideoView.seekTo(mCurrentPosition);
            }

            mInitialState = false;

        }
        else {
            //Coming back to the activity: restore the position and stay paused
            mVideoView.resume();

            //If we have a Pause Position, we can go right there
            if (mCurrentPosition > 0) {
                // On return the view is resumed, moved back to the saved position and paused,
                // leaving the user to continue from the controller.
                mVideoView.seekTo(mCurrentPosition);
            }

            mVideoView.pause();

            // A timeout of 0 keeps the controls visible until they are hidden, so the paused video
            // can be restarted.
            mMediaController.show(0);


        }

        // Cleared so that the first onPlay after returning logs a start rather than a resume.
        mIsPausedByUser = false;

        // While nothing is playing yet, the buffering dialog covers the wait and starts timing it;
        // onPrepared or onPause hides it.
        if (!mVideoView.isPlaying()) {
            showProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        super.onPause();
        // Cleared so that onError stops showing dialogs once the activity is no longer in front.
        mIsRunning = false;

        // Read before suspend() releases the player; onResume seeks back to this position, and the
        // suspend listener uses both values for the Recent List.
        mCurrentPosition = mVideoView.getCurrentPosition();
        mDuration = mVideoView.getDuration();

        // Buffering still in progress is closed and counted here.
        hideProgressDialog();

        mVideoView.suspend();

        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(null);
    }

    // This can be called after onPause, when the user navigates away from the video.
    // The error dialog is only shown while the activity is running (mIsRunning).
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion on
        // its own; the dialog buttons decide instead.
        Log.d(LOG_TAG, "onError: what=" + what + ", extra=" + extra);

        //Not running: don't show a dialog
        if (!mIsRunning) {
            return true;
        }


        //Alert Dialog telling the user the video could not be played
        String displayMessage = getString(R.string.no_video);

        //When streaming without a network connection, tell the user to connect
        if ((mIsStreaming) && (!NetworkConnectivity.networkIsConnected(VideoPlayerActivity.this))) {
            // A stream with no network connection gets a connect-to-the-network message instead of
            // the generic one.
            displayMessage = getString(R.string.LPR_WVN_CONNECTVIDEO);
        }

        try {

            new AlertDialog.Builder(VideoPlayerActivity.this)
                    .setMessage(displayMessage)
                    .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {

                        //Done with this program, so call onCompletion().
                        public void onClick(DialogInterface dialog, int id) {
                            // OK ends the activity through onCompletion, the same way a finished
                            // video does.
                            onCompletion(mp);
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling, for example with the back key, behaves like pressing
                            // back.
                            onBackPressed();
                        }
                    })
                    .show();
        } catch (Exception e) {
            // Without a dialog the user has no way to react, so the activity closes.
            Log.e(LOG_TAG, "Dialog threw exception: " + e.getMessage());

            // If any exception occurs we cannot display an interactive
            // dialog, so we have to close the activity.
            finish();
        }


        return true;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(LOG_TAG, "onCompletion");
        finish();
    }

    private void showProgressDialog() {
        Log.d(LOG_TAG, "showProgressDialog");

        // A new dialog is built each time; the field holds the only reference that
        // hideProgressDialog can dismiss.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.dlg_buffering));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling the wait clears the field before leaving, so a later
                // hideProgressDialog adds no buffering time for it.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    onBackPressed();
                }
            }
        });
        mProgressDialog.show();

        mTimeProgressDialogShown = System.currentTimeMillis();
    }

    private void hideProgressDialog() {
        // Time is counted only while a dialog is up, so calls from both onPrepared and onPause add
        // each wait once.
        if (mProgressDialog != null) {
            Log.d(LOG_TAG, "hideProgressDialog");
            mProgressDialog.dismiss();
            mProgressDialog = null;

            long timeToBuffer = System.currentTimeMillis() - mTimeProgressDialogShown;
            Log.d(LOG_TAG, "Progress (buffering) dialog shown for " + timeToBuffer + " msec");

            // add buffering time to amount
            mTotalBufferingTimeInMilliseconds += timeToBuffer;
        }
    }

    /**
     * Event-tracker logging needs the app-wide flag on and the app in the foreground; if either
     * fails it is disabled.
     */
    private boolean canLogToEventTracker() {
        if (!FivefishV2Application.getInstance().getEnableJfEventLogging()) {
            return false;
        }

        if (Utility.appIsInBackground()) {
            Log.w(LOG_TAG, "App is background, calls to EventTracker will not be made");
            return false;
        }

        return true;
    }
}
