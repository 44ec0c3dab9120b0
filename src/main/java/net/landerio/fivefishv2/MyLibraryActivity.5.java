package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.PixelUtils;

public class MyLibraryActivity
		extends ActivityBase
		implements ActionMode.Callback {

	private Dialog mDownloadProgramDialog;
	private boolean mDownloadProgramDialogIsToBeShown;
	private Dialog mDeleteProgramsDialog;
	private boolean mDeleteProgramsDialogIsToBeShown;
	private ArrayList<String> mProgramIdsToDelete;
	private ArrayList<String> mLanguageIdsToDelete;
	private int mNumProgramsWithDownloadedData;
	private DeleteProgramsTask mDeleteProgramsTask;
	private String mSelectedLanguageId;
	private boolean mSelectedLanguageMode;
	private boolean mSelectedCategoryMode;
	private ListGroupMode mGroupMode = ListGroupMode.GROUP_BY_NONE;
	private ListViewSortMode mViewSortMode = ListViewSortMode.LANGUAGE;
	private ListViewType mViewType = ListViewType.GRID_VIEW;
	private ArrayList<ProgramListRow> mListData;
	private boolean mListDataContainsProgramsInMultipleLanguages;
	private boolean mCalledFromHomePage;
	public static enum ListViewType {GRID_VIEW, LIST_VIEW, TEXT_VIEW}
	public static enum ListViewSortMode {LANGUAGE, TITLE, RECENT, FAVOURITES, TYPE, RECOMMENDED}
	public static enum ListGroupMode {GROUP_BY_NONE, GROUP_BY_LANGUAGE, GROUP_BY_TYPE}
	private View mActionBarSpinner;
	private ListView mListView;

	private ActionMode mActionMode;
	private ArrayList<String> mSelectedItemIds = new ArrayList<String>();
	private final static String LOG_TAG;
	private LoadListDataTask mLoadListDataTask;
	private static BitSet programTrackDetailsRequested;
	private boolean mListDataLoaded;

	public static void resetProgramTrackDetailsRequestedState() {
		programTrackDetailsRequested = new BitSet();
	}

	public static void resetProgramTrackDetailsRequestedStateForProgram(String programId) {
		// Throws NumberFormatException for a non-numeric program id.
		int programIdInt = Integer.parseInt(programId);
		if (programTrackDetailsRequested.get(programIdInt)) {
			programTrackDetailsRequested.clear(programIdInt);
		}
	}

	/**
	 * Programs are deleted only if they belong to a deleted language and to none of the retained
	 * ones. The retained ones are the selected language, or else the pinned languages, minus those
	 * being deleted.
	 */
	private void deleteProgramsInLanguages(ArrayList<String> languageIdsToDelete) {
		ArrayList<String> languageIdsToRetain = new ArrayList<String>();
		if (mSelectedLanguageMode) {
			languageIdsToRetain.add(mSelectedLanguageId);
		}
		else {
			languageIdsToRetain.addAll(UserPreferencesV2.getInstance().getPinnedLanguages());
		}
		languageIdsToRetain.removeAll(languageIdsToDelete);

		// The background thread works on copies, so later changes to the caller's lists do not
		// reach it.
		final ArrayList<String> finalLanguageIdsToRetain = (ArrayList<String>) languageIdsToRetain.clone();
		final ArrayList<String> finalLanguageIdsToDelete = (ArrayList<String>) languageIdsToDelete.clone();
		Thread deleteProgramsThread = new Thread() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				int numGrnProgramsWithDownloadedData = 0;
				int numVideoProgramsWithDownloadedData = 0;
				int numDbpProgramsWithDownloadedData = 0;
				final ArrayList<String> programIdsToDelete = new ArrayList<String>();
				FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
				// All reads of this database happen under the shared lock. The database is closed
				// before the lock is released.
				synchronized (dbHelper.getDbLock()) {
					String query = "SELECT P.grn_program_id, number_tracks, videos FROM Programs P WHERE P.grn_program_id " +
							"IN (SELECT DISTINCT LP.program_id " +
							" FROM LanguagesPrograms LP WHERE LP.language_id " +
							"  IN (*LANGUAGEIDS_TO_DELETE*) " +
							"AND LP.isPrimary IN (*PRIMARY*)) " +
							"AND P.grn_program_id NOT IN (SELECT DISTINCT LP.program_id " +
							" FROM LanguagesPrograms LP WHERE LP.language_id " +
							"  IN (*LANGUAGEIDS_TO_RETAIN*) " +
							"AND LP.isPrimary IN (*PRIMARY*));";

					// Ids are joined straight into the IN lists. An empty retain list yields IN
					// (), which SQLite accepts and which matches nothing, so no program is held
					// back.
					query = query.replace("*LANGUAGEIDS_TO_DELETE*", TextUtils.join(",", finalLanguageIdsToDelete)).
							replace("*LANGUAGEIDS_TO_RETAIN*", TextUtils.join(",", finalLanguageIdsToRetain));
					boolean showPrimaryAndRelatedContent = UserPreferencesV2.getInstance().getShowRelatedContent();
					if (showPrimaryAndRelatedContent) {
						// With related content shown, both primary (1) and related (0) links count
						// toward membership.
						query = query.replace("*PRIMARY*", "0,1");
					}
					else {
						query = query.replace("*PRIMARY*", "1");
					}
					SQLiteDatabase db = dbHelper.getReadableDatabase();
					Cursor cursor = db.rawQuery(query, null);
					if (cursor.moveToFirst()) {
						do{
							String programId = cursor.getString(0);
							int numTracks = cursor.getInt(1);
							int hasVideos = cursor.getInt(2);
							// A program with tracks is deleted under its own id. One with videos
							// also adds its derived video id, so one row can contribute two ids.
							boolean isScripturePlayer = (numTracks > 0);
							boolean downloadVideo = (hasVideos != 0);
							if (isScripturePlayer) {
								programIdsToDelete.add(programId);
								if (programHasTrackData(programId)) {
									numGrnProgramsWithDownloadedData++;
								}
							}
							if (downloadVideo) {
								programId = GrnVideoDetailActivity.makeGrnVideoProgramId(programId);
								programIdsToDelete.add(programId);
								String path = GrnVideoDetailActivity.getMetadataPathForGrnVideoProgram(programId);
								File file = new File(path);
								if (file.exists()) {
									numVideoProgramsWithDownloadedData++;
								}
							}
						}
						while (cursor.moveToNext());
					}

					cursor.close();
					db.close();
				}

				// These programs are found from the downloaded lists, not the query. Every match
				// in a deleted language counts as downloaded data.
				ArrayList<ProgramDataType> jfPrograms = DownloadManagerActivity.getDownloadedJfPrograms(null, null);
				for (ProgramDataType jfProgram : jfPrograms) {
					String languageId = jfProgram.getLanguageId();
					if (languageId != null && finalLanguageIdsToDelete.contains(languageId)) {
						String programId = jfProgram.getProgramId();
						programIdsToDelete.add(programId);
						numVideoProgramsWithDownloadedData++;
					}
				}

				ArrayList<ProgramDataType> dbpPrograms = DownloadManagerActivity.getDownloadedDbpPrograms(MyLibraryActivity.this, null, null);
				for (ProgramDataType dbpProgram: dbpPrograms) {
					String languageId = dbpProgram.getLanguageId();
					if (languageId != null && finalLanguageIdsToDelete.contains(languageId)) {
						String programId = dbpProgram.getProgramId();
						programIdsToDelete.add(programId);
						numDbpProgramsWithDownloadedData++;
					}
				}

				final ArrayList<String> finalProgramIds = (ArrayList<String>) programIdsToDelete.clone();
				final int finalNumProgramsWithDownloadedData = numGrnProgramsWithDownloadedData +
						numVideoProgramsWithDownloadedData + numDbpProgramsWithDownloadedData;

				// Finishing is checked here and again on the UI thread, because the activity can
				// finish between posting and running.
				if (isFinishing()) {
					return;
				}

				runOnUiThread(new Runnable() {
					public void run() {
						if (isFinishing()) {
							return;
						}
						// With nothing to delete, no dialog is shown. doDeletePrograms still runs
						// so the languages are unpinned.
						if (finalProgramIds.size() == 0) {
							doDeletePrograms(finalProgramIds, finalLanguageIdsToDelete);
						}
						else {
							askAndThenDeletePrograms(finalProgramIds, finalLanguageIdsToDelete, finalNumProgramsWithDownloadedData);
						}
					}
				});
			}
		};
		deleteProgramsThread.start();
	}

	private void doDeletePrograms(ArrayList<String> programIdsToDelete, ArrayList<String> languageIdsToDelete) {
		final ArrayList<String> finalLanguageIdsToDelete = (ArrayList<String>) languageIdsToDelete.clone();
		// Any running download of these programs is stopped before their data is removed.
		ProgramCommon.stopDownloadIfProgramInList(programIdsToDelete);
		mDeleteProgramsTask = new DeleteProgramsTask(this, programIdsToDelete,
					new DeleteProgramsTask.DeleteProgramsCompleteListener() {
						@Override
						public void onDeleteProgramsComplete(boolean cancelled, ArrayList<String> programIdsToDelete, int numTracks, int numVideos) {
							// The task reference is cleared even when cancelled, so a later
							// deletion starts fresh.
							mDeleteProgramsTask = null;
							if (cancelled) {
								return;
							}
							if (finalLanguageIdsToDelete != null) {
								UserPreferencesV2 userPrefs = UserPreferencesV2.getInstance();
								ArrayList<String> languageIds = userPrefs.getPinnedLanguages();
								int numPinnedLanguages = languageIds.size();
								languageIds.removeAll(finalLanguageIdsToDelete);
								// The toast appears only if at least one pinned language was
								// actually removed.
								if (numPinnedLanguages > languageIds.size()) {
									Toast.makeText(getApplicationContext(), getString(R.string.deleted_pinned_language), Toast.LENGTH_SHORT).show();
								}
								userPrefs.setPinnedLanguages(languageIds);

								if (mSelectedLanguageId != null) {
									supportInvalidateOptionsMenu();
								}
								// With no pinned languages left, the page no longer counts as
								// opened from the home page.
								if (languageIds.size() == 0) {
									mCalledFromHomePage = false;
								}
							}

							// In ungrouped mode the loaded rows are updated in place and redrawn.
							// Grouped modes reload, because whole groups may disappear.
							switch (getEffectiveGroupMode()) {
								case GROUP_BY_NONE:
									for (ProgramListRow rowData : mListData) {
										// Each row is read at program positions 1 to 7; empty
										// positions return null.
										for (int programNumber = 1; programNumber <= 7; programNumber++) {
											ProgramDataType program = rowData.getProgram(programNumber);
											if (program != null) {
												resetProgramDownloadedStatus(program, programIdsToDelete);
											}
										}
									}
									mListView.invalidateViews();
									break;
								case GROUP_BY_LANGUAGE:
									refreshView();
									break;
								case GROUP_BY_TYPE:
									refreshView();
									break;
							}
							if (programIdsToDelete.size() > 0) {
								String title = String.format(getString(R.string.deleted_programs_message),
										programIdsToDelete.size());
								Toast.makeText(MyLibraryActivity.this, title, Toast.LENGTH_SHORT).show();
							}
						}
		});
		mDeleteProgramsTask.executeConcurrently();
	}

	private boolean relatedContentExistsForLanguage(String languageId) {
		boolean relatedContentExists;
		FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
		synchronized (dbHelper.getDbLock()) {
			String query = "SELECT 1 FROM LanguagesPrograms LP WHERE LP.language_id=? AND LP.isPrimary=0 LIMIT 1";
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, new String[]{languageId});
			// moveToFirst is true exactly when at least one related row exists; LIMIT 1 stops
			// after the first.
			relatedContentExists = cursor.moveToFirst();
			cursor.close();
			db.close();
		}
		return relatedContentExists;
	}

	private void resetProgramDownloadedStatus(ProgramDataType program, ArrayList<String> programIdsToDelete) {
		for (String programId : programIdsToDelete) {
			// Ids are unique per program, so the first match is reset and the search stops.
			if (program.getProgramId().equals(programId)) {
				program.setDownloaded(false);
				program.setNumTracksDownloaded(0);
				break;
			}
		}
	}

	private void removeFromFavorites(String grnProgramId) {
		//remove from favorites
		UserPreferences userPrefs = UserPreferences.getInstance();
		userPrefs.removeFromFavorites(grnProgramId);
		mListView.invalidateViews();
		// Only a favourites-sorted, ungrouped list must reload to drop the item. Otherwise a
		// redraw updates the marker.
		if (mGroupMode == ListGroupMode.GROUP_BY_NONE && mViewSortMode == ListViewSortMode.FAVOURITES) {
			refreshView();
		}
	}

	/**
	 * Language and recommended sorts always allow the grid. Other sorts allow it only when the
	 * list holds a single language.
	 */
	private boolean gridViewNotAvailableForSortMode(ListViewSortMode viewSortMode) {
		switch (viewSortMode) {
			case LANGUAGE:
			case RECOMMENDED:
				return false;
			default:
				return mListDataContainsProgramsInMultipleLanguages;
		}
	}

	private void displayToastForGridViewNotAvailableForSortMode(ListViewSortMode viewSortMode) {
		int phraseResourceId = 0;
		switch (viewSortMode) {
			case RECENT:
				phraseResourceId = R.string.recorded;
				break;
			case TITLE:
				phraseResourceId = R.string.title;
				break;
			case FAVOURITES:
				phraseResourceId = R.string.favorites;
				break;
			case TYPE:
				phraseResourceId = R.string.type;
				break;
			case RECOMMENDED:
				phraseResourceId = R.string.recommended;
				break;
			default:
				break;
		}
		String prompt = getString(R.string.more_than_one_language_per_column,
				getString(phraseResourceId).toLowerCase(Locale.getDefault()));
		Toast.makeText(MyLibraryActivity.this,
				prompt, Toast.LENGTH_LONG).show();
	}

	private void setSortMode(ListViewSortMode newSortMode) {
		if (mViewType == ListViewType.GRID_VIEW) {
			if (gridViewNotAvailableForSortMode(newSortMode)) {
				// The toast shows only when switching from a sort where the grid works to one
				// where it does not, so it is not repeated.
				if (!gridViewNotAvailableForSortMode(mViewSortMode)) {
					displayToastForGridViewNotAvailableForSortMode(newSortMode);
				}
			}
		}
		mViewSortMode = newSortMode;
	}

	private void setViewType(ListViewType newViewType) {
		if (newViewType == ListViewType.GRID_VIEW) {
			// Choosing the grid while the current sort cannot use it warns, but the view type is
			// still set.
			if (gridViewNotAvailableForSortMode(mViewSortMode)) {
				displayToastForGridViewNotAvailableForSortMode(mViewSortMode);
			}
		}
		mViewType = newViewType;
	}


	private void toggleItemInSelectionInActionMode(String grnProgramId) {
		if (mSelectedItemIds.contains(grnProgramId)) {
			mSelectedItemIds.remove(grnProgramId);
		}
		else {
			mSelectedItemIds.add(grnProgramId);
		}
		// Invalidating makes the action mode refresh its title and menu for the new selection.
		mActionMode.invalidate();
	}

	private ListGroupMode getEffectiveGroupMode() {
		// A selected language or category always shows ungrouped, whatever the stored group mode.
		if (mSelectedLanguageMode || mSelectedCategoryMode)
			return ListGroupMode.GROUP_BY_NONE;
		return mGroupMode;
	}

	/**
	 * Example: 720 dp of usable width gives 720 / 145 = 4.97, truncated to 4 columns. The result
	 * is capped at 7 and is 0 below 145 dp.
	 */
	private int getNumberOfColumnsBasedOnScreenWidth() {
		final int MIN_LANGUAGE_COLUMN_WIDTH_DP = 145;
		final int MAX_NUM_COLUMNS = 7;
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidthPx = (int) (display.getWidth() - 2 * getResources().getDimension(R.dimen.default_horizontal_margin));
		screenWidthPx = (int) PixelUtils.convertPixelsToDp(screenWidthPx);
		int columns = (int) (screenWidthPx / (float) MIN_LANGUAGE_COLUMN_WIDTH_DP);
		columns = Math.min(columns, MAX_NUM_COLUMNS);
		return columns;
	}

	private void refreshView() {
		loadListData(false);
	}

	private void refreshView(boolean ignoreCache) {
		loadListData(ignoreCache);
	}

	private void updateLanguagePinMenuItem(MenuItem pinToLanguageMenuItem) {
		if (pinToLanguageMenuItem == null) {
			return;
		}
		UserPreferencesV2 prefs = UserPreferencesV2.getInstance();
		ArrayList<String> pinnedLanguageIds = prefs.getPinnedLanguages();
		boolean isLanguageAlreadyPinned = mSelectedLanguageMode && pinnedLanguageIds.contains(mSelectedLanguageId);
		pinToLanguageMenuItem.setIcon(isLanguageAlreadyPinned ? R.drawable.ic_action_remove_holo_dark :
				R.drawable.ic_action_new_holo_dark);
		pinToLanguageMenuItem.setTitle(isLanguageAlreadyPinned ? R.string.remove_pin_from_language : R.string.pin_to_language);
	}

	private void loadListData(boolean ignoreCache) {
		// The list counts as not loaded until the new task finishes; the spinner stays hidden
		// meanwhile.
		mListDataLoaded = false;
		// cancel any load that is still running before starting a new one
		if (mLoadListDataTask != null && mLoadListDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadListDataTask.cancel(true);
		}
		showIndeterminateProgressIndicator(true);
		if (mActionBarSpinner != null) {
			mActionBarSpinner.setVisibility(View.GONE);
		}
		Log.d(LOG_TAG, "Execute new LoadListDataTask");
		mLoadListDataTask = new LoadListDataTask(ignoreCache);
		mLoadListDataTask.executeConcurrently();
	}

	private void askAndThenDownloadProgram(final String programId) {
		Runnable downloadRunnable = new Runnable() {
			public void run() {
				mDownloadProgramDialog = null;
				mDownloadProgramDialogIsToBeShown = false;
				ProgramCommon.downloadProgram(MyLibraryActivity.this, programId, null);
			}
		};
		Runnable abandonDownloadRunnable = new Runnable() {
			public void run() {
				mDownloadProgramDialog = null;
				mDownloadProgramDialogIsToBeShown = false;
			}
		};
		// Any earlier prompt is dismissed first, so at most one download dialog is tracked.
		if (mDownloadProgramDialog != null) {
			mDownloadProgramDialog.dismiss();
			mDownloadProgramDialog = null;
		}
		mDownloadProgramDialog = ProgramCommon.askAboutDownloadIfSpaceIsLow(this, downloadRunnable, abandonDownloadRunnable);
		// The to-be-shown flag is set only when a dialog was actually returned.
		if (mDownloadProgramDialog != null) {
			mDownloadProgramDialogIsToBeShown = true;
		}
	}

	private void askAndThenDeletePrograms(final ArrayList<String> programIdsToDelete,
			final ArrayList<String> languageIdsToDelete, int numProgramsWithDownloadedData) {
		Runnable deleteRunnable = new Runnable() {
			public void run() {
				mDeleteProgramsDialog = null;
				mDeleteProgramsDialogIsToBeShown = false;
				doDeletePrograms(programIdsToDelete, languageIdsToDelete);
			}
		};
		Runnable abandonDeleteRunnable = new Runnable() {
			public void run() {
				mDeleteProgramsDialog = null;
				mDeleteProgramsDialogIsToBeShown = false;
			}
		};
		// only ask when something has actually been downloaded
		if (numProgramsWithDownloadedData > 0) {
			mProgramIdsToDelete = programIdsToDelete;
			mLanguageIdsToDelete = languageIdsToDelete;
			mNumProgramsWithDownloadedData = numProgramsWithDownloadedData;
			// Any earlier delete dialog is dismissed so only the newest one is tracked.
			if (mDeleteProgramsDialog != null) {
				mDeleteProgramsDialog.dismiss();
				mDeleteProgramsDialog = null;
			}
			mDeleteProgramsDialog = showDeleteProgramsDialog(programIdsToDelete.size(), numProgramsWithDownloadedData,
					languageIdsToDelete.size() > 0, deleteRunnable, abandonDeleteRunnable);
			if (mDeleteProgramsDialog != null) {
				mDeleteProgramsDialogIsToBeShown = true;
			}
		}
		else {
			doDeletePrograms(programIdsToDelete, languageIdsToDelete);
		}
	}

	private Dialog showDeleteProgramsDialog(int numPrograms, int numProgramsWithDownloadedData, boolean deletingLanguages,
			final Runnable runnableForDeletingPrograms, final Runnable runnableForAbandoningDelete) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The message counts only programs with downloaded data. A separate text is used when
		// whole languages are being deleted.
		builder.setMessage(String.format(deletingLanguages ? getString(2131764595) : getString(2131764597),
				numProgramsWithDownloadedData));
		final Activity baseActivity = this;
		builder.setPositiveButton(getString(2131764593), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both actions are posted to the UI thread, and the dialog is dismissed after
				// posting.
				baseActivity.runOnUiThread(runnableForDeletingPrograms);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(2131755138, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				baseActivity.runOnUiThread(runnableForAbandoningDelete);
				dialog.dismiss();
			}
		});
		// Cancelling with back or an outside touch is treated the same as the negative button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				baseActivity.runOnUiThread(runnableForAbandoningDelete);
			}
		});
		builder.setCancelable(true);
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	private void downloadTrackInfoIfNeeded(String programId, String dateTimeString, int numTracksKnown, int numTracks,
			int numOtherPending, int numMorePending, boolean checkCompleteness, boolean alwaysRefreshIfEmpty,
			int numItems, ArrayList<String> programIdsToRequest) {
		int numDaysElapsed = getNumDaysElapsedFromDateTimeString(dateTimeString);
		// A negative track count skips the request entirely.
		if (numTracks > -1) {
			// details older than a day are always requested again
			boolean downloadNeeded = true;
			// Within the first day, a request is made only if completeness checking finds gaps.
			// The exception is when alwaysRefreshIfEmpty is set and there are no items; then
			// downloadNeeded stays true.
			if (numDaysElapsed < 1) {
				boolean detailsIncomplete = checkCompleteness && (numTracks == 0 || numTracksKnown < numTracks
						|| numOtherPending > 0 || numMorePending > 0);
				if (!alwaysRefreshIfEmpty || numItems != 0) {
					downloadNeeded = detailsIncomplete;
				}
			}
			if (downloadNeeded) {
				long programIdLong = Long.parseLong(programId);
				// Only ids from 1 to 99999 are tracked. This keeps the BitSet index a small int;
				// ids outside the range are never requested.
				if (programIdLong > 0L && programIdLong <= 99999L) {
					int programIdInt = (int) programIdLong;
					// request each program's details only once
					if (!programTrackDetailsRequested.get(programIdInt)) {
						programIdsToRequest.add(programId);
						programTrackDetailsRequested.set(programIdInt);
					}
				}
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private int getNumDaysElapsedFromDateTimeString(String dateTimeString) {
		// Only a 19-character string is parsed: 14 digits of date and time plus a 5-character zone
		// offset such as +0000. Anything else falls through to the sentinel below.
		if (dateTimeString != null && dateTimeString.length() == 19) {
			DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssZZZZZ");
			try {
				Date date = format.parse(dateTimeString);
				// Elapsed whole days: 8.64E07 is milliseconds per day (24 × 60 × 60 × 1000). For
				// example, 36 hours gives 129,600,000 / 86,400,000 = 1.5, floored to 1. The
				// division is in float, so very large gaps lose precision.
				return (int) Math.floor((new Date().getTime() - date.getTime()) / 8.64E07F);
			}
			catch (ParseException e) {
				Log.e(LOG_TAG, "error parsing date: " + dateTimeString);
				Log.e(LOG_TAG, Log.getStackTraceString(e));
			}
		}
		// A missing, short or unparseable timestamp counts as very old, so the caller treats the
		// details as stale and requests them again.
		return 999999;
	}

	private void displayBibleInfo(ProgramDataType program) {
		Intent intent = new Intent(this, DbpInfoActivity.class);
		if (program.isDbpProgram()) {
			intent.putExtra("DbpLanguageId", program.getDbpLanguageId());
			intent.putExtra("DbpVersionId", program.getDbpVersionId());
			intent.putExtra("DbpIsDrama", program.getDbpIsDrama());
			intent.putExtra("DbpIsVideo", program.isDbpVideoProgram());
		}
		else {
			intent.putExtra("DblBibleId", DblCommon.getDblBibleIdFromProgramId(program.getProgramId()));
		}
		intent.putExtra("GrnLanguageId", program.getLanguageId());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

}
