/*
 * Opens the app's SQLite database from a file on external storage, version 35, with foreign keys
 * switched on each time a readable or writable handle is returned. copyDatabaseFromAssets seeds
 * that file from the bundled asset. onCreate and onUpgrade change no schema, so tables exist only
 * if the file was copied in or was already there. Callers create a new helper for each access and
 * synchronize on the static lock from getDbLock, as DatabaseContentHandler does.
 */
package net.landerio.fivefish.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;

public class FiveFishDatabaseHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = FiveFishDatabaseHelper.class.getSimpleName();
    /**
     * Static, so every helper instance hands out the same object and all callers exclude one
     * another.
     */
    private static final Object DB_LOCK = new Object();

    public FiveFishDatabaseHelper() {
        super(SystemInfoHelper.getAppContext(), getDatabaseAbsoluteFileName(), null, 35);
    }

    /**
     * @return A must-be-thread-locked object
     */
    public Object getDbLock() {
        // Only warns, with a stack trace, when called on the main thread; the lock is still
        // returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(LOG_TAG, "Database access is occuring on main thread");
            Log.w(LOG_TAG, Log.getStackTraceString(new Exception()));
        }
        return DB_LOCK;
    }
    
    /**
     * Returns the DB lock without warning about main thread access.
     */
    public Object getDbLockFromMainThread()
    {
        return DB_LOCK;
    }

    public static String getDatabaseAbsoluteFileName() {
        return getDatabaseFile().getAbsolutePath();
    }

    public static File getDatabaseFile() {
        return new File(getDatabasePath(), "FiveFish.db");
    }

    private static String getDatabasePath() {
        // Built from the external storage root, the app base directory and "Databases".
        return (Environment.getExternalStorageDirectory().getPath() + FileLayoutCreator.getAppBaseDir(true)) + "Databases";
    }

    /**
     * FileOutputStream truncates any existing file, so this replaces the current database with the
     * asset copy. The result of makeDirectories is ignored; a missing directory makes the stream
     * constructor throw FileNotFoundException.
     */
    public void copyDatabaseFromAssets() throws IOException {

        // Copy db file from assets into shared storage
        makeDirectories();

        OutputStream myOutput = new FileOutputStream(getDatabaseFile());
        try {
            InputStream myInput = SystemInfoHelper.getAppContext().getAssets().open("FiveFish.db");
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
            } finally {
                //Close the streams
                myInput.close();
            }
            // Flushed before the outer finally closes the output, which still closes it if the
            // copy throws.
            myOutput.flush();
        } finally {
            myOutput.close();
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase readableDb = null;
        try
        {
            readableDb = super.getReadableDatabase();
        }
        catch (RuntimeException e)
        {
            // The failure is sent to the tracker and then rethrown unchanged.
            FBATrackingHelper.getInstance().logError(LOG_TAG,"Readable database could not be obtained", e);
            throw e;
        }
        readableDb.execSQL("PRAGMA foreign_keys=ON;");
        return readableDb;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase writableDb = super.getWritableDatabase();
        writableDb.execSQL("PRAGMA foreign_keys=ON;");
        return writableDb;
    }

    /**
     * Returns true if the parent directory already exists or was created, and false only when
     * mkdirs fails.
     */
    public static boolean makeDirectories() {
        File dbPath = getDatabaseFile();
        if (!dbPath.getParentFile().exists()) {
            if (!dbPath.getParentFile().mkdirs()) {
                Log.e(LOG_TAG, "Unable to create dirs for path: " + dbPath.getParentFile().getAbsolutePath());
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d(LOG_TAG, "OnCreate");
    }

    public static boolean tableExistsInDatabase(SQLiteDatabase database, String schemaName, String tableName) {
        boolean result = true;

        // table_info returns one row per column and none for a missing table, so no first row
        // means no table. The names are pasted into the SQL, not bound.
        Cursor cursor = database.rawQuery("PRAGMA " + schemaName + ".table_info(" + tableName + ")", null);
        if (!cursor.moveToFirst()) {
            result = false;
        }

        cursor.close();

        return result;
    }

    public static Set<String> getSetOfColumnsInTable(SQLiteDatabase database, String schemaName, String tableName) {
        Set<String> tableColumns = new HashSet<String>();
        Cursor cursor = database.rawQuery("PRAGMA " + schemaName + ".table_info(" + tableName + ")", null);
        if (cursor.moveToFirst()) {
            do {
                // Each table_info row carries the column's name in its "name" field; a missing
                // table yields an empty set.
                tableColumns.add(cursor.getString(cursor.getColumnIndex("name")));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return tableColumns;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

}
