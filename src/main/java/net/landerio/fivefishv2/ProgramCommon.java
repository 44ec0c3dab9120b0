/*
 * Static helpers for program screens: they decide what a program allows, queue downloads, start
 * playback on the device or on a cast receiver, share programs as files, links or archives, and
 * open YouTube videos. Download and play requests read tracks on a new background thread and build
 * Downloadable or Playable lists. They then post to the UI thread with runOnUiThread, which shows
 * a toast and sends an Intent to DownloadService or PlaybackService. Each step that touches the UI
 * checks isFinishing again, because the activity can close while the background work runs.
 * Playback starts from a caller-given track or from the program's recent entry in
 * UserPreferencesV2, and each play path rewrites that entry once it has started.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Process;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.arclight.ArclightAPI;
import net.landerio.fivefish.downloads.PictureDownloader;
import net.landerio.fivefish.global.Utility;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no instance state. Every member is static and reads the preference singletons and the
 * application context that SystemInfoHelper supplies.
 */
public final class ProgramCommon {
	private static final String LOG_TAG = ProgramCommon.class.getSimpleName();

	/**
	 * Any network connection returns true at once, so streaming counts as playable. Offline, the
	 * program needs track records and at least one regular file over 1000 bytes in its audio
	 * folder. Example: offline, with a folder holding a 500-byte file and a 2000-byte file, the
	 * loop returns true on the second file.
	 */
	public static boolean canPlayProgram(@NonNull ProgramDataType program) {
		Context context = SystemInfoHelper.getAppContext();
		if (NetworkConnectivity.networkIsConnected(context)) {
			return true;
		}

		// With no track records, or no tracks in the program, no file can be matched to a track,
		// so offline playback is refused before the file system is touched.
		if (program.getNumTrackRecords() == 0
			|| program.getNumTracksInProgram() == 0) {
			return false;
		}

		File audioDir = new File(FileLayoutCreator.createAudioPath(program.getProgramId()));
		if (!audioDir.exists() || !audioDir.isDirectory()) {
			return false;
		}

		// listFiles gives null on an I/O error. Null falls through to the same false result as an
		// empty folder.
		File[] audioFiles = audioDir.listFiles();
		if (audioFiles != null) {
			for (File audioFile : audioFiles) {
				// The size floor stops empty or near-empty files from counting as playable audio.
				if (audioFile.isFile() && audioFile.length() > 1000) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A download is allowed only when every track in the program has a record, the program is not
	 * a legacy GRN one, and some tracks are still missing. Example: 10 tracks, 10 records and 7
	 * downloaded gives true. With only 9 records it gives false, whatever the downloaded count.
	 */
	public static boolean canDownloadProgram(@NonNull ProgramDataType program) {
		if (program.getNumTrackRecords() < program.getNumTracksInProgram()) {
			return false;
		}
		if (program.isLegacyGrnProgram()) {
			return false;
		}
		return (program.getNumTracksDownloaded() < program.getNumTracksInProgram());
	}

	/**
	 * One downloaded track is enough to offer file sharing.
	 */
	public static boolean canShareFiles(@NonNull ProgramDataType program) {
		return program.getNumTracksDownloaded() > 0;
	}

	/**
	 * The null check comes first so length() is never called on null. A URL made only of spaces
	 * passes here, but both watch methods trim it and then do nothing.
	 */
	public static boolean canWatchProgram(@NonNull ProgramDataType program) {
		return program.getYouTubeUrl() != null && program.getYouTubeUrl().length() > 0;
	}

	/**
	 * Linear scan with exact, case-sensitive equals over the saved favorite ids. An empty
	 * favorites list returns false.
	 */
	public static boolean programIsInFavorites(@NonNull String programId) {
		for (String favProgramId : UserPreferences.getInstance().getFavoriteProgramIds()) {
			if (favProgramId.equals(programId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the folder's existence is checked. An empty audio folder still counts, unlike
	 * canPlayProgram, which looks at file sizes.
	 */
	public static boolean programHasDownloadedFiles(@NonNull String programId) {
		File audioDir = new File(FileLayoutCreator.createAudioPath(programId));
		return audioDir.exists() && audioDir.isDirectory();
	}

	/**
	 * Queues the program's own missing tracks by passing no video Downloadable and no GRN language
	 * id to the full overload.
	 */
	public static void downloadProgram(
		@NonNull final ActivityBase baseActivity,
		@NonNull final String programId,
		@Nullable final Runnable runAfterDownloadIsRequested
	) {
		downloadProgram(baseActivity, programId, runAfterDownloadIsRequested, null, null);
	}

	/**
	 * Works in two modes. With videoDownloadable given, only that item is queued and no program is
	 * loaded. Otherwise the program and its tracks are read from the database and each track not
	 * yet downloaded is queued. The runnable runs on the UI thread only after DownloadService has
	 * been started.
	 */
	public static void downloadProgram(
		@NonNull final ActivityBase baseActivity,
		@NonNull final String programId,
		@Nullable final Runnable runAfterDownloadIsRequested,
		@Nullable final Downloadable videoDownloadable,
		@Nullable final String grnLanguageId) {
		// The @NonNull annotation is not enforced at run time, so a null id is still caught here
		// before a thread is created.
		if (programId == null) {
			return;
		}

		// Database reads and picture downloads block, so they run on this background thread.
		Thread thread = new Thread() {
			public void run() {
				// Background priority keeps this work behind the UI thread in scheduling.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<Downloadable> downloadables = new ArrayList<Downloadable>();
				String programName;
				ProgramDataType program = null;
				// In video mode, program stays null. This later selects the grnLanguageId branch
				// when recent lists are updated.
				if (videoDownloadable != null) {
					programName = videoDownloadable.getTitle();
					downloadables.add(videoDownloadable);
				} else {
					program = ProgramDataType.loadFromDatabase(baseActivity, programId);
					programName = program.getProgramName(baseActivity);

					ArrayList<TrackDataType> tracks
						= TrackUtils.getTrackListForProgram(baseActivity, programId, false);

					// Tracks already on disk are skipped. A track for which the factory returns
					// null is also left out of the queue.
					for (TrackDataType track : tracks) {
						if (!track.isTrackDownloaded()) {
							Downloadable downloadable = Downloadable.DownloadableFactory.audioFileForTrack(programId, track);
							if (downloadable != null) {
								// Each queued item carries the program id, track quality and the
								// hotspot agency as logging fields.
								downloadable.setMediaIdForLogging(program.getProgramId());
								downloadable.setMediaQualityForLogging(track.getTrackQualityForLogging());
								downloadable.setAgency(UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());

								downloadables.add(downloadable);
							}
						}
					}
				}

				// With nothing to queue (every track downloaded, or no Downloadable built), the
				// thread ends quietly. No toast is shown and the completion runnable does not run.
				if (downloadables.size() == 0) {
					return;
				}

				final DownloadableList downloadableList
					= DownloadableList.DownloadableListFactory.fromDownloadables(downloadables);

				// Also make sure we have the pictures before we actually download
				ArrayList<ArrayList<TrackPictureDataType>> tpdt = TrackUtils.getTrackPictureListForProgram(programId);
				// Picture downloads finish on this thread before the service intent is sent, so
				// the download request waits for them.
				ArrayList<String> pictureUrlList = TrackPictureDataType.getPicturesFromTrackPictureList(tpdt);
				PictureDownloader.downloadAnyRequiredPictures(pictureUrlList);

				// Runnable posted to the UI thread. It holds the values gathered on the background
				// thread, so run() needs nothing more from the database.
				class DownloadServiceIntegrator implements Runnable {
					private ActivityBase baseActivity;
					private String programId;
					private String programName;
					private ProgramDataType program;
					private DownloadableList downloadableList;
					private Runnable completionRunnable;
					private String grnLanguageId;

					public DownloadServiceIntegrator(ActivityBase baseActivity, String programId, String programName, ProgramDataType program, DownloadableList downloadableList, Runnable completionRunnable, @Nullable String grnLanguageId) {
						this.baseActivity = baseActivity;
						this.programId = programId;
						this.programName = programName;
						this.program = program;
						this.downloadableList = downloadableList;
						this.completionRunnable = completionRunnable;
						this.grnLanguageId = grnLanguageId;
					}

					/**
					 * Runs on the UI thread. It stops if the activity began finishing while the
					 * post was waiting.
					 */
					public void run() {
						if (baseActivity.isFinishing()) {
							return;
						}
						Context context = baseActivity.getApplicationContext();

						// The toast depends on the pause mode. An active queue gets a short toast
						// naming the program. A paused queue gets a longer generic one.
						if (UserPreferencesV2.getInstance().getDownloadPauseMode() == UserPreferencesV2.DownloadPauseMode.NotPaused) {
							Toast.makeText(context, String.format(context.getString(R.string.toast_program_added_to_download_queue), programName), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, context.getString(R.string.toast_program_added_to_download_queue_paused), Toast.LENGTH_LONG).show();
						}

						// The service action, the program id, the name and the whole
						// DownloadableList travel as Intent extras. DownloadableList must
						// therefore be a type an Intent can carry.
						Intent intent = new Intent(context, DownloadService.class);
						intent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_DOWNLOAD_PROGRAM");
						intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", programId);
						intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_NAME", programName);
						intent.putExtra("DOWNLOADABLELIST_TYPE", downloadableList);
						context.startService(intent);

						// A loaded program is recorded as recent at track 0, position 0, and its
						// language is pinned. In video mode the caller's GRN language id is pinned
						// and made recent instead, if one was given.
						if (program != null) {
							UserPreferencesV2.getInstance().addToRecentPrograms(programId, 0, 0);
							addProgramLanguageToRecentLanguages(program);
						} else if (grnLanguageId != null) {
							UserPreferencesV2.getInstance().addToPinnedLanguages(grnLanguageId);
							UserPreferencesV2.getInstance().addToRecentLanguages(grnLanguageId);
						}

						if (completionRunnable != null) {
							completionRunnable.run();
						}
					}
				}
				// This check comes before posting, and run() checks again, because the activity
				// can finish between the post and its execution.
				if (baseActivity.isFinishing()) {
					return;
				}
				baseActivity.runOnUiThread(new DownloadServiceIntegrator(baseActivity, programId, programName, program, downloadableList, runAfterDownloadIsRequested, grnLanguageId));
			}
		};

		thread.start();
	}

	/**
	 * Queues one track of an already-loaded program, with no completion runnable.
	 */
	public static void downloadTrack(
		@NonNull final Activity baseActivity,
		@NonNull final ProgramDataType program,
		final int trackId
	) {
		downloadTrack(baseActivity, program.getProgramId(), trackId, null);
	}

	/**
	 * Same for a program given by id, loaded on the background thread. The runnable runs on the UI
	 * thread after the track was queued, as with downloadProgram.
	 */
	public static void downloadTrack(
		@NonNull final Activity baseActivity,
		@NonNull final String programId,
		final int trackId,
		@Nullable final Runnable runAfterDownloadIsRequested
	) {
		// The program is read again from the database by id on this background thread, along with
		// its track list.
		Thread thread = new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				final ProgramDataType program = ProgramDataType.loadFromDatabase(baseActivity, programId);
				ArrayList<TrackDataType> tracks;
				tracks = TrackUtils.getTrackListForProgram(baseActivity,
					program.getProgramId(), false);

				// Scans every track for the id. If a matching track is already downloaded, the
				// thread ends at once with no toast and no runnable.
				TrackDataType sourceTrackItem = null;
				for (TrackDataType track : tracks) {
					if (track.getTrackId() == trackId) {
						if (track.isTrackDownloaded()) {
							return;
						} else {
							sourceTrackItem = track;
						}
					}
				}

				// No track has the requested id, so nothing is queued and the caller gets no
				// feedback.
				if (sourceTrackItem == null) {
					return;
				}

				// Also make sure we have the pictures before we actually download
				ArrayList<ArrayList<TrackPictureDataType>> temp_track_pictures
					= TrackUtils.getTrackPictureListForProgram(program.getProgramId());
				ArrayList<String> temp_picture_urls
					= TrackPictureDataType.getPicturesFromTrackPictureList(temp_track_pictures);
				PictureDownloader.downloadAnyRequiredPictures(temp_picture_urls);

				// Unlike downloadProgram, this builds the Downloadable inside run() on the UI
				// thread. The queued toast is shown before the factory result is checked, so a
				// null Downloadable still shows the toast but starts no service and runs no
				// runnable.
				class DownloadServiceIntegrator implements Runnable {
					private Activity baseActivity;
					private ProgramDataType program;
					private TrackDataType trackItem;

					public DownloadServiceIntegrator(Activity baseActivity, ProgramDataType program, TrackDataType trackItem) {
						this.baseActivity = baseActivity;
						this.program = program;
						this.trackItem = trackItem;
					}

					public void run() {
						if (baseActivity.isFinishing()) {
							return;
						}
						Context myContext = baseActivity.getApplicationContext();

						if (UserPreferencesV2.getInstance().getDownloadPauseMode() == UserPreferencesV2.DownloadPauseMode.NotPaused) {
							Toast.makeText(myContext, String.format(myContext.getString(R.string.toast_program_added_to_download_queue), trackItem.getTrackTitle()), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(myContext, myContext.getString(R.string.toast_program_added_to_download_queue_paused), Toast.LENGTH_LONG).show();
						}

						// Download the single track passed into the function
						ArrayList<Downloadable> downloadables = new ArrayList<Downloadable>();
						Downloadable downloadable = Downloadable.DownloadableFactory
							.audioFileForTrack(program.getProgramId(), trackItem);

						if (downloadable != null) {
							downloadable.setMediaIdForLogging(program.getProgramId());
							downloadable.setMediaQualityForLogging(trackItem.getTrackQualityForLogging());
							downloadable.setAgency(UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());

							downloadables.add(downloadable);
							DownloadableList downloadableList = DownloadableList.DownloadableListFactory
								.fromDownloadables(downloadables);

							// Same service action and extras as the program download, but the list
							// holds this one track.
							Intent intent = new Intent(myContext, DownloadService.class);
							intent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_DOWNLOAD_PROGRAM");
							intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", program.getProgramId());
							intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_NAME", program.getProgramName(baseActivity));
							intent.putExtra("DOWNLOADABLELIST_TYPE", downloadableList);
							myContext.startService(intent);

							// The program is recorded as recent at track 0, position 0, and its
							// language is pinned and made recent, before the caller's runnable
							// runs.
							UserPreferencesV2.getInstance().addToRecentPrograms(program.getProgramId(), 0, 0);
							addProgramLanguageToRecentLanguages(program);

							if (runAfterDownloadIsRequested != null) {
								runAfterDownloadIsRequested.run();
							}
						}
					}
				}
				if (baseActivity.isFinishing()) {
					return;
				}
				// Posting happens only after the activity is confirmed not finishing. run() checks
				// again.
				baseActivity.runOnUiThread(new DownloadServiceIntegrator(baseActivity, program, sourceTrackItem));
			}
		};

		thread.start();
	}

	/**
	 * The overloads below mark "not given" with -1. Both -1 means resume from the saved
	 * recent-program position, or from the first track.
	 */
	public static void playProgram(@NonNull final ActivityBase baseActivity,
								   @NonNull final ProgramDataType program) {
		playProgram(baseActivity, program, -1, -1, true);
	}

	public static void playProgram(@NonNull final ActivityBase baseActivity,
								   @NonNull final ProgramDataType program,
								   final boolean autoStartPlaying) {
		playProgram(baseActivity, program, -1, -1, autoStartPlaying);
	}

	/**
	 * Starts at the track whose id matches. The private playProgram turns the id into an index in
	 * the playable list.
	 */
	public static void playProgramTrackWithTrackId(@NonNull final ActivityBase baseActivity,
												   @NonNull final ProgramDataType program,
												   final int trackIdToStartFrom) {
		playProgram(baseActivity, program, trackIdToStartFrom, -1, true);
	}

	/**
	 * Starts at a position in the playable list. Because tracks without a Downloadable are skipped
	 * there, this may not match the raw track order.
	 */
	public static void playProgramTrackWithTrackIndex(@NonNull final ActivityBase baseActivity,
													  @NonNull final ProgramDataType program,
													  final int trackIndexToStartFrom) {
		playProgram(baseActivity, program, -1, trackIndexToStartFrom, true);
	}


	/**
	 * trackIdToStartFrom wins whenever it is 0 or more. Otherwise trackIndexToStartFrom is used as
	 * it stands, and a negative index tells the chosen setup method to restore the saved position.
	 */
	private static void playProgram(@NonNull final ActivityBase baseActivity,
								   @NonNull final ProgramDataType program,
								   final int trackIdToStartFrom,
								   final int trackIndexToStartFrom,
								   final boolean autoStartPlaying) {
		Thread thread = new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<TrackDataType> tracks = TrackUtils.getTrackListForProgram(
					baseActivity, program.getProgramId(), false);

				// A program without tracks ends the thread quietly, with no toast and no player.
				if (tracks.size() == 0) {
					return;
				}

				ArrayList<Playable> playables = new ArrayList<Playable>();
				for (TrackDataType track : tracks) {
					Downloadable downloadable = Downloadable.DownloadableFactory
						.audioFileForTrack(program.getProgramId(), track);
					if (downloadable != null) {
						// Local media id joins program and track with spaces, for example program
						// "123", track 4 gives "123 / 4". The cast path writes "123/4" without
						// spaces.
						String mediaId = program.getProgramId() + " / " + track.getTrackId();
						Playable playable = Playable.PlayableFactory.fromURL(
							downloadable.getSourceUrl(), // Resource URL
							null,
							track.getTrackAudioFilePath(program.getProgramId()),
							track.getTrackTitle(),
							program.getProgramId(),
							program.getProgramName(baseActivity),
							program.getLanguageId(),
							program.getLanguageName(),
							track.getTrackId(),
							track.getTrackPictureFilePath(),
							mediaId,
							program.getCopyrightKey(),
							null,
							null,
							UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot() // Agency
						);
						playables.add(playable);
					}
				}
				if (playables.size() == 0) {
					return;
				}

				// The list is final so the UI-thread Runnable below can use it.
				final PlayableList playableList = PlayableList.PlayableListFactory.fromPlayables(playables);

				if (baseActivity.isFinishing()) {
					return;
				}
				baseActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (baseActivity.isFinishing()) {
							return;
						}

						Toast.makeText(baseActivity.getApplicationContext(), String.format(baseActivity.getString(R.string.toast_program_added_to_play_queue), program.getProgramName(baseActivity)), Toast.LENGTH_SHORT).show();

						// A given track id is turned into an index in the playable list, replacing
						// any index the caller passed.
						int currentTrackIndex = trackIndexToStartFrom;
						if (trackIdToStartFrom >= 0) {
							currentTrackIndex = playableList.getIndexFromTrackId(trackIdToStartFrom);
						}

						// With an active cast session, programs flagged for MP4 casting go out as
						// a single video built from the raw track list. Other programs go out as a
						// queue of audio items. With no session, playback stays on the device.
						if (CastEventsReceiver.getCastSession() != null) {
							if (program.programTypeShouldCastAsMp4()) {
								playProgram_setupAudioOnCastDevice_video(baseActivity, program, tracks, currentTrackIndex, autoStartPlaying);
							} else {
								playProgram_setupAudioOnCastDevice_tracks(baseActivity, program, playableList, currentTrackIndex, autoStartPlaying);
							}
						} else {
							playProgram_setupAudioOnLocalDevice(baseActivity, program, playableList, currentTrackIndex, autoStartPlaying);
						}

						// The language is pinned and made recent on every play, whichever
						// destination was chosen.
						addProgramLanguageToRecentLanguages(program);
					}
				});
			}
		};

		thread.start();
	}

	/**
	 * Sends up to 200 playables to the cast receiver as a media queue, restoring the saved track
	 * and position when no start index was given. It then records the starting track and position
	 * as recent. Any exception ends with the "cast not connected" toast.
	 */
	private static void playProgram_setupAudioOnCastDevice_tracks(ActivityBase baseActivity,
																  ProgramDataType program,
																  PlayableList playableList,
																  int currentTrackIndex,
																  boolean autoStartPlaying) {
		final Context myContext = baseActivity.getApplicationContext();
		// Local playback stops first so the device and the receiver do not both play.
		baseActivity.stopPlayback();

		try {
			int numApiTracks = playableList.getPlayables().size();
			final Playable currentPlayable;

			int playbackPosition = 0;
			// Negative index: look up the saved track id and position. A saved position of 0 or
			// less counts as nothing saved and starts at the first item.
			if (currentTrackIndex < 0) {
				UserPreferencesV2.PlayedProgramDataType containedProgram
					= UserPreferencesV2.getInstance().getRecentProgramInfo(program.getProgramId());

				// Restore playback to the correct track (by the track ID) and position (in milliseconds)
				if (containedProgram != null && containedProgram.getPosition() > 0) {
					currentTrackIndex = playableList.getIndexFromTrackId(containedProgram.getTrackId());
					playbackPosition = containedProgram.getPosition();

					// If the saved track id maps to an index past the end of the list, playback
					// starts over at index 0, position 0.
					if (currentTrackIndex >= playableList.getPlayables().size()) {
						currentTrackIndex = 0;
						playbackPosition = 0;
					}

					Log.d(LOG_TAG, "Position playback to " + playbackPosition + " in track number " + currentTrackIndex);
				} else {
					currentTrackIndex = 0;
				}
			}

			// Limit the queue sent to the cast device to 200 tracks
			if (numApiTracks > 200) {
				// Example: a 350-track program sends items 0 to 199 only.
				numApiTracks = 200;
			}

			// A start index beyond the capped queue also falls back to 0. Example: index 250 with
			// 350 tracks starts at item 0, and the saved position is kept.
			if (currentTrackIndex >= numApiTracks) {
				currentTrackIndex = 0;
			}

			MediaQueueItem[] mediaQueueItems = new MediaQueueItem[numApiTracks];
			String downloadPicBaseUrl
				= UserPreferences.getInstance().getPictureDownloadLocation();

			for (int count = 0; count < numApiTracks; count++) {
				Playable currentTrack = playableList.getPlayables().get(count);
				String resourceUrl = currentTrack.getResourceUrl();
				String trackPictureName = currentTrack.getPicturePath();
				// The picture URL is the preference base plus "640x480/" plus the file name of the
				// track picture path. Example: base "<base>/" and path ".../abc.jpg" give
				// "<base>/640x480/abc.jpg".
				String pictureUrl = downloadPicBaseUrl + "640x480/"
					+ Utility.extractFileNameFromUrlString(trackPictureName);

				MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_AUDIOBOOK_CHAPTER);
				movieMetadata.putString(MediaMetadata.KEY_TITLE, currentTrack.getTitle());
				movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, currentTrack.getLanguageName());

				movieMetadata.putString("GRN_ProgramId", currentTrack.getProgramId());
				movieMetadata.putInt("GRN_TrackId", currentTrack.getTrackId());
				movieMetadata.putString("GRN_MediaType", MediaTypes.GrnAudio.name());
				movieMetadata.putString("GRN_MediaId", currentTrack.getProgramId() + "/" + currentTrack.getTrackId());
				movieMetadata.putString("GRN_CopyrightKey", currentTrack.getCopyrightKey());
				movieMetadata.addImage(new WebImage(Uri.parse(pictureUrl)));

				MediaInfo mediaInfo = new MediaInfo.Builder(resourceUrl)
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setContentType("audio/mp3")
					.setMetadata(movieMetadata)
					.setStreamDuration(-1)
					.build();

				// When the user chose to pause after each track, autoplay is turned off per item,
				// so the receiver does not move on to the next item by itself.
				boolean pausePlayerAfterTrackPlayed
					= UserPreferences.getInstance().getPausePlayerAfterTrackPlayed();

				mediaQueueItems[count] = new MediaQueueItem.Builder(mediaInfo)
					.setAutoplay(!pausePlayerAfterTrackPlayed)
					.setPreloadTime(10)
					.build();
			}

			// Without a remote client, the toast is shown and the method returns before
			// registering a callback or updating recent programs.
			final RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
			if (remoteMediaClient == null) {
				Toast.makeText(myContext, R.string.toast_google_cast_not_connected, Toast.LENGTH_LONG).show();
				return;
			}

			// One-shot listener: the first status update opens ExpandedMediaControlsActivity in a
			// new task and then unregisters itself, so later updates do nothing.
			remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
				@Override
				public void onStatusUpdated() {
					Intent intent = new Intent(myContext, ExpandedMediaControlsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					myContext.startActivity(intent);
					remoteMediaClient.unregisterCallback(this);
				}
			});

