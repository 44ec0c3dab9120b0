/*
 * Performs blocking HTTP(S) fetches for feeds and probes, plus helpers for timestamps and the
 * User-Agent header. getURLResponseAsString and findFirstAvailableUrl both run inside a
 * synchronized block on NetworkHelper.getHttpLock(), so callers sharing that lock make one request
 * at a time, and every connection is wrapped by FirebasePerfUrlConnection.instrument. The fetch
 * reports start, success, timeout or failure through FBATrackingHelper, stamped with
 * getTimeAsUtcString, and signals each handled failure by returning null. Both network methods
 * send the header from getUserAgentString, which reads the app version through getPackageInfo.
 */
package net.landerio.fivefish.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;

public final class FeedUtils {

    private static final String LOG_TAG = "FeedUtils";

    public static String getURLResponseAsString(String urlString, HttpRequestType requestType) {
       return getURLResponseAsString(urlString, requestType, null);
    }

    /**
     * Returns the whole response body as a string, or null on timeout, interruption, I/O error or
     * an unexpected status. Each header entry becomes a request property via its value's
     * toString().
     */
    public static String getURLResponseAsString(String urlString, HttpRequestType requestType, Bundle headers) {
        // The lock is held through the body read, so one slow server delays every caller waiting
        // on it.
        synchronized(NetworkHelper.getHttpLock()) {
            Log.v(LOG_TAG, NetworkHelper.getLogCatURLString(urlString) + ": TID=" + Integer.toString(Process.myTid()));

            // Taken after the lock is acquired, so reported durations exclude time spent waiting
            // for other requests.
            Date dateBeforeHttp = new Date();
            EventLoggingInfo eventLoggingInfo = FBATrackingHelper.getInstance().logHTTPRequestStartEvent(LOG_TAG, requestType, urlString);

            InputStream stream = null;
            URLConnection connection = null;

            // These stay at -1 and 0 until the body is read, so a timeout or failure before then
            // reports those values.
            int totalExpectedBytes = -1;
            int totalReceivedBytes = 0;

            try {
                // A JVM-wide property that turns off persistent connections for every later
                // URLConnection in the process, not just this one.
                System.setProperty("http.keepAlive", "false");

                String location = urlString;
                // Counts redirects handled by hand; the loop connects again only while i is 0 or
                // 1.
                int i = 0;

                // at most two connection attempts; after a second redirect the last response is read as is
                while (i <= 1) {
                    try {
                        if (connection instanceof HttpURLConnection)
                            ((HttpURLConnection) connection).disconnect();
                        Log.i(LOG_TAG, "Connect to " + NetworkHelper.getLogCatURLString(location));
                        // new URL throws MalformedURLException, an IOException, so a malformed
                        // address or redirect target ends in the failure path.
                        connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(location).openConnection());

                        boolean httpConnection = connection instanceof HttpURLConnection;

                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);

                        if(headers != null) {
                            for(String key : headers.keySet()) {
                                // A key with a null value would throw NullPointerException, which
                                // no catch here handles, so it reaches the caller after the
                                // finally block.
                                connection.setRequestProperty(key, headers.get(key).toString());
                            }
                        }

                        // Set after the caller's headers, so it replaces any User-Agent they
                        // passed.
                        if (httpConnection)
                            ((HttpURLConnection) connection).setRequestProperty("User-Agent", getUserAgentString(SystemInfoHelper.getAppContext()));

                        if (connection instanceof HttpsURLConnection) {
                            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                                @Override
                                public boolean verify(String s, SSLSession sslSession) {
                                    // Accepts only when the requested host equals the session's
                                    // peer host and the platform default verifier also accepts, so
                                    // it is never looser than the default.
                                    return ((sslSession.getPeerHost() != null) && (s.equals(sslSession.getPeerHost())))
                                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                                }
                            });
                        }

                        if (httpConnection)
                            ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
                        // Rethrown as IOException so it takes the logged failure path instead of
                        // escaping the method.
                        try {
                            connection.connect();
                        } catch (ArrayIndexOutOfBoundsException e) {
                            throw new IOException("ArrayIndexOutOfBoundsException in okhttp. See https://github.com/firebase/firebase-android-sdk/issues/3615");
                        }
                        boolean success = true;
                        if (httpConnection) {
                            int responseCode = 0;
                            try {
                                responseCode = ((HttpURLConnection) connection).getResponseCode();
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Log.e(LOG_TAG, "ArrayIndexOutOfBoundsException in getResponseCode()");
                                // Zero is neither 200 nor a redirect, so this ends in the
                                // unexpected-status IOException below.
                                responseCode = 0;
                            }
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                Log.e(LOG_TAG, "HTTP Response code=" + responseCode);
                            }

                            // Any other status that reaches here, such as 404, 500, 303 or 307,
                            // throws and the method returns null; 308 is a literal because
                            // HttpURLConnection has no constant for it.
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                        responseCode == 308) {

                                    String newUrl = connection.getHeaderField("Location");

                                    // Resolving against the current URL lets a relative Location
                                    // such as /b keep the current scheme and host.
                                    location = new URL(new URL(location), newUrl).toExternalForm();
                                    Log.i(LOG_TAG, "Redirect to " + location);

                                    // Trace: a 301 on the first try sets i to 1 and reconnects; a
                                    // second redirect sets i to 2, ending the loop with success
                                    // false, so that redirect response's body is what gets read
                                    // below.
                                    i++;
                                    success = false;
                                } else {
                                    throw new IOException("HTTP response returns unexpected status code: " + responseCode);
                                }
                            }
                        }

                        if(success) {
                            break;
                        }

                    } catch(SocketTimeoutException ste) {
                        totalExpectedBytes = -1;
                        throw ste;
                    }
                }

                stream = new BufferedInputStream(connection.getInputStream(), 8192);

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // getContentLength returns -1 when the length is unknown, which skips the size
                // check below.
                totalExpectedBytes = connection.getContentLength();

                byte[] buffer = new byte[10000];
                int bytesRead;
                // Copies the body in chunks of up to 10000 bytes until read returns -1, counting
                // bytes received.
                while ((bytesRead = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                    totalReceivedBytes += bytesRead;
                }
                out.close();
                // Decodes with the platform default charset, whatever charset the response
                // declares.
                String response = out.toString();

                long durationMs = new Date().getTime() - dateBeforeHttp.getTime();
                FBATrackingHelper.getInstance().logHTTPRequestSuccessEvent(LOG_TAG, requestType, urlString, totalExpectedBytes, totalReceivedBytes, eventLoggingInfo);
                FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, requestType, urlString, getTimeAsUtcString(dateBeforeHttp), durationMs, FBATrackingHelper.RequestFeedResult.resultSuccess, null, null);
                Log.v(LOG_TAG, NetworkHelper.getLogCatURLString(urlString) + ": SUCCESS");
                // A mismatch only warns: with Content-Length 5000 and 4800 bytes read, the
                // 4800-byte body is still returned.
                if (totalExpectedBytes != totalReceivedBytes && totalExpectedBytes != -1) {
                    Log.w(LOG_TAG, "ReceivedBytes(" + totalReceivedBytes + ") != ExpectedBytes(" + totalExpectedBytes + ")");
                }
                return response;
            }
            catch (SocketTimeoutException e) {
                long durationMs = new Date().getTime() - dateBeforeHttp.getTime();
                FBATrackingHelper.getInstance().logHTTPRequestTimeoutEvent(LOG_TAG, requestType, urlString, e, totalExpectedBytes, totalReceivedBytes, eventLoggingInfo);
                FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, requestType, urlString, getTimeAsUtcString(dateBeforeHttp), durationMs, FBATrackingHelper.RequestFeedResult.resultError, e.getMessage(), e.getClass().getSimpleName());
                Log.e(LOG_TAG, NetworkHelper.getLogCatURLString(urlString) + ": TIMEOUT");
                Log.e(LOG_TAG, Log.getStackTraceString(e));
                return null;
            }
            catch (InterruptedIOException e) {
                // SocketTimeoutException extends InterruptedIOException, so the timeout catch must
                // come first; this branch logs no tracking event.
                Log.e(LOG_TAG, "Thread was interrupted");
                return null;
            }
            catch (IOException e) {
                long durationMs = new Date().getTime() - dateBeforeHttp.getTime();
                FBATrackingHelper.getInstance().logHTTPRequestFailedEvent(LOG_TAG, requestType, urlString, e, totalExpectedBytes, totalReceivedBytes, eventLoggingInfo);
                FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, requestType, urlString, getTimeAsUtcString(dateBeforeHttp), durationMs, FBATrackingHelper.RequestFeedResult.resultError, e.getMessage(), e.getClass().getSimpleName()
                );
                Log.e(LOG_TAG, NetworkHelper.getLogCatURLString(urlString) + ": FAIL");
                if(e.getMessage() != null) {
                    Log.e(LOG_TAG, e.getMessage());
                }
                Log.e(LOG_TAG, Log.getStackTraceString(e));
                return null;
            }
            finally {
                // ensure that InputStream gets closed
                if (stream != null) {
                    try { stream.close(); } catch (IOException ignore) {}
                }
                // Disconnects the last connection opened; earlier redirect hops were disconnected
                // at the top of the loop.
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    // YYYYMMDDhhmmss+zone
    //  Y-year
    //  M-month
    //  D-day
    //  h-hour (0..23)
    //  m-minute
    //  s-seconds
    //  zone-RFC 822 time zone offset
    public static String getTimeNowAsUtcString() {
        return getTimeAsUtcString(new Date());
    }

    public static String getTimeAsUtcString(Date date) {
        // SimpleDateFormat keeps mutable state, so a new one per call avoids sharing an instance
        // between threads.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
        // With the zone fixed to GMT, the digits are UTC time and the Z suffix is always +0000.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        return dateFormat.format(date);
    }

    /**
     * Returns the first URL, in array order and trimmed, whose body downloads completely; null if
     * the array is empty or every entry is blank or fails. It logs no tracking events and follows
     * no redirects by hand.
     */
    public static String findFirstAvailableUrl(String[] urls) {
        synchronized(NetworkHelper.getHttpLock()) {
            for (String targetUrl : urls) {
                // A null entry throws NullPointerException here, outside the try, so it reaches
                // the caller.
                targetUrl = targetUrl.trim();

                if (!"".equals(targetUrl)) {
                    BufferedInputStream stream = null;

                    try {
                        Log.v(LOG_TAG, NetworkHelper.getLogCatURLString(targetUrl) + ": TID=" + Integer.toString(Process.myTid()));
                        URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(targetUrl).openConnection());

                        boolean httpConnection = connection instanceof HttpURLConnection;

                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);

                        if (httpConnection)
                            ((HttpURLConnection) connection).setRequestProperty("User-Agent", getUserAgentString(SystemInfoHelper.getAppContext()));

                        // For HTTP, getInputStream throws an IOException on a 4xx or 5xx status,
                        // so that URL counts as unavailable and the loop moves on.
                        stream = new BufferedInputStream(connection.getInputStream(), 8192);

                        byte[] buffer = new byte[10000];
                        // The body is read to the end and discarded; only a full read counts as
                        // available.
                        while (stream.read(buffer) > 0) {
                        }
                        stream.close();

                        Log.v(LOG_TAG, NetworkHelper.getLogCatURLString(targetUrl) + ": SUCCESS");

                        return targetUrl;
                    } catch (SocketTimeoutException e) {
                        Log.e(LOG_TAG, NetworkHelper.getLogCatURLString(targetUrl) + ": TIMEOUT");
                        Log.e(LOG_TAG, Log.getStackTraceString(e));
                    } catch (IOException e) {
                        Log.e(LOG_TAG, NetworkHelper.getLogCatURLString(targetUrl) + ": FAIL");
                        Log.e(LOG_TAG, Log.getStackTraceString(e));
                    }
                    finally{
                        if(stream!=null){
                            try{
                                stream.close();
                            }
                            catch(IOException i){}
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Builds http.agent, a space, then ichthys/<versionName> (<locale string>); if the package
     * lookup fails, a fixed placeholder replaces the whole value.
     */
    public static String getUserAgentString(Context context) {
        String userAgent = System.getProperty("http.agent");
        // The space is added only for a non-empty agent, so an empty one yields a value starting
        // with ichthys/.
        if (userAgent.length() > 0) {
            userAgent += " ";
        }

        String appVersion;

        try {
            PackageInfo packageInfo = getPackageInfo(context);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "[cannot load version information]";
        }

        return userAgent + "ichthys/" + appVersion + " (" + SystemInfoHelper.getLocaleString() + ")";
    }

    /**
     * Looks up this app's own package with flags 0; API 33 and later need the PackageInfoFlags
     * overload, earlier levels take the int overload.
     */
    static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
        } else {
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        }
    }
}
