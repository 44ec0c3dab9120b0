/*
 * Downloads JSON feeds over HTTP(S) on background tasks and hands each response set to a parser
 * chosen by ParseType. launchParserRequest builds a ParserRequest, which copies a slice of the URL
 * array and starts a RequestTask; that task waits, fetches each URL in turn under a shared HTTP
 * lock, logs timing and outcome events, and returns one string per URL, with null for some
 * failures. Its onPostExecute starts a ParseTask on those strings and calls nextDownload for the
 * following slice. ParseTask runs parseUpdateObject, which parses only the first response and
 * counts missing ones, then reports a success flag to the listener. initialise sets the import
 * prefix that is later passed to ProgramParser, so it belongs before any Program_Info parse.
 */
package net.landerio.fivefish.database.parsers;

import android.content.Context;
import android.database.SQLException;
import android.os.Process;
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
import java.util.Observer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads JSON feeds and parses each response with the parser for its ParseType.
 * Typical usage:
 *     JSONFeedParser.initialise(importPrefix);
 *     ....
 *     JSONFeedParser.launchParserRequest(parseType, queryURLs, useLongerTimeout, context, [ParseCompletionListener]);
 */

public final class JSONFeedParser
{
	private static final String LOG_TAG = JSONFeedParser.class.getSimpleName();

	/**
	 * Count of RequestTasks created and not yet finished. It is raised in the RequestTask
	 * constructor, lowered in its onPostExecute or onCancelled, and used only in log output; all
	 * requests share it without locking.
	 */
	private static int mNumParserRequestsRunning = 0;

	/**
	 * Set by initialise and read only when a Program_Info response is parsed; it stays null until
	 * initialise runs.
	 */
	private static String importPrefix;

	/**
	 * Called once per ParseTask when it finishes, with true only when that task's parse reported
	 * zero errors.
	 */
	public interface ParseCompletionListener
	{
		void onParseComplete( final boolean allSucceeded );
	}

	// Used to initialize the parser
	public static void initialise(String importPrefixArg)
	{
		importPrefix = importPrefixArg;
	}

	/**
	 * Passes the range 0 to queryURLs.length - 1, so the first ParserRequest covers every URL
	 * given.
	 */
	public static void launchParserRequest(final ParseType parseType, final String[] queryURLs, final boolean useLongerTimeout,
	                                       final Context mContext, final ParseCompletionListener mParseCompletionListener)
	{
		new ParserRequest(mContext, parseType, queryURLs, 0, queryURLs.length - 1, useLongerTimeout, mParseCompletionListener);
	}

    /**
     * Converts the responses to JSON objects and parses the first one with the parser for the given ParseType.
     * Returns the number of responses without input, plus one if the first response contained an error.
     */
	public static int parseUpdateObject(final ParseType parseType, final String[] gotRequests, final Observer mObserver) throws JSONException, SQLException
	{
		Log.d(LOG_TAG, "parseUpdateObject: START OF METHOD");

		int parseErrors = 0;
		// Get Instances of converted JSONObjects from input strings
		final JSONObject[] jsonObjects = new JSONObject[gotRequests.length];
		for(int i = 0; i < gotRequests.length; i++)
		{
			// A null slot comes from a download that hit an HTTP error status, timed out or
			// returned an empty body.
			if(gotRequests[i] == null)
			{
				jsonObjects[i] = null;
				parseErrors++;
				Log.d(LOG_TAG, "parseUpdateObject: NO INPUT TO PARSE FOR OBJECT NR "+i+"!");
			}
			else
			{
				jsonObjects[i] = new JSONObject(gotRequests[i]);
			}
		}

		// A null first response skips parsing entirely, so the result is only the count of nulls.
		if(jsonObjects[0] != null)
		{
			// Check if the first jsonObject contains "error"
			if(jsonObjects[0].opt("error") != null)
			{
				Log.e(LOG_TAG, "parseUpdateObject: response contained error: " + jsonObjects[0].optString("error"));
				return parseErrors + 1;
			}
			else // If no error in first object set parsing is commenced
			{
				// Each parser is constructed for its side effects on the given object, and the new
				// instance is not kept.
				switch (parseType)
				{
					case Contact:
					{
						break;
					}
					case Language:
					{
						break;
					}
					case Location_All:
					{
						new LocationAllParser(jsonObjects[0]);
						break;
					}
					case Location_Language:
					{
						new LocationLanguagesParser(jsonObjects[0]);
						break;
					}
					case Subregions:
					{
						new SubregionsParser(jsonObjects[0]);
						break;
					}
					case Program_Info:
					{
						// Prints the trace and rethrows, so a JSON or SQL failure from
						// ProgramParser still reaches the caller's handlers.
						try
						{
							new ProgramParser(jsonObjects[0], importPrefix, mObserver);
						}
						catch(Exception e)
						{
							e.printStackTrace();
							throw e;
						}
						break;
					}
					case Language_Update:
					{
						new LanguageAllParser(jsonObjects[0]);
						break;
					}
				}
			}
		}
		Log.d(LOG_TAG, "parseUpdateObject: END OF METHOD");
		return parseErrors;
	}

