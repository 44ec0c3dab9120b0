package net.landerio.fivefishv2;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.widget.ListView;
import androidx.appcompat.view.ActionMode;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.util.ArrayList;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

/**
 * Library list that shows programs either for one selected language (mSelectedLanguageMode) or for
 * the pinned languages, and acts as the ActionMode callback for actions on selected items.
 */
public class MyLibraryActivity extends ActivityBase implements ActionMode.Callback {
    /*
     * Abstract types
     */
    public enum ListViewSortMode {
        LANGUAGE,
        TITLE,
        RECENT,
        FAVOURITES,
        TYPE, // category
        RECOMMENDED
    }

    /*
     * Private instance variables
     */
    private ListViewSortMode mViewSortMode = ListViewSortMode.LANGUAGE;
    private boolean mSelectedLanguageMode; // whether to show programs related to a single selected language
    /**
     * Only meaningful while mSelectedLanguageMode is true; doCmdSelectRelatedLanguage calls equals
     * on it, so it must be set before that command can run.
     */
    private String mSelectedLanguageId;

    private ListView mListView;

    /**
     * Gates doCmdDownloadLanguage, so the download screen is never opened for a list with no GRN
     * audio programs.
     */
    private boolean mListDataContainsGrnAudioPrograms;

    /*
     * Private instance methods
     */
    private void addLanguageToHomeScreen(String languageId) {
        // Construct the shortcut intent

        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        // The shortcut is launched from outside any existing task of this app, so it needs a new
        // task; CLEAR_TOP drops activities above an existing target instead of stacking another.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.setData(Uri.parse("5fish://deeplink/language/" + languageId));
        // Restricting the package keeps the 5fish deep link from resolving to another app that
        // handles the same scheme.
        shortcutIntent.setPackage(getApplicationContext().getPackageName());

        String shortcutName = StringCache.getLanguageName(this, languageId);

        // Construct the shortcut

        String shortcutLabel = StringCache.getLanguageName(this, languageId);
        String shortcutLongLabel = shortcutName;
        // The id depends only on the language, e.g. "language:123", so adding the same language
        // again reuses the same shortcut id.
        String shortcutId = "language:"+languageId;

        Bitmap shortcutIconBitmap = null;
        // Below Lollipop no bitmap is built and the shortcut is added with a null icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                shortcutIconBitmap = Utility.getBitmapFromDrawable(this, R.drawable.ic_baseline_record_voice_over_24);
            }
            catch (Exception e) {
                // Proceed without an icon
            }
        }

        // Stays null when the bitmap could not be built, and is passed on as null.
        IconCompat shortcutIconCompat = null;
        if (shortcutIconBitmap != null)
            shortcutIconCompat = IconCompat.createWithBitmap(shortcutIconBitmap);

        // Add the shortcut

        Utility.addShortcutToHomeScreen(getApplicationContext(), shortcutId, shortcutIntent, shortcutLabel, shortcutLongLabel, shortcutIconCompat);
    }

    /**
     * Marks the program as a favourite and also pins its language.
     */
    private void addToFavorites(String grnProgramId, String grnLanguageId) {
        // Add to program favourites

        UserPreferences.getInstance().addToFavorites(grnProgramId);

        // Add to language favourites

        UserPreferencesV2.getInstance().addToPinnedLanguages(grnLanguageId);

        // Update list to reflect new favourites

        mListView.invalidateViews();
        // Other modes only need rows redrawn for the new favourite state; the favourites view
        // changes which rows exist, so it is rebuilt.
        if (mViewSortMode == ListViewSortMode.FAVOURITES)
            refreshView();
    }

    /**
     * Both a single selected language and at least one GRN audio program are required; otherwise
     * this does nothing.
     */
    private void doCmdDownloadLanguage()
    {
        // Check whether we are in one of the right modes

        if (!mSelectedLanguageMode)
            return;

        // Check whether we have anything to download

        if (!mListDataContainsGrnAudioPrograms)
            return;

        // Invoke DownloadLanguageActivity

        Intent intent = new Intent(MyLibraryActivity.this, DownloadLanguageActivity.class);
        intent.putExtra("LanguageId", mSelectedLanguageId);
        startActivity(intent);

    }

    /**
     * Find Country is started through LaunchActivity, which carries it as an extra; this activity
     * finishes so it is not left behind in the task.
     */
    private void doCmdFindCountry()
    {
        // Start the Find Country activity

        Intent intent = new Intent(this, FindCountryActivity.class);

        // Start the splash screen activity

        Intent intent2 = new Intent(this, LaunchActivity.class);
        intent2.putExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH, intent);

        // Clear any activities above it

        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent2);

        finish();
    }

    private void doCmdLanguageInformation()
    {
        if (!mSelectedLanguageMode)
            return;

        Intent intent = new Intent(MyLibraryActivity.this, LanguageInfoActivity.class);
        intent.putExtra("LanguageId", mSelectedLanguageId);
        startActivity(intent);
    }

    private void doCmdRecentLanguage(int index) {
        ArrayList<String> recentLanguageIds = UserPreferencesV2.getInstance().getRecentLanguages();
        // The index is 1-based: 3 selects the third recent language, position 2.
        index--;

        // An index past the end of the recent list does nothing, e.g. index 3 with two recent
        // languages.
        if (index < recentLanguageIds.size()) {
            String languageId = recentLanguageIds.get(index);

            Intent intent = new Intent(MyLibraryActivity.this, MyLibraryActivity.class);
            intent.putExtra("LanguageId", languageId);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    private void doCmdRecentProgram(int index) {
        ArrayList<String> recentProgramIds = UserPreferencesV2.getInstance().getRecentProgramIds();
        // The index is 1-based, as in doCmdRecentLanguage.
        index--;

        if (index < recentProgramIds.size()) {
            String programId = recentProgramIds.get(index);
            Intent intent;

            // Checks run DBP, DBL, GRN video, then everything else; the last branch catches any id
            // that matched none, so new id kinds must be tested before it.
            if (DbpCommon.isDbpProgramId(programId)) {
                if (DbpCommon.getDbpIsVideoFromProgramId(programId)) {
                    // DBP video program

                    intent = new Intent(MyLibraryActivity.this, DbpVideoDetailActivity.class);
                    intent.putExtra("DbpLanguageId", DbpCommon.getDbpLanguageIdFromProgramId(programId));
                    intent.putExtra("DbpVersionId", DbpCommon.getDbpVersionIdFromProgramId(programId));
                    startActivity(intent);
                }
                else {
                    // DBP audio program

                    intent = new Intent(MyLibraryActivity.this, DbpViewerActivity.class);
                    intent.putExtra("DbpLanguageId", DbpCommon.getDbpLanguageIdFromProgramId(programId));
                    intent.putExtra("DbpVersionId", DbpCommon.getDbpVersionIdFromProgramId(programId));
                    intent.putExtra("DbpIsDrama", DbpCommon.getDbpIsDramaFromProgramId(programId));
                    startActivity(intent);
                }
            }
            else if (DblCommon.isDblProgramId(programId)) {
                // DBL text program

                intent = new Intent(MyLibraryActivity.this, DbpViewerActivity.class);
                intent.putExtra("DblBibleId", DblCommon.getDblBibleIdFromProgramId(programId));
                startActivity(intent);
            }
            else if (GrnVideoDetailActivity.isGrnVideoProgramId(programId)) {
                // GRN video program

                intent = new Intent(MyLibraryActivity.this, GrnVideoDetailActivity.class);
                intent.putExtra("ProgramId", programId);
                startActivity(intent);
            }
            else {
                // Open the Program Detail activity

                intent = new Intent(MyLibraryActivity.this, ProgramDetailActivity.class);
                intent.putExtra("ProgramId", programId);
                startActivity(intent);
            }

            // One slide transition covers whichever of the four activities was started.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    private void doCmdSelectRelatedLanguage(LanguageDataType language) {
        // Picking the language already shown does nothing; only a different one is recorded as
        // recent and opened.
        if (!mSelectedLanguageId.equals(language.getLanguageId())) {
            UserPreferencesV2.getInstance().addToRecentLanguages(language.getLanguageId());
            // The newly opened language starts with all programs shown, not only downloaded ones.
            UserPreferencesV2.getInstance().setShowDownloadedProgramsOnly(false);

            Intent intent = new Intent(MyLibraryActivity.this, MyLibraryActivity.class);
            intent.putExtra("LanguageId", language.getLanguageId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    /**
     * itemIds are language ids, category ids or program ids, depending on the effective group
     * mode; a mode with no case here deletes nothing.
     */
    private void deleteItems(ArrayList<String> itemIds)
    {
        // Determine the effective group mode

        ListGroupMode groupMode = getEffectiveGroupMode();

        // Perform the delete action

        switch (groupMode)
        {
            case GROUP_BY_LANGUAGE:
                deleteProgramsInLanguages(itemIds);
                break;

            case GROUP_BY_TYPE:
                deleteProgramsInCategories(itemIds);
                break;

            case GROUP_BY_NONE:
                deletePrograms(itemIds);
                break;
        }
    }


    /**
     * Counts how many of the programs have downloaded data, then asks for confirmation; the
     * deletion itself happens in askAndThenDeletePrograms.
     */
    private void deletePrograms(ArrayList<String> programIds)
    {
        // Create a copy of the program ids

        final ArrayList<String> finalProgramIds = (ArrayList<String>)programIds.clone();

        // Work out how many of these have download data and use a thread to do this off the UI thread

        Thread t = new Thread() {
            public void run() {
                // Set thread priority
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // Get a list of downloaded DBP programs

                ArrayList<ProgramDataType> downloadedDbpPrograms = DownloadManagerActivity.getDownloadedDbpPrograms(MyLibraryActivity.this, null, null);

                // Count the programs that have downloaded data

                int numProgramsWithDownloadedData = 0;
                // The break in each search counts a program at most once, so the count never
                // exceeds the number of ids.
                for (String programId : finalProgramIds) {
                    if (GrnVideoDetailActivity.isGrnVideoProgramId(programId)) {
                        // GRN video program
                        String metadataFilePath = GrnVideoDetailActivity.getMetadataPathForGrnVideoProgram(programId);
                        if (new File(metadataFilePath).exists())
                            numProgramsWithDownloadedData++;
                    }
                    else if (DbpCommon.isDbpProgramId(programId)) {
                        // DBP program

                        for (ProgramDataType downloadedDbpProgram : downloadedDbpPrograms) {
                            if (downloadedDbpProgram.getProgramId().equals(programId)) {
                                numProgramsWithDownloadedData++;
                                break;
                            }
                        }
                    }
                    else if (DblCommon.isDblProgramId(programId)) {
                        // DBL program

                        for (ProgramDataType downloadedDbpProgram : downloadedDbpPrograms) {
                            if (downloadedDbpProgram.getProgramId().equals(programId)) {
                                numProgramsWithDownloadedData++;
                                break;
                            }
                        }
                    }
                    else if (JFVideoDetailActivity.isJfVideoProgramId(programId)) {
                        // JF program
                    }
                    else {
                        // GRN program

                        if (programHasTrackData(programId))
                            numProgramsWithDownloadedData++;
                    }
                }

                // If this activity has been finished, just return

                if (isFinishing())
                    return;

                // Present the confirmation alert on the UI thread

                final int finalNumProgramsWithDownloadedContent = numProgramsWithDownloadedData;

                // Dialogs must be shown on the UI thread; isFinishing is tested again because the
                // activity may start finishing after the post and before this runs.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isFinishing())
                            return;

                        // Present the alert to ask whether to delete

                        askAndThenDeletePrograms(finalProgramIds, new ArrayList<String>(), finalNumProgramsWithDownloadedContent);
                    }
                });

            }
        };

        // Returns at once; the confirmation appears later from the worker thread.
        t.start();
    }

    /**
     * Collects GRN audio, GRN video, DBP and DBL program ids in the given program type ids, for
     * the selected language or the pinned languages, honouring the favourites, related-content and
     * downloaded-only preferences, then asks before deleting.
     */
    private void deleteProgramsInCategories(ArrayList<String> categories)
    {
        // Create a copy of the categories

        final ArrayList<String> finalCategoryIds = (ArrayList<String>)categories.clone();

        // Do this off the UI thread, to avoid freezes

        Thread t = new Thread() {
            @Override
            public void run() {
                // Set thread priority
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // Query for GRN programs

                ArrayList<String> programIds = new ArrayList<String>();
                // Counts only programs that were added to programIds and have downloaded data.
                int numProgramsWithDownloadedData = 0;

                {
                    FiveFishDatabaseHelper fiveFishDatabaseHelper = new FiveFishDatabaseHelper();
                    Object lock = fiveFishDatabaseHelper.getDbLock();
                    String languageIds;
                    String[] languageArgs;

                    // All three queries, and closing the database, happen under the helper's lock,
                    // so other holders of the same lock cannot use the database meanwhile.
                    synchronized (lock) {
                        // Query for DBP programs

                        String strDbpQuery =
                                "SELECT (" + DbpCommon.makeProgramIdForSql() + ") AS ProgramId FROM " +
                                        "DbpVersions V INNER JOIN ProgramType PT " +
                                        "ON PT.program_type_id=V.dbp_program_type_id INNER JOIN DbpLanguages DL " +
                                        "ON DL.dbp_language_id=V.dbp_language_id INNER JOIN Languages L " +
                                        "ON L.grn_language_id=DL.grn_language_id " +
                                        "WHERE PT.org_id=31 AND (V.has_audio<>0 OR V.has_text<>0) AND DL.grn_language_id IN (*LANGUAGEIDS*) AND PT.program_type_id IN (*CATEGORYIDS*) *FAVOURITES_TEST* *DBP_TEXT_ONLY_TEST* ";

                        // Query for DBL programs

                        String strDblQuery =
                                "SELECT (" + DblCommon.makeProgramIdForSql() + ") AS ProgramId FROM " +
                                        "DblBibles B INNER JOIN ProgramType PT " +
                                        "ON PT.program_type_id=B.program_type_id INNER JOIN Languages L " +
                                        "ON L.grn_language_id=B.grn_language_id " +
                                        "WHERE PT.org_id=31 AND B.grn_language_id IN (*LANGUAGEIDS*) AND PT.program_type_id IN (*CATEGORYIDS*) *FAVOURITES_TEST* *DBL_TEXT_ONLY_TEST* ";

                        // Query for GRN audio and video programs

                        if (mSelectedLanguageMode) {
                            // The single language is bound as an argument; each of the three
                            // queries has exactly one *LANGUAGEIDS* placeholder, so the same
                            // languageArgs fits all of them.
                            languageIds = "?";
                            languageArgs = new String[] { mSelectedLanguageId };
                        }
                        else {
                            // Pinned languages are put into the SQL text directly, so there is no
                            // placeholder and the arguments are null.
                            languageIds = UserPreferencesV2.getInstance().getPinnedLanguagesAsString();
                            languageArgs = null;
                        }

                        // The *NAME* markers are replaced by plain string substitution before the
                        // query runs; any marker left unreplaced makes the SQL invalid.
                        String strQuery =
                                "SELECT P.grn_program_id, P.number_tracks, P.videos FROM Programs P " +
                                        "WHERE P.grn_program_id IN (SELECT DISTINCT LP.program_id  FROM LanguagesPrograms LP " +
                                        "WHERE LP.language_id   IN (*LANGUAGEIDS*) AND LP.isPrimary IN (*PRIMARY*)) AND P.grn_program_type_id IN (*CATEGORYIDS*) *FAVOURITES_TEST* *DOWNLOADED_TEST*;";

                        // Search and substitute the placeholders

                        strQuery = strQuery.replace("*LANGUAGEIDS*", languageIds);
                        // Category ids are joined by commas, e.g. ["3", "7"] becomes "3,7".
                        strQuery = strQuery.replace("*CATEGORYIDS*", TextUtils.join(",", finalCategoryIds));
                        // The downloaded-only filter is applied row by row below, from track data
                        // or the metadata file, so the SQL marker is just removed.
                        strQuery = strQuery.replace("*DOWNLOADED_TEST*", "");

                        if (UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly()) {
                            // This replacement inserts the *FAVOURITES* marker, so it must run
                            // before the next one.
                            strQuery = strQuery.replace("*FAVOURITES_TEST*", "AND P.grn_program_id IN (*FAVOURITES*)");
                            strQuery = strQuery.replace("*FAVOURITES*", UserPreferences.getInstance().getFavoriteProgramIdsAsStringForSql());
                        }
                        else
                            strQuery = strQuery.replace("*FAVOURITES_TEST*", "");

                        // With related content on, links where the language is not primary
                        // (isPrimary 0) are included as well.
                        if (UserPreferencesV2.getInstance().getShowRelatedContent())
                            strQuery = strQuery.replace("*PRIMARY*", "0,1");
                        else
                            strQuery = strQuery.replace("*PRIMARY*", "1");

                        // Determine the list of GRN programs

                        SQLiteDatabase db = fiveFishDatabaseHelper.getReadableDatabase();
                        Cursor cursor;

                        cursor = db.rawQuery(strQuery, languageArgs);

                        if (cursor.moveToFirst()) {
                            do {
                                // Get the program and flags

                                String programId = cursor.getString(0);
                                int num_tracks = cursor.getInt(1);
                                int has_videos = cursor.getInt(2);
                                // One row can give two entries: the GRN audio id when it has
                                // tracks, and a derived video id when the videos column is
                                // nonzero.
                                boolean hasAudioTracks = (num_tracks > 0);
                                boolean hasVideoTracks = (has_videos != 0);

                                if (hasAudioTracks) {
                                    // Add the program

                                    if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly()) {
                                        // Determine if it is downloaded

                                        if (programHasTrackData(programId)) {
                                            programIds.add(programId);
                                            numProgramsWithDownloadedData++;
                                        }
                                    }
                                    else {
                                        // All download states allowed

                                        programIds.add(programId);
                                        if (programHasTrackData(programId))
                                            numProgramsWithDownloadedData++;
                                    }
                                }

                                // A GRN video counts as downloaded when its metadata file exists.
                                if (hasVideoTracks) {
                                    // Get the video program id

                                    String grnVideoProgramId = GrnVideoDetailActivity.makeGrnVideoProgramId(programId);

                                    // Get the path to the metadata file

                                    String metadataFilePath = GrnVideoDetailActivity.getMetadataPathForGrnVideoProgram(grnVideoProgramId);

                                    // Add the program

                                    if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly()) {
                                        // Determine if it is downloaded

                                        if (new File(metadataFilePath).exists()) {
                                            programIds.add(grnVideoProgramId);
                                            numProgramsWithDownloadedData++;
                                        }
                                    }
                                    else {
                                        // All download states allowed

                                        programIds.add(grnVideoProgramId);
                                        if (new File(metadataFilePath).exists())
                                            numProgramsWithDownloadedData++;
                                    }
                                }
                            }
                            while (cursor.moveToNext());
                        }

                        cursor.close();

                        // Get the list of DBP programs that have downloaded tracks

                        strDbpQuery = strDbpQuery.replace("*LANGUAGEIDS*", languageIds);
                        strDbpQuery = strDbpQuery.replace("*CATEGORYIDS*", TextUtils.join(",", finalCategoryIds));

                        ArrayList<ProgramDataType> downloadedDbpPrograms = DownloadManagerActivity.getDownloadedDbpPrograms(MyLibraryActivity.this, null, null);

                        if (UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly()) {
                            // This inserts both *FAVOURITES* and *DBP_PROGRAMID*, so both
                            // replacements must follow it.
                            strDbpQuery = strDbpQuery.replace("*FAVOURITES_TEST*", "AND (*DBP_PROGRAMID*) IN (*FAVOURITES*)");
                            strDbpQuery = strDbpQuery.replace("*FAVOURITES*", UserPreferences.getInstance().getFavoriteProgramIdsAsStringForSql());
                            strDbpQuery = strDbpQuery.replace("*DBP_PROGRAMID*", DbpCommon.makeProgramIdForSql());
                        }
                        else
                            strDbpQuery = strDbpQuery.replace("*FAVOURITES_TEST*", "");

                        // Only versions with audio are included here

                        UserPreferencesV2.getInstance().getShowTextOnlyContent();
                        strDbpQuery = strDbpQuery.replace("*DBP_TEXT_ONLY_TEST*", "AND (V.has_audio<>0)");

                        // Same languageArgs as the GRN query, matching its single placeholder.
                        cursor = db.rawQuery(strDbpQuery, languageArgs);

                        if (cursor.moveToFirst()) {
                            do {
                                // Get the program and flags

                                String programId = cursor.getString(0);

                                // Test whether this program has downloaded data

                                boolean hasDownloadedData = false;
                                for (ProgramDataType downloadedDbpProgram : downloadedDbpPrograms) {
                                    if (downloadedDbpProgram.getProgramId().equals(programId)) {
                                        hasDownloadedData = true;
                                        break;
                                    }
                                }

                                // Add the program

                                if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly()) {
                                    // Include only if it has downloaded data

                                    if (!hasDownloadedData)
                                        continue;
                                }

                                // A continue inside this do-while jumps to moveToNext, so skipped
                                // rows still advance the cursor.
                                programIds.add(programId);

                                if (hasDownloadedData)
                                    numProgramsWithDownloadedData++;
                            }
                            while (cursor.moveToNext());
                        }

                        cursor.close();

                        // Get the list of DBL programs that have downloaded tracks

                        strDblQuery = strDblQuery.replace("*LANGUAGEIDS*", languageIds);
                        strDblQuery = strDblQuery.replace("*CATEGORYIDS*", TextUtils.join(",", finalCategoryIds));

                        // DBL ids are matched against the list from getDownloadedDbpPrograms, as
                        // in deletePrograms.
                        ArrayList<ProgramDataType> downloadedDblPrograms = DownloadManagerActivity.getDownloadedDbpPrograms(MyLibraryActivity.this, null, null);

                        if (UserPreferencesV2.getInstance().getShowFavouriteProgramsOnly()) {
                            // Like the DBP query, this inserts markers that the next two lines
                            // replace.
                            strDblQuery = strDblQuery.replace("*FAVOURITES_TEST*", "AND (*DBL_PROGRAMID*) IN (*FAVOURITES*)");
                            strDblQuery = strDblQuery.replace("*FAVOURITES*", UserPreferences.getInstance().getFavoriteProgramIdsAsStringForSql());
                            strDblQuery = strDblQuery.replace("*DBL_PROGRAMID*", DblCommon.makeProgramIdForSql());
                        }
                        else
                            strDblQuery = strDblQuery.replace("*FAVOURITES_TEST*", "");

                        // Only bibles with audio are included here

                        UserPreferencesV2.getInstance().getShowTextOnlyContent();
                        strDblQuery = strDblQuery.replace("*DBL_TEXT_ONLY_TEST*", "AND (B.has_audio<>0)");

                        // Same languageArgs again; the DBL query also has one language
                        // placeholder.
                        cursor = db.rawQuery(strDblQuery, languageArgs);

                        if (cursor.moveToFirst()) {
                            do {
                                // Get the program and flags

                                String programId = cursor.getString(0);

                                // Test whether this program has downloaded data

                                boolean hasDownloadedData = false;
                                for (ProgramDataType downloadedDblProgram : downloadedDblPrograms) {
                                    if (downloadedDblProgram.getProgramId().equals(programId)) {
                                        hasDownloadedData = true;
                                        break;
                                    }
                                }

                                // Add the program

                                if (UserPreferencesV2.getInstance().getShowDownloadedProgramsOnly()) {
                                    // Include only if it has downloaded data

                                    if (!hasDownloadedData)
                                        continue;
                                }

                                programIds.add(programId);

                                if (hasDownloadedData)
                                    numProgramsWithDownloadedData++;
                            }
                            while (cursor.moveToNext());
                        }

                        cursor.close();

                        // Finish up with the database

                        db.close();
                    }
                }

                // Create a copy of the program ids

                final ArrayList<String> finalProgramIds = (ArrayList<String>)programIds.clone();

                // If this activity has been finished, just return

                if (isFinishing())
                    return;

                // Present the confirmation alert on the UI thread

                final int finalNumProgramsWithDownloadedContent = numProgramsWithDownloadedData;

                // Same as in deletePrograms: shown on the UI thread, and skipped if the activity
                // is finishing by then.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isFinishing())
                            return;

                        // Present the alert to ask whether to proceed.

                        askAndThenDeletePrograms(finalProgramIds, new ArrayList<String>(), finalNumProgramsWithDownloadedContent);
                    }
                });

            }
        };

        t.start();
    }

}
