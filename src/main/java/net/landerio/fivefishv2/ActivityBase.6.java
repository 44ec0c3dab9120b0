package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.downloads.PictureDownloader;
import net.landerio.fivefishv2.widget.ClickableSlidingDrawer;
import net.landerio.fivefishv2.widget.SlidingDrawer;

public class ActivityBase extends AppCompatActivity implements SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerScrollListener, SeekBar.OnSeekBarChangeListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, Observer
{

    private static final String LOG_TAG;

    String mCurrentProgramId;
    private ArrayList<TrackDataType> mCurrentProgramTracksList;
    private boolean mCurrentProgramHas3gp;
    private boolean mCurrentProgramIsLegacyGrnProgram;
    private int mCurrentTrackInProgram;

    private ArrayList<ArrayList<TrackPictureDataType>> mCurrentProgramTrackPictureList;

    /**
     * Holds one status entry per track, in the same order as mCurrentProgramTracksList. The
     * lookups below find a track's position in that list and use it as the index here, so both
     * lists must always be rebuilt together.
     */
    private ArrayList<TrackDownloadStatus> mTrackStatusList;

    private ClickableSlidingDrawer mBottomDrawer;
    private View mBottomDrawerFiller;

    private ConcatProgramTrackFilesAndShareTask mCombineTracksTask;
    private CompressProgramsAndShareTask mCompressProgramsTask;
    private Download3gpFileAndShareTask mDownload3gpFileTask;
    private DeleteProgramsTask mDeleteProgramsTask;

    private Dialog mDeleteProgramDialog;
    private boolean mDeleteProgramDialogIsToBeShown;
    private Dialog mDownloadProgramDialog;
    private boolean mDownloadProgramDialogIsToBeShown;

    /**
     * This mode applies until something else sets it, and it decides which display-format item is
     * checked.
     */
    private UserPreferencesV2.PlayerDisplayMode mPlayerDisplayMode = UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList;

