/*
 * Deletes a list of downloaded programs in the background, sending each id to a handler by its
 * kind. The kinds are the audio sample folder, JF video, DBP or DBL Bible, GRN video, and
 * otherwise an audio program whose database rows are reset and whose folder is removed. A progress
 * dialog counts successful deletions, and each success other than the sample folder sends a local
 * broadcast carrying the id. The listener is told the outcome when the task completes or is
 * cancelled. onActivityStopping detaches the dialog and listener so nothing reaches a stopped
 * activity.
 */
package net.landerio.fivefishv2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

public class DeleteProgramsTask extends ConcurrentAsyncTask<Void, Integer, Boolean>
{
    private static final String LOG_TAG = DeleteProgramsTask.class.getSimpleName();

    private ProgressDialog mProgressDialog;
    /**
     * This is a shallow copy of the caller's list, so later changes to that list do not affect the
     * loop.
     */
    private ArrayList<String> mSelectedProgramIds;
    /**
     * Holds only the ids whose deletion returned true, in the order they were processed.
     */
    private ArrayList<String> mDeletedProgramIds;
    private DeleteProgramsCompleteListener mListener;

    private int mNumProgramRowsAffected;
    private int mNumTrackRowsAffected;

    private Activity mCallingActivity;

    public interface DeleteProgramsCompleteListener
    {
        void onDeleteProgramsComplete(
                boolean taskCancelled,
                ArrayList<String> deletedProgramIds,
                int numProgramRowsAffected,
                int numTrackRowsAffected);
    }

    public DeleteProgramsTask(Activity activity, ArrayList<String> selectedProgramIds, DeleteProgramsCompleteListener listener)
    {
        mCallingActivity = activity;
        mProgressDialog = new ProgressDialog(activity);
        // ArrayList.clone returns Object, hence the unchecked cast.
        mSelectedProgramIds = (ArrayList<String>) selectedProgramIds.clone();
        mDeletedProgramIds = new ArrayList<>();
        mListener = listener;
    }

    /**
     * After this call, progress updates and the completion callbacks find null and skip the UI
     * work. The background loop itself keeps running.
     */
    public void onActivityStopping()
    {
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;
        mListener = null;

    }

