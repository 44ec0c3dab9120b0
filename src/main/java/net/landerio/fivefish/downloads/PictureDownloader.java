/*
 * Background task that drains a persisted queue of picture file names, downloading each missing
 * picture into the picture directory and announcing each success with a local broadcast.
 * downloadAnyRequiredPictures filters and queues names, then starts a task. doInBackground pops
 * names one at a time, builds each URL from the stored download location, a screen-size folder and
 * the name, and hands it to downloadFile. A static counter under a lock caps how many tasks run at
 * once, so surplus tasks exit and leave the shared queue to the ones already running. Each file
 * lands first in a temp directory and is renamed into the picture directory only after the
 * download helper reports success.
 */
package net.landerio.fivefish.downloads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.UserPreferencesV2;

public final class PictureDownloader extends ConcurrentAsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = PictureDownloader.class.getSimpleName();
    private static Integer mNumTasksActive = 0; // Limits the number of downloads running at the same time
    private static final Object sTaskCountLock = new Object(); // Guards mNumTasksActive

    /**
     * Instances are made only by downloadAnyRequiredPictures, so every task starts after its names
     * have been queued.
     */
    private PictureDownloader() {}

    /**
     * The picture name is the last '/'-separated piece of the URL's file part, so a path ending in
     * /360x640/a.jpg gives a.jpg. Pictures already on disk, or whose names start with Import-, are
     * skipped without any request.
     */
    private void downloadFile(URL url) throws IOException {
        String url2 = url.getFile().toString();
        String[] split = url2.split("/");
        String pictureName = split[split.length-1];
        if (pictureFileRequiresDownload(pictureName)) {

            Log.d(LOG_TAG, "Start downloading picture: " + pictureName);

            url2 = url.toString();
            // The temp directory must exist before createTempFile, which throws IOException
            // otherwise; that exception reaches doInBackground and is logged there.
            FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());
            File pictureFileAtTempLocation = File.createTempFile("Picture_", null, new File(FileLayoutCreator.createTempFilePath()));
            try {

            // The progress callbacks do nothing; only isCancelled is forwarded, so the download
            // helper can see when this task has been cancelled.
            if (Utility.downloadFromUrlToFile(url2, pictureFileAtTempLocation.getAbsolutePath(), HttpRequestType.IMAGE, false, new ProgressUpdater() {
                @Override
                public void setProgressCurr(long val) {
                }

                @Override
                public void setProgressMax(long val) {
                }

                @Override
                public void setProgressCurr(int val) {
                }

                @Override
                public void setProgressMax(int val) {
                }

                @Override
                public boolean isCancelled() {
                    return PictureDownloader.this.isCancelled();
                }
            })) {

                // The picture directory is created only after a successful download, just before
                // the rename moves the file into it.
                FileLayoutCreator.createFileLayout(FileLayoutCreator.createPicturePath());
                // The length is read before the rename because afterwards the temp path no longer
                // names a file and would report 0.
                long size = pictureFileAtTempLocation.length();
                if (pictureFileAtTempLocation.renameTo(new File(FileLayoutCreator.createPicturePath() + pictureName))) {
                    // Send a broadcast to indicate that it has been downloaded
                    Intent intent = new Intent("net.landerio.fivefishv2.picturedownloader.PICTURE_COMPLETE");
                    intent.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_PICTURE_FILENAME", pictureName);
                    intent.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_FAILED", false);
                    intent.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_FROM_PICTURE_DOWNLOADER", true);
                    LocalBroadcastManager.getInstance(SystemInfoHelper.getAppContext()).sendBroadcast(intent);
                } else {
                    pictureFileAtTempLocation.delete();
                }
                Log.d(LOG_TAG, String.format(Locale.US, "Finish downloading picture: %s (%d bytes)", pictureName, size));
            }
            } finally {
                // After a successful rename nothing remains at the temporary path.
                pictureFileAtTempLocation.delete();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        // Allow only a limited number to run at the same time
        synchronized (sTaskCountLock) {
            // The check and the increment share one lock, so two tasks cannot both claim the same
            // free slot. With the count at 5 a new task still starts, so at most six run together;
            // a seventh sees 6 and returns.
            if (mNumTasksActive > 5) {
                Log.d(LOG_TAG, "Terminate due to max tasks already active on other threads");
                return null;
            }
            mNumTasksActive++;
        }

        String pictureDownloadLocation = UserPreferences.getInstance().getPictureDownloadLocation();

        int numDiscarded = 0;
        while (true) {
            // Passing true removes the name as it is read, so each read also dequeues it. The loop
            // ends once the queue returns null.
            String pictureName = UserPreferences.getInstance().getFirstInPictureDownloadQueue(true/*deleteFromList*/);
            if (pictureName == null)
                break;
            // When background data is not allowed, the name is still consumed and only counted as
            // discarded; it is not put back in the queue.
            if (UserPreferencesV2.getInstance().canRequestBackgroundData(SystemInfoHelper.getAppContext())) {
                // The URL is the location, then the size folder such as 640x360/, then the file
                // name such as a.jpg.
                String urlStr = pictureDownloadLocation + getScreenSizeForUrl() + pictureName;
                try {
                    downloadFile(new URL(urlStr));
                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "Picture URL invalid: URL = " + NetworkHelper.getLogCatURLString(urlStr));
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Picture did not download: URL = " + NetworkHelper.getLogCatURLString(urlStr));
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                }
            } else {
                numDiscarded++;
            }
        }

        if (numDiscarded > 0)
            Log.d(LOG_TAG, "Discarded "+numDiscarded+" picture download requests due to slow or disconnected network");

        // We're finished - remove from the number of active
        synchronized (sTaskCountLock) {
            // The decrement happens under the same lock, so a later task can claim the freed slot.
            mNumTasksActive--;
            Log.d(LOG_TAG, "Terminate due to download queue now empty");
        }

        return null;
    }


    /**
     * Returns the size folder with the larger side first. For example, a 360x640 dp screen at LOW
     * gives 90 and 160, so the result is 160x90/. Any quality other than LOW or MED uses the raw
     * pixel size, so a 1080x1920 screen gives 1920x1080/.
     */
    private static String getScreenSizeForUrl() {
        // The screen size is added onto each picture URL
        Display display = ((WindowManager)SystemInfoHelper.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int widthInDp = (int)PixelUtils.convertPixelsToDp(width);
        int heightInDp = (int)PixelUtils.convertPixelsToDp(height);

        // Lower qualities use a fraction of the size in dp, otherwise the full pixel size is used
        String imgDownloadOption = UserPreferences.getInstance().getImageQuality();
        if (imgDownloadOption.equals("LOW")) {
            width = widthInDp / 4;
            height = heightInDp / 4;
        }else if (imgDownloadOption.equals("MED")) {
            width = widthInDp / 2;
            height = heightInDp / 2;
        }

        if (width > height)
            return String.format(Locale.US, "%dx%d/", width, height);
        else
            return String.format(Locale.US, "%dx%d/", height, width);
    }

    /**
     * Empty names, names starting with Import-, and names already present in the picture directory
     * need no download.
     */
    private static boolean pictureFileRequiresDownload(String pictureFileName) {
        if (pictureFileName.length() == 0)
            return false;

        // Don't attempt to download any pictures that were uploaded / imported from this device
        if (pictureFileName.startsWith("Import-"))
            return false;

        return new File(FileLayoutCreator.createPicturePath() + pictureFileName).exists() ? false : true;
    }


    /*****************************************************************************************
     * Static functions
     *****************************************************************************************/

    public static void clearDownloadQueue() {
        UserPreferences.getInstance().clearPictureDownloadQueue();
    }

    /**
     * Duplicates are dropped and each kept name is inserted at index 0, which reverses the input
     * order: [a, b, a] becomes [b, a]. The names go to the front of the persisted queue and a new
     * task is started. If the cap is reached, that task exits at once and leaves the names for
     * tasks already looping over the queue.
     */
    public static void downloadAnyRequiredPictures(ArrayList<String> pictureFileNames) {
        ArrayList<String> pictureFileNamesUnique = new ArrayList<>();
        for (String pictureFileName : pictureFileNames) {
            if (!pictureFileNamesUnique.contains(pictureFileName) && pictureFileRequiresDownload(pictureFileName)) {
                Log.d(LOG_TAG, "Download request for picture: " + pictureFileName);
                pictureFileNamesUnique.add(0, pictureFileName); // Most recent item first in queue
            }
        }
        if (pictureFileNamesUnique.size() > 0) {
            UserPreferences.getInstance().addToPictureDownloadQueue(pictureFileNamesUnique, true/*add_to_start*/, false/*alreadyWeb*/);
            (new PictureDownloader()).executeConcurrently();
        }
    }
}
