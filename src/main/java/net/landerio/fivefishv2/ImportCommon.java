/*
 * Imports MP3 tracks from a directory or from a storage-framework document tree into the app's
 * library. Each file's ID3 tags supply a program id, track number, title, optional program set and
 * embedded picture. The audio is moved or copied into the program's audio folder, and the Tracks,
 * TrackTitle and Programs tables are updated. doOnePath and doOneUri walk the source and skip
 * files whose modification time matches their CheckedFiles record. Names beginning with "sample-"
 * go to the sample folder, and every other track goes to doOneAudioFile under the database lock;
 * document uris are first copied to a temp file. A caller-owned md5-to-path map, which
 * getHashesForAllPictures can seed, is read and updated across all files so identical embedded
 * pictures are stored once.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

/**
 * Only static methods; the state shared between calls is the md5 map and the database handle
 * passed from method to method.
 */
public final class ImportCommon {
	private final static String LOG_TAG = ImportCommon.class.getSimpleName();

	// Receives progress reports during an import and tells whether the import was cancelled.
	public interface ProgressUpdater {
		/**
		 * Called once with pos 0 before the loop, then once per non-sample track after the lock is
		 * taken, so pos counts attempted tracks. Sample files don't advance it, so pos can end
		 * below range.
		 */
		void publishProgress(int pos, int range);
		/**
		 * Polled once per source entry before any work on it; true stops the loop and the import
		 * reports failure.
		 */
		boolean isCancelled();
		/**
		 * Called only when a track was written to the library and its rows were added or updated,
		 * not when an existing copy was kept instead.
		 */
		void onFileImported();
	}
	
	// picturePathsByMd5 maps the md5 hash of each picture file to its path,
	// so that duplicate pictures extracted from track files can be detected.
	public static boolean doOnePath(File path,
									HashMap<String, String> picturePathsByMd5,
									boolean deleteSourceFile,
									boolean checkModTimeHasChanged,
									ProgressUpdater progressUpdater) {
		// Keys are absolute path names of .mp3 files; each value is passed on to doOneAudioFile as
		// fileSize.
		HashMap<String, Long> sourceMusicFiles = Utility.mapOfFilesInDirectoryWithExtension(path, ".mp3");
		int totalMusicFiles = sourceMusicFiles.size();
		int curDownloadedMusicFile = 0;

		int failedImports = 0;
		
		if (progressUpdater != null)
			progressUpdater.publishProgress(0, totalMusicFiles);
		
		// HashMap iteration gives no defined order, so files are not processed by name.
		for (String musicFileName : sourceMusicFiles.keySet()) {
			File f;
			
			if (progressUpdater != null && progressUpdater.isCancelled())
				return false;
 
			f = new File(musicFileName);
			
			// Sample files bypass the lock, the mod-time check and the failure count, so a failed
			// sample copy doesn't change the result.
			if (fileIsAudioSample(f)) {
				doOneAudioSampleFile(f);
				continue;
			}

			FiveFishDatabaseHelper dbh = new FiveFishDatabaseHelper();
			// The helper's lock serialises each track's import with other users of the database; a
			// writable handle is opened and closed per track.
			synchronized(dbh.getDbLock()) {
				SQLiteDatabase db;
			
				db = dbh.getWritableDatabase();
				
				if (progressUpdater != null) {
					curDownloadedMusicFile += 1;
					progressUpdater.publishProgress(curDownloadedMusicFile, totalMusicFiles);
				}
				
				String sandBoxedPathName = f.getAbsolutePath();
				long modTime = f.lastModified();
				
				// The check also records the current mod time in CheckedFiles before the import is
				// tried. A later pass with checkModTimeHasChanged therefore skips this file while
				// its mod time is unchanged, whatever this attempt's outcome.
				if (checkModTimeHasChanged && testIfFileHasBeenPreviouslyProcessed(db, sandBoxedPathName, modTime))
					continue; // no we've done this one before, don't do it again.

				// A null path counts as a failure. A track discarded in favour of an existing copy
				// still returns a path, so it doesn't count.
				if (doOneAudioFile(picturePathsByMd5, deleteSourceFile, db, f, sourceMusicFiles.get(musicFileName), progressUpdater) == null){
					failedImports += 1;
				}

				db.close();
			} // sync
		} // for each one

		// True only when every attempted track returned a path; a cancelled run has already
		// returned false.
		return (failedImports == 0);
	}

