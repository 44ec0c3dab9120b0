package net.landerio.fivefishv2;

// Class that helps the full screen player activity to asynchronously
// load the program from the database.
class TrackDownloadPrompt extends Thread {
    final PlayerFullScreenActivity activity;
    final int trackId;

    TrackDownloadPrompt(PlayerFullScreenActivity activity, int trackId) {
        this.activity = activity;
        this.trackId = trackId;
    }


    @Override
    public void run() {

        // Background priority keeps the database load from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        ProgramDataType program;

        // Loads the activity's current program; trackId is not used here and is only handed on to
        // the dialog.
        program = ProgramDataType.loadFromDatabase(activity, activity.mCurrentProgramId);

        if( program == null ) return; // error

        if( activity.isFinishing() ) return;

        activity.runOnUiThread(new ShowDownloadDialogRunnable(this, program));
    }

}
