/*
 * Runs program downloads in the background: each start intent is posted to a worker HandlerThread,
 * which hands it to a cancel, download, status, pause or resume handler, and each program gets its
 * own DownloadTask that fetches the program's files one at a time, resuming partial files with
 * HTTP Range requests. Two maps keyed by program id hold the state, and both are guarded by
 * locking on mProgramsBeingDownloaded. A paused program keeps its list entry but loses its task,
 * which lets resumeDownloading start a fresh task for it later. A monitoring thread checks free
 * space and the network class every 5 seconds and posts pause or resume commands back through the
 * same handler. Progress, status and completion reach the UI through local broadcasts,
 * notifications and toasts, and finished tracks are recorded in the database and in the stored
 * list of track ids that still need downloading.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

/**
 * A started-only service: onBind returns null, and every handled start returns START_STICKY, so
 * the system may recreate it after it is killed and deliver a null intent, which onStartCommand
 * drops.
 */
public class DownloadService extends Service {
    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private int mStartId;
    /**
     * Created at most once, when the first task is started, and stopped only by onDestroy, which
     * interrupts it and waits briefly for it to finish.
     */
    private Thread mNetworkMonitoringThread;
    /**
     * Holds the programs that are queued, downloading or paused, keyed by program id. This map is
     * also the lock object for itself and for mProgramDownloadTasks. A paused program stays here
     * without a task, which is how resumeDownloading finds the work it must restart.
     */
    private HashMap<String, DownloadableList> mProgramsBeingDownloaded = new HashMap<>();
    /**
     * Holds the live task for each program id. Entries are removed whenever a task finishes or is
     * cancelled, so a program that is in mProgramsBeingDownloaded but has no entry here is either
     * paused or waiting to start.
     */
    private HashMap<String, DownloadTask> mProgramDownloadTasks = new HashMap<>();
    /**
     * Global pause flag, written by pauseDownloading and resumeDownloading. While it is set, newly
     * requested programs are stored without a task, and the monitoring checks stop looking for
     * reasons to pause and look for a chance to resume instead.
     */
    private boolean mDownloadingIsPaused;

