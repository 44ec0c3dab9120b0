/*
 * Receives a VIEW intent for an audio file, checks that it is a downloaded GRN MP3 known to the
 * app's database, and passes playback of that track on to the app before finishing itself.
 * onCreate and onNewIntent share one path. The intent is validated, then doPlayAudioFile maps the
 * URI to a path under the app's audio folder, reads the program and track ids from the ID3 tags,
 * and queries the Tracks table. It then hands an IntroActivity intent carrying those ids to
 * LaunchActivity or PermissionsActivity. Only a failure inside doPlayAudioFile shows a toast; a
 * missing action, missing data or a non-VIEW action is just logged.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.Utility;

public class PlaybackIntentHandlerActivity extends Activity {

    private final static String LOG_TAG = PlaybackIntentHandlerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);


        // Sends the launching intent down the same path as later deliveries, so a first start and
        // a repeat behave alike.
        onNewIntent(this.getIntent());
    }


    @Override
    protected  void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent");

        // Analyze the intent, open the respective app page (if applicable), and
        // playback the required file.

        String action = intent.getAction();
        Uri data = intent.getData();

        if( action == null ) {
            Log.w(LOG_TAG, "Action is missing");
        } else if( data == null ) {
            Log.w(LOG_TAG, "Data is missing");
        } else if( !Intent.ACTION_VIEW.equals(action) ) {
            Log.w(LOG_TAG, "Action " + action + " not recognized");
        } else if( doPlayAudioFile(intent) ) {
            // All OK
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.pop_invalid_grn_file),
                    Toast.LENGTH_SHORT).show();
        }

        // Finishes on every outcome, so this activity never stays on screen; playback continues in
        // whatever activity doPlayAudioFile started.
        finish();
    }



    // Returns true if file is playable, false otherwise.
    private boolean doPlayAudioFile(Intent intent) {

        // Let's start by doing basic checks on the file. If it is greenlit, then we
        // use our database to check if it is downloaded. If yes, finally handle playback
        // in app.

        String scheme = intent.getScheme();
        // Only the file and content schemes pass; a null or any other scheme is rejected before
        // the URI is read.
        if( scheme == null ) return false;
        else if( scheme.equals(ContentResolver.SCHEME_FILE) ) {
            // Scheme file
        } else if( scheme.equals(ContentResolver.SCHEME_CONTENT) ) {
            // Content scheme
        } else {
            // Unknown scheme
            return false;
        }

        Uri uri = intent.getData();

        if( uri == null ) return false;

        String filePath = uri.getPath();

        if( filePath == null ) return false;

        // A content URI path is not a filesystem path, so the part after /5fish/Audio/ is appended
        // to the app's audio folder. For example, /x/5fish/Audio/p1/t2.mp3 becomes
        // createAudioPath() plus p1/t2.mp3. A path without the marker is rejected.
        if( scheme.equals(ContentResolver.SCHEME_CONTENT) ) {
            // Map the path onto the app's own audio folder

            String marker = new String( "/5fish/Audio/" );

            int pos = filePath.indexOf( marker );
            if( pos < 0 ) return false;

            String relPath = filePath.substring( pos + marker.length() );

            filePath = FileLayoutCreator.createAudioPath() + relPath;
        }

        File file = new File( filePath );

        if( !file.exists() ) return false;

        // This tag check runs before the fuller parse below, so a non-GRN file fails without
        // touching the database.
        if( !isValidGrnMp3File(filePath) )  return false;

        String grnProgramId;
        int trackId;
        boolean isDownloaded = false;
        String trackFileName = null;

        try {
            Mp3File mp3file = new Mp3File(filePath);

            if (!mp3file.hasId3v1Tag()) return false; // Error
            if (!mp3file.hasId3v2Tag()) return false; // Error
            ID3v1 id3v1Tag = mp3file.getId3v1Tag();
            ID3v2 id3v2Tag = mp3file.getId3v2Tag();
            if (id3v2Tag.getGenreDescription() == null ||
                    !id3v2Tag.getGenreDescription().equalsIgnoreCase("GRN")) {
                return false; // Error
            }

            // The program id and track number from the tags form the key for the Tracks lookup
            // below.
            grnProgramId = ImportCommon.getProgramId(id3v1Tag, id3v2Tag);
            trackId = ImportCommon.getTrackNumber(id3v1Tag, id3v2Tag);

            FiveFishDatabaseHelper db = new FiveFishDatabaseHelper();
            // The query runs under the helper's lock and reads only the first matching row. With
            // no match, isDownloaded stays false and trackFileName stays null, so the method
            // returns false.
            synchronized (db.getDbLock()) {
                SQLiteDatabase database = db.getWritableDatabase();
                Cursor cursor = database.rawQuery("SELECT track_file_name, track_downloaded FROM Tracks WHERE grn_program_id=? AND track_id=?",
                        new String[]{grnProgramId, Integer.toString(trackId)});
                if (cursor.moveToFirst()) {
                    isDownloaded = (cursor.getInt(cursor.getColumnIndex("track_downloaded")) == 1);
                    trackFileName = cursor.getString(cursor.getColumnIndex("track_file_name"));
                }
                cursor.close();
                database.close();
            }
        } catch( Exception e ) {
            // Any exception from tag parsing or the database ends in false, the same as an invalid
            // file.
            Log.e( LOG_TAG, "Exception [" + e.getLocalizedMessage() + "] for file: " + filePath );
            e.printStackTrace();
            return false;
        }

        if( !isDownloaded ) return false;

        if( trackFileName == null ) return false;

        // The file path is not passed on; IntroActivity receives only the program and track ids,
        // as PlaybackProgramId and PlaybackTrackId.
        Intent introIntent = new Intent(this, IntroActivity.class);
        introIntent.putExtra("PlaybackProgramId", grnProgramId);
        introIntent.putExtra("PlaybackTrackId", trackId);

        startActivityPossiblyStartingApp(introIntent);

        return true;
    }


    @SuppressLint("InlinedApi")
    private void startActivityPossiblyStartingApp(Intent intent) {

        if( Utility.wasAppAlreadyRunning(this) ) {
            // App is already running: hand the intent over to the launch activity
            // on a fresh task.

            Intent introIntent = new Intent(this, LaunchActivity.class);
            introIntent.putExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH, intent);
            // CLEAR_TASK has effect only together with NEW_TASK, so these three flags together
            // replace the existing task with LaunchActivity.
            introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            introIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity( introIntent );
        } else {
            // When the app was not running, PermissionsActivity starts first, carrying the intent
            // under EXTRA_INTENT_AFTER_APP_START and without the task-clearing flags.
            Intent introIntent = new Intent(this, PermissionsActivity.class);
            introIntent.putExtra(LaunchActivity.EXTRA_INTENT_AFTER_APP_START, intent);
            startActivity( introIntent );
        }
    }


    /**
     * Returns true only when the file parses as MP3 and has both ID3v1 and ID3v2 tags, with an
     * ID3v2 genre description of GRN in any case. Unsupported-tag, invalid-data and IO errors give
     * false.
     */
    private boolean isValidGrnMp3File( String fileName ) {
        try
        {
            Mp3File mp3file = new Mp3File(fileName);
            if( mp3file.hasId3v1Tag() ) {
                if( mp3file.hasId3v2Tag() ) {
                    ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                    String genreDesc = id3v2Tag.getGenreDescription();
                    if( (genreDesc != null) && genreDesc.equalsIgnoreCase("GRN") ) {
                        return true;
                    }
                }
            }
        }
        catch (UnsupportedTagException | InvalidDataException | IOException e) { }

        return false;
    }


}
