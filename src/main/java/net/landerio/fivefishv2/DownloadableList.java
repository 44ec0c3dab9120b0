/*
 * Groups Downloadables for one program, tracks overall percentage and total expected size, and
 * carries the group between components as a Parcelable. The list is copied when a DownloadableList
 * is built and when it is read through getDownloadables, and each access to it locks on the list
 * itself. The Downloadable objects inside are shared rather than copied, so status changes made
 * elsewhere show up in getAdjustedPercentage and getTrackIdsRequiringDownload. The total size is
 * recomputed from the entries after unparcelling and after each merge.
 */
package net.landerio.fivefishv2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DownloadableList implements Parcelable {
    private ArrayList<Downloadable> mDownloadables;
    private int mPercentage;
    private int mTotalExpectedFileSize;

    private String mProgramId;
    private String mProgramName;

    public DownloadableList(ArrayList<Downloadable> downloadables) {
        // ArrayList.clone is shallow, so later changes to the caller's list do not affect this
        // one, but the same Downloadable objects are shared.
        mDownloadables = (ArrayList<Downloadable>) downloadables.clone();
        mPercentage = 0;
        // Stays 0 after this constructor until calcTotalExpectedFileSize runs, which happens on
        // merge or when unparcelling.
        mTotalExpectedFileSize = 0;
    }

    public ArrayList<Downloadable> getDownloadables() {
        synchronized (mDownloadables) {
            // Returning a shallow copy lets callers iterate without holding the lock while merges
            // add entries.
            return (ArrayList<Downloadable>) mDownloadables.clone();
        }
    }

    public int getPercentage() {
        return mPercentage;
    }

    /**
     * @return mPercentage, or 100 if no downloadable is NotDownloaded or BeingDownloaded.
     */

    public int getAdjustedPercentage() {
        // An empty list never clears this flag, so it reports 100; Error, Success, Cancelled and
        // None all count as finished.
        boolean allDownloadablesCompleted = true;
        synchronized (mDownloadables) {
            for (Downloadable downloadable : mDownloadables) {
                Downloadable.Status status = downloadable.getStatus();
                switch (status) {
                    case BeingDownloaded:
                    case NotDownloaded:
                        allDownloadablesCompleted = false;
                        break;
                }

                // Stops at the first entry still pending, since one is enough to fall back to
                // mPercentage.
                if (!allDownloadablesCompleted) {
                    break;
                }
            }
        }

        return allDownloadablesCompleted ? 100 : mPercentage;
    }


    public void setPercentage(int percentage) {
        mPercentage = percentage;
    }

    public int getTotalExpectedFileSize() {
        return mTotalExpectedFileSize;
    }

    public static class DownloadableListFactory {
        public static DownloadableList fromDownloadables(ArrayList<Downloadable> downloadables) {
            return new DownloadableList(downloadables);
        }
    }

    public String getProgramId() {
        return mProgramId;
    }

    public void setProgramId(String programId) {
        mProgramId = programId;
    }

    public String getProgramName() {
        return mProgramName;
    }

    public void setProgramName(String programName) {
        mProgramName = programName;
    }

    /*
    Parcelable stuff
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list's Downloadables are written through their own Parcelable code, and the reading
        // constructor must consume fields in this same order.
        dest.writeList(mDownloadables);
        dest.writeInt(mPercentage);
        // mTotalExpectedFileSize is not saved; it is recalculated upon restore.
        dest.writeValue(mProgramId);
        dest.writeValue(mProgramName);
    }

    private DownloadableList(Parcel in) {
        mDownloadables = new ArrayList<Downloadable>();
        // The class loader lets readList find Downloadable.CREATOR when the list is rebuilt.
        in.readList(mDownloadables, getClass().getClassLoader());

        mPercentage = in.readInt();
        // Recomputed from the restored entries because the total is not written to the parcel.
        calcTotalExpectedFileSize();

        mProgramId = (String)(in.readValue(getClass().getClassLoader()));
        mProgramName = (String)(in.readValue(getClass().getClassLoader()));
    }

    public static final Creator<DownloadableList> CREATOR = new Creator<DownloadableList>() {
        @Override
        public DownloadableList createFromParcel(Parcel in) {
            return new DownloadableList(in);
        }

        @Override
        public DownloadableList[] newArray(int size) {
            return new DownloadableList[size];
        }
    };

    // Additional methods

    public ArrayList<Integer> getTrackIdsRequiringDownload() {
        // Entries already BeingDownloaded are included as well as NotDownloaded ones, in list
        // order, and duplicate track ids are kept.
        ArrayList<Integer> trackIdsForDownload = new ArrayList<Integer>();
        synchronized (mDownloadables) {
            for (Downloadable downloadable : mDownloadables) {
                Downloadable.Status status = downloadable.getStatus();
                switch (status) {
                    case BeingDownloaded:
                    case NotDownloaded:
                        trackIdsForDownload.add(downloadable.getTrackId());
                        break;
                }
            }
        }

        return trackIdsForDownload;
    }

    /**
     * Merges downloadables within downloadableList into our mDownloadables member unless
     * a downloadable with the same trackId exists within mDownloadables.
     *
     * @return True if any downloadables were added.
     */
    public boolean mergeNewDownloadablesByTrackId(DownloadableList downloadableList) {
        ArrayList<Downloadable> downloadablesToAdd = new ArrayList<Downloadable>();
        // Taking a copy of the other list before locking this one means this method never holds
        // both lists' locks at once.
        ArrayList<Downloadable> newDownloadables = downloadableList.getDownloadables();
        synchronized (mDownloadables) {
            for (Downloadable newDownloadable : newDownloadables) {
                boolean newDownloadableAlreadyExist = false;
                for (Downloadable existingDownloadable : mDownloadables) {
                    // Only existing entries are checked, so two incoming entries sharing a track
                    // id that is not yet present are both added. Example: existing ids 1 and 2,
                    // incoming ids 2 and 3, so only 3 is added and the method returns true.
                    if (existingDownloadable.getTrackId() == newDownloadable.getTrackId()) {
                        newDownloadableAlreadyExist = true;
                        break;
                    }
                }

                if (!newDownloadableAlreadyExist) {
                    downloadablesToAdd.add(newDownloadable);
                }
            }

            // New entries go to the end in incoming order, which keeps the existing entries at
            // their positions.
            mDownloadables.addAll(downloadablesToAdd);
        }

        // Run after leaving the lock because it takes the same lock itself; the total is refreshed
        // even when nothing was added.
        calcTotalExpectedFileSize();

        return downloadablesToAdd.size() > 0;
    }

    public void calcTotalExpectedFileSize() {
        int totalExpectedFileSize;
        synchronized (mDownloadables) {
            // Sizes are summed as int, so a total above Integer.MAX_VALUE wraps to a negative
            // number.
            totalExpectedFileSize = 0;
            for (Downloadable downloadable : mDownloadables) {
                totalExpectedFileSize += downloadable.getExpectedFileSize();
            }
        }
        mTotalExpectedFileSize = totalExpectedFileSize;
    }
}
