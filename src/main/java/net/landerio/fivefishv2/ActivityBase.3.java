package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import java.util.ArrayList;
import java.util.Observer;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.NoFlingGallery;
import net.landerio.fivefishv2.widget.ResponsiveScrollView;
import net.landerio.fivefishv2.widget.SlidingDrawer;

/**
 * Base activity that owns the bottom player drawer, its play/pause, seek, skip and playback-speed
 * controls, and the track picture gallery and track list shown inside it. It listens for drawer,
 * seek bar, audio focus and playback completion events.
 */
public class ActivityBase extends AppCompatActivity
        implements
            SlidingDrawer.OnDrawerCloseListener,
            SlidingDrawer.OnDrawerOpenListener,
            SlidingDrawer.OnDrawerScrollListener,
            SeekBar.OnSeekBarChangeListener,
            AudioManager.OnAudioFocusChangeListener,
            MediaPlayer.OnCompletionListener,
            Observer {

    private static final String LOG_TAG;

    /**
     * Default speed is 1.0, which matches the playback_speed_1_00 menu item. The speed popup uses
     * this value to choose which item to check.
     */
    private float mPlaybackSpeed = (float) 1.0;

    private boolean mUserIsDraggingProgressThumb;
    private ImageButton mSkipForwardButton, mSkipBackwardButton;
    private ImageButton mPreviousTrackButton;
    private ImageButton mNextTrackButton;
    private ImageButton mPlayerSettingsButton;
    private NoFlingGallery mTrackPictureGallery;
    private RelativeLayout mTrackPictureLayout;
    private ListView mTrackListView;
    private TextView mTrackScriptTextView;
    private ImageButton mPlayerFullScreenButton;
    private ImageButton mPlayerOptionsMenuButton;
    private ClickableSlidingDrawer mBottomDrawer;
    private View mBottomDrawerFiller;
    private RelativeLayout mPlayerHandleWhenExpanded;
    private RelativeLayout mPlayerHandleWhenContracted;
    private RelativeLayout mPlayerControlsLayout;
    private RelativeLayout mPlayerContentLayout;

    // Labels
    private TextView mProgramAndLanguageInContractedPlayer;
    private TextView mProgramTitleInExpandedPlayer;
    private TextView mProgramLanguageInExpandedPlayer;
    private TextView mTrackTitleInContent;
    private TextView mTrackTitleInContractedPlayer;

    // Menu buttons
    private Button mStopButtonInContractedPlayer;

    // Dual-function play-pause buttons
    private ImageButton mPlayPauseButtonInContractedPlayer, mPlayPauseButtonInExpandedPlayer;
    /**
     * The drawable currently shown on each play/pause button is kept here so the two buttons can
     * be switched between play and pause images together.
     */
    private int mPlayPauseButtonDrawableResIdInContractedPlayer;
    private int mPlayPauseButtonDrawableResIdInExpandedPlayer;

    private ResponsiveScrollView mPlayerContentScrollView;
    private FrameLayout mPlayerContentFrame;

    private SeekBar mPlayerSeekBar;
    private ProgressBar mPlayerProgressBar;
    private TextView mPlayerCurrentPositionLabel;
    private TextView mPlayerTotalDurationLabel;
    private TextView mPlayerTimeSeparator;
    private ProgressBar mPlayerBufferingIndicator;

    /**
     * True while the buttons offer "play", meaning a click would start playback. False while they
     * offer "pause".
     */
    private boolean mPlayPauseShowsPlay;

    private ArrayList<TrackDownloadStatus> mTrackStatusList;

    private boolean mPlayerLayoutInProgress;

    private UserPreferencesV2.PlayerDisplayMode mPlayerDisplayMode
            = UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;

    PlayerTrackListAdapter mTrackListAdapter;


    /**
     * Every view below is looked up by id, so the activity's content view must already be set. A
     * missing id gives null, and the first call on that view throws.
     */
    @SuppressLint("NewApi")
    private void onCreatePlaybackHandling() {

        // Bottom drawer and track cover pages
        mBottomDrawer = (ClickableSlidingDrawer)findViewById(R.id.bottomDrawer);
        mBottomDrawerFiller = (View) findViewById(R.id.bottomDrawerFiller);
        mTrackPictureGallery = findViewById(R.id.trackPictureGallery);
        mTrackPictureLayout = findViewById(R.id.trackPictureLayout);
        mTrackListView = findViewById(R.id.trackList);
        mTrackScriptTextView = findViewById(R.id.trackTextView);

        mPlayerFullScreenButton = findViewById(R.id.player_full_screen_button);
        mPlayerOptionsMenuButton = findViewById(R.id.player_options_button);
        mPlayerHandleWhenContracted = findViewById(R.id.player_handle_contracted);
        mPlayerHandleWhenExpanded = findViewById(R.id.player_handle_drawer_open);
        mPlayerControlsLayout = findViewById(R.id.playerControlsLayout);
        mPlayerContentLayout = findViewById(R.id.playerContentLayout);

        // Labels
        mProgramAndLanguageInContractedPlayer = findViewById(R.id.textview_program_with_language);
        mProgramTitleInExpandedPlayer = findViewById(R.id.playerExpandedProgramname);
        mProgramLanguageInExpandedPlayer = findViewById(R.id.playerExpandedLanguage);
        mTrackTitleInContent = findViewById(R.id.playerControlsContentTrackTitle);
        mTrackTitleInContractedPlayer = findViewById(R.id.playerContentForwardTrackTitle);
        mPlayerContentScrollView = findViewById(R.id.playerContentScrollView);
        mPlayerContentFrame = findViewById(R.id.playerContentFrame);

        mPlayerSeekBar = findViewById(R.id.playerSeekBar);
        mPlayerProgressBar = findViewById(R.id.playerProgressBar);
        mPlayerCurrentPositionLabel = findViewById(R.id.playerCurrentPosition);
        mPlayerTotalDurationLabel = findViewById(R.id.playerTotalDuration);
        mPlayerTimeSeparator = findViewById(R.id.playerTimeSlash);
        mPlayerBufferingIndicator = findViewById(R.id.player_progress_bar);

        // Menu buttons
        mStopButtonInContractedPlayer = findViewById(R.id.bottomDrawerClose);
        mPlayPauseButtonInContractedPlayer = findViewById(R.id.less);
        mPlayPauseButtonInExpandedPlayer = findViewById(R.id.playerExpandedPlay);
        mPreviousTrackButton = findViewById(R.id.playerExpandedBack);
        mNextTrackButton = findViewById(R.id.playerExpandedForward);
        mPlayerSettingsButton = findViewById(R.id.playerExpandedSettings);
        mSkipForwardButton = findViewById(R.id.playerExpandedForward10s);
        mSkipBackwardButton = findViewById(R.id.playerExpandedBack5s);

        Utility.setGravityForLocale(mTrackTitleInContractedPlayer);
        Utility.setGravityForLocale(mProgramAndLanguageInContractedPlayer);
        Utility.setGravityForLocale(mProgramTitleInExpandedPlayer);
        Utility.setGravityForLocale(mProgramLanguageInExpandedPlayer);

        mBottomDrawer.setOnDrawerOpenListener(this);
        mBottomDrawer.setOnDrawerCloseListener(this);
        mBottomDrawer.setOnDrawerScrollListener(this);
        // The drawer starts closed and hidden. The contracted handle is the only player part
        // visible until playback is laid out.
        mBottomDrawer.close();
        mBottomDrawer.setVisibility(View.GONE);

        mBottomDrawerFiller.setVisibility(View.GONE);
        mPlayerHandleWhenContracted.setVisibility(View.VISIBLE);
        mPlayerHandleWhenExpanded.setVisibility(View.GONE);
        mTrackScriptTextView.setText("");
        mPlayerLayoutInProgress = false;
        // This must match the play drawables set below. Both start in the "play" state.
        mPlayPauseShowsPlay = true;

        mPlayerDisplayMode = UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;

        mPlayPauseButtonDrawableResIdInContractedPlayer = R.drawable.ic_baseline_play_arrow_24_white;
        mPlayPauseButtonDrawableResIdInExpandedPlayer = R.drawable.exo_ic_play_circle_filled;
        mPlayPauseButtonInContractedPlayer.setImageResource(mPlayPauseButtonDrawableResIdInContractedPlayer);
        mPlayPauseButtonInExpandedPlayer.setImageResource(mPlayPauseButtonDrawableResIdInExpandedPlayer);

        /*
            Hide player controls initially
         */
        mPlayerControlsLayout.setVisibility(View.INVISIBLE);
        mPlayerProgressBar.setVisibility(View.INVISIBLE);

        View.OnClickListener onPlayPauseClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean networkIsConnected = NetworkConnectivity.networkIsConnected(SystemInfoHelper.getAppContext());
                boolean curPlayRowIsDownloaded = false;
                int rowThatIsPlaying;

                // If there is no adapter or status list, or getRowThatIsPlaying() returns a
                // negative row, the track counts as not downloaded. Starting playback then needs a
                // network connection.
                if ((mTrackListAdapter != null) && (mTrackStatusList != null)) {
                    rowThatIsPlaying = mTrackListAdapter.getRowThatIsPlaying();
                    if (rowThatIsPlaying >= 0) {
                        curPlayRowIsDownloaded = mTrackListAdapter.getItem(rowThatIsPlaying).isTrackDownloaded();
                    }
                }

                // Only start playing when online or when the playing track is downloaded; pausing is always allowed
                if (networkIsConnected || (! mPlayPauseShowsPlay) || curPlayRowIsDownloaded) {
                    toggleBetweenPlayAndPause();
                }

            }
        };
        mPlayPauseButtonInContractedPlayer.setOnClickListener(onPlayPauseClicked);
        mPlayPauseButtonInExpandedPlayer.setOnClickListener(onPlayPauseClicked);

        // Create a listener only for devices that can support playback speeds (Android Marshmallow and newer)
        if (Build.VERSION.SDK_INT >= 23) {

            View.OnClickListener onPlaybackSpeedClicked = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // Set the style with RTL support
                    ContextThemeWrapper pme = new ContextThemeWrapper(ActivityBase.this, R.style.RtlAwarePopupMenu);
                    PopupMenu popup = new PopupMenu(pme, view);
                    popup.inflate(R.menu.playback_speed);

                    Menu playbackSpeedMenu = popup.getMenu();

                    // Get the index of the current playback speed and check it
                    int menuItemIndex = getPlaybackSpeedMenuIndex(popup, mPlaybackSpeed);
                    MenuItem thisItem = playbackSpeedMenu.getItem(menuItemIndex);
                    thisItem.setChecked(true);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            // Returning true marks the click as handled. Ids not listed here
                            // return false and leave the speed unchanged.
                            switch (item.getItemId()) {
                                case R.id.playback_speed_0_25:
                                    setPlaybackSpeed((float) 0.25);
                                    break;

                                case R.id.playback_speed_0_50:
                                    setPlaybackSpeed((float) 0.50);
                                    break;

                                case R.id.playback_speed_0_75:
                                    setPlaybackSpeed((float) 0.75);
                                    break;

                                case R.id.playback_speed_1_00:
                                    setPlaybackSpeed((float) 1.00);
                                    break;

                                case R.id.playback_speed_1_25:
                                    setPlaybackSpeed((float) 1.25);
                                    break;

                                case R.id.playback_speed_1_50:
                                    setPlaybackSpeed((float) 1.50);
                                    break;

                                case R.id.playback_speed_2_00:
                                    setPlaybackSpeed((float) 2.00);
                                    break;

                                default:
                                    return false;
                            }

                            return true;
                        }
                    });

                    // Update the menu item names
                    updatePlaybackSpeedMenuItemNames(ActivityBase.this, popup);

                    popup.show();
                }
            };

            mPlayerSettingsButton.setOnClickListener(onPlaybackSpeedClicked);
        } else {  // Hide - playback speed is only supported on Android Marshmallow and newer
            mPlayerSettingsButton.setVisibility(View.GONE);
        }

        mSkipForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 10000 matches the 10 s in the button id, and the back button's 5000 matches its
                // 5 s. The two skip sizes differ on purpose of the ids.
                skipForward(10000);

            }
        });

        mSkipBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipBackward(5000);
            }
        });

        mStopButtonInContractedPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doCmdClearPlayer();

            }
        });

        mPreviousTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                skipToPreviousTrack(false);

            }
        });
        // Holding the button skips back 2750 in steps driven by the timer. Returning true consumes
        // the long press, so releasing the button does not also run the click and jump to the
        // previous track.
        mPreviousTrackButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                skipBackward(2750);
                startSkipButtonDownTimer(false);
                return true;
            }
        });
        // Only ACTION_UP stops the repeating skip. Returning false lets the button's own click and
        // long-click handling still see every event.
        mPreviousTrackButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP){

                    // We're done skipping backwards
                    cancelSkipButtonDownTimer();
                }
                return false;
            }
        });

        mNextTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                skipToNextTrack();

            }
        });
        // Holding the button skips forward 2750 in steps driven by the timer. Returning true keeps
        // the release from also triggering skipToNextTrack().
        mNextTrackButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                skipForward(2750);
                startSkipButtonDownTimer(true);
                return true;
            }
        });
        mNextTrackButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP){

                    // We're done skipping forward
                    cancelSkipButtonDownTimer();
                }
                return false;
            }
        });

        View.OnClickListener onPlayFullScreen = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doCmdPlayFullScreen();

            }
        };

        mPlayerFullScreenButton.setOnClickListener(onPlayFullScreen);

        View.OnClickListener onDisplayPlayerOptions = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onDisplayPlayerOptionsMenu();

            }
        };

        mPlayerOptionsMenuButton.setOnClickListener(onDisplayPlayerOptions);

        mPlayerSeekBar.setOnSeekBarChangeListener(this);

        // No drag can be in progress before the seek bar listener has received any event.
        mUserIsDraggingProgressThumb = false;

        // The gallery sits under the player controls. Without this listener, swipes meant for the
        // seek bar or drawer handle would also page the gallery.
        mTrackPictureGallery.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                /*
                    When the player controls are visible and the touch is on the
                    seek bar or one of two other widgets inside them, the touch
                    is consumed so the gallery does not handle it.
                 */

                Log.d(LOG_TAG, "mTrackPictureGallery TOUCH: " + (motionEvent.getAction() & MotionEvent.ACTION_MASK));

                boolean playerControlsActive = false;
                boolean seekBarHit = false;
                boolean bottomDrawerHandleHit = false;
                boolean playerBackFillerHit = false;

                // These views are looked up again on every touch. A view hides the touch from the
                // gallery only if it is itself VISIBLE.
                View trackSeekBar = findViewById(R.id.playerSeekBar);
                View bottomDrawerHandle = findViewById(R.id.player_handle_drawer_ase);
                View playerBackFiller = findViewById(R.id.player_back_filler);

                // Each hit below also requires the touch to fall inside the visible controls
                // layout. Touches elsewhere always reach the gallery.
                if ((Utility.hitTest(mPlayerControlsLayout, motionEvent)) &&
                        (mPlayerControlsLayout.getVisibility() == View.VISIBLE)) {
                    playerControlsActive = true;
                }

                if ((playerControlsActive) && (Utility.hitTest(trackSeekBar, motionEvent)) &&
                        (trackSeekBar.getVisibility() == View.VISIBLE)) {
                    seekBarHit = true;
                }

                if ((playerControlsActive) && (Utility.hitTest(bottomDrawerHandle, motionEvent)) &&
                        (bottomDrawerHandle.getVisibility() == View.VISIBLE)) {
                    bottomDrawerHandleHit = true;
                }

                if ((playerControlsActive) && (Utility.hitTest(playerBackFiller, motionEvent)) &&
                        (playerBackFiller.getVisibility() == View.VISIBLE)) {
                    playerBackFillerHit = true;
                }

                if (seekBarHit || playerBackFillerHit || bottomDrawerHandleHit) {

                    Log.d(LOG_TAG, "mTrackPictureGallery TOUCH IGNORED: "
                            + playerControlsActive + "|" + seekBarHit
                            + "|" + playerBackFillerHit + "|" + bottomDrawerHandleHit);

                    // Consuming the event keeps the gallery from scrolling while the user drags
                    // the seek bar or drawer handle.
                    return true; // Do not send it on down the line
                }

                return false;               // Send it on down the line
            }
        });

        // Set the scroll listeners
        setScrollListeners();


        // Always clear this when activity is created
        FivefishV2Application.getInstance().setExpandPlayerOnNextResume(false);

    }


    private void onDestroyPlaybackHandling() {

        Log.d(LOG_TAG, "onDestroy_playbackHandling");

        // Adapters are detached on destroy so the gallery and list stop holding them after the
        // activity ends.
        mTrackPictureGallery.setAdapter(null);
        mTrackListView.setAdapter(null);

    }  // end onDestroyPlaybackHandling


}
