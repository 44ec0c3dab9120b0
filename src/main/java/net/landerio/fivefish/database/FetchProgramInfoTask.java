/*
 * Fetches one program's info JSON in the background and reports it back through the shared
 * ProgramInfoRequest. doInBackground checks the id, builds the set URL, downloads the body, and
 * records start, success, timeout, failure or cancel events with FBATrackingHelper. It then stores
 * the text and a success flag on the request. Whether the task finishes or is cancelled, the
 * nested Observable passes that same request to the observer given to the constructor. The
 * observer must therefore check isFetchSuccess before reading the response.
 */
package net.landerio.fivefish.database;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;

/**
 * Task to fetch program info feed and store in a request object
 */
public class FetchProgramInfoTask extends ConcurrentAsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = FetchProgramInfoTask.class.getSimpleName();

    /**
     * Holds the single observer added in the constructor. The request's own observer field is not
     * used here.
     */
    private DownloadCompletionObservable observable; // send completed requests back to observer
    private ProgramInfoRequest request;

    /**
     * The observer is registered before the task can run, so no completion notice can be missed.
     */
    public FetchProgramInfoTask(ProgramInfoRequest programInfoRequest, Observer observer) {
        request = programInfoRequest;
        observable = new DownloadCompletionObservable();
        observable.addObserver(observer);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // ProgramId needs to be a number <= 5 digits
        if (request.getProgramId().length() > 5 || !TextUtils.isDigitsOnly(request.getProgramId())) {
            Log.e(LOG_TAG, "Invalid ProgramId: " + request.getProgramId());
            request.setFetchSuccess(false);
            return null;
        }
        // Build set/%1.json URL here
        String feedUrl = UserPreferences.getInstance().getCurrentFeedLocation() + "set/%1.json" + SystemInfoHelper.getFeedParams();
        // Pads the id to five digits, so "42" becomes "00042" and the request goes to
        // set/00042.json.
        String URL = feedUrl.replace("%1", String.format(Locale.US, "%05d", Integer.parseInt(request.getProgramId())));

        /* Start tracking request */
        FBATrackingHelper tracker = FBATrackingHelper.getInstance();
        // The returned info measures time from this start event; the later success, timeout,
        // failure and cancel events each receive it.
        EventLoggingInfo eventLoggingInfo =
                tracker.logHTTPRequestStartEvent(LOG_TAG, HttpRequestType.INFO, URL);

        // Wall-clock start time, used for the UTC start string and the millisecond durations in
        // the feed events.
        Date requestStartTime = new Date();

        BufferedInputStream in = null;
        // Stays -1 if the request fails before the length is read, or if the server sends no
        // length.
        int expectedBytes = -1;
        int receivedBytes = 0;

        // The keep-alive property set below is process-wide, so it also affects every later URL
        // connection in the app, not just this one.
        try {
            // Disable connection re-use
            System.setProperty("http.keepAlive", "false");

            // FirebasePerfUrlConnection.instrument wraps the connection so Firebase Performance
            // Monitoring records it.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(URL).openConnection());
            // A non-HTTP URL skips the status check and goes straight to reading.
            boolean isHttpConnection = connection instanceof HttpURLConnection;

            // Set 10s read, 15s connect timeout
            final int connectTimeout = 15000;
            // The read timeout limits each wait for data, not the whole download. Passing either
            // limit raises SocketTimeoutException, which is handled by the first catch.
            final int readTimeout = 10000;
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                // The verifier delegates every check to the default hostname verifier.
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }

            // Stays 0 for non-HTTP connections; the check below then only logs and carries on.
            int statusCode = 0;

            if (isHttpConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                // getResponseCode sends the request and can itself throw an IOException or a
                // timeout.
                statusCode = httpConnection.getResponseCode();
            }

            // A non-200 HTTP code ends the request in the IOException handler.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "HTTP Response code=" + statusCode);
                if (isHttpConnection) {
                    throw new IOException("HTTP Response code=" + statusCode);
                }
            }

            in = new BufferedInputStream(connection.getInputStream(), 8192);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // getContentLength returns -1 when the length is unknown.
            expectedBytes = connection.getContentLength();
            byte[] buffer = new byte[10000];
            int readSize;
            // read returns -1 at end of stream, ending the loop. Cancellation is checked once per
            // chunk of up to 10000 bytes.
            while ((readSize = in.read(buffer)) > 0) {
                if (!isCancelled()) {
                    byteArrayOutputStream.write(buffer, 0, readSize);
                    receivedBytes += readSize;
                } else {
                    tracker.logHTTPRequestCancelledEvent(LOG_TAG, HttpRequestType.INFO,
                            URL, expectedBytes, receivedBytes, eventLoggingInfo);
                    // the stream is closed in the finally block
                    return null;
                }
            }
            byteArrayOutputStream.close();

            Date requestEndTime = new Date();
            long requestDuration = requestEndTime.getTime() - requestStartTime.getTime();

            tracker.logHTTPRequestSuccessEvent(LOG_TAG, HttpRequestType.INFO, URL, expectedBytes, receivedBytes, eventLoggingInfo);
            tracker.logRequestFeedEvent(LOG_TAG, HttpRequestType.INFO, URL,
                    FeedUtils.getTimeAsUtcString(requestStartTime),
                    requestDuration,
                    FBATrackingHelper.RequestFeedResult.resultSuccess, null, null);

            // ByteArrayOutputStream.toString decodes with the platform default charset.
            request.setJSONResponse(byteArrayOutputStream.toString());
            request.setFetchSuccess(true);

            Log.v(LOG_TAG, "response string size is " + request.getJSONResponse().length());
            Log.v(LOG_TAG, NetworkHelper.getLogCatURLString(URL) + ": SUCCESS");

            // Only a warning. With no Content-Length header, expectedBytes is -1, so any received
            // body logs this line.
            if (expectedBytes != receivedBytes) {
                Log.w(LOG_TAG, "ReceivedBytes(" + receivedBytes + ") != ExpectedBytes(" + expectedBytes + ")");
            }
        } catch (SocketTimeoutException e) {
            // Must come before the IOException catch, since SocketTimeoutException is a subclass
            // and would be unreachable after it.
            Date requestEndTime = new Date();
            long requestDuration = requestEndTime.getTime() - requestStartTime.getTime();
            tracker.logHTTPRequestTimeoutEvent(LOG_TAG, HttpRequestType.INFO, URL, e, expectedBytes, receivedBytes, eventLoggingInfo);
            tracker.logRequestFeedEvent(LOG_TAG, HttpRequestType.INFO, URL,
                    FeedUtils.getTimeAsUtcString(requestStartTime),
                    requestDuration,
                    FBATrackingHelper.RequestFeedResult.resultError, e.getMessage(), e.getClass().getSimpleName());

            request.setFetchSuccess(false);
            Log.e(LOG_TAG, NetworkHelper.getLogCatURLString(URL) + ": TIMEOUT");
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            // Also covers the non-200 status thrown above, so an error status is logged as a
            // failure and not a timeout.
            Date requestEndTime = new Date();
            long requestDuration = requestEndTime.getTime() - requestStartTime.getTime();
            tracker.logHTTPRequestFailedEvent(LOG_TAG, HttpRequestType.INFO, URL, e, expectedBytes, receivedBytes, eventLoggingInfo);
            tracker.logRequestFeedEvent(LOG_TAG, HttpRequestType.INFO, URL,
                    FeedUtils.getTimeAsUtcString(requestStartTime),
                    requestDuration,
                    FBATrackingHelper.RequestFeedResult.resultError, e.getMessage(), e.getClass().getSimpleName());

            request.setFetchSuccess(false);
            Log.e(LOG_TAG, NetworkHelper.getLogCatURLString(URL) + ": FAIL");
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        } catch (RuntimeException e) {
            // Runtime errors are reported as failed requests, like IO errors, but are logged as
            // JAVA_ERROR.
            Date requestEndTime = new Date();
            long requestDuration = requestEndTime.getTime() - requestStartTime.getTime();
            tracker.logHTTPRequestFailedEvent(LOG_TAG, HttpRequestType.INFO, URL, e, expectedBytes, receivedBytes, eventLoggingInfo);
            tracker.logRequestFeedEvent(LOG_TAG, HttpRequestType.INFO, URL,
                    FeedUtils.getTimeAsUtcString(requestStartTime),
                    requestDuration,
                    FBATrackingHelper.RequestFeedResult.resultError, e.getMessage(), e.getClass().getSimpleName());

            request.setFetchSuccess(false);
            Log.e(LOG_TAG, NetworkHelper.getLogCatURLString(URL) + ": JAVA_ERROR");
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        } finally {
            // Runs on success, error and cancel alike, including the early return inside the read
            // loop.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException | ArrayIndexOutOfBoundsException e) {
                // errors on close are ignored
            }
        }

        // The result travels on the request object; the return value is always null.
        return null;
    }

    // Observers are also notified when the task has been cancelled
    @Override
    protected void onCancelled() {
        // A cancelled task notifies here, so the observer still receives the request, with
        // fetchSuccess left false.
        Log.d(LOG_TAG, "Task cancelled");
        observable.setDownloadCompleted();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(LOG_TAG, "Task finished");
        observable.setDownloadCompleted();
    }

    // Used to observe when the program info request has completed
    protected class DownloadCompletionObservable extends Observable {
        /**
         * Observable.notifyObservers does nothing unless setChanged was called first. The flag is
         * cleared again after notifying.
         */
        private void setDownloadCompleted() {
            setChanged();
            notifyObservers(request);
        }
    }
}
