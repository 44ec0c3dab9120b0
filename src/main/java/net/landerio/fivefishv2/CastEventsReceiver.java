package net.landerio.fivefishv2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;

import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;

/**
 * Helpers for accessing the Cast session, and a listener that relays the events of the remote
 * Cast device to the rest of the app as local broadcasts.
 */
public class CastEventsReceiver {

    private static final String LOG_TAG = "CastEventsReceiver";

    /**
     * Whether Casting is available. This requires API 19 or later and Google Play Services to be
     * available.
     */
    public static boolean isCastingAvailable() {
        // Below API 19 casting is reported as unavailable without consulting Play Services at all.
        if (Build.VERSION.SDK_INT < 19) {
            return false;
        }
        // Only the SUCCESS result counts; any other Play Services status code makes casting
        // unavailable.
        return (FivefishV2Application.isGooglePlayServicesAvailable() == ConnectionResult.SUCCESS);
    }

    /**
     * Gets the app's Cast SessionManager, or null when casting is not available.
     */
    public static SessionManager getSessionManager() {
        // Checking availability first keeps CastContext.getSharedInstance from being called on
        // devices that cannot cast.
        if (!isCastingAvailable()) {
            return null;
        }
        // The application context is passed, so no activity context is tied to the shared
        // CastContext.
        Context context = FivefishV2Application.getInstance().getApplicationContext();
        CastContext castContext = CastContext.getSharedInstance(context);
        return castContext.getSessionManager();
    }

    /**
     * Returns the current CastSession or null.
     */
    public static CastSession getCastSession() {
        SessionManager sessionManager = getSessionManager();
        if (sessionManager == null) {
            return null;
        }
        // Returns null when no Cast session is current, for example before the user has picked a
        // device.
        return sessionManager.getCurrentCastSession();
    }

    /**
     * Returns the RemoteMediaClient associated with the CastSession or null.
     */
    public static RemoteMediaClient getRemoteMediaClient() {
        CastSession castSession = getCastSession();
        if (castSession == null) {
            return null;
        }
        // The client itself can be null, so callers must still check the result.
        return castSession.getRemoteMediaClient();
    }

