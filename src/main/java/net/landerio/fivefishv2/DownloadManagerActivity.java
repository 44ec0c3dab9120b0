/*
 * Shows the user every program with downloaded or downloading content, and the state of the
 * download service, in one list with an optional summary header row. On resume the activity
 * registers a local broadcast receiver and starts LoadListDataTask, which builds the program list
 * on a background thread from the database and several storage folders, sorts it, installs a new
 * adapter and then starts a timer that asks DownloadService for a status report every two seconds.
 * Each report rewrites the shared counters and paused flag, updates the adapter's rows in place,
 * and may open one of three pause dialogs. Rows can be opened for details, deleted through a
 * confirmation dialog, or have their download stopped; onPause tears down the receiver, timer,
 * tasks and dialogs.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManagerActivity extends ActivityBase {
  private static final String LOG_TAG = DownloadManagerActivity.class.getSimpleName();

  /**
   * Delete task currently running, or null; its completion listener clears it, and onPause
   * notifies it through onActivityStopping and then drops the reference.
   */
  private DeleteProgramsTask mDeleteProgramsTask;
  /**
   * Each of these three flags records that its pause dialog has already been shown, so onResume
   * and the status receiver open it at most once until a resume, a matching onNewIntent extra or
   * the header toggle clears it; the flags survive recreation through the instance state bundle.
   */
  private boolean mPausedForFreeSpaceDialogHasBeenShown;
  private boolean mPausedForSlowNetworkDialogHasBeenShown;
  private boolean mPausedForNetworkDisconnectedDialogHasBeenShown;
  /**
   * True from the moment a delete confirmation is opened until it is answered or cancelled; saved
   * with mProgramIdToDelete so that, after a pause or recreation, LoadListDataTask reopens the
   * dialog for that program once the list is back.
   */
  private boolean mDeleteProgramDialogIsToBeShown;

  /**
   * Id of the program whose delete dialog was last opened; only read while
   * mDeleteProgramDialogIsToBeShown is true.
   */
  private String mProgramIdToDelete;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The screen's layout is inflated into the content_frame view found after super.onCreate,
    // rather than set with setContentView.
    FrameLayout content_frame = (FrameLayout) findViewById(R.id.content_frame);
    LayoutInflater inflater = (LayoutInflater) this
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.activity_download_manager, content_frame);

    mListView = (ListView) findViewById(R.id.downloading_programs);
    View emptyView = findViewById(android.R.id.empty);
    mListView.setEmptyView(emptyView);
    // The empty view stays hidden until LoadListDataTask finishes, so the empty message is not
    // shown while the list is still loading.
    mListView.getEmptyView().setVisibility(View.GONE);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.d(LOG_TAG, "onNewIntent");
    super.onNewIntent(intent);

    // If this Activity is re-launched with the extra "pausedDueToFreeSpace" or
    // "pausedDueToNetworkDisconnected" or "pausedDueToSlowNetwork" then the corresponding
    // dialog may be shown again.
    if (intent.getBooleanExtra("pausedDueToFreeSpace", false))
      mPausedForFreeSpaceDialogHasBeenShown = false;
    // Only the flags are reset here; the dialog itself appears on the onResume that follows, which
    // checks the current pause mode before showing anything.
    if (intent.getBooleanExtra("pausedDueToSlowNetwork", false))
      mPausedForSlowNetworkDialogHasBeenShown = false;
    if (intent.getBooleanExtra("pausedDueToNetworkDisconnected",
        false))
      mPausedForNetworkDisconnectedDialogHasBeenShown = false;
  }

  @Override
  protected void onPause() {
    Log.d(LOG_TAG, "onPause");
    super.onPause();

    // Unregistering first stops status reports from reaching views and dialogs that are about to
    // be torn down; onResume registers a fresh receiver.
    if (mDownloadStatusReceiver != null)
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStatusReceiver);

    // Cancelling and nulling the timer also stops a run that was already due from sending a
    // request, because its task checks mStatusCheckTimer for null before sending.
    if (mStatusCheckTimer != null) {
      mStatusCheckTimer.cancel();
      mStatusCheckTimer = null;
    }
    // A load still running is cancelled so that its result is not installed into a paused
    // activity; onResume starts a new load anyway.
    if (mLoadListDataTask != null) {
      if (mLoadListDataTask.getStatus() != AsyncTask.Status.FINISHED)
        mLoadListDataTask.cancel(true);
      mLoadListDataTask = null;
    }
    // The running delete task is notified through onActivityStopping and forgotten here; how it
    // reacts is up to DeleteProgramsTask, and its listener returns early when it reports
    // cancellation.
    if (mDeleteProgramsTask != null) {
      mDeleteProgramsTask.onActivityStopping();
      mDeleteProgramsTask = null;
    }

    // Dialogs are dismissed so they do not outlive the window; mDeleteProgramDialogIsToBeShown is
    // left as it was, because dismiss does not run the cancel listener, so a pending delete
    // confirmation is reopened after the list reloads on resume.
    if (mDeleteProgramDialog != null) {
      mDeleteProgramDialog.dismiss();
      mDeleteProgramDialog = null;
    }
    if (mPausedForFreeSpaceDialog != null) {
      mPausedForFreeSpaceDialog.dismiss();
      mPausedForFreeSpaceDialog = null;
    }
    if (mPausedForNetworkDisconnectedDialog != null) {
      mPausedForNetworkDisconnectedDialog.dismiss();
      mPausedForNetworkDisconnectedDialog = null;
    }
    if (mPausedForSlowNetworkDialog != null) {
      mPausedForSlowNetworkDialog.dismiss();
      mPausedForSlowNetworkDialog = null;
    }
  }

  @Override
  protected void onResume() {
    Log.d(LOG_TAG, "onResume");
    super.onResume();

    // Any task reference left from before the pause is dropped so loadListData starts a fresh task
    // without trying to cancel an old one.
    mLoadListDataTask = null;

    // A new receiver object is made on every resume, matching the unregister in onPause.
    mDownloadStatusReceiver = new DownloadStatusReceiver();
    LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadStatusReceiver,
        new IntentFilter("net.landerio.fivefishv2.downloadservice.STATUS"));

    // The list is reloaded on every resume, since downloads may have finished or files been
    // deleted while the activity was in the background.
    loadListData();

    // Pause dialogs are only relevant while the download queue is non-empty; with an empty queue
    // the stored pause mode is ignored.
    if (UserPreferencesV2.getInstance().getProgramIdsToDownload().size() > 0) {
      // If the download pause mode has been set, we show the corresponding dialog.
      // The point of the DownloadManagerActivity is to show the user the status of the download
      // service, and in particular if it is paused, so the user can take some action.
      UserPreferencesV2.DownloadPauseMode pauseMode = UserPreferencesV2.getInstance()
          .getDownloadPauseMode();
      // Each case shows its dialog only if its flag is still clear, and sets the flag first, so
      // returning to the activity repeatedly does not stack the same dialog; NotPaused and
      // PausedByUser show nothing because the user either has nothing to act on or chose the
      // pause.
      switch (pauseMode) {
        case PausedDueToFreeSpace:
          if (!mPausedForFreeSpaceDialogHasBeenShown) {
            mPausedForFreeSpaceDialogHasBeenShown = true;
            showPausedForFreeSpaceDialog();
          }
          break;
        case PausedDueToNetworkDisconnected:
          if (!mPausedForNetworkDisconnectedDialogHasBeenShown) {
            mPausedForNetworkDisconnectedDialogHasBeenShown = true;
            showPausedForNetworkDisconnectedDialog();
          }
          break;
        case PausedDueToSlowNetwork:
          if (!mPausedForSlowNetworkDialogHasBeenShown) {
            mPausedForSlowNetworkDialogHasBeenShown = true;
            showPausedForSlowNetworkDialog();
          }
          break;
        case NotPaused:
          break;
        case PausedByUser:
          break;
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.d(LOG_TAG, "onRestoreInstanceState");
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the dialog flags, any pending delete confirmation and the list scroll position; the
    // scroll values are consumed and reset by LoadListDataTask.onPostExecute.
    if (savedInstanceState != null) {
      mPausedForFreeSpaceDialogHasBeenShown = savedInstanceState.getBoolean(
          "pausedForFreeSpaceDialogHasBeenShown", false);
      mPausedForSlowNetworkDialogHasBeenShown = savedInstanceState.getBoolean(
          "pausedForSlowNetworkDialogHasBeenShown", false);
      mPausedForNetworkDisconnectedDialogHasBeenShown = savedInstanceState
          .getBoolean("pausedForNetworkDisconnectedDialogHasBeenShown", false);
      mDeleteProgramDialogIsToBeShown = savedInstanceState.getBoolean(
          "deleteProgramDialogIsToBeShown", false);
      mProgramIdToDelete = savedInstanceState.getString("programIdToDelete");

      mScrollPosToRestore = savedInstanceState.getInt("scrollPos", 0);
      mScrollOffsetToRestore = savedInstanceState.getInt("scrollOffset", 0);
    }
  }

  protected void onSaveInstanceState(Bundle outState) {
    Log.d(LOG_TAG, "onSaveInstanceState");
    super.onSaveInstanceState(outState);

    outState.putBoolean("pausedForFreeSpaceDialogHasBeenShown",
        mPausedForFreeSpaceDialogHasBeenShown);
    outState.putBoolean("pausedForSlowNetworkDialogHasBeenShown",
        mPausedForSlowNetworkDialogHasBeenShown);
    outState.putBoolean("pausedForNetworkDisconnectedDialogHasBeenShown",
        mPausedForNetworkDisconnectedDialogHasBeenShown);
    outState.putBoolean("deleteProgramDialogIsToBeShown", mDeleteProgramDialogIsToBeShown);
    outState.putString("programIdToDelete", mProgramIdToDelete);

    // Saves the first visible row and the pixel offset of its top edge; for example, a list
    // scrolled so row 5 is partly off the top saves 5 and a negative offset such as -40. The
    // header row, when shown, counts as position 0, and setSelectionFromTop later uses the same
    // numbering.
    int index = mListView.getFirstVisiblePosition();
    int item_top = (mListView.getChildCount() > 0 ? mListView.getChildAt(0).getTop() : 0);
    outState.putInt("scrollPos", index);
    outState.putInt("scrollOffset", item_top);
  }

  /**
   * Same calculation as onSaveInstanceState, but kept in fields so that the list rebuilt after a
   * delete reopens at the same place instead of jumping to the top.
   */
  private void saveScrollPos() {
    final int index = mListView.getFirstVisiblePosition();
    final int item_top = (mListView.getChildCount() > 0 ? mListView.getChildAt(0).getTop() : 0);
    mScrollPosToRestore = index;
    mScrollOffsetToRestore = item_top;
  }

  private void deleteProgram(final ProgramDataType program) {
    // Special handling is needed when we are deleting the 'Pictures' or 'Videos' pseudo-programs.
    if (program.getProgramId().equals("*** Pictures ***")) {
      // The Pictures pseudo-program is removed by emptying the pictures folder synchronously on
      // the UI thread; no DeleteProgramsTask, playback stop or favourites cleanup is involved, and
      // the reload recomputes whether the row still exists.
      deleteAllPictureFiles();
      saveScrollPos();
      loadListData();
      return;
    } else if (program.getProgramId().equals("*** Videos ***")) {
      // Only files matching the .3gp pattern are deleted from the video folder, which also holds
      // downloaded program videos and their .metadata files scanned by
      // getDownloadedGrnVideoPrograms and getDownloadedJfPrograms.
      deleteAllVideoFiles();
      saveScrollPos();
      loadListData();
      return;
    }

    // Stop download / playback immediately.
    ArrayList<String> programIdsToStop = new ArrayList<String>();
    // The single-item list is used to stop playback and downloads first and is then handed to
    // DeleteProgramsTask as the ids whose files are removed, so deletion begins only after
    // downloading and playback for the program have been told to stop.
    programIdsToStop.add(program.getProgramId());
    stopPlaybackIfProgramInList(programIdsToStop);
    ProgramCommon.stopDownloadIfProgramInList(programIdsToStop);

    // When the task completes without cancellation, the program is dropped from favourites and
    // recent programs and the list reloads at the saved scroll position; a non-zero failure count
    // only adds a short toast naming the program, the reload happens either way.
    mDeleteProgramsTask = new DeleteProgramsTask(this, programIdsToStop,
        new DeleteProgramsTask.DeleteProgramsCompleteListener() {
          @Override
          public void onDeleteProgramsComplete(boolean cancelled, ArrayList<String> programIds,
              int cntFilesDeleted, int cntFailedDeletes) {
            mDeleteProgramsTask = null;
            if (cancelled)
              return;
            UserPreferences.getInstance().removeFromFavorites(program.getProgramId());
            UserPreferencesV2.getInstance().removeFromRecentPrograms(program.getProgramId());
            saveScrollPos();
            loadListData();
            if (cntFailedDeletes > 0) {
              String fmtStr = getString(R.string.failed_delete);
              String message = String.format(fmtStr, program.getProgramName(DownloadManagerActivity.this));
              int duration = Toast.LENGTH_SHORT;
              Toast toast = Toast.makeText(DownloadManagerActivity.this, message, duration);
              toast.show();
            }
          }
        });
    mDeleteProgramsTask.executeConcurrently();
  }

  private void deleteAllPictureFiles() {
    String picturesPath = FileLayoutCreator.createPicturePath();
    // The folder's contents, subfolders included, are removed through the helper; the reload in
    // deleteProgram then decides from what is left whether a Pictures row is still listed.
    Utility.deleteFilesAndFoldersInFolder(picturesPath);
  }

  private void deleteAllVideoFiles() {
    String videosPath = FileLayoutCreator.createVideoPath();
    // Regex matching any name ending in .3gp; the same pattern is used when counting shared
    // videos, so deleting and listing agree on which files make up the Videos entry.
    String sharedVideoFilenamePattern = ".+\\.3gp";
    Utility.deleteFilesInFolderWithFilter(videosPath, sharedVideoFilenamePattern);
  }

  private void displayProgramDetails(ProgramDataType program) {
    // Chooses the detail screen by program kind. A JF program without a media component id opens
    // nothing; DBP and DBL programs both open DbpViewerActivity with the program id; GRN video
    // programs get their own screen; anything not matched falls through to ProgramDetailActivity.
    if (program.isJfProgram()) {
      String componentId = program.getJfMediaComponentId();
      if (componentId != null && componentId.length() > 0) {
        Intent intent = new Intent(this, JFVideoDetailActivity.class);
        intent.putExtra("MediaComponentId", program.getJfMediaComponentId());
        intent.putExtra("MediaLanguageId", program.getJfLanguageId());
        startActivity(intent);
      }
    } else if (program.isDbpProgram()) {
      Intent intent = new Intent(this, DbpViewerActivity.class);
      intent.putExtra("ProgramId", program.getProgramId());
      startActivity(intent);
    } else if (program.isDblProgram()) {
      Intent intent = new Intent(this, DbpViewerActivity.class);
      intent.putExtra("ProgramId", program.getProgramId());
      startActivity(intent);
    } else if (program.isGrnVideoProgram()) {
      Intent intent = new Intent(this, GrnVideoDetailActivity.class);
      intent.putExtra("ProgramId", program.getProgramId());
      startActivity(intent);
    } else {
      Intent intent = new Intent(this, ProgramDetailActivity.class);
      intent.putExtra("ProgramId", program.getProgramId());
      startActivity(intent);
    }
  }

  private ArrayList<ProgramDataType> getProgramList() {
    // Collects all programs with downloaded or downloading content.
    // This function is called on a background thread.
    mDownloadingProgramIds = UserPreferencesV2.getInstance().getProgramIdsToDownload();

    // The list is sorted by the date last modified of the content, most recent first.
    HashMap<String, Long> dateLastModifiedDictionary = new HashMap<String, Long>();

    // Each getter adds its programs and, for each one it adds, a last-modified time keyed by
    // program id. The downloading ids are passed as programIdsToExclude, so queued audio programs
    // and queued Bibles with an existing folder are listed even before they have finished files.
    ArrayList<ProgramDataType> programList = new ArrayList<ProgramDataType>();
    programList.addAll(getDownloadedGrnAudioPrograms(this, mDownloadingProgramIds,
        dateLastModifiedDictionary));
    programList.addAll(getDownloadedGrnVideoPrograms(this, mDownloadingProgramIds,
        dateLastModifiedDictionary));
    programList
        .addAll(getDownloadedDbpPrograms(this, mDownloadingProgramIds, dateLastModifiedDictionary));
    programList.addAll(getDownloadedJfPrograms(mDownloadingProgramIds, dateLastModifiedDictionary));
    programList.addAll(getImageDirContentsAsAProgram(this, dateLastModifiedDictionary));
    programList.addAll(getSharedVideosDirContentsAsAProgram(this, dateLastModifiedDictionary));
    // Programs being downloaded go to the top of the list, in the order of the download queue.
    int index = 0;
    // Queued programs get the largest keys, decreasing with queue position: the first queued id
    // gets Long.MAX_VALUE, the second Long.MAX_VALUE - 1, and so on, so after the descending sort
    // they lead the list in queue order, above every real file time. Ids that no getter added are
    // skipped but still advance the index.
    for (String programId : mDownloadingProgramIds) {
      if (dateLastModifiedDictionary.containsKey(programId)) {
        dateLastModifiedDictionary.put(programId, Long.MAX_VALUE - index);
      }
      index++;
    }
    // The anonymous comparator needs a final reference, which the clone provides with the same
    // entries.
    final HashMap<String, Long> finalDatesLastModified = (HashMap<String, Long>) dateLastModifiedDictionary.clone();
    Collections.sort(programList, new Comparator<ProgramDataType>() {
      @Override
      public int compare(ProgramDataType lhs, ProgramDataType rhs) {
        Long lhsDateLastModified = finalDatesLastModified.get(lhs.getProgramId());
        Long rhsDateLastModified = finalDatesLastModified.get(rhs.getProgramId());
        // compareTo is negated to sort descending, so with times 1000 and 2000 the 2000 entry
        // comes first and the most recently changed content sits near the top.
        return -lhsDateLastModified.compareTo(rhsDateLastModified);
      }
    });

    return programList;
  }

  public static ArrayList<ProgramDataType> getDownloadedDbpPrograms(
      Context context, ArrayList<String> programIdsToExclude,
      HashMap<String, Long> dateLastModifiedDictionary) {
    // Each subfolder of the Bible path is one Bible, named by its bible id. A folder counts as a
    // program if it holds at least one .mp3 file, a file named Verses.zip, or if its derived
    // program id is in programIdsToExclude, meaning it is queued for download. Its metadata must
    // then load, otherwise the folder is skipped.
    ArrayList<ProgramDataType> dataArray = new ArrayList<ProgramDataType>();
    String dbpPath = FileLayoutCreator.createBiblePath();
    File fi = new File(dbpPath);
    // listFiles returns null when the path is not a readable directory, in which case the method
    // returns an empty list.
    File[] directories = fi.listFiles();
    if (directories != null) {
      for (File dir : directories) {
        if (!dir.isDirectory()) {
          continue;
        }
        String bibleId = dir.getName();
        String programId = BibleCommon.makeProgramIdFromBibleId(bibleId);

        boolean dirIncludesFileToMakeProgramDownloaded = false;
        List<File> mp3Files = Utility.filesInDirectoryWithExtension(dir, ".mp3");
        for (File file : mp3Files) {
          if (file.isFile()) {
            dirIncludesFileToMakeProgramDownloaded = true;
            break;
          }
        }
        List<File> zipFiles = Utility.filesInDirectoryWithExtension(dir, ".zip");
        for (File file : zipFiles) {
          if (file.isFile() && file.getName().equals("Verses.zip")) {
            dirIncludesFileToMakeProgramDownloaded = true;
            break;
          }
        }
        if (!dirIncludesFileToMakeProgramDownloaded) {
          if (programIdsToExclude != null && programIdsToExclude.contains(programId))
            dirIncludesFileToMakeProgramDownloaded = true;
        }

        if (dirIncludesFileToMakeProgramDownloaded) {
          ProgramDataType pd = null;
          String dbpLanguageId = null, dbpVersionId = null;
          boolean dbpIsDrama = false;
          String imageURL = "";
          // Language, version, drama flag and image URL are only derived for the V2 and V4 API
          // types; other types keep null ids, no drama flag and an empty image URL.
          switch (BibleCommon.getApiTypeFromBibleId(bibleId)) {
          case bibleApiTypeDbpV2:
          case bibleApiTypeDbpV4:
            dbpLanguageId = DbpCommon.getDbpLanguageIdFromBibleId(bibleId);
            dbpVersionId = DbpCommon.getDbpVersionIdFromBibleId(bibleId);
            dbpIsDrama = DbpCommon.getDbpIsDramaFromBibleId(bibleId);
            imageURL = DbpCommon.getDbpImageUrl(dbpLanguageId, dbpVersionId);
            break;
          default:
            break;
          }

          BibleCommon.BibleMetadata metaData = BibleCommon.makeBibleMetadataFromBibleId(context,
              bibleId, null);
          // Folders whose metadata fails to load are skipped entirely, even when they contain
          // audio files, so such a Bible never appears in the list.
          boolean metaDataFailed = !metaData.loadMetadata(false, null, true);
          if (metaDataFailed) {
            continue;
          }
          String programName = metaData.getTitle();
          String languageName = metaData.getLanguageName();
          String grnLanguageId = metaData.getGrnLanguageId();
          // A missing language id becomes "0", the same default used for JF programs whose
          // metadata has none.
          if (grnLanguageId == null) {
            grnLanguageId = "0";
          }

          // The V2 and V4 types use the constructor that carries the DBP language, version and
          // drama values; the DBL type uses the shorter constructor without them.
          switch (BibleCommon.getApiTypeFromBibleId(bibleId)) {
          case bibleApiTypeDbpV2:
          case bibleApiTypeDbpV4:
            pd = new ProgramDataType(programName, programId, 0, "not used", imageURL, languageName,
                grnLanguageId, dbpLanguageId, dbpVersionId, dbpIsDrama, 0);
            break;
          case bibleApiTypeDbl:
            pd = new ProgramDataType(programName, programId, 0, "not used", imageURL, languageName,
                grnLanguageId);
            break;
          default:
            break;
          }
          dataArray.add(pd);
          Log.d(LOG_TAG, "getDownloadedDbpPrograms: DBP/DBL Added " + programName);

          if (dateLastModifiedDictionary != null) {
            long dateLastModified = getDateOfMostRecentMp3FileInDirectory(dir);
            File verseZip = new File(dir, "Verses.zip");
            // File.lastModified returns 0 when Verses.zip does not exist, so the max falls back to
            // the newest .mp3 time; for example 0 and 1700 give 1700, and a text-only Bible uses
            // the zip's time alone.
            dateLastModified = Math.max(dateLastModified, verseZip.lastModified());
            dateLastModifiedDictionary.put(pd.getProgramId(), dateLastModified);
          }
        }
      }
    }
    return dataArray;
  }

  public static ArrayList<ProgramDataType> getDownloadedGrnAudioPrograms(
      Context context, ArrayList<String> programIdsToExclude,
      HashMap<String, Long> dateLastModifiedDictionary) {

    // Program ids with downloaded tracks, according to the database
    ArrayList<String> downloadedGrnProgramIds = new ArrayList<String>();

    // Leave out any program ids that are also in programIdsToExclude.
    FiveFishDatabaseHelper db_helper = new FiveFishDatabaseHelper();
    // The shared database lock is held for the whole query so the read does not interleave with
    // other holders of the same lock; the cursor and database are closed before it is released.
    synchronized (db_helper.getDbLock()) {
      SQLiteDatabase ro_db = db_helper.getReadableDatabase();
      // Selects programs with at least one track flagged downloaded; a program whose tracks are
      // all flagged undownloaded is not returned here even if its audio folder holds files.
      Cursor c = ro_db
          .rawQuery(
              "SELECT P.grn_program_id FROM Programs P WHERE "
                  + "EXISTS(SELECT 1 FROM Tracks T WHERE T.grn_program_id = P.grn_program_id "
                  + "AND T.track_downloaded=1)", null);
      if (c.moveToFirst()) {
        do {
          String programId = c.getString(0);
          if (programIdsToExclude == null || !programIdsToExclude.contains(programId))
            downloadedGrnProgramIds.add(programId);
        } while (c.moveToNext());
      }
      c.close();
      ro_db.close();
    }

    // GRN audio program ids from programIdsToExclude are included too.
    if (programIdsToExclude != null) {
      // Queued ids are then appended unless they are GRN video, JF, DBP or DBL ids, so each queued
      // audio program is looked up even without downloaded tracks; because queued ids were
      // filtered out of the query results above, a queued id is not taken from both places.
      for (String programIdToExclude : programIdsToExclude) {
        if (!GrnVideoDetailActivity.isGrnVideoProgramId(programIdToExclude)
            && !JFVideoDetailActivity.isJfVideoProgramId(programIdToExclude)
            && !DbpCommon.isDbpProgramId(programIdToExclude)
            && !DblCommon.isDblProgramId(programIdToExclude))
          downloadedGrnProgramIds.add(programIdToExclude);
      }
    }

    // Get program metadata
    ArrayList<ProgramDataType> downloadedGrnAudioPrograms = ProgramDataType.loadFromDatabase(
        context,
        null /* categories */, downloadedGrnProgramIds /* programIds */);

    // Add last modified information
    if (dateLastModifiedDictionary != null) {
      // Each program's time is the newest .mp3 in its audio folder, or 0 when there is none;
      // queued programs are re-keyed afterwards by getProgramList, so the 0 only matters for
      // unqueued ones.
      for (ProgramDataType program : downloadedGrnAudioPrograms) {
        String path = FileLayoutCreator.createAudioPath(program.getProgramId());
        File fi = new File(path);
        long dateLastModified = getDateOfMostRecentMp3FileInDirectory(fi);
        dateLastModifiedDictionary.put(program.getProgramId(), dateLastModified);
      }
    }

    // Return the results
    return downloadedGrnAudioPrograms;
  }

  public static ArrayList<ProgramDataType> getDownloadedGrnVideoPrograms(
      Context context, ArrayList<String> programIdsToExclude,
      HashMap<String, Long> dateLastModifiedDictionary) {
    // Create a list metadata for each of the downloaded files.
    ArrayList<ProgramDataType> downloadedGrnVideoPrograms = new ArrayList<ProgramDataType>();

    // We scan the filesystem for meta file extension, don't validate whether the .mp4 file exists
    // with the name it should have, and just use the programId we get from the metafile name.
    String videoPath = FileLayoutCreator.createVideoPath();
    // GRN video metadata files are told apart from JF ones by name: only names made of digits are
    // kept. The metadata supplies the .mp4 file name used for the time stamp, and the program
    // details come from the database keyed by that digit id; a metadata file with no database
    // match is skipped.
    File directory = new File(videoPath);
    for (File metaFile : Utility.filesInDirectoryWithExtension(directory, ".metadata")) {
      String programId5Digit = Utility.stripExtensionFromFileName(metaFile.getName());
      if (!TextUtils.isDigitsOnly(programId5Digit))
        continue;

      try {
        JSONObject metadata = Utility.getJsonObjectFromFile(metaFile);
        if (metadata != null) {
          String mp4FileName = metadata.getString("fileName");
          // The database row is looked up by the digit id, then its id is rewritten to the GRN
          // video form, which the rest of this activity uses to recognise video rows, for example
          // in getProgramStorageSizeInMb, the delete dialog text and displayProgramDetails.
          ProgramDataType grnVideoProgram = ProgramDataType.loadFromDatabase(context,
              programId5Digit /* programId5Digit */);
          if (grnVideoProgram != null) {
            // Use the GRN video form of the programId
            grnVideoProgram.setProgramId(GrnVideoDetailActivity
                .makeGrnVideoProgramId(programId5Digit));

            downloadedGrnVideoPrograms.add(grnVideoProgram);
            Log.d(LOG_TAG, "getDownloadedGrnVideoPrograms: GRNV Added "
                + grnVideoProgram.getProgramName(context));

            if (dateLastModifiedDictionary != null) {
              String path = FileLayoutCreator.createVideoPath(mp4FileName);
              File fi = new File(path);
              long dateLastModified = fi.lastModified();
              dateLastModifiedDictionary.put(grnVideoProgram.getProgramId(), dateLastModified);
            }
          }
        }
      } catch (JSONException e) {
        // A JSONException, such as a missing fileName key, is logged and that metadata file
        // skipped; the loop carries on with the next file.
        e.printStackTrace();
      }
    }
    return downloadedGrnVideoPrograms;
  }

  public static ArrayList<ProgramDataType> getDownloadedJfPrograms(
      ArrayList<String> programIdsToExclude, HashMap<String, Long> dateLastModifiedDictionary) {
    ArrayList<ProgramDataType> downloadedJfPrograms = new ArrayList<ProgramDataType>();

    // We scan the filesystem for .metadata files, don't validate whether the .mp4 file exists with
    // the name it should have, and just use the programId we get from the metafile name.
    String videoPath = FileLayoutCreator.createVideoPath();
    File directory = new File(videoPath);
    // JF metadata files are recognised by parsing the file name as a JF program id; names that
    // yield no component id or a language id of 0 are skipped before the file is read.
    for (File metaFile : Utility.filesInDirectoryWithExtension(directory, ".metadata")) {
      String mp4FileNameWithoutExtension = Utility.stripExtensionFromFileName(metaFile.getName());

      String mediaComponentId = JFVideoDetailActivity
          .getComponentIdFromJfVideoProgramId(mp4FileNameWithoutExtension);
      int languageId = JFVideoDetailActivity
          .getLanguageIdFromJfVideoProgramId(mp4FileNameWithoutExtension);
      if (mediaComponentId == null || languageId == 0)
        continue;

      try {
        JSONObject metadata = Utility.getJsonObjectFromFile(metaFile);
        if (metadata != null) {
          // title, languageName and size are required, so a missing one throws and the file is
          // skipped, while imageUrl and grnLanguageId fall back to an empty string and "0".
          String programName = metadata.getString("title");
          String languageName = metadata.getString("languageName");
          int videoSize = metadata.getInt("size");
          String videoPictureName = (metadata.has("imageUrl") == false) ? "" : metadata
              .getString("imageUrl");
          String grnLanguageId = (metadata.has("grnLanguageId") == false) ? "0" : metadata
              .getString("grnLanguageId");
          ProgramDataType jfProgram = new ProgramDataType(programName,
              JFVideoDetailActivity.createJfProgramId(mediaComponentId, languageId), 0, "not used",
              videoPictureName, languageName, grnLanguageId, mediaComponentId, languageId, videoSize);

          downloadedJfPrograms.add(jfProgram);
          Log.d(LOG_TAG, "getDownloadedJfPrograms: JF Added " + programName);

          if (dateLastModifiedDictionary != null) {
            // The .mp4 path is the program id plus the extension; if that file is missing,
            // lastModified returns 0 and the program sorts among the oldest entries.
            String path = FileLayoutCreator.createVideoPath(jfProgram.getProgramId()) + ".mp4";
            File fi = new File(path);
            long dateLastModified = fi.lastModified();
            dateLastModifiedDictionary.put(jfProgram.getProgramId(), dateLastModified);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return downloadedJfPrograms;
  }

  private static ArrayList<ProgramDataType> getImageDirContentsAsAProgram(Context context,
      HashMap<String, Long> dateLastModifiedDictionary) {
    ArrayList<ProgramDataType> programArray = new ArrayList<ProgramDataType>();
    String picturesPath = FileLayoutCreator.createPicturePath();
    File fi = new File(picturesPath);
    // A single Pictures pseudo-program is emitted only when the folder holds at least one file
    // other than .nomedia, with the newest such file as its time. The fixed id "*** Pictures ***"
    // is what the click, delete, size and icon code test for.
    long dateLastModified = getDateOfMostRecentFileInDirectory(fi);
    if (dateLastModified != 0) {
      String programName = context.getString(R.string.all_pictures);
      ProgramDataType program = new ProgramDataType();
      program.setProgramName(programName);
      program.setProgramId("*** Pictures ***");
      program.setCategoryPictureName("pictures.png");
      programArray.add(program);
      if (dateLastModifiedDictionary != null) {
        dateLastModifiedDictionary.put(program.getProgramId(), dateLastModified);
      }
    }
    return programArray;
  }

  private static ArrayList<ProgramDataType> getSharedVideosDirContentsAsAProgram(Context context,
      HashMap<String, Long> dateLastModifiedDictionary) {
    ArrayList<ProgramDataType> programArray = new ArrayList<ProgramDataType>();
    String videosPath = FileLayoutCreator.createVideoPath();
    File fi = new File(videosPath);
    // The Videos row needs two conditions: some file in the video folder of any kind, .nomedia
    // aside, and at least one .3gp file. Its time comes from the newest file of any kind, so a
    // freshly downloaded .mp4 or .metadata file can move the Videos row up.
    long dateLastModified = getDateOfMostRecentFileInDirectory(fi);
    if (dateLastModified != 0) {
      String sharedVideoFilenamePattern = ".+\\.3gp";
      int numVideos = Utility.countFilesInFolderWithFilter(videosPath, sharedVideoFilenamePattern);
      if (numVideos > 0) {
        String programName = context.getString(R.string.shared_videos);
        ProgramDataType program = new ProgramDataType();
        program.setProgramName(programName);
        program.setProgramId("*** Videos ***");
        program.setCategoryPictureName("videos.png");
        programArray.add(program);
        if (dateLastModifiedDictionary != null) {
          dateLastModifiedDictionary.put(program.getProgramId(), dateLastModified);
        }
      }
    }
    return programArray;
  }

  /**
   * Returns 0 when the folder has no qualifying files, which callers read as nothing to show. The
   * helper is called with a null extension; directories and the .nomedia marker in its results are
   * skipped.
   */
  private static long getDateOfMostRecentFileInDirectory(File from) {
    long dateOfMostRecentlyModifiedFile = 0;
    for (File file : Utility.filesInDirectoryWithExtension(from, null)) {
      if (file.isDirectory()) {
        continue;
      }
      String filename = file.getName();
      if (filename.equals(".nomedia")) {
        continue;
      }
      long modTime = file.lastModified();
      if (modTime > dateOfMostRecentlyModifiedFile) {
        dateOfMostRecentlyModifiedFile = modTime;
      }
    }
    return dateOfMostRecentlyModifiedFile;
  }

  /**
   * Same scan restricted to .mp3 files; 0 means none were found, which sorts the program below any
   * with dated tracks.
   */
  private static long getDateOfMostRecentMp3FileInDirectory(File from) {
    long dateOfMostRecentlyModifiedFile = 0;
    for (File file : Utility.filesInDirectoryWithExtension(from, ".mp3")) {
      if (file.isDirectory()) {
        continue;
      }
      long modTime = file.lastModified();
      if (modTime > dateOfMostRecentlyModifiedFile) {
        dateOfMostRecentlyModifiedFile = modTime;
      }
    }
    return dateOfMostRecentlyModifiedFile;
  }

  private class DownloadStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only reports flagged as covering all downloads are handled; any other report is ignored
      // without touching state.
      Bundle bundle = intent.getExtras();
      boolean isReportForAllDownloads = bundle.getBoolean(
          "net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS", false);
      if (!isReportForAllDownloads)
        return;
      // The previous paused state is kept so the pause dialogs below open only on a change from
      // running to paused, not on every two-second report.
      boolean oldDownloadsPaused = mDownloadsArePaused;
      mDownloadsArePaused = bundle.getBoolean(
          "net.landerio.fivefishv2.downloadservice.EXTRA_IS_PAUSED", false);
      Log.d(LOG_TAG,
          "DownloadStatusReceiver: onReceive. IS_PAUSED=" + mDownloadsArePaused);
      updateTogglePauseButton();

      // If the downloads aren't paused, then all of the 'pause' conditions are false.  Which means
      // that we can dismiss any dialogs which could still be showing.
      if (!mDownloadsArePaused) {
        if (mPausedForFreeSpaceDialog != null) {
          mPausedForFreeSpaceDialog.dismiss();
          mPausedForFreeSpaceDialog = null;
        }
        if (mPausedForNetworkDisconnectedDialog != null) {
          mPausedForNetworkDisconnectedDialog.dismiss();
          mPausedForNetworkDisconnectedDialog = null;
        }
        if (mPausedForSlowNetworkDialog != null) {
          mPausedForSlowNetworkDialog.dismiss();
          mPausedForSlowNetworkDialog = null;
        }
      }

      // Save old value of "number of tracks remaining" so that we can get details of the
      // downloading status of tracks (for when the count changes)
      int oldNumTracksRemaining = mNumTracksRemaining;
      // Update state of the download manager
      mNumProgramsRemaining = 0;
      mNumTracksRemaining = 0;
      mTotalBytesRemaining = 0;
      // Counters are rebuilt from scratch on each report. A program counts only while its adjusted
      // percentage is under 100; for it, every NotDownloaded or BeingDownloaded track adds one
      // track and its unfetched bytes, for example a 10,000,000-byte track at 40% adds 6,000,000.
      ArrayList<DownloadableList> lists = bundle
          .getParcelableArrayList("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS");
      // Downloading programs not in the report are shown as complete at the end.
      List<String> programIdsNeedingProgramDataTypeUpdate = (mDownloadingProgramIds == null) ? null
          : new ArrayList<String>(mDownloadingProgramIds);
      // Each program in the report is pushed to its row and struck off the copy of the downloading
      // ids; ids left over after the loop were not in the report and are then passed with a null
      // list, which the adapter records as 100%.
      for (DownloadableList download : lists) {
        String programId = download.getProgramId();
        if (download.getAdjustedPercentage() < 100) {
          mNumProgramsRemaining++;
          for (Downloadable track : download.getDownloadables()) {
            Downloadable.Status ds = track.getStatus();
            switch (ds) {
            case NotDownloaded:
            case BeingDownloaded:
              mNumTracksRemaining++;
              mTotalBytesRemaining += track.getExpectedFileSize()
                  * (100.0 - track.getPercentage()) / 100.0;
              break;
            default:
              break;
            }
          }
        }
        if (mListAdapter != null)
          mListAdapter.updateProgramFromDownloadableList(programId, download);
        if (programIdsNeedingProgramDataTypeUpdate != null)
          programIdsNeedingProgramDataTypeUpdate.remove(programId);
      }
      if (programIdsNeedingProgramDataTypeUpdate != null) {
        for (String programId : programIdsNeedingProgramDataTypeUpdate) {
          if (mListAdapter != null)
            mListAdapter.updateProgramFromDownloadableList(programId, null);
        }
      }
      if (mListAdapter != null) {
        // Refresh the sizes of the Pictures and Videos entries.
        mListAdapter.updateProgramEntryForIncludedFilesSize("*** Pictures ***");
        mListAdapter.updateProgramEntryForIncludedFilesSize("*** Videos ***");

        // The header is shown only while at least one program is incomplete. Adding or removing it
        // shifts every row by one, so notifyDataSetChanged is only called when its visibility
        // changes; otherwise the header's texts are refreshed in place through the view holder
        // found by the empty program id.
        boolean adapterIsShowingHeader = mListAdapter.isShowHeader();
        boolean adapterShouldShowHeader = (mNumProgramsRemaining > 0) ? true : false;
        mListAdapter.setShowHeader(adapterShouldShowHeader);
        mListAdapter.updateDownloadStatusForProgramId(""); // force update of header
        if (adapterIsShowingHeader != adapterShouldShowHeader) {
          mListAdapter.notifyDataSetChanged();
        }
        // When the number of remaining tracks changes, reload the downloading programs from the
        // database and update their downloaded track counts.
        if (oldNumTracksRemaining != mNumTracksRemaining) {
          // Track counts are reloaded from the database only when the remaining track count
          // changed, which is when a track finished or was added. The load runs in a Runnable
          // posted to the list view's UI thread, and runOnUiThread from there runs its body
          // immediately; only downloaded counts of existing rows are updated, no rows are added.
          mListView.post(new Runnable() {
            @Override
            public void run() {
              // The downloading ids are null until the first load has run, in which case nothing
              // is reloaded.
              if (mDownloadingProgramIds == null)
                return;
              final ArrayList<ProgramDataType> programs = ProgramDataType.loadFromDatabase(
                  DownloadManagerActivity.this,
                  null /* categories */, mDownloadingProgramIds /* programIds */);
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (mListAdapter != null) {
                    for (ProgramDataType program : programs) {
                      mListAdapter.updateProgramFromProgramDataType(program.getProgramId(), program);
                    }
                  }
                }
              });
            }
          });
        }
      }

      if (UserPreferencesV2.getInstance().getProgramIdsToDownload().size() > 0) {
        // Only do something if the downloads are newly paused...
        if (!oldDownloadsPaused && mDownloadsArePaused) {
          // If the download pause mode has been set, we show the corresponding dialog,
          // unless it has already been shown.
          UserPreferencesV2.DownloadPauseMode pauseMode = UserPreferencesV2.getInstance()
              .getDownloadPauseMode();
          // Same per-flag guard as onResume, so a dialog left with Keep paused is not shown again
          // on later pauses until a resume or the header toggle clears its flag.
          switch (pauseMode) {
          case PausedDueToFreeSpace:
            if (!mPausedForFreeSpaceDialogHasBeenShown) {
              mPausedForFreeSpaceDialogHasBeenShown = true;
              showPausedForFreeSpaceDialog();
            }
            break;
          case PausedDueToNetworkDisconnected:
            if (!mPausedForNetworkDisconnectedDialogHasBeenShown) {
              mPausedForNetworkDisconnectedDialogHasBeenShown = true;
              showPausedForNetworkDisconnectedDialog();
            }
            break;
          case PausedDueToSlowNetwork:
            if (!mPausedForSlowNetworkDialogHasBeenShown) {
              mPausedForSlowNetworkDialogHasBeenShown = true;
              showPausedForSlowNetworkDialog();
            }
            break;
          case NotPaused:
            break;
          case PausedByUser:
            break;
          }
        }
      }
    }
  }

  private class LoadListDataTask extends ConcurrentAsyncTask<Void, Void, Boolean> {
    /**
     * Written by doInBackground on the background thread and read in onPostExecute on the UI
     * thread; AsyncTask orders those two calls.
     */
    private ArrayList<ProgramDataType> mPrograms;

    /**
     * The status timer is stopped while loading so no report requests are sent while the adapter
     * is about to be replaced; onPostExecute starts a new one.
     */
    protected void onPreExecute() {
      if (mStatusCheckTimer != null) {
        mStatusCheckTimer.cancel();
        mStatusCheckTimer = null;
      }
    }

    /**
     * Runs getProgramList off the UI thread, since it reads the database and scans several
     * folders; the result is always TRUE and onPostExecute does not read it.
     */
    protected Boolean doInBackground(Void... params) {
      Log.d(LOG_TAG, " LoadListDataTask: doInBackground: START");
      mPrograms = getProgramList();
      Log.d(LOG_TAG, "LoadListDataTask: onPostExecute: START");
      return Boolean.TRUE;
    }

    protected void onPostExecute(Boolean result) {
      // Clearing the task field first lets a later loadListData start another load without trying
      // to cancel this finished one.
      mLoadListDataTask = null;
      mListDataLoaded = true;

      if (mPrograms.size() == 0) {
        mListView.getEmptyView().setVisibility(View.VISIBLE);
      } else {
        mListView.getEmptyView().setVisibility(View.GONE);
      }

      // Set data in the adapter
      mListAdapter = new DownloadingProgramAdapter(DownloadManagerActivity.this,
          R.layout.list_item_manage_downloads, R.id.program_title, mPrograms);
      // A new adapter is made on each load, so every row's stored percentage starts at 0 until the
      // next status report fills it in.
      mListView.setAdapter(mListAdapter);
      mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
          // Adjust the position if there is a header in the list view.
          if (mListAdapter.isShowHeader() && position == 0)
            return;
          // With the header shown, ListView position 0 is the header and program rows start at 1,
          // so position 3 maps to program index 2. Pictures and Videos rows have no detail screen
          // and ignore clicks.
          int programIndex = (mListAdapter.isShowHeader()) ? position - 1 : position;
          ProgramDataType program = mListAdapter.getItem(programIndex);
          if (program.getProgramId().equals("*** Pictures ***"))
            return;
          if (program.getProgramId().equals("*** Videos ***"))
            return;
          displayProgramDetails(program);
        }
      });

      // Restore the scroll position when we re-create the list.
      if (mScrollPosToRestore == 0 && mScrollOffsetToRestore == 0) {
        // Scroll position is (0, 0), but we may still want to show the delete dialog for the
        // selected program.
        if (mDeleteProgramDialogIsToBeShown) {
          // Position (0, 0) needs no scrolling, so the pending delete dialog is reopened at once
          // for the program whose id was saved; if that program is no longer listed, nothing is
          // shown and the flag stays cleared.
          mDeleteProgramDialogIsToBeShown = false;
          for (ProgramDataType program : mPrograms) {
            if (mProgramIdToDelete.equals(program.getProgramId())) {
              askAndThenDeleteProgram(program);
              break;
            }
          }
        }
      } else {
        // The saved values are cleared before posting so the next load starts at the top unless a
        // position is saved again.
        final int pos = mScrollPosToRestore;
        final int offset = mScrollOffsetToRestore;
        mScrollPosToRestore = 0;
        mScrollOffsetToRestore = 0;
        // The ListView may need time to layout before the setSelectionFromTop will work,
        // use post to do this on the UI thread later
        mListView.postDelayed(new Runnable() {
          @Override
          public void run() {
            // After the position is restored, the pending delete dialog, if any, is reopened so it
            // appears over the list at its restored place.
            mListView.setSelectionFromTop(pos, offset);
            if (mDeleteProgramDialogIsToBeShown) {
              mDeleteProgramDialogIsToBeShown = false;
              for (ProgramDataType program : mPrograms) {
                if (mProgramIdToDelete.equals(program.getProgramId())) {
                  askAndThenDeleteProgram(program);
                  break;
                }
              }
            }
          }
        }, 250);
      }

      // Status requests are sent 20 ms after the list loads and then every 2000 ms; the task runs
      // on the timer's own thread and checks mStatusCheckTimer, so requests stop once onPause or
      // the next load nulls the field.
      mStatusCheckTimer = new Timer();
      mStatusCheckTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          if (mStatusCheckTimer != null) {
            sendDownloadStatusRequest();
          }
        }
      }, 20, 2000);
      // Hides the busy indicator that loadListData turned on.
      showIndeterminateProgressIndicator(false);
    }
  }

  /**
   * Status, pause and resume requests are sent to DownloadService as startService intents carrying
   * an action string; the status answer comes back as a local broadcast handled by
   * DownloadStatusReceiver.
   */
  private void sendDownloadStatusRequest() {
    Intent msgIntent = new Intent(this, DownloadService.class);
    msgIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS");
    startService(msgIntent);
  }

  private void sendPauseRequest() {
    Intent msgIntent = new Intent(this, DownloadService.class);
    msgIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_PAUSE");
    startService(msgIntent);
  }

  private void sendResumeRequest() {
    Intent msgIntent = new Intent(this, DownloadService.class);
    msgIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_RESUME");
    startService(msgIntent);
  }

  /**
   * The dialog is shown first, then the id and pending flag are recorded; both runnables clear the
   * flag, so it stays true only while the dialog is open or after onPause dismissed it.
   */
  private void askAndThenDeleteProgram(final ProgramDataType program) {
    mDeleteProgramDialog = showDeleteProgramDialog(program, new Runnable() {
      public void run() {
        mDeleteProgramDialog = null;
        mDeleteProgramDialogIsToBeShown = false;
        deleteProgram(program);
      }
    }, new Runnable() {
      public void run() {
        mDeleteProgramDialog = null;
        mDeleteProgramDialogIsToBeShown = false;
      }
    });
    mProgramIdToDelete = program.getProgramId();
    mDeleteProgramDialogIsToBeShown = true;
  }

  private Dialog showDeleteProgramDialog(final ProgramDataType program,
      final Runnable runnableForDeletingPrograms, final Runnable runnableForAbandoningDelete) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The message is chosen by program kind in this order: JF and GRN video ids share the
    // favourites hint, DBP ids get the Bible hint, then the Pictures and Videos entries get their
    // own texts, and anything else, DBL ids included, gets the general hint formatted with the
    // program name.
    builder.setMessage(
        JFVideoDetailActivity.isJfVideoProgramId(program.getProgramId()) ? getString(R.string.favorites_deletion_hint)
            : GrnVideoDetailActivity.isGrnVideoProgramId(program.getProgramId()) ? getString(R.string.favorites_deletion_hint)
                : DbpCommon.isDbpProgramId(program.getProgramId()) ? getString(R.string.bible_download_manage_list_deletion_hint)
                    : program.getProgramId().equals("*** Pictures ***") ? getString(R.string.pictures_deletion_hint)
                        : program.getProgramId().equals("*** Videos ***") ? getString(R.string.videos_deletion_hint)
                            : String.format(getString(R.string.download_manage_list_deletion_hint),
                                program.getProgramName(this)));
    // Both buttons and a back-press cancel route to a runnable through runOnUiThread; a cancel
    // only reaches the abandon runnable, so files are deleted only after Yes.
    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        DownloadManagerActivity.this.runOnUiThread(runnableForDeletingPrograms);
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        DownloadManagerActivity.this.runOnUiThread(runnableForAbandoningDelete);
        dialog.dismiss();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        DownloadManagerActivity.this.runOnUiThread(runnableForAbandoningDelete);
      }
    });
    // The dialog is returned rather than stored here; askAndThenDeleteProgram keeps it in
    // mDeleteProgramDialog so onPause can dismiss it.
    final Dialog newPauseForFreeSpaceDialog = builder.create();
    newPauseForFreeSpaceDialog.show();
    return newPauseForFreeSpaceDialog;
  }

  private void showPausedForFreeSpaceDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(String.format(getString(R.string.alert_dialog_title),
        getString(R.string.app_name)));
    builder.setMessage(R.string.downloads_paused_because_storage_full);
    builder.setPositiveButton(getString(R.string.resume_downloading),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Resume clears the stored pause mode in any case; the resume request and the flag
            // reset happen only while the last report said paused, so after a real resume this
            // dialog can be shown again on a later pause.
            dialog.dismiss();
            mPausedForFreeSpaceDialog = null;
            // Clear the pause mode and resume the download service (if it is currently paused).
            UserPreferencesV2.getInstance().setDownloadPauseMode(
                UserPreferencesV2.DownloadPauseMode.NotPaused);
            if (mDownloadsArePaused) {
              sendResumeRequest();
              mPausedForFreeSpaceDialogHasBeenShown = false;
            }
          }
        });
    builder.setNegativeButton(getString(R.string.keep_paused),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Keep paused leaves both the pause mode and the shown flag set, so this dialog does
            // not come back on later reports or resumes until something clears the flag.
            dialog.dismiss();
            mPausedForFreeSpaceDialog = null;
            // Do nothing - it is left paused!
          }
        });
    // A back-press closes the dialog without touching the pause mode; the field keeps its
    // reference until onPause or a report saying downloads are running dismisses it.
    builder.setCancelable(true);
    final Dialog newPauseForFreeSpaceDialog = builder.show();
    mPausedForFreeSpaceDialog = newPauseForFreeSpaceDialog;
  }

  private void showPausedForNetworkDisconnectedDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(String.format(getString(R.string.alert_dialog_title),
        getString(R.string.app_name)));
    builder.setMessage(R.string.downloads_paused_network_disconnected);
    builder.setPositiveButton(getString(R.string.resume_downloading),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            mPausedForNetworkDisconnectedDialog = null;
            // Clear the pause mode and resume the download service (if it is currently paused).
            UserPreferencesV2.getInstance().setDownloadPauseMode(
                UserPreferencesV2.DownloadPauseMode.NotPaused);
            // Resuming after a disconnection clears both network-related flags, so either the
            // disconnected or the slow-network dialog can appear on the next pause.
            if (mDownloadsArePaused) {
              sendResumeRequest();
              mPausedForSlowNetworkDialogHasBeenShown = false;
              mPausedForNetworkDisconnectedDialogHasBeenShown = false;
            }
          }
        });
    builder.setNegativeButton(getString(R.string.keep_paused),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            mPausedForNetworkDisconnectedDialog = null;
            // Do nothing - it is left paused!
          }
        });
    builder.setCancelable(true);
    final Dialog newPauseForNetworkDisconnectedDialog = builder.show();
    mPausedForNetworkDisconnectedDialog = newPauseForNetworkDisconnectedDialog;
  }

  /**
   * Network class the slow-network dialog saves when either of its buttons is pressed; set from
   * preferences when the dialog opens and changed by its check box.
   */
  private String mAllowableDownloadNetworkClass;

  private void showPausedForSlowNetworkDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(String.format(getString(R.string.alert_dialog_title),
        getString(R.string.app_name)));
    String networkClass = UserPreferencesV2.getInstance().getAllowableDownloadNetworkClass();
    // The message depends on the stored class: exactly "WIFI" gets the non-Wi-Fi text, any other
    // value the text for networks that are neither Wi-Fi nor cellular.
    String message = networkClass.equals("WIFI") ? getString(R.string.downloads_paused_non_wifi_network)
        : getString(R.string.downloads_paused_non_wifi_or_cellular_network);
    builder.setMessage(message);
    builder.setPositiveButton(getString(R.string.resume_downloading),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Save the network class chosen with the check box.
            UserPreferencesV2.getInstance().setAllowableDownloadNetworkClass(
                mAllowableDownloadNetworkClass);

            dialog.dismiss();
            mPausedForSlowNetworkDialog = null;
            // Clear the pause mode and resume the download service (if it is currently paused).
            UserPreferencesV2.getInstance().setDownloadPauseMode(
                UserPreferencesV2.DownloadPauseMode.NotPaused);
            if (mDownloadsArePaused) {
              sendResumeRequest();
              // The same two network flags are cleared here as in the disconnected dialog, while
              // the free-space flag is left as it was.
              mPausedForSlowNetworkDialogHasBeenShown = false;
              mPausedForNetworkDisconnectedDialogHasBeenShown = false;
            }
          }
        });
    builder.setNegativeButton(getString(R.string.keep_paused),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Save the network class chosen with the check box.
            UserPreferencesV2.getInstance().setAllowableDownloadNetworkClass(
                mAllowableDownloadNetworkClass);

            dialog.dismiss();
            mPausedForSlowNetworkDialog = null;
            // Do nothing - it is left paused!
          }
        });
    // One check box, starting unchecked. Checking it selects "ALL"; unchecking returns to whatever
    // the preference holds, which is still the value read when the dialog opened because nothing
    // writes it until a button is pressed.
    boolean[] downloadOnAllNetworksChecked = new boolean[] { false };
    String[] downloadOnAllNetworksString = { getString(R.string.allow_downloads_all_networks) };
    builder.setMultiChoiceItems(downloadOnAllNetworksString, downloadOnAllNetworksChecked,
        new DialogInterface.OnMultiChoiceClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            mAllowableDownloadNetworkClass = (isChecked) ? "ALL" : UserPreferencesV2.getInstance()
                .getAllowableDownloadNetworkClass();
          }
        });
    // Start with the allowable download network class from preferences.
    mAllowableDownloadNetworkClass = UserPreferencesV2.getInstance()
        .getAllowableDownloadNetworkClass();
    builder.setCancelable(true);
    final Dialog newPauseForSlowNetworkDialog = builder.show();
    mPausedForSlowNetworkDialog = newPauseForSlowNetworkDialog;
  }

  /**
   * Only the header row shows the pause state; the empty program id finds the header's view
   * holder, and nothing happens if the header is not attached.
   */
  private void updateTogglePauseButton() {
    if (mListAdapter != null) {
      mListAdapter.updateDownloadStatusForProgramId("");
    }
  }

  /**
   * Marks the list as not loaded, cancels a load still in progress so only the newest result is
   * installed, shows the busy indicator and starts a new LoadListDataTask; callers that want to
   * keep the scroll position call saveScrollPos first.
   */
  private void loadListData() {
    mListDataLoaded = false;
    if (mLoadListDataTask != null && mLoadListDataTask.getStatus() != AsyncTask.Status.FINISHED)
      mLoadListDataTask.cancel(true);
    showIndeterminateProgressIndicator(true);
    Log.d(LOG_TAG, "Execute new LoadListDataTask");
    mLoadListDataTask = new LoadListDataTask();
    mLoadListDataTask.executeConcurrently();
  }

  // For ListView
  private class DownloadingProgramAdapter extends ArrayAdapter<ProgramDataType> {
    /**
     * When true the adapter reports one extra item at position 0, the download summary header, and
     * every program row moves down by one.
     */
    private boolean mShowHeader;

    /**
     * Last known download percentage for each program, indexed like the adapter's program list
     * rather than by ListView position; filled with 0 on creation and set by
     * updateProgramFromDownloadableList.
     */
    private ArrayList<Integer> mPercentages;

    public boolean isShowHeader() {
      return mShowHeader;
    }

    public void setShowHeader(boolean showHeader) {
      mShowHeader = showHeader;
    }

    public DownloadingProgramAdapter(Context context, int resource, int textViewResourceId,
        List<ProgramDataType> objects) {
      super(context, resource, textViewResourceId, objects);
      // super.getCount is used because the overridden getCount adds the header row, which has no
      // percentage slot.
      int count = super.getCount();
      mPercentages = new ArrayList<Integer>(count);
      for (int i = 0; i < count; i++)
        mPercentages.add(0);
    }

    @Override
    public int getCount() {
      // For example 4 programs with the header shown give a count of 5, and without it 4.
      return super.getCount() + ((isShowHeader()) ? 1 : 0);
    }

    /**
     * Two view types let ListView recycle header and program rows separately, so a convertView
     * handed to getView always has the layout inflated for that position's type.
     */
    public int getItemViewType(int position) {
      // The header is a different view type
      return (isShowHeader() && position == 0) ? 0 : 1;
    }

    public int getViewTypeCount() {
      return 2;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Row views are built once per recycled view; the ViewHolder caches the child views and is
      // stored as the tag, which is also how getViewHolderForProgramId finds a row by program id.
      int viewTypePos = getItemViewType(position);

      View rowView = convertView;
      ViewHolder viewHolder;
      if (rowView == null) {
        // Inflate a new view and setup the view holder for future use
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        viewHolder = new ViewHolder();
        if (viewTypePos == 0) {
          rowView = inflater.inflate(R.layout.list_item_manage_downloads_header, null);
          viewHolder.mTextNumPrograms = (TextView) rowView.findViewById(R.id.text_num_programs);
          viewHolder.mTextNumTracks = (TextView) rowView.findViewById(R.id.text_num_tracks);
          viewHolder.mTextNumMB = (TextView) rowView.findViewById(R.id.text_num_mb);
          viewHolder.mBtnTogglePauseDownloads = (Button) rowView
              .findViewById(R.id.btn_toggle_pause_downloads);
        } else {
          rowView = inflater.inflate(R.layout.list_item_manage_downloads, null);
          // Cache the children
          viewHolder.mProgramTitle = (TextView) rowView.findViewById(R.id.program_title);
          viewHolder.mProgramLanguage = (TextView) rowView.findViewById(R.id.language);
          viewHolder.mProgramPicture = (ImageView) rowView.findViewById(R.id.picture);
          viewHolder.mImageMixedLanguage = (ImageView) rowView.findViewById(R.id.image_multi_lang);
          viewHolder.mImageAllTracksDownloaded = (ImageView) rowView
              .findViewById(R.id.image_all_tracks_downloaded);
          viewHolder.mImageSomeTracksDownloaded = (ImageView) rowView
              .findViewById(R.id.image_some_tracks_downloaded);
          viewHolder.mTextDownloadedTrackCount = (TextView) rowView
              .findViewById(R.id.text_downloaded_track_count);
          viewHolder.mDeleteButton = (ImageButton) rowView.findViewById(R.id.button_delete_download);
          viewHolder.mDownloadButton = (FrameLayout) rowView
              .findViewById(R.id.download_button_container);
          viewHolder.mDownloadIconBgd = (ImageView) rowView.findViewById(R.id.button_image_bgd);
          viewHolder.mDownloadProgress = (ProgressBar) rowView
              .findViewById(R.id.button_download_progress);
          viewHolder.mDownloadIcon = (ImageView) rowView.findViewById(R.id.download_button_image);
          viewHolder.mContentIcon = (ImageView) rowView.findViewById(R.id.image_content);
        }
        // Set the viewHolder as the tag for the row view (this will be given back to this method)
        rowView.setTag(viewHolder);
      } else {
        // view has already been inflated,  get the view holder back (memory cached references to
        // all the sub-view objects).
        viewHolder = (ViewHolder) rowView.getTag();
      }

      if (viewTypePos == 0) {
        // The header's holder gets the empty program id so status updates can look it up. The
        // toggle resumes when paused, clearing all three dialog flags, and otherwise pauses with
        // PausedByUser, which shows no dialog; either way it asks for a fresh status so the header
        // text updates.
        viewHolder.mProgramId = "";
        viewHolder.mBtnTogglePauseDownloads.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mDownloadsArePaused) {
              UserPreferencesV2.getInstance().setDownloadPauseMode(
                  UserPreferencesV2.DownloadPauseMode.NotPaused);
              sendResumeRequest();
              mPausedForFreeSpaceDialogHasBeenShown = false;
              mPausedForSlowNetworkDialogHasBeenShown = false;
              mPausedForNetworkDisconnectedDialogHasBeenShown = false;
            } else {
              UserPreferencesV2.getInstance().setDownloadPauseMode(
                  UserPreferencesV2.DownloadPauseMode.PausedByUser);
              sendPauseRequest();
            }
            sendDownloadStatusRequest();
          }
        });
        updateDownloadStatusForViewHolder(viewHolder);
      } else {
        // Adjust the position for the download manager list view header (programs list starts at 1)
        if (isShowHeader())
          position--;

        // Use the viewHolder to set the data in all of the UI elements for the item at "position"
        final ProgramDataType data = getItem(position);
        // position is now the program index with the header removed, the same index mPercentages
        // uses.
        int percentage = mPercentages.get(position);
        // Setting mProgramId ties this recycled row to the program it now shows, replacing the
        // earlier one, which the lookups by program id depend on.
        viewHolder.mProgramId = data.getProgramId();
        // Set the data in the UI elements
        String programName = data.getProgramName(getContext());
        viewHolder.mProgramTitle.setText(programName);
        setImageForProgram(viewHolder, data);
        showLanguageAndSizeForProgram(viewHolder, data);
        showTrackCountersForProgram(viewHolder, data);
        showMixedLanguageForProgram(viewHolder, data);
        showDownloadStatusForProgram(viewHolder, data, percentage);
        showContentIconForProgram(viewHolder, data);
      }

      return rowView;
    }

    private class ViewHolder {
      TextView mTextNumPrograms;
      TextView mTextNumTracks;
      TextView mTextNumMB;

      TextView mProgramTitle;
      ImageView mProgramPicture;
      TextView mProgramLanguage;
      ImageView mImageMixedLanguage;
      ImageView mImageAllTracksDownloaded;
      ImageView mImageSomeTracksDownloaded;
      TextView mTextDownloadedTrackCount;
      ImageView mContentIcon;

      ImageButton mDeleteButton;
      Button mBtnTogglePauseDownloads;

      FrameLayout mDownloadButton;
      ImageView mDownloadIconBgd;
      ProgressBar mDownloadProgress;
      ImageView mDownloadIcon;

      String mProgramId;

      /**
       * Equality and hash use only the outer adapter and mProgramId, so a fresh ViewHolder holding
       * just a program id equals the tag of the row showing that program; findViewWithTag compares
       * tags with equals, which getViewHolderForProgramId relies on.
       */
      @Override
      public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getOuterType().hashCode();
        result = prime * result + ((mProgramId == null) ? 0 : mProgramId.hashCode());
        return result;
      }

      @Override
      public boolean equals(Object obj) {
        if (this == obj)
          return true;
        if (obj == null)
          return false;
        if (getClass() != obj.getClass())
          return false;
        ViewHolder other = (ViewHolder) obj;
        if (!getOuterType().equals(other.getOuterType()))
          return false;
        if (mProgramId == null) {
          if (other.mProgramId != null)
            return false;
        } else if (!mProgramId.equals(other.mProgramId))
          return false;
        return true;
      }

      private DownloadingProgramAdapter getOuterType() {
        return DownloadingProgramAdapter.this;
      }
    }

    /**
     * Returns null when no attached row currently shows the program; callers then only update
     * stored state, and the row is redrawn correctly when it is next bound.
     */
    private ViewHolder getViewHolderForProgramId(String programIdToFind) {
      ViewHolder viewHolderKey = new ViewHolder();
      viewHolderKey.mProgramId = programIdToFind;
      View view = mListView.findViewWithTag(viewHolderKey);
      if (view == null)
        return null;
      return (ViewHolder) view.getTag();
    }

    /**
     * JF videos count their .mp4 file; GRN videos count the .mp4 named in their .metadata file;
     * Bibles, Pictures and audio programs sum the regular files directly in their folder, not
     * subfolders; Videos sums only .3gp files. File.length gives 0 for missing files, and the
     * result is bytes over 1048576, so 5,242,880 bytes gives 5.0.
     */
    private float getProgramStorageSizeInMb(String programId) {
      float programBytes = 0;
      if (JFVideoDetailActivity.isJfVideoProgramId(programId)) {
        String path = FileLayoutCreator.createVideoPath(programId) + ".mp4";
        File fi = new File(path);
        programBytes = fi.length();
      } else if (GrnVideoDetailActivity.isGrnVideoProgramId(programId)) {
        // The GRN video id is turned back into its number filled with zeros to 5 characters,
        // giving the digit-only metadata name that getDownloadedGrnVideoPrograms scans for.
        String metaDataPath = FileLayoutCreator.createVideoPath(FileLayoutCreator
            .fillWithZeros(GrnVideoDetailActivity.getProgramIdFromGrnVideoProgramId(programId), 5))
            + ".metadata";
        String mp4FileName = GrnVideoDetailActivity.getFileNameFromGrnVideoMetafile(metaDataPath);
        if (mp4FileName != null) {
          String path = FileLayoutCreator.createVideoPath(mp4FileName);
          File fi = new File(path);
          programBytes = fi.length();
        }
      } else {
        String path;
        if (DbpCommon.isDbpProgramId(programId)) {
          String bibleId = DbpCommon.getDbpBibleIdFromProgramId(programId);
          path = FileLayoutCreator.createBiblePath(bibleId);
        } else if (DblCommon.isDblProgramId(programId)) {
          String bibleId = DblCommon.getDblBibleIdFromProgramId(programId);
          path = FileLayoutCreator.createBiblePath(bibleId);
        } else if (programId.equals("*** Pictures ***")) {
          path = FileLayoutCreator.createPicturePath();
        } else if (programId.equals("*** Videos ***")) {
          path = FileLayoutCreator.createVideoPath();
        } else {
          path = FileLayoutCreator.createAudioPath(programId);
        }
        File fi = new File(path);
        File[] files = fi.listFiles();
        if (files != null) {
          for (File file : files) {
            String fileName = file.getPath().toLowerCase();
            if (!file.isFile())
              continue;
            else if (programId.equals("*** Videos ***") && !fileName.endsWith(".3gp"))
              continue;
            else
              programBytes += file.length();
          }
        }
      }
      return (float) (programBytes / 1048576.0);
    }

    private void setImageForProgram(ViewHolder viewHolder, ProgramDataType data) {
      // Disable clicks on the picture
      ImageView pictureView = viewHolder.mProgramPicture;
      pictureView.setOnClickListener(null);
      pictureView.setOnLongClickListener(null);
      pictureView.setClickable(false);
      pictureView.setLongClickable(false);

      if (data != null) {
        // Update the ImageView for the picture
        String uriString;
        // A category picture name that is already an http URL is used as is; otherwise
        // ProgramCommon builds the URI from the program and category picture names.
        if (data.getCategoryPictureName().startsWith("http")) {
          uriString = data.getCategoryPictureName();
        } else {
          uriString = ProgramCommon.getProgramImageUriString(DownloadManagerActivity.this,
              data.getProgramPictureName(), data.getCategoryPictureName());
        }
        // If we are offline and this is a JF program, and a cached image exists, we display that
        // cached image instead.
        if (uriString != null && uriString.startsWith("http") && data.isJfProgram()) {
          // Offline, a JF image is taken from ApiCache under the video folder, named after the
          // program id with .jpg, only if that file exists; otherwise the http URL is still handed
          // to the image loader.
          if (!NetworkConnectivity.networkIsConnected(DownloadManagerActivity.this
              .getApplicationContext())) {
            // We are offline, check for cached image.
            String programId = data.getProgramId();
            String videosPath = FileLayoutCreator.createVideoPath();
            String cachePath = videosPath + "ApiCache";
            String pictureFullPath = cachePath + "/" + programId + ".jpg";
            File tempImageFile = new File(pictureFullPath);
            if (tempImageFile.exists()) {
              uriString = "file://" + pictureFullPath;
            }
          }
        }

        // Default image, shown until the program image is loaded.
        pictureView.setImageResource((data.isDbpProgram() || data.isDblProgram())
            ? R.drawable.dbp_no_artwork : R.drawable.ic_action_help);
        pictureView.setVisibility(View.VISIBLE);
        if (uriString != null) {
          Utility.displayImageInImageViewUsingImageLoader(pictureView, uriString, null);
        }
      } else {
        // invisible when no program is loaded into the view.
        pictureView.setVisibility(View.INVISIBLE);
      }
    }

    private void showContentIconForProgram(ViewHolder viewHolder, ProgramDataType data) {
      ImageView contentIcon = viewHolder.mContentIcon;
      if ((data == null) || data.getProgramId().equals("*** Pictures ***")
          || data.getProgramId().equals("*** Videos ***")) {
        // No content icon for the Pictures and Videos entries.
        contentIcon.setVisibility(View.INVISIBLE);
      } else {
        boolean isDirectionalIcon = false;
        int pictureResource = R.drawable.grn_waves;
        int tintColorResource = R.color.audio_content_flag;

        boolean useDirectionalOverride = false;
        // Layout direction from the locale is only read on API 17 and later, so older devices
        // never mirror the icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          // 1 = right-to-left
          if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1) {
            useDirectionalOverride = true;
          }
        }

        // Directional icons are mirrored for right-to-left locales.
        contentIcon.setScaleX(1);

        // Defaults are the waves icon with the audio tint; GRN video keeps the audio tint with the
        // video icon, JF uses video2 with the video tint, DBP and DBL the book icon with the Bible
        // tint. Only these non-default icons are directional, so a right-to-left locale flips them
        // with scaleX -1.
        if (data.isGrnProgram()) {
          if (data.isGrnVideoProgram()) {
            isDirectionalIcon = true;
            pictureResource = R.drawable.video;
          }
        } else if (data.isJfProgram()) {
          isDirectionalIcon = true;
          tintColorResource = R.color.video_content_flag;
          pictureResource = R.drawable.video2;
        } else if (data.isDbpProgram() || data.isDblProgram()) {
          isDirectionalIcon = true;
          tintColorResource = R.color.bible_content_flag;
          pictureResource = R.drawable.book_cross;
        }

        if (isDirectionalIcon && useDirectionalOverride) {
          contentIcon.setScaleX(-1);
        }

        VectorDrawableCompat icon = VectorDrawableCompat.create(
            DownloadManagerActivity.this.getResources(), pictureResource, null);
        DrawableCompat.setTint(icon,
            ContextCompat.getColor(DownloadManagerActivity.this, tintColorResource));
        contentIcon.setImageDrawable(icon);
        contentIcon.setVisibility(View.VISIBLE);
      }
    }

    private void showDownloadStatusForProgram(ViewHolder viewHolder, final ProgramDataType data,
        int percentage) {
      // There is no point showing the program as downloading if it is 100% downloaded.
      boolean showStop = (mDownloadingProgramIds != null && mDownloadingProgramIds.contains(data
          .getProgramId()));
      // A program in the downloading list shows the stop button only while below 100%; at 100% it
      // shows delete even before the queue drops it.
      showStop = (percentage == 100) ? false : showStop;

      if (showStop) {
        // Use the stop icon (not the download icon after all)
        viewHolder.mDownloadIconBgd.setImageResource(R.drawable.round_grey_button);
        viewHolder.mDownloadIcon.setImageResource(R.drawable.ic_action_cancel);
        viewHolder.mDownloadProgress.setMax(100);
        if (percentage == 100)
          viewHolder.mDownloadProgress.setProgress(0);
        else
          viewHolder.mDownloadProgress.setProgress(percentage);
        // The id is captured from the holder when the row is bound; the click only asks for the
        // download to stop and shows a toast, and the row changes on a later status report.
        final String finalProgramId = viewHolder.mProgramId;
        viewHolder.mDownloadButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ArrayList<String> programIdsToStop = new ArrayList<String>();
            programIdsToStop.add(finalProgramId);
            ProgramCommon.stopDownloadIfProgramInList(programIdsToStop);
            Toast toast = Toast.makeText(DownloadManagerActivity.this, R.string.download_stopped,
                Toast.LENGTH_LONG);
            toast.show();
          }
        });
        viewHolder.mDownloadButton.setVisibility(View.VISIBLE);
        viewHolder.mDeleteButton.setVisibility(View.GONE);
      } else {
        // Delete opens the confirmation dialog for this row's program. Focus is turned off below
        // so the button does not take focus from the row, leaving row clicks to the list's item
        // click listener.
        viewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            askAndThenDeleteProgram(data);
          }
        });
        viewHolder.mDeleteButton.setVisibility(View.VISIBLE);
        viewHolder.mDownloadButton.setVisibility(View.GONE);
      }
      viewHolder.mDeleteButton.setFocusable(false);
      viewHolder.mDeleteButton.setFocusableInTouchMode(false);
    }

    private void showMixedLanguageForProgram(ViewHolder viewHolder, ProgramDataType data) {
      // Show/hide multi-language icon
      viewHolder.mImageMixedLanguage.setVisibility((data.getNumLanguages() > 1) ? View.VISIBLE
          : View.INVISIBLE);
    }

    private void showLanguageAndSizeForProgram(ViewHolder viewHolder, ProgramDataType data) {
      // Total program size on disk, and its language(s).
      float programSizeInMb = getProgramStorageSizeInMb(data.getProgramId());
      String itemText;
      // Language text is empty for no languages, the joined names for several, and a single name,
      // with the language id in parentheses when the preference to show ids is on.
      if (data.getNumLanguages() == 0) {
        itemText = "";
      } else if (data.getNumLanguages() > 1) {
        itemText = data.getLanguageNames();
      } else {
        // If the user preference to show GRN language ids is set, show the language id too.
        String languageName = data.getLanguageName();
        itemText = UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds()
            ? languageName + "(" + data.getLanguageId() + ")" : languageName;
      }

      // Set language and size for the program
      String format = getString(R.string.language_size_template);
      // The template takes the size in MB and the language text; after trimming whitespace, one
      // trailing '-' is removed.
      itemText = String.format(Locale.getDefault(), format, programSizeInMb, itemText).trim();
      if (itemText.endsWith("-")) {
        itemText = itemText.substring(0, itemText.length() - 1);
      }
      viewHolder.mProgramLanguage.setText(itemText);
    }

    private void showTrackCountersForProgram(ViewHolder viewHolder, ProgramDataType data) {
      String itemText;

      boolean programHasDownloadedTracks = false;
      if (data != null) {
        // Audio counters need at least one downloaded track out of a non-zero total; GRN video
        // rows instead check for a fully downloaded video file. Only GRN programs get a counter,
        // so Bible and JF rows show none.
        programHasDownloadedTracks = (!data.isGrnVideoProgram()
            && data.getNumTracksInProgram() > 0 && data.getNumTracksDownloaded() > 0);
      }
      boolean allTracksDownloaded = (programHasDownloadedTracks && (data.getNumTracksDownloaded() == data
          .getNumTracksInProgram()));
      boolean fullyDownloadedVideoExists = false;
      if (data != null && data.isGrnVideoProgram()) {
        fullyDownloadedVideoExists = GrnVideoDetailActivity.fullyDownloadedVideoFileExists(data);
      }

      // Show downloaded track status, and completed image - for GRN programs.
      // The counter only shows for programs with downloaded content.
      if (data != null
          && data.isGrnProgram()
          && (programHasDownloadedTracks || fullyDownloadedVideoExists)) {
        if (allTracksDownloaded || fullyDownloadedVideoExists) {
          viewHolder.mImageAllTracksDownloaded.setVisibility(View.VISIBLE);
          viewHolder.mImageSomeTracksDownloaded.setVisibility(View.GONE);
          // A complete program shows just the count, for example "12"; a partial one shows
          // downloaded over total, for example "3/12"; a complete video shows "1".
          int numDownloaded = (allTracksDownloaded) ? data.getNumTracksDownloaded() : 1;
          itemText = String.format(Locale.getDefault(), "%d", numDownloaded);
        } else {
          viewHolder.mImageAllTracksDownloaded.setVisibility(View.GONE);
          viewHolder.mImageSomeTracksDownloaded.setVisibility(View.VISIBLE);
          itemText = String.format(Locale.getDefault(), "%d/%d", data.getNumTracksDownloaded(),
              data.getNumTracksInProgram());
        }
        viewHolder.mTextDownloadedTrackCount.setText(itemText);

        // Widen the counter and its images according to the number of characters in the text.
        int itemTextLength = itemText.length();
        int trimmedWidth = 24;
        // Width grows with the text: up to 2 characters stay at 24 dp, then 32, 38, 44, 50 and 56
        // dp for 3 to 7 characters. "3/12" has 4 characters and gets 38 dp, converted to pixels
        // before use.
        switch (itemTextLength) {
        case 3:
          trimmedWidth = 32;
          break;
        case 4:
          trimmedWidth = 38;
          break;
        case 5:
          trimmedWidth = 44;
          break;
        case 6:
          trimmedWidth = 50;
          break;
        case 7:
          trimmedWidth = 56;
          break;
        }
        trimmedWidth = (int) PixelUtils.convertDpToPixel(trimmedWidth);
        ViewGroup.LayoutParams layoutParams = viewHolder.mTextDownloadedTrackCount
            .getLayoutParams();
        // The count text and both completion images get the same width so they stay aligned over
        // each other.
        layoutParams.width = trimmedWidth;
        viewHolder.mTextDownloadedTrackCount.setLayoutParams(layoutParams);
        layoutParams = viewHolder.mImageAllTracksDownloaded.getLayoutParams();
        layoutParams.width = trimmedWidth;
        viewHolder.mImageAllTracksDownloaded.setLayoutParams(layoutParams);
        layoutParams = viewHolder.mImageSomeTracksDownloaded.getLayoutParams();
        layoutParams.width = trimmedWidth;
        viewHolder.mImageSomeTracksDownloaded.setLayoutParams(layoutParams);
      } else {
        viewHolder.mImageAllTracksDownloaded.setVisibility(View.GONE);
        viewHolder.mImageSomeTracksDownloaded.setVisibility(View.GONE);
        viewHolder.mTextDownloadedTrackCount.setText("");
      }
    }

    /**
     * Called with the empty id to refresh the header; does nothing when the header row is not
     * attached.
     */
    public void updateDownloadStatusForProgramId(String programId) {
      ViewHolder viewHolder = getViewHolderForProgramId(programId);
      if (viewHolder == null)
        return;
      updateDownloadStatusForViewHolder(viewHolder);
    }

    /**
     * Shows the receiver's counters: programs and tracks remaining, bytes as MB with one decimal,
     * so 6,000,000 bytes shows 5.7, and the toggle label chosen from the paused flag.
     */
    private void updateDownloadStatusForViewHolder(ViewHolder viewHolder) {
      // The header shows the remaining downloads.
      viewHolder.mTextNumPrograms.setText(String.format("%d", mNumProgramsRemaining));
      viewHolder.mTextNumTracks.setText(String.format("%d", mNumTracksRemaining));
      viewHolder.mTextNumMB.setText(String.format(Locale.getDefault(), "%.1f",
          mTotalBytesRemaining / 1048576.0F));
      viewHolder.mBtnTogglePauseDownloads
          .setText(mDownloadsArePaused ? R.string.resume_downloads : R.string.pause_downloading);
    }

    public void updateProgramFromDownloadableList(String programIdForUpdate,
        DownloadableList downloadableList) {
      // programs are always represented by a single ProgramDataType, search the adapter to find
      // the program (there is a 1:1 association between programs and ProgramDataTypes, so we can
      // stop when we have found it).
      for (int i = 0; i < super.getCount(); i++) {
        ProgramDataType program = (ProgramDataType) super.getItem(i);
        if (!program.getProgramId().equals(programIdForUpdate))
          continue;

        ViewHolder viewHolder = getViewHolderForProgramId(programIdForUpdate);
        // The percentage is recorded even when the row is off screen, so getView shows it when the
        // row is next bound; a null list means the program was missing from the report and is
        // treated as 100%.
        int percentage = (downloadableList == null) ? 100 : downloadableList.getAdjustedPercentage();
        mPercentages.set(i, percentage);

        if (viewHolder != null) {
          showDownloadStatusForProgram(viewHolder, program, percentage);
          showLanguageAndSizeForProgram(viewHolder, program);
        }
        break;
      }
    }

    public void updateProgramFromProgramDataType(String programIdForUpdate,
        ProgramDataType programDataTypeToUse) {
      // programs are always represented by a single ProgramDataType, search the adapter to find
      // the program (there is a 1:1 association between programs and ProgramDataTypes, so we can
      // stop when we have found it).
      for (int i = 0; i < super.getCount(); i++) {
        ProgramDataType program = (ProgramDataType) super.getItem(i);
        if (!program.getProgramId().equals(programIdForUpdate))
          continue;

        ViewHolder viewHolder = getViewHolderForProgramId(programIdForUpdate);

        if (programDataTypeToUse != null) {
          // Only the downloaded track count is copied into the adapter's own object, so the
          // counters stay right when the row is redrawn later; a null replacement leaves the row
          // untouched.
          program.setNumTracksDownloaded(programDataTypeToUse.getNumTracksDownloaded());
          if (viewHolder != null)
            showTrackCountersForProgram(viewHolder, program);
        }
        break;
      }
    }

    public void updateProgramEntryForIncludedFilesSize(String programId) {
      for (int i = 0; i < super.getCount(); i++) {
        ProgramDataType program = (ProgramDataType) super.getItem(i);
        if (!program.getProgramId().equals(programId))
          continue;

        // Recomputes the folder size shown in the row, which the receiver does for the Pictures
        // and Videos entries on each report; nothing happens when the entry is not listed or its
        // row is not attached.
        ViewHolder viewHolder = getViewHolderForProgramId(programId);
        if (viewHolder != null)
          showLanguageAndSizeForProgram(viewHolder, program);
        break;
      }
    }
  }

  /**
   * Remaining programs, tracks and bytes, recomputed by DownloadStatusReceiver from each
   * all-downloads report and shown in the header row.
   */
  private int mNumProgramsRemaining;
  private int mNumTracksRemaining;
  private int mTotalBytesRemaining;
  private boolean mDownloadsArePaused; // A project wide download activity is paused
  private ListView mListView;
  private DownloadingProgramAdapter mListAdapter;
  private DownloadStatusReceiver mDownloadStatusReceiver;
  /**
   * Queue snapshot taken by getProgramList on the background thread, then read on the UI thread by
   * the receiver and the adapter to decide which rows count as downloading.
   */
  private ArrayList<String> mDownloadingProgramIds; // known "at the start" of loading..
  /**
   * Repeating timer created by LoadListDataTask.onPostExecute and cancelled by onPause, by the
   * next load's onPreExecute, or replaced by a later load.
   */
  private Timer mStatusCheckTimer;

  /**
   * Scroll position and offset to apply after the next load; (0, 0) means none.
   */
  private int mScrollPosToRestore;
  private int mScrollOffsetToRestore;

  private boolean mListDataLoaded;

  /**
   * Load task in progress, or null once it has finished, been cancelled by onPause or been
   * replaced.
   */
  private LoadListDataTask mLoadListDataTask;
  /**
   * Open dialogs, kept so onPause and the status receiver can dismiss them; each is set to null
   * once dismissed by a button.
   */
  private Dialog mDeleteProgramDialog;
  private Dialog mPausedForFreeSpaceDialog;
  private Dialog mPausedForNetworkDisconnectedDialog;
  private Dialog mPausedForSlowNetworkDialog;
}
