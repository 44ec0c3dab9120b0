/*
 * Shows a Bible's chapters as swipeable text pages with an audio bar, and drives playback either
 * through PlaybackService intents or, while a cast session exists, through the Cast
 * RemoteMediaClient. onCreate reads the Bible's identity from the intent extras and shows a
 * loading state, onResume starts LoadDataTask, and that task's onPostExecute fills the chapter
 * list, queues the playables, installs the pager and finally sets mDataIsLoaded, which each
 * broadcast receiver checks before acting. Each page fetches its verses lazily through
 * LoadChapterVersesTask, first from the downloaded verses zip that LoadBibleTextTask writes and
 * otherwise from the network. mCurrentChapterIndex is the shared cursor that page selection, the
 * chapter picker result and playback broadcasts all keep in step.
 */
package net.landerio.fivefishv2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.cast.framework.media.MediaQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.digitalbibleplatform.DbpAPI;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.widget.EditText;
import android.widget.ScrollView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;
import java.util.List;
import net.landerio.fivefish.common.MediaTypes;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.cast.MediaSeekOptions;
import java.io.File;
import net.landerio.fivefish.downloads.FontDownloader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import net.landerio.fivefish.common.UserPreferences;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.PagerAdapter;
import java.util.TimerTask;
import net.landerio.fivefish.common.digitalbiblelibrary.DblAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpV4API;
import org.apache.commons.lang3.ArrayUtils;
import android.content.pm.PackageManager;
import com.google.android.gms.cast.framework.CastButtonFactory;
import net.landerio.fivefish.common.SystemInfoHelper;
import android.app.Notification;
import android.widget.RemoteViews;
import androidx.core.app.NotificationCompat;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.text.format.DateUtils;
import java.util.zip.ZipFile;

/**
 * The activity is its own pager and seek bar listener, so onPageSelected and the three seek bar
 * callbacks run on the UI thread directly against the activity's fields. Most methods assume
 * mBibleChapters has been filled by LoadDataTask before they index it with mCurrentChapterIndex.
 */