	/**
	 * Owns one batch: the slice of the URL array from index from to to, inclusive. mQueryURLs and
	 * mTo are kept so the finished RequestTask can ask nextDownload for the slice after this one.
	 */
	private static class ParserRequest
	{
		private static final String LOG_TAG = ParserRequest.class.getSimpleName();
		private static final String LOG_TAG_REQUEST_TASK = RequestTask.class.getSimpleName();
		private String[] mQueryURLs;
		private int mTo;
		private boolean mUseLongerTimeout;

		public ParserRequest(final Context mContext, final ParseType parseType, final String[] queryURLs, int from, int to,
		                     final boolean useLongerTimeout, final ParseCompletionListener mParseCompletionListener)
		{
			mQueryURLs = queryURLs;
			mTo = to;
			mUseLongerTimeout = useLongerTimeout;

			Log.d(LOG_TAG, "Creating RequestTask for queries " + (from+1) + " to " + (to+1) + " of " + queryURLs.length);

			// Example: from = 5 and to = 9 give five slots, filled with queryURLs[5] to
			// queryURLs[9] at positions 0 to 4.
			final String[] queriesToBeDownloaded = new String[to - from + 1];
			for(int i = from; i <= to; i++)
			{
				Log.d(LOG_TAG, "request " + (i+1) + ": " + NetworkHelper.getLogCatURLString(queryURLs[i]));
				queriesToBeDownloaded[i-from] = queryURLs[i];
			}

			// The constructor starts the download itself; a ParserRequest is created only for this
			// side effect.
			new RequestTask(mContext, parseType, mParseCompletionListener).executeConcurrently(queriesToBeDownloaded);
		}

		/**
		 * Downloads one batch and returns one string per URL in the same order, so result i
		 * belongs to URL i.
		 */
		private class RequestTask extends ConcurrentAsyncTask<String, String, String[]>
		{
			private ParseCompletionListener mParseCompletionListener;
			private Context mContext;
			private ParseType mParseType;

			public RequestTask(final Context mContext, final ParseType parseType, final ParseCompletionListener mParseCompletionListener)
			{
				this.mContext = mContext;
				mParseType = parseType;
				this.mParseCompletionListener = mParseCompletionListener;

				mNumParserRequestsRunning++;
				Log.i(LOG_TAG_REQUEST_TASK, "RequestTask: m_numParserRequestsRunning=" + Integer.toString(mNumParserRequestsRunning));
			}

			/**
			 * Maps the parse type to its tracking category. Other types give null, and that null
			 * is passed to every tracking call for this task.
			 */
			private HttpRequestType getHttpRequestType()
			{
				switch(mParseType)
				{
					case Subregions:        return HttpRequestType.SUBREGIONS;
					case Language_Update:   return HttpRequestType.LANGUAGE_UPDATE;
					case Location_All:      return HttpRequestType.LOCATION_ALL;
					case Location_Language: return HttpRequestType.LOCATION_LANGUAGE;
					default:                return null;
				}
			}

