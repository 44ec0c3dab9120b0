package net.landerio.fivefish.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;

/**
 * Handles migration of previous version ("old database") files to this version
 */
public final class DatabaseMigrationHandler {

    private static final String LOG_TAG = DatabaseMigrationHandler.class.getSimpleName();

    /**
     * Holds data about a discontinued program name
     */
    public static final class DiscontinuedProgramNameData {
        /**
         * This is filled by getDiscontinuedProgramNameData. The language fields may be null when
         * the program had no language link.
         */
        public String mProgramId;
        public String mProgramName;
        public String mLanguageName;
        public String mLanguageId;
        public String mLanguageNameIn;
        public int mProgramTypeId;
    }

    /**
     * Migration type for each program
     */
    private enum MigrationType {
        /**
         * migrateWithNoOffset keeps the ID, migrateWithOffsetBy100000 maps it through
         * convertToLegacyProgramId, and dontMigrate drops the program's rows and reports it as
         * discontinued.
         */
        migrateWithNoOffset,
        migrateWithOffsetBy100000,
        dontMigrate
    }

    /**
     * Determines if the database needs migration.
     *
     * @return true if database needs migration
     * false if no migration is required
     */
    public static boolean isUpdateDbFormatRequired() {
        // A new helper opens the live database under the helper's lock, so the check does not race
        // other users of the same lock.
        FiveFishDatabaseHelper dbh = new FiveFishDatabaseHelper();
        boolean retVal = false;

        synchronized (dbh.getDbLock()) {
            SQLiteDatabase db = dbh.getWritableDatabase();
            int databaseVersion = getDatabaseVersion(db);
            // Versions below 35 need migration. A database without a readable Properties version
            // row counts as version 1 and is migrated.
            if (databaseVersion < 35) {
                retVal = true;
            }
            db.close();
        }
        return retVal;
    }

