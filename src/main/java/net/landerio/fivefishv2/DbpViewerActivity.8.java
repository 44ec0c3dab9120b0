package net.landerio.fivefishv2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.digitalbiblelibrary.DblAPI;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import org.json.JSONException;

public class DbpViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener {
	private static final String LOG_TAG;

	private ArrayList<BibleCommon.BibleChapter> mBibleChapters = new ArrayList<>();
	private String mDblBibleId;
	private String mProgramId;
	/**
	 * Shown in the download notifications until a title is set.
	 */
	private String mTitle = "...";

    private class LoadBibleTextTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {
        private Context mContext;
        private ArrayList<Integer> mBookOrChapterIndexes = new ArrayList<>();
        private int mNotificationId;
        private RemoteViews mRemoteViewsSml;
        private RemoteViews mRemoteViewsBig;
        NotificationCompat.Builder mBuilder;
        private Notification mNotification;
        private long mTimeOfLastNotificationUpdate;

        // Downloads the text of every chapter (and the verse timings where the book has audio)
        // into the Bible verses zip file.
		protected Boolean doInBackgroundDbl() {
            // Starts at -1 so the first chapter gets position 0. Chapters without text still
            // advance it, so stored values are positions in mBibleChapters, not counts.
            int rc = -1;
            int nchapters = 0;
            for (BibleCommon.BibleChapter bibleChapter : mBibleChapters) {
                rc++;
                if (bibleChapter.getTextDamId() == null)
                    continue;

                nchapters++;
                mBookOrChapterIndexes.add(rc);
            }

			try {
				String outFilePath = BibleCommon.getBibleVersesPath(mDblBibleId);
				Log.d(LOG_TAG, "Creating zip file at " + outFilePath);
				FileOutputStream dest = new FileOutputStream(outFilePath);
				BufferedOutputStream buff = new BufferedOutputStream(dest);
				ZipOutputStream zipOutputStream = new ZipOutputStream(buff);
				HashSet<String> nonAudioBooks = new HashSet<>();
				int bookIndex = 0;
				for (BibleCommon.BibleChapter bibleChapter : mBibleChapters) {
					String baseURL = null;
					String response = null;

					// Checked before every chapter and again after each network request, so a stop
					// takes effect within one request.
					if (downloadNoLongerRequired())
						return false;

					if (bibleChapter.getTextDamId() == null)
						continue;

					// bookIndex counts only chapters with text: if chapters 0 and 2 have text and
					// 1 does not, progress goes 0 then 1.
					publishProgress(bookIndex);
					bookIndex++;

					try {
                        baseURL = DblAPI.getBibleChapterVerses(bibleChapter.getTextDamId(), bibleChapter.getChapterId());
						Bundle params = new Bundle();
						params.putString("api-key", "YOUR_DBL_API_KEY");
						response = BibleCommon.getURLResponseAsString(baseURL, HttpRequestType.DBL_FEED, params);
						if (downloadNoLongerRequired())
							return false;
						Log.d(LOG_TAG, "Decoding response...");
						// Decoding only checks that the response parses; the raw response is what
						// goes into the zip. A JSONException here ends the whole download before
						// this chapter's entry is added.
						DblAPI.decodeBibleChapterVersesResponse(response);
						zipOutputStream.putNextEntry(new ZipEntry(getZipEntryNameForChapterVerseText(bibleChapter.getChapterId())));
						zipOutputStream.write(response.getBytes());
						zipOutputStream.closeEntry();

						// Once one chapter of a book came back without time codes, the book is in
						// nonAudioBooks and its later chapters skip the audio request.
						if (bibleChapter.getHasAudio() && !nonAudioBooks.contains(bibleChapter.getBookId())) {
							baseURL = DblAPI.getAudioBibleChapter(bibleChapter.getAudioDamId(), bibleChapter.getChapterId());
							params = new Bundle();
							params.putString("api-key", "YOUR_DBL_API_KEY");
							final HttpRequestType httpRequestType = HttpRequestType.DBL_FEED;
							response = BibleCommon.getURLResponseAsString(baseURL, httpRequestType, params);
							if (downloadNoLongerRequired())
								return false;
							Log.d(LOG_TAG, "Decoding response...");
                            // Verse starts are stored only when the response has time codes;
                            // otherwise no entry is written for this chapter.
                            if (DblAPI.decodeBibleBookChapterResponse(response).getTimeCodes() != null) {
                                zipOutputStream.putNextEntry(new ZipEntry(getZipEntryNameForChapterVerseStarts(bibleChapter.getBookId(), bibleChapter.getChapterId())));
                                zipOutputStream.write(response.getBytes());
                                zipOutputStream.closeEntry();
                            } else {
                                nonAudioBooks.add(bibleChapter.getBookId());
                            }
						}
					} catch (JSONException e) {
						Log.d(LOG_TAG, "loadVerses: sent request: " + baseURL);
						Log.d(LOG_TAG, "loadVerses: failed to process response: " + response);
						e.printStackTrace();
						return false;
					}
				}

                // This entry is reached only after every chapter has been stored without a stop or
                // decode failure, so its presence marks a finished file.
                zipOutputStream.putNextEntry(new ZipEntry("COMPLETE"));
                zipOutputStream.write("COMPLETE".getBytes());
                zipOutputStream.closeEntry();

                zipOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Log.d(LOG_TAG, "Text loaded for " + nchapters + " chapters");

			return true;
		}

        private void cancelDownloadNotification() {
            // Zero means no notification has been posted yet; sendDownloadInProgressNotification
            // sets the id.
            if (mNotificationId != 0) {
                NotificationManager nm = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE);
                nm.cancel(mNotificationId);
            }
        }

