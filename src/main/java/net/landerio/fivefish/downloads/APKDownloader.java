/*
 * Downloads the app's installer package in the background and keeps at most one download running,
 * using a static task reference guarded by a lock. launchDownloadTask deletes any earlier file and
 * then starts the task. doInBackground streams the file into a fixed location and turns byte
 * counts into whole percentages. onProgressUpdate and onPostExecute send those percentages and a
 * completion notice as local broadcasts. onCancelled and onPostExecute both clear the static
 * reference, so a later launch can start a fresh task.
 */
package net.landerio.fivefish.downloads;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.global.ApkUtils;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;

public class APKDownloader extends ConcurrentAsyncTask<Void, Integer, Boolean>
{
    private static final String LOG_TAG = APKDownloader.class.getSimpleName();

    /**
     * Non-null from launch until onCancelled or onPostExecute runs; launchDownloadTask uses it to
     * refuse a second concurrent download.
     */
    private static APKDownloader sMyTask;
    private static Object sMyLock = new Object();

    /**
     * Starts at -1 so the first computed percentage, even 0, is always published.
     */
    private int mPrevPercent = -1;
    /**
     * Latest byte count from setProgressCurr; setProgressMax divides it by the total to get the
     * percentage.
     */
    private long mSaveCurrProgress;


    /**
     * Reports whether a download has been launched and has not yet finished or been cancelled.
     */
    public static boolean isTaskActive()
    {
        return sMyTask != null;
    }


    /**
     * cancel(true) only requests the stop; onCancelled later clears the reference and removes the
     * partial file.
     */
    public static void cancelDownload()
    {
        synchronized (sMyLock)
        {
            if (sMyTask != null)
            {
                sMyTask.cancel(true);
            }
        }
    }

    /**
     * Returns true when a download is already running or has just been started, and false only
     * when an existing file could not be deleted.
     */
    public static boolean launchDownloadTask()
    {
        synchronized (sMyLock)
        {
            if (sMyTask != null)
            {
                return true;
            }

            // Both the file from getAPKFileName and the path from ApkUtils are removed before
            // starting, so doInBackground does not find an old file and skip the download.
            if (!deleteAPKFile())
            {
                return false;
            }
            String destinationPath = ApkUtils.getAPKLocalPath();
            File tempFile = new File(destinationPath);

            if (tempFile.exists())
            {
                if (!tempFile.delete())
                {
                    return false;
                }
            }

            // Assigned while the lock is held, so a concurrent caller sees the running task and
            // returns early.
            sMyTask = new APKDownloader();
            sMyTask.executeConcurrently();
        }

        return true;
    }


    private static String getAPKFileName()
    {
        return FileLayoutCreator.createAPKPath() + "5fish.apk";
    }


    /**
     * Returns true when the file is absent or was deleted, and false only when the delete fails.
     */
    private static boolean deleteAPKFile()
    {
        String apkFileName = getAPKFileName();
        if (apkFileName != null)
        {
            File tempFile = new File(apkFileName);
            if (tempFile.exists())
            {
                if (!tempFile.delete())
                {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    protected Boolean doInBackground(Void... params)
    {
        FileLayoutCreator.createFileLayout(FileLayoutCreator.createAPKPath());

        String apkFileName = getAPKFileName();
        File apkFile = new File(apkFileName);
        // An existing file is treated as already downloaded and reported as success without any
        // network access.
        if (apkFile.exists())
        {
            return true;
        }

        Log.d(LOG_TAG, "Downloading 5fish APK File");
        String urlAddress = "https://downloads.example/android/app.apk";
        return Utility.downloadFromUrlToFile(urlAddress, apkFileName, HttpRequestType.APK,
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
                        // Uses the byte count from the last setProgressCurr call; for example
                        // 2,500,000 of 10,000,000 bytes gives 25, and a total of 0 gives 0.
                        int newPercent = 0;
                        if (value != 0)
                        {
                            // Multiplying before dividing keeps the integer percentage exact;
                            // dividing first would give 0 for every partial download.
                            newPercent = (int) (mSaveCurrProgress * 100 / value);
                        }
                        // Publishes only when the value changes, so many calls at the same
                        // percentage produce a single broadcast.
                        if (newPercent != mPrevPercent)
                        {
                            publishProgress(newPercent);
                            mPrevPercent = newPercent;
                        }
                    }


                    @Override
                    public void setProgressCurr(long value)
                    {
                        mSaveCurrProgress = value;
                    }

                    // Lets the download loop poll this task's cancellation flag.
                    @Override
                    public boolean isCancelled()
                    {
                        return APKDownloader.this.isCancelled();
                    }
                });

    }


    @Override
    protected void onCancelled()
    {
        Log.d(LOG_TAG, "Cancelled APK file download");
        // Clears the reference before deleting the partial file, so a new launch is possible
        // again.
        synchronized (sMyLock)
        {
            sMyTask = null;
        }
        deleteAPKFile();
        super.onCancelled();
    }


    @Override
    protected void onPostExecute(Boolean success)
    {
        synchronized (sMyLock)
        {
            sMyTask = null;
        }
        if (success)
        {
            Log.d(LOG_TAG, "Download succeeeded for APK File");
        }
        else
        {
            Log.d(LOG_TAG, "Download failed for APK file");
        }

        // Notify listeners that the download process has completed
        Intent intent = new Intent("net.landerio.fivefishv2.apkdownloader.DOWNLOAD_COMPLETE");
        LocalBroadcastManager.getInstance(SystemInfoHelper.getAppContext()).sendBroadcast(intent);
    }


    @Override
    protected void onProgressUpdate(Integer... values)
    {
        Intent intent = new Intent("net.landerio.fivefishv2.apkdownloader.DOWNLOAD_PROGRESS");
        // The extra holds the 0–100 value computed in setProgressMax.
        intent.putExtra("net.landerio.fivefishv2.apkdownloader.EXTRA_PERCENTAGE", values[0].intValue());
        LocalBroadcastManager.getInstance(SystemInfoHelper.getAppContext()).sendBroadcast(intent);
    }
}
