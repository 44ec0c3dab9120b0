package net.landerio.fivefishv2;

// Class that helps the full screen player activity to show the download
// dialog for a specific program track
class ShowDownloadDialogRunnable implements Runnable {
    final ProgramLoadingThread loadThread;
    final ProgramDataType program;

    ShowDownloadDialogRunnable(ProgramLoadingThread loadThread, ProgramDataType program) {
        this.loadThread = loadThread;
        this.program = program;
    }

    @Override
    public void run() {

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