    /**
     * Load the program-with-language names into the cache on a background thread and then
     * display the player options menu
     */
    private void fetchProgramWithLanguageNameInBackground(final ArrayList<String> programIds)
    {
        Log.d(LOG_TAG, "fetchProgramWithLanguageNameInBackground: START");

        new Thread() {
            @Override
            public void run() {

                // Run at background priority since this is not critical work
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Call the cache to load the results
                for (String programId : programIds) {

                    // Skip the Jesus Film program
                    if (JFVideoDetailActivity.isJfVideoProgramId(programId)) {
                        // These IDs get no program-with-language name from the cache.
                        continue;
                    }

                    // The returned name is only used for logging. The point of the call is to fill
                    // the cache, so the recent-program titles in showMenuItem can be found when
                    // the menu is built.
                    String programWithLanguageName = StringCache.getProgramWithLanguageName(ActivityBase.this, programId);

                    if (programWithLanguageName == null) {
                        Log.e(LOG_TAG, "fetchProgramWithLanguageNameInBackground: Could not find name for programId=" + programId);
                    }
                }

                // Move back on the main UI thread if the activity is still alive, to display the menu
                if (isFinishing()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The activity can still start finishing between posting this runnable and
                        // running it, so the check is repeated on the UI thread.
                        if (isFinishing()) {
                            return;
                        }

                        Log.d(LOG_TAG, "fetchProgramWithLanguageNameInBackground: END");
                        onDisplayPlayerOptionsMenu();
                    }
                });
            }
        }.start();
    }

    /**
     * Decide whether a player menu item is shown and enabled, whether it is checked,
     * and set the titles of the recent program items
     */
    private void showMenuItem(MenuItem item)
    {
        boolean enabled = false;
        String dynamicTitle = null;
        boolean allowMenuItemToBeChecked = false;

        // Set enabled to "true" if any of the following conditions apply
        boolean currentProgramIsAvailable = (mCurrentProgramId != null);
        ArrayList<String> recentList = UserPreferencesV2.getInstance().getRecentProgramIds();
        boolean foundRecent;
        // Favorites are only looked up when a current program exists, so a null ID never reaches
        // that call.
        boolean currentProgramInFavorites = (mCurrentProgramId != null) && ProgramCommon.programIsInFavorites(mCurrentProgramId);

        boolean canDownloadCurrentProgram = (mCurrentProgramId != null) && TrackUtils.canDownloadProgram(mCurrentProgramTracksList);

        // Legacy GRN programs cannot be downloaded
        if (mCurrentProgramIsLegacyGrnProgram) {
            canDownloadCurrentProgram = false;
        }

        switch (item.getItemId()) {
            case R.id.mnuPlayerRemoveFromFavorites:
                enabled = (mCurrentProgramId != null) && currentProgramInFavorites;
                break;
            case R.id.mnuPlayerAddToFavorites:
                enabled = (mCurrentProgramId != null) && !currentProgramInFavorites;
                break;
            case R.id.mnuPlayerDownloadProgram:
                enabled = (mCurrentProgramId != null) && canDownloadCurrentProgram;
                break;
            case R.id.mnuPlayerSharePlayback:
            case R.id.mnuPlayerPlayFullScreen:
            case R.id.mnuPlayerClearPlayer:
            case R.id.mnuPlayerShowProgramDetail:
            case R.id.mnuPlayerShareProgramAsFiles:
            case R.id.mnuPlayerShareProgramAsLink:
            case R.id.mnuPlayerShareProgramAsQrCode:
            case R.id.mnuPlayerShareProgramAsCopyLink:
                enabled = (mCurrentProgramId != null);
                break;
            case R.id.mnuPlayerShareProgramAs3gpFile:
                // This item depends only on the 3GP flag, not on whether a current program is set.
                enabled = mCurrentProgramHas3gp;
                break;
            case R.id.mnuPlayerShareProgramAsZipFile:
            case R.id.mnuPlayerShareProgramAsMp3File:
                enabled = (mCurrentProgramId != null);
                break;
            case R.id.mnuPlayerDeleteProgram:
                enabled = (mCurrentProgramId != null) && ProgramCommon.programHasDownloadedFiles(mCurrentProgramId);
                break;
            case R.id.mnuPlayerDisplayFormatPicturesAndScript:
                enabled = currentProgramIsAvailable;
                allowMenuItemToBeChecked = (mPlayerDisplayMode == UserPreferencesV2.PlayerDisplayMode.PictureWithScript);
                break;
            case R.id.mnuPlayerDisplayFormatPicturesAndTracklist:
                enabled = currentProgramIsAvailable;
                allowMenuItemToBeChecked = (mPlayerDisplayMode == UserPreferencesV2.PlayerDisplayMode.PictureWithTrackList);
                break;

            case R.id.mnuPlayerSelectRecentProgram1:
                foundRecent = recentList.size() > 0;
                // Without a recent entry the title becomes an empty string and the item is hidden.
                // If the name cannot be found, the result is null, so the item is hidden and keeps
                // its old title. With two recent programs, only items 1 and 2 can be shown.
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(0)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            case R.id.mnuPlayerSelectRecentProgram2:
                foundRecent = recentList.size() > 1;
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(1)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            case R.id.mnuPlayerSelectRecentProgram3:
                foundRecent = recentList.size() > 2;
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(2)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            case R.id.mnuPlayerSelectRecentProgram4:
                foundRecent = recentList.size() > 3;
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(3)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            case R.id.mnuPlayerSelectRecentProgram5:
                foundRecent = recentList.size() > 4;
                dynamicTitle = ((foundRecent) ? StringCache.getProgramWithLanguageName(this, recentList.get(4)) : "");
                enabled = foundRecent && (dynamicTitle != null);
                break;
            case R.id.mnuPlayerSelectRecentProgram6:
                // This item is shown whenever at least one recent program exists, and its title is
                // never changed.
                enabled = recentList.size() > 0;
                break;
        }

        // Apply the decision on whether to show the menu
        item.setEnabled(enabled).setVisible(enabled);

        // Set the choice as checked, if appropriate
        if (allowMenuItemToBeChecked) {
            Log.d(LOG_TAG, item.getTitle() + " set checked");
            item.setChecked(true);
        }

        // Change the title if it was set above
        if (dynamicTitle != null) {
            item.setTitle(dynamicTitle);
        }
    }

    /**
     * Add the selected program to the list of favorites
     */
    private void doCmdAddToFavorites(String programId)
    {
        UserPreferences.getInstance().addToFavorites(programId);
    }

    /**
     * Close the program on the audio player and hide it, if it is visible
     */
    private void doCmdClearPlayer()
    {
        // Stop the playback of the current program
        if (mCurrentProgramId != null) {
            // Playback is stopped through the list-based call, using a list that holds only the
            // current program.
            ArrayList<String> programIdList = new ArrayList<>();
            programIdList.add(mCurrentProgramId);

            stopPlaybackIfProgramInList(programIdList);
        }

        // Close the drawer and make it invisible
        mBottomDrawer.close();
        mBottomDrawer.setVisibility(View.GONE);
        mBottomDrawerFiller.setVisibility(View.GONE);
    }

    /**
     * Suppresses the API-level lint check for the clipboard calls below.
     */
    @SuppressLint("NewApi")
    private void doCmdCopyScriptText()
    {
        // Build the text string from the current track and place it on the clipboard
        if ((mCurrentTrackInProgram >= 0) && (mCurrentTrackInProgram < mCurrentProgramTracksList.size())) {
            String bibleVerses = mCurrentProgramTracksList.get(mCurrentTrackInProgram).getTrackBibleRef();
            String trackScript = mCurrentProgramTracksList.get(mCurrentTrackInProgram).getTrackScript();

            String combinedStr = "";

            if (bibleVerses != null) {
                // Example: a reference " John 3:16 " and a script "For God..." give "John
                // 3:16\r\nFor God...".
                combinedStr += bibleVerses.trim();
            }

            if (trackScript != null) {
                // The line break is added only after a non-empty trimmed reference. If the script
                // is blank, the text ends with that line break.
                if (combinedStr.length() > 0) {
                    combinedStr += "\r\n";
                }

                combinedStr += trackScript.trim();
            }

            // When both parts are null or only whitespace, the clipboard is left unchanged and the
            // error toast is shown.
            if (combinedStr.length() == 0) {
                Toast.makeText(this, R.string.copy_script_text_error, Toast.LENGTH_SHORT).show();
            } else {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // "URL" is only the clip's description label. The copied text is combinedStr.
                ClipData clip = ClipData.newPlainText("URL", combinedStr);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(this, R.string.copy_url_message, Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, R.string.copy_script_text_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Issue the command to remove files of a program the user has downloaded
     *
     * @param programId the program to delete files from
     * @param programName the program name to display in the toast
     */
    private void doCmdDeleteProgram(final String programId, final String programName)
    {
        // Ask the user to confirm this action and delete
        askAndThenDeleteProgram(programId, programName);
    }

    /**
     * Start downloading the current program
     *
     * @param programId program ID (the current program is downloaded)
     */
    private void doCmdDownloadProgram(String programId)
    {
        // Ask the user to confirm this action and download
        askAndThenDownloadProgram(mCurrentProgramId);
    }

    private void doCmdPlayFullScreen()
    {
        Intent intent = new Intent(this, PlayerFullScreenActivity.class);
        intent.putExtra("ProgramId", mCurrentProgramId);
        startActivity(intent);
    }

    /**
     * Select the program that was previously played
     * @param recentId one-based index of the recent program to open
     */
    private void doCmdRecentProgram(int recentId)
    {
        // recentId is one-based, so menu item 1 reads index 0. Only the upper bound is checked
        // below, so the caller must pass 1 or more.
        int recentArrayIndex = recentId - 1;

        ArrayList<String> recentList = UserPreferencesV2.getInstance().getRecentProgramIds();

        // The recent list may have changed since the menu was built. An index that is now out of
        // range does nothing.
        if (recentArrayIndex < recentList.size()) {

            final String programId = recentList.get(recentArrayIndex);

            // Handle a DBP program differently because it is not loaded from the database
            if (DbpCommon.isDbpProgramId(programId)) {

                Intent intent = new Intent(this, DbpViewerActivity.class);
                intent.putExtra("DbpLanguageId", DbpCommon.getDbpLanguageIdFromProgramId(programId));
                intent.putExtra("DbpVersionId", DbpCommon.getDbpVersionIdFromProgramId(programId));
                intent.putExtra("DbpIsDrama", DbpCommon.getDbpIsDramaFromProgramId(programId));
                startActivity(intent);

            } else {

                // Load the program from the database in the background, then play it or show its details
                new Thread() {
                    @Override
                    public void run() {

                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        // The database read runs on this background thread. Only the
                        // play-or-detail decision is moved to the UI thread.
                        final ProgramDataType program = ProgramDataType.loadFromDatabase(ActivityBase.this, programId);

                        if (isFinishing()) {
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (ActivityBase.this.isFinishing()) {
                                    return;
                                }

                                if (ProgramCommon.canPlayProgram(program)) {
                                    ProgramCommon.playProgram(ActivityBase.this, program);
                                } else {
                                    // A program that cannot be played opens its detail page
                                    // instead.
                                    doCmdShowProgramDetail(programId);
                                }
                            }
                        });
                    };
                }.start();
            }
        }
    }

    /**
     * Remove the program from the list of favorites
     */
    private void doCmdRemoveFromFavorites(String programId)
    {
        UserPreferences.getInstance().removeFromFavorites(programId);
    }

    /**
     * Share the selected program by copying its link
     */
    private void doCmdShareProgramAsCopyLink(String menuProgramId, String menuProgramName, String menuLanguageName, String menuProgramNamePrefix)
    {
        ProgramDataType menuProgram = new ProgramDataType();
        menuProgram.setProgramId(menuProgramId);
        menuProgram.setProgramName(menuProgramName);
        menuProgram.setLanguageName(menuLanguageName);
        menuProgram.setPrefix(menuProgramNamePrefix);
        ProgramCommon.shareProgramAsCopyLink(this, menuProgram, null);
    }

    /**
     * Share the selected program using the QR Code
     */
    private void doCmdShareProgramAsQrCode(String menuProgramId, String menuProgramName, String menuLanguageName, String menuProgramNamePrefix)
    {
        ProgramDataType menuProgram = new ProgramDataType();
        menuProgram.setProgramId(menuProgramId);
        menuProgram.setProgramName(menuProgramName);
        menuProgram.setLanguageName(menuLanguageName);
        menuProgram.setPrefix(menuProgramNamePrefix);

        // The player is closed before the QR code screen opens. The link and copy-link shares do
        // not close it.
        closePlayerIfOpen();

        Intent intent = new Intent(this, QrCodeActivity.class);
        String url = ProgramCommon.getShareUrlForGrnAudioProgram(menuProgram);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Share the files of the selected program
     */
    private void doCmdShareProgramAsFiles(Context context, String menuProgramId, String menuProgramName, String menuLanguageName)
    {
        ProgramCommon.shareProgramAsFiles(context, menuProgramId, menuProgramName, menuLanguageName);
    }

    /**
     * Share the selected program as a download link (via another application such as email or social media)
     */
    private void doCmdShareProgramAsLink(String menuProgramId, String menuProgramName, String menuLanguageName, String menuProgramNamePrefix)
    {
        ProgramDataType menuProgram = new ProgramDataType();
        menuProgram.setProgramId(menuProgramId);
        menuProgram.setProgramName(menuProgramName);
        menuProgram.setLanguageName(menuLanguageName);
        menuProgram.setPrefix(menuProgramNamePrefix);
        ProgramCommon.shareProgramAsLink(this, menuProgram, null);
    }

    /**
     * Share the selected program as a 3GP file (via another application such as email or social media)
     */
    private void doCmdShareProgramAs3gpFile(String menuProgramId, String menuProgramName, String menuLanguageName)
    {
        mDownload3gpFileTask = ProgramCommon.shareProgramAs3gpFile(this, menuProgramId, menuProgramName, menuLanguageName);
    }

    /**
     * Share a single MP3 file for the selected program
     */
    private void doCmdShareProgramAsMp3File(String menuProgramId, String menuProgramName, String menuLanguageName, String menuProgramNamePrefix, String snackbarMessage)
    {
        mCombineTracksTask = ProgramCommon.shareProgramTracksAsOneFile(this, menuProgramId, menuProgramName, menuLanguageName, menuProgramNamePrefix, snackbarMessage);
    }

    /**
     * Share the selected program as a ZIP file
     */
    private void doCmdShareProgramAsZipFile(String menuProgramId, String menuProgramName, String menuLanguageName)
    {
        mCompressProgramsTask = ProgramCommon.shareProgramAsZipFile(this, menuProgramId, menuProgramName, menuLanguageName);
    }

    /**
     * Issue the command to open the program detail for the selected program
     */
    private void doCmdShowProgramDetail(String programId)
    {
        // Close the player if it is open
        closePlayerIfOpen();

        Intent intent = new Intent(this, ProgramDetailActivity.class);
        intent.putExtra("ProgramId", programId);
        startActivity(intent);
    }

    /**
     * Present a dialog box to confirm the request to delete the files for the program
     * @param programId program ID of the program to delete
     * @param programName program name displayed to the user (without a prefix), for display purposes
     */
    private void askAndThenDeleteProgram(final String programId, final String programName)
    {
        // Display the dialog confirming the required action
        mDeleteProgramDialog = showDeleteProgramDialog(programId, programName,
            new Runnable() {
                @Override
                public void run() {

                    // The dialog is no longer shown
                    mDeleteProgramDialog = null;
                    mDeleteProgramDialogIsToBeShown = false;

                    // Delete the program files
                    deleteProgram(programId, programName);
                }
            },
            new Runnable() {
                @Override
                public void run()
                {
                    // The dialog is no longer shown
                    mDeleteProgramDialog = null;
                    mDeleteProgramDialogIsToBeShown = false;
                }
            });

        // This is set after the dialog is shown. Its button callbacks only run on later UI events,
        // so they always clear the flag after this line has set it.
        mDeleteProgramDialogIsToBeShown = true;
    }

    /**
     * Delete a single program as requested by the user
     *
     * @param programId program ID of the program to delete
     * @param programName program name displayed to the user (without a prefix), for display purposes
     */
    private void deleteProgram(final String programId, final String programName)
    {
        ArrayList<String> programIds = new ArrayList<>();
        programIds.add(programId);

        // Stop the download of the program if it is downloading
        ProgramCommon.stopDownloadIfProgramInList(programIds);

        // Initiate the task to delete the files
        mDeleteProgramsTask = new DeleteProgramsTask(
            this,
            programIds,
            new DeleteProgramsTask.DeleteProgramsCompleteListener()
            {

                @Override
                public void onDeleteProgramsComplete(boolean result, ArrayList<String> successProgramIds, int totalMb, int numPrograms)
                {
                    // The task reference is dropped once it reports completion.
                    mDeleteProgramsTask = null;

                    // Only a failure with at least one program is reported. A successful delete
                    // shows no message.
                    if (!result && (numPrograms > 0)) {
                        String formatStr = getString(R.string.error_unable_to_remove_programs);
                        String completeStr = String.format(formatStr, programName);
                        Toast.makeText(ActivityBase.this, completeStr, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        // Run the task in the background
        mDeleteProgramsTask.executeConcurrently();
    }

    /**
     * Display the dialog box that asks the user to confirm deleting the program
     *
     * @param programId program ID of the program to delete
     * @param programName program name displayed to the user (without a prefix), for display purposes
     * @param runnableForDeletingPrograms runnable to execute on the main thread if the dialog is confirmed
     * @param runnableForAbandoningDelete runnable to execute on the main thread if the dialog is abandoned
     */
    private Dialog showDeleteProgramDialog(final String programId, final String programName,
          final Runnable runnableForDeletingPrograms, final Runnable runnableForAbandoningDelete)
    {
        final Activity baseActivity = this;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.confirm_delete_program), programName));

        builder.setPositiveButton(getString(R.string.delete_menu_option),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Run the action
                    baseActivity.runOnUiThread(runnableForDeletingPrograms);

                    dialog.dismiss();
                }
            });

        builder.setNegativeButton(R.string.dialog_cancel,
             new DialogInterface.OnClickListener()
             {
                 public void onClick(DialogInterface dialog, int id)
                 {
                    // User cancelled the dialog: no program is to be deleted
                    baseActivity.runOnUiThread(runnableForAbandoningDelete);

                    dialog.dismiss();
                 }
             }
         );

        // Treat cancelling the dialog the same as the "Cancel" button
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            // The back key also arrives here. Both cases run the same abandon action as the Cancel
            // button.
            public void onCancel(DialogInterface dialog)
            {
                // Cancelled the dialog by touching outside the dialog
                baseActivity.runOnUiThread(runnableForAbandoningDelete);
            }
        });

        AlertDialog deleteConfirmationDialog = builder.create();
        deleteConfirmationDialog.show();
        return deleteConfirmationDialog;
    }

    /**
     * Verify if the requestor wishes to download the program and then proceed with the download
     *
     * @param programId the program to download
     */
    private void askAndThenDownloadProgram(final String programId)
    {
        // Ask the user to confirm the download action
        final Runnable runnableForRequestingStatus = new Runnable() {

            @Override
            public void run()
            {
                // Sends the request for whichever program is current when this runs, not for the
                // programId that was confirmed.
                sendDownloadStatusRequest();
            }
        };

        mDownloadProgramDialog = ProgramCommon.askAboutDownloadIfSpaceIsLow(this,
            new Runnable() {
                @Override
                public void run()
                {
                    // The dialog is no longer shown
                    mDownloadProgramDialog = null;
                    mDownloadProgramDialogIsToBeShown = false;

                    ProgramCommon.downloadProgram(ActivityBase.this, programId, runnableForRequestingStatus);
                }
            },
            new Runnable() {
                @Override
                public void run()
                {
                    // The dialog is no longer shown
                    mDownloadProgramDialog = null;
                    mDownloadProgramDialogIsToBeShown = false;
                }
            });

        // The flag is true only when a dialog object came back. A null return leaves it false.
        mDownloadProgramDialogIsToBeShown = (mDownloadProgramDialog != null);
    }

    /**
     * Verify if the requestor wishes to download the track and then proceed with the download
     *
     * @param trackId the track to download
     */
    private void askAndThenDownloadTrack(final int trackId)
    {
        // Start the request on a separate thread and ask the user on the UI thread
        new Thread() {

            @Override
            public void run()
            {
                if (isFinishing()) {
                    return;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        if (isFinishing()) {
                            return;
                        }

                        final Runnable runnableForRequestingStatus = new Runnable() {

                            @Override
                            public void run()
                            {
                                sendDownloadStatusRequest();
                            }
                        };

                        // Ask the user to confirm the download action before proceeding
                        mDownloadProgramDialog = ProgramCommon.askAboutDownloadIfSpaceIsLow(
                            ActivityBase.this,
                            new Runnable() {
                                @Override
                                public void run()
                                {
                                    // The dialog is no longer shown
                                    mDownloadProgramDialog = null;
                                    mDownloadProgramDialogIsToBeShown = false;

                                    // Reads mCurrentProgramId when the user confirms, not when the
                                    // download was asked for.
                                    ProgramCommon.downloadTrack(ActivityBase.this, mCurrentProgramId, trackId, runnableForRequestingStatus);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run()
                                {
                                    // The dialog is no longer shown
                                    mDownloadProgramDialog = null;
                                    mDownloadProgramDialogIsToBeShown = false;
                                }
                            });

                        // Same rule as for the program download: true only when a dialog object
                        // came back.
                        mDownloadProgramDialogIsToBeShown = (mDownloadProgramDialog != null);
                    }
                });
            }
        }.start();
    }

    /**
     * Ask the background download service to reply with the current download status of the program.
     */
    private void sendDownloadStatusRequest()
    {
        Intent downloadStatusRequestIntent = new Intent(ActivityBase.this, DownloadService.class);
        downloadStatusRequestIntent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS");
        downloadStatusRequestIntent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", mCurrentProgramId);
        startService(downloadStatusRequestIntent);
    }

    /**
     * Return the download status for the selected track or null if status is not available
     *
     * @param trackId the track ID to search for
     * @return null or the status of the selected track
     */
    private TrackDownloadStatus getDownloadStatusFromTrackId(int trackId)
    {
        TrackDownloadStatus returnVal = null;

        if (mCurrentProgramTracksList != null) {

            int statusArrayIndex = 0;

            // Takes the first track whose ID matches. Its position in the track list is the index
            // into mTrackStatusList. An ID not in the list returns null.
            for (TrackDataType track : mCurrentProgramTracksList) {
                if (trackId == track.getTrackId()) {
	                returnVal = mTrackStatusList.get(statusArrayIndex);
                	break;
                }
                statusArrayIndex++;
            }
        }

        return returnVal;
    }

    /**
     * Get the data structure to relate track ID to its track number in the program track list
     *
     * @return an instance of the hash map class to map track ID to track position, or null if the program track list is not initialized
     */
    private HashMap<Integer,Integer> getTrackMap()
    {
        HashMap<Integer,Integer> trackMap = null;

        if (mCurrentProgramTracksList != null) {

            trackMap = new HashMap<>();
            int statusArrayIndex = 0;

            for (TrackDataType track : mCurrentProgramTracksList) {
                // Builds a map from track ID to list position, for example IDs 17, 42, 9 give
                // {17→0, 42→1, 9→2}. With a duplicate ID the later position replaces the earlier
                // one, while the linear lookup above returns the first match.
                trackMap.put(track.getTrackId(), statusArrayIndex);
			    statusArrayIndex++;
		    }
	    }

        return trackMap;
    }

    /**
     * Return the download status for the selected track or null if status is not available
     *
     * @param trackId the track ID to search for
     * @param trackMap or null. This is the track ID-to-track position data structure to complete the search more efficiently
     * @return null or the status of the selected track
     */
    private TrackDownloadStatus getDownloadStatusFromTrackId(int trackId, HashMap<Integer, Integer> trackMap)
    {
        TrackDownloadStatus returnVal = null;

        if (trackMap != null) {
            // The map was built from the track list at some earlier time. It has to be rebuilt
            // whenever that list changes, or the position will point at the wrong status entry.
            Integer position = trackMap.get(trackId);
            if (position != null) {
                returnVal = mTrackStatusList.get(position);
            }
        }

        return returnVal;
    }

    /**
     * Update the track's download status
     *
     * @param trackId the track ID to update
     * @param percentage the download percentage
     * @param status the download status
     * @return true if the stored percentage or status changed
     */
    private boolean updateTrackStatus(int trackId, int percentage, Downloadable.Status status)
    {
        boolean returnVal = false;

        int statusArrayIndex = 0;

        // The track list must not be null here. This method does not check it, unlike the two
        // lookups above.
        for (TrackDataType track : mCurrentProgramTracksList) {
            if (trackId == track.getTrackId()) {

                TrackDownloadStatus downloadStatus = mTrackStatusList.get(statusArrayIndex);

                // Mark the track as downloaded once the download succeeded
                if (status == Downloadable.Status.Success) {
                    // This runs before the change check. A successful track is therefore marked
                    // downloaded even when its stored percentage and status are already up to date
                    // and the method returns false.
                    track.setTrackDownloaded(true);
                }

                // Returns true only on a real change, so a repeated identical progress report
                // leaves the result false.
                if ((downloadStatus.getPercentage() != percentage) || (downloadStatus.getStatus() != status)) {
                    downloadStatus.setPercentage(percentage);
                    downloadStatus.setStatus(status);
                    returnVal = true;
                }

                break;
            }
            statusArrayIndex++;
        }

        return returnVal;
    }

    /**
     * Initiate the download of any required supporting pictures for the tracks in the current program
     */
    protected void downloadAnyRequiredPictures()
    {
        if (mCurrentProgramTrackPictureList != null) {
            PictureDownloader.downloadAnyRequiredPictures(TrackPictureDataType.getPicturesFromTrackPictureList(mCurrentProgramTrackPictureList));
        }
    }

    /**
     * Return true if the device in landscape mode
     * @return true if in landscape mode
     */
    public boolean deviceIsInLandscapeMode()
    {
        // Square or undefined orientations count as not landscape.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
