package net.landerio.fivefishv2;

import android.os.Bundle;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipFile;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.digitalbiblelibrary.DblAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpV4API;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.global.Utility;
import org.json.JSONException;

public class DbpViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener {

    private static final String LOG_TAG;

    private String mDbpBibleId; // null if DBL version of Bible content
    private String mDblBibleId; // null if DBP version of Bible content

    private ArrayList<LoadChapterVersesRequest> mLoadChapterVersesRequests = new ArrayList<>();
    private ArrayList<BibleCommon.BibleChapter> mBibleChapters = new ArrayList<>();
    private ViewPager mBibleChapterViewPager;
    private BibleChapterPagerAdapter mPagerAdapter;
    private boolean mIsRunning;
    private String mBookId;
    private String mChapterNumber; // Chapter number

    /**
     * Pairs a chapter page index with the task loading it, so a task can find and remove its own
     * entry.
     */
    private class LoadChapterVersesRequest {
        public int mIndex;
        public LoadChapterVersesTask mTask;
        public LoadChapterVersesRequest(int index, LoadChapterVersesTask task) {
            mIndex = index;
            mTask = task;
        }
    }

    /**
     * Loads one chapter's verse text and, when the chapter has audio, its verse start times. It
     * tries the downloaded zip first and then the API matching the chapter's type. The result is
     * true when verses were loaded, or when an empty chapter is accepted.
     */
    private class LoadChapterVersesTask extends ConcurrentAsyncTask<String, Void, Boolean> {
        private int mIndex;
        private String mDamIdText;
        private String mDamIdAudio;
        private String mBookId;
        private int mChapterNumber; // Chapter number
        private ArrayList<BibleCommon.BibleVerse> mVerses;
        private ArrayList<BibleCommon.BibleVerseStart> mVerseStarts;

