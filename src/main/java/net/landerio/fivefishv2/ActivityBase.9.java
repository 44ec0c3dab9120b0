package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.downloads.AudioSampleDownloader;
import net.landerio.fivefish.global.Dimensions;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.SlidingDrawer;

/**
 * Base class for FiveFish activities.
 */
public class ActivityBase extends AppCompatActivity
			implements SlidingDrawer.OnDrawerCloseListener, 
						SlidingDrawer.OnDrawerOpenListener,
						SlidingDrawer.OnDrawerScrollListener,
						SeekBar.OnSeekBarChangeListener,
						AudioManager.OnAudioFocusChangeListener,
						MediaPlayer.OnCompletionListener,
                        Observer {

    private static final String LOG_TAG = ActivityBase.class.getSimpleName();
    private static boolean uiLanguageChangedTestingIsProgress = false;


    // Sample player stuff:
    protected String mAudioSampleCurrentLanguageBeingPlayed;
    protected boolean mAudioSampleDownloadFailed;
    protected boolean mAudioSamplePlayerIsRunning;
    private String mAudioSampleMediaPlayerDataSource;
    private MediaPlayer mAudioSampleMediaPlayer = new MediaPlayer();
    private String mAudioSampleLastPlayedSampleFileName = null;
    protected AudioSampleDownloader mAudioSampleDownloaderTask;
    private Observable mAudioSampleDownloadObservable;
    private ListView mAudioSampleListView;

    // Player properties
    String mCurrentProgramId;
    private String mCurrentProgramPrefix;
    private boolean mCurrentProgramIsLegacyGrnProgram;
    private int mCurrentTrackInProgram;
    private ArrayList<TrackDownloadStatus> mTrackStatusList;
    private boolean mCurrentProgramHas3gp;

    private ArrayList<TrackDataType> mCurrentProgramTracksList;
    private String mCurrentCategoryPictureFileName;
    private String mCurrentProgramPictureFileName;
    private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;

    private LoadPlayerProgramDataTask mLoadPlayerProgramDataTask;

    // Player UI properties
    PlayerTrackListAdapter mTrackListAdapter;
    private ClickableSlidingDrawer mBottomDrawer;
    private View mBottomDrawerFiller;

    private int mCurrentTrackImageIndex;

    private AlertDialog mDatabaseDeletedDialog;

    protected void onNavDrawerOpened() {
        // overridden by children
    }
    protected void onNavDrawerClosed() {
        // overridden by children
    }

    protected void initialiseOverlayElements(String farm) {    }
    protected void positionOverlayElements(String farm) {    }

    protected boolean verifyDatabaseExistence() {
        Log.d(LOG_TAG, "verifyDatabaseExistence");

        // A missing file reports a length of 0, so a missing database and one of 1,000,000 bytes
        // or less both fail this check.
        int threshold = 1000000;
        File databaseFile = new File(FiveFishDatabaseHelper.getDatabaseAbsoluteFileName());
        if(databaseFile.length() > threshold) {
            return true;
        } else {
            Log.d(LOG_TAG, "verifyDatabaseExistence: Fails. DB size is " + databaseFile.length());
            // The dialog is built on the UI thread, so this method can be called from a background
            // thread. It returns false before the dialog appears.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Repeated failed checks reuse the showing dialog instead of stacking new
                    // ones.
                    if(mDatabaseDeletedDialog == null) {
                        FBATrackingHelper.getInstance().logError(LOG_TAG, "verifyDatabaseExistence reported missing or corrupt database");
                        AlertDialog.Builder confirmClearBuilder = new AlertDialog.Builder(ActivityBase.this);
                        confirmClearBuilder.setTitle(R.string.alert_title_database_deleted);
                        confirmClearBuilder.setMessage(R.string.alert_message_database_deleted);
                        // Not cancelable, so OK is the only way out, and it always restarts from
                        // the splash screen.
                        confirmClearBuilder.setCancelable(false);

                        confirmClearBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SystemInfoHelper.decrementAppInstanceCount();

                                // Go to splashscreen
                                Intent splashscreenIntent = new Intent(ActivityBase.this, SplashscreenActivity.class);
                                // CLEAR_TOP with NEW_TASK lets the splash screen replace the
                                // activities already on the stack rather than sit on top of them.
                                splashscreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(splashscreenIntent);
                                finish();

                                // Cleared after dismissal so a later failed check can show the
                                // dialog again.
                                mDatabaseDeletedDialog.dismiss();
                                mDatabaseDeletedDialog = null;
                            }
                        });
                        mDatabaseDeletedDialog = confirmClearBuilder.create();
                        mDatabaseDeletedDialog.show();
                    }
                }
            });
            return false;
        }
    }

    /**
     * Checks whether the UI language has changed since it was last seen and, if so,
     * resets the string cache and starts a ResetProgramFeedDatesIfNeededTask.
     */
    private void testForUiLanguageChanged() {
        // Once we have kicked off the language change process no need to resubmit another
        if(uiLanguageChangedTestingIsProgress) {
            return;
        }

        // Test the current interface language against the one that was recorded last time
        String currentUiLanguageCode = SystemInfoHelper.getLocaleAsInterfaceLanguage();

        if(currentUiLanguageCode.equals(UserPreferencesV2.getInstance().getLastSeenUiLanguageTag())) {
            return;
        }
        // Commence resetting for the new UI language
        Log.d(LOG_TAG, "Commence resetting UI language to: " + currentUiLanguageCode);
        StringCache.resetAfterUiLanguageChanged();

        uiLanguageChangedTestingIsProgress = true;
        // The flag is set before the task starts so a second call during the reset returns at the
        // top.
        new ResetProgramFeedDatesIfNeededTask().executeConcurrently();
    }

	private class LoadPlayerProgramDataTask extends ConcurrentAsyncTask<Void, Void, Boolean> {

        /**
         * These fields shadow the outer ones. They are filled off the UI thread and copied to the
         * activity only in onPostExecute, so activity state changes only on the UI thread.
         */
        private ProgramDataType mCurrentProgramData;
        private String mCurrentProgramId;
        private ArrayList<TrackDataType> mCurrentProgramTracksList;
        private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;
        private String mCurrentCategoryPictureFileName;
        private String mCurrentProgramPictureFileName;

        @Override
        protected void onPreExecute() {
        	setProgramAndTrackTitleText(true, "", "", "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mCurrentProgramId = UserPreferencesV2.getInstance().getCurrentPlayingProgramId();
            // No program has been chosen yet, so there is nothing to load. onPostExecute still
            // resets the player UI.
            if(mCurrentProgramId == null) {
                return false;
            }

            Log.d(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: START");
            mCurrentProgramData = ProgramDataType.loadFromDatabase(ActivityBase.this, mCurrentProgramId);
            if(mCurrentProgramData == null) {
                Log.d(LOG_TAG, "LoadPlayerProgramDataTask: doInBackground: programId cannot be found in database: " + mCurrentProgramId);
                return false;
            }

            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getTrackListForProgram");
            mCurrentProgramTracksList = TrackUtils.getTrackListForProgram(ActivityBase.this, mCurrentProgramId, true);

            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getTrackPictureListForProgram");
            mCurrentProgramTrackPictureList = TrackUtils.getTrackPictureListForProgram(mCurrentProgramId);

            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getPictureFileNameForProgram");
            mCurrentCategoryPictureFileName = getPictureFileNameForProgramCategory(mCurrentProgramId);

            Log.v(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: calling getPictureFileNameForProgram");
            mCurrentProgramPictureFileName = getPictureFileNameForProgram(mCurrentProgramId);

            // Use the track's own picture where a track has no pictures
            for(int trackCount = 0; trackCount < mCurrentProgramTracksList.size(); trackCount++) {
                if(mCurrentProgramTrackPictureList.get(trackCount).size() == 0) {
                    String trackPictureFileName = mCurrentProgramTracksList.get(trackCount).getTrackPictureFileName();
                    mCurrentProgramTrackPictureList.get(trackCount).add(new TrackPictureDataType(trackPictureFileName, 100.0f));
                }
            }

            Log.d(LOG_TAG, "LoadPlayerProgramDataTask:doInBackground: END");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(success) {
                ActivityBase.this.mCurrentProgramId = mCurrentProgramId;
                ActivityBase.this.mCurrentProgramTracksList = mCurrentProgramTracksList;
                ActivityBase.this.mCurrentProgramTrackPictureList = mCurrentProgramTrackPictureList;
                ActivityBase.this.mCurrentCategoryPictureFileName = mCurrentCategoryPictureFileName;
                ActivityBase.this.mCurrentProgramPictureFileName = mCurrentProgramPictureFileName;
                mTrackStatusList = getTrackStatusListFromTracksList();
                mCurrentProgramHas3gp = mCurrentProgramData.getHas3gp();
                mCurrentProgramPrefix = "A";
                mCurrentProgramIsLegacyGrnProgram = mCurrentProgramData.isLegacyGrnProgram();

                downloadAnyRequiredPictures();

                // While a cast session is active, the local player drawer and its filler are
                // hidden.
                if(CastEventsReceiver.getRemoteMediaClient() != null) {
                    Log.d(LOG_TAG, "LoadPlayerProgramDataTask: hiding our player since casting is active");
                    mBottomDrawer.close();
                    mBottomDrawer.setVisibility(View.GONE);
                    mBottomDrawerFiller.setVisibility(View.GONE);
                }

                populateTrackListView(mCurrentProgramData);
                initTrackPictureGallery();

                // Restore the row that is playing
                if(mTrackListAdapter != null) {
                    // This must run before the index is reset to -1 below, because it uses the
                    // previous track index.
                    mTrackListAdapter.setRowThatIsPlaying(mCurrentTrackInProgram);
                }
            }
            // These resets run whether or not loading succeeded, so the player UI always starts
            // with no track or image selected.
            mLoadPlayerProgramDataTask = null;
            mCurrentTrackInProgram = -1;
            mCurrentTrackImageIndex = -1;
            setupPlayerUIForCurrentProgramAndTrack();
        }

        @Override
        protected void onCancelled() {
            Log.d(LOG_TAG, "LoadPlayerProgramDataTask:onCancelled");
            mLoadPlayerProgramDataTask = null;
            super.onCancelled();
        }
	}

	/**
	 * Holds the source, its location and the target size and file name for one bitmap scaling
	 * request.
	 */
	private class BitmapScalerRequest {
		private String mSourcePath;
		private String mSourceFileName;
		private boolean mSourceFromAssets;
		private Dimensions mBmDimensionsRequired;
		private String mDestFileName;

		public BitmapScalerRequest(boolean sourceFromAssets, String sourcePath, String sourceFileName, Dimensions requiredDimensions, String destFileName) {
			mSourceFromAssets = sourceFromAssets;
			mSourcePath = sourcePath;
			mSourceFileName = sourceFileName;
			mBmDimensionsRequired = requiredDimensions;
			mDestFileName = destFileName;
		}
	}

    public static int getPlaybackSpeedMenuIndex(PopupMenu popup, float playbackRate) {
        int playbackSpeedIndex = 0;
        final int menuCount = popup.getMenu().size();
        for( int i = 0; i < menuCount; i++){
            MenuItem item = popup.getMenu().getItem(i);
            float currentItemPlaybackRate;
            switch (item.getItemId()) {
                case R.id.playback_entry_1:
                    currentItemPlaybackRate = 0.25f;
                    break;
                case R.id.playback_entry_2:
                    currentItemPlaybackRate = 0.5f;
                    break;
                case R.id.playback_entry_3:
                    currentItemPlaybackRate = 0.75f;
                    break;
                // Deliberate fall-through: entry 4 records its own position as the fallback index,
                // then shares the default branch's rate of 1.0f. If no item matches, the result is
                // entry 4's position, or 0 when entry 4 is absent.
                case R.id.playback_entry_4:
                    // Normal speed is the fallback when no item matches
                    playbackSpeedIndex = i;
                // Items with any other id also count as 1.0f. For a rate of 1.0f, whichever comes
                // first wins: such an item or entry 4.
                default:
                    currentItemPlaybackRate = 1.0f;
                    break;
                case R.id.playback_entry_5:
                    currentItemPlaybackRate = 1.25f;
                    break;
                case R.id.playback_entry_6:
                    currentItemPlaybackRate = 1.5f;
                    break;
                case R.id.playback_entry_7:
                    currentItemPlaybackRate = 2.0f;
                    break;
            }

            // Exact float comparison, so callers must pass one of the literal rates above. For
            // example, 1.5f matches entry 6, but a computed 1.4999f matches nothing.
            if(playbackRate == currentItemPlaybackRate) {
                playbackSpeedIndex = i;
                break;
            }
        }
        return playbackSpeedIndex;
    }

    public static void updatePlaybackSpeedMenuItemNames(Context context, PopupMenu popup) {
        String[] speeds = context.getResources().getStringArray(R.array.exo_controls_playback_speeds);
        // Titles are replaced only when the array has exactly seven entries, taken in order from
        // 0.25x to 2x. Any other length leaves the menu titles unchanged.
        if(speeds.length == 7) {
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 0.25f)).setTitle(speeds[0]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 0.5f)).setTitle(speeds[1]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 0.75f)).setTitle(speeds[2]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 1.00f)).setTitle(speeds[3]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 1.25f)).setTitle(speeds[4]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 1.50f)).setTitle(speeds[5]);
            popup.getMenu().getItem(getPlaybackSpeedMenuIndex(popup, 2.00f)).setTitle(speeds[6]);
        }
    }

    /**
     * The registered list is redrawn whenever sample playback or download state changes, so its
     * rows can show that state.
     */
    public void registerAudioSampleListView(ListView listView) {
        mAudioSampleListView = listView;
    }
    public void unregisterAudioSampleListView() {
        mAudioSampleListView = null;
    }
    public void onClickPlayOrPauseAudioSample(String languageId) {
        // A tap on the same language toggles pause and resume, but only if its download has not
        // failed. A failed download falls through and is retried.
        if(mAudioSampleCurrentLanguageBeingPlayed != null && !mAudioSampleDownloadFailed) {
            // Same language: pause or resume
            if (mAudioSampleCurrentLanguageBeingPlayed.equals(languageId)) {
                if(mAudioSamplePlayerIsRunning) {
                    pauseAudioSample();
                } else {
                    resumeAudioSample();
                }
                return;
            } else if(mAudioSamplePlayerIsRunning) {
                stopAudioSample();
            }
        }

        // At this point it's time to download the sample
        // Stop any existing download
        if(mAudioSampleDownloaderTask != null) {
            mAudioSampleDownloaderTask.cancel(true);
            mAudioSampleDownloaderTask = null;
        }

        // Commence download and register with observer
        mAudioSampleDownloaderTask = new AudioSampleDownloader(languageId);
        mAudioSampleDownloadObservable = mAudioSampleDownloaderTask.getObservable();
        // The observer is registered before the download starts, so no early notification is
        // missed.
        mAudioSampleDownloadObservable.addObserver(this);

        // Commence download
        mAudioSampleDownloadFailed = false;
        mAudioSampleDownloaderTask.executeConcurrently();
        mAudioSampleCurrentLanguageBeingPlayed = languageId;
        // Playback state stays false until playAudioSample actually starts the player.
        mAudioSamplePlayerIsRunning = false;
    }

    @Override
    public void update(Observable downloadObservable, Object data) {
        // Once stopped, or before any sample is requested, notifications are ignored.
        if(mAudioSampleCurrentLanguageBeingPlayed == null) {
            return;
        }

        if(!(downloadObservable instanceof AudioSampleDownloader.DownloadNotification)) {
            return;
        }

        AudioSampleDownloader.DownloadNotification downloadUpdate = (AudioSampleDownloader.DownloadNotification) downloadObservable;
        // Notifications from an earlier, replaced download are dropped so they cannot start the
        // wrong language.
        if(!downloadUpdate.getLanguageId().equals(mAudioSampleCurrentLanguageBeingPlayed)) {
            return;
        }

        switch(downloadUpdate.getStatusCode()) {
            case BLOCK_READ:
                // Playback can start on a partly downloaded file. Later blocks for the same file
                // only refresh the list, because playAudioSample returns early for the current
                // data source.
                playAudioSample(downloadUpdate.getFullFileName());
                break;
            case FILE_COMPLETE:
                // All done
                mAudioSampleDownloaderTask = null;
                playAudioSample(downloadUpdate.getFullFileName());
                break;
            case DOWNLOAD_FAILED:
                mAudioSampleDownloaderTask = null;
                mAudioSampleDownloadFailed = true;
                Toast.makeText(this, getString(R.string.toast_audio_sample_download_failed), Toast.LENGTH_SHORT).show();
                if(mAudioSampleListView != null) {
                    mAudioSampleListView.invalidateViews();
                }
                break;
            default:
                break;
        }
    }

    private void playAudioSample(String fileName) {
        // The player already holds this file: the list is refreshed and playback is not restarted.
        if(mAudioSampleMediaPlayerDataSource != null && mAudioSampleMediaPlayerDataSource.equals(fileName)) {
            if(mAudioSampleListView != null) {
                mAudioSampleListView.invalidateViews();
            }
            return;
        }
        File audioSampleFile = new File(fileName);
        // The file must hold at least 10,000 bytes. Early blocks below that are skipped, and a
        // later block starts playback.
        if(audioSampleFile.length() < 10000) {
            Log.e(LOG_TAG, "Unable to play sample because file does not exist or is too small: " + fileName + ", size=" + Long.toString(audioSampleFile.length()));
            return;
        }
        // Without audio focus nothing plays, and the sample state is left unchanged.
        if(getAudioFocus()) {
            Log.d(LOG_TAG, "playAudioSample with filename:" + fileName);
            // reset() returns the player to the idle state, which setDataSource requires.
            mAudioSampleMediaPlayer.reset();
            try {
                mAudioSampleMediaPlayerDataSource = fileName;
                mAudioSampleMediaPlayer.setDataSource(fileName);
                mAudioSampleMediaPlayer.prepare();
                mAudioSampleMediaPlayer.start();
                mAudioSamplePlayerIsRunning = true;
                if(mAudioSampleListView != null) {
                    mAudioSampleListView.invalidateViews();
                }
                mAudioSampleMediaPlayer.setOnCompletionListener(this);

                // Log to tracking unless this file was the last one played
                if(mAudioSampleLastPlayedSampleFileName == null || !mAudioSampleLastPlayedSampleFileName.equals(fileName)) {
                    mAudioSampleLastPlayedSampleFileName = fileName;

                    FBATrackingHelper.getInstance().logSamplePlayerStartEvent(LOG_TAG, mAudioSampleCurrentLanguageBeingPlayed, new File(fileName).getName());
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to play sample: " + fileName);
                e.printStackTrace();
            }
        }
    }

    private void pauseAudioSample() {
        try {
            mAudioSampleMediaPlayer.pause();
        } catch(IllegalStateException e) {
            // NOP
        }
        // The language and data source are kept, so a later tap resumes rather than downloading
        // again.
        releaseAudioFocus();
        mAudioSamplePlayerIsRunning = false;
        if(mAudioSampleListView != null) {
            mAudioSampleListView.invalidateViews();
        }
    }

    private void stopAudioSample() {
        try {
            mAudioSampleMediaPlayer.reset();
        } catch(IllegalStateException e) {
            // NOP
        }
        releaseAudioFocus();
        // Clearing the language and data source means the next tap on any language starts a fresh
        // download.
        mAudioSampleMediaPlayerDataSource = null;
        mAudioSampleCurrentLanguageBeingPlayed = null;
        mAudioSamplePlayerIsRunning = false;
        if(mAudioSampleListView != null) {
            mAudioSampleListView.invalidateViews();
        }
    }
    private void resumeAudioSample() {
        // Resume needs a paused player that already holds a data source. Otherwise nothing
        // happens.
        if(mAudioSampleCurrentLanguageBeingPlayed != null && mAudioSampleMediaPlayerDataSource != null && !mAudioSamplePlayerIsRunning) {
            if (getAudioFocus()) {
                Log.d(LOG_TAG, "resumeAudioSample with filename:" + mAudioSampleMediaPlayerDataSource);
                try {
                    mAudioSampleMediaPlayer.start();
                    mAudioSamplePlayerIsRunning = true;
                    if(mAudioSampleListView != null) {
                        mAudioSampleListView.invalidateViews();
                    }
                    mAudioSampleMediaPlayer.setOnCompletionListener(this);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unable to resume sample: " + mAudioSampleMediaPlayerDataSource);
                    e.printStackTrace();
                }
            }
        }
    }


    @SuppressLint("NewApi")
    private boolean getAudioFocus() {
        // Returns true only when focus is granted. A delayed or failed request counts as a
        // refusal.
        int result = Utility.requestAudioFocus(this, AudioManager.AUDIOFOCUS_GAIN, this);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private void releaseAudioFocus() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if(am != null) {
            am.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("PhoneCallListener", "onAudioFocusChange:" + Integer.toString(focusChange));
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Every kind of focus loss stops the sample fully, even a transient one or one
                // that allows ducking. Gaining focus does nothing.
                stopAudioSample();
                break;
        }
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the sample finishes, the state is cleared, so tapping the same language downloads
        // and plays it again.
        stopAudioSample();
    }

    private boolean shouldDisplayScriptInGallery() {
        // Always false, so the gallery never shows script.
        return false;
    }
}
