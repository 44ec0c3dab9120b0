package net.landerio.fivefishv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.database.parsers.ProgramParser;
import net.landerio.fivefish.global.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessImportFileActivity extends ActivityBase
{
	private static final String LOG_TAG = "ProcessImportFileActivity";

	/**
	 * Ordered steps of the import, each mapped by displayUiElementsForPhase to the views it shows.
	 * The phase only moves forward: permission (Lollipop and later only), scanning, confirming,
	 * processing, summary.
	 */
	private enum ImportPhase
	{
		phasePermission,
		phaseScanning,
		phaseConfirming,
		phaseProcessing,
		phaseSummary
	}

	/**
	 * One accepted package found by scanning. Processing reads it back through mFileRef, which is
	 * a file path or a document ID under mDocUriTree depending on API level.
	 */
	public static class ImportFile
	{
		String mFileRef; // path if API<Lollipop, document_id otherwise
		/**
		 * Count of non-directory entries. It is summed across packages to give the processing
		 * progress bar its maximum.
		 */
		int mNumFileEntries;
		/**
		 * Raw text of the package's 5fish.json. It is never empty for an entry in mImportFiles,
		 * because addImportFileIfValid skips empty manifests.
		 */
		String mManifestContents;
	}

	private ImportPhase mImportPhase;
	/**
	 * Set in onStop and cleared in onStart. Task callbacks check it so they do not touch views or
	 * show dialogs while the activity is stopped.
	 */
	private boolean mActivityHasStopped = false;
	/**
	 * Holds a task's onPostExecute when the task finished while the activity was stopped. The next
	 * onStart runs it once.
	 */
	private Runnable mPendingCompletion;
	/**
	 * Written by the scanning task on its background thread and read by the processing task.
	 * Processing can only start from the confirm buttons, which appear after scanning has
	 * finished.
	 */
	private ArrayList<ImportFile> mImportFiles;

	private TextView mScanningPhaseTextView;
	private TextView mProcessingPhaseTextView;
	private LinearLayout mButtonsLayout;
	private LinearLayout mProgressLayout;
	private ProgressBar mProgressBar;
	private CheckedTextView mDeleteAfterCtv;
	/**
	 * Initial state of the checkbox. It is overwritten from the checkbox when processing starts;
	 * when true, each package that imports without an exception is deleted from its source.
	 */
	private boolean mDeleteFilesAfterProcessing = true;

	//////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(LOG_TAG, "onCreate");

		super.onCreate(savedInstanceState);

		// The import layout is inflated into the base_content frame, which is looked up after
		// super.onCreate has run.
		FrameLayout contentFl = (FrameLayout)findViewById(R.id.base_content);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_process_import_file, contentFl);

		mScanningPhaseTextView = (TextView)findViewById(R.id.tv_scanning_phase);
		mProcessingPhaseTextView = (TextView)findViewById(R.id.tv_processing_phase);
		mButtonsLayout = (LinearLayout)findViewById(R.id.buttons_layout);
		mProgressLayout = (LinearLayout)findViewById(R.id.progress_layout);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		mDeleteAfterCtv = (CheckedTextView)findViewById(R.id.ctv_delete_after);
		mDeleteAfterCtv.setChecked(mDeleteFilesAfterProcessing);

		// Lollipop and later must get a folder grant from the document-tree picker before
		// scanning. Earlier versions start scanning the Downloads directory straight away.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			mImportPhase = ImportPhase.phasePermission;
			displayUiElementsForPhase();
			displayStorageFrameworkExplanationDialog();
		}
		else
		{
			mImportPhase = ImportPhase.phaseScanning;
			displayUiElementsForPhase();

			ImportFileScanningTask task = new ImportFileScanningTask();
			task.executeConcurrently();
		}
	}

	/**
	 * Every phase sets the same four views. Keep-screen-on is enabled only for scanning and
	 * processing, the two phases with a running background task and a visible progress bar.
	 */
	private void displayUiElementsForPhase()
	{
		Log.d(LOG_TAG, "Phase: " + mImportPhase.toString());

		switch (mImportPhase)
		{
			case phasePermission :
				mScanningPhaseTextView.setVisibility(View.GONE);
				mProcessingPhaseTextView.setVisibility(View.GONE);
				mButtonsLayout.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);
				mProgressLayout.setKeepScreenOn(false);
				break;
			case phaseScanning :
				mScanningPhaseTextView.setVisibility(View.VISIBLE);
				mProcessingPhaseTextView.setVisibility(View.GONE);
				mButtonsLayout.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.VISIBLE);
				mProgressLayout.setKeepScreenOn(true);
				break;
			case phaseConfirming :
				mScanningPhaseTextView.setVisibility(View.GONE);
				mProcessingPhaseTextView.setVisibility(View.GONE);
				mButtonsLayout.setVisibility(View.VISIBLE);
				mProgressLayout.setVisibility(View.GONE);
				mProgressLayout.setKeepScreenOn(false);
				break;
			case phaseProcessing :
				mScanningPhaseTextView.setVisibility(View.GONE);
				mProcessingPhaseTextView.setVisibility(View.VISIBLE);
				mButtonsLayout.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.VISIBLE);
				mProgressLayout.setKeepScreenOn(true);
				break;
			case phaseSummary :
				mScanningPhaseTextView.setVisibility(View.GONE);
				mProcessingPhaseTextView.setVisibility(View.GONE);
				mButtonsLayout.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);
				mProgressLayout.setKeepScreenOn(false);
				break;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume()
	{
		Log.d(LOG_TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.d(LOG_TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		Log.d(LOG_TAG, "onStart");
		super.onStart();
		// The stopped flag is cleared before the pending completion runs, because that completion
		// re-enters onPostExecute, which checks mActivityHasStopped. The field is nulled before
		// running so the same completion cannot be replayed.
		mActivityHasStopped = false;
		if (mPendingCompletion != null)
		{
			Runnable pendingCompletion = mPendingCompletion;
			mPendingCompletion = null;
			pendingCompletion.run();
		}
	}

	@Override
	protected void onStop()
	{
		Log.d(LOG_TAG, "onStop");
		super.onStop();
		mActivityHasStopped = true;
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public void onBackPressed()
	{
		Log.d(LOG_TAG, "onBackPressed");

		// Back is honoured only while the confirm buttons are shown, which happens only in the
		// confirming phase. In every other phase the press is ignored.
		if (mButtonsLayout.getVisibility() == View.VISIBLE)
		{
			super.onBackPressed();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	public void onClickDeleteAfter(View view)
	{
		mDeleteAfterCtv.toggle();
	}

	public void doCmdProcessNow(View v)
	{
		Log.d(LOG_TAG, "doCmdProcessNow");

		// The checkbox state is copied here once, so toggling it later has no effect on the
		// running task.
		mDeleteFilesAfterProcessing = mDeleteAfterCtv.isChecked();
		mImportPhase = ImportPhase.phaseProcessing;
		displayUiElementsForPhase();

		// Works over the mImportFiles list built by the scanning task.
		ImportFileProcessingTask task = new ImportFileProcessingTask();
		task.executeConcurrently();
	}

	public void doCmdProcessLater(View v)
	{
		Log.d(LOG_TAG, "doCmdProcessLater");
		finish();
	}

	//////////////////////////////////////////////////////////////////////////
	private void displayStorageFrameworkExplanationDialog()
	{
		// The dialog cannot be cancelled, so the only way out is OK, which opens the folder
		// picker. Backing out of the picker then finishes the activity through onActivityResult.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.cs_pt_storage_permission_title));
		builder.setMessage(getString(R.string.cs_pt_storage_permission_message));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.cs_shared_OK),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// A hint for where the picker opens: the downloads provider's tree. The user
					// may still choose any folder.
					Uri initialUri = Uri.parse("content://com.android.providers.downloads.documents/tree/downloads");
					chooseDirectoryToSearchForImportFiles(initialUri);
				}
			});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The title depends only on whether any package failed. The message reports the number of
	 * programs imported across all packages, and OK closes the activity.
	 */
	private void displayCompletionDialog(boolean exceptionDuringImport, int numProgramsImported)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(exceptionDuringImport ? R.string.cs_pt_error_title : R.string.cs_pt_import_complete_title));
		builder.setMessage(getString(R.string.cs_pt_import_complete_message, numProgramsImported));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.cs_shared_OK),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	//////////////////////////////////////////////////////////////////////////
	private static final int REQUEST_CODE_STORAGE_ACCESS = 100;

	/**
	 * Children-listing URI of the chosen tree. Scanning queries it for files, and processing
	 * builds per-document URIs from it plus an ImportFile's mFileRef.
	 */
	private Uri mDocUriTree;

	//////////////////////////////////////////////////////////////////////////
	private void chooseDirectoryToSearchForImportFiles(Uri initialUri)
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// Write permission is requested along with the tree grant. deleteDocument in doOneFile
		// later writes through this tree when deletion is enabled.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		if (initialUri != null)
		{
			Log.d(LOG_TAG, "initialUri=" + initialUri.toString());
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
		}

		startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		if (requestCode == REQUEST_CODE_STORAGE_ACCESS)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Uri treeUri = null;

				if (resultData != null)
				{
					treeUri = resultData.getData();

					// Turns the picked tree URI into a children URI for the tree's root document.
					// The scanner's query on it lists only direct children, not the contents of
					// subfolders.
					String documentId = DocumentsContract.getTreeDocumentId(treeUri);
					mDocUriTree = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);

					Log.d(LOG_TAG, "treeUri="+treeUri.toString());
					Log.d(LOG_TAG, "mDocUriTree="+mDocUriTree.toString());

					mImportPhase = ImportPhase.phaseScanning;
					displayUiElementsForPhase();

					ImportFileScanningTask task = new ImportFileScanningTask();
					task.executeConcurrently();
				}
			}
			else
			{
				// Any result other than OK, such as the user backing out of the picker, ends the
				// import.
				finish();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	private class ImportFileScanningTask
		extends ConcurrentAsyncTask<Void, Integer, Boolean>
	{
		/**
		 * Running sum of compressed entry sizes read during the second pass, accumulated across
		 * all packages. Progress is shown against mNumBytesTotal from the first pass.
		 */
		private int mNumBytesSoFar;
		private int mNumBytesTotal;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The finder chosen here mirrors the branch in onCreate: file paths below Lollipop,
			// document IDs under mDocUriTree otherwise.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				mImportFiles = findImportFiles();
			}
			else
			{
				mImportFiles = findImportFilesUsingStorageFramework(
					ProcessImportFileActivity.this, mDocUriTree);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Boolean bool)
		{
			Log.d(LOG_TAG, "ImportFileProcessingTask.onPostExecute");

			// When the activity is stopped, this same method is re-invoked later from onStart
			// through mPendingCompletion with a null argument, which it does not use.
			if (mActivityHasStopped == false)
			{
				// If no package was accepted, a toast explains this and the activity finishes.
				if (mImportFiles.size() == 0)
				{
					Toast.makeText(getApplicationContext(),
						getString(R.string.cs_pt_no_files_found), Toast.LENGTH_LONG).show();
					finish();
				}

				mImportPhase = ImportPhase.phaseConfirming;
				displayUiElementsForPhase();
			}
			else
			{
				mPendingCompletion = new Runnable()
				{
					@Override
					public void run()
					{
						onPostExecute(null);
					}
				};
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			if (mActivityHasStopped == false)
			{
				// Progress arrives as (current, max). setMax runs first so the current value is
				// measured against the new maximum.
				mProgressBar.setMax(progress[1]);
				mProgressBar.setProgress(progress[0]);
			}
		}

		//////////////////////////////////////////////////////////////////////////
		private ArrayList<ImportFile> findImportFiles()
		{
			ArrayList<ImportFile> ret = new ArrayList<ImportFile>();

			// Searches the public Downloads directory for zip files through Utility, and opens
			// only those whose names begin with GRN.
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			ArrayList<File> files = Utility.filesInDirectoryWithExtension(dir, "zip");
			for (File file : files)
			{
				if (file.isFile() && file.getName().startsWith("GRN"))
				{
					Log.d(LOG_TAG, "Found ZIPfile: " + file.getAbsolutePath());

					String manifestContents = "";
					try
					{
						ZipFile zipFile = new ZipFile(file);
						try
						{
							// The manifest text comes from the 5fish.json entry. An IOException
							// leaves it empty, and addImportFileIfValid then rejects the package.
							manifestContents = Utility.getZipEntryAsString(zipFile, "5fish.json");
						}
						finally
						{
							zipFile.close();
						}
					}
					catch (IOException ex)
					{
						Log.w(LOG_TAG, "findImportFiles: getZipEntryAsString threw exception: " + ex.getMessage());
						manifestContents = "";
					}

					// The entry count comes from opening the zip a second time. It is 0 if that
					// open fails.
					int numFileEntries = getNumberOfFileEntriesInZipFile(file.getPath());
					addImportFileIfValid(manifestContents, file.getPath(), numFileEntries, ret);
				}
			}

			return ret;
		}

		// -- version check -----------------------------------------------------
		private void addImportFileIfValid(String mManifestContents, String mFileRef,
			int mNumFileEntries, ArrayList<ImportFile> ret)
		{
			// Accepts a package when its manifest's version_codes array has an entry whose app
			// code is at least this app's version code. Failing that, it accepts when this app is
			// newer than every listed app code. Example with app code 50: entries 30 and 60 accept
			// at 60; entries 30 and 40 accept through the fallback, since 50 > 40; an empty array
			// leaves the max at 0 and rejects. Empty manifests are skipped, and any JSON error is
			// only logged, so such a package never reaches ret.
			if (mManifestContents.length() > 0)
			{
				try
				{
					int appVersionCode = FivefishV2Application.getInstance().getAppVersionCode();
					JSONObject jsonObj = new JSONObject(mManifestContents);
					JSONArray jsonVersionCodes = jsonObj.getJSONArray("version_codes");

					boolean groupFound = false;
					int maxAppVersionCode = 0;
					for (int j = 0; j < jsonVersionCodes.length(); j++)
					{
						JSONObject jsonVersionCode = (JSONObject)jsonVersionCodes.get(j);
						int jsonAppVersionCode = jsonVersionCode.getInt("app");
						// grn_api is only logged here. doOneFile reads it again to choose which
						// program JSON files to parse.
						int jsonGrnApiVersionCode = jsonVersionCode.getInt("grn_api");

						Log.d(LOG_TAG, "appVersion=" + jsonAppVersionCode + ", jsonVersion=" + jsonGrnApiVersionCode);
						if (jsonAppVersionCode >= appVersionCode)
						{
							groupFound = true;
							break;
						}
						else if (jsonAppVersionCode > maxAppVersionCode)
							maxAppVersionCode = jsonAppVersionCode;
					}
					// groupFound is false and (app versionCode > max) -> fallback procedure allowing import
					if (groupFound == false && (appVersionCode > maxAppVersionCode) && (maxAppVersionCode > 0))
						groupFound = true;

					if (groupFound)
					{
						ImportFile importFile = new ImportFile();
						importFile.mFileRef = mFileRef;
						importFile.mNumFileEntries = mNumFileEntries;
						importFile.mManifestContents = mManifestContents;
						ret.add(importFile);
					}
				}
				catch (Exception ex)
				{
					Log.e(LOG_TAG, "Malformed JSON");
				}
			}
		}

		//////////////////////////////////////////////////////////////////////////
		public ArrayList<ImportFile> findImportFilesUsingStorageFramework(Context context, Uri docUriTree)
		{
			ArrayList<ImportFile> ret = new ArrayList<ImportFile>();

			// -- first pass totals the bytes for the progress bar, second pass reads the files --------
			mNumBytesSoFar = 0;
			mNumBytesTotal = 0;
			// Publishing (0, 1) resets the bar with a nonzero max before the first pass, which
			// reports no progress of its own.
			publishProgress(0, 1);

			for (int pass = 1; pass <= 2; pass++)
			{
				// Each pass queries the children URI afresh. Both passes therefore walk the
				// listing as it stands at the time of each query.
				ContentResolver contentResolver = context.getContentResolver();
				Cursor docChildCursor = contentResolver.query(docUriTree, null, null,null, null);

				if (docChildCursor.moveToFirst())
				{
					do
					{
						int displayNameIndex = docChildCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
						int documentIdIndex = docChildCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
						int mimeTypeIndex = docChildCursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);

						String displayName = docChildCursor.getString(displayNameIndex);
						String documentId = docChildCursor.getString(documentIdIndex);
						String mimeType = docChildCursor.getString(mimeTypeIndex);

						// Directories are skipped and not descended into. A file must have MIME
						// type application/zip and a display name starting with GRN.
						if (mimeType.equalsIgnoreCase(DocumentsContract.Document.MIME_TYPE_DIR) == false)
						{
							if (     (mimeType.equalsIgnoreCase("application/zip"))
							      && (displayName.startsWith("GRN")) )
							{
								Log.d(LOG_TAG, "Found ZIPfile: " + displayName);

								Uri docUri = DocumentsContract.buildDocumentUriUsingTree(docUriTree, documentId);
								switch (pass)
								{
									case 1 :
										// Adds each package's document length to the total that
										// pass 2 measures progress against.
										long byteCount = Utility.getLengthOfSfDocument(context, docUri);
										mNumBytesTotal += (int)byteCount;
										break;
									case 2 :
										// connecting again using stream and counting files (notably: decompressing!)
										ManifestAndCountResult mcr =
											getManifestFileAndCountEntriesInZipFileUsingStorageFramework(
												context, docUri);
										int numFileEntries = mcr.mNumFileEntries;

										// The document ID, not a URI, is stored as mFileRef.
										// Processing rebuilds the URI with
										// buildDocumentUriUsingTree.
										addImportFileIfValid(mcr.mManifestContents, documentId, numFileEntries, ret);
										break;
								}
							}
						}
					}
					while (docChildCursor.moveToNext());
				}

				docChildCursor.close();
			}

			return ret;
		}

		//////////////////////////////////////////////////////////////////////////
		private class ManifestAndCountResult
		{
			/**
			 * Stays an empty string when the zip has no root-level 5fish.json or reading failed
			 * before that entry.
			 */
			public String mManifestContents;
			/**
			 * Counts non-directory entries seen before the stream ended or failed.
			 */
			public int mNumFileEntries;
		}

		private ManifestAndCountResult getManifestFileAndCountEntriesInZipFileUsingStorageFramework(
			Context context, Uri uri)
		{
			// Streams the whole zip once, because ZipInputStream reads forward only. Every entry
			// is counted and its compressed size added to progress, and the text of the 5fish.json
			// entry is captured when the stream reaches it. Any IOException is logged and whatever
			// was gathered up to that point is returned.
			ManifestAndCountResult ret = new ManifestAndCountResult();
			ret.mNumFileEntries = 0;
			ret.mManifestContents = "";

			InputStream inputStream = null;
			ZipInputStream zis = null;
			try
			{
				ContentResolver contentResolver = context.getContentResolver();

				inputStream = contentResolver.openInputStream(uri);
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				zis = new ZipInputStream(bis);

				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null)
				{
					Log.d(LOG_TAG,
						String.format("File: %s Size: %d", ze.getName(), ze.getSize()));
					mNumBytesSoFar += (int)ze.getCompressedSize();
					publishProgress(mNumBytesSoFar, mNumBytesTotal);

					if (ze.isDirectory() == false)
					{
						ret.mNumFileEntries++;
						// The match is on the full entry name, so the manifest must sit at the
						// zip's root.
						if (ze.getName().equals("5fish.json"))
						{
							ret.mManifestContents = Utility.getInputStreamAsString(zis);
						}
					}
				}

				zis.close();
				inputStream.close();
			}
			catch (IOException ex)
			{
				Log.e(LOG_TAG, "getManifestFileAndCountEntriesInZipFileUsingStorageFramework threw Exception: " + ex.getMessage());
				ex.printStackTrace();
			}
			finally
			{
				// The finally block also closes the streams on the exception path.
				Utility.closeQuietly(zis);
				Utility.closeQuietly(inputStream);
			}

			return ret;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	private class ImportFileProcessingTask
		extends ConcurrentAsyncTask<Void, Integer, Boolean>
	{
		/**
		 * Summed over all packages and shown in the completion dialog. Only packages that get
		 * through doOneFile without an exception add to it.
		 */
		private int mNumProgramsImported;
		/**
		 * Set when any package fails. Later packages still run; the flag only changes the
		 * completion dialog's title.
		 */
		private boolean mExceptionDuringImport;
		/**
		 * Total of non-directory entries across all packages, taken from the scan. It is the max
		 * for processing progress.
		 */
		private int mNumFilesToImport;
		/**
		 * Incremented once per extracted file by importOneRequiredFile, across all packages.
		 */
		private int mCurrFileIndex;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Resets the bar to 0 of 1 until the first file is extracted.
			publishProgress(0, 1);
			mNumFilesToImport = 0;
			mExceptionDuringImport = false;

			for (ImportFile importFile : mImportFiles)
				mNumFilesToImport += importFile.mNumFileEntries;

			mCurrFileIndex = 0;
			// Packages are processed one at a time, and each one catches its own errors inside
			// doOneFile.
			for (ImportFile importFile : mImportFiles)
				doOneFile(importFile);

			// Once all packages are done, empty subfolders left in the temp extraction folder are
			// removed.
			File dir = new File(FileLayoutCreator.createTempFilePath());
			Utility.removeEmptyFoldersFromDir(dir);

			return null;
		}

		@Override
		protected void onPostExecute(Boolean bool)
		{
			Log.d(LOG_TAG, "ImportFileProcessingTask.onPostExecute");
			// Deferred in the same way as the scanning task when the activity is stopped. Once
			// shown, the summary phase hides progress and the dialog decides when to finish.
			if (mActivityHasStopped == false)
			{
				mImportPhase = ImportPhase.phaseSummary;
				displayUiElementsForPhase();
				displayCompletionDialog(mExceptionDuringImport, mNumProgramsImported);
			}
			else
			{
				mPendingCompletion = new Runnable()
				{
					@Override
					public void run()
					{
						onPostExecute(null);
					}
				};
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			if (mActivityHasStopped == false)
			{
				mProgressBar.setMax(progress[1]);
				mProgressBar.setProgress(progress[0]);
			}
		}

		//////////////////////////////////////////////////////////////////////////
		private void doOneFile(ImportFile importFile)
		{
			// Imports one package in order: it repeats the manifest version check, collects
			// program IDs and picture names from the JSON entries, extracts and routes every file,
			// adds to the program count, and deletes the source package if requested. An exception
			// at any step skips the remaining steps for this package, including deletion, and sets
			// mExceptionDuringImport.
			try
			{
				int jsonVersion = 0;

				String manifestContents = importFile.mManifestContents;

				int appVersionCode = FivefishV2Application.getInstance().getAppVersionCode();
				JSONObject jsonObj = new JSONObject(manifestContents);
				JSONArray jsonVersionCodes = jsonObj.getJSONArray("version_codes");

				boolean groupFound = false;
				int maxAppVersionCode = 0;

				for (int j = 0; j < jsonVersionCodes.length(); j++)
				{
					JSONObject jsonVersionCode = (JSONObject)jsonVersionCodes.get(j);
					int jsonAppVersionCode = jsonVersionCode.getInt("app");
					// jsonVersion ends up as the grn_api of the entry that matched, or of the last
					// array entry when none matched. Example: entries {app 30, grn_api 2} and {app
					// 40, grn_api 3} with app code 50 take the fallback and use grn_api 3.
					jsonVersion = jsonVersionCode.getInt("grn_api");

					Log.d(LOG_TAG, "appVersion=" + jsonAppVersionCode + ", jsonVersion=" + jsonVersion);
					if (jsonAppVersionCode >= appVersionCode)
					{
						groupFound = true;
						break;
					}

					if (jsonAppVersionCode > maxAppVersionCode)
						maxAppVersionCode = jsonAppVersionCode;
				}

				// groupFound is false and (app versionCode > max) -> fallback procedure allowing import
				if (groupFound == false)
				{
					if ((appVersionCode > maxAppVersionCode) && (maxAppVersionCode > 0))
						groupFound = true;
				}

				// A rejection shows a toast and throws into this method's catch, so the package
				// counts as failed and is not deleted.
				if (groupFound == false)
				{
					// this runs on a background thread, so the toast must be posted to the UI thread
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(getApplicationContext(),
								getString(R.string.cs_pt_version_mismatch), Toast.LENGTH_LONG).show();
						}
					});
					throw new Exception("File version code does not match app version code");
				}

				ArrayList<String> programIds = new ArrayList<String>();
				ArrayList<String> pictureFileNames = new ArrayList<String>();

				// Both branches run the same two steps in order. The first step fills programIds
				// and pictureFileNames, which the second step needs to classify each extracted
				// file.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					// Here mFileRef is a file path.
					ZipFile zipFile = new ZipFile(new File(importFile.mFileRef));

					try
					{
						findProgramsInImportFile(zipFile, programIds, pictureFileNames, jsonVersion);
						importRequiredFiles(zipFile, programIds, pictureFileNames);
					}
					finally
					{
						zipFile.close();
					}
				}
				else
				{
					// Here mFileRef is a document ID. Each step reopens the document, because a
					// ZipInputStream can only be read forward once.
					Uri docUri = DocumentsContract.buildDocumentUriUsingTree(mDocUriTree, importFile.mFileRef);

					findProgramsInImportFileUsingStorageFramework(docUri, programIds, pictureFileNames, jsonVersion);
					importRequiredFilesUsingStorageFramework(docUri, programIds, pictureFileNames);
				}

				// Counts programs whose JSON parsed, whether or not any of their tracks were
				// imported.
				mNumProgramsImported += programIds.size();

				if (mDeleteFilesAfterProcessing)
				{
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
						new File(importFile.mFileRef).delete();
					else
					{
						Uri docUri = DocumentsContract.buildDocumentUriUsingTree(mDocUriTree, importFile.mFileRef);
						// Deleting through the document provider relies on the tree grant obtained
						// in onActivityResult.
						DocumentsContract.deleteDocument(getContentResolver(), docUri);
					}
				}
			}
			catch (Exception ex)
			{
				Log.w(LOG_TAG, "doOneFile: threw exception: " + ex.getMessage());

				mExceptionDuringImport = true;
			}
		}

		// -- API<Lollipop ------------------------------------------------------
		private void findProgramsInImportFile(ZipFile zipFile, ArrayList<String> programIds, ArrayList<String> pictureFileNames, int jsonVersion)
			throws IOException, JSONException
		{
			// Reads the text of every .json entry and passes all entries to processOneZipEntry,
			// which decides which of them are program feeds for jsonVersion.
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while(zipEntries.hasMoreElements())
			{
				ZipEntry entry = zipEntries.nextElement();
				String entryFullPath = entry.getName();

				String jsonString = null;
				if (entryFullPath.endsWith(".json"))
					jsonString = Utility.getZipEntryAsString(zipFile, entryFullPath);

				processOneZipEntry(entry, jsonVersion, jsonString, programIds, pictureFileNames);
			}
		}

		// -- API>=Lollipop -----------------------------------------------------
		private void findProgramsInImportFileUsingStorageFramework(Uri uri, ArrayList<String> programIds, ArrayList<String> pictureFileNames, int jsonVersion)
			throws IOException, JSONException
		{
			// Applies the same filtering as the ZipFile version, but the JSON text is read from
			// the stream while it sits on the current entry. It must therefore be consumed before
			// getNextEntry advances.
			try
			{
				ContentResolver contentResolver = ProcessImportFileActivity.this.getContentResolver();

				InputStream inputStream = contentResolver.openInputStream(uri);
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				ZipInputStream zis = new ZipInputStream(bis);

				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null)
				{
					String entryFullPath = entry.getName();

					Log.d(LOG_TAG,
						String.format("File: %s Size: %d", entryFullPath, entry.getSize()));

					String jsonString = null;
					if (entryFullPath.endsWith(".json"))
					{
						jsonString = Utility.getInputStreamAsString(zis);
					}

					processOneZipEntry(entry, jsonVersion, jsonString, programIds, pictureFileNames);
				}

				zis.close();
				inputStream.close();
			}
			catch (IOException ex)
			{
				// The IOException is logged and rethrown, so doOneFile marks the package as
				// failed.
				Log.e(LOG_TAG, "findProgramsInImportFileUsingStorageFramework threw Exception: " + ex.getMessage());
				throw ex;
			}
		}

		//////////////////////////////////////////////////////////////////////////
		private boolean processOneZipEntry(ZipEntry entry, int jsonVersion, String jsonString,
			ArrayList<String> programIds, ArrayList<String> pictureFileNames)
			throws JSONException
		{
			// Returns true only for a file entry inside some folder whose name is digits followed
			// by .<jsonVersion>.json; such entries are parsed and their ID added to programIds.
			// Example with jsonVersion 3: feeds/12345.3.json gives the name 12345.3.json, and the
			// ID is its first 12 - 5 - 2 = 5 characters, 12345. A root-level 12345.3.json has no
			// slash and is ignored, as is feeds/12345.2.json.
			if (entry.isDirectory())
				return false;

			// >>> extract name
			String entryFullPath = entry.getName();

			int idx = entryFullPath.lastIndexOf("/");
			if ( (idx < 0) || (idx > (entryFullPath.length() - 1)) )
				return false;

			String entryRelativePath = entryFullPath.substring(idx + 1);

			if (entryRelativePath.endsWith("." + jsonVersion + ".json") == false)
				return false;

			// <<< extract name

			// >>> extract Program ID
			String programId = entryRelativePath.substring(0, entryRelativePath.length() - 5 - ("." + jsonVersion).length());
			// Non-numeric names such as extra.3.json stop here.
			if (TextUtils.isDigitsOnly(programId) == false)
				return false;

			// <<< extract Program ID
			Log.d(LOG_TAG, "Parsing program: " + programId);
			// >>> parse JSON
			JSONObject jsonObj = new JSONObject(jsonString);
			// Any String[] the parser hands to this observer is taken as picture file names.
			// importOneRequiredFile later uses them to recognise pictures.
			Observer observer = new Observer()
			{
				@Override
				public void update(Observable observable, Object data)
				{
					if ( (observable instanceof ProgramParser) && (data instanceof String[]) )
					{
						List<String> names = new ArrayList<String>(Arrays.asList((String[])data));
						pictureFileNames.addAll(names);
					}
				}
			};
			// The parser instance is not kept; picture names reach pictureFileNames only through
			// the observer.
			new ProgramParser(jsonObj, "Import-", observer);
			// <<< parse JSON

			programIds.add(programId);
			return true;
		}

		//////////////////////////////////////////////////////////////////////////
		// API<Lollipop version
		private void importRequiredFiles(ZipFile zipFile, ArrayList<String> programIds,
			ArrayList<String> pictureFileNames)
			throws IOException
		{
			// The helper's DB lock is held for the whole extraction, so the Tracks updates and the
			// final downloaded-flag recalculation run without other holders of that lock
			// interleaving.
			FiveFishDatabaseHelper fiveFishDatabaseHelper = new FiveFishDatabaseHelper();

			synchronized (fiveFishDatabaseHelper.getDbLock())
			{
				SQLiteDatabase db = fiveFishDatabaseHelper.getReadableDatabase();

				Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
				while(zipEntries.hasMoreElements())
				{
					ZipEntry entry = zipEntries.nextElement();
					if (entry.isDirectory())
						continue;

					File tempDir = new File(FileLayoutCreator.createTempFilePath());
					// Each entry name is resolved against the temp folder. Names that canonicalise
					// outside it, such as ../x, are skipped before extraction.
					if (isInsideFolder(tempDir, new File(tempDir, entry.getName())) == false)
					{
						Log.w(LOG_TAG, "Skipping zip entry outside temp folder: " + entry.getName());
						continue;
					}

					// >>> extract name
					String srcFilePathAndName = this.extractToTempFilesFolder(zipFile, entry.getName());
					// <<< extract name

					this.importOneRequiredFile(db, srcFilePathAndName, programIds, pictureFileNames);
				}

				// Runs after every entry has been handled, and closes the database.
				finalizeImportAndCloseDb(db);
			}
		}

		// Storage Framework version
		private void importRequiredFilesUsingStorageFramework(Uri uri, ArrayList<String> programIds,
			ArrayList<String> pictureFileNames)
			throws IOException
		{
			FiveFishDatabaseHelper fiveFishDatabaseHelper = new FiveFishDatabaseHelper();

			synchronized (fiveFishDatabaseHelper.getDbLock())
			{
				SQLiteDatabase db = fiveFishDatabaseHelper.getReadableDatabase();

				InputStream inputStream = null;
				ZipInputStream zis = null;
				try
				{
					ContentResolver contentResolver = ProcessImportFileActivity.this.getContentResolver();

					inputStream = contentResolver.openInputStream(uri);
					BufferedInputStream bis = new BufferedInputStream(inputStream);
					zis = new ZipInputStream(bis);

					ZipEntry entry;
					// Routes entries like importRequiredFiles does, but streamed, so each entry
					// must be extracted while the stream is positioned on it.
					while ((entry = zis.getNextEntry()) != null)
					{
						String entryFullPath = entry.getName();

						Log.d(LOG_TAG,
							String.format("File: %s Size: %d", entryFullPath, entry.getSize()));

						File tempDir = new File(FileLayoutCreator.createTempFilePath());
						if ( (entry.isDirectory() == false)
						     && (isInsideFolder(tempDir, new File(tempDir, entryFullPath)) == false) )
						{
							Log.w(LOG_TAG, "Skipping zip entry outside temp folder: " + entryFullPath);
						}
						else if (entry.isDirectory() == false)
						{
							// >>> extract name
							String srcFilePathAndName = extractToTempFilesFolderUsingStorageFramework(zis, entry.getName());
							// <<< extract name

							importOneRequiredFile(db, srcFilePathAndName, programIds, pictureFileNames);
						}
					}

					zis.close();
					inputStream.close();
				}
				catch (IOException ex)
				{
					Log.e(LOG_TAG, "importRequiredFilesUsingStorageFramework threw Exception: " + ex.getMessage());
					throw ex;
				}
				finally
				{
					// The finally block closes the streams and finalizes the database even if
					// reading throws. Any IOException is then passed on to doOneFile.
					Utility.closeQuietly(zis);
					Utility.closeQuietly(inputStream);
					finalizeImportAndCloseDb(db);
				}
			}
		}

		//////////////////////////////////////////////////////////////////////////
		private void finalizeImportAndCloseDb(SQLiteDatabase db)
		{
			// Recomputes Programs.downloaded for every program: the flag becomes whether
			// number_tracks equals the count of that program's Tracks rows with track_downloaded
			// <> 0. Only rows whose current flag disagrees are touched. Example: number_tracks 10
			// with 10 downloaded tracks sets 1, and with 9 it sets 0.
			final String updateDownloadedProgramFlagForOneProgramSql =
				"UPDATE Programs " +
				"   SET downloaded = (number_tracks = (SELECT Count(track_downloaded) FROM Tracks where Tracks.track_downloaded <> 0 AND Programs.grn_program_id=Tracks.grn_program_id)) " +
				" WHERE (downloaded=1) <> (number_tracks = (SELECT Count(track_downloaded) FROM Tracks where Tracks.track_downloaded <> 0 AND Programs.grn_program_id=Tracks.grn_program_id))";

			db.execSQL(updateDownloadedProgramFlagForOneProgramSql);
			// The database is closed here, so this must be the last use of db in the import
			// methods.
			db.close();

			// The pinning checks run after the flags are updated, so they see the new download
			// state.
			SplashscreenActivity.verifyDownloadedTrackLanguagesArePinned();
			SplashscreenActivity.verifyDownloadedJfVideoLanguagesArePinned();
			SplashscreenActivity.verifyDownloadedGrnVideoLanguagesArePinned(ProcessImportFileActivity.this);
		}

		//////////////////////////////////////////////////////////////////////////
		private void importOneRequiredFile(SQLiteDatabase db, String srcFilePathAndName, ArrayList<String> programIds, ArrayList<String> pictureFileNames)
		{
			// Progress is published before incrementing, so the bar shows files already finished.
			// Example: with 40 files in total, the first call shows 0 of 40.
			publishProgress(mCurrFileIndex, mNumFilesToImport);
			mCurrFileIndex++;

			String srcFileName = new File(srcFilePathAndName).getName();

			// The tests run in this order, so a file named sample-x.mp3 goes to samples rather
			// than processMp3File. Anything unmatched, other JSON included, is deleted from the
			// temp folder.
			if (srcFileName.startsWith("sample-"))
			{
				// * sample files
				this.processSampleFile(srcFilePathAndName, srcFileName);
			}
			else if (srcFileName.endsWith(".mp3"))
			{
				// * audio files
				this.processMp3File(db, srcFilePathAndName, srcFileName, programIds);
			}
			else if (pictureFileNames.contains(srcFileName))
			{
				// * picture files
				this.processPictureFile(srcFilePathAndName, srcFileName);
			}
			else if (isVideoRelatedFile(srcFilePathAndName))
			{
				// * video files
				this.processVideoFile(srcFilePathAndName);
			}
			else if (srcFileName.endsWith(".json"))
			{
				// delete other JSON files
				File file = new File(srcFilePathAndName);
				file.delete();
			}
			else
			{
				// delete other files
				File file = new File(srcFilePathAndName);
				file.delete();
			}
		}

		private boolean isVideoRelatedFile(String path)
		{
			// Matches on the full temp path: anything under a Video/ApiCache/ folder, plus any
			// .mp4 or .metadata file. processVideoFile then needs Video/ somewhere in the path to
			// place the file.
			if (path.contains("Video/ApiCache/") == true)
				return true;
			if (path.endsWith(".mp4") == true)
				return true;
			if (path.endsWith(".metadata") == true)
				return true;
			return false;
		}

		//////////////////////////////////////////////////////////////////////////
		private void processMp3File(SQLiteDatabase db, String srcFilePathAndName, String srcFileName, ArrayList<String> programIds)
		{
			// Each failed check throws into the single catch, which logs the message. A file that
			// fails any check is left where extraction put it, and its Tracks row is unchanged.
			String errorMessage = null;

			try
			{
				File file = new File(srcFilePathAndName);
				long len = file.length();
				if (len == 0)
				{
					errorMessage = "zero-length file";
					throw new Exception(errorMessage);
				}

				Mp3File mp3 = new Mp3File(srcFilePathAndName);
				if (mp3.hasId3v1Tag() == false)
				{
					errorMessage = "file with no ID3V1 tag";
					throw new Exception(errorMessage);
				}
				if (mp3.hasId3v2Tag() == false)
				{
					errorMessage = "file with no ID3V2 tag";
					throw new Exception(errorMessage);
				}

				ID3v1 id3v1 = mp3.getId3v1Tag();
				ID3v2 id3v2 = mp3.getId3v2Tag();
				if ( (id3v2.getGenreDescription() == null) || (id3v2.getGenreDescription().equalsIgnoreCase("GRN") == false) )
				{
					errorMessage = "file that does not come from GRN";
					throw new Exception(errorMessage);
				}

				// The program ID, track number and program set all come from the ID3 tags through
				// ImportCommon.
				String mp3ProgramId = ImportCommon.getProgramId(id3v1, id3v2);
				int trackId = ImportCommon.getTrackNumber(id3v1, id3v2);
				String programSet = ImportCommon.getProgramSet(id3v1, id3v2);

				// A program set in the tags replaces the tags' program ID. Without a set, the
				// program must be the sole member of a set, and the original ID is kept.
				if (programSet != null)
					mp3ProgramId = programSet;
				else
				{
					if (ImportCommon.testIfProgramIsSoleMemberOfASet(db, mp3ProgramId) == false)
					{
						errorMessage = "Unmappable program";
						Log.e(LOG_TAG, "Cannot process file: " + srcFilePathAndName +
							"\n-- The track is for an old program that we are unable to map 1-1 to a program set?");
						throw new Exception(errorMessage);
					}
				}

				// Only tracks whose program had a matching JSON feed in this package are imported.
				if (programIds.contains(mp3ProgramId) == false)
				{
					errorMessage = "Unused program";
					Log.d(LOG_TAG, "Will not process file: " + srcFilePathAndName +
						"\n-- The track is for a program for which no json feed file was provided");
					throw new Exception(errorMessage);
				}

				if (ImportCommon.testIfProgramRecordExists(db, mp3ProgramId) == false)
				{
					errorMessage = "Old program";
					Log.e(LOG_TAG, "Cannot process file: " + srcFilePathAndName +
						"\n-- The track is for a program no longer in our database?");
					throw new Exception(errorMessage);
				}

				Log.d(LOG_TAG, "Moving MP3 file for ProgramId=" + mp3ProgramId +
					", trackId=" + trackId);
				// The destination is the program's audio folder plus the original file name. If a
				// file already exists there, moveFile keeps it and drops the source.
				String destDirectory = FileLayoutCreator.createAudioPath(mp3ProgramId);
				String destFilePathAndName = destDirectory + srcFileName;

				moveFile(new File(srcFilePathAndName), new File(destFilePathAndName));
				// The size is read after the move, from the destination.
				int trackSize = (int)(new File(destFilePathAndName).length());

				ContentValues values = new ContentValues();
				values.put("track_file_name", srcFileName);
				values.put("track_size", trackSize);
				values.put("track_downloaded", 1);

				// The row is matched on program ID and track number. If no row matches, the update
				// changes nothing and raises no error.
				String whereClause = "grn_program_id=" + mp3ProgramId + " AND track_id=" + trackId;

				db.update("Tracks", values, whereClause, null);

				Log.d(LOG_TAG, "MP3 Success with: " + destFilePathAndName);
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "Exception [" + ex.getLocalizedMessage() +  "]" + " for file: " + srcFilePathAndName);
				ex.printStackTrace();
			}
		}

		//////////////////////////////////////////////////////////////////////////
		private void processPictureFile(String srcFilePathAndName, String srcFileName)
		{
			try
			{
				// All pictures go into one flat folder, keyed by file name.
				String destDirectory = FileLayoutCreator.createPicturePath();
				String destFilePathAndName = destDirectory + srcFileName;

				moveFile(new File(srcFilePathAndName), new File(destFilePathAndName));
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "Exception [" + ex.getLocalizedMessage() +  "]" + " for file: " + srcFilePathAndName);
				ex.printStackTrace();
			}
		}

		//////////////////////////////////////////////////////////////////////////
		private void processSampleFile(String srcFilePathAndName, String srcFileName)
		{
			try
			{
				// Samples likewise go flat into the audio sample folder.
				String destDirectory = FileLayoutCreator.createAudioSamplePath();
				String destFilePathAndName = destDirectory + srcFileName;

				moveFile(new File(srcFilePathAndName), new File(destFilePathAndName));
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "Exception [" + ex.getLocalizedMessage() +  "]" + " for file: " + srcFilePathAndName);
				ex.printStackTrace();
			}
		}

		//////////////////////////////////////////////////////////////////////////
		private void processVideoFile(String srcFilePathAndName)
		{
			// Keeps the part of the path after the first Video/ segment. Example:
			// .../tmp/x/Video/ApiCache/a.json becomes ApiCache/a.json under the video folder.
			String leadIn = "Video/";
			int idx = srcFilePathAndName.indexOf(leadIn);
			if (idx < 0)
			{
				Log.e(LOG_TAG, "Video file path does not include 'Video/' for file: " + srcFilePathAndName);
				return;
			}

			// < 0 condition in the above check guarantees adequate string length
			String filePathRelativeToLeadIn = srcFilePathAndName.substring(idx + leadIn.length());

			try
			{
				String destFilePathAndName = FileLayoutCreator.createVideoPath() + filePathRelativeToLeadIn;

				// A destination that canonicalises outside the video folder is discarded, and the
				// temp file is deleted.
				if (isInsideFolder(new File(FileLayoutCreator.createVideoPath()), new File(destFilePathAndName)) == false)
				{
					Log.e(LOG_TAG, "Video destination outside video folder for file: " + srcFilePathAndName);
					new File(srcFilePathAndName).delete();
					return;
				}

				moveFile(new File(srcFilePathAndName), new File(destFilePathAndName));
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "Exception [" + ex.getLocalizedMessage() +  "]" + " for file: " + srcFilePathAndName);
				ex.printStackTrace();
			}
		}

		//////////////////////////////////////////////////////////////////////////
		private boolean isInsideFolder(File folder, File file)
			throws IOException
		{
			// Compares canonical paths with a trailing separator, so a sibling such as /d/tmpx is
			// not taken as inside /d/tmp. Canonicalising also resolves .. segments.
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
		}

		//////////////////////////////////////////////////////////////////////////
		private boolean moveFile(File srcFile, File destFile)
			throws IOException
		{
			// destination already present: just drop the source
			if (destFile.exists() == true)
			{
				srcFile.delete();
				return true;
			}

			// Parent directories of the destination are created before renaming.
			Utility.createDirsForFile(destFile);

			boolean oneshotResult = srcFile.renameTo(destFile);
			if (oneshotResult)
				return true;
			else // rename failed (e.g. across file systems), fall back to copying
			{
				Utility.copyFile(srcFile, destFile);

				// Success after a copy is judged only by the destination existing. The source is
				// deleted only in that case; otherwise false is returned.
				if (destFile.exists() == true)
				{
					srcFile.delete();
					return true;
				}
				else
					return false;
			}
		}

		//////////////////////////////////////////////////////////////////////////
		private String extractToTempFilesFolder(ZipFile zipFile, String zipEntryName)
			throws IOException
		{
			// Creates the temp layout before each extraction, then returns the path of the
			// extracted file from Utility.
			FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());
			return Utility.getZipEntryAsFile(zipFile, zipEntryName, new File(FileLayoutCreator.createTempFilePath()));
		}

		private String extractToTempFilesFolderUsingStorageFramework(ZipInputStream zis, String zipEntryName)
			throws IOException
		{
			FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());
			return Utility.getZipEntryAsFile(zis, zipEntryName, new File(FileLayoutCreator.createTempFilePath()));
		}
	}

	//////////////////////////////////////////////////////////////////////////
	private static int getNumberOfFileEntriesInZipFile(String filePathAndName)
	{
		// Counts the non-directory entries of a zip on disk. Any error is logged, and the count
		// reached so far is returned, which is 0 if opening failed.
		int numFileEntries = 0;

		try
		{
			ZipFile zipFile = new ZipFile(new File(filePathAndName));

			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while(zipEntries.hasMoreElements())
			{
				ZipEntry entry = zipEntries.nextElement();
				if (entry.isDirectory() == false)
					numFileEntries++;
			}

			zipFile.close();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "getNumberOfFileEntriesInZipFile: Error accessing zipfile");
		}

		return numFileEntries;
	}
}