        @Override
        protected Boolean doInBackground(String... strings) {
            if (isCancelled()) {
                return false;
            }

            // Parameter order is: [0] page index, [1] text id, [2] audio id, [3] book id, [4]
            // chapter number. Index and chapter number must be decimal integers, or parseInt
            // throws NumberFormatException.
            mIndex = Integer.parseInt(strings[0]);
            mDamIdText = strings[1];
            mDamIdAudio = strings[2];
            mBookId = strings[3];
            mChapterNumber = Integer.parseInt(strings[4]);
            // mIndex must be a valid position in mBibleChapters.
            BibleCommon.BibleChapter chapter = mBibleChapters.get(mIndex);
            if (!chapter.getVerses().isEmpty()) {
                return false; // it was already downloaded earlier
            }

            Log.d(LOG_TAG, "mIndex=" + mIndex + ", item=" + mBibleChapterViewPager.getCurrentItem());

            // Only the current page and its direct neighbours are fetched. A chapter two or more
            // pages away returns false without any request.
            if (Math.abs(mBibleChapterViewPager.getCurrentItem() - mIndex) > 1) {
                return false; // user has changed to a different chapter already
            }

            // A downloaded zip is preferred. The network is tried only when loading from it
            // returns false.
            if (loadVersesFromDownload()) {
                return true;
            }

            String requestUrl = null;
            String responseData = null;

            try {
                String textRequestUrl;
                // only DBL requests carry the api key
                Bundle optionalParameters = null;
                // DbpV4 and DBL have their own URL builders. Every other type uses DbpAPI.
                switch(chapter.getBibleApiType()) {
                    case bibleApiTypeDbpV4:
                        textRequestUrl = DbpV4API.getTextVerses(mDamIdText, mBookId, mChapterNumber);
                        break;
                    case bibleApiTypeDbl:
                        textRequestUrl = DblAPI.getBibleChapterVerses(mDamIdText, chapter.getChapterId());
                        optionalParameters = new Bundle();
                        optionalParameters.putString("api-key", "YOUR_DBL_API_KEY");
                        break;
                    default:
                        textRequestUrl = DbpAPI.getTextVerses(mDamIdText, mBookId, mChapterNumber);
                        break;
                }
                requestUrl = textRequestUrl;
                if (optionalParameters != null) {
                    responseData = BibleCommon.getURLResponseAsString(requestUrl, HttpRequestType.DBL_FEED, optionalParameters);
                } else {
                    responseData = BibleCommon.getURLResponseAsString(requestUrl, HttpRequestType.DBP_FEED);
                }
                // Checked after each blocking request, so a cancelled task drops its response
                // instead of decoding it.
                if (isCancelled()) {
                    return false;
                }
                mVerses = new ArrayList<>();
                Log.d(LOG_TAG, "Decoding response...");
                ArrayList<DbpAPI.DbpVerse> responseVerses = null;
                switch (chapter.getBibleApiType()) {
                    case bibleApiTypeDbpV4:
                        // An empty DbpV4 body is not decoded. It leaves responseVerses null and
                        // the verse list empty.
                        if (responseData.length() > 0) {
                            responseVerses = DbpV4API.decodeTextVersesResponse(responseData);
                        }
                        break;
                    case bibleApiTypeDbl:
                        ArrayList<DblAPI.DblVerse> dblVerses =
                                DblAPI.decodeBibleChapterVersesResponse(responseData);
                        // DBL verses are copied straight into mVerses, so responseVerses stays
                        // null for this type.
                        for (DblAPI.DblVerse dblVerse : dblVerses) {
                            mVerses.add(new BibleCommon.BibleVerse(
                                    dblVerse.getVerseId(),
                                    dblVerse.getVerseText()));
                        }
                        break;
                    default:
                        responseVerses = DbpAPI.decodeTextVersesResponse(responseData);
                        break;
                }

                if (responseVerses != null) {
                    for (DbpAPI.DbpVerse responseVerse : responseVerses) {
                        mVerses.add(new BibleCommon.BibleVerse(
                                responseVerse.getVerseId(),
                                responseVerse.getVerseText()));
                    }
                }

                mVerseStarts = new ArrayList<>();
                if (chapter.getHasAudio()) {
                    String audioRequestUrl;
                    switch(chapter.getBibleApiType()) {
                        case bibleApiTypeDbpV4:
                            audioRequestUrl = DbpV4API.getAudioVerseStarts(mDamIdAudio, mBookId, mChapterNumber);
                            break;
                        case bibleApiTypeDbl:
                            audioRequestUrl = DblAPI.getAudioBibleChapter(mDamIdAudio, chapter.getChapterId());
                            break;
                        default:
                            audioRequestUrl = DbpAPI.getAudioVerseStarts(mDamIdAudio, mBookId, mChapterNumber);
                            break;
                    }
                    requestUrl = audioRequestUrl;
                    // optionalParameters is still set from the text request, so on DBL the audio
                    // request also goes out as DBL_FEED and carries the api-key parameter.
                    if (optionalParameters != null) {
                        responseData = BibleCommon.getURLResponseAsString(requestUrl, HttpRequestType.DBL_FEED, optionalParameters);
                    } else {
                        responseData = BibleCommon.getURLResponseAsString(requestUrl, HttpRequestType.DBP_FEED);
                    }
                    if (isCancelled()) {
                        return false;
                    }
                    Log.d(LOG_TAG, "Decoding response...");
                    ArrayList<DbpAPI.DbpVerseStart> responseVerseStarts = null;
                    switch(chapter.getBibleApiType()) {
                        case bibleApiTypeDbpV4:
                            responseVerseStarts = DbpV4API.decodeAudioVerseStartsResponse(responseData);
                            break;
                        case bibleApiTypeDbl: {
                            DblAPI.DblBibleChapter dblBibleChapter = DblAPI.decodeBibleBookChapterResponse(responseData);
                            if (dblBibleChapter.getTimeCodes() != null) {
                                for (DblAPI.DblTimeCode dblTimeCode: dblBibleChapter.getTimeCodes()) {
                                    // An unparseable start time falls back to 0.0f, and the verse
                                    // is still added, so every time code keeps an entry.
                                    float verseStart = 0.0f;
                                    try {
                                        verseStart = Float.parseFloat(dblTimeCode.getStart());
                                    } catch (NumberFormatException e) {
                                        Log.e(LOG_TAG, "bad value for timecode.start: " + dblTimeCode.getStart());
                                    }
                                    mVerseStarts.add(new BibleCommon.BibleVerseStart(
                                            dblTimeCode.getVerseId(),
                                            verseStart));
                                }
                            }
                            break;
                        }
                        default: {
                            responseVerseStarts = DbpAPI.decodeAudioVerseStartsResponse(responseData);
                            break;
                        }
                    }
                    // Null for DBL, whose time codes were already added above.
                    if (responseVerseStarts != null) {
                        for (DbpAPI.DbpVerseStart responseVerseStart : responseVerseStarts) {
                            float verseStart = responseVerseStart.getVerseStart();
                            mVerseStarts.add(new BibleCommon.BibleVerseStart(
                                    responseVerseStart.getVerseId(),
                                    verseStart));
                        }
                    }
                }
                // With no verses, the result follows connectivity. When connected, the chapter
                // counts as loaded with no text, and onPostExecute marks it without text. When
                // offline, it is reported as a failure with the no-connection message.
                if (mVerses.size() == 0) {
                    return NetworkConnectivity.networkIsConnected(getApplicationContext());
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG, "LoadChapterVersesTask: sent request: " + requestUrl);
                Log.d(LOG_TAG, "LoadChapterVersesTask: failed to process response: " + responseData);
                e.printStackTrace();
                return false;
            }
            Log.d(LOG_TAG, "LoadChapterVersesTask:doInBackground finishes...");
            // A task cancelled during the final decoding still reports failure.
            return !isCancelled();
        }

