/*
 * Downloads font files one at a time from a shared static queue that a background task drains.
 * downloadFont queues a request unless an equal one is still pending, and it starts a task only
 * when the queue goes from empty to one entry. doInBackground takes requests from the head of the
 * queue until it is empty, builds baseUrl + "/" + fileName, and hands each URL to downloadFile.
 * downloadFile streams the file into a temporary file, moves it into the font's directory, logs
 * tracking events and, on success, broadcasts completion with the font name. The queue's monitor
 * is shared by callers and workers, and the equality of requests lets contains() reject
 * duplicates.
 */
package net.landerio.fivefish.downloads;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;

// This class forms part of a queue of downloads, and must be called from the
// main thread.
public final class FontDownloader extends ConcurrentAsyncTask<Void, Void, Void>
{
    private static final String LOG_TAG = FontDownloader.class.getSimpleName();

    /**
     * Pending requests in arrival order; a request leaves the list when a worker takes it, so a
     * font being downloaded can be queued again.
     */
    private static ArrayList<FontDownloadRequest> sRequests = new ArrayList<>();


    /**
     * Private so tasks are created only by downloadFont.
     */
    private FontDownloader()
    {
        // Do nothing
    }



    /**
     * Value object; equals and hashCode compare all three fields, so two requests differing only
     * in file name are both kept.
     */
    private static final class FontDownloadRequest
    {
        // e.g. "Courier New"
        private String mFontName;

        // e.g. "https://fonts.example/fonts/Courier New"
        private String mBaseUrl;

        // e.g. "regular.ttf"
        private String mFileName;


        public FontDownloadRequest(String fontName, String baseUrl, String fileName)
        {
            mFontName = fontName;
            mBaseUrl = baseUrl;
            mFileName = fileName;
        }


        public String getFontName()
        {
            return mFontName;
        }


        public String getBaseUrl()
        {
            return mBaseUrl;
        }


        public String getFileName()
        {
            return mFileName;
        }


        @Override
        public boolean equals(Object other)
        {
            if (this == other)
            {
                return true;
            }
            if (!(other instanceof FontDownloadRequest))
            {
                return false;
            }
            FontDownloadRequest req = (FontDownloadRequest) other;
            return Objects.equals(mFontName, req.mFontName)
                    && Objects.equals(mBaseUrl, req.mBaseUrl)
                    && Objects.equals(mFileName, req.mFileName);
        }


        @Override
        public int hashCode()
        {
            return Objects.hash(mFontName, mBaseUrl, mFileName);
        }
    }




    // MUST BE CALLED BY THE MAIN THREAD
    public static void downloadFont(String fontName, String baseUrl, String fileName)
    {
        // Callers and the worker synchronize on the list itself. If the worker has already taken
        // the last item and is still downloading, a new request makes the size 1 and starts a
        // second task; both then take items from the same list.
        synchronized (sRequests)
        {
            FontDownloadRequest req = new FontDownloadRequest(fontName, baseUrl, fileName);
            if (!sRequests.contains(req))
            {
                sRequests.add(req);
                if (sRequests.size() == 1)
                {
                    new FontDownloader().executeConcurrently();
                }
            }
        }
    }


    /**
     * Returns normally on success, on cancellation or when the final move fails; I/O errors are
     * logged as tracking events and rethrown.
     */
    private void downloadFile(URL urlToDownload, String fontName, String fileName) throws IOException {
        URLConnection urlConnection = null;
        BufferedInputStream urlStream = null;
        FileOutputStream fileOutputStream = null;
        File tempFile = null;
        int totalAmountRead = 0;
        // Stays -1 in the tracking events when the failure happens before the content length is
        // read; getContentLength itself also returns -1 when the length is unknown.
        int fileSize = -1;

        urlToDownload.getFile().toString().split("/");
        final Date startTime = new Date();

        // The returned info is passed to every later event so they relate to this request.
        EventLoggingInfo loggingInfo = FBATrackingHelper.getInstance().logHTTPRequestStartEvent(LOG_TAG, HttpRequestType.FONT, urlToDownload.toString());
        try
        {
            Log.d(LOG_TAG, "Start downloading font: " + fontName);

            urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(urlToDownload.openConnection());
            // A 30-second limit on connecting and on each read; when exceeded, a
            // SocketTimeoutException is raised and logged as a timeout event.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            if (urlConnection instanceof HttpURLConnection)
            {
                HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
                // Identify ourselves with the app's user-agent string
                httpConnection.setRequestProperty("User-Agent", FeedUtils.getUserAgentString(SystemInfoHelper.getAppContext()));
            }

            urlStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);

            FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());
            // The download goes to a temporary file so an incomplete font never appears in the
            // font directory.
            tempFile = File.createTempFile("Font_", null, new File(FileLayoutCreator.createTempFilePath()));
            fileOutputStream = new FileOutputStream(tempFile.getAbsolutePath());

            byte[] downloadBuffer = new byte[10000];
            int len;
            fileSize = urlConnection.getContentLength();
            // read returns -1 at end of stream, which ends the loop.
            while ((len = urlStream.read(downloadBuffer)) > 0) {
                fileOutputStream.write(downloadBuffer, 0, len);
                totalAmountRead += len;
                // Checked after each chunk; on cancellation the temporary file is removed and no
                // broadcast or success event is sent.
                if (isCancelled()) {
                    FBATrackingHelper.getInstance().logHTTPRequestCancelledEvent(LOG_TAG, HttpRequestType.FONT, urlToDownload.toString(), fileSize, totalAmountRead, loggingInfo);
                    fileOutputStream.close();
                    fileOutputStream = null;
                    tempFile.delete();
                    tempFile = null;
                    return;
                }
            }

