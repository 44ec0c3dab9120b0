/*
 * Helpers for the downloaded app update package: its local path, whether the file there is a
 * complete zip archive, which version code its binary manifest declares, and launching the system
 * installer on it. isLatestAPKDownloaded chains these checks. The file must exist and pass a cheap
 * zip structure test before its manifest is parsed and compared with the stored latest version
 * code.
 */
package net.landerio.fivefish.global;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.shazam.axmlparser.AXMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;

public final class ApkUtils {

    private static final String LOG_TAG = ApkUtils.class.getSimpleName();


    public static String getAPKLocalPath() {
        return FileLayoutCreator.createAPKPath() + "5fish.apk";
    }

    public static boolean isLatestAPKDownloaded(String apkFilePath) {
        if (!isAPKDownloaded(apkFilePath))
            return false;
        // A failed manifest parse yields -1, so a broken package counts as latest only if the
        // stored code also equals -1.
        return UserPreferences.getInstance().getLatestAppVersionCode() == getVersionFromManifestOfAPK(apkFilePath);
    }

    public static boolean isAPKDownloaded(String apkFilePath) {
        Log.v(LOG_TAG, "isAPKDownloaded STARTS");

        boolean isDownloaded = false;
        File f = new File(apkFilePath);
        if (f.exists()) {
            if (testApkFileIsCompleteZipFile(apkFilePath))
                isDownloaded = true;
        }
        Log.v(LOG_TAG, "isAPKDownloaded ENDS: result=" + isDownloaded);
        return isDownloaded;
    }

    /**
     * Only the first four bytes and the last 22 are read, so a file cut off before its end record
     * fails. An archive with a non-empty trailing comment also fails, since its end record then
     * does not sit 22 bytes from the end.
     */
    private static boolean testApkFileIsCompleteZipFile(String filename) {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(filename, "r");

            // Check the first 4 bytes of the file are "PK\003\004"
            if (f.read() != 'P') return false;
            if (f.read() != 'K') return false;
            if (f.read() != 3) return false;
            if (f.read() != 4) return false;

            // Now check the end record bytes
            f.seek(f.length() - 22);  // 22 bytes is the min size for the end record (without a comment)
            if (f.read() != 'P') return false;
            if (f.read() != 'K') return false;
            if (f.read() != 5) return false;
            if (f.read() != 6) return false;

            // The final 2 bytes of the file should be 0x0000 (comment size)
            f.seek(f.length() - 2);
            if (f.read() != 0)
                return false;
            if (f.read() != 0)
                return false;

        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                }
            }
        }

        // Assume if it has valid start and end bytes, then it is complete
        return true;
    }

    public static int getVersionFromManifestOfAPK(String apkFilePath) {
        int versionCode = -1;
        ZipFile zip = null;
        try {
            // Mode 1 is ZipFile.OPEN_READ. A missing manifest entry or any parse error falls into
            // the catch and leaves versionCode at -1.
            zip = new ZipFile(new File(apkFilePath), 1);
            ZipEntry manifestEntry = zip.getEntry("AndroidManifest.xml");
            AXMLParser parser = new AXMLParser(zip.getInputStream(manifestEntry));
            // Event type 1 ends the document and type 2 is a start tag. Only the versionCode
            // attribute of the manifest tag is read, and the loop keeps scanning to the end of the
            // document after finding it.
            while(true) {
                int type = parser.next();
                if (type == 1) // end of document
                    break;
                if (type == 2 && parser.getName().equals("manifest")) { // start tag
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        String attName = parser.getAttributeName(i);
                        if (attName.equals("versionCode")) {
                            versionCode = parser.getAttributeValue(i);
                            break;
                        }
                    }
                }
            }
            parser.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return versionCode;
    }

    /**
     * Builds a content URI for the file through the provider authority, grants both installer
     * packages read and write access to it, and opens it with the package archive MIME type.
     */
    public static void installAPK(String filePath) {
        // Start an intent to install the application
        Context appContext = SystemInfoHelper.getAppContext();
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(filePath);
        Uri apkUri = Utility.getUriForFile(appContext, "net.landerio.fivefish.provider", apkFile);
        appContext.grantUriPermission("com.android.packageinstaller", apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        appContext.grantUriPermission("com.google.android.packageinstaller", apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // From Android N onward, the intent itself also carries a read grant for the content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(promptInstall);
    }

    /////////////////////////////////////
    // Constants for decoding binary XML in Android APKs
    /////////////////////////////////////
    private static final float[] RADIX_MULTS = { 0.00390625f, 3.051758E-005f, 1.192093E-007f, 4.656613E-010f };
    private static final String[] DIMENSION_UNITS = { "px", "dip", "sp", "pt", "in", "mm", "", "" };
    private static final String[] FRACTION_UNITS = { "%", "%p", "", "", "", "", "", "" };
}
