/*
 * Clears the activity's download-dialog state, reached through showDialogRunnable.loadThread, by
 * dropping mDownloadTrackDialog and resetting the to-be-shown flag, so no dialog is pending.
 */
package net.landerio.fivefishv2;

class ClearDownloadDialogRunnable implements Runnable {
    final ShowDownloadDialogRunnable showDialogRunnable;

    ClearDownloadDialogRunnable(ShowDownloadDialogRunnable showDialogRunnable) {
        this.showDialogRunnable = showDialogRunnable;
    }

    @Override
    public void run() {
        showDialogRunnable.loadThread.activity.mDownloadTrackDialog = null;
        showDialogRunnable.loadThread.activity.mDownloadTrackDialogIsToBeShown = false;
    }
}
