/*
 * Runs audio playback as a started Android service. Callers send intents whose actions are the
 * command constants below, and onStartCommand forwards each one as a message to one worker
 * HandlerThread, where ServiceHandler dispatches it to a doCmd method. MediaPlayer callbacks,
 * audio-focus changes and phone-state changes are also turned into internal messages on that same
 * handler, so most state changes run one at a time on that thread. The service keeps a current
 * Playable, an optional PlayableList with an index into it, and flags for the asynchronous prepare
 * plus requests deferred until the prepare ends. Playback goes from playCurrent, which resolves a
 * URL or local file, to prepareThenPlay, which calls prepareAsync, to doCmdOnPrepared, which seeks
 * or calls play; results go out as local broadcasts and a notification whose buttons send commands
 * back in.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.global.ConcatMp3Files;
import net.landerio.fivefish.global.Utility;

/**
 * The service registers itself as every MediaPlayer listener and as the audio focus listener in
 * onCreate and onAudioFocusChange. The callback methods do almost no work themselves and post an
 * internal message instead, so the real handling runs on the worker thread.
 */
public class PlaybackService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        AudioManager.OnAudioFocusChangeListener {
    private static final String LOG_TAG = "PlaybackService";

    // broadcast action constants
    public static final String SERVICE_CHANGE_SETTINGS_CMD = "net.landerio.fivefishv2.playbackservice.SERVICE_CHANGE_SETTINGS";
    /**
     * Incoming command actions, matched by the switch in onHandleIntent. An intent with any other
     * action, including the empty action that doCmdTogglePlay re-sends, reaches the handler but
     * falls through to the default case and does nothing.
     */
    public static final String PLAY_SINGLE_CMD = "net.landerio.fivefishv2.playbackservice.PLAY_SINGLE";
    public static final String PLAY_MULTIPLE_CMD = "net.landerio.fivefishv2.playbackservice.PLAY_MULTIPLE";
    public static final String ADD_TO_PLAYABLELIST_CMD = "net.landerio.fivefishv2.playbackservice.ADD_TO_PLAYABLELIST";
    public static final String STATUS_CMD = "net.landerio.fivefishv2.playbackservice.STATUS";
    public static final String TOGGLE_PLAY_CMD = "net.landerio.fivefishv2.playbackservice.TOGGLE_PLAY";
    public static final String SEEK_TO_CMD = "net.landerio.fivefishv2.playbackservice.SEEK_TO";
    public static final String SKIP_BACKWARD = "net.landerio.fivefishv2.playbackservice.SKIP_BACKWARD";
    public static final String SKIP_FORWARD = "net.landerio.fivefishv2.playbackservice.SKIP_FORWARD";
    public static final String CLEAR_PLAYER_CMD = "net.landerio.fivefishv2.playbackservice.CLEAR_PLAYER";
    public static final String PLAYNEXT_CMD = "net.landerio.fivefishv2.playbackservice.PLAYNEXT";
    public static final String PLAYPREVIOUS_CMD = "net.landerio.fivefishv2.playbackservice.PLAYPREVIOUS";
    public static final String STOP_PLAYBACK_CMD = "net.landerio.fivefishv2.playbackservice.STOP_PLAYBACK";
    public static final String SET_TRACK_INDEX_CMD = "net.landerio.fivefishv2.playbackservice.SET_TRACK_INDEX";
    /**
     * Outgoing local broadcast actions: UPDATE carries progress from sendProgressUpdateBroadcast,
     * CHANGE carries the current Playable, CLOSE is sent from onDestroy, and ERROR carries a
     * PlaybackServiceError ordinal.
     */
    public static final String UPDATE_ACTION = "net.landerio.fivefishv2.playbackservice.UPDATE";
    public static final String CHANGE_ACTION = "net.landerio.fivefishv2.playbackservice.CHANGE";
    public static final String CLOSE_ACTION = "net.landerio.fivefishv2.playbackservice.CLOSE";
    public static final String ERROR_ACTION = "net.landerio.fivefishv2.playbackservice.ERROR";
    public static final String SET_PLAYBACK_SPEED_CMD = "net.landerio.fivefishv2.playbackservice.SET_PLAYBACK_SPEED";

    // broadcast extra data constants
    public static final String PLAYABLE_TYPE = "PLAYABLE_TYPE";
    /**
     * Extra keys read from incoming command intents and also written into the CHANGE broadcast;
     * PLAYABLELIST_TYPE holds a parcelable PlayableList for PLAY_MULTIPLE and ADD_TO_PLAYABLELIST.
     */
    public static final String PLAYABLELIST_TYPE = "PLAYABLELIST_TYPE";
    public static final String TRACK_ID = "net.landerio.fivefishv2.playbackservice.TRACK_ID";
    public static final String SEEK_TO = "net.landerio.fivefishv2.playbackservice.SEEK_TO";
    public static final String PROGRAM_BITMAP = "net.landerio.fivefishv2.playbackservice.EXTRA_PROGRAM_BITMAP";
    public static final String TRACK_INDEX = "net.landerio.fivefishv2.playbackservice.TRACK_INDEX";
    public static final String IS_PLAYING = "net.landerio.fivefishv2.playbackservice.IS_PLAYING";
    public static final String IS_PREPARING = "net.landerio.fivefishv2.playbackservice.IS_PREPARING";
    public static final String IS_PREPARED = "net.landerio.fivefishv2.playbackservice.IS_PREPARED";
    public static final String POSITION = "net.landerio.fivefishv2.playbackservice.POSITION";
    public static final String DOWNLOADED = "net.landerio.fivefishv2.playbackservice.DOWNLOADED";
    public static final String DURATION = "net.landerio.fivefishv2.playbackservice.DURATION";

    /**
     * Private extra keys can still be written by callers of this class, since they are only string
     * constants; EXTRA_BUFFER_PERCENT and EXTRA_PLAYBACK_SPEED are added to outgoing UPDATE
     * broadcasts.
     */
    private static final String EXTRA_MSEC_TO_SKIP = "net.landerio.fivefishv2.playbackservice.EXTRA_MSEC_TO_SKIP";
    private static final String EXTRA_PAUSE_AFTER_TRACK = "net.landerio.fivefishv2.playbackservice.EXTRA_PAUSE_AFTER_TRACK";
    private static final String EXTRA_SUPPRESS_NOTIFICATION = "net.landerio.fivefishv2.playbackservice.EXTRA_SUPPRESS_NOTIFICATION";
    public static final String EXTRA_PLAYBACK_NOTIFICATION = "net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_NOTIFICATION";
    private static final String EXTRA_PLAYBACK_SPEED = "net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED";
    public static final String EXTRA_FORCE_PREV_TRACK = "net.landerio.fivefishv2.playbackservice.EXTRA_FORCE_PREV_TRACK";
    private static final String EXTRA_BUFFER_PERCENT = "net.landerio.fivefishv2.playbackservice.EXTRA_BUFFER_PERCENT";
    public static final String EXTRA_ERROR = "net.landerio.fivefishv2.playbackservice.ERROR"; // same value as ERROR_ACTION


    /**
     * Static flag set true in onCreate and false at the end of onDestroy, read by
     * isServiceRunningAndAppInForeground without any lock.
     */
    private static boolean sServiceIsRunning = false;

    /**
     * Receivers get the ordinal of this enum in EXTRA_ERROR, so reordering the constants changes
     * the number each receiver sees for an error kind.
     */
    public enum PlaybackServiceError {
        Connection,
        Playback,
        InvalidPlayable
    }

    // notification ID used for the playback notification
    private static final int NOTIFICATION_ID = -1;
    // true while the service runs in the foreground
    private boolean mIsForeground;

    // whether the initial foreground notification has been sent
    private boolean mFirstNotificationSent = false;

    /**
     * Created once by the first startPlaying call and kept for the life of the service; onDestroy
     * interrupts it and waits up to 1000 ms for it to finish.
     */
    private Thread mUpdateProgressThread;
    private MediaPlayer mMediaPlayer;
    /**
     * Counts consecutive failures for the current entry; playCurrent and doCmdOnError keep
     * retrying while it is below 3, and incrementErrorCount broadcasts a Playback error once it
     * reaches 3.
     */
    private int mErrorCount;
    /**
     * Index into mCurrentPlayableList; it only means something while a list is set and is reset to
     * -1 when playback is stopped.
     */
    private int mCurrentPlayableIndex;

    /**
     * The start id of the most recent command handled, passed to stopSelfResult so the service
     * only stops if no newer start request has arrived.
     */
    private int mStartId;

    // separate thread and looper to handle service events
    private ServiceHandler mServiceHandler;
    /**
     * Looper of the worker thread; quit in onDestroy so queued commands no longer run once the
     * player is released.
     */
    private Looper mServiceLooper;

    // audio focus
    private boolean mHasAudioFocus;

    // phone call handling
    private TelephonyManager mTelephonyManager;
    /**
     * Only registered with the TelephonyManager on versions below Lollipop, though onDestroy
     * always unregisters it.
     */
    private MyPhoneStateListener mPhoneStateListener;

    private int mSeekToPosition; // position to seek to when player is prepared
    /**
     * Size in bytes of the prepared file at prepare time; File.length gives 0 for an http URL.
     * doCmdOnCompletion compares it with the current size to see whether a file still being
     * written has grown.
     */
    private long mLastPreparedFileSize;
    private String mLastPreparedUrl;
    /**
     * Resource URL of the last track for which a player start event was logged, so resuming the
     * same track does not log another start.
     */
    private String mLastPlayedUrl = null;
    /**
     * mIsPreparing is true between prepareAsync and onPrepared or onError; mIsPrepared is true
     * only after doCmdOnPrepared accepts the duration, and most player calls check it first.
     */
    private boolean mIsPreparing = false;
    private boolean mIsPrepared = false;
    private boolean mMediaPlayerHasStarted = false;
    /**
     * When true, after a track completes the next entry is prepared but left paused instead of
     * starting automatically.
     */
    private boolean mPausePlayerAfterTrackPlayed;

    // true when next request to play should be paused
    private boolean mPausePlayerOnStartOfNextPlay;
    private int mConnectionErrorWaitTime;
    private Playable mCurrentPlayable = null;
    private PlayableList mCurrentPlayableList = null;
    /**
     * Picture supplied with PLAY_MULTIPLE; when set it takes precedence over any per-track image
     * in the notification.
     */
    private Bitmap mCurrentPlaybleListBitmap;
    /**
     * Requests that arrive while a prepare is running are parked here, with -1 meaning none, and
     * applied by doCmdOnPrepared so that a second prepareAsync is never issued on top of the
     * first.
     */
    private int mPostponedNewTrackIndex = -1;
    private boolean mPostponedNewIsPlaying = false;
    private int mPostponedSeekToPosition = -1;
    /**
     * Set while playCurrent resolves a URL so the progress thread's broadcasts are suppressed; the
     * finally block in playCurrent always clears it.
     */
    private boolean mDisableProgressUpdate = false;

    /**
     * Speed and pitch applied through PlaybackParams on API 23 and above each time play starts;
     * speed can also change mid-track through doCmdSetPlaybackSpeed.
     */
    private float mPlaybackSpeed = 1.0f;
    private float mPlaybackPitch = 1.0f;

    /**
     * Records why playback is paused, so each resume path only acts on its own cause: focus gain
     * resumes only PausedDueToLossOfFocus, call end resumes only PausedInPhoneCall, and a user
     * pause is never resumed automatically.
     */
    private enum PlaybackPausedState {
        NotPaused,
        PausedByUser,
        PausedInPhoneCall,
        PausedDueToLossOfFocus,
    }

    private PlaybackPausedState mPlaybackPausedState = PlaybackPausedState.NotPaused;

    // last buffering percentage reported by the player
    private int mLastBufferPercent = 0;

    // Description of last Playable that started playing, for sending to FBA
    private Playable mLastStartedPlayable = null;
    /**
     * The playable and list type saved by logMediaStart for the media event logged by
     * logMediaStop, kept separately because the current playable may already have changed by then.
     */
    private PlayableList.PlayableListType mLastStartedPlayableListType = PlayableList.PlayableListType.ptGrn;

    // Timing variables used for logging to FBA
    private long mTimeOfLastPlayerStart = 0;
    /**
     * mTimeOfLastPlayerStart is an elapsedRealtime stamp, or 0 while paused; mTimeInPlayback adds
     * up the played milliseconds across pauses until logMediaStop reports and clears it.
     */
    private long mTimeInPlayback = 0;

    private void doCmdOnInfo() {

    }

