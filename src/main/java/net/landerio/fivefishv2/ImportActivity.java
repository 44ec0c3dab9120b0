/*
 * Lets the user pick source folders through checkboxes and imports audio files from the checked
 * ones on a background task. onCreate inflates the layout into the base activity's content frame
 * and fills mImportOptions with fixed public folders, the app's audio folder and up to ten
 * detected storage paths, then drops those that are missing or empty. A custom folder is chosen
 * with a basic chooser (request 100) before Lollipop or a Storage Access Framework tree picker
 * (request 101) after it, and is stored in UserPreferences as a path or content URI. startImport
 * gathers the checked paths into an ImportProgramsTask, which feeds them to ImportCommon, drives a
 * progress dialog, then pins found languages and reports a count. mImportProgramsTask is non-null
 * while an import runs, and stopping the activity or pressing back cancels it and finishes.
 */
package net.landerio.fivefishv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.HelpOverlayBubble;

public class ImportActivity extends ActivityBase {
	private static final String LOG_TAG = "ImportActivity";

	/**
	 * Each checkbox's text is the folder path itself; startImport reads the text of the checked
	 * entries, so only visible, available options may stay in this list.
	 */
	private ArrayList<CheckBox> mImportOptions;
	/**
	 * Set by startImport and cleared in onPostExecute; onStop and onBackPressed use it to tell
	 * whether an import is in progress.
	 */
	private ImportProgramsTask mImportProgramsTask;
	/**
	 * True when onCreate found the overlay never shown before, so onBackPressed can tell a
	 * first-run overlay from one reopened through the menu; it survives recreation via the
	 * instance state bundle.
	 */
	private boolean mHelpOverlayShownByOnCreate;

	public ImportActivity() {
		mImportOptions = new ArrayList<CheckBox>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		// The layout is inflated into the base activity's frame, so every findViewById below
		// depends on this step running first.
		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_import, contentFrameLayout);

