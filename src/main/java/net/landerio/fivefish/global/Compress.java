/*
 * Writes a list of files into one zip archive, naming each entry by the part of its path after the
 * last '/', while reporting byte progress and honoring cancellation through an optional
 * ProgressUpdater. The constructor only stores its arguments and zip does all the work. zip
 * returns false for an empty list or a cancelled run; I/O errors are printed and rethrown.
 */
package net.landerio.fivefish.global;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {

    private static final String LOG_TAG = Compress.class.getSimpleName();

    private String[] mFiles;
    private String mZipFile;
    private ProgressUpdater mProgressUpdater;

    public Compress(String[] files, String zipFile, ProgressUpdater progressUpdater) {
        mFiles = files;
        mZipFile = zipFile;
        mProgressUpdater = progressUpdater;
    }

    public boolean zip() throws Exception {
        if (mFiles.length == 0)
            return false;

        try {
            // The combined byte length of all inputs becomes the progress maximum.
            int size = 0;
            for (int i = 0; i < mFiles.length; i++)
                size += new File(mFiles[i]).length();
            if (mProgressUpdater != null) {
                mProgressUpdater.setProgressCurr(0);
                mProgressUpdater.setProgressMax(size);
            }

            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(mZipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            try {
            byte data[] = new byte[50000];
            int count;

            int total = 0;
            for (int i = 0; i < mFiles.length; i++) {
                if (mProgressUpdater != null && mProgressUpdater.isCancelled())
                    break;
                Log.v(LOG_TAG, "Adding: " + mFiles[i]);
                FileInputStream fi = new FileInputStream(mFiles[i]);
                origin = new BufferedInputStream(fi, 50000);
                ZipEntry entry = new ZipEntry(mFiles[i].substring(mFiles[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                // A cancel stops the current entry partway through, and the outer check then ends
                // the loop. The partial archive is still closed and left at mZipFile.
                while ((count = origin.read(data, 0, 50000)) != -1) {
                    if (mProgressUpdater != null) {
                        if (mProgressUpdater.isCancelled())
                            break;

                        // Progress is sent only when the whole percentage changes. With size
                        // 10,000,000 and 50,000-byte reads, the first read stays at 0% and sends
                        // nothing; the second reaches 1% and sends 100,000.
                        int percentProgress = total*100/size; // save original progress
                        total += count;
                        if (total*100/size != percentProgress) // only update on percentage change
                            mProgressUpdater.setProgressCurr(total);
                    }

                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
            } finally {
                if (origin != null)
                    origin.close();
                out.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // Returns false when the archive was cut short by cancellation.
        return mProgressUpdater == null || !mProgressUpdater.isCancelled();
    }
}