        private void sendDownloadInProgressNotification() {
            final long when = System.currentTimeMillis();
            mBuilder = new NotificationCompat.Builder (mContext, "DEFAULT_NOTIFICATION_CHANNEL_ID");
            mBuilder.setSmallIcon (android.R.drawable.stat_sys_download);
            mBuilder.setTicker ("");
            mBuilder.setWhen (when);
            mBuilder.setOngoing (true);

            final Intent mainActivityIntent = new Intent(mContext, DbpViewerActivity.class);
            mainActivityIntent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtra("ProgramId", mProgramId);
            mainActivityIntent.putExtra("download", true);
            // A new request code per call keeps this PendingIntent from matching an earlier one
            // with an equal intent. The long-to-int cast wraps, which is harmless since only
            // distinctness matters.
            int rc = (int) System.currentTimeMillis();
            // Android 12 and later require PendingIntents to declare mutability.
            int intentFlags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent ai = PendingIntent.getActivity(mContext, rc, mainActivityIntent, intentFlags);
            mBuilder.setContentIntent (ai);

            mRemoteViewsSml = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);
            mRemoteViewsBig = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);

            // Above API 19 the v21 drawable is used; API 19 and below get the ics one.
            int resourceId = (Build.VERSION.SDK_INT > 19) ? R.drawable.download_v21 : R.drawable.download_ics;
            mRemoteViewsSml.setImageViewResource (R.id.imageview_download_notification_icon, resourceId);
            mRemoteViewsBig.setImageViewResource (R.id.imageview_download_notification_icon, resourceId);

            // From Android 12L (S_V2) on, the custom icon view is hidden.
            mRemoteViewsSml.setViewVisibility (R.id.imageview_download_notification_icon, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 ? View.GONE : View.VISIBLE);
            mRemoteViewsBig.setViewVisibility (R.id.imageview_download_notification_icon, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 ? View.GONE : View.VISIBLE);

            final String text1 = String.format(getString(R.string.downloading_program_notice), mTitle);
            final String text2 = DateUtils.formatDateTime(mContext, when, DateUtils.FORMAT_SHOW_TIME);

