package net.landerio.fivefishv2;

/**
 * Runs on the UI thread. It records the track on the activity and asks ProgramCommon for a
 * low-space dialog.
 */
class ShowDownloadDialogRunnable implements Runnable {

    // Variables
    final TrackDownloadThread thread;
    final TrackDownloadPrompt loadThread;
    final ProgramDataType program;

    // Constructor
    ShowDownloadDialogRunnable(TrackDownloadThread thread, ProgramDataType program){
        this.thread = thread;
        this.loadThread = null;
        this.program = program;
    }

    // Class that helps the full screen player activity to show the download
    // dialog for a specific program track
    ShowDownloadDialogRunnable(TrackDownloadPrompt loadThread, ProgramDataType program) {
        this.thread = null;
        this.loadThread = loadThread;
        this.program = program;
    }

    @Override
    public void run() {
        // Built by TrackDownloadPrompt for the full screen player: that variant runs instead.
        if (loadThread != null) { runForLoadThread(); return; }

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

    private void runForLoadThread() {

        // Checked again on the UI thread, because the activity may start finishing after the post.
        if( loadThread.activity.isFinishing() ) return;

        DownloadTrackRunnable downloadRunnable = new DownloadTrackRunnable(this);
        ClearDownloadDialogRunnable cancelRunnable = new ClearDownloadDialogRunnable(this);

        loadThread.activity.mTrackIdToDownload = loadThread.trackId;
        loadThread.activity.mDownloadTrackDialog = ProgramCommon.askAboutDownloadIfSpaceIsLow(
                loadThread.activity, downloadRunnable, cancelRunnable);
        // The flag is true only when a dialog was returned.
        loadThread.activity.mDownloadTrackDialogIsToBeShown = (loadThread.activity.mDownloadTrackDialog != null);
    }
}