    /**
     * Turns call state changes into internal commands on the worker thread: ringing or off-hook
     * pauses, and idle resumes only when a call caused the pause.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(LOG_TAG, "onCallStateChanged called with state " + state + " from thread: " + Thread.currentThread().getName());
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    sendInternalCommand(PHONE_ACTIVE);
                    break;
                // The state check runs on the listener's thread at the moment the call ends; the 2
                // second sleep then runs on a new thread so the listener itself is not blocked.
                case TelephonyManager.CALL_STATE_IDLE:
                    // resume only if paused by a call, after a 2 second delay
                    if (mPlaybackPausedState == PlaybackPausedState.PausedInPhoneCall) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    // Do nothing
                                }
                                sendInternalCommand(PHONE_IDLE);
                            }
                        }).start();
                    }
                    break;
            }
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Two kinds of message arrive: ON_START_COMMAND carries the intent in obj and the start id
         * in arg1, while ON_INTERNAL_MESSAGE carries the command code in arg1 and an optional
         * value in arg2.
         */
        @Override
        public void handleMessage(Message msg) {
            synchronized (this) {
                switch (msg.what) {
                    case ON_START_COMMAND:
                        mStartId = msg.arg1;
                        onHandleIntent((Intent) msg.obj);
                        break;
                    case ON_INTERNAL_MESSAGE:
                        onHandleInternalMessage(msg.arg1, msg.arg2);
                        break;
                }
            }
        }

        /**
         * Dispatches one command intent by its action. A null intent can arrive because
         * onStartCommand returns START_STICKY and the system may restart the service without one.
         */
        private void onHandleIntent(Intent intent) {
            if (intent == null || intent.getAction() == null) {
                Log.d(LOG_TAG, "Null intent ignored");
                return;
            }
            // mMediaPlayer is only null after onDestroy has released it, so commands still queued
            // at that point are dropped.
            if (mMediaPlayer == null) {
                return;
            }
            String action = intent.getAction();

            Log.d(LOG_TAG, "Playback service action received: " + action);

            switch (action) {
                case SEEK_TO_CMD:
                    doCmdSeekTo(intent);
                    break;
                case SKIP_BACKWARD:
                    doCmdSkipBackward(intent);
                    break;
                case SKIP_FORWARD:
                    doCmdSkipForward(intent);
                    break;
                case SERVICE_CHANGE_SETTINGS_CMD:
                    doCmdChangeSettings(intent);
                    break;
                case PLAY_SINGLE_CMD:
                    doCmdPlaySingle(intent);
                    break;
                case PLAY_MULTIPLE_CMD:
                    doCmdPlayMultiple(intent);
                    break;
                case ADD_TO_PLAYABLELIST_CMD:
                    doCmdAddToPlayableList(intent);
                    break;
                case TOGGLE_PLAY_CMD:
                    doCmdTogglePlay(intent);
                    break;
                case SET_TRACK_INDEX_CMD:
                    doCmdSetTrackIndex(intent);
                    break;
                case PLAYNEXT_CMD:
                    doCmdPlayNext(intent);
                    break;
                case PLAYPREVIOUS_CMD:
                    doCmdPlayPrevious(intent);
                    break;
                case STATUS_CMD:
                    doCmdStatus(intent);
                    break;
                case CLEAR_PLAYER_CMD:
                    doCmdClearPlayer(intent);
                    break;
                case STOP_PLAYBACK_CMD:
                    doCmdStopPlayback(intent);
                    break;
                case SET_PLAYBACK_SPEED_CMD:
                    doCmdSetPlaybackSpeed(intent);
                    break;
                default:
                    break;
            }
        }

