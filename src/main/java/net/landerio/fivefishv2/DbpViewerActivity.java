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

/**
 * Shows one Bible as swipeable chapters with an audio player; the Bible is chosen by intent extras
 * and the activity finishes if none is given.
 */
public class DbpViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Unknown until it is known whether audio plays on this device or on a cast receiver.
     */
    private enum PlaybackDestination {
        PlaybackDestinationUnknown,
        PlaybackDestinationLocal,
        PlaybackDestinationRemote
    }

    private class PlaybackCloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback close received - calling clear player");
            boolean dataIsLoaded = mDataIsLoaded;
        }
    }

    /**
     * Turns a playback service error broadcast into a toast.
     */
    private class PlaybackErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback error received - toasting message");
            // Errors that arrive before the Bible data has loaded are dropped without a toast.
            if (!mDataIsLoaded) {
                return;
            }

            String message = context.getString(2131764123);
            // A missing extra yields -1, which matches no ordinal, so the generic message is
            // shown.
            int error = intent.getIntExtra("net.landerio.fivefishv2.playbackservice.ERROR", -1);
            // Matching is by ordinal, so a sent value keeps its meaning only while
            // PlaybackServiceError keeps the same declaration order on both sides.
            if (error == PlaybackService.PlaybackServiceError.Playback.ordinal()) {
                message = context.getString(2131764121);
            } else if (error == PlaybackService.PlaybackServiceError.Connection.ordinal()) {
                message = context.getString(2131755332);
            } else if (error == PlaybackService.PlaybackServiceError.InvalidPlayable.ordinal()) {
                message = context.getString(2131764122);
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    private static final String LOG_TAG = DbpViewerActivity.class.getSimpleName();

    /**
     * Zip entry holding a chapter's verse text, e.g. "abc" gives "abc.json".
     */
    private static String getZipEntryNameForChapterVerseText(String codeCollectionBookChapter) {
        return codeCollectionBookChapter + ".json";
    }

    /**
     * E.g. ("abc", "2") gives "abc.2.starts.json".
     */
    private static String getZipEntryNameForChapterVerseStarts(String codeCollectionBookChapter, String codeNumber) {
        // Path format: {codeCollectionBookChapter}.{codeNumber}.starts.json
        return codeCollectionBookChapter + "." + codeNumber + ".starts.json";
    }

    private String mLanguageCode;
    private String mVersionCode;
    private String mGrnLanguageId;
    private boolean mIsDrama;
    private String mProgramId;
    private String mDblBibleId;
    private String mDbpBibleId;
    private boolean mHaveBibleText;
    private boolean mHaveBibleAudio;
    private boolean mCanDownloadNtAudio;
    private boolean mCanDownloadNtText;
    private boolean mCanDownloadOtAudio;
    private boolean mCanDownloadOtText;

    private String mBookId;
    private String mChapterNumber;

    /**
     * Placeholders shown in the title views until the real names are loaded.
     */
    private String mLanguageName = "...";
    private String mVersionName = "...";
    private String mTitle = "...";

    private String mServerPathPrefix;
    private String mFontBaseUrl;
    private String mFontFileName;
    private String mFontName;

    private PlaybackDestination mPlaybackDestination = PlaybackDestination.PlaybackDestinationUnknown;

    private boolean mDataIsLoaded;
    private LoadDataTask mLoadDataTask;

    private Dialog mFontDownloadDialog;
    private FontDownloadCompleteReceiver mFontDownloadCompleteReceiver;
    private boolean mUserIsDraggingProgressThumb;

    private Playable mCurrentPlayable;
    private PlayableList mPlayableList;
    private int mSeekPosition;
    /**
     * 1.0 is normal speed; the long-press menu offers 0.25 to 2.0.
     */
    private float mPlaybackSpeed = 1.0f;

    private boolean mIsRunning;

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

    private ViewPager mBibleChapterViewPager;
    private BibleChapterPagerAdapter mPagerAdapter;
    private int mCurrentChapterIndex;
    private float mScrollSpotToRestore;
    private boolean mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver;
    /**
     * -1 means no chapter has been reported for tracking yet.
     */
    private int mFATrackingChapterIndex = -1;

    private ImageButton mPlayPauseButton;
    private ImageButton mPrevChapterButton;
    private ImageButton mNextChapterButton;

    private boolean mPlayPauseShowsPlay;
    private boolean mSavePlayPauseShowsPlay;

    private PlaybackUpdateReceiver mPlaybackUpdateReceiver;
    private PlaybackErrorReceiver mPlaybackErrorReceiver;
    private PlaybackChangeNameReceiver mPlaybackChangeNameReceiver;
    private PlaylistFinishedReceiver mPlaylistFinishedReceiver;
    private PlaybackCloseReceiver mPlaybackCloseReceiver;
    private CastConnectionChangeReceiver mCastConnectionChangeReceiver;

    private ImageView mBibleLogo;
    private Bitmap mBibleLogoBitmap;
    private String mBibleLogoUriString;

    private ImageButton mDownloadButton;
    private ImageButton mInfoButton;
    private MediaRouteButton mCastButton;

    private ArrayList<Integer> mCastDeviceLoadedChapters;
    private MediaQueue.Callback mCallback = null;

    private Timer mSkipButtonDownTimer = null;
    private boolean mSkipDirectionIsForward = false;
    private int mSkipCount = 0;

    private EventLoggingInfo loggingInfo;

    /**
     * Pairs a chapter index with the task loading its verses, so requests can be found by chapter.
     */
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
    private ArrayList<BibleCommon.BibleChapter> mBibleChapters = new ArrayList<>();
    private ArrayList<DbpAPI.DbpBook> mBooks = new ArrayList<>();

    /**
     * The session started here is ended in onStop with the same loggingInfo.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        // Runs before super.onCreate and setContentView so the layout and strings are inflated in
        // the user's chosen language.
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);
        Log.d(LOG_TAG, "Locale is set to " + Locale.getDefault().getLanguage());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dbp_viewer);

        // The action bar height comes from the theme, 0 if the attribute is absent, and is only
        // logged; the TypedArray must be recycled after reading.
        int actionBarSize = 0;
        {
            TypedArray tArr = this.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            actionBarSize = (int) tArr.getDimension(0, 0);
            tArr.recycle();
        }

        Log.d(LOG_TAG, "actionBarSize=" + actionBarSize);

        // Extras are read in priority order: ProgramId, then the DbpLanguageId group, then
        // DblBibleId. A ProgramId of neither recognised form leaves both Bible ids null.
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

            // If the language or version is missing, no Bible id is built and the activity
            // finishes below.
            if (mLanguageCode != null && mVersionCode != null) {
                mProgramId = DbpCommon.makeProgramId(mLanguageCode, mVersionCode, mIsDrama, false);
                mDbpBibleId = DbpCommon.makeDbpBibleId(mLanguageCode, mVersionCode, mIsDrama, false);
            }
        } else if (getIntent().hasExtra("DblBibleId")) {
            mDblBibleId = getIntent().getStringExtra("DblBibleId");

            mProgramId = DblCommon.makeProgramId(mDblBibleId);
        }

        // Either value is null when the extra is absent.
        mBookId = getIntent().getStringExtra("BookId");
        mChapterNumber = getIntent().getStringExtra("ChapterNumber");

        // Consume the start position so a re-created activity does not jump back to it
        getIntent().removeExtra("BookId");
        getIntent().removeExtra("ChapterNumber");

        // Opening a Bible with a GRN language id adds that language to both pinned and recent
        // languages.
        if (getIntent().hasExtra("GrnLanguageId")) {
            mGrnLanguageId = getIntent().getStringExtra("GrnLanguageId");

            UserPreferencesV2.getInstance().addToPinnedLanguages(mGrnLanguageId);
            UserPreferencesV2.getInstance().addToRecentLanguages(mGrnLanguageId);
        }

        // Every start path must produce one of the two Bible ids; without one nothing can be
        // loaded.
        if (mDblBibleId == null && mDbpBibleId == null) {
            // We've not been successfully configured - our ProgramId or BibleId must be given
            Log.e(LOG_TAG, "onCreate called without parameters in the extras");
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

        // Start in the loading state. The content is INVISIBLE rather than GONE so it keeps its
        // layout space while hidden.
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

        // The caret needs room on the trailing side: left in right-to-left locales, right
        // otherwise. Below API 17 the layout is always treated as left-to-right.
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

        // The padding on that side is replaced by 44dp, not increased by it.
        mChapterTitleTextView.setPadding(initialPaddingLeft, initialPaddingTop, initialPaddingRight, initialPaddingBottom);

        mBibleLogo = (ImageView)findViewById(R.id.bible_image_iv);
        mBibleLogo.setImageResource(R.drawable.dbp_no_artwork);
        mBibleLogo.setVisibility(View.VISIBLE);

        mBibleChapterViewPager = (ViewPager) findViewById(R.id.bible_chapter_view_pager);
        mBibleChapterViewPager.setVisibility(View.GONE);

        mPlayPauseButton = (ImageButton) findViewById(R.id.playback_play_pause_button);
        mPrevChapterButton = (ImageButton) findViewById(R.id.playback_prev_chapter_button);
        mNextChapterButton = (ImageButton) findViewById(R.id.playback_next_chapter_button);

        // The button starts showing "play"; setPlaybackRelatedUIState then brings the controls in
        // line with that state.
        mPlayPauseShowsPlay = true;

        mPlayPauseButton.setImageBitmap(Utility.getBitmapFromDrawable(this, R.drawable.ic_baseline_play_arrow_24_white));
        mPrevChapterButton.setImageBitmap(Utility.getBitmapFromDrawable(this, R.drawable.ic_baseline_skip_previous_24_white));
        mNextChapterButton.setImageBitmap(Utility.getBitmapFromDrawable(this, R.drawable.ic_baseline_skip_next_24_white));

        setPlaybackRelatedUIState();

        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean networkIsConnected = NetworkConnectivity.networkIsConnected(getApplicationContext());

                boolean chapterLocalAudioExists = false;
                {
                    // Local audio is only checked once data is loaded; before that it counts as
                    // absent.
                    if (mDataIsLoaded) {
                        chapterLocalAudioExists = chapterLocalAudioFileExists(mCurrentChapterIndex);
                    }
                }

                // With no network, a chapter that has no local audio cannot be started, but a
                // playing chapter can still be paused offline.
                if (!networkIsConnected && mPlayPauseShowsPlay && !chapterLocalAudioExists) {
                    // Do nothing - button press will have no action
                    return;
                }
                doTogglePlay();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPlayPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // While a cast session is active the long press is not consumed and no speed
                    // menu is offered.
                    if (CastEventsReceiver.getRemoteMediaClient() != null) {
                        return false;
                    }

                    ContextThemeWrapper ctw = new ContextThemeWrapper(DbpViewerActivity.this, R.style.RtlAwarePopupMenu);
                    PopupMenu popupMenu = new PopupMenu(ctw, view);
                    popupMenu.inflate(R.menu.playback_speed);

                    Menu menu = popupMenu.getMenu();
                    // The menu opens with the item for the current speed already checked.
                    int selectedIndex = ActivityBase.getPlaybackSpeedMenuIndex(popupMenu, mPlaybackSpeed);
                    menu.getItem(selectedIndex).setChecked(true);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.playbackSpeedMenu25Item:
                                {
                                    setPlaybackSpeed(0.25f);
                                    return true;
                                }
                                case R.id.playbackSpeedMenu50Item:
                                {
                                    setPlaybackSpeed(0.5f);
                                    return true;
                                }
                                case R.id.playbackSpeedMenu75Item:
                                {
                                    setPlaybackSpeed(0.75f);
                                    return true;
                                }
                                case R.id.playbackSpeedMenu100Item:
                                {
                                    setPlaybackSpeed(1.0f);
                                    return true;
                                }
                                case R.id.playbackSpeedMenu125Item:
                                {
                                    setPlaybackSpeed(1.25f);
                                    return true;
                                }
                                case R.id.playbackSpeedMenu150Item:
                                {
                                    setPlaybackSpeed(1.5f);
                                    return true;
                                }
                                case R.id.playbackSpeedMenu200Item:
                                {
                                    setPlaybackSpeed(2.0f);
                                    return true;
                                }
                            }
                            // Unknown items are left unconsumed.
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
        mPrevChapterButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press skips 2750 ms at once, and the timer then keeps skipping in the
                // same direction until the finger lifts.
                skipBackward(2750);
                startSkipButtonDownTimer(false /* skip direction is backward */);
                return true;
            }
        });
        // Returning false leaves the event unconsumed, so the button's own click and long-click
        // handling still runs; ACTION_UP only stops any repeating skip.
        mPrevChapterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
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
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Cancel skip down timer
                    cancelSkipButtonDownTimer();
                }
                return false;
            }
        });

        mChapterTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(DbpViewerActivity.this, DbpChapterPickerActivity.class);

                ArrayList<String> bookNames = new ArrayList<String>();
                ArrayList<String> bookIds = new ArrayList<String>();
                ArrayList<Integer> chapters = new ArrayList<Integer>();
                ArrayList<String> chapterNumbers = new ArrayList<String>();

                String[] bibleBookCodes = DbpViewerActivity.this.getResources().getStringArray(R.array.bibleBookCodes);
                String[] bibleBookCodesDbp = DbpViewerActivity.this.getResources().getStringArray(R.array.bibleBookCodesDbp);
                String[] bibleBookNames = DbpViewerActivity.this.getResources().getStringArray(R.array.bibleBookNames);

                // Populate bible book name lookup table
                HashMap<String, String> bookNameLookup = new HashMap<String, String>();
                HashMap<String, String> bookNameLookupDbp = new HashMap<String, String>();

                // The three resource arrays are read by the same index, so they must have matching
                // length and order; both code sets map into one table.
                for (int j = 0; j < bibleBookCodes.length; j++) {
                    String bookCode = bibleBookCodes[j];
                    String bookCodeDbp = bibleBookCodesDbp[j];
                    String bookName = bibleBookNames[j];

                    bookNameLookup.put(bookCode, bookName);
                    bookNameLookup.put(bookCodeDbp, bookName);
                }

                for (DbpAPI.DbpBook book : mBooks) {
                    String localDisplayBookName = book.getBookName();

                    // Lookup uses the upper-cased book id, so only upper-case codes in the
                    // resource arrays can match.
                    String localizedBookName = bookNameLookup.get(book.getBookId().toUpperCase());

                    // The localized name is appended only when it differs ignoring case, e.g. "A"
                    // with "B" becomes "A (B)".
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
                        // The list's toString form is flattened to a compact comma list, e.g. [1,
                        // 2, 3] becomes "1,2,3".
                        chapterNumbers.add(book.getChapterNumbers().toString().replace("[", "").replace("]", "").replace(" ", ""));
                    }
                }

                // The four lists are parallel: entry n of each describes the same book, in mBooks
                // order.
                i.putExtra("mode", "Books");
                i.putExtra("chapterIndex", mCurrentChapterIndex);
                i.putExtra("bookNames", bookNames);
                i.putExtra("bookIds", bookIds);
                i.putExtra("chapters", chapters);
                i.putExtra("chapterNumbers", chapterNumbers);

                if (mFontName != null) {
                    i.putExtra("fontName", mFontName);
                }

                // Request code 0 marks the chapter picker result.
                DbpViewerActivity.this.startActivityForResult(i, 0);
                DbpViewerActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });

        if (savedInstanceState == null) {
            // App is starting up from scratch (i.e. savedInstanceState will be null on first run, but then will be
            // populated on later re-creates, such as when screen turned from portrait to landscape and vice-versa)
            playbackServiceStopPlayback();
            // Only on a fresh start is the saved playing program, track and position cleared. A
            // re-created activity keeps them, so restoreChapterAndPosition can pick up where it
            // was.
            UserPreferencesV2.getInstance().setCurrentPlayingProgramId(null);
            UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(0);
            UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0, 0);
            clearAudioPlayerUI();
        }

        // Runs on both fresh starts and re-creates.
        restoreChapterAndPosition();
    }

}
