/*
 * Downloads an audio sample for one language into the local sample directory and reports the
 * outcome to observers through a nested Observable. doInBackground first asks the database whether
 * the language has its own sample; if not, it downloads a preview recording keyed by the smallest
 * linked id. It skips the network when the target file already exists. Byte counts from the
 * download trigger a single BLOCK_READ notification after 100,000 bytes, and onPostExecute then
 * sends FILE_COMPLETE or DOWNLOAD_FAILED. Observers attach through getObservable() before the task
 * runs, because notifications are not repeated.
 */
package net.landerio.fivefish.downloads;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.Observable;

import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;

public class AudioSampleDownloader extends ConcurrentAsyncTask<Void, Integer, Boolean>
{
    private static final String LOG_TAG = AudioSampleDownloader.class.getSimpleName();
    private String mLanguageId;
    private String mFullFileName;

    /**
     * BLOCK_READ can arrive once during the download; FILE_COMPLETE or DOWNLOAD_FAILED arrives at
     * the end.
     */
    public enum StatusCode { BLOCK_READ, FILE_COMPLETE, DOWNLOAD_FAILED }

    /**
     * updateNotification only stores the values and marks the object changed; java.util.Observable
     * delivers nothing until notifyObservers is called afterwards, and that call clears the
     * changed flag.
     */
    public class DownloadNotification extends Observable
    {
        private String mLanguageId;
        private String mFullFileName;
        private StatusCode mStatusCode;

        public String getLanguageId() { return mLanguageId; }

        public String getFullFileName() { return mFullFileName; }

        public StatusCode getStatusCode() { return mStatusCode; }

        public void updateNotification(final String languageId, final String fullFileName,
                                       final StatusCode statusCode)
        {
            mLanguageId = languageId;
            mFullFileName = fullFileName;
            mStatusCode = statusCode;
            setChanged();
        }
    }

    private DownloadNotification mObservable = new DownloadNotification();

    /**
     * Guards onProgressUpdate so BLOCK_READ is sent at most once per task.
     */
    private boolean mFirstBlockLoaded = false;


    public AudioSampleDownloader(final String languageId)
    {
        mLanguageId = languageId;
    }


    public DownloadNotification getObservable()
    {
        return mObservable;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // 0 means the language's own sample is used; any other value selects the preview recording
        // with that id.
        int jfLanguageId = getJfLanguageForAudioSampleIfRequired();


        String urlAddress;
        String localFileName;
        if (jfLanguageId == 0) {
            // For example, language id 123 with version code 45 gives local name sample-123.mp3
            // and the URL configured location + 123.mp3?app=6&v=45.
            String baseFileName = mLanguageId + ".mp3";
            localFileName = "sample-" + baseFileName;
            String samplesPath = UserPreferences.getInstance().getSampleDownloadLocation();
            String urlFormat = samplesPath + "%s?app=6&v=%d";
            try {
                int appVc = SystemInfoHelper.getAppVersionCode();
                urlAddress = String.format(Locale.US, urlFormat, baseFileName, appVc);
            } catch (Exception e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
                return false;
            }
        } else {
            String jfRecordingExtension = UserPreferences.getInstance().getFileExtension("jf-audio-preview");
            String jfSamplesPath = UserPreferences.getInstance().getDownloadLocation("jf-audio-preview");
            // For example, id 42 with configured extension E gives local name sample-42E, fetched
            // from the preview location + 42E.
            String baseFileName = jfLanguageId + jfRecordingExtension;
            localFileName = "sample-" + baseFileName;
            urlAddress = jfSamplesPath + baseFileName;
        }

        FileLayoutCreator.createFileLayout(FileLayoutCreator.createAudioSamplePath());
        // Set only here, so an early return leaves it null; deleteTheFile then does nothing and
        // notifications carry a null file name.
        mFullFileName = FileLayoutCreator.createAudioSamplePath() + localFileName;


        File audioSampleFile = new File(mFullFileName);
        // A sample fetched earlier is reused and reported as FILE_COMPLETE.
        if (audioSampleFile.exists())
        {
            return true;
        }

        Log.d(LOG_TAG, "Downloading sample for language: " + mLanguageId);
        return Utility.downloadFromUrlToFile(urlAddress, mFullFileName, HttpRequestType.SAMPLE,
                false, new ProgressUpdater()
                {
                    @Override
                    public void setProgressMax(int value)
                    {
                        // Do nothing
                    }

                    @Override
                    public void setProgressCurr(int value)
                    {
                        // Do nothing
                    }

                    @Override
                    public void setProgressMax(long value)
                    {
                        // Do nothing
                    }


                    @Override
                    public void setProgressCurr(long value)
                    {
                        // Publishes the raw byte count, not a percentage; onProgressUpdate
                        // compares it against 100,000.
                        publishProgress((int)value);
                    }

                    @Override
                    public boolean isCancelled()
                    {
                        return AudioSampleDownloader.this.isCancelled();
                    }
                });
    }