    @Override
    protected void onPreExecute()
    {
        // With an empty list the dialog is never configured; it is never shown either, because no
        // progress is published.
        if(mSelectedProgramIds.size()>0) {
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(mCallingActivity.getString(R.string.files_deleting_text));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgress(0);

            int barColor = R.drawable.progress_horizontal;
            mProgressDialog.setProgressDrawable(ContextCompat.getDrawable(mCallingActivity, barColor));
            // The maximum is the number requested, but progress counts successes, so the bar can
            // end short of full if some deletions fail.
            mProgressDialog.setMax(mSelectedProgramIds.size());
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        for(String grnProgramId : mSelectedProgramIds) {

            // deleteProgram returns false once the task is cancelled, so the remaining ids are
            // skipped without doing any work.
            if(deleteProgram(this, grnProgramId)) {
                mDeletedProgramIds.add(grnProgramId);
            }

            // Progress is published after every id, failures included, and carries the number of
            // successes so far. For ids A, B and C where B fails, it publishes 1, 1, 2.
            this.publishProgress(mDeletedProgramIds.size());
        }

        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // This is null after onActivityStopping or after the dialog was torn down.
        if(mProgressDialog != null) {

            int numDeleted = values[0];

            Log.d(LOG_TAG, "onProgressUpdate: numDeleted=" + numDeleted);

            // The dialog appears only once the count first reaches 1. If the first id fails, it
            // publishes 0 and the dialog stays hidden until a later success.
            if(numDeleted == 1) {
                mProgressDialog.show();
            }

            mProgressDialog.setProgress(numDeleted);
        }
    }

     @Override
    protected void onPostExecute(Boolean result)
    {
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;

        // Reports taskCancelled as false together with the ids that were deleted; nothing is
        // reported if the listener was cleared.
        if(mListener != null) {
            // The row counts are totals summed over all audio programs processed.
            mListener.onDeleteProgramsComplete(
                    false,
                    mDeletedProgramIds,
                    mNumProgramRowsAffected,
                    mNumTrackRowsAffected);
        }
    }

    @Override
    protected void onCancelled()
    {
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;

        super.onCancelled();

        if(mListener != null) {

            // On cancellation the listener gets a null list and zero counts, even if some programs
            // were already deleted.
            mListener.onDeleteProgramsComplete(
                    true,
                    null,
                    0,
                    0);
        }
    }

    /**
     * This is the action of the local broadcast sent once for each program deleted.
     */
    public static final String POST_INTENT_DELETE_PROGRAM =
            "net.landerio.fivefishv2.deleteprogramstask.DELETE_PROGRAM";
    public static final String POST_EXTRA_DELETED_PROGRAM_ID =
            "net.landerio.fivefishv2.deleteprogramstask.EXTRA_PROGRAM_ID";

    private boolean deleteProgram(DeleteProgramsTask task, String grnProgramId)
    {
        Log.d(LOG_TAG, "Deleting program: " + grnProgramId);

        // Cancellation is checked once per id, before any work on it starts.
        if(task.isCancelled()) {
            return false;
        }

        final String programIdName = "grn_program_id";

        // The checks run in this order, so an id matching more than one kind is handled by the
        // first match. The sample folder is cleared and reported as a success without a broadcast.
        if (grnProgramId.equals(FileLayoutCreator.getAudioSampleDirName())) {
            // Samples
            Utility.deleteFilesInFolder(FileLayoutCreator.createAudioSamplePath());
            return true;
        }
        else if (JFVideoDetailActivity.isJfVideoProgramId(grnProgramId)) {
            // JF
            if (deleteJfDownloadedVideo(grnProgramId)) {

                // The broadcast is sent only after the file deletion succeeds; a failure falls
                // through to return false.
                Intent intent = new Intent(POST_INTENT_DELETE_PROGRAM);
                intent.putExtra(POST_EXTRA_DELETED_PROGRAM_ID, grnProgramId);
                LocalBroadcastManager.getInstance(mCallingActivity).sendBroadcast(intent);
                return true;
            }
        }
        else if(DbpCommon.isDbpProgramId(grnProgramId) ||
                DblCommon.isDblProgramId(grnProgramId)) {
            // DBP / DBL
            if (deleteDbpDownloadedBible(grnProgramId)) {

                Intent intent = new Intent(POST_INTENT_DELETE_PROGRAM);
                intent.putExtra(POST_EXTRA_DELETED_PROGRAM_ID, grnProgramId);
                LocalBroadcastManager.getInstance(mCallingActivity).sendBroadcast(intent);
                return true;
            }
        }
        else if (GrnVideoDetailActivity.isGrnVideoProgramId(grnProgramId)) {
            // GRN video
            if (deleteGrnDownloadedVideo(grnProgramId)) {

                Intent intent = new Intent(POST_INTENT_DELETE_PROGRAM);
                intent.putExtra(POST_EXTRA_DELETED_PROGRAM_ID, grnProgramId);
                LocalBroadcastManager.getInstance(mCallingActivity).sendBroadcast(intent);
                return true;
            }
        } else {
            // Audio programs
            FiveFishDatabaseHelper fiveFishDatabaseHelper = new FiveFishDatabaseHelper();

            // Deletions through any helper that synchronizes on the same lock are serialized, and
            // the updates below run as one transaction.
            synchronized (fiveFishDatabaseHelper.getDbLock()) {
                boolean deleted = false;
                SQLiteDatabase db = fiveFishDatabaseHelper.getReadableDatabase();
                db.beginTransaction();
                try {
                    // Do the program record:
                    String[] selectionArg = {grnProgramId};
                    ContentValues programValues = new ContentValues();
                    programValues.put("downloaded", 0);
                    // Only rows still marked as downloaded are changed, so deleting an already
                    // removed program affects 0 rows and sends no broadcast.
                    String criteria = "downloaded=1       AND " + programIdName + "=?";
                    int numProgramRowsAffected = db.update("Programs", programValues, criteria, selectionArg);
                    if (numProgramRowsAffected > 0) {
                        Log.d(LOG_TAG, "Updated " + Integer.toString(numProgramRowsAffected) + " records in Programs");
                    }
                    // Do the track records:
                    ContentValues trackValues = new ContentValues();
                    trackValues.put("track_downloaded", 0);
                    criteria = "track_downloaded=1 AND " + programIdName + "=?";
                    int numTrackRowsAffected = db.update("Tracks", trackValues, criteria, selectionArg);
                    if (numTrackRowsAffected > 0) {
                        Log.d(LOG_TAG, "Updated " + Integer.toString(numTrackRowsAffected) + " records in Tracks");
                    }
                    // If the program has track state data, flag the program as being ready for deletion

                    String query = "SELECT 1 FROM ProgramStates WHERE " + programIdName + "=?";
                    // The cursor is used only to test whether a row exists, and it is closed
                    // straight away.
                    Cursor cursor = db.rawQuery(query, selectionArg);
                    boolean found = cursor.moveToFirst();
                    cursor.close();
                    if (found) {
                        ContentValues values = new ContentValues();
                        // The value -1 in number_tracks is the marker written for programs that
                        // have saved state.
                        values.put("number_tracks", -1);
                        db.update("Programs", values, programIdName + "=?", selectionArg);
                        Log.d(LOG_TAG, "Flag program " + grnProgramId + " for deletion");
                    }

                    // Delete the files:
                    String path = FileLayoutCreator.createAudioPath(grnProgramId);
                    // The files are removed while the transaction is open. A later rollback
                    // restores the database rows but not the files.
                    Utility.deleteFilesInFolder(path);
                    Utility.deleteFolder(path);

                    // If anything above throws, the transaction is never marked successful, so
                    // endTransaction rolls back the updates and the counters are not increased.
                    db.setTransactionSuccessful();
                    mNumProgramRowsAffected += numProgramRowsAffected;
                    mNumTrackRowsAffected += numTrackRowsAffected;
                    // Success needs at least one changed row. Removing the folder alone does not
                    // count as a deletion.
                    if (numProgramRowsAffected > 0 || numTrackRowsAffected > 0) {
                        // Post intent for listeners
                        Intent intent = new Intent(POST_INTENT_DELETE_PROGRAM);
                        intent.putExtra(POST_EXTRA_DELETED_PROGRAM_ID, grnProgramId);
                        LocalBroadcastManager.getInstance(mCallingActivity).sendBroadcast(intent);

                        deleted = true;
                    }
                } finally {
                    db.endTransaction();
                }
                db.close();
                return deleted;
            }
        }

        // Reached when a Bible or video handler reports failure.
        return false;
    }

    // Deletes the downloaded Bible for this program
    private boolean deleteDbpDownloadedBible(String grnProgramId) {

        // The Bible folder is located from the id taken out of the program id.
        String bibleCode = BibleCommon.getBibleIdFromProgramId(grnProgramId);

        String path = FileLayoutCreator.createBiblePath(bibleCode);

        // A missing folder counts as failure. Otherwise the result is whether the folder is gone
        // after deletion.
        if (new File(path).exists()) {

            Utility.deleteFilesInFolder(path);
            Utility.deleteFolder(path);

            return !(new File(path).exists());
        }

        return false;
    }

    // Deletes the parts of the downloaded video for this program
    private boolean deleteGrnDownloadedVideo(String grnProgramId) {

        // Find the metadata
        String programId = GrnVideoDetailActivity.getProgramIdFromGrnVideoProgramId(grnProgramId);
        // The padded program number names the metadata file. The media file name is read from that
        // file below, so it must be read before the metadata is deleted.
        programId = FileLayoutCreator.fillWithZeros(programId, 5); // zero filled program number
        String metafilePath = FileLayoutCreator.createVideoPath(programId) + ".metadata";

        // Get the media path name
        String mediaFileName = GrnVideoDetailActivity.getFileNameFromGrnVideoMetafile(metafilePath);
        // Without a media name, only the metadata file is deleted.
        String mediaPath = mediaFileName == null ? null : FileLayoutCreator.createVideoPath(mediaFileName);

        File metaFile = new File(metafilePath);
        // The metadata file must exist for any deletion to happen. Success needs both this
        // deletion and, if a media file is present, its deletion to succeed.
        if(metaFile.exists()) {
            // Delete the metadata
            boolean success = metaFile.delete();

            // Delete the media file
            if (mediaPath != null) {
                File mediaFile = new File(mediaPath);
                if (mediaFile.exists()) {
                    if (!mediaFile.delete()) {
                        success = false;
                    }
                }
            }
            return success;
        }
        return false;
    }

    // Deletes the parts of the downloaded video for this program
    private boolean deleteJfDownloadedVideo(String grnProgramId) {

        // The pathname
        String pathName = FileLayoutCreator.createVideoPath(grnProgramId);

        // Get the MP4 file and the metadata file
        File mp4File  = new File(pathName + ".mp4");
        File metaFile = new File(pathName + ".metadata");

        // Either file being present is enough to try. The result is true only when neither file
        // exists afterwards.
        if( mp4File.exists() || metaFile.exists() ) {
            // Delete the MP4 and metadata
            mp4File.delete();
            metaFile.delete();
            return !mp4File.exists() && !metaFile.exists();
        }
        return false;
    }

    /**
     * An IllegalArgumentException from dismiss is swallowed, so tearing down the dialog never
     * breaks the completion or cancel callbacks.
     */
    private void cancelDialogIfNotNull(ProgressDialog dialog)
    {
        if(dialog != null)
        {
            try
            {
                dialog.dismiss();
            }
            catch (IllegalArgumentException ex)
            {
            }
        }
    }
}
