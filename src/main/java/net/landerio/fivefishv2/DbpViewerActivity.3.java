package net.landerio.fivefishv2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.cast.MediaSeekOptions;
import java.io.File;
import java.util.ArrayList;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.downloads.FontDownloader;
import net.landerio.fivefish.global.Utility;

/**
 * Show DBP Bible
 */

public class DbpViewerActivity extends FragmentActivity
									  implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener
{
	private static final String LOG_TAG;

	private ViewPager mBibleChapterViewPager;      // holds one page per chapter

	// UI elements of Audio Player
	private TextView mChapterTitleTextView;
	private TextView mPlayerCurrentPositionLabel;
	private TextView mPlayerTotalDurationLabel;
	private ImageButton mPlayPauseButton;
	private SeekBar mPlayerProgressBar;
	private int mSeekPosition;
	private boolean mUserIsDraggingProgressThumb;

	// state variables
	private boolean mDataIsLoaded;

	private String mFontName;        // as indicated on the UI
	private String mFontBaseUrl;     // base url to download the font from
	private String mFontFileName;    // filename of font to download
	private Dialog mFontDownloadDialog;       // dialog box to attempt downloading missing font from network

	private String mLanguageCode;    // DBP language code
	private String mLanguageName = "...";    // Language Name
	private boolean mIsDrama;
	private String mGrnLanguageId;      // corresponding GRN language code
	private String mVersionCode;
	private String  mDbpBibleId;
	private String mDblBibleId;
	private String mProgramId;
	private String mTitle = "...";
	private boolean mHaveBibleText;
	private boolean mHaveBibleAudio;
	private String mServerPathPrefix;

	private PlayableList mPlayableList;
	private float mPlaybackSpeed = 1.0f;

	private int mCurrentChapterIndex;              // Which chapter index [0..n] active in ViewPager

	private boolean mAudioPlayerIsRunning;
	private boolean mAudioPlayerIsPreparing;
	private boolean mAudioPlayerIsPrepared;
	private boolean mPlayPauseShowsPlay;
	private boolean mSavePlayPauseShowsPlay;

	/**
	 * -1 matches no chapter, so the first gotoChapter always reports to analytics.
	 */
	private int mFATrackingChapterIndex = -1;
	private ArrayList<BibleCommon.BibleChapter> mBibleChapters = new ArrayList<>(); // the one with DBP chapter info

	// Set when a chapter change comes from the media playback notification (next/previous chapter)
	private boolean mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver;

