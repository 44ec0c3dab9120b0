package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import java.util.ArrayList;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import net.landerio.fivefish.R;
import net.landerio.fivefish.global.Dimensions;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.HackyDrawerLayout;
import net.landerio.fivefishv2.widget.NoFlingGallery;
import net.landerio.fivefishv2.widget.ResponsiveScrollView;
import net.landerio.fivefishv2.widget.SlidingDrawer;

public class ActivityBase extends AppCompatActivity
        implements SlidingDrawer.OnDrawerCloseListener,
        SlidingDrawer.OnDrawerOpenListener,
        SlidingDrawer.OnDrawerScrollListener,
        SeekBar.OnSeekBarChangeListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        Observer
{
    // --------------------------------------------------------------------------------------------
    // Variables, etc.
    // --------------------------------------------------------------------------------------------
    private static final String LOG_TAG;
    private ProgressBar mIndeterminateProgressBar;
    private int mProgressLevel = 0;
    private UserPreferencesV2.PlayerDisplayMode mPlayerDisplayMode =
            UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;
    private View mRootView;
    private ClickableSlidingDrawer mBottomDrawer;
    private HackyDrawerLayout mLeftDrawerLayout;
    private RelativeLayout mPlayerHandleWhenContracted;
    private RelativeLayout mPlayerHandleWhenExpanded;
    private ArrayList<TrackDataType> mCurrentProgramTracksList;
    private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;
    private int mCurrentTrackInProgram;
    private NoFlingGallery mTrackPictureGallery;
    private RelativeLayout mTrackPictureLayout;
    private ResponsiveScrollView mPlayerContentScrollView;
    private ProgressBar mPlayerProgressBar;
    private boolean mIsRunning;
    private PlayerDetailAdapter mTrackPictureGalleryAdapter;
    private ImageButton mPlayerFullScreenButton;
    private ListView mTrackListView;
    private boolean mUserIsDraggingProgressThumb;
    private RelativeLayout mPlayerControlsLayout;
    private ImageButton mSkipBackwardButton;
    private ImageButton mSkipForwardButton;
    private SeekBar mPlayerSeekBar;
    private TextView mPlayerCurrentPositionLabel;
    private Timer mHideControlsTimer;
    private ArrayList<BitmapScalerRequest> mBitmapScalerRequestQueue = new ArrayList<>();
    private boolean mBitmapScalerTaskActive;
    private Timer mSkipButtonDownTimer = null;
    private boolean mSkipDirectionIsForward = false;
    private int mSkipCount = 0;
    private Timer mDownloadStatusCheckTimer;
    private TextView mTrackScriptTextView;
    private boolean mTouchIsDown = false;
    private boolean mPlayPauseShowsPlay;
    private boolean mSavePlayPauseShowsPlay;
    private boolean mPlayerLayoutInProgress;

    /**
     * Holds the arguments of one scaling job while it waits in the queue.
     */
    private class BitmapScalerRequest
    {
        private boolean mSourceFromAssets;
        private String mSourcePath;
        private String mSourceFileName;
        private Dimensions mBmDimensionsRequired;
        private String mDestFileName;

        public BitmapScalerRequest(boolean sourceFromAssets,
                                   String sourcePath,
                                   String sourceFileName,
                                   Dimensions bmDimensionsRequired,
                                   String destFileName)
        {
            mSourceFromAssets = sourceFromAssets;
            mSourcePath = sourcePath;
            mSourceFileName = sourceFileName;
            mBmDimensionsRequired = bmDimensionsRequired;
            mDestFileName = destFileName;
        }
    }

    /**
     * This is a reference count, so calls must be balanced: the bar appears only when the count
     * moves from 0 to 1 and is hidden once it drops to 0 or below.
     */
    public void showIndeterminateProgressIndicator(boolean display)
    {
        synchronized (getSupportActionBar())
        {
            if (display)
            {
                mProgressLevel++;
                if (mProgressLevel == 1)
                {
                    mIndeterminateProgressBar.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                mProgressLevel--;
                if (mProgressLevel <= 0)
                {
                    mIndeterminateProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * While a layout is in progress, showing is retried every 100 ms. The mIsRunning check ends
     * the retries once the activity stops running.
     */
    private void setPlayerContentVisibility(final boolean makeVisible)
    {
        if (makeVisible)
        {
            if (!mPlayerLayoutInProgress)
            {
                layoutPlayerBasedOnDisplayMode();
            }
            else
            {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mIsRunning)
                        {
                            setPlayerContentVisibility(makeVisible);
                        }
                    }
                }, 100);
            }
        }
        else
        {
            // Hiding is immediate and does not wait for a layout in progress.
            mTrackPictureLayout.setVisibility(View.GONE);
            mPlayerContentScrollView.setVisibility(View.GONE);
            mPlayerFullScreenButton.setVisibility(View.GONE);
        }
    }

    private void setTrackScriptText(int trackIndex)
    {
        String trackScript = "";
        // A null list or an out-of-range index falls back to the string resource, just like an
        // empty script does.
        if (mCurrentProgramTracksList != null &&
                trackIndex < mCurrentProgramTracksList.size())
        {
            TrackDataType trackData = mCurrentProgramTracksList.get(trackIndex);
            trackScript = trackData.getTrackScriptTextForDisplayAsHTML();
        }
        if (trackScript.length() == 0)
        {
            trackScript = this.getString(2131764133);
        }
        mTrackScriptTextView.setText(Html.fromHtml(trackScript));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Passing false restarts the hide timer without starting a fade-in. While dragging,
        // shouldHideControls is false, so no timer is started.
        if (fromUser)
        {
            showControlsAndRestartTimer(false);
        }

        // The label and thumbnail follow the thumb only during a user drag. Playback-driven
        // progress updates skip this block.
        if (mUserIsDraggingProgressThumb)
        {
            //
            // Set the current position label value
            //
            mPlayerCurrentPositionLabel.setText(Utility.getFormattedTrackPositionUsingLocale(progress));

            //
            // Display the thumbnail image at the appropriate x-coordinate
            //
            if (mCurrentProgramTrackPictureList == null)
            {
                return;
            }
            if (mCurrentProgramTrackPictureList.size() <= mCurrentTrackInProgram)
            {
                return;
            }

            ArrayList<TrackPictureDataType> currentTrackPictureList =
                    mCurrentProgramTrackPictureList.get(mCurrentTrackInProgram);
            // A track with one picture shows no scrubbing thumbnail, because the picture would
            // never change.
            if (currentTrackPictureList.size() > 1)
            {
                // This track has multiple images associated with it, so determine which one to display
                int seekBarMax = mPlayerSeekBar.getMax();
                String pictureFilePath =
                        currentTrackPictureList.get(getTrackImageIndex(progress, seekBarMax)).getPictureFilePath();
                Bitmap bm = Utility.getBitmapFromImageFile(this, pictureFilePath);
                if (bm != null)
                {
                    ImageView thumbnailImageView = (ImageView) findViewById(R.id.player_thumbnail_image_view);
                    thumbnailImageView.setImageBitmap(bm);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) thumbnailImageView.getLayoutParams();

                    float positionRatio;
                    // Avoids a division by zero before a track length is known.
                    if (seekBarMax <= 0)
                    {
                        positionRatio = 0;
                    }
                    else
                    {
                        positionRatio = ((float) progress) / ((float) seekBarMax);
                    }

                    // Keeps the thumbnail within the bar's width.
                    if (positionRatio > 1.0f)
                    {
                        positionRatio = 1.0f;
                    }

                    // Example: a bar 600 px wide at ratio 0.5 gives x 300, and a 100 px thumbnail
                    // gets left margin 250. At ratio 0.02 the margin is 12 - 50 < 0, so it becomes
                    // 0. At ratio 1.0 it is 550, which would overrun, so it becomes 500.
                    int scrubberXPos = (int) (seekBar.getWidth() * positionRatio);
                    thumbnailImageView.setVisibility(View.VISIBLE);
                    thumbnailImageView.measure(0, 0);
                    int thumbnailWidth = thumbnailImageView.getWidth();
                    int thumbnailHeight = thumbnailImageView.getHeight();
                    int marginLeft = scrubberXPos - thumbnailWidth / 2;
                    if (marginLeft < 0)
                    {
                        marginLeft = 0;
                    }
                    else if (marginLeft + thumbnailWidth > seekBar.getWidth())
                    {
                        marginLeft = seekBar.getWidth() - thumbnailWidth;
                    }

                    View innerContainer = findViewById(R.id.inner_player_controls_container);
                    View outerContainer = findViewById(R.id.outer_player_controls_container);
                    View thumbnailLayout = findViewById(R.id.thumbnail_layout);
                    int scrimLeft = seekBar.getLeft();
                    // Sums the offsets of the nested containers so the margins are expressed in
                    // the coordinates of the thumbnail's parent.
                    int top = outerContainer.getTop() + innerContainer.getTop() +
                                thumbnailLayout.getTop();
                    lp.leftMargin = scrimLeft + marginLeft;
                    double multiplier = 1.3;
                    // Places the thumbnail 1.3 of its own heights above thumbnail_layout, leaving
                    // a gap of 0.3 heights. For example, 80 px high gives a 104 px lift.
                    lp.topMargin = top - (int)(multiplier * thumbnailHeight);
                    thumbnailImageView.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        Log.d(LOG_TAG, "OnSeekbarChangeListener: onStartTrackingTouch");
        mUserIsDraggingProgressThumb = true;
        // Remember whether playback was paused when the drag began. If it was playing, toggle now
        // to pause during the drag, and toggle once more in onStopTrackingTouch so the original
        // state returns.
        mSavePlayPauseShowsPlay = mPlayPauseShowsPlay;
        if (!mSavePlayPauseShowsPlay)
        {
            toggleBetweenPlayAndPause();
        }
        showControlsAndRestartTimer(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        Log.d(LOG_TAG, "OnSeekbarChangeListener: onStopTrackingTouch");
        mUserIsDraggingProgressThumb = false;

        int position = seekBar.getProgress();
        int maxLoadedTrackPosition = seekBar.getSecondaryProgress();
        // Secondary progress is the loaded extent, and 0 means no limit is known, so no clamping
        // happens. Example: a drop at 90000 with secondary 60000 seeks to 60000 and moves the
        // thumb back.
        if (maxLoadedTrackPosition > 0 && position > maxLoadedTrackPosition)
        {
            // Don't seek beyond the secondary progress position; use that position instead.
            position = maxLoadedTrackPosition;
            seekBar.setProgress(position);
        }

        // The seek position travels in an extra whose key matches the action string.
        Intent trackSeekIntent = new Intent(this, PlaybackService.class);
        trackSeekIntent.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
        trackSeekIntent.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", position);
        PlaybackService.passIntentToService(this, this, trackSeekIntent);

        // Toggle back only when onStartTrackingTouch toggled, keeping the two calls paired.
        if (!mSavePlayPauseShowsPlay)
        {
            toggleBetweenPlayAndPause();
        }

        showControlsAndRestartTimer(true);

        // Hide the thumbnail view that was shown while the user was scrubbing
        ImageView thumbnailImageView = (ImageView) findViewById(R.id.player_thumbnail_image_view);
        thumbnailImageView.setVisibility(View.GONE);
    }

    private boolean playerControlsAreShown()
    {
        return mPlayerControlsLayout.getVisibility() == View.VISIBLE;
    }

    private void showPlayerControlsWithFade(final boolean show)
    {
        //
        // Toggle the visibility of the player controls based on the parameter
        //
        if (show != playerControlsAreShown())
        {
            Animation fade_animation;
            if (show)
                fade_animation = AnimationUtils.loadAnimation(this, R.anim.player_controls_fade_in);
            else
                fade_animation = AnimationUtils.loadAnimation(this, R.anim.player_controls_fade_out);

            // On fade-out the layout is hidden only when the animation ends. The slim progress bar
            // takes its place only when its max is nonzero.
            if (!show)
            {
                fade_animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        mPlayerControlsLayout.setVisibility(View.INVISIBLE);
                        mPlayerProgressBar.setVisibility(mPlayerProgressBar.getMax() != 0 ?
                                View.VISIBLE : View.INVISIBLE);
                        mPlayerControlsLayout.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
            mPlayerControlsLayout.startAnimation(fade_animation);

            if (show)
            {
                // Hide the skip buttons if the gallery's parent layout is narrower than 280dp.
                if (mTrackPictureGalleryAdapter != null)
                {
                    RelativeLayout galleryParentLayout = (RelativeLayout) findViewById(R.id.player_exploded_info_layout);
                    if (galleryParentLayout != null)
                    {
                        // Below 280 dp of width the skip buttons are dropped to leave room for the
                        // other controls.
                        boolean hideSkipButtons =
                                PixelUtils.convertPixelsToDp(galleryParentLayout.getMeasuredWidth()) < 280.0f;
                        mSkipForwardButton.setVisibility(hideSkipButtons ? View.GONE :
                                View.VISIBLE);
                        mSkipBackwardButton.setVisibility(hideSkipButtons ? View.GONE :
                                View.VISIBLE);
                    }
                }
                mPlayerControlsLayout.setVisibility(View.VISIBLE);
                // The slim progress bar is hidden while the full controls, with their seek bar,
                // are shown.
                mPlayerProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Controls never auto-hide while the thumb is being dragged or a skip button is held.
     */
    private boolean shouldHideControls()
    {
        return (!mUserIsDraggingProgressThumb && !skipButtonIsDown());
    }

    private void cancelHideControlsTimer()
    {
        if (mHideControlsTimer != null)
        {
            Log.d(LOG_TAG, "cancelHideControlsTimer: cancels the timer");
            mHideControlsTimer.cancel();
            mHideControlsTimer = null;
        }
    }

    private void showControlsAndRestartTimer(boolean show)
    {
        Log.d(LOG_TAG, "showControlsAndRestartTimer: showControls=" + show);

        //
        // Cancel the existing timer
        //
        cancelHideControlsTimer();
        // The old timer is always cancelled first, so at most one hide timer exists.
        if (show)
        {
            showPlayerControlsWithFade(true);
        }

        if (shouldHideControls())
        {
            //
            // Fade out the controls if no touch activity occurs for a while
            //

            Log.d(LOG_TAG, "showControlsAndRestartTimer: restarts the timer");
            mHideControlsTimer = new Timer();
            final long FADE_DELAY = 5000;
            mHideControlsTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // TimerTask runs on a background thread, so the view work is posted to the UI
                    // thread.
                    mTrackPictureGallery.post(new
                            Runnable()
                            {
                                public void run()
                                {
                                    // Rechecked because a drag or skip press may have started
                                    // during the 5 s wait.
                                    if (shouldHideControls())
                                    {
                                        Log.d(LOG_TAG, "showControlsAndRestartTimer: fades out the controls");
                                        showPlayerControlsWithFade(false);
                                    }
                                }
                            });
                }
            }, FADE_DELAY);

        }
    }

    /**
     * The expanded player takes over the screen: the action bar and status bar are hidden, and the
     * left drawer is locked closed until onDrawerClosed unlocks it.
     */
    @Override
    public void onDrawerOpened()
    {
        Log.d(LOG_TAG, "onDrawerOpened: isOpened=" + mBottomDrawer.isOpened());

        mPlayerHandleWhenContracted.setVisibility(View.GONE);
        mPlayerHandleWhenExpanded.setVisibility(View.VISIBLE);

        // Hide the action bar
        getSupportActionBar().hide();
        showStatusBar(false);

        if (mPlayerDisplayMode == UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList)
        {
            mTrackListView.setVisibility(View.VISIBLE);
        }

        mTrackPictureGallery.setVisibility(View.VISIBLE);
        resizeTrackListView();

        showControlsAndRestartTimer(true);

        mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Request the current player status.
        sendPlayerStatusRequest();
    }

    @Override
    public void onDrawerClosed()
    {
        Log.d(LOG_TAG, "onDrawerClosed: isOpened=" + mBottomDrawer.isOpened());

        mPlayerHandleWhenContracted.setVisibility(View.VISIBLE);
        mPlayerHandleWhenExpanded.setVisibility(View.GONE);

        getSupportActionBar().show();
        showStatusBar(true);

        mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onScrollStarted()
    {
        Log.d(LOG_TAG, "onScrollStarted: isOpened=" + mBottomDrawer.isOpened());

        // The drawer state is read 100 ms later, and the bars are set to match whichever state it
        // is in then.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mBottomDrawer.isOpened())
                {
                    getSupportActionBar().hide();
                    showStatusBar(false);
                }
                else
                {
                    getSupportActionBar().show();
                    showStatusBar(true);
                }
            }
        }, 100);
    }

    @Override
    public void onScrollEnded()
    {
        Log.d(LOG_TAG, "onScrollEnded: isOpened=" + mBottomDrawer.isOpened());

        // Same delayed recheck as onScrollStarted, so the bars match the final drawer state.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mBottomDrawer.isOpened())
                {
                    getSupportActionBar().hide();
                    showStatusBar(false);
                }
                else
                {
                    getSupportActionBar().show();
                    showStatusBar(true);
                }
            }
        }, 100);
    }

    @SuppressLint("NewApi")
    private void showStatusBar(boolean showIt)
    {
        if (showIt)
        {
            Utility.setWindowFullscreenOff(this);
        }
        else
        {
            Utility.setWindowFullscreen(this);
        }
    }

    /**
     * The timer reference doubles as the "skip button held" flag, so it must be nulled when the
     * button is released or the controls will never auto-hide.
     */
    private boolean skipButtonIsDown()
    {
        return mSkipButtonDownTimer != null;
    }

    private void cancelSkipButtonDownTimer()
    {
        if (mSkipButtonDownTimer != null)
        {
            mSkipButtonDownTimer.cancel();
            mSkipButtonDownTimer = null;
        }
    }

    private void startSkipButtonDownTimer(boolean skipForward)
    {
        final long INITIAL_DELAY_MSEC = 275;
        final long REPEATING_INTERVAL_MSEC = 275;

        // Set before the timer starts, because the timer task reads these fields on its own
        // thread.
        mSkipDirectionIsForward = skipForward;
        mSkipCount = 0;

        mSkipButtonDownTimer = new Timer();
        mSkipButtonDownTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    // A tick already running when the timer is cancelled still executes, so the
                    // null check stops a skip from happening after release.
                    if (mSkipButtonDownTimer != null)
                    {
                        // Skip a larger amount once the button has been held down for a while
                        mSkipCount++;
                        // Ticks run every 275 ms, so the first 18 skips (2.75 s each, 49.5 s in
                        // total) cover about 5 s of holding. From the 19th tick on, each skip is
                        // 10 s.
                        int skipMsec = mSkipCount <= 18 ? 2750 : 10000;
                        if (mSkipDirectionIsForward)
                        {
                            skipForward(skipMsec);
                        }
                        else
                        {
                            skipBackward(skipMsec);
                        }
                    }
                }
            }, INITIAL_DELAY_MSEC, REPEATING_INTERVAL_MSEC);
    }

    private void cancelDownloadStatusCheckTimer()
    {
        if (mDownloadStatusCheckTimer != null)
        {
            Log.d(LOG_TAG, "cancelDownloadStatusCheckTimer");
            mDownloadStatusCheckTimer.cancel();
            mDownloadStatusCheckTimer = null;
        }
    }

    /**
     * Polls 20 ms after start and then every 2 s. Requests are sent only while some track is not
     * yet downloaded; an empty track list sends none. The timer keeps running until cancelled.
     */
    private void restartDownloadStatusCheckTimer()
    {
        Log.d(LOG_TAG, "restartDownloadStatusCheckTimer");
        mDownloadStatusCheckTimer = new Timer();
        final long INITIAL_DELAY_MSEC = 20;
        final long REPEATING_INTERVAL_MSEC = 2000;
        mDownloadStatusCheckTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Returns early if the timer was cancelled while this tick was pending, or if
                // there is no program.
                if (mDownloadStatusCheckTimer == null ||
                        mCurrentProgramTracksList == null)
                {
                    return;
                }

                // Check the download progress only if all tracks have not yet been downloaded
                boolean allTracksHaveBeenDownloaded = true;
                for (int track = 0;
                     track < mCurrentProgramTracksList.size(); track++)
                {
                    TrackDataType trackData = mCurrentProgramTracksList.get(track);
                    if (!trackData.isTrackDownloaded())
                    {
                        allTracksHaveBeenDownloaded = false;
                        break;
                    }
                }
                if (!allTracksHaveBeenDownloaded)
                {
                    // Request the download status.
                    sendDownloadStatusRequest();
                }
            }
        }, INITIAL_DELAY_MSEC, REPEATING_INTERVAL_MSEC);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e)
    {
        Log.d(LOG_TAG, "dispatchTouchEvent");

        // With the drawer closed, every touch is dispatched normally.
        if (!mBottomDrawer.isOpened())
        {
            return super.dispatchTouchEvent(e);
        }

        boolean hitControls = Utility.hitTest(mPlayerControlsLayout, e);
        boolean hitGallery = Utility.hitTest(mTrackPictureGallery, e);
        boolean hitFullScreenImage = hitGallery && !Utility.hitTest(mPlayerControlsLayout, e);
        boolean playerControlsVisible = mPlayerControlsLayout.getVisibility() == View.VISIBLE;
        if (hitControls)
        {
            // Restart the timer that hides the controls
            if (e.getActionMasked() == MotionEvent.ACTION_UP)
            {
                // The restart is posted 100 ms later so it runs after the tap has been dispatched
                // to the control.
                mRootView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showControlsAndRestartTimer(true);
                    }
                }, 100);
            }
            if (!playerControlsVisible)
            {
                return super.dispatchTouchEvent(e);
            }
            if (!playerControlsVisible && !hitFullScreenImage)
            {
                Log.d(LOG_TAG, "dispatchTouchEvent: IGNORE TAP");
                return true;
            }
            return super.dispatchTouchEvent(e);
        }

        return super.dispatchTouchEvent(e);
    }

    /**
     * mTouchIsDown follows the scroll gesture of the player content.
     */
    private void setScrollListeners()
    {
        mPlayerContentScrollView.setOnBeginScrollListener(new ResponsiveScrollView.OnBeginScrollListener()
        {
            @Override
            public void onBeginScroll()
            {
                mTouchIsDown = true;
            }
        });

        mPlayerContentScrollView.setOnEndScrollListener(new ResponsiveScrollView.OnEndScrollListener()
        {
            @Override
            public void onEndScroll()
            {
                mTouchIsDown = false;
            }
        });
    }

    private void addBitmapScalerRequestToQueue(boolean sourceFromAssets,
                                               String sourcePath,
                                               String sourceFileName,
                                               Dimensions bmDimensionsRequired,
                                               String destFileName)
    {
        BitmapScalerRequest bitmapScalerRequest = new BitmapScalerRequest(sourceFromAssets,
                sourcePath,
                sourceFileName,
                bmDimensionsRequired,
                destFileName);

        // Only one scaling task runs at a time. A request starts at once only when no task is
        // active and the queue is empty; otherwise it is appended, which keeps requests in arrival
        // order.
        synchronized (mBitmapScalerRequestQueue)
        {
            if (!mBitmapScalerTaskActive &&
                    mBitmapScalerRequestQueue.size() == 0)
            {
                mBitmapScalerTaskActive = true;
                createNewBitmapScalerTask(bitmapScalerRequest);
            }
            else
            {
                mBitmapScalerRequestQueue.add(bitmapScalerRequest);
            }
        }
    }

    private void createNewBitmapScalerTask(BitmapScalerRequest bitmapScalerRequest)
    {
        // The task receives this intent tagged with the source file name of the request.
        Intent intent = new Intent("net.landerio.fivefishv2.picturedownloader.PICTURE_COMPLETE");
        intent.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_PICTURE_FILENAME",
                bitmapScalerRequest.mSourceFileName);
        // Execute the task
        new BitmapScalerTask(bitmapScalerRequest.mSourceFromAssets,
                bitmapScalerRequest.mSourcePath,
                bitmapScalerRequest.mBmDimensionsRequired.getWidth(),
                bitmapScalerRequest.mBmDimensionsRequired.getHeight(),
                bitmapScalerRequest.mDestFileName,
                intent)
            .executeConcurrently();
    }

    /**
     * Maps seek progress to the picture whose running total of track-duration percentages first
     * exceeds the progress percentage. Example: percentages 25, 25, 50 and progress 600 of max
     * 1000 give 60%; the running sums are 25, 50, 100, so index 2 is returned. If progress reaches
     * or passes the total, the last index is returned. With a max of 0 the progress counts as 0%.
     * The only caller checks that the track has more than one picture before calling.
     */
    private int getTrackImageIndex(int progress, int seekBarMax)
    {
        // Return the index of the image whose accumulated percentage duration ranges exceed the
        // percentage progress of the seek bar.
        float progressPercent = 0;
        if (seekBarMax != 0)
        {
            // The multiply is done in double, so a large progress value cannot overflow int before
            // the division.
            progressPercent = (float) ((progress * 100.0) / seekBarMax);
        }
        ArrayList<TrackPictureDataType> trackImageList =
                mCurrentProgramTrackPictureList.get(mCurrentTrackInProgram);
        float lastTrackImagePercent = 0;
        int imageIndex = 0;
        for (int imageIndexLoop = 0; imageIndexLoop < trackImageList.size (); imageIndexLoop++)
        {
            TrackPictureDataType trackImageData = trackImageList.get(imageIndexLoop);
            lastTrackImagePercent += trackImageData.getPercentageOfTrackDuration();
            if (progressPercent < lastTrackImagePercent)
            {
                return imageIndex;
            }
            imageIndex++;
        }
        return trackImageList.size() - 1;
    }
}
