package net.landerio.fivefishv2;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.cast.MediaSeekOptions;
import java.util.ArrayList;
import java.util.Observer;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.UserPreferencesV2.PlayerDisplayMode;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.NoFlingGallery;
import net.landerio.fivefishv2.widget.ResponsiveScrollView;
import net.landerio.fivefishv2.widget.SlidingDrawer;

public class ActivityBase extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerScrollListener, SlidingDrawer.OnDrawerCloseListener, Observer {

	private static final String LOG_TAG = ActivityBase.class.getSimpleName();
	
	/**
	 * PictureWithTrackList is the mode used until another is set.
	 */
	private UserPreferencesV2.PlayerDisplayMode mPlayerDisplayMode = UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;
	private boolean mPlayerLayoutInProgress;
	
	// playback controls UI control references
	private ImageButton mPlayPauseButtonInContractedPlayer;
	private int mPlayPauseButtonDrawableResIdInContractedPlayer;
	private ImageButton mPlayPauseButtonInExpandedPlayer;
	private int mPlayPauseButtonDrawableResIdInExpandedPlayer;
	private ImageButton mPlayerFullScreenButton;
	private TextView mProgramAndLanguageInContractedPlayer;
	private TextView mTrackTitleInContractedPlayer;
	private TextView mTrackTitleInContent;
	private TextView mProgramTitleInExpandedPlayer;
	private TextView mProgramLanguageInExpandedPlayer;
	private ProgressBar mPlayerProgressBar;
	private SeekBar mPlayerSeekBar;
	private TextView mPlayerCurrentPositionLabel;
	private TextView mPlayerTimeSeparator;
	private TextView mPlayerTotalDurationLabel;
	
	// the SlidingDrawer that contains the track listing
	private ClickableSlidingDrawer mBottomDrawer;
	
	private ArrayList<TrackDownloadStatus> mTrackStatusList;
	
	// player controls content pane references
	private ResponsiveScrollView mPlayerContentScrollView;
	private RelativeLayout mTrackPictureLayout;
	private NoFlingGallery mTrackPictureGallery;
	private PlayerDetailAdapter mTrackPictureGalleryAdapter;
	private ListView mTrackListView;
	PlayerTrackListAdapter mTrackListAdapter;
	private boolean mIsMeasuringListViewHeight = false;
	private TextView mTrackScriptTextView;
	private String mCurrentCategoryPictureFileName;
	private String mCurrentProgramPictureFileName;
	
	private int mProgressLevel = 0;
	private float mPlaybackSpeed = 1.0f;
	
	private Playable mCurrentPlayable;
	