			@Override
			protected String[] doInBackground(String... requestURLs)
			{
				// Waits ten seconds before the first request of the batch; an interrupt ends the
				// wait early without an error.
				sleep(10000);

				String[] results = new String[requestURLs.length];

				// Holding the shared HTTP lock for the whole batch means its URLs are fetched one
				// after another. Other code locking the same object waits until the batch is done.
				synchronized(NetworkHelper.getHttpLock())
				{
					for(int i = 0; i < requestURLs.length; i++)
					{
						Log.v(LOG_TAG_REQUEST_TASK, NetworkHelper.getLogCatURLString(requestURLs[i]) + ": TID=" + Integer.toString(Process.myTid()));
						Log.v(LOG_TAG_REQUEST_TASK, NetworkHelper.getLogCatURLString(requestURLs[i]) + ": TID=" + Integer.toString(Process.myTid()));

						final Date start = new Date();
						EventLoggingInfo logHTTPRequestStartEvent = FBATrackingHelper.getInstance().logHTTPRequestStartEvent(LOG_TAG, getHttpRequestType(), requestURLs[i]);

						BufferedInputStream bufferedInputStream = null;
						// These stay at -1 and 0 until the body is read, so failure events logged
						// earlier report those values.
						int totalExpectedBytes = -1;
						int totalReceivedBytes = 0;

						try
						{
							URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument((new URL(requestURLs[i])).openConnection());

							// 300000 ms is five minutes and 30000 ms is thirty seconds, used for
							// both connecting and each read.
							urlConnection.setConnectTimeout(mUseLongerTimeout ?  300000 : 30000);
							urlConnection.setReadTimeout(mUseLongerTimeout ? 300000 : 30000);

							// The anonymous verifier only delegates to the default verifier of
							// HttpsURLConnection.
							if(urlConnection instanceof HttpsURLConnection)
								((HttpsURLConnection)urlConnection).setHostnameVerifier( new HostnameVerifier() // Check the host name against the server certificate
								{
									@Override
									public boolean verify(String requestURL, SSLSession sslSession)
									{
										return HttpsURLConnection.getDefaultHostnameVerifier().verify(requestURL, sslSession);
									}
								});

							int connectTimeout = urlConnection.getConnectTimeout();
							Log.v(LOG_TAG_REQUEST_TASK, "using connect timeout " + (double)connectTimeout / 1000.0 + " sec");
							int readTimeout = urlConnection.getReadTimeout();
							Log.v(LOG_TAG_REQUEST_TASK, "using read timeout " + (double)readTimeout / 1000.0 + " sec");

							// A connection that is not HTTP has no status code, so it gets 0 and
							// is read as if it succeeded.
							int httpResponseCode = urlConnection instanceof HttpURLConnection ? ((HttpURLConnection) urlConnection).getResponseCode() : 0;
							// Checks to see if there is a HTTP Error Response Code

							if(httpResponseCode >= 400)
							{
								// Status 400 and above gives a null slot, which parseUpdateObject
								// counts as a missing response.
								FBATrackingHelper.getInstance().logHTTPRequestFailedEvent(LOG_TAG_REQUEST_TASK, getHttpRequestType(), requestURLs[i], httpResponseCode, -1, 0, logHTTPRequestStartEvent);
								Log.v(LOG_TAG_REQUEST_TASK, "HTTP ERROR RESPONSE " + httpResponseCode + "!");

								final long ms = new Date().getTime() - start.getTime();
								FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, getHttpRequestType(), requestURLs[i], FeedUtils.getTimeAsUtcString(start), ms, FBATrackingHelper.RequestFeedResult.resultError, "HTTP ERROR RESPONSE " + httpResponseCode, "HTTP_Error");

								results[i] = null;
							}
							else // If no HTTP Error Response Code Continue with parsing
							{
								// The loop reads 128 bytes at a time from a stream that itself
								// buffers 8192 bytes.
								int buffersize = 128;
								Log.v(LOG_TAG_REQUEST_TASK, "using internal read buffer size " + buffersize);

								bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);

								ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

								// getContentLength gives -1 when the server sends no length; the
								// value is only logged and tracked.
								totalExpectedBytes = urlConnection.getContentLength();

								int current;
								byte[] chunk = new byte[buffersize];

								long maxReadTime = 0;
								double averageReadTime = 0;
								long overallReadTime = 0;
								long count = 0;

								while(true)
								{
									long startTime = System.currentTimeMillis();
									current = bufferedInputStream.read(chunk);
									long finishTime = System.currentTimeMillis();
									long readTime = finishTime - startTime;
									maxReadTime = Math.max(maxReadTime, readTime);
									// Running mean of the read times: after reads of 10 ms and 20
									// ms, the second pass computes (20 + 1 * 10) / 2 = 15. The
									// final read that hits end of stream is included in all these
									// statistics.
									averageReadTime = (readTime + count * averageReadTime) / (count + 1);
									count++;
									overallReadTime += readTime;
									// read returns -1 at end of stream; with a non-empty chunk
									// array it does not return 0.
									if(current <= 0) break;
									// Cancellation is checked between reads. The whole task then
									// returns null instead of an array, which drops the results
									// already fetched for earlier URLs.
									if(isCancelled())
									{
										FBATrackingHelper.getInstance().logHTTPRequestCancelledEvent(LOG_TAG_REQUEST_TASK, getHttpRequestType(), requestURLs[i], totalExpectedBytes, totalReceivedBytes, logHTTPRequestStartEvent);
										return null;
									}
									byteBuffer.write(chunk, 0, current);
									totalReceivedBytes += current;
								}

								Log.v(LOG_TAG_REQUEST_TASK, "finished reading from bufferedInputStream with length " + current);
								Log.v(LOG_TAG_REQUEST_TASK, "max read time = " + maxReadTime / 1000.0 + " sec");
								Log.v(LOG_TAG_REQUEST_TASK, "average read time = " + averageReadTime / 1000.0 + " sec");
								Log.v(LOG_TAG_REQUEST_TASK, "overall read time = " + overallReadTime / 1000.0 + " sec");

								byteBuffer.close();

								Log.v(LOG_TAG_REQUEST_TASK, "total expected bytes is " + totalExpectedBytes);
								Log.v(LOG_TAG_REQUEST_TASK, "total received bytes is " + totalReceivedBytes);
								Log.v(LOG_TAG_REQUEST_TASK, "response buffer size is " + byteBuffer.size());
								// ByteArrayOutputStream.toString decodes the bytes with the
								// platform default charset.
								results[i] = byteBuffer.toString();
								Log.v(LOG_TAG_REQUEST_TASK, "response string size is " + results[i].length());

								// An empty body is treated as a failure and becomes null, like an
								// HTTP error status.
								if(results[i].length() == 0)
								{
									FBATrackingHelper.getInstance().logHTTPRequestFailedEvent(LOG_TAG_REQUEST_TASK, getHttpRequestType(), requestURLs[i], "Empty Response String", totalExpectedBytes, totalReceivedBytes, logHTTPRequestStartEvent);

									final long ms = new Date().getTime() - start.getTime();
									FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, getHttpRequestType(), requestURLs[i], FeedUtils.getTimeAsUtcString(start), ms, FBATrackingHelper.RequestFeedResult.resultError, "ZERO LENGTH RESPONSE", "Server_Error");

									Log.e(LOG_TAG_REQUEST_TASK, NetworkHelper.getLogCatURLString(requestURLs[i]) + ": ZERO LENGTH RESPONSE!");
									results[i] = null;
								}
								else
								{
									FBATrackingHelper.getInstance().logHTTPRequestSuccessEvent(LOG_TAG_REQUEST_TASK, getHttpRequestType(), requestURLs[i], totalExpectedBytes, totalReceivedBytes, logHTTPRequestStartEvent);

									final long ms = new Date().getTime() - start.getTime();
									FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, getHttpRequestType(), requestURLs[i], FeedUtils.getTimeAsUtcString(start), ms, FBATrackingHelper.RequestFeedResult.resultSuccess, null, null);

									Log.v(LOG_TAG_REQUEST_TASK, NetworkHelper.getLogCatURLString(requestURLs[i]) + ": SUCCESS");
								}
							}
						} // End of try block
						catch(SocketTimeoutException e)
						{
							// Caught before IOException because SocketTimeoutException is a
							// subclass of it; a timeout leaves a null slot rather than the
							// placeholder.
							FBATrackingHelper.getInstance().logHTTPRequestTimeoutEvent(LOG_TAG_REQUEST_TASK, getHttpRequestType(), requestURLs[i], e, totalExpectedBytes, totalReceivedBytes, logHTTPRequestStartEvent);

							final long ms = new Date().getTime() - start.getTime();
							FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, getHttpRequestType(), requestURLs[i], FeedUtils.getTimeAsUtcString(start), ms, FBATrackingHelper.RequestFeedResult.resultError, e.getMessage(), e.getClass().getSimpleName());