		((Button)findViewById(R.id.import_files)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startImport();
					}
				}
		);

		((Button)findViewById(R.id.choose_import_dir)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						chooseImportDir();
					}
				}
		);

		// Order matters: initialiseImportOptions fills mImportOptions and
		// excludeUnavailableImportOptions then prunes it, so swapping them would leave nothing to
		// prune.
		initialiseImportOptions();

		excludeUnavailableImportOptions();

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			// For Android 5.0 and above, we will choose directories using the enhanced file chooser, so
			// there is no custom directory anymore.
			UserPreferences.getInstance().setCustomDirForImport( null );
		}
		showCustomDir();

		// Read before handleOverlayDisplay so it reflects the stored flag as it stood when the
		// activity was created.
		mHelpOverlayShownByOnCreate = !UserPreferencesV2.getInstance().getBoolean("HasImportOverlayBeenShown", false);
		handleOverlayDisplay("HasImportOverlayBeenShown", R.layout.help_overlay, R.id.import_help_fade);
	}

	@Override
	protected void initialiseOverlayElements(String overlayKey) {
		// Fills the hint texts; the help text gets the import menu title inserted into its format
		// string.
		if (overlayKey == "HasImportOverlayBeenShown") {
			((TextView) findViewById(R.id.help_overlay_hint_title)).setText( getString(R.string.getting_new_audio_files) );
			((TextView) findViewById(R.id.help_overlay_hint_help)).setText( String.format(getString(R.string.hint_importing_new_audio_text), getString(R.string.menu_import))
			);
		}
	}

	@Override
	protected void positionOverlayElements(String overlayKey) {
		if (overlayKey == "HasImportOverlayBeenShown") {
			View hintContainer = findViewById(R.id.help_overlay_hint_container);
			View fadeLayout = findViewById(R.id.import_help_fade);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hintContainer.getLayoutParams();
			// Centres the hint inside the fade layer, e.g. a fade height of 800 and hint height of
			// 200 give a top margin of (800 - 200) / 2 = 300.
			layoutParams.topMargin = (int) ((fadeLayout.getHeight() - hintContainer.getHeight()) / 2);
			layoutParams.leftMargin = (int) ((fadeLayout.getWidth() - hintContainer.getWidth()) / 2);
			hintContainer.setLayoutParams(layoutParams);

			setupOverlayHelpText(hintContainer, HelpOverlayBubble.PointerAlignment.NONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCustomDir();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d( LOG_TAG, "onRestoreInstanceState" );
		super.onRestoreInstanceState(savedInstanceState);

		mHelpOverlayShownByOnCreate = savedInstanceState.getBoolean("helpOverlayShownByOnCreate", false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d( LOG_TAG, "onSaveInstanceState" );
		super.onSaveInstanceState(outState);

		outState.putBoolean("helpOverlayShownByOnCreate", mHelpOverlayShownByOnCreate);
	}

	@Override
	protected void onStop() {
		Log.d( LOG_TAG, "onStop" );
		// Leaving the activity while importing cancels the task without interrupting it and closes
		// the activity instead of keeping it stopped.
		if ( mImportProgramsTask != null ) {
			mImportProgramsTask.onActivityStopping();
			finish();
		}

		super.onStop();
	}

	@Override
	public void onBackPressed() {
		Log.d( LOG_TAG, "onBackPressed" );
		// Back first closes an overlay opened from the menu; otherwise it cancels any running
		// import, finishes, and passes the press on.
		if (!mHelpOverlayShownByOnCreate && isOverlayDisplayed("HasImportOverlayBeenShown")) {
			cancelOverlayDisplay("HasImportOverlayBeenShown", R.id.import_help_fade);
		}
		else {
			if (mImportProgramsTask != null) {
				mImportProgramsTask.onActivityStopping();
				finish();
			}
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d( LOG_TAG, "onCreateOptionsMenu" );
		super.onCreateOptionsMenu(menu);

		onCreateOptionsMenuHelper(menu, R.menu.import_options_menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.menu_show_help_about_importing_audio_files:
				// Clearing the flag makes handleOverlayDisplay treat the overlay as unseen and
				// show it again.
				UserPreferencesV2.getInstance().setBoolean("HasImportOverlayBeenShown", false);
				handleOverlayDisplay("HasImportOverlayBeenShown", R.layout.help_overlay, R.id.import_help_fade);
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}

	/**
	 * Remove Import options for (typically empty) locations not available on this device.
	 */
	private void excludeUnavailableImportOptions()
	{
		// For example with options [A, B, C] and B missing, removing index 1 moves C to index 1,
		// which is checked next without incrementing.
		for ( int index=0; index<mImportOptions.size(); ) {
			CheckBox importOptionCheckBox = mImportOptions.get(index);
			// The path comes from the checkbox text set in initialiseImportOptions.
			File importOptionPath = new File( importOptionCheckBox.getText().toString() );
 			if ( !importOptionPath.exists() ) {
				Log.d( LOG_TAG, "exclude non-existent path from import options: " + importOptionPath.getAbsolutePath() );
				// The view is hidden and also leaves the list, so startImport can never collect
				// its path even if it were checked.
				importOptionCheckBox.setVisibility( View.GONE );
				mImportOptions.remove( index );
				continue;
			} // if

			if ( importOptionPath.isDirectory() ) {
				// Check if the folder has any data
				HashMap<String, Long> files = Utility.mapOfFilesInDirectoryWithExtension( importOptionPath, null );
				// A directory counts as empty when Utility returns an empty map for it; plain
				// files that exist are kept.
				if ( files.size() == 0 ) {
					Log.d( LOG_TAG, "exclude empty folder from import options: " + importOptionPath.getAbsolutePath() );
					importOptionCheckBox.setVisibility( View.GONE );
					mImportOptions.remove( index );
					continue;
				}
			} // if

			// Only increment the loop index if we haven't removed an element from mImportOptions
			index++;
		} // for
	}

	/**
	 * Gets the view with the specified field name. Used as a convenience function. Never throws, so
	 * worst case returns null.
	 * @param view View which contains the element
	 * @param fieldName Name of the subview to look for
	 * @return View of the subview
	 */
	private View getSubviewWithId(View view, String fieldName) {
		View subview = null;
		try {
			// Looks up the static int constant in R.id by name, e.g. "import_dir3"; getInt(null)
			// works because the field is static, and any lookup failure leaves subview null.
			Class<R.id> res = R.id.class;
			Field field = res.getField(fieldName);
			int id = field.getInt(null);
			if (id != 0) {
				subview = view.findViewById(id);
			}
		} catch (NoSuchFieldException | RuntimeException | IllegalAccessException e) {
		}
		return subview;
	}

	private void initialiseImportOptions() {
		// Detected storage paths go into checkboxes looked up by name import_dir1 through
		// import_dir10; candidates beyond the tenth are logged but get no checkbox.
		final int maxNumImportDirs = 10;

		// The Downloads folder: /storage/emulated/0/Download
		CheckBox checkbox = ((CheckBox) findViewById(R.id.import_download));
		checkbox.setText( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).getAbsolutePath() );
		mImportOptions.add(checkbox);

		// The Downloads folder: /storage/emulated/0/downloads
		checkbox = ((CheckBox) findViewById(R.id.import_downloads));
		checkbox.setText( Environment.getExternalStoragePublicDirectory( "downloads" ).getAbsolutePath() );
		mImportOptions.add(checkbox);

		// The Bluetooth transfers folder: /storage/emulated/0/bluetooth
		checkbox = ((CheckBox) findViewById(R.id.import_bluetooth));
		checkbox.setText( Environment.getExternalStoragePublicDirectory( "bluetooth" ).getAbsolutePath() );
		mImportOptions.add(checkbox);

		// The FiveFish app's audio folder
		checkbox = (CheckBox) findViewById(R.id.import_fivefish_audio_folder);
		checkbox.setText( FileLayoutCreator.createAudioPath(false) );
		mImportOptions.add(checkbox);
		// Kept so the storage loop below can skip a candidate identical to the app's own audio
		// folder.
		CheckBox audioFolderCheckBox = checkbox;

		// The GRN folder: /storage/emulated/0/GRN
		checkbox = ((CheckBox) findViewById(R.id.import_grn_folder));
		checkbox.setText( Environment.getExternalStoragePublicDirectory( "GRN" ).getAbsolutePath() );
		mImportOptions.add(checkbox);

		// Find external storage available to us (External SD cards, USB OTG drive, etc.)
		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
		ArrayList<String> storageDirectories = Utility.getStorageDirectories();
		// importPos advances only when a slot checkbox is actually found, so a missing slot view
		// does not use up a number.
		int importPos = 1;  // Allocates import paths in the GUI starting at '1'
		for ( int index=0; index<storageDirectories.size(); index++ ) {
			for ( int subdirIndex=0; subdirIndex<2; subdirIndex++ ) {
				// Each storage directory yields two candidate paths, one per folder prefix index,
				// so two storage directories give up to four candidates.
				String path = storageDirectories.get(index) + FileLayoutCreator.getAudioFolderPrefix(subdirIndex) + FileLayoutCreator.getBaseAudioFolder(false);
				if ( path.equals(audioFolderCheckBox.getText()) ) {  // If this path is the same as the internal audio folder, ignore it
					continue;
				}
				Log.d( LOG_TAG, "detecting new import option: " + path );

				if ( importPos <= maxNumImportDirs ) {  // Only while there are allocated slots for import paths
					checkbox = (CheckBox) getSubviewWithId(contentFrameLayout, "import_dir" + importPos );
					if ( checkbox != null ) {
						checkbox.setText( path );
						checkbox.setVisibility( View.VISIBLE );
						importPos++;
						mImportOptions.add(checkbox);
					}
				}

			} // for...subdir
		} // for...storage_directory
	} // initialiseImportOptions()

	/**
	 * On Lollipop and above the value "/mnt/sdcard" is treated as unset and null is returned,
	 * which showCustomDir turns into the default label.
	 */
	private String getCustomDir() {
		String customDirForImport = UserPreferences.getInstance().getCustomDirForImport();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			if ( customDirForImport.equals("/mnt/sdcard") ) {
				// Treat /mnt/sdcard as if no custom folder were set.
				customDirForImport = null;  // Just use the default.
			}
		}
		return customDirForImport;
	}

	private void showCustomDir() {
		final CheckBox importCustomDir = (CheckBox) findViewById(R.id.import_custom_dir);
		String customDirForImport = null;
		// A null custom folder falls through to the bracketed default label below.
		if ( getCustomDir() != null ) {  // If the custom folder has been set
			customDirForImport = getCustomDir();

			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				// Customize a possible URI on Android-5.0, that looks like this:
				//   content://com.android.externalstorage.documents/tree/primary%3AFiveFish%2Ftest
				// and translate to probably something like this, as defined by the external file provider (e.g., primary is probably /storage/emulated/0):
				//   primary:FiveFish/test
				if ( customDirForImport.startsWith( "content:" ) ) {
					try {
						customDirForImport = URLDecoder.decode( customDirForImport, "UTF-8" );
					} catch ( UnsupportedEncodingException uee ) { /* */ }
					int firstColonIndex = customDirForImport.indexOf( ":" );
					int lastColonIndex = customDirForImport.lastIndexOf( ":" );
					// Two distinct colons are needed; a URI whose only colon is the scheme's is
					// shown decoded but otherwise unchanged.
					if ( firstColonIndex > 0 && lastColonIndex > 0 && firstColonIndex != lastColonIndex ) {
						customDirForImport = customDirForImport.substring(lastColonIndex+1);
					}
				}
			} // if
		}
		else {
			customDirForImport = "[" + getString(R.string.import_folder_default_label) + "]";
		}

		importCustomDir.setText( customDirForImport );
	}

	private void chooseImportDir() {
		// The request codes 100 and 101 used here are the ones onActivityResult switches on.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			// Choose the directory manually using a basic directory chooser
			String customDirForImport = UserPreferences.getInstance().getCustomDirForImport();
			Intent chooseDirectoryToPlayFrom = new Intent(ImportActivity.this, ChooseDirectoryActivity.class);
			chooseDirectoryToPlayFrom.putExtra("searchPath", customDirForImport);
			chooseDirectoryToPlayFrom.putExtra("activityTitle", getString(R.string.file_dialog_choose_folder));
			startActivityForResult(chooseDirectoryToPlayFrom, 100);
		}
		else {
			// Choose the directory using the Storage Access Framework (SAF)
			Uri initialUri = Uri.parse("content://com.android.providers.downloads.documents/tree/downloads");
			chooseDirectoryToSearchForImportFiles(initialUri);
		}
	}

	private void chooseDirectoryToSearchForImportFiles(Uri uri) {
		Intent intent;
		intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if ( uri != null ) {
			Log.d(LOG_TAG, "initialUri=" + uri.toString());
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
		}
		startActivityForResult(intent, 101);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		switch ( requestCode ) {

			case 100:  // Basic directory chooser
				// The basic chooser returns the selected folder in the "path" extra, which becomes
				// the custom folder and is checked automatically.
				if ( resultCode == Activity.RESULT_OK && data != null ) {
					Bundle bundle = data.getExtras();
					UserPreferences.getInstance().setCustomDirForImport( bundle.getString("path") );
					showCustomDir();
					((CheckBox) (findViewById(R.id.import_custom_dir))).setChecked(true);
				}
				break;

			case 101:  // Storage Access Framework (SAF) directory chooser
				if ( resultCode == Activity.RESULT_OK && data != null ) {
					Uri treeUri = data.getData();
					// The child-documents URI is only logged here; the raw tree URI is what gets
					// stored, and the task rebuilds this URI when it imports.
					Uri mDocUriTree = DocumentsContract.buildChildDocumentsUriUsingTree( treeUri, DocumentsContract.getTreeDocumentId(treeUri) );
					try {
						Log.d(LOG_TAG, "treeUri=" + URLDecoder.decode(treeUri.toString(), "UTF-8"));
						Log.d(LOG_TAG, "mDocUriTree=" + mDocUriTree.toString());
					} catch (UnsupportedEncodingException e) { /* */ }
					// The stored content URI is passed verbatim by startImport, and the task
					// recognises it by its "content:" prefix.
					UserPreferences.getInstance().setCustomDirForImport( treeUri.toString() );
					showCustomDir();
					((CheckBox) (findViewById(R.id.import_custom_dir))).setChecked(true);
				}
				break;

		} // switch
	}

	private void startImport()
	{
		// Option paths come from checkbox text, but the custom folder is added as the raw stored
		// preference (a path or content URI), not its displayed form.
		ArrayList<String> mDirsToSearch = new ArrayList<String>();
		for ( int index=0; index<mImportOptions.size(); index++ ) {
			if ( mImportOptions.get(index).isChecked() ) {
				mDirsToSearch.add( mImportOptions.get(index).getText().toString() );
			}
		} // for
		CheckBox customDirCheckBox = (CheckBox)(findViewById(R.id.import_custom_dir));
		if ( customDirCheckBox.isChecked() ) {
			String customDir = UserPreferences.getInstance().getCustomDirForImport();
			if ( customDir != null ) {
				mDirsToSearch.add( customDir );
			}
		}

		// With nothing selected the activity just closes without importing.
		if ( mDirsToSearch.size() == 0 ) {
			finish();
		}
		else {
			((Button)findViewById(R.id.import_files)).setVisibility(View.GONE); // No need to display this button anymore
			((LinearLayout)findViewById(R.id.file_layout)).setKeepScreenOn( true );

			// Import!
			mImportProgramsTask = new ImportProgramsTask(mDirsToSearch);
			// The import button is hidden above and is the only caller of startImport, so a second
			// task cannot start from this activity.
			mImportProgramsTask.executeConcurrently();
		}
	} // startImport()

	/**
	 * Background import: onPreExecute shows the dialog, doInBackground walks mDirsToSearch through
	 * ImportCommon, onProgressUpdate feeds the dialog, and onPostExecute pins languages and
	 * reports the count.
	 */
	private class ImportProgramsTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {
		/**
		 * Field initialisers run when startImport constructs the task, so the picture hashes are
		 * computed on the UI thread before execution.
		 */
		private HashMap<String, String> mPictureFilesHashes = ImportCommon.getHashesForAllPictures();
		private ArrayList<String> mLanguageIds = null;
		private int mNumTracksImported = 0;
		private ProgressDialog mProgressDialog = new ProgressDialog(ImportActivity.this);
		private boolean mActivityHasStopped = false;
		private ArrayList<String> mDirsToSearch;
		private boolean mExceptionDuringImport = false;

		public ImportProgramsTask(ArrayList<String> dirsToSearch) {
			mDirsToSearch = dirsToSearch;
		}

		/**
		 * cancel(false) does not interrupt the worker; it only sets the cancelled state checked by
		 * the loop and by ImportCommon through the progress updater. Cancellation happens only
		 * while the dialog still exists.
		 */
		public void onActivityStopping() {
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				cancel(false);
			}
			mActivityHasStopped = true;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(getString(R.string.file_dialog_import_files_title_progress_msg));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setProgressDrawable(ContextCompat.getDrawable(ImportActivity.this, R.drawable.progress_horizontal));
			mProgressDialog.setProgress(0);
			// A maximum of 1 is a placeholder until the first progress update supplies the real
			// total.
			mProgressDialog.setMax(1);
			// Cancelling the dialog by the user does the same as the activity stopping and also
			// finishes the activity.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mProgressDialog != null) {
						Log.d(LOG_TAG, "MoveAudioFilesTask:onPreExecute:onCancel");
						mProgressDialog.cancel();
						cancel(false);
						finish();
						mActivityHasStopped = true;
					}
				}
			});
			mProgressDialog.show();
		} // onPreExecute()

		@Override
		protected Boolean doInBackground( final Void... params ) {
			// Any exception sets mExceptionDuringImport and yields null, which onPostExecute
			// reflects only through the dialog title.
			try {
				return doInBackgroundBody();
			} catch ( Exception e ) {
				mExceptionDuringImport = true;
			}
			return null;
		}

		private Boolean doInBackgroundBody() {

			// Bridges ImportCommon's callbacks to this task; onFileImported increments
			// mNumTracksImported on the worker thread and onPostExecute reads it afterwards.
			ImportCommon.ProgressUpdater progressUpdater = new ImportCommon.ProgressUpdater() {
				public void publishProgress(int progress, int total) {
					ImportProgramsTask.this.publishProgress(progress, total);
				}

				public boolean isCancelled() {
					return ImportProgramsTask.this.isCancelled();
				}

				public void onFileImported() {
					mNumTracksImported++;
				}
			};

			for (String importOption : mDirsToSearch) {
				// Content URIs are converted to a child-documents URI of their tree; file paths
				// that no longer exist are skipped.
				if ( importOption.startsWith( "content:" ) ) {  // Handle a 'content' URI
					Uri initialUri = Uri.parse(importOption);
					Uri mDocUriTree = DocumentsContract.buildChildDocumentsUriUsingTree(initialUri, DocumentsContract.getTreeDocumentId(initialUri));
					ImportCommon.doOneUri( ImportActivity.this, mDocUriTree, mPictureFilesHashes, true, true, progressUpdater );
				}
				else {  // Handle a 'file' URI
					File f = new File(importOption);
					if ( !f.exists() ) {
						continue;
					}
					ImportCommon.doOnePath(f, mPictureFilesHashes, true, true, progressUpdater);
				}

				// Checked after each folder, so the current folder's import finishes unless
				// ImportCommon stops early through isCancelled.
				if (isCancelled()) {
					Log.d(LOG_TAG, "ImportProgramsTask:doInBackground: isCancelled...");
					break;
				}
			}

			// Runs after the loop even when it broke early, so languages of everything downloaded
			// so far are collected.
			mLanguageIds = TrackUtils.getLanguagesForAllDownloadedTracks();

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (mProgressDialog != null) {
				// progress[1] is the total and progress[0] the count done, matching
				// publishProgress(progress, total) above.
				mProgressDialog.setMax(progress[1]);
				mProgressDialog.setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;

			// Clearing the reference means a later onStop or back press no longer treats an import
			// as running.
			mImportProgramsTask = null;

			// When the activity stopped or the user cancelled, no preferences are changed and no
			// dialog is shown.
			if ( !mActivityHasStopped ) {
				// Add the imported languages to the pinned languages
				if ( mLanguageIds != null ) {
					UserPreferencesV2 userPreferences = UserPreferencesV2.getInstance();
					ArrayList<String> pinnedLanguages = userPreferences.getPinnedLanguages();
					for ( String languageId : mLanguageIds ) {
						// Merges without duplicates, e.g. pinned [en] and imported [en, fr] give
						// [en, fr].
						if ( !pinnedLanguages.contains(languageId) ) {
							pinnedLanguages.add( languageId );
						}
					}
					userPreferences.setPinnedLanguages( pinnedLanguages );
				}

				// Display message
				int messageResourceId = R.string.file_dialog_import_msgs_succeeded_with_files_imported;
				String importedSuccessfullyMsg = getString(messageResourceId, mNumTracksImported);
				new AlertDialog.Builder(ImportActivity.this)
						.setTitle( getString(mExceptionDuringImport ? R.string.file_dialog_import_files_title_did_not_succeed : R.string.file_dialog_import_files_title_progress_msg) )
						.setMessage(importedSuccessfullyMsg)
						.setCancelable(false)
						.setPositiveButton(R.string.ok_button,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								}
						)
						.show();
			} // if
		} // onPostExecute()

		@Override
		protected void onCancelled() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
			super.onCancelled();
		}

	} // class ImportProgramsTask


} // class ImportActivity...
