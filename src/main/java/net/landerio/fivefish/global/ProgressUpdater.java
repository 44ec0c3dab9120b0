package net.landerio.fivefish.global;

// Provides the methods that are specific to updating the progress dialog and cancelation operations
public interface ProgressUpdater {

	/**
	 * ConcatMp3Files passes -1 to request indeterminate mode.
	 */
	void setProgressCurr(int progressCurr);
	void setProgressCurr(long progressCurr);
	void setProgressMax(int progressMax);
	void setProgressMax(long progressMax);
	/**
	 * This is polled before each file and each buffer read during a merge.
	 */
	boolean isCancelled();
	
}