    /**
     * Static method to intercept hardware volume presses when Fivefish is playing audio on a
     * Cast receiver device.
     *
     * @return Whether the event was actually handled.
     */
    static public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Any key other than VOLUME_DOWN counts as "up", but the value only matters once the code
        // is known to be one of the two volume keys.
        boolean isVolumeUp = keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
        // Only the two volume keys are intercepted; every other key returns false so normal
        // dispatch continues.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            CastSession castSession = CastEventsReceiver.getCastSession();
            // Without a connected session the key returns false, so the device adjusts its own
            // volume instead.
            if (castSession != null && castSession.isConnected()) {
                Log.d(LOG_TAG, "dispatchKeyEvent: sent to cast device: event=" + event.toString());
                // Only ACTION_DOWN changes the volume, yet the matching ACTION_UP also returns
                // true so the whole press is consumed; key repeats arrive as further ACTION_DOWN
                // events and each adds one step.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Each press moves the receiver volume by 2.5 percent of the 0.0 to 1.0 range,
                    // so 40 presses go from silence to full.
                    double step = isVolumeUp ? 0.025 : -0.025;
                    double volume = castSession.getVolume();
                    // Clamped to 0.0..1.0: at 0.99 a volume-up gives min(1.0, 1.015) = 1.0, and at
                    // 0.01 a volume-down gives max(0.0, -0.015) = 0.0.
                    volume = Math.min(1.0, Math.max(0.0, volume + step));
                    // Any exception from setVolume is swallowed, and the key is still reported as
                    // handled.
                    try {
                        Log.d(LOG_TAG, "dispatchKeyEvent: sent to cast device: volume=" + volume);
                        castSession.setVolume(volume);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Listener for Cast session and Cast state events; updates are sent out as local broadcasts.
     */
    public static class CastSessionListener
            implements SessionManagerListener<CastSession>, CastStateListener {

        /**
         * The client of the current session, replaced on each start or resume and read by the
         * callback, the progress listener and the broadcast helpers, which all assume it is
         * non-null.
         */
        private RemoteMediaClient mRemoteMediaClient;
        /**
         * One callback object is reused across sessions; it is only recreated after an end or
         * suspend has set this field to null.
         */
        private MyRemoteMediaClientCallback mRemoteMediaClientCallback;
        /**
         * Held so it can be removed from the client before a new listener is added.
         */
        private RemoteMediaClient.ProgressListener mProgressListener;

        /**
         * Last media id seen by onStatusUpdated; a different id triggers the CHANGE broadcast once
         * per new media.
         */
        private String mCurrentMediaId;
        // Data from the media, kept until the next media load.
        private String mPlayingProgramId;
        private String mPlayingMediaId;
        private MediaTypes mPlayingMediaType;
        /**
         * Stream duration from the latest status update, reported to Firebase as the total
         * duration.
         */
        private long mTotalDuration;
        /**
         * Wall-clock time at which the remote player entered the playing state; the play time
         * logged to Firebase is measured from here.
         */
        private long mPlayCommenceMs;
        private String mCopyrightKey;
        private String mAudioCopyrightKey;
        private String mTextCopyrightKey;

        /**
         * Per-track ids and durations of a program, parsed from comma-separated metadata; for
         * GrnAudioAsVideo they map a program-wide position onto one track. Either may be null, and
         * they are ignored unless their lengths match.
         */
        private int mPlayingProgramTrackIds[];
        private int mPlayingProgramTrackDurations[];

        // CastStateListener
        private boolean mIsConnected;
        /**
         * Set when the remote player starts playing and cleared when it stops or the device
         * disconnects; every true-to-false change closes an interval and logs it exactly once.
         */
        private boolean mIsPlaying;

        // SessionManagerListener
        @Override
        public void onSessionStarted(CastSession castSession, String s) {
            // Both the start and resume paths log the remote title, then wire the listeners onto
            // the new session's client.
            Log.d(LOG_TAG, "CastSessionListener: onSessionStarted");
            Log.d(LOG_TAG, "CastSessionListener: onSessionStarted: castSession=" +
                    (castSession == null ? "null" : castSession.toString()));
            reportOnRemoteMedia("onSessionStarted", castSession);
            onSessionStartedOrResumedCommon(castSession, s, false, false);
        }

        // Some logic that's common to onSessionStarted() and onSessionResumed().
        private boolean  onSessionStartedOrResumedCommon(CastSession castSession, String s,
                                                         boolean wasOnResume, boolean wasSuspended) {
            // Removing the old progress listener first keeps two listeners from firing every
            // second when a session is resumed or restarted.
            if (mRemoteMediaClient != null && mProgressListener != null) {
                mRemoteMediaClient.removeProgressListener(mProgressListener);
                mProgressListener = null;
            }
            // The new session's client becomes the one every helper in this listener reads from.
            mRemoteMediaClient = castSession.getRemoteMediaClient();
            // Without a client nothing is registered and false is returned; neither caller uses
            // the return value.
            if (mRemoteMediaClient == null) {
                Log.d(LOG_TAG, "Unable to cast to device");
                return false;
            }
            // An existing callback left from an earlier session is reused; ending or suspending a
            // session clears it so a fresh one is made here.
            if (mRemoteMediaClientCallback == null) {
                mRemoteMediaClientCallback = new MyRemoteMediaClientCallback();
            }
            mRemoteMediaClient.registerCallback(mRemoteMediaClientCallback);

            // Register a progress listener so we can fill our MediaSession's fields.
            mProgressListener = new RemoteMediaClient.ProgressListener() {
                @Override
                public void onProgressUpdated(long positionMs, long durationMs) {
                    // Until a status update has parsed the media type, progress ticks are ignored.
                    if (mPlayingMediaType != null) {
                        boolean updatePosition = true;
                        // Bible and audio types both broadcast progress and save the position; the
                        // video types only save the position, passing false for sendBroadcast.
                        switch (mPlayingMediaType) {
                            case DbpBible:
                            case DblBible:
                                sendProgressUpdateBroadcastAndOrUpdatePosition(positionMs, durationMs,
                                        true, updatePosition);
                                break;
                            case GrnAudio:
                            case GrnAudioAsVideo:
                                sendProgressUpdateBroadcastAndOrUpdatePosition(positionMs, durationMs,
                                        true, updatePosition);
                                break;
                            case DbpVideo:
                                sendProgressUpdateBroadcastAndOrUpdatePosition(positionMs, durationMs,
                                        false, updatePosition);
                                // falls through
                            case GrnVideo:
                            case JesusFilm:
                                sendProgressUpdateBroadcastAndOrUpdatePosition(positionMs, durationMs,
                                        false, updatePosition);
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            // Progress is reported about once per second, and each tick can write the position to
            // preferences.
            mRemoteMediaClient.addProgressListener(mProgressListener, 1000 /*ms*/);
            return true;
        }
        /**
         * Tells listeners the remote media changed, carrying GRN_TrackId from the media metadata;
         * the only call in this class passes false for extraDueToStatusRequest.
         */
        private void sendChangeNameBroadcast(boolean extraDueToStatusRequest) {
            // Relies on mRemoteMediaClient having been set by a started or resumed session.
            MediaStatus status = mRemoteMediaClient.getMediaStatus();
            if (status == null) {
                Log.d(LOG_TAG, "sendChangeNameBroadcast: no MediaStatus (i.e. no MediaSession)");
                return;
            }
            Intent intent = new Intent("net.landerio.fivefishv2.casteventsreceiver.CHANGE");
            // Missing media info or metadata throws inside the try and is only logged, so no
            // broadcast goes out.
            try {
                MediaInfo mediaInfo = status.getMediaInfo();
                MediaMetadata metadata = mediaInfo.getMetadata();
                String mediaId = metadata.getString("GRN_MediaId");
                int trackId = metadata.getInt("GRN_TrackId");
                intent.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_ID", trackId);
                intent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST",
                        extraDueToStatusRequest);
                Log.d(LOG_TAG, "sendChangeNameBroadcast: Send BROADCAST_CHANGE with trackId=" +
                        trackId + ", mediaId=" + mediaId);
                LocalBroadcastManager
                        .getInstance(FivefishV2Application.getInstance().getApplicationContext())
                        .sendBroadcast(intent);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        /**
         * Sends out an update that the remote device has (dis)connected.
         * @param isConnected Whether the remote device is connected.
         */
        private void sendCastConnectionChange(boolean isConnected, MediaTypes mediaType,
                                              String mediaId, String programId) {
            Intent intent = new Intent("net.landerio.fivefishv2.casteventsreceiver.CONNECT");
            intent.putExtra("net.landerio.fivefishv2.casteventsreceiver.IS_CONNECTED", isConnected);
            // The media type travels as its enum name, or null when nothing is loaded, so
            // receivers can turn it back into MediaTypes with valueOf.
            String mediaTypeStr = mediaType == null ? null : mediaType.name();
            intent.putExtra("net.landerio.fivefishv2.casteventsreceiver.MEDIA_TYPE", mediaTypeStr);
            intent.putExtra("net.landerio.fivefishv2.casteventsreceiver.MEDIA_ID", mediaId);
            intent.putExtra("net.landerio.fivefishv2.casteventsreceiver.PROGRAM_ID", programId);
            Log.d(LOG_TAG, "sendCastConnectionChange: Send BROADCAST_CONNECT with isConnected=" +
                    isConnected + ", mediaId=" + mediaId);
            LocalBroadcastManager
                    .getInstance(FivefishV2Application.getInstance().getApplicationContext())
                    .sendBroadcast(intent);
        }

        private void sendPlaylistFinishedBroadcast() {
            // Sent when the remote player goes idle with reason FINISHED, carrying the track id of
            // the media that ended.
            MediaStatus status = mRemoteMediaClient.getMediaStatus();
            if (status == null) {
                Log.d(LOG_TAG, "sendPlaylistFinishedBroadcast: no MediaStatus (i.e. no MediaSession)");
                return;
            }
            Intent intent = new Intent("net.landerio.fivefishv2.casteventsreceiver.FINISH");
            try {
                MediaInfo mediaInfo = status.getMediaInfo();
                MediaMetadata metadata = mediaInfo.getMetadata();
                String mediaId = metadata.getString("GRN_MediaId");
                int trackId = metadata.getInt("GRN_TrackId");
                intent.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_ID", trackId);
                Log.d(LOG_TAG, "sendPlaylistFinishedBroadcast: Send BROADCAST_FINISH with trackId=" +
                        trackId + ", mediaId=" + mediaId);
                LocalBroadcastManager
                        .getInstance(FivefishV2Application.getInstance().getApplicationContext())
                        .sendBroadcast(intent);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        /**
         * Builds an UPDATE broadcast using the PlaybackService extra names and/or saves the
         * current program position; a negative position or duration argument means both are read
         * from MediaStatus instead.
         */
        private void sendProgressUpdateBroadcastAndOrUpdatePosition(long positionMs, long durationMs,
                                    boolean sendBroadcast, boolean updatePosition) {
            MediaStatus status = mRemoteMediaClient.getMediaStatus();
            if (status == null) {
                Log.d(LOG_TAG, "sendProgressUpdateBroadcastAndOrUpdatePosition: no MediaStatus " +
                        "(i.e. no MediaSession)");
                return;
            }
            try {
                int playerState = status.getPlayerState();
                MediaInfo mediaInfo = status.getMediaInfo();
                int trackId = mediaInfo.getMetadata().getInt("GRN_TrackId");
                // Both values fall back together: if either argument is negative, the position
                // comes from the stream position and the duration from the stream duration.
                long posMs = (positionMs < 0 || durationMs < 0) ? status.getStreamPosition() :
                        positionMs;
                durationMs = (positionMs < 0 || durationMs < 0) ? mediaInfo.getStreamDuration() :
                        durationMs;
                // Only GrnAudioAsVideo with matching, non-empty track arrays is remapped;
                // otherwise trackId stays the single GRN_TrackId and posMs stays program-wide.
                if (mPlayingMediaType == MediaTypes.GrnAudioAsVideo &&
                        mPlayingProgramTrackIds != null && mPlayingProgramTrackDurations != null &&
                        mPlayingProgramTrackIds.length == mPlayingProgramTrackDurations.length &&
                        mPlayingProgramTrackIds.length > 0) {
                    // map the program posMs to a trackId and a posMs within that trackId.
                    boolean found = false;
                    long trackStartPosMs = 0;
                    // Walks the tracks, summing durations. With durations 30000 and 45000 and
                    // posMs 50000: 50000 is not below 30000, so the start becomes 30000; 50000 is
                    // below 75000, so track two is chosen with posMs 20000 and durationMs 45000.
                    for (int i = 0; i < mPlayingProgramTrackIds.length; i++) {
                        trackId = mPlayingProgramTrackIds[i];
                        durationMs = mPlayingProgramTrackDurations[i];
                        if (posMs < trackStartPosMs + durationMs) {
                            posMs = posMs - trackStartPosMs;
                            // Clamps to the start of the track in case the program position is
                            // negative.
                            if (posMs < 0) {
                                posMs = 0;
                            }
                            found = true;
                            break;
                        } else {
                            trackStartPosMs += durationMs;
                        }
                    }
                    // A position past the sum of all durations, such as 80000 in the example
                    // above, resets to the first track at position 0.
                    if (!found) {
                        trackId = mPlayingProgramTrackIds[0];
                        durationMs = mPlayingProgramTrackDurations[0];
                        posMs = 0;
                    }
                }
                if (sendBroadcast) {
                    // isPrepared means playing or paused; every other state, including IDLE, takes
                    // the not-prepared branch.
                    boolean isPlaying = playerState == MediaStatus.PLAYER_STATE_PLAYING;
                    boolean isLoading = playerState == MediaStatus.PLAYER_STATE_BUFFERING
                            || playerState == MediaStatus.PLAYER_STATE_LOADING;
                    boolean isPrepared = playerState == MediaStatus.PLAYER_STATE_PLAYING
                            || playerState == MediaStatus.PLAYER_STATE_PAUSED;
                    // Before the remote player is ready, duration and downloaded are sent as 0,
                    // and IS_PLAYING mirrors isLoading, so a buffering or loading player still
                    // shows as playing.
                    if (!isPrepared) {
                        Intent intent = new Intent("net.landerio.fivefishv2.casteventsreceiver.UPDATE");
                        // The media type name is added as a category so receivers can filter by
                        // type; the progress listener, the only caller, checks mPlayingMediaType
                        // for null before calling.
                        intent.addCategory(mPlayingMediaType.name());
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.DURATION", 0);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.DOWNLOADED", 0);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.POSITION", (int)posMs);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", isLoading);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PREPARING", isLoading);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PREPARED", false);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_ID", trackId);
                        LocalBroadcastManager
                                .getInstance(FivefishV2Application.getInstance()
                                        .getApplicationContext())
                                .sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent("net.landerio.fivefishv2.casteventsreceiver.UPDATE");
                        intent.addCategory(mPlayingMediaType.name());
                        // Durations and positions are cast to int; in milliseconds an int holds
                        // about 24.8 days before overflowing.
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.DURATION", (int)durationMs);
                        // Remote playback is treated as fully buffered: 100 / 100 * durationMs
                        // reports the whole duration as downloaded, e.g. 45000 for a 45000 ms
                        // track, and the buffer percent is 100.
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.DOWNLOADED", (int)(
                                100d /*percent*/ / 100d * (double)durationMs));
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.POSITION", (int)posMs);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", isPlaying);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PREPARING", isLoading);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PREPARED", isPrepared);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_ID", trackId);
                        intent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_BUFFER_PERCENT",
                                100 /*percent*/);
                        LocalBroadcastManager
                                .getInstance(FivefishV2Application.getInstance()
                                        .getApplicationContext())
                                .sendBroadcast(intent);
                    }
                }

                // The position is saved only when the program and media ids are known, using the
                // track-relative position and track id computed above.
                if (updatePosition && mPlayingMediaType != null && mPlayingMediaId != null &&
                        mPlayingMediaId.length() > 0 && mPlayingProgramId != null) {

                    UserPreferencesV2.getInstance().setCurrentPlayingProgramId(mPlayingProgramId);
                    UserPreferencesV2.getInstance().setCurrentPlayingProgramPos((int)posMs, trackId);
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        /**
         * Log a play media event to Firebase for the time since remote playback started.
         */
        private void logPlayMediaEventToFirebase() {
            // Play time is wall-clock time since mPlayCommenceMs; callers clear mIsPlaying before
            // calling, so each interval is logged once.
            long timePlaying = System.currentTimeMillis() - mPlayCommenceMs;
            Log.d(LOG_TAG, "RemoteMediaClient: Listener: onStatusUpdated: Playback of " +
                    mPlayingMediaType.name() + "/" + mPlayingMediaId + " for " + timePlaying + " msec");
            FBATrackingHelper.getInstance().logPlayMediaEvent(
                    LOG_TAG,
                    mPlayingMediaType,
                    mPlayingMediaId,
                    timePlaying,
                    mTotalDuration,
                    true,
                    true,
                    mCopyrightKey,
                    mAudioCopyrightKey,
                    mTextCopyrightKey,
                    null
            );
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean b) {
            Log.d(LOG_TAG, "CastSessionListener: onSessionResumed");
            Log.d(LOG_TAG, "CastSessionListener: onSessionResumed: castSession=" +
                    (castSession == null ? "null" : castSession.toString()));
            reportOnRemoteMedia("onSessionResumed", castSession);
            // Resume passes a null session id; the boolean from the framework is forwarded as
            // wasSuspended.
            onSessionStartedOrResumedCommon(castSession, null, true, b);
        }

        @Override
        public void onSessionEnded(CastSession castSession, int i) {
            Log.d(LOG_TAG, "CastSessionListener: onSessionEnded");
            Log.d(LOG_TAG, "CastSessionListener: onSessionEnded: castSession=" +
                    (castSession == null ? "null" : castSession.toString()));
            reportOnRemoteMedia("onSessionEnded", castSession);
            // Clearing the callback reference makes the next start or resume create a new callback
            // object.
            mRemoteMediaClientCallback = null;
        }

        @Override
        public void onSessionEnding(CastSession castSession) {
            Log.d(LOG_TAG, "CastSessionListener: onSessionEnding");
            reportOnRemoteMedia("onSessionEnding", castSession);
        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int i) {
            Log.d(LOG_TAG, "CastSessionListener: onSessionResumeFailed");
        }

        @Override
        public void onSessionResuming(CastSession castSession, String s) {
            Log.d(LOG_TAG, "CastSessionListener: onSessionResuming: " + s);
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int i) {
            Log.d(LOG_TAG, "CastSessionListener: onSessionStartFailed");
        }

        @Override
        public void onSessionStarting(CastSession castSession) {
            Log.d(LOG_TAG, "CastSessionListener: onSessionStarting");
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int i) {
            Log.d(LOG_TAG, "CastSessionListener: onSessionEnding");
            // As on session end, the callback reference is dropped so a resume builds a new one.
            mRemoteMediaClientCallback = null;
        }

        /**
         * Diagnostic only: logs the title of whatever the session's receiver has loaded, and
         * expects a non-null session.
         */
        private void reportOnRemoteMedia(String callerName, CastSession castSession) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                Log.d(LOG_TAG, callerName + ": no RemoteMediaClient");
                return;
            }
            MediaStatus status = remoteMediaClient.getMediaStatus();
            if (status == null) {
                Log.d(LOG_TAG, callerName + ": no MediaStatus (i.e. no MediaSession)");
                return;
            }
            try {
                MediaInfo mediaInfo = status.getMediaInfo();
                MediaMetadata metadata = mediaInfo.getMetadata();
                String title = metadata.getString(MediaMetadata.KEY_TITLE);
                Log.d(LOG_TAG, callerName + ": TITLE=" + title);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        // CastStateListener:

        /**
         * Called when the Cast state changes. Sends out a connection change broadcast when the
         * connected state differs from before, and logs the play time when disconnected while
         * playing.
         * @param state The new Cast state.
         */
        @Override
        public void onCastStateChanged(int state) {
            String stateStr = "UNKNOWN";
            // Maps the state to a name for the log only; unrecognised values log as UNKNOWN.
            switch (state) {
                case CastState.CONNECTED:
                    stateStr = "CONNECTED";
                    break;
                case CastState.CONNECTING:
                    stateStr = "CONNECTING";
                    break;
                case CastState.NOT_CONNECTED:
                    stateStr = "NOT_CONNECTED";
                    break;
                case CastState.NO_DEVICES_AVAILABLE:
                    stateStr = "NO_DEVICES_AVAILABLE";
                    break;
                default:
                    break;
            }
            Log.d(LOG_TAG, "onCastStateChanged: " + stateStr);
            boolean isConnectedNow = state == CastState.CONNECTED;
            Log.d(LOG_TAG, "onCastStateChanged: isConnectedNow=" + isConnectedNow + ", wasConnected=" + mIsConnected);
            // Broadcasts only when the connected flag flips, so CONNECTING after NOT_CONNECTED
            // sends nothing; mIsConnected starts false, so the first CONNECTED sends a connect
            // broadcast.
            if (isConnectedNow != mIsConnected) {
                mIsConnected = isConnectedNow;
                // The media fields come from the latest status update and are null if none has
                // arrived or the media has finished.
                sendCastConnectionChange(isConnectedNow, mPlayingMediaType, mPlayingMediaId, mPlayingProgramId);
                // A disconnect during playback closes the open play interval here, without waiting
                // for a further status update.
                if (!isConnectedNow && mIsPlaying) {
                    // Log Firebase play media event for the period up until the Cast session
                    // was disconnected.
                    mIsPlaying = false;
                    logPlayMediaEventToFirebase();
                }
            }
        }

        /**
         * Asks PlaybackService to stop and clears the saved program, track index and position, so
         * the local player does not keep playing alongside the Cast device.
         */
        private void stopLocalPlayback() {
            Context context = FivefishV2Application.getInstance().getApplicationContext();
            Intent stopIntent = new Intent(context, PlaybackService.class);
            stopIntent.setAction("net.landerio.fivefishv2.playbackservice.STOP_PLAYBACK");
            PlaybackService.passIntentToService(null, context, stopIntent);
            UserPreferencesV2.getInstance().setCurrentPlayingProgramId(null);
            UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(0);
            UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0, 0);
        }

        /**
         * Callback for the remote media client.
         */
        private class MyRemoteMediaClientCallback extends RemoteMediaClient.Callback {
            @Override
            public void onStatusUpdated() {
                // When the remote player changes status, update our internal state.
                String playerStateName = "UNKNOWN";
                String idleReasonName = "UNKNOWN";

                Log.d(LOG_TAG, "RemoteMediaClient: Listener: onStatusUpdated");
                // Reads the same client this callback was registered on for the current session.
                MediaStatus status = mRemoteMediaClient.getMediaStatus();
                // No status means nothing is loaded: any open play interval is closed and the
                // media is forgotten, so progress ticks stop acting.
                if (status == null) {
                    Log.d(LOG_TAG, "RemoteMediaClient: Listener: onStatusUpdated: " +
                            "no MediaStatus (i.e. no MediaSession)");
                    if (mIsPlaying) {
                        mIsPlaying = false;
                        logPlayMediaEventToFirebase();
                    }
                    mPlayingMediaType = null;
                    mPlayingMediaId = null;
                    mPlayingProgramId = null;
                    return;
                }
                try {
                    int playerState = status.getPlayerState();
                    // The idle reason is only used when the player state is IDLE.
                    int idleReason = status.getIdleReason();

                    switch (playerState) {
                        case MediaStatus.PLAYER_STATE_BUFFERING:
                            playerStateName = "BUFFERING";
                            break;
                        case MediaStatus.PLAYER_STATE_IDLE:
                            playerStateName = "IDLE";
                            break;
                        case MediaStatus.PLAYER_STATE_LOADING:
                            playerStateName = "LOADING";
                            break;
                        case MediaStatus.PLAYER_STATE_PAUSED:
                            playerStateName = "PAUSED";
                            break;
                        case MediaStatus.PLAYER_STATE_PLAYING:
                            playerStateName = "PLAYING";
                            break;
                        default:
                            playerStateName = "UNKNOWN";
                            break;
                    }
                    Log.d(LOG_TAG, "RemoteMediaClient: Listener: onStatusUpdated: playerState=" +
                            playerStateName);

                    if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
                        switch (idleReason) {
                            case MediaStatus.IDLE_REASON_NONE:
                                idleReasonName = "NONE";
                                break;
                            case MediaStatus.IDLE_REASON_INTERRUPTED:
                                idleReasonName = "INTERRUPTED";
                                break;
                            case MediaStatus.IDLE_REASON_FINISHED:
                                idleReasonName = "FINISHED";
                                break;
                            case MediaStatus.IDLE_REASON_ERROR:
                                idleReasonName = "ERROR";
                                break;
                            case MediaStatus.IDLE_REASON_CANCELED:
                                idleReasonName = "CANCELED";
                                break;
                            default:
                                idleReasonName = "UNKNOWN";
                                break;
                        }
                        Log.v(LOG_TAG,
                                "RemoteMediaClient: Listener: onStatusUpdated: idleReason=" +
                                        idleReasonName);
                    }

                    // Custom GRN_ metadata keys carry the program and media ids; valueOf throws if
                    // GRN_MediaType is missing or unknown, which is caught below and leaves every
                    // field from the previous update unchanged.
                    MediaInfo mediaInfo = status.getMediaInfo();
                    MediaMetadata metadata = mediaInfo.getMetadata();
                    String title = metadata.getString(MediaMetadata.KEY_TITLE);
                    String programId = metadata.getString("GRN_ProgramId");
                    MediaTypes mediaType = MediaTypes
                            .valueOf(metadata.getString("GRN_MediaType"));
                    String mediaId = metadata.getString("GRN_MediaId");
                    String mediaVersionCode =
                            metadata.containsKey("GRN_CopyrightKey") ?
                                    metadata.getString("GRN_CopyrightKey") :
                                    null;
                    String mediaAudioVersionCode =
                            metadata.containsKey("GRN_AudioCopyrightKey") ?
                                    metadata.getString("GRN_AudioCopyrightKey") :
                                    null;
                    String mediaTextVersionCode =
                            metadata.containsKey("GRN_TextCopyrightKey") ?
                                    metadata.getString("GRN_TextCopyrightKey") :
                                    null;
                    String trackIdListStr =
                            metadata.containsKey("GRN_TrackIdList") ?
                                    metadata.getString("GRN_TrackIdList") :
                                    null;
                    String trackDurationListStr =
                            metadata.containsKey("GRN_TrackDurationList") ?
                                    metadata.getString("GRN_TrackDurationList") :
                                    null;
                    // Track lists are comma-separated strings, for example "12,13" and
                    // "30000,45000".
                    String[] trackIdArray = trackIdListStr != null ? trackIdListStr.split(",") : null;
                    String[] trackDurationArray = trackDurationListStr != null ?
                            trackDurationListStr.split(",") : null;

                    int[] playingProgramTrackIds = trackIdArray != null ?
                            new int[trackIdArray.length]: null;
                    int[] playingProgramTrackDurations = trackDurationArray != null ?
                            new int[trackDurationArray.length] : null;
                    if (trackIdArray != null) {
                        for (int i = 0; i < trackIdArray.length; i++) {
                            // Entries that are empty or contain anything but digits become 0, e.g.
                            // "-5" or " 13" with a space; a digit string too large for an int
                            // makes parseInt throw and aborts the whole update.
                            playingProgramTrackIds[i] = !trackIdArray[i].isEmpty() &&
                                    TextUtils.isDigitsOnly(trackIdArray[i]) ?
                                    Integer.parseInt(trackIdArray[i]) : 0;
                        }
                    }
                    if (trackDurationArray != null) {
                        for (int i = 0; i < trackDurationArray.length; i++) {
                            playingProgramTrackDurations[i] = !trackDurationArray[i].isEmpty() &&
                                    TextUtils.isDigitsOnly(trackDurationArray[i]) ?
                                            Integer.parseInt(trackDurationArray[i]) : 0;
                        }
                    }
                    Log.d(LOG_TAG, "RemoteMediaClient: Listener: onStatusUpdated: TITLE      =" +
                            title);
                    Log.d(LOG_TAG, "RemoteMediaClient: Listener: onStatusUpdated: MEDIA_TYPE =" +
                            mediaType.name());
                    Log.d(LOG_TAG, "RemoteMediaClient: Listener: onStatusUpdated: MEDIA_ID   =" +
                            mediaId);

                    // These raw values are logged and kept as the Firebase total duration; the
                    // track-relative mapping happens only in the progress path.
                    long positionMs = status.getStreamPosition();
                    long durationMs = mediaInfo.getStreamDuration();
                    Log.d(LOG_TAG, "RemoteMediaClient: Listener: onStatusUpdated: posn=" +
                            positionMs + " duration=" + durationMs);

                    // Only the change into PLAYING starts an interval and stops local playback;
                    // repeated PLAYING updates leave the start time alone.
                    if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                        if (!mIsPlaying) {
                            mPlayCommenceMs = System.currentTimeMillis();
                            mIsPlaying = true;
                            // Stop playing local content.
                            stopLocalPlayback();
                        }
                    } else {
                        // Any other state (paused, buffering, idle) closes the interval, so a
                        // pause followed by a resume logs two events.
                        if (mIsPlaying) {
                            // Log firebase play media event.
                            mIsPlaying = false;
                            logPlayMediaEventToFirebase();
                        }
                    }

                    // These fields are overwritten on every status update and read by the progress
                    // listener, the Firebase log and the connection broadcast.
                    mPlayingProgramId = programId;
                    mPlayingMediaType = mediaType;
                    mPlayingMediaId = mediaId;
                    mCopyrightKey = mediaVersionCode;
                    mAudioCopyrightKey = mediaAudioVersionCode;
                    mTextCopyrightKey = mediaTextVersionCode;
                    mTotalDuration = durationMs;
                    mPlayingProgramTrackIds = playingProgramTrackIds;
                    mPlayingProgramTrackDurations = playingProgramTrackDurations;

                    // Comparing with the last seen media id sends CHANGE once per new media
                    // instead of on every status update.
                    if (mCurrentMediaId == null || !mCurrentMediaId.equals(mediaId)) {
                        mCurrentMediaId = mediaId;
                        Log.d(LOG_TAG, "RemoteMediaClient: Listener: new mCurrentMediaId=" +
                                mCurrentMediaId);
                        sendChangeNameBroadcast(false);
                    }

                    if (playerState == MediaStatus.PLAYER_STATE_IDLE &&
                            idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                        // The current media has finished: notify the listeners and reset the
                        // saved program position.
                        sendPlaylistFinishedBroadcast();

                        // The program id is written again before the track index and position are
                        // reset to zero, so the saved program starts over from its beginning.
                        if (mPlayingProgramId != null) {
                            UserPreferencesV2.getInstance().setCurrentPlayingProgramId(
                                    mPlayingProgramId);
                            // Reset track index and time to start.
                            UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(0);
                            UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0, 0);
                        }
                        // Clearing type and id stops the progress listener from broadcasting or
                        // saving positions until another media loads; the program id and track
                        // arrays are kept.
                        mPlayingMediaType = null;
                        mPlayingMediaId = null;
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
            }
        }
    }
}
