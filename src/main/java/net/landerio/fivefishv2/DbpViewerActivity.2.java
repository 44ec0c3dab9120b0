package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.List;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.MediaTypes;

// This file shows one section of the DbpViewerActivity class: its fields, the receivers for
// playback close and error events, and the lifecycle, menu and download handling.
// Members used here but declared elsewhere in the class:
//   private void doCmdDownloadCurrentBookAudio()
//   private void doCmdDownloadCurrentChapterAudio()
//   private void doCmdManageDownloads()
//   public void onPageSelected(int position)
//   private void gotoChapter(int mCurrentChapterIndex, boolean smoothScroll)
//   private void stopAudioPlayer()
//   private boolean chapterLocalAudioFileExists(int chapterIndex)
//   private void cancelAllLoadChapterVersesTasks()
//   private void cancelLoadDataTask()
//   private void startLoadDataTask()
//   private void playbackServiceStopPlayback()
//   private void castDeviceStopPlayback()
//   private void playbackServiceStatus()
//   private void repositionScrollPositionIfRequired()
//   private float getScrollSpot(ScrollView scrollView, TextView textView)
//   private String makeMediaIdForLogging(String bibleId, BibleCommon.BibleChapter chapter)
//   private class BibleChapterPagerAdapter extends PagerAdapter
//   private class PlaybackUpdateReceiver extends BroadcastReceiver
//   private class PlaybackChangeNameReceiver extends BroadcastReceiver
//   private class PlaylistFinishedReceiver extends BroadcastReceiver
//   private class CastConnectionChangeReceiver extends BroadcastReceiver
//   private class FontDownloadCompleteReceiver extends BroadcastReceiver
//   private class LoadBibleTextTask extends ConcurrentAsyncTask<Void, Integer, Boolean>
public class DbpViewerActivity extends FragmentActivity
        implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener {

    private final static String LOG_TAG = DbpViewerActivity.class.getSimpleName();

    private final static String STATE_PLAYPAUSE_SHOWS_PLAY = "playPauseShowsPlay";
    private final static String STATE_CURRENT_CHAPTER_INDEX = "currentChapterIndex";
    private final static String STATE_CURR_PAGE_SCROLL_SPOT = "CurrPageScrollSpot";
    private final static String STATE_PLAYBACK_SPEED = "PlaybackSpeed";

    /**
     * True only between onResume and onPause.
     */
    private boolean mIsRunning = false;
    private boolean mDataIsLoaded = false;

    private ViewPager mBibleChapterViewPager;
    private BibleChapterPagerAdapter mPagerAdapter;
    private ImageButton mDownloadButton;

    // MediaRouter session
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<Integer> mCastDeviceLoadedChapters;
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Dialog mFontDownloadDialog;

    // PlaybackService session
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private PlaybackCloseReceiver mPlaybackCloseReceiver;
    private PlaybackErrorReceiver mPlaybackErrorReceiver;
    private PlaybackUpdateReceiver mPlaybackUpdateReceiver;
    private PlaybackChangeNameReceiver mPlaybackChangeNameReceiver;
    private PlaylistFinishedReceiver mPlaylistFinishedReceiver;
    private CastConnectionChangeReceiver mCastConnectionChangeReceiver;
    private FontDownloadCompleteReceiver mFontDownloadCompleteReceiver;
    private boolean mPlayPauseShowsPlay;
    private boolean mAudioPlayerIsRunning;
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String mProgramId;
    private String mLanguageCode;
    private String mVersionCode;
    private boolean mIsDrama;
    /**
     * 1.0 is normal speed. The value is saved and restored with the instance state.
     */
    private float mPlaybackSpeed = 1.0f;
    private boolean mHaveBibleText;
    private boolean mHaveBibleAudio;
    private boolean mCanDownloadOtAudio;
    private boolean mCanDownloadNtAudio;
    private boolean mCanDownloadOtText;
    private boolean mCanDownloadNtText;

    private String mDblBibleId;
    private String mDbpBibleId;
    private String mGrnLanguageId;
    private String mServerPathPrefix;

    private int mCurrentChapterIndex;
    private int mSeekPosition;
    private float mScrollSpotToRestore;
    private ArrayList<BibleCommon.BibleChapter> mBibleChapters =
            new ArrayList<>();

    private class PlaybackCloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback close received - calling clear player");
            if (mDataIsLoaded) {
            }
        }
    }

    private class PlaybackErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Playback error received - toasting message");
            // Errors that arrive before the Bible data has loaded are dropped without a toast.
            if (!mDataIsLoaded) {
                return;
            }
            String message = context.getString(R.string.str_error_processing);
            // The code is the ordinal of a PlaybackServiceError value, so reordering that enum
            // changes which message appears. A missing extra reads as -1 and matches no value,
            // which leaves the generic processing error.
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

    private void restoreChapterAndPosition() {
        UserPreferencesV2.PlayedProgramDataType playedInfo =
                UserPreferencesV2.getInstance().getRecentProgramInfo(mProgramId);

        // With no playback history the program starts at chapter 0, position 0.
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
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        mIsRunning = true;

        if (!mDataIsLoaded) {
            startLoadDataTask();
        }

        // This block runs only when the data was already loaded before this resume.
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

        // Receivers survive a pause that is not finishing, so they are registered only when
        // absent.
        if (!receiversHaveBeenRegistered()) {
            registerReceivers();
        }

        // Called after registration, so any status broadcast sent in reply can reach the
        // registered receivers.
        playbackServiceStatus();

        // Make cast button visible if there are cast routes
        setCastButtonVisibility();
    }

    private void setCastButtonVisibility() {
        View mediaRouteMenuItem = findViewById(R.id.media_route_menu_item);

        MediaRouter mediaRouter = MediaRouter.getInstance(this);
        List<MediaRouter.RouteInfo> routeInfoList = mediaRouter.getRoutes();
        MediaRouter.RouteInfo[] routes = routeInfoList.toArray(new MediaRouter.RouteInfo[routeInfoList.size()]);
        boolean foundNonDeviceRoute = false;
        for (int i = 0; i < routes.length; i++) {
            MediaRouter.RouteInfo route = routes[i];
            // Only a non-default route with remote playback counts. The device's own route or
            // local routes leave the cast button hidden.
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
        Log.d(LOG_TAG, "onPause");
        super.onPause();
        mIsRunning = false;

        // Playback, cast, the dialog and the receivers are torn down only when the activity is
        // finishing. A configuration change keeps them, and the onResume check prevents
        // registering twice.
        if (isFinishing()) {  // being destroyed, not rotating
            if (mAudioPlayerIsRunning) {
                stopAudioPlayer();
            }

            // stop playback via playback service
            playbackServiceStopPlayback();

            // A non-null list means chapters were loaded onto a cast device, so only then is that
            // device told to stop.
            if (mCastDeviceLoadedChapters != null) {
                castDeviceStopPlayback();
            }
            // The dialog is dismissed so it does not outlive the finishing activity's window.
            if (mFontDownloadDialog != null) {
                mFontDownloadDialog.dismiss();
                mFontDownloadDialog = null;
            }
            unregisterReceivers();
        }

        // The load tasks are cancelled on every pause. onResume starts the data load again while
        // mDataIsLoaded is still false.
        cancelLoadDataTask();
        cancelAllLoadChapterVersesTasks();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean(STATE_PLAYPAUSE_SHOWS_PLAY, mPlayPauseShowsPlay);
        savedInstanceState.putInt(STATE_CURRENT_CHAPTER_INDEX, mCurrentChapterIndex);

        // Chapter pages are tagged with their index as an Integer, and the tag lookup compares by
        // equals, so a fresh boxed value finds the page.
        Integer chapterIndexTag = new Integer(mCurrentChapterIndex);
        View chapterView = mBibleChapterViewPager.findViewWithTag(chapterIndexTag);
        // If the page or its views are not built, 0 is saved and the page is restored at the top.
        mScrollSpotToRestore = 0f;
        if (chapterView != null) {
            ScrollView viewScroller = (ScrollView) chapterView.findViewById(R.id.bpc_text_scroller);
            EditText verseView = (EditText) chapterView.findViewById(R.id.bpc_browser);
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
        Log.d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mPlayPauseShowsPlay = savedInstanceState.getBoolean(STATE_PLAYPAUSE_SHOWS_PLAY);
            mCurrentChapterIndex = savedInstanceState.getInt(STATE_CURRENT_CHAPTER_INDEX);
            // The defaults 0 and 1f cover a bundle saved without these keys.
            mScrollSpotToRestore = savedInstanceState.getFloat(STATE_CURR_PAGE_SCROLL_SPOT, 0);
            Log.d(LOG_TAG, "onRestoreInstanceState:ScrollSpot=" + mScrollSpotToRestore);
            mPlaybackSpeed = savedInstanceState.getFloat(STATE_PLAYBACK_SPEED, 1f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(LOG_TAG, "onActivityResult");

        // 0 is Activity.RESULT_CANCELED.
        if (resultCode == 0) {
            // canceled
            return;
        }

        if (resultCode == Activity.RESULT_OK && intent != null) {
            Bundle extras = intent.getExtras();
            // A missing "chapterIndex" reads as 0, the first chapter.
            final int chapterIndex = extras.getInt("chapterIndex");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "Jump to " + chapterIndex);
                    // Before loading finishes, only the index is stored for the load to use. With
                    // text, changing the page drives the update. Audio-only Bibles jump directly.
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
        // The user's chosen locale is applied before super handles the new configuration.
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the cast receiver consumes the key event, the default handling is skipped.
        return CastEventsReceiver.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    private boolean receiversHaveBeenRegistered() {
        // One field stands for the whole set. registerReceivers always creates this receiver and
        // unregisterReceivers nulls it, so all receivers are registered or unregistered together.
        return mPlaybackUpdateReceiver != null;
    }

    private void registerReceivers() {
        mPlaybackUpdateReceiver = new PlaybackUpdateReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackUpdateReceiver,
                new IntentFilter("net.landerio.fivefishv2.playbackservice.UPDATE"));

        mPlaybackChangeNameReceiver = new PlaybackChangeNameReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackChangeNameReceiver,
                new IntentFilter("net.landerio.fivefishv2.playbackservice.CHANGE"));
        // The same receiver handles name changes from both the playback service and the cast
        // events receiver.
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
        // An intent matches only if every category it carries is listed here.
        filterCast.addCategory(MediaTypes.DblBible.name());
        filterCast.addCategory(MediaTypes.DbpBible.name());
        // The same update receiver is registered a second time under this filter. Only cast
        // updates whose categories are all DblBible or DbpBible (or that carry no category) reach
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackUpdateReceiver, filterCast);
    }

    private void unregisterReceivers() {
        // A single unregister call per receiver removes all of its filters, including the second
        // registrations of the update and change-name receivers.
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
        MenuBuilder menu = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.dbp_downloads, menu);

        // The popup is anchored to the download button.
        MenuPopupHelper pMenu = new MenuPopupHelper(this, menu, mDownloadButton);
        // Enable icons
        pMenu.setForceShowIcon(true);
        // True marks the item as handled. Unknown ids return false.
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
        boolean enabled = false;

        ArrayList<Integer> trackDownloads = UserPreferencesV2.getInstance()
                .getDownloadableTracksForProgram(mProgramId);

        // the bible text download is tracked as track 2000
        boolean isBibleTextBeingDownloaded = trackDownloads.contains(2000);
        // Completeness is checked under the DBP id when one is set, otherwise under the DBL id.
        boolean versesFileForBibleIsComplete = BibleCommon.versesFileForBibleIsComplete(
                mDbpBibleId != null ? mDbpBibleId : mDblBibleId);
        boolean haveOrCanDownloadBibleText = versesFileForBibleIsComplete || isBibleTextBeingDownloaded;

        // mCurrentChapterIndex must be a valid index into mBibleChapters here.
        boolean chapterWithAudio = mBibleChapters.get(mCurrentChapterIndex).getHasAudio();
        boolean currentChapterBeingDownloaded = trackDownloads.contains(mCurrentChapterIndex);
        boolean currentChapterDownloaded = mDataIsLoaded ? chapterLocalAudioFileExists(mCurrentChapterIndex) : false;
        // True when the chapter has no audio, is already stored, or is already queued. The chapter
        // item is offered only when this is false.
        boolean haveOrCanDownloadCurrentChapter = !chapterWithAudio || currentChapterDownloaded || currentChapterBeingDownloaded;

        // Stays true until the data is loaded, so the book item remains hidden before then.
        boolean haveOrCanDownloadCurrentBook = true;  // assume the book is downloaded
        if (mDataIsLoaded) {
            String bookId = mBibleChapters.get(mCurrentChapterIndex).getBookId();
            for (int i = 0; i < mBibleChapters.size(); i++) {
                BibleCommon.BibleChapter chapter = mBibleChapters.get(i);
                // Only chapters of the current book that have audio decide whether the book needs
                // downloading.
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
        // True only when both the OT and NT text flags are set.
        boolean otDownloads = mCanDownloadOtText && mCanDownloadNtText;
        // Audio may be downloaded only for the testament that the current chapter belongs to.
        boolean canDownloadAudio = (mCanDownloadOtAudio && bibleChapter.belongsToOldTestament()) ||
                (mCanDownloadNtAudio && bibleChapter.belongsToNewTestament());
        boolean otDownloadsWithAudio = canDownloadAudio && chapterWithAudio;

        // Queued tracks or stored downloads both make the manage item available.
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

        // A disabled item is also hidden, so the popup lists only actions that apply.
        menuItem.setEnabled(enabled).setVisible(enabled);
    }

    public void onClickBack(View view) {
        // finish() makes the following onPause see isFinishing() true, which stops playback and
        // unregisters the receivers.
        finish();
    }

    public void onClickDownload(View view) {
        onDisplayDownloadsMenu();
    }

    /**
     * A DBL id takes precedence. Otherwise the DBP language, version and drama flag identify the
     * Bible.
     */
    public void onClickInfo(View view) {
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
        new LoadBibleTextTask(this).executeConcurrently();
    }

    /**
     * Builds one audio download per chapter of the given book that has audio. Chapters without
     * audio or from other books are skipped. Each carries its list index i, the index the menu
     * checks in the tracked downloads.
     */
    private ArrayList<Downloadable> getDownloadablesForBook(String bookId) {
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

}
