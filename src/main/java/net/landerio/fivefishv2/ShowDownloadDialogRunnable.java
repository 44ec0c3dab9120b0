package net.landerio.fivefishv2;

/**
 * Runs on the UI thread. It records the track on the activity and asks ProgramCommon for a
 * low-space dialog.
 */
class ShowDownloadDialogRunnable implements Runnable {

    // Variables
    final TrackDownloadThread thread;
    final ProgramDataType program;

    // Constructor
    ShowDownloadDialogRunnable(TrackDownloadThread thread, ProgramDataType program){
        this.thread = thread;
        this.program = program;
    }

    @Override
    public void run() {
        // The activity may have started finishing after the post; in that case no dialog or state
        // is set.
        if (thread.activity.isFinishing()) return;

        // Ask about downloading if space is low
        Runnable confirmation = new DownloadConfirmRunnable(this);
        Runnable cancelation = new DownloadCancelRunnable(this);
        // Set before the dialog is requested, so the confirm and cancel callbacks find the track
        // on the activity.
        thread.activity.mTrackIdToDownload = thread.trackId;
        thread.activity.mDownloadTrackDialog = ProgramCommon.askAboutDownloadIfSpaceIsLow(thread.activity, confirmation, cancelation);
        // The flag is true only when a dialog object came back; a null result leaves it false.
        thread.activity.mDownloadTrackDialogIsToBeShown = thread.activity.mDownloadTrackDialog != null;
    }
}