        /**
         * Same guard as for intents: internal commands posted by callbacks after the player was
         * released are ignored.
         */
        private void onHandleInternalMessage(int arg1, int arg2) {
            if (mMediaPlayer == null) {
                return;
            }
            switch (arg1) {
                case ON_BUFFERING_UPDATE:
                    doCmdOnBufferingUpdate(arg2);
                    break;
                case ON_COMPLETION:
                    doCmdOnCompletion(true);
                    break;
                case ON_ERROR:
                    doCmdOnError();
                    break;
                case ON_INFO:
                    doCmdOnInfo();
                    break;
                case ON_PREPARED:
                    doCmdOnPrepared();
                    break;
                case ON_SEEK_COMPLETE:
                    doCmdOnSeekComplete();
                    break;
                case RESUME_PLAYING:
                    doCmdResumePlaying();
                    break;
                case PAUSE:
                    // arg2 is 1 when the focus loss is transient, so the pause keeps audio focus,
                    // and 0 for a permanent loss, which releases it.
                    doCmdPause(arg2 != 0);
                    break;
                case PHONE_ACTIVE:
                    doCmdPhoneActive();
                    break;
                case PHONE_IDLE:
                    doCmdPhoneIdle();
                    break;
            }
        }
    }

    /**
     * Plays one Playable without a list: the list and its bitmap are cleared, so next, previous
     * and auto-continue have nothing to move to after this track.
     */
    private void doCmdPlaySingle(Intent intent) {
        mCurrentPlayable = intent.getParcelableExtra(PLAYABLE_TYPE);
        mCurrentPlayableList = null;
        mCurrentPlaybleListBitmap = null;
        mSeekToPosition = intent.getIntExtra(SEEK_TO, 0);
        traceSeekTo(1);
        mPausePlayerAfterTrackPlayed = false;
        sendChangeNameBroadcast(false);
        playCurrent(0, 1);
    }

    /**
     * Replaces the whole list and selects a track, then either starts it, just shows the
     * notification in its paused state, or does nothing when IS_PLAYING is false and the
     * notification is suppressed.
     */
    private void doCmdPlayMultiple(Intent intent) {
        mCurrentPlayableList = intent.getParcelableExtra(PLAYABLELIST_TYPE);
        mCurrentPlaybleListBitmap = intent.getParcelableExtra(PROGRAM_BITMAP);
        int trackIndex = intent.getIntExtra(TRACK_INDEX, 0);
        mCurrentPlayable = null;
        boolean suppressNotification = intent.getBooleanExtra(EXTRA_SUPPRESS_NOTIFICATION, false);
        // setTrackIndex runs before the seek extra is read because it zeroes mSeekToPosition when
        // the index changes; reading the extra afterwards keeps the requested start position.
        setTrackIndex(trackIndex, suppressNotification);
        mSeekToPosition = intent.getIntExtra(SEEK_TO, 0);
        traceSeekTo(2);
        mPausePlayerAfterTrackPlayed = intent.getBooleanExtra(EXTRA_PAUSE_AFTER_TRACK, false);

        boolean newIsPlaying = intent.getBooleanExtra(IS_PLAYING, true);
        // Clears anything parked during an earlier prepare so it cannot be applied to the newly
        // loaded list.
        mPostponedNewTrackIndex = -1;
        mPostponedNewIsPlaying = false;
        mPostponedSeekToPosition = -1;

        if (newIsPlaying) {
            // If the selected entry has neither network nor a big enough local file, playNextEntry
            // searches forward and wraps; with no playable entry it stops the service.
            if (mCurrentPlayable != null && playableTrackFileExists(mCurrentPlayable)) {
                playCurrent(0, 1);
            } else {
                if (playNextEntry()) {
                    playCurrent(0, 1);
                }
            }
        } else if (!suppressNotification) {
            if (mCurrentPlayable != null && playableTrackFileExists(mCurrentPlayable)) {
                presentPlayingNotification(false);
            } else {
                if (playNextEntry()) {
                    presentPlayingNotification(false);
                }
            }
        }
    }

    /**
     * Appends to the current list, or adopts the new list if none is set; the current index and
     * the playing track do not change.
     */
    private void doCmdAddToPlayableList(Intent intent) {
        PlayableList newPlayables = intent.getParcelableExtra(PLAYABLELIST_TYPE);
        if (mCurrentPlayableList == null) {
            mCurrentPlayableList = newPlayables;
        } else {
            mCurrentPlayableList.getPlayables().addAll(newPlayables.getPlayables());
        }
    }

    /**
     * Pauses when playing and marks the pause as the user's, otherwise resumes the current
     * playable if there is one. With no current playable only the re-send below happens.
     */
    private void doCmdTogglePlay(Intent intent) {
        if (isPlaying()) {
            pausePlayer(false);
            mPlaybackPausedState = PlaybackPausedState.PausedByUser;
        } else {
            if (mCurrentPlayable != null) {
                resumePlaying();
                mPlaybackPausedState = PlaybackPausedState.NotPaused;
            }
        }
        // re-send the intent to the service with an empty action
        final Intent statusIntent = new Intent(intent);
        // The copy goes through onStartCommand again, which posts the placeholder foreground
        // notification if none has been sent, and then reaches the handler with an empty action,
        // which matches no command.
        statusIntent.setAction("");
        try {
            startService(statusIntent);
        } catch (IllegalStateException e) {
            // ignore the error
        }
    }

    private void doCmdSeekTo(Intent intent) {
        int seekTo = intent.getIntExtra(SEEK_TO, 0);
        Log.d(LOG_TAG, "doCmdSeekTo:A:" + seekTo);
        // Three cases: seek now when prepared; park the position while a prepare is running so
        // doCmdOnPrepared uses it; otherwise store it as the start position for the next prepare
        // and broadcast it so the UI shows it.
        if (mCurrentPlayable != null && mIsPrepared) {
            Log.d(LOG_TAG, "doCmdSeekTo:B:" + seekTo);
            seekTo(seekTo);
        } else if (mIsPreparing) {
            mPostponedSeekToPosition = seekTo;
        } else {
            mSeekToPosition = seekTo;
            traceSeekTo(3);
            sendProgressUpdateBroadcast();
        }
    }

    /**
     * Selects a track by index and, from IS_PLAYING, whether to play it; while a prepare is
     * running the request is parked and replayed by doCmdOnPrepared.
     */
    private void doCmdSetTrackIndex(Intent intent) {
        int trackIndex = intent.getIntExtra(TRACK_INDEX, 0);
        boolean isPlaying = intent.getBooleanExtra(IS_PLAYING, true);
        Log.d(LOG_TAG, "doCmdSetTrackIndex: " + "mIsPreparing=" + mIsPreparing);
        if (mIsPreparing) {
            // don't cause a second asynchronous prepare to be issued. So just save
            // the requested state of new track index, and the isPlaying value.
            // the onPrepared event will call doCmdSetTrackIndexCommon
            // when it comes up.
            mPostponedNewTrackIndex = trackIndex;
            mPostponedNewIsPlaying = isPlaying;
            return;
        } else {
            doCmdSetTrackIndexCommon(trackIndex, isPlaying);
        }
    }

    // code common to doCmdSetTrackIndex normal invocation, or as a goto target
    // from onPrepared() event.
    private void doCmdSetTrackIndexCommon(int trackIndex, boolean newIsPlaying) {
        // The old index is -1 when there is no list, so the shortcut below can only match while a
        // list is loaded and that same track is already playing.
        int oldTrackIndex = mCurrentPlayableList != null ? mCurrentPlayableIndex : -1;

        // shortcut the processing if the player is already playing the specified track
        if (isPlaying() && trackIndex == oldTrackIndex) {
            // do nothing
        } else {
            setTrackIndex(trackIndex, false);

            // Not playing and not asked to play: the new track is selected but the player is reset
            // instead of prepared, so a later toggle reaches playCurrent through resumePlaying
            // because mIsPrepared is false.
            if (!newIsPlaying && !isPlaying()) {
                // get the player to its stopped state
                if (mIsPrepared) {
                    logMediaStop(mMediaPlayer.getDuration());
                }
                presentPlayingNotification(isPlaying()); // isPlaying() should always be false
                synchronized (this) {
                    mIsPrepared = false;
                    mIsPreparing = false;
                    traceIsPreparing(1);
                    // reset the media player
                    mMediaPlayer.reset();
                }
            } else {
                // Play new track if file exists and/or permission exists
                // If not, go look for next track
                if (mCurrentPlayable != null && playableTrackFileExists(mCurrentPlayable)) {
                    // Prepares and plays the new track; if its file cannot be used, the next
                    // usable entry after it is tried instead.
                    playCurrent(0, 1);
                } else {
                    if (playNextEntry()) {
                        playCurrent(0, 1);
                    }
                }
            }
        }
    }

    /**
     * Moves to the next track. While paused it prepares the next index without starting, and while
     * playing it searches forward for a usable entry and plays it. Requests made during a prepare
     * are dropped, not postponed.
     */
    private void doCmdPlayNext(Intent intent) {
        if (mIsPreparing) {
            // nothing we can do while the player is preparing.
            return;
        }

        // if paused, skipping ahead one track needs to not cause it to autoplay,
        // but prepare for playing
        if (!isPlaying()) {
            // get the player to its stopped state
            if (mIsPrepared) {
                // Stopping a prepared track ends its play-time accounting before the player is
                // reset.
                logMediaStop(mMediaPlayer.getDuration());
            }
            synchronized (this) {
                mIsPrepared = false;
                mIsPreparing = false;
                traceIsPreparing(2);
                mMediaPlayer.reset();
            }

            if (mCurrentPlayableList != null) {
                // setTrackIndex wraps this to 0 past the end; for example, with 4 tracks and index
                // 3, the next index 4 becomes 0.
                int trackIndex = mCurrentPlayableIndex + 1;
                setTrackIndex(trackIndex, false);
                if (playableTrackFileExists(mCurrentPlayable)) {
                    // prepare the track without starting playback
                    mPausePlayerOnStartOfNextPlay = true;
                    // The pause flag makes play skip mMediaPlayer.start once the prepare finishes,
                    // leaving the new track loaded and paused.
                    playCurrent(0, 1);
                }
            }
        } else {
            // playNextEntry only moves the index; the seek extra, default 0, becomes the start
            // position applied when the new track is prepared.
            if (playNextEntry()) {
                int seekToPosition = intent.getIntExtra(SEEK_TO, 0);
                mSeekToPosition = seekToPosition;
                traceSeekTo(4);

                // Sets the pause flag if the player has stopped since the isPlaying check above,
                // so the next track loads without playing.
                if (!isPlaying() && !mIsPreparing) {
                    Log.d(LOG_TAG, "pausePlayerOnStartOfNextPlay");
                    mPausePlayerOnStartOfNextPlay = true;
                }
                playCurrent(0, 1);
            }
        }
    }

    /**
     * Mirror of doCmdPlayNext going backwards, with one extra rule while playing: after more than
     * 5 seconds, the first press restarts the current track instead of changing tracks.
     */
    private void doCmdPlayPrevious(Intent intent) {
        if (mIsPreparing) {
            // nothing we can do while the player is preparing.
            return;
        }

        // if paused, skipping backwards one track needs to not cause it to autoplay,
        // but prepare for playing
        if (!isPlaying()) {
            // get the player to its stopped state
            if (mIsPrepared) {
                logMediaStop(mMediaPlayer.getDuration());
            }
            synchronized (this) {
                mIsPrepared = false;
                mIsPreparing = false;
                mMediaPlayer.reset();
            }

            if (mCurrentPlayableList != null) {
                // setTrackIndex wraps a negative index to the last entry, so stepping back from
                // track 0 selects the final track.
                int trackIndex = mCurrentPlayableIndex - 1;
                setTrackIndex(trackIndex, false);
                if (playableTrackFileExists(mCurrentPlayable)) {
                    // prepare the track without starting playback
                    mPausePlayerOnStartOfNextPlay = true;
                    playCurrent(0, 1);
                }
            }
        } else {
            // EXTRA_FORCE_PREV_TRACK skips the restart-current-track rule and always moves back
            // one entry.
            boolean forcePrevTrack = intent.getBooleanExtra(EXTRA_FORCE_PREV_TRACK, false);

            // go back to beginning of track instead if we are playing and more than 5 seconds in already.
            if (mCurrentPlayable == null || forcePrevTrack || getPosition() <= 5000) {
                // Example: at 4000 ms the previous entry is played; at 7200 ms the else branch
                // seeks the current track to 0. Exactly 5000 ms still counts as near the start.
                if (playPreviousEntry()) {
                    int seekToPosition = intent.getIntExtra(SEEK_TO, 0);
                    mSeekToPosition = seekToPosition;
                    traceSeekTo(5);

                    if (!isPlaying() && !mIsPreparing) {
                        Log.d(LOG_TAG, "pausePlayerOnStartOfNextPlay");
                        mPausePlayerOnStartOfNextPlay = true;
                    }
                    playCurrent(0, 1);
                }
            } else {
                // Restarts the current track; seekTo does nothing unless the player is prepared.
                seekTo(0);
            }
        }
    }

    private void doCmdSkipBackward(Intent intent) {
        // The skip length defaults to 10000 ms; seekRelative adds it to the current position and
        // only acts when the player is prepared.
        int msecToSkip = intent.getIntExtra(EXTRA_MSEC_TO_SKIP, 10000);
        if (mCurrentPlayable != null) {
            seekRelative(0-msecToSkip);
        }
    }

    private void doCmdSkipForward(Intent intent) {
        int msecToSkip = intent.getIntExtra(EXTRA_MSEC_TO_SKIP, 10000);
        if (mCurrentPlayable != null) {
            seekRelative(msecToSkip);
        }
    }

    /**
     * Ends playback completely: stops the player, drops the notification, clears the list and
     * current track, then asks the service to stop. Errors from stopping are ignored so the state
     * is always cleared.
     */
    private void doCmdStopPlayback(Intent intent) {
        try {
            stopPlayer();
            cancelPlayingNotification();
        } catch (Exception e) {
            // ignore
        }
        mCurrentPlayableList = null;
        mCurrentPlayable = null;
        mCurrentPlayableIndex = -1;
        mCurrentPlaybleListBitmap = null;

        // default speed when toggling back into service
        mPlaybackSpeed = 1.0f;

        // stopSelfResult only stops the service if mStartId is still the latest start id; a newer
        // queued command keeps it running.
        stopSelfResult(mStartId);
    }

    /**
     * Reports the current playable and progress to the UI on request, and stops the service if no
     * list is loaded.
     */
    private void doCmdStatus(Intent intent) {
        sendChangeNameBroadcast(true);
        sendProgressUpdateBroadcast();
        if (mCurrentPlayableList == null) {
            stopSelfResult(mStartId);
        }
    }

    /**
     * Lets the service stop when idle; while audio is playing the request is ignored.
     */
    private void doCmdClearPlayer(Intent intent) {
        if (!isPlaying()) {
            stopSelfResult(mStartId);
        }
    }

    /**
     * Only the pause-after-track setting can be changed here; an intent without the extra turns it
     * off.
     */
    private void doCmdChangeSettings(Intent intent) {
        mPausePlayerAfterTrackPlayed = intent.getBooleanExtra(EXTRA_PAUSE_AFTER_TRACK, false);
    }

    /**
     * The speed is stored in any case; it is applied at once only on API 23 and above while
     * playing, and otherwise play applies it at the next start.
     */
    private void doCmdSetPlaybackSpeed(Intent intent) {
        mPlaybackSpeed = intent.getFloatExtra(EXTRA_PLAYBACK_SPEED, 1.0f);
        if (Build.VERSION.SDK_INT >= 23) {
            if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
                try {
                    PlaybackParams playbackParams = new PlaybackParams();
                    playbackParams.setSpeed(mPlaybackSpeed);
                    mMediaPlayer.setPlaybackParams(playbackParams);
                } catch (IllegalStateException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Values of Message.what for messages on mServiceHandler.
     */
    private final static int ON_START_COMMAND = 0;
    private final static int ON_INTERNAL_MESSAGE = 1;

    // internal commands handled on the service thread
    private final static int ON_BUFFERING_UPDATE = 1;
    /**
     * Internal command codes carried in Message.arg1 of ON_INTERNAL_MESSAGE messages;
     * ON_BUFFERING_UPDATE shares the value 1 with ON_INTERNAL_MESSAGE without clashing because
     * they go in different fields.
     */
    private final static int ON_COMPLETION = 2;
    private final static int ON_ERROR = 3;
    private final static int ON_INFO = 4;
    private final static int ON_PREPARED = 5;
    private final static int ON_SEEK_COMPLETE = 6;
    private final static int RESUME_PLAYING = 7;
    private final static int PAUSE = 8;
    private final static int PHONE_ACTIVE = 9;
    private final static int PHONE_IDLE = 10;

    /**
     * Reacts only while this service holds focus. AudioManager uses positive codes for gains and
     * negative codes for losses, which is why the sign alone decides between resuming and pausing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(LOG_TAG, "onAudioFocusChange called from thread: " + Thread.currentThread().getName());
        Log.v(LOG_TAG, "onAudioFocusChange:  focusChange = " + focusChange);

        if (mHasAudioFocus) {
            if (focusChange > 0) {
                // we have gained focus: Start playing.
                Log.v(LOG_TAG, "Audio focus gained");
                // Only a pause caused by losing focus is undone; a pause by the user or by a phone
                // call stays paused when focus comes back.
                if (mPlaybackPausedState == PlaybackPausedState.PausedDueToLossOfFocus) {
                    sendInternalCommand(RESUME_PLAYING);
                }
            } else {
                // we have lost focus. Stop playback.
                Log.v(LOG_TAG, "Audio focus lost");
                // keep the focus unless the loss is permanent
                sendInternalCommand(PAUSE, focusChange != AudioManager.AUDIOFOCUS_LOSS ? 1 : 0);
            }
        }
    }

    /**
     * Posts a command to the worker thread; the one-argument form leaves arg2 at 0, which a PAUSE
     * handler reads as a permanent loss.
     */
    private void sendInternalCommand(int commandType) {
        Message playbackMsg = mServiceHandler.obtainMessage();
        playbackMsg.what = ON_INTERNAL_MESSAGE;
        playbackMsg.arg1 = commandType;
        mServiceHandler.sendMessage(playbackMsg);
    }

    private void sendInternalCommand(int commandType, int extraData) {
        Message playbackMsg = mServiceHandler.obtainMessage();
        playbackMsg.what = ON_INTERNAL_MESSAGE;
        playbackMsg.arg1 = commandType;
        playbackMsg.arg2 = extraData;
        mServiceHandler.sendMessage(playbackMsg);
    }

    /**
     * Creates the single MediaPlayer used for the life of the service and the worker thread that
     * handles all commands. sServiceIsRunning is set only after both exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "onCreate");

        // create the media player
        mMediaPlayer = new MediaPlayer();
        // Each listener only posts an internal message, so the player's events are handled in
        // order with the other commands on the worker thread.
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        Log.d(LOG_TAG, "Playback service created");

        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new MyPhoneStateListener();
        // Call-state listening is only registered below Lollipop; on newer versions phone calls do
        // not pause playback through this listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // start up the thread with its own looper that handles all user events
        HandlerThread thread = new HandlerThread ("PlaybackService:WorkerThread");
        // getLooper waits until the thread has created its looper, so mServiceHandler can be built
        // right after start.
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // track whether the service is running
        sServiceIsRunning = true;
    }

    /**
     * Shutdown order matters: the looper quits first so no queued command touches the player, the
     * progress thread is stopped next, and only then is the player released and set to null, which
     * the remaining guards check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(LOG_TAG, "onDestroy - Service exiting");

        // remove PhoneStateListener
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // stop the worker thread's looper
        mServiceLooper.quit();

        // wait for the update progress thread to gracefully exit with 1000ms timeout
        if (mUpdateProgressThread != null) {
            // Interrupting ends the progress thread's sleep loop; join waits at most 1000 ms and
            // shutdown continues even if the thread has not finished.
            mUpdateProgressThread.interrupt();
            try {
                mUpdateProgressThread.join(1000);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "", e);
            }
        }

        // Locks the service, which the synchronized methods such as sendProgressUpdateBroadcast
        // also hold, so the player is not released in the middle of one of them.
        synchronized (this) {
            // stop and release the media player
            if (mMediaPlayer != null) {
                stopPlayer();
                mMediaPlayer.release();
                mMediaPlayer.setOnBufferingUpdateListener(null);
                mMediaPlayer.setOnCompletionListener(null);
                mMediaPlayer.setOnErrorListener(null);
                mMediaPlayer.setOnInfoListener(null);
                mMediaPlayer.setOnPreparedListener(null);
                mMediaPlayer.setOnSeekCompleteListener(null);
                mMediaPlayer = null;
            }
        }
        // CLOSE_ACTION lets listening UI know the service has gone; the notification is removed
        // after it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(CLOSE_ACTION));
        cancelPlayingNotification();
        // track whether the service is running
        sServiceIsRunning = false;

        Log.w(LOG_TAG, "onDestroy - Service has exited");
    }

    // called when a user swipes a task away from the recents list
    @Override
    @SuppressLint("NewApi")
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away from recents stops the service, which then runs onDestroy.
        Log.d(LOG_TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * Only the started-service model is supported; returning null means bindService callers get no
     * binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.w(LOG_TAG, "onBind called, but binding is not supported.");
        return null;
    }

    /**
     * Runs on the main thread and does only the minimum: the placeholder notification on first
     * start, then a message to the worker thread with the intent and start id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // send a foreground notification as early as possible
        if (!mFirstNotificationSent) {
            // The flag is set before sending and is cleared again by cancelPlayingNotification, so
            // the placeholder is posted at most once per foreground period.
            mFirstNotificationSent = true;
            sendFirstNotification();
        }

        Message msg = mServiceHandler.obtainMessage();
        msg.what = ON_START_COMMAND;
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which onHandleIntent ignores.
        return START_STICKY;
    }

    /**
     * Puts this service into the foreground and shows a placeholder notification (API 26+).
     */
    private void sendFirstNotification() {
        // Only on API 26 and above does the service go foreground at once with a minimal
        // notification, since a service started with startForegroundService must soon call
        // startForeground; presentPlayingNotification replaces it later under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notif =
                    new NotificationCompat.Builder(this, "DEFAULT_NOTIFICATION_CHANNEL_ID")
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("..")
                    .setSmallIcon(R.drawable.ic_notif_5fish)
                    .build();

            mIsForeground = true;
            startForeground(NOTIFICATION_ID, notif);
            Log.d(LOG_TAG, "sendFirstNotification");
        }
    }

    /**
     * Prepares the current playable for playback, retrying until 3 errors occur.
     * @param errorCount - starting error count
     * @param connectionErrorWaitTime - stored connection error wait time
     * @return false if this fails at any point
     */
    private boolean playCurrent(int errorCount, int connectionErrorWaitTime) {
        // Each pass resolves the URL to play and hands it to prepareThenPlay; returning true only
        // means an asynchronous prepare was started, and the outcome arrives later through
        // onPrepared or onError.
        Log.v(LOG_TAG, "playCurrent: track=" + mCurrentPlayableIndex + ", errorCount=" + mErrorCount);
        mErrorCount = errorCount;
        mConnectionErrorWaitTime = connectionErrorWaitTime;
        // IOException and IllegalStateException add to mErrorCount and retry, while an invalid
        // playable, an unknown host or no network end the loop at once; after 3 counted failures
        // the loop ends and the player is reset.
        while (mErrorCount < 3) {
            mDisableProgressUpdate = true;

            try {
                // A playable needs a resource URL or a request URL; without either the UI gets an
                // InvalidPlayable error and no retry is made.
                if (mCurrentPlayable == null ||
                        (mCurrentPlayable.getResourceUrl() == null && mCurrentPlayable.getRequestUrl() == null)) {
                    Intent intent = new Intent(ERROR_ACTION);
                    intent.putExtra(EXTRA_ERROR, PlaybackServiceError.InvalidPlayable.ordinal());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                }

                String playUrl = mCurrentPlayable.getResourceUrl();
                // A usable local file wins over any remote URL, and prepareThenPlay swaps it in;
                // only when there is none is a request URL resolved through the BibleCommon
                // helpers.
                if (getPlayUrlFromLocalPath(mCurrentPlayable.getLocalPath()) == null) {
                    if (mCurrentPlayable.getRequestUrl() != null) {
                        switch (mCurrentPlayableList.getPlayableListType()) {
                            case ptDbpV4:
                                String playUrlCandidate = BibleCommon.getDbpV4ResourceUrl(mCurrentPlayable.getRequestUrl());
                                // An m3u8 URL is turned into a single playable MP3 by
                                // getLocalPlayUrlFromRemoteM3u8Url, which may download and join
                                // several parts; the player is stopped first because that can take
                                // a while.
                                if (playUrlCandidate != null && playUrlCandidate.contains(".m3u8")) {
                                    stopPlayer();
                                    playUrl = getLocalPlayUrlFromRemoteM3u8Url(playUrlCandidate);
                                } else {
                                    // Below API 21 an https MP3 is downloaded to a local staging
                                    // file first, and playUrl becomes null if the download fails.
                                    if (Build.VERSION.SDK_INT < 21 && playUrlCandidate.startsWith("https")) {
                                        playUrl = getLocalPlayUrlFromRemoteUrl(playUrlCandidate);
                                    } else {
                                        playUrl = playUrlCandidate;
                                    }
                                }
                                break;
                            case ptDbl:
                                playUrl = BibleCommon.getDblResourceUrl(mCurrentPlayable.getRequestUrl());
                                break;
                            default:
                                Log.e(LOG_TAG, "playCurrent: getResourceUrl() returned non-null value for unexpected PlaylistType");
                                return false;
                        }
                        // ensure that playback wasn't stopped while the URL was being resolved
                        if (mMediaPlayer == null) {
                            // The URL lookup above runs network requests on this thread; if the
                            // service was destroyed meanwhile, the player is gone and nothing may
                            // be prepared.
                            return false;
                        }
                    }

                    // A null URL means no network when the device is offline, reported as a
                    // Connection error by the catch below, and otherwise a broken playable,
                    // reported as InvalidPlayable.
                    if (playUrl == null) {
                        if (!NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext())) {
                            throw new ConnectException();
                        } else {
                            Intent intent = new Intent(ERROR_ACTION);
                            intent.putExtra(EXTRA_ERROR, PlaybackServiceError.InvalidPlayable.ordinal());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            break;
                        }
                    }
                }
                // Progress updates are re-enabled before the prepare starts, so the broadcast sent
                // by prepareThenPlay is not suppressed.
                mDisableProgressUpdate = false;
                prepareThenPlay(playUrl, mCurrentPlayable.getLocalPath(), mCurrentPlayable.isStream());
                return true;
            } catch (UnknownHostException e) {
                Log.w(LOG_TAG, "Unknown host in playCurrent");
                break;
            } catch (ConnectException e) {
                Log.w(LOG_TAG, "Connect exception in playCurrent");
                Intent intent = new Intent(ERROR_ACTION);
                intent.putExtra(EXTRA_ERROR, PlaybackServiceError.Connection.ordinal());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                break;
            } catch (IOException e) {
                // Counted retry: incrementErrorCount also broadcasts a Playback error once the
                // count reaches 3, and the loop condition then ends the retries.
                Log.e(LOG_TAG, "IOException on playlist entry " + mCurrentPlayable.getId(), e);
                incrementErrorCount();
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "Illegal state exception trying to play entry " + mCurrentPlayable.getId(), e);
                incrementErrorCount();
            } finally {
                mDisableProgressUpdate = false;
            }
        }

        // failed all attempts to play this entry
        synchronized (this) {
            // Reached after any break or after 3 failures; the player is reset so no half-prepared
            // source stays loaded, and the notification is set to paused.
            mIsPrepared = false;
            mIsPreparing = false;
            traceIsPreparing(7);
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            }
        }
        presentPlayingNotification(false);
        return false;
    }

    /**
     * Advance to the next playable entry in the list, wrapping to the start if needed.
     * @return false if no playable entry was found
     */
    private boolean playNextEntry() {
        // Finds the next entry that playableTrackFileExists accepts, searching from the current
        // index to the end and then from the start. It only moves the index and announces the
        // change; the caller starts playback.
        Log.v(LOG_TAG, "playNextEntry START at " + mCurrentPlayableIndex);

        if (mCurrentPlayableList == null) {
            stopSelfResult(mStartId);
            return false;
        }

        // playableTrackFileExists is true for every entry while a network is connected, so online
        // this is always the entry right after the current one, or the first entry after the last.
        int newPlaylistEntryPosition = mCurrentPlayableIndex + 1;

        // look for next file that is ready to play
        while (newPlaylistEntryPosition < mCurrentPlayableList.getPlayables().size() && !playableTrackFileExists(mCurrentPlayableList.getPlayables().get(newPlaylistEntryPosition))) {
            newPlaylistEntryPosition++;
        }
        // Example with 5 entries: current index 3 and entry 4 not usable moves the position to 5,
        // which is past the end and becomes -1, so the wrap search below starts from entry 0.
        if (newPlaylistEntryPosition >= mCurrentPlayableList.getPlayables().size()) {
            newPlaylistEntryPosition = -1;
        }

        // wrap back to beginning if no file found in remaining tracks
        if (newPlaylistEntryPosition < 0) {
            for (int i = 0; i < mCurrentPlayableList.getPlayables().size(); i++) {
                if (playableTrackFileExists(mCurrentPlayableList.getPlayables().get(i))) {
                    newPlaylistEntryPosition = i;
                    // Wrapping to an earlier entry sets the pause flag, so after reaching the end
                    // the first track is loaded but not started.
                    mPausePlayerOnStartOfNextPlay = true;
                    break;
                }
            }
        }

        // didn't find a file to play, so stop the service
        if (newPlaylistEntryPosition < 0) {
            // No entry in the whole list is usable, so the service asks to stop and the caller
            // does not play.
            stopSelfResult(mStartId);
            return false;
        }

        mCurrentPlayableIndex = newPlaylistEntryPosition;

        Log.v(LOG_TAG, "playNextEntry END at " + mCurrentPlayableIndex);
        // The CHANGE broadcast is sent here, before any prepare, so the UI shows the new track
        // title right away.
        mCurrentPlayable = mCurrentPlayableList.getPlayables().get(mCurrentPlayableIndex);
        sendChangeNameBroadcast(false);

        return true;
    }

    /**
     * Go back to the previous playable entry in the list, wrapping to the end if needed.
     * @return false if no playable entry was found
     */
    private boolean playPreviousEntry() {
        // Backward version of playNextEntry: searches towards index 0, then wraps from the last
        // entry, and also sets the pause flag when it wraps.
        Log.v(LOG_TAG, "playPreviousEntry START at " + mCurrentPlayableIndex);
        if (mCurrentPlayableList == null) {
            stopSelfResult(mStartId);
            return false;
        }

        // From index 0 this starts at -1, skips the backward search and goes straight to the wrap
        // from the end.
        int newPlaylistEntryPosition = mCurrentPlayableIndex - 1;

        // look for previous file that is ready to play
        while (newPlaylistEntryPosition >= 0 && !playableTrackFileExists(mCurrentPlayableList.getPlayables().get(newPlaylistEntryPosition))) {
            newPlaylistEntryPosition--;
        }

        // wrap back to end if no file found at earlier tracks
        if (newPlaylistEntryPosition < 0) {
            // With 5 entries the wrap scans 4, 3, 2, 1, 0 and takes the first usable one.
            for (int i = mCurrentPlayableList.getPlayables().size() - 1; i >= 0; i--) {
                if (playableTrackFileExists(mCurrentPlayableList.getPlayables().get(i))) {
                    newPlaylistEntryPosition = i;
                    mPausePlayerOnStartOfNextPlay = true;
                    break;
                }
            }
        }

        // didn't find a file to play, so stop the service
        if (newPlaylistEntryPosition < 0) {
            stopSelfResult(mStartId);
            return false;
        }

        mCurrentPlayableIndex = newPlaylistEntryPosition;

        Log.v(LOG_TAG, "playPreviousEntry END at " + mCurrentPlayableIndex);
        mCurrentPlayable = mCurrentPlayableList.getPlayables().get(mCurrentPlayableIndex);

        sendChangeNameBroadcast(false);

        return true;
    }

    /**
     * Resets the media player and starts preparing the given URL asynchronously.
     * @param playUrl
     *          streaming path, replaced by the local path if that is usable
     * @param localPath
     *          local path of the resource
     * @param isStream
     */
    private void prepareThenPlay(String playUrl, String localPath, boolean isStream)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Stops the current track, picks the final URL, and starts an asynchronous prepare; a
        // prepare is never started twice at once because the callers check mIsPreparing first or
        // park their requests.
        Log.d(LOG_TAG, "prepareThenPlay STARTS");

        // The player can already be released if onDestroy ran while playCurrent was resolving a
        // URL.
        if (mMediaPlayer == null) {
            return;
        }

        // stop current media player
        stopPlayer();

        Log.d(LOG_TAG, "listening to " + NetworkHelper.getLogCatURLString(playUrl) + " stream=" + isStream);

        // use the local path if it is usable
        String localPlayUrl = getPlayUrlFromLocalPath(localPath);
        // A usable local file replaces the given URL, so a downloaded track plays from storage
        // even if a stream URL was passed.
        if (localPlayUrl != null) {
            playUrl = localPlayUrl;
        }

        // skip invocation of code to play track if not connected to network
        if (playUrl.startsWith("http") && !NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext())) {
            // handle this exactly the same way as if stopped playing after 3 failures
            mErrorCount = 3;
            // mErrorCount set to 3 makes doCmdOnError count this as a final failure: it raises the
            // count to 4, broadcasts a Playback error, resets the count and goes to
            // doCmdOnCompletion(false) to try moving on.
            sendInternalCommand(ON_ERROR);
            return;
        }

        if (Build.VERSION.SDK_INT < 21 && playUrl.startsWith("https:")) {
            // Change "https:" to "http:"
            playUrl = playUrl.replaceFirst("https:", "http:");
        }

        // Held while the player is reset and configured so that synchronized readers such as the
        // progress thread never see a half-set player.
        synchronized (this) {
            Log.d(LOG_TAG, "prepareThenPlay: reset: " + NetworkHelper.getLogCatURLString(playUrl));
            if (mMediaPlayer == null) {
                return;
            }
            // flag that an asynchronous prepare is in progress
            mIsPreparing = true;
            traceIsPreparing(6);
            // The order is required by MediaPlayer: reset to the idle state, set the data source,
            // set the audio attributes, then prepareAsync; setting attributes after the prepare
            // would not apply them.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(playUrl);
            setAudioStreamTypeToMusic();
            mMediaPlayer.prepareAsync();
            mLastPreparedUrl = playUrl;
            // For an http URL, File.length gives 0; for a local file this is its size now, later
            // compared in doCmdOnCompletion.
            mLastPreparedFileSize = new File(playUrl).length();
            sendProgressUpdateBroadcast();

            // Shows the notification as playing; because mIsPreparing is true it draws the
            // hourglass icon, and the first true call moves the service into the foreground.
            presentPlayingNotification(true);
        }
    }

    /**
     * Attributes are chosen by API level: AudioAttributes on Lollipop and above, the older stream
     * type below it.
     */
    private void setAudioStreamTypeToMusic() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setAudioStreamTypeToMusicL();
        } else {
            setAudioStreamTypeToMusicLegacy();
        }
    }

    private void setAudioStreamTypeToMusicLegacy() {
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @TargetApi(21)
    private void setAudioStreamTypeToMusicL() {
        mMediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build());
    }

    /**
     * starts playing when player is prepared, unless a pause was requested for the next play.
     */
    private synchronized void play() {
        // stop it at this point if it had been requested before the player prepared
        boolean pauseRequested = mPausePlayerOnStartOfNextPlay;
        // The pause flag is read and cleared together at the start, so it applies to exactly one
        // play call whether or not that call ends up starting the player.
        mPausePlayerOnStartOfNextPlay = false;
        // Only a prepared player with a current playable can start; otherwise nothing changes
        // apart from the cleared pause flag.
        if (mIsPrepared && mCurrentPlayable != null) {
            String descText;
            // The request URL is preferred for the log line because it identifies the track for
            // list types whose resource URL is resolved later.
            String requestUrl = mCurrentPlayable.getRequestUrl() != null?
                    mCurrentPlayable.getRequestUrl() :
                    mCurrentPlayable.getResourceUrl();
            descText = mCurrentPlayableIndex + " : " + mCurrentPlayable.getTrackId() + " : " + NetworkHelper.getLogCatURLString(requestUrl);
            Log.d(LOG_TAG, "play: " + descText);
            if (pauseRequested) {
                Log.d(LOG_TAG, "play: pauseRequested == true");
            }
            // Nothing starts without audio focus; the notification is then left unchanged as well.
            if (getAudioFocus()) {
                if (!pauseRequested) {
                    // PlaybackParams exist only from API 23; below that the track always plays at
                    // normal speed and pitch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PlaybackParams playbackParams = new PlaybackParams();
                        playbackParams.setSpeed(mPlaybackSpeed);
                        playbackParams.setPitch(mPlaybackPitch);
                        try {
                            mMediaPlayer.setPlaybackParams(playbackParams);
                        } catch (IllegalStateException e) {
                            // ignore
                        }
                    }
                    mMediaPlayer.start();
                    logMediaStart();
                    mMediaPlayerHasStarted = true;
                    // Compares resource URLs so that resuming or restarting the same track does
                    // not log a second start event; a null resource URL is still stored, so two
                    // null-URL tracks in a row log only once.
                    if (mLastPlayedUrl == null || !mLastPlayedUrl.equals(mCurrentPlayable.getResourceUrl())) {
                        mLastPlayedUrl = mCurrentPlayable.getResourceUrl();
                        FBATrackingHelper.getInstance().logPlayerStartEvent(LOG_TAG, mCurrentPlayable.getTitle(), mCurrentPlayable.getLanguageId(), mCurrentPlayable.getLanguageName(), mCurrentPlayable.getProgramId(), mCurrentPlayable.getProgramName(), String.valueOf(mCurrentPlayable.getTrackId()), mCurrentPlayable.getCopyrightKey(), mCurrentPlayable.getAudioCopyrightKey(), mCurrentPlayable.getTextCopyrightKey());
                    }
                } else {
                    // A prepare that was asked to stay paused is recorded as a user pause, so
                    // focus gain or call end never starts it automatically.
                    mPlaybackPausedState = PlaybackPausedState.PausedByUser;
                }

                // Updates the notification to match: a play or pause button and an ongoing
                // notification only when the player actually started.
                presentPlayingNotification(!pauseRequested);
            } else {
                Log.d(LOG_TAG, "Unable to get audio focus, so stop");
            }
        } else {
            Log.e(LOG_TAG, "play - not prepared");
        }
    }

    /**
     * Pauses for a focus loss, recording the cause so onAudioFocusChange resumes only this kind of
     * pause; nothing is recorded if the player was not playing.
     */
    private void doCmdPause(boolean keepFocus) {
        if (isPlaying()) {
            pausePlayer(keepFocus);
            mPlaybackPausedState = PlaybackPausedState.PausedDueToLossOfFocus;
        }
    }

    /**
     * A call pauses only a playing player; PausedInPhoneCall is what makes MyPhoneStateListener
     * and doCmdPhoneIdle resume afterwards.
     */
    private void doCmdPhoneActive() {
        if (isPlaying()) {
            pausePlayer(false);
            mPlaybackPausedState = PlaybackPausedState.PausedInPhoneCall;
        }
    }

    private void doCmdPhoneIdle() {
        // resume 3 seconds before the position where the call paused playback
        if (mPlaybackPausedState == PlaybackPausedState.PausedInPhoneCall) {
            mPlaybackPausedState = PlaybackPausedState.NotPaused;
            // Backs up 3 seconds so the listener hears again what the call interrupted, for
            // example 65000 ms becomes 62000 ms and 2000 ms becomes 0 through Math.max.
            seekTo(Math.max(0, getPosition() - 3000));
            play();
        }
    }

    /**
     * resume playing after a pause
     */
    private void doCmdResumePlaying() {
        // Does nothing without a current playable; otherwise it plays a prepared track or prepares
        // it again, and clears the paused state.
        if (mCurrentPlayable != null) {
            resumePlaying();
            mPlaybackPausedState = PlaybackPausedState.NotPaused;
        }
    }

    /**
     * Handle when buffer has new data. Used for update progress bar
     *
     * @param percent of the total buffer downloaded
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Posts the percentage to the worker thread; the value is kept only once the player is
        // prepared.
        Log.w(LOG_TAG, "onBufferingUpdate(" + percent + ")");
        sendInternalCommand(ON_BUFFERING_UPDATE, percent);
    }

    private void doCmdOnBufferingUpdate(int percent) {
        // The stored percentage is what sendProgressUpdateBroadcast converts into downloaded
        // milliseconds for remote sources.
        if (mIsPrepared) {
            mLastBufferPercent = percent;
            sendProgressUpdateBroadcast();
        }
    }

    @Override
    public void onCompletion (MediaPlayer player) {
        // Completion is handled on the worker thread with isFromItemChange set to true, meaning
        // the player itself reached the end.
        sendInternalCommand(ON_COMPLETION);
    }

    /**
     * Decides what follows the end of a track: re-prepare the same track if it ended early,
     * otherwise move to the next entry or stop. doCmdOnError also calls it with false after
     * repeated failures.
     */
    private void doCmdOnCompletion(boolean isFromItemChange) {
        Log.w(LOG_TAG, "onCompletion()");
        Log.d(LOG_TAG, "onCompletion called from thread: " + Thread.currentThread().getName());

        // A completion without a prepared player counts as a failure rather than a real end, so
        // the early-end check and the auto-continue rule below treat it like a call from
        // doCmdOnError.
        if (isFromItemChange) {
            synchronized (this) {
                if (!mIsPrepared) {
                    Log.w(LOG_TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
                    isFromItemChange = false;
                }
            }
        }

        // handle this as a not-yet-finished track?
        if (isFromItemChange && mSeekToPosition > 0 && mSeekToPosition < mMediaPlayer.getDuration() - 5000) {
            // An early end is detected by a pending start position that was never reached.
            // Example: with a duration of 600000 ms and mSeekToPosition of 120000, 120000 is below
            // 595000, so the track is treated as not finished.
            Log.d(LOG_TAG, "onComplete: incomplete track");
            Log.d(LOG_TAG, "...onComplete: getDuration        = " + mMediaPlayer.getDuration());
            Log.d(LOG_TAG, "...onComplete: getCurrentPosition = " + mMediaPlayer.getCurrentPosition());
            Log.d(LOG_TAG, "...onComplete: seekToPosition     = " + mSeekToPosition);

            // if the file has grown since it was prepared, resume from the current position
            Log.d(LOG_TAG, "...pausePlayerOnStartOfNextPlay");
            // If the file has not grown, the track is re-prepared paused at the same start
            // position; if it has grown, playback resumes from where it stopped, using the new
            // size of the file.
            if (new File(mLastPreparedUrl).length() == mLastPreparedFileSize) {
                mPausePlayerOnStartOfNextPlay = true;
            } else {
                mSeekToPosition = mMediaPlayer.getCurrentPosition();
                traceSeekTo(6);
            }
            playCurrent(0, 1);
        } else {
            // no longer going to resume back into the middle of the track...
            mSeekToPosition = 0;
            traceSeekTo(7);
            // With no list, such as after PLAY_SINGLE, the service asks to stop once the track
            // ends.
            if (mCurrentPlayableList == null || mCurrentPlayableList.getPlayables().size() <= 0) {
                // nothing left to play
                stopSelfResult(mStartId);
            } else {
                // continue with the next track after a real completion, or always for GRN lists
                boolean autoContinue   = isFromItemChange || mCurrentPlayableList.getPlayableListType() == PlayableList.PlayableListType.ptGrn;
                // After a failure, only ptGrn lists move on to the next entry; other list types
                // stop playback and remove the notification.
                if (autoContinue && playNextEntry()) {
                    // With the pause-after-track setting, the next track is prepared but waits for
                    // the user.
                    if (mPausePlayerAfterTrackPlayed) {
                        Log.d(LOG_TAG, "pausePlayerOnStartOfNextPlay");
                        mPausePlayerOnStartOfNextPlay = true;
                    }
                    playCurrent(0, 1);
                } else {
                    stopPlayer();
                    cancelPlayingNotification();
                }
            }
        }
    }

    @Override
    public boolean onError (MediaPlayer player, int what, int extra) {
        // mIsPreparing is cleared at once on the callback thread so that code reading it before
        // the queued ON_ERROR is handled no longer sees a prepare in progress.
        mIsPreparing = false;
        Log.w(LOG_TAG, "onError(" + what + ", " + extra + ")");
        sendInternalCommand(ON_ERROR);
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * Resets the player after an error and retries the same entry while fewer than 3 errors have
     * been counted; the third error gives up on the entry and continues through doCmdOnCompletion.
     */
    private void doCmdOnError() {
        synchronized (this) {
            if (!mIsPrepared) {
                Log.w(LOG_TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
            }
        }

        synchronized (this) {
            mIsPrepared = false;
            mIsPreparing = false;
            traceIsPreparing(3);
            mMediaPlayer.reset();
        }

        // Example: starting from 0, two errors lead to retries with counts 1 and 2, and the third
        // raises the count to 3, which broadcasts a Playback error and moves on.
        incrementErrorCount();
        if (mErrorCount < 3) {
            playCurrent(mErrorCount, 1);
        } else {
            // The count is reset so that the next entry starts with a fresh set of 3 attempts.
            mErrorCount = 0;
            doCmdOnCompletion(false); // try moving to next
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Clears the preparing flag on the callback thread before the worker handles the rest, as
        // onError does.
        mIsPreparing = false;
        traceIsPreparing(8);
        sendInternalCommand(ON_PREPARED);
    }

    /**
     * Accepts the prepared source, then either replays a track change parked during the prepare,
     * or seeks to the start position and starts playback, which play may hold back if a pause was
     * requested.
     */
    private void doCmdOnPrepared() {
        synchronized (this) {
            if (mMediaPlayer != null) {
                long duration = mMediaPlayer.getDuration();
                Log.d(LOG_TAG, "onPrepared: duration = " + duration);

                // A negative duration or one over 86400000 ms, one day, is rejected; mIsPrepared
                // stays false so the source is never played or seeked.
                if (duration < 0 || duration > 24 * 60 * 60 * 1000) {
                    Log.e(LOG_TAG, "onPrepared: bail due to duration < 0 or > 1 day");
                    return;
                }

                mIsPrepared = true;
            }
        }

        // see if another track has been requested while preparing, and if so switch to it instead
        if (mPostponedNewTrackIndex >= 0) {
            // The prepared source is thrown away because a different track was requested;
            // resetting first lets doCmdSetTrackIndexCommon start a new prepare from a clean
            // state.
            synchronized (this) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                    // same effect as if onPrepared were never called
                    mIsPrepared = false;
                    mIsPreparing = false;
                    traceIsPreparing(4);
                }
            }

            int newTrackIndex = mPostponedNewTrackIndex;
            boolean newIsPlaying = mPostponedNewIsPlaying;
            mPostponedNewTrackIndex = -1;
            mPostponedNewIsPlaying = false;
            // The parked values are cleared before replaying so the prepare started by this call
            // is not redirected a second time.
            doCmdSetTrackIndexCommon(newTrackIndex, newIsPlaying);
            return;
        } else if (mPostponedSeekToPosition >= 0) {
            // A seek requested during the prepare replaces the start position given when the
            // prepare began.
            mSeekToPosition = mPostponedSeekToPosition;
            traceSeekTo(12);
            mPostponedSeekToPosition = -1;
        }

        // check if should seek first
        long startPosMsecs = mSeekToPosition;
        // With a start position, playback starts in doCmdOnSeekComplete after the seek finishes
        // rather than here, so audio never starts at 0 first.
        if (startPosMsecs > 0) {
            Log.d(LOG_TAG, "onPrepared: seeking: pos = " + mSeekToPosition + ", duration=" + mMediaPlayer.getDuration());
            // will play when done seeking
            mMediaPlayer.seekTo((int)startPosMsecs);
        } else {
            Log.d(LOG_TAG, "onPrepared: start at beginning, duration=" + mMediaPlayer.getDuration());
            startPlaying();
        }

        // Already 100% buffered if playing local file
        if (mCurrentPlayable != null && mLastPreparedUrl != null && !mLastPreparedUrl.startsWith("http")) {
            // A local file counts as fully buffered at once, so the UI's buffer bar fills without
            // waiting for buffering updates that local files may not send.
            mLastBufferPercent = 100;
            sendProgressUpdateBroadcast();
        }
    }

    @Override
    public void onSeekComplete (MediaPlayer player) {
        sendInternalCommand(ON_SEEK_COMPLETE);
    }

    /**
     * Playback starts here only for the seek made by doCmdOnPrepared, marked by a positive
     * mSeekToPosition; seekTo and seekRelative clear it first, so user seeks do not start a paused
     * player.
     */
    private void doCmdOnSeekComplete() {
        Log.d(LOG_TAG, "onSeekComplete");
        if (mSeekToPosition > 0) {
            mSeekToPosition = 0;
            traceSeekTo(8);
            startPlaying();
        }
    }

    /**
     * Get the current position in the player of the current file
     * @return position in msec, or 0 if not prepared
     */
    private synchronized int getPosition() {
        // Reading the position of an unprepared MediaPlayer is not allowed, so 0 is returned
        // instead; doCmdPlayPrevious and doCmdPhoneIdle rely on that.
        if (mIsPrepared) {
            return mMediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Each counted failure is logged; the error broadcast fires on the count reaching 3 and on
     * every count after that.
     */
    private void incrementErrorCount() {
        mErrorCount++;
        Log.e(LOG_TAG, "Media player increment error count:" + mErrorCount);

        if (mErrorCount >= 3) {
            Intent intent = new Intent(ERROR_ACTION);
            intent.putExtra(EXTRA_ERROR, PlaybackServiceError.Playback.ordinal());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    @Override
    public boolean onInfo (MediaPlayer player, int what, int extra) {
        // This what and extra pair is ignored without logging; returning false means the info was
        // not handled here.
        if (what == MediaPlayer.MEDIA_INFO_UNKNOWN && extra == 902) {
            return false;
        }

        // Buffering start, buffering end and code 703 arrive too often to log; every other info
        // code is logged and then ignored.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case 703:
               // these calls are too common to log. Throw them away.
                break;
            default:
                Log.d(LOG_TAG, "onInfo(" + what + ", " + extra + ")");
                break;
        }
        return false;
    }

    /**
     * Checks mIsPrepared first because calling isPlaying on a player in the error state is not
     * allowed.
     */
    private synchronized boolean isPlaying() {
        return mIsPrepared && mMediaPlayer.isPlaying();
    }

    /**
     * make sure that the local play path exists and looks like a valid file for the list type
     * @param localPath
     * @return the local path to use if available, or null
     */
    private String getPlayUrlFromLocalPath(String localPath) {
        // Returns the local path only if the file exists and passes a check that depends on the
        // list type; with no list loaded it always returns null.
        String localPlayUrl = null;
        if (localPath != null && new File(localPath).exists() && mCurrentPlayableList != null) {
            switch (mCurrentPlayableList.getPlayableListType()) {
                case ptGrn:
                case ptDbpV2:
                    // ptGrn and ptDbpV2 files must carry an ID3v1 tag, checked by Utility.
                    if (Utility.mp3FileHasID3V1Tag(localPath)) {
                        localPlayUrl = localPath;
                    }
                    break;
                case ptDbpV4:
                case ptDbl:
                    // ptDbpV4 and ptDbl files only need to be larger than 1000 bytes.
                    if (new File(localPath).length() > 1000) {
                        localPlayUrl = localPath;
                    }
                    break;
            }
        }
        return localPlayUrl;
    }

    /**
     * Pauses the player, or stops it when playing a stream.
     * @param keepFocus if false, audio focus is released
     */
    private synchronized void pausePlayer(boolean keepFocus) {
        // Streams are stopped instead of paused, which leaves mIsPrepared false, so resuming a
        // stream goes through playCurrent and prepares it again from the start position.
        Log.d(LOG_TAG, "pausePlayer");
        if (mIsPrepared) {
            if (mCurrentPlayable != null && mCurrentPlayable.isStream()) {
                mIsPrepared = false;
                int duration = mMediaPlayer.getDuration();
                mMediaPlayer.stop();
                logMediaStop(duration);
            } else {
                mMediaPlayer.pause();
                logMediaPause();
                presentPlayingNotification(false);
            }
        }
        // Focus is kept only for a transient focus loss, so the system can send the gain that
        // resumes playback.
        if (!keepFocus) {
            releaseAudioFocus();
        }
    }

    /**
     * play if the player is prepared, otherwise prepare the current playable
     */
    private void resumePlaying() {
        // Without a prepared source this prepares the current playable from scratch, using the
        // stored start position.
        if (mCurrentPlayable != null) {
            if (mIsPrepared) {
                play();
            } else {
                playCurrent(0, 1);
            }
        }
    }

    /**
     * seek relative to the current position in the current file.
     * @param offsetMsec
     */
    private synchronized void seekRelative(int offsetMsec) {
        // Ignored unless prepared. Example: at 30000 ms, skipping back 10000 gives a seek to
        // 20000.
        if (mIsPrepared) {
            // Clearing mSeekToPosition keeps doCmdOnSeekComplete from treating this seek as the
            // start seek and calling play.
            mSeekToPosition = 0;
            traceSeekTo(9);
            Log.d(LOG_TAG, "seekRelative: pos = " + (mMediaPlayer.getCurrentPosition() + offsetMsec) + ", duration=" + mMediaPlayer.getDuration());
            mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + offsetMsec);
        }
    }

    /**
     * seek to position in media player of current file.
     * @param msec
     */
    private synchronized void seekTo(int msec) {
        // Clears any pending start position for the same reason as seekRelative; an unprepared
        // player ignores the seek.
        if (mIsPrepared) {
            mSeekToPosition = 0;
            traceSeekTo(10);
            Log.d(LOG_TAG, "seekTo: pos = " + msec + ", duration=" + mMediaPlayer.getDuration());
            mMediaPlayer.seekTo(msec);
        }
    }

    /**
     * change the playlist entry being played, wrapping out-of-range indexes, and signal the UI.
     * @param index
     * @param suppressNotification
     *          If false, a change broadcast is sent
     */
    private synchronized void setTrackIndex(int index, boolean suppressNotification) {
        // Selects a track, wrapping out-of-range indexes, and announces it unless suppressed; with
        // no list or an empty list nothing changes.
        if (mCurrentPlayableList == null || mCurrentPlayableList.getPlayables().size() <= 0) {
            // no track list set
            return;
        }
        int origIndex = mCurrentPlayableIndex;

        // Examples with 4 entries: -1 selects 3, 2 selects 2, and 4 or more selects 0.
        if (index < 0) {
            mCurrentPlayableIndex = mCurrentPlayableList.getPlayables().size() - 1;
        } else if (index < mCurrentPlayableList.getPlayables().size()) {
            mCurrentPlayableIndex = index;
        } else {
            mCurrentPlayableIndex = 0;
        }
        mCurrentPlayable = mCurrentPlayableList.getPlayables().get(mCurrentPlayableIndex);

        // on a new track, start from the beginning unless a seek is postponed
        if (mCurrentPlayableIndex != origIndex && mPostponedSeekToPosition < 0)  {
            // A seek parked during a prepare is kept for doCmdOnPrepared; otherwise the new track
            // starts at 0.
            mSeekToPosition = 0;
            traceSeekTo(11);
        }
        if (!suppressNotification) {
            sendChangeNameBroadcast(true);
        }
    }

    /**
     * starts playback and the progress update thread if it isn't running yet.
     */
    private void startPlaying() {
        // Starts or holds playback through play, then makes sure the progress thread exists so the
        // UI receives updates.
        play();

        // start the progress update thread once
        if (mUpdateProgressThread == null) {
            // Broadcasts progress every 500 ms for the life of the service, including while
            // paused; the interrupt from onDestroy ends it.
            mUpdateProgressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean gotInterruptedException = false;
                    // Thread.interrupted clears the flag as it checks it, so an interrupt that
                    // lands between sleeps still ends the loop here.
                    while (!gotInterruptedException && !Thread.interrupted()) {
                        sendProgressUpdateBroadcast();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.d(LOG_TAG, "updateProgressThread was interrupted");
                            gotInterruptedException = true;
                        }
                    }
                    Log.d(LOG_TAG, "updateProgressThread exited");
                }
            }, "PlaybackService:updateProgressThread");
            mUpdateProgressThread.start();
        }
    }

    /**
     * Releases the audio focus and stops the media player if it is prepared.
     */
    private synchronized void stopPlayer() {
        // Focus is always released, even if the player was not prepared.
        Log.d(LOG_TAG, "stopPlayer");

        releaseAudioFocus();

        // The duration is read before stop because it is needed by logMediaStop and the player is
        // no longer prepared after stopping.
        if (mIsPrepared && mMediaPlayer != null) {
            mIsPrepared = false;
            // need for logMediaStop
            int duration = mMediaPlayer.getDuration();
            mMediaPlayer.stop();
            logMediaStop(duration);
        }
    }

    /**
     * Requests focus through Utility; mHasAudioFocus stays true from an earlier grant, so a later
     * refused request still returns true while focus has not been released.
     */
    public boolean getAudioFocus() {
        Log.d(LOG_TAG, "Getting audio focus");
        // request audio focus
        int audioFocusResult = Utility.requestAudioFocus(this, 0, this);
        if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mHasAudioFocus = true;
        }

        return mHasAudioFocus;
    }

    public void releaseAudioFocus() {
        if (mHasAudioFocus) {
            Log.v(LOG_TAG, "Releasing audio focus");
            AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // The flag is cleared whatever abandonAudioFocus returns, so onAudioFocusChange
            // ignores later focus events.
            if (audioManager.abandonAudioFocus(this) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i(LOG_TAG, "unable to abandon audio focus");
            }
            mHasAudioFocus = false;
        }
    }

    /**
     * @param playable - the playable whose local file is checked
     * @return true if the network is connected, or the local file exists and is larger than 20000 bytes
     */
    private boolean playableTrackFileExists(Playable playable) {
        // Permission exists if on a network, or if the resource is already downloaded
        boolean permissionExists = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());

        // getLocalPath must not be null here, because the File constructor throws on null.
        File file = new File(playable.getLocalPath());
        boolean fileExists = file.exists();
        Log.d(LOG_TAG, "File " + file.getAbsolutePath() + " exists=" + fileExists);

        // A file must exceed 20000 bytes to count as downloaded; any connected network also makes
        // the entry usable.
        boolean fileOK = fileExists && file.length() > 20000;

        return permissionExists || fileOK;
    }

    /**
     * Tells the UI which playable is current; the extra shows whether this came from a status
     * request or from a track change.
     */
    private void sendChangeNameBroadcast(boolean isFromStatusRequest) {
        Intent nameIntent = new Intent(CHANGE_ACTION);
        nameIntent.putExtra(PLAYABLE_TYPE, mCurrentPlayable);
        nameIntent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST", isFromStatusRequest);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(nameIntent);
    }

    /**
     * Leaves the foreground and removes the notification; mFirstNotificationSent is reset so the
     * next onStartCommand posts the placeholder again.
     */
    private void cancelPlayingNotification() {
        if (mIsForeground) {
            Log.d(LOG_TAG, "cancelPlayingNotification: stopForeground");
            stopForeground(true);
            mIsForeground = false;
            mFirstNotificationSent = false;
        }
        // also cancel the notification explicitly
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Also cancels by id, since a notification posted with notify while not in the foreground
        // is not removed by stopForeground.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    // loads an image file and scales it so that its longer side is 300 pixels
    private Bitmap getBitmapForLocalImageFile(String filePath) {
        // Decodes without density scaling, then scales so the longer side is 300 pixels. Example:
        // 600 wide by 400 high becomes 300 by 200, and 400 wide by 800 high becomes 150 by 300. A
        // missing file or any failure returns null.
        try {
            File imageFile = new File(filePath);
            if (!imageFile.exists())
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

            int lastHeight = bitmap.getHeight();
            int lastWidth = bitmap.getWidth();
            int maxDimension = 300;
            int newHeight = maxDimension;
            int newWidth = maxDimension;
            if (lastHeight > 0 && lastWidth > 0) {
                if (lastHeight > lastWidth) {
                    newWidth = (int) (maxDimension * (1.0 * lastWidth / lastHeight) + .5);
                } else {
                    newHeight = (int) (maxDimension * (1.0 * lastHeight / lastWidth) + .5);
                }
            }

            // The original is returned only if it is already 300 pixels on its longer side;
            // otherwise it is recycled after the scaled copy is made.
            if (lastWidth == newWidth && lastHeight == newHeight) {
                return bitmap;
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            bitmap.recycle();
            return scaledBitmap;
        } catch (Exception e) {
           Log.v(LOG_TAG, "Unable to load bitmap for image file: " + filePath + ". Exception=" + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Reads a JPEG picture from the MP3's ID3v2 tag with mp3agic; a remote path, a genre other
     * than GRN, a missing or empty picture or another MIME type all give null.
     */
    private Bitmap getBitmapForImageOfMp3(String filePath) {
        // Can only retrieve bitmap data from a local file.
        if (filePath.startsWith("http")) {
            return null;
        }

        try {
            Mp3File mp3File = new Mp3File(filePath);
            if (mp3File.hasId3v2Tag()) {
                ID3v2 id3v2Tag = mp3File.getId3v2Tag();

                // only use pictures of MP3s with the "GRN" genre
                if (id3v2Tag.getGenreDescription() == null ||
                        !id3v2Tag.getGenreDescription().equalsIgnoreCase("GRN")) {
                    return null;
                }

                // Check for validity of picture data in MP3
                byte [] pictureBytes = id3v2Tag.getAlbumImage();
                if (pictureBytes == null) {
                    return null;
                }
                if (pictureBytes.length == 0) {
                    return null;
                }

                String mimeType = id3v2Tag.getAlbumImageMimeType();
                // Only image/jpeg is accepted; any other type is logged and skipped.
                if (!mimeType.equalsIgnoreCase("image/jpeg")) {
                    Log.e(LOG_TAG, "Picture mimeType not jpeg: " + mimeType);
                    return null;
                }

                return BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to load image for MP3 file: " + filePath + ". Exception=" + e.getLocalizedMessage());
            return null;
        }
    }

    // Downloads the remote file to a local staging file and returns its path, or null on failure.
    private String getLocalPlayUrlFromRemoteUrl(String remoteUrl) {
        // Downloads an https MP3 to a fixed staging file in the temp folder and returns its path,
        // or null if the download fails; each call overwrites the same file.
        String outputFile = null;

        FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());
        String outputFileName = FileLayoutCreator.createTempFilePath() + "HttpsStaging.mp3";

        boolean success = Utility.downloadFromUrlToFile(remoteUrl, outputFileName, HttpRequestType.DBP_CHAPTER, false, null);
        if (success) {
            outputFile = outputFileName;
        }

        return outputFile;
    }

    /**
     * Reads an m3u8 playlist and returns something MediaPlayer can play: the single MP3 URL when
     * there is one part, or a local file joined from all parts when there are several; null on any
     * failure.
     */
    private String getLocalPlayUrlFromRemoteM3u8Url(String remoteUrl) {
        String localPlayUrl = null;

        // retrieve file contents from this m3u8 response data
        String[] lines = FeedUtils.getURLResponseAsString(remoteUrl, HttpRequestType.DBP_FEED).split("\n");
        // Keeps lines that start with http and contain .mp3, without duplicates and in playlist
        // order; comment lines and other lines are skipped.
        ArrayList<String> m3u8Parts = new ArrayList<String>();

        for (int i = 0; i < lines.length; i++) {
            // treat only http lines as m3u8 URLs
            String m3u8Part = lines[i];
            if (m3u8Part.startsWith("http") && m3u8Part.contains(".mp3") && !m3u8Parts.contains(m3u8Part)) {
                m3u8Parts.add(m3u8Part);
            }
        }

        // If there are no parts to the m3u8 file, this is an error.
        if (m3u8Parts.size() == 0) {
            Log.w(LOG_TAG, "getLocalPlayUrlFromRemoteM3u8Url: failed with no URLs: " + NetworkHelper.getLogCatURLString(remoteUrl));
            return null;
        }

        // If there is one segment, its URL is played directly
        if (m3u8Parts.size() == 1) {
            // A single part is returned as its remote URL and streamed directly, with no download.
            return m3u8Parts.get(0);
        }

        // If there are multiple segments, download all the segments to individual
        // local files, and give up if any of the downloads fails
        ArrayList<String> outFiles = new ArrayList<String>();
        // Each part goes to its own numbered temp file, so part 0 and part 1 do not overwrite each
        // other; the first failed download returns null.
        for (int partIndex = 0; partIndex < m3u8Parts.size(); partIndex++) {
            String currRemoteUrl = m3u8Parts.get(partIndex);

            FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());

            // download to different names each time
            String localFileTempPath = FileLayoutCreator.createTempFilePath() + "HttpsM3u8Parts" + partIndex + ".mp3";

            Log.d(LOG_TAG, "getLocalPlayUrlFromRemoteM3u8Url: Downloading to " + localFileTempPath + " from " + NetworkHelper.getLogCatURLString(currRemoteUrl));

            boolean success = Utility.downloadFromUrlToFile(currRemoteUrl, localFileTempPath, HttpRequestType.DBP_CHAPTER, false, null);
            if (success) {
                outFiles.add(localFileTempPath);
            } else {
                Log.w(LOG_TAG, "getLocalPlayUrlFromRemoteM3u8Url failed retrieving contents of file from: " + NetworkHelper.getLogCatURLString(currRemoteUrl));
                return null;
            }
        }

        // all downloads succeeded, so concatenate the outputFiles together
        String stagingFilename = FileLayoutCreator.createTempFilePath() + "HttpsStaging.mp3";
        try {
            Log.d(LOG_TAG, "getLocalPlayUrlFromRemoteM3u8Url: Concatenating passage files");
            // Joins the parts in playlist order into the staging file; a false result is turned
            // into an exception so the catch leaves localPlayUrl null.
            ConcatMp3Files concatMp3Files = new ConcatMp3Files(outFiles.toArray(new String[0]), stagingFilename, null, null, null);
            if (!concatMp3Files.run()) {
                throw new Exception("ConcatMp3Files failed");
            }
            Log.d(LOG_TAG, "getLocalPlayUrlFromRemoteM3u8Url: success concatenating MP3 files");
            localPlayUrl = stagingFilename;
        } catch (Exception ex) {
            Log.w(LOG_TAG, "getLocalPlayUrlFromRemoteM3u8Url: failure concatenating MP3 files " + NetworkHelper.getLogCatURLString(remoteUrl));
        } finally {
            // delete all temp files
            Utility.deleteFilesInFolderWithFilter(FileLayoutCreator.createTempFilePath(), "HttpsM3u8Parts\\d+\\.mp3");
        }

        // The finally block has already removed the numbered part files by pattern, so only the
        // staging file is left, or nothing useful on failure.
        return localPlayUrl;
    }

    /**
     * Returns whether the current playable can be played.
     * @return true if its local file exists, or a URL exists <u>and</u> the network is connected.
     */
    private boolean isCurrentPlayablePlayable() {
        // Decides whether the notification shows working play buttons: a local file that exists,
        // of any size, or a URL together with a connected network.
        if (mCurrentPlayable == null) return false;

        String localPath = mCurrentPlayable.getLocalPath();
        String resourceUrl = mCurrentPlayable.getResourceUrl();
        String requestUrl = mCurrentPlayable.getRequestUrl();

        if (localPath != null && new File(localPath).exists()) {
            return true;
        }

        return (resourceUrl != null || requestUrl != null) && NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
    }

    /**
     * Present the latest play notification.
     * @param isPlaying
     */
    @SuppressLint("NewApi")
    private void presentPlayingNotification(boolean isPlaying) {
        // choose black or white button icons depending on version, manufacturer and night mode
        int sdkInt = Build.VERSION.SDK_INT;
        // Icon colour: black from API 21 on, white on Samsung devices, and from API 29 on, light
        // and dark mode override both. Example: a Samsung on API 30 in light mode gets black
        // icons.
        boolean useBlackIcons = sdkInt >= 21;
        boolean showIconResource = sdkInt < 32;
        if (Build.MANUFACTURER.toUpperCase().startsWith("SAMSUNG")) {
            useBlackIcons = false;
        }
        if (sdkInt >= 29) {
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode == Configuration.UI_MODE_NIGHT_NO) {
                useBlackIcons = true;
            } else if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                useBlackIcons = false;
            }
        }

        // The colour is worked out first, but nothing is shown without both a current playable and
        // a list; a single track played alone gets no playing notification.
        if (mCurrentPlayable == null) {
            return;
        }
        if (mCurrentPlayableList == null) {
            return;
        }

        boolean isPlayable = isCurrentPlayablePlayable();

        Log.d(LOG_TAG, "presentPlayingNotification: isPlaying=" + isPlaying + ", isPlayable=" + isPlayable);

        // The summary text is the title of the chapter currently being played
        String titleShort = mCurrentPlayable.getTitle();

        final Context appContext = getApplicationContext();
        PendingIntent pendingIntent;
        // Tapping the notification opens DbpViewerActivity for the Bible list types and
        // LaunchActivity for ptGrn; any other type posts nothing.
        switch (mCurrentPlayableList.getPlayableListType()) {
            case ptDbpV2:
            case ptDbpV4:
            case ptDbl:
                // Bring the user back to the DbpViewer
                Intent notificationIntent = new Intent(this, DbpViewerActivity.class);
                notificationIntent.putExtra(EXTRA_PLAYBACK_NOTIFICATION, true);
                notificationIntent.setAction(Intent.ACTION_VIEW);
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                pendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case ptGrn:
                Intent gnIntent = new Intent(this, LaunchActivity.class);
                gnIntent.putExtra(EXTRA_PLAYBACK_NOTIFICATION, true);
                gnIntent.setAction(Intent.ACTION_VIEW);
                gnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                gnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(appContext, 0, gnIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            default:
                Log.e(LOG_TAG, "Unexpected PlayableListType: " + mCurrentPlayableList.getPlayableListType());
                return;
        }

        // service intents for the notification buttons
        Intent pauseIntent = new Intent(appContext, PlaybackService.class).setAction(TOGGLE_PLAY_CMD);
        // Both intents carry TOGGLE_PLAY_CMD, so the pause and play-state buttons send the same
        // command, and doCmdTogglePlay decides what to do.
        Intent toggleIntent = new Intent(appContext, PlaybackService.class).setAction(TOGGLE_PLAY_CMD);
        Intent prevIntent = new Intent(appContext, PlaybackService.class).setAction(PLAYPREVIOUS_CMD);
        Intent nextIntent = new Intent(appContext, PlaybackService.class).setAction(PLAYNEXT_CMD);
        // FLAG_IMMUTABLE is required on newer Android versions; the service intents differ only by
        // action, which keeps the previous and next PendingIntents distinct despite sharing
        // request code 0.
        int pendFlags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pausePendingIntent = PendingIntent.getService(appContext, 0, pauseIntent, pendFlags);
        PendingIntent toggleIntentPending = PendingIntent.getService(appContext, 0, toggleIntent, pendFlags);
        PendingIntent prevPendingIntent = PendingIntent.getService(appContext, 0, prevIntent, pendFlags);
        PendingIntent nextPendingIntent = PendingIntent.getService(appContext, 0, nextIntent, pendFlags);

        RemoteViews contentView = new RemoteViews(appContext.getPackageName(), R.layout.playback_notification);

        // While preparing a playable track, the first button shows an hourglass; an unplayable
        // track can only show pause if it is playing, otherwise a disabled play icon.
        if (isPlayable) {
            // show an hourglass while preparing
            if (mIsPreparing) {
                contentView.setImageViewBitmap(R.id.imgButton1, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_hourglass_top_24_black : R.drawable.ic_baseline_hourglass_top_24_white));
            } else {
                contentView.setImageViewBitmap(R.id.imgButton1, Utility.getBitmapFromDrawableNoScaling(appContext, isPlaying
                        ? (useBlackIcons ? R.drawable.ic_baseline_pause_24_black : R.drawable.ic_baseline_pause_24_white)
                        : (useBlackIcons ? R.drawable.ic_baseline_play_arrow_24_black : R.drawable.ic_baseline_play_arrow_24_white)));
            }
        } else {
            if (isPlaying) {
                contentView.setImageViewBitmap(R.id.imgButton1, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_pause_24_black : R.drawable.ic_baseline_pause_24_white));
            } else {
                contentView.setImageViewBitmap(R.id.imgButton1, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_play_disabled_24_black : R.drawable.ic_baseline_play_disabled_24_white));
            }
        }
        contentView.setImageViewBitmap(R.id.imgButton4, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_skip_previous_24_black : R.drawable.ic_baseline_skip_previous_24_white));
        contentView.setImageViewBitmap(R.id.imgButton5, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_skip_next_24_black : R.drawable.ic_baseline_skip_next_24_white));

        contentView.setOnClickPendingIntent(R.id.imgButton1, isPlaying ? pausePendingIntent : toggleIntentPending);
        contentView.setOnClickPendingIntent(R.id.imgButton4, prevPendingIntent);
        contentView.setOnClickPendingIntent(R.id.imgButton5, nextPendingIntent);

        contentView.setTextViewText(R.id.txtDesc1, mCurrentPlayable.getTitle());

        // use the list bitmap, else the playable's picture, else the MP3's embedded picture,
        // else the notification icon resource (visible only on older versions)
        Bitmap bitmap = null;
        // hasData controls whether the image view is shown at all; the fallback icon resource
        // counts as an image only below API 32.
        boolean hasData = false;
        if (mCurrentPlaybleListBitmap != null) {
            contentView.setImageViewBitmap(R.id.smallIcon, mCurrentPlaybleListBitmap);
            hasData = true;
        } else {
            String bitmapPath = mCurrentPlayable.getPicturePath();
            bitmap = getBitmapForLocalImageFile(bitmapPath);
            // only get bitmap of MP3 if from Global Recordings
            if ((bitmap == null) && mCurrentPlayable.getResourceUrl() != null &&  mCurrentPlayableList.getPlayableListType() == PlayableList.PlayableListType.ptGrn) {
                bitmap = getBitmapForImageOfMp3(mCurrentPlayable.getResourceUrl());
            }
            if (bitmap == null) {
                int icon = getResIdOfIconForNotification();
                contentView.setImageViewResource(R.id.smallIcon, icon);
                // Without any bitmap, the fallback icon is set but stays hidden from API 32 on.
                hasData = showIconResource;
            } else {
                contentView.setImageViewBitmap(R.id.smallIcon, bitmap);
                hasData = true;
            }
        }
        contentView.setViewVisibility(R.id.smallIcon, hasData ? View.VISIBLE : View.GONE);

        // The expanded layout repeats the button logic and adds program and language names; it
        // reuses the bitmap found above and does not load the image again.
        RemoteViews expandedView = new RemoteViews(appContext.getPackageName(), R.layout.playback_notification_big);

        if (isPlayable) {
            if (mIsPreparing) {
                expandedView.setImageViewBitmap(R.id.imgButton1, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_hourglass_top_24_black : R.drawable.ic_baseline_hourglass_top_24_white));
            } else {
                expandedView.setImageViewBitmap(R.id.imgButton1, Utility.getBitmapFromDrawableNoScaling(appContext, isPlaying
                        ? (useBlackIcons ? R.drawable.ic_baseline_pause_24_black : R.drawable.ic_baseline_pause_24_white)
                        : (useBlackIcons ? R.drawable.ic_baseline_play_arrow_24_black : R.drawable.ic_baseline_play_arrow_24_white)));
            }
        } else {
            if (isPlaying) {
                expandedView.setImageViewBitmap(R.id.imgButton1, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_pause_24_black : R.drawable.ic_baseline_pause_24_white));
            } else {
                expandedView.setImageViewBitmap(R.id.imgButton1, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_play_disabled_24_black : R.drawable.ic_baseline_play_disabled_24_white));
            }
        }
        expandedView.setImageViewBitmap(R.id.imgButton4, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_skip_previous_24_black : R.drawable.ic_baseline_skip_previous_24_white));
        expandedView.setImageViewBitmap(R.id.imgButton5, Utility.getBitmapFromDrawableNoScaling(appContext, useBlackIcons ? R.drawable.ic_baseline_skip_next_24_black : R.drawable.ic_baseline_skip_next_24_white));
        expandedView.setOnClickPendingIntent(R.id.imgButton1, isPlaying ? pausePendingIntent : toggleIntentPending);
        expandedView.setOnClickPendingIntent(R.id.imgButton4, prevPendingIntent);
        expandedView.setOnClickPendingIntent(R.id.imgButton5, nextPendingIntent);

        expandedView.setTextViewText(R.id.txtProgramName, mCurrentPlayable.getProgramName());
        expandedView.setTextViewText(R.id.txtLanguageName, mCurrentPlayable.getLanguageName());
        expandedView.setTextViewText(R.id.txtDesc1, mCurrentPlayable.getTitle());
        // hasData carries over from the small view, so when only the fallback icon is used its
        // visibility follows the small view's decision.
        if (mCurrentPlaybleListBitmap != null) {
            expandedView.setImageViewBitmap(R.id.smallIcon, mCurrentPlaybleListBitmap);
            hasData = true;
        } else {
            if (bitmap == null) {
                int icon = getResIdOfIconForNotification();
                expandedView.setImageViewResource(R.id.smallIcon, icon);
            } else {
                expandedView.setImageViewBitmap(R.id.smallIcon, bitmap);
                hasData = true;
            }
        }
        expandedView.setViewVisibility(R.id.smallIcon, hasData ? View.VISIBLE : View.GONE);

        // The notification is only ongoing while playing, so a paused notification can be swiped
        // away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "DEFAULT_NOTIFICATION_CHANNEL_ID")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(titleShort)
                .setTicker(titleShort)
                .setSmallIcon(R.drawable.ic_notif_5fish)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setOngoing(isPlaying)
                .setContentIntent(pendingIntent);
        builder.setCustomContentView(contentView);
        builder.setCustomBigContentView(expandedView);

        final Notification builtNotification = builder.build();

        // go into the foreground when playing starts, otherwise just update the notification
        if (isPlaying && !mIsForeground) {
            // The first notification that reports playing moves the service into the foreground;
            // later ones, and every paused one, just replace it with notify under the same id.
            mIsForeground = true;
            Log.d(LOG_TAG, "presentPlayingNotification: startForeground");
            startForeground(NOTIFICATION_ID, builtNotification);
        } else {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, builtNotification);
        }
    }

    /**
     * Picks the fallback artwork: one drawable for Lollipop and later, another for older versions.
     */
    private int getResIdOfIconForNotification() {
        int icon;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.playback_v21;
        } else {
            icon = R.drawable.playback_ics;
        }

        return icon;
    }

    /**
     * broadcasts % downloaded, position and total time. Triggered at a fixed frequency, or
     * after certain events.
     */
    private synchronized void sendProgressUpdateBroadcast() {
        // This is also called from the progress thread every 500 ms, and reads the fields under
        // the service lock.
        if (mMediaPlayer == null) {
            return;
        }
        // Skips broadcasts while playCurrent resolves a URL, which can take long because of
        // network requests.
        if (mDisableProgressUpdate) {
            return;
        }

        // Reading duration and position needs a prepared player, so the unprepared branch below
        // reports zeros instead.
        if (mIsPrepared) {
            // local files are fully buffered
            int bufferPercent = mLastBufferPercent;
            if (mCurrentPlayable != null && mLastPreparedUrl != null && !mLastPreparedUrl.startsWith("http")) {
                bufferPercent = 100;
            }

            int duration = mMediaPlayer.getDuration();
            // Downloaded milliseconds come from the buffer percentage. Example: a duration of
            // 200000 ms at 45 percent gives 90000.
            int totalDownloaded = (int)(duration * (bufferPercent / 100.0));

            final int position = mMediaPlayer.getCurrentPosition();

            Intent intent = new Intent(UPDATE_ACTION);
            intent.putExtra(DURATION, duration);
            intent.putExtra(DOWNLOADED, totalDownloaded);
            intent.putExtra(POSITION, position);
            intent.putExtra(IS_PLAYING, mMediaPlayer.isPlaying());
            intent.putExtra(IS_PREPARING, mIsPreparing);
            intent.putExtra(IS_PREPARED, mIsPrepared);
            if (mCurrentPlayable != null) {
                intent.putExtra(TRACK_ID, mCurrentPlayable.getTrackId());
            }
            intent.putExtra(EXTRA_BUFFER_PERCENT, bufferPercent);
            intent.putExtra(EXTRA_PLAYBACK_SPEED, mPlaybackSpeed);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            // While unprepared, the position reported is the pending start position, so the UI can
            // show where playback will begin.
            Intent intent = new Intent(UPDATE_ACTION);
            intent.putExtra(DURATION, 0);
            intent.putExtra(DOWNLOADED, 0);
            intent.putExtra(POSITION, mSeekToPosition);
            // IS_PLAYING reports true while a prepare is in progress, so the UI treats a track
            // that is loading as playing.
            intent.putExtra(IS_PLAYING, mIsPreparing);
            intent.putExtra(IS_PREPARING, mIsPreparing);
            intent.putExtra(IS_PREPARED, false);
            if (mCurrentPlayable != null) {
                intent.putExtra(TRACK_ID, mCurrentPlayable.getTrackId());
            }
            intent.putExtra(EXTRA_PLAYBACK_SPEED, mPlaybackSpeed);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Starts the service with the given intent on the main thread, unless the app is in the background.
     */
    public static void passIntentToService(Activity activity, final Context context, final Intent intent) {
        // No service start is attempted while the app is in the background; the intent is then
        // dropped without any notice.
        if (Utility.appIsInBackground()) {
            return;
        }
        // The start is posted to the main looper, so callers on any thread may use this method;
        // startForegroundService obliges the service to call startForeground soon, which
        // sendFirstNotification does on API 26 and above.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ContextCompat.startForegroundService(context, intent);
            }
        });
    }

    /**
     * @return true if the service is running and the application is currently in the
     * foreground, false otherwise.
     */
    public static boolean isServiceRunningAndAppInForeground() {
        // False whenever the app is in the background, even if the service is still running.
        boolean isRunning;

        if (Utility.appIsInBackground()) {
            isRunning = false;
        } else {
            isRunning = sServiceIsRunning;
        }

        return isRunning;
    }

    /**
     * Returns NONE when no start has been recorded since the last logMediaStop.
     */
    private String getDescOfCurrPlayable() {
        if (mLastStartedPlayable == null) {
            return "NONE";
        } else {
            return mLastStartedPlayable.getTitle();
        }
    }

    /**
     * The first start after a stop records which playable is being timed and when; every later
     * start before the next stop only resumes the timer.
     */
    private void logMediaStart() {
        if (mLastStartedPlayable == null) {
            mLastStartedPlayable = mCurrentPlayable;
            // The list type is saved now because logMediaStop chooses the media type from it, and
            // a single track with no list counts as ptGrn.
            mLastStartedPlayableListType = mCurrentPlayableList != null ? mCurrentPlayableList.getPlayableListType() : PlayableList.PlayableListType.ptGrn;
            mTimeOfLastPlayerStart = SystemClock.elapsedRealtime();
            mTimeInPlayback = 0;
            Log.d(LOG_TAG, "logMediaStart: " + getDescOfCurrPlayable());
        } else {
            logMediaResume();
        }
    }

    /**
     * Adds the time since the last start, reports the total played time and duration, then clears
     * the record, so the next start begins a new event. Example: played from 10 s to 40 s, paused,
     * resumed from 50 s to 70 s gives 50000 ms.
     */
    private void logMediaStop(int duration) {
        // This runs before the null check, so time is added even when no playable is being timed.
        if (mTimeOfLastPlayerStart != 0) {
            mTimeInPlayback += SystemClock.elapsedRealtime() - mTimeOfLastPlayerStart;
        }
        if (mLastStartedPlayable == null) {
            return;
        }

        Log.d(LOG_TAG, "logMediaStop : " + getDescOfCurrPlayable() + ", timeInPlayback=" + mTimeInPlayback + ", duration=" + duration);

        // The event is marked as streamed when the last prepared source was an http URL rather
        // than a local file.
        boolean stream = (mLastPreparedUrl != null) && mLastPreparedUrl.startsWith("http");

        MediaTypes mediaType; // determine the type of media enumeration
        // Bible list types map to their media types; ptGrn and any other type count as GrnAudio.
        switch (mLastStartedPlayableListType) {
            case ptDbpV2:
            case ptDbpV4:
                mediaType = MediaTypes.DbpBible;
                break;
            case ptDbl:
                mediaType = MediaTypes.DblBible;
                break;
            default:
                mediaType = MediaTypes.GrnAudio;
                break;
        }
        FBATrackingHelper.getInstance().logPlayMediaEvent(LOG_TAG, mediaType, mLastStartedPlayable.getMediaIdForLogging(), mTimeInPlayback, duration, stream, false, mLastStartedPlayable.getCopyrightKey(), mLastStartedPlayable.getAudioCopyrightKey(), mLastStartedPlayable.getTextCopyrightKey(), mLastStartedPlayable.getAgency());

        // Clearing the playable makes the next logMediaStart begin a new event instead of resuming
        // this one.
        mLastStartedPlayable = null;
        mTimeInPlayback = 0;
    }

    /**
     * Adds the played time so far and marks the timer stopped with 0, so a second pause in a row
     * adds nothing.
     */
    private void logMediaPause() {
        Log.d(LOG_TAG, "logMediaPause: " + getDescOfCurrPlayable());
        if (mTimeOfLastPlayerStart != 0) {
            mTimeInPlayback += SystemClock.elapsedRealtime() - mTimeOfLastPlayerStart;
        }
        mTimeOfLastPlayerStart = 0;
    }

    /**
     * Restarts the timer without touching the total already played.
     */
    private void logMediaResume() {
        Log.d(LOG_TAG, "logMediaResume: " + getDescOfCurrPlayable());
        mTimeOfLastPlayerStart = SystemClock.elapsedRealtime();
    }

    // no-op trace hook; the argument identifies the call site
    private void traceSeekTo(int where) {
    }

    // no-op trace hook; the argument identifies the call site
    private void traceIsPreparing(int where) {
    }
}