	private void layoutPlayerBasedOnDisplayMode() {
		
		Log.d(LOG_TAG, "layoutPlayerBasedOnDisplayMode called");
		// Cleared only in the delayed runnable below; if the drawer never reports layout
		// completion, this stays true.
		mPlayerLayoutInProgress = true;
		mPlayerFullScreenButton.setVisibility(View.VISIBLE);
		mTrackPictureLayout.setVisibility(View.VISIBLE);
		mPlayerContentScrollView.setVisibility(View.VISIBLE);
		
		mTrackListView.setVisibility(
				(mPlayerDisplayMode == PlayerDisplayMode.PictureWithTrackList) ? View.VISIBLE : View.GONE);

		mTrackScriptTextView.setVisibility(
				(mPlayerDisplayMode == PlayerDisplayMode.PictureWithScript) ? View.VISIBLE : View.GONE);
		
		// keep the gallery's script display in step with the current display mode
		if (mTrackPictureGalleryAdapter != null) {
			// The adapter is notified only when the script setting actually changes, which avoids
			// redrawing the gallery on every layout.
			boolean shouldDisplayScript = shouldDisplayScriptInGallery();
			if (shouldDisplayScript != mTrackPictureGalleryAdapter.getDisplayScript()) {
				mTrackPictureGalleryAdapter.setDisplayScript(shouldDisplayScript);
				mTrackPictureGalleryAdapter.notifyDataSetChanged();
			}
		}
		
		// This overrides the mode-based visibility above, so a closed drawer always hides the
		// track list, even in PictureWithTrackList mode.
		if (!mBottomDrawer.isOpened()) {
			Log.d(LOG_TAG, "layoutPlayerBasedOnDisplayMode hides track listview");
			mTrackListView.setVisibility(View.GONE);
		}
		
		// once the drawer has been laid out, reposition the track list and resize the controls overlay
		mBottomDrawer.setOnLayoutCompleteListener(new SlidingDrawer.OnLayoutCompleteListener() {
			
			@Override
			public void onLayoutComplete() {
				Log.d(LOG_TAG, "mBottomDrawer.onLayoutComplete called");
				// The listener is removed before anything else, so it fires only once for each
				// call to layoutPlayerBasedOnDisplayMode.
				mBottomDrawer.setOnLayoutCompleteListener(null);
				// Posting 200 ms after layout completes is what clears mPlayerLayoutInProgress, so
				// the flag set at the start of this method stays true until this delayed runnable
				// runs.
				mBottomDrawer.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollCurrentTrackIntoViewIfAppropriate();
						resizeControlsOverlay();
						showControlsAndRestartTimer(false);
						mPlayerLayoutInProgress = false;
					}
				}, 200);
			}
			
		});
	}
	
	private void toggleBetweenPlayAndPause() {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.TOGGLE_PLAY");
		PlaybackService.passIntentToService(ActivityBase.this, context, i);
		// Passing the current flag flips the button before the service answers: showing play
		// (true) switches it to pause, and the reverse.
		updatePlayPauseInUI(mPlayPauseShowsPlay);
	}
	
	/**
	 * True while the buttons show the play icon, which means nothing is playing from the UI's
	 * point of view.
	 */
	private boolean mPlayPauseShowsPlay;
	
	private void sendPlayerStatusRequest() {
		Context context = getApplicationContext();
		if (PlaybackService.isServiceRunningAndAppInForeground()) {
			Intent i = new Intent(context, PlaybackService.class);
			i.setAction("net.landerio.fivefishv2.playbackservice.STATUS");
			PlaybackService.passIntentToService(ActivityBase.this, context, i);
		} else {
			Intent i = new Intent("net.landerio.fivefishv2.playbackservice.CHANGE");
			// When the service is not running or the app is in the background, a local CHANGE
			// broadcast with no playable is sent instead. Receivers then see the same reply shape
			// as a real status answer, flagged as caused by a status request.
			i.putExtra("PLAYABLE_TYPE", (Parcelable) null);
			i.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST", true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
	}
	
	private void setPlaybackSpeed(float speed) {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.SET_PLAYBACK_SPEED");
		i.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", speed);
		PlaybackService.passIntentToService(ActivityBase.this, context, i);
		// Records the requested speed once the intent has been sent, without waiting for the
		// service to confirm it.
		mPlaybackSpeed = speed;
	}	

	private void skipBackward(final int msecToSkip) {
		// post this call to the handler, so that it runs on the main UI thread
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {				
				// Based on the seek bar progress, which is handled here in milliseconds, not on a
				// new query of the player.
				int position = mPlayerSeekBar.getProgress() - msecToSkip;
				// A connected cast session takes the seek instead of the local service.
				// RESUME_STATE_UNCHANGED keeps the current play or pause state.
				if (CastEventsReceiver.getRemoteMediaClient() != null) {
					MediaSeekOptions options = new MediaSeekOptions.Builder()
					.setPosition(position)
					.setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
					.build();
					CastEventsReceiver.getRemoteMediaClient().seek(options);
				} else {
					Context context = getApplicationContext();
					Intent i = new Intent(context, PlaybackService.class);
					i.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
					i.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", position);
					PlaybackService.passIntentToService(null, context, i);
				}
			}
		});
	}
	
	private void skipForward(final int msecToSkip) {
		// post this call to the handler, so that it runs on the main UI thread
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {				
				// Same rules as skipBackward, with the offset added.
				int position = mPlayerSeekBar.getProgress() + msecToSkip;
				if (CastEventsReceiver.getRemoteMediaClient() != null) {
					MediaSeekOptions options = new MediaSeekOptions.Builder()
					.setPosition(position)
					.setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
					.build();
					CastEventsReceiver.getRemoteMediaClient().seek(options);
				} else {
					Context context = getApplicationContext();
					Intent i = new Intent(context, PlaybackService.class);
					i.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
					i.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", position);
					PlaybackService.passIntentToService(null, context, i);
				}
			}
		});
	}
	
	private void skipToPreviousTrack(boolean isFromUser) {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.PLAYPREVIOUS");
		// The user flag is sent as the force-previous extra.
		i.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_FORCE_PREV_TRACK", isFromUser);
		PlaybackService.passIntentToService(ActivityBase.this, context, i);
	}	

	private void skipToNextTrack() {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.PLAYNEXT");
		PlaybackService.passIntentToService(ActivityBase.this, context, i);
	}		

	private void skipToTrack(int trackIndex, boolean startPlaying) {
		Context context = getApplicationContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction("net.landerio.fivefishv2.playbackservice.SET_TRACK_INDEX");
		i.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_INDEX", trackIndex);
		i.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", startPlaying);
		PlaybackService.passIntentToService(this, context, i);
	}
	
	private ArrayList<TrackDataType> mCurrentProgramTracksList;
	private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;
	private int mCurrentTrackInProgram;
	private int mCurrentTrackImageIndex;

	String mCurrentProgramId;

	private void clearPlayer() {
		mPlayPauseButtonDrawableResIdInContractedPlayer = R.drawable.ic_baseline_play_arrow_24_white;
		mPlayPauseButtonDrawableResIdInExpandedPlayer = R.drawable.exo_ic_play_circle_filled;
		mPlayPauseButtonInContractedPlayer.setImageResource(R.drawable.ic_baseline_play_arrow_24_white);
		mPlayPauseButtonInExpandedPlayer.setImageResource(mPlayPauseButtonDrawableResIdInExpandedPlayer);
		mPlayPauseShowsPlay = true;
		// Empty names make the title views show the placeholder text.
		setProgramAndTrackTitleText(false, "", "", "");
		setPlayerContentVisibility(false);
		mPlayerCurrentPositionLabel.setText("");
		mPlayerTotalDurationLabel.setText("");
		mPlayerTimeSeparator.setVisibility(View.GONE);
		mPlayerSeekBar.setProgress(0);
		mPlayerSeekBar.setSecondaryProgress(0);
		// A max of 0 leaves the hidden seek bar with no range until a new track sets one.
		mPlayerSeekBar.setMax(0);
		mPlayerSeekBar.setVisibility(View.GONE);
		mPlayerProgressBar.setProgress(0);
		mPlayerProgressBar.setSecondaryProgress(0);
		mPlayerProgressBar.setMax(0);
		mPlayerProgressBar.setVisibility(View.INVISIBLE);
		mCurrentPlayable = null;
		mCurrentProgramId = null;
		mCurrentCategoryPictureFileName = null;
		mCurrentProgramPictureFileName = null;
		mCurrentProgramTracksList = null;
		mCurrentProgramTrackPictureList = null;
		// -1 marks no current track, so the next setup call treats any real index as a change.
		mCurrentTrackInProgram = -1;
		mCurrentTrackImageIndex = -1;
		supportInvalidateOptionsMenu();
	}

	private void setupPlayerUIForCurrentProgramAndTrack() {
		if ((mCurrentPlayable != null) && (mCurrentPlayable.getProgramId() != null)) {
			
			setProgramAndTrackTitleText(false,
				mCurrentPlayable.getProgramName(),
				mCurrentPlayable.getTitle(),
				mCurrentPlayable.getLanguageName());
			
			setPlayerContentVisibility(true);
			
			// determine position of current track within the tracks list of the current program
			int trackId = mCurrentPlayable.getTrackId();
			int index = getTrackIndexFromId(trackId);
			// Gallery, list, script, scrolling and saved preferences are refreshed only when the
			// track index changes. A repeat call for the same track updates only the titles.
			if (index != mCurrentTrackInProgram) {
				
				// update the image gallery participating in the playable UI
				if (mTrackPictureGallery != null) {
					if (index != mTrackPictureGallery.getSelectedItemPosition()) {
						mTrackPictureGallery.setSelection(index);
					}
				}
				
				// update the track listview participating in the playable UI
				if (mTrackListAdapter != null) {
					mTrackListAdapter.setRowThatIsPlaying(index);
				}
				
				mCurrentTrackInProgram = index;
				// The picture index restarts for each new track.
				mCurrentTrackImageIndex = -1;
				
				mTrackListView.invalidateViews();
				setTrackScriptText(index);
				
				// determine if we should scroll the new track to the top for user convenience
				scrollScriptToTopIfAppropriate();
				
				// determine if we should scroll the new track to view for user convenience
				scrollCurrentTrackIntoViewIfAppropriate();
					
				resizeControlsOverlay();
				UserPreferencesV2.getInstance().setCurrentPlayingProgramTrackIndex(mCurrentTrackInProgram);
				// Saved position restarts at 0 whenever the track changes.
				UserPreferencesV2.getInstance().setCurrentPlayingProgramPos(0, trackId);
			}
			
		} else {
			setProgramAndTrackTitleText(false, "", "", "");
		}
	}
	
	// Sizes the controls overlay to match the current track picture's dimensions and padding.
	// In landscape mode the height comes from the icon row layout instead.
	private void resizeControlsOverlay() {
		
		Log.d(LOG_TAG, "resizeControlsOverlay");
		
		if (mTrackPictureGalleryAdapter == null) {
			return;
		}
		
		int imageHeight = mTrackPictureGalleryAdapter.getImageHeight();
		int imageWidth = mTrackPictureGalleryAdapter.getImageWidth();
		int imageHorizPadding = mTrackPictureGalleryAdapter.getImageHorizPadding();
		int imageVertPadding = mTrackPictureGalleryAdapter.getImageVertPadding();
		
		if (deviceIsInLandscapeMode()) {
			RelativeLayout iconRowLayout = (RelativeLayout) findViewById(R.id.control_layout);
			if (iconRowLayout == null) return;
			// In landscape the overlay height follows the measured icon row, and vertical margins
			// are dropped.
			imageHeight = iconRowLayout.getMeasuredHeight();
			imageVertPadding = 0;
		}
		
		RelativeLayout controlsOverlay = (RelativeLayout) findViewById(R.id.controls_overlay);
		if (controlsOverlay == null) return;
		
		// Layout params are applied only when every measurement is usable. Otherwise the overlay
		// keeps its previous size and margins.
		if ((imageHeight > 0) && (imageWidth > 0) && (imageHorizPadding >= 0) && (imageVertPadding >= 0)) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlsOverlay.getLayoutParams();
			lp.height = imageHeight;
			lp.width = imageWidth;
			lp.leftMargin = imageHorizPadding;
			lp.rightMargin = imageHorizPadding;
			lp.topMargin = imageVertPadding;
			lp.bottomMargin = imageVertPadding;
			controlsOverlay.setLayoutParams(lp);
		}
		
	}
	
	private void scrollCurrentTrackIntoViewIfAppropriate() {
		
		// check for valid criteria that would allow this
		if (mCurrentProgramTracksList == null) {
			return;
		}
		
		if (mCurrentProgramTracksList.size() == 0) {
			return;
		}
		
		if (mPlayerDisplayMode == PlayerDisplayMode.PictureWithTrackList) {
			
			// here we use the list view as a proxy for a positioning element on the scroll view
			// first determine relative position of row as a ratio of height: index/count
			int count = mCurrentProgramTracksList.size();
			int height = mTrackListView.getMeasuredHeight();
			// Assumes equal row heights and truncates, e.g. height 610 over 4 tracks gives 152 per
			// row, so track 3 scrolls to 456.
			int rowHeight = height / count;
			int scrollYPos = (mCurrentTrackInProgram * rowHeight);
			mPlayerContentScrollView.smoothScrollTo(0, scrollYPos);
		}
	}
	
	private void scrollScriptToTopIfAppropriate() {
		if (mPlayerDisplayMode == PlayerDisplayMode.PictureWithScript) {
			mPlayerContentScrollView.scrollTo(0, 0);
		}
	}


	private void updatePlayPauseInUI(boolean playPlayableNow) {
		
		// update display of current playing track in listview
		if ((playPlayableNow == mPlayPauseShowsPlay) && (mPlayerDisplayMode == PlayerDisplayMode.PictureWithTrackList)) {
			mTrackListView.invalidateViews();
		}
		
		// Calculate new image and values to hold the settings for:
		// - the drawable resource to present for the expanded player
		// - the drawable resource to present for the contracted player
		int imageResId, expandedImageResId;
		if (playPlayableNow) {
			mPlayPauseShowsPlay = false;
			imageResId = R.drawable.ic_baseline_pause_24_white;
			expandedImageResId = R.drawable.exo_ic_pause_circle_filled;
		} else {
			mPlayPauseShowsPlay = true;
			imageResId = R.drawable.ic_baseline_play_arrow_24_white;
			expandedImageResId = R.drawable.exo_ic_play_circle_filled;
		}
		
		// determine if the play button should be disabled - iff the network is not available
		// and the current track is not downloaded
		boolean networkIsAvailable = NetworkConnectivity.networkIsConnected(ActivityBase.this);
		boolean currentTrackIsDownloaded = false;
		if ((mTrackListAdapter != null) && (mTrackStatusList != null)) {
			int trackIndex = mTrackListAdapter.getRowThatIsPlaying();
			int count = mTrackListAdapter.getCount();
			// The row index must fit both the adapter and the status list, since their sizes are
			// not kept equal here.
			if ((trackIndex >= 0) && (trackIndex < count) && (trackIndex < mTrackStatusList.size())) {
				currentTrackIsDownloaded = mTrackListAdapter.getItem(trackIndex).isTrackDownloaded();
			}
		}		
		// Only the play icon can be disabled, when the track is neither downloaded nor reachable
		// over the network. The pause icon is always enabled.
		boolean enablePlayButton = (mPlayPauseShowsPlay) ? ((currentTrackIsDownloaded) || (networkIsAvailable)) : true;
		if (!enablePlayButton) {
			imageResId = R.drawable.ic_baseline_play_disabled_24_white;
			expandedImageResId = R.drawable.ic_baseline_play_disabled_24_white;
		}
		
		// only update the buttons when the drawable has changed
		if (imageResId != mPlayPauseButtonDrawableResIdInContractedPlayer) {
			mPlayPauseButtonDrawableResIdInContractedPlayer = imageResId;
			mPlayPauseButtonDrawableResIdInExpandedPlayer = expandedImageResId;
			mPlayPauseButtonInContractedPlayer.setImageResource(imageResId);
			mPlayPauseButtonInExpandedPlayer.setImageResource(mPlayPauseButtonDrawableResIdInExpandedPlayer);
		}
	}

	private void resumeLocalPlaybackAfterCastChange(final String programId, final boolean startPlayingIfReady) {
		
		Log.d(LOG_TAG, "resumeLocalPlaybackAfterCastChange: programId=" + programId + ", startPlaying=" + startPlayingIfReady);
		
		Thread t = new Thread() {
			@Override
			public void run() {
				// The database load runs off the UI thread at background priority.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				final ProgramDataType program = ProgramDataType.loadFromDatabase(ActivityBase.this, programId);
				// Checked after the slow database load, so a finished activity does not start
				// playback.
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// Checked again on the UI thread, because the activity can finish between
						// posting and running.
						if (isFinishing()) {
							return;
						}
						if (ProgramCommon.canPlayProgram(program)) {
							ProgramCommon.playProgram(ActivityBase.this, program, startPlayingIfReady);
						}
					}
				});
			}
		};
		t.start();
	}

	private void resizeTrackListView() {
		mTrackListView.post(new Runnable() {
			public void run() {
				// The flag is true only during the synchronous measurement inside this posted
				// runnable.
				mIsMeasuringListViewHeight = true;
				Utility.setListViewHeightBasedOnChildren(mTrackListView);
				mIsMeasuringListViewHeight = false;
			}
		});
	}
	
	private void setProgramAndTrackTitleText(boolean showPlaceholderText, String programName, String trackName, String languageName) {

		// Shows the loading text while a program data task exists, even if the caller did not ask
		// for placeholder text.
		String placeholderText = (showPlaceholderText || (mLoadPlayerProgramDataTask != null)) ?
				getString(R.string.msg_loading_ellipses):
					getString(R.string.msg_select_track);
				
		// An empty program name means no program. programName must not be null.
		if (programName.length() == 0) {
			mProgramAndLanguageInContractedPlayer.setText("");
			mProgramLanguageInExpandedPlayer.setText("");
			mProgramTitleInExpandedPlayer.setText("");
			mTrackTitleInContent.setText(placeholderText);
			mTrackTitleInContractedPlayer.setText(placeholderText);
		} else {
			mProgramAndLanguageInContractedPlayer.setText(programName + " - " + languageName);
			mProgramLanguageInExpandedPlayer.setText(languageName);
			mProgramTitleInExpandedPlayer.setText(programName);
			mTrackTitleInContent.setText(trackName);
			mTrackTitleInContractedPlayer.setText(trackName);
		}
		
		enableMarquees(true);
	}
	
	public void enableMarquees(boolean enableMarquees) {
		// Marquees stay off while mProgressLevel is above zero or the contracted label is blank. A
		// TextView marquee scrolls only while it is selected.
		if ((mProgressLevel > 0) || (mProgramAndLanguageInContractedPlayer.getText().toString().trim().length() == 0)) {
			enableMarquees = false;
		}
		Log.d(LOG_TAG, "enablesMarquees: " + enableMarquees);
		mProgramAndLanguageInContractedPlayer.setSelected(enableMarquees);
		mProgramLanguageInExpandedPlayer.setSelected(enableMarquees);
		mProgramTitleInExpandedPlayer.setSelected(enableMarquees);
		mTrackTitleInContent.setSelected(enableMarquees);
		mTrackTitleInContractedPlayer.setSelected(enableMarquees);
	}

	
	private LoadPlayerProgramDataTask mLoadPlayerProgramDataTask;
}
