/*
 * Handles a confirmed download for the track identified by showDialogRunnable.loadThread.trackId.
 * It first clears the activity's dialog state, then reads the track's download status. Only when
 * that status is None, Error or Cancelled does it start the download through ProgramCommon and
 * reset the track to progress 0 and NotDownloaded; any other status leaves the track as it is.
 */
package net.landerio.fivefishv2;

class DownloadTrackRunnable implements Runnable {
    final ShowDownloadDialogRunnable showDialogRunnable;

    DownloadTrackRunnable(ShowDownloadDialogRunnable showDialogRunnable) {
        this.showDialogRunnable = showDialogRunnable;
    }

    @Override
    public void run() {

        // The download was confirmed, so the dialog is gone.

        showDialogRunnable.loadThread.activity.mDownloadTrackDialog = null;
        showDialogRunnable.loadThread.activity.mDownloadTrackDialogIsToBeShown = false;

        TrackDownloadStatus status = showDialogRunnable.loadThread.activity.getDownloadStatusFromTrackId(showDialogRunnable.loadThread.trackId);
        // A track with no known status is neither started nor queried again.
        if( status == null ) return;

        //noinspection SwitchStatementWithoutDefaultBranch
        switch( status.getStatus() ) {
            case None:
            case Error:
            case Cancelled: {
                // Initiate download
                // Set progress indicator to 0
                ProgramCommon.downloadTrack( showDialogRunnable.loadThread.activity,showDialogRunnable.program,
                        showDialogRunnable.loadThread.trackId);
                showDialogRunnable.loadThread.activity.updateTrackStatus(showDialogRunnable.loadThread.trackId,
                    0, Downloadable.Status.NotDownloaded);
                break;
            }
        }

        // Query the track's download status again
        showDialogRunnable.loadThread.activity.getDownloadStatusFromTrackId(showDialogRunnable.loadThread.trackId);
    }
}
