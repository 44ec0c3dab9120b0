/*
 * Handles dismissal of the download prompt: it clears the dialog reference and the to-be-shown
 * flag on the activity reached through dialog.thread.
 */
package net.landerio.fivefishv2;

class DownloadCancelRunnable implements Runnable {

    // Variables
    final ShowDownloadDialogRunnable dialog;

    // Constructor
    DownloadCancelRunnable(ShowDownloadDialogRunnable dialog){
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.thread.activity.mDownloadTrackDialog = null;
        dialog.thread.activity.mDownloadTrackDialogIsToBeShown = false;
    }
}
