/*
 * Lists the Bible chapter audio files and the full verses file that are on disk or being
 * downloaded for one program, and lets the user delete finished files, cancel downloads, or pick a
 * chapter to return as the result. onCreate works out the program and Bible ids from the launching
 * intent. onResume registers two local broadcast receivers and starts LoadDataTask, whose
 * onPostExecute builds the list from metadata, files on disk and the download list kept in
 * UserPreferencesV2. While tracked downloads remain, a timer asks DownloadService for status every
 * 200 ms, and both receivers push percentages into DownloadingChapterAdapter, which redraws only
 * rows currently on screen. onPause cancels the task and timer and unregisters both receivers, so
 * updates arrive only between onResume and onPause.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.global.Utility;

public class DbpDownloadsActivity extends Activity {

    private static final String LOG_TAG = DbpDownloadsActivity.class.getSimpleName();

    private ProgressBar mProgressBar;
    private ListView mListView;
    private TextView mProgramTitleTextView;
    private TextView mLanguageTitleTextView;
    private LoadDataTask mLoadDataTask;
    /**
     * Set true only after a successful load and reset to false before a reload after a deletion;
     * both receivers ignore broadcasts while it is false, and onResume reloads only while it is
     * false.
     */
    private boolean mDataIsLoaded;
    /**
     * Track indexes queued for this program in preferences at load time, where 2000 marks the full
     * verses file; the status receiver works on a copy of it to find tracks that finished between
     * polls.
     */
    private ArrayList<Integer> mDownloadingChapterIndexes;
    private DownloadingChapterAdapter mListAdapter;
    /**
     * Scroll position and pixel offset applied after the next successful load; both zero means
     * nothing to restore.
     */
    private int mScrollPosToRestore;
    private int mScrollOffsetToRestore;
    private Timer mStatusCheckTimer;
    private ChaptersDownloadStatusReceiver mChaptersDownloadStatusReceiver;
    private VersesDownloadProgressReceiver mVersesDownloadProgressReceiver;
    private TextView mListEmptyTextView;

    private String mProgramId;
    private String mDbpBibleId;
    private String mDblBibleId;
    private String mBibleId;
    private String mGrnLanguageId;
    /**
     * Placeholder text shown in the title views until the metadata load fills in real names.
     */
    private String mLanguageName = "...";
    private String mVersionName = "...";
    private String mTitle = "...";
    private String mLanguageCode;
    private String mVersionCode;
    private boolean mIsDrama;
    private String mServerPathPrefix;
    private String mFontName;
    private boolean mHaveBibleText;
    private boolean mHaveBibleAudio;
    /**
     * Indexed by chapter index; the adapter's items are these indexes, not list positions.
     */
    private ArrayList<BibleCommon.BibleChapter> mBibleChapters;

    /**
     * Kept so a new deletion message cancels and replaces the previous one instead of queueing
     * behind it.
     */
    private Toast mChapterDeleteToast;

    private EventLoggingInfo loggingInfo;

    @Override
    protected void onStart() {
        super.onStart();
        // The session object returned here is handed back to endSession in onStop.
        loggingInfo = FBATrackingHelper.getInstance().startSession(getClass().getSimpleName(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FBATrackingHelper.getInstance().endSession(getClass().getSimpleName(), this, loggingInfo);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so whatever configuration it applies is
        // already in effect when the layout is inflated.
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dbp_downloads);

        // Two launch forms are accepted: a DBP language and version pair with a drama flag, or a
        // DBL Bible id. mBibleId takes whichever id applies and is used to build chapter audio
        // paths; if neither form is present the ids stay null.
        if (getIntent().hasExtra("DbpLanguageId")) {
            mLanguageCode = getIntent().getStringExtra("DbpLanguageId");
            mVersionCode = getIntent().getStringExtra("DbpVersionId");
            mIsDrama = getIntent().getBooleanExtra("DbpIsDrama", false);

            if ((mLanguageCode != null) && (mVersionCode != null)) {
                mProgramId = DbpCommon.makeProgramId(mLanguageCode, mVersionCode, mIsDrama, false);
                mDbpBibleId = DbpCommon.makeDbpBibleId(mLanguageCode, mVersionCode, mIsDrama, false);
                mProgramId = DbpCommon.makeProgramId(mLanguageCode, mVersionCode, mIsDrama, false);
                mBibleId = mDbpBibleId;
            }
        } else if (getIntent().hasExtra("DblBibleId")) {
            mDblBibleId = getIntent().getStringExtra("DblBibleId");
            mProgramId = DblCommon.makeProgramId(mDblBibleId);
            mBibleId = mDblBibleId;
        }

        if (getIntent().hasExtra("GrnLanguageId")) {
            mGrnLanguageId = getIntent().getStringExtra("GrnLanguageId");
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mListView = (ListView) findViewById(R.id.listView);
        // The progress bar is shown and the list hidden until LoadDataTask succeeds.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        mListEmptyTextView = (TextView) findViewById(android.R.id.empty);
        mListEmptyTextView.setVisibility(View.GONE);

        mProgramTitleTextView = (TextView) findViewById(R.id.swipeListItem_sermonTitle);
        mProgramTitleTextView.setText(mVersionName);

        mLanguageTitleTextView = (TextView) findViewById(R.id.languageTitle);
        mLanguageTitleTextView.setText(mLanguageName);

        Utility.setGravityForLocale(mProgramTitleTextView);
        Utility.setGravityForLocale(mLanguageTitleTextView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are created and registered on each resume to match the unregistering in
        // onPause.
        mChaptersDownloadStatusReceiver = new ChaptersDownloadStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mChaptersDownloadStatusReceiver,
                new IntentFilter("net.landerio.fivefishv2.downloadservice.STATUS"));

        mVersesDownloadProgressReceiver = new VersesDownloadProgressReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mVersesDownloadProgressReceiver,
                new IntentFilter("net.landerio.fivefishv2.dbpvieweractivity.PROGRESS"));

        // After the first successful load, resuming does not reload; it only restarts polling if
        // downloads were tracked when the data was loaded.
        if (mDataIsLoaded) {
            if (mDownloadingChapterIndexes.size() > 0)
                startStatusCheckTimer();
        } else {
            startLoadDataTask();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling clears mLoadDataTask, so a late onPostExecute from that task returns early;
        // because mDataIsLoaded is still false, the next onResume starts a fresh load.
        cancelLoadDataTask();
        cancelStatusCheckTimer();

        if (mChaptersDownloadStatusReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mChaptersDownloadStatusReceiver);

        if (mVersesDownloadProgressReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mVersesDownloadProgressReceiver);
    }

    public void onClickBack(View v) {
        finish();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Kept in fields rather than applied now, because the list has no adapter until
            // LoadDataTask finishes.
            mScrollPosToRestore = savedInstanceState.getInt("scrollPos", 0);
            mScrollOffsetToRestore = savedInstanceState.getInt("scrollOffset", 0);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Records the first visible row and the top pixel offset of its view; for example row 5
        // scrolled 30 px up saves 5 and -30, and setSelectionFromTop(5, -30) later reproduces that
        // view.
        int scrollPos = mListView.getFirstVisiblePosition();
        int offset = 0;
        if (mListView.getChildCount() > 0)
            offset = mListView.getChildAt(0).getTop();
        outState.putInt("scrollPos", scrollPos);
        outState.putInt("scrollOffset", offset);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged");

        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // CastEventsReceiver gets the event first; when it returns true the default key handling
        // is skipped.
        return CastEventsReceiver.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Loads the Bible metadata in the background and, on success, builds the adapter from
     * metadata, preferences and files on disk.
     */
    private class LoadDataTask extends DbpLoadBibleMetadataTask {

        public LoadDataTask(Context context, String dbpLangCode, String dbpVerCode, boolean isDrama, String grnLangCode, String dbpBibleId, String dblVersionCode) {
            super(context, false, dbpLangCode, dbpVerCode, isDrama, grnLangCode, dbpBibleId, dblVersionCode);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Only the task currently held in mLoadDataTask may touch the views;
            // cancelLoadDataTask and startLoadDataTask replace or clear that field.
            if (mLoadDataTask != this) {
                //this refers to a canceled task
                return;
            }

            if (success) {
                BibleCommon.BibleMetadata metadata = mLoadDataTask.getMetadata();
                mVersionName = metadata.getVersionName();
                mTitle = metadata.getTitle();
                mProgramTitleTextView.setText(metadata.getTitle());
                mProgramTitleTextView.setSelected(true);

                mLanguageName = metadata.getLanguageName();
                mLanguageTitleTextView.setText(metadata.getLanguageName());
                mLanguageTitleTextView.setSelected(true);

                mFontName = metadata.getFontName();
                mHaveBibleAudio = metadata.getHaveBibleAudio();
                mHaveBibleText = metadata.getHaveBibleText();
                mBibleChapters = metadata.getBibleChapters();
                mServerPathPrefix = metadata.getServerPathPrefix();

                // Includes 2000 when the full verses file is queued, so that value also decides
                // whether the verses row appears.
                mDownloadingChapterIndexes = UserPreferencesV2.getInstance().getDownloadableTracksForProgram(mProgramId);

                ArrayList<Integer> chapterIndexes = new ArrayList<>();
                ArrayList<Integer>percentages = new ArrayList<>();

                // The complete Bible verses file is listed when present or being downloaded
                boolean versesAreDownloading = mDownloadingChapterIndexes.contains(2000);
                String fullVersesFilePath = getVersesPath();
                if ((new File(fullVersesFilePath)).exists() || versesAreDownloading) {
                    chapterIndexes.add(2000);
                    // The verses row starts at 100 only if the file is complete, otherwise at 0
                    // until progress broadcasts arrive.
                    percentages.add(BibleCommon.versesFileIsComplete(fullVersesFilePath) ? 100 : 0);
                }

                // The counter advances for every chapter, listed or not, so it always equals the
                // chapter's position in mBibleChapters; for example with chapters 0 to 9 and only
                // 3 and 7 on disk, the adapter gets items [3, 7], preceded by 2000 if the verses
                // row is shown.
                int chapterIndex = 0;
                for (BibleCommon.BibleChapter chapter : mBibleChapters) {
                    boolean chapterIsDownloading = mDownloadingChapterIndexes.contains(chapterIndex);
                    boolean chapterPresent = false;
                    // A chapter without audio never counts as present and is listed only if it is
                    // queued for download.
                    if (chapter.getHasAudio()) {
                        String audioFilePath = Downloadable.DownloadableFactory.audioFileForBibleChapter(mBibleId, chapter, chapterIndex, mServerPathPrefix).getDestinationFilePath();
                        chapterPresent = (new File(audioFilePath)).exists();
                    }

                    if (chapterPresent || chapterIsDownloading) {
                        chapterIndexes.add(chapterIndex);
                        // percentage will get updated momentarily
                        percentages.add(0);
                    }

                    chapterIndex++;
                }

                mListAdapter = new DownloadingChapterAdapter(DbpDownloadsActivity.this,
                        R.layout.list_item_bible_book_download, R.id.sermonTitle, chapterIndexes, percentages, mFontName);
                mListView.setAdapter(mListAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter item is a chapter index, so it can index mBibleChapters
                        // directly.
                        int chapterIndex = mListAdapter.getItem(position);

                        // Clicking the verses row does nothing; clicking a chapter returns its
                        // index to the caller and closes this screen.
                        if (chapterIndex != 2000) {
                            Log.d(LOG_TAG, "click at " + mBibleChapters.get(chapterIndex).getTitle());
                            Intent result = new Intent();
                            result.putExtra("chapterIndex", chapterIndex);
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        }
                    }
                });

                mProgressBar.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);

                if (chapterIndexes.size() == 0)
                    mListEmptyTextView.setVisibility(View.VISIBLE);
                else
                    mListEmptyTextView.setVisibility(View.GONE);

                // The saved position is applied only once and then cleared, so a later reload does
                // not jump back to it.
                if ((chapterIndexes.size() > 0) && ((mScrollPosToRestore != 0) || (mScrollOffsetToRestore != 0))) {
                    final int pos = mScrollPosToRestore;
                    final int offset = mScrollOffsetToRestore;
                    mScrollPosToRestore = 0;
                    mScrollOffsetToRestore = 0;
                    // Posting with a short delay lets the ListView lay out the new adapter before
                    // it is scrolled.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelectionFromTop(pos, offset);
                        }
                    }, 10);
                }

                // Polling runs only while the preferences list had queued tracks at load time.
                if (mDownloadingChapterIndexes.size() > 0)
                    startStatusCheckTimer();

                mDataIsLoaded = true;
                Log.d(LOG_TAG, "mDataIsLoaded = true");
            }
            else {
                // The failure message depends on connectivity; the screen closes either way.
                if (!NetworkConnectivity.networkIsConnected(getApplicationContext()))
                    Toast.makeText(getApplicationContext(), getString(R.string.loadError), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.programNotFound), Toast.LENGTH_LONG).show();
                finish();
            }

            mLoadDataTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cleared only if still current, because a newer task may already have taken the
            // field.
            if (mLoadDataTask == this)
                mLoadDataTask = null;
        }
    }

    /**
     * Same measurement as onSaveInstanceState, stored in fields so the reload after a deletion
     * comes back near the same rows.
     */
    private void saveScrollPos() {
        int scrollPos = mListView.getFirstVisiblePosition();
        int offset = 0;
        if (mListView.getChildCount() > 0)
            offset = mListView.getChildAt(0).getTop();
        mScrollPosToRestore = scrollPos;
        mScrollOffsetToRestore = offset;
    }

    private String getVersesPath() {
        // For DBP programs the id is rebuilt from the language and version codes; otherwise the
        // DBL id is used.
        if (mDbpBibleId != null)
            return BibleCommon.getBibleVersesPath(DbpCommon.makeDbpBibleId(mLanguageCode, mVersionCode, mIsDrama, false));
        else
            return BibleCommon.getBibleVersesPath(mDblBibleId);
    }

    private void doDeleteBibleVersesFile() {
        String message = String.format(Locale.getDefault(), getString(R.string.deleteBibleVersesFileDoneFmt), mTitle);
        doDeleteCommon(getVersesPath(), message);
    }

    private void doDeleteChapterAudioFile(int chapterIndex) {
        BibleCommon.BibleChapter chapter = mBibleChapters.get(chapterIndex);
        String audioFilePath = Downloadable.DownloadableFactory.audioFileForBibleChapter(mBibleId, chapter, chapterIndex, mServerPathPrefix).getDestinationFilePath();
        String message = String.format(Locale.getDefault(), getString(R.string.deleteBibleChapterAudioFileDoneFmt), chapter.getTitle());
        doDeleteCommon(audioFilePath, message);
    }

    private void doDeleteCommon(String filePath, String message) {
        File file = new File(filePath);
        // A file that is already gone counts as success, so the list is still reloaded.
        boolean result = !file.exists() || file.delete();
        if (result) {
            if (mChapterDeleteToast != null)
                mChapterDeleteToast.cancel();
            mChapterDeleteToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            mChapterDeleteToast.show();

            // full reload
            mDataIsLoaded = false;
            // Closes the screen when the program has no downloads left; otherwise reloads
            // everything so the deleted row disappears.
            if (!BibleCommon.hasDownloads(mProgramId))
                finish();
            else {
                saveScrollPos();
                startLoadDataTask();
            }
        }
        else {
            // On failure the list is left unchanged.
            Toast.makeText(this, getString(R.string.deleteFileError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Items are chapter indexes, with 2000 for the verses file; mPercentages holds one download
     * percentage per position, parallel to the items.
     */
    private class DownloadingChapterAdapter extends ArrayAdapter<Integer> {

        private int mLayoutResourceId;
        private Typeface mTypeFace;
        private ArrayList<Integer> mPercentages;

        public DownloadingChapterAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList<Integer> chapterIndexes, ArrayList<Integer> percentages, String fontName) {
            super(context, layoutResourceId, textViewResourceId);
            mLayoutResourceId = layoutResourceId;
            // Stored as its own list so percentages can be updated by position without changing
            // the caller's list.
            mPercentages = new ArrayList<>(percentages);

            for (Integer chapterIndex : chapterIndexes)
                add(chapterIndex);

            // A null typeface makes getView fall back to each row's default typeface.
            mTypeFace = Utility.getTypeFaceForFont(fontName);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            // A new row gets a ViewHolder tag; recycled rows reuse theirs.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                row = inflater.inflate(mLayoutResourceId, null);
                holder.mChapterTitleTextView = (TextView) row.findViewById(R.id.sermonTitle);
                holder.mFileSizeTextView = (TextView) row.findViewById(R.id.fileSize);
                holder.mDeleteButton = (ImageButton) row.findViewById(R.id.deleteButton);

                holder.mDownloadButton = (FrameLayout) row.findViewById(R.id.downloadCancelButton);
                holder.mDownloadIconBgd = (ImageView) row.findViewById(R.id.downloadCancelIconBgd);
                holder.mDownloadProgress = (ProgressBar) row.findViewById(R.id.downloadCancelProgress);
                holder.mDownloadIcon = (ImageView) row.findViewById(R.id.downloadCancelIcon);
                // Captured once from the freshly inflated row, so a recycled row can be reset when
                // no custom font is set.
                holder.mDefaultTypeface = holder.mChapterTitleTextView.getTypeface();
                row.setTag(holder);
            }
            else {
                holder = (ViewHolder)row.getTag();
            }

            int chapterIndex = getItem(position);
            // Updated on every bind so the row's tag, compared by chapter index in
            // ViewHolder.equals, always names the chapter the row now shows.
            holder.mChapterIndex = chapterIndex;
            int percentage = mPercentages.get(position);

            if (chapterIndex == 2000) {
                holder.mChapterTitleTextView.setText(getString(R.string.bibleVerses));
                showSizeForBibleVerses(holder);
            }
            else {
                BibleCommon.BibleChapter chapter = mBibleChapters.get(chapterIndex);
                holder.mChapterTitleTextView.setText(chapter.getTitle());
                showSizeForChapter(holder, chapterIndex);
            }

            if (mTypeFace == null)
                holder.mChapterTitleTextView.setTypeface(holder.mDefaultTypeface);
            else
                holder.mChapterTitleTextView.setTypeface(mTypeFace);

            showDownloadStatusForChapter(holder, chapterIndex, percentage);

            return row;
        }

        /**
         * Builds a probe holder with only the chapter index. findViewWithTag compares tags with
         * equals, so it returns the visible row showing that chapter, or null when the row is
         * scrolled off; an off-screen row picks up its stored percentage on its next getView.
         */
        private ViewHolder getViewHolderForChapterIndex(int chapterIndex) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mChapterIndex = chapterIndex;
            View v = mListView.findViewWithTag(viewHolder);
            if (v == null)
                return null;
            else
                return (ViewHolder)v.getTag();
        }

        private void showDownloadStatusForChapter(ViewHolder holder, final int chapterIndex, int percentage) {
            // A row shows progress with a cancel button only if it is below 100 percent and the
            // chapter is still in the preferences download list; otherwise it shows a delete
            // button. For example chapter 4 at 37 percent and still listed shows progress 37, but
            // if it has been removed from the list it shows delete.
            boolean keepDownloading = percentage != 100;

            if (keepDownloading && !UserPreferencesV2.getInstance().getDownloadableTracksForProgram(mProgramId).contains(chapterIndex))
                keepDownloading = false;

            if (keepDownloading) {
                holder.mDownloadIconBgd.setImageResource(R.drawable.round_grey_button);
                holder.mDownloadIcon.setImageResource(R.drawable.ic_action_cancel);
                holder.mDownloadProgress.setMax(100);
                if (percentage == 100)
                    holder.mDownloadProgress.setProgress(0);
                else
                    holder.mDownloadProgress.setProgress(percentage);
                holder.mDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling stops downloads for the whole program, not only this row,
                        // removes the verses marker from preferences, tells the user files must be
                        // deleted, and closes the screen.
                        ArrayList<String> programIds = new ArrayList<>();
                        programIds.add(mProgramId);
                        ProgramCommon.stopDownloadIfProgramInList(programIds);
                        markBibleVersesDownloadCompleteInPreferences();

                        Toast.makeText(DbpDownloadsActivity.this, R.string.needToDeleteFiles, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                holder.mDownloadButton.setVisibility(View.VISIBLE);
                holder.mDeleteButton.setVisibility(View.GONE);
            }
            else {
                holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The 2000 marker picks the verses file; any other value is a chapter
                        // index into mBibleChapters.
                        if (chapterIndex == 2000) {
                            doDeleteBibleVersesFile();
                        }
                        else {
                            doDeleteChapterAudioFile(chapterIndex);
                        }
                    }
                });
                holder.mDeleteButton.setVisibility(View.VISIBLE);
                holder.mDownloadButton.setVisibility(View.GONE);
            }

            // Keeping the delete button unfocusable lets clicks on the rest of the row still reach
            // the list's item click listener.
            holder.mDeleteButton.setFocusable(false);
            holder.mDeleteButton.setFocusableInTouchMode(false);
        }

        private void markBibleVersesDownloadCompleteInPreferences() {
            // The read, change and write are done under the shared lock so another update to the
            // downloadable list cannot slip in between get and set.
            synchronized (UserPreferencesV2.getInstance().getDownloadableProgramsLock()) {
                ArrayList<Integer> downloadableTracks = UserPreferencesV2.getInstance().getDownloadableTracksForProgram(mProgramId);
                if (downloadableTracks.contains(2000)) {
                    // Boxing makes ArrayList pick remove(Object), removing the value 2000 rather
                    // than the element at position 2000.
                    downloadableTracks.remove(new Integer(2000));
                    UserPreferencesV2.getInstance().setDownloadableTracksForProgram(mProgramId, downloadableTracks);
                }
            }
        }

        /**
         * Equality and hash depend only on the enclosing adapter and mChapterIndex, never on the
         * views, so a bare probe holder with the same index matches a row's tag.
         */
        private class ViewHolder {
            private TextView mChapterTitleTextView;
            private TextView mFileSizeTextView;
            private Typeface mDefaultTypeface;
            private int mChapterIndex;
            private ImageButton mDeleteButton;
            private FrameLayout mDownloadButton;
            private ProgressBar mDownloadProgress;
            private ImageView mDownloadIconBgd;
            private ImageView mDownloadIcon;

            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + getOuterType().hashCode();
                result = prime * result + new Integer(mChapterIndex).hashCode();
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (obj == null)
                    return false;
                if (getClass() != obj.getClass())
                    return false;
                ViewHolder other = (ViewHolder) obj;
                if (!getOuterType().equals(other.getOuterType()))
                    return false;
                if (mChapterIndex != other.mChapterIndex)
                    return false;
                return true;
            }

            private DownloadingChapterAdapter getOuterType() {
                return DownloadingChapterAdapter.this;
            }
        }

        private void showSizeForBibleVerses(ViewHolder holder) {
            showSize(holder, getBibleVersesStorageSize());
        }

        private int getBibleVersesStorageSize() {
            // File.length gives 0 for a missing file, so an absent verses file shows a size of
            // zero.
            long length = (new File(getVersesPath())).length();
            return (int)length;
        }

        private void showSizeForChapter(ViewHolder holder, int chapterIndex) {
            BibleCommon.BibleChapter chapter = mBibleChapters.get(chapterIndex);
            showSize(holder, getChapterStorageSize(chapter, chapterIndex));
        }

        private void showSize(ViewHolder holder, int sizeInBytes) {
            String fmt = getString(R.string.fileSizeFmt);
            // Bytes are shown in megabytes; for example 5,242,880 bytes is passed to the format
            // string as 5.0.
            holder.mFileSizeTextView.setText(String.format(Locale.getDefault(), fmt, sizeInBytes / (1024 * 1024f)));
        }

        private int getChapterStorageSize(BibleCommon.BibleChapter chapter, int chapterIndex) {
            // Chapters without audio report a size of zero.
            if (!chapter.getHasAudio())
                return 0;

            String audioFilePath = Downloadable.DownloadableFactory.audioFileForBibleChapter(mBibleId, chapter, chapterIndex, mServerPathPrefix).getDestinationFilePath();
            return (int) (new File(audioFilePath)).length();
        }

        public void updateChapterPercentage(int chapterIndex, int percentage) {
            // Stores the percentage at every position holding that index, then redraws status and
            // size only for the visible row, so the shown size follows the growing file.
            int numElements = getCount();
            for (int i = 0; i < numElements; i++) {
                int chapter = getItem(i);
                if (chapter == chapterIndex)
                    mPercentages.set(i, percentage);
            }

            ViewHolder holder = getViewHolderForChapterIndex(chapterIndex);
            if (holder != null) {
                showDownloadStatusForChapter(holder, chapterIndex, percentage);
                if (chapterIndex == 2000)
                    showSizeForBibleVerses(holder);
                else
                    showSizeForChapter(holder, chapterIndex);
            }

        }

        /**
         * For each listed item, the first downloadable with the same track id supplies the
         * percentage; items with no match keep their current value.
         */
        public void updateChaptersFromDownloadableList(DownloadableList downloadableList) {
            int numChapters = getCount();
            for (int i = 0; i < numChapters; i++) {
                int chapterIndex = getItem(i);
                for (Downloadable downloadable : downloadableList.getDownloadables()) {
                    int downloadableChapterIndex = downloadable.getTrackId();

                    if (downloadableChapterIndex == chapterIndex) {
                        getViewHolderForChapterIndex(downloadableChapterIndex);
                        int percentage = downloadable.getPercentage();
                        mPercentages.set(i, percentage);
                        updateChapterPercentage(chapterIndex, percentage);
                        break;
                    }
                }
            }
        }
    }

    private void sendDownloadStatusRequest() {
        // Replies come back as broadcasts on the service's STATUS action, which
        // ChaptersDownloadStatusReceiver listens for while the screen is resumed.
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS");
        startService(intent);
    }

    private void cancelStatusCheckTimer() {
        if (mStatusCheckTimer != null) {
            mStatusCheckTimer.cancel();
            mStatusCheckTimer = null;
        }
    }

    private void startStatusCheckTimer() {
        // Any running timer is cancelled first so at most one polls; the first request goes out
        // after 20 ms, then every 200 ms on the timer's own thread.
        cancelStatusCheckTimer();
        mStatusCheckTimer = new Timer();
        mStatusCheckTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // After cancelStatusCheckTimer clears the field, a run already under way skips its
                // request.
                if (mStatusCheckTimer != null)
                    sendDownloadStatusRequest();
            }
        }, 20, 200);
    }

    private class ChaptersDownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // Only reports covering all downloads are used, since the missing-track logic below
            // needs the full list.
            boolean allDownloads = extras.getBoolean("net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS", false);
            if (!allDownloads)
                return;

            if (!mDataIsLoaded)
                return;

            if (mListAdapter == null)
                return;

            ArrayList<DownloadableList> downloadableLists = extras.getParcelableArrayList("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS");

            // Starts from the tracks queued at load time and removes each one still reported; what
            // is left is treated as finished. For example loaded with [3, 7, 2000] and a report
            // listing only 7, chapter 3 is set to 100 while 2000 is skipped because the verses row
            // gets its progress from VersesDownloadProgressReceiver.
            ArrayList<Integer> chaptersToSetToComplete = (ArrayList<Integer>) mDownloadingChapterIndexes.clone();

            for (DownloadableList downloadableList : downloadableLists) {
                // Only this program's list is used, and the loop stops after it.
                if (!downloadableList.getProgramId().equals(mProgramId))
                    continue;
                mListAdapter.updateChaptersFromDownloadableList(downloadableList);
                for (Downloadable downloadable : downloadableList.getDownloadables()) {
                    int chapterIndex = downloadable.getTrackId();
                    if (chaptersToSetToComplete != null)
                        chaptersToSetToComplete.remove(new Integer(chapterIndex));
                }
                break;
            }

            // If a chapter finished downloading between status checks,
            // then it is no longer listed in reported downloads.
            //
            if (chaptersToSetToComplete != null) {
                for (Integer chapterIndex : chaptersToSetToComplete) {
                    if (chapterIndex != 2000)
                        mListAdapter.updateChapterPercentage(chapterIndex, 100);
                }
            }
        }
    }

    private class VersesDownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mDataIsLoaded)
                return;

            if (mListAdapter == null)
                return;

            Bundle extras = intent.getExtras();

            String programId = extras.getString("net.landerio.fivefishv2.dbpvieweractivity.EXTRA_PROGRAM_ID");
            // A missing percentage counts as 0; only a broadcast for this program updates the
            // verses row.
            int percent = extras.getInt("net.landerio.fivefishv2.dbpvieweractivity.EXTRA_PERCENT_PROGRAM", 0);

            if (!mProgramId.equals(programId))
                return;

            mListAdapter.updateChapterPercentage(2000, percent);
        }
    }

    private void startLoadDataTask() {
        // Cancelling first leaves a single current task, so only its onPostExecute updates the
        // screen.
        cancelLoadDataTask();
        mLoadDataTask = new LoadDataTask(this, mLanguageCode, mVersionCode, mIsDrama, mGrnLanguageId, mDbpBibleId, mDblBibleId);
        mLoadDataTask.executeConcurrently();
    }

    private void cancelLoadDataTask() {
        if (mLoadDataTask != null) {
            // A finished task is not cancelled, but the field is cleared either way so its
            // callbacks see they are no longer current.
            if (mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED)
                mLoadDataTask.cancel(true);
            mLoadDataTask = null;
        }
    }
}
