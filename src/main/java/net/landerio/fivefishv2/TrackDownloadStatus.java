/*
 * A mutable holder pairing a download percentage, starting at 0, with a Downloadable.Status
 * starting at None; each setter overwrites its value independently, without range checks.
 */
package net.landerio.fivefishv2;

public class TrackDownloadStatus {
	
	private int mPercentage = 0;
	private Downloadable.Status mStatus = Downloadable.Status.None;

	public int getPercentage() {
		return mPercentage;
	}
	
	public void setPercentage(int mPercentage) {
		this.mPercentage = mPercentage;
	}
	
	public Downloadable.Status getStatus() {
		return mStatus;
	}
	
	public void setStatus(Downloadable.Status mStatus) {
		this.mStatus = mStatus;
	}
	
}
