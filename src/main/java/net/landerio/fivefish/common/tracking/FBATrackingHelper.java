/*
 * Sends the app's analytics events to Firebase Analytics through one shared, eagerly created
 * instance. Callers first call initFirebaseAnalytics, which enables collection and sets the flag
 * that every event path checks; they may also call initLoggingInfo to set the device and app
 * values attached to every event and to choose the log level. Each public log method builds a map
 * of named string values and hands it to logEvent, which fills in missing values, splits long
 * values into numbered parts, prefixes the event name with FF_ and caps it at 40 characters before
 * sending. Paired start and stop calls share the EventLoggingInfo returned by the start call, and
 * the stop call reads the elapsed time from it. Several events are sent twice: once under a
 * type-specific name and once under a generic name that carries the type as a value.
 */
package net.landerio.fivefish.common.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.SystemInfoHelper;

/**
 * A private constructor plus the static instance make this a singleton, so all configuration and
 * the initialised flag live in that one object and are shared by every caller.
 */
public final class FBATrackingHelper {

    /**
     * Declaration order matters: every level check compares ordinal() > logLevelCore.ordinal().
     * logLevelCore (ordinal 0) suppresses the optional events, and logLevelFull (ordinal 1)
     * enables them.
     */
    public enum LogLevel {
        logLevelCore,
        logLevelFull,
    }

    /**
     * Outcome passed to logDownloadFileEvent and turned into the "Result" value by
     * getDownloadFileResultString.
     */
    public enum DownloadFileResult {
        resultSuccess,
        resultError,
        resultCancelled
    }

    /**
     * Outcome passed to logRequestFeedEvent and turned into the "Result" value by
     * getRequestFeedResultString.
     */
    public enum RequestFeedResult {
        resultSuccess,
        resultError
    }

    /**
     * Created when the class loads, so getInstance never returns null and needs no lazy-creation
     * check.
     */
    private static FBATrackingHelper instance = new FBATrackingHelper();

    /**
     * Gate for all sending. logEvent, logThrowable, startSession and endSession return early while
     * this is false, and only initFirebaseAnalytics sets it.
     */
    private boolean isFBAInitialised = false;
    /**
     * Defaults to full, so optional events are sent until initLoggingInfo lowers the level.
     */
    private LogLevel mLogLevel = LogLevel.logLevelFull;

    // Event logging parameters.
    private String mDeviceModel = "[value not available]";
    /**
     * These placeholders are sent with every event until initLoggingInfo replaces them.
     */
    private String mOsVersion = "[value not available]";
    private String mUiLang = "[value not available]";
    private String mAppVersion = "[value not available]";
    private String mAppVariant = "[value not available]";

    /**
     * Private so that the static instance is the only object of this class.
     */
    private FBATrackingHelper() {
    }

    public static FBATrackingHelper getInstance() {
        return instance;
    }

    /**
     * Enables Firebase collection and then marks the helper initialised. Events logged before this
     * call are dropped by logEvent rather than queued.
     */
    public void initFirebaseAnalytics(Context ctx) {
        if (!checkAndroidVersion()) {
            return;
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ctx);
        analytics.setAnalyticsCollectionEnabled(true);

        isFBAInitialised = true;
    }

    /**
     * Values set here are copied into the Bundle of each event logged afterwards. Events already
     * sent keep the earlier values. The log level takes effect on the next call of any
     * level-checked method.
     */
    public void initLoggingInfo(String deviceModel, String osVersion, String uiLang, String appVersion, String appVariant, LogLevel logLevel) {
        mDeviceModel = deviceModel;
        mOsVersion = osVersion;
        mUiLang = uiLang;
        mAppVersion = appVersion;
        mAppVariant = appVariant;
        mLogLevel = logLevel;
    }

    /**
     * At full level this sends two activity events. It always sends a Nav_To_Page event whose page
     * type is the activity's simple class name and whose page name is a summary of the launching
     * intent's extras.
     */
    public EventLoggingInfo logActivityStartEvent(String logTag, Activity activity) {
        String fullName = activity.getClass().getName();
        String name = activity.getClass().getSimpleName();
        // Only the two A_Start events depend on the level; the Nav_To_Page event below is sent at
        // either level.
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
	        HashMap<String, String> params = new HashMap<>();
	        params.put("Full_Name", fullName);
	        // Each event gets its own copy because logEvent rewrites null or empty values in the
	        // map it receives. Adding "Name" afterwards keeps that key out of the type-specific
	        // event.
	        logEvent(logTag, "A_Start_" + name, getClone(params));

	        params.put("Name", name);
	        logEvent(logTag, "A_Start", getClone(params));
        }
        