	private void doCmdDownloadCurrentBookAudio() {
		// Queues every audio file of the current chapter's book. Nothing is sent if the book has
		// none.
		ArrayList<Downloadable> dl = getDownloadablesForBook(mBibleChapters.get(mCurrentChapterIndex).getBookId());
		if (dl.size() > 0) {
			DownloadableList downloadables = DownloadableList.DownloadableListFactory.fromDownloadables(dl);
			downloadables.setProgramId(mProgramId);
			Context context = getApplicationContext();
			// The toast only informs the user. The download request is still sent while downloads
			// are paused.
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
		ArrayList<Downloadable> dl = new ArrayList<>();
		final BibleCommon.BibleChapter bibleChapter = mBibleChapters.get(mCurrentChapterIndex);
		if(bibleChapter.getHasAudio() ) {
			// The DBP id takes precedence over the DBL id for building the file path and the
			// logging id.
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
		Intent intent = new Intent(this, DbpDownloadsActivity.class);
		// A DBL Bible is identified by its id alone. Otherwise language, version and drama flag
		// identify it.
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
		Log.d(LOG_TAG, "showDownloadFontDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.font_not_found);
		builder.setMessage(R.string.suggest_download_font);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			          @Override
			          public void onCancel(DialogInterface dialog) {
				          // Clearing the reference in every exit path allows the dialog to be
				          // shown again later.
				          mFontDownloadDialog = null;
			          }
		          }
		);

		builder.setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String fontPickUrl = mFontBaseUrl;
				// From API 20 on, the font is fetched over https.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {    // Android Version 4.4W = 20
					fontPickUrl = Utility.forceHttps(fontPickUrl);  // force https instead
				}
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
		Log.d(LOG_TAG, "onPageSelected: " + chapterIndex);

		gotoChapter(chapterIndex, mViewPagerSelectionIsCalledFromPlaybackChangeNameReceiver );
		 if( mHaveBibleAudio ) {
			 // Clears any audio verse highlight left on the newly selected page.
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
		if (mUserIsDraggingProgressThumb) {
			mPlayerCurrentPositionLabel.setText(Utility.getFormattedTrackPositionUsingLocale(progressTime));
			// Guards against an index outside the loaded chapter list.
			if (mCurrentChapterIndex >= 0 && mCurrentChapterIndex < mBibleChapters.size()) {
				final BibleCommon.BibleChapter bibleChapter = mBibleChapters.get(mCurrentChapterIndex);
				ArrayList<BibleCommon.BibleVerseStart> verseStarts = bibleChapter.getVerseStarts();
				// Chapters without verse timing show no indicator and no highlight.
				if (verseStarts.size() > 0) { // some might not have verses
					String verseId = "";
					// Picks the last verse whose start is at or before the drag position. This
					// relies on verseStarts being in ascending order, because the loop stops at
					// the first later start. Before the first verse the label stays empty.
					for (int i = 0; i < verseStarts.size(); i++) {
						final BibleCommon.BibleVerseStart verseStart = verseStarts.get(i);
						// Verse starts are in seconds and progress is in milliseconds. A start of
						// 12.5 becomes 12500.
						int versePosition = (int) (1000 * verseStart.getVerseStart());
						if (versePosition > progressTime) {
							break;
						}
						verseId = verseStart.getVerseId();
					}
					Rect bounds = seekBar.getThumb().getBounds();
					TextView verseIndicator = (TextView) DbpViewerActivity.this.findViewById(R.id.selected_verse_indicator);
					verseIndicator.setText(verseId);
					verseIndicator.setVisibility(View.VISIBLE);
					// Measuring with unspecified size gives the width of the new text before
					// layout runs.
					verseIndicator.measure(0, 0);
					int labelWidth = verseIndicator.getMeasuredWidth();
					// get layout parameters for verse label and adjust left margin
					RelativeLayout.LayoutParams verseIndicatorLayout = (RelativeLayout.LayoutParams) verseIndicator.getLayoutParams();
					// Centres the verse label over the thumb. With seek bar left 16, thumb offset
					// 20, thumb bounds 100..140 and label width 30: 16 + 10 + 120 - 15 = 131.
					verseIndicatorLayout.leftMargin = seekBar.getLeft() + seekBar.getThumbOffset() / 2 + (bounds.left + bounds.right) / 2 - labelWidth / 2;
					verseIndicator.setLayoutParams(verseIndicatorLayout);

					View thisView = mBibleChapterViewPager.findViewWithTag(mCurrentChapterIndex);
					if (thisView != null) {
						// The highlight API takes seconds, so milliseconds are divided by 1000.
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

		mUserIsDraggingProgressThumb = true;
		mSavePlayPauseShowsPlay = mPlayPauseShowsPlay;
		// Whether playback was running is saved here, so onStopTrackingTouch can restore that
		// state after the seek.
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
		int bufferUpTo = seekBar.getSecondaryProgress();
		// Clamps the seek to the buffered range. If nothing is buffered yet (secondary progress
		// 0), the seek goes to 0.
		if (progressTo > bufferUpTo) {
			progressTo = bufferUpTo;
			seekBar.setProgress(progressTo);
		}
		doSeekTo(progressTo);
		// Resumes only if playback was running when the drag began, matching the pause in
		// onStartTrackingTouch.
		if (!mSavePlayPauseShowsPlay) {
			doTogglePlay();
		}
		TextView verseIndicator = (TextView) DbpViewerActivity.this.findViewById(R.id.selected_verse_indicator);
		verseIndicator.setText("");

		verseIndicator.setVisibility(View.GONE);
	}

	private void gotoChapter(int chapterIndex, boolean viewPagerSelectionIsCalledFromPlaybackChangeNameReceiver)
	{
		if (chapterIndex >= 0 && chapterIndex < mBibleChapters.size()) {
			Log.d(LOG_TAG, "gotoChapter: " + chapterIndex + ":" + mBibleChapters.get(chapterIndex).getTitle());
			Log.d(LOG_TAG, "gotoChapter: fromPlaybackNotification=" + viewPagerSelectionIsCalledFromPlaybackChangeNameReceiver);
			// Must be computed before mCurrentChapterIndex is overwritten. Selecting the same
			// chapter again keeps the seek position and does not touch the player.
			boolean isNewChapter = mCurrentChapterIndex != chapterIndex;
			mCurrentChapterIndex = chapterIndex;
			if (isNewChapter) {
				mSeekPosition = 0;
				mPlayerCurrentPositionLabel.setText(Utility.getFormattedTrackPositionUsingLocale(0));
			}
			updateChapterTitleInAudioPlayerUI();
			setPlaybackRelatedUIState();

			UserPreferencesV2 userPreferences = UserPreferencesV2.getInstance();
			// Records the chapter in recent programs with position 0, on every call, including a
			// repeat of the same chapter.
			userPreferences.addToRecentPrograms(mProgramId, mCurrentChapterIndex, 0);
			// When the notification changed the chapter, the player has already switched track, so
			// no track change is sent from here.
			if (isNewChapter && !viewPagerSelectionIsCalledFromPlaybackChangeNameReceiver) {
			 if(mHaveBibleAudio) {
				 // Chapter indices are mapped to playable-list track indices. The current running
				 // state decides whether the new track plays.
				 if (mPlayableList != null && mBibleChapters.get(mCurrentChapterIndex).getHasAudio())
					 doSetTrackIndex(mPlayableList.getIndexFromTrackId(mCurrentChapterIndex), mAudioPlayerIsRunning);
				 else // page turned to a chapter without audio
				 {    // stop the player
					 // Toggling a stopped player would start it, hence the running check.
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
				// DBP Bibles report the DBP language code, others the GRN code.
				String languageCode = (mDbpBibleId == null) ? mGrnLanguageId : mLanguageCode; // DBP code for DBP Bibles, else GRN code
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
		int chapter = mCurrentChapterIndex + 1;
		// Wraps from the last chapter to the first.
		if (chapter >= mBibleChapters.size())
			chapter = 0;
		// With text, the pager change leads to gotoChapter through onPageSelected. Without pages,
		// gotoChapter is called directly.
		if (mHaveBibleText)
			mBibleChapterViewPager.setCurrentItem(chapter);
		else    // updates UI
			gotoChapter(chapter, false);
	}

	private void gotoPrevChapter()
	{
		int chapter = mCurrentChapterIndex - 1;
		// Wraps from the first chapter to the last.
		if (chapter < 0)
			chapter = mBibleChapters.size() - 1;
		if (mHaveBibleText)
			mBibleChapterViewPager.setCurrentItem(chapter);
		else    // updates UI
			gotoChapter(chapter, false);
	}

	private void setPlaybackSpeed( float playbackSpeed)
	{
		Context context = getApplicationContext();
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("net.landerio.fivefishv2.playbackservice.SET_PLAYBACK_SPEED");
		intent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_SPEED", playbackSpeed );
		PlaybackService.passIntentToService( this, context, intent );

		// Stored after the request is sent to the service.
		mPlaybackSpeed = playbackSpeed;
	}

	private void skipBackward( final int msecToSkip) {
		// Posted to the main thread so the progress bar is read there, whatever thread calls this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The result is not bounded here. With progress 3000 and a skip of 5000 it is
				// -2000.
				int newPosition = mPlayerProgressBar.getProgress() - msecToSkip;
				// An active cast session takes precedence over the local playback service.
				// RESUME_STATE_UNCHANGED keeps the current play or pause state.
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
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Not bounded by the track length here.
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
		Log.d(LOG_TAG, "stopAudioPlayer");
		if (mAudioPlayerIsRunning) {
			mAudioPlayerIsRunning = false;
		}
		clearAudioPlayerUI();
	}

	private void clearAudioPlayerUI() {
		setPlaybackRelatedUIState();
		mPlayPauseButton.setContentDescription( getString(R.string.accessibility_play_start) );
		mPlayerCurrentPositionLabel.setText("");
		mPlayerTotalDurationLabel.setText("");
		mPlayerProgressBar.setProgress(0);
		mPlayerProgressBar.setSecondaryProgress(0);
		// Max 0 leaves no range to drag until a new duration is set.
		mPlayerProgressBar.setMax(0);
	}

	private void updateChapterTitleInAudioPlayerUI() {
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
		BibleCommon.BibleChapter bibleChapter = mBibleChapters.get(chapter);
		if( !bibleChapter.getHasAudio() ) {
			return false;    // no audio ==> no local file
		}
		Downloadable downloadable = Downloadable.DownloadableFactory.audioFileForBibleChapter( mDbpBibleId != null ? mDbpBibleId : mDblBibleId, bibleChapter, chapter, mServerPathPrefix );
		String destinationFilePath = downloadable.getDestinationFilePath();
		File aFile = new File( destinationFilePath );
		// A file only counts as downloaded above 1000 bytes. A missing file has length 0, so it
		// counts as absent.
		return aFile.length() > 1000;
	}

	private void setPlaybackRelatedUIState() {

		// decide on master enable and icon for play/pause
		boolean chapterHasAudio = false;

		// A chapter counts as playable only if the Bible has audio and this chapter does too.
		if( mHaveBibleAudio
			  && mBibleChapters != null && mCurrentChapterIndex < mBibleChapters.size()
			  && mBibleChapters.get( mCurrentChapterIndex ).getHasAudio() ) {
			chapterHasAudio = true;
		}
		int playIconResourceNumber = R.drawable.ic_baseline_play_arrow_24_white;
		if( chapterHasAudio && mAudioPlayerIsRunning ) {
			playIconResourceNumber = R.drawable.ic_baseline_pause_24_white ;
		}

		// While preparing, the hourglass replaces both play and pause.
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
		// The screen stays on only while a chapter with audio is actually playing.
		mPlayerProgressBar.setKeepScreenOn(isKeepOnSet);
	}

	private void setPlayPauseButtonEnabled( boolean enableButton, int playPauseIconResource ) {

		final boolean wifiConnected = NetworkConnectivity.networkIsConnected( getApplicationContext() );
		// Before data is loaded, the chapter list is not consulted and the audio is treated as not
		// downloaded.
		final boolean downloaded = mDataIsLoaded ? chapterLocalAudioFileExists( mCurrentChapterIndex ) : false;

		// This is decided from the requested icon, before any swap to the disabled icon. A
		// disabled play icon still counts as "play shown", which is what onStartTrackingTouch
		// saves.
		mPlayPauseShowsPlay = (playPauseIconResource == R.drawable.ic_baseline_play_arrow_24_white);

		if( mPlayPauseShowsPlay ) { // only if Play button is shown
			// The disabled icon is shown only for a play button when the audio is neither local
			// nor reachable over a network.
			if (!downloaded && !wifiConnected) {
				playPauseIconResource = R.drawable.ic_baseline_play_disabled_24_white;
			}
		}
		Bitmap playPauseIconBitmap = Utility.getBitmapFromDrawable(this, playPauseIconResource);
		mPlayPauseButton.setImageBitmap(playPauseIconBitmap);
		mPlayPauseButton.setVisibility(enableButton ? View.VISIBLE : View.INVISIBLE);
	}
}