        /**
         * A non-null DBP id selects the DbpV4 zip layout and decoder. Otherwise the DBL zip layout
         * is used.
         */
        private boolean loadVersesFromDownload() {
            if (mDbpBibleId != null)
                return loadVersesFromDownloadDbpV4();
            else
                return loadVersesFromDownloadDbl();
        }

        private boolean loadVersesFromDownloadDbpV4() {
            String zipFilename = BibleCommon.getBibleVersesPath(mDbpBibleId);
            if (!new File(zipFilename).exists()) {
                return false;
            }
            BibleCommon.BibleChapter chapter = mBibleChapters.get(mIndex);
            String dbpVersesResponse = null;
            String dbpAudioResponse = null;
            try {
                ZipFile zipFile = new ZipFile(zipFilename);
                // In the DbpV4 zip, chapter text is keyed by "<bookId>.<chapterId>". In the DBL
                // zip it is keyed by the chapter id alone.
                dbpVersesResponse = Utility.getZipEntryAsString(zipFile, getZipEntryNameForChapterVerseText(
                        chapter.getBookId() + "." + chapter.getChapterId()));
                if (chapter.getHasAudio()) {
                    // A missing or unreadable audio entry only leaves the chapter without verse
                    // starts. The text from the zip is still used.
                    try {
                        dbpAudioResponse = Utility.getZipEntryAsString(zipFile, getZipEntryNameForChapterVerseStarts(
                                chapter.getBookId(), chapter.getChapterId()));
                    } catch (IOException e) {
                        dbpAudioResponse = null;
                    }
                }
                zipFile.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "getZipEntryAsString threw exception: " + e.getMessage());
                e.printStackTrace();
                new File(zipFilename).delete(); // assume the zipfile has a problem
            }
            // Returning false here lets doInBackground fall back to the network request.
            if (dbpVersesResponse == null)
                return false;

            String responseData = null;
            try {
                Log.d(LOG_TAG, "Decoding response from zipfile...");
                responseData = dbpVersesResponse;
                ArrayList<DbpAPI.DbpVerse> responseVerses;
                if (dbpVersesResponse.length() > 0) {
                    responseVerses = DbpV4API.decodeTextVersesResponse(dbpVersesResponse);
                    if (responseVerses.size() == 0) {
                        return NetworkConnectivity.networkIsConnected(getApplicationContext());
                    }
                } else {
                    // An empty text entry counts as success with zero verses.
                    responseVerses = new ArrayList<>();
                }
                mVerses = new ArrayList<>();
                for (DbpAPI.DbpVerse responseVerse : responseVerses) {
                    mVerses.add(new BibleCommon.BibleVerse(
                            responseVerse.getVerseId(),
                            responseVerse.getVerseText()));
                }
                mVerseStarts = new ArrayList<>();
                if (dbpAudioResponse != null) {
                    responseData = dbpAudioResponse;
                    ArrayList<DbpAPI.DbpVerseStart> responseVerseStarts = DbpV4API.decodeAudioVerseStartsResponse(dbpAudioResponse);
                    for (DbpAPI.DbpVerseStart responseVerseStart : responseVerseStarts) {
                        float verseStart = responseVerseStart.getVerseStart();
                        mVerseStarts.add(new BibleCommon.BibleVerseStart(
                                responseVerseStart.getVerseId(),
                                verseStart));
                    }
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG, "LoadChapterVersesTask: failed to process response: " + responseData);
                e.printStackTrace();
                return false;
            }
            return true;
        }

        private boolean loadVersesFromDownloadDbl() {
            String zipFilename = BibleCommon.getBibleVersesPath(mDblBibleId);
            if (!new File(zipFilename).exists()) {
                return false;
            }
            BibleCommon.BibleChapter chapter = mBibleChapters.get(mIndex);
            String dblVersesResponse = null;
            String audioResponse = null;
            try {
                ZipFile zipFile = new ZipFile(zipFilename);
                dblVersesResponse = Utility.getZipEntryAsString(zipFile, getZipEntryNameForChapterVerseText(chapter.getChapterId()));
                if (chapter.getHasAudio()) {
                    try {
                        audioResponse = Utility.getZipEntryAsString(zipFile, getZipEntryNameForChapterVerseStarts(
                                chapter.getBookId(), chapter.getChapterId()));
                    } catch (IOException e) {
                        audioResponse = null;
                    }
                }
                zipFile.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "getZipEntryAsString threw exception: " + e.getMessage());
                e.printStackTrace();
                new File(zipFilename).delete(); // assume the zipfile has a problem
            }
            if (dblVersesResponse == null)
                return false;