public class DbpViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Where audio goes: Remote once setupAudioPlayback found a cast session, Local when it handed
     * the playables to PlaybackService, and Unknown before setup or when the Bible has no chapter
     * with audio. CastConnectionChangeReceiver compares this with the new connection state to
     * decide whether playback has to be moved.
     */
    private enum PlaybackDestination {
        PlaybackDestinationUnknown,
        PlaybackDestinationLocal,
        PlaybackDestinationRemote
    }

    /**
     * Registered for the playback service CLOSE action in registerReceivers and removed in
     * unregisterReceivers.
     */
    private class PlaybackCloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback close received - calling clear player");
            boolean dataIsLoaded = mDataIsLoaded;
        }
    }

    /**
     * Turns the integer error extra into a message by comparing it with PlaybackServiceError
     * ordinals; -1 (extra absent) or any unmatched value keeps the generic processing-error text.
     * Broadcasts that arrive before LoadDataTask has finished are dropped, so no toast appears
     * while the loading spinner is still up.
     */
    private class PlaybackErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback error received - toasting message");
            if (!mDataIsLoaded) {
                return;
            }
            String message = context.getString(R.string.str_error_processing);
            int errorCode = intent.getIntExtra("net.landerio.fivefishv2.playbackservice.ERROR", -1);
            if (errorCode == PlaybackService.PlaybackServiceError.Playback.ordinal()) {
                message = context.getString(R.string.play_error_text);
            } else if (errorCode == PlaybackService.PlaybackServiceError.Connection.ordinal()) {
                message = context.getString(R.string.connection_error_text);
            } else if (errorCode == PlaybackService.PlaybackServiceError.InvalidPlayable.ordinal()) {
                message = context.getString(R.string.invalid_playable_text);
            }
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private static final String LOG_TAG = DbpViewerActivity.class.getSimpleName();

    /**
     * Name of the zip entry holding one chapter's verse text. The DBP v4 paths pass book id, a dot
     * and chapter id, so book "GEN" chapter "1" gives "GEN.1.json", while the DBL paths pass the
     * chapter id alone. The writer in LoadBibleTextTask and the readers in LoadChapterVersesTask
     * must build the same string, or a downloaded chapter is never found and the page falls back
     * to the network.
     */
    private static String getZipEntryNameForChapterVerseText(String codeCollectionBookChapter) {
        return codeCollectionBookChapter + ".json";
    }

    /**
     * Every writer and reader passes the book id and chapter id here, so book "GEN" chapter "1"
     * gives "GEN.1.starts.json". The entry is only written for chapters whose book returned timing
     * data, and readers treat its absence as a chapter without verse starts.
     */
    private static String getZipEntryNameForChapterVerseStarts(String codeCollectionBookChapter, String codeNumber) {
        // Path format: {codeCollectionBookChapter}.{codeNumber}.starts.json
        return codeCollectionBookChapter + "." + codeNumber + ".starts.json";
    }

    /**
     * Identity of the Bible, filled in onCreate from one of three extra forms. On a successful
     * start exactly one of mDbpBibleId and mDblBibleId is non-null, and code throughout picks the
     * DBP id when it is set and otherwise uses the DBL id; mLanguageCode and mVersionCode are only
     * set for DBP Bibles.
     */
    private String mLanguageCode;
    private String mVersionCode;
    private String mGrnLanguageId;
    private boolean mIsDrama;
    private String mProgramId;
    private String mDblBibleId;
    private String mDbpBibleId;
    /**
     * Capability flags copied from the loaded metadata in LoadDataTask.onPostExecute. They stay
     * false until then, so the download items and the play controls stay hidden or disabled while
     * loading.
     */
    private boolean mHaveBibleText;
    private boolean mHaveBibleAudio;
    private boolean mCanDownloadNtAudio;
    private boolean mCanDownloadNtText;
    private boolean mCanDownloadOtAudio;
    private boolean mCanDownloadOtText;

    /**
     * Optional starting book and chapter from the caller. LoadDataTask.onPostExecute uses them
     * once to choose mCurrentChapterIndex and then sets both to null, so later loads keep the
     * restored chapter.
     */
    private String mBookId;
    private String mChapterNumber;

    /**
     * Placeholders shown in the title area until the metadata replaces them; mTitle also names the
     * program in download requests and notifications.
     */
    private String mLanguageName = "...";
    private String mVersionName = "...";
    private String mTitle = "...";

    /**
     * mServerPathPrefix is passed to every downloadable and forms the URL of chapters that are
     * neither DBL nor DBP v4. The three font fields feed the font download dialog, and mFontName
     * also selects the typeface for the chapter title.
     */
    private String mServerPathPrefix;
    private String mFontBaseUrl;
    private String mFontFileName;
    private String mFontName;

    private PlaybackDestination mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;

    /**
     * Gate checked by every receiver, by onResume and by the play button: it becomes true only at
     * the end of a successful LoadDataTask.onPostExecute, after mBibleChapters, mPlayableList and
     * the pager are in place. mLoadDataTask is the one loader whose result counts; onPostExecute
     * drops results from any task that is no longer stored here.
     */
    private boolean mDataIsLoaded;
    private LoadDataTask mLoadDataTask;

    /**
     * Kept so onPause can dismiss it when the activity finishes; each of the dialog's buttons and
     * its cancel listener set it back to null.
     */
    private Dialog mFontDownloadDialog;
    private FontDownloadCompleteReceiver mFontDownloadCompleteReceiver;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, update
     * broadcasts leave the thumb and the position label alone, so they do not fight the user's
     * drag.
     */
    private boolean mUserIsDraggingProgressThumb;

    /**
     * mPlayableList holds one Playable per chapter with audio, in chapter order, and a playable's
     * track id is its chapter's index in mBibleChapters; playable index and chapter index
     * therefore differ as soon as an earlier chapter lacks audio. mSeekPosition is the start
     * position in milliseconds used when playables are handed to a player.
     */
    private Playable mCurrentPlayable;
    private PlayableList mPlayableList;
    private int mSeekPosition;
    /**
     * Mirrors the speed last chosen in the menu or last reported by an update broadcast; it is
     * saved across re-creation and selects the ticked item of the speed menu.
     */
    private float mPlaybackSpeed = 1.0f;

    /**
     * True between onResume and onPause; asynchronous callbacks check it before they touch views.
     */
    private boolean mIsRunning;

    /**
     * Player state from the latest update broadcast; setPlaybackRelatedUIState turns these flags
     * into the play, pause or hourglass icon and the keep-screen-on flag.
     */
    private boolean mAudioPlayerIsRunning;
    private boolean mAudioPlayerIsPreparing;
    private boolean mAudioPlayerIsPrepared;

    private RelativeLayout mContentsLayout;

    private ProgressBar mProgressBar;

    private ProgressBar mPlayerBufferingIndicator;
    private SeekBar mPlayerProgressBar;

    private TextView mPlayerTotalDurationLabel;
    private TextView mPlayerCurrentPositionLabel;

    private TextView mProgramTitleTextView;
    private TextView mLanguageTitleTextView;
    private TextView mChapterTitleTextView;

    /**
     * mCurrentChapterIndex indexes mBibleChapters and is also the pager position, because the
     * adapter makes one page per chapter. mScrollSpotToRestore holds a getScrollSpot value
     * (character offset plus line fraction). The receiver flag is raised only around
     * setCurrentItem calls made in reaction to playback, so the resulting onPageSelected does not
     * send a track change back to the player. mFATrackingChapterIndex starts at -1, so the first
     * valid chapter shown is reported to analytics.
     */
    private ViewPager mBibleChapterViewPager;
    private BibleChapterPagerAdapter mPagerAdapter;
    private int mCurrentChapterIndex;
    private float mScrollSpotToRestore;
    private boolean mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver;
    private int mFATrackingChapterIndex = -1;

    private ImageButton mPlayPauseButton;
    private ImageButton mPrevChapterButton;
    private ImageButton mNextChapterButton;

    /**
     * mPlayPauseShowsPlay is derived in setPlayPauseButtonEnabled from which icon is shown;
     * mSavePlayPauseShowsPlay remembers it when a seek drag starts so playback can be resumed when
     * the drag ends.
     */
    private boolean mPlayPauseShowsPlay;
    private boolean mSavePlayPauseShowsPlay;

    /**
     * The receiver references double as the registration flag: receiversHaveBeenRegistered tests
     * mPlaybackUpdateReceiver, and unregisterReceivers sets every one of them back to null.
     */
    private PlaybackUpdateReceiver mPlaybackUpdateReceiver;
    private PlaybackErrorReceiver mPlaybackErrorReceiver;
    private PlaybackChangeNameReceiver mPlaybackChangeNameReceiver;
    private PlaylistFinishedReceiver mPlaylistFinishedReceiver;
    private PlaybackCloseReceiver mPlaybackCloseReceiver;
    private CastConnectionChangeReceiver mCastConnectionChangeReceiver;

    /**
     * mBibleLogoBitmap goes to the playback service with the first batch of playables.
     * mBibleLogoUriString is used for page placeholders and cast metadata, and
     * castDeviceSetPlayables sets it to null when the URL cannot be reached.
     */
    private ImageView mBibleLogo;
    private Bitmap mBibleLogoBitmap;
    private String mBibleLogoUriString;

    private ImageButton mDownloadButton;
    private ImageButton mInfoButton;
    private MediaRouteButton mCastButton;

    /**
     * Chapter indexes (track ids) in the order they were queued on the cast device, so a chapter's
     * position in this list equals its item's position in the remote media queue. mCallback is the
     * queue listener that castDeviceSetTrackIndex may leave registered while it waits for an item.
     */
    private ArrayList<Integer> mCastDeviceLoadedChapters;
    private MediaQueue.Callback mCallback = null;

    /**
     * State of the repeated skip while the previous or next button is held down: the running
     * timer, its direction and how many repeats have fired so far.
     */
    private Timer mSkipButtonDownTimer = null;
    private boolean mSkipDirectionIsForward = false;
    private int mSkipCount = 0;

    private EventLoggingInfo loggingInfo;

    /**
     * Pairs a chapter index with the task fetching its verses, so startLoadChapterVersesTask can
     * find an existing fetch for a chapter and cancel fetches for chapters that are no longer
     * wanted.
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
     * mLoadChapterVersesRequests lists tasks that have not yet finished; each task removes itself
     * on completion or cancellation. mRecentLoadChapterRequests keeps at most the last three
     * requested chapter indexes, oldest first. mBibleChapters is empty until LoadDataTask replaces
     * it with the loaded list.
     */
    private ArrayList<LoadChapterVersesRequest> mLoadChapterVersesRequests = new ArrayList<>();
    private ArrayList<Integer> mRecentLoadChapterRequests = new ArrayList<>();
    private ArrayList<BibleCommon.BibleChapter> mBibleChapters = new ArrayList<>();
    private ArrayList<DbpAPI.DbpBook> mBooks = new ArrayList<>();

    /**
     * Opens an analytics session named after the class; the returned info is kept so onStop closes
     * the same session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.loggingInfo = FBATrackingHelper.getInstance().startSession(this.getClass().getSimpleName(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FBATrackingHelper.getInstance().endSession(this.getClass().getSimpleName(), this, this.loggingInfo);
    }

    /**
     * Builds the UI in a loading state, resolves the Bible's identity and wires the controls; the
     * data load itself starts in onResume. The user's locale is applied before super.onCreate and
     * setContentView so that inflated views and strings use the chosen language.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);
        Log.d(LOG_TAG, "Locale is set to " + Locale.getDefault().getLanguage());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dbp_viewer);

        int actionBarSize = 0;
        {
            TypedArray tArr = this.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            actionBarSize = (int) tArr.getDimension(0, 0);
            tArr.recycle();
        }

        Log.d(LOG_TAG, "actionBarSize=" + actionBarSize);

        // The three forms are checked in this order and the first extra present wins. A ProgramId
        // is parsed into DBP language, version and drama parts or into a DBL Bible id; the other
        // two forms build the ProgramId instead. A ProgramId that is neither DBP nor DBL leaves
        // both Bible ids null, and the check below then closes the activity.
        if (getIntent().hasExtra("ProgramId")) {
            mProgramId = getIntent().getStringExtra("ProgramId");

            if (DbpCommon.isDbpProgramId(mProgramId)) {
                mLanguageCode = DbpCommon.getDbpLanguageIdFromProgramId(mProgramId);
                mVersionCode = DbpCommon.getDbpVersionIdFromProgramId(mProgramId);
                mIsDrama = DbpCommon.getDbpIsDramaFromProgramId(mProgramId);
                mDbpBibleId = DbpCommon.makeDbpBibleId(mLanguageCode, mVersionCode, mIsDrama, false);
            }
            else if (DblCommon.isDblProgramId(mProgramId)) {
                mDblBibleId = DblCommon.getDblBibleIdFromProgramId(mProgramId);
            }
        } else if (getIntent().hasExtra("DbpLanguageId")) {
            mLanguageCode = getIntent().getStringExtra("DbpLanguageId");
            mVersionCode = getIntent().getStringExtra("DbpVersionId");
            mIsDrama = getIntent().getBooleanExtra("DbpIsDrama", false);

            // Both codes are needed to build the ids; if either is missing both Bible ids stay
            // null and the activity finishes below.
            if (mLanguageCode != null && mVersionCode != null) {
                mProgramId = DbpCommon.makeProgramId(mLanguageCode, mVersionCode, mIsDrama, false);
                mDbpBibleId = DbpCommon.makeDbpBibleId(mLanguageCode, mVersionCode, mIsDrama, false);
            }
        } else if (getIntent().hasExtra("DblBibleId")) {
            mDblBibleId = getIntent().getStringExtra("DblBibleId");

            mProgramId = DblCommon.makeProgramId(mDblBibleId);
        }

        mBookId = getIntent().getStringExtra("BookId");
        mChapterNumber = getIntent().getStringExtra("ChapterNumber");

        // Consume the start position so a re-created activity does not jump back to it
        getIntent().removeExtra("BookId");
        getIntent().removeExtra("ChapterNumber");

        // Opening a Bible with a GRN language id also pins that language and puts it in the
        // recent-language list.
        if (getIntent().hasExtra("GrnLanguageId")) {
            mGrnLanguageId = getIntent().getStringExtra("GrnLanguageId");

            UserPreferencesV2.getInstance().addToPinnedLanguages(mGrnLanguageId);
            UserPreferencesV2.getInstance().addToRecentLanguages(mGrnLanguageId);
        }

        if (mDblBibleId == null && mDbpBibleId == null) {
            // We've not been successfully configured - our ProgramId or BibleId must be given
            Log.e(LOG_TAG, "onCreate called without parameters in the extras");
            // Any earlier playback is stopped before closing, so nothing keeps playing behind a
            // viewer that never appeared.
            playbackServiceStopPlayback();
            finish();
            return;
        }

        mProgressBar = (ProgressBar) findViewById(R.id.viewer_pb);

        mPlayerProgressBar = (SeekBar) findViewById(R.id.playback_progress_sb);
        mPlayerCurrentPositionLabel = (TextView) findViewById(R.id.playback_current_duration_tv);
        mPlayerTotalDurationLabel = (TextView) findViewById(R.id.playback_total_duration_tv);

        mPlayerBufferingIndicator = (ProgressBar)findViewById(R.id.playback_buffering_indicator_pb);

        mPlayerProgressBar.setOnSeekBarChangeListener(this);
        mUserIsDraggingProgressThumb = false;

        mContentsLayout = (RelativeLayout)findViewById(R.id.contents_layout);

        mDownloadButton = (ImageButton) findViewById(R.id.download_button);
        mInfoButton = (ImageButton) findViewById(R.id.info_button);
        mCastButton = (MediaRouteButton)findViewById(R.id.mrb_cast_button);

        // Loading state: spinner shown, contents hidden, download and cast buttons hidden until
        // LoadDataTask.onPostExecute decides what to show.
        mProgressBar.setVisibility(View.VISIBLE);
        mContentsLayout.setVisibility(View.INVISIBLE);
        mDownloadButton.setVisibility(View.GONE);
        mInfoButton.setVisibility(View.VISIBLE);
        mCastButton.setVisibility(View.GONE);

        mProgramTitleTextView = (TextView) findViewById(R.id.program_title_tv);
        mProgramTitleTextView.setText(mVersionName);

        mLanguageTitleTextView = (TextView) findViewById(R.id.language_title_tv);
        mLanguageTitleTextView.setText(mLanguageName);

        Utility.setGravityForLocale(mProgramTitleTextView);
        Utility.setGravityForLocale(mLanguageTitleTextView);

        mChapterTitleTextView = (TextView) findViewById(R.id.chapter_title_tv);
        mChapterTitleTextView.setText("Please wait...");
        mChapterTitleTextView.setBackgroundResource(R.drawable.custom_button);

        ImageView chapterTitleDropDownCaratImageView = (ImageView) findViewById(R.id.chapter_title_drop_down_caret_iv);
        chapterTitleDropDownCaratImageView.setVisibility(View.VISIBLE);

        // Reserves 44 dp on the trailing side of the chapter title for the drop-down caret: the
        // left padding under a right-to-left locale on API 17 and later, the right padding
        // otherwise; the other three paddings keep their layout values.
        int initialPaddingLeft = mChapterTitleTextView.getPaddingLeft();
        int initialPaddingTop = mChapterTitleTextView.getPaddingTop();
        int initialPaddingRight = mChapterTitleTextView.getPaddingRight();
        int initialPaddingBottom = mChapterTitleTextView.getPaddingBottom();

        int addPaddingRightOrLeft = (int) PixelUtils.convertDpToPixel(44);

        if (Build.VERSION.SDK_INT >= 17 && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            initialPaddingLeft = addPaddingRightOrLeft;
        } else {
            initialPaddingRight = addPaddingRightOrLeft;
        }

        mChapterTitleTextView.setPadding(initialPaddingLeft, initialPaddingTop, initialPaddingRight, initialPaddingBottom);

        mBibleLogo = (ImageView)findViewById(R.id.bible_image_iv);
        mBibleLogo.setImageResource(R.drawable.dbp_no_artwork);
        mBibleLogo.setVisibility(View.VISIBLE);

        mBibleChapterViewPager = (ViewPager) findViewById(R.id.bible_chapter_view_pager);
        mBibleChapterViewPager.setVisibility(View.GONE);

        mPlayPauseButton = (ImageButton) findViewById(R.id.playback_play_pause_button);
        mPrevChapterButton = (ImageButton) findViewById(R.id.playback_prev_chapter_button);
        mNextChapterButton = (ImageButton) findViewById(R.id.playback_next_chapter_button);

        mPlayPauseShowsPlay = true;

        mPlayPauseButton.setImageBitmap(Utility.getBitmapFromDrawable(this, R.drawable.ic_baseline_play_arrow_24_white));
        mPrevChapterButton.setImageBitmap(Utility.getBitmapFromDrawable(this, R.drawable.ic_baseline_skip_previous_24_white));
        mNextChapterButton.setImageBitmap(Utility.getBitmapFromDrawable(this, R.drawable.ic_baseline_skip_next_24_white));

        // With no chapters loaded and mHaveBibleAudio false, this hides the play button, the
        // progress bar and both time labels until the data arrives.
        setPlaybackRelatedUIState();

        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A press is ignored only when the device is offline, the button shows Play and
                // the current chapter has no local file, because then nothing could be played; a
                // pause always goes through. Before the data is loaded no local file is assumed.
                boolean networkIsConnected = NetworkConnectivity.networkIsConnected(getApplicationContext());

                boolean chapterLocalAudioExists = false;
                {
                    if (mDataIsLoaded) {
                        chapterLocalAudioExists = chapterLocalAudioFileExists(mCurrentChapterIndex);
                    }
                }

                if (!networkIsConnected && mPlayPauseShowsPlay && !chapterLocalAudioExists) {
                    // Do nothing - button press will have no action
                    return;
                }
                doTogglePlay();
            }
        });

        // The long-press speed menu is installed on API 23 and later only. While casting the
        // handler returns false, so the long press is left unhandled and no menu appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPlayPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (CastEventsReceiver.getRemoteMediaClient() != null) {
                        return false;
                    }

                    ContextThemeWrapper ctw = new ContextThemeWrapper(DbpViewerActivity.this, R.style.RtlAwarePopupMenu);
                    PopupMenu popupMenu = new PopupMenu(ctw, view);
                    popupMenu.inflate(R.menu.playback_speed);

                    Menu menu = popupMenu.getMenu();
                    // The item whose speed matches mPlaybackSpeed is ticked so the menu opens
                    // showing the current speed.
                    int selectedIndex = ActivityBase.getPlaybackSpeedMenuIndex(popupMenu, mPlaybackSpeed);
                    menu.getItem(selectedIndex).setChecked(true);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Each item maps to one fixed speed factor that setPlaybackSpeed sends
                            // to the service; an unknown id returns false so the menu does not
                            // treat it as handled.
                            switch (menuItem.getItemId()) {
                                case R.id.playback_speed_0_25:
                                {
                                    setPlaybackSpeed(0.25f);
                                    return true;
                                }
                                case R.id.playback_speed_0_50:
                                {
                                    setPlaybackSpeed(0.5f);
                                    return true;
                                }
                                case R.id.playback_speed_0_75:
                                {
                                    setPlaybackSpeed(0.75f);
                                    return true;
                                }
                                case R.id.playback_speed_1_00:
                                {
                                    setPlaybackSpeed(1.0f);
                                    return true;
                                }
                                case R.id.playback_speed_1_25:
                                {
                                    setPlaybackSpeed(1.25f);
                                    return true;
                                }
                                case R.id.playback_speed_1_50:
                                {
                                    setPlaybackSpeed(1.5f);
                                    return true;
                                }
                                case R.id.playback_speed_2_00:
                                {
                                    setPlaybackSpeed(2.0f);
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    ActivityBase.updatePlaybackSpeedMenuItemNames(DbpViewerActivity.this, popupMenu);
                    popupMenu.show();
                    return true;
                }
            });
        }

        mPrevChapterButton.setContentDescription(getString(R.string.previous_track));
        mPrevChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoPrevChapter();
            }
        });
        // A long press jumps 2750 ms back at once, then the timer keeps skipping every 275 ms
        // until the touch listener sees the finger lift or the gesture cancelled.
        mPrevChapterButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                skipBackward(2750);
                startSkipButtonDownTimer(false /* skip direction is backward */);
                return true;
            }
        });
        // Returning false leaves the event unconsumed, so the button's own click and long-click
        // handling still runs; ACTION_UP or ACTION_CANCEL only stops any repeating skip.
        mPrevChapterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Cancel skip down timer
                    cancelSkipButtonDownTimer();
                }
                return false;
            }
        });

        mNextChapterButton.setContentDescription(getString(R.string.next_track));
        mNextChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoNextChapter();
            }
        });
        // Same as the previous-button long press but forward: an immediate 2750 ms skip, then
        // repeats until the touch ends.
        mNextChapterButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                skipForward(2750);
                startSkipButtonDownTimer(true /* skip direction is forward */);
                return true;
            }
        });
        mNextChapterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Cancel skip down timer
                    cancelSkipButtonDownTimer();
                }
                return false;
            }
        });

        mChapterTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the chapter picker with four parallel lists, one entry per book in mBooks
                // order: display name, id, chapter count and a comma-separated chapter number
                // string. The picker's chosen chapterIndex comes back through onActivityResult.
                Intent i = new Intent(DbpViewerActivity.this, DbpChapterPickerActivity.class);

                ArrayList<String> bookNames = new ArrayList<String>();
                ArrayList<String> bookIds = new ArrayList<String>();
                ArrayList<Integer> chapters = new ArrayList<Integer>();
                ArrayList<String> chapterNumbers = new ArrayList<String>();

                // The three resource arrays are read in parallel by position, so they must have
                // the same length; each localized name is stored under both the general and the
                // DBP book code so either id form finds it.
                String[] bibleBookCodes = DbpViewerActivity.this.getResources().getStringArray(R.array.bibleBookCodes);
                String[] bibleBookCodesDbp = DbpViewerActivity.this.getResources().getStringArray(R.array.bibleBookCodesDbp);
                String[] bibleBookNames = DbpViewerActivity.this.getResources().getStringArray(R.array.bibleBookNames);

                // Populate bible book name lookup table
                HashMap<String, String> bookNameLookup = new HashMap<String, String>();
                HashMap<String, String> bookNameLookupDbp = new HashMap<String, String>();

                for (int j = 0; j < bibleBookCodes.length; j++) {
                    String bookCode = bibleBookCodes[j];
                    String bookCodeDbp = bibleBookCodesDbp[j];
                    String bookName = bibleBookNames[j];

                    bookNameLookup.put(bookCode, bookName);
                    bookNameLookup.put(bookCodeDbp, bookName);
                }

                for (DbpAPI.DbpBook book : mBooks) {
                    String localDisplayBookName = book.getBookName();

                    // Book ids are upper-cased before lookup. When the localized name differs from
                    // the server's name both are shown, e.g. server "Genesis" with localized
                    // "Génesis" gives "Genesis (Génesis)"; an equal name, ignoring case, or no
                    // match leaves the server name alone.
                    String localizedBookName = bookNameLookup.get(book.getBookId().toUpperCase());

                    if (localizedBookName != null && !localizedBookName.equalsIgnoreCase(localDisplayBookName)) {
                        localDisplayBookName = localDisplayBookName + " (" + localizedBookName + ")";
                    }

                    bookNames.add(localDisplayBookName);
                    bookIds.add(book.getBookId());
                    chapters.add(book.getNumberOfChapters());

                    if (book.getChapterNumbers() == null) {
                        // No chapter numbers given - generate them
                        String usfmChapterNumberString = book.generateChapterNumberString();

                        chapterNumbers.add(usfmChapterNumberString);
                    }
                    else {
                        // A list's toString gives "[1, 2, 3]"; removing the brackets and spaces
                        // turns it into "1,2,3", the same comma form the generated string uses.
                        chapterNumbers.add(book.getChapterNumbers().toString().replace("[", "").replace("]", "").replace(" ", ""));
                    }
                }

                i.putExtra("mode", "Books");
                i.putExtra("chapterIndex", mCurrentChapterIndex);
                i.putExtra("bookNames", bookNames);
                i.putExtra("bookIds", bookIds);
                i.putExtra("chapters", chapters);
                i.putExtra("chapterNumbers", chapterNumbers);

                if (mFontName != null) {
                    i.putExtra("fontName", mFontName);
                }

                // Request code 0 marks the picker and the downloads screen uses 1, but
                // onActivityResult handles both results the same way.
                DbpViewerActivity.this.startActivityForResult(i, 0);
                DbpViewerActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });

        if (savedInstanceState == null) {
            // App is starting up from scratch (i.e. savedInstanceState will be null on first run, but then will be
            // populated on later re-creates, such as when screen turned from portrait to landscape and vice-versa)
            playbackServiceStopPlayback();
            UserPreferencesV2.getInstance().setCurrentPlayingProgramId(null);
            UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(0);
            UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0, 0);
            clearAudioPlayerUI();
        }

        // Runs on every create, so even after a rotation the chapter and position first come from
        // preferences; onRestoreInstanceState runs later and overwrites mCurrentChapterIndex with
        // the saved value.
        restoreChapterAndPosition();
    }

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onRestoreInstanceState reads
     * back.
     */
    private final static String STATE_PLAYPAUSE_SHOWS_PLAY = "playPauseShowsPlay";

    private final static String STATE_CURRENT_CHAPTER_INDEX = "currentChapterIndex";

    private final static String STATE_CURR_PAGE_SCROLL_SPOT = "CurrPageScrollSpot";

    private final static String STATE_PLAYBACK_SPEED = "PlaybackSpeed";

    private void restoreChapterAndPosition() {
        // Without a recent entry for this program the viewer starts at chapter 0, position 0.
        // Either way the program is written back to the recent list with the chosen chapter and
        // position.
        UserPreferencesV2.PlayedProgramDataType playedInfo =
                UserPreferencesV2.getInstance().getRecentProgramInfo(mProgramId);

        if (playedInfo == null) {
            mCurrentChapterIndex = 0;
            mSeekPosition = 0;
        } else {
            mCurrentChapterIndex = playedInfo.getTrackId();
            mSeekPosition = playedInfo.getPosition();
            Log.d(LOG_TAG, "Restoring program " + mProgramId + " chapter " + mCurrentChapterIndex
                    + " pos " + mSeekPosition);
        }

        // Add to recent programs list
        UserPreferencesV2.getInstance().addToRecentPrograms(mProgramId, mCurrentChapterIndex, mSeekPosition);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // Loading starts here rather than in onCreate, so a load that onPause cancelled starts
        // again when the activity returns. When the data is already loaded, the pages are rebuilt
        // and the restored chapter is re-selected.
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        mIsRunning = true;

        if (!mDataIsLoaded) {
            startLoadDataTask();
        }

        // Not an else: on the first resume mDataIsLoaded is still false here, because the task
        // just started completes later on the UI thread.
        if (mDataIsLoaded) {
            if (mHaveBibleText) {
                Log.d(LOG_TAG, "onResume: Invalidate ViewPager for chapter " + mCurrentChapterIndex);

                // Invalidate any views that may exist already.
                mPagerAdapter.notifyDataSetChanged();
                mBibleChapterViewPager.invalidate();

                // restore chapter page selection
                mBibleChapterViewPager.setCurrentItem(mCurrentChapterIndex);

                // update the UI for the selected page
                onPageSelected(mBibleChapterViewPager.getCurrentItem());
                // reposition the scroll spot
                repositionScrollPositionIfRequired();
            }
        }

        // Receivers are removed only in onPause when finishing, so across rotations and pauses
        // they stay registered and this registers them once per activity instance.
        if (!receiversHaveBeenRegistered()) {
            registerReceivers();
        }

        // The state reply arrives as broadcasts, so the receivers must be registered first, as
        // done just above.
        playbackServiceStatus();

        // Make cast button visible if there are cast routes
        setCastButtonVisibility();
    }

    /**
     * Shows the media route view only when MediaRouter lists a route that is not the default and
     * plays remotely; the loop stops at the first such route.
     */
    private void setCastButtonVisibility() {
        View mediaRouteMenuItem = findViewById(R.id.media_route_menu_item);

        MediaRouter mediaRouter = MediaRouter.getInstance(this);
        List<MediaRouter.RouteInfo> routeInfoList = mediaRouter.getRoutes();
        MediaRouter.RouteInfo[] routes = routeInfoList.toArray(new MediaRouter.RouteInfo[routeInfoList.size()]);
        boolean foundNonDeviceRoute = false;
        for (int i = 0; i < routes.length; i++) {
            MediaRouter.RouteInfo route = routes[i];
            if (route.isDefault() || route.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) {
                continue;
            }
            foundNonDeviceRoute = true;
            break;
        }
        mediaRouteMenuItem.setVisibility(foundNonDeviceRoute ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        // Full teardown happens only when the activity is finishing; on a rotation the receivers
        // and playback survive. Loading tasks are cancelled in both cases, and onResume starts the
        // metadata load again if it had not completed.
        Log.d(LOG_TAG, "onPause");
        super.onPause();
        mIsRunning = false;

        if (isFinishing()) {  // being destroyed, not rotating
            if (mAudioPlayerIsRunning) {
                stopAudioPlayer();
            }

            // stop playback via playback service
            playbackServiceStopPlayback();

            // A non-null list means this activity has sent a queue to a cast device.
            if (mCastDeviceLoadedChapters != null) {
                castDeviceStopPlayback();
            }
            if (mFontDownloadDialog != null) {
                mFontDownloadDialog.dismiss();
                mFontDownloadDialog = null;
            }
            unregisterReceivers();
        }

        cancelLoadDataTask();
        cancelAllLoadChapterVersesTasks();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The current chapter's page is found by its Integer tag. If no page view exists, 0 is
        // saved, which repositionScrollPositionIfRequired treats as nothing to restore.
        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean(STATE_PLAYPAUSE_SHOWS_PLAY, mPlayPauseShowsPlay);
        savedInstanceState.putInt(STATE_CURRENT_CHAPTER_INDEX, mCurrentChapterIndex);

        Integer chapterIndexTag = new Integer(mCurrentChapterIndex);
        View chapterView = mBibleChapterViewPager.findViewWithTag(chapterIndexTag);
        mScrollSpotToRestore = 0f;
        if (chapterView != null) {
            ScrollView viewScroller = (ScrollView) chapterView.findViewById(R.id.scroll_view);
            EditText verseView = (EditText) chapterView.findViewById(R.id.verse_text);
            if (viewScroller != null && verseView != null) {
                mScrollSpotToRestore = getScrollSpot(viewScroller, verseView);
            }
        }
        Log.d(LOG_TAG, "onSaveInstanceState:ScrollSpot=" + mScrollSpotToRestore);

        savedInstanceState.putFloat(STATE_CURR_PAGE_SCROLL_SPOT, mScrollSpotToRestore);
        savedInstanceState.putFloat(STATE_PLAYBACK_SPEED, mPlaybackSpeed);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so these values override the chapter index that
        // restoreChapterAndPosition read from preferences.
        Log.d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mPlayPauseShowsPlay = savedInstanceState.getBoolean(STATE_PLAYPAUSE_SHOWS_PLAY);
            mCurrentChapterIndex = savedInstanceState.getInt(STATE_CURRENT_CHAPTER_INDEX);
            mScrollSpotToRestore = savedInstanceState.getFloat(STATE_CURR_PAGE_SCROLL_SPOT, 0);
            Log.d(LOG_TAG, "onRestoreInstanceState:ScrollSpot=" + mScrollSpotToRestore);
            mPlaybackSpeed = savedInstanceState.getFloat(STATE_PLAYBACK_SPEED, 1f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the picker (request 0) and downloads screen (request 1) alike; resultCode 0 is
        // RESULT_CANCELED. A chapter chosen before loading is only stored and is applied when
        // LoadDataTask selects the page; with text the pager move triggers onPageSelected, and an
        // audio-only Bible switches chapter directly.
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(LOG_TAG, "onActivityResult");

        if (resultCode == 0) {
            // canceled
            return;
        }

        if (resultCode == Activity.RESULT_OK && intent != null) {
            Bundle extras = intent.getExtras();
            final int chapterIndex = extras.getInt("chapterIndex");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "Jump to " + chapterIndex);
                    if (!mDataIsLoaded) {
                        mCurrentChapterIndex = chapterIndex;
                    } else if (mHaveBibleText) {
                        mBibleChapterViewPager.setCurrentItem(chapterIndex);
                    } else if (mHaveBibleAudio) {
                        gotoChapter(chapterIndex, false);
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged");
        // The user's chosen locale is applied again before the framework handles the new
        // configuration, so resources keep the chosen language.
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // CastEventsReceiver gets the first chance at every key event; the activity's normal
        // handling runs only when it returns false.
        return CastEventsReceiver.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    private boolean receiversHaveBeenRegistered() {
        return mPlaybackUpdateReceiver != null;
    }

    /**
     * All receivers use the local broadcast manager. The change-name receiver listens to both the
     * service and the cast CHANGE actions, and the update receiver to the service UPDATE action
     * and, further down, the cast UPDATE action.
     */
    private void registerReceivers() {
        mPlaybackUpdateReceiver = new PlaybackUpdateReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackUpdateReceiver,
                new IntentFilter("net.landerio.fivefishv2.playbackservice.UPDATE"));

        mPlaybackChangeNameReceiver = new PlaybackChangeNameReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackChangeNameReceiver,
                new IntentFilter("net.landerio.fivefishv2.playbackservice.CHANGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackChangeNameReceiver,
                new IntentFilter("net.landerio.fivefishv2.casteventsreceiver.CHANGE"));

        mPlaybackCloseReceiver = new PlaybackCloseReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackCloseReceiver,
                new IntentFilter("net.landerio.fivefishv2.playbackservice.CLOSE"));

        mPlaybackErrorReceiver = new PlaybackErrorReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackErrorReceiver,
                new IntentFilter("net.landerio.fivefishv2.playbackservice.ERROR"));

        mPlaylistFinishedReceiver = new PlaylistFinishedReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaylistFinishedReceiver,
                new IntentFilter("net.landerio.fivefishv2.casteventsreceiver.FINISH"));

        mCastConnectionChangeReceiver = new CastConnectionChangeReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mCastConnectionChangeReceiver,
                new IntentFilter("net.landerio.fivefishv2.casteventsreceiver.CONNECT"));

        mFontDownloadCompleteReceiver = new FontDownloadCompleteReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mFontDownloadCompleteReceiver,
                new IntentFilter("net.landerio.fivefishv2.fontdownloader.FONT_COMPLETE"));

        // Intent filter to listen to cast device events
        IntentFilter filterCast = new IntentFilter("net.landerio.fivefishv2.casteventsreceiver.UPDATE");
        // An intent matches only if every category it carries is one of these, so cast updates
        // tagged with another media type are not delivered, while untagged ones are.
        filterCast.addCategory(MediaTypes.DblBible.name());
        filterCast.addCategory(MediaTypes.DbpBible.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackUpdateReceiver, filterCast);
    }

    private void unregisterReceivers() {
        // Unregistering the update receiver removes it from both filters it was registered with.
        // Setting the fields to null makes receiversHaveBeenRegistered return false again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackChangeNameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackCloseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaylistFinishedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCastConnectionChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFontDownloadCompleteReceiver);
        mPlaybackUpdateReceiver = null;
        mPlaybackChangeNameReceiver = null;
        mPlaybackCloseReceiver = null;
        mPlaybackErrorReceiver = null;
        mPlaylistFinishedReceiver = null;
        mCastConnectionChangeReceiver = null;
        mFontDownloadCompleteReceiver = null;
    }

    private void onDisplayDownloadsMenu() {
        // The menu is rebuilt on each press so every item reflects the current download state;
        // showMenuItem hides each item that is not enabled.
        MenuBuilder menu = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.dbp_downloads, menu);

        MenuPopupHelper pMenu = new MenuPopupHelper(this, menu, mDownloadButton);
        // Enable icons
        pMenu.setForceShowIcon(true);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }

            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mi_download_chapter:
                        doCmdDownloadCurrentChapterAudio();
                        return true;
                    case R.id.mi_download_book:
                        doCmdDownloadCurrentBookAudio();
                        return true;
                    case R.id.mi_download_bible_text:
                        doCmdDownloadBibleText();
                        return true;
                    case R.id.mi_manage_downloads:
                        doCmdManageDownloads();
                        return true;
                }
                return false;
            }
        });

        // Show or hide each menu item and each item of its sub-menu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            showMenuItem(menuItem);
            Menu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subItem = subMenu.getItem(j);
                    showMenuItem(subItem);
                }
            }
        }

        pMenu.show();
    }

    private void showMenuItem(MenuItem menuItem) {
        // Enables an item only when its action is possible and not yet done, and hides it
        // otherwise. In the program's downloadable tracks, 2000 marks the running text download
        // and any other value is a chapter index being downloaded. It reads mBibleChapters at
        // mCurrentChapterIndex, so the chapter list must already be loaded.
        boolean enabled = false;

        ArrayList<Integer> trackDownloads = UserPreferencesV2.getInstance()
                .getDownloadableTracksForProgram(mProgramId);

        // the bible text download is tracked as track 2000
        boolean isBibleTextBeingDownloaded = trackDownloads.contains(2000);
        // Text counts as present when the verses file is complete or its download is already
        // running.
        boolean versesFileForBibleIsComplete = BibleCommon.versesFileForBibleIsComplete(
                mDbpBibleId != null ? mDbpBibleId : mDblBibleId);
        boolean haveOrCanDownloadBibleText = versesFileForBibleIsComplete || isBibleTextBeingDownloaded;

        boolean chapterWithAudio = mBibleChapters.get(mCurrentChapterIndex).getHasAudio();
        boolean currentChapterBeingDownloaded = trackDownloads.contains(mCurrentChapterIndex);
        boolean currentChapterDownloaded = mDataIsLoaded ? chapterLocalAudioFileExists(mCurrentChapterIndex) : false;
        // True when nothing is left to download for this chapter: it has no audio, its file is on
        // disk, or it is queued.
        boolean haveOrCanDownloadCurrentChapter = !chapterWithAudio || currentChapterDownloaded || currentChapterBeingDownloaded;

        // Before loading, the book counts as present, which keeps the book item disabled. After
        // loading, one audio chapter of the current book that is neither on disk nor queued is
        // enough to offer the book download.
        boolean haveOrCanDownloadCurrentBook = true;  // assume the book is downloaded
        if (mDataIsLoaded) {
            String bookId = mBibleChapters.get(mCurrentChapterIndex).getBookId();
            for (int i = 0; i < mBibleChapters.size(); i++) {
                BibleCommon.BibleChapter chapter = mBibleChapters.get(i);
                if (!chapter.getBookId().equals(bookId) || !chapter.getHasAudio()) {
                    continue;
                }
                boolean chapterDownloaded = chapterLocalAudioFileExists(i);
                boolean chapterBeingDownloaded = trackDownloads.contains(i);
                if (!chapterDownloaded && !chapterBeingDownloaded) {
                    haveOrCanDownloadCurrentBook = false;
                    break;
                }
            }
        }

        BibleCommon.BibleChapter bibleChapter = mBibleChapters.get(mCurrentChapterIndex);
        // Text download needs both testaments to allow text; audio download depends on the
        // testament of the current chapter.
        boolean otDownloads = mCanDownloadOtText && mCanDownloadNtText;
        boolean canDownloadAudio = (mCanDownloadOtAudio && bibleChapter.belongsToOldTestament()) ||
                (mCanDownloadNtAudio && bibleChapter.belongsToNewTestament());
        boolean otDownloadsWithAudio = canDownloadAudio && chapterWithAudio;

        // Manage downloads appears when anything for this program is queued or already stored.
        boolean anyDownloads = !trackDownloads.isEmpty() || BibleCommon.hasDownloads(mProgramId);

        switch (menuItem.getItemId()) {
            case R.id.mi_download_chapter:
                enabled = mDataIsLoaded && mHaveBibleAudio && otDownloadsWithAudio && !haveOrCanDownloadCurrentChapter;
                break;
            case R.id.mi_download_book:
                enabled = mDataIsLoaded && mHaveBibleAudio && canDownloadAudio && !haveOrCanDownloadCurrentBook;
                break;
            case R.id.mi_download_bible_text:
                boolean canDownloadText = mDataIsLoaded && mHaveBibleText && otDownloads &&
                        !haveOrCanDownloadBibleText;
                enabled = canDownloadText;
                break;
            case R.id.mi_manage_downloads:
                enabled = mDataIsLoaded && anyDownloads;
                break;
        }

        // Visibility follows the enabled state, so a disabled item is not shown at all.
        menuItem.setEnabled(enabled).setVisible(enabled);
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickDownload(View view) {
        onDisplayDownloadsMenu();
    }

    public void onClickInfo(View view) {
        // Passes the same identity form that started this activity, DBL id or DBP language,
        // version and drama flag, so the info screen resolves the same Bible.
        Intent intent = new Intent(this, DbpInfoActivity.class);
        if (mDblBibleId != null) {
            intent.putExtra("DblBibleId", mDblBibleId);
        } else {
            intent.putExtra("DbpLanguageId", mLanguageCode);
            intent.putExtra("DbpVersionId", mVersionCode);
            intent.putExtra("DbpIsDrama", mIsDrama);
        }
        intent.putExtra("GrnLanguageId", mGrnLanguageId);
        startActivity(intent);
    }

    private void doCmdDownloadBibleText() {
        // Runs the whole-text download alongside other tasks; progress and the result are reported
        // through a notification, a PROGRESS broadcast and a toast.
        new LoadBibleTextTask(this).executeConcurrently();
    }

    private ArrayList<Downloadable> getDownloadablesForBook(String bookId) {
        // One downloadable per audio chapter of the given book, each carrying the chapter's index
        // in mBibleChapters as its track index; an empty list means the book has no audio
        // chapters.
        ArrayList<Downloadable> downloadables = new ArrayList<Downloadable>();
        for (int i = 0; i < mBibleChapters.size(); i++) {
            BibleCommon.BibleChapter chapter = mBibleChapters.get(i);
            if (!chapter.getBookId().equals(bookId) || !chapter.getHasAudio()) {
                continue;
            }
            String bibleId = mDbpBibleId != null ? mDbpBibleId : mDblBibleId;
            Downloadable downloadable = Downloadable.DownloadableFactory.audioFileForBibleChapter(bibleId,
                    chapter, i, mServerPathPrefix);
            bibleId = mDbpBibleId != null ? mDbpBibleId : mDblBibleId;
            downloadable.setMediaIdForLogging(makeMediaIdForLogging(bibleId, chapter));
            downloadables.add(downloadable);
        }
        return downloadables;
    }

	private void doCmdDownloadCurrentBookAudio() {
		// Queues the current book's audio with DownloadService; nothing is sent when the book has
		// no audio chapter. The pause-mode toast only warns that downloads are held back; the
		// request is still sent.
		ArrayList<Downloadable> dl = getDownloadablesForBook(mBibleChapters.get(mCurrentChapterIndex).getBookId());
		if (dl.size() > 0) {
			DownloadableList downloadables = DownloadableList.DownloadableListFactory.fromDownloadables(dl);
			downloadables.setProgramId(mProgramId);
			Context context = getApplicationContext();
			if (UserPreferencesV2.getInstance().getDownloadPauseMode() != UserPreferencesV2.DownloadPauseMode.NotPaused) {
				String msg = context.getString(R.string.pause_mode_active);
				Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
				toast.show();
			}
			Intent startDownloadIntent = new Intent(context, DownloadService.class);
			startDownloadIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_DOWNLOAD_PROGRAM");
			startDownloadIntent.putExtra("DOWNLOADABLELIST_TYPE", downloadables);
			startDownloadIntent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", mProgramId);
			startDownloadIntent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_NAME", mTitle);
			context.startService(startDownloadIntent);
		}
	}

	// for current chapter
	private void doCmdDownloadCurrentChapterAudio() {
		// Same request as the book download but for at most one chapter; a chapter without audio
		// sends nothing at all.
		ArrayList<Downloadable> dl = new ArrayList<>();
		final BibleCommon.BibleChapter bibleChapter = mBibleChapters.get(mCurrentChapterIndex);
		if(bibleChapter.getHasAudio() ) {
			Downloadable downloadable = Downloadable.DownloadableFactory.audioFileForBibleChapter(mDbpBibleId != null ? mDbpBibleId : mDblBibleId, bibleChapter, mCurrentChapterIndex, mServerPathPrefix);
			String mediaId = makeMediaIdForLogging(mDbpBibleId != null ? mDbpBibleId : mDblBibleId, bibleChapter);
			downloadable.setMediaIdForLogging(mediaId);
			dl.add(downloadable);
		}
		if (dl.size() > 0) {
			DownloadableList downloadables = DownloadableList.DownloadableListFactory.fromDownloadables(dl);
			downloadables.setProgramId(mProgramId);
			Context context = getApplicationContext();
			if (UserPreferencesV2.getInstance().getDownloadPauseMode() != UserPreferencesV2.DownloadPauseMode.NotPaused) {
				String msg = context.getString(R.string.pause_mode_active);
				Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
				toast.show();
			}
			Intent startDownloadIntent = new Intent(context, DownloadService.class);
			startDownloadIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_DOWNLOAD_PROGRAM");
			startDownloadIntent.putExtra("DOWNLOADABLELIST_TYPE", downloadables);
			startDownloadIntent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", mProgramId);
			startDownloadIntent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_NAME", mTitle);
			context.startService(startDownloadIntent);
		}
	}

	private void doCmdManageDownloads() {
		// Request code 1; a returned chapterIndex is applied by onActivityResult like a picker
		// result.
		Intent intent = new Intent(this, DbpDownloadsActivity.class);
		if (mDblBibleId != null)
			intent.putExtra("DblBibleId", mDblBibleId);
		else {
			intent.putExtra("DbpLanguageId", mLanguageCode);
			intent.putExtra("DbpVersionId", mVersionCode);
			intent.putExtra("DbpIsDrama", mIsDrama);
		}
		intent.putExtra("GrnLanguageId", mGrnLanguageId);
		intent.putExtra("chapterIndex", mCurrentChapterIndex);
		startActivityForResult(intent, 1);
	}

	private Dialog showDownloadFontDialog()
	{
		// Builds and shows the dialog at once; the caller stores the result in
		// mFontDownloadDialog. Every exit (download, OK, cancel) sets that field to null so
		// onPause never dismisses a dialog that is already gone.
		Log.d(LOG_TAG, "showDownloadFontDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.font_not_found);
		builder.setMessage(R.string.suggest_download_font);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			          @Override
			          public void onCancel(DialogInterface dialog) {
				          mFontDownloadDialog = null;
			          }
		          }
		);

		builder.setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String fontPickUrl = mFontBaseUrl;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {    // Android Version 4.4W = 20
					fontPickUrl = Utility.forceHttps(fontPickUrl);  // force https instead
				}
				// FontDownloadCompleteReceiver rebuilds the pages when a FONT_COMPLETE broadcast
				// names mFontName.
				FontDownloader.downloadFont( mFontName, fontPickUrl, mFontFileName );
				mFontDownloadDialog = null;
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				mFontDownloadDialog = null;
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	@Override
	public void onPageSelected(int chapterIndex) {
		// Pager callback that is also called directly after setCurrentItem. gotoChapter receives
		// the receiver flag so a page change caused by playback is not sent back to the player as
		// a new track. Any verse highlight on the chapter's page is removed; the next update
		// broadcast highlights the playing verse again.
		Log.d(LOG_TAG, "onPageSelected: " + chapterIndex);

		gotoChapter(chapterIndex, mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver );
		 if( mHaveBibleAudio ) {
			 if ((mBibleChapters != null) && mBibleChapters.get(mCurrentChapterIndex).getHasAudio()) {
				 View thisView = mBibleChapterViewPager.findViewWithTag(mCurrentChapterIndex);
				 if (thisView != null) {
					 removeHighlightFromPage(thisView);
				 }
			 }
		 }
	}

	// OnSeekbarChangeListener
	@Override
	public void onProgressChanged(SeekBar seekBar, int progressTime, boolean fromUser)
	{
		// Only user drags update the label and the verse indicator. Verse starts are in seconds
		// and progress in milliseconds, so starts are multiplied by 1000, and the last verse
		// starting at or before progressTime is chosen, e.g. starts 0, 4.2 and 9.8 s with progress
		// 5000 ms pick the second verse. A chapter without verse starts shows no indicator.
		if (mUserIsDraggingProgressThumb) {
			mPlayerCurrentPositionLabel.setText(Utility.getFormattedTrackPositionUsingLocale(progressTime));
			if (mCurrentChapterIndex >= 0 && mCurrentChapterIndex < mBibleChapters.size()) {
				final BibleCommon.BibleChapter bibleChapter = mBibleChapters.get(mCurrentChapterIndex);
				ArrayList<BibleCommon.BibleVerseStart> verseStarts = bibleChapter.getVerseStarts();
				if (verseStarts.size() > 0) { // some might not have verses
					String verseId = "";
					for (int i = 0; i < verseStarts.size(); i++) {
						final BibleCommon.BibleVerseStart verseStart = verseStarts.get(i);
						int versePosition = (int) (1000 * verseStart.getVerseStart());
						if (versePosition > progressTime) {
							break;
						}
						verseId = verseStart.getVerseId();
					}
					// Centres the verse label over the thumb: the seek bar's left edge plus half
					// the thumb offset plus the thumb's centre, minus half the label width.
					// measure(0, 0) gives the unconstrained width before the next layout pass.
					Rect bounds = seekBar.getThumb().getBounds();
					TextView verseIndicator = (TextView) DbpViewerActivity.this.findViewById(R.id.selected_verse_indicator);
					verseIndicator.setText(verseId);
					verseIndicator.setVisibility(View.VISIBLE);
					verseIndicator.measure(0, 0);
					int labelWidth = verseIndicator.getMeasuredWidth();
					// get layout parameters for verse label and adjust left margin
					RelativeLayout.LayoutParams verseIndicatorLayout = (RelativeLayout.LayoutParams) verseIndicator.getLayoutParams();
					verseIndicatorLayout.leftMargin = seekBar.getLeft() + seekBar.getThumbOffset() / 2 + (bounds.left + bounds.right) / 2 - labelWidth / 2;
					verseIndicator.setLayoutParams(verseIndicatorLayout);

					View thisView = mBibleChapterViewPager.findViewWithTag(mCurrentChapterIndex);
					if (thisView != null) {
						// forceScroll is true so the page follows the dragged verse even while
						// playback is paused.
						highlightVerseAtAudioPosition(thisView, bibleChapter, progressTime / 1000.f, true);
					}
				}
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		Log.d(LOG_TAG, "OnSeekbarChangeListener: onStartTrackingTouch");

		// If the button showed Pause, meaning audio was playing, playback is toggled off for the
		// drag and toggled on again in onStopTrackingTouch.
		mUserIsDraggingProgressThumb = true;
		mSavePlayPauseShowsPlay = mPlayPauseShowsPlay;
		if (!mSavePlayPauseShowsPlay ) {   // pause playback while seeking
			doTogglePlay();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		Log.d(LOG_TAG, "OnSeekbarChangeListener: onStopTrackingTouch");

		mUserIsDraggingProgressThumb = false;
		// do not seek beyond the buffered position
		int progressTo = seekBar.getProgress();
		// Update broadcasts set the secondary progress to the full duration once it is known, and
		// to 0 before that, so a drag made before any duration arrives is clamped to 0.
		int bufferUpTo = seekBar.getSecondaryProgress();
		if (progressTo > bufferUpTo) {
			progressTo = bufferUpTo;
			seekBar.setProgress(progressTo);
		}
		// The seek is sent before playback resumes, so it restarts at the new position.
		doSeekTo(progressTo);
		if (!mSavePlayPauseShowsPlay) {
			doTogglePlay();
		}
		TextView verseIndicator = (TextView) DbpViewerActivity.this.findViewById(R.id.selected_verse_indicator);
		verseIndicator.setText("");

		verseIndicator.setVisibility(View.GONE);
	}

	private void gotoChapter(int chapterIndex, boolean viewPagerSelectionIsCalledFromPlaybackChangeNameReceiver)
	{
		// Central chapter switch used by pages, buttons, the picker and playback; an out-of-range
		// index is only logged. A new chapter resets the seek position and label to 0. Unless the
		// change came from playback, an audio chapter moves the player to its playable index
		// keeping the play state, while a chapter without audio pauses a running player.
		if (chapterIndex >= 0 && chapterIndex < mBibleChapters.size()) {
			Log.d(LOG_TAG, "gotoChapter: " + chapterIndex + ":" + mBibleChapters.get(chapterIndex).getTitle());
			Log.d(LOG_TAG, "gotoChapter: fromPlaybackNotification=" + viewPagerSelectionIsCalledFromPlaybackChangeNameReceiver);
			boolean isNewChapter = mCurrentChapterIndex != chapterIndex;
			mCurrentChapterIndex = chapterIndex;
			if (isNewChapter) {
				mSeekPosition = 0;
				mPlayerCurrentPositionLabel.setText(Utility.getFormattedTrackPositionUsingLocale(0));
			}
			updateChapterTitleInAudioPlayerUI();
			setPlaybackRelatedUIState();

			UserPreferencesV2 userPreferences = UserPreferencesV2.getInstance();
			// Recorded with position 0 even when the chapter is unchanged; update broadcasts later
			// store the real position.
			userPreferences.addToRecentPrograms(mProgramId, mCurrentChapterIndex, 0);
			if (isNewChapter && !viewPagerSelectionIsCalledFromPlaybackChangeNameReceiver) {
			 if(mHaveBibleAudio) {
				 // Playable and chapter indexes differ when chapters lack audio, so the chapter
				 // index is mapped through getIndexFromTrackId before it is sent.
				 if (mPlayableList != null && mBibleChapters.get(mCurrentChapterIndex).getHasAudio())
					 doSetTrackIndex(mPlayableList.getIndexFromTrackId(mCurrentChapterIndex), mAudioPlayerIsRunning);
				 else // page turned to a chapter without audio
				 {    // stop the player
					 if (mAudioPlayerIsRunning)  // only if not stopped already
						 doTogglePlay();
				 }
			 }  //  have audio
			}
			// Report the chapter start to analytics
			if(mFATrackingChapterIndex != chapterIndex) {
				mFATrackingChapterIndex = chapterIndex;
				String bibleChapter = mBibleChapters.get(mCurrentChapterIndex).getTitle();
				String reference = mTitle;
				String languageCode = (mDbpBibleId == null) ? mGrnLanguageId : mLanguageCode; // DBP code for DBP Bibles, else GRN code
				// The chapter index doubles as the chapter reference sent to analytics, and the
				// verse is always null here.
				FBATrackingHelper.getInstance().logBibleViewerStartEvent(LOG_TAG, bibleChapter, languageCode, mLanguageName, mProgramId, reference, Integer.toString(chapterIndex),
						null /*verse*/, mBibleChapters.get(mCurrentChapterIndex).getAudioCopyrightKey(), mBibleChapters.get(mCurrentChapterIndex).getTextCopyrightKey());
			}
		}
		else {
			Log.e(LOG_TAG, "gotoChapter: index out of range:" + chapterIndex + ", size:" + mBibleChapters.size());
		}

	}

	// selection-change code to be shared with onPageSelected
	private void gotoNextChapter()
	{
		// Wraps from the last chapter back to the first. With text, setting the pager item lets
		// onPageSelected call gotoChapter; without text gotoChapter is called directly.
		int chapter = mCurrentChapterIndex + 1;
		if (chapter >= mBibleChapters.size())
			chapter = 0;
		if (mHaveBibleText)
			mBibleChapterViewPager.setCurrentItem(chapter);
		else    // updates UI
			gotoChapter(chapter, false);
	}

	private void gotoPrevChapter()
	{
		// Wraps from the first chapter to the last, using the same pager-or-direct rule as
		// gotoNextChapter.
		int chapter = mCurrentChapterIndex - 1;
		if (chapter < 0)
			chapter = mBibleChapters.size() - 1;
		if (mHaveBibleText)
			mBibleChapterViewPager.setCurrentItem(chapter);
		else    // updates UI
			gotoChapter(chapter, false);
	}

	private void setPlaybackSpeed( float playbackSpeed)
	{
		// The service is told first and the local value set regardless; the next update broadcast
		// overwrites mPlaybackSpeed with the speed the service reports.
		Context context = getApplicationContext();
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("net.landerio.fivefishv2.playbackservice.SET_PLAYBACK_SPEED");
		intent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", playbackSpeed );
		PlaybackService.passIntentToService( this, context, intent );

		mPlaybackSpeed = playbackSpeed;
	}

	private void skipBackward( final int msecToSkip) {
		// Posted to the main looper because the skip timer calls it from its own thread. The
		// target is the seek bar's progress minus msecToSkip, so repeated skips step from the last
		// displayed position; it is sent as is, with no lower clamp here. Casting seeks the remote
		// client without changing its play or pause state.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int newPosition = mPlayerProgressBar.getProgress() - msecToSkip;
				if (CastEventsReceiver.getRemoteMediaClient() != null) {
					final MediaSeekOptions seekOptions = new MediaSeekOptions.Builder()
							.setPosition(newPosition)
							.setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
							.build();
					CastEventsReceiver.getRemoteMediaClient().seek(seekOptions);
				} else {
					Context context = DbpViewerActivity.this.getApplicationContext();
					Intent intent = new Intent(context, PlaybackService.class);
					intent.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
					intent.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", newPosition);
					PlaybackService.passIntentToService(null, context, intent);
				}
			}
		});
	}

	private void skipForward( final int msecToSkip ) {
		// Mirror of skipBackward that adds msecToSkip to the displayed progress; the sum is sent
		// without an upper clamp here.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int newPosition = mPlayerProgressBar.getProgress() + msecToSkip;
				if (CastEventsReceiver.getRemoteMediaClient() != null) {
					final MediaSeekOptions seekOptions = new MediaSeekOptions.Builder()
							.setPosition(newPosition)
							.setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
							.build();
					CastEventsReceiver.getRemoteMediaClient().seek(seekOptions);
				} else {
					Context context = DbpViewerActivity.this.getApplicationContext();
					Intent intent = new Intent(context, PlaybackService.class);
					intent.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
					intent.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", newPosition);
					PlaybackService.passIntentToService(null, context, intent);
				}
			}
		});
	}

	private void stopAudioPlayer() {
		// Changes only the local flag and the UI; the player itself is stopped separately through
		// playbackServiceStopPlayback or the cast client.
		Log.d(LOG_TAG, "stopAudioPlayer");
		if (mAudioPlayerIsRunning) {
			mAudioPlayerIsRunning = false;
		}
		clearAudioPlayerUI();
	}

	private void clearAudioPlayerUI() {
		// Resets the bar to max 0, so no position can show until an update broadcast with a real
		// duration arrives.
		setPlaybackRelatedUIState();
		mPlayPauseButton.setContentDescription( getString(R.string.accessibility_play_start) );
		mPlayerCurrentPositionLabel.setText("");
		mPlayerTotalDurationLabel.setText("");
		mPlayerProgressBar.setProgress(0);
		mPlayerProgressBar.setSecondaryProgress(0);
		mPlayerProgressBar.setMax(0);
	}

	private void updateChapterTitleInAudioPlayerUI() {
		// An out-of-range index, for example before loading, gives an empty title. The typeface is
		// replaced only when one exists for mFontName.
		String chapterTitle = (mCurrentChapterIndex >= 0 && mCurrentChapterIndex < mBibleChapters.size()) ? mBibleChapters.get(mCurrentChapterIndex).getTitle() : "";
		mChapterTitleTextView.setText( chapterTitle );
		mChapterTitleTextView.setSelected( true );

		Typeface typeface = Utility.getTypeFaceForFont(mFontName);
		if (typeface != null) {
			mChapterTitleTextView.setTypeface(typeface);
		}
	}

	private boolean chapterLocalAudioFileExists(int chapter)
	{
		// A chapter counts as downloaded only if its expected file is larger than 1000 bytes; a
		// missing file has length 0, and a file of 1000 bytes or less also counts as absent.
		// Chapters without audio are never considered downloaded.
		BibleCommon.BibleChapter bibleChapter = mBibleChapters.get(chapter);
		if( !bibleChapter.getHasAudio() ) {
			return false;    // no audio ==> no local file
		}
		Downloadable downloadable = Downloadable.DownloadableFactory.audioFileForBibleChapter( mDbpBibleId != null ? mDbpBibleId : mDblBibleId, bibleChapter, chapter, mServerPathPrefix );
		String destinationFilePath = downloadable.getDestinationFilePath();
		File aFile = new File( destinationFilePath );
		return aFile.length() > 1000;
	}

	/**
	 * Single place that derives the player controls from chapter and player state. Icon
	 * precedence: Pause when the current chapter has audio and the player runs, otherwise Play,
	 * with the hourglass overriding both while preparing but not yet prepared. The controls are
	 * visible only for a chapter with audio, and the screen is kept on only while such a chapter
	 * plays.
	 */
	private void setPlaybackRelatedUIState() {

		// decide on master enable and icon for play/pause
		boolean chapterHasAudio = false;

		if( mHaveBibleAudio
			  && mBibleChapters != null && mCurrentChapterIndex < mBibleChapters.size()
			  && mBibleChapters.get( mCurrentChapterIndex ).getHasAudio() ) {
			chapterHasAudio = true;
		}
		int playIconResourceNumber = R.drawable.ic_baseline_play_arrow_24_white;
		if( chapterHasAudio && mAudioPlayerIsRunning ) {
			playIconResourceNumber = R.drawable.ic_baseline_pause_24_white ;
		}

		if( mAudioPlayerIsPreparing && !mAudioPlayerIsPrepared ) {
			playIconResourceNumber = R.drawable.ic_baseline_hourglass_top_24_white;
		}

		setPlayPauseButtonEnabled( chapterHasAudio, playIconResourceNumber );

		// This part is just for the progress bar and current position and total time
		mPlayerProgressBar.setVisibility( chapterHasAudio ? View.VISIBLE : View.INVISIBLE );
		mPlayerProgressBar.setEnabled( chapterHasAudio );

		mPlayerCurrentPositionLabel.setVisibility( chapterHasAudio ? View.VISIBLE : View.INVISIBLE );
		mPlayerCurrentPositionLabel.setEnabled( chapterHasAudio );
		mPlayerTotalDurationLabel.setVisibility( chapterHasAudio ? View.VISIBLE : View.INVISIBLE );
		mPlayerTotalDurationLabel.setEnabled( chapterHasAudio );

		// keep the screen on while audio is playing
		boolean isKeepOnSet    =    chapterHasAudio && mAudioPlayerIsRunning;
		mPlayerProgressBar.setKeepScreenOn(isKeepOnSet);
	}

	private void setPlayPauseButtonEnabled( boolean enableButton, int playPauseIconResource ) {

		// mPlayPauseShowsPlay is true only for the plain Play icon, so the hourglass and Pause
		// both count as not-Play. A Play icon is swapped for the disabled-play icon when offline
		// and the chapter is not on disk, which still leaves mPlayPauseShowsPlay true.
		// enableButton controls visibility only.
		final boolean wifiConnected = NetworkConnectivity.networkIsConnected( getApplicationContext() );
		final boolean downloaded = mDataIsLoaded ? chapterLocalAudioFileExists( mCurrentChapterIndex ) : false;

		mPlayPauseShowsPlay = (playPauseIconResource == R.drawable.ic_baseline_play_arrow_24_white);

		if( mPlayPauseShowsPlay ) { // only if Play button is shown
			if (!downloaded && !wifiConnected) {
				playPauseIconResource = R.drawable.ic_baseline_play_disabled_24_white;
			}
		}
		Bitmap playPauseIconBitmap = Utility.getBitmapFromDrawable(this, playPauseIconResource);
		mPlayPauseButton.setImageBitmap(playPauseIconBitmap);
		mPlayPauseButton.setVisibility(enableButton ? View.VISIBLE : View.INVISIBLE);
	}

    private void cancelAllLoadChapterVersesTasks() {
        // Cancels every unfinished verse task with interruption; the requests leave the list later
        // in each task's onCancelled, not during this loop.
        for(LoadChapterVersesRequest request : mLoadChapterVersesRequests) {
            AsyncTask task = request.mTask;
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
                Log.d(LOG_TAG, "cancelAllLoadChapterVersesTasks: interrupting");
            }
        }
    }

    private void startLoadChapterVersesTask(final int chapterIndex, BibleCommon.BibleChapter bibleChapter) {
        // Keeps only the three most recent chapter requests alive: the oldest index is dropped
        // once three are stored, unfinished tasks for chapters outside that window are cancelled,
        // and a task starts only if none exists for this chapter. E.g. after requests 4, 5 and 6,
        // asking for 7 drops 4 and cancels its task if still running. The same index may appear
        // more than once.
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
            // Arguments travel as strings in a fixed order, index, text DAM id, audio DAM id, book
            // id, chapter number, which LoadChapterVersesTask.doInBackground reads back by
            // position.
            task.executeConcurrently(Integer.toString(chapterIndex), bibleChapter.getTextDamId(), bibleChapter.getAudioDamId(),
                    bibleChapter.getBookId(), Integer.toString(bibleChapter.getChapterNumber()));
            mLoadChapterVersesRequests.add(new LoadChapterVersesRequest(chapterIndex, task));
        }
    }

    private void cancelLoadDataTask() {
        // Cancels with interruption and forgets the task; LoadDataTask.onPostExecute also ignores
        // any task that is no longer mLoadDataTask.
        if (mLoadDataTask != null) {
            if (mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadDataTask.cancel(true);
            }
            mLoadDataTask = null;
        }
    }

    private void startLoadDataTask() {
        // Replaces mLoadDataTask without cancelling a previous one; onResume only calls this while
        // mDataIsLoaded is false.
        mLoadDataTask = new LoadDataTask(this, mLanguageCode, mVersionCode, mIsDrama, mGrnLanguageId, mDbpBibleId, mDblBibleId);
        mLoadDataTask.executeConcurrently();
    }

    private void setupAudioPlayback(boolean playImmediately) {
        // Builds the playable list from the loaded chapters and sends it to the cast device if a
        // session exists, otherwise to PlaybackService, starting at mCurrentChapterIndex and
        // mSeekPosition. A Bible without any audio chapter leaves mPlayableList null and the
        // destination Unknown.
        Log.d(LOG_TAG, "setupAudioPlayback");

        mPlayableList = getPlayableListForBible();
        if (mPlayableList != null) {
            // Handle playback begin, or to continue playback at another destination
            if (CastEventsReceiver.getCastSession() != null) {
                mPlaybackDestination = PlaybackDestination.PlaybackDestinationRemote;
                castDeviceSetPlayables(mPlayableList.getPlayables(), mCurrentChapterIndex, mSeekPosition, playImmediately);
            } else {
                mPlaybackDestination = PlaybackDestination.PlaybackDestinationLocal;
                playbackServiceSetPlayables(mPlayableList.getPlayables(), mCurrentChapterIndex, mSeekPosition);
                // Locally the toggle starts play after the playables are queued; the cast path
                // instead passes playImmediately as the load's autoplay flag.
                if (playImmediately)
                    doTogglePlay();
            }
        } else {
            mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;
        }
    }

    private void castDeviceSetPlayables(final ArrayList<Playable> playables, final int chapterIndex, final int seekPosition, final boolean startPlaying) {
        // Resolves stream URLs on a background thread, then builds and loads the cast queue on the
        // UI thread. For DBP v4 the queue holds every audio chapter of the chapter's book and
        // starts at that chapter; for DBL it holds only the one chapter. A missing URL or any
        // exception abandons the load with only a log entry.
        Log.d(LOG_TAG, "castDeviceSetPlayables");

        new Thread() {
            public void run() {
                Log.d(LOG_TAG, "castDeviceSetPlayables: BACKGROUND");

                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                int firstTrackInBook = -1;
                int trackIndex = 0;
                String bookId = mBibleChapters.get(chapterIndex).getBookId();
                int numTracksInBook = -1;
                ArrayList<Integer> bookTrackIds = new ArrayList<>();
                // trackIndex becomes the playable index whose track id equals chapterIndex, or
                // stays 0 if none does. The book's playables are taken as one contiguous run, e.g.
                // a book covering playables 10 to 59 with chapterIndex at playable 13 gives
                // firstTrackInBook 10, numTracksInBook 50 and trackIndex 13.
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
                        // One call returns audio paths for the whole audio DAM id, keyed
                        // "bookId|chapterId"; every chapter of the book must have an entry, or
                        // nothing is cast.
                        HashMap<String, DbpAPI.DbpAudioPath> links = BibleCommon.getDbpV4ResourceUrls(mBibleChapters.get(chapterIndex).getAudioDamId());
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
                        // DBL resolves only the selected playable's request URL.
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

                // The activity may finish while URLs are fetched, and again between posting and
                // running, so it is checked on both threads.
                if (isFinishing())
                    return;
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

                        // startIndex is the playable index of the first queued item and
                        // chapterStartIndex the queue position to begin at. For DBP v4 with
                        // firstTrackInBook 10 and trackIndex 13, the queue starts at playable 10
                        // and plays from item 3; for DBL the single item sits at position 0.
                        final int startIndex;
                        final int startPosition = seekPosition;
                        int chapterStartIndex = 0;
                        int chapterCount = 1;
                        if (mDbpBibleId != null) {
                            startIndex = finalFirstTrackInBook;
                            chapterStartIndex = finalTrackIndex - startIndex;
                            chapterCount = finalNumTracksInBook;
                        } else {
                            startIndex = finalTrackIndex;
                        }

                        ArrayList<MediaQueueItem> queue = new ArrayList<>();
                        // Recreated on every load, so its order always matches the queue just
                        // built; castDeviceSetTrackIndex relies on that to turn a chapter into a
                        // queue position.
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

                            // resourceUrls was filled in the same order as the queued playables,
                            // so t - startIndex picks the matching URL. A stream duration of -1
                            // leaves the length unknown to the receiver.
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

                        RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
                        if (remoteMediaClient == null) {
                            Toast.makeText(getApplicationContext(), R.string.castScreenConnectionTimeout, Toast.LENGTH_LONG).show();
                            return;
                        }

                        MediaQueueData queueData = new MediaQueueData.Builder()
                                .setItems(queue)
                                .setStartIndex(chapterStartIndex)
                                .build();
                        // startPosition is the saved seek position in milliseconds applied to the
                        // starting item; startPlaying decides whether it plays at once.
                        remoteMediaClient.load(new MediaLoadRequestData.Builder()
                                .setQueueData(queueData)
                                .setAutoplay(startPlaying)
                                .setCurrentTime(startPosition)
                                .build());
                    }
                });
            }

        }.start();
    }

    private void playbackServiceSetPlayables(ArrayList<Playable> playables, int chapterIndex, int startPosition) {
        // The first batch uses PLAY_MULTIPLE, which starts the list paused without a notification
        // and carries the logo bitmap; later batches use ADD_TO_PLAYABLELIST. E.g. 250 playables
        // go as indexes 0-99, 100-199 and 200-249, the range end being inclusive. The track index
        // and seek position follow, with index 0 if the chapter has no playable.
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

        doSetTrackIndex(startPlayableIndex, false);
        doSeekTo(startPosition);
    }

    private void doTogglePlay() {
        // Routes to the cast device whenever a cast session exists, otherwise to PlaybackService;
        // doSeekTo and doSetTrackIndex use the same rule.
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
        // The hourglass shows at once; the next update broadcast replaces it with the real state.
        setPlayPauseButtonEnabled(true, R.drawable.ic_baseline_hourglass_top_24_white);
    }

    private void castDeviceTogglePlay() {
        // A call off the main thread is only logged with a stack trace and still proceeds; a
        // missing remote client shows a timeout toast instead.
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
        // Stops remote playback and removes every item the client's media queue knows, so the
        // device does not keep this Bible's queue after the viewer closes.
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

    private void doSetTrackIndex(int position, boolean bPlay) {
        // position is a playable index, not a chapter index.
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

    // If trackId is loaded: jump to that track.
    // Else: setPlayables with PlayableList. ChapterIndex becomes the trackId
    private void castDeviceSetTrackIndex(final int trackIndex, final boolean play) {
        if (Looper.myLooper() != Looper.getMainLooper())  {
            Log.w(LOG_TAG, "Cast session access is not occuring on main thread");
            Log.w(LOG_TAG, Log.getStackTraceString(new Exception()));
        }
        final RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            Toast.makeText(getApplicationContext(), R.string.playback_remote_session_cannot_be_joined, Toast.LENGTH_LONG).show();
            return;
        }

        // trackIndex indexes the playable list, and a playable's track id is its chapter's index
        // in mBibleChapters. That chapter is looked up in the list of chapters loaded on the cast
        // device. Its position in that list is used as the position in the remote media queue.
        int chapterIndex = mPlayableList.getPlayables().get(trackIndex).getTrackId();
        if (mCastDeviceLoadedChapters != null && mCastDeviceLoadedChapters.contains(chapterIndex)) {
            // chapter is (or is being) loaded on the cast device: wait till its queue item is updated, then switch to that chapter
            final int pos = mCastDeviceLoadedChapters.indexOf(chapterIndex);
            // The queue item at pos may not be fetched yet. The callback waits for an update that
            // includes pos, unregisters itself and calls doSetTrackIndex again 5 ms later, by
            // which time the item can be read. If getItemAtIndex already returns the item, the
            // callback is dropped and the jump happens at once.
            mCallback = new MediaQueue.Callback() {
                @Override
                public void itemsUpdatedAtIndexes(int[] ints) {
                    String s = "";
                    for (int i=0; i<ints.length; i++) {
                        s += " " + ints[i];
                    }
                    Log.d(LOG_TAG, "playbackServiceSetTrackIndex: itemsUpdatedAtIndexes: pos=" + pos + " ints=[" + ints.length +"]" + s);
                    if (ArrayUtils.contains(ints, pos)) {
                        Log.d(LOG_TAG, "playbackServiceSetTrackIndex: itemsUpdatedAtIndexes: found");
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(LOG_TAG, "playbackServiceSetTrackIndex: itemsUpdatedAtIndexes: postDelayed");
                                remoteMediaClient.getMediaQueue().unregisterCallback(mCallback); // no longer interested
                                doSetTrackIndex(trackIndex, play);
                            }
                        }, 5);
                    }
                    Log.d(LOG_TAG, "playbackServiceSetTrackIndex: END");
                }
            };
            remoteMediaClient.getMediaQueue().registerCallback(mCallback);

            // With fetch true, a null result means the item is being fetched and the callback
            // above finishes the jump.
            final MediaQueueItem requestedItem = remoteMediaClient.getMediaQueue().getItemAtIndex(pos, true); /* true = fetch if needed */
            if (requestedItem != null) {
                remoteMediaClient.getMediaQueue().unregisterCallback(mCallback); // no longer interested
                int id = requestedItem.getItemId();
                Log.d(LOG_TAG, "playbackServiceSetTrackIndex: cast: queueJumpToItem: " + pos);
                remoteMediaClient.queueJumpToItem(id, null);
                if (play) {
                    Log.d(LOG_TAG, "playbackServiceSetTrackIndex: cast: play");
                    remoteMediaClient.play();
                } else {
                    Log.d(LOG_TAG, "playbackServiceSetTrackIndex: cast: pause");
                    remoteMediaClient.pause();
                }
            }
        } else {
            // The whole list is loaded on the device, starting at that chapter, from position 0.
            Log.d(LOG_TAG, "playbackServiceSetTrackIndex: cast: setPlayables. chapterIndex=" + chapterIndex);
            // A chapter not in the current queue is cast afresh from that chapter at position 0;
            // for DBP v4 this rebuilds the queue for the chapter's whole book.
            castDeviceSetPlayables(mPlayableList.getPlayables(), chapterIndex, 0, play);
        }
    }

    private void playbackServiceStatus() {
        // Either way the UI learns the state only through the CHANGE receiver, which treats a null
        // playable as nothing playing.
        Context context = getApplicationContext();
        if (PlaybackService.isServiceRunningAndAppInForeground()) {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction("net.landerio.fivefishv2.playbackservice.STATUS");
            PlaybackService.passIntentToService(this, context, intent);
        } else {
            // pretend we got a status answer with nothing playing
            Intent intent = new Intent("net.landerio.fivefishv2.playbackservice.CHANGE");
            intent.putExtra("PLAYABLE_TYPE", (Parcelable) null);
            intent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent); // using broadcasts to deliver state to UI
        }
    }

    // VIEW PAGER ADAPTER
    private class BibleChapterPagerAdapter extends PagerAdapter {
        /**
         * One page per chapter, built lazily from mBibleChapters. Each page view is tagged with
         * its Integer position, which is how the activity finds a chapter's page with
         * findViewWithTag.
         */
        private Context mContext;

        BibleChapterPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return mBibleChapters.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // A list size is never negative, so every page reports POSITION_NONE, and each
            // notifyDataSetChanged makes the pager destroy and re-instantiate its live pages,
            // which then pick up newly loaded verses, errors or fonts.
            int position = (int) ((View) object).getTag();

            if (mBibleChapters.get(position).getVerses().size() >= 0) {
                return POSITION_NONE;
            }
            else {
                return POSITION_UNCHANGED;
            }
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            Log.d(LOG_TAG, "destroyItem: " + position);

            collection.removeView((View) view);
        }

        @SuppressLint({"InflateParams", "WrongConstant"})
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Each page shows one of three states: placeholder logo when the chapter has no text;
            // spinner plus a verse fetch when the text is empty, or when the last fetch failed
            // with the load-failed error and the network is back; or the text itself. The error is
            // cleared before retrying so that failure alone does not start a further fetch.
            Log.d(LOG_TAG, "instantiateItem: " + position);

            LayoutInflater inflater = getLayoutInflater();
            View container = inflater.inflate(R.layout.view_bible_text_page, null);
            container.setTag(new Integer(position)); // tag it will be useful in getItemPosition

            ScrollView scrollView = container.findViewById(R.id.scroll_view);
            ProgressBar progressBar = container.findViewById(R.id.progress_bar);
            TextView placeholderTextView = container.findViewById(R.id.placeholder);
            ImageView logoImageView = container.findViewById(R.id.logo_image);

            boolean placeholder = false;
            BibleCommon.BibleChapter bibleChapter = mBibleChapters.get(position);

            String data = bibleChapter.getChapterTextForDisplayAsHTML();
            if (!bibleChapter.getHasText()) {
                scrollView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                placeholderTextView.setVisibility(View.VISIBLE);
                logoImageView.setVisibility(View.VISIBLE);
                placeholder = true;
            } else if (data.length() == 0 || (bibleChapter.getErrorMessage() != null && bibleChapter.getErrorMessage().equals(getString(R.string.dbp_bible_text_load_failed_error)) && NetworkConnectivity.networkIsConnected(mContext))) {
                bibleChapter.setErrorMessage(null); // don't do this 2nd time through
                startLoadChapterVersesTask(position, bibleChapter);
                scrollView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                placeholderTextView.setVisibility(View.GONE);
                logoImageView.setVisibility(View.GONE);
            } else {
                scrollView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                placeholderTextView.setVisibility(View.GONE);
                logoImageView.setVisibility(View.GONE);
            }
            EditText verseTextView = container.findViewById(R.id.verse_text);
            // The text view is filled even for placeholder and loading pages, possibly with empty
            // text, so highlight code can always read an Editable from it.
            Spanned spanned = HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_MODE_COMPACT);
            verseTextView.setText(spanned, TextView.BufferType.SPANNABLE); // we must set BufferType.SPANNABLE otherwise Spannable cast fails
            verseTextView.setKeyListener(null); // make it not editable
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                verseTextView.setFocusable(false); // make it not focusable on SDK below 21
            }

            if (placeholder) {
                logoImageView.setImageResource(R.drawable.dbp_no_artwork); // shown until the logo image has loaded
                Utility.displayImageInImageViewUsingImageLoader(logoImageView, mBibleLogoUriString, null);
            }

            collection.addView(container,0);

            // A chapter font is applied only when its file is on disk; a file Typeface cannot read
            // is logged and the default font kept.
            String fontFilePath = bibleChapter.getFontFilePath();
            if (fontFilePath != null && new File(fontFilePath).exists()) {
                try {
                    Typeface font = Typeface.createFromFile(bibleChapter.getFontFilePath());
                    verseTextView.setTypeface(font);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Typeface.createFromFile failed : " + fontFilePath);
                }
            }

            return container;
        }
    }

    // Viewpager listener methods (implementation of ViewPager.OnPageChangeListener)
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Clears earlier background spans, maps the audio time to a verse id, then finds that verse's
     * number on the page as a ForegroundColorSpan whose text equals the id. The highlight runs
     * from that number to the next numbered verse, with trailing whitespace trimmed. Nothing is
     * highlighted for a chapter without audio or verse starts, or when the id is not on screen.
     */
    private void highlightVerseAtAudioPosition(View pageView, BibleCommon.BibleChapter bibleChapter, float audioPosition, boolean forceScroll) {
        if (!bibleChapter.getHasAudio()) {
            return;
        }
        EditText textView = pageView.findViewById(R.id.verse_text);
        Editable spannableString = textView.getText();
        String bufferString = spannableString.toString();
        if (bufferString.length() == 0) {
            return;
        }

        BackgroundColorSpan[] listBackroundColorSpanPreviousVerses = spannableString.getSpans(0, bufferString.length(), BackgroundColorSpan.class);
        for (int i=0; i<listBackroundColorSpanPreviousVerses.length; i++) { /* len == 0 is possible here and should be ok */
            spannableString.removeSpan(listBackroundColorSpanPreviousVerses[i]);
        }

        // A null id leaves the page without any highlight, since the old spans are already gone.
        String verseId = bibleChapter.getVerseIdFromAudioPosition(audioPosition);
        if (verseId == null) {
            return;
        }

        switch (bibleChapter.getBibleApiType()) {
            case bibleApiTypeDbl : {
                // DBL verse ids are dotted; only the part after the last dot is compared with the
                // on-screen number, e.g. an id ending in ".5" gives "5", and an id with no dot
                // after its first character becomes "0".
                int index = verseId.lastIndexOf(".");
                if (index > 0) {
                    verseId = verseId.substring(index + 1);
                } else {
                    verseId = "0";
                }
                break;
            }
            default : {
                // no special handling
            }
        }

        if (bibleChapter.getVerseStarts().size() == 0) {
            return;
        }

        int verseStart = -1;
        int verseEnd;
        verseEnd = bufferString.length();
        ForegroundColorSpan[] listForegroundColorSpans = spannableString.getSpans(0, bufferString.length(), ForegroundColorSpan.class);
        // Spans are scanned in the order getSpans returns them. After the verse is found, the
        // first later span with a larger start ends it; a later span starting at or before the
        // verse start ends the method without highlighting.
        for (ForegroundColorSpan colorSpan : listForegroundColorSpans) {
            int start = spannableString.getSpanStart(colorSpan);
            int end = spannableString.getSpanEnd(colorSpan);
            String verseIdOnScreen = bufferString.substring(start, end);
            if (verseIdOnScreen.equals(verseId)) {
                verseStart = start;
            } else if (verseStart >= 0) {
                if (start > verseStart) {
                    verseEnd = start;
                    break;
                } else {
                    return;
                }
            }
        }

        if (verseStart >= 0) {
            int i;
            // Walks back from verseEnd while the previous character is a newline, space or
            // non-breaking space (160), but never below verseStart + 1, so at least one character
            // stays highlighted. E.g. a verse followed by two newlines before the next number
            // loses both newlines from its highlight.
            for (i=verseEnd; i>verseStart+1; i--) {
                char ch = bufferString.charAt(i-1);
                if (ch != '\n' && ch != ' ' && ch != 160) {
                    break;
                }
            }
            verseEnd = i;
            BackgroundColorSpan span = new BackgroundColorSpan(ContextCompat.getColor(this, R.color.bible_current_verse_bgd_color));
            spannableString.setSpan(span, verseStart, verseEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // While paused the page scrolls only when a seek drag forces it.
            if (mAudioPlayerIsRunning || forceScroll) {
                ScrollView scrollView = pageView.findViewById(R.id.scroll_view);
                bringPointIntoView(textView, scrollView, verseEnd);
            }
        }
    }

    private static void bringPointIntoView(TextView textView, ScrollView scrollView, int charOffset) {
        // Getting the location of the text
        Layout layout = textView.getLayout();
        if (layout == null) {
            return;
        }
        int line = layout.getLineForOffset(charOffset);
        int textPosition = (int) ((line + 0.5) * textView.getLineHeight());

        int previousScrollTop = scrollView.getScrollY();
        int currentScrollbottom = previousScrollTop;
        if (Math.abs(textPosition - currentScrollbottom) > scrollView.getHeight()*4/5) { // text is more than 4/5 of the view height away: centre it with a smooth scroll
            // smooth scroll
            scrollView.smoothScrollTo(0, textPosition - scrollView.getHeight() / 2);
        } else if (textPosition < previousScrollTop) { // i.e. text is above top of ScrollView
            scrollView.smoothScrollTo(0, textPosition - scrollView.getHeight() / 2);
        }
    }

    // Restores the saved scroll spot on the current page once the page has had time to lay out
    private void repositionScrollPositionIfRequired() {
        // The spot is reset to 0 before scheduling, so a later resume does not restore it again; 0
        // means nothing to restore. After 250 ms the current chapter's page is looked up by its
        // Integer tag at run time.
        final float scrollSpot = mScrollSpotToRestore;
        if (scrollSpot != 0) {
            mScrollSpotToRestore = 0;
            mBibleChapterViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View pageView = mBibleChapterViewPager.findViewWithTag(new Integer(mCurrentChapterIndex));
                    if (pageView != null) {
                        ScrollView scrollView = pageView.findViewById(R.id.scroll_view);
                        EditText textView = pageView.findViewById(R.id.verse_text);
                        if (scrollView != null && textView != null) {
                            setScrollSpot(scrollView, textView, scrollSpot);
                            Log.d(LOG_TAG, "Runnable: spot=" + scrollSpot);
                        }
                    }
                }
            }, 250);
        }
    }

    private float getScrollSpot(ScrollView scrollView, TextView textView) {
        int y = scrollView.getScrollY(); // top line, can be partially visible, must count it if it is
        Layout layout = textView.getLayout();
        if (layout == null) {
            return 0;
        }
        if (y <= -layout.getTopPadding()) { // if top-line is at, or above the top padding
            int delta = -layout.getTopPadding() - y;
            return delta / (float)textView.getLineHeight();
        }
        int lineNumber = layout.getLineForVertical(y-1);
        lineNumber += 1; // skip the line that is (partially) at the top of the screen
        int lineOffset = layout.getLineStart(lineNumber);
        int partial = layout.getLineTop(lineNumber) - y;

        return lineOffset + (partial / (float)textView.getLineHeight());
    }

    private void setScrollSpot(ScrollView scrollView, TextView textView, float scrollSpot) {
        int lineNumber = (int)scrollSpot;
        float partialLine = scrollSpot - lineNumber;
        int partialPixel = (int) (partialLine * textView.getLineHeight());

        Layout layout = textView.getLayout();
        if (layout != null) {
            int line = layout.getLineForOffset(lineNumber);
            int y;
            if (line == 0) {
                y = -layout.getTopPadding();
            } else {
                y = layout.getLineTop(line);
            }
            y -= partialPixel;
            scrollView.scrollTo(0, y);
        }
    }

    // viewpager informational listener
    public void onPageScrollStateChanged(int state) {
    }

    private PlayableList getPlayableListForBible() {

        // Builds one Playable per audio chapter, in chapter order, with the chapter's index as
        // track id; returns null when there are no chapters or none has audio. DBL and DBP v4
        // chapters pass null as the first URL argument and the API-built URL as the second; other
        // types pass the server prefix plus audio path first.
        if (mBibleChapters.size() == 0)
            return null;

        ArrayList<Playable> playables = new ArrayList<>();

        int chapterIndex = 0;
        for (BibleCommon.BibleChapter chapter : mBibleChapters) {
            if (chapter.getHasAudio()) {
                String url, urlBackup, filePath, filePathBackup, mediaId;

                switch (chapter.getBibleApiType()) {
                    case bibleApiTypeDbl: {
                        filePath = Downloadable.DownloadableFactory.audioFileForBibleChapter(mDblBibleId, chapter, chapterIndex, mServerPathPrefix).getDestinationFilePath();
                        url = DblAPI.getAudioBibleChapter(chapter.getAudioDamId(), chapter.getChapterId());
                        urlBackup = null;
                        filePathBackup = null;
                        mediaId = makeMediaIdForLogging(mDblBibleId, chapter);
                        // DBL playables fall back to "Unknown" when there is no GRN language id;
                        // DBP ones use the DBP language code.
                        Playable playable = Playable.PlayableFactory.fromURL(urlBackup, url, filePath, chapter.getTitle(), mProgramId, mTitle, mGrnLanguageId != null ? mGrnLanguageId : "Unknown", mLanguageName, chapterIndex, filePathBackup, mediaId, null, chapter.getAudioCopyrightKey(), chapter.getTextCopyrightKey(), UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                        playables.add(playable);
                        break;
                    }
                    case bibleApiTypeDbpV4: {
                        filePath = Downloadable.DownloadableFactory.audioFileForBibleChapter(mDbpBibleId, chapter, chapterIndex, mServerPathPrefix).getDestinationFilePath();
                        url = DbpV4API.getAudioPaths(chapter.getAudioDamId(), chapter.getBookId(), chapter.getChapterNumber());
                        urlBackup = null;
                        filePathBackup = null;
                        mediaId = makeMediaIdForLogging(mDbpBibleId, chapter);
                        Playable playable = Playable.PlayableFactory.fromURL(urlBackup, url, filePath, chapter.getTitle(), mProgramId, mTitle, mLanguageCode, mLanguageName, chapterIndex, filePathBackup, mediaId, null, chapter.getAudioCopyrightKey(), chapter.getTextCopyrightKey(), UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                        playables.add(playable);
                        break;
                    }

                    default : {
                        url = mServerPathPrefix + chapter.getAudioPath();
                        urlBackup = null;
                        filePath = Downloadable.DownloadableFactory.audioFileForBibleChapter(mDbpBibleId, chapter, chapterIndex, mServerPathPrefix).getDestinationFilePath();
                        filePathBackup = null;
                        mediaId = makeMediaIdForLogging(mDbpBibleId, chapter);
                        Playable playable = Playable.PlayableFactory.fromURL(url, urlBackup, filePath, chapter.getTitle(), mProgramId, mTitle, mLanguageCode, mLanguageName, chapterIndex, filePathBackup, mediaId, null, chapter.getAudioCopyrightKey(), chapter.getTextCopyrightKey(), UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                        playables.add(playable);
                    }
                }
            }
            chapterIndex++;
        }
        if (playables.size() == 0)
            return null;
        PlayableList playableList = PlayableList.PlayableListFactory.fromPlayables(playables);
        playableList.setPlayablelistType(mDbpBibleId != null ? PlayableList.PlayableListType.ptDbpV4 : PlayableList.PlayableListType.ptDbl);
        return playableList;
    }

    private String makeMediaIdForLogging(String bibleId, BibleCommon.BibleChapter chapter) {
        // E.g. Bible id "X", book "GEN", chapter 1 gives "X / book = GEN / chapter = 1".
        String str = bibleId + " / book = " + chapter.getBookId() + " / chapter = " + chapter.getChapterNumber();
        return str;
    }

    private void removeHighlightFromPage(View pageView) {
        // Removes every background span, which is how verse highlights are marked; the
        // verse-number colour spans stay.
        EditText textView = pageView.findViewById(R.id.verse_text);
        if (textView == null) {
            return;
        }
        Editable spannableString = textView.getText();
        String bufferString = spannableString.toString();

        if (bufferString.length() == 0) {
            return;
        }

        BackgroundColorSpan[] listBackroundColorSpanPreviousVerses = spannableString.getSpans(0, bufferString.length(), BackgroundColorSpan.class);
        for (int i=0; i<listBackroundColorSpanPreviousVerses.length; i++) { /* len == 0 is possible here and should be ok */
            spannableString.removeSpan(listBackroundColorSpanPreviousVerses[i]);
        }
    }

    // Handling skipForward or skipBackward using a timer when button held down to speed up the rate of the skip
    private void cancelSkipButtonDownTimer() {
        // Setting the field to null also stops a tick already queued on the timer thread, which
        // checks it first.
        if (mSkipButtonDownTimer != null) {
            mSkipButtonDownTimer.cancel();
            mSkipButtonDownTimer = null;
        }
    }

    private void startSkipButtonDownTimer(boolean forward) {
        // Restarts the count each time. The first repeat fires 275 ms after the long press; from
        // the 19th repeat, about 5.2 s into the hold, each skip is 10000 ms instead of 2750.
        mSkipDirectionIsForward = forward;
        mSkipCount = 0;
        mSkipButtonDownTimer = new Timer();
        mSkipButtonDownTimer.scheduleAtFixedRate(new TimerTask() { // skips repeatedly every 275ms while the button is held down
            @Override
            public void run() {
                if (mSkipButtonDownTimer != null) { // must check again in case event added to thread already
                    mSkipCount++;
                    int msecToSkip = 2750;
                    if (mSkipCount > 18) {
                        msecToSkip = 2500 * 4; // skip further once the button has been held for more than 18 skips
                    }
                    if (mSkipDirectionIsForward) {
                        skipForward(msecToSkip);
                    } else {
                        skipBackward(msecToSkip);
                    }
                }
            }
        }, 275, 275);
    }

    /**
     * Download Bible asynchronous task
     *
     */
    private class LoadDataTask extends DbpLoadBibleMetadataTask {

        /**
         * Loads the Bible's metadata through the superclass, then on success resolves the logo URL
         * in the background. onPostExecute applies the metadata to the activity, picks the
         * starting chapter, sets up audio, pager, buttons and logo, and sets mDataIsLoaded last; a
         * failure toasts a connectivity or load message and closes the activity.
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
            // Forwards the six values after the context unchanged, with false inserted as the
            // superclass's second argument; startLoadDataTask passes language code, version code,
            // drama flag, GRN language id, DBP Bible id and DBL Bible id in that order.
            super(context, false, versionId, languageId, forceDownload, versionCode, bookId, chapterNumber);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only DBP Bibles get a logo URL, and only when it is reachable. When it is, the
            // bitmap is the built-in no-artwork image scaled to 300x300; the real image is loaded
            // later into the view from the URL.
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
                    if (!Utility.urlExists(bible_logo_uri_string))
                        bible_logo_uri_string = null;
                } else {
                    bible_logo_uri_string = null;
                }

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
            // A task replaced or cancelled through cancelLoadDataTask is no longer mLoadDataTask,
            // so its late result changes nothing.
            if (mLoadDataTask != this)
                return;

            Log.d(LOG_TAG, "LoadDataTask:onPostExecute: starts...");
            if (result && mIsRunning)
            {
                // mLoadDataTask still equals this task here, so getMetadata reads this task's own
                // result.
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

                // Applies a requested book once. Chapter 1 of the book is the fallback, and a
                // numeric chapter of one to three digits wins when found, e.g. ChapterNumber "3"
                // selects the book's chapter 3, while "abc" or "1000" keeps chapter 1. A book id
                // matching no chapter keeps the restored chapter.
                if (mBookId != null)
                {   int target_chapter_number = 1;

                    if (mChapterNumber != null &&
                        mChapterNumber.length() > 0 &&
                        mChapterNumber.length() < 4 &&
                        TextUtils.isDigitsOnly(mChapterNumber))
                    {
                        target_chapter_number = Integer.parseInt(mChapterNumber);
                    }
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
                    mBookId = null;
                    mChapterNumber = null;
                }

                // Is the Bible font downloaded already?
                //
                String bible_font_file_path = bible_metadata.getFontFilePath();
                boolean bible_font_file_exists = (bible_font_file_path == null ||
                                                  new File(bible_font_file_path).exists());
                need_to_display_font_download_dialog = !bible_font_file_exists;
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
                    // Playback is queued paused at mCurrentChapterIndex and mSeekPosition, which
                    // the book selection above may just have changed.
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
                    // Selecting the page and calling onPageSelected updates title, controls and
                    // analytics for the starting chapter; its verses load when the adapter
                    // instantiates the page.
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
                // Offline gives the connectivity message, otherwise the load-failure message;
                // either way the viewer closes because it has nothing to show.
                if (!NetworkConnectivity.networkIsConnected(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.connectivity_error), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.load_bible_lang_version_fail), Toast.LENGTH_LONG).show();
                }
                finish();  // Close the activity
            }
            // Cleared in both branches, so cancelLoadDataTask then finds no task to cancel.
            mLoadDataTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cleared only while it still points here, so cancelling an old task never drops a
            // newer one.
            if (mLoadDataTask == this)
                mLoadDataTask = null;
        }
    }

    /**
     * Applies one status snapshot from the service or the cast receiver: duration and position in
     * milliseconds, track id, play, preparing and prepared flags, buffer percent and speed.
     * Missing extras default to duration 1 (unknown), position 0, track -1, not playing and fully
     * buffered.
     */
    private class PlaybackUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!mDataIsLoaded)
                return;

            Bundle bundle = intent.getExtras();
            int duration   = bundle.getInt("net.landerio.fivefishv2.playbackservice.DURATION", 1);
            int position   = bundle.getInt("net.landerio.fivefishv2.playbackservice.POSITION", 0);
            int track_id   = bundle.getInt("net.landerio.fivefishv2.playbackservice.TRACK_ID", -1);
            boolean is_playing = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.IS_PLAYING", false);
            boolean is_preparing = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.IS_PREPARING", false);
            boolean is_prepared = bundle.getBoolean("net.landerio.fivefishv2.playbackservice.IS_PREPARED", false);
            int percent_buffered = bundle.getInt("net.landerio.fivefishv2.playbackservice.EXTRA_BUFFER_PERCENT",
                                                 100); // 100%
            mPlaybackSpeed = bundle.getFloat("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", 1.0f);
            // While preparing, any reported position is shown as 0.
            if (is_preparing) {
                position = 0;
            }

            // Update the progress bar from the playback duration and position
            //
            if (duration <= 1)  // Cannot determine the duration yet
            {
                // Max 0 collapses the bar, Math.min(position, 0) is 0 for any non-negative
                // position, and duration 0 blanks the total label below.
                mPlayerProgressBar.setMax(0);
                mPlayerProgressBar.setProgress(Math.min(position, 0));
                mPlayerProgressBar.setSecondaryProgress(0);
                duration = 0;
            }
            else if (!mUserIsDraggingProgressThumb)
            {
                // The whole track counts as available, which lets onStopTrackingTouch accept a
                // seek anywhere. The position is recorded in recent programs under the reported
                // track id, skipped when the track is -1.
                mPlayerProgressBar.setMax(duration);
                mPlayerProgressBar.setProgress(Math.min(position, duration));
                mPlayerProgressBar.setSecondaryProgress(duration); // Set the buffer size to max
                if (track_id >= 0)
                    UserPreferencesV2.getInstance().addToRecentPrograms(mProgramId, track_id, position);

                if (mHaveBibleAudio) {
                    // The highlight follows playback only on the shown chapter's page, without
                    // forced scrolling; highlightVerseAtAudioPosition still scrolls while the
                    // player runs.
                    if (mBibleChapters != null && mBibleChapters.get(mCurrentChapterIndex).getHasAudio()) {
                        BibleCommon.BibleChapter bible_chapter = mBibleChapters.get(mCurrentChapterIndex);
                        View chapter_pager_view = mBibleChapterViewPager.findViewWithTag(mCurrentChapterIndex);
                        if (chapter_pager_view != null)
                        {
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

            // Called last so the icon and keep-screen-on flag use the flags stored just above.
            setPlaybackRelatedUIState();
        }
    }

    /**
     * This class listens for changes in playback that require that the name of the playback
     * to be changed.
     */
    private class PlaybackChangeNameReceiver extends BroadcastReceiver {
        /**
         * Moves the viewer to the chapter the player switched to. The Playable comes from the
         * PLAYABLE_TYPE extra or, when that key is absent, from mPlayableList by the TRACK_ID
         * extra. A status reply is skipped while the shown chapter has no audio, so the page is
         * not pulled away from a text-only chapter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignore broadcasts until the meta-data has been loaded
            //
            Log.d(LOG_TAG, "PlaybackChangeNameReceiver: onReceive: START");
            if (!mDataIsLoaded)
                return;

            Context plugin_context;
            try {
                // A package context that includes code supplies a class loader able to rebuild the
                // Playable from the bundle.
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
            // The class loader must be set before getParcelable reads the Playable.
            bundle.setClassLoader(plugin_context.getClassLoader());

            // Get the playable that is currently playing
            //
            if (bundle.containsKey("PLAYABLE_TYPE"))
                new_playable = bundle.getParcelable("PLAYABLE_TYPE");
            else {
                // TRACK_ID is a chapter index; getIndexFromTrackId turns it into a playable index,
                // which needs mPlayableList to exist.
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

            // Only DBP or DBL program ids move the viewer; a null playable or another program's
            // playable is only stored in mCurrentPlayable.
            if (mCurrentPlayable != null &&
                mCurrentPlayable.getProgramId() != null)
            {   String new_program_id = mCurrentPlayable.getProgramId();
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
                            // The flag is up only around setCurrentItem, which can call
                            // onPageSelected before returning, so gotoChapter sees true and sends
                            // no track change back to the player.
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
     * Registered for the cast FINISH action. The next playable keeps the current play state; after
     * the last one the list wraps to playable 0 and stays paused, e.g. finishing playable 49 of
     * 50. The viewer moves to that chapter, with the flag raised around the pager change, and the
     * player is then told the new playable index explicitly.
     */
    private class PlaylistFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "PlaylistFinishedReceiver: onReceive: START");
            if (!mDataIsLoaded) {
                return;
            }
            int finishedTrackId = intent.getExtras().getInt("net.landerio.fivefishv2.playbackservice.TRACK_ID");
            int nextIndex = mPlayableList.getIndexFromTrackId(finishedTrackId) + 1;
            boolean pausePlayback;
            if (nextIndex < mPlayableList.getPlayables().size()) {
                pausePlayback = !mAudioPlayerIsRunning;
            } else {
                // End of the playlist: go back to the first track and stay paused.
                nextIndex = 0;
                pausePlayback = true;
            }
            mCurrentPlayable = mPlayableList.getPlayables().get(nextIndex);
            String programId = mCurrentPlayable.getProgramId();
            if (DbpCommon.isDbpProgramId(programId) || DblCommon.isDblProgramId(programId)) {
                int trackId = mCurrentPlayable.getTrackId();
                if (mHaveBibleText) {
                    if (trackId >= 0 && trackId < mBibleChapters.size()) {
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

    /**
     * Acts only when the connection state disagrees with the destination, e.g. connected while
     * playing locally. Connecting stops the local service first. In both directions the chapter
     * and position are reloaded from recent programs and playback is set up at the new
     * destination, playing again if it was playing.
     */
    private class CastConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "CastConnectionChangeReceiver: onReceive: START");
            boolean isConnected = intent.getExtras().getBoolean("net.landerio.fivefishv2.casteventsreceiver.IS_CONNECTED");
            if (isConnected != (mPlaybackDestination == PlaybackDestination.PlaybackDestinationRemote)) {
                if (isConnected) {
                    playbackServiceStopPlayback();
                }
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

    /**
     * Ignores failed downloads, other fonts and broadcasts while paused. When the current
     * chapter's font file now exists, the pages are rebuilt so instantiateItem applies it, and the
     * chapter title switches to it too.
     */
    private class FontDownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String fontName = intent.getStringExtra("net.landerio.fivefishv2.fontdownloader.EXTRA_FONT_NAME");
            boolean failed = intent.getBooleanExtra("net.landerio.fivefishv2.fontdownloader.EXTRA_FAILED", false);
            if (mIsRunning && !failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFontName != null && mFontName.equals(fontName)) {
                            int currentItem = mBibleChapterViewPager.getCurrentItem();
                            mBibleChapterViewPager.getChildAt(currentItem);
                            String fontFilePath = mBibleChapters.get(currentItem).getFontFilePath();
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

    /**
     * Downloads every chapter's text, plus verse timings where they exist, into the verses zip
     * that LoadChapterVersesTask reads. Track 2000 in the program's downloadable tracks marks the
     * download as running; once it disappears the loop stops at the next chapter. A final COMPLETE
     * entry marks a finished file, and a failed run deletes the file.
     */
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
            // The marker is added before the background work starts, so the first
            // downloadNoLongerRequired check in the loop passes.
            sendDownloadInProgressNotification();
            markBibleVersesDownloadInProgressInPreferences();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Always reports 100% first. If the marker vanished meanwhile, the notification is
            // just cancelled; otherwise a completion notification and a toast report the result
            // and the marker is removed. Any failure, including a stop request, deletes the verses
            // file.
            sendProgressBroadcast(mProgramId, 100);
            if (downloadNoLongerRequired()) {
                cancelDownloadNotification();
            } else {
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
            // -1 is the end signal published after the background work: it cancels the ongoing
            // notification before onPostExecute posts the completion one under the same id, then
            // waits a second. Other values index mBookOrChapterIndexes, e.g. 30 of 1189 text
            // chapters gives round(2.52) = 3%.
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
            BibleCommon.BibleChapter chapter = mBibleChapters.get(mBookOrChapterIndexes.get(index));
            int percent = Math.round(100 * ((float)index / mBookOrChapterIndexes.size()));
            String chapterName = chapter.getTitle();

            if (mNotification != null) {
                updateDownloadNotificationWithProgress(percent, chapterName);
            }
            sendProgressBroadcast(mProgramId, percent);
        }

        private void sendProgressBroadcast(String programId, int percent) {
            // Reports the percent for this program on the local PROGRESS action.
            Intent intent = new Intent("net.landerio.fivefishv2.dbpvieweractivity.PROGRESS");
            intent.putExtra("net.landerio.fivefishv2.dbpvieweractivity.EXTRA_PERCENT_PROGRAM", percent);
            intent.putExtra("net.landerio.fivefishv2.dbpvieweractivity.EXTRA_PROGRAM_ID", programId);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        private boolean downloadNoLongerRequired() {
            // True once marker 2000 is gone from the program's downloadable tracks.
            return !UserPreferencesV2.getInstance().getDownloadableTracksForProgram(mProgramId).contains(2000);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // DBP v4 first tries one large text request per text volume and, if that runs out of
            // memory, repeats with one request per chapter; DBL always goes chapter by chapter.
            // The -1 end signal is published whatever the outcome.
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

            publishProgress(-1);

            return ret;
        }

        protected Boolean doInBackgroundDbpV4(boolean useSingleCallToApi) {

            // Rewrites the zip from scratch. For each text chapter it stores the verse starts when
            // the book has timing, then the chapter's text. A book whose chapter returns no verse
            // starts skips timing requests for its later chapters. A JSON error, IO error or stop
            // request returns false, leaving a file without the COMPLETE entry.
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
                        // The progress index counts text chapters only, so it indexes
                        // mBookOrChapterIndexes to find the chapter's title.
                        publishProgress(trackIndex);
                        try {
                            url = DbpV4API.getAudioVerseStarts(chapter.getAudioDamId(), chapter.getBookId(), chapter.getChapterNumber());
                            response = BibleCommon.getURLResponseAsString(url, HttpRequestType.DBP_FEED);
                            Log.d(LOG_TAG, "Decoding response...  Size=" + response.length());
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
                        progressPublished = true;
                    }

                    // Get the text for this chapter.
                    if (chapter.getHasText()) {
                        // The whole volume is fetched once per text DAM id and cached in
                        // versesForTextDamId; each chapter then keeps the verses whose book and
                        // chapter ids match its own.
                        if (useSingleCallToApi) {
                            String textDamId = chapter.getTextDamId();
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
                                    if (++verseCount > 1) {
                                        builder.append(",");
                                    }
                                    // Each verse becomes an object with book_id, book_name,
                                    // chapter, verse_start and verse_text; double quotes in names
                                    // and text are escaped, while chapter and verse ids are
                                    // written unquoted as JSON numbers.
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
                                // Decoded only to check the response; one that fails to parse
                                // aborts the download before it is stored.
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
                    trackIndex++;

                }

                // Write final code, to indicate that download and conversion was successful.
                zos.putNextEntry(new ZipEntry("COMPLETE"));
                zos.write("COMPLETE".getBytes());
                zos.closeEntry();

                zos.close();

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            Log.d(LOG_TAG, "Text loaded for " + numBibleTextTracks + " chapters");
            return true;
        }

        // Downloads the text of every chapter (and the verse timings where the book has audio)
        // into the Bible verses zip file.
		protected Boolean doInBackgroundDbl() {
            // rc ends as each chapter's index in mBibleChapters, so mBookOrChapterIndexes lists
            // the chapters that have a text DAM id. The output file is opened for writing without
            // deleting it first, and FileOutputStream truncates it.
            int rc = -1;
            int nchapters = 0;
            for (BibleCommon.BibleChapter bibleChapter : mBibleChapters) {
                rc++;
                if (bibleChapter.getTextDamId() == null)
                    continue;

                nchapters++;
                mBookOrChapterIndexes.add(rc);
            }

			try {
				String outFilePath = BibleCommon.getBibleVersesPath(mDblBibleId);
				Log.d(LOG_TAG, "Creating zip file at " + outFilePath);
				FileOutputStream dest = new FileOutputStream(outFilePath);
				BufferedOutputStream buff = new BufferedOutputStream(dest);
				ZipOutputStream zipOutputStream = new ZipOutputStream(buff);
				HashSet<String> nonAudioBooks = new HashSet<>();
				int bookIndex = 0;
				for (BibleCommon.BibleChapter bibleChapter : mBibleChapters) {
					String baseURL = null;
					String response = null;

					if (downloadNoLongerRequired())
						return false;

					if (bibleChapter.getTextDamId() == null)
						continue;

					// Progress is published before each chapter's requests, with bookIndex
					// counting text chapters only.
					publishProgress(bookIndex);
					bookIndex++;

					try {
                        baseURL = DblAPI.getBibleChapterVerses(bibleChapter.getTextDamId(), bibleChapter.getChapterId());
						Bundle params = new Bundle();
						params.putString("api-key", "YOUR_DBL_API_KEY");
						response = BibleCommon.getURLResponseAsString(baseURL, HttpRequestType.DBL_FEED, params);
						if (downloadNoLongerRequired())
							return false;
						Log.d(LOG_TAG, "Decoding response...");
						// Decoding checks the response; the stored entry is the raw response,
						// keyed by chapter id alone.
						DblAPI.decodeBibleChapterVersesResponse(response);
						zipOutputStream.putNextEntry(new ZipEntry(getZipEntryNameForChapterVerseText(bibleChapter.getChapterId())));
						zipOutputStream.write(response.getBytes());
						zipOutputStream.closeEntry();

						// Timing is requested per audio chapter until a book returns no time
						// codes, after which its remaining chapters skip the request.
						if (bibleChapter.getHasAudio() && !nonAudioBooks.contains(bibleChapter.getBookId())) {
							baseURL = DblAPI.getAudioBibleChapter(bibleChapter.getAudioDamId(), bibleChapter.getChapterId());
							params = new Bundle();
							params.putString("api-key", "YOUR_DBL_API_KEY");
							final HttpRequestType httpRequestType = HttpRequestType.DBL_FEED;
							response = BibleCommon.getURLResponseAsString(baseURL, httpRequestType, params);
							if (downloadNoLongerRequired())
								return false;
							Log.d(LOG_TAG, "Decoding response...");
                            if (DblAPI.decodeBibleBookChapterResponse(response).getTimeCodes() != null) {
                                zipOutputStream.putNextEntry(new ZipEntry(getZipEntryNameForChapterVerseStarts(bibleChapter.getBookId(), bibleChapter.getChapterId())));
                                zipOutputStream.write(response.getBytes());
                                zipOutputStream.closeEntry();
                            } else {
                                nonAudioBooks.add(bibleChapter.getBookId());
                            }
						}
					} catch (JSONException e) {
						Log.d(LOG_TAG, "loadVerses: sent request: " + baseURL);
						Log.d(LOG_TAG, "loadVerses: failed to process response: " + response);
						e.printStackTrace();
						return false;
					}
				}

                zipOutputStream.putNextEntry(new ZipEntry("COMPLETE"));
                zipOutputStream.write("COMPLETE".getBytes());
                zipOutputStream.closeEntry();

                zipOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			Log.d(LOG_TAG, "Text loaded for " + nchapters + " chapters");

			return true;
		}

        private void cancelDownloadNotification() {
            // mNotificationId stays 0 until the in-progress notification is sent, so nothing is
            // cancelled before then.
            if (mNotificationId != 0) {
                NotificationManager nm = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE);
                nm.cancel(mNotificationId);
            }
        }

        private void sendDownloadInProgressNotification() {
            // Builds an ongoing notification with identical small and big custom views showing the
            // title, 0% and the start time; tapping it reopens this viewer for the program, and a
            // clock-based request code keeps each PendingIntent distinct. The id comes from the
            // program and track 2000, so updates and the completion notice replace it. The custom
            // icon is hidden from API level S_V2.
            final long when = System.currentTimeMillis();
            mBuilder = new NotificationCompat.Builder (mContext, "DEFAULT_NOTIFICATION_CHANNEL_ID");
            mBuilder.setSmallIcon (android.R.drawable.stat_sys_download);
            mBuilder.setTicker ("");
            mBuilder.setWhen (when);
            mBuilder.setOngoing (true);

            final Intent mainActivityIntent = new Intent(mContext, DbpViewerActivity.class);
            mainActivityIntent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtra("ProgramId", mProgramId);
            mainActivityIntent.putExtra("download", true);
            int rc = (int) System.currentTimeMillis();
            int intentFlags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent ai = PendingIntent.getActivity(mContext, rc, mainActivityIntent, intentFlags);
            mBuilder.setContentIntent (ai);

            mRemoteViewsSml = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);
            mRemoteViewsBig = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);

            int resourceId = (Build.VERSION.SDK_INT > 19) ? R.drawable.download_v21 : R.drawable.download_ics;
            mRemoteViewsSml.setImageViewResource (R.id.imageview_download_notification_icon, resourceId);
            mRemoteViewsBig.setImageViewResource (R.id.imageview_download_notification_icon, resourceId);

            mRemoteViewsSml.setViewVisibility (R.id.imageview_download_notification_icon, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 ? View.GONE : View.VISIBLE);
            mRemoteViewsBig.setViewVisibility (R.id.imageview_download_notification_icon, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 ? View.GONE : View.VISIBLE);

            final String text1 = String.format(getString(R.string.downloading_program_notice), mTitle);
            final String text2 = DateUtils.formatDateTime(mContext, when, DateUtils.FORMAT_SHOW_TIME);

            mRemoteViewsSml.setTextViewText (R.id.textview1_download_notification, text1);
            mRemoteViewsBig.setTextViewText (R.id.textview1_download_notification, text1);
            mRemoteViewsSml.setTextViewText (R.id.textview2_download_notification, "");
            mRemoteViewsBig.setTextViewText (R.id.textview2_download_notification, "");
            mRemoteViewsSml.setTextViewText (R.id.textview3_download_notification, "0%");
            mRemoteViewsBig.setTextViewText (R.id.textview3_download_notification, "0%");
            mRemoteViewsSml.setTextViewText (R.id.textview4_download_notification, text2);
            mRemoteViewsBig.setTextViewText (R.id.textview4_download_notification, text2);
            mRemoteViewsSml.setProgressBar (R.id.progressbar_download_notification, 100, 0, false);
            mRemoteViewsBig.setProgressBar (R.id.progressbar_download_notification, 100, 0, false);

            mBuilder.setCustomContentView (mRemoteViewsSml);
            mBuilder.setCustomBigContentView (mRemoteViewsBig);

            mNotification = mBuilder.build();

            mNotificationId = ProgramCommon.getNotificationIdForProgramAndTrack(mProgramId, 2000);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE);
            notificationManager.notify(null, mNotificationId, mNotification);
        }

        private void sendDownloadCompleteNotification(boolean successFlag) {
            // Same layout and id as the progress notification, now auto-cancelling, with the
            // progress bar hidden and a success or failure line.
            final long when = System.currentTimeMillis();
            mBuilder = new NotificationCompat.Builder (mContext, "DEFAULT_NOTIFICATION_CHANNEL_ID");
            mBuilder.setSmallIcon (android.R.drawable.stat_sys_download_done);
            mBuilder.setTicker ("");
            mBuilder.setWhen (when);
            mBuilder.setAutoCancel (true);

            final Intent mainActivityIntent = new Intent(mContext, DbpViewerActivity.class);
            mainActivityIntent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtra("ProgramId", mProgramId);
            mainActivityIntent.putExtra("download", true);
            int rc = (int) System.currentTimeMillis();
            int intentFlags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent ai = PendingIntent.getActivity(mContext, rc, mainActivityIntent, intentFlags);
            mBuilder.setContentIntent (ai);

            mRemoteViewsSml = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);
            mRemoteViewsBig = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);

            int resourceId = (Build.VERSION.SDK_INT > 19) ? R.drawable.download_done_v21 : R.drawable.download_done_ics;
            mRemoteViewsSml.setImageViewResource (R.id.imageview_download_notification_icon, resourceId);
            mRemoteViewsBig.setImageViewResource (R.id.imageview_download_notification_icon, resourceId);

            mRemoteViewsSml.setViewVisibility (R.id.imageview_download_notification_icon, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 ? View.GONE : View.VISIBLE);
            mRemoteViewsBig.setViewVisibility (R.id.imageview_download_notification_icon, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 ? View.GONE : View.VISIBLE);

            final String text1 = String.format(getString(R.string.downloading_program_notice), mTitle);
            final String text2 = DateUtils.formatDateTime(mContext, when, DateUtils.FORMAT_SHOW_TIME);

            mRemoteViewsSml.setTextViewText (R.id.textview1_download_notification, text1);
            mRemoteViewsBig.setTextViewText (R.id.textview1_download_notification, text1);
            mRemoteViewsSml.setTextViewText (R.id.textview2_download_notification, mContext.getResources().getString(successFlag ? R.string.download_completed_successfully : R.string.download_failed));
            mRemoteViewsBig.setTextViewText (R.id.textview2_download_notification, mContext.getResources().getString(successFlag ? R.string.download_completed_successfully : R.string.download_failed));
            mRemoteViewsSml.setTextViewText (R.id.textview3_download_notification, "");
            mRemoteViewsBig.setTextViewText (R.id.textview3_download_notification, "");
            mRemoteViewsSml.setTextViewText (R.id.textview4_download_notification, text2);
            mRemoteViewsBig.setTextViewText (R.id.textview4_download_notification, text2);
            mRemoteViewsSml.setViewVisibility (R.id.progressbar_download_notification, View.GONE);
            mRemoteViewsBig.setViewVisibility (R.id.progressbar_download_notification, View.GONE);

            mBuilder.setCustomContentView (mRemoteViewsSml);
            mBuilder.setCustomBigContentView (mRemoteViewsBig);

            mNotification = mBuilder.build();

            mNotificationId = ProgramCommon.getNotificationIdForProgramAndTrack(mProgramId, 2000);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE);
            notificationManager.notify(null, mNotificationId, mNotification);
        }

        private void updateDownloadNotificationWithProgress(int progress, String message) {
            // Throttled to one update per second: calls within 1000 ms of the last are dropped, so
            // a fast run of chapters does not post a notification for each one.
            final long timeNow = System.currentTimeMillis();
            if (timeNow < mTimeOfLastNotificationUpdate + 1000)
                return;
            mTimeOfLastNotificationUpdate = timeNow;

            mRemoteViewsSml.setProgressBar (R.id.progressbar_download_notification, 100, progress, false);
            mRemoteViewsSml.setTextViewText (R.id.textview2_download_notification, message);
            mRemoteViewsSml.setTextViewText (R.id.textview3_download_notification, String.format("%d%%", progress));
            if (mRemoteViewsBig != null) {
                mRemoteViewsBig.setProgressBar(R.id.progressbar_download_notification, 100, progress, false);
                mRemoteViewsBig.setTextViewText(R.id.textview2_download_notification, message);
                mRemoteViewsBig.setTextViewText(R.id.textview3_download_notification, String.format("%d%%", progress));
            }

            mNotification = mBuilder.build();

            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(null, mNotificationId, mNotification);
        }

        private void markBibleVersesDownloadCompleteInPreferences() {
            // Both marker methods read, change and write the track list under the shared
            // preferences lock, so concurrent download bookkeeping does not lose updates.
            synchronized (UserPreferencesV2.getInstance().getDownloadableProgramsLock()) {
                ArrayList<Integer> downloadableTracks = UserPreferencesV2.getInstance().getDownloadableTracksForProgram(mProgramId);
                if (downloadableTracks.contains(2000)) {
                    downloadableTracks.remove(new Integer(2000));
                    UserPreferencesV2.getInstance().setDownloadableTracksForProgram(mProgramId, downloadableTracks);
                }
            }
        }

        private void markBibleVersesDownloadInProgressInPreferences() {
            synchronized (UserPreferencesV2.getInstance().getDownloadableProgramsLock()) {
                ArrayList<Integer> downloadableTracks = UserPreferencesV2.getInstance().getDownloadableTracksForProgram(mProgramId);
                if (!downloadableTracks.contains(2000)) {
                    downloadableTracks.add(2000);
                    UserPreferencesV2.getInstance().setDownloadableTracksForProgram(mProgramId, downloadableTracks);
                }
            }
        }
    };

    /**
     * Fetches one chapter's verses and verse starts, from the downloaded zip when possible and
     * otherwise from the DBP v4, DBL or older DBP API. Results stay in the task's fields until
     * onPostExecute copies them into the chapter on the UI thread. Returns true on success, false
     * on failure or cancellation, and null when the chapter is no longer next to the current page.
     */
    private class LoadChapterVersesTask extends ConcurrentAsyncTask<String, Void, Boolean> {
        private int mIndex;
        private ArrayList<BibleCommon.BibleVerse> mVerses;
        private ArrayList<BibleCommon.BibleVerseStart> mVerseStarts;
        private String mBookId;
        private int mChapterNumber;
        private String mDamIdText;
        private String mDamIdAudio;

        @Override
        protected Boolean doInBackground(String... strings) {
            if (isCancelled()) {
                return false;
            }

            mIndex = Integer.parseInt(strings[0]);
            mDamIdText = strings[1];
            mDamIdAudio = strings[2];
            mBookId = strings[3];
            mChapterNumber = Integer.parseInt(strings[4]);
            BibleCommon.BibleChapter chapter = mBibleChapters.get(mIndex);
            // A chapter that already has verses needs no fetch; the false result reaches
            // onPostExecute, which leaves a filled chapter untouched.
            if (!chapter.getVerses().isEmpty()) {
                return false; // it was already downloaded earlier
            }

            Log.d(LOG_TAG, "mIndex=" + mIndex + ", item=" + mBibleChapterViewPager.getCurrentItem());

            // Only the current page and its direct neighbours are fetched. A chapter two or more
            // pages away returns null without any request, which onPostExecute leaves alone, so
            // the page loads when it is shown again.
            if (Math.abs(mBibleChapterViewPager.getCurrentItem() - mIndex) > 1) {
                return null; // user has changed to a different chapter already
            }

            // The downloaded zip takes priority; if it lacks this chapter or cannot be read, the
            // network is used.
            if (loadVersesFromDownload()) {
                return true;
            }

            String requestUrl = null;
            String responseData = null;

            try {
                String textRequestUrl;
                // only DBL requests carry the api key
                Bundle optionalParameters = null;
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
                if (isCancelled()) {
                    return false;
                }
                // DBL verses are added directly; the other types decode to DbpVerse lists that are
                // converted after the switch. An empty DBP v4 response is not decoded and leaves
                // the list empty.
                mVerses = new ArrayList<>();
                Log.d(LOG_TAG, "Decoding response...");
                ArrayList<DbpAPI.DbpVerse> responseVerses = null;
                switch (chapter.getBibleApiType()) {
                    case bibleApiTypeDbpV4:
                        if (responseData.length() > 0) {
                            responseVerses = DbpV4API.decodeTextVersesResponse(responseData);
                        }
                        break;
                    case bibleApiTypeDbl:
                        ArrayList<DblAPI.DblVerse> dblVerses =
                                DblAPI.decodeBibleChapterVersesResponse(responseData);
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
                // Timing requests reuse optionalParameters, so DBL audio requests carry the same
                // extra parameter as the DBL text request.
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
                                    // An unparsable start is logged and recorded as 0 s instead of
                                    // dropping the verse.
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
                    if (responseVerseStarts != null) {
                        for (DbpAPI.DbpVerseStart responseVerseStart : responseVerseStarts) {
                            float verseStart = responseVerseStart.getVerseStart();
                            mVerseStarts.add(new BibleCommon.BibleVerseStart(
                                    responseVerseStart.getVerseId(),
                                    verseStart));
                        }
                    }
                }
                // No verses counts as failure only when offline; online it is a success, and
                // onPostExecute then marks the chapter as having no text.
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
            return !isCancelled();
        }

        private boolean loadVersesFromDownload() {
            // Chooses the zip layout by which Bible id is set; false means absent, incomplete or
            // undecodable, and the caller falls back to the network.
            if (mDbpBibleId != null)
                return loadVersesFromDownloadDbpV4();
            else
                return loadVersesFromDownloadDbl();
        }

        private boolean loadVersesFromDownloadDbpV4() {
            // Reads the text entry and, for audio chapters, the timing entry. A timing entry that
            // cannot be read counts as absent. An IO error while opening the zip or reading text
            // deletes the whole zip. Empty text yields an empty verse list and true; non-empty
            // text with no verses returns the connectivity state.
            String zipFilename = BibleCommon.getBibleVersesPath(mDbpBibleId);
            if (!new File(zipFilename).exists()) {
                return false;
            }
            BibleCommon.BibleChapter chapter = mBibleChapters.get(mIndex);
            String dbpVersesResponse = null;
            String dbpAudioResponse = null;
            try {
                ZipFile zipFile = new ZipFile(zipFilename);
                dbpVersesResponse = Utility.getZipEntryAsString(zipFile, getZipEntryNameForChapterVerseText(
                        chapter.getBookId() + "." + chapter.getChapterId()));
                if (chapter.getHasAudio()) {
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
            // The text entry is keyed by chapter id alone and the timing entry by book and chapter
            // id; zero decoded verses returns false, sending the caller to the network.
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
            // The request is removed first so startLoadChapterVersesTask can start a fresh task
            // for this chapter later. Results are dropped while paused, or when the chapter at
            // mIndex no longer has the same book and chapter number, so a result is never applied
            // to a different chapter at that index.
            super.onPostExecute(aBoolean);
            Log.d(LOG_TAG, "LoadChapterVersesTask:onPostExecute: ChapterIndex=" + mIndex);
            removeRequestForThisTask();
            if (!mIsRunning)
                return;
            BibleCommon.BibleChapter chapter = mBibleChapters.get(mIndex);
            if (!mBookId.equals(chapter.getBookId())
                    || mChapterNumber != chapter.getChapterNumber())
                return;
            // A chapter is filled only while it has neither verses nor verse starts. The first
            // successful result is kept, and later ones for the same chapter are ignored, as is a
            // null result from a task that skipped its chapter.
            if (aBoolean != null && chapter.getVerses().isEmpty() && chapter.getVerseStarts().isEmpty()) {
                if (aBoolean) {
                    if (mVerses.isEmpty())
                        chapter.setHasText(false);
                    // Copies the fetched verses and starts into new objects stored on the chapter,
                    // then clears any earlier error.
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
                    // The toast and the stored message depend on connectivity at the moment the
                    // task ends.
                    if (!NetworkConnectivity.networkIsConnected(getApplicationContext())) {
                        errorMessage = getString(R.string.audio_error_no_connection);
                    } else {
                        errorMessage = getString(R.string.audio_error_no_server);
                    }
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    chapter.setErrorMessage(errorMessage);
                }
                // Rebuilding the pages lets instantiateItem show the text, the placeholder or the
                // spinner for the chapter's new state.
                mPagerAdapter.notifyDataSetChanged();
                mBibleChapterViewPager.invalidate();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so its request is removed here instead.
            super.onCancelled();
            removeRequestForThisTask();
        }

        private void removeRequestForThisTask() {
            // Removes only the first matching request and stops iterating at once, so the list is
            // not changed while the for-each loop goes on.
            for (LoadChapterVersesRequest request : mLoadChapterVersesRequests) {
                if (request.mTask == this) {
                    mLoadChapterVersesRequests.remove(request);
                    break;
                }
            }
        }
    }
}
