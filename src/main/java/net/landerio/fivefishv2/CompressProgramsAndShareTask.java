/*
 * Zips a program's track files into "<programId>.zip" in a unique temp folder on a background
 * thread, then opens a share chooser with the zip attached. Compress reports progress through a
 * ProgressUpdater. Each report becomes a (max, current) pair passed to publishProgress, where -1
 * means "leave unchanged", and onProgressUpdate applies it to a horizontal ProgressDialog on the
 * UI thread. The dialog is built in the constructor and shown in onPreExecute. onActivityStopping,
 * onCancelled and onPostExecute each dismiss it and null the field, and later progress updates are
 * then ignored. On failure a toast tells an empty track list apart from a compression error.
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
import net.landerio.fivefish.global.Compress;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;

@SuppressWarnings("WeakerAccess")
public class CompressProgramsAndShareTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {
    private static final String LOG_TAG = CompressProgramsAndShareTask.class.getSimpleName();

    private Context mContext;
    private String mProgramId;
    private ArrayList<String> mTrackFiles;
    private Intent mIntent;
    private File mZipFile;
    private ProgressDialog mProgressDialog;

    public CompressProgramsAndShareTask(Context context, String programId, ArrayList<String> mp3Files, Intent intent) {
        this.mContext = context;
        this.mProgramId = programId;
        this.mTrackFiles = mp3Files;
        this.mIntent = intent;
        // The dialog exists from construction so onPreExecute can configure it; it is not
        // recreated afterwards.
        mProgressDialog = new ProgressDialog(mContext);
    }

    public void onActivityStopping() {
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(mContext.getString(R.string.text_compressing_files_wait_message));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.progress_horizontal));
        mProgressDialog.setProgress(0);
        // Max stays 0 until Compress reports a total through setProgressMax.
        mProgressDialog.setMax(0);
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        try {
            // Returns null when no unique folder could be made, which ends the task as a failure.
            mZipFile = Utility.createTempFileInUniqueFolder(mProgramId + ".zip");
            if (mZipFile == null) {
                Log.e(LOG_TAG, "Unable to create unique subdir in temp files dir");
                return false;
            }
            // isCancelled is forwarded so Compress can check whether this task was cancelled.
            Compress zipper = new Compress(
                    mTrackFiles.toArray(new String[]{}),
                    mZipFile.getAbsolutePath(),
                    new ProgressUpdater() {
                        @Override
                        public boolean isCancelled() {
                            return CompressProgramsAndShareTask.this.isCancelled();
                        }

                        @Override
                        public void setProgressMax(int max) {
                            // Only the max slot is filled; the -1 makes onProgressUpdate leave the
                            // current value alone.
                            publishProgress(max, -1);
                        }

                        @Override
                        public void setProgressCurr(int curr) {
                            publishProgress(-1, curr);
                        }

                        @Override
                        public void setProgressCurr(long curr) {
                            // The long overloads narrow to int and delegate, so both forms take
                            // the same publishProgress path.
                            setProgressCurr((int)curr);
                        }

                        @Override
                        public void setProgressMax(long max) {
                            setProgressMax((int)max);
                        }
                    }
            );
            if (!zipper.zip()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Slot 0 is the new max and slot 1 the new current value; negative entries are skipped. For
     * example, (5000, -1) sets max 5000 and keeps progress. The null check drops updates that
     * arrive after the dialog was dismissed.
     */
    protected void onProgressUpdate(Integer... progress) {
        if (mProgressDialog != null) {
            if (progress[0] >= 0) {
                mProgressDialog.setMax(progress[0]);
            }
            if (progress[1] >= 0) {
                mProgressDialog.setProgress(progress[1]);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;
        if (result) {
            // The zip is exposed through a content URI from the "net.landerio.fivefish.provider"
            // authority rather than a file path.
            mIntent.putExtra(Intent.EXTRA_STREAM, Utility.getUriForFile(mContext, "net.landerio.fivefish.provider", mZipFile));
            mContext.startActivity(
                Intent.createChooser(
                    mIntent,
                    mContext.getString(R.string.text_share_program)
                )
            );
        } else {
            // An empty track list on failure gets a "download a track first" hint instead of the
            // generic compression message.
            if (mTrackFiles.size() == 0) {
                Toast.makeText(mContext, R.string.error_text_download_a_track_first, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.text_unable_to_share_program_compression_failure_message, Toast.LENGTH_SHORT).show();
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
     * dismiss can throw IllegalArgumentException once the dialog's window is no longer attached;
     * it is swallowed so teardown continues.
     */
    private void cancelDialogIfNotNull(AlertDialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) { }
        }
    }

}
