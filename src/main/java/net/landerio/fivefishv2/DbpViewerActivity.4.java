package net.landerio.fivefishv2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import java.util.ArrayList;
import java.util.HashMap;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.digitalbibleplatform.DbpAPI;
import net.landerio.fivefish.global.Utility;

public class DbpViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener {
    private static final String LOG_TAG;

    private enum PlaybackDestination {
        PlaybackDestinationUnknown,
        PlaybackDestinationLocal,
        PlaybackDestinationRemote
    }

    private String mDbpBibleId;
    private String mDblBibleId;
    private String mGrnLanguageId;
    private boolean mIsDrama;

    // loads the bible metadata
    private LoadDataTask mLoadDataTask;

    private int mCurrentChapterIndex;
    private String mProgramId;

    // playback position to seek to when setting up audio
    private int mSeekPosition;

    private ArrayList<BibleCommon.BibleChapter> mBibleChapters = new ArrayList<>();

    private PlayableList mPlayableList;

    private String mLanguageCode;
    private String mVersionCode;

    private String mBibleLogoUriString;
    private Bitmap mBibleLogoBitmap;
    private ArrayList<Integer> mCastDeviceLoadedChapters;

    // The type of playback in use: either to local device/service, or cast device
    private PlaybackDestination mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;

    private class LoadChapterVersesRequest {
        public int mIndex;
        public LoadChapterVersesTask mTask;

        public LoadChapterVersesRequest(int index, LoadChapterVersesTask task) {
            mIndex = index;
            mTask = task;
        }
    }

    private ArrayList<LoadChapterVersesRequest> mLoadChapterVersesRequests = new ArrayList<>();
    private ArrayList<Integer> mRecentLoadChapterRequests = new ArrayList<>();

