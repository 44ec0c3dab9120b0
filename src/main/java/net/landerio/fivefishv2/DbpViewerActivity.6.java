package net.landerio.fivefishv2;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.cast.framework.CastButtonFactory;
import java.io.File;
import java.util.ArrayList;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.digitalbibleplatform.DbpAPI;
import net.landerio.fivefish.global.Utility;

/**
 * This activity shows one Bible version as paged chapter text, or as a logo when there is no text,
 * with an audio player driven by playback service broadcasts.
 */
public class DbpViewerActivity extends FragmentActivity
        implements  ViewPager.OnPageChangeListener,
                    SeekBar.OnSeekBarChangeListener {

    private static final String LOG_TAG = DbpViewerActivity.class.getSimpleName();

    private boolean             mCanDownloadOtAudio,
                                mCanDownloadNtAudio,
                                mCanDownloadOtText,
                                mCanDownloadNtText;
    /**
     * The "..." values are placeholders shown until the metadata load fills in the real names.
     */
    private String              mDbpBibleId,
                                mVersionCode,
                                mLanguageCode,
                                mLanguageName = "...",
                                mBookId,
                                mChapterNumber,
                                mVersionName = "...",
                                mTitle = "...";
    private int                 mCurrentChapterIndex,
                                mSeekPosition;
    private ArrayList<BibleCommon.BibleChapter>  mBibleChapters = new ArrayList<>();
    private ArrayList<DbpAPI.DbpBook>            mBooks = new ArrayList<>();

    private LoadDataTask        mLoadDataTask;

    private ViewPager           mBibleChapterViewPager;
    private ProgressBar         mProgressBar,
                                mPlayerBufferingIndicator;

    private String              mFontBaseUrl,
                                mFontFileName,
                                mFontName,
                                mServerPathPrefix,
                                mBibleLogoUriString;
    private ImageView           mBibleLogo;
    private Bitmap              mBibleLogoBitmap;
    private ImageButton         mDownloadButton;
    private TextView            mLanguageTitleTextView,
                                mProgramTitleTextView,
                                mPlayerCurrentPositionLabel,
                                mPlayerTotalDurationLabel;
    private SeekBar             mPlayerProgressBar;
    private MediaRouteButton mCastButton;
    private BibleChapterPagerAdapter    mPagerAdapter;
    private RelativeLayout      mContentsLayout;
    private Dialog              mFontDownloadDialog;

    // Playback-related fields
    //
    private float               mPlaybackSpeed = 1.0f;

    private boolean             mHaveBibleAudio,
                                mHaveBibleText;

    private PlayableList        mPlayableList;
    private Playable            mCurrentPlayable;
    private String              mProgramId;

    private boolean             mIsRunning,
                                mDataIsLoaded,
                                mUserIsDraggingProgressThumb,
                                mAudioPlayerIsPreparing,
                                mAudioPlayerIsPrepared,
                                mAudioPlayerIsRunning,
                                mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver;

    /**
     * Download Bible asynchronous task
     *
     */
    private class LoadDataTask extends DbpLoadBibleMetadataTask {

        /**
         * These are set in doInBackground and read in onPostExecute on the UI thread.
         */
        private Bitmap  bible_logo_bitmap;
        private String  bible_logo_uri_string;

        public LoadDataTask(Context context,
                            String versionId,
                            String languageId,
                            boolean forceDownload,
                            String versionCode,
                            String bookId,
                            String chapterNumber) {
            super(context, false, versionId, languageId, forceDownload, versionCode, bookId, chapterNumber);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The logo is looked up only after the base metadata load has succeeded.
            boolean result = super.doInBackground(params);
            if (result)
            {   Bitmap bitmap;

                // Load Bible logo from the internet, which will be set when the task is done
                //
                if (mDbpBibleId != null)
                {
                    // Find the Bible logo URI string
                    //
                    bible_logo_uri_string = DbpCommon.getDbpImageUrl(mLanguageCode, mVersionCode);
                    // The URL is dropped if nothing exists at it, so onPostExecute does not try to
                    // display it.
                    if (!Utility.urlExists(bible_logo_uri_string))
                        bible_logo_uri_string = null;
                } else {
                    bible_logo_uri_string = null;
                }

                // When a logo URL exists, a 300x300 placeholder drawable is loaded while the real
                // image is fetched. With no URL the bitmap stays null.
                bitmap = (bible_logo_uri_string != null) ?
                         Utility.loadBitmapFromResource(R.drawable.dbp_no_artwork, 300, 300, true) :
                         null;
                bible_logo_bitmap = bitmap;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {   boolean need_to_display_font_download_dialog = false;

            // Leave if this task is no longer the current one
            //
            super.onPostExecute(result);
            // super.onPostExecute runs first, but only the task stored in mLoadDataTask may touch
            // the UI; a replaced or stale task stops here.
            if (mLoadDataTask != this)
                return;

            Log.d(LOG_TAG, "LoadDataTask:onPostExecute: starts...");
            // This branch also runs when the activity has stopped running while the load was in
            // progress. The activity is then closed with a toast chosen by connectivity.
            if (result && mIsRunning)
            {
                BibleCommon.BibleMetadata bible_metadata = mLoadDataTask.getMetadata();

                // Fill in the meta-data that was loaded from the server
                //
                mVersionName = bible_metadata.getVersionName();
                mTitle = bible_metadata.getTitle();
                mProgramTitleTextView.setText(bible_metadata.getTitle());
                mProgramTitleTextView.setSelected(true);
                mLanguageName = bible_metadata.getLanguageName();
                mLanguageTitleTextView.setText(bible_metadata.getLanguageName());
                mLanguageTitleTextView.setSelected(true);
                mFontName = bible_metadata.getFontName();
                mFontBaseUrl = bible_metadata.getFontBaseUrl();
                mFontFileName = bible_metadata.getFontFileName();
                mBooks = bible_metadata.getBooks();
                mHaveBibleAudio = bible_metadata.getHaveBibleAudio();
                mHaveBibleText = bible_metadata.getHaveBibleText();
                mCanDownloadOtAudio = bible_metadata.canDownloadOtAudio();
                mCanDownloadNtAudio = bible_metadata.canDownloadNtAudio();
                mCanDownloadOtText = bible_metadata.canDownloadOtText();
                mCanDownloadNtText = bible_metadata.canDownloadNtText();
                mBibleChapters = bible_metadata.getBibleChapters();
                mServerPathPrefix = bible_metadata.getServerPathPrefix();

                if (mBookId != null)
                {   int target_chapter_number = 1;

                    // Only 1 to 3 digit strings are parsed, so parseInt cannot overflow or throw.
                    // For example "12" gives 12, while "", "1000" or "3a" keep the default of
                    // chapter 1.
                    if (mChapterNumber != null &&
                        mChapterNumber.length() > 0 &&
                        mChapterNumber.length() < 4 &&
                        TextUtils.isDigitsOnly(mChapterNumber))
                    {
                        target_chapter_number = Integer.parseInt(mChapterNumber);
                    }
                    // Chapter 1 of the requested book is recorded as a fallback, and the loop
                    // stops early only on the target chapter. If the target chapter is missing,
                    // the viewer opens at chapter 1 of the book. If the book is missing,
                    // mCurrentChapterIndex keeps its previous value.
                    for (int chapter = 0; chapter < mBibleChapters.size(); chapter++) {
                        BibleCommon.BibleChapter bible_chapter = mBibleChapters.get(chapter);
                        if (bible_chapter.getBookId().equalsIgnoreCase(mBookId)) {
                            if (bible_chapter.getChapterNumber() == 1) {
                                mCurrentChapterIndex = chapter;
                                mSeekPosition = 0;
                            }
                            if (bible_chapter.getChapterNumber() == target_chapter_number) {
                                mCurrentChapterIndex = chapter;
                                mSeekPosition = 0;
                                break;
                            }
                        }
                    }
                    // These are cleared so the requested book and chapter are applied only once,
                    // by the first successful load.
                    mBookId = null;
                    mChapterNumber = null;
                }

                // Is the Bible font downloaded already?
                //
                String bible_font_file_path = bible_metadata.getFontFilePath();
                // A null font path counts as "exists", so no font dialog is shown when the Bible
                // names no font file.
                boolean bible_font_file_exists = (bible_font_file_path == null ||
                                                  new File(bible_font_file_path).exists());
                need_to_display_font_download_dialog = !bible_font_file_exists;
                // The dialog is offered only when the font file is missing and background data use
                // is allowed.
                need_to_display_font_download_dialog =
                        need_to_display_font_download_dialog &&
                        UserPreferencesV2.getInstance().canRequestBackgroundData(SystemInfoHelper.getAppContext());
                if (need_to_display_font_download_dialog)
                {
                    mFontDownloadDialog = showDownloadFontDialog();
                }

                // Configure audio playback
                //
                if (mHaveBibleAudio) {
                    setupAudioPlayback(false);
                }
            
                // Display only one of Bible text or Bible logo: Bible text has higher priority
                //
                if (mHaveBibleText) {
                    // Set up the pager adapter with the correct number of pages
                    //
                    mPagerAdapter = new BibleChapterPagerAdapter(DbpViewerActivity.this);
                    mBibleChapterViewPager.setAdapter(mPagerAdapter);
                    mBibleChapterViewPager.setOnPageChangeListener(DbpViewerActivity.this);

                    mBibleLogo.setVisibility(View.GONE);
                    mBibleChapterViewPager.setVisibility(View.VISIBLE);

                    mPagerAdapter.notifyDataSetChanged();
                    mBibleChapterViewPager.invalidate();
                    // ViewPager does not report onPageSelected when the item is already current,
                    // for example index 0 on a fresh adapter. The explicit call makes sure page
                    // setup runs in every case.
                    mBibleChapterViewPager.setCurrentItem(mCurrentChapterIndex);
                    onPageSelected(mBibleChapterViewPager.getCurrentItem());
                }
                else
                {
                    // Set Bible logo
                    //
                    mBibleLogo.setVisibility(View.VISIBLE);
                    mBibleChapterViewPager.setVisibility(View.INVISIBLE);
                    updateChapterTitleInAudioPlayerUI();
                }

                // Set the appearance of the Download button
                //
                boolean can_download = mCanDownloadNtAudio || mCanDownloadOtAudio ||
                                       mCanDownloadNtText || mCanDownloadOtText;
                mProgressBar.setVisibility(View.GONE);
                mContentsLayout.setVisibility(View.VISIBLE);
                mDownloadButton.setVisibility(can_download ? View.VISIBLE : View.GONE);

                // Attach a cast button factory to the button so that the SDK knows how to work with it
                //
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mCastButton);

                // Set's the Bible player's playing status, and also the UI components related to this
                //
                setPlaybackRelatedUIState();

                // Correct the scroll position, if needed
                //
                repositionScrollPositionIfRequired();

                // Load the Bible logo that we retrieved from the server
                //
                mBibleLogoBitmap = bible_logo_bitmap;
                if (bible_logo_uri_string != null)
                {
                    mBibleLogoUriString = bible_logo_uri_string;
                    Utility.displayImageInImageViewUsingImageLoader(mBibleLogo,
                                                                    bible_logo_uri_string,
                                                                    new Utility.SavesLoadedBitmap() {
                        @Override
                        public void saveLoadedBitmap(Bitmap loaded_bitmap) { bible_logo_bitmap = loaded_bitmap; }
                    });
                }

                // Meta-data has now been loaded
                //
                mDataIsLoaded = true;
                Log.d(LOG_TAG, "mDataIsLoaded = true");
            }
            else
            {
                if (!NetworkConnectivity.networkIsConnected(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.connectivity_error), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.load_bible_lang_version_fail), Toast.LENGTH_LONG).show();
                }
                finish();  // Close the activity
            }
            // Clearing the field marks that no load is in flight. Stale tasks returned above and
            // never reach this line.
            mLoadDataTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task also releases the field, so a new load can be started.
            mLoadDataTask = null;
        }
    }

    private class PlaybackUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored until the metadata is loaded. Before that, mBibleChapters and
            // the pager are not set up.
            if (!mDataIsLoaded)
                return;

            Bundle bundle = intent.getExtras();
            // The default duration of 1 makes a broadcast without a duration fall into the
            // "unknown duration" branch below.
            int duration   = bundle.getInt("net.landerio.fivefishv2.playbackservice.DURATION", 1);
            int position   = bundle.getInt("net.landerio.fivefishv2.playbackservice.POSITION", 0);
            int track_id   = bundle.getInt("net.landerio.fivefishv2.playbackservice.TRACK_ID", -1);
            boolean is_playing = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);
            boolean is_preparing = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.IS_PREPARING", false);
            boolean is_prepared = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.IS_PREPARED", false);
            int percent_buffered = bundle.getInt("net.landerio.fivefishv2.playbackservice.EXTRA_BUFFER_PERCENT",
                                                 100); // 100%
            mPlaybackSpeed = bundle.getFloat("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", 1.0f);
            // While the player is still preparing, the position is shown as 0 whatever value the
            // service reported.
            if (is_preparing) {
                position = 0;
            }

            // Update the progress bar from the playback duration and position
            //
            if (duration <= 1)  // Cannot determine the duration yet
            {
                // With the duration unknown, the bar is emptied and the total label is left blank,
                // because duration is set to 0.
                mPlayerProgressBar.setMax(0);
                mPlayerProgressBar.setProgress(Math.min(position, 0));
                mPlayerProgressBar.setSecondaryProgress(0);
                duration = 0;
            }
            else if (!mUserIsDraggingProgressThumb)
            {
                mPlayerProgressBar.setMax(duration);
                // The position is clamped to the duration, so the thumb never goes past the end of
                // the bar.
                mPlayerProgressBar.setProgress(Math.min(position, duration));
                mPlayerProgressBar.setSecondaryProgress(duration); // Set the buffer size to max
                // The default track id of -1 means no recent-program entry is saved.
                if (track_id >= 0)
                    UserPreferencesV2.getInstance().addToRecentPrograms(mProgramId, track_id, position);

                if (mHaveBibleAudio) {
                    if (mBibleChapters != null && mBibleChapters.get(mCurrentChapterIndex).getHasAudio()) {
                        BibleCommon.BibleChapter bible_chapter = mBibleChapters.get(mCurrentChapterIndex);
                        // Chapter pages are looked up by a tag equal to their chapter index. The
                        // result is null when the page is not currently instantiated.
                        View chapter_pager_view = mBibleChapterViewPager.findViewWithTag(mCurrentChapterIndex);
                        if (chapter_pager_view != null)
                        {
                            // The position in milliseconds is converted to seconds, for example
                            // 12500 ms becomes 12.5.
                            highlightVerseAtAudioPosition(chapter_pager_view,
                                                          bible_chapter,
                                                          (float) position / (float) 1000,
                                                          false);
                        }
                    }
                }
            }

            // Don't update the position label while the user is scrubbing
            //
            if (!mUserIsDraggingProgressThumb)
            {
                mPlayerCurrentPositionLabel.setText(Utility.getFormattedTrackPositionUsingLocale(position));
            }
            mPlayerTotalDurationLabel.setText((duration == 0) ? "" : Utility.getFormattedTrackPositionUsingLocale(duration));

            // Set whether we're running playback or not, and set the play/pause button state accordingly
            //
            mPlayerBufferingIndicator.setVisibility((percent_buffered >= 100) ? View.INVISIBLE : View.VISIBLE);
            mAudioPlayerIsRunning = is_playing;
            mAudioPlayerIsPreparing = is_preparing;
            mAudioPlayerIsPrepared = is_prepared;

            setPlaybackRelatedUIState();
        }
    }

    /**
     * This class listens for changes in playback that require that the name of the playback
     * to be changed.
     */
    private class PlaybackChangeNameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignore broadcasts until the meta-data has been loaded
            //
            Log.d(LOG_TAG, "PlaybackChangeNameReceiver: onReceive: START");
            if (!mDataIsLoaded)
                return;

            Context plugin_context;
            try {
                // This is a context for the app's own package, including its code. Its class
                // loader can unmarshal the Playable parcelable sent by the playback service.
                plugin_context = context.createPackageContext(context.getPackageName(),
                                                              Context.CONTEXT_IGNORE_SECURITY |
                                                              Context.CONTEXT_INCLUDE_CODE);
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Name not found exception in playback change", e);
                return;
            }

            Bundle bundle = intent.getExtras();
            boolean due_to_status_request = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST");
            Playable new_playable;  // Can be null
            // The class loader must be set before the Playable is read from the bundle.
            bundle.setClassLoader(plugin_context.getClassLoader());

            // Get the playable that is currently playing
            //
            if (bundle.containsKey("PLAYABLE_TYPE"))
                new_playable = bundle.getParcelable("PLAYABLE_TYPE");
            else {
                // Without a parcelled playable, the track id is mapped back to an entry in
                // mPlayableList.
                int broadcast_track_id = bundle.getInt("net.landerio.fivefishv2.playbackservice.TRACK_ID");
                int index = mPlayableList.getIndexFromTrackId(broadcast_track_id);
                new_playable = mPlayableList.getPlayables().get(index);
            }

            // If the status update is due to a status request, and it relates to a different
            // chapter than is being shown in the UI, then just ignore it.
            //
            if (due_to_status_request &&
                new_playable != null &&
                mHaveBibleAudio &&
                mCurrentChapterIndex < mBibleChapters.size() &&
                !mBibleChapters.get(mCurrentChapterIndex).getHasAudio())
            {
                Log.d(LOG_TAG, "PlaybackChangeNameReceiver: ignore status update to chapter " +
                               new_playable.getTitle() + " when positioned at chapter " + mBibleChapters.get(mCurrentChapterIndex).getTitle());
                return;
            }

            mCurrentPlayable = new_playable;

            if (mCurrentPlayable != null &&
                mCurrentPlayable.getProgramId() != null)
            {   String new_program_id = mCurrentPlayable.getProgramId();
                        // Only Bible program ids move the viewer. For them the track id is the
                        // chapter index.
                        if ((DbpCommon.isDbpProgramId(new_program_id) ||
                             DblCommon.isDblProgramId(new_program_id)))
                {   int new_chapter_index = mCurrentPlayable.getTrackId();

                    if (mHaveBibleText)
                    {
                        // The viewer has a text view.
                        // Change the viewer page according to the new index
                        //
                        if (new_chapter_index < 0 || new_chapter_index >= mBibleChapters.size()) {
                            Log.e(LOG_TAG, "PlaybackChangeNameReceiver: onReceive: index out of range:" + new_chapter_index +
                                           ", size:" + mBibleChapters.size());
                        }
                        else
                        {
                            // The flag is true only during this setCurrentItem call. Page-change
                            // handling run from it can tell the change came from playback and not
                            // from the user.
                            mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver = true;
                            mBibleChapterViewPager.setCurrentItem(new_chapter_index);
                            mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver = false;
                        }
                    }
                    else
                    {
                        // The viewer only has an audio player
                        // Just go to the chapter directly
                        //
                        gotoChapter(new_chapter_index, true);
                    }
                }
            }
            Log.d(LOG_TAG, "PlaybackChangeNameReceiver: onReceive: END: " +
                           (mCurrentPlayable == null ?
                            "None" :
                            mCurrentPlayable.getProgramId() + ":" + mCurrentPlayable.getTrackId() +
                            ": " + mCurrentPlayable.getTitle()));
        }
    }

    /**
     * This class listens for closing of the playback
     */
    private class PlaybackCloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback close received - calling clear player");
            if (!mDataIsLoaded)
                return;
        }
    }

    /**
     * This class listens for playback error
     */
    private class PlaybackErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback error received - toasting message");
            if (!mDataIsLoaded)
                return;

            String message = context.getString(R.string.playback_dbp_error_msg);
            int error = intent.getIntExtra("net.landerio.fivefishv2.playbackservice.ERROR", -1);
            // The error is matched by enum ordinal. The default of -1 matches none of them and
            // keeps the generic Bible playback message.
            if (error == PlaybackService.PlaybackServiceError.Playback.ordinal()) {
                message = context.getString(R.string.playback_error_msg);
            } else if (error == PlaybackService.PlaybackServiceError.Connection.ordinal()) {
                message = context.getString(R.string.connectivity_error);
            } else if (error == PlaybackService.PlaybackServiceError.InvalidPlayable.ordinal()) {
                message = context.getString(2131764122);
            }
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
