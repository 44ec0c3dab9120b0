/*
 * Downloads a language's ZIP archive of audio tracks, unpacks it into a temporary folder, imports
 * the tracks and pins the language in the user's preferences, with a progress dialog on screen
 * throughout. onCreate reads the "LanguageId" extra and starts the inner task at once. The task's
 * background run removes leftovers, then downloads, expands and imports in that order, stopping at
 * the first failure. Each stage publishes a stage code as the third progress value, which
 * onProgressUpdate maps to a dialog title. The temporary ZIP and folder are deleted at the end of
 * the background run, and again on cancel or failure.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

@SuppressLint("UseCompatLoadingForDrawables")
public class DownloadLanguageActivity extends ActivityBase {
	private static final String LOG_TAG = "DownloadLanguageActivity";

	private DownloadLanguageZipFileTask mDownloadLanguageZipFileTask;

    @SuppressLint("InflateParams")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		
		// Set ahead of super.onCreate so the setting is already in place when the base class's
		// onCreate runs.
		this.setLeftDrawerFeatureEnabled(false);
		
		super.onCreate(savedInstanceState);

		// content_frame has to exist once super.onCreate returns; this screen's own layout is
		// inflated into it rather than set as the content view.
		FrameLayout contentFrame = (FrameLayout)this.findViewById(R.id.content_frame);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_download_language, contentFrame);
		
		Intent intent = this.getIntent();

		// If the extra is missing this is null, and the paths built in onPreExecute become
		// "...null.zip" and "...null".
		String languageId = intent.getStringExtra("LanguageId");
		
		this.mDownloadLanguageZipFileTask = new DownloadLanguageZipFileTask(this, languageId);
		this.mDownloadLanguageZipFileTask.executeConcurrently();
		
		// Keeps the display awake while the download, expansion and import run, which can take a
		// long time.
		contentFrame.setKeepScreenOn(true);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		
		// Dialogs are dismissed only when the activity is really going away; the task itself is
		// not cancelled here.
		if (this.isFinishing()) {
			if (this.mDownloadLanguageZipFileTask != null) {
				this.mDownloadLanguageZipFileTask.onActivityStopping();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Takes no input, publishes Long progress values (current, max and an optional stage code) and
	 * returns whether every step succeeded.
	 */
	private class DownloadLanguageZipFileTask extends ConcurrentAsyncTask<Void, Long, Boolean> {
        private Activity mCallerActivity;
        private String mLanguageId;
        private ProgressDialog mProgressDialog;
        /**
         * Built in onPreExecute from the temp path and the language id, so for id "fr" this is the
         * temp path followed by "fr.zip", and the folder below is the same path without ".zip".
         */
        private String mFullZipFileName;
        private String mFullTrackFilesFolderName;
        private String mLanguageName;
        private int mNumTracks;
        /**
         * Last current byte count from the downloader; it is stored quietly and only published
         * together with a max value.
         */
        private long mSaveCurrProgress = 0;
        
        /**
         * Holds either the cancel-confirmation dialog or the error dialog; null when neither is
         * showing, so the button handlers can dismiss it.
         */
        private AlertDialog mAlertDialog;

        public DownloadLanguageZipFileTask(Activity callerActivity, String languageId) {
            super();

            this.mCallerActivity = callerActivity;
            this.mLanguageId = languageId;
            // Created in the constructor on the UI thread, so onPreExecute only has to configure
            // and show it.
            this.mProgressDialog = new ProgressDialog(this.mCallerActivity);
        }

		/**
		 * Dismisses the dialogs without stopping the background work; onProgressUpdate then skips
		 * updates because mProgressDialog is null.
		 */
		public void onActivityStopping() {
            this.cancelDialogIfNotNull(this.mProgressDialog);
            this.mProgressDialog = null;

            this.cancelDialogIfNotNull(this.mAlertDialog);
            this.mAlertDialog = null;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        protected void onPreExecute() {
        	// Both paths are set here, before doInBackground reads them in the delete, download
        	// and expand steps.
        	this.mFullZipFileName = FileLayoutCreator.createTempFilePath() + mLanguageId + ".zip";
        	this.mFullTrackFilesFolderName = FileLayoutCreator.createTempFilePath() + mLanguageId;
        	
            this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.mProgressDialog.setTitle(R.string.activity_download_language_downloading_language);
            
            this.mProgressDialog.setCancelable(true);
            this.mProgressDialog.setCanceledOnTouchOutside(false);
            this.mProgressDialog.setIndeterminate(false);

            this.mProgressDialog.setProgressDrawable(ContextCompat.getDrawable(this.mCallerActivity, R.drawable.progress_horizontal));
            
            this.mProgressDialog.setProgress(0);
            // The max stays 0 until the download size is known; the number format adds digit
            // grouping, so 1234 of 5678 shows as "1,234/5,678".
            this.mProgressDialog.setMax(0);
            this.mProgressDialog.setProgressNumberFormat("%1$,d/%2$,d");
            this.mProgressDialog.show();

            // Back cancels the dialog, since it is cancelable but ignores outside touches, and
            // this listener turns that into a confirmation prompt instead of stopping.
            this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mCallerActivity);

                    builder.setCancelable(false);

                    builder.setMessage(R.string.loading_cancel_dialog_message);

                    builder.setNegativeButton(R.string.loading_cancel_dialog_continue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                	// Continue re-shows the progress dialog that the cancel had
                                	// dismissed; the background work never paused.
                                	mProgressDialog.show();
                                    
                                    mAlertDialog.dismiss();
                                    mAlertDialog = null;
                                }
                            });

                    builder.setPositiveButton(R.string.loading_cancel_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Requests cancellation with interruption, then leaves the
                                    // screen through onBackPressed; the ProgressUpdater checks
                                    // isCancelled so the download can stop early.
                                    cancel(true);

                                    mAlertDialog.dismiss();
                                    mAlertDialog = null;

                                    mCallerActivity.onBackPressed();
                                }
                            });

                    mAlertDialog = builder.show();
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	// Save the language name
        	this.getLanguageName();
        	
        	// Delete the ZIP file and the folder if they already exist
        	this.deleteTheZipFile();
        	// Leftovers from an earlier run are removed first so old files can't be counted in
        	// mNumTracks or imported.
        	this.deleteTheFolder();
        	
        	// Short-circuit evaluation: a failed download skips expansion and import, and a failed
        	// expansion skips import.
        	boolean success = this.downloadZipFile() && this.expandZipFileIntoFolder() && this.importTracksFromFolder();
        	
        	// Runs whatever the outcome, so on success nothing remains for onPostExecute to
        	// delete.
        	this.tidyUp();
        	
        	return success;
        }
        
        private void getLanguageName() {
            this.mLanguageName = StringCache.getLanguageName(getApplicationContext(), this.mLanguageId);

            // Negative current and max leave the bar unchanged; stage 0 only sets the action bar
            // subtitle to the language name.
            this.publishProgress(-1L, -1L, 0L);
        }
        
        private boolean downloadZipFile() {
            String downloadFromPath;

            this.publishProgress(-1L, -1L, 1L);
        	            
            // "HI" picks the mp3 folder and any other value picks mp3-low, e.g. the archives path
            // followed by "language/mp3-low/fr.zip".
            if (UserPreferences.getInstance().getAudioContentQuality().equals("HI")) {
                downloadFromPath = UserPreferences.getInstance().getArchivesPath() + "language/mp3/" + mLanguageId + ".zip";
            }
            else {
                downloadFromPath = UserPreferences.getInstance().getArchivesPath() + "language/mp3-low/" +  mLanguageId + ".zip";
            }

            // Create the layout just in time
            FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());
            
            // Current byte counts are only stored; each reported max publishes the saved current
            // with it under stage 1, and onProgressUpdate converts these to KiB.
            ProgressUpdater progressUpdater = new ProgressUpdater() {
                @Override
                public boolean isCancelled() {
                    return DownloadLanguageZipFileTask.this.isCancelled();
                }

                @Override
                public void setProgressCurr(long progressCurr) { mSaveCurrProgress = progressCurr; }

                @Override
                public void setProgressMax(long progressMax) {
                    DownloadLanguageZipFileTask.this.publishProgress(mSaveCurrProgress, progressMax, 1L);
                }

                @Override
                public void setProgressCurr(int progressCurr) { this.setProgressCurr((long)progressCurr); }

                @Override
                public void setProgressMax(int progressMax) { this.setProgressMax((long)progressMax); }
            };

			// The result decides whether expansion runs.
			return Utility.downloadFromUrlToFile(downloadFromPath, this.mFullZipFileName, HttpRequestType.LANGUAGE_ZIP, true, progressUpdater);
        }
        
        private boolean expandZipFileIntoFolder() {
            // Stage 2 switches the dialog title to decompressing.
            this.publishProgress(-1L, -1L, 2L);

        	// Expand the ZIP file into a folder
        	File trackFilesFolder = new File(this.mFullTrackFilesFolderName);
        	
	        try (ZipFile zipFile = new ZipFile(new File(this.mFullZipFileName))) {
	            
                // The first pass only counts entries, so the second pass can publish a fixed
                // total.
                int numEntries = 0;
	            
            	Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
            	
                while (zipFileEntries.hasMoreElements()) {
                	ZipEntry zipEntry = zipFileEntries.nextElement();
                	
                	++numEntries;
                }
                
            	zipFileEntries = zipFile.getEntries();
            	
            	// Publishes two values with no stage code, so no title change or KiB division
            	// happens; the 3rd of 10 entries shows as 3/10.
            	for (int k = 0; zipFileEntries.hasMoreElements(); ++k) {
                    this.publishProgress((long)k + 1, (long)numEntries);
                                                   	
                	ZipEntry zipEntry = zipFileEntries.nextElement();
                	
            		Utility.getZipEntryAsFile(zipFile, zipEntry.getName(), trackFilesFolder);
                }
            	
            	zipFile.close();
            }
	        catch (ZipException zipException) {
	            Log.e(LOG_TAG, "caught ZIPException: " + zipException.getMessage());
	            return false;
	        }
	        catch (IOException ioException) {
	            Log.e(LOG_TAG, "caught IOException: " + ioException.getMessage());
	            return false;
	        }
	        
        	// Only .mp3 files are counted; the number appears in the stage-3 title.
        	this.mNumTracks = Utility.filesInDirectoryWithExtension(trackFilesFolder, ".mp3").size();
        	
        	return true;
        }
        
        private boolean importTracksFromFolder() {
            // Stage 3 sets the importing title using mNumTracks, which the expand step has just
            // filled in.
            this.publishProgress(-1L, -1L, 3L);

        	// The hashes of all pictures are collected once, before the import, and passed to it.
        	HashMap<String, String> pictureIdHashes = ImportCommon.getHashesForAllPictures();
        	        	
            // doOnePath reports success with true; its per-file progress is forwarded as plain
            // current/total pairs.
            boolean failed = !ImportCommon.doOnePath(new File(this.mFullTrackFilesFolderName), pictureIdHashes, true, false, new ImportCommon.ProgressUpdater() {
                @Override
                public void publishProgress(int fileNum, int fileTotal) {
                	DownloadLanguageZipFileTask.this.publishProgress((long)fileNum, (long)fileTotal);
                }
    			
                @Override
    			public boolean isCancelled() {
                	return DownloadLanguageZipFileTask.this.isCancelled();
    			}
    			
                @Override
                public void onFileImported() {
    			}
        	});
        	
            if (!failed) {
            	// If it worked, add the language to the list of pinned languages
            	
            	UserPreferencesV2 preferences = UserPreferencesV2.getInstance();
            	
            	ArrayList<String> pinnedLanguages = preferences.getPinnedLanguages();
            	
            	// Avoids adding the same language twice before the list is saved back.
            	if (!pinnedLanguages.contains(this.mLanguageId)) {
            		pinnedLanguages.add(this.mLanguageId);
            	}
            	
            	preferences.setPinnedLanguages(pinnedLanguages);
            }
        	        	
        	return !failed;
        }
        
        private void tidyUp() {
        	this.deleteTheZipFile();
        	this.deleteTheFolder();
        }

        @Override
        protected void onCancelled() {
            this.cancelDialogIfNotNull(this.mProgressDialog);
            this.mProgressDialog = null;

            Log.d(LOG_TAG, "Cancelled download of ZIP file for language: " + this.mLanguageId);
            
            this.tidyUp();
        }

        @Override
        protected void onPostExecute(Boolean response) {
        	// Cleared so onDestroy no longer reaches this finished task.
        	DownloadLanguageActivity.this.mDownloadLanguageZipFileTask = null;

            this.cancelDialogIfNotNull(this.mProgressDialog);
            this.mProgressDialog = null;

            if (this.isCancelled()) {
                Log.d(LOG_TAG, "Cancelled download of ZIP file for language: " + this.mLanguageId);
                
                this.tidyUp();
                
                DownloadLanguageActivity.this.finish();
            }
            else if (response) {
                Log.d(LOG_TAG, "Download succeeded for ZIP file for language: " + this.mLanguageId);
                
                // We've already deleted the ZIP file -- no need to do it again...
                
            	DownloadLanguageActivity.this.finish();
            }
            else {
            	// Temporary files are removed before the error is shown, because the user leaves
            	// the screen from that dialog.
            	this.tidyUp();
            	
            	// Otherwise, tell the user what happened
            	
            	String errorMessage;
            	
            	// Every failure, including ZIP or import errors, gets one of these two messages,
            	// chosen only by whether a network is connected.
            	if (!NetworkConnectivity.networkIsConnected(this.mCallerActivity)) {
            		Log.d(LOG_TAG, "Download failed (no network) for ZIP file for language: " + this.mLanguageId);
                	
                	errorMessage = DownloadLanguageActivity.this.getString(R.string.error_no_valid_network);
                }
                else {
                	Log.d(LOG_TAG, "Download failed for ZIP file for language: " + this.mLanguageId);
                	
                	errorMessage = DownloadLanguageActivity.this.getString(R.string.error_dropped_connection);
                }
            	
                AlertDialog.Builder builder = new AlertDialog.Builder(this.mCallerActivity);

                builder.setCancelable(false);

                builder.setMessage(errorMessage);

                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
							@Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                                
            		            DownloadLanguageActivity.this.finish();
                            }
                        });

                // Kept so its OK button and onActivityStopping can dismiss it.
                this.mAlertDialog = builder.show();
            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
        	// Null after onActivityStopping, onCancelled or onPostExecute, so late updates are
        	// dropped.
        	if (this.mProgressDialog != null) {
	        	if (progress[0] >= 0) {
	        		// Stage-1 values are bytes and are divided into KiB so the int cast fits for
	        		// large files, e.g. 5,242,880 bytes becomes 5120.
	        		if ((progress.length > 2) && (progress[2] == 1L)) {
	        			progress[0] = progress[0] / (long)1024;
	        		}
	        		
		        	this.mProgressDialog.setProgress((int)(long)progress[0]);
	        	}
	        	
	        	if (progress[1] >= 0) {
	        		if ((progress.length > 2) && (progress[2] == 1L)) {
	        			progress[1] = progress[1] / (long)1024;
	        		}
	        			     		
		        	this.mProgressDialog.setMax((int)(long)progress[1]);
	        	}
	        	
	        	// Update the title
	        	
	        	if (progress.length > 2) {
	        		// Only three-value updates change titles; two-value progress from expansion
	        		// and import leaves the title alone.
	        		switch ((int)(long)progress[2]) {
	        		case 0:
	        		{
	        			getSupportActionBar().setSubtitle(this.mLanguageName);
	        			break;
	        		}
	        		case 1:	// Downloading
					{
						String newAlertDialogTitle;

						// progress[1] has already been cut to KiB here, so it is multiplied back,
						// dropping any remainder: 5,243,000 bytes becomes 5120 KiB and is then
						// shown as 5,242,880 bytes.
						if (progress[1] > 0) {
							newAlertDialogTitle = String.format(
									getString(R.string.activity_download_language_downloading_language),
									Utility.formatProgramOrTrackSize(getApplicationContext(), progress[1] * 1024));
						}
						else {
							// Before any max has been reported there is no size to show yet.
							newAlertDialogTitle = getString(R.string.loading_please_wait);
						}

						this.mProgressDialog.setTitle(newAlertDialogTitle);
						break;
	        		}
	        		case 2:	// Decompressing
					{
						this.mProgressDialog.setTitle(R.string.activity_download_language_decompressing_language);
						break;
	        		}
	        		case 3: // Importing
					{
						String newAlertDialogTitle = String.format(
                                getString(R.string.activity_download_language_importing_tracks),
                                this.mNumTracks);

						this.mProgressDialog.setTitle(newAlertDialogTitle);
						break;
	        		}
					}
				}
			}
        }
        
        private void deleteTheZipFile() {
    		File zipFile = new File(this.mFullZipFileName);
    		
    		// The delete result is ignored, so a missing file is not an error.
    		zipFile.delete();
        }
        
        private void deleteTheFolder() {
            // The contents are removed first so that the folder is already empty when it is
            // deleted itself.
            Utility.deleteFilesAndFoldersInFolder(this.mFullTrackFilesFolderName);
            Utility.deleteFolder(this.mFullTrackFilesFolderName);
        }

        /**
         * Takes AlertDialog so it also serves the ProgressDialog, which is a subclass; dismissing
         * a dialog whose window is gone can throw IllegalArgumentException.
         */
        private void cancelDialogIfNotNull(AlertDialog alertDialog) {
            if (alertDialog != null) {
                try {
                    alertDialog.dismiss();
                }
                catch (IllegalArgumentException e) {
                    // Absorb the exception to avoid a crash
                }
            }
        }
    }
}