							Log.e(LOG_TAG_REQUEST_TASK, NetworkHelper.getLogCatURLString(requestURLs[i]) + ": TIMEOUT");
							Log.e(LOG_TAG_REQUEST_TASK, Log.getStackTraceString(e));
							results[i] = null;
						}
						catch(IOException e)
						{
							FBATrackingHelper.getInstance().logHTTPRequestFailedEvent(LOG_TAG_REQUEST_TASK, getHttpRequestType(), requestURLs[i], e, totalExpectedBytes, totalReceivedBytes, logHTTPRequestStartEvent);

							final long ms = new Date().getTime() - start.getTime();
							FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, getHttpRequestType(), requestURLs[i], FeedUtils.getTimeAsUtcString(start), ms, FBATrackingHelper.RequestFeedResult.resultError, e.getMessage(), e.getClass().getSimpleName());

							Log.e(LOG_TAG_REQUEST_TASK, NetworkHelper.getLogCatURLString(requestURLs[i]) + ": FAIL IO");
							Log.e(LOG_TAG_REQUEST_TASK, Log.getStackTraceString(e));

							// Placeholder response naming the requested feed file
							String requestURL = requestURLs[i];
							// Builds a JSON object keyed null whose value is the file name between
							// the last slash and .json, so a URL ending in regions.json gives
							// {"null":"regions"}. Unlike a null slot, this counts as input in
							// parseUpdateObject, and as the first response it reaches the parser
							// because it has no error key.
							results[i] = "{\"null\":\"" + requestURL.substring(requestURL.lastIndexOf("/") + 1, requestURLs[i].indexOf(".json")) + "\"}";
							Log.d(LOG_TAG_REQUEST_TASK, results[i]);
						}
						catch(Exception e)
						{
							// Any other exception is tracked the same way and answered with the
							// same placeholder as an I/O failure.
							FBATrackingHelper.getInstance().logHTTPRequestFailedEvent(LOG_TAG, getHttpRequestType(), requestURLs[i], e, totalExpectedBytes, totalReceivedBytes, logHTTPRequestStartEvent);

							final long ms = new Date().getTime() - start.getTime();
							FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, getHttpRequestType(), requestURLs[i], FeedUtils.getTimeAsUtcString(start), ms, FBATrackingHelper.RequestFeedResult.resultError, e.getMessage(), e.getClass().getSimpleName());

							Log.e(LOG_TAG_REQUEST_TASK, NetworkHelper.getLogCatURLString(requestURLs[i]) + ": FAIL OTHER");
							Log.e(LOG_TAG_REQUEST_TASK, Log.getStackTraceString(e));

							// Placeholder response naming the requested feed file
							String requestURL = requestURLs[i];
							results[i] = "{\"null\":\"" + requestURL.substring(requestURL.lastIndexOf("/") + 1, requestURLs[i].indexOf(".json")) + "\"}";
							Log.d(LOG_TAG_REQUEST_TASK, results[i]);
						}
						finally
						{
							try
							{
								// The stream is still null when the request failed before the body
								// was opened, as with an HTTP error status.
								if(bufferedInputStream != null)
								{
									bufferedInputStream.close();
								}
							}
							catch(IOException ignored)
							{

							}
						}

					}
				}

				return results;
			}

			@Override
			protected void onPostExecute(String[] result)
			{
				// Parsing of this batch runs as its own task while the next batch is started
				// straight after, so parsing and the next download overlap and the listener hears
				// once per batch.
				new ParseTask(mParseType, mParseCompletionListener).executeConcurrently(result);
				nextDownload(mContext, mParseType, mQueryURLs, mTo, mUseLongerTimeout, mParseCompletionListener);
				// The decrement comes after nextDownload, so during this call a following batch's
				// constructor has already raised the count.
				mNumParserRequestsRunning--;
				Log.i(LOG_TAG_REQUEST_TASK, "onPostExecute: m_numParserRequestsRunning=" + Integer.toString(mNumParserRequestsRunning));
			}

			@Override
			protected void onCancelled()
			{
				super.onCancelled();

				mNumParserRequestsRunning--;
				Log.i(LOG_TAG_REQUEST_TASK, "onCancelled: m_numParserRequestsRunning=" + Integer.toString(mNumParserRequestsRunning));
			}

		} // EOC Request Task
	} //EOC Parser Request

    /**
     * Parses one program info response on a background task.
     */
	public static void parseOneProgramInfoResponse(final String programJsonResponseString, final JSONFeedParser.ParseCompletionListener parseCompletionListener, final Observer observer)
	{
		new ParseTask(ParseType.Program_Info, parseCompletionListener, observer).executeConcurrently(new String[]{programJsonResponseString});
	}

	/**
	 * Runs parseUpdateObject on a background task and turns its error count into a single success
	 * flag for the listener.
	 */
	public static class ParseTask extends ConcurrentAsyncTask<String, String, Boolean>
	{
		private static final String LOG_TAG = ParseTask.class.getSimpleName();
		private ParseType mParseType;
		private ParseCompletionListener mParseCompletionListener;
		private Observer mObserver;

		public ParseTask(final ParseType parseType, final ParseCompletionListener mParseCompletionListener)
		{
			// No observer is given here, which is the form RequestTask uses for batch downloads.
			this(parseType, mParseCompletionListener, null);
		}

		public ParseTask(final ParseType parseType, final ParseCompletionListener mParseCompletionListener, final Observer observer)
		{
			mParseType = parseType;
			this.mParseCompletionListener = mParseCompletionListener;
			mObserver = observer;
		}

		@Override
		protected Boolean doInBackground(String... response)
		{
			try
			{
				Log.d(LOG_TAG, "task starting");

				// response may hold nulls and placeholders from RequestTask; only response[0] is
				// parsed.
				int parseErrors = JSONFeedParser.parseUpdateObject(mParseType, response, mObserver);

				switch (mParseType)
				{
					case Location_All:          Log.d(LOG_TAG, "task complete with parseType = Location_All"); break;
					case Location_Language:     Log.d(LOG_TAG, "task complete with parseType = Location_Languages"); break;
					case Language:              Log.d(LOG_TAG, "task complete with parseType = Language"); break;
					case Contact:               Log.d(LOG_TAG, "task complete with parseType = Contact"); break;
					case Subregions:            Log.d(LOG_TAG, "task complete with parseType = Subregions"); break;
					case Program_Info:          Log.d(LOG_TAG, "task complete with parseType = Program_Info"); break;
					case Language_Update:       Log.d(LOG_TAG, "task complete with parseType = Language_Update"); break;

					default:Log.d(LOG_TAG, "task complete with parseType = UNKNOWN?"); break;
				}

				// Any missing response, even one after the first, makes the whole task report
				// false.
				return parseErrors == 0;
			}
			catch(JSONException e)
			{
				Log.e(LOG_TAG, "PARSE FAILED - JSON");

				Log.e(LOG_TAG, Log.getStackTraceString(e));
			}
			catch(SQLException e)
			{
				Log.e(LOG_TAG, "PARSE FAILED - SQL");

				Log.e(LOG_TAG, Log.getStackTraceString(e));
			}
			// Reached only after a JSON or SQL failure; other exceptions propagate out of the
			// task.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The listener is optional; when it is null, the result is dropped.
			if(mParseCompletionListener != null)
				mParseCompletionListener.onParseComplete(result);
		}
	}

	/**
	 * Works out the next batch of at most five URLs after index to and starts it. Example: with 12
	 * URLs, to = 4 gives from = 5 and to = 9; then to = 9 gives from = 10 and to = 14, clamped to
	 * 11. When to already reaches the last index, nothing is started.
	 */
	protected static void nextDownload(Context mContext, ParseType parseType, String[] queryURLs, int to, boolean bUseLongerTimeout, ParseCompletionListener mParseCompletionListener)
	{
		int NUM_CONCURRENT_REQUEST_TASKS = 5;

		if(to >= queryURLs.length - 1) return;
		int from = to + 1;

		to = from + NUM_CONCURRENT_REQUEST_TASKS - 1;
		if(to >= queryURLs.length) to = queryURLs.length-1;

		new ParserRequest(mContext, parseType, queryURLs, from, to, bUseLongerTimeout, mParseCompletionListener);
	}

	/**
	 * An interruption ends the wait early and is ignored, leaving the thread's interrupt flag
	 * cleared.
	 */
	private static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch(InterruptedException ignored) {}
	}

} //EOC Json Parser
