package net.landerio.fivefishv2;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefishv2.widget.SlidingDrawer;

public class ActivityBase extends AppCompatActivity implements SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerScrollListener,
        SeekBar.OnSeekBarChangeListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, Observer {

	//
	// ActivityBase member variables
	//
	private static final String LOG_TAG;

    /**
     * Static, so shared by every activity instance; ResetProgramFeedDatesIfNeededTask clears it
     * when it finishes.
     */
    private static boolean	uiLanguageChangedTestingIsProgress = false;

	private ArrayList<TrackDataType> 				mCurrentProgramTracksList;
	private ArrayList<ArrayList<TrackPictureDataType>>	mCurrentProgramTrackPictureList;

	PlayerTrackListAdapter	mTrackListAdapter;

	String		mCurrentProgramId;

	private ArrayList<TrackDownloadStatus>	mTrackStatusList;

	private class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Discard if the mTrackListAdapter is null or has no entries
			if (mTrackListAdapter == null) return;
			if (mTrackListAdapter.getCount() == 0) return;

			if (mCurrentProgramTracksList == null) return;
			if (mCurrentProgramTrackPictureList == null) return;

			if (mTrackStatusList == null) return;

			Bundle bundle = intent.getExtras();

			boolean isAllDownloads = bundle.getBoolean ("net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS");
			// Updates covering all downloads are ignored; only per-program updates are handled.
			if (isAllDownloads) return;

			String programId = bundle.getString ("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
			if (!programId.equals(mCurrentProgramId)) return;

			// Built once per broadcast and reused for every track lookup below.
			HashMap<Integer, Integer> trackIdToIndexMap = getTrackMap();

			ArrayList<DownloadableList> programList = bundle.getParcelableArrayList ("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS");
			boolean haveDownloadableTracks = false;
			for (DownloadableList lst : programList) {
				if (lst.getProgramId().equals(mCurrentProgramId)) {
					haveDownloadableTracks = true;
					ArrayList<Downloadable> downloadableList = lst.getDownloadables();
					for (Downloadable dl : downloadableList) {
						int trackId = dl.getTrackId();
						// The adapter is only refreshed for tracks whose percentage or status
						// actually changed.
						boolean trackDownloadStatusChanged = hasTrackStatusChanged(trackId, dl.getPercentage(), dl.getStatus());
						if (trackDownloadStatusChanged) {
							mTrackListAdapter.updateDownloadStatusForTrackId(
									trackId, getDownloadStatusFromTrackId(trackId, trackIdToIndexMap));
						}
					}
					// Only the first list for the current program is applied.
					break;
				}
			}
			// The current program is absent from this update, so rows still shown as not
			// downloaded or in progress are reset to 0% with status None. Rows in any other state
			// are left alone.
			if (! haveDownloadableTracks) {
				// No downloadable tracks in the update for the current program: update the track list accordingly.
				for (int i = 0; i < mTrackListAdapter.getCount(); i++) {
					int trackId = mTrackListAdapter.getItem(i).getTrackId();
					TrackDownloadStatus status = getDownloadStatusFromTrackId(trackId, trackIdToIndexMap);
					switch (status.getStatus()) {
						case NotDownloaded:
						case BeingDownloaded:
							boolean trackDownloadStatusChanged = hasTrackStatusChanged(trackId, 0, Downloadable.Status.None);
							if (trackDownloadStatusChanged) {
								mTrackListAdapter.updateDownloadStatusForTrackId(trackId, status);
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private class DownloadTrackCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Discard if the mTrackListAdapter is null or has no entries
			if (mTrackListAdapter == null) return;
			if (mTrackListAdapter.getCount() == 0) return;

			if (mCurrentProgramTracksList == null) return;
			if (mCurrentProgramTrackPictureList == null) return;

			if (mTrackStatusList == null) return;

			Bundle bundle = intent.getExtras();
			String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
			int trackId = bundle.getInt("net.landerio.fivefishv2.downloadservice.EXTRA_TRACK_ID");

			if (programId.equals(mCurrentProgramId)) {

				// Position of the mCurrentProgramTracksList item with track_id == trackId

				int trackIndex = TrackUtils.getIndexOfTrackWithId(mCurrentProgramTracksList, trackId);
				// A negative index means the track is not in the current program, and the
				// broadcast is ignored.
				if (trackIndex >= 0) {
					// The track is marked downloaded before its status is looked up, so the lookup
					// runs after the list is updated.
					mCurrentProgramTracksList.get(trackIndex).setTrackDownloaded (true);

					// Report 100% complete and success status for the completed track
					boolean trackDownloadStatusChanged = hasTrackStatusChanged(trackId, 100, Downloadable.Status.Success);
					if (trackDownloadStatusChanged) {
						mTrackListAdapter.updateDownloadStatusForTrackId(trackId, getDownloadStatusFromTrackId(trackId));
					}
				}
			}

		}
	}

	private class ResetProgramFeedDatesIfNeededTask extends ConcurrentAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... v) {
			// elapsedRealtime is monotonic, so the logged duration is unaffected by wall-clock
			// changes.
			long start = SystemClock.elapsedRealtime();

			// Reset the Program Feed Dates where language data is needed for the current UI language
			String currentUILanguageTag = SystemInfoHelper.getLocaleAsInterfaceLanguage();

			// Both exception types are only logged, so the tag below is still saved and the flag
			// still cleared even when the reset failed.
			try {
				ProgramDataType.resetProgramFeedDatesWhereLanguageDataNeeded(currentUILanguageTag);
			} catch (SQLiteException se) {
				Log.e(LOG_TAG, "SQLiteException seen in rawQuery in ProgramDataType.resetProgramFeedDatesWhereLanguageDataNeeded");
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "RuntimeException seen in rawQuery in ProgramDataType.resetProgramFeedDatesWhereLanguageDataNeeded");
			}
			Log.d(LOG_TAG, "Complete resetting UI language to: "+ currentUILanguageTag);

			UserPreferencesV2.getInstance().setLastSeenUiLanguageTag(currentUILanguageTag);

            // Cleared from the background thread after the tag is saved, whatever the reset
            // outcome.
            uiLanguageChangedTestingIsProgress = false;

            long end = SystemClock.elapsedRealtime();
			Log.d(LOG_TAG, "ResetProgramFeedDatesIfNeededTask: ElapsedTime = " + (end - start) + " (msec)");
			return null;
		}
	}
}