    private void cancelAllLoadChapterVersesTasks() {
        for(LoadChapterVersesRequest request : mLoadChapterVersesRequests) {
            AsyncTask task = request.mTask;
            // Finished tasks are left alone. cancel(true) also interrupts a task that is already
            // running.
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
                Log.d(LOG_TAG, "cancelAllLoadChapterVersesTasks: interrupting");
            }
        }
    }

    /**
     * Keeps at most three recent chapter requests; a request for a chapter that has dropped out of
     * those three is cancelled if still running. A task is started only when no request for this
     * chapter exists yet, even a finished one, so a chapter is never fetched twice. A repeated
     * chapter index occupies more than one of the three slots.
     */
    private void startLoadChapterVersesTask(final int chapterIndex, BibleCommon.BibleChapter bibleChapter) {
        if (mRecentLoadChapterRequests.size() == 3) {
            mRecentLoadChapterRequests.remove(0);
        }
        mRecentLoadChapterRequests.add(chapterIndex);
        boolean foundTaskForRequest = false;

        for(LoadChapterVersesRequest request : mLoadChapterVersesRequests) {
            if (!mRecentLoadChapterRequests.contains(request.mIndex)) {
                AsyncTask task = request.mTask;
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                    Log.d(LOG_TAG, "cancelAllLoadChapterVersesTasks: interrupting");
                }
            } else if (request.mIndex == chapterIndex) {
                foundTaskForRequest = true;
            }
        }

       if (!foundTaskForRequest) {
            LoadChapterVersesTask task = new LoadChapterVersesTask();
            task.executeConcurrently(Integer.toString(chapterIndex), bibleChapter.getTextDamId(), bibleChapter.getAudioDamId(),
                    bibleChapter.getBookId(), Integer.toString(bibleChapter.getChapterNumber()));
            mLoadChapterVersesRequests.add(new LoadChapterVersesRequest(chapterIndex, task));
        }
    }

    /**
     * Dropping the reference lets startLoadDataTask build a fresh task, since an AsyncTask can
     * only be executed once.
     */
    private void cancelLoadDataTask() {
        if (mLoadDataTask != null) {
            if (mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadDataTask.cancel(true);
            }
            mLoadDataTask = null;
        }
    }

    private void startLoadDataTask() {
        mLoadDataTask = new LoadDataTask(this, mLanguageCode, mVersionCode, mIsDrama, mGrnLanguageId, mDbpBibleId, mDblBibleId);
        mLoadDataTask.executeConcurrently();
    }

    private void setupAudioPlayback(boolean playImmediately) {
        Log.d(LOG_TAG, "setupAudioPlayback");

        // Destination follows whether a cast session exists right now. With no playable list it is
        // reset to unknown.
        mPlayableList = getPlayableListForBible();
        if (mPlayableList != null) {
            // Handle playback begin, or to continue playback at another destination
            if (CastEventsReceiver.getCastSession() != null) {
                mPlaybackDestination = PlaybackDestination.PlaybackDestinationRemote;
                castDeviceSetPlayables(mPlayableList.getPlayables(), mCurrentChapterIndex, mSeekPosition, playImmediately);
            } else {
                mPlaybackDestination = PlaybackDestination.PlaybackDestinationLocal;
                playbackServiceSetPlayables(mPlayableList.getPlayables(), mCurrentChapterIndex, mSeekPosition);
                // The local list is always loaded paused, so starting playback takes a separate
                // toggle. The cast path passes the flag to the device instead.
                if (playImmediately)
                    doTogglePlay();
            }
        } else {
            mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;
        }
    }

    /**
     * Resolves audio URLs and checks the logo off the main thread, then builds and loads the cast
     * queue on the UI thread.
     */
    private void castDeviceSetPlayables(final ArrayList<Playable> playables, final int chapterIndex, final int seekPosition, final boolean startPlaying) {
        Log.d(LOG_TAG, "castDeviceSetPlayables");

        new Thread() {
            public void run() {
                Log.d(LOG_TAG, "castDeviceSetPlayables: BACKGROUND");

                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // For DBP bibles the whole book of the chosen chapter is queued, starting at that
                // chapter. For DBL bibles only the chosen chapter is queued. trackIndex stays 0 if
                // the chapter is not in the list.
                int firstTrackInBook = -1;
                int trackIndex = 0;
                String bookId = mBibleChapters.get(chapterIndex).getBookId();
                int numTracksInBook = -1;
                ArrayList<Integer> bookTrackIds = new ArrayList<>();
                for (int i = 0; i < playables.size(); i++) {
                    int trackId = playables.get(i).getTrackId();
                    if (bookId.equals(mBibleChapters.get(trackId).getBookId())) {
                        if (firstTrackInBook == -1) {
                            firstTrackInBook = i;
                            numTracksInBook = 0;
                        }
                        numTracksInBook++;
                        bookTrackIds.add(trackId);
                    }

                    if (trackId == chapterIndex) {
                        trackIndex = i;
                    }
                }

                ArrayList<String> resourceUrls = new ArrayList<>();
                try {
                    if (mDbpBibleId != null) {
                        HashMap<String, DbpAPI.DbpAudioPath> links = BibleCommon.getDbpV4ResourceUrls(mBibleChapters.get(chapterIndex).getAudioDamId());
                        // Walks the book's range as one run, so the book's playables are expected
                        // to sit next to each other in the list. A single missing URL abandons the
                        // whole cast load and nothing is queued.
                        for (int i = firstTrackInBook; i < firstTrackInBook + numTracksInBook; i++) {
                            Playable p = playables.get(i);
                            BibleCommon.BibleChapter chapter = mBibleChapters.get(bookTrackIds.get(i - firstTrackInBook));
                            String query = chapter.getBookId() + "|" + chapter.getChapterId();
                            String resourceUrl = null;
                            if (links.containsKey(query)) {
                                resourceUrl = links.get(query).getPath();
                            }
                            if (resourceUrl != null) {
                                resourceUrls.add(resourceUrl);
                            } else {
                                Log.e(LOG_TAG, "No audioPath URL available for requestUrl: " + p.getRequestUrl());
                                return;
                            }
                        }
                    } else {
                        Playable p = playables.get(trackIndex);
                        String resourceUrl = p.getRequestUrl() != null ? BibleCommon.getDblResourceUrl(p.getRequestUrl()) : null;
                        if (resourceUrl != null) {
                            resourceUrls.add(resourceUrl);
                        } else {
                            Log.e(LOG_TAG, "No audioPath URL available for requestUrl: " + p.getRequestUrl());
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error fetching resource URL: " + e.getMessage());
                    return;
                }

                // Fall back to the default picture if the bible logo cannot be reached
                if (mBibleLogoUriString != null) {
                    if (!Utility.urlExists(mBibleLogoUriString))
                        mBibleLogoUriString = null;
                }

                // Checked both before and after the hop to the UI thread, because the activity can
                // begin finishing while URLs are being fetched.
                if (isFinishing())
                    return;
                // Copies into finals so the UI runnable can capture the loop results.
                final int finalFirstTrackInBook = firstTrackInBook;
                final int finalNumTracksInBook = numTracksInBook;
                final int finalTrackIndex = trackIndex;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;

                        Log.d(LOG_TAG, "castDeviceSetPlayables: FOREGROUND");
                        String logoUri = mBibleLogoUriString;
                        if (logoUri == null)
                            logoUri = UserPreferences.getInstance().getPictureDownloadLocation() + "640x480/audio-bible.jpg";

                        final int startIndex;
                        final int startPosition = seekPosition;
                        int chapterStartIndex = 0;
                        int chapterCount = 1;
                        if (mDbpBibleId != null) {
                            // Example: the book's playables are at 10..14 and the chapter is at
                            // 12, giving startIndex 10, chapterStartIndex 2 and chapterCount 5.
                            startIndex = finalFirstTrackInBook;
                            chapterStartIndex = finalTrackIndex - startIndex;
                            chapterCount = finalNumTracksInBook;
                        } else {
                            startIndex = finalTrackIndex;
                        }

                        ArrayList<MediaQueueItem> queue = new ArrayList<>();
                        // Records the track ids actually queued on the device, in queue order.
                        mCastDeviceLoadedChapters = new ArrayList<>();
                        for (int t = startIndex; t < startIndex + chapterCount; t++) {
                            Playable playable = playables.get(t);
                            mCastDeviceLoadedChapters.add(playable.getTrackId());

                            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_AUDIOBOOK_CHAPTER);
                            mediaMetadata.putString(MediaMetadata.KEY_TITLE, playable.getTitle());
                            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, playable.getLanguageName());
                            mediaMetadata.putString("GRN_ProgramId", mProgramId);
                            mediaMetadata.putInt("GRN_TrackId", playable.getTrackId());
                            mediaMetadata.putString("GRN_MediaType", mDbpBibleId != null ? MediaTypes.DbpBible.name() : MediaTypes.DblBible.name());
                            mediaMetadata.putString("GRN_MediaId", playable.getMediaIdForLogging());
                            if (playable.getAudioCopyrightKey() != null)
                                mediaMetadata.putString("GRN_AudioCopyrightKey", playable.getAudioCopyrightKey());
                            if (playable.getTextCopyrightKey() != null)
                                mediaMetadata.putString("GRN_TextCopyrightKey", playable.getTextCopyrightKey());
                            if (logoUri != null)
                                mediaMetadata.addImage(new WebImage(Uri.parse(logoUri)));

                            // resourceUrls was filled in the same order as the queued range, so
                            // the item at t uses URL t - startIndex.
                            MediaInfo mediaInfo = new MediaInfo.Builder(resourceUrls.get(t - startIndex))
                                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setContentType("audio/mp3")
                                    .setMetadata(mediaMetadata)
                                    .setStreamDuration(-1)
                                    .build();

                            MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo)
                                    .setAutoplay(true).build();
                            queue.add(queueItem);
                        }

                        // The client can be gone by the time the runnable runs; the user then gets
                        // a connection timeout message and nothing is loaded.
                        RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
                        if (remoteMediaClient == null) {
                            Toast.makeText(getApplicationContext(), R.string.castScreenConnectionTimeout, Toast.LENGTH_LONG).show();
                            return;
                        }

                        MediaQueueData movies = new MediaQueueData.Builder()
                                .setItems(queue)
                                .setStartIndex(chapterStartIndex)
                                .build();
                        // The start offset applies to the queue item at chapterStartIndex. The
                        // autoplay flag decides whether the device starts playing or stays loaded
                        // and paused.
                        remoteMediaClient.load(new MediaLoadRequestData.Builder()
                                .setQueueData(movies)
                                .setAutoplay(startPlaying)
                                .setCurrentTime(startPosition)
                                .build());
                    }
                });
            }

        }.start();
    }

    /**
     * Sends the list to the local playback service, then selects the requested chapter and seeks
     * within it.
     */
    private void playbackServiceSetPlayables(ArrayList<Playable> playables, int chapterIndex, int startPosition) {
        Context appContext = getApplicationContext();

        final int num = playables.size();

        int startPlayableIndex = 0;
        for (int i = 0; i < playables.size(); i++) {
            if (playables.get(i).getTrackId() == chapterIndex) {
                startPlayableIndex = i;
                break;
            }
        }

        // Send the playables to the service in batches of 100
        int startIndex = 0;
        while (startIndex < num) {
            int stopIndex = Math.min(startIndex + 100, num);
            // The stop index passed here is inclusive, hence stopIndex - 1.
            PlayableList pl = PlayableList.PlayableListFactory.fromPlayables(playables, startIndex, stopIndex - 1);
            pl.setPlayablelistType(mDbpBibleId != null ? PlayableList.PlayableListType.ptDbpV4 : PlayableList.PlayableListType.ptDbl);

            Intent service = new Intent(appContext, PlaybackService.class);
            if (startIndex == 0) {
                service.setAction("net.landerio.fivefishv2.playbackservice.PLAY_MULTIPLE");
                service.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);
                service.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_SUPPRESS_NOTIFICATION", true);
                service.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PROGRAM_BITMAP", mBibleLogoBitmap);
            } else {
                service.setAction("net.landerio.fivefishv2.playbackservice.ADD_TO_PLAYABLELIST");
            }
            service.putExtra("PLAYABLELIST_TYPE", pl);
            PlaybackService.passIntentToService(this, appContext, service);
            startIndex += 100;
        }

        // Sent after every batch, so the target index already exists in the service's list. This
        // is a position in the playables list, not a chapter index; it falls back to 0 when the
        // chapter is absent. With an empty list no batch is sent, but these two intents still go
        // out.
        doSetTrackIndex(startPlayableIndex, false);
        doSeekTo(startPosition);
    }

    private void doTogglePlay() {
        if (CastEventsReceiver.getCastSession() != null) {
            castDeviceTogglePlay();
        } else {
            playbackServiceTogglePlay();
        }
    }

    private void playbackServiceTogglePlay() {
        Context appContext = getApplicationContext();
        Intent service = new Intent(appContext, PlaybackService.class);
        service.setAction("net.landerio.fivefishv2.playbackservice.TOGGLE_PLAY");
        PlaybackService.passIntentToService(this, appContext, service);
        // The play/pause button shows an hourglass once the toggle request has been sent.
        setPlayPauseButtonEnabled(true, R.drawable.ic_baseline_hourglass_top_24_white);
    }

    private void castDeviceTogglePlay() {
        // Only logs a warning when called off the main thread; the call still goes ahead.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(LOG_TAG, "Cast session access is not occuring on main thread");
            Log.w(LOG_TAG, Log.getStackTraceString(new Exception()));
        }
        RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            Toast.makeText(getApplicationContext(), R.string.castScreenConnectionTimeout, Toast.LENGTH_LONG).show();
            return;
        }

        remoteMediaClient.togglePlayback();
    }

    private void playbackServiceStopPlayback() {
        Context appContext = getApplicationContext();
        Intent service = new Intent(appContext, PlaybackService.class);
        service.setAction("net.landerio.fivefishv2.playbackservice.STOP_PLAYBACK");
        PlaybackService.passIntentToService(this, appContext, service);
    }

    private void castDeviceStopPlayback() {
        if (CastEventsReceiver.getCastSession() != null) {
            RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.stop();

                // Also clear the remote queue
                int[] queueIds = remoteMediaClient.getMediaQueue().getItemIds();
                if (queueIds.length > 0) {
                    remoteMediaClient.queueRemoveItems(queueIds, null);
                }
            }
        }
    }

    private void doSeekTo(int position) {
        Log.d(LOG_TAG, "doSeekTo: " + position);
        if (CastEventsReceiver.getCastSession() != null) {
            castDeviceSeekTo(position);
        } else {
            playbackServiceSeekTo(position);
        }
    }

    private void playbackServiceSeekTo(int position) {
        Context appContext = getApplicationContext();
        Intent service = new Intent(appContext, PlaybackService.class);
        service.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
        service.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", position);
        PlaybackService.passIntentToService(this, appContext, service);
    }

    private void castDeviceSeekTo(int position) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(LOG_TAG, "Cast session access is not occuring on main thread");
            Log.w(LOG_TAG, Log.getStackTraceString(new Exception()));
        }
        RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            Toast.makeText(getApplicationContext(), R.string.castScreenConnectionTimeout, Toast.LENGTH_LONG).show();
            return;
        }
        remoteMediaClient.seek(new MediaSeekOptions.Builder()
                .setPosition(position)
                .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED).build());
    }

    /**
     * position is an index into the playables list sent to the service or device.
     */
    private void doSetTrackIndex(int position, boolean bPlay) {
        Log.d(LOG_TAG, "playbackServiceSetTrackIndex: " + position + ", isPlaying=" + bPlay);

        if (CastEventsReceiver.getCastSession() != null) {
            castDeviceSetTrackIndex(position, bPlay);
        } else {
            playbackServiceSetTrackIndex(position, bPlay);
        }
    }

    private void playbackServiceSetTrackIndex(int position, boolean bPlay) {
        Context appContext = getApplicationContext();
        Intent service = new Intent(appContext, PlaybackService.class);
        service.setAction("net.landerio.fivefishv2.playbackservice.SET_TRACK_INDEX");
        service.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_INDEX", position);
        service.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", bPlay);
        PlaybackService.passIntentToService(this, appContext, service);
    }

}
