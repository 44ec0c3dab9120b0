/*
 * Loads the activity's current program on a low-priority background thread, then posts a
 * ShowDownloadDialogRunnable to the UI thread to ask about downloading trackId. It stops quietly
 * when there is no current program, loading fails or the activity is finishing.
 */
package net.landerio.fivefishv2;

class TrackDownloadThread extends Thread {

    // Variables
    final ActivityBase activity;
    final int trackId;

    // Constructor
    TrackDownloadThread(ActivityBase activity, int trackId){
        this.activity = activity;
        this.trackId = trackId;
    }

    @Override
    public void run() {
        // Prepare
        if (activity.mCurrentProgramId==null) return;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Load program object
        ProgramDataType program = ProgramDataType.loadFromDatabase(activity, activity.mCurrentProgramId);
        if (program==null) return;

        // Handle download request in UI thread
        if (activity.isFinishing()) return;
        activity.runOnUiThread(new ShowDownloadDialogRunnable(this, program));
    }
}