    /**
     * Create a new database populated with data from old database and set up for use in this version:
     * 1) The new database file is created from DB file in assets
     * 2) Data is migrated from old database
     * 3) Audio folders are renamed for obsolete programs
     *
     * @param context                         The app context
     * @param discontinuedProgramNameDataList This gets populated with data about discontinued program names
     * @return false if migration fails
     * true if migration succeeded
     */
    public static boolean updateDBFormat(Context context, ArrayList<DiscontinuedProgramNameData> discontinuedProgramNameDataList) {
        Log.d(LOG_TAG, "updateDBFormat: Start");

        FiveFishDatabaseHelper dbh = new FiveFishDatabaseHelper();

        synchronized (dbh.getDbLock()) {
            SQLiteDatabase db = dbh.getWritableDatabase();
            getDatabaseVersion(db);
            db.close();

            // Rename current database file to old database name
            String oldDbAbsoluteFileName = FiveFishDatabaseHelper.getDatabaseAbsoluteFileName() + ".old";
            File oldDbFile = new File(oldDbAbsoluteFileName);
            // The current file is moved aside as "<name>.old" before the asset copy, so every
            // failure path can delete the new file and rename this one back, leaving the previous
            // database in place.
            FiveFishDatabaseHelper.getDatabaseFile().renameTo(oldDbFile);

            // Create a new database from file in assets.
            SQLiteDatabase appDbWrite = null;
            try {
                dbh.copyDatabaseFromAssets();
            }
            catch (IOException ioe) {
                Log.e(LOG_TAG, "Unable to create DB file for new version of database");
                FiveFishDatabaseHelper.getDatabaseFile().delete();
                oldDbFile.renameTo(FiveFishDatabaseHelper.getDatabaseFile());
                return false;
            }
            boolean updateSuccessful = true;
            try {
                // Open the database
                appDbWrite = dbh.getWritableDatabase();

                // Attach old database
                appDbWrite.execSQL("ATTACH DATABASE ? AS VOLD", new String[]{oldDbAbsoluteFileName});

                // Delete external DB tables
                appDbWrite.execSQL("DELETE FROM ScriptVersion");
                appDbWrite.execSQL("DELETE FROM TrackImage");
                appDbWrite.execSQL("DELETE FROM TrackImages");
                appDbWrite.execSQL("DELETE FROM TrackScriptLanguage");
                appDbWrite.execSQL("DELETE FROM TrackTitle");
                appDbWrite.execSQL("DELETE FROM Tracks");
                appDbWrite.execSQL("DELETE FROM CheckedFiles");

                // Determine migration style
                boolean isOldDbMoreRecentVersion = isOldDbMoreUpToDateThanAppDb(appDbWrite);
                // This is true only when main has ProgramSets and the old database lacks it. That
                // means the migration crosses the introduction of ProgramSets, and it selects the
                // loader that can assign 100000 offsets.
                boolean tableExistsProgramSets = FiveFishDatabaseHelper.tableExistsInDatabase(appDbWrite, "main", "ProgramSets")
                        && !FiveFishDatabaseHelper.tableExistsInDatabase(appDbWrite, "VOLD", "ProgramSets");
                // This is true only when TrackImages is new in main. Programs that had tracks in
                // the old database then get their feed timestamp cleared so they are checked
                // again.
                boolean newTableExistsTrackImages = FiveFishDatabaseHelper.tableExistsInDatabase(appDbWrite, "main", "TrackImages")
                        && !FiveFishDatabaseHelper.tableExistsInDatabase(appDbWrite, "VOLD", "TrackImages");
                HashMap<String, MigrationType> programIdMigrationTypeMap;
                if (tableExistsProgramSets) {
                    programIdMigrationTypeMap = loadDownloadedProgramsMappingTable(appDbWrite, isOldDbMoreRecentVersion);
                }
                else {
                    programIdMigrationTypeMap = loadDownloadedProgramsMigrationTable(appDbWrite, isOldDbMoreRecentVersion);
                }

                // Copy Programs table that has any downloaded tracks
                copyTableBetweenDatabases(appDbWrite, "Programs", "main", "VOLD",
                        "VOLD.Programs.grn_program_id     IN (SELECT DISTINCT  grn_program_id FROM VOLD.Tracks WHERE VOLD.Tracks.track_downloaded=1)",
                        false, programIdMigrationTypeMap);

                // Copy the Tracks table but only for tracks in downloaded programs table
                copyTableBetweenDatabases(appDbWrite, "Tracks", "main", "VOLD",
                        "VOLD.Tracks             .grn_program_id % 100000 IN (SELECT grn_program_id % 100000 FROM Programs WHERE grn_program_id % 100000 IN (SELECT DISTINCT  grn_program_id % 100000 FROM VOLD.Tracks WHERE VOLD.Tracks.track_downloaded=1))",
                        false, programIdMigrationTypeMap);

                // Copy or create the TrackTitle recs:

                // If the VOLD TrackTitle table exists import the recs:
                if (FiveFishDatabaseHelper.tableExistsInDatabase(appDbWrite, "VOLD", "TrackTitle")) {
                    copyTableBetweenDatabases(appDbWrite, "TrackTitle", "main", "VOLD",
                            "VOLD.TrackTitle         .grn_program_id % 100000 IN (SELECT grn_program_id % 100000 FROM Programs WHERE grn_program_id % 100000 IN (SELECT DISTINCT  grn_program_id % 100000 FROM VOLD.Tracks WHERE VOLD.Tracks.track_downloaded=1))",
                            true, programIdMigrationTypeMap);
                }
                else { // otherwise create the TrackTitle recs from the default title in the Tracks recs
                    // Without an old TrackTitle table, one title row per track is built from the
                    // Tracks default title, tagged with the current interface language.
                    createTrackTitleRecords(appDbWrite, "main", "VOLD",
                            "VOLD.Tracks             .grn_program_id % 100000 IN (SELECT grn_program_id % 100000 FROM Programs WHERE grn_program_id % 100000 IN (SELECT DISTINCT  grn_program_id % 100000 FROM VOLD.Tracks WHERE VOLD.Tracks.track_downloaded=1))",
                            true, programIdMigrationTypeMap);
                }

                // If the VOLD TrackScriptLanguage table exists import the recs:
                if (FiveFishDatabaseHelper.tableExistsInDatabase(appDbWrite, "VOLD", "TrackScriptLanguage"))
                {
                    copyTableBetweenDatabases(appDbWrite, "TrackScriptLanguage", "main", "VOLD",
                            "VOLD.TrackScriptLanguage.grn_program_id % 100000 IN (SELECT grn_program_id % 100000 FROM Programs WHERE grn_program_id % 100000 IN (SELECT DISTINCT  grn_program_id % 100000 FROM VOLD.Tracks WHERE VOLD.Tracks.track_downloaded=1))",
                            true, programIdMigrationTypeMap);
                }
                else {  // otherwise create the TrackScriptLanguage recs from the bible ref data in Tracks table
                    // The createTrackScriptRecords query aliases the old Tracks table as T, so the
                    // filter must use T instead of VOLD.Tracks.
                    createTrackScriptRecords(appDbWrite, "main", "VOLD",
                            "T                       .grn_program_id % 100000 IN (SELECT grn_program_id % 100000 FROM Programs WHERE grn_program_id % 100000 IN (SELECT DISTINCT  grn_program_id % 100000 FROM VOLD.Tracks WHERE VOLD.Tracks.track_downloaded=1))",
                            true, programIdMigrationTypeMap);
                }

                // Copy TrackImage and related tables if they exist
                if (FiveFishDatabaseHelper.tableExistsInDatabase(appDbWrite, "VOLD", "TrackImage")) {
                    // A null where clause makes the copy keep only rows whose program ID exists in
                    // main.Programs.
                    copyTableBetweenDatabases(appDbWrite, "TrackImage", "main", "VOLD", null, true, programIdMigrationTypeMap);
                }
                if (FiveFishDatabaseHelper.tableExistsInDatabase(appDbWrite, "VOLD", "TrackImages")) {
                    copyTableBetweenDatabases(appDbWrite, "TrackImages", "main", "VOLD", null, true, programIdMigrationTypeMap);
                }

                // Copy ScriptVersion table if exist
                if (FiveFishDatabaseHelper.tableExistsInDatabase(appDbWrite, "VOLD", "ScriptVersion")) {
                    copyTableBetweenDatabases(appDbWrite, "ScriptVersion", "main", "VOLD", null, true, programIdMigrationTypeMap);
                }

                // Copy CheckedFiles without any mapping of program IDs
                copyTableBetweenDatabases(appDbWrite, "CheckedFiles", "main", "VOLD", null, false, null);

                // For legacy program IDs:
                // Copy LanguagesPrograms records where program ID was changed to add 100000 to the legacy ID
                if (tableExistsProgramSets) {
                    // This must follow the Programs copy, since it selects main.Programs IDs
                    // between 100000 and 199999. Folder renaming happens only in this branch
                    // because only the ProgramSets loader assigns offsets.
                    createLanguagesProgramsRecordsForLegacyProgramIds(appDbWrite);

                    // Rename audio folder if a generic legacy program becomes obsolete
                    renameFoldersOfObsoletePrograms(programIdMigrationTypeMap);
                }

                // Copy LanguagesPrograms records which has any relationship to the imported programs
                createLanguagesProgramsRecordsForImportedProgramIds(appDbWrite);

                // Add data of obsolete program names to the return data list
                ArrayList<DiscontinuedProgramNameData> discontinuedArrayFromProgramIds =
                        getDiscontinuedProgramNameDataArray(appDbWrite, programIdMigrationTypeMap);
                discontinuedProgramNameDataList.addAll(discontinuedArrayFromProgramIds);

                if (newTableExistsTrackImages) {
                    forceSetFeedsWhenMigratingToTrackImagesTable(appDbWrite);
                }

                appDbWrite.execSQL("DETACH VOLD");

                // Determine if a record needs to be written to table FeedProcessed
                if (isOldDbMoreRecentVersion) {
                    writeMigrationRecordToFeedProcessed(appDbWrite);
                }

                // Create indexes
                createIndexes(appDbWrite);

                appDbWrite.close();
                // Already closed
                appDbWrite = null;
                Log.d(LOG_TAG, "updateDBFormat: Success");
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, "Unable to populate DB file for new version of database: " + ex.getLocalizedMessage());
                updateSuccessful = false;
            }
            finally {
                if (appDbWrite != null) {
                    appDbWrite.close();
                }
                // The old file is deleted only when every step completed without an exception.
                if (updateSuccessful) {
                    // Delete old database that was previously renamed
                    oldDbFile.delete();
                }
            }

            // Any exception leaves a partially migrated file. It is removed and the renamed old
            // file is restored under the live name, so the next start sees the old database again.
            if (!updateSuccessful) {
                // Remove partially migrated database
                FiveFishDatabaseHelper.getDatabaseFile().delete();
                // Reset old database file name back
                oldDbFile.renameTo(FiveFishDatabaseHelper.getDatabaseFile());
                return false;
            }

            Log.d(LOG_TAG, "updateDBFormat: End");
            return true;
        }
    }

    private static int getDatabaseVersion(SQLiteDatabase db) {
        // 1 is the version assumed when the Properties table or its version row is missing.
        int retVal = 1;
        try {
            // The version is stored as text and parsed as an integer.
            Cursor c = db.rawQuery("SELECT value FROM Properties WHERE property_name=?",
                    new String[] { "version" });
            if (c.moveToFirst()) {
                retVal = Integer.parseInt(c.getString(0));
            }
            c.close();
        }
        catch (SQLException sqe) {
            // Keep the default version
        }
        return retVal;
    }

    public static void createIndexes(SQLiteDatabase appDbWrite) {
        Log.d(LOG_TAG, "createIndexes: start");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_LANGUAGESPROGRAMS_LANGUAGE_ID ON LanguagesPrograms(language_id);");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_PROGRAMS_GRN_PROGRAM_ID ON Programs (grn_program_id);");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_VIDEO_GRN_PROGRAM_ID ON Video (grn_program_id);");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_ISOLIST_ISO_CODE ON ISOList (iso_code);");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_LOCATIONLANGUAGES_LOCATION_ID ON LocationLanguages (location_id);");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_LANGUAGES_ISO_ID ON Languages (iso_id);");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_LANGUAGES_MACRO_ISO_ID ON Languages (macro_iso_id);");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_LANGUAGESPROGRAMS_PROGRAM_ID ON LanguagesPrograms(program_id);");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_ALTERNATELANGUAGENAME_GRN_LANGUAGE_ID ON AlternateLanguageName(grn_language_id);");
        appDbWrite.execSQL("CREATE INDEX IF NOT EXISTS IX_DBPLANGUAGES ON DbpLanguages(dbp_language_id)");
        Log.d(LOG_TAG, "createIndexes: end");
    }

    /**
     * Copy a database table between databases
     *
     * @param dbAppWrite    The app database that is open for writing
     * @param tableName     The name of the table to be copied
     * @param appDbName     The name of the application database that is to receive the table data
     * @param oldDbName     The name of the old database from which the table data is copied
     * @param whereClause   Optional Select where clause
     *                      Enter text without the where keyword
     *                      This can be left null to indicate no where clause
     * @param isPaginated   If true use pagination
     * @param progIdMapping If not null it contains a mapping table for legacy program ID remapping
     *                      null indicates no change mapping IDs
     *                      If the table contains the field grn_program_id the mapping occurs based on this field
     *                      The contained data specifies whether mapping occurs, and to which program ID
     */
    private static void copyTableBetweenDatabases(SQLiteDatabase dbAppWrite,
                                                  String tableName,
                                                  String appDbName,
                                                  String oldDbName,
                                                  String whereClause,
                                                  boolean isPaginated,
                                                  HashMap<String, MigrationType> progIdMapping) {
        // Only columns present in the main table are inserted. Extra columns in the old table are
        // silently dropped.
        Set<String> appDbTableColumnSet = FiveFishDatabaseHelper.getSetOfColumnsInTable(dbAppWrite, appDbName, tableName);

        // Use a transaction
        dbAppWrite.beginTransaction();
        int numberOfInsertedRecs = 0;
        int numberOfRejectedRecs = 0;
        int numberOfBadProgramFilteredRecs = 0;
        int numberOfNotCopiedFilteredRecs = 0;

        try {
            // Create where clause fragment
            String whereClauseFragment = "";
            if (whereClause != null) {
                whereClauseFragment = " WHERE " + whereClause;
            }

            // Build the complete query to get records from the second DB
            String theQuery = "SELECT * FROM " + oldDbName + "." + tableName;
            theQuery += whereClauseFragment;

            if (isPaginated) {
                // ROWID ordering gives LIMIT/OFFSET stable pages. The source table lives in the
                // attached database and is never written here, so the offsets stay valid between
                // batches.
                theQuery += " ORDER BY ROWID";
            }

            int batchSize;

            // Number of records that are read in each batch
            if (isPaginated) {
                batchSize = 500;
            }
            else {
                // Without pagination no LIMIT is added and one query reads everything. The large
                // value only ends the loop after the first pass, as long as fewer rows than that
                // are returned.
                batchSize = 999999;
            }

            // Reset current batch offset
            int batchOffset = 0;

            boolean isBatchFull = true;
            while (isBatchFull) {
                if (isPaginated) {
                    Log.d(LOG_TAG, "copyTableBetweenDatabases: Read batch at offset " + batchOffset);
                }

                String batch_query = theQuery;
                // Batch pagination part of query
                if (isPaginated) {
                    batch_query += " LIMIT " + batchSize + " OFFSET " + batchOffset;
                }

                // Get cursor from the second database
                Cursor c1;
                c1 = dbAppWrite.rawQuery(batch_query, null);

                // Store the number of records in this batch
                int numOfReadRecsInBatch = 0;

                // if we get some records
                if (c1.moveToFirst()) {
                    String[] colNames = c1.getColumnNames();
                    int numberOfColumns = colNames.length;
                    // One ContentValues is reused for all rows. Every row puts the same set of
                    // column keys, so each row overwrites the previous values completely.
                    ContentValues values = new ContentValues(numberOfColumns);

                    // loop through records
                    boolean moreRecords;
                    do {
                        numOfReadRecsInBatch++;
                        // loop through columns
                        boolean skipRecord = false;
                        for (int columnNum = 0; columnNum < numberOfColumns; ++columnNum) {
                            // Ignore columns not found in app DB (VOLD tables may have more columns)
                            if (!appDbTableColumnSet.contains(colNames[columnNum])) {
                                continue;
                            }

                            // Add the column to the insert
                            String fieldStringValue = c1.getString(columnNum);

                            boolean isProgramIdField = colNames[columnNum].equals("grn_program_id");
                            if (isProgramIdField && progIdMapping != null) {
                                // The lookup uses the ID string exactly as read from the old row.
                                // An ID missing from the map drops the whole row, not just the
                                // column.
                                if (progIdMapping.containsKey(fieldStringValue)) {
                                    MigrationType migrationType = progIdMapping.get(fieldStringValue);
                                    switch (migrationType) {
                                        case migrateWithOffsetBy100000:
                                            // Legacy program: the program ID is offset by 100000
                                            fieldStringValue = convertToLegacyProgramId(fieldStringValue);
                                            Log.d(LOG_TAG, "Mapped programId " + fieldStringValue + " in table " + tableName);
                                            break;
                                        case migrateWithNoOffset:
                                            // The program ID is kept unchanged
                                            break;
                                        case dontMigrate:
                                        default: {
                                            // Discontinued program
                                            Log.d(LOG_TAG, "A:Ignored programId " + fieldStringValue + " in table " + tableName);
                                            skipRecord = true;
                                            numberOfNotCopiedFilteredRecs++;
                                            break;
                                        }
                                    }

                                }
                                else {
                                    // Program is not in the mapping table
                                    Log.d(LOG_TAG, "B:Ignored programId " + fieldStringValue + " in table " + tableName);
                                    skipRecord = true;
                                    numberOfNotCopiedFilteredRecs++;
                                }
                            }

                            // Reset the last feed update time of copied programs
                            if (colNames[columnNum].equals("date_time_last_feed_update") &&
                                    tableName.equals("Programs")) {
                                fieldStringValue = null;

                            }

                            values.put(colNames[columnNum], fieldStringValue);
                        }

                        if (!skipRecord) {
                            // Without a where clause only records of programs known to the app database are copied
                            if (whereClause == null && values.containsKey("grn_program_id")
                                    && !programExists(dbAppWrite, appDbName, values.getAsString("grn_program_id"))) {
                                skipRecord = true;
                                numberOfBadProgramFilteredRecs++;
                            }
                            // insert in user database
                            else if (tableName.equals("Programs") && programExists(dbAppWrite, appDbName, values
                                    .getAsString("grn_program_id"))) {
                                skipRecord = true;
                            }
                            else if ((tableName.equals("Tracks") || tableName
                                    .equals("TrackTitle") || tableName
                                    .equals("TrackScriptLanguage"))
                                    && !programExists(dbAppWrite, appDbName, values.getAsString("grn_program_id"))) {
                                skipRecord = true;
                            }

                            if (!skipRecord) {
                                long id = dbAppWrite.insert(appDbName + "." + tableName, null, values);
                                // SQLiteDatabase.insert returns -1 when the row is rejected, for
                                // example by a constraint. Such rows are counted and the copy
                                // continues.
                                if (-1 == id) {
                                    numberOfRejectedRecs += 1;
                                }
                                else {
                                    numberOfInsertedRecs += 1;
                                }
                            }
                        }
                        moreRecords = c1.moveToNext();
                    } while (moreRecords);
                }
                c1.close();
                batchOffset += batchSize;
                // setup for next get on paginated read
                // if accumulated record count is < standard batch size we got all in last read
                isBatchFull = numOfReadRecsInBatch == batchSize;
            }

            dbAppWrite.setTransactionSuccessful();
        }
        catch (SQLException sqle) {
            // The transaction ends without being marked successful, so every row of this table
            // inserted by this call is rolled back. The error is logged and rethrown.
            Log.e(LOG_TAG, "copyTableBetweenDatabases: table: " + tableName + " Error: " + sqle.getLocalizedMessage());
            Log.e(LOG_TAG, Log.getStackTraceString(sqle));
            throw sqle;
        }
        finally {
            dbAppWrite.endTransaction();
        }

        // Present results
        Log.d(LOG_TAG, "copyTableBetweenDatabases: " + tableName + ": Inserted   " + numberOfInsertedRecs + " records");
        Log.d(LOG_TAG, "copyTableBetweenDatabases: " + tableName + ": Rejected   " + numberOfRejectedRecs + " records");
        Log.d(LOG_TAG, "copyTableBetweenDatabases: " + tableName + ": Bad ProgId " + numberOfBadProgramFilteredRecs + " records");
        Log.d(LOG_TAG, "copyTableBetweenDatabases: " + tableName + ": Not copied " + numberOfNotCopiedFilteredRecs + " records");
    }

    /**
     * Create new records in the TrackScriptLanguage table
     *
     * @param dbAppWrite    The app database that is open for writing
     * @param appDbName     The name of the application database receiving the records
     * @param oldDbName     The name of the old database from which the table data is copied
     * @param whereClause   Optional where clause to apply to the select statement querying for copyable records
     *                      Enter text without the where keyword
     *                      This can be left null to indicate no where clause
     * @param isPaginated   If true use pagination
     * @param progIdMapping If not null it contains a mapping table for legacy program ID remapping
     *                      null indicates no change mapping IDs
     */
    private static void createTrackScriptRecords(SQLiteDatabase dbAppWrite,
                                                 String appDbName,
                                                 String oldDbName,
                                                 String whereClause,
                                                 boolean isPaginated,
                                                 HashMap<String, MigrationType> progIdMapping) {
        // Get the displayLanguageTag
        String displayLanguageTag = SystemInfoHelper.getLocaleAsInterfaceLanguage();

        // Use a transaction
        dbAppWrite.beginTransaction();

        int numberOfInsertedRecs = 0;
        int numberOfRejectedRecs = 0;
        int numberOfBadProgramFilteredRecs = 0;
        int numberOfNotCopiedFilteredRecs = 0;

        try {
            // Create where clause fragment
            String whereClauseFragment = "";
            if (whereClause != null) {
                whereClauseFragment = " WHERE " + whereClause;
            }

            // Build the complete query to get records from the second DB
            String theQuery =
                    "SELECT T.grn_program_id, T.track_id, " +
                            "IFNULL(T.track_bible, '') AS bible_ref, " +
                            "IFNULL((SELECT TD.track_script FROM TrackDetail TD " +
                            "WHERE T.grn_program_id=TD.grn_program_id AND " +
                            "T.track_id=TD.track_id), '') AS script_text " +
                            "FROM " + oldDbName + ".Tracks T ";
            theQuery += whereClauseFragment;

            if (isPaginated) {
                theQuery += " ORDER BY ROWID";
            }

            int batchSize;

            // Number of records that are read in each batch
            if (isPaginated) {
                batchSize = 500;
            }
            else {
                batchSize = 999999;
            }

            // Reset current batch offset
            int batchOffset = 0;

            boolean isBatchFull = true;
            while (isBatchFull) {
                if (isPaginated) {
                    Log.d(LOG_TAG, "createTrackScriptRecords: Read batch at offset " + batchOffset);
                }

                String batchQuery = theQuery;
                // Batch pagination part of query
                if (isPaginated) {
                    batchQuery += " LIMIT " + batchSize + " OFFSET " + batchOffset;
                }

                // Get cursor from the second database
                Cursor c1 = dbAppWrite.rawQuery(batchQuery, null);

                // Store the number of records in this batch
                int numOfReadRecsInBatch = 0;

                // if we get some records
                if (c1.moveToFirst()) {
                    ContentValues updateTracksValues = new ContentValues();
                    ContentValues scriptVersionValues = new ContentValues();
                    ContentValues trackScriptLanguageValues = new ContentValues();

                    // loop through records
                    boolean moreRecords;
                    do {
                        numOfReadRecsInBatch++;

                        String programId = c1.getString(0);
                        int trackId = c1.getInt(1);
                        // Build a script_id from the program ID as read from the old database
                        String scriptId = "PROG " + programId;

                        boolean skipRecord = false;
                        if (progIdMapping != null) {
                            if (progIdMapping.containsKey(programId)) {
                                MigrationType migrationType = progIdMapping.get(programId);
                                switch (migrationType) {
                                    case migrateWithOffsetBy100000:
                                        // Legacy program: the program ID is offset by 100000
                                        programId = convertToLegacyProgramId(programId);
                                        Log.d(LOG_TAG, "Mapped programId " + programId + " in table " + "TrackScriptLanguage");
                                        break;
                                    case migrateWithNoOffset:
                                        // The program ID is kept unchanged
                                        break;
                                    case dontMigrate:
                                    default: {
                                        // Discontinued program
                                        Log.d(LOG_TAG, "A:Ignored programId " + programId + " in table " + "TrackScriptLanguage");
                                        skipRecord = true;
                                        numberOfNotCopiedFilteredRecs++;
                                        break;
                                    }
                                }
                            }
                            else {
                                // Program is not in the mapping table
                                Log.d(LOG_TAG, "B:Ignored programId " + programId + " in table " + "TrackScriptLanguage");
                                skipRecord = true;
                                numberOfNotCopiedFilteredRecs++;
                            }
                        }

                        if (!skipRecord) {
                            updateTracksValues.put("script_id", scriptId);
                            // The track ID doubles as the picture number, both in Tracks and in
                            // ScriptVersion.
                            updateTracksValues.put("script_picture_number", trackId);

                            scriptVersionValues.put("script_id", scriptId);
                            scriptVersionValues.put("picture_number", trackId);
                            scriptVersionValues.put("language_tag", displayLanguageTag);
                            scriptVersionValues.put("bible_ref", c1.getString(2));
                            scriptVersionValues.put("script_text", c1.getString(3));

                            trackScriptLanguageValues.put("grn_program_id", programId);
                            trackScriptLanguageValues.put("track_id", trackId);
                            trackScriptLanguageValues.put("ui_language_tag", displayLanguageTag);
                            trackScriptLanguageValues.put("script_language_tag", displayLanguageTag);

                            // insert the script in user database
                            if (whereClause != null || programExists(dbAppWrite, appDbName, programId)) {
                                String[] whereArgs = new String[]{programId, "" + trackId};
                                // The Tracks row is updated first. The TrackScriptLanguage row is
                                // inserted only after that, and the ScriptVersion row only when
                                // the TrackScriptLanguage insert succeeded.
                                int numTrackTableRecs = dbAppWrite.update(appDbName + ".Tracks", updateTracksValues, "grn_program_id=? AND track_id=?", whereArgs);
                                if (-1 == numTrackTableRecs) {
                                    numberOfRejectedRecs += 1;
                                }
                                else {
                                    numberOfInsertedRecs += 1;

                                    long trackScriptLanguageId = dbAppWrite.insert(appDbName + ".TrackScriptLanguage", null, trackScriptLanguageValues);
                                    if (-1 == trackScriptLanguageId) {
                                        numberOfRejectedRecs += 1;
                                    }
                                    else {
                                        long scriptVersionId = dbAppWrite.insert(appDbName + ".ScriptVersion", null, scriptVersionValues);
                                        if (-1 == scriptVersionId) {
                                            numberOfRejectedRecs += 1;
                                        }
                                    }
                                }
                            }
                            else {
                                numberOfBadProgramFilteredRecs++;
                            }
                        }
                        moreRecords = c1.moveToNext();
                    } while (moreRecords);
                }
                c1.close();
                batchOffset += batchSize;
                // setup for next get on paginated read
                // if accumulated record count is < standard batch size we got all in last read
                isBatchFull = numOfReadRecsInBatch == batchSize;
            }

            dbAppWrite.setTransactionSuccessful();
        }
        catch (SQLException sqle) {
            Log.e(LOG_TAG, "createTrackScriptRecords: Error: " + sqle.getLocalizedMessage());
            Log.e(LOG_TAG, Log.getStackTraceString(sqle));
            throw sqle;
        }
        finally {
            dbAppWrite.endTransaction();
        }

        // Present results
        Log.d(LOG_TAG, "createTrackScriptRecords: Inserted   " + numberOfInsertedRecs + " records");
        Log.d(LOG_TAG, "createTrackScriptRecords: Rejected   " + numberOfRejectedRecs + " records");
        Log.d(LOG_TAG, "createTrackScriptRecords: Bad ProgId " + numberOfBadProgramFilteredRecs + " records");
        Log.d(LOG_TAG, "createTrackScriptRecords: Not copied " + numberOfNotCopiedFilteredRecs + " records");
    }

    /**
     * Create new records in the TrackTitle table
     *
     * @param dbAppWrite    The app database that is open for writing
     * @param appDbName     The name of the application database containing the TrackTitle table
     * @param oldDbName     The name of the old database from which the table data is copied
     * @param whereClause   Optional where clause to apply to the select statement querying for copyable records
     *                      Enter text without the where keyword
     *                      This can be left null to indicate no where clause
     * @param isPaginated   If true use pagination
     * @param progIdMapping If not null it contains a mapping table for legacy program ID remapping
     *                      null indicates no change mapping IDs
     */
    private static void createTrackTitleRecords(SQLiteDatabase dbAppWrite,
                                                String appDbName,
                                                String oldDbName,
                                                String whereClause,
                                                boolean isPaginated,
                                                HashMap<String, MigrationType> progIdMapping) {
        // Get the displayLanguageTag
        String displayLanguageTag = SystemInfoHelper.getLocaleAsInterfaceLanguage();

        // Use a transaction
        dbAppWrite.beginTransaction();

        int numberOfInsertedRecs = 0;
        int numberOfRejectedRecs = 0;
        int numberOfBadProgramFilteredRecs = 0;
        int numberNotCopiedFilteredRecs = 0;

        try {
            // Create where clause fragment
            String whereClauseFragment = "";
            if (whereClause != null) {
                whereClauseFragment = " WHERE " + whereClause;
            }

            // Build the complete query to get records from the second DB (old database)
            String theQuery = "SELECT grn_program_id, track_id, track_title FROM " + oldDbName + ".Tracks";
            theQuery += whereClauseFragment;

            if (isPaginated) {
                theQuery += " ORDER BY ROWID";
            }

            int batchSize;

            // Number of records that are read in each batch
            if (isPaginated) {
                batchSize = 500;
            }
            else {
                batchSize = 999999;
            }

            // Reset current batch offset
            int batchOffset = 0;

            boolean isBatchFull = true;
            while (isBatchFull) {
                if (isPaginated) {
                    Log.d(LOG_TAG, "createTrackTitleRecords: Read batch at offset " + batchOffset);
                }

                String batchQuery = theQuery;
                // Batch pagination part of query
                if (isPaginated) {
                    batchQuery += " LIMIT " + batchSize + " OFFSET " + batchOffset;
                }

                // Get cursor from the second database
                Cursor c1 = dbAppWrite.rawQuery(batchQuery, null);

                // Store the number of records in this batch
                int numOfReadRecsInBatch = 0;

                // if we get some records from the second database
                if (c1.moveToFirst()) {
                    String[] colNames = c1.getColumnNames();
                    int numberOfColumns = colNames.length;
                    ContentValues values = new ContentValues(numberOfColumns);

                    // loop through records
                    boolean moreRecords;
                    do {
                        numOfReadRecsInBatch++;
                        // loop through columns
                        boolean skipRecord = false;
                        for (int columnNum = 0; columnNum < numberOfColumns; ++columnNum) {
                            String fieldStringValue = c1.getString(columnNum);

                            // Map program IDs
                            boolean isProgramIdField = colNames[columnNum].equals("grn_program_id");
                            if (isProgramIdField && progIdMapping != null) {
                                if (progIdMapping.containsKey(fieldStringValue)) {
                                    MigrationType migrationType = progIdMapping.get(fieldStringValue);
                                    switch (migrationType) {
                                        case migrateWithOffsetBy100000:
                                            // Legacy program: the program ID is offset by 100000
                                            fieldStringValue = convertToLegacyProgramId(fieldStringValue);
                                            Log.d(LOG_TAG, "Mapped programId " + fieldStringValue + " in table " + "TrackTitle");
                                            break;
                                        case migrateWithNoOffset:
                                            // The program ID is kept unchanged
                                            break;
                                        case dontMigrate:
                                        default: {
                                            // Discontinued program
                                            Log.d(LOG_TAG, "A:Ignored programId " + fieldStringValue + " in table " + "TrackTitle");
                                            skipRecord = true;
                                            numberNotCopiedFilteredRecs++;
                                            break;
                                        }
                                    }
                                }
                                else {
                                    // Program is not in the mapping table
                                    Log.d(LOG_TAG, "B:Ignored programId " + fieldStringValue + " in table " + "TrackTitle");
                                    skipRecord = true;
                                    numberNotCopiedFilteredRecs++;
                                }
                            }

                            values.put(colNames[columnNum], fieldStringValue);
                        }

                        if (!skipRecord) {
                            // insert track title in user database
                            if (whereClause != null || !values.containsKey("grn_program_id")
                                    || programExists(dbAppWrite, appDbName, values
                                    .getAsString("grn_program_id"))) {
                                // The query returns exactly three columns, so the keys are the
                                // same for every row before language_tag is added.
                                values.put("language_tag", displayLanguageTag);
                                long id = dbAppWrite.insert(appDbName + ".TrackTitle", null, values);
                                if (-1 == id) {
                                    numberOfRejectedRecs += 1;
                                }
                                else {
                                    numberOfInsertedRecs += 1;
                                }
                            }
                            else {
                                numberOfBadProgramFilteredRecs++;
                            }
                        }

                        moreRecords = c1.moveToNext();

                    } while (moreRecords);
                }

                c1.close();
                batchOffset += batchSize;
                // setup for next get on paginated read
                // if accumulated record count is < standard batch size we got all in last read
                isBatchFull = numOfReadRecsInBatch == batchSize;
            }

            dbAppWrite.setTransactionSuccessful();

        }
        catch (SQLException sqle) {
            Log.e(LOG_TAG, "createTrackTitleRecords: Error: " + sqle.getLocalizedMessage());
            Log.e(LOG_TAG, Log.getStackTraceString(sqle));
            throw sqle;
        }
        finally {
            dbAppWrite.endTransaction();
        }

        // Present results
        Log.d(LOG_TAG, "createTrackTitleRecords: Inserted   " + numberOfInsertedRecs + " records");
        Log.d(LOG_TAG, "createTrackTitleRecords: Rejected   " + numberOfRejectedRecs + " records");
        Log.d(LOG_TAG, "createTrackTitleRecords: Bad ProgId " + numberOfBadProgramFilteredRecs + " records");
        Log.d(LOG_TAG, "createTrackTitleRecords: Not copied " + numberNotCopiedFilteredRecs + " records");
    }

    /**
     * Check if program id exists in a Programs table of a database
     *
     * @param db          The database class to test for the program
     * @param dbName      The database name to test for the program
     * @param theProgramId The program id to validate
     * @return Boolean value indicating whether the program id exists in the database
     *          true  = program exists in database
     *          false = program does not exist in database
     */
    private static boolean programExists(SQLiteDatabase db, String dbName, String theProgramId) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + dbName + ".Programs WHERE grn_program_id=?", new String[]{theProgramId});
        boolean retVal = cursor.moveToFirst();
        cursor.close();
        return retVal;
    }

    /**
     * Delete videos where program IDs are not unique
     * @param db Database on which to execute corrective SQL
     */
    public static void deleteVideosWithDuplicateProgramIds(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            HashSet<String> progIdSet = new HashSet<String>();
            ArrayList<Integer> videoIdDeleteList = new ArrayList<Integer>();
            ArrayList<String> correspondingProgIdList = new ArrayList<String>();

            // Sorting groups videos by program ID. The first video seen for each program ID is
            // kept, and which one that is among equal IDs is not specified by the query.
            String query = "SELECT V.video_id, V.grn_program_id FROM Video V ORDER BY grn_program_id";
            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                do {
                    int videoId = c.getInt(0);
                    String progId = c.getString(1);
                    if (progIdSet.contains(progId)) {
                        // Add id to be removed
                        videoIdDeleteList.add(videoId);
                        // Add program id
                        correspondingProgIdList.add(progId);
                    }
                    progIdSet.add(progId);
                } while (c.moveToNext());
            }
            c.close();

            // Delete videos
            for (int i = 0; i < videoIdDeleteList.size(); i++) {
                Integer videoId = videoIdDeleteList.get(i);
                String progId = correspondingProgIdList.get(i);
                db.execSQL("DELETE FROM Video WHERE video_id    =?", new Integer[]{videoId});
                Log.d(LOG_TAG, "Deleting videoId=" + videoId + ", programId=" + progId);
            }

            db.setTransactionSuccessful();
        }
        catch (SQLException sqe) {
            Log.e(LOG_TAG, "Unable to delete video: " + sqe.getLocalizedMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Sets feeds date_time_last_feed_update to null on programs with tracks in the old database to make them be feed checked.
     * @param db Writable database class
     */
    private static void forceSetFeedsWhenMigratingToTrackImagesTable(SQLiteDatabase db) {
        // Clearing the timestamp makes every program that had tracks in the old database,
        // downloaded or not, due for a feed check.
        String query = "UPDATE main.Programs " +
                "SET date_time_last_feed_update = NULL " +
                "WHERE grn_program_id IN " +
                "(SELECT DISTINCT grn_program_id " +
                "FROM VOLD.Tracks)";
        db.execSQL(query);
    }

    /**
     * Loads program ID list from a given database query
     *
     * @param db    The database to query.
     * @param query Query which must return a list of program IDs.
     * @return A list of String values
     */
    private static ArrayList<String> loadArrayListFromQuery(SQLiteDatabase db, String query) {
        ArrayList<String> retList = new ArrayList<String>();

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            do {
                String programIdString = c.getString(0);
                retList.add(programIdString);
            }
            while (c.moveToNext());
        }
        c.close();
        return retList;
    }

    /**
     * Loads program ID list from a given database query
     *
     * @param db    The database to query.
     * @param query Query which must return a list of program IDs.
     * @return A set of String values
     */
    private static HashSet<String> loadHashSetFromQuery(SQLiteDatabase db, String query) {
        HashSet<String> retSet = new HashSet<String>();

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            do {
                String programIdString = c.getString(0);
                retSet.add(programIdString);
            }
            while (c.moveToNext());
        }
        c.close();
        return retSet;
    }

    /**
     * Lists downloaded programs with a mapping table to their migration action on the app db
     * This method is used when the app database has a ProgramSets table and the old database has none
     *
     * The migration types determine actions regarding the program ID:
     * migrateWithNoOffset would migrate the program ID without change
     * migrateWithOffsetBy100000 would add 100000 to the program ID
     * dontMigrate would exclude the program from migration
     *
     * @param appDb              App database writable.
     * @param isOldDbMoreUpToDate True if the old database has more recent feed data than the app database
     * @return hash map of program IDs from downloaded programs with matching migration actions
     */
    private static HashMap<String, MigrationType> loadDownloadedProgramsMappingTable(SQLiteDatabase appDb, boolean isOldDbMoreUpToDate) {
        HashMap<String, MigrationType> retHashMap = new HashMap<String, MigrationType>();

        // Load program IDs of downloaded programs
        ArrayList<String> downloadedProgsFromParam = loadArrayListFromQuery(appDb,
                "SELECT grn_program_id FROM VOLD.Programs P WHERE EXISTS(SELECT 1 FROM VOLD.Tracks T WHERE P.grn_program_id=T.grn_program_id AND T.track_downloaded=1)");

        // Load list of programs that are not set IDs in table ProgramSets
        HashSet<String> programStateGroupProgramIdSet = loadHashSetFromQuery(appDb,
                "SELECT P.grn_program_id FROM Programs P WHERE P.grn_program_id NOT IN (SELECT S.set_id FROM ProgramSets S) UNION SELECT P.grn_program_id FROM ProgramStates P WHERE P.grn_program_id NOT IN (SELECT S.set_id FROM ProgramSets S)");

        // Load list of old-program-ids and set-ids from ProgramSets table
        HashSet<String> programStateGroupOldIdhashSet = loadHashSetFromQuery(appDb,
                "SELECT old_grn_program_id FROM ProgramSets UNION SELECT set_id FROM ProgramSets");

        // Load ids in any way belonging to the app database
        HashSet<String> appDbProgramIdHashSet = loadHashSetFromQuery(appDb,
                "SELECT grn_program_id FROM Programs UNION SELECT old_grn_program_id FROM ProgramSets UNION SELECT grn_program_id FROM ProgramStates");

        // Go through downloaded programs
        for (String theDownloadedProgramId : downloadedProgsFromParam) {
            // Classify each program id
            if (programStateGroupProgramIdSet.contains(theDownloadedProgramId)) {
                // The program ID is known by the app database and is not a set ID
                retHashMap.put(theDownloadedProgramId, MigrationType.migrateWithNoOffset);
            }
            else if (programStateGroupOldIdhashSet.contains(theDownloadedProgramId)){
                // The program ID is an old-program-id or set-id in table ProgramSets
                retHashMap.put(theDownloadedProgramId, MigrationType.migrateWithOffsetBy100000);
            }
            else if (appDbProgramIdHashSet.contains(theDownloadedProgramId)) {
                // Other program IDs known by the app database are not added to the mapping
            }
            else {
                // The program is unknown to the app database:
                // migrateWithOffsetBy100000 if the old db has the most up to date feed data,
                // otherwise dontMigrate
                retHashMap.put(theDownloadedProgramId, isOldDbMoreUpToDate ? MigrationType.migrateWithOffsetBy100000: MigrationType.dontMigrate);
            }
        }

        return retHashMap;
    }

    /**
     * Lists downloaded programs with a mapping table to their migration action on the app db
     *
     * The migration types determine actions regarding the program ID:
     * migrateWithNoOffset would migrate the program ID without change
     * migrateWithOffsetBy100000 would add 100000 to the program ID
     * dontMigrate would exclude the program from migration
     *
     * @param appDb              App database writable.
     * @param isOldDbMoreUpToDate Not used
     * @return hash map of program IDs from downloaded programs with matching migration actions
     */
    private static HashMap<String, MigrationType> loadDownloadedProgramsMigrationTable(SQLiteDatabase appDb, boolean isOldDbMoreUpToDate) {
        HashMap<String, MigrationType> retHashMap = new HashMap<String, MigrationType>();

        // Load program IDs of downloaded programs
        ArrayList<String> downloadedProgsFromParam = loadArrayListFromQuery(appDb,
                "SELECT grn_program_id FROM VOLD.Programs P WHERE EXISTS(SELECT 1 FROM VOLD.Tracks T WHERE P.grn_program_id=T.grn_program_id AND T.track_downloaded=1)");

        // Load list of programs that are not set IDs in table ProgramSets
        HashSet<String> programStateGroupProgramIdSet = loadHashSetFromQuery(appDb,
                "SELECT P.grn_program_id FROM Programs P WHERE P.grn_program_id NOT IN (SELECT S.set_id FROM ProgramSets S) UNION SELECT P.grn_program_id FROM ProgramStates P WHERE P.grn_program_id NOT IN (SELECT S.set_id FROM ProgramSets S)");

        // Load list of old-program-ids and set-ids from ProgramSets table
        HashSet<String> programStateGroupOldIdhashSet = loadHashSetFromQuery(appDb,
                "SELECT old_grn_program_id FROM ProgramSets UNION SELECT set_id FROM ProgramSets");

        // Load ids in any way belonging to the app database
        HashSet<String> appDbProgramIdHashSet = loadHashSetFromQuery(appDb,
                "SELECT grn_program_id FROM Programs UNION SELECT old_grn_program_id FROM ProgramSets UNION SELECT grn_program_id FROM ProgramStates");

        // Go through downloaded programs
        for (String theDownloadedProgramId : downloadedProgsFromParam) {
            // IDs longer than five characters are looked up without their first character, but the
            // map key stays the full ID. Both matching branches give migrateWithNoOffset, so this
            // loader never changes a program ID.
            if (theDownloadedProgramId.length() > 5) {
                // Strip the first character for the lookups
                String strippedProgramId = theDownloadedProgramId.substring(1);
                // Test if program id is known by app db
                if (programStateGroupProgramIdSet.contains(strippedProgramId)) {
                    retHashMap.put(theDownloadedProgramId, MigrationType.migrateWithNoOffset);
                }
                else if (programStateGroupOldIdhashSet.contains(strippedProgramId)) {
                    retHashMap.put(theDownloadedProgramId, MigrationType.migrateWithNoOffset);
                }
                else if (!appDbProgramIdHashSet.contains(theDownloadedProgramId)) {
                    // Program is not known by the app db
                    retHashMap.put(theDownloadedProgramId, MigrationType.dontMigrate);
                }
                else {
                    // Ignore the program
                    retHashMap.put(theDownloadedProgramId, MigrationType.dontMigrate);
                    Log.w(LOG_TAG, "loadDownloadedProgramsMigrationTable: Ignore program: " + theDownloadedProgramId);
                }
            }
            else {
                // Program IDs known by the app database or in ProgramSets are migrated unchanged
                if (programStateGroupProgramIdSet.contains(theDownloadedProgramId) ||
                        programStateGroupOldIdhashSet.contains(theDownloadedProgramId)) {
                    retHashMap.put(theDownloadedProgramId, MigrationType.migrateWithNoOffset);
                }
                else {
                    // No data for program exists and the program will be ignored
                    retHashMap.put(theDownloadedProgramId, MigrationType.dontMigrate);
                }
            }
        }
        return retHashMap;
    }

    /**
     * Generates a legacy program ID by adding 100000 to the program ID modulo 100000.
     * Program IDs that can not be parsed as integers are returned unchanged.
     *
     * @param theProgramId The legacy program ID to map
     * @return New program ID for legacy program
     */
    private static String convertToLegacyProgramId(String theProgramId) {
        try {
            // This statement may fail if value is not program id
            int programIdNumber = Integer.parseInt(theProgramId);
            // Add 100000 for known legacy program ID
            theProgramId = String.format(Locale.US, "%d", (programIdNumber % 100000) + 100000);
        }
        catch (Exception ignored) {
            // Not parseable. Silently ignored
        }
        return theProgramId;
    }

    /**
     * Copies LanguagesProgram records for imported programs
     *
     * @param dbAppWrite The writable app database
     */
    private static void createLanguagesProgramsRecordsForImportedProgramIds(SQLiteDatabase dbAppWrite) {
        // Count inserted languages program records for logging purposes
        Cursor cursorNumInserted = dbAppWrite.rawQuery(
                "SELECT COUNT(*) FROM VOLD.LanguagesPrograms  WHERE program_id IN (    SELECT P.grn_program_id FROM Programs P WHERE NOT EXISTS(        SELECT 1 FROM LanguagesPrograms LP WHERE LP.program_id=P.grn_program_id))",
                null);
        // The count is taken before the insert because afterwards the NOT EXISTS condition no
        // longer matches the inserted programs.
        int numInserted = 0;
        if (cursorNumInserted.moveToFirst()) {
            numInserted = cursorNumInserted.getInt(0);
        }
        cursorNumInserted.close();

        // Insert languages programs from the old database for programs without LanguagesPrograms records in the app database
        dbAppWrite.execSQL("INSERT INTO LanguagesPrograms(program_id, language_id, isPrimary) SELECT program_id, language_id, isPrimary FROM VOLD.LanguagesPrograms WHERE program_id IN (    SELECT P.grn_program_id FROM Programs P WHERE NOT EXISTS(        SELECT 1 FROM LanguagesPrograms LP WHERE LP.program_id=P.grn_program_id))");

        if (numInserted > 0) {
            Log.d(LOG_TAG, "createLanguagesProgramsRecordsForImportedProgramIds: " + numInserted + " inserted");
        }
    }

    /**
     * Copies LanguagesPrograms records for legacy programs with program IDs offset by 100000
     *
     * @param dbAppWrite The writable app database
     */
    private static void createLanguagesProgramsRecordsForLegacyProgramIds(SQLiteDatabase dbAppWrite) {
        // Insert records for program IDs offset by 100000
        dbAppWrite.execSQL("INSERT INTO LanguagesPrograms(program_id, language_id, isPrimary) SELECT program_id+100000, language_id, isPrimary FROM VOLD.LanguagesPrograms WHERE program_id IN (    SELECT grn_program_id-100000 FROM Programs WHERE grn_program_id BETWEEN 100000 AND 199999)");

        // Log count of inserted records
        Cursor cl = dbAppWrite.rawQuery("SELECT COUNT(*) FROM LanguagesPrograms WHERE program_id BETWEEN 100000 AND 199999", null);
        if (cl.moveToFirst()) {
            int numberOfInserts = cl.getInt(0);
            Log.d(LOG_TAG, "createLanguagesProgramsRecordsForLegacyProgramIds: " + numberOfInserts + " inserted");
        }
        cl.close();
    }

    /**
     * If program ID is different rename the corresponding audio folder of a generic legacy program
     * If the new folder already exists nothing is done
     *
     * @param programIdStatusHashMap Mapping between program ID and their action
     */
    private static void renameFoldersOfObsoletePrograms(HashMap<String, MigrationType> programIdStatusHashMap) {
        for (String theProgramId : programIdStatusHashMap.keySet()) {
            MigrationType migrationType = programIdStatusHashMap.get(theProgramId);
            switch (migrationType) {
                case migrateWithOffsetBy100000:
                    // Only offset programs need a rename. The source folder uses the old ID and
                    // the destination uses the converted ID, e.g. "123" to "100123".
                    String origFolderPath = FileLayoutCreator.createAudioPath(theProgramId);
                    String destFolderPath = FileLayoutCreator.createAudioPath(convertToLegacyProgramId(theProgramId));
                    File origFolder = new File(origFolderPath);
                    File destFolder = new File(destFolderPath);
                    // An existing destination folder is never replaced. The original folder is
                    // then left under its old name.
                    if (origFolder.exists() && !destFolder.exists()) {
                        Log.d(LOG_TAG, "Renaming audio folder to " + destFolderPath);
                        origFolder.renameTo(destFolder);
                    }
                    break;
                case migrateWithNoOffset:
                case dontMigrate:
                default:
                    // Folder renaming is only necessary when the program ID changes
                    break;
            }
        }
    }

    /**
     * Test if old database has most recent feed data for reference feed type ID 1
     *
     * @param appDbWrite Writable app database
     * @return True if old database has more recent feed data than app database
     */
    private static boolean isOldDbMoreUpToDateThanAppDb(SQLiteDatabase appDbWrite) {
        boolean isMostRecentVersionOnOldDb = false;
        // The inner join returns a row only when both databases have a feed_type_id 1 record. With
        // no row the result stays false.
        Cursor dateCompareCursor = appDbWrite.rawQuery(
                "SELECT A.date_time_last_processed, B.date_time_last_processed FROM VOLD.FeedProcessed A INNER JOIN FeedProcessed B  ON A.feed_type_id=B.feed_type_id WHERE A.feed_type_id=1",
                null);
        if (dateCompareCursor.moveToFirst()) {
            String oldDbDate = dateCompareCursor.getString(0);
            String appDbDate = dateCompareCursor.getString(1);

            // The timestamps are compared as strings, and only when both are non-null and of equal
            // length. Any other case counts as not more recent.
            if (oldDbDate != null && appDbDate != null && oldDbDate.length() == appDbDate.length()) {
                isMostRecentVersionOnOldDb = oldDbDate.compareTo(appDbDate) > 0;
            }
            Log.d(LOG_TAG, "isOldDbMoreUpToDateThanAppDb: voldDate:" + oldDbDate);
            Log.d(LOG_TAG, "isOldDbMoreUpToDateThanAppDb: mainDate:" + appDbDate);
            Log.d(LOG_TAG, "isOldDbMoreUpToDateThanAppDb: retVal:" + isMostRecentVersionOnOldDb);
        }
        dateCompareCursor.close();
        return isMostRecentVersionOnOldDb;
    }

    /**
     * Write a record about the migration to the FeedProcessed table and also the FeedType
     *
     * @param appDbWrite Writable app database
     */
    private static void writeMigrationRecordToFeedProcessed(SQLiteDatabase appDbWrite) {
        // Write feed type with reserved ID 99
        appDbWrite.execSQL("INSERT OR REPLACE INTO FeedType(feed_type_id, feed_type_name) VALUES(?,'DB Migration')",
                new String[]{"99"});

        // Write update data to feed processed
        String newDateTime = FeedUtils.getTimeNowAsUtcString();
        // feed_item_id and ui_language_tag are empty strings so the row uses the same key columns
        // as other FeedProcessed rows.
        appDbWrite.execSQL("INSERT OR REPLACE INTO FeedProcessed(feed_type_id, feed_item_id, ui_language_tag, date_time_last_processed) VALUES(?,'','',?)",
                new String[]{"99", newDateTime});
    }

    /**
     * Retrieve discontinued program name data
     *
     * @param dbWrite       Database to read data from as application database.
     * @param dbName        Name of other database for obsolete program data.
     * @param mProgramId    The program id to check for obsolete data
     * @return Package object containing data of program if it can be found on other database otherwise null
     */
    public static DiscontinuedProgramNameData getDiscontinuedProgramNameData(SQLiteDatabase dbWrite, String dbName, String mProgramId) {
        DiscontinuedProgramNameData retVal = null;
        // Get the program title and language name
        String programRetrievalSQL2 = ("SELECT P.default_program_title,  "
                + "(SELECT L.default_language_name FROM *DBNAME*.LanguagesPrograms AS LP INNER JOIN *DBNAME*.Languages L ON L.grn_language_id = LP.language_id WHERE LP.program_id = P.grn_program_id ORDER BY isPrimary DESC LIMIT 1) AS program_language, "
                + "(SELECT L.grn_language_id FROM *DBNAME*.LanguagesPrograms AS LP INNER JOIN *DBNAME*.Languages L ON L.grn_language_id = LP.language_id WHERE LP.program_id = P.grn_program_id ORDER BY isPrimary DESC LIMIT 1) AS program_language_id, "
                + "(SELECT L.name_in FROM *DBNAME*.LanguagesPrograms AS LP INNER JOIN *DBNAME*.Languages L ON L.grn_language_id = LP.language_id WHERE LP.program_id = P.grn_program_id ORDER BY isPrimary DESC LIMIT 1) AS program_language_name_in, "
                + "PT.program_type_id FROM *DBNAME*.Programs AS P INNER JOIN *DBNAME*.ProgramType PT ON PT.program_type_id   = P.grn_program_type_id "
                + "WHERE P.grn_program_id =? AND PT.org_id=0 AND EXISTS(SELECT 1 FROM *DBNAME*.Tracks T WHERE T.grn_program_id=P.grn_program_id AND T.track_downloaded=1)")
                .replaceAll("\\*DBNAME\\*", dbName);

        // Load program data from other database
        Cursor c = dbWrite.rawQuery(programRetrievalSQL2, new String[]{mProgramId});
        if (c.moveToFirst()) {
            String theProgramTitle = c.getString(0);
            String theLanguageName = c.getString(1);
            String theLanguageId = c.getString(2);
            String theLanguageNameIn = c.getString(3);
            // The language columns are null when the program has no LanguagesPrograms row.
            int theProgramTypeId = c.getInt(4);

            retVal = new DiscontinuedProgramNameData();
            retVal.mProgramId = mProgramId;

            retVal.mProgramName = theProgramTitle;
            retVal.mLanguageName = theLanguageName;
            retVal.mLanguageId = theLanguageId;
            retVal.mLanguageNameIn = theLanguageNameIn;
            retVal.mProgramTypeId = theProgramTypeId;

            Log.d(LOG_TAG, "Program discontinued: " + mProgramId
                    + ", " + theProgramTitle
                    + ", " + theProgramTypeId
                    + ", " + theLanguageId
                    + ", " + theLanguageName
                    + ", " + theLanguageNameIn);
        }
        c.close();
        return retVal;
    }

    /**
     * Retrieve discontinued program name data for all programs that are not migrated
     *
     * @param dbWrite     Database to read data from as application database.
     * @param programIdStatusMap Mapping between program ID and their action
     * @return Array of package objects containing data on discontinued programs
     */
    private static ArrayList<DiscontinuedProgramNameData> getDiscontinuedProgramNameDataArray(SQLiteDatabase dbWrite,
                                                                                              HashMap<String, MigrationType> programIdStatusMap) {
        ArrayList<DiscontinuedProgramNameData> retList = new ArrayList<DiscontinuedProgramNameData>();
        for (String theProgramId : programIdStatusMap.keySet()) {
            MigrationType migrationType = programIdStatusMap.get(theProgramId);
            // Only dontMigrate programs are reported. This reads VOLD, so it must run while the
            // old database is still attached.
            if (migrationType == MigrationType.dontMigrate) {
                DiscontinuedProgramNameData pDataSet = getDiscontinuedProgramNameData(dbWrite, "VOLD", theProgramId);
                if (pDataSet != null) {
                    // Skip adding instances that were not found in the old database
                    retList.add(pDataSet);
                }
            }
        }
        return retList;
    }
}