    @Override
    protected void onCancelled()
    {
        Log.d(LOG_TAG, "Cancelled sample for language: " + mLanguageId);
        // Removes the partial file but sends no notification to observers.
        deleteTheFile();
    }


    @Override
    protected void onPostExecute(Boolean success)
    {
        // In this branch notifyObservers delivers something only if a change is still pending,
        // because no new change is marked here.
        if (isCancelled())
        {
            Log.d(LOG_TAG, "Cancelled sample for language: " + mLanguageId);
            deleteTheFile();
        }
        else if (success)
        {
            Log.d(LOG_TAG, "Download succeeeded for sample for language: " + mLanguageId);
            mObservable.updateNotification(mLanguageId, mFullFileName, StatusCode.FILE_COMPLETE);
        }
        else
        {
            Log.d(LOG_TAG, "Download failed for sample for language: " + mLanguageId);
            mObservable.updateNotification(mLanguageId, mFullFileName, StatusCode.DOWNLOAD_FAILED);
        }
        mObservable.notifyObservers();
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // Report the first block once once more than 100,000 bytes have been downloaded
        int newNumberOfReads = values[0];
        // For example, updates of 60,000 and then 120,000 bytes send BLOCK_READ at 120,000, and
        // every later update is ignored.
        if (newNumberOfReads > 100000 && !mFirstBlockLoaded)
        {
            Log.d(LOG_TAG, "First block downloaded for sample for language: " + mLanguageId);
            mObservable.updateNotification(mLanguageId, mFullFileName, StatusCode.BLOCK_READ);
            mObservable.notifyObservers();
            mFirstBlockLoaded = true;
        }
    }


    private void deleteTheFile()
    {
        // Null when doInBackground returned before building the file name.
        if (mFullFileName != null)
        {
            File tempFile = new File(mFullFileName);
            //NOTE: Don't worry if the delete fails
            tempFile.delete();
        }
    }


    /**
     * Returns 0 when the language's audio_sample flag is non-zero, when it has no row, or when it
     * has no linked id; otherwise returns the smallest linked id, e.g. 3 for linked ids 7 and 3
     * when the flag is 0.
     */
    private int getJfLanguageForAudioSampleIfRequired()
    {
        FiveFishDatabaseHelper fivefishDb = new FiveFishDatabaseHelper();
        // The helper's shared lock serializes this query with other database users, and both the
        // cursor and the database are closed before it is released.
        synchronized (fivefishDb.getDbLock())
        {
            SQLiteDatabase db = fivefishDb.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT L.audio_sample, (SELECT MIN(jf_language_id) FROM JfLanguages JF WHERE JF.grn_language_id=L.grn_language_id) AS N FROM Languages L WHERE L.grn_language_id=?", new String[]{mLanguageId});
            int res;
            if (cursor.moveToFirst())
            {
                Log.d(LOG_TAG, "RefreshLanguageDataTask: B");
                boolean hasAudioSample = cursor.getInt(0) != 0;
                if (hasAudioSample) {
                    res = 0;
                } else {
                    res = cursor.isNull(1) ? 0 : cursor.getInt(1);
                }
            } else {
                res = 0; // no matching entry in table
            }
            cursor.close();
            db.close();
            return res;
        }
    }
}
