/*
 * Plays a list of media URIs from the launching intent in a fullscreen ExoPlayer, and while the
 * user drags the time bar it shows a muted, low-resolution second player as a frame preview above
 * it. Intent extras are turned into media items by createMediaItemsFromIntentData,
 * initializePlayer builds the main player from them, and initVideoPreview builds the preview
 * player from the same items or from a separately downloaded local file. Players are created and
 * released in onStart/onStop on API above 23 and in onResume/onPause otherwise, and releasePlayer
 * saves track parameters and position into fields that the next initializePlayer and
 * onSaveInstanceState reuse. Lifecycle and listener callbacks feed onLogworthyPlayerTransition,
 * which times each stretch of playback and reports it per media id.
 */
package net.landerio.fivefishv2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;

/**
 * A fullscreen activity to play audio or video using ExoPlayer.
 */
public class VideoExoPlayerActivity
        extends Activity
        implements StyledPlayerView.ControllerVisibilityListener, TimeBar.OnScrubListener
{
	private static final String LOG_TAG = "VideoExoPlayerActivity";

	protected StyledPlayerView mPlayerView;
    protected StyledPlayerView mPreviewPlayerView;
	private ImageButton mCloseButton;
	private TextView mMediaItemTitleTextView;
	private ExoPlayer mPlayer;
	protected LinearLayout mDebugRootView;
	protected TextView mDebugTextView;
	/**
	 * Kept outside the player so the user's track choices survive release and recreation;
	 * refreshed from the live player by updateTrackSelectorParameters and stored in the
	 * saved-state bundle.
	 */
	private DefaultTrackSelector.Parameters mTrackSelectionParameters;
	private boolean mStartAutoPlay;
	/**
	 * C.INDEX_UNSET means no item to resume at, so initializePlayer falls back to the intent's
	 * "UriIndex" and, if that is also unset, lets setMediaItems reset to the start.
	 */
	private int mStartItemIndex = C.INDEX_UNSET;
	private long mStartPosition = 0;
	private MediaTypes mMediaType;
	/**
	 * Starts true but is recomputed from the URI list; it picks the HTTP or default data source
	 * and is passed along with every play event.
	 */
	private boolean mIsStreaming;
	private String mProgramId;
	private String mCopyrightKey;
	private String mAgency;
	/**
	 * Parallel to the media items by index; play events are only logged for indices inside this
	 * list.
	 */
	private ArrayList<String> mMediaItemIds;
	private long mTimePlaybackCommenced;
	private boolean mIsPlaying;
	private long mTotalMediaLengthInMilliseconds = C.TIME_UNSET;
	private EventLoggingInfo mLoggingInfo;
	/**
	 * Index of the item being timed, or -1 after playback stopped; bounds-checked before it is
	 * used against mMediaItemIds.
	 */
	private int mCurrentItemIndex;
	/**
	 * Offset added to the player's item index when saving recent programs, e.g. offset 3 with item
	 * 2 playing stores track 5.
	 */
	private int mTrackIndexOfFirstUri;
	private ArrayList<MediaItem> mMediaItems;
	private ArrayList<String> mMediaItemTitles;
	/**
	 * Shared with the preview player whenever the preview streams the same items rather than a
	 * local file.
	 */
	private DataSource.Factory mDataSourceFactory;
	private ExoPlayer mPreviewPlayer;
	/**
	 * Set on the UI thread only after the preview download succeeds and the file exists; reset to
	 * null each time media items are built.
	 */
	private String mLocalFileForVideoPreview = null;
	private boolean mSavePlayWhenReady;
	/**
	 * While true, onLogworthyPlayerTransition ignores changes, so the pause forced by scrubbing is
	 * not reported as a stop.
	 */
	private boolean mIsScrubbing = false;
	/**
	 * Duration used to turn a scrub position into a fraction of the time bar; set whenever
	 * playback becomes ready or timing restarts.
	 */
	private long mLastDurationSeen;
	protected View mTimeBarView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(LOG_TAG, "onCreate");
		// Window features must be requested before setContentView adds content, so this comes
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_exoplayer);

		Utility.setWindowFullscreen(this);

		mDebugRootView = findViewById(R.id.controls_root);
		mDebugTextView = findViewById(R.id.debug_text_view);
		mMediaItemTitleTextView = findViewById(R.id.mediaItemTitleTextView);
		mCloseButton = findViewById(R.id.closeButton);
		mPlayerView = findViewById(R.id.player_view);
		mPreviewPlayerView = findViewById(R.id.video_preview_view);
		mPlayerView.setControllerVisibilityListener(this);
		mTimeBarView = findViewById(R.id.exo_progress);

		// Same view as mTimeBarView, registered so scrub callbacks drive the preview; skipped if
		// the layout has no such bar.
		TimeBar scrubber = (TimeBar) findViewById(R.id.exo_progress);
		if (scrubber != null)
			scrubber.addListener(this);

		mCloseButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finish();
					}
				}
		);

		// Hidden until the controller becomes visible; onVisibilityChanged toggles it together
		// with the title.
		mCloseButton.setVisibility(View.GONE);

		mPlayerView.requestFocus();

		// MediaTypes.valueOf throws when the "MediaType" extra is missing or not a constant name,
		// so callers must always supply it.
		mMediaType = MediaTypes.valueOf(getIntent().getStringExtra("MediaType"));
		// Provisional; createMediaItemsFromIntentData overwrites it from the actual URIs.
		mIsStreaming = true;
		mProgramId = getIntent().hasExtra("ProgramId") ? getIntent().getStringExtra("ProgramId") : null;
		mCopyrightKey = getIntent().hasExtra("CopyrightKey") ? getIntent().getStringExtra("CopyrightKey") : null;
		mAgency = getIntent().hasExtra("Agency") ? getIntent().getStringExtra("Agency") : null;

		mStartAutoPlay = true;
		if (savedInstanceState != null)
		{
			Log.d(LOG_TAG, "onCreate: restoreInstanceState");
			// Restores the track choices and resume point saved by onSaveInstanceState so the
			// rebuilt player continues where it was.
			mTrackSelectionParameters = DefaultTrackSelector.Parameters.CREATOR.fromBundle(savedInstanceState.getBundle("track_selection_parameters"));
			mStartAutoPlay = savedInstanceState.getBoolean("auto_play");
			mStartItemIndex = savedInstanceState.getInt("item_index");
			mStartPosition = savedInstanceState.getLong("position");
		}
		else
		{
			mTrackSelectionParameters = new DefaultTrackSelector.ParametersBuilder(this).build();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(LOG_TAG, "onConfigurationChanged");
		UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);
		super.onConfigurationChanged(newConfig);

		Utility.setWindowFullscreen(this);
	}

	@Override
	public void onStart()
	{
		Log.d(LOG_TAG, "onStart");
		super.onStart();

		// On API 24 and above the player exists from onStart to onStop, keeping video visible in
		// multi-window while paused; older versions use onResume and onPause instead.
		if (Util.SDK_INT > 23)
		{
			initializePlayer();
			initVideoPreview(false);
			if (mPlayerView != null)
				mPlayerView.onResume();
		}

		// Paired with endSession in onStop using the returned info object.
		mLoggingInfo = FBATrackingHelper.getInstance().startSession(LOG_TAG, this);
	}

	@Override
	public void onResume()
	{
		Log.d(LOG_TAG, "onResume");
		super.onResume();

		// Also rebuilds when no player exists, e.g. when an earlier initializePlayer found no
		// media items and returned false.
		if ((Util.SDK_INT <= 23) || (mPlayer == null))
		{
			initializePlayer();
			initVideoPreview(false);
			if (mPlayerView != null)
				mPlayerView.onResume();
		}

		// Passing false lets an already playing player start a fresh timing stretch, but is
		// ignored while buffering.
		onLogworthyPlayerTransition(false);
	}

	@Override
	public void onPause()
	{
		Log.d(LOG_TAG, "onPause");
		super.onPause();

		// Passed as a media transition so buffering cannot suppress it; if playing, the elapsed
		// time of the current item is logged and timing restarts, then clearing mIsPlaying makes
		// onResume begin a new stretch.
		onLogworthyPlayerTransition(true);
		mIsPlaying = false;

		if (Util.SDK_INT <= 23)
		{
			if (mPlayerView != null)
				mPlayerView.onPause();
			releasePlayer();
		}
	}

	@Override
	public void onStop()
	{
		Log.d(LOG_TAG, "onStop");
		super.onStop();

		if (Util.SDK_INT > 23)
		{
			if (mPlayerView != null)
				mPlayerView.onPause();
			releasePlayer();
		}

		FBATrackingHelper.getInstance().endSession(LOG_TAG, this, mLoggingInfo);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.d(LOG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// Pulls fresh values from a live player first; if it was already released, the fields
		// still hold what releasePlayer captured.
		updateTrackSelectorParameters();
		updateStartPosition();
		outState.putBundle("track_selection_parameters", mTrackSelectionParameters.toBundle());
		outState.putBoolean("auto_play", mStartAutoPlay);
		outState.putInt("item_index", mStartItemIndex);
		outState.putLong("position", mStartPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.d(LOG_TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);

		// Defaults to false here, unlike onCreate which starts with auto-play on.
		mStartAutoPlay = savedInstanceState.getBoolean("auto_play", false);
		mStartItemIndex = savedInstanceState.getInt("item_index");
		mStartPosition = savedInstanceState.getLong("position");
	}

	// Activity input

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The player view gets the first chance at keys such as media buttons; the activity
		// handles only what it declines.
		return mPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	private class PlayerEventListener implements Player.Listener
	{
		@Override
		public void onEvents(Player player, Player.Events events)
		{
			for (int eventIndex = 0; eventIndex < events.size(); ++eventIndex)
				events.get(eventIndex);

			// Keep the recent-programs entry up to date with the current item and position
			if (mProgramId != null)
				UserPreferencesV2.getInstance().addToRecentPrograms(mProgramId, mTrackIndexOfFirstUri + player.getCurrentMediaItemIndex(), (int) player.getContentPosition());
		}

		@Override
		public void onIsPlayingChanged(boolean isPlaying)
		{
			onLogworthyPlayerTransition(false);
		}

		@Override
		public void onPlaybackStateChanged(@Player.State int playbackState)
		{
			if (playbackState == Player.STATE_READY)
			{
				// Duration is only known once ready; both the logged total and the scrub-fraction
				// divisor come from it.
				mTotalMediaLengthInMilliseconds = mPlayer.getDuration();
				mLastDurationSeen = mPlayer.getDuration();
			}

			// Reaching the end closes the activity rather than leaving a finished player on
			// screen.
			if (playbackState == Player.STATE_ENDED)
			{
				if (mProgramId != null)
				{
					mPlayer.seekTo(0);	// Rewind so the saved position for this program starts from the beginning
				}
				VideoExoPlayerActivity.this.finish();
			}
		}

		@Override
		public void onPlayerError(PlaybackException error)
		{
			Log.d(LOG_TAG, "onPlayerError: " + error.getErrorCodeName());
			// A stream that fell behind its live window is moved to the default position and
			// prepared again; every other error is only logged.
			if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
			{
				mPlayer.seekToDefaultPosition();
				mPlayer.prepare();
			}
		}

		@Override
		public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason)
		{
			Log.d(LOG_TAG, "onPositionDiscontinuity: oldPosition=" + oldPosition.positionMs + ", newPosition=" + newPosition.positionMs);
			Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
		}

		@Override
		public void onMediaItemTransition(MediaItem mediaItem, int reason)
		{
			Log.d(LOG_TAG, "onMediaItemTransition: " + mediaItem.mediaId);
			Player.Listener.super.onMediaItemTransition(mediaItem, reason);

			// The title is only refreshed while shown; onVisibilityChanged sets it when the
			// controller appears.
			if (mMediaItemTitleTextView.getVisibility() == View.VISIBLE)
			{
				int currentMediaItemIndex = mPlayer.getCurrentMediaItemIndex();
				if (mMediaItemTitles != null && currentMediaItemIndex < mMediaItemTitles.size())
				{
					String title = mMediaItemTitles.get(currentMediaItemIndex);
					mMediaItemTitleTextView.setText(title);
				}
			}

			// True so the item that just finished is logged and timing restarts on the new one.
			onLogworthyPlayerTransition(true);
		}
	}

	/**
	 * Returns false with mPlayer left null when the intent yields no media items, which lets
	 * onResume try again later.
	 */
	protected boolean initializePlayer()
	{
		Intent localIntent = getIntent();
		if (mPlayer == null)
		{
			mMediaItems = createMediaItemsFromIntentData(localIntent);

			if (mMediaItems.isEmpty())
				return false;

			// HTTP sources allow redirects between http and https; non-streaming lists use the
			// default source, which handles local and content URIs.
			if (mIsStreaming)
				mDataSourceFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
			else
				mDataSourceFactory = new DefaultDataSource.Factory(/* context */ this);
			DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(/* dataSourceFactory */ mDataSourceFactory);

			DefaultTrackSelector trackSelector = new DefaultTrackSelector(/* context */ this);
			mPlayer = new ExoPlayer.Builder(/* context */ this)
					.setMediaSourceFactory(mediaSourceFactory)
					.setTrackSelector(trackSelector)
					.build();
			// Reapplies track choices carried over from a previous player or from saved state.
			mPlayer.setTrackSelectionParameters(mTrackSelectionParameters);
			mPlayer.addListener(new PlayerEventListener());
			mPlayer.addAnalyticsListener(new EventLogger());
			mPlayer.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus */ true);
			mPlayer.setPlayWhenReady(mStartAutoPlay);
			mPlayerView.setPlayer(mPlayer);
			mDebugTextView.setVisibility(View.GONE);
		}

		// Read on every call, so the intent's choice applies to both new and reused players.
		mPlayer.setPauseAtEndOfMediaItems(localIntent.getBooleanExtra("PauseAtEndOfMediaItems", false));

		// Fall back to the intent's start item and position unless they were restored or saved earlier
		if (mStartItemIndex == C.INDEX_UNSET)
			mStartItemIndex = localIntent.getIntExtra("UriIndex", C.INDEX_UNSET);

		if (mStartPosition == 0)
			mStartPosition = localIntent.getIntExtra("StartPosition", 0);

		// Read fresh each time; only used when saving recent programs.
		mTrackIndexOfFirstUri = localIntent.getIntExtra("TrackIndexOfFirstUri", 0);

		// Seeking before setMediaItems and passing resetPosition false keeps that seek; with no
		// start index the list plays from its first item's default position.
		boolean haveStartPosition = (mStartItemIndex != C.INDEX_UNSET);
		if (haveStartPosition)
			mPlayer.seekTo(mStartItemIndex, mStartPosition);

		mPlayer.setMediaItems(mMediaItems, /* resetPosition */ !haveStartPosition);
		mPlayer.prepare();
		return true;
	}

	/**
	 * Passing true discards the existing preview player so it is rebuilt with the data source
	 * matching the current preview source.
	 */
	private void initVideoPreview(boolean fInvalidatePlayer)
	{
		// Needs the main player and its items, because the preview reuses its data source factory
		// and item list.
		if (mPlayer == null)
			return;
		if (mMediaItems == null)
			return;
		if (mMediaItems.isEmpty())
			return;

		// The preview is only built on API 23 and above; on older versions scrubbing shows no
		// preview.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean usesLocalFileForVideoPreview = mLocalFileForVideoPreview != null;
			Log.d(LOG_TAG, "initVideoPreview: usesLocalFileForVideoPreview=" + usesLocalFileForVideoPreview + ", forceReload=" + fInvalidatePlayer);

			if (fInvalidatePlayer)
				if (mPreviewPlayer != null)
				{
					mPreviewPlayer.release();
					mPreviewPlayer = null;
				}

			if (mPreviewPlayer == null)
			{
				DataSource.Factory dataSourceFactory = usesLocalFileForVideoPreview ? new DefaultDataSource.Factory(/* context */ this) : mDataSourceFactory;
				DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(/* dataSourceFactory */ dataSourceFactory);

				DefaultTrackSelector trackSelector = new DefaultTrackSelector(/* context */ this);
				mPreviewPlayer = new ExoPlayer.Builder(/* context */ this)
						.setMediaSourceFactory(mediaSourceFactory)
						.setTrackSelector(trackSelector)
						.build();

				// Caps preview video at 640x360 and forces the lowest bitrate so the preview loads
				// quickly next to the main stream.
				TrackSelectionParameters oldParameters = mPreviewPlayer.getTrackSelectionParameters();
				TrackSelectionParameters newParameters = oldParameters.buildUpon()
						.setMaxVideoSize(640, 360)
						.setForceLowestBitrate(true)
						.build();
				mPreviewPlayer.setTrackSelectionParameters(newParameters);

				// Snapping to the next sync frame avoids decoding from an earlier keyframe on
				// every scrub move.
				mPreviewPlayer.setSeekParameters(SeekParameters.NEXT_SYNC);
				mPreviewPlayer.setPlayWhenReady(false);
				mPreviewPlayer.setVolume(0);  /* No audio, just the moving picture */
				mPreviewPlayerView.setPlayer(mPreviewPlayer);

				mPreviewPlayer.addListener(new PreviewPlayerEventListener());
			}

			mPreviewPlayer.setPauseAtEndOfMediaItems(false);
			if (usesLocalFileForVideoPreview)
			{
				ArrayList<MediaItem> mediaItems = new ArrayList<>();
				mediaItems.add(createMediaItemForLocalPreviewFile());
				// A local preview file is a single item with media id "0", replacing the full
				// list.
				mPreviewPlayer.setMediaItems(mediaItems, /* resetPosition */ false);
			}
			else
				mPreviewPlayer.setMediaItems(mMediaItems, /* resetPosition */ false);
			mPreviewPlayer.prepare();
		}
	}

	private String getFullPathForLocalPreviewFile()
	{
		// The directory string is joined directly to the file name, so it must end with a path
		// separator.
		String dir = FileLayoutCreator.createTempFilePath();
		String localPreviewFilename = "VideoPreview.mp4";
		return dir + localPreviewFilename;
	}

	private MediaItem createMediaItemForLocalPreviewFile()
	{
		String localPath = getFullPathForLocalPreviewFile();
		// The local file is exposed through a file provider content URI rather than a raw file
		// path.
		Uri uri= Uri.parse(Utility.getFileProviderUriForFile(this, "net.landerio.fivefish.provider", new File(localPath)).toString());
		return new MediaItem.Builder().setUri(uri).setMediaId("0").build();
	}

	private ArrayList<MediaItem> createMediaItemsFromIntentData(Intent localIntent)
	{
		ArrayList<MediaItem> mediaItems = new ArrayList<>();
		// Titles and ids are rebuilt on every call so they stay aligned with the new item list.
		mMediaItemTitles = new ArrayList<>();
		mMediaItemIds = new ArrayList<>();

		if (localIntent.getStringArrayListExtra("UriList") != null)
		{
			ArrayList<String> mediaUriStrings = localIntent.getStringArrayListExtra("UriList");

			int mediaItemIndex = 0;
			// Reset to false, then set back to true if any URI starts with "http", which also
			// matches https.
			mIsStreaming = false;

			for (String mediaUriString : mediaUriStrings)
			{
				Uri mediaItemUri = Uri.parse(mediaUriString);
				MediaItem.Builder builder = new MediaItem.Builder().setUri(mediaItemUri);
				// Media id is the item's position in the list as a string, e.g. "0", "1", "2".
				mediaItems.add(builder.setMediaId(String.valueOf(mediaItemIndex)).build());
				++mediaItemIndex;

				if (mediaUriString.startsWith("http"))
					mIsStreaming = true;
			}

			// Titles and ids are copied as given; they are matched to items by position and may be
			// shorter than the URI list.
			if (localIntent.getStringArrayListExtra("TitleList") != null)
				for (String title : localIntent.getStringArrayListExtra("TitleList"))
					mMediaItemTitles.add(title);

			if (localIntent.getStringArrayListExtra("MediaIdList") != null)
				for (String mediaItemId : localIntent.getStringArrayListExtra("MediaIdList"))
					mMediaItemIds.add(mediaItemId);
		}

		String uriForPreview = localIntent.getStringExtra("PreviewUri");
		mLocalFileForVideoPreview = null;
		// The preview file is downloaded on a background thread after deleting any previous copy,
		// so playback setup does not wait for it.
		if (uriForPreview != null)
			new Thread()
			{
				@Override
				public void run()
				{
					String filename = getFullPathForLocalPreviewFile();
					(new File(filename)).delete();
					if (Utility.downloadFromUrlToFile(uriForPreview, filename, HttpRequestType.GRN_VIDEO, false, null))
					{
						// The result is handed to the UI thread so the field and the preview
						// player are touched only there.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if ((new File(filename)).exists())
								{
									Log.d(LOG_TAG, "Downloaded file " + filename + " with " + (new File(filename)).length() + " bytes");
									mLocalFileForVideoPreview = filename;
									// If no preview player exists yet, the next initVideoPreview
									// call picks the file up from the field instead.
									if (mPreviewPlayer != null)
										initVideoPreview(true);
								}
								else
									Log.d(LOG_TAG, "File " + filename + " not found");
							}
						});
					}
					else
						Log.d(LOG_TAG, "File " + filename + " download failed");
				}
			}.start();

		return mediaItems;
	}

	protected void releasePlayer()
	{
		Log.d(LOG_TAG, "releasePlayer");
		if (mPlayer != null)
		{
			// Track choices and position are captured before release, since the player cannot be
			// queried afterwards.
			updateTrackSelectorParameters();
			updateStartPosition();
			mPlayer.release();
			mPlayer = null;
			// An empty list makes initVideoPreview return early until initializePlayer builds new
			// items.
			mMediaItems = new ArrayList<>();
		}
		if (mPreviewPlayer != null) {
			mPreviewPlayer.release();
			mPreviewPlayer = null;
		}
	}

	private void updateTrackSelectorParameters()
	{
		if (mPlayer != null)
			mTrackSelectionParameters = (DefaultTrackSelector.Parameters) mPlayer.getTrackSelectionParameters();
	}

	private void updateStartPosition()
	{
		if (mPlayer != null)
		{
			mStartAutoPlay = mPlayer.getPlayWhenReady();
			mStartItemIndex = mPlayer.getCurrentMediaItemIndex();
			// Clamped at zero so a negative content position is never saved as the resume point.
			mStartPosition = Math.max(0, mPlayer.getContentPosition());
		}
	}

	/**
	 * Tracks start and stop of playback in mIsPlaying and reports how long each item played; true
	 * marks an item change or pause that must close the current stretch even while buffering.
	 */
	private void onLogworthyPlayerTransition(boolean isMediaTransition)
	{
		Log.d(LOG_TAG, "onLogworthyPlayerTransition: isMediaTransition=" + isMediaTransition);

		if (mPlayer == null)
			return;

		if ((mPlayer.getPlaybackState() == Player.STATE_BUFFERING) && (!isMediaTransition))
			return;

		if (mIsScrubbing)
			return;

		// Example: playback starts at time 1000 ms and the item changes at 61000 ms, so 60000 ms
		// is logged for the previous item's id and timing restarts on the new one.
		if (mIsPlaying)
		{
			if (mPlayer.isPlaying())
			{
				if (isMediaTransition)
				{
					// Log the item that was playing only if its index is known
					if (mCurrentItemIndex >= 0 && mCurrentItemIndex < mMediaItemIds.size())
						logPlayMediaEvent(System.currentTimeMillis() - mTimePlaybackCommenced, (mMediaItemIds.get(mCurrentItemIndex)));

					mTimePlaybackCommenced = System.currentTimeMillis();
					mCurrentItemIndex = mPlayer.getCurrentMediaItemIndex();
					mTotalMediaLengthInMilliseconds = mPlayer.getDuration();
					mLastDurationSeen = mPlayer.getDuration();
				}
			}
			else
			{
				// Playback stopped: the stretch is logged once, then the timing fields are cleared
				// so nothing is logged twice.
				mIsPlaying = false;

				if (mCurrentItemIndex >= 0 && mCurrentItemIndex < mMediaItemIds.size())
					logPlayMediaEvent(System.currentTimeMillis() - mTimePlaybackCommenced, (mMediaItemIds.get(mCurrentItemIndex)));

				mTimePlaybackCommenced = 0;
				mCurrentItemIndex = -1;
				mTotalMediaLengthInMilliseconds = 0;
			}
		}
		else
		{
			// Not timing yet and now playing, so a new stretch starts from the current item.
			if (mPlayer.isPlaying())
			{
				mIsPlaying = true;
				mTimePlaybackCommenced = System.currentTimeMillis();
				mCurrentItemIndex = mPlayer.getCurrentMediaItemIndex();
				mTotalMediaLengthInMilliseconds = mPlayer.getDuration();
				mLastDurationSeen = mPlayer.getDuration();
			}
		}
	}

	private void logPlayMediaEvent(long playedMs, String MediaId)
	{
		// Reports the played milliseconds together with the item's total length and the values
		// read from the intent.
		FBATrackingHelper.getInstance().logPlayMediaEvent(LOG_TAG, mMediaType, MediaId, playedMs, mTotalMediaLengthInMilliseconds, mIsStreaming, false, mCopyrightKey, null, null, mAgency);
	}

	// Controller visibility

	@Override
	public void onVisibilityChanged(int visibility)
	{
		// The close button and the current item's title appear and disappear with the playback
		// controller.
		if (visibility == View.VISIBLE)
		{
			mCloseButton.setVisibility(View.VISIBLE);

			if (mPlayer == null)
				return;
			int mediaItemIndex = mPlayer.getCurrentMediaItemIndex();
			// A title is only shown when the title list has an entry for the current item index.
			if (mMediaItemTitles != null && mediaItemIndex < mMediaItemTitles.size())
			{
				String title = mMediaItemTitles.get(mediaItemIndex);
				mMediaItemTitleTextView.setText(title);
				mMediaItemTitleTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mMediaItemTitleTextView.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.GONE);
		}
	}

	// Scrub Listener

	@Override
	public void onScrubStart(TimeBar timeBar, long position)
	{
		// Remembers whether playback should resume, then pauses the main player while dragging;
		// onScrubStop restores it.
		mSavePlayWhenReady = mPlayer.getPlayWhenReady();
		mIsScrubbing = true;
		mPlayer.setPlayWhenReady(false);
	}

	@Override
	public void onScrubMove(TimeBar timeBar, long position)
	{
		if (mPreviewPlayer != null) {
			// Example: position 30000 ms of 120000 ms gives 0.25; if the bar is 1028 px and 28 dp
			// equals 28 px, the thumb sits at 0.25 × 1000 = 250 px.
			float scrubWithinBar = (mLastDurationSeen <= 0) ? 0 : ((float) position) / mLastDurationSeen;
			if (scrubWithinBar > 1)
				scrubWithinBar = (float)1;
			int scrubWithinBarPixels = (int)(scrubWithinBar * (mTimeBarView.getWidth() - (int) PixelUtils.convertDpToPixel(28)));

			int previewViewWidth = mPreviewPlayerView.getWidth();
			if (previewViewWidth > 0) {
				final int TIME_BAR_THUMB_WIDTH_DP = 28;

				// Centre the preview over the scrub position, keeping it inside the time bar
				int previewViewLeftPixel = scrubWithinBarPixels  - previewViewWidth / 2  + ((int) PixelUtils.convertDpToPixel((float) TIME_BAR_THUMB_WIDTH_DP)) / 2;
				int previewViewRightPixel = previewViewLeftPixel + previewViewWidth;
				if (previewViewLeftPixel < 0) {
					previewViewLeftPixel = 0;
				} else {
					if (previewViewRightPixel > mTimeBarView.getWidth()) {
						previewViewLeftPixel = mTimeBarView.getWidth() - previewViewWidth;
					}
				}

				// Recomputed because clamping may have moved the left edge.
				previewViewRightPixel = previewViewLeftPixel + previewViewWidth;

				FrameLayout.LayoutParams previewPlayerViewLayoutParams = (FrameLayout.LayoutParams) mPreviewPlayerView.getLayoutParams();

				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
						&& (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)) {

					// In an RTL language, mirror the position from the right side, assuming the time bar is horizontally centred in its parent
					previewPlayerViewLayoutParams.rightMargin = mTimeBarView.getLeft() + mTimeBarView.getRight() - previewViewRightPixel;
				} else
					previewPlayerViewLayoutParams.leftMargin = previewViewLeftPixel + mTimeBarView.getLeft();
				previewPlayerViewLayoutParams.topMargin = mTimeBarView.getTop() - (int)(mPreviewPlayerView.getHeight() * 1.3);	// We want to raise it just above the time bar
				mPreviewPlayerView.setLayoutParams(previewPlayerViewLayoutParams);
			}

			// The preview seeks to the main player's current item at the dragged position; the
			// buffering spinner shows until its first frame renders.
			int itemIndex = mPlayer.getCurrentMediaItemIndex();
			mPreviewPlayer.seekTo(itemIndex, position);
			mPreviewPlayer.prepare();
			mPreviewPlayerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_ALWAYS);
			mPreviewPlayerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScrubStop(TimeBar timeBar, long position, boolean canceled)
	{
		if (mPreviewPlayer != null)
		{
			// Hides the preview and its spinner when the drag ends, whether or not it was
			// canceled.
			mPreviewPlayerView.setVisibility(View.GONE);
			mPreviewPlayerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_NEVER);
		}
		mIsScrubbing = false;

		if (mPlayer != null)
			mPlayer.setPlayWhenReady(mSavePlayWhenReady);
	}

	/**
	 * Once the preview draws its first frame after a seek, the buffering spinner set in
	 * onScrubMove is turned off.
	 */
	private class PreviewPlayerEventListener implements Player.Listener
	{
		@Override
		public void onRenderedFirstFrame()
		{
			mPreviewPlayerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_NEVER);
		}

		@Override
		public void onIsPlayingChanged(boolean isPlaying)
		{
			if (isPlaying)
			{
				Log.d(LOG_TAG, "onIsPlayingChanged");
			}
		}
	}
}