	public static boolean doOneUri(Context context,
								   Uri pathUri,
								   HashMap<String, String> picturePathsByMd5,
								   boolean deleteSourceFile,
								   boolean checkModTimeHasChanged,
								   ProgressUpdater progressUpdater) {
		// Keys are document uri strings; each value is passed on as fileSize, as in doOnePath.
		HashMap<String, Long> sourceMusicUris = Utility.mapOfSfDocumentsInDirectoryWithExtension(context, pathUri, ".mp3");
		Uri f;

		Log.d(LOG_TAG, "sourceUris.size()=" + sourceMusicUris.size());

		int totalMusicFiles = sourceMusicUris.size();
		int curDownloadedMusicFile = 0;

		int failedImports = 0;

		if (progressUpdater != null)
			progressUpdater.publishProgress(0, totalMusicFiles);

		for (String musicUriString : sourceMusicUris.keySet()) {
			if (progressUpdater != null && progressUpdater.isCancelled())
				return false;

			f = Uri.parse(musicUriString);

			if (uriIsAudioSample(f)) {
				doOneAudioSampleUri(context, f);
				continue;
			}

			FiveFishDatabaseHelper dbh = new FiveFishDatabaseHelper();
            synchronized(dbh.getDbLock()) {

                SQLiteDatabase db;

                db = dbh.getWritableDatabase();

                if (progressUpdater != null) {
                    curDownloadedMusicFile += 1;
                    progressUpdater.publishProgress(curDownloadedMusicFile, totalMusicFiles);
                }

                // The uri string, not a file path, keys the CheckedFiles row, and the provider's
                // last-modified time is compared in place of File.lastModified.
                String sandBoxedPathName = f.toString();
                long modTime = Utility.getLastModifiedOfSfDocument(context, f);

                if (checkModTimeHasChanged && testIfFileHasBeenPreviouslyProcessed(db, sandBoxedPathName, modTime))
                    continue; // no we've done this one before, don't do it again.

				long sourceMusicUriSize = sourceMusicUris.get(musicUriString);

                // doOneAudioUri copies the document to a temp file first, so the lock is held
                // during that copy as well as the database work.
                if (!doOneAudioUri(context, picturePathsByMd5, deleteSourceFile, db, f, sourceMusicUriSize, progressUpdater)) {
                    failedImports += 1;
                }

                db.close();
            } // sync
		} // for each one

		return (failedImports == 0);
	}

	/**
	 * Matches on the file name only and is case-sensitive: "sample-intro.mp3" is a sample,
	 * "Sample-intro.mp3" is not.
	 */
	private static boolean fileIsAudioSample(File f) {
		return f.getName().startsWith("sample-");
	}

	private static boolean uriIsAudioSample(Uri f) {
		return Utility.getFileNamePartOfUri(f).startsWith("sample-");
	}

