/*
 * Joins a program's mp3 track files into a single "<programId>.mp3" in a unique temp folder on a
 * background thread, then shares it through a chooser. ConcatMp3Files also receives the category
 * and program picture file names. Progress follows the same (max, current) pairs through
 * publishProgress, with -1 meaning "unchanged". The difference is that a pair of two -1 values
 * swaps the horizontal dialog for an indeterminate spinner. Unlike the zip task, the dialog is
 * created in onPreExecute. Until then the field is null, so onActivityStopping is harmless before
 * execution.
 */
package net.landerio.fivefishv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.global.ConcatMp3Files;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;

@SuppressWarnings("WeakerAccess")
public class ConcatProgramTrackFilesAndShareTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {
    private static final String LOG_TAG = ConcatProgramTrackFilesAndShareTask.class.getSimpleName();

    private Context mContext;
    private String mProgramId;
    private String mCategoryPictureFileName;
    private String mProgramPictureFileName;
    private ArrayList<String> mTrackFiles;
    private Intent mIntent;
    private File mOutputFile;
    private ProgressDialog mProgressDialog;

    public ConcatProgramTrackFilesAndShareTask(Context context, String programId, String categoryPicFileName, String programPicFileName, ArrayList<String> mp3Files, Intent intent) {
        this.mContext = context;
        this.mProgramId = programId;
        this.mCategoryPictureFileName = categoryPicFileName;
        this.mProgramPictureFileName = programPicFileName;
        this.mTrackFiles = mp3Files;
        this.mIntent = intent;
        // Null until onPreExecute runs, so onActivityStopping or a progress update before that
        // point does nothing.
        mProgressDialog = null;
    }

    public void onActivityStopping() {
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(mContext.getString(R.string.text_joining_files_wait_message));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.progress_horizontal));
        mProgressDialog.setProgress(0);
        // Max stays 0 until ConcatMp3Files reports a total through setProgressMax.
        mProgressDialog.setMax(0);
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        try {
            // The output name comes from the program id; e.g. id "42" gives "42.mp3" inside a
            // newly made folder.
            mOutputFile = Utility.createTempFileInUniqueFolder(mProgramId + ".mp3");
            if (mOutputFile == null) {
                Log.e(LOG_TAG, "Unable to create unique subdir in temp files dir");
                return false;
            }
            // The picture file names are passed through unchanged; the updater lets ConcatMp3Files
            // check this task's cancellation.
            ConcatMp3Files concatenator = new ConcatMp3Files(
                    mTrackFiles.toArray(new String[]{}),
                    mOutputFile.getAbsolutePath(),
                    mCategoryPictureFileName,
                    mProgramPictureFileName,
                    new ProgressUpdater() {
                        @Override
                        public boolean isCancelled() {
                            return ConcatProgramTrackFilesAndShareTask.this.isCancelled();
                        }

                        @Override
                        public void setProgressMax(int max) {
                            // The opposite slot is filled with -1. Calling setProgressMax(-1) or
                            // setProgressCurr(-1) is therefore how ConcatMp3Files produces the
                            // (-1, -1) pair that triggers the spinner below.
                            publishProgress(max, -1);
                        }

                        @Override
                        public void setProgressCurr(int curr) {
                            publishProgress(-1, curr);
                        }

                        @Override
                        public void setProgressCurr(long curr) {
                            // The long overloads narrow to int and delegate to the int versions.
                            setProgressCurr((int)curr);
                        }

                        @Override
                        public void setProgressMax(long max) {
                            setProgressMax((int)max);
                        }
                    }
            );
            if (!concatenator.run()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Slot 0 sets max and slot 1 sets current, each only when non-negative. The null check drops
     * updates that arrive after teardown dismissed the dialog.
     */
    protected void onProgressUpdate(Integer... progress) {
        if (mProgressDialog == null) {
            return;
        }
        if (progress[0] >= 0) {
            mProgressDialog.setMax(progress[0]);
        }
        if (progress[1] >= 0) {
            mProgressDialog.setProgress(progress[1]);
        }
        if (progress[0] == -1 && progress[1] == -1) {
            // both values -1: replace the progress dialog with an indeterminate one
            mProgressDialog.dismiss();
            // The field now holds the spinner, so every later dismissal closes it instead of the
            // old dialog. Later non-negative updates still set max or progress on it, but it shows
            // no bar.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle(mContext.getString(R.string.text_joining_files_title));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;
        if (result) {
            // The joined file is shared through a content URI from the
            // "net.landerio.fivefish.provider" authority.
            mIntent.putExtra(Intent.EXTRA_STREAM, Utility.getUriForFile(mContext, "net.landerio.fivefish.provider", mOutputFile));
            mContext.startActivity(
                Intent.createChooser(
                    mIntent,
                    mContext.getString(R.string.text_share_program)
                )
            );
        } else {
            // When the track list was empty, the user is told to download a track first; any other
            // failure gets the joining-failure message.
            if (mTrackFiles.size() == 0) {
                Toast.makeText(mContext, R.string.error_text_download_a_track_first, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.text_unable_to_share_program_joining_failure_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCancelled() {
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;
        super.onCancelled();
    }

    /**
     * Swallows the IllegalArgumentException dismiss can throw when the dialog's window is already
     * detached, so teardown goes on.
     */
    private void cancelDialogIfNotNull(AlertDialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) { }
        }
    }

}