            mRemoteViewsSml.setTextViewText (R.id.textview1_download_notification, text1);
            mRemoteViewsBig.setTextViewText (R.id.textview1_download_notification, text1);
            mRemoteViewsSml.setTextViewText (R.id.textview2_download_notification, "");
            mRemoteViewsBig.setTextViewText (R.id.textview2_download_notification, "");
            mRemoteViewsSml.setTextViewText (R.id.textview3_download_notification, "0%");
            mRemoteViewsBig.setTextViewText (R.id.textview3_download_notification, "0%");
            mRemoteViewsSml.setTextViewText (R.id.textview4_download_notification, text2);
            mRemoteViewsBig.setTextViewText (R.id.textview4_download_notification, text2);
            mRemoteViewsSml.setProgressBar (R.id.progressbar_download_notification, 100, 0, false);
            mRemoteViewsBig.setProgressBar (R.id.progressbar_download_notification, 100, 0, false);

            mBuilder.setCustomContentView (mRemoteViewsSml);
            mBuilder.setCustomBigContentView (mRemoteViewsBig);

            mNotification = mBuilder.build();

            // Same id as the completion notification, so that one replaces this one; 2000 is the
            // track number also used for the verses in preferences.
            mNotificationId = ProgramCommon.getNotificationIdForProgramAndTrack(mProgramId, 2000);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE);
            notificationManager.notify(null, mNotificationId, mNotification);
        }

        private void sendDownloadCompleteNotification(boolean successFlag) {
            final long when = System.currentTimeMillis();
            // Rebuilt from scratch rather than reusing mBuilder, so the ongoing flag and progress
            // bar of the in-progress notification do not carry over.
            mBuilder = new NotificationCompat.Builder (mContext, "DEFAULT_NOTIFICATION_CHANNEL_ID");
            mBuilder.setSmallIcon (android.R.drawable.stat_sys_download_done);
            mBuilder.setTicker ("");
            mBuilder.setWhen (when);
            mBuilder.setAutoCancel (true);

            final Intent mainActivityIntent = new Intent(mContext, DbpViewerActivity.class);
            mainActivityIntent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtra("ProgramId", mProgramId);
            mainActivityIntent.putExtra("download", true);
            int rc = (int) System.currentTimeMillis();
            int intentFlags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent ai = PendingIntent.getActivity(mContext, rc, mainActivityIntent, intentFlags);
            mBuilder.setContentIntent (ai);

            mRemoteViewsSml = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);
            mRemoteViewsBig = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);

            int resourceId = (Build.VERSION.SDK_INT > 19) ? R.drawable.download_done_v21 : R.drawable.download_done_ics;
            mRemoteViewsSml.setImageViewResource (R.id.imageview_download_notification_icon, resourceId);
            mRemoteViewsBig.setImageViewResource (R.id.imageview_download_notification_icon, resourceId);

            mRemoteViewsSml.setViewVisibility (R.id.imageview_download_notification_icon, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 ? View.GONE : View.VISIBLE);
            mRemoteViewsBig.setViewVisibility (R.id.imageview_download_notification_icon, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 ? View.GONE : View.VISIBLE);

            final String text1 = String.format(getString(R.string.downloading_program_notice), mTitle);
            final String text2 = DateUtils.formatDateTime(mContext, when, DateUtils.FORMAT_SHOW_TIME);

            mRemoteViewsSml.setTextViewText (R.id.textview1_download_notification, text1);
            mRemoteViewsBig.setTextViewText (R.id.textview1_download_notification, text1);
            mRemoteViewsSml.setTextViewText (R.id.textview2_download_notification, mContext.getResources().getString(successFlag ? R.string.download_completed_successfully : R.string.download_failed));
            mRemoteViewsBig.setTextViewText (R.id.textview2_download_notification, mContext.getResources().getString(successFlag ? R.string.download_completed_successfully : R.string.download_failed));
            mRemoteViewsSml.setTextViewText (R.id.textview3_download_notification, "");
            mRemoteViewsBig.setTextViewText (R.id.textview3_download_notification, "");
            mRemoteViewsSml.setTextViewText (R.id.textview4_download_notification, text2);
            mRemoteViewsBig.setTextViewText (R.id.textview4_download_notification, text2);
            mRemoteViewsSml.setViewVisibility (R.id.progressbar_download_notification, View.GONE);
            mRemoteViewsBig.setViewVisibility (R.id.progressbar_download_notification, View.GONE);

            mBuilder.setCustomContentView (mRemoteViewsSml);
            mBuilder.setCustomBigContentView (mRemoteViewsBig);

            mNotification = mBuilder.build();

            mNotificationId = ProgramCommon.getNotificationIdForProgramAndTrack(mProgramId, 2000);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE);
            notificationManager.notify(null, mNotificationId, mNotification);
        }

        /**
         * Requires sendDownloadInProgressNotification to have run first, since it creates
         * mRemoteViewsSml and mBuilder. progress is a percentage on a bar of maximum 100.
         */
        private void updateDownloadNotificationWithProgress(int progress, String message) {
            final long timeNow = System.currentTimeMillis();
            // Throttles updates to at most one per second: after an update at 10,000 ms, a call at
            // 10,600 is dropped and one at 11,000 goes through. Dropped values are not replayed.
            if (timeNow < mTimeOfLastNotificationUpdate + 1000)
                return;
            mTimeOfLastNotificationUpdate = timeNow;

            mRemoteViewsSml.setProgressBar (R.id.progressbar_download_notification, 100, progress, false);
            mRemoteViewsSml.setTextViewText (R.id.textview2_download_notification, message);
            // For example progress 45 shows as "45%".
            mRemoteViewsSml.setTextViewText (R.id.textview3_download_notification, String.format("%d%%", progress));
            if (mRemoteViewsBig != null) {
                mRemoteViewsBig.setProgressBar(R.id.progressbar_download_notification, 100, progress, false);
                mRemoteViewsBig.setTextViewText(R.id.textview2_download_notification, message);
                mRemoteViewsBig.setTextViewText(R.id.textview3_download_notification, String.format("%d%%", progress));
            }

            // The builder still holds the same RemoteViews objects, so rebuilding picks up the
            // changes made above.
            mNotification = mBuilder.build();

            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(null, mNotificationId, mNotification);
        }

        private void markBibleVersesDownloadCompleteInPreferences() {
            // The lock keeps the read, change and write of the track list from interleaving with
            // other updates to the same preferences.
            synchronized (UserPreferencesV2.getInstance().getDownloadableProgramsLock()) {
                ArrayList<Integer> downloadableTracks = UserPreferencesV2.getInstance().getDownloadableTracksForProgram(mProgramId);
                // Track 2000 in the downloadable list means the verses download is still pending;
                // removing it marks it done.
                if (downloadableTracks.contains(2000)) {
                    // Boxed so that the value 2000 is removed; remove(int) would treat 2000 as a
                    // list position.
                    downloadableTracks.remove(new Integer(2000));
                    UserPreferencesV2.getInstance().setDownloadableTracksForProgram(mProgramId, downloadableTracks);
                }
            }
        }

        private void markBibleVersesDownloadInProgressInPreferences() {
            synchronized (UserPreferencesV2.getInstance().getDownloadableProgramsLock()) {
                ArrayList<Integer> downloadableTracks = UserPreferencesV2.getInstance().getDownloadableTracksForProgram(mProgramId);
                // The check keeps the track from being added twice when a download restarts.
                if (!downloadableTracks.contains(2000)) {
                    downloadableTracks.add(2000);
                    UserPreferencesV2.getInstance().setDownloadableTracksForProgram(mProgramId, downloadableTracks);
                }
            }
        }
	}

    private class LoadChapterVersesTask extends ConcurrentAsyncTask<String, Void, Boolean> {
        private int mIndex;
        private ArrayList<BibleCommon.BibleVerse> mVerses;
        private ArrayList<BibleCommon.BibleVerseStart> mVerseStarts;
        private String mBookId;
        private int mChapterNumber;
        private String mDamIdText;
        private String mDamIdAudio;
    }

    /**
     * Pairs a chapter position with the task loading its verses.
     */
    private class LoadChapterVersesRequest {
        public int mIndex;
        public LoadChapterVersesTask mTask;

        public LoadChapterVersesRequest(int index, LoadChapterVersesTask task) {
            mIndex = index;
            mTask = task;
        }
    }
}
