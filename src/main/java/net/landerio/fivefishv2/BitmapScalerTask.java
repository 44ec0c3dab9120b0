/*
 * Makes a PNG copy of an image, taken from the app assets or from a file path, resized to a fixed
 * width and height. It runs in the background and reports the outcome by broadcasting the caller's
 * intent locally, with a boolean failed extra set. If the destination file already exists, it
 * counts as success and nothing is rescaled. The PNG is first written to a temporary file and then
 * renamed to the destination, so that path only ever holds a finished image. Every path that ends
 * without an uncaught exception sends the intent exactly once.
 */
package net.landerio.fivefishv2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;

import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.global.Utility;

public class BitmapScalerTask extends ConcurrentAsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = BitmapScalerTask.class.getSimpleName();

    // Constructor params
    private boolean mSourceIsInAssets;
    private String mSourceFile;
    private int mWidth;
    private int mHeight;
    private String mDestinationFile;
    /**
     * The task writes its failed extra into this caller-owned intent before each broadcast.
     */
    private Intent mIntentOnCompletion;

    /**
     * The application context is read once at construction and used for every broadcast.
     */
    private Context mAppContext;

    public BitmapScalerTask(boolean sourceIsInAssets, String sourceFile, int width, int height,
                            String destinationFile, Intent intentOnCompletion) {

        this.mSourceIsInAssets = sourceIsInAssets;
        this.mSourceFile = sourceFile;
        this.mWidth = width;
        this.mHeight = height;
        this.mDestinationFile = destinationFile;
        this.mIntentOnCompletion = intentOnCompletion;

        this.mAppContext = SystemInfoHelper.getAppContext();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // An existing destination is treated as a finished result, for example one made on an
        // earlier run. This relies on saveBitmapAsPNG only placing complete files at that path.
        File f = new File(mDestinationFile);
        if(f.exists()) {
            mIntentOnCompletion.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_FAILED", false);
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(mIntentOnCompletion);
            return null;
        }

        try {
            Bitmap b;
            if (mSourceIsInAssets) {
                b = Utility.loadBitmapFromAsset(mSourceFile, -1);
            } else {
                b = Utility.loadBitmapFromFile(mSourceFile);
            }

            // A source that cannot be decoded is reported as a failure, with no file written.
            if (b == null) {
                mIntentOnCompletion.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_FAILED", true);
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(mIntentOnCompletion);
                return null;
            }

            // The target size ignores the source aspect ratio. Unless it is itself the scaled
            // result, the source is recycled straight away so that only the scaled copy stays in
            // memory during compression.
            Bitmap r = Bitmap.createScaledBitmap(b, mWidth, mHeight, true);
            if (r != b) {
                b.recycle();
            }

            // The scaled bitmap is written to the destination path, and the result decides which
            // extra is broadcast.
            boolean success = saveBitmapAsPNG(r, mDestinationFile);
            if (success) {
                Log.d(LOG_TAG, "Created thumbnail for: " + mDestinationFile);

                mIntentOnCompletion.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_FAILED", false);
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(mIntentOnCompletion);
            } else {
                mIntentOnCompletion.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_FAILED", true);
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(mIntentOnCompletion);
            }

        } catch (OutOfMemoryError e) {

            // An OutOfMemoryError thrown while loading, scaling or compressing is caught here, so
            // the caller still gets a failed broadcast.
            Log.e(LOG_TAG, "OutOfMemoryError was thrown trying to load bitMap from: " + mSourceFile);

            mIntentOnCompletion.putExtra("net.landerio.fivefishv2.picturedownloader.EXTRA_FAILED", true);
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(mIntentOnCompletion);
        }

        return null;
    }

    //**********************************************************************************************
    // Private helpers
    //**********************************************************************************************

    private boolean saveBitmapAsPNG(Bitmap bitmap, String destPath) {

        boolean success = true;
        FileOutputStream fos = null;
        File file = null;
        try {
            // The temp directory is created first, because createTempFile throws an IOException if
            // the directory is missing. That exception is caught below and turns into a false
            // result.
            FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());

            // A null suffix makes createTempFile use ".tmp". The temp file sits next to other
            // temporary files until it is renamed.
            file = File.createTempFile("ScaledPicture_", null, new File(FileLayoutCreator.createTempFilePath()));
            // PNG is lossless, so the quality argument of 90 is ignored by compress.
            fos = new FileOutputStream(file.getAbsolutePath());

            // Use the compress method on the BitMap object to write image to the OutputStream
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                success = false;
            }

        } catch (Exception x) {
            x.printStackTrace();
            success = false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Throwable x) {
                // A failure while closing also counts as failure, because the written data may not
                // be complete.
                success = false;
            }
        }

        // The rename only happens after a successful write and close. At that point file is never
        // null, since a failure in createTempFile would have set success to false.
        if(success) {
            File newFilename = new File(destPath);
            // renameTo reports failure by returning false, not by throwing. The destination then
            // stays absent and the task reports failure.
            boolean renameSuccessful = file.renameTo(newFilename);
            if (!renameSuccessful) {
                file.delete();        // don't leave behind tmp file if move failed
                success = false;
            }
        }

        return success;
    }
}
