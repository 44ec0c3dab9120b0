package net.landerio.fivefishv2;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.digitalbibleplatform.DbpAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpV4API;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import org.json.JSONException;
import org.json.JSONObject;

public class DbpViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener {
    private static final String LOG_TAG;
    private Playable mCurrentPlayable;
    private PlayableList mPlayableList;
    private boolean mIsRunning;
    private String mDbpBibleId;
    private String mDblBibleId;
    private String mProgramId;
    private boolean mDataIsLoaded;
    private ViewPager mBibleChapterViewPager;
    private BibleChapterPagerAdapter mPagerAdapter;
    private boolean mHaveBibleText;
    private TextView mChapterTitleTextView;
    private ArrayList<BibleCommon.BibleChapter> mBibleChapters = new ArrayList<>();
    private String mFontName;
    private boolean mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver;
    private boolean mAudioPlayerIsRunning;
    private enum PlaybackDestination {
        PlaybackDestinationUnknown,
        PlaybackDestinationLocal,
        PlaybackDestinationRemote
    }
    private PlaybackDestination mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;

    private class PlaylistFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "PlaylistFinishedReceiver: onReceive: START");
            // Notifications that arrive before the data is loaded are ignored, because
            // mPlayableList is needed to find the next track.
            if (!mDataIsLoaded) {
                return;
            }
            int finishedTrackId = intent.getExtras().getInt("net.landerio.fivefishv2.playbackservice.TRACK_ID");
            int nextIndex = mPlayableList.getIndexFromTrackId(finishedTrackId) + 1;
            boolean pausePlayback;
            if (nextIndex < mPlayableList.getPlayables().size()) {
                // When more tracks remain, the next one plays only if the audio player was
                // running. After the last track the list wraps to the first track and stays
                // paused.
                pausePlayback = !mAudioPlayerIsRunning;
            } else {
                // End of the playlist: go back to the first track and stay paused.
                nextIndex = 0;
                pausePlayback = true;
            }
            mCurrentPlayable = (Playable) mPlayableList.getPlayables().get(nextIndex);
            String programId = mCurrentPlayable.getProgramId();
            // Only DBP and DBL programs keep the chapter view in step with the track.
            if (DbpCommon.isDbpProgramId(programId) || DblCommon.isDblProgramId(programId)) {
                int trackId = mCurrentPlayable.getTrackId();
                if (mHaveBibleText) {
                    // The track id is used directly as the chapter page index, so it must lie
                    // inside mBibleChapters.
                    if (trackId >= 0 && trackId < mBibleChapters.size()) {
                        // The flag is raised only while setCurrentItem runs, so the page-change
                        // callbacks can tell that this selection came from playback.
                        mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver = true;
                        mBibleChapterViewPager.setCurrentItem(trackId);
                        mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver = false;
                    } else {
                        Log.e(LOG_TAG, "PlaybackChangeNameReceiver: onReceive: index out of range:" + trackId + ", size:" + mBibleChapters.size());
                    }
                } else {
                    gotoChapter(trackId, false);
                }
                doSetTrackIndex(nextIndex, !pausePlayback);
            }
            Log.d(LOG_TAG, "PlaylistFinishedReceiver: onReceive: END: "
                    + (mCurrentPlayable == null ? "None"
                    : mCurrentPlayable.getProgramId() + ":" + mCurrentPlayable.getTrackId() + ": " + mCurrentPlayable.getTitle()));
        }
    }

    private class CastConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "CastConnectionChangeReceiver: onReceive: START");
            boolean isConnected = intent.getExtras().getBoolean("net.landerio.fivefishv2.casteventsreceiver.IS_CONNECTED");
            // Nothing happens unless the connection state differs from the current playback
            // destination.
            if (isConnected != (mPlaybackDestination == PlaybackDestination.PlaybackDestinationRemote)) {
                if (isConnected) {
                    // On connecting, local playback in the service is stopped before switching to
                    // the remote destination.
                    playbackServiceStopPlayback();
                }
                // The playing state is captured before the player is stopped, so playback resumes
                // on the new destination only if it was running.
                boolean wasPlaying = mAudioPlayerIsRunning;
                if (mAudioPlayerIsRunning) {
                    stopAudioPlayer();
                }
                restoreChapterAndPosition();
                setupAudioPlayback(wasPlaying);
            }
            Log.d(LOG_TAG, "CastConnectionChangeReceiver: onReceive: END. isConnected=" + isConnected);
        }
    }

    private class FontDownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String fontName = intent.getStringExtra("net.landerio.fivefishv2.fontdownloader.EXTRA_FONT_NAME");
            boolean failed = intent.getBooleanExtra("net.landerio.fivefishv2.fontdownloader.EXTRA_FAILED", false);
            // Failed downloads, and downloads that finish while the activity is not running, are
            // ignored. The UI work is posted to the UI thread.
            if (mIsRunning && !failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the font this activity uses triggers a redraw.
                        if (mFontName != null && mFontName.equals(fontName)) {
                            int currentItem = mBibleChapterViewPager.getCurrentItem();
                            mBibleChapterViewPager.getChildAt(currentItem);
                            String fontFilePath = mBibleChapters.get(currentItem).getFontFilePath();
                            // The font file path comes from the current chapter, and the redraw
                            // happens only once that file exists.
                            if (fontFilePath != null && new File(fontFilePath).exists()) {
                                // Redraw the pages so that they pick up the new font.
                                mPagerAdapter.notifyDataSetChanged();
                                mBibleChapterViewPager.invalidate();
                                Typeface typeface = Typeface.createFromFile(fontFilePath);
                                if (typeface != null) {
                                    mChapterTitleTextView.setTypeface(typeface);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private class LoadBibleTextTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {
        private RemoteViews mRemoteViewsSml;
        private RemoteViews mRemoteViewsBig;
        private Notification mNotification;
        private long mTimeOfLastNotificationUpdate;
        NotificationCompat.Builder mBuilder;
        private int mNotificationId;
        private ArrayList<Integer> mBookOrChapterIndexes = new ArrayList<>();
        private Context mContext;
        public LoadBibleTextTask(Context context) {
            mContext = context;
        }
        @Override
        protected void onPreExecute() {
            // The download is marked as in progress before the background work starts. It is
            // marked complete in onPostExecute unless it was abandoned.
            sendDownloadInProgressNotification();
            markBibleVersesDownloadInProgressInPreferences();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            sendProgressBroadcast(mProgramId, 100);
            // If the download was abandoned, the notification is only cancelled, and the
            // preferences and toast are left untouched.
            if (downloadNoLongerRequired()) {
                cancelDownloadNotification();
            } else {
                // The notification may never have been created, so it is used only when present.
                if (mNotification != null) {
                    sendDownloadCompleteNotification(result);
                }
                markBibleVersesDownloadCompleteInPreferences();
                if (result) {
                    Toast.makeText(DbpViewerActivity.this, DbpViewerActivity.this.getString(R.string.bible_text_download_succeeded), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(DbpViewerActivity.this, DbpViewerActivity.this.getString(R.string.bible_text_download_failed), Toast.LENGTH_LONG).show();
                }
            }
            // A failed or abandoned download leaves no partial file behind. The path uses
            // whichever id doInBackground used, with the DBP id taking precedence.
            if (!result) {
                String path = BibleCommon.getBibleVersesPath(mDbpBibleId != null ? mDbpBibleId : mDblBibleId);
                File file = new File(path);
                file.delete();
            }
        }

        @Override
        protected void onCancelled() {
            Log.d(LOG_TAG, "LoadBibleTextTask:onCancelled");
            if (mNotification != null) {
                cancelDownloadNotification();
            }
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The -1 sentinel has to be checked first, because it would not be a valid index into
            // mBookOrChapterIndexes.
            if (progress[0] == -1) {
                cancelDownloadNotification();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            String bibleName = mDbpBibleId;
            int index = progress[0];
            // The progress value is trackIndex, which counts only chapters with text, so
            // mBookOrChapterIndexes maps it back to the chapter's position in mBibleChapters.
            BibleCommon.BibleChapter chapter = mBibleChapters.get(mBookOrChapterIndexes.get(index));
            // The float cast avoids integer division, which would give 0 until the end. For
            // example, 30 of 120 text chapters gives 25.
            int percent = Math.round(100 * ((float)index / mBookOrChapterIndexes.size()));
            String chapterName = chapter.getTitle();

            if (mNotification != null) {
                updateDownloadNotificationWithProgress(percent, chapterName);
            }
            sendProgressBroadcast(mProgramId, percent);
        }

        private void sendProgressBroadcast(String programId, int percent) {
            Intent intent = new Intent("net.landerio.fivefishv2.dbpvieweractivity.PROGRESS");
            intent.putExtra("net.landerio.fivefishv2.dbpvieweractivity.EXTRA_PERCENT_PROGRAM", percent);
            intent.putExtra("net.landerio.fivefishv2.dbpvieweractivity.EXTRA_PROGRAM_ID", programId);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        private boolean downloadNoLongerRequired() {
            // The download is wanted only while the program's downloadable tracks still contain
            // 2000. The loop checks this before every chapter, so removing it stops a download
            // part way through.
            return !UserPreferencesV2.getInstance().getDownloadableTracksForProgram(mProgramId).contains(2000);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret;
            if (mDbpBibleId != null) {
                try {
                    ret = doInBackgroundDbpV4(true);
                } catch (OutOfMemoryError e) {
                    ret = doInBackgroundDbpV4(false);
                }
            } else {
                ret = doInBackgroundDbl();
            }

            // -1 is a sentinel for the end of the download and is never a chapter position;
            // onProgressUpdate handles it before any indexing.
            publishProgress(-1);

            return ret;
        }

        protected Boolean doInBackgroundDbpV4(boolean useSingleCallToApi) {

            mBookOrChapterIndexes.clear();
            int index = 0;
            int numBibleTextTracks = 0;
            for (BibleCommon.BibleChapter chapter : mBibleChapters) {
                if (chapter.getHasText()) {
                    ++numBibleTextTracks;
                    mBookOrChapterIndexes.add(index);
                }
                ++index;

            }

            try {

                if (useSingleCallToApi) {
                    Log.d(LOG_TAG, "Using one large call to getTextVerses");
                } else {
                    Log.d(LOG_TAG, "Using single chapter calls to getTextVerses");
                }

                String zipFilePath = BibleCommon.getBibleVersesPath(mDbpBibleId);
                Log.d(LOG_TAG, "Creating zip file at " + zipFilePath);
                File zipFile = new File(zipFilePath);
                // Any earlier file is removed first, including one left by a single-call attempt
                // that ran out of memory.
                zipFile.delete();
                FileOutputStream fos = new FileOutputStream(zipFilePath);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                ZipOutputStream zos = new ZipOutputStream(bos);

                // Verses of a whole text volume, fetched once per text DAM id.
                HashMap<String, ArrayList<DbpAPI.DbpVerse>> versesForTextDamId = new HashMap<>();
                HashSet<String> booksWithoutAudio = new HashSet<>();
                int trackIndex = 0;
                for (BibleCommon.BibleChapter chapter : mBibleChapters) {

                    if (downloadNoLongerRequired()) {
                        // Returning false makes onPostExecute delete the partial zip file.
                        return false;
                    }

                    // If no Bible text for this chapter, skip to next chapter.
                    if (!chapter.getHasText()) {
                        continue;
                    }

                    String url = null;
                    String response = null;
                    boolean progressPublished = false;

                    // Get the verse starts for this chapter.
                    if (chapter.getHasAudio() && !booksWithoutAudio.contains(chapter.getBookId())) {
                        publishProgress(trackIndex);
                        try {
                            url = DbpV4API.getAudioVerseStarts(chapter.getAudioDamId(), chapter.getBookId(), chapter.getChapterNumber());
                            response = BibleCommon.getURLResponseAsString(url, HttpRequestType.DBP_FEED);
                            Log.d(LOG_TAG, "Decoding response...  Size=" + response.length());
                            // A verse-starts entry is stored only when at least one verse start
                            // was decoded.
                            if (DbpV4API.decodeAudioVerseStartsResponse(response).size() > 0) {
                                zos.putNextEntry(new ZipEntry(getZipEntryNameForChapterVerseStarts(chapter.getBookId(), chapter.getChapterId())));
                                zos.write(response.getBytes());
                                zos.closeEntry();
                            } else {
                                booksWithoutAudio.add(chapter.getBookId());
                            }
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "loadVerses: sent request: " + url);
                            Log.d(LOG_TAG, "loadVerses: failed to process response: " + response);
                            e.printStackTrace();
                            return false;
                        }
                        // This stops the per-chapter text path from publishing progress twice for
                        // the same chapter.
                        progressPublished = true;
                    }

                    // Get the text for this chapter.
                    if (chapter.getHasText()) {
                        if (useSingleCallToApi) {
                            String textDamId = chapter.getTextDamId();
                            // Verses are cached by text DAM id, so each volume is fetched once and
                            // shared by all of its chapters.
                            ArrayList<DbpAPI.DbpVerse> verses = versesForTextDamId.get(textDamId);
                            if (verses == null) {
                                try {
                                    url = DbpV4API.getTextVerses(chapter.getTextDamId(), null, null);
                                    response = BibleCommon.getURLResponseAsString(url, HttpRequestType.DBP_FEED);
                                    verses = DbpV4API.decodeTextVersesResponse(new JSONObject(response));
                                    versesForTextDamId.put(textDamId, verses);
                                } catch (JSONException e) {
                                    Log.d(LOG_TAG, "loadVerses: sent request: " + url);
                                    Log.d(LOG_TAG, "loadVerses: failed to process response: " + response);
                                    e.printStackTrace();
                                    return false;
                                }
                            }

                            // Build the JSON response for this chapter from the verses of the whole volume.
                            StringBuilder builder = new StringBuilder();
                            builder.append("{\"data\":[");
                            int verseCount = 0;
                            for (DbpAPI.DbpVerse verse : verses) {
                                if (verse.getBookId().equals(chapter.getBookId()) && verse.getChapterId().equals(chapter.getChapterId())) {
                                    // The comma goes before every verse except the first.
                                    if (++verseCount > 1) {
                                        builder.append(",");
                                    }
                                    builder.append("{\"book_id\":\"" + verse.getBookId() + "\",\"book_name\":\""
                                            + verse.getBookName().replace("\"", "\\\"") + "\",\"chapter\":"
                                            + verse.getChapterId() + ",\"verse_start\":" + verse.getVerseId()
                                            + ",\"verse_text\": \"" + verse.getVerseText().replace("\"", "\\\"")
                                            + "\"}");
                                }
                            }
                            String chapterJson = builder.append("]}").toString();
                            zos.putNextEntry(new ZipEntry(getZipEntryNameForChapterVerseText(chapter.getBookId() + "." + chapter.getChapterId())));
                            zos.write(chapterJson.getBytes());
                            zos.closeEntry();
                        } else {
                            // Publish our progress to keep the background task active.
                            if (!progressPublished) {
                                publishProgress(trackIndex);
                            }
                            try {
                                url = DbpV4API.getTextVerses(chapter.getTextDamId(), chapter.getBookId(), chapter.getChapterNumber());
                                response = BibleCommon.getURLResponseAsString(url, HttpRequestType.DBP_FEED);
                                Log.d(LOG_TAG, "Decoding response...  Size=" + response.length());
                                // Decoding only checks the response. A JSONException aborts the
                                // download before this chapter's entry is written.
                                DbpV4API.decodeTextVersesResponse(response);
                                zos.putNextEntry(new ZipEntry(getZipEntryNameForChapterVerseText(chapter.getBookId() + "." + chapter.getChapterId())));
                                zos.write(response.getBytes());
                                zos.closeEntry();
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, "loadVerses: sent request: " + url);
                                Log.d(LOG_TAG, "loadVerses: failed to process response: " + response);
                                e.printStackTrace();
                                return false;
                            }
                        }
                    }
                    // This is incremented only for chapters with text, which keeps it in step with
                    // mBookOrChapterIndexes.
                    trackIndex++;

                }

                // Write final code, to indicate that download and conversion was successful.
                zos.putNextEntry(new ZipEntry("COMPLETE"));
                zos.write("COMPLETE".getBytes());
                zos.closeEntry();

                zos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(LOG_TAG, "Text loaded for " + numBibleTextTracks + " chapters");
            return true;
        }

    };
}