	/**
	 * Moves a sample into the audio-sample folder unless it is already that file. The copy happens
	 * only when the destination is shorter: a missing destination has length 0, so any non-empty
	 * source is copied, while an equal or longer destination leaves the source where it is.
	 * Returns false only when the copy throws.
	 */
	private static boolean doOneAudioSampleFile(File audioSampleFile) {
		FileLayoutCreator.createFileLayout(FileLayoutCreator.createAudioSamplePath());

		String sampleFileName = audioSampleFile.getName();
		String destinationSampleFilePathName = FileLayoutCreator.createAudioSamplePath() + sampleFileName;
		File destinationSampleFile = new File(destinationSampleFilePathName);

		if (!audioSampleFile.getAbsolutePath().equalsIgnoreCase(destinationSampleFile.getAbsolutePath())) {
			// if it's a silly source/destination path setting, we'll ignore it.
			// Otherwise the file will get deleted.

			if (destinationSampleFile.length() < audioSampleFile.length()) {
				try {
					Utility.copyFile(audioSampleFile, destinationSampleFile);
					// The source is deleted only after the copy succeeded; the result of delete is
					// ignored.
					audioSampleFile.delete();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Unable to copy sample file: " + audioSampleFile.getPath());
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Copies the document to a temp file named after it and processes that as a local sample. It
	 * then removes the temp copy and deletes the source document only when both steps succeeded.
	 */
	private static boolean doOneAudioSampleUri(Context context, Uri audioSampleUri) {
		// 1. Get the Uri as a file.
		// 2. Call doOneAudioSampleFile()

		final String sampleFileName = Utility.getFileNamePartOfUri(audioSampleUri);

		FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());
		String tempSampleFilePathName = FileLayoutCreator.createTempFilePath() + sampleFileName;
		File tempAudioSampleFile = new File(tempSampleFilePathName);

		boolean success = true;
		try {
			Utility.getSfDocumentAsFile(context, audioSampleUri, tempAudioSampleFile);
		} catch (IOException e) {
			success = false;
			Log.e(LOG_TAG, "Unable to copy sample file " + audioSampleUri + " to temp file: " + tempAudioSampleFile.getPath());
		}

		if (success) {
			success = doOneAudioSampleFile(tempAudioSampleFile);
		}

		// Runs on every path. When the destination was already at least as long, nothing was
		// moved, yet success stays true and the source document is deleted below.
		tempAudioSampleFile.delete();

		if (success) {
			try {
				// Delete the source sample document
				DocumentsContract.deleteDocument(context.getContentResolver(), audioSampleUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Imports one local MP3 and returns the absolute path of its library location. Returns null
	 * when the file is empty, lacks either ID3 tag, is not genre "GRN", maps to no known program,
	 * or any step throws. The path is also returned when an existing downloaded copy is kept
	 * instead of this file, so callers treat that case as success.
	 */
	private static String doOneAudioFile(HashMap<String, String> picturePathsByMd5,
			boolean deleteSourceFile,
			SQLiteDatabase db,
			File f,
			long fileSize,
			ProgressUpdater progressUpdater) {
		String sandBoxedPathName = f.getAbsolutePath();

		try {
			if (new File(sandBoxedPathName).length() == 0)
				return null;

			Mp3File mp3file = new Mp3File(sandBoxedPathName);
			if (!mp3file.hasId3v1Tag()) {
				return null;
			}

			if (!mp3file.hasId3v2Tag()) {
				return null;
			}

			ID3v1 id3v1Tag = mp3file.getId3v1Tag();
			ID3v2 id3v2Tag = mp3file.getId3v2Tag();

			// Only tracks whose ID3v2 genre description is "GRN", in any case, are imported;
			// others return null without logging.
			if (id3v2Tag.getGenreDescription() == null
					|| !id3v2Tag.getGenreDescription().equalsIgnoreCase("GRN")) {
				return null;
			}

			// getTrackPicture writes a file, which is why each rejection below deletes
			// trackPictureFile before returning.
			String programId = getProgramId(id3v1Tag, id3v2Tag);
			int trackNumber = getTrackNumber(id3v1Tag, id3v2Tag);
			String trackTitle = getTrackTitle(id3v1Tag, id3v2Tag);
			File trackPictureFile = getTrackPicture(id3v1Tag, id3v2Tag);
			String progSetId = getProgramSet(id3v1Tag, id3v2Tag);
			long trackDurationInSeconds = mp3file.getLengthInSeconds();

			String logString = "File=" + f.getAbsolutePath()
					+ ", programId=" + programId
					+ ", track=" + Integer.toString(trackNumber)
					+ ", title=" + trackTitle
					+ ", progset=" + (progSetId == null ? "NONE" : progSetId);

			Log.d(LOG_TAG, logString);

			// testIfProgramIsSoleMemberOfASet is true when no ProgramSets row lists this id as its
			// old program id; when a row does, an untagged track is refused.
			if (progSetId == null) {
				// If we don't have a Program Set, we must find the program in the database
				// to map the track to.
				if (!testIfProgramIsSoleMemberOfASet(db, programId)) {
					Log.e(LOG_TAG, "Cannot process file: " + f.getAbsolutePath()
							+ "\n-- The track is for an old program that we are unable to map 1-1 to a program set?");

					if (trackPictureFile != null)
						trackPictureFile.delete();

					return null;
				}
			} else {
				// Use the Program Set as the program.
				programId = progSetId;
			}

			// When the tag named a program set, this is the set id, so the set itself must exist
			// as a Programs row.
			if (!testIfProgramRecordExists(db, programId)) {
				Log.e(LOG_TAG, "Cannot process file: " + f.getAbsolutePath()
						+ "\n-- The track is for a program no longer in our database?");

				if (trackPictureFile != null)
					trackPictureFile.delete();

				return null;
			}

			// Set only when this file's picture is new to the map, so it can be withdrawn if an
			// existing record's picture is kept instead.
			String addedPictureMd5 = null;
			if (trackPictureFile != null) {
				// First, rename this picture so it's in the correct program location; add "Import" to the file name
				// so we can tell them apart from downloaded file names.
				// Second, check whether we already have a picture in our library with the same md5
				// hash in which case, we don't keep this image we just created.
				File picturesDir = new File(FileLayoutCreator.createPicturePath());
				// The name is fixed per program and track, e.g. program 065, track 3 gives
				// Import-065-3.jpg, so a reimport replaces the earlier import's picture.
				File newPictureFile = new File(picturesDir,
						"Import-" + programId + "-" + Integer.toString(trackNumber) + ".jpg");
				if (newPictureFile.exists())
					newPictureFile.delete();
				
				if (!trackPictureFile.renameTo(newPictureFile)) {
					trackPictureFile.delete();
					throw new IOException("Unable to rename picture file");
				}
				trackPictureFile = newPictureFile;
				
				String pictureMd5 = Utility.md5ForFile(trackPictureFile);

				// On a hash match the just-renamed file is removed unless it is the mapped file
				// itself. That happens when the same track is reimported under its fixed name. The
				// track then points at the mapped file.
				if (picturePathsByMd5.containsKey(pictureMd5)) {
					// we already have this picture file. Delete the one we just copied.
					String oldPathName = picturePathsByMd5.get(pictureMd5);
					if (!newPictureFile.getAbsolutePath().equalsIgnoreCase(oldPathName))
						newPictureFile.delete();
					trackPictureFile = new File(oldPathName);
				} else {
					// It's a picture we haven't seen before.
					picturePathsByMd5.put(pictureMd5, newPictureFile.getAbsolutePath());
					addedPictureMd5 = pictureMd5;
				}
			}
			
			String programFolder = FileLayoutCreator.createAudioPath(programId);
			String trackFileName = f.getName();
			
			boolean processingTrackWithExistingRecord = false;
			boolean doNotDuplicateTrack = false;
		
			// Program id plus track number identifies a track, so only the first row is read.
			String cmd = "SELECT track_file_name, track_size, track_downloaded, track_picture FROM Tracks WHERE grn_program_id=? AND track_id=?";
			String[] args = {programId, Integer.toString(trackNumber)};
			Cursor c1 = db.rawQuery(cmd, args);
			if (c1.moveToFirst()) {
				processingTrackWithExistingRecord = true;
				boolean existingTrackDownloaded = c1.getInt(c1.getColumnIndex("track_downloaded")) == 1;
				long existingTrackFileSize = c1.getLong(c1.getColumnIndex("track_size"));
				String existingFileName = c1.getString(c1.getColumnIndex("track_file_name"));
				String existingPictureFileName = c1.getString(c1.getColumnIndex("track_picture"));
				
				// An earlier picture not from an import wins if its file is still on disk. Stored
				// names may lack .jpg, so the extension is added before the existence check.
				if (existingPictureFileName != null && existingPictureFileName.trim().length() > 0
					&& !existingPictureFileName.startsWith("Import-")) {
					existingPictureFileName = Utility.forceFileExtensionIfNone(existingPictureFileName, ".jpg");
					String fullPathname = FileLayoutCreator.createPicturePath() + existingPictureFileName;
					if (new File(fullPathname).exists()) {
						// a picture already exists that should be used for this file, not the one saved above
						// which we will now delete unless it is shared with other tracks
						if (trackPictureFile != null && addedPictureMd5 != null) {
							// Only a picture first added by this call is withdrawn from the map
							// and disk; a picture found already in the map is left for the tracks
							// sharing it.
							picturePathsByMd5.remove(addedPictureMd5);
							trackPictureFile.delete();
						}
						// Only the name matters later, because the picture column is filled from
						// getName.
						trackPictureFile = new File(existingPictureFileName);
						Log.d(LOG_TAG, "Retain track picture " + existingPictureFileName + " for " + existingFileName);
					}
				}
				
				String existingProgSetIdInFile = null;
				// The existing file's tags are read only to learn whether it belongs to a program
				// set; unreadable tags leave that as null.
				if (existingTrackDownloaded) {
					File existingTrackFile = new File(FileLayoutCreator.createAudioPath(programId) + existingFileName);
					if (existingTrackFile.exists() && existingTrackFile.length() > 0) {
						try {
							Mp3File existingTrackFileMp3 = new Mp3File(existingTrackFile.getAbsolutePath());
							if (existingTrackFileMp3.hasId3v1Tag() && existingTrackFileMp3.hasId3v2Tag()) {
								ID3v1 existingTrackId3v1Tag = existingTrackFileMp3.getId3v1Tag();
								ID3v2 existingTrackId3v2Tag = existingTrackFileMp3.getId3v2Tag();
								
								existingProgSetIdInFile = getProgramSet(existingTrackId3v1Tag, existingTrackId3v2Tag);
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, "Unable to read tags of existing track file: " + existingTrackFile.getAbsolutePath());
						}
					}
				}

				// A copy tagged with a program set beats an untagged new file whatever their
				// sizes.
				if (progSetId == null && existingProgSetIdInFile != null) {
					// File size is irrelevant - we keep the one in a program set
					Log.d(LOG_TAG, "Discarding track file: "
									+ "old file: " + existingFileName + " with size " + existingTrackFileSize
									+ " after comparing with new file: " + trackFileName + " with size " + fileSize
									+ " since new file is not in a progset");
					doNotDuplicateTrack = true;
				} else {
					// File size decides which file is kept
					if (existingTrackDownloaded && fileSize <= existingTrackFileSize) {
						if (fileSize < existingTrackFileSize) {
							Log.d(LOG_TAG, "Discarding track file: "
									+ "old file: " + existingFileName + " with size " + existingTrackFileSize
									+ " after comparing with new file: " + trackFileName + " with size " + fileSize);
						}
						doNotDuplicateTrack = true;
					} else {
						// The replacement takes the name already recorded, so track_file_name and
						// the on-disk name stay the same.
						trackFileName = existingFileName;
					}
				}
			}	
			c1.close();
			
			File newAudioDir = new File(programFolder);
			File newAudioPathName = new File(newAudioDir, trackFileName);
			String composedTrackPathName = newAudioPathName.getAbsolutePath();
			// Case-insensitive, like the other path comparisons here.
			boolean isSamePathSrcAndDst = f.getAbsolutePath().equalsIgnoreCase(newAudioPathName.getAbsolutePath());
			
			if (doNotDuplicateTrack) {
				if (!isSamePathSrcAndDst && deleteSourceFile) {
					// delete the source, as a new file already exists	
					f.delete();
				}
			} else {
				if (!newAudioDir.exists())
					newAudioDir.mkdirs();
	
				if (!isSamePathSrcAndDst) {
					// if the source and destination are the same then the operation
					// would otherwise corrupt the file.
					if (newAudioPathName.exists()) {
						// the file already exists and must be replaced.
						newAudioPathName.delete();
					}
					// rename fails across file systems and would move a source that must be kept,
					// so copying is the fallback, and the source is deleted only then.
					if (!deleteSourceFile || !f.renameTo(newAudioPathName)) {
						// the rename operation may fail if the source and destination files
						// are on different file systems
						Utility.copyFile(f, newAudioPathName);
						// The source is deleted only if a destination file now exists; if copyFile
						// throws, both steps are skipped and the outer catch returns null.
						if (newAudioPathName.exists() && deleteSourceFile)
							f.delete();
					}
				}
		
				// An existing row keeps its duration, quality sizes and title; only the file name,
				// size, picture and downloaded flag change. An empty picture name leaves the
				// stored picture untouched.
				if (processingTrackWithExistingRecord) {
					ContentValues v = new ContentValues();
					v.put("track_file_name", trackFileName);
					v.put("track_size", fileSize);
					String aa = "";
					if (trackPictureFile != null) {
						aa = trackPictureFile.getName();
						// Picture names are stored without .jpg: Import-065-3.jpg is saved as
						// Import-065-3.
						if (aa.endsWith(".jpg"))
							aa = aa.substring(0, aa.length() - 4);
					}
					if (aa.length() > 0)
						v.put("track_picture", aa);
					v.put("track_downloaded", 1);
					
					// The record is matched on program id and track number only.
					if (1 != db.update("Tracks",
							v,
							"grn_program_id=? AND track_id=?",
							new String[] { programId, Integer.toString(trackNumber) }
							)) {
						// Thrown inside the try, so the general catch turns it into a null result.
						throw new SQLException("Failed to update a record in the Tracks table");
					}
				} else {
					// A new track row; insertOrThrow raises SQLiteConstraintException on a
					// constraint violation, which the first catch logs.
					ContentValues v = new ContentValues();
					v.put("track_id", trackNumber);
					v.put("grn_program_id", programId);
					v.put("track_file_name", trackFileName);
					v.put("track_duration", trackDurationInSeconds);
					v.put("track_size", fileSize);
					v.put("track_size_low_quality", 0);
					v.put("track_size_high_quality", 0);
					
					String aa = "";
					if (trackPictureFile != null) {
						aa = trackPictureFile.getName();
						if (aa.endsWith(".jpg"))
							aa = aa.substring(0, aa.length() - 4);
					}
					
					v.put("track_picture", aa);
					v.put("lang_id", 0);
					v.put("track_downloaded", 1);
					v.put("track_file_name_on_server", "");
					
					db.insertOrThrow("Tracks", null, v);

					// The tag's title is filed under the interface language. insert, unlike
					// insertOrThrow, returns -1 rather than throwing, so a failed title insert
					// doesn't fail the import.
					String preferredLang = SystemInfoHelper.getLocaleAsInterfaceLanguage();
					
					// Add a title that was retrieved from the mp3 tag.
					// TODO
					// Perhaps we would be better to read the lang code from the mp3 tag
					// using the song language?
					ContentValues trackTitleValues = new ContentValues();
					trackTitleValues.put("track_id", trackNumber);
					trackTitleValues.put("grn_program_id", programId);
					trackTitleValues.put("language_tag", preferredLang);
					trackTitleValues.put("track_title", trackTitle);
					db.insert("TrackTitle", null, trackTitleValues);
				}
				
				if (progressUpdater != null)
					progressUpdater.onFileImported();

				{
					// Only the one program will be affected in this update operation.
					String cmd2 = "UPDATE Programs SET downloaded = 1 " +
							"WHERE grn_program_id=? " +
							"AND   number_tracks = (SELECT Count(*) FROM Tracks WHERE Programs.grn_program_id=Tracks.grn_program_id AND track_downloaded=1)";
					// Marks the program downloaded only when its count of downloaded Tracks rows
					// equals number_tracks, e.g. 12 of 12; with 11 of 12 the flag is left as it
					// was.
					String[] args2 = {programId};
					db.execSQL(cmd2, args2);
				}		

				{
					// Clear the last feed update time of this program.
					String cmd2 = "UPDATE Programs SET date_time_last_feed_update = NULL " +
							"WHERE grn_program_id=? ";
					// Runs after every written track, not only the last one of a program.
					String[] args2 = {programId};
					db.execSQL(cmd2, args2);
				}		
			}

			return composedTrackPathName;
		} catch (SQLiteConstraintException e) {
			Log.e(LOG_TAG, "Exception [" + e.getLocalizedMessage()
					+ "] for file: " + f.getAbsolutePath()
					+ "\n-- Perhaps the track is for a program no longer in our database?");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception [" + e.getLocalizedMessage()
					+ "] for file: " + f.getAbsolutePath());
			e.printStackTrace();
		}
		return null;	
	}

	/**
	 * Copies a document to a temp file named after it and imports that through doOneAudioFile with
	 * the same delete flag. With deleteSourceFile the temp file may be moved into the library by
	 * rename, so the delete afterwards only clears a copy that wasn't moved. Returns whether a
	 * library path came back.
	 */
	private static boolean doOneAudioUri(Context context,
			HashMap<String, String> picturePathsByMd5,
			boolean deleteSourceFile,
			SQLiteDatabase db,
			Uri audioUri,
			long fileSize,
			ProgressUpdater progressUpdater) {

		boolean success = true;
		final String audioFileName = Utility.getFileNamePartOfUri(audioUri);

		FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());
		String audioTempPathName = FileLayoutCreator.createTempFilePath() + audioFileName;
		File audioTempFile = new File(audioTempPathName);

		try {
			Utility.getSfDocumentAsFile(context, audioUri, audioTempFile);
		} catch (IOException e) {
			Log.e(LOG_TAG, "doOneAudioUri: IOException thrown: " + e.getMessage());
			e.printStackTrace();
			success = false;
			Log.e(LOG_TAG, "doOneAudioUri: Unable to copy track file " + audioUri + " to temp file: " + audioTempFile.getPath());
			return success;  // early exit
		}

		boolean fileWasProcessed;
		String saveUrlPathName = doOneAudioFile(picturePathsByMd5, deleteSourceFile, db, audioTempFile, fileSize, progressUpdater);
		fileWasProcessed = (saveUrlPathName != null);
		
		audioTempFile.delete();

		// The source document is removed only after a successful import with deleteSourceFile; a
		// document that is already gone is ignored.
		if (fileWasProcessed && deleteSourceFile) {
			// Delete the source document unless it is the file the track was saved to.
			if (!fileAndSfUriAreSame(saveUrlPathName, audioUri)) {
				try {
					DocumentsContract.deleteDocument(context.getContentResolver(), audioUri);
				} catch (FileNotFoundException e) {
				}
			}
		}

		return fileWasProcessed;
	}

	/**
	 * Treats a path and a uri as the same file when their tails from the last "Android/data" match
	 * exactly. For example, ".../0/Android/data/app/files/a.mp3" and a uri decoding to
	 * "...primary:Android/data/app/files/a.mp3" both give "Android/data/app/files/a.mp3". If
	 * either side lacks the marker, the result is false.
	 */
	private static boolean fileAndSfUriAreSame(String fullFilePathName, Uri uri)
	{
		// Compares the parts of the file path and of the decoded uri that start
		// at the last "Android/data".

		String pathNameFromUri = "??";
		try {
			// URL-decoding turns escapes such as %2F and %3A back into / and :, making the uri's
			// tail comparable with a file path.
			pathNameFromUri = URLDecoder.decode(uri.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		Log.d(LOG_TAG, "fileAndSfUriAreSame: 1. fullFilePathName=" + fullFilePathName);
		Log.d(LOG_TAG, "fileAndSfUriAreSame: 2. pathFromUri     =" + pathNameFromUri);

		final String searchFor = "Android/data";
		int idx;
		idx = fullFilePathName.lastIndexOf(searchFor);
		if (idx >= 0) {
			String s1 = fullFilePathName.substring(idx);
			idx = pathNameFromUri.lastIndexOf(searchFor);
			if (idx >= 0) {
				String s2 = pathNameFromUri.substring(idx);
				Log.d(LOG_TAG, "fileAndSfUriAreSame: 3. s1=" + s1);
				Log.d(LOG_TAG, "fileAndSfUriAreSame: 4. s2=" + s2);
				return (s1.equals(s2));
			}
		}
		return false;
	}

	/**
	 * Matches exactly one ASCII letter, because the nested classes form a union.
	 */
	private static boolean isAlphaChar(String s) {
		return s.matches("[[a-z][A-Z]]");
	}
	
	/**
	 * Carries its own message. The tag parsers throw it, and doOneAudioFile's general catch turns
	 * it into a null result.
	 */
	private static class TrackDataFormatException extends Exception {
		private String message;
		
		public TrackDataFormatException(String message) {
			this.message = message;
		}
		
		@Override
		public String getMessage() {
			return message;
		}
	}

	/**
	 * Reads the program id from the ID3v2 album tag split on single spaces. With several tokens it
	 * is the second-to-last token minus its first character, so "B065 B176" gives "065". A lone
	 * token of 3 to 6 characters starting with a letter loses its first character, so "B347c"
	 * gives "347c". Anything else throws.
	 */
	public static String getProgramId(ID3v1 id3v1Tag, ID3v2 id3v2Tag) throws TrackDataFormatException {
		// album "/1/en/9080003390003"
		String[] tokens = id3v2Tag.getAlbum().split("\\ ");
		//1. /1/en/9080  01270  350  01180
		//2. /1/en/9065  00820  350  006  2 (a Lui/Tunumiut Gospel)
		//3. B065 B176
		//4. B347c
		String pp = "";
		
		if (tokens.length < 2) {
			// get rid of the first character
			if (tokens.length == 1
					&& tokens[0].length() > 2
					&& tokens[0].length() <= 6
					&& isAlphaChar(tokens[0].substring(0, 1)) ) {
				pp = tokens[0];
			} else
				throw new TrackDataFormatException("Album tag badly formed");
		} else {
			// get the 2nd to last token and ditch the first character

			String lastObservedToken = tokens[tokens.length - 2];
			if (lastObservedToken.length() < 2)
				throw new TrackDataFormatException("Album tag badly formed");
			pp = lastObservedToken;
		}

		return pp.substring(1);
	}
	
	/**
	 * Returns the "grnprogset" custom text frame; doOneAudioFile treats a null result as no
	 * program set.
	 */
	public static String getProgramSet(ID3v1 id3v1Tag, ID3v2 id3v2Tag) 
		throws IOException {
		return id3v2Tag.getCustomText("grnprogset");
	}

	/**
	 * Parses the ID3v2 track tag in "n/total" form and returns n: "3/12" gives 3, while "3", "/12"
	 * and "a/12" throw. The total is only checked for presence.
	 */
	public static int getTrackNumber(ID3v1 id3v1Tag, ID3v2 id3v2Tag)
			throws TrackDataFormatException {
		// e.g. 1/1
		String[] tokens = id3v2Tag.getTrack().split("/");
		
		if (tokens.length != 2)
			throw new TrackDataFormatException("Track tag badly formed");
		
		if (tokens[0].length() == 0)
			throw new TrackDataFormatException("Track tag badly formed");
		
		if (tokens[1].length() == 0)
			throw new TrackDataFormatException("Track tag badly formed");

		int trackNumber = 0;
		try {
			trackNumber = Integer.parseInt(tokens[0], 10);
		}
		catch (Exception e) {
			throw new TrackDataFormatException("Track tag badly formed");
		}
		return trackNumber;
	}

	/**
	 * Writes the embedded ID3v2 picture to a new, time-named file in the picture folder and
	 * returns it. Returns null when there is no picture or its MIME type is not image/jpeg. On a
	 * write error the partly written file is removed and the exception rethrown.
	 */
	@SuppressLint("SimpleDateFormat")
	private static File getTrackPicture(ID3v1 id3v1Tag, ID3v2 id3v2Tag)
			throws TrackDataFormatException,
			FileNotFoundException,
			IOException {
		File trackPictureFile = null;
		byte[] trackPicture = id3v2Tag.getAlbumImage();

		if (trackPicture == null)
			return null;
		if (trackPicture.length == 0)
			return null;

		String mimeType = id3v2Tag.getAlbumImageMimeType();
		if (!mimeType.equalsIgnoreCase("image/jpeg")) {
			Log.e(LOG_TAG, "Picture mimeType not jpeg: " + mimeType);
			return null;
		}

		// name: yyyyMMdd_HHmmss_SSSS.jpg
		
		String pathName = FileLayoutCreator.createPicturePath();
		FileLayoutCreator.createFileLayout(pathName);

		File picturesDir = new File(pathName);
		String fileNameWithExtension = (new SimpleDateFormat("yyyyMMdd_HHmmss_SSSS")).format(new Date()) + ".jpg";

		trackPictureFile = new File(picturesDir, fileNameWithExtension);
		RandomAccessFile accessFile = new RandomAccessFile(trackPictureFile.getAbsolutePath(), "rw");
		try {
			accessFile.write(trackPicture);
		} catch (IOException e) {
			accessFile.close();
			trackPictureFile.delete();
			throw e;
		}
		accessFile.close();

		return trackPictureFile;
	}

	/**
	 * Prefers the ID3v2 title and falls back to ID3v1. A "#" after the first character cuts the
	 * title to the text after the next space: "Song #12 Hello" becomes "Hello", and "Song #12"
	 * becomes "#12". A title starting with "#" is kept whole, and a missing or blank result
	 * throws.
	 */
	private static String getTrackTitle(ID3v1 id3v1Tag, ID3v2 id3v2Tag)
			throws TrackDataFormatException {
		String title;
		title = id3v2Tag.getTitle();
		if (title == null)
			title = id3v1Tag.getTitle();

		if (title == null)
			throw new TrackDataFormatException("Title tag missing");
		
		int hashPos = title.indexOf("#");
		if (hashPos > 0) {
			title = title.substring(hashPos);
			
			int spacePos = title.indexOf(" ");
			if (spacePos > 0 && spacePos < title.length())
				title = title.substring(spacePos);
		}	
		
		title = title.trim();
		if (title.length() == 0)
			throw new TrackDataFormatException("Title tag empty");
		
		return title;
	}

	/**
	 * True when any Programs row has this id.
	 */
	public static boolean testIfProgramRecordExists(SQLiteDatabase db, String programId) {
		String cmd = "SELECT 1 FROM Programs WHERE grn_program_id=?;";
		String[] args = { programId };
		Cursor cursor = db.rawQuery(cmd, args);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}
	
	/**
	 * Returns true when no ProgramSets row names this id as old_grn_program_id, so an id listed
	 * there is refused for tracks without a program-set tag.
	 */
	public static boolean testIfProgramIsSoleMemberOfASet(SQLiteDatabase db, String programId) {
		String cmd = "SELECT 1 FROM ProgramSets WHERE old_grn_program_id=?;";
		String[] args = { programId };
		Cursor cursor = db.rawQuery(cmd, args);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return !result;
	}

	/**
	 * Compares the file's modification time, formatted to whole seconds in the device time zone,
	 * with the CheckedFiles row for this name. The row always ends up holding the new time,
	 * because a differing row is updated and a missing one inserted. Two changes within the same
	 * second look unchanged.
	 */
	@SuppressLint("SimpleDateFormat")
	private static boolean testIfFileHasBeenPreviouslyProcessed(SQLiteDatabase db, 
			String sandBoxedPathName,
			long modTime) {
		Date d = new Date(modTime);
		String modDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);

		boolean previouslyProcessed = false;

		String cmd;
		String[] args;

		cmd = "SELECT moddate FROM CheckedFiles WHERE filename=?;";
		args = new String[1];
		args[0] = sandBoxedPathName;
		Cursor cursor = db.rawQuery(cmd, args);
		if (cursor.moveToFirst()) {
			String t = cursor.getString(0);
			cursor.close();
			if (modDateStr.equalsIgnoreCase(t)) {
				previouslyProcessed = true;
			} else {
				previouslyProcessed = false;
				cmd = "UPDATE CheckedFiles SET moddate=? WHERE filename=?;";
				args = new String[2];
				args[0] = modDateStr;
				args[1] = sandBoxedPathName;
				db.execSQL(cmd, args);
			}
		} else {
			cursor.close();
			previouslyProcessed = false;
			cmd = "INSERT INTO CheckedFiles(filename, moddate) VALUES(?,?);";
			args = new String[2];
			args[0] = sandBoxedPathName;
			args[1] = modDateStr;
			db.execSQL(cmd, args);
		}

		return previouslyProcessed;
	}

	/**
	 * Builds the md5-to-path map that doOnePath and doOneUri take, from every .jpg in the picture
	 * folder. Files with identical content collapse to one entry, and a file whose hash fails is
	 * logged and left out.
	 */
	public static HashMap<String, String> getHashesForAllPictures(){
		Log.d(LOG_TAG, "START getHashesForAllPictures");

		HashMap<String, String> result = new HashMap<String, String>();

		File picturesDir = new File(FileLayoutCreator.createPicturePath());
		HashMap<String, Long>  pictureFiles =
				Utility.mapOfFilesInDirectoryWithExtension(picturesDir, ".jpg");

		for (String picturePathName : pictureFiles.keySet()) {
			File pictureFile = new File(picturePathName);
			String md5 = Utility.md5ForFile(pictureFile);
			if (md5 == null)
				Log.e(LOG_TAG, "Cannot get md5 hash for file: " + picturePathName);
			else
				result.put(md5, picturePathName);
		}
		
		Log.d(LOG_TAG, "END   getHashesForAllPictures");
		return result;
	}
}