			// Send 200 tracks at a time to the server
			for (int count = 0; count < numApiTracks; count += 200) {
				int curNumTracks;
				if (count + 200 > numApiTracks) {
					curNumTracks = numApiTracks - count;
				} else {
					curNumTracks = 200;
				}

				MediaQueueItem[] currentArray = new MediaQueueItem[curNumTracks];

				Log.d(LOG_TAG, "Sending : " + count + " to " + (count + curNumTracks));
				for (int x = count; x < count + curNumTracks; x++) {
					currentArray[x - count] = mediaQueueItems[x];
				}

				// The first chunk replaces the receiver's queue. It sets the start item, autoplay
				// and the start time in milliseconds.
				if (count == 0) {
					MediaQueueData queueData = new MediaQueueData.Builder()
						.setItems(Arrays.asList(currentArray))
						.setStartIndex(currentTrackIndex)
						.build();

					remoteMediaClient.load(new MediaLoadRequestData.Builder()
						.setQueueData(queueData)
						.setAutoplay(autoStartPlaying)
						.setCurrentTime(playbackPosition)
						.build());
				} else {
					// Later chunks are inserted with INVALID_ITEM_ID as the "insert before" item,
					// which appends them to the end of the queue.
					remoteMediaClient.queueInsertItems(currentArray, MediaQueueItem.INVALID_ITEM_ID, null);
				}
			}