            fileOutputStream.close();
            fileOutputStream = null;

            boolean success = true;

            FileLayoutCreator.createFileLayout(FileLayoutCreator.createFontPath(fontName));

            //NOTE: This will atomically move the downloaded file to its appropriate location, otherwise false will be returned
            if (!tempFile.renameTo(new File(FileLayoutCreator.createFontPath(fontName, fileName))))
            {
                // If the move fails the temporary file is deleted and no broadcast is sent, but
                // the success events below are still logged.
                tempFile.delete();
                tempFile = null;
                success = false;
            }

            if (success)
            {
                // Broadcast only after a successful move; the failed flag is always false here.
                Intent intent = new Intent("net.landerio.fivefishv2.fontdownloader.FONT_COMPLETE");
                intent.putExtra("net.landerio.fivefishv2.fontdownloader.EXTRA_FONT_NAME", fontName);
                intent.putExtra("net.landerio.fivefishv2.fontdownloader.EXTRA_FAILED", false);
                LocalBroadcastManager.getInstance(SystemInfoHelper.getAppContext()).sendBroadcast(intent);
            }


            long msTime = new Date().getTime() - startTime.getTime();
            FBATrackingHelper.getInstance().logHTTPRequestSuccessEvent(LOG_TAG, HttpRequestType.FONT, urlToDownload.toString(), fileSize, totalAmountRead, loggingInfo);
            FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, HttpRequestType.FONT, urlToDownload.toString(), FeedUtils.getTimeAsUtcString(startTime), msTime, FBATrackingHelper.RequestFeedResult.resultSuccess, null, null);
        }
        catch (IOException ioException)
        {
            // In the event of an exception, we clean up properly
            if (ioException instanceof SocketTimeoutException)
            {
                // Timeouts and other I/O failures are tracked as separate event types, both
                // followed by an error feed event.
                FBATrackingHelper.getInstance().logHTTPRequestTimeoutEvent(LOG_TAG, HttpRequestType.FONT, urlToDownload.toString(), ioException, fileSize, totalAmountRead, loggingInfo);
            }
            else
            {
                FBATrackingHelper.getInstance().logHTTPRequestFailedEvent(LOG_TAG, HttpRequestType.FONT, urlToDownload.toString(), ioException, fileSize, totalAmountRead, loggingInfo);
            }
            long msTime = new Date().getTime() - startTime.getTime();
            FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, HttpRequestType.FONT, urlToDownload.toString(), FeedUtils.getTimeAsUtcString(startTime), msTime, FBATrackingHelper.RequestFeedResult.resultError, ioException.getMessage(), ioException.getClass().getSimpleName());
            // Closing and nulling here keeps the finally block from closing the stream a second
            // time.
            if (fileOutputStream != null)
            {
                fileOutputStream.close();
                fileOutputStream = null;
            }

            if (tempFile != null)
            {
                tempFile.delete();
                tempFile = null;
            }
            // Rethrown so doInBackground logs the failure and continues with the next request.
            throw ioException;
        }
        finally {
            // After a successful move the old temporary path no longer exists, so this delete has
            // no effect; after cancellation or an error the fields are already null.
            if (fileOutputStream != null)
            {
                fileOutputStream.close();
            }
            if (tempFile != null)
            {
                tempFile.delete();
            }
            // ToDo: See that urlConnection is closed
            if (urlStream != null)
            {
                // Close errors are ignored so they cannot replace the outcome already reached.
                try
                {
                    urlStream.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }

        // Reached after a successful or failed move, but not after cancellation or an exception.
        Log.d(LOG_TAG, String.format(Locale.US, "Finish downloading font: %s (%d bytes)", fontName, totalAmountRead));
    }


    @Override
    protected Void doInBackground(Void... voids)
    {
        while (true)
        {
            FontDownloadRequest request;
            // Retrieve a request from the list of pending downloads
            synchronized (sRequests)
            {
                // An empty queue ends this task; the next downloadFont call sees size 1 and starts
                // a new one.
                if (sRequests.size() == 0)
                {
                    break;
                }
                // Only taking the head happens under the lock; the download itself runs unlocked,
                // so new requests can be queued meanwhile.
                request = sRequests.get(0);
                sRequests.remove(0);
            }

            // Perform the download
            String urlAddress = request.getBaseUrl() + "/" + request.getFileName();
            // MalformedURLException is a subclass of IOException, so it is caught first; each
            // failure is logged and the loop carries on.
            try {
                URL fontFileUrl = new URL(urlAddress);
                downloadFile(fontFileUrl, request.getFontName(), request.getFileName());
            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Font URL invalid: URL = " + NetworkHelper.getLogCatURLString(urlAddress));
                Log.e(LOG_TAG, android.util.Log.getStackTraceString(e));
            } catch (IOException e) {
                Log.e(LOG_TAG, "Font did not download: URL = " + NetworkHelper.getLogCatURLString(urlAddress));
                Log.e(LOG_TAG, android.util.Log.getStackTraceString(e));
            }
        }
        return null;
    }
}
