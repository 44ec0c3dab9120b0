/*
 * Lets the user move downloaded .mp3 audio files and video files from the current storage volume
 * to another volume, chosen by an index in the launching intent. Each time the screen starts, or
 * the delete-after checkbox changes, CountAudioFilesTask scans both volumes in the background. It
 * sorts every file as copy, replace or already on destination, estimates free space before and
 * after, and shows Proceed only when the destination keeps at least 100 MB free. Proceed stops
 * playback and downloads, then runs MoveAudioFilesTask, which repeats the same sorting and copies
 * the files. After a run with no errors, that task updates the storage preferences, can delete the
 * source folders, imports the destination and pins track languages. Both tasks share the
 * activity's folder paths and views, and both are cancelled when the activity stops or Back is
 * pressed.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.global.Utility;

public class ChangeAudioFilesLocationActivity extends ActivityBase {

	private static final String LOG_TAG = ChangeAudioFilesLocationActivity.class.getSimpleName();

	/**
	 * Folder paths relative to a storage root, built from folder prefix 0 and prefix 1. The tasks
	 * append them to a volume root and use whichever of the two is writable.
	 */
	private String mAudioDir1;
	private String mAudioDir2;

	/**
	 * Video counterparts of the audio folders, built from the same two prefixes and chosen by the
	 * same writability rule.
	 */
	private String mVideoDir1;
	private String mVideoDir2;

	/**
	 * Kept so the lifecycle callbacks can stop a running count. The task's onPostExecute sets it
	 * back to null.
	 */
	private CountAudioFilesTask mCountAudioFilesTask;

	private CheckBox mDeleteAfterCheckBox;

	/**
	 * Index into Utility.getStorageDirectories() of the target volume, taken from the intent extra
	 * "destDirIndex" and defaulting to 0.
	 */
	private int mDestDirIndex;

	private TextView mSourceDirTextView;
	private TextView mDestDirTextView;

	private TextView mCopyCountTextView;
	private TextView mOnDestCountTextView;
	private TextView mReplaceCountTextView;

	private TextView mCopySizeTextView;
	private TextView mOnDestSizeTextView;
	private TextView mReplaceSizeTextView;

	private TextView mFreeSourceBeforeTextView, mFreeSourceAfterTextView, mFreeDestBeforeTextView, mFreeDestAfterTextView;

	private TextView mCannotProceedTextView;
	private Button mProceedButton, mCopyPathButton;

	/**
	 * Non-null from Proceed until the move task finishes. While it is set, stopping the activity
	 * or pressing Back also finishes the activity.
	 */
	private MoveAudioFilesTask mMoveAudioFilesTask;

	/**
	 * Sum of the copy and replace counts from the last completed count. The move task uses it as
	 * the progress maximum and as the number in its success message.
	 */
	private int mNumFilesToCopyOrReplace;

	private LinearLayout mMainLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setLeftDrawerFeatureEnabled(false);
		super.onCreate(savedInstanceState);

		FrameLayout frame = findViewById(R.id.content_frame);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflates this screen's layout into the base activity's content frame, so the
		// findViewById calls below can find these views.
		inflater.inflate(R.layout.activity_change_audio_files_location, frame);

		mDestDirIndex = getIntent().getIntExtra("destDirIndex", 0);

		mAudioDir1 = FileLayoutCreator.getAudioFolderPrefix(0) + FileLayoutCreator.getBaseAudioFolder();
		mAudioDir2 = FileLayoutCreator.getAudioFolderPrefix(1) + FileLayoutCreator.getBaseAudioFolder();

		mVideoDir1 = FileLayoutCreator.getAudioFolderPrefix(0) + FileLayoutCreator.getBaseVideoFolder();
		mVideoDir2 = FileLayoutCreator.getAudioFolderPrefix(1) + FileLayoutCreator.getBaseVideoFolder();

		mMainLayout = findViewById(R.id.change_audio_files_layout);

		mSourceDirTextView = findViewById(R.id.change_audio_location_source_dir_textview);
		mDestDirTextView = findViewById(R.id.change_audio_location_dest_dir_textview);

		mDeleteAfterCheckBox = findViewById(R.id.change_audio_location_delete_after_checkbox);

		mOnDestCountTextView = findViewById(R.id.change_audio_location_on_dest_count);
		mOnDestSizeTextView = findViewById(R.id.change_audio_location_on_dest_size);

		mCopyCountTextView = findViewById(R.id.change_audio_location_copy_count);
		mCopySizeTextView = findViewById(R.id.change_audio_location_copy_size);

		mReplaceCountTextView = findViewById(R.id.change_audio_location_replace_count);
		mReplaceSizeTextView = findViewById(R.id.change_audio_location_replace_size);

		mFreeSourceBeforeTextView = findViewById(R.id.change_audio_location_free_source_before);
		mFreeSourceAfterTextView = findViewById(R.id.change_audio_location_free_source_after);
		mFreeDestBeforeTextView = findViewById(R.id.change_audio_location_free_dest_before);
		mFreeDestAfterTextView = findViewById(R.id.change_audio_location_free_dest_after);

		mProceedButton = findViewById(R.id.change_audio_location_proceed_button);
		mCopyPathButton = findViewById(R.id.change_audio_location_copy_path_button);

		mCannotProceedTextView = findViewById(R.id.change_audio_location_cannot_proceed_textview);

		// Toggling delete-after reruns the whole count, because the estimated free space on the
		// source depends on this setting.
		mDeleteAfterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateDisplay();
			}
		});
		mProceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				doProceed();
			}
		});
	}

	/**
	 * Every start runs a fresh count, so coming back to the screen after files changed shows
	 * current numbers.
	 */
	@Override
	protected void onStart()
	{
		Log.d(LOG_TAG, "onStart");

		super.onStart();

		updateDisplay();
	}


	/**
	 * A running count is only cancelled. A running move is cancelled and the activity is finished.
	 * The task marks itself stopped, so its result dialogs are not shown.
	 */
	@Override
	protected void onStop()
	{
		Log.d(LOG_TAG, "onStop");

		if (mCountAudioFilesTask != null) {
			mCountAudioFilesTask.onActivityStopping();
		}
		if (mMoveAudioFilesTask != null) {
			mMoveAudioFilesTask.onActivityStopping();
			finish();
		}
		super.onStop();

	}

	/**
	 * Same handling as onStop, applied before the default Back behaviour runs.
	 */
	@Override
	public void onBackPressed()
	{
		Log.d(LOG_TAG, "onBackPressed");
		if (mCountAudioFilesTask != null) {
			mCountAudioFilesTask.onActivityStopping();
		}
		if (mMoveAudioFilesTask != null) {
			mMoveAudioFilesTask.onActivityStopping();
			finish();
		}
		super.onBackPressed();
	}

	/**
	 * Puts the app's package name on the clipboard as plain text labelled "URL" and confirms with
	 * a toast. The copy-path button shown for an unwritable destination calls this.
	 */
	@SuppressLint("NewApi")
	private void doCopyLink()
	{
		// Use the built-in clipboard.
		String urlString = getApplicationContext().getPackageName();
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("URL", urlString);
		clipboard.setPrimaryClip(clip);

		Toast.makeText(ChangeAudioFilesLocationActivity.this, R.string.copied, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts the real move with the figures from the last count. Playback is stopped and downloads
	 * are cancelled first, so the move does not run alongside them.
	 */
	private void doProceed()
	{
		stopPlaybackAndDownloads();

		// Where to copy audio files from?
		ArrayList<String> allStorageDirs = Utility.getStorageDirectories();
		int currentStorageDirIndex = UserPreferencesV2.getInstance().getAudioFilesLocation();

		// A stored index past the end of the volume list falls back to 0. For example, a stored 1
		// with only one volume listed becomes 0. The count task uses the same rule, so both tasks
		// pick the same source.
		if (currentStorageDirIndex >= allStorageDirs.size()){
			currentStorageDirIndex = 0;
		}

		// Every setter must run before executeConcurrently, because doInBackground reads these
		// fields.
		mMoveAudioFilesTask = new MoveAudioFilesTask();
		mMoveAudioFilesTask.setNumFilesToCopyOrReplace(mNumFilesToCopyOrReplace);
		mMoveAudioFilesTask.setDestDirIndex(mDestDirIndex);
		mMoveAudioFilesTask.setDeleteAfter(mDeleteAfterCheckBox.isChecked());
		mMoveAudioFilesTask.setSrcPath(allStorageDirs.get(currentStorageDirIndex));
		mMoveAudioFilesTask.setDstPath(allStorageDirs.get(mDestDirIndex));
		mMoveAudioFilesTask.executeConcurrently();

		// Hiding Proceed means a second move cannot be started while this one runs.
		mProceedButton.setVisibility(View.GONE);

		// Keeps the display awake while the files are being copied.
		mMainLayout.setKeepScreenOn(true);
	}

	/**
	 * Recomputes every figure on screen by starting a new CountAudioFilesTask. The views are
	 * filled in its onPostExecute.
	 */
	private void updateDisplay()
	{
		mCountAudioFilesTask = new CountAudioFilesTask();
		mCountAudioFilesTask.executeConcurrently();
	}

	/**
	 * Returns the available bytes on the volume that holds filepath. Returns -1 when StatFs
	 * rejects the path or reports zero blocks, and the count task reads that -1 as "no device".
	 */
	private long getFreeSpaceOnDeviceAtPath(String filepath)
	{
		long free;
		try{
			StatFs stat = new StatFs(filepath);
			if (stat.getBlockCount() == 0){
				free = -1;
			} else {
				// The cast to long happens before the multiplication. For example, 4096-byte
				// blocks times 1,000,000 available blocks is 4,096,000,000, which is above the int
				// maximum of 2,147,483,647.
				free = ((long) stat.getBlockSize() * stat.getAvailableBlocks());
			}
		} catch (IllegalArgumentException e){
			free = -1;
		}
		return free;
	}

	private String formatInteger(int n)
	{
		String formattedNumber = String.format(Locale.getDefault(), "%d", n);
		return formattedNumber;
	}

	private String formatFileSize(long n)
	{
		// Converts bytes to mebibytes as a double for the megabyte format resource. For example,
		// 5,242,880 bytes gives 5.0.
		String formattedNumber = String.format(Locale.getDefault(), getString(R.string.fmt_megabytes), (double)n*1.0d/(1024.0d*1024.0d));
		return formattedNumber;
	}

	private String formatFreeSpace(long n)
	{
		// Same conversion as formatFileSize, using the free-space format. For the destination, the
		// -1 and -2 markers are shown as "---" instead of being formatted here.
		String formattedNumber = String.format(Locale.getDefault(), getString(R.string.fmt_free_megabytes), (double)n*1.0d/(1024.0d*1024.0d));
		return formattedNumber;
	}

	/**
	 * A file is valid only when mp3agic can parse it, it has both an ID3v1 and an ID3v2 tag, and
	 * the ID3v2 genre description equals "GRN" ignoring case. Any parse or I/O exception gives
	 * false.
	 */
	private boolean isValidGrnMp3File(String filepath)
	{
		boolean isValid = false;
		try {
			Mp3File mp3file = new Mp3File(filepath);

			if (mp3file.hasId3v1Tag()) {
				if (mp3file.hasId3v2Tag()) {
					String genre = mp3file.getId3v2Tag().getGenreDescription();
					if (genre != null && genre.equalsIgnoreCase("GRN")) {
						isValid = true;
					}
				}
			}
		} catch (UnsupportedTagException | InvalidDataException | IOException e){
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Sends a STOP_PLAYBACK action to PlaybackService and a SERVICE_CANCEL_DOWNLOADS action to
	 * DownloadService.
	 */
	private void stopPlaybackAndDownloads()
	{
		{
			Intent serviceIntent = new Intent(this, PlaybackService.class);
			serviceIntent.setAction("net.landerio.fivefishv2.playbackservice.STOP_PLAYBACK");

			PlaybackService.passIntentToService(this, this, serviceIntent);
		}

		Intent intent = new Intent(this, DownloadService.class);
		intent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_CANCEL_DOWNLOADS");
		startService(intent);
	}

	/**
	 * Returns path1 if it is writable, otherwise path2 if that is writable. If neither is, it logs
	 * a warning and still returns path1, so callers always receive one of the two candidates and
	 * must check writability themselves where it matters.
	 */
	private String chooseFirstWritablePath(String path1, String path2)
	{
		String path = "";

		if (Utility.pathIsAvailableAndWritable(path1)){
			path = path1;
		} else if (Utility.pathIsAvailableAndWritable(path2)){
			path = path2;
		} else {
			Log.w(LOG_TAG, "chooseFirstWritablePath: Neither " + path1 + " nor " + path2 + " can be written to");
			path = path1;
		}

		return path;
	}

	/**
	 * Dry run of the move. It lists the same folders the move task will use, applies the same copy
	 * and replace rules without touching any file, and reports counts, sizes and free-space
	 * estimates to the screen.
	 */
	private class CountAudioFilesTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {
		private ProgressDialog mProgressDialog;
		private boolean mActivityHasStopped;

		private String mSrcPathBase, mDstPathBase;
		private String mSrcPathAudio, mDstPathAudio;

		private String mSrcPathVideo, mDstPathVideo;

		/**
		 * Byte figures. Each "after" value starts equal to its "before" value and is adjusted per
		 * file. mFreeSpaceDestBefore may also hold -1 (no device) or -2 (device present but audio
		 * folder not writable).
		 */
		private long mFreeSpaceSourceBefore, mFreeSpaceSourceAfter, mFreeSpaceDestBefore, mFreeSpaceDestAfter;

		private boolean mDeleteAfter;

		/**
		 * Per-category file counts and byte totals: left on destination, newly copied, and
		 * replacing a destination file.
		 */
		private int mOnDestCount, mCopyCount, mReplaceCount;
		private long mOnDestSize, mCopySize, mReplaceSize;

		public CountAudioFilesTask()
		{
			mProgressDialog = new ProgressDialog(ChangeAudioFilesLocationActivity.this);
			mActivityHasStopped = false;
		}

		/**
		 * Called from onStop and onBackPressed. The null check skips the dialog once onPostExecute
		 * or onCancelled has cleared it. The flag stops onPostExecute from updating the views.
		 */
		public void onActivityStopping()
		{
			if (mProgressDialog != null){
				mProgressDialog.dismiss();
				cancel(false);
			}
			mActivityHasStopped = true;
		}

		@Override
		protected void onPreExecute()
		{
			// The checkbox is read on the UI thread before the background work starts, so the
			// whole scan uses one fixed value.
			mDeleteAfter = mDeleteAfterCheckBox.isChecked();

			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(getString(R.string.change_audio_location_counting_files));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);

			Drawable progressDrawable = ContextCompat.getDrawable(ChangeAudioFilesLocationActivity.this, R.drawable.progress_horizontal);
			mProgressDialog.setProgressDrawable(progressDrawable);

			mProgressDialog.setProgress(0);
			// A max of 1 holds until the first progress update supplies the real file total.
			mProgressDialog.setMax(1);

			// Cancelling the dialog, for example with Back, cancels the task and closes the whole
			// screen, not only the dialog.
			mProgressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (mProgressDialog != null) {
								mProgressDialog.cancel();
								cancel(false);
								finish();
								mActivityHasStopped = true;
							}
						}
					});

			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			ArrayList<String> allStorageDirs = Utility.getStorageDirectories();

			// Where to copy audio files from?
			int currentStorageDirIndex = UserPreferencesV2.getInstance().getAudioFilesLocation();
			// Same fallback to volume 0 as in doProceed, so the count and the move start from the
			// same source volume.
			if (currentStorageDirIndex >= allStorageDirs.size()){
				currentStorageDirIndex = 0;
			}

			mSrcPathBase = allStorageDirs.get(currentStorageDirIndex);
			mDstPathBase = allStorageDirs.get(mDestDirIndex);

			mFreeSpaceSourceBefore = getFreeSpaceOnDeviceAtPath(mSrcPathBase);
			mFreeSpaceDestBefore = getFreeSpaceOnDeviceAtPath(mDstPathBase);

			mFreeSpaceSourceAfter = mFreeSpaceSourceBefore;
			mFreeSpaceDestAfter = mFreeSpaceDestBefore;

			mSrcPathAudio = chooseFirstWritablePath(mSrcPathBase + mAudioDir1,
					mSrcPathBase + mAudioDir2);

			mDstPathAudio = chooseFirstWritablePath(mDstPathBase + mAudioDir1,
					mDstPathBase + mAudioDir2);

			mSrcPathVideo = chooseFirstWritablePath(mSrcPathBase + mVideoDir1,
					mSrcPathBase + mVideoDir2);

			mDstPathVideo = chooseFirstWritablePath(mDstPathBase + mVideoDir1,
					mDstPathBase + mVideoDir2);

			// When the chosen destination audio folder cannot be written, -2 replaces the real
			// free-space figure. A -1 is left as it is, so a missing device is reported rather
			// than an unwritable folder.
			if (!Utility.pathIsAvailableAndWritable(mDstPathAudio)){
				if (mFreeSpaceDestBefore != -1){
					mFreeSpaceDestBefore = -2;
				}
			}

			// Audio folders are listed for .mp3 files, and video folders are listed with a null
			// extension argument. Merging each pair gives one map per volume, keyed by full file
			// path.
			HashMap<String, Long> srcMapOfFiles = Utility.mapOfFilesInDirectoryWithExtension(new File(mSrcPathAudio), ".mp3");
			HashMap<String, Long> dstMapOfFiles = Utility.mapOfFilesInDirectoryWithExtension(new File(mDstPathAudio), ".mp3");

			HashMap<String, Long> srcVideoMapOfFiles = Utility.mapOfFilesInDirectoryWithExtension(new File(mSrcPathVideo), null);
			HashMap<String, Long> dstVideoMapOfFiles = Utility.mapOfFilesInDirectoryWithExtension(new File(mDstPathVideo), null);

			srcMapOfFiles.putAll(srcVideoMapOfFiles);
			dstMapOfFiles.putAll(dstVideoMapOfFiles);

			// Calculate which files need to be copied, replaced, etc?
			mOnDestCount = 0;
			mOnDestSize = 0;

			mCopyCount = 0;
			mCopySize = 0;

			mReplaceCount = 0;
			mReplaceSize = 0;

			int count = 0;
			int max =  srcMapOfFiles.size();

			for (String filepathSrc : srcMapOfFiles.keySet()){
				if (isCancelled()){
					return false;
				}

				count++;
				// Reported for every source file as (current, total). onProgressUpdate uses these
				// as progress and max.
				publishProgress(count, max);

				String filepathDst;
				// The destination path comes from swapping the source folder for the destination
				// folder inside the full path. The audio or video pair is chosen by a
				// case-insensitive .mp3 ending. For example, rootA+audioDir+"/x.mp3" becomes
				// rootB+audioDir+"/x.mp3".
				if (filepathSrc.toLowerCase().endsWith(".mp3")){
					filepathDst = filepathSrc.replace(mSrcPathAudio, mDstPathAudio);
				} else {
					filepathDst = filepathSrc.replace(mSrcPathVideo, mDstPathVideo);
				}

				boolean doCopy = true;
				boolean doDelete = false;
				boolean isMp3 = filepathSrc.toLowerCase().endsWith(".mp3");

				File srcFile = new File(filepathSrc);
				File dstFile = new File(filepathDst);

				long srcLength = srcFile.length();
				// File.length returns 0 for a missing file, so dstLength is 0 when there is no
				// destination copy.
				long dstLength = dstFile.length();

				// No destination file means copy. An existing destination file is replaced only
				// when the source is larger and, for an .mp3, passes the GRN check. A larger
				// non-.mp3 source always replaces. An equal or larger destination file is kept.
				if (dstMapOfFiles.containsKey(filepathDst)){
					doDelete = true;
					// Destination has a file with same name as source.
					if (srcLength > dstLength){
						if (isMp3 && !isValidGrnMp3File(filepathSrc)){
							// Source is invalid .mp3 file - do not copy.
							doCopy = false;
						}
					} else {
						// Destination is at least as big as source - do not copy.
						doCopy = false;
					}
				}

				// Worked example with delete-after on: replacing a 3 MB destination file with a 5
				// MB source adds 5 MB to source-free-after. It changes dest-free-after by -5 + 3 =
				// -2 MB. A file that is kept adds its source size to the on-destination figures
				// and does not change destination space.
				if (doCopy){
					if (doDelete){
						mReplaceCount++;
						mReplaceSize += srcLength;
						if (mDeleteAfter){
							mFreeSpaceSourceAfter += srcLength;
						}
						mFreeSpaceDestAfter -= srcLength;
						mFreeSpaceDestAfter += dstLength;
					} else {
						mCopyCount++;
						mCopySize += srcLength;
						if (mDeleteAfter){
							mFreeSpaceSourceAfter += srcLength;
						}
						mFreeSpaceDestAfter -= srcLength;
					}
				} else {
					mOnDestCount++;
					mOnDestSize += srcLength;
					if (mDeleteAfter){
						mFreeSpaceSourceAfter += srcLength;
					}
				}
			}

			// Add dest only files to destCount
			for (String filepathDst : dstMapOfFiles.keySet()){
				if (isCancelled()){
					return false;
				}

				// Maps each destination file back to a source path by the reverse swap.
				// Destination files with no source counterpart are added to the on-destination
				// figures with their own size. Matched files were already counted in the first
				// loop.
				String filepathSrc = filepathDst.toLowerCase().endsWith(".mp3") ?
						filepathDst.replace(mDstPathAudio, mSrcPathAudio) :
						filepathDst.replace(mDstPathVideo, mSrcPathVideo);

				File dstFile = new File(filepathDst);
				long dstLength = dstFile.length();

				if (!srcMapOfFiles.containsKey(filepathSrc)){
					// File exists in destination only.
					mOnDestCount++;
					mOnDestSize += dstLength;
				}
			}

			return true;
		}

		/**
		 * Returns the parent folder, for example "/a/b/c" gives "/a/b". The screen shows the
		 * folder that holds each audio folder.
		 */
		private String stripFinalElementFromPath(String path)
		{
			return new File(path).getParent();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The dialog and the activity's task reference are cleared before any view update, so
			// later lifecycle callbacks no longer reach this task.
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
			mCountAudioFilesTask = null;

			// The views change only when the screen has not stopped and the scan finished without
			// being cancelled.
			if (!mActivityHasStopped){
				if (result){
					Resources res = getResources();

					mSourceDirTextView.setText(stripFinalElementFromPath(mSrcPathAudio));
					mDestDirTextView.setText(stripFinalElementFromPath(mDstPathAudio));

					mOnDestCountTextView.setText(formatInteger(mOnDestCount));
					mCopyCountTextView.setText(formatInteger(mCopyCount));
					mReplaceCountTextView.setText(formatInteger(mReplaceCount));

					mOnDestSizeTextView.setText(formatFileSize(mOnDestSize));
					mCopySizeTextView.setText(formatFileSize(mCopySize));
					mReplaceSizeTextView.setText(formatFileSize(mReplaceSize));

					mFreeSourceBeforeTextView.setText(formatFreeSpace(mFreeSpaceSourceBefore));
					mFreeSourceAfterTextView.setText(formatFreeSpace(mFreeSpaceSourceAfter));

					// 100 * 1024 * 1024 = 104,857,600 bytes. Proceed appears only when the
					// destination space is known (not -1 or -2) and the estimate stays at or above
					// this. For example, 150 MB free with 60 MB to copy leaves 90 MB and blocks
					// the move.
					final long MIN_FREE_SPACE = 100*1024*1024;
					boolean hasEnoughSpaceForAllFiles = mFreeSpaceDestBefore >= 0 && mFreeSpaceDestAfter >= MIN_FREE_SPACE;
					if (hasEnoughSpaceForAllFiles){
						mFreeDestAfterTextView.setBackgroundColor(ContextCompat.getColor(ChangeAudioFilesLocationActivity.this, R.color.audio_move_value_cell));
						mProceedButton.setVisibility(View.VISIBLE);
						mCopyPathButton.setVisibility(View.GONE);
						mCannotProceedTextView.setVisibility(View.GONE);
						mFreeDestBeforeTextView.setBackgroundColor(ContextCompat.getColor(ChangeAudioFilesLocationActivity.this, R.color.audio_move_value_cell));
						mFreeDestAfterTextView.setBackgroundColor(ContextCompat.getColor(ChangeAudioFilesLocationActivity.this, R.color.audio_move_value_cell));
						mFreeDestBeforeTextView.setText(formatFreeSpace(mFreeSpaceDestBefore));
						mFreeDestAfterTextView.setText(formatFreeSpace(mFreeSpaceDestAfter));
					} else {
						mProceedButton.setVisibility(View.GONE);
						mCopyPathButton.setVisibility(View.GONE);

						// -1 shows the no-device message. -2 shows the not-writable message, built
						// from both folder names, the package name, the private app folder and the
						// destination root, and offers the copy button. Any other value shows the
						// insufficient-space message with the limit of 100 MB.
						if (mFreeSpaceDestBefore == -1){
							mCannotProceedTextView.setText(R.string.change_audio_location_cannot_proceed_no_device);
							mFreeDestBeforeTextView.setBackgroundColor(ContextCompat.getColor(ChangeAudioFilesLocationActivity.this, R.color.free_space_too_low_for_copy_bgd_color));
							mFreeDestAfterTextView.setBackgroundColor(ContextCompat.getColor(ChangeAudioFilesLocationActivity.this, R.color.free_space_too_low_for_copy_bgd_color));
							mFreeDestBeforeTextView.setText("---");
							mFreeDestAfterTextView.setText("---");
						} else if (mFreeSpaceDestBefore == -2){
							String cannotProceed = getString(R.string.change_audio_location_cannot_proceed_not_writable, mAudioDir1, mAudioDir2, getApplicationContext().getPackageName(), FileLayoutCreator.SDCARD_PRIVATE_APP_DIR, mDstPathBase);
							mCannotProceedTextView.setText(cannotProceed);
							mCopyPathButton.setVisibility(View.VISIBLE);
							mCopyPathButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v)
								{
									doCopyLink();
								}
							});
							mFreeDestBeforeTextView.setBackgroundColor(ContextCompat.getColor(ChangeAudioFilesLocationActivity.this, R.color.free_space_too_low_for_copy_bgd_color));
							mFreeDestAfterTextView.setBackgroundColor(ContextCompat.getColor(ChangeAudioFilesLocationActivity.this, R.color.free_space_too_low_for_copy_bgd_color));
							mFreeDestBeforeTextView.setText("---");
							mFreeDestAfterTextView.setText("---");
						} else {
							mCannotProceedTextView.setText(res.getString(R.string.change_audio_location_cannot_proceed_insufficient_space, MIN_FREE_SPACE/(1024*1024)));
							mFreeDestBeforeTextView.setBackgroundColor(ContextCompat.getColor(ChangeAudioFilesLocationActivity.this, R.color.audio_move_value_cell));
							mFreeDestAfterTextView.setBackgroundColor(ContextCompat.getColor(ChangeAudioFilesLocationActivity.this, R.color.free_space_too_low_for_copy_bgd_color));
							mFreeDestBeforeTextView.setText(formatFreeSpace(mFreeSpaceDestBefore));
							mFreeDestAfterTextView.setText(formatFreeSpace(mFreeSpaceDestAfter));
						}
						mCannotProceedTextView.setVisibility(View.VISIBLE);
					}

					// Stored on every successful count. doProceed can only be reached through the
					// Proceed button, which is visible only when there is enough space.
					mNumFilesToCopyOrReplace = mCopyCount + mReplaceCount;
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... updates)
		{
			mProgressDialog.setMax(updates[1]);
			mProgressDialog.setProgress(updates[0]);
		}

		@Override
		protected void onCancelled()
		{
			// After a cancel this runs instead of onPostExecute, so the dialog is released here.
			// mCountAudioFilesTask keeps its reference in this case.
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
			super.onCancelled();
		}
	}

	/**
	 * Carries out the move that the count planned. It lists both volumes again and applies the
	 * same copy and replace rules rather than reusing the count's results.
	 */
	private class MoveAudioFilesTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {
		private ProgressDialog mProgressDialog;
		private boolean mActivityHasStopped;

		private String mSrcPathBase, mDstPathBase;
		private String mSrcPathAudio, mDstPathAudio;

		private String mSrcPathVideo, mDstPathVideo;

		/**
		 * 0 when the chosen destination audio folder is the prefix-0 one, 1 otherwise. It is saved
		 * as the folder prefix preference and used to rebuild the audio prefix.
		 */
		private int mDestPrefixType;
		private int mDestDirIndex;
		private int mNumFilesToCopyOrReplace;
		private int mNumErrorsDuringCopy;

		private boolean mDeleteAfter;

		/**
		 * Language ids of all downloaded tracks. Filled only when the import reports that the file
		 * list needs rebuilding, and pinned in onPostExecute.
		 */
		private ArrayList<String> mLanguageIds;

		public MoveAudioFilesTask()
		{
			mProgressDialog = new ProgressDialog(ChangeAudioFilesLocationActivity.this);
			mActivityHasStopped = false;

			mLanguageIds = new ArrayList<>();

			mNumErrorsDuringCopy = 0;
		}

		public void setNumFilesToCopyOrReplace(int n)
		{
			mNumFilesToCopyOrReplace = n;
		}

		public void setDestDirIndex(int destIndex)
		{
			mDestDirIndex = destIndex;
		}

		public void setSrcPath(String path)
		{
			mSrcPathBase = path;
		}

		public void setDstPath(String path)
		{
			mDstPathBase = path;
		}

		public void setDeleteAfter(boolean doDeleteAfter)
		{
			mDeleteAfter = doDeleteAfter;
		}

		/**
		 * Uses cancel on the dialog, which also fires the cancel listener set in onPreExecute.
		 * That listener cancels the task and finishes the activity.
		 */
		public void onActivityStopping()
		{
			if (mProgressDialog != null){
				mProgressDialog.cancel();
				cancel(false);
			}
			mActivityHasStopped = true;
		}

		protected void onPreExecute()
		{
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(getString(R.string.change_audio_location_moving_files));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);

			Drawable progressDrawable = ContextCompat.getDrawable(ChangeAudioFilesLocationActivity.this, R.drawable.progress_horizontal);
			mProgressDialog.setProgressDrawable(progressDrawable);

			mProgressDialog.setProgress(0);
			mProgressDialog.setMax(1);

			mProgressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (mProgressDialog != null) {
								Log.d(LOG_TAG, "MoveAudioFilesTask:onPreExecute:onCancel");
								mProgressDialog.cancel();
								cancel(false);
								finish();
								mActivityHasStopped = true;
							}
						}
					});

			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean ok = true;

			// Paths are chosen with the same writability rule as the count task, so both tasks
			// resolve the same folders.
			mSrcPathAudio = chooseFirstWritablePath(mSrcPathBase + mAudioDir1,
					mSrcPathBase + mAudioDir2);

			mDstPathAudio = chooseFirstWritablePath(mDstPathBase + mAudioDir1,
					mDstPathBase + mAudioDir2);

			mSrcPathVideo = chooseFirstWritablePath(mSrcPathBase + mVideoDir1,
					mSrcPathBase + mVideoDir2);

			mDstPathVideo = chooseFirstWritablePath(mDstPathBase + mVideoDir1,
					mDstPathBase + mVideoDir2);

			// Folder prefix type of the destination.
			mDestPrefixType = (mDstPathAudio.equals(mDstPathBase + mAudioDir1)) ? 0 : 1;

			HashMap<String, Long> srcMapOfFiles = Utility.mapOfFilesInDirectoryWithExtension(new File(mSrcPathAudio), ".mp3");
			HashMap<String, Long> dstMapOfFiles = Utility.mapOfFilesInDirectoryWithExtension(new File(mDstPathAudio), ".mp3");

			HashMap<String, Long> srcVideoMapOfFiles = Utility.mapOfFilesInDirectoryWithExtension(new File(mSrcPathVideo), null);
			HashMap<String, Long> dstVideoMapOfFiles = Utility.mapOfFilesInDirectoryWithExtension(new File(mDstPathVideo), null);

			srcMapOfFiles.putAll(srcVideoMapOfFiles);
			dstMapOfFiles.putAll(dstVideoMapOfFiles);

			// The three-value form (0, 0, 1) resets the bar and sets the moving-files title. Phase
			// 2 below switches the title to importing.
			publishProgress(0, 0, 1);

			ArrayList<String> replacedFilepaths;
			replacedFilepaths = new ArrayList<>();

			// Copy new files and replace smaller ones on the destination.
			int copyCount = 0;
			int errorCount = 0;

			// The copy and replace rules match the count task exactly, with a larger invalid .mp3
			// skipped.
			for (String filepathSrc : srcMapOfFiles.keySet()){
				if (isCancelled()){
					Log.d(LOG_TAG, "MoveAudioFilesTask:doInBackground: isCancelled...");
					return false;
				}

				String filepathDst;
				if (filepathSrc.toLowerCase().endsWith(".mp3")){
					filepathDst = filepathSrc.replace(mSrcPathAudio, mDstPathAudio);
				} else {
					filepathDst = filepathSrc.replace(mSrcPathVideo, mDstPathVideo);
				}

				boolean doCopy = true;
				boolean doReplacement = false;
				boolean isMp3 = filepathSrc.toLowerCase().endsWith(".mp3");

				File srcFile = new File(filepathSrc);
				File dstFile = new File(filepathDst);

				long srcLength = srcFile.length();
				long dstLength = dstFile.length();

				if (dstMapOfFiles.containsKey(filepathDst)){
					doReplacement = true;
					// Destination has a file with same name as source.
					if (srcLength > dstLength){

						if (isMp3 && !isValidGrnMp3File(filepathSrc)){
							// Source is invalid .mp3 file - do not copy.
							doCopy = false;
						}
					} else {
						// Destination is at least as big as source - do not copy.
						doCopy = false;
					}
				}

				if (doCopy){
					Log.d(LOG_TAG, "Copying " + filepathSrc + " to " + filepathDst);

					copyCount++;
					// Progress counts only files that are actually copied, measured against the
					// total from the count task.
					publishProgress(copyCount, mNumFilesToCopyOrReplace);

					try {
						// Make sure that parent folder exists.
						File dstFilepath = new File(filepathDst);
						// Parent folders are created first, because a subfolder may not exist yet
						// on the destination.
						Utility.createDirsForFile(dstFilepath);

						Utility.copyFile(new File(filepathSrc), new File(filepathDst));

						if (doReplacement){
							replacedFilepaths.add(filepathDst);
						}
					} catch (IOException e){
						e.printStackTrace();
						errorCount++;
					}
				}
			}

			// Preference changes, deletion and import happen only when every copy succeeded. With
			// any error, the source stays intact and the stored location is unchanged.
			if (errorCount == 0){
				// Set the user preferences:
				Log.d(LOG_TAG, "MoveAudioFilesTask:doInBackground: setAudioFilesLocation:" + mDestDirIndex + ":" + mDestPrefixType);

				// The new volume index and prefix type are stored first. The SystemInfoHelper
				// values below are then set from the same index and prefix.
				UserPreferencesV2.getInstance().setAudioFilesLocation(mDestDirIndex);
				UserPreferencesV2.getInstance().setAudioFilesFolderPrefixType(mDestPrefixType);

				// Update the SystemInfoHelper to account for the new location.
				SystemInfoHelper.setExternalStoragePathAudio(
						Utility.getStorageDirectories().get(mDestDirIndex));
				SystemInfoHelper.setAudioStorageFolderPrefix(FileLayoutCreator.getAudioFolderPrefix(mDestPrefixType));

				// The .nomedia file in the audio folder is added or removed to match the
				// visibility preference.
				if (UserPreferencesV2.getInstance().getAudioFilesVisibleToOtherApps()){
					Utility.removeNomediaFile(FileLayoutCreator.createAudioPath());
				} else {
					Utility.createNomediaFile(FileLayoutCreator.createAudioPath());
				}

				// Deletes the whole source audio and video folders, including files that were
				// skipped because the destination already held an equal or larger copy.
				if (mDeleteAfter){
					Utility.deleteFilesAndFoldersInFolder(mSrcPathAudio);
					Utility.deleteFolder(mSrcPathAudio);

					Utility.deleteFilesAndFoldersInFolder(mSrcPathVideo);
					Utility.deleteFolder(mSrcPathVideo);
				}

				// Import the files in the destination directory.
				boolean doRebuildFileList = false;
				// Phase 2 switches the dialog to the importing title. The import then reports its
				// own (scanned, total) progress through the updater.
				publishProgress(0, 1, 2);
				HashMap<String, String> hashes = ImportCommon.getHashesForAllPictures();
				// The updater forwards the import's progress and cancellation checks to this task,
				// and onFileImported does nothing. A true result from doOnePath triggers the
				// language lookup.
				if (ImportCommon.doOnePath(new File(mDstPathAudio), hashes, false, true, new ImportCommon.ProgressUpdater() {
					@Override
					public void publishProgress(int numFilesScanned, int totalFiles)
					{
						ChangeAudioFilesLocationActivity.MoveAudioFilesTask.this.publishProgress(numFilesScanned, totalFiles);
					}

					@Override
					public boolean isCancelled()
					{
						return ChangeAudioFilesLocationActivity.MoveAudioFilesTask.this.isCancelled();
					}

					@Override
					public void onFileImported()
					{
					}
				})){
					doRebuildFileList = true;
				}

				if (doRebuildFileList){
					mLanguageIds = TrackUtils.getLanguagesForAllDownloadedTracks();
				}
			} else {
				Log.e(LOG_TAG, errorCount + " detected");
			}

			// Stored for the error dialog. The result is false whenever at least one copy failed.
			mNumErrorsDuringCopy = errorCount;

			if (errorCount != 0){
				ok = false;
			}

			return ok;
		}

		@Override
		protected void onPostExecute(Boolean ok)
		{
			// The dialog and the activity's reference are cleared first, so onStop no longer
			// finishes the activity for this task.
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
			mMoveAudioFilesTask = null;

			if (!mActivityHasStopped){
				// On failure, shows the number of copy errors. Both dialogs close the activity
				// when OK is pressed.
				if (!ok){
					String template = getString(R.string.change_audio_location_errors);
					String message = String.format(Locale.getDefault(), template, mNumErrorsDuringCopy);

					AlertDialog alertDialog = new AlertDialog.Builder(ChangeAudioFilesLocationActivity.this)
							.setTitle(getString(R.string.change_audio_location_moving_files))
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							}).show();
				} else {
					// Pin the languages of all downloaded tracks.
					UserPreferencesV2 prefs = UserPreferencesV2.getInstance();
					// Adds each language id from the rebuild to the pinned list, skipping ids
					// already there, then saves the list. If no rebuild ran, mLanguageIds is still
					// the empty list from the constructor.
					ArrayList<String> pinnedLangIds = prefs.getPinnedLanguages();

					for (String langId : mLanguageIds){
						if (!pinnedLangIds.contains(langId)){
							pinnedLangIds.add(langId);
						}
					}

					prefs.setPinnedLanguages(pinnedLangIds);

					// The success message reports the total from the count task.
					String message = getString(R.string.change_audio_location_success, mNumFilesToCopyOrReplace);
					AlertDialog alertDialog = new AlertDialog.Builder(ChangeAudioFilesLocationActivity.this)
							.setTitle(getString(R.string.change_audio_location_moving_files))
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							}).show();
				}
			}
		}

		protected void onProgressUpdate (Integer...updates)
		{
			// Three-value updates carry a phase in updates[2]: 1 sets the moving title, 2 sets the
			// importing title, and any other value leaves it. Two-value updates from the copy loop
			// and the import updater only move the bar.
			if (updates.length > 2){
				switch(updates[2]){
					case 1:
						mProgressDialog.setTitle(R.string.change_audio_location_moving_files);
						break;
					case 2:
						mProgressDialog.setTitle(R.string.import_files_importing_files);
						break;
				}
			}
			mProgressDialog.setMax(updates[1]);
			mProgressDialog.setProgress(updates[0]);
		}

		@Override
		protected void onCancelled()
		{
			// Runs instead of onPostExecute after a cancel. It releases the dialog, but leaves
			// mMoveAudioFilesTask set.
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
			super.onCancelled();
		}
	}

}