			// Records the track id and position that playback started from, then marks the
			// activity's destination as remote.
			currentPlayable = playableList.getPlayables().get(currentTrackIndex);
			int playbackPositionTrackId = currentPlayable.getTrackId();
			UserPreferencesV2.getInstance().addToRecentPrograms(program.getProgramId(), playbackPositionTrackId, playbackPosition);
			baseActivity.setPlaybackDestination(ActivityBase.PlaybackDestination.PlaybackDestinationRemote);
		} catch (Exception exception) {
			if (exception.getMessage() != null) {
				Log.e(LOG_TAG, exception.getMessage());
			}
			Toast.makeText(myContext, R.string.toast_google_cast_not_connected, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Casts the whole program as one MP4 and seeks to the chosen track by adding up the durations
	 * of earlier tracks. Example: durations 60000, 45000 and 30000 ms, with a saved position of
	 * 5000 ms in the third track, give a start time of 5000 + 60000 + 45000 = 110000 ms.
	 */
	private static void playProgram_setupAudioOnCastDevice_video(
		ActivityBase baseActivity,
		ProgramDataType program,
		ArrayList<TrackDataType> tracks,
		int currentTrackIndex,
		boolean autoStartPlaying) {
		final Context context = baseActivity.getApplicationContext();
		baseActivity.stopPlayback();

		try {
			int baseVideoTrackIndex = 0;
			int baseVideoPosition = 0;
			// Restores only when no start index was given. If the saved track id is not in the
			// list, index and position both stay 0.
			if (currentTrackIndex < 0) {
				UserPreferencesV2.PlayedProgramDataType containedProgram
					= UserPreferencesV2.getInstance().getRecentProgramInfo(program.getProgramId());

				// Restore playback to the correct track-ID (then translate to index) and position (in milliseconds)
				if (containedProgram != null && containedProgram.getPosition() > 0) {
					for (int i = 0; i < tracks.size(); i++) {
						if (tracks.get(i).getTrackId() == containedProgram.getTrackId()) {
							baseVideoTrackIndex = i;
							baseVideoPosition = containedProgram.getPosition();
							break;
						}
					}
					currentTrackIndex = baseVideoTrackIndex;
					Log.d(LOG_TAG, "Position playback to " + baseVideoPosition
						+ " in track number " + baseVideoTrackIndex);
				}
			}

			// Now, set the position of the track if the app starts not at track zero
			int playbackOffset = baseVideoPosition;
			// Indexes count the raw tracks list, not the playable list, so every track's duration
			// is added here.
			for (int i = 0; i < currentTrackIndex; i++) {
				playbackOffset += tracks.get(i).getTrackDurationInMsec();
			}
			Log.d(LOG_TAG, "Position playback to " + playbackOffset + " in video for program");

			String programVideoUrl = getUrlForGrnAudioAsVideo(program);
			MediaQueueItem[] mediaQueueItems = new MediaQueueItem[1];

			MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
			movieMetadata.putString(MediaMetadata.KEY_TITLE, program.getProgramName(context));
			movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, program.getLanguageName());

			movieMetadata.putString("GRN_ProgramId", program.getProgramId());
			movieMetadata.putInt("GRN_TrackId", 0);
			movieMetadata.putString("GRN_MediaType", MediaTypes.GrnAudioAsVideo.name());
			movieMetadata.putString("GRN_MediaId", program.getProgramId());
			movieMetadata.putString("GRN_CopyrightKey", program.getCopyrightKey());

			// Builds parallel comma lists, for example "7,8,9" and "60000,45000,30000", so the
			// track boundaries inside the single video travel with the metadata.
			StringBuilder trackIdList = new StringBuilder();
			StringBuilder trackDurationList = new StringBuilder();

			for (int i = 0; i < tracks.size(); i++) {
				if (i > 0) {
					trackIdList.append(",");
					trackDurationList.append(",");
				}
				trackIdList.append("" + tracks.get(i).getTrackId());
				trackDurationList.append("" + tracks.get(i).getTrackDurationInMsec());
			}

			movieMetadata.putString("GRN_TrackIdList", trackIdList.toString());
			movieMetadata.putString("GRN_TrackDurationList", trackDurationList.toString());

			String downloadPicBaseUrl = UserPreferences.getInstance().getPictureDownloadLocation();
			// The program picture is used when present. Otherwise the category picture name forms
			// the 640x480 URL.
			String programPictureName = program.getProgramPictureName() != null
				? program.getProgramPictureName() : program.getCategoryPictureName();
			String pictureUrl = downloadPicBaseUrl + "640x480/"
				+ Utility.extractFileNameFromUrlString(programPictureName);

			movieMetadata.addImage(new WebImage(Uri.parse(pictureUrl)));

			MediaInfo mediaInfo = new MediaInfo.Builder(programVideoUrl)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType("video/mp4")
				.setMetadata(movieMetadata)
				.setStreamDuration(-1)
				.build();

			// The single queue item always autoplays. Whether playback starts at once is set by
			// autoStartPlaying in the load request.
			mediaQueueItems[0] = new MediaQueueItem.Builder(mediaInfo)
				.setAutoplay(true)
				.setPreloadTime(10)
				.build();

			final RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
			if (remoteMediaClient == null) {
				Toast.makeText(context, R.string.toast_google_cast_not_connected, Toast.LENGTH_LONG).show();
				return;
			}

			remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
				@Override
				public void onStatusUpdated() {
					Intent intent = new Intent(context, ExpandedMediaControlsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					remoteMediaClient.unregisterCallback(this);
				}
			});

			MediaQueueData queueData = new MediaQueueData.Builder()
				.setItems(Arrays.asList(mediaQueueItems))
				.setStartIndex(0)
				.build();

			remoteMediaClient.load(new MediaLoadRequestData.Builder()
				.setQueueData(queueData)
				.setAutoplay(autoStartPlaying)
				.setCurrentTime(playbackOffset)
				.build());

			// Recent programs store track 0 and only the in-track offset baseVideoPosition, not
			// the summed video time.
			UserPreferencesV2.getInstance().addToRecentPrograms(program.getProgramId(),
				0, baseVideoPosition);

			baseActivity.setPlaybackDestination(ActivityBase.PlaybackDestination.PlaybackDestinationRemote);
		} catch (Exception exception) {
			if (exception.getMessage() != null) {
				Log.e(LOG_TAG, exception.getMessage());
			}
			Toast.makeText(context, R.string.toast_google_cast_not_connected, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Joins the "mp4" download location, the program path, prefix, affix, suffix and extension, in
	 * that order, then passes the whole string through encodedFileNamePartOfUrl.
	 */
	private static String getUrlForGrnAudioAsVideo(ProgramDataType program) {
		String downloadAffix = UserPreferences.getInstance().getDownloadAffix("mp4");
		String extension = UserPreferences.getInstance().getFileExtension("mp4");
		String downloadPath = UserPreferences.getInstance().getDownloadLocation("mp4");
		return Downloadable.encodedFileNamePartOfUrl(
			downloadPath + program.getPath() + program.getPrefix() + downloadAffix
				+ program.getSuffix() + extension);
	}

	/**
	 * Sends the playables to PlaybackService in batches of 100 and then chooses the start point.
	 * Example: 250 playables send 0–99 with PLAY_MULTIPLE, then 100–199 and 200–249 with
	 * ADD_TO_PLAYABLELIST.
	 */
	private static void playProgram_setupAudioOnLocalDevice(ActivityBase baseActivity,
															ProgramDataType program,
															PlayableList playableList,
															int currentTrackIndex,
															boolean autoStartPlaying) {
		Context myContext = baseActivity.getApplicationContext();
		final Playable currentPlayable;
		int playbackPosition = 0;
		int numTracks = playableList.getPlayables().size();
		int offset = 0;
		int batchMaxTracks = 100; // MAGIC NUMBER: maximum number of tracks to send to playback service, per batch

		while (offset < numTracks) {
			// The batch end index is inclusive, hence the minus one. For offset 200 and 250 tracks
			// it is 249.
			int currentBatchEndIndex = Math.min(offset + batchMaxTracks, numTracks) - 1;
			PlayableList currentPlayableList = PlayableList.PlayableListFactory
				.fromPlayables(playableList.getPlayables(), offset, currentBatchEndIndex);

			Intent playableIntent = new Intent(myContext, PlaybackService.class);
			// Only the first batch replaces the service's list and carries the pause-after-track
			// and auto-play flags. Later batches only append.
			if (offset == 0) {
				playableIntent.setAction("net.landerio.fivefishv2.playbackservice.PLAY_MULTIPLE");
				playableIntent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PAUSE_AFTER_TRACK",
					UserPreferences.getInstance().getPausePlayerAfterTrackPlayed());
				playableIntent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", autoStartPlaying);
			} else {
				playableIntent.setAction("net.landerio.fivefishv2.playbackservice.ADD_TO_PLAYABLELIST");
			}

			playableIntent.putExtra("PLAYABLELIST_TYPE", currentPlayableList);
			PlaybackService.passIntentToService(baseActivity, myContext, playableIntent);

			offset += batchMaxTracks;
		}

		// A caller-given index sends SET_TRACK_INDEX without seeking, so that track starts from
		// the beginning and position 0 is recorded.
		if (currentTrackIndex >= 0) {
			Intent playbackPositionIntent = new Intent(baseActivity, PlaybackService.class);
			playbackPositionIntent.setAction("net.landerio.fivefishv2.playbackservice.SET_TRACK_INDEX");
			playbackPositionIntent.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_INDEX", currentTrackIndex);
			playbackPositionIntent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", autoStartPlaying);
			PlaybackService.passIntentToService(baseActivity, myContext, playbackPositionIntent);
		} else {
			// Restore playback to the correct track (by the track ID) and position (in milliseconds)
			UserPreferencesV2.PlayedProgramDataType containedProgram
				= UserPreferencesV2.getInstance().getRecentProgramInfo(program.getProgramId());
			if (containedProgram != null && containedProgram.getPosition() > 0) {
				currentTrackIndex = playableList.getIndexFromTrackId(containedProgram.getTrackId());
				playbackPosition = containedProgram.getPosition();

				// A saved track id that maps past the end of the list falls back to the first
				// track at position 0.
				if (currentTrackIndex >= playableList.getPlayables().size()) {
					currentTrackIndex = 0;
					playbackPosition = 0;
				}
				Log.d(LOG_TAG, "Position playback to " + playbackPosition + " in track number " + currentTrackIndex);

				// SET_TRACK_INDEX is sent before SEEK_TO, so the seek follows the track selection
				// in the service's intent order.
				Intent playbackPositionIntent = new Intent(baseActivity, PlaybackService.class);
				playbackPositionIntent.setAction("net.landerio.fivefishv2.playbackservice.SET_TRACK_INDEX");
				playbackPositionIntent.putExtra("net.landerio.fivefishv2.playbackservice.TRACK_INDEX", currentTrackIndex);
				playbackPositionIntent.putExtra("net.landerio.fivefishv2.playbackservice.IS_PLAYING", autoStartPlaying);
				PlaybackService.passIntentToService(baseActivity, myContext, playbackPositionIntent);

				Intent seekPositionIntent = new Intent(baseActivity, PlaybackService.class);
				seekPositionIntent.setAction("net.landerio.fivefishv2.playbackservice.SEEK_TO");
				seekPositionIntent.putExtra("net.landerio.fivefishv2.playbackservice.SEEK_TO", playbackPosition);
				PlaybackService.passIntentToService(baseActivity, myContext, seekPositionIntent);
			} else {
				// With nothing saved, no position intent is sent. Index 0 is used only to record
				// the recent entry below.
				currentTrackIndex = 0;
			}
		}

		currentPlayable = playableList.getPlayables().get(currentTrackIndex);
		int playbackPositionTrackId = currentPlayable.getTrackId();

		// Records the start track and position, shows the player, and marks the destination as
		// local.
		UserPreferencesV2.getInstance().addToRecentPrograms(program.getProgramId(), playbackPositionTrackId, playbackPosition);
		baseActivity.showPlayer(true, true);

		baseActivity.setPlaybackDestination(ActivityBase.PlaybackDestination.PlaybackDestinationLocal);

		// Cancel any notification associated with this program.
		NotificationManager mNotifyMgr
			= (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification for track number 0 only, computed with the same formula the
		// notification id method uses.
		int notificationId = getNotificationIdForProgramAndTrack(program.getProgramId(), 0);
		mNotifyMgr.cancel(notificationId);
	}

	/**
	 * Builds a notification id from the program id plus track number × 1000000. Example: program
	 * "123", track 2 gives 2000123. A DBP id uses its hash remainder mod 100000 plus 100000, so
	 * the base lies between 1 and 199999. Any other non-numeric id returns 1, whatever the track.
	 */
	public static int getNotificationIdForProgramAndTrack(String programId, int trackNumber) {
		int basePortion;
		if (DbpCommon.isDbpProgramId(programId)) {
			basePortion = (programId.hashCode() % 100000) + 100000;
		} else {
			try {
				basePortion = Integer.valueOf(programId);
			} catch (NumberFormatException exception) {
				return 1; // fall back to a fixed id
			}
		}
		return basePortion + trackNumber * 1000000;
	}

	/**
	 * Builds an ACTION_SEND intent for "video/3gpp" with a subject and body text, then starts
	 * Download3gpFileAndShareTask, which receives it, and returns the running task to the caller.
	 */
	public static Download3gpFileAndShareTask shareProgramAs3gpFile(
		@NonNull final Activity activity,
		@NonNull final String programId,
		@NonNull final String programName,
		@Nullable final String languageName
	) {
		Context context = SystemInfoHelper.getAppContext();
		String actualProgramName = programName;
		// With a language name, the subject becomes the formatted "program with language" string.
		// Otherwise it is the plain program name.
		if (languageName != null) {
			actualProgramName = String.format(
				activity.getString(R.string.share_program_with_language_name), programName, languageName);
		}
		String shareText = activity.getString(R.string.share_body);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("video/3gpp");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, actualProgramName);

		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		Download3gpFileAndShareTask downloadAndShare =
			new Download3gpFileAndShareTask(activity, programId, shareIntent);
		downloadAndShare.executeConcurrently();
		return downloadAndShare;
	}

	/**
	 * Shares every track file that exists and has a positive quick MP3 length, as content URIs
	 * from the app's file provider, in one ACTION_SEND_MULTIPLE intent.
	 */
	public static void shareProgramAsFiles(
		@NonNull Context context,
		@NonNull String programId,
		@NonNull String programName,
		@Nullable String languageName
	) {
		String actualProgramName = programName;
		if (languageName != null) {
			actualProgramName = String.format(
				context.getString(R.string.share_program_with_language_name), programName, languageName);
		}
		String shareText = context.getString(R.string.share_files_body);
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("*/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, actualProgramName);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		ArrayList<Uri> files = new ArrayList<Uri>();
		ArrayList<TrackDataType> tracks
			= TrackUtils.getTrackListForProgram(context, programId, false);
		for (TrackDataType track : tracks) {
			String path = track.getTrackAudioFilePath(programId);
			File filePath = new File(path);
			if (filePath.exists() && Utility.getQuickLengthOfMp3FileWithID3V1Tag(path) > 0) {
				Uri uri = Utility.getUriForFile(context, "net.landerio.fivefish.provider", filePath);
				files.add(uri);
			}
		}

		// With no usable files, a toast reports the failure and no chooser opens.
		if (files.size() == 0) {
			Toast.makeText(context, R.string.share_files_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

		Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.share_title));
		// The chooser is started from a Context that need not be an activity, so
		// FLAG_ACTIVITY_NEW_TASK is added.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * Shares one track's MP3 through the file provider. The subject includes the track title only
	 * when a language name is given. Otherwise it is just the program name.
	 */
	public static void shareProgramTrackFile(
		@NonNull Context context,
		@NonNull String programId,
		@NonNull String programName,
		@Nullable String languageName,
		@NonNull TrackDataType track
	) {
		Context appContext = SystemInfoHelper.getAppContext();
		String actualProgramName = programName;
		if (languageName != null) {
			actualProgramName = String.format(
				context.getString(R.string.share_program_track_with_language_name),
				programName,
				languageName,
				track.getTrackTitle());
		}
		String shareText = context.getString(R.string.share_files_body);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("audio/mp3");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, actualProgramName);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		String path = track.getTrackAudioFilePath(programId);
		File filePath = new File(path);
		// A missing file is only logged. The user sees no message and no chooser.
		if (!filePath.exists()) {
			Log.e(LOG_TAG, "shareProgramTrackFile: file not found: " + path);
			return;
		}
		Uri uri = Utility.getUriForFile(appContext, "net.landerio.fivefish.provider", filePath);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		Intent chooser = Intent.createChooser(shareIntent, appContext.getString(R.string.share_title));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(chooser);
	}

	/**
	 * Chooses a share URL by program type, in the order DBP, JF, GRN video, GRN audio, puts it on
	 * the clipboard under the label "URL", and confirms with a toast.
	 */
	@SuppressLint("NewApi")
	public static void shareProgramAsCopyLink(
		@NonNull Context context,
		@NonNull ProgramDataType program,
		@Nullable ArclightAPI.MediaComponentLanguage mediaComponentLanguage
	) {
		Context appContext = SystemInfoHelper.getAppContext();
		String shareUrl;
		if (program.isDbpProgram()) {
			shareUrl = ProgramCommon.getShareUrlForDbpBible(program.getProgramId());
		} else if (program.isJfProgram()) {
			// JF links come from the media component language, so without one the user is told to
			// pick a video language and nothing is copied.
			if (mediaComponentLanguage == null) {
				Toast.makeText(appContext, context.getResources().getString(R.string.toast_share_link_needs_video_language), Toast.LENGTH_LONG).show();
				return;
			}
			shareUrl = ProgramCommon.getShareUrlForJfMediaComponentLanguage(mediaComponentLanguage);
		} else {
			if (program.isGrnVideoProgram()) {
				shareUrl = ProgramCommon.getShareUrlForGrnVideoProgram(program);
			} else {
				shareUrl = ProgramCommon.getShareUrlForGrnAudioProgram(program);
			}
		}
		ClipboardManager clipboardManager
			= (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("URL", shareUrl);
		clipboardManager.setPrimaryClip(clipData);
		Toast.makeText(appContext, context.getString(R.string.link_copied_to_clipboard), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Wraps one program and its possibly null media component language in single-item lists so the
	 * multi-program share builds the text.
	 */
	public static void shareProgramAsLink(
		@NonNull Context context,
		@NonNull ProgramDataType program,
		@Nullable ArclightAPI.MediaComponentLanguage mediaComponentLanguage
	) {
		ArrayList<ProgramDataType> programList = new ArrayList<>();
		programList.add(program);
		ArrayList<ArclightAPI.MediaComponentLanguage> mclList = new ArrayList<>();
		mclList.add(mediaComponentLanguage);
		shareProgramsAsLinks(context, programList, mclList);
	}

	/**
	 * The subject names the language when exactly one is shared, and uses a generic plural
	 * otherwise. The body gives each language a name line, a URL line built from its id, and a
	 * blank line.
	 */
	public static void shareLanguagesAsLinks(
		@NonNull Context context,
		@NonNull ArrayList<LanguageDataType> languages
	) {
		Context appContext = SystemInfoHelper.getAppContext();
		String subject = languages.size() == 1
			? String.format(context.getString(R.string.share_languages_each_subject), languages.get(0).getLanguageName())
			: context.getString(R.string.share_languages_multiple_subject);
		String body = "";
		for (LanguageDataType language : languages) {
			body += String.format(context.getString(R.string.share_languages_each_body_language), language.getLanguageName()) + "\n";
			body += String.format(context.getString(R.string.share_languages_each_body_url), language.getLanguageId()) + "\n\n";
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);

		Intent chooser = Intent.createChooser(shareIntent, appContext.getString(R.string.link_share_languages_title));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(chooser);
	}

	/**
	 * Starts FetchMclsAndShareProgramsTask on the concurrent executor and returns it to the
	 * caller.
	 */
	public static FetchMclsAndShareProgramsTask fetchMclsAndSharePrograms(
		@NonNull Context context,
		@NonNull ArrayList<ProgramDataType> programList
	) {
		FetchMclsAndShareProgramsTask task = new FetchMclsAndShareProgramsTask(context, programList);
		task.executeConcurrently();
		return task;
	}

	/**
	 * Builds one text share for several programs. A single program's subject includes its language
	 * when known. Each body entry is a type-specific line plus a URL.
	 */
	public static void shareProgramsAsLinks(
		@NonNull Context context,
		@NonNull ArrayList<ProgramDataType> programList,
		@NonNull ArrayList<ArclightAPI.MediaComponentLanguage> mediaComponentLanguageList
	) {
		Context appContext = SystemInfoHelper.getAppContext();
		String subject = programList.size() == 1
			? programList.get(0).getLanguageName() == null
				? programList.get(0).getProgramName(context)
				: String.format(
					context.getString(R.string.share_program_with_language_name),
					programList.get(0).getProgramName(context),
					programList.get(0).getLanguageName())
			: context.getString(R.string.share_program_with_language_name_multiple_subject);

		String body = "";
		int index = 0;
		for (ProgramDataType program : programList) {
			String extLine = null;
			String url = null;
			// GRN video is tested before the general GRN check, so video programs get the "show"
			// wording and video URL instead of the audio story URL.
			if (program.isGrnVideoProgram()) {
				extLine = String.format(context.getString(R.string.share_program_show_each_body_program), program.getProgramName(context));
				url = ProgramCommon.getShareUrlForGrnVideoProgram(program);
			} else if (program.isGrnProgram()) {
				extLine = String.format(context.getString(R.string.share_program_story_each_body_program), program.getProgramName(context));
				url = ProgramCommon.getShareUrlForGrnAudioProgram(program);
			} else if (program.isDbpProgram()) {
				extLine = String.format(context.getString(R.string.share_program_bible_each_body_program), program.getProgramName(context));
				url = ProgramCommon.getShareUrlForDbpBible(program.getProgramId());
			} else if (program.isJfProgram()) {
				extLine = String.format(context.getString(R.string.share_program_jsv_each_body_program), program.getProgramName(context));
				// JF entries read the media component language at the same position as the
				// program, so both lists must line up index for index.
				url = ProgramCommon.getShareUrlForJfMediaComponentLanguage(mediaComponentLanguageList.get(index));
			}

			// The index goes up for every program, including ones that match no type, so later JF
			// entries keep their position in the second list.
			index++;
			if (extLine != null && url != null) {
				body += extLine + "\n";
				body += url + "\n\n";
			}
		}

		// If no program produced a line, no share sheet opens.
		if (body.length() == 0) {
			return;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);

		Intent chooser = Intent.createChooser(shareIntent, appContext.getString(R.string.share_title));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(chooser);
	}

	/**
	 * Collects the paths of existing, non-empty MP3 tracks and starts CompressProgramsAndShareTask
	 * with them and a prepared ACTION_SEND intent. An empty list is still passed on to the task.
	 */
	public static CompressProgramsAndShareTask shareProgramAsZipFile(
		@NonNull Activity activity,
		@NonNull String programId,
		@NonNull String programName,
		@Nullable String languageName
	) {
		Context context = SystemInfoHelper.getAppContext();
		String actualProgramName = programName;
		if (languageName != null) {
			actualProgramName = String.format(
				activity.getString(R.string.share_program_with_language_name), programName, languageName);
		}
		String shareText = activity.getString(R.string.share_zip_body);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("audio/mp3");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, actualProgramName);

		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		ArrayList<String> files = new ArrayList<String>();
		ArrayList<TrackDataType> tracks
			= TrackUtils.getTrackListForProgram(activity, programId, false);
		Log.d(LOG_TAG, "Build Track List: numTracks=" + tracks.size());
		for (TrackDataType track : tracks) {
			String path = track.getTrackAudioFilePath(programId);
			File filePath = new File(path);
			if (filePath.exists() && Utility.getQuickLengthOfMp3FileWithID3V1Tag(path) > 0) {
				files.add(path);
			}
		}
		Log.d(LOG_TAG, "Build Track List: numFiles=" + files.size());

		CompressProgramsAndShareTask compressAndShare =
			new CompressProgramsAndShareTask(activity, programId, files, shareIntent);
		compressAndShare.executeConcurrently();
		return compressAndShare;
	}

	/**
	 * Collects the same usable track paths as the zip share and hands them, with the optional
	 * first and last extra lines, to ConcatProgramTrackFilesAndShareTask.
	 */
	public static ConcatProgramTrackFilesAndShareTask shareProgramTracksAsOneFile(
		@NonNull Activity activity,
		@NonNull String programId,
		@NonNull String programName,
		@Nullable String languageName,
		@Nullable String firstTrackExtraLine,
		@Nullable String lastTrackExtraLine
	) {
		Context context = SystemInfoHelper.getAppContext();
		String actualProgramName = programName;
		if (languageName != null) {
			actualProgramName = String.format(
				activity.getString(R.string.share_program_with_language_name), programName, languageName);
		}
		String shareText = activity.getString(R.string.share_program_as_one_file_body);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("audio/mp3");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, actualProgramName);

		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		ArrayList<String> files = new ArrayList<>();
		ArrayList<TrackDataType> tracks
			= TrackUtils.getTrackListForProgram(activity, programId, false);
		for (TrackDataType track : tracks) {
			String path = track.getTrackAudioFilePath(programId);
			File filePath = new File(path);
			if (filePath.exists() && Utility.getQuickLengthOfMp3FileWithID3V1Tag(path) > 0) {
				files.add(path);
			}
		}

		ConcatProgramTrackFilesAndShareTask compressAndShare =
			new ConcatProgramTrackFilesAndShareTask(activity,
				programId,
				firstTrackExtraLine,
				lastTrackExtraLine,
				files,
				shareIntent);
		compressAndShare.executeConcurrently();
		return compressAndShare;
	}

	/**
	 * Asks DownloadService to cancel downloads for the given program ids, passed as a string list
	 * extra.
	 */
	public static void stopDownloadIfProgramInList(
		@NonNull final ArrayList<String> programIdList
	) {
		Context context = SystemInfoHelper.getAppContext();
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_CANCEL_DOWNLOADS");
		intent.putStringArrayListExtra(
			"net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_IDS", programIdList);
		context.startService(intent);
	}

	/**
	 * Opens the program's YouTube URL with ACTION_VIEW in another app after trimming it. "&rel=0"
	 * is appended unless the URL already ends with it. Example: "watch?v=abc" becomes
	 * "watch?v=abc&rel=0". If no app can take the intent, startActivity throws and nothing is
	 * recorded.
	 */
	public static void watchProgramUsingYoutube(@NonNull ProgramDataType program) {
		if (program.getYouTubeUrl() == null) {
			return;
		}

		if (program.getYouTubeUrl().trim().length() == 0) {
			return;
		}

		String youtubeUrl = program.getYouTubeUrl().trim();

		if (!youtubeUrl.endsWith("&rel=0")) {
			youtubeUrl += "&rel=0";
		}

		Log.d(LOG_TAG, "Youtube activity requested with URL: " + youtubeUrl);
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
		// Open in the external app
		webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Context appContext = SystemInfoHelper.getAppContext();
		appContext.startActivity(webIntent);

		// Recording happens only after the activity start returned normally.
		ProgramCommon.addProgramLanguageToRecentLanguages(program);
		UserPreferencesV2.getInstance().addToRecentPrograms(program.getProgramId(), 0, 0);
	}

	/**
	 * Dispatches on playerType. Each case that launches successfully pins the language and records
	 * the program as recent at 0, 0. Values other than 1 to 5 do nothing.
	 */
	public static void watchProgramUsingFiveFish(
		@NonNull final Activity baseActivity,
		@NonNull final ProgramDataType program,
		final int playerType
	) {
		if (program.getYouTubeUrl() == null) {
			return;
		}

		if (program.getYouTubeUrl().trim().length() == 0) {
			return;
		}

		final String videoId = program.getVideoId();
		if (videoId == null) {
			return;
		}
		switch (playerType) {
			// Opens YoutubeWebviewActivity with the video id. Recording follows startActivity with
			// no ActivityNotFoundException handling.
			case 5: {
				Intent youtubeVideoIntent
					= new Intent(baseActivity, YoutubeWebviewActivity.class);
				youtubeVideoIntent.putExtra(
					"VideoId", videoId);
				baseActivity.startActivity(youtubeVideoIntent);

				ProgramCommon.addProgramLanguageToRecentLanguages(program);
				UserPreferencesV2.getInstance().addToRecentPrograms(program.getProgramId(), 0, 0);
			}
			break;

			case 4: {
				// Resolves a stream URL in the background with getUrlVideoRTSP and, on success,
				// opens VideoPlayerActivity with the URL and reporting extras. A null result does
				// nothing, with no message.
				new ConcurrentAsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... strings) {
						return getUrlVideoRTSP(strings[0]);
					}

					@Override
					protected void onPostExecute(String s) {
						if (s != null) {
							Intent videoPlayerIntent = new Intent(baseActivity,
								VideoPlayerActivity.class);
							videoPlayerIntent.putExtra("Uri", s);

							// Extra parameters for reporting video playback
							videoPlayerIntent.putExtra("MediaType", "YOUTUBE");
							videoPlayerIntent.putExtra("MediaId", program.getProgramId());
							videoPlayerIntent.putExtra("Agency",
								UserPreferences
									.getInstance()
									.getAgencyForReportingIfIsConnectedToHotspot());

							baseActivity.startActivity(videoPlayerIntent);

							ProgramCommon.addProgramLanguageToRecentLanguages(program);
							UserPreferencesV2.getInstance().addToRecentPrograms(program.getProgramId(), 0, 0);
						}
					}
				}.executeConcurrently(program.getVideoId());
			}
			break;

			// Opens YoutubePlayerActivity. If it cannot be found, a "not supported" toast is shown
			// and nothing is recorded.
			case 3: {
				Intent youtubeVideoIntent
					= new Intent(baseActivity, YoutubePlayerActivity.class);
				youtubeVideoIntent.putExtra(
					"VideoId", videoId);
				try {
					baseActivity.startActivity(youtubeVideoIntent);
				} catch (ActivityNotFoundException exception) {
					Toast.makeText(baseActivity, R.string.msg_you_tube_is_not_supported, Toast.LENGTH_SHORT).show();
					return;
				}
				ProgramCommon.addProgramLanguageToRecentLanguages(program);
				UserPreferencesV2.getInstance().addToRecentPrograms(program.getProgramId(), 0, 0);
			}
			break;

			case 2:
			case 1: {
				// Uses the YouTube standalone player intent, starting at 0 ms with autoplay on.
				// The last argument turns on lightbox mode only when playerType is 1.
				Intent youtubeVideoIntent = YouTubeStandalonePlayer.createVideoIntent(
					baseActivity,
					YoutubePlayerActivity.fetchYouTubeApiKey(baseActivity),
					videoId,
					0,
					true,
					playerType == 1);
				try {
					baseActivity.startActivity(youtubeVideoIntent);
				} catch (ActivityNotFoundException exception) {
					Toast.makeText(baseActivity, R.string.msg_you_tube_is_not_supported, Toast.LENGTH_SHORT).show();
					return;
				}
				ProgramCommon.addProgramLanguageToRecentLanguages(program);
				UserPreferencesV2.getInstance().addToRecentPrograms(program.getProgramId(), 0, 0);
			}
			break;
		}
	}

	/**
	 * Both the pinned and the recent language lists receive the program's language id.
	 */
	public static void addProgramLanguageToRecentLanguages(@NonNull ProgramDataType program) {
		UserPreferencesV2.getInstance().addToPinnedLanguages(program.getLanguageId());
		UserPreferencesV2.getInstance().addToRecentLanguages(program.getLanguageId());
	}

	/**
	 * Checks free space on the audio storage path. Below 100 MB, unless the user opted out, a
	 * dialog asks whether to download anyway and is returned. Otherwise the commence runnable is
	 * posted at once and null is returned.
	 */
	public static Dialog askAboutDownloadIfSpaceIsLow(
		@NonNull final Activity baseActivity,
		@NonNull final Runnable runnableForCommencingDownload,
		@NonNull final Runnable runnableForAbandoningDownload
	) {
		StatFs stat = new StatFs(SystemInfoHelper.getExternalStoragePathAudio());

		// Block size is widened to long before multiplying so large volumes do not overflow int.
		// Example: 4096-byte blocks × 20000 available = 81920000 bytes, divided by 1048576 gives
		// 78 MB, which triggers the warning.
		int availableMb = (int)(((long)stat.getBlockSize() * stat.getAvailableBlocks()) / (1024 * 1024));
		Log.d(LOG_TAG, "Available MB : " + Integer.toString(availableMb));

		if (availableMb < 100) { // MAGIC NUMBER: Amount of free space to start issuing warning messages
			if (!UserPreferences.getInstance().getDontShowSpaceWarningAgain()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
				builder.setTitle(String.format(baseActivity.getString(R.string.title_insufficient_space_to_download), availableMb));
				builder.setMultiChoiceItems(new CharSequence[] {baseActivity.getString(R.string.checkbox_dont_show_space_warning_again)},
					new boolean[] {false},
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int whichButton,
											boolean isChecked) {
							// The opt-out is saved as soon as the box is ticked or cleared,
							// whichever button follows.
							UserPreferences.getInstance().setDontShowSpaceWarningAgain(isChecked);
						}
					});

				builder.setPositiveButton(R.string.download_anyway,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							baseActivity.runOnUiThread(runnableForCommencingDownload);
							dialog.dismiss();
						}
					});

				builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							baseActivity.runOnUiThread(runnableForAbandoningDownload);
							dialog.dismiss();
						}
					});

				// Back or an outside tap cancels the dialog and abandons the download. The buttons
				// call dismiss, which does not fire this listener, so the abandon runnable is not
				// run twice.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						baseActivity.runOnUiThread(runnableForAbandoningDownload);
					}
				});

				builder.setCancelable(true);
				Dialog dialog = builder.create();
				dialog.show();

				return dialog;
			} else {
				baseActivity.runOnUiThread(runnableForCommencingDownload);
				return null;
			}
		} else {
			baseActivity.runOnUiThread(runnableForCommencingDownload);
			return null;
		}
	}

	/**
	 * Zero-pads the number to 5 digits, then adds the pad letter, or "A" when the pad is null,
	 * empty or one space. A 6-character number loses its first character first. Examples: "123"
	 * gives "A00123", "123456" gives "A23456", "1234567" gives "A1234567".
	 */
	private static String getProgramCode(String fullNumber, String pad) {
		int padSize = 5; // MAGIC NUMBER: Program code is padded to 5 digits

		if (pad == null || pad.length() == 0 || pad.equals(" ")) {
			pad = "A";
		}

		String number = fullNumber;

		if (number.length() < padSize) {
			StringBuffer zeroPadding = new StringBuffer("");
			for (int i = 0; i < padSize - number.length(); i++) {
				zeroPadding.append("0");
			}
			number = zeroPadding.toString() + number;
		}
		number = pad + (number.length() == (padSize + 1) ? number.substring(1) : number);
		return number;
	}

	// Private method for getting the RTSP url associated with a YouTube video
	private static String getUrlVideoRTSP(String url) {
		if (url == null)
			return (null);

		HttpURLConnection urlConnection = null;
		InputStream inStream = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			String gdataUrl = "http://gdata.youtube.com/feeds/api/videos/" + url;
			URL mURL = new URL(gdataUrl);
			Log.i(LOG_TAG, mURL.toString());

			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(mURL.openConnection());
			inStream = urlConnection.getInputStream();
			Document doc = db.parse(inStream);
			org.w3c.dom.Element element = doc.getDocumentElement();
			Log.d(LOG_TAG, doc.toString());

			NodeList groups = element.getElementsByTagName("media:content");
			// The first element with a matching format ends the search, even when it lacks a url
			// attribute, and then null is returned.
			for (int i = 0; i < groups.getLength(); i++) {
				Node mediaContentNode = groups.item(i);

				if (mediaContentNode != null) {
					NamedNodeMap filters = mediaContentNode.getAttributes();
					Map<String, String> filterList = new HashMap<String, String>();

					for (int j = 0; j < filters.getLength(); j++) {
						Attr filter = (Attr) filters.item(j);
						filterList.put(filter.getName(), filter.getValue());
					}

					if (filterList.containsKey("yt:format")) {
						String yformat = filterList.get("yt:format");

						if (yformat.equals("6") || yformat.equals("1")) {
							String urlVideoRTSP = null;
							if (filterList.containsKey("url")) {
								urlVideoRTSP = filterList.get("url");
							}
							return (urlVideoRTSP);
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Get Url Video RTSP Exception======>>" + e.toString());
		} catch (ParserConfigurationException e) {
			Log.e(LOG_TAG, "Get Url Video RTSP Exception======>>" + e.toString());
		} catch (IOException e) {
			Log.e(LOG_TAG, "Get Url Video RTSP Exception======>>" + e.toString());
		} catch (SAXException e) {
			Log.e(LOG_TAG, "Get Url Video RTSP Exception======>>" + e.toString());
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Get Url Video RTSP Exception======>>" + e.toString());
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return (null);
	}

	/**
	 * Formats the share URL resource with the program id as a code with the "A" pad.
	 */
	public static String getShareUrlForGrnAudioProgram(@NonNull ProgramDataType program) {
		Context appContext = SystemInfoHelper.getAppContext();
		return String.format(appContext.getString(R.string.share_program_story_one_file_body_url),
			getProgramCode(program.getProgramId(), "A"));
	}

	/**
	 * Turns the GRN video program id into its base id, then formats the same URL resource with a
	 * "V" code.
	 */
	public static String getShareUrlForGrnVideoProgram(@NonNull ProgramDataType program) {
		Context appContext = SystemInfoHelper.getAppContext();
		String altProgramId = GrnVideoDetailActivity.getProgramIdFromGrnVideoProgramId(program.getProgramId());
		return String.format(appContext.getString(R.string.share_program_story_one_file_body_url),
			getProgramCode(altProgramId, "V"));
	}

	public static String getShareUrlForJfMediaComponentLanguage(
		@NonNull ArclightAPI.MediaComponentLanguage mediaComponentLanguage
	) {
		return mediaComponentLanguage.getShareUrl();
	}

	/**
	 * Fills the Bible share URL resource with the DBP language id and version id taken from the
	 * program id.
	 */
	public static String getShareUrlForDbpBible(
		@NonNull String programId
	) {
		Context appContext = SystemInfoHelper.getAppContext();
		return String.format(appContext.getString(R.string.share_program_bible_body_url),
			DbpCommon.getDbpLanguageIdFromProgramId(programId),
			DbpCommon.getDbpVersionIdFromProgramId(programId));
	}

	/**
	 * Tries images in this order: the program picture file, the track picture file (both in the
	 * picture folder, with ".jpg" added when a name has no extension), the category picture from
	 * assets, then a built-in drawable. Blank names are skipped.
	 */
	public static Bitmap getProgramOrTrackImageBitmap(
		@NonNull Context context,
		@Nullable String programPictureFileName,
		@Nullable String trackPictureFileName,
		@Nullable String categoryPictureFileName
	) {
		try {
			Bitmap bitmap = null;
			if (programPictureFileName != null && programPictureFileName.trim().length() > 0) {
				String expectedPath = FileLayoutCreator.createPicturePath()
					+ programPictureFileName;
				expectedPath = Utility.forceFileExtensionIfNone(expectedPath, ".jpg");
				bitmap = BitmapFactory.decodeFile(expectedPath);
			}

			if (bitmap == null
				&& trackPictureFileName != null && trackPictureFileName.trim().length() > 0) {
				String expectedPath = FileLayoutCreator.createPicturePath()
					+ trackPictureFileName;
				expectedPath = Utility.forceFileExtensionIfNone(expectedPath, ".jpg");
				bitmap = BitmapFactory.decodeFile(expectedPath);
			}

			if (bitmap == null
				&& categoryPictureFileName != null
				&& categoryPictureFileName.trim().length() > 0) {
				// A missing asset is caught here, so the drawable fallback below is still tried.
				try {
					String expectedPath = "program_pictures/" + categoryPictureFileName;
					InputStream inputStream = context.getAssets().open(expectedPath);
					bitmap = BitmapFactory.decodeStream(inputStream, null, null);
					inputStream.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}

			if (bitmap == null) {
				// Fallback to a built-in vector icon
				bitmap = Utility.getBitmapFromDrawable(context, R.drawable.mdi_help);
			}

			if (bitmap == null) {
				Log.e(LOG_TAG, "getProgramOrTrackImageBitmap: no image file available");
				return null;
			}

			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
			return bitmapDrawable.getBitmap();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getProgramOrTrackImageBitmap: " + e.toString());
			return null;
		}
	}

	public static String getProgramImageUriString(
		@NonNull Context context,
		@Nullable String programPictureFileName,
		@Nullable String categoryPictureFileName
	) {
		File localImageFile = null;
		if (programPictureFileName != null && programPictureFileName.length() > 0) {
			localImageFile = new File(FileLayoutCreator.createPicturePath() + programPictureFileName);
		}

		if (localImageFile != null
			&& localImageFile.exists()
			&& localImageFile.length() > 0
		) {
			return "file://" + localImageFile.getAbsolutePath();
		} else {
			return "assets://program_pictures/" + categoryPictureFileName;
		}
	}
}