            String responseData = null;
            try {
                Log.d(LOG_TAG, "Decoding response from zipfile...");
                responseData = dblVersesResponse;
                ArrayList<DblAPI.DblVerse> responseVerses = DblAPI.decodeBibleChapterVersesResponse(dblVersesResponse);
                // A DBL chapter with no decoded verses is treated as not downloaded, so the
                // network is tried instead.
                if (responseVerses.size() == 0) {
                    return false;
                }
                mVerses = new ArrayList<>();
                for (DblAPI.DblVerse responseVerse : responseVerses) {
                    mVerses.add(new BibleCommon.BibleVerse(
                            responseVerse.getVerseId(),
                            responseVerse.getVerseText()));
                }
                mVerseStarts = new ArrayList<>();
                if (audioResponse != null) {
                    responseData = audioResponse;
                    DblAPI.DblBibleChapter dblBibleChapter = DblAPI.decodeBibleBookChapterResponse(audioResponse);
                    if (dblBibleChapter.getTimeCodes() != null) {
                        for (DblAPI.DblTimeCode dblTimeCode: dblBibleChapter.getTimeCodes()) {
                            // An unparseable start time falls back to 0.0f, and the verse is still
                            // added.
                            float verseStart = 0.0f;
                            try {
                                verseStart = Float.parseFloat(dblTimeCode.getStart());
                            } catch (NumberFormatException e) {
                                Log.e(LOG_TAG, "bad value for timecode.start: " + dblTimeCode.getStart());
                            }
                            mVerseStarts.add(new BibleCommon.BibleVerseStart(
                                    dblTimeCode.getVerseId(),
                                    verseStart));
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG, "LoadChapterVersesTask: failed to process response: " + responseData);
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Log.d(LOG_TAG, "LoadChapterVersesTask:onPostExecute: ChapterIndex=" + mIndex);
            // The request entry is removed before the mIsRunning check, so it leaves the list even
            // when the activity is no longer running.
            removeRequestForThisTask();
            if (!mIsRunning)
                return;
            BibleCommon.BibleChapter chapter = mBibleChapters.get(mIndex);
            // mBookId and mChapterNumber here are the task's own fields, which hide the activity's
            // fields of the same name. The results are used only while the chapter at mIndex is
            // still the one this task was started for.
            if (!mBookId.equals(chapter.getBookId())
                    || mChapterNumber != chapter.getChapterNumber())
                return;
            // A chapter is filled only while it has neither verses nor verse starts. The first
            // successful result is kept, and later ones for the same chapter are ignored.
            if (chapter.getVerses().isEmpty() && chapter.getVerseStarts().isEmpty()) {
                if (aBoolean) {
                    if (mVerses.isEmpty())
                        chapter.setHasText(false);
                    // Fresh copies are handed to the chapter, so the task's own lists are not
                    // shared with it.
                    ArrayList<BibleCommon.BibleVerse> numberedVerses = new ArrayList<>();
                    for (BibleCommon.BibleVerse verse : mVerses) {
                        numberedVerses.add(new BibleCommon.BibleVerse(verse.getVerseId(), verse.getVerseText()));
                    }
                    chapter.setVerses(numberedVerses);

                    ArrayList<BibleCommon.BibleVerseStart> verseStarts = new ArrayList<>();
                    for (BibleCommon.BibleVerseStart verseStart : mVerseStarts) {
                        verseStarts.add(new BibleCommon.BibleVerseStart(verseStart.getVerseId(), verseStart.getVerseStart()));
                    }
                    chapter.setVerseStarts(verseStarts);
                    chapter.setErrorMessage(null);
                } else {
                    // not successful
                    String errorMessage;
                    // The message reflects connectivity when the result is posted, not when the
                    // request failed.
                    if (!NetworkConnectivity.networkIsConnected(getApplicationContext())) {
                        errorMessage = getString(R.string.audio_error_no_connection);
                    } else {
                        errorMessage = getString(R.string.audio_error_no_server);
                    }
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    chapter.setErrorMessage(errorMessage);
                }
                // The pager must be notified so pages already built pick up the new verses or
                // error message.
                mPagerAdapter.notifyDataSetChanged();
                mBibleChapterViewPager.invalidate();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelled tasks must also leave mLoadChapterVersesRequests. Otherwise their entries
            // would stay in the list.
            removeRequestForThisTask();
        }

        /**
         * The loop breaks right after remove(), so the iterator is never advanced over the changed
         * list and no ConcurrentModificationException is thrown. Only the first request holding
         * this task is removed.
         */
        private void removeRequestForThisTask() {
            for (LoadChapterVersesRequest request : mLoadChapterVersesRequests) {
                if (request.mTask == this) {
                    mLoadChapterVersesRequests.remove(request);
                    break;
                }
            }
        }
    }
}