    /**
     * Runs on the HandlerThread's looper, so commands from onStartCommand and sendInternalCommand
     * are handled one at a time in the order they arrive, never in parallel with each other.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            synchronized (this) {
                mStartId = msg.arg1;
                onHandleIntent((Intent)msg.obj);
            }
        }

        /**
         * Dispatches on the action string. A null intent or a null action is dropped, and an
         * unknown action matches no branch and does nothing. Every action except the status
         * request is written to the debug log.
         */
        protected void onHandleIntent(Intent intent) {
            if ((intent == null) || (intent.getAction()==null)) {
                Log.d(LOG_TAG, "Null intent ignored");
                return;
            }

            String action = intent.getAction();
            if (!action.equals("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS")) {
                Log.d(LOG_TAG, "Download service action received: " + action);
            }
            if (action.equals("net.landerio.fivefishv2.downloadservice.SERVICE_CANCEL_DOWNLOADS")) {
                doCmdCancelDownloads(intent);
            } else if (action.equals("net.landerio.fivefishv2.downloadservice.SERVICE_DOWNLOAD_PROGRAM")) {
                doCmdDownloadProgram(intent);
            } else if (action.equals("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS")) {
                doCmdRequestStatus(intent);
            } else if (action.equals("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_PAUSE")){
                doCmdPause(intent);
            } else if (action.equals("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_RESUME")){
                doCmdResume(intent);
            }
        }
    }

    public DownloadService() {
    }

    /**
     * Creates the worker thread and its handler before any start command can arrive;
     * onStartCommand and sendInternalCommand both rely on mServiceHandler already existing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "onCreate");

        Log.d(LOG_TAG, "Download service created");
        HandlerThread thread = new HandlerThread("DownloadService:WorkerThread");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Shuts down in this order: it quits the command looper so no further commands run, interrupts
     * the monitoring thread and waits up to 1000 ms for it, pauses and cancels every live task,
     * then broadcasts CLOSE and leaves the foreground state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(LOG_TAG, "onDestroy - Service exiting");
        mServiceLooper.quit();

        if (mNetworkMonitoringThread != null) {
            mNetworkMonitoringThread.interrupt();
            try {
                mNetworkMonitoringThread.join(1000);
            } catch (java.lang.InterruptedException ex) {
                Log.e(LOG_TAG, "", ex);
            }
        }

        synchronized (this) {
        }
        synchronized (mProgramsBeingDownloaded) {
            // requestPause is called before cancel, so the task's cancellation path passes
            // pauseRequested=true and removes only its task entry, leaving the program list in
            // place.
            for (DownloadTask task : mProgramDownloadTasks.values()) {
                task.requestPause();
                task.cancel(true);
            }
        }
        Intent intent = new Intent("net.landerio.fivefishv2.downloadservice.CLOSE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        stopForeground(true);
    }

    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(LOG_TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        cancelAllDownloadNotifications();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so callers can only drive the service through start intents; it cannot be
        // bound.
        Log.w(LOG_TAG, "onBind called, but binding no longer supported.");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        if (intent == null) {
            Log.d(LOG_TAG, "onStartCommand received null intent (system restarted service?), flags=" + flags + ", startId=" + startId);
            return Service.START_STICKY;
        }
        mServiceHandler.sendMessage(msg);
        return Service.START_STICKY;
    }

    /**
     * Used by the monitoring thread to post pause or resume intents onto the worker looper, so
     * they are processed in turn with external commands rather than racing them. arg1 is 0 because
     * no start id belongs to these commands.
     */
    private void sendInternalCommand(Intent cmd) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = 0;
        msg.obj = cmd;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Downloads one program's files in sequence in doInBackground and reports through
     * publishProgress. When it finishes or is cancelled, it updates the service maps, the
     * notification and the broadcasts. Every status change it makes on Downloadable entries
     * happens under the mProgramsBeingDownloaded lock, because the worker thread can merge new
     * entries into the same list at any time.
     */
    private class DownloadTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {
        private String mProgramId;
        private String mProgramName;
        private Context mContext;
        private DownloadableList mDownloadableList;
        private Downloadable.Type mDownloadType;
        /**
         * Running byte count for the whole program. It is rebuilt from the entries already dealt
         * with before each file, then raised by the length of any existing file and by each chunk
         * written. It is the numerator of every program percentage.
         */
        private int mNumBytesDownloaded;
        /**
         * Time of the last notification refresh, used to limit refreshes to one per 1000 ms.
         */
        private long mTimeOfLastNotificationUpdate;
        private Notification mNotification;
        private int mNotificationId;
        NotificationCompat.Builder mBuilder;
        private RemoteViews mRemoteViewsSml;
        private RemoteViews mRemoteViewsBig;
        private int mCurrentDownloadableIndex;
        /**
         * Set together with mCancelRequested by requestPause and requestCancel; only this flag is
         * read, to decide whether the program list survives when the task ends.
         */
        private boolean mPauseRequested;
        private boolean mCancelRequested;
        private boolean mShouldBroadcastProgress;
        private boolean mShouldSendNotification;
        /**
         * Set when a file request gets HTTP 404, so that the completion notification for GRN audio
         * opens the 404 resolver screen.
         */
        private boolean mIs404Error;




        /**
         * Takes the download type from the first entry, so the list must not be empty;
         * doCmdDownloadProgram returns early on an empty list before any task is built.
         */
        public DownloadTask(String programId, String programName, DownloadableList downloadableList) {
            mProgramId = programId;
            mProgramName = programName;
            mDownloadableList = downloadableList;
            mContext = DownloadService.this;
            mDownloadType = downloadableList.getDownloadables().get(0).getType();
            mShouldBroadcastProgress = true;
            mShouldSendNotification = true;
            mNotificationId = 0;
        }

        @Override
        protected void onPreExecute() {
            // Posts the 0% notification before background work begins. This also sets
            // mNotification and mNotificationId, which the later callbacks check before touching
            // the notification.
            if (mShouldSendNotification) {
                sendDownloadInProgressNotification(0);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reset here and recomputed by the selection pass before each file, so the byte count
            // always starts from the entries that are already finished.
            mNumBytesDownloaded = 0;
            boolean result = true;

            // Keep on downloading until either:
            // 1) In a cancelled state (user requested cancel, pause due to free space or low network)
            // 2) In an error state
            // 3) In a success state (Returned from getIndexOfFirstDownloadableThatIsNotDownloaded as there are no more files that require downloading)
            // If IOException is caught:
            //    Check if error is temporary (e.g. timeout, connection refused)
            //    - keep result true in this case such that retries are made later as download may still be able to succeed.
            //    Else:
            //    - Set an error state and results to false.
            do {
                // Each pass picks the pending entry with the lowest track id and marks it
                // BeingDownloaded while holding the lock. A negative index means nothing is left
                // to fetch, which leaves the loop with result still true, so the program counts as
                // succeeded.
                mCurrentDownloadableIndex = -1;
                boolean isRetry = false;
                synchronized (mProgramsBeingDownloaded) {
                    mCurrentDownloadableIndex = getIndexOfFirstDownloadableThatIsNotDownloaded(mDownloadableList);
                    Log.d(LOG_TAG, "mCurrentDownloadable: Index=" + mCurrentDownloadableIndex + (mCurrentDownloadableIndex < 0 ? "" : (" TrackId=" + mDownloadableList.getDownloadables().get(mCurrentDownloadableIndex).getTrackId())));
                    if (mCurrentDownloadableIndex < 0) {
                        break;
                    }
                    mDownloadableList.getDownloadables().get(mCurrentDownloadableIndex).setStatus(Downloadable.Status.BeingDownloaded);
                }

                try {
                    // downloadOneFile returns false only when it notices cancellation during
                    // reading. In that case the entry keeps its BeingDownloaded status, so a later
                    // task picks it up again, and the isCancelled check below ends this loop.
                    boolean isFinished = downloadOneFile(mCurrentDownloadableIndex);
                    if (isFinished) {
                        // Indicate to handler the the download has finished
                        publishProgress(-1, -1, mCurrentDownloadableIndex);
                        // The Success status and the stored list of track ids still needing
                        // download are updated together under the lock, so the next selection pass
                        // and the stored list agree.
                        synchronized (mProgramsBeingDownloaded) {
                            mDownloadableList.getDownloadables().get(mCurrentDownloadableIndex).setStatus(Downloadable.Status.Success);
                            updateDownloadableTracksForProgram(mProgramId, mDownloadableList.getTrackIdsRequiringDownload());
                        }
                    }

                } catch (IOException ex) {
                    Log.w(LOG_TAG, "IOException Caught: " + ex.getClass().getName() + ":" + ex.getMessage());
                    // Errors are classed by simple class name alone. Any other IOException,
                    // including the plain ones thrown for bad HTTP status codes or failed size
                    // checks, counts as permanent: the entry becomes Error, which the selection
                    // pass never picks again, and result=false stops the whole program.
                    String name = ex.getClass().getSimpleName();
                    if (name.equals("SocketTimeoutException") ||    // Network time-out (i.e. received no data for several seconds)
                            name.equals("SocketException") ||          // E.g. Server not listening on port
                            name.equals("UnknownHostException") ||     // Can't reach server
                            name.equals("GaiException")     ||         // No Internet Connectivity?
                            name.equals("InterruptedIOException") ||   // I believe it's a "socket timeout"
                            name.equals("FreeSpaceIsLowException")) {  // Low device free space
                        isRetry = true;
                    } else {
                        Log.e(LOG_TAG, Log.getStackTraceString(ex));
                        synchronized (mProgramsBeingDownloaded) {
                            mDownloadableList.getDownloadables().get(mCurrentDownloadableIndex).setStatus(Downloadable.Status.Error);
                            updateDownloadableTracksForProgram(mProgramId, mDownloadableList.getTrackIdsRequiringDownload());
                            result = false;
                        }
                    }
                }

                // A transient failure first resets the entry to NotDownloaded so the next pass
                // selects it again. The loop then polls every 5000 ms until the network is
                // connected and free space is not low, or until the task is cancelled.
                if (isRetry) {
                    synchronized (mProgramsBeingDownloaded) {
                        mDownloadableList.getDownloadables().get(mCurrentDownloadableIndex).setStatus(Downloadable.Status.NotDownloaded);
                    }
                    while (true) {
                        SystemClock.sleep(5000);
                        if ((!NetworkConnectivity.networkIsConnected(getApplicationContext()) || Utility.freeSpaceIsLow(true)) && !isCancelled()) {
                            // Wait until network connection is back and free space redeemed before trying again
                        }
                        else {
                            break;
                        }
                    }
                }

                // A cancel or pause forces result to false, so the loop exits without selecting
                // another file and the task ends reporting failure.
                if (isCancelled()) {
                    result = false;
                }
            } while (result);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result notification is posted only if an in-progress notification was shown; it
            // reuses that notification's id, so it replaces it.
            if ((mShouldSendNotification) && (mNotification != null)) {
                sendDownloadCompleteNotification(result, mIs404Error);
            }

            // For each listed download type, the task record is dropped (and the program list too
            // unless a pause was requested), the outcome is shown as a toast, and, if enabled, a
            // program-complete broadcast goes out.
            switch (mDownloadType) {
                case GrnAudioFile:
                case DblAudioFile:
                case DbpV2AudioFile:
                case DbpV4AudioFile:
                case GrnVideoFile:
                case JfVideoFile:
                    removeRecordOfProgramDownloadInProgress(mProgramId, mPauseRequested);
                    String msg = mProgramName + "\r\n" + mContext.getResources().getString(result ? R.string.download_result_succeeded : R.string.download_result_failed);
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    if (mShouldBroadcastProgress) {
                        sendProgramCompleteBroadcast(mProgramId);
                    }
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            // Values arrive as (programPercent, trackPercent, listIndex) from publishProgress; a
            // -1 in the first slot marks a finished file rather than a percentage.
            final int programPercent = progresses[0];
            final int trackPercent = progresses[1];
            final int trackIndex = progresses[2];
            final Downloadable downloadable = mDownloadableList.getDownloadables().get(trackIndex);

            // If first parameter is -1 then this progress update is just an indicator that
            // a particular file has finished downloading. As we know it has finished, we
            // make an explicit announcement of this, rather than relying purely on the
            // incremental percentages from other download progress updates.
            if (programPercent < 0) {
                // A finished file is forced to 100 percent, even if the last incremental value was
                // lower, before the track-complete broadcast is sent.
                downloadable.setPercentage(100);
                if (mShouldBroadcastProgress) {
                    sendTrackCompleteBroadcast(mProgramId, downloadable.getTrackId());
                }
            } else {
                // The shown values are raised slightly and capped at 100. For example,
                // programPercent 42 shows as 43, and trackPercent 97 becomes 100 (97 + 5, capped).
                // The raised values are stored on the list and on the entry, and the same values
                // go to the notification and the broadcast.
                int programP = Math.min(100, programPercent + 1);
                int trackP = Math.min(100, trackPercent + 5);
                mDownloadableList.setPercentage(programP);
                downloadable.setPercentage(trackP);
                if ((mShouldSendNotification) && (mNotification != null)) {
                    String title = "";
                    // Audio types show the current track title as the notification subtitle; video
                    // types leave it empty. The refresh itself may be skipped by the 1000 ms limit
                    // in updateDownloadNotificationWithProgress.
                    switch (mDownloadType) {
                        case GrnAudioFile:
                        case DblAudioFile:
                        case DbpV2AudioFile:
                        case DbpV4AudioFile:
                            title = downloadable.getTitle();
                            break;
                    }
                    updateDownloadNotificationWithProgress(programP, title);
                }
                if (mShouldBroadcastProgress) {
                    sendProgressBroadcast(mProgramId, downloadable.getTrackId(), downloadable.getTitle(), programP, trackP);
                }
            }
        }

        @Override
        protected void onCancelled() {
            Log.d(LOG_TAG, "DownloadTask:onCancelled");

            if ((mShouldSendNotification) && (mNotification != null)) {
                cancelDownloadNotification();
            }

            switch (mDownloadType) {
                case GrnAudioFile:
                case DblAudioFile:
                case DbpV2AudioFile:
                case DbpV4AudioFile:
                case GrnVideoFile:
                case JfVideoFile:
                    removeRecordOfProgramDownloadInProgress(mProgramId, mPauseRequested);
                    sendProgramDownloadCancelledBroadcast(mProgramId);
                    break;
            }
            super.onCancelled();
        }

        //==============================================================================================================
        // Helper methods
        //==============================================================================================================

        // See what files have been downloaded and also update mNumBytesDownloaded
        private int getIndexOfFirstDownloadableThatIsNotDownloaded(DownloadableList downloadableList) {
            Downloadable resultDownloadable = null;
            int resultIndex = -1;
            int curIndex = 0;
            mNumBytesDownloaded = 0;

            for (Downloadable downloadable : downloadableList.getDownloadables()) {
                switch (downloadable.getStatus()) {
                    case NotDownloaded:
                    case BeingDownloaded:
                        if ((resultDownloadable == null) || (downloadable.getTrackId() < resultDownloadable.getTrackId()) ) {
                            resultIndex = curIndex;
                            resultDownloadable = downloadable;
                        }
                        break;
                    default:
                        if (resultIndex < 0) {
                            mNumBytesDownloaded += downloadable.getExpectedFileSize();
                        }
                        break;
                }
                ++curIndex;
            }
            return resultIndex;
        }

        @SuppressLint("NewApi")
        private boolean downloadOneFile(int downloadableIndex) throws IOException {
            BufferedInputStream in = null;
            FileOutputStream fileOutputStream = null;
            int contentLength = -1;

            // The buffered stream fills its buffer in 8192-byte blocks, while each read asks for
            // up to 10000 bytes into data.
            final int blockSize = 8192;
            final byte data[] = new byte[10000];
            long lastPublishTime = 0;

            boolean fileExists = false;
            boolean fileCompletelyDownloaded = false;
            long existingFileLength = 0;
            long seekPos = 0;
            String newFileNameRequest = null;
            // Stays null unless a TOC is found in a partly downloaded GRN mp3. While it is
            // non-null, track percentages come from the TOC rather than from the byte ratio.
            int[] tocArray = null;

            Downloadable downloadable = mDownloadableList.getDownloadables().get(downloadableIndex);

            String path = downloadable.getDestinationFilePath();
            File file = new File(path);
            // A missing file needs its parent directories first. If they cannot be created, a
            // plain IOException is thrown, which the retry rule treats as a permanent error for
            // this entry.
            if (!file.exists()) {
                boolean OK = createDirsForFilePath(path);
                if (!OK) {
                    throw new IOException("Cannot create output directory: " + path);
                }
            } else {
                fileExists = true;
                Log.i(LOG_TAG, "File already Exists!");
                // The completeness test depends on the type: GRN and DBP audio need an ID3v1 tag,
                // DBL audio only needs more than 1000 bytes, and video must match the expected
                // size exactly. A complete file skips the network entirely and goes straight to
                // the checks and database updates at the end.
                switch (mDownloadType) {
                    case GrnAudioFile:
                    case DbpV2AudioFile:
                    case DbpV4AudioFile:
                        if (Utility.mp3FileHasID3V1Tag(path)) {
                            fileCompletelyDownloaded = true;
                            existingFileLength = file.length();
                            mNumBytesDownloaded += file.length();
                        }
                        break;
                    case DblAudioFile:
                        if (file.length() > 1000) {
                            fileCompletelyDownloaded = true;
                            existingFileLength = file.length();
                            mNumBytesDownloaded += file.length();
                        }
                        break;
                    case GrnVideoFile:
                    case JfVideoFile:
                        long expectedFileSize = downloadable.getExpectedFileSize();
                        if (file.length() == expectedFileSize) {
                            fileCompletelyDownloaded = true;
                            existingFileLength = file.length();
                            mNumBytesDownloaded += file.length();
                        }
                        break;
                }

                // A partly downloaded file is resumed from its current length
                if (!fileCompletelyDownloaded) {
                    // seekPos becomes the start of the Range request. The file's length is also
                    // credited to the program byte count, and that credit is taken back later if
                    // the server sends the whole file instead.
                    seekPos = file.length();
                    existingFileLength = file.length();
                    mNumBytesDownloaded += file.length();
                }
            }

            ///////////////////////////////////////////////////////////
            // Try to download the file / resume download of the file
            ///////////////////////////////////////////////////////////
            if (!fileCompletelyDownloaded) {

                // tracking beacons
                // HTTP Request Start

                HttpRequestType requestType = HttpRequestType.TRACK;
                // The request type defaults to TRACK, which covers GRN audio. It only labels the
                // tracking events.
                switch (mDownloadType) {
                    case DblAudioFile:
                        requestType = HttpRequestType.DBL_CHAPTER;
                        break;
                    case DbpV2AudioFile:
                    case DbpV4AudioFile:
                        requestType = HttpRequestType.DBP_CHAPTER;
                        break;
                    case GrnVideoFile:
                        requestType = HttpRequestType.GRN_VIDEO;
                        break;
                    case JfVideoFile:
                        requestType = HttpRequestType.JF_VIDEO;
                        break;
                }


                Date httpRequestStartDate = new Date();
                String url = downloadable.getSourceUrl();
                EventLoggingInfo eventLoggingInfo = null;
                int bytesReadTotal = 0;

                try {

                    // The returned eventLoggingInfo is passed to whichever success, timeout,
                    // failure or cancel event ends this request, linking the two.
                    eventLoggingInfo = FBATrackingHelper.getInstance().logHTTPRequestStartEvent(LOG_TAG, requestType, url, fileExists, seekPos);

                    // If applicable, switch-out the request URL (e.g. for DBL or DBP)

                    URLConnection c = null;
                    // When a request URL is set, the real download URL is resolved from it: for
                    // DBL and DBP v4 through BibleCommon, and for any other type it stays null. A
                    // null result is thrown as SocketTimeoutException, so the caller treats it as
                    // transient and waits before retrying, and the tracking events record the
                    // request URL.
                    if (downloadable.getRequestUrl() != null) {
                        String resourceUrl = null;
                        switch (downloadable.getType()) {
                            case DblAudioFile:
                                resourceUrl = BibleCommon.getDblResourceUrl(downloadable.getRequestUrl());
                                break;
                            case DbpV4AudioFile:
                                resourceUrl = BibleCommon.getDbpV4ResourceUrl(downloadable.getRequestUrl());
                                break;
                            default:
                                Log.e(LOG_TAG, "downloadOneFile: getResourceUrl() returned non-null value for unexpected downloadable api type");
                                break;
                        }
                        if (resourceUrl == null) {
                            url = downloadable.getRequestUrl();
                            throw new java.net.SocketTimeoutException();
                        }
                        url = resourceUrl;
                    }

                    // loop here for 301 and 302 redirects (up to a limit)
                    String connectUrl = url;
                    boolean stopRedirects = false;
                    int numRedirects = 0;
                    boolean isHttp = false;
                    long seekOffset = 0;
                    boolean isAtEndOfFile = false;
                    // At most two connections are made: the first one and one more after a 301 or
                    // 302. A second redirect leaves stopRedirects false, which raises the
                    // redirect-limit error below.
                    while (!stopRedirects && (numRedirects <= 1)) {
                        Log.i(LOG_TAG, "Connect to " + NetworkHelper.getLogCatURLString(connectUrl));
                        // The connection is wrapped by Firebase Performance Monitoring to collect
                        // network metrics. The 30000 ms connect and read timeouts turn a stalled
                        // server into SocketTimeoutException, which the caller retries.
                        c = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(connectUrl).openConnection());
                        isHttp = ( c instanceof HttpURLConnection);

                        c.setConnectTimeout(30000);
                        c.setReadTimeout(30000);

                        if (isHttp) {
                            // Send a proper User-Agent header on our HTTP requests
                            ((HttpURLConnection) c).setRequestProperty("User-Agent", FeedUtils.getUserAgentString(mContext));

                            // A partial file of 52000 bytes sends Range bytes=52000-. A server
                            // that ignores the header answers 200, and the file is then rewritten
                            // from the start.
                            if (fileExists) {
                                String rangeVal="bytes=" + Long.toString(seekPos) + "-";
                                ((HttpURLConnection) c).setRequestProperty("Range", rangeVal);
                                Log.d(LOG_TAG, "Send requests for: Range with: " +  rangeVal);
                            }

                        }

                        try {
                            ((HttpURLConnection) c).setInstanceFollowRedirects(true);
                            c.connect();

                        } catch (java.net.UnknownHostException uhe) {
                            throw uhe;

                        } catch (java.io.IOException ioe) {
                            throw ioe;
                        }

                        if (isHttp) {
                            HttpURLConnection h = (HttpURLConnection) c;
                            // The Content-Disposition file name does not change the path written
                            // now; for GRN audio it is only used to queue a rename once the track
                            // is complete.
                            newFileNameRequest = extractFileNameFromContentDisposition(h.getHeaderField("Content-Disposition"));
                            int httpResponseCode = h.getResponseCode();
                            switch (httpResponseCode) {
                                case 200:
                                    // The HTTP 200 response does NOT carry partial content (i.e. entire file should be returned from start)
                                    seekOffset = 0;
                                    stopRedirects = true;
                                    break;
                                case 206:
                                    // The HTTP 206 response must be treated as carrying a partial content
                                    // We must not blindly just continue writing into our output file,
                                    // but instead check were in the file to continue from based on the
                                    // prior partial content
                                    String acceptRanges = h.getHeaderField("Accept-Ranges");
                                    if (acceptRanges != null) {
                                        Log.d(LOG_TAG, "Accept-Ranges is: " + acceptRanges);
                                    }

                                    // The Content-Range start sets where writing resumes. A start
                                    // beyond the local length throws, and a missing header gives
                                    // 0, which leads to a full rewrite below.
                                    seekOffset = getSeekOffsetFromContentRange(h.getHeaderField("Content-Range"), seekPos);
                                    // Long.MAX_VALUE means the server reports we are already at the end of the file
                                    isAtEndOfFile = (seekOffset == Long.MAX_VALUE);
                                    stopRedirects = true;
                                    break;
                                case 301:
                                case 302:
                                    // Location may be relative, so it is resolved against the URL
                                    // just used. The old connection is disconnected before the
                                    // next loop pass opens a new one.
                                    String redirectUrl = h.getHeaderField("Location");
                                    h.disconnect();
                                    URL base = new URL(connectUrl);
                                    URL next = new URL(base, redirectUrl);
                                    connectUrl = next.toExternalForm();
                                    Log.i(LOG_TAG, "Redirect to " + connectUrl);
                                    numRedirects += 1;
                                    break;

                                case 404:
                                    // A 404 sets the flag and falls through to default, so it
                                    // still throws and the entry ends in Error.
                                    mIs404Error = true;

                                default:
                                    throw new IOException("HTTP response returns unexpected status code: " + httpResponseCode);
                            }
                        } else {
                            stopRedirects = true;
                        }

                    }

                    if (!stopRedirects) {
                        throw new IOException("HTTP redirect limit reached");
                    }

                    // If the file exists and the 206 offset is above zero, the stream opens in
                    // append mode positioned at that offset. Otherwise (a 200, or a 206 starting
                    // at 0) the file is truncated and the earlier credit is removed; for example,
                    // 52000 bytes counted for a partial file are subtracted from the program
                    // count. When the server reports the end already reached, nothing is opened or
                    // read.
                    if (!isAtEndOfFile) {
                        if ((fileExists) && (seekOffset > 0)) {
                            fileOutputStream = new FileOutputStream(path, true);
                            fileOutputStream.getChannel().position(seekOffset);
                        } else {
                            mNumBytesDownloaded -= existingFileLength;
                            existingFileLength = 0;
                            fileOutputStream = new FileOutputStream(path, false);
                        }

                        ///////////////////////////////////////////////////////////////////////////
                        // Download the file
                        ///////////////////////////////////////////////////////////////////////////

                        in = new BufferedInputStream(c.getInputStream(), blockSize);
                        // A positive Content-Length replaces the entry's expected size and the
                        // program total is recalculated. A value of -1 leaves the earlier estimate
                        // in place.
                        contentLength = c.getContentLength();
                        if (contentLength > 0) {
                            downloadable.setExpectedFileSize(contentLength);
                            mDownloadableList.calcTotalExpectedFileSize();
                        }

                        int bytesRead = 0;
                        lastPublishTime = 0;
                        // The start time is reset just before the body is read, so the duration
                        // logged for a completed request covers the transfer rather than the
                        // connect and redirects.
                        httpRequestStartDate = new Date();
                        boolean checkedForTocOnce = false;
                        while ((bytesRead = in.read(data)) > 0) {
                            bytesReadTotal += bytesRead;

                            // Cancellation is checked after each read. The streams are closed, a
                            // cancelled request and download are logged, and false is returned so
                            // that doInBackground leaves the entry's status alone.
                            if (isCancelled()) {
                                long httpRequestDuration = (new Date().getTime() - httpRequestStartDate.getTime());
                                FBATrackingHelper.getInstance().logHTTPRequestCancelledEvent(LOG_TAG, requestType, url, fileExists, seekPos, contentLength, bytesReadTotal, eventLoggingInfo);
                                FBATrackingHelper.getInstance().logDownloadFileEvent(LOG_TAG, url, downloadable.getMediaTypeForLogging(), downloadable.getMediaIdForLogging(), downloadable.getMediaQualityForLogging(), FeedUtils.getTimeAsUtcString(httpRequestStartDate), httpRequestDuration, contentLength, bytesReadTotal, FBATrackingHelper.DownloadFileResult.resultCancelled, null, null, downloadable.getAgency());
                                try {
                                    in.close();
                                    fileOutputStream.close();
                                } catch (IOException ex) {}
                                return false;
                            }

                            // trackIncrementSize sets the step of the track percentage: 1 above
                            // 5000000 expected bytes, 2 above 2000000, and 5 otherwise, so a small
                            // track steps through 0, 5, 10 and so on.
                            int programTotalDownloadSize = mDownloadableList.getTotalExpectedFileSize();
                            int trackIncrementSize;
                            if      (downloadable.getExpectedFileSize() > 5000000) {
                                // Break-up track download into smaller display increments if the file is large
                                trackIncrementSize = 10 / 10;
                            } else if (downloadable.getExpectedFileSize() > 2000000) {
                                // Break-up track download into smaller display increments if the file is large
                                trackIncrementSize = 10 / 5;
                            } else {
                                // Do not break-up track download into smaller display increments if the file is smallish
                                trackIncrementSize = 10 / 2;
                            }

                            // The percentages before and after this chunk are compared so that
                            // progress is published only when a shown value actually changes.
                            double previousRatio = (float) mNumBytesDownloaded / programTotalDownloadSize;
                            int previousPercentage = Math.min((int) (previousRatio * 100.0), 100);
                            int percentageDownloaded = getPercentageDownloaded(downloadable, (int) existingFileLength, trackIncrementSize, tocArray);
                            // Free space is checked before each write. A low reading throws before
                            // the chunk is written; FreeSpaceIsLowException is on the caller's
                            // retry list, so the task waits and the file resumes later from its
                            // length on disk.
                            if (Utility.freeSpaceIsLow(true)) {
                                throw new FreeSpaceIsLowException();
                            } else {
                                fileOutputStream.write(data, 0, bytesRead);
                                mNumBytesDownloaded += bytesRead;
                                existingFileLength += bytesRead;
                                // For example, a program total of 10000000 bytes with 2500000
                                // counted gives a ratio of 0.25, which becomes 25 percent. The
                                // float division keeps the fraction before the cast truncates it.
                                double programRatio = (float) mNumBytesDownloaded / programTotalDownloadSize;
                                int floatPercentage = (int) (programRatio * 100.0);
                                int percentage = Math.min(floatPercentage, 100);
                                int trackPercentage = getPercentageDownloaded(downloadable, (int) existingFileLength, trackIncrementSize, tocArray);


                                // If 500ms has elapsed since last publish progress and a percentage
                                // has changed, do another one
                                if (((SystemClock.elapsedRealtime() - lastPublishTime) > 500)
                                        && ((percentage != previousPercentage) || (trackPercentage != percentageDownloaded))) {
                                    // lastPublishTime starts at 0, so the first changed value
                                    // after reading begins is published at once; after that, at
                                    // most one update goes out per 500 ms.
                                    publishProgress(percentage, trackPercentage, downloadableIndex);
                                    lastPublishTime = SystemClock.elapsedRealtime();
                                }
                                // For GRN audio without a TOC, the partly written file is
                                // inspected only once, after more than 100000 bytes. If a TOC is
                                // found, later track percentages come from it.
                                if ((mDownloadType == Downloadable.Type.GrnAudioFile) && (tocArray == null) && (existingFileLength > 100000) && (!checkedForTocOnce)) {
                                    checkedForTocOnce = true;
                                    tocArray = getTocEntriesForMp3File(path);
                                    if (tocArray == null) {
                                        Log.d(LOG_TAG, "NO TOC: " + existingFileLength);
                                    } else {
                                        Log.d(LOG_TAG, "HAVE TOC: " + existingFileLength);
                                    }
                                }
                            }
                        }

                        // Final progress tick for the completed track
                        double finalRatio = (float) mNumBytesDownloaded / mDownloadableList.getTotalExpectedFileSize();
                        int finalPercentage = (int) (finalRatio * 100.0);
                        // Once the stream ends, the track is reported at 100 and the program at
                        // its byte ratio, capped at 100.
                        publishProgress(Math.min(finalPercentage, 100), 100, downloadableIndex);
                    }

                    // Success is logged even when the server reported the file as already complete
                    // and no body was read; bytesReadTotal is then 0.
                    long httpRequestDuration = (new Date().getTime() - httpRequestStartDate.getTime());
                    FBATrackingHelper.getInstance().logHTTPRequestSuccessEvent(LOG_TAG, requestType, url, fileExists, seekPos, contentLength, bytesReadTotal, eventLoggingInfo);
                    FBATrackingHelper.getInstance().logDownloadFileEvent(LOG_TAG, url, downloadable.getMediaTypeForLogging(), downloadable.getMediaIdForLogging(), downloadable.getMediaQualityForLogging(), FeedUtils.getTimeAsUtcString(httpRequestStartDate), httpRequestDuration, contentLength, bytesReadTotal, FBATrackingHelper.DownloadFileResult.resultSuccess, null, null, downloadable.getAgency());
                }
                // This try-bracket is to catch primarily "timeout" exceptions
                catch (IOException ex) {

                    // Log this download
                    if (!isCancelled()) {
                        // If the download operation resulted in an exception and was not cancelled by the user,
                        // supply an appropriate result code for downloadFileEvent logging
                        if (ex instanceof SocketTimeoutException) {

                            long httpRequestDuration = (new Date().getTime() - httpRequestStartDate.getTime());

                            // Timeouts and other failures are logged as different event types,
                            // with the exception's class name and message. In every branch the
                            // exception is rethrown afterwards, so doInBackground still applies
                            // its retry-or-error rule.
                            FBATrackingHelper.getInstance().logHTTPRequestTimeoutEvent(LOG_TAG, requestType, url, ex, fileExists, seekPos, contentLength, bytesReadTotal, eventLoggingInfo);
                            FBATrackingHelper.getInstance().logDownloadFileEvent(LOG_TAG, url,
                                    downloadable.getMediaTypeForLogging(),
                                    downloadable.getMediaIdForLogging(),
                                    downloadable.getMediaQualityForLogging(),
                                    FeedUtils.getTimeAsUtcString(httpRequestStartDate),
                                    httpRequestDuration,
                                    contentLength,
                                    bytesReadTotal,
                                    FBATrackingHelper.DownloadFileResult.resultError,
                                    ex.getMessage(),
                                    ex.getClass().getSimpleName(),
                                    downloadable.getAgency());

                        } else {

                            long httpRequestDuration = (new Date().getTime() - httpRequestStartDate.getTime());

                            // other exception
                            FBATrackingHelper.getInstance().logHTTPRequestFailedEvent(LOG_TAG, requestType, url, ex, fileExists, seekPos, contentLength, bytesReadTotal, eventLoggingInfo);
                            FBATrackingHelper.getInstance().logDownloadFileEvent(LOG_TAG, url,
                                    downloadable.getMediaTypeForLogging(),
                                    downloadable.getMediaIdForLogging(),
                                    downloadable.getMediaQualityForLogging(),
                                    FeedUtils.getTimeAsUtcString(httpRequestStartDate),
                                    httpRequestDuration,
                                    contentLength,
                                    bytesReadTotal,
                                    FBATrackingHelper.DownloadFileResult.resultError,
                                    ex.getLocalizedMessage(),
                                    ex.getClass().getSimpleName(),
                                    downloadable.getAgency());
                        }

                        if (ex.getLocalizedMessage() != null) {
                            Log.e(LOG_TAG, ex.getLocalizedMessage());
                        }
                        Log.e(LOG_TAG, "Error downloading URL: " + NetworkHelper.getLogCatURLString(url));
                        Log.e(LOG_TAG, Log.getStackTraceString(ex));
                    } else {
                        // cancelled
                        long httpRequestDuration = (new Date().getTime() - httpRequestStartDate.getTime());
                        // An IOException raised after the task was cancelled, such as an
                        // interrupted read, is logged as a cancelled download rather than as an
                        // error.
                        FBATrackingHelper.getInstance().logHTTPRequestCancelledEvent(LOG_TAG, requestType, url, fileExists, seekPos, contentLength, bytesReadTotal, eventLoggingInfo);
                        Log.d(LOG_TAG, "Cancelled due to user request or a pause request (e.g. free space or slow network)");
                        FBATrackingHelper.getInstance().logDownloadFileEvent(LOG_TAG, url, downloadable.getMediaTypeForLogging(), downloadable.getMediaIdForLogging(), downloadable.getMediaQualityForLogging(), FeedUtils.getTimeAsUtcString(httpRequestStartDate), httpRequestDuration, contentLength, bytesReadTotal, FBATrackingHelper.DownloadFileResult.resultCancelled, null, null, downloadable.getAgency());
                    }

                    // Re-throw the exception for the calling context to deal with
                    throw ex;
                }
                finally {
                    // Closing in finally covers every exit, including the early false return that
                    // already closed both streams. Errors while closing are ignored.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException ex) {}
                }
            }

            ///////////////////////////////////////////////////////////
            // Various size validity tests/checks
            ///////////////////////////////////////////////////////////
            switch (mDownloadType) {
                // After the transfer, a GRN track must carry an ID3v1 tag, or the download counts
                // as cut short. Only GRN tracks update the Tracks and Programs tables, in that
                // order, and queue the server's file name for a rename.
                case GrnAudioFile:
                    if (!Utility.mp3FileHasID3V1Tag(path)) {
                        throw new IOException("GRN Stream read terminated prematurely - due to timeout?");
                    }
                    updateDBForDownloadedTrack(downloadable, existingFileLength);
                    updateDBForDownloadedProgram(downloadable);
                    queueTrackFileToBeRenamedAtNextRestart(downloadable, newFileNameRequest);
                    break;

                case DblAudioFile:
                case DbpV2AudioFile:
                case DbpV4AudioFile:
                    // DBL and DBP files under 1000 bytes are rejected. This plain IOException is
                    // not on the retry list, so the entry becomes Error. Video files get no check
                    // here.
                    if (new File(path).length() < 1000) {
                        throw new IOException("DBL or DBP Stream read terminated prematurely - due to timeout?");
                    }
                    break;

                default:
                    break;
            }

            return true;
        }

        /**
         * Without a TOC, the byte ratio is rounded down to a multiple of trackIncrementSize:
         * 3700000 of 10000000 bytes is 37, which an increment of 5 turns into 35. An unknown
         * expected size gives 0. With a TOC, the result comes from where the length falls in the
         * TOC.
         */
        private int getPercentageDownloaded(Downloadable downloadable, int currentOutputFileLength, int trackIncrementSize, int[] tocArray) {
            if (tocArray == null) {
                if (downloadable.getExpectedFileSize() > 0) {
                    double ratio = (float) currentOutputFileLength / downloadable.getExpectedFileSize();
                    int floatPercentage = (int) (ratio * 100.0);
                    return Math.min((floatPercentage / trackIncrementSize) * trackIncrementSize, 100);
                } else {
                    return 0;
                }
            } else {
                // Arrays.binarySearch returns the index on an exact hit and -(insertion point) - 1
                // otherwise. A length between entries 41 and 42 therefore yields -43, and the
                // method returns 43; every result is capped at 100.
                int resultIndex = Arrays.binarySearch(tocArray, currentOutputFileLength);
                if (resultIndex >= 0) {
                    // Found an exact match
                } else {
                    // if so, index = -N - 1 where N is the index of the next biggest element (if any) in the array
                    int sizeNextHighestDownloadableEntry = Math.abs(resultIndex);
                }
                return Math.min(Math.abs(resultIndex), 100);
            }
        }

        private long getSeekOffsetFromContentRange(String contentRangeText, long fileLengthOnDevice) throws IOException {
            long seekOffset = 0;
            if (contentRangeText != null) {
                Log.d(LOG_TAG, "Content-Range is: " + contentRangeText);
                int firstSpace = contentRangeText.indexOf(" ");
                int firstDash = contentRangeText.indexOf("-");
                int firstSlash = contentRangeText.indexOf("/");
                String temp;
                if ((firstSpace > 0) && (firstDash > firstSpace)) {
                    temp = contentRangeText.substring(firstSpace + 1, firstDash);
                    String temp2 = temp.trim();
                    seekOffset = Long.valueOf(temp2);
                    if (seekOffset > fileLengthOnDevice) {
                        throw new IOException("HTTP response returns range that starts beyond current file length");
                    }
                } else if ((firstSlash == 1) && (contentRangeText.substring(0, firstSlash).trim().equals("*"))) {
                    Log.d(LOG_TAG, "Server reports we are already at EOF, i.e whole file has been downloaded");
                    seekOffset = Long.MAX_VALUE;
                } else {
                    throw new IOException("Malformed content for Content-Range: " + contentRangeText);
                }
            }
            Log.d(LOG_TAG, "seekOffset = " + seekOffset);
            return seekOffset;
        }

        /**
         * Takes everything after the first "filename=", so attachment; filename="track01.mp3"
         * yields track01.mp3 once one leading and one trailing quote are removed. It returns null
         * for a remainder under 3 characters, for an inner quote, for a slash or backslash, and
         * for "." or "..", so only a plain name with no directory part is returned.
         */
        private String extractFileNameFromContentDisposition(String contentDispositionText) {
            String fileName = null;

            if (contentDispositionText == null) {
                return fileName;
            }

            int contentFileNamePos = contentDispositionText.indexOf("filename=");
            if (contentFileNamePos < 0) {
                return fileName;
            }

            fileName = contentDispositionText.substring(contentFileNamePos + "filename=".length());
            if (fileName.length() < 3) {
                return null;
            }

            if (fileName.startsWith("\"")) {
                fileName = fileName.substring(1);
            }
            if (fileName.endsWith("\"")) {
                fileName = fileName.substring(0, fileName.length() - 1);
            }

            if (fileName.contains("\"")) {
                return null;
            }

            if (fileName.contains("/") || fileName.contains("\\") || fileName.equals(".") || fileName.equals("..")) {
                return null;
            }

            return fileName;
        }

        // Attempts to return the array of TOC entries from the mp3 file specified by path. If the
        // file is not an mp3 file or has no TOC, null is returned.
        private int[] getTocEntriesForMp3File(String path) {
            int[] tocArray = null;
            if (path.endsWith(".mp3")) {
                // Any Throwable from the mp3 parser is swallowed, so a partly written or
                // unreadable file just yields no TOC and the byte ratio stays in use.
                try {
                    Mp3File mp3 = new Mp3File(path);
                    if (mp3.hasToc()) {
                        tocArray = mp3.readToc();
                    }
                } catch (Throwable t) {
                }
            }
            return tocArray;
        }

        /**
         * Nothing is queued when the server gave no name or the same name as the current file.
         * Otherwise the old and new names are stored with the program and track ids, to be renamed
         * later.
         */
        private void queueTrackFileToBeRenamedAtNextRestart(Downloadable downloadable, String newFileNameRequest) {
            if (newFileNameRequest == null) {
                return;
            }


            String path = downloadable.getDestinationFilePath();
            File f = new File(path);
            if (f.getName().equals(newFileNameRequest)) {
                return;
            }

            Log.d(LOG_TAG, "Queue file rename from " + f.getName() + " to " + newFileNameRequest);
            UserPreferencesV2.getInstance().addToTrackFileRenameOps(mProgramId, downloadable.getTrackId(), f.getName(), newFileNameRequest);
        }

        /**
         * Marks a real cancel: clearing mPauseRequested makes the cancellation path drop the
         * program list as well as the task.
         */
        public void requestCancel() {
            mCancelRequested = true;
            mPauseRequested = false;
        }

        /**
         * Marks a pause: the cancellation path keeps the program list so resumeDownloading can
         * start a new task for it.
         */
        public void requestPause() {
            mCancelRequested = false;
            mPauseRequested = true;
        }

        /**
         * Marks the track as downloaded and stores its final length, holding the helper's database
         * lock so writes from other tasks are serialized. The database handle is closed after the
         * single statement.
         */
        private void updateDBForDownloadedTrack(Downloadable downloadable, long fileLength) {
            FiveFishDatabaseHelper db = new FiveFishDatabaseHelper();
            synchronized (db.getDbLock()) {
                SQLiteDatabase dbWrite = db.getWritableDatabase();
                String stmtStr = "UPDATE Tracks SET track_downloaded = 1, track_size=? WHERE grn_program_id = ? AND Track_id = ?;";
                SQLiteStatement stmt = dbWrite.compileStatement(stmtStr);
                stmt.bindLong(1, fileLength);
                stmt.bindString(2, mProgramId);
                stmt.bindLong(3, downloadable.getTrackId());
                stmt.execute();
                dbWrite.close();
            }
        }

        /**
         * Marks the program as downloaded only when its number_tracks equals the count of its
         * downloaded tracks, so it must run after the track update. With 12 tracks and 11 marked,
         * the row is left unchanged.
         */
        private void updateDBForDownloadedProgram(Downloadable downloadable) {
            FiveFishDatabaseHelper db = new FiveFishDatabaseHelper();
            synchronized (db.getDbLock()) {
                SQLiteDatabase dbWrite = db.getWritableDatabase();
                String stmtStr = "UPDATE Programs SET downloaded = 1 WHERE grn_program_id = ? AND number_tracks = (SELECT COUNT(1) FROM Tracks WHERE grn_program_id = ? AND track_downloaded=1);";
                SQLiteStatement stmt = dbWrite.compileStatement(stmtStr);
                stmt.bindString(1, mProgramId);
                stmt.bindString(2, mProgramId);
                stmt.execute();
                dbWrite.close();
            }
        }

        /**
         * The directory part is the path minus the file name, so /a/b/t.mp3 gives /a/b/. The
         * result of mkdirs is ignored and success is judged by isDirectory, so a folder that
         * already exists also counts.
         */
        private boolean createDirsForFilePath(String path) {
            boolean OK = false;
            File file = new File(path);
            String fileName = file.getName();
            String dirName = path.substring(0, path.length() - fileName.length());
            File dirFile = new File(dirName);
            dirFile.mkdirs();
            if (dirFile.isDirectory()) {
                OK = true;
            }
            return OK;
        }

        //==============================================================================================================
        // Notification handling
        //==============================================================================================================

        private void cancelDownloadNotification() {
            // mNotificationId stays 0 until a notification has been posted, so a task that never
            // showed one cancels nothing.
            if (mNotificationId != 0) {
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(mNotificationId);
            }
        }

        /**
         * Builds an ongoing notification from two copies of the same custom layout. The builder
         * and views are kept in fields so updateDownloadNotificationWithProgress can change them
         * later. The id comes from the program id with track 0, so each later notification for
         * this program replaces the earlier one.
         */
        private void sendDownloadInProgressNotification(int percentage) {
            long when = System.currentTimeMillis();
            mBuilder = new NotificationCompat.Builder(mContext, "DEFAULT_NOTIFICATION_CHANNEL_ID");
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            mBuilder.setTicker("");
            mBuilder.setWhen(when);
            mBuilder.setOngoing(true);

            // Create an intent to launch the app and go straight to the download page
            // if the user taps the notification.
            Intent notificationIntent = null;
            // A tap opens the screen that matches the download type, with ProgramId and
            // download=true as extras. An unknown type returns before anything is posted, leaving
            // mNotification null so that later progress updates are skipped.
            switch (mDownloadType) {
                case GrnAudioFile:
                    notificationIntent = new Intent(mContext, ProgramDetailActivity.class);
                    break;
                case DblAudioFile:
                case DbpV2AudioFile:
                case DbpV4AudioFile:
                    notificationIntent = new Intent(mContext, DbpViewerActivity.class);
                    break;
                case GrnVideoFile:
                    notificationIntent = new Intent(mContext, GrnVideoDetailActivity.class);
                    break;
                case JfVideoFile:
                    notificationIntent = new Intent(mContext, JFVideoDetailActivity.class);
                    break;
                default:
                    return;
            }

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("ProgramId", mProgramId);
            notificationIntent.putExtra("download", true);

            // Using the current time as the request code gives each PendingIntent its own
            // identity, so a tap does not reuse the extras of an earlier notification's intent.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis() /* requestCode */, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);

            mRemoteViewsSml = new RemoteViews(mContext.getPackageName(), net.landerio.fivefish.R.layout.download_notification);
            mRemoteViewsBig = new RemoteViews(mContext.getPackageName(), net.landerio.fivefish.R.layout.download_notification);
            // Picks the v21 icon above KitKat and the ics icon otherwise; both views get the same
            // icon.
            int iconResId = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? net.landerio.fivefish.R.drawable.download_v21 : net.landerio.fivefish.R.drawable.download_ics;
            mRemoteViewsSml.setImageViewResource(R.id.notificationLargeIcon, iconResId);
            mRemoteViewsBig.setImageViewResource(R.id.notificationLargeIcon, iconResId);

            String title = mProgramName;
            String subTitle = "";
            String time = DateUtils.formatDateTime(DownloadService.this, when, DateUtils.FORMAT_SHOW_TIME);

            mRemoteViewsSml.setTextViewText(R.id.notificationTitle, title);
            mRemoteViewsBig.setTextViewText(R.id.notificationTitle, title);
            mRemoteViewsSml.setTextViewText(R.id.notificationSubTitle, subTitle);
            mRemoteViewsBig.setTextViewText(R.id.notificationSubTitle, subTitle);
            mRemoteViewsSml.setTextViewText(R.id.notificationProgressText, "0%");
            mRemoteViewsBig.setTextViewText(R.id.notificationProgressText, "0%");
            mRemoteViewsSml.setTextViewText(R.id.notificationTime, time);
            mRemoteViewsBig.setTextViewText(R.id.notificationTime,  time);
            mRemoteViewsSml.setProgressBar(R.id.notificationProgressBar, 100, 0, false);
            mRemoteViewsBig.setProgressBar(R.id.notificationProgressBar, 100, 0, false);
            // The collapsed view shows the progress row only up to Lollipop, while the expanded
            // view always shows it. The large icon is hidden from Android 12L (S_V2) onward.
            boolean showProgressRow = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP);
            mRemoteViewsSml.setViewVisibility(R.id.notificationProgressHolder, showProgressRow ? View.VISIBLE : View.GONE);
            mRemoteViewsBig.setViewVisibility(R.id.notificationProgressHolder, View.VISIBLE);
            boolean showIcon = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2);
            mRemoteViewsSml.setViewVisibility(R.id.notificationLargeIcon, showIcon ? View.VISIBLE : View.GONE);
            mRemoteViewsBig.setViewVisibility(R.id.notificationLargeIcon, showIcon ? View.VISIBLE : View.GONE);

            mBuilder.setCustomContentView(mRemoteViewsSml);
            mBuilder.setCustomBigContentView(mRemoteViewsBig);

            mNotificationId = ProgramCommon.getNotificationIdForProgramAndTrack(mProgramId, 0 /* trackId */);
            mNotification = mBuilder.build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(null, mNotificationId, mNotification);
        }

        /**
         * Replaces the in-progress notification, under the same id, with an auto-cancelling result
         * notification. For GRN audio, a 404 sends the tap to the 404 resolver screen instead of
         * the program screen.
         */
        private void sendDownloadCompleteNotification(boolean success, boolean is404Error) {
            long when = System.currentTimeMillis();
            mBuilder = new NotificationCompat.Builder(mContext, "DEFAULT_NOTIFICATION_CHANNEL_ID");
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            mBuilder.setTicker("");
            mBuilder.setWhen(when);
            mBuilder.setAutoCancel(true);

            // Create an intent to launch the app and go straight to the download page
            // if the user taps the notification.
            Intent notificationIntent = null;
            if ((is404Error) && (mDownloadType == Downloadable.Type.GrnAudioFile)) {
                notificationIntent = new Intent(mContext, Track404ResolverActivity.class);
            } else {
                switch (mDownloadType) {
                    case GrnAudioFile:
                        notificationIntent = new Intent(mContext, ProgramDetailActivity.class);
                        break;
                    case DblAudioFile:
                    case DbpV2AudioFile:
                    case DbpV4AudioFile:
                        notificationIntent = new Intent(mContext, DbpViewerActivity.class);
                        break;
                    case GrnVideoFile:
                        notificationIntent = new Intent(mContext, GrnVideoDetailActivity.class);
                        break;
                    case JfVideoFile:
                        notificationIntent = new Intent(mContext, JFVideoDetailActivity.class);
                        break;
                    default:
                        return;
                }
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("ProgramId", mProgramId);
            notificationIntent.putExtra("download", true);

            PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis() /* requestCode */, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);

            mRemoteViewsSml = new RemoteViews(mContext.getPackageName(), net.landerio.fivefish.R.layout.download_notification);
            mRemoteViewsBig = new RemoteViews(mContext.getPackageName(), net.landerio.fivefish.R.layout.download_notification);
            int iconResId = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? net.landerio.fivefish.R.drawable.download_done_v21 : net.landerio.fivefish.R.drawable.download_done_ics;
            mRemoteViewsSml.setImageViewResource(R.id.notificationLargeIcon, iconResId);
            mRemoteViewsBig.setImageViewResource(R.id.notificationLargeIcon, iconResId);
            boolean showIcon = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2);
            mRemoteViewsSml.setViewVisibility(R.id.notificationLargeIcon, showIcon ? View.VISIBLE : View.GONE);
            mRemoteViewsBig.setViewVisibility(R.id.notificationLargeIcon, showIcon ? View.VISIBLE : View.GONE);

            String title = mProgramName;
            // The subtitle shows the succeeded or failed string, and the progress text is cleared
            // because no percentage applies any more.
            String subTitle = mContext.getResources().getString(success ? R.string.download_result_succeeded : R.string.download_result_failed);
            String time = DateUtils.formatDateTime(DownloadService.this, when, DateUtils.FORMAT_SHOW_TIME);

            mRemoteViewsSml.setTextViewText(R.id.notificationTitle, title);
            mRemoteViewsBig.setTextViewText(R.id.notificationTitle, title);
            mRemoteViewsSml.setTextViewText(R.id.notificationSubTitle, subTitle);
            mRemoteViewsBig.setTextViewText(R.id.notificationSubTitle, mContext.getResources().getString(!success ? R.string.download_result_failed : R.string.download_result_succeeded));
            mRemoteViewsSml.setTextViewText(R.id.notificationProgressText, "");
            mRemoteViewsBig.setTextViewText(R.id.notificationProgressText, "");
            mRemoteViewsSml.setTextViewText(R.id.notificationTime, time);
            mRemoteViewsBig.setTextViewText(R.id.notificationTime, time);
            mRemoteViewsSml.setViewVisibility(R.id.notificationProgressHolder, View.VISIBLE);
            mRemoteViewsBig.setViewVisibility(R.id.notificationProgressHolder, View.VISIBLE);
            mRemoteViewsSml.setViewVisibility(R.id.notificationProgressBar, View.GONE);
            mRemoteViewsBig.setViewVisibility(R.id.notificationProgressBar, View.GONE);

            mBuilder.setCustomContentView(mRemoteViewsSml);
            mBuilder.setCustomBigContentView(mRemoteViewsBig);

            mNotificationId = ProgramCommon.getNotificationIdForProgramAndTrack(mProgramId, 0 /* trackId */);
            mNotification = mBuilder.build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(null, mNotificationId, mNotification);
        }

        /**
         * Does nothing if less than 1000 ms have passed since the last refresh; a skipped value is
         * simply replaced by a later one. It needs the builder and views made by
         * sendDownloadInProgressNotification, which is why callers check mNotification first. It
         * then rebuilds and reposts under the same id.
         */
        private void updateDownloadNotificationWithProgress(int percentage, String subtitle) {
            long when = System.currentTimeMillis();

            if (when < (mTimeOfLastNotificationUpdate + 1000)) {
                return;
            }
            mTimeOfLastNotificationUpdate = when;

            mRemoteViewsSml.setProgressBar(R.id.notificationProgressBar, 100, percentage, false);
            mRemoteViewsSml.setTextViewText(R.id.notificationSubTitle, subtitle);
            mRemoteViewsSml.setTextViewText(R.id.notificationProgressText, String.format("%d%%", percentage));
            if (mRemoteViewsBig != null) {
                mRemoteViewsBig.setProgressBar(R.id.notificationProgressBar, 100, percentage, false);
                mRemoteViewsBig.setTextViewText(R.id.notificationSubTitle, subtitle);
                mRemoteViewsBig.setTextViewText(R.id.notificationProgressText, String.format("%d%%", percentage));
            }
            mNotification = mBuilder.build();

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(null, mNotificationId, mNotification);

        }
    }



    /**
     * Marker exception with no message. doInBackground recognises it by its simple class name and
     * treats it as a reason to wait and retry.
     */
    private class FreeSpaceIsLowException extends IOException{

        public FreeSpaceIsLowException() {
        }
    }

    /**
     * Called with the mProgramsBeingDownloaded lock held. A live task is flagged as a cancel, not
     * a pause, and then cancelled, so its cancellation path drops the program list as well. A
     * program with no task, such as a paused one, is removed here directly. The stored track list
     * is cleared in every case, even for an id with no record.
     */
    private void cancelProgramDownload(String programId) {
        if (programId != null) {
            DownloadableList p = mProgramsBeingDownloaded.get(programId);
            if (p != null) {
                DownloadTask task = mProgramDownloadTasks.get(programId);
                if (task != null) {
                    if (task.getStatus() != AsyncTask.Status.FINISHED) {
                        task.requestCancel();
                        task.cancel(true);
                    }

                }
                else {
                    // There is no task for programId. We'll treat it is "cancelled" from a UI / user
                    // perspective.
                    removeRecordOfProgramDownloadInProgress(programId,false /* pauseRequested */);
                }
            }
            updateDownloadableTracksForProgram(programId, null);
        }
    }

    /**
     * Only unfinished tasks are touched. requestPause comes before cancel so that the task's end
     * keeps the program list for resumeDownloading.
     */
    private void pauseProgramDownload(String programId) {
        if (programId != null) {
            DownloadableList p = mProgramsBeingDownloaded.get(programId);
            if (p != null) {
                DownloadTask task = mProgramDownloadTasks.get(programId);
                if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
                    task.requestPause();
                    task.cancel(true);
                }
            }
        }
    }

    /**
     * Always drops the task entry. Only an ending that is not a pause also drops the program list
     * and clears the stored track ids. The status broadcast for the program is sent after the lock
     * is released, so listeners see the program either gone or still listed after a pause.
     */
    private void removeRecordOfProgramDownloadInProgress(String programId, boolean pauseRequested) {
        synchronized (mProgramsBeingDownloaded) {
            mProgramDownloadTasks.remove(programId);
            if (!pauseRequested) {
                mProgramsBeingDownloaded.remove(programId);
                updateDownloadableTracksForProgram(programId, null);
            }
        }
        sendStatusBroadcastForOneProgram(programId);
    }

    /**
     * Only programs with a live task have a notification to cancel here; paused programs are
     * skipped.
     */
    private void cancelAllDownloadNotifications() {
        synchronized (mProgramsBeingDownloaded) {
            Set<String> keys = mProgramsBeingDownloaded.keySet();
            for (String programId : keys) {
                DownloadTask task = mProgramDownloadTasks.get(programId);
                if (task != null) {
                    task.cancelDownloadNotification();
                }
            }
        }
    }

    /**
     * Stores the track ids still needing download for a program, where null clears the list. If
     * the stored list already holds id 2000, that id is appended to the new list (a new list is
     * created when null was passed), so it survives every rewrite. The preference lock keeps the
     * read and the write together.
     */
    private void updateDownloadableTracksForProgram(String programId, ArrayList<Integer> trackIdsRequiringDownload) {
        synchronized (UserPreferencesV2.getInstance().getDownloadableProgramsLock()) {
            // Keep track id 2000 in the stored list if it is already there
            ArrayList<Integer> previouslyDownloadedTracks = UserPreferencesV2.getInstance().getDownloadableTracksForProgram(programId);
            if (previouslyDownloadedTracks.contains(2000)) {
                if (trackIdsRequiringDownload == null) {
                    trackIdsRequiringDownload = new ArrayList<>();
                }
                trackIdsRequiringDownload.add(2000);
            }
            UserPreferencesV2.getInstance().setDownloadableTracksForProgram(programId, trackIdsRequiringDownload);
        }
    }

    //==============================================================================================================
    // Command handling methods (doCmd...)
    // These methods run on the service's worker thread
    //==============================================================================================================

    private void doCmdCancelDownloads(Intent intent) {
        // A missing id list means cancel everything. The key set is copied first because
        // cancelProgramDownload can remove entries from the map while the loop is running.
        ArrayList<String> programIds = intent.getStringArrayListExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_IDS");
        synchronized (mProgramsBeingDownloaded) {
            if (programIds == null) {
                Set<String> keys = mProgramsBeingDownloaded.keySet();
                for (String programId : new ArrayList<>(keys)) {
                    cancelProgramDownload(programId);
                }
            } else {
                for (String programId : programIds) {
                    cancelProgramDownload(programId);
                }
            }
        }
    }

    private void doCmdDownloadProgram(Intent intent) {
        // The list arrives as a Parcelable extra and is tagged with the program id and name before
        // use. Those names are what resumeDownloading later reads back.
        DownloadableList downloadableList = intent.getParcelableExtra("DOWNLOADABLELIST_TYPE");
        String programId = intent.getStringExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
        String programName = intent.getStringExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_NAME");

        // Update the DownloadableList with program info
        downloadableList.setProgramId(programId);
        downloadableList.setProgramName(programName);


        // An empty list is rejected here because the DownloadTask constructor reads the type of
        // the first entry. The list has already been tagged by this point, but it is never stored.
        if (downloadableList.getDownloadables().size() == 0) {
            Log.w(LOG_TAG, "doCmdDownloadProgram was passed a DownloadableList with an empty array of Downloadables. ProgramId=" + programId);
            return;
        }

        synchronized (mProgramsBeingDownloaded) {
            // A new program is stored and, unless downloading is paused, given a task, and the
            // monitoring thread is started if it is not running yet. While paused, the program
            // only waits in the map for resumeDownloading. For a program already present, the new
            // entries are merged by track id into the existing list, and the running task sees
            // them on its next selection pass.
            if (!mProgramsBeingDownloaded.containsKey(programId)) {
                mProgramsBeingDownloaded.put(programId, downloadableList);
                if (!mDownloadingIsPaused) {
                    DownloadTask task = new DownloadTask(programId, programName, downloadableList);
                    task.executeConcurrently();
                    mProgramDownloadTasks.put(programId, task);
                    startNetworkMonitoringTimer();
                }
            } else {
                // Program is already being downloaded.
                // Merge in the new tracks requested into existing download.
                final DownloadableList downloadableListBeingDownloaded = mProgramsBeingDownloaded.get(programId);
                downloadableListBeingDownloaded.mergeNewDownloadablesByTrackId(downloadableList);
            }
            // Runs for both new and merged programs, so the stored track ids match the list that
            // is now in the map.
            updateDownloadableTracksForProgram(programId, mProgramsBeingDownloaded.get(programId).getTrackIdsRequiringDownload());
        }

    }

    /**
     * Pauses every program first, then posts the paused notification, whose text comes from the
     * pause mode the sender stored beforehand.
     */
    private void doCmdPause(Intent intent) {
        pauseDownloading();
        sendDownloadPausedNotification();
    }

    /**
     * Restarts the programs that have no task, then removes the paused notification with id -2.
     */
    private void doCmdResume(Intent intent) {
        resumeDownloading();
        cancelDownloadPausedNotification();
    }

    /**
     * Without a program id, the status of every program is broadcast; with one, only that
     * program's status is broadcast.
     */
    private void doCmdRequestStatus(Intent intent) {
        String programId = intent.getStringExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
        if (programId == null) {
            sendStatusBroadcastForAllDownloads();
        } else {
            sendStatusBroadcastForOneProgram(programId);
        }
    }

    //==============================================================================================================
    // Notification Handling
    //==============================================================================================================
    private void cancelDownloadPausedNotification() {
        // Removes the paused notification, which always uses the fixed id -2.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(-2);
    }

    private void sendDownloadPausedNotification() {
        // At most one of these three flags is true. Any other mode, such as a user pause, gets the
        // generic subtitle.
        boolean isPausedDueToFreeSpace = (UserPreferencesV2.getInstance().getDownloadPauseMode() == UserPreferencesV2.DownloadPauseMode.PausedDueToFreeSpace);
        boolean isPausedDueToSlowNetwork = (UserPreferencesV2.getInstance().getDownloadPauseMode() == UserPreferencesV2.DownloadPauseMode.PausedDueToSlowNetwork);
        boolean isPausedDueToNetworkDisconnected = (UserPreferencesV2.getInstance().getDownloadPauseMode() == UserPreferencesV2.DownloadPauseMode.PausedDueToNetworkDisconnected);


        long when = System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "DEFAULT_NOTIFICATION_CHANNEL_ID");
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setTicker(String.format(getString(R.string.notification_downloads_paused_ticker_format), getString(R.string.notification_app_label)));
        builder.setWhen(when);

        String title = String.format(getString(R.string.notification_downloads_paused_title_format), getString(R.string.notification_app_label));
        String subTitle = (isPausedDueToFreeSpace ? getString(R.string.notification_downloads_paused_storage_full) :
                             (isPausedDueToSlowNetwork ? getString(R.string.notification_downloads_paused_slow_network) :
                                 (isPausedDueToNetworkDisconnected ? getString(R.string.notification_downloads_paused_network_disconnected) :
                                     getString(R.string.notification_downloads_paused_generic))));
        String time = DateUtils.formatDateTime(DownloadService.this, when, DateUtils.FORMAT_SHOW_TIME);

        Log.d(LOG_TAG, "Send notification with title=" + title + " and subtitle=" + subTitle);

        // A tap opens the download manager screen, with the three pause reasons as boolean extras.
        Intent notificationIntent = new Intent(DownloadService.this, DownloadManagerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("pausedDueToFreeSpace", isPausedDueToFreeSpace);
        notificationIntent.putExtra("pausedDueToSlowNetwork", isPausedDueToSlowNetwork);
        notificationIntent.putExtra("pausedDueToNetworkDisconnected", isPausedDueToNetworkDisconnected);
        PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, (int)System.currentTimeMillis() /* requestCode */, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.download_notification);
        int iconResId = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? R.drawable.download_done_v21 : R.drawable.download_done_ics;

        remoteViews.setTextViewText(R.id.notificationTitle, title);
        remoteViews.setTextViewText(R.id.notificationSubTitle, subTitle);
        remoteViews.setTextViewText(R.id.notificationProgressText, "");
        remoteViews.setTextViewText(R.id.notificationTime, time);
        remoteViews.setViewVisibility(R.id.notificationProgressHolder, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.notificationProgressBar, View.GONE);
        remoteViews.setImageViewResource(R.id.notificationLargeIcon, iconResId);
        boolean showIcon = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2);
        remoteViews.setViewVisibility(R.id.notificationLargeIcon, showIcon ? View.VISIBLE : View.GONE);

        builder.setCustomContentView(remoteViews);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the fixed id -2, so a repeated pause replaces the earlier notice rather
        // than adding a new one.
        notificationManager.notify(null, -2, builder.build());

        // Issue toast as well
        Toast.makeText(getApplicationContext(), title + ": " + subTitle, Toast.LENGTH_SHORT).show();
    }

    //==============================================================================================================
    // Android Local Broadcast Manager methods
    //==============================================================================================================

    private void sendProgressBroadcast(String programId, int trackId, String title, int programPercent, int trackPercent) {
        // Carries program and track percentages, the track title and the ids, so a listener can
        // update both a program row and a track row from one message.
        Intent intent = new Intent("net.landerio.fivefishv2.downloadservice.PROGRESS");
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PERCENT_PROGRAM", programPercent);
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PERCENT_TRACK", trackPercent);
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_DESCRIPTION", title);
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", programId);
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_TRACK_ID", trackId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendStatusBroadcastForAllDownloads() {
        // Collects every program list under the lock and sends them together with the global pause
        // flag and EXTRA_ALL_DOWNLOADS=true.
        Intent intent = new Intent("net.landerio.fivefishv2.downloadservice.STATUS");
        ArrayList<DownloadableList> programs = new ArrayList<>();
        synchronized (mProgramsBeingDownloaded) {
            Set<String> keys = mProgramsBeingDownloaded.keySet();
            for (String programId : keys) {
                DownloadableList p = mProgramsBeingDownloaded.get(programId);
                if (p != null) {
                    programs.add(p);
                }
            }
            intent.putParcelableArrayListExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS", programs);
        }
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_IS_PAUSED", mDownloadingIsPaused);
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS", true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendStatusBroadcastForOneProgram(String programId) {
        // A program that is unknown or already removed sends an empty list along with its id; this
        // is how a finished or cancelled program shows up to listeners after
        // removeRecordOfProgramDownloadInProgress.
        Intent intent = new Intent("net.landerio.fivefishv2.downloadservice.STATUS");
        ArrayList<DownloadableList> programs = new ArrayList<>();
        synchronized (mProgramsBeingDownloaded) {
            DownloadableList p = mProgramsBeingDownloaded.get(programId);
            if (p != null) {
                programs.add(p);
            }
            intent.putParcelableArrayListExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS", programs);
        }
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_IS_PAUSED", mDownloadingIsPaused);
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS", false);
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", programId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendTrackCompleteBroadcast(String programId, int trackId) {
        // Sent once per finished file, from onProgressUpdate's completion marker.
        Intent intent = new Intent("net.landerio.fivefishv2.downloadservice.TRACK_COMPLETE");
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", programId);
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_TRACK_ID", trackId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendProgramDownloadCancelledBroadcast(String programId) {
        // Sent from onCancelled for both user cancels and pauses.
        Intent intent = new Intent("net.landerio.fivefishv2.downloadservice.PROGRAM_CANCELLED");
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", programId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendProgramCompleteBroadcast(String programId) {
        // Sent from onPostExecute whether the program succeeded or failed; the toast and
        // notification carry the outcome.
        Intent intent = new Intent("net.landerio.fivefishv2.downloadservice.PROGRAM_COMPLETE");
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", programId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    //==============================================================================================================
    // Miscellaneous methods
    //==============================================================================================================
    private void startNetworkMonitoringTimer() {
        // Starts the monitoring thread at most once for the service's lifetime. It runs the
        // free-space check and then the network check every 5000 ms, and stops when it sees the
        // interrupted flag at the top of the loop or gets InterruptedException during sleep.
        if (mNetworkMonitoringThread == null) {
            mNetworkMonitoringThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        boolean interruptReceived = false;

                        while ((!interruptReceived) && (!Thread.interrupted())) {
                            performLowFreeSpaceCheck();
                            performNetworkStatusCheck();
                            try {
                                Thread.sleep(5000);

                            } catch (InterruptedException e) {
                                Log.d(LOG_TAG, "DownloadService:NetworkMonitoringThread was interrupted");
                                interruptReceived = true;
                            }
                        }
                        Log.d(LOG_TAG, "DownloadService:NetworkMonitoringThread exited");
                    }
                },
            "DownloadService:NetworkMonitoringThread");
            mNetworkMonitoringThread.start();
        }
    }

    private void performLowFreeSpaceCheck() {
        // Runs on the monitoring thread and only records the pause mode and posts a command,
        // leaving the actual pause or resume to the worker thread. A low-space pause is undone
        // only while the stored mode still says PausedDueToFreeSpace, so a user or network pause
        // is never lifted here.
        final UserPreferencesV2 prefs = UserPreferencesV2.getInstance();
        if ((!mDownloadingIsPaused) && (mProgramDownloadTasks.size() > 0)) {
            if (Utility.freeSpaceIsLow(true)) {
                prefs.setDownloadPauseMode(UserPreferencesV2.DownloadPauseMode.PausedDueToFreeSpace);
                Intent pauseIntent = new Intent(DownloadService.this, DownloadService.class);
                pauseIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_PAUSE");
                sendInternalCommand(pauseIntent);
            }
        } else if ((mDownloadingIsPaused) && (!Utility.freeSpaceIsLow(true))) {
            if (prefs.getDownloadPauseMode() == UserPreferencesV2.DownloadPauseMode.PausedDueToFreeSpace) {
                prefs.setDownloadPauseMode(UserPreferencesV2.DownloadPauseMode.NotPaused);
                Intent resumeIntent = new Intent(DownloadService.this, DownloadService.class);
                resumeIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_RESUME");
                sendInternalCommand(resumeIntent);
            }
        }
    }

    private void performNetworkStatusCheck() {
        final UserPreferencesV2 prefs = UserPreferencesV2.getInstance();
        // Nothing is checked when there are no programs, or after a user pause.
        if ((mProgramsBeingDownloaded.size() == 0) ||
                ((mDownloadingIsPaused) && (prefs.getDownloadPauseMode() == UserPreferencesV2.DownloadPauseMode.PausedByUser))) {
            // Nothing to check when there are no downloads or the user has paused them
            return;
        }

        boolean networkIsConnected = NetworkConnectivity.networkIsConnected(getApplicationContext());
        String allowableDownloadNetworkClass = prefs.getAllowableDownloadNetworkClass();
        NetworkConnectivity.NetworkSpeedClass networkSpeedClass = NetworkConnectivity.getNetworkSpeedClass(getApplicationContext());

        if (((allowableDownloadNetworkClass.equals("ALL")) && (networkIsConnected)) || (mDownloadingIsPaused)) {
            // This branch is reached only while paused, with the ALL setting and no connection. It
            // takes no action, so the pause stays until a connection returns.
            if ((allowableDownloadNetworkClass.equals("ALL")) && (networkIsConnected == false)) {
                // download is currently config'ed for all networks, but device is disconnected

            }
            else if ((mDownloadingIsPaused) && (mProgramDownloadTasks.size() == 0)) {
                // download is paused
                // Network configuration changes have unpaused downloads if possible to do so
                boolean resumeDownload = false;
                // Resumes only if connected and the network class fits the setting: WIFI_ONLY
                // needs FAST, WIFI_3GPLUS needs FAST or MODERATE, and any other setting needs only
                // a connection. The stored pause must also be for a slow or missing network, so a
                // free-space pause is left to performLowFreeSpaceCheck.
                if ((networkIsConnected) &&
                        (allowableDownloadNetworkClass.equals("WIFI_ONLY") ? (networkSpeedClass == NetworkConnectivity.NetworkSpeedClass.NETWORK_SPEED_CLASS_FAST) :
                         (!allowableDownloadNetworkClass.equals("WIFI_3GPLUS") || (networkSpeedClass == NetworkConnectivity.NetworkSpeedClass.NETWORK_SPEED_CLASS_FAST) || networkSpeedClass == NetworkConnectivity.NetworkSpeedClass.NETWORK_SPEED_CLASS_MODERATE))) {
                    resumeDownload = true;
                }

                if (resumeDownload) {
                    if ((prefs.getDownloadPauseMode() == UserPreferencesV2.DownloadPauseMode.PausedDueToSlowNetwork) ||
                        (prefs.getDownloadPauseMode() == UserPreferencesV2.DownloadPauseMode.PausedDueToNetworkDisconnected)) {
                        prefs.setDownloadPauseMode(UserPreferencesV2.DownloadPauseMode.NotPaused);
                        Intent resumeIntent = new Intent(DownloadService.this, DownloadService.class);
                        resumeIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_RESUME");
                        sendInternalCommand(resumeIntent);
                    }
                }
            }
            return;
        } else {
            // Check if we have connectivity at the level required for download
            // First check if downloads are currently enabled
            boolean pauseDownload;

            // Reached when not paused, and with the ALL setting only while disconnected. If tasks
            // are running, a lost connection or a class below the setting posts a pause, with the
            // mode recording whether the network was slow or missing. For example, WIFI_3GPLUS on
            // a class other than FAST or MODERATE counts as slow.
            if (mDownloadingIsPaused == false) {
                // download is "not paused"
                // Network configuration changes may cause download to be paused
                pauseDownload = false;
                if ((mProgramDownloadTasks.size() > 0) &&
                    (!networkIsConnected ||
                     (allowableDownloadNetworkClass.equals("WIFI_ONLY") && (networkSpeedClass != NetworkConnectivity.NetworkSpeedClass.NETWORK_SPEED_CLASS_FAST)) ||
                     (allowableDownloadNetworkClass.equals("WIFI_3GPLUS") && (networkSpeedClass != NetworkConnectivity.NetworkSpeedClass.NETWORK_SPEED_CLASS_FAST && networkSpeedClass != NetworkConnectivity.NetworkSpeedClass.NETWORK_SPEED_CLASS_MODERATE))))
                 {
                    pauseDownload = true;
                }

                if (pauseDownload) {
                    prefs.setDownloadPauseMode(networkIsConnected ? UserPreferencesV2.DownloadPauseMode.PausedDueToSlowNetwork : UserPreferencesV2.DownloadPauseMode.PausedDueToNetworkDisconnected);
                    Intent pauseIntent = new Intent(DownloadService.this, DownloadService.class);
                    pauseIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_PAUSE");
                    sendInternalCommand(pauseIntent);
                }
            }
            return;
        }
    }

    private void pauseDownloading() {
        // The flag is set first so that later commands and the monitoring checks see the pause.
        // Each program then has its task paused, while the program lists stay in the map.
        mDownloadingIsPaused = true;
        synchronized (mProgramsBeingDownloaded) {
            Set<String> keys = mProgramsBeingDownloaded.keySet();
            for (String programId : keys) {
                pauseProgramDownload(programId);
            }
        }
    }

    private void resumeDownloading() {
        // Clears the flag and starts a task for each program that has none. A program whose old
        // task is still winding down is left as it is and only logged.
        mDownloadingIsPaused = false;
        synchronized (mProgramsBeingDownloaded) {
            Set<String> keys = mProgramsBeingDownloaded.keySet();
            for (String programId : keys) {

                DownloadTask task = mProgramDownloadTasks.get(programId);

                // Only start a new task where none exists; a previously paused task may still be shutting down
                if (task == null) {
                    final DownloadableList downloadableList = mProgramsBeingDownloaded.get(programId);
                    final String programName = downloadableList.getProgramName();
                    task = new DownloadTask(programId, programName, downloadableList);
                    task.executeConcurrently();
                    mProgramDownloadTasks.put(programId, task);
                    startNetworkMonitoringTimer();
                } else {
                    if (task.isCancelled()) {
                        Log.d(LOG_TAG, "Previous paused download is still shutting down");
                    }
                }
            }
        }
    }
}