        // Builds "key=value" pairs joined by "|". For example, extras {id=5, mode=null} give
        // "id=5|mode=null", with pairs in the bundle's key-set order.
        String requestParamList = null;
		Bundle reqExtBundle = activity.getIntent().getExtras();
		if (reqExtBundle == null) {
			requestParamList = "No parameters";
		} else {
			// If the extras hold only ArrayList values, the string stays empty, and logEvent turns
			// it into "[value not available]".
			requestParamList = "";
			Set<String> reqParamList = reqExtBundle.keySet();
			for (String paramName : reqParamList) {
				Object value = reqExtBundle.get(paramName);
                if (value instanceof ArrayList<?>) {
                    // ArrayList values are not logged.
                    continue;
                }

				// The separator is added before every pair except the first, so the string has no
				// leading or trailing "|".
				if (requestParamList.length() > 0) {
					requestParamList += "|";
				}
				requestParamList += (paramName + "=" +
                        (value == null? "null" : value.toString()));
			}
		}
		logNavToPageEvent(logTag, name, requestParamList);

        // Return and pass into below 'Stop' call to calculate duration.
		return new EventLoggingInfo();
    }

	/**
	 * At full level this sends A_Stop_<SimpleName> and then the generic A_Stop, each carrying the
	 * elapsed time as Duration_ms. At core level it sends nothing.
	 */
	public void logActivityStopEvent(String logTag, Activity activity, EventLoggingInfo eventLoggingInfo) {
  	    String fullName = activity.getClass().getName();
  	    String name = activity.getClass().getSimpleName();
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("Full_Name", fullName);
            // eventLoggingInfo is dereferenced here, so at full level it must be the non-null
            // object returned by the matching start call. getStringValue zero-pads the time to ten
            // digits, for example 1234 becomes "0000001234".
            params.put("Duration_ms", getStringValue(eventLoggingInfo.getTimeSinceLogStart()));
            logEvent(logTag, "A_Stop_" + name, getClone(params));

            params.put("Name", name);
            logEvent(logTag, "A_Stop", getClone(params));
        }
	}

	/**
	 * Sent at every log level. The three organization keys are added only when non-null, so a null
	 * key is left out of the event rather than reported as "[value not available]". Any other null
	 * argument does become that placeholder inside logEvent.
	 */
	public void logBibleViewerStartEvent(String logTag, String title, String languageId, String languageName, String programId, String programName,
                                         String trackId, String organizationKey,
                                         String audioOrganizationKey, String textOrganizationKey) {
		Map<String, String> params = new HashMap<>();
		params.put("Title", title);
		params.put("Language_ID", languageId);
        params.put("Language_Name", languageName);
		params.put("Program_ID", programId);
		params.put("Program_Name", programName);
		params.put("Track_ID", trackId);
        if (organizationKey != null) {
            params.put("Organization_Key", organizationKey);
        }
        if (audioOrganizationKey != null) {
            params.put("Audio_Organization_Key", audioOrganizationKey);
        }
        if (textOrganizationKey != null) {
            params.put("Text_Organization_Key", textOrganizationKey);
        }
		logEvent(logTag, "Bible_Viewer_Start", params);
	}

    /**
     * The day count is formatted by getStringValue(long). For example, 7 becomes "0000000007", and
     * a negative count becomes "[value not available]".
     */
    public void logDBStatusEvent(String logTag, int daysSinceLastTimestamp) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            Map<String, String> params = new HashMap<>();
            params.put("Days_Since_Last_Update", getStringValue(daysSinceLastTimestamp));
            logEvent(logTag, "Database_Status_Check", params);
        }
    }

	/**
	 * Records where the error was logged from, the message, and then passes a fresh Throwable
	 * built from the message to logThrowable. Sent only at full level.
	 */
	public void logError(String logTag, String errorMessage) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            Map<String, String> params = new HashMap<>();

            // Must run inside this helper's call chain so that the stack walk finds the caller of
            // logError as the first frame outside this class.
            addLoggingLocationToParams(params);
            params.put("Message", errorMessage);
            logEvent(logTag, "Error", params);

            logThrowable(logTag, "Triggered_Throwable: " + errorMessage,
                    new Throwable(errorMessage));
        }
	}


	/**
	 * Like the single-message overload, but it also records the throwable's own message. throwable
	 * must be non-null, because getThrowableMessage calls getMessage on it.
	 */
	public void logError(String logTag, String errorMessage, Throwable throwable) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            Map<String, String> params = new HashMap<>();

            addLoggingLocationToParams(params);
            params.put("Message", errorMessage);
            params.put("Throwable_Message", getThrowableMessage(throwable));
            logEvent(logTag, "Error", params);

            logThrowable(logTag, "Caught_Throwable: " + errorMessage, throwable);
        }
	}

    /**
     * Every HTTP outcome overload below delegates to logHTTPRequestStopEvent with a fixed result.
     * Overloads without range arguments pass false and 0, which makes the range-start value
     * "[value not available]".
     */
    public void logHTTPRequestCancelledEvent(String logTag, HttpRequestType httpRequestType, String url,
                                                 long expectedFileSize, long actualFileSize,
                                                 EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            // A cancellation carries no failure message. The null is mapped to "[value not
            // available]" by getStringValue(String).
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.CANCELLED, null, false, 0, expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    public void logHTTPRequestCancelledEvent(String logTag, HttpRequestType httpRequestType, String url,
                                             boolean isRangeRequest, long rangeStartOffset,
                                             long expectedFileSize, long actualFileSize,
                                             EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.CANCELLED, null, isRangeRequest, rangeStartOffset, expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    public void logHTTPRequestFailedEvent(String logTag, HttpRequestType httpRequestType, String url,
                                          int httpResponseCode,
                                          long expectedFileSize, long actualFileSize,
                                          EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            // A numeric status is reported as text, for example 404 becomes "HTTP Status Code =
            // 404".
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.FAILURE, getHTTPResponseString(httpResponseCode), false, 0,
                    expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    public void logHTTPRequestFailedEvent(String logTag, HttpRequestType httpRequestType, String url,
                                          String failureMessage,
                                          long expectedFileSize, long actualFileSize,
                                          EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.FAILURE,
                    failureMessage, false, 0, expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    public void logHTTPRequestFailedEvent(String logTag, HttpRequestType httpRequestType, String url,
                                          Throwable throwable,
                                          long expectedFileSize, long actualFileSize,
                                          EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            // Only the innermost cause is reported. For example, an IOException wrapping
            // UnknownHostException("host") gives "java.net.UnknownHostException: host".
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.FAILURE, getRootThrowableString(throwable), false, 0,
                    expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    public void logHTTPRequestFailedEvent(String logTag, HttpRequestType httpRequestType, String url,
                                          Throwable throwable,
                                          boolean isRangeRequest, long rangeStartOffset,
                                          long expectedFileSize, long actualFileSize,
                                          EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.FAILURE, getRootThrowableString(throwable), isRangeRequest, rangeStartOffset, expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    /**
     * Non-range form. It records Is_Range_Request as "false" and the start index as "[value not
     * available]".
     */
    public EventLoggingInfo logHTTPRequestStartEvent(String logTag, HttpRequestType httpRequestType, String url) {
        return logHTTPRequestStartEvent(logTag, httpRequestType, url,  false, 0);
    }

    /**
     * Sends HTTP_Request_Start_<type> and the generic HTTP_Request_Start at full level. It always
     * returns a new EventLoggingInfo, so the matching stop overload has a timing object even at
     * core level.
     */
    public EventLoggingInfo logHTTPRequestStartEvent(String logTag, HttpRequestType httpRequestType, String url,
                                                     boolean isRangeRequest, long rangeStartOffset) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            HashMap<String, String> params = new HashMap<>();
            // The type is mapped to text once and reused for both the event-name suffix and the
            // Request_Type value.
            String requestType = getHttpRequestTypeString(httpRequestType);
            params.put("Is_Range_Request", Boolean.toString(isRangeRequest));
            // For a range request starting at byte 2048, this records "0000002048".
            params.put("Range_Request_Start_Index_B", getStartByteString(rangeStartOffset, isRangeRequest));
            params.put("URL", url);
            logEvent(logTag, "HTTP_Request_Start_" + requestType, getClone(params));

            params.put("Request_Type", requestType);
            logEvent(logTag, "HTTP_Request_Start", getClone(params));
        }

        // Return and pass into stop function to calculate duration.
        return new EventLoggingInfo();
    }

    /**
     * Reports a completed request at full level. Non-range requests always record a start index of
     * "[value not available]".
     */
    public void logHTTPRequestSuccessEvent(String logTag, HttpRequestType httpRequestType, String url,
                                           long expectedFileSize, long actualFileSize,
                                           EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.SUCCESS, null, false, 0, expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    public void logHTTPRequestSuccessEvent(String logTag,HttpRequestType httpRequestType, String url,
                                           boolean isRangeRequest, long rangeStartOffset,
                                           long expectedFileSize, long actualFileSize,
                                           EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.SUCCESS, null, isRangeRequest, rangeStartOffset, expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    /**
     * A timeout is reported with the root cause of the throwable as its failure message, in the
     * same way as the throwable-based failure overloads.
     */
    public void logHTTPRequestTimeoutEvent(String logTag, HttpRequestType httpRequestType, String url,
                                           Throwable throwable,
                                           long expectedFileSize, long actualFileSize,
                                           EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.TIMEOUT, getRootThrowableString(throwable), false, 0,
                    expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    public void logHTTPRequestTimeoutEvent(String logTag, HttpRequestType httpRequestType, String url,
                                           Throwable throwable,
                                           boolean isRangeRequest, long rangeStartOffset,
                                           long expectedFileSize, long actualFileSize,
                                           EventLoggingInfo eventLoggingInfo) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            logHTTPRequestStopEvent(logTag, httpRequestType, url, NetworkRequestResult.TIMEOUT, getRootThrowableString(throwable), isRangeRequest, rangeStartOffset, expectedFileSize, actualFileSize, eventLoggingInfo);
        }
    }

    /**
     * Sent at full level only. Null arguments become "[value not available]" inside logEvent.
     */
    public void logLocationStatusEvent(String logTag, String uuId, String locName, String countryName) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            Map<String, String> params = new HashMap<>();
            params.put("Location_ID", uuId);
            params.put("Location_Name", locName);
            params.put("Location_Country_Code", countryName);
            logEvent(logTag, "Location_Status_Check", params);
        }
    }

    /**
     * Byte counts are reported as whole kilobytes, zero-padded to ten digits. For example,
     * 2147483648 bytes gives 2097152 KB, which becomes "0002097152". A negative count becomes -1
     * and then "[value not available]".
     */
    public void logMemoryStatusEvent(String logTag, long memTotalBytes, long memAvailBytes,
                                     boolean isExternalMedia, long sdCardTotalBytes, long sdCardAvailBytes) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            Map<String, String> params = new HashMap<>();
            params.put("Total_Internal_Memory_KB", getStringValue(getKBytesValue(memTotalBytes)));
            params.put("Available_Internal_Memory_KB", getStringValue(getKBytesValue(memAvailBytes)));
            params.put("Is_External_Memory_Available", String.valueOf(isExternalMedia));
            params.put("Total_External_Memory_KB", getStringValue(getKBytesValue(sdCardTotalBytes)));
            params.put("Available_External_Memory_KB", getStringValue(getKBytesValue(sdCardAvailBytes)));
            logEvent(logTag, "Memory_Status_Check", params);
        }
    }

    /**
     * Sent at every log level, with the same optional-key rules as logBibleViewerStartEvent.
     */
    public void logPlayerStartEvent(String logTag, String title, String languageId, String languageName, String programId, String programName,
                                    String trackId, String organizationKey,
                                    String audioOrganizationKey, String textOrganizationKey) {
        Map<String, String> params = new HashMap<>();
        params.put("Title", title);
        params.put("Language_ID", languageId);
        params.put("Language_Name", languageName);
        params.put("Program_ID", programId);
        params.put("Program_Name", programName);
        params.put("Track_ID", trackId);
        if (organizationKey != null) {
            params.put("Organization_Key", organizationKey);
        }
        if (audioOrganizationKey != null) {
            params.put("Audio_Organization_Key", audioOrganizationKey);
        }
        if (textOrganizationKey != null) {
            params.put("Text_Organization_Key", textOrganizationKey);
        }
        logEvent(logTag, "Player_Start", params);
    }

    /**
     * Sent only at full level, unlike the full player start event.
     */
    public void logSamplePlayerStartEvent(String logTag, String languageId, String sampleFilename) {
        if (mLogLevel.ordinal() > LogLevel.logLevelCore.ordinal()) {
            Map<String, String> params = new HashMap<>();
            params.put("Language_ID", languageId);
            params.put("Sample_Filename", sampleFilename);
            logEvent(logTag, "Sample_Start", params);
        }
    }

    /**
     * Sent at every log level, but only for playback of at least 3000 ms.
     */
    public void logPlayMediaEvent(String logTag, MediaTypes mediaType, String mediaId, long watchDurationMillis, long totalDurationMillis,
                                  boolean isStreaming, boolean isCasting, String organizationKey,
                                  String audioOrganizationKey, String textOrganizationKey, String agency) {
        if (watchDurationMillis < 3000) {
            // Playback shorter than 3 seconds is not logged.
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("Media_Type", getMediaTypeString(mediaType));
        params.put("Media_Id", mediaId);
        // Adding 500 before dividing rounds to the nearest second: 3499 ms gives 3, and 3500 ms
        // gives 4.
        params.put("Watch_Duration_Seconds", (watchDurationMillis + 500) / 1000 + "");
        params.put("Total_duration_Seconds", (totalDurationMillis + 500) / 1000 + "");

        // Casting takes precedence over streaming, so a cast stream is reported as "casting". Only
        // when neither flag is set is playback reported as "local".
        if (isCasting) {
            params.put("Playback_Type", "casting");
        } else if (isStreaming) {
            params.put("Playback_Type", "streaming");
        } else {
            params.put("Playback_Type", "local");
        }

        if (organizationKey != null) {
            params.put("Organization_Key", organizationKey);
        }
        if (audioOrganizationKey != null) {
            params.put("Audio_Organization_Key", audioOrganizationKey);
        }
        if (textOrganizationKey != null) {
            params.put("Text_Organization_Key", textOrganizationKey);
        }

        if (agency != null) {
            params.put("Agency", agency);
        }

        logEvent(logTag, "Play_Media", params);
    }

    /**
     * Sent at every log level. url must be non-null, because indexOf is called on it. Null media
     * type, media id, quality, error message and failure type are reported as "None", not as the
     * usual placeholder.
     */
    public void logDownloadFileEvent(String logTag, String url,
                                     MediaTypes mediaType, String mediaId, String quality,
                                     String requestTimestamp, long elapsedMillis, long totalTransferBytes,
                                     long receivedBytes, DownloadFileResult result,
                                     String appErrorMessage, String failureType, String agency) {
        // Let's save the non-session token part of url to Firebase log.
        int index = url.indexOf("x-amz-security-token=");
        if (index > 0) {
            index = url.indexOf("?");
            if (index > 0) {
                url = url.substring(0, index);
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("Url", url);
        params.put("Media_Type", mediaType == null? "None" : getMediaTypeString(mediaType));
        params.put("Media_Id", mediaId == null? "None" : mediaId);
        params.put("Quality", quality == null? "None" : quality);
        params.put("Request_Timestamp_Utc", requestTimestamp);
        params.put("Elapsed_Time_Msec", elapsedMillis + "");
        params.put("File_Size_Bytes", totalTransferBytes + "");
        params.put("Received_Bytes", receivedBytes + "");
        params.put("Result", getDownloadFileResultString(result));
        params.put("App_Error_Message", appErrorMessage == null? "None" : appErrorMessage);
        params.put("Failure_Type", failureType == null? "None" : failureType);

        if (agency != null) {
            params.put("Agency", agency);
        }

        logEvent(logTag, "Download_File", params);
    }

    /**
     * Sent at every log level. logActivityStartEvent calls it with the activity's simple name and
     * its extras summary.
     */
    public void logNavToPageEvent(String logTag, String pageType, String pageName) {
        Map<String, String> params = new HashMap<>();
        params.put("Page_Type", pageType);
        params.put("Page_Name", pageName);
        logEvent(logTag, "Nav_To_Page", params);
    }

    /**
     * Sent at every log level. The request type is reused here as the feed type text.
     */
    public void logRequestFeedEvent(String logTag, HttpRequestType httpRequestType, String url,
                                    String requestTimestamp, long elapsedMillis,
                                    RequestFeedResult result,
                                    String appErrorMessage, String failureType) {
        Map<String, String> params = new HashMap<>();
        params.put("Feed_type", getHttpRequestTypeString(httpRequestType));
        params.put("Url", url);
        params.put("Request_Timestamp_Utc", requestTimestamp);
        params.put("Elapsed_Time_Msec", elapsedMillis + "");
        params.put("Result", getRequestFeedResultString(result));
        params.put("App_Error_Message", appErrorMessage == null? "None" : appErrorMessage);
        params.put("Failure_type", failureType == null? "None" : failureType);
        logEvent(logTag, "Request_Feed", params);
    }

    /**
     * Returns null without logging when Firebase has not been initialised. Otherwise it returns
     * the timing object from logActivityStartEvent, which endSession passes on to the stop event.
     */
    public EventLoggingInfo startSession(String logTag, Activity activity) {
        if (!checkAndroidVersion()) {
            return null;
        }

        if (!isFBAInitialised) {
            return null;
        }

        return logActivityStartEvent(logTag, activity);
    }

    /**
     * Does nothing before initialisation. After it, the eventLoggingInfo from startSession is
     * needed to compute Duration_ms at full level.
     */
    public void endSession(String logTag, Activity activity, EventLoggingInfo eventLoggingInfo) {
        if (!checkAndroidVersion()) {
            return;
        }

        if (!isFBAInitialised) {
            return;
        }

        logActivityStopEvent(logTag, activity, eventLoggingInfo);
    }

    /**
     * Returns true unconditionally, so the guards that call it never stop execution.
     */
    private boolean checkAndroidVersion() {
        return true;
    }

    /**
     * Adds four location values taken from the first stack frame outside this helper. For a call
     * from a class in the app's package, this gives its file, class, method and line, such as
     * "1234" stored as text.
     */
    private void addLoggingLocationToParams(Map<String, String> params) {
        String fileName = "[value not available]";
        String className = "[value not available]";
        String methodName = "[value not available]";
        String lineNumber = "[value not available]";

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (int i = 0; i < elements.length; i++) {
        	// Uses the fully qualified name, so the contains() test below matches this class and
        	// its nested classes, but not other app classes.
        	String loggingFrameworkClassName = FBATrackingHelper.class.getName();
        	
            // Picks the first frame from the app's own package that is outside this helper.
            // Runtime frames such as Thread.getStackTrace lack "landerio" and are skipped.
            // Because contains() is used, nested classes of this helper are skipped too. If no
            // frame matches, all four fields stay "[value not available]".
            if (elements[i].getClassName().contains("landerio")
            		&& !elements[i].getClassName().contains(loggingFrameworkClassName)){
                fileName = elements[i].getFileName();
                className = elements[i].getClassName();
                methodName = elements[i].getMethodName();
                lineNumber = Integer.toString(elements[i].getLineNumber());
                break;
            }
        }

        params.put("Logging_File_Name", fileName);
        params.put("Logging_Class_Name", className);
        params.put("Logging_Method_Name", methodName);
        params.put("Logging_Line_Number", lineNumber);
    }

    /**
     * HashMap.clone is shallow. Because the values are Strings, which cannot change, each copy can
     * be modified by logEvent independently of the original.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, String> getClone(HashMap<String, String> params) {
        return (HashMap<String, String>) params.clone();
    }

    /**
     * null and any unlisted constant give "[value not available]". The switch only overwrites the
     * default for the listed results.
     */
    private String getDownloadFileResultString(DownloadFileResult downloadFileResult) {
        if (downloadFileResult == null) {
            return "[value not available]";
        }

        String resultText = "[value not available]";
        switch (downloadFileResult) {
            case resultSuccess: {
                resultText = "Success";
            }
            break;

            case resultError: {
                resultText = "Error";
            }
            break;

            case resultCancelled: {
                resultText = "Cancelled";
            }
            break;
        }

        return resultText;
    }

    /**
     * Builds text such as "HTTP Status Code = 500" for the failure message of status-code
     * failures.
     */
    private String getHTTPResponseString(int httpResponseCode) {
        StringBuilder responseString = new StringBuilder();
        responseString.append("HTTP Status Code = ");
        responseString.append(httpResponseCode);
        return responseString.toString();
    }

    /**
     * Integer division truncates: 1023 bytes gives 0 KB and 5000 bytes gives 4 KB. Negative input
     * returns -1 so that getStringValue reports it as unavailable.
     */
    private long getKBytesValue(long numBytes) {
        if (numBytes < 0) {
            return -1;
        }

        if (numBytes == 0) {
            return 0;
        }

        return (numBytes / 1024);
    }

    /**
     * Both GRN audio forms share the label "GRN". null, or a constant not handled here, gives
     * "[value not available]".
     */
    private String getMediaTypeString(MediaTypes mediaType) {
        if (mediaType == null) {
            return "[value not available]";
        }

        String resultText = "[value not available]";
        switch (mediaType) {
            case GrnAudio:
            case GrnAudioAsVideo: {
                resultText = "GRN";
            }
            break;

            case GrnVideo: {
                resultText = "GRNV";
            }
            break;

            case JesusFilm: {
                resultText = "JF";
            }
            break;

            case DblBible: {
                resultText = "DBL";
            }
            break;

            case DbpBible: {
                resultText = "DBP";
            }
            break;

            case DbpVideo: {
                resultText = "DBPV";
            }
            break;
        }

        return resultText;
    }

    /**
     * Maps the two feed results to "Success" or "Error". null gives "[value not available]".
     */
    private String getRequestFeedResultString(RequestFeedResult result) {
        if (result == null) {
            return "[value not available]";
        }

        String resultText = "[value not available]";
        switch (result) {
            case resultSuccess: {
                resultText = "Success";
            }
            break;

            case resultError: {
                resultText = "Error";
            }
            break;
        }

        return resultText;
    }

    /**
     * Produces the "Result" value of the HTTP stop events. null or an unlisted constant gives
     * "[value not available]".
     */
    private String getNetworkResultString(NetworkRequestResult result) {
        if (result == null) {
            return "[value not available]";
        }

        String resultText = "[value not available]";
        switch (result) {
            case SUCCESS: {
                resultText = "Success";
            }
            break;

            case FAILURE: {
                resultText = "Failure";
            }
            break;

            case TIMEOUT: {
                resultText = "Timeout";
            }
            break;

            case CANCELLED: {
                resultText = "Cancelled";
            }
            break;
        }

        return resultText;
    }

    /**
     * The returned text becomes part of event names such as "HTTP_Request_Stop_JSON_Config", so
     * long labels may be shortened by the 40-character cap in logEvent.
     */
    private String getHttpRequestTypeString(HttpRequestType httpRequestType) {
        if (httpRequestType == null) {
            return "[value not available]";
        }

        String resultText = "[value not available]";
        switch (httpRequestType) {
            case APK: {
                resultText = "Download_App_Apk";
            }
            break;

            case INFO: {
                resultText = "JSON_Program_Info";
            }
            break;

            case SUBREGIONS: {
                resultText = "JSON_Subregions";
            }
            break;

            case LOCATION_ALL: {
                resultText = "JSON_Location_All";
            }
            break;

            case LANGUAGE_ALL: {
                resultText = "JSON_Language_All";
            }
            break;

            case LOCATION_LANGUAGE: {
                resultText = "JSON_Location_Language";
            }
            break;

            case LANGUAGE_UPDATE: {
                resultText = "JSON_Language_Update";
            }
            break;

            case SAMPLE: {
                resultText = "Download_Audio_Sample";
            }
            break;

            case IMAGE: {
                resultText = "Download_Image";
            }
            break;

            case CONFIG: {
                resultText = "JSON_Config";
            }
            break;

            case CONTACT: {
                resultText = "JSON_Contact";
            }
            break;

            case TRACK: {
                resultText = "Download_Audio_Track";
            }
            break;

            case GRN_VIDEO: {
                resultText = "Download_GRN_Video";
            }
            break;

            case JF_VIDEO: {
                resultText = "Download_JF_Video";
            }
            break;

            case JF_VIDEO_FEED: {
                resultText = "JF_Video_Feed";
            }
            break;

            case DBL_CHAPTER: {
                resultText = "Download_DBL_Chapter";
            }
            break;

            case DBL_FEED: {
                resultText = "DBL_Feed";
            }
            break;

            case DBP_CHAPTER: {
                resultText = "Download_DBP_Chapter";
            }
            break;

            case DBP_FEED: {
                resultText = "DBP_Feed";
            }
            break;

            case DBP_THUMBNAIL: {
                resultText = "DBP_Thumbnail";
            }
            break;

            case IP_QUERY: {
                resultText = "IP_Query";
            }
            break;

            case FONT: {
                resultText = "Download_Bible_Font";
            }
            break;

            case VIDEO: {
                resultText = "Download_3GP_Video";
            }
            break;
        }

        return resultText;
    }

    /**
     * For a non-range request the offset is ignored, even if non-zero, and "[value not available]"
     * is returned.
     */
    private String getStartByteString(long rangeStartOffset, boolean isRangeRequest) {
        if (isRangeRequest == false) {
            return "[value not available]";
        }

        return getStringValue(rangeStartOffset);
    }

    /**
     * Pads to at least ten digits with leading zeros. A value with more than ten digits is printed
     * in full. Locale.US keeps the digits ASCII whatever the device locale.
     */
    private String getStringValue(long numBytes) {
        if (numBytes < 0) {
            return "[value not available]";
        }
        String byteAsString = String.format(Locale.US, "%010d", numBytes);
        return byteAsString;
    }

    /**
     * Maps null to the placeholder. Empty values also reach the placeholder later, in logEvent's
     * replacement loop.
     */
    private String getStringValue(String string) {
        if (string == null || string == "") {
            return "[value not available]";
        }

        return string;
    }

    /**
     * A null or empty message gives "[value not available]". throwable itself must be non-null.
     */
    private String getThrowableMessage(Throwable throwable) {
        String throwableMessage = "[value not available]";
        String rawThrowableMessage = throwable.getMessage();
        if (rawThrowableMessage != null && rawThrowableMessage.equals("") == false) {
            throwableMessage = rawThrowableMessage;
        }

        return throwableMessage;
    }

    /**
     * Walks getCause() to the innermost throwable and returns its class name, followed by ": " and
     * the message only when the message is non-empty. For example, a bare NullPointerException
     * gives "java.lang.NullPointerException".
     */
    private String getRootThrowableString(Throwable throwable) {
        if (throwable == null) {
            return "[value not available]";
        }

        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
        }

        String throwableMessage = "";
        if (throwable.getMessage() != null && throwable.getMessage().equals("") == false) {
            throwableMessage = ": " + throwable.getMessage();
        }

        return (throwable.getClass().getName() + throwableMessage);
    }

    private void log(String logTag, String message) {
    	log(logTag, message, null);
    }

    private void log(String logTag, String message, Map<String, String> params) {
    }

    /**
     * Every event goes through here: it checks the gate, normalises the values, adds the five
     * shared device and app values, splits long values, builds the FF_ event name and sends the
     * Bundle.
     */
    private void logEvent(String logTag, String eventName, Map<String, String> params) {
        if (!checkAndroidVersion()) {
            return;
        }

        if (!isFBAInitialised) {
            return;
        }

        // The replacement writes into the caller's map through entry.setValue. That is why callers
        // that reuse a map pass getClone copies, and why the split loop below sees no null values.
        Map<String, String> logParams = (params == null? new HashMap<String, String>() : params);
        for(Map.Entry<String, String> entry : logParams.entrySet()) {
            String logValue = entry.getValue();
            if (logValue == null || logValue.equals("") == true) {
                entry.setValue("[value not available]");
            }
        }

        // The shared values are added first, so an event value with the same key would overwrite
        // them in the Bundle.
        Bundle firebaseLogParams = new Bundle();
        firebaseLogParams.putString("device_model", mDeviceModel);
        firebaseLogParams.putString("os_version", mOsVersion);
        firebaseLogParams.putString("ui_lang", mUiLang);
        firebaseLogParams.putString("app_version", mAppVersion);
        firebaseLogParams.putString("app_variant", mAppVariant);

        // Values longer than 100 characters are split into numbered parts.
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value.length() <= 100) {
                firebaseLogParams.putString(key, params.get(key));
            } else {
                // A 250-character value is sent as key_part_01 (characters 0 to 99), key_part_02
                // (100 to 199) and key_part_03 (200 to 249). A value of exactly 100 characters
                // stays under its own key.
                int partNumber = 0;
                int startIndex = 0;
                while (startIndex < value.length()) {
                	partNumber++;
                    int endIndex = Math.min(value.length(), startIndex+100);
                    String valuePart = value.substring(startIndex, endIndex);
                    // Adding 100 and keeping the last two digits gives a two-digit number: part 1
                    // gives "101", which becomes "01".
                    String partPostfix = Integer.toString(partNumber+100);
                    partPostfix = partPostfix.substring(partPostfix.length() - 2);
                    firebaseLogParams.putString(key + "_part_" + partPostfix, valuePart);
                    startIndex += 100;
                }
            }
        }

        // Longer names are cut to 40 characters. For example,
        // "FF_HTTP_Request_Stop_Download_Audio_Sample" (42 characters) becomes
        // "FF_HTTP_Request_Stop_Download_Audio_Samp".
        String firebaseEventName = "FF_" + eventName;
        if (firebaseEventName.length() > 40 ) {
            firebaseEventName = firebaseEventName.substring(0, 40);
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SystemInfoHelper.getAppContext());
        firebaseAnalytics.logEvent(firebaseEventName, firebaseLogParams);

        String logMessage = "Logged FirebaseAnalytics event: " + firebaseEventName;
        log(logTag, logMessage, logParams);
    }

    /**
     * Shared by all HTTP outcome overloads. It sends HTTP_Request_Stop_<type> and then the generic
     * HTTP_Request_Stop, which also carries Request_Type. eventLoggingInfo must be non-null
     * because its elapsed time is read.
     */
    private void logHTTPRequestStopEvent(String logTag, HttpRequestType httpRequestType,
                                         String url, NetworkRequestResult networkResult, String failureMessage,
                                         boolean isRangeRequest, long rangeStartOffset, long expectedFileSize, long actualFileSize,
                                         EventLoggingInfo eventLoggingInfo) {
        HashMap<String, String> params = new HashMap<>();
        String requestType = getHttpRequestTypeString(httpRequestType);
        params.put("Result", getNetworkResultString(networkResult));
        params.put("Failure_Message", getStringValue(failureMessage));
        // Sizes are zero-padded to ten digits, and a negative size, such as an unknown expected
        // size, becomes "[value not available]".
        params.put("Expected_Size_B", getStringValue(expectedFileSize));
        params.put("Received_Size_B", getStringValue(actualFileSize));
        params.put("URL", url);
        params.put("Duration_ms", getStringValue(eventLoggingInfo.getTimeSinceLogStart()));
        params.put("Is_Range_Request", Boolean.toString(isRangeRequest));
        params.put("Range_Request_Start_Index_B", getStartByteString(rangeStartOffset, isRangeRequest));
        logEvent(logTag, "HTTP_Request_Stop_" + requestType, getClone(params));

        params.put("Request_Type", requestType);
        logEvent(logTag, "HTTP_Request_Stop", getClone(params));
    }

    /**
     * Skipped before initialisation. Otherwise it walks the cause chain and keeps only the
     * innermost throwable's message for the log line.
     */
    private void logThrowable(String logTag, String message, Throwable throwable) {
        if (!checkAndroidVersion()) {
            return;
        }

        if (!isFBAInitialised) {
            return;
        }

        // Instead of logging any caused by throwables, let's just log the root throwable message.
        Throwable rootThrowable = throwable;
        // instanceof is false for null, so the loop stops at the last non-null cause. A throwable
        // with no cause leaves rootThrowable as the one passed in.
        while ((throwable = throwable.getCause()) instanceof Throwable) {
            rootThrowable = throwable;
        }
        log(logTag, "Logged FirebaseAnalytics throwable: " + rootThrowable.getMessage());
    }
}
