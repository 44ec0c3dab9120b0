/*
 * Runs when the download prompt is confirmed. It clears the activity's dialog fields, then starts
 * the track download again when the status is None, Error or Cancelled and marks it NotDownloaded
 * with 0 progress. Finally it pushes the current status to the track list adapter. It reads
 * dialog.thread, so it needs the thread-based ShowDownloadDialogRunnable.
 */
package net.landerio.fivefishv2;

class DownloadConfirmRunnable implements Runnable {

    // Variables
    final ShowDownloadDialogRunnable dialog;

    // Constructor
    DownloadConfirmRunnable(ShowDownloadDialogRunnable dialog){
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Close dialog
        dialog.thread.activity.mDownloadTrackDialog = null;
        dialog.thread.activity.mDownloadTrackDialogIsToBeShown = false;

        // Start the download (again if the download failed before)
        TrackDownloadStatus status = dialog.thread.activity.getTrackDownloadStatus(dialog.thread.trackId);
        // Without a status record, nothing is started or refreshed.
        if (status == null) return;
        switch (status.getStatus()) {
            case None:
            case Error:
            case Cancelled:
                ProgramCommon.downloadTrack(dialog.thread.activity, dialog.program, dialog.thread.trackId);
                dialog.thread.activity.setTrackDownloadStatus(dialog.thread.trackId, 0, Downloadable.Status.NotDownloaded);
                break;
            // Any other status leaves the download untouched, but the list is still refreshed.
            default:
        } // switch status

        // Update the tracklist
        status = dialog.thread.activity.getTrackDownloadStatus(dialog.thread.trackId);
        if (status!=null)
            dialog.thread.activity.mTrackListAdapter.updateDownloadStatusForTrackId(dialog.thread.trackId, status);
    }
}
