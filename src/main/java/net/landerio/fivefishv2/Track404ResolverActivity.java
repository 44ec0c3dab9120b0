/*
 * Checks a program's stored tracks against the server's current program feed, then either
 * continues straight to the program detail screen or offers a choice first. onResume starts a
 * FetchProgramInfoTask, and its observer parses the JSON response on a worker thread through
 * parseProgram. parseProgram sets mProgramRequiresReset, mFileNamesDiffer and mTrackDataFromFeed.
 * Back on the UI thread, those flags decide whether the reset layout, the retry layout or neither
 * is shown. The button handlers either write the feed's track data into Tracks, keep the stored
 * data, or delete the program's tracks and audio files. Every path ends in
 * continueToProgramDetailActivity.
 */
package net.landerio.fivefishv2;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.FetchProgramInfoTask;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.database.ProgramInfoRequest;
import net.landerio.fivefish.database.parsers.ProgramParser;
import net.landerio.fivefish.global.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track404ResolverActivity extends ActivityBase
{
    private static final String LOG_TAG = Track404ResolverActivity.class.getSimpleName();

    /**
     * True between onResume and onPause; both fetch callbacks check it before touching any view.
     */
    private boolean mIsRunning;

    private FetchProgramInfoTask mFetchProgramInfoTask;
    /**
     * Incremented on every onResume; callbacks of an earlier fetch see a different value and stop.
     */
    private int mFetchGeneration;
    private String mProgramId;
    /**
     * Loaded on the worker thread after parsing; displayData reads its name and language name.
     */
    private ProgramDataType mProgram;

    /**
     * Set by parseProgram when a stored file name differs from the feed's while ids, titles and
     * durations still match.
     */
    private boolean mFileNamesDiffer;
    /**
     * Set by parseProgram when the track counts differ, or when any compared track differs in id,
     * title, or duration by more than 2 seconds.
     */
    private boolean mProgramRequiresReset;
    /**
     * Feed tracks in feed order; onclickOk writes each one into its Tracks row.
     */
    private ArrayList<TrackDataType> mTrackDataFromFeed;

    private LinearLayout mRetryLayout;
    private LinearLayout mResetLayout;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        FrameLayout frame = (FrameLayout) findViewById(R.id.activity_main_content_frame);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService( Service.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.activity_track_404_resolver, frame);

        // This program id drives the fetch, every database query and the next activity's extra.
        mProgramId = getIntent().getStringExtra("ProgramId");

        mRetryLayout = (LinearLayout) findViewById(R.id.retry_layout);
        mResetLayout = (LinearLayout) findViewById(R.id.reset_layout);

        // Both choice layouts start hidden; the fetch result decides which one, if any, becomes
        // visible.
        mRetryLayout.setVisibility(View.GONE);
        mResetLayout.setVisibility(View.GONE);
    }


    @Override
    protected void onPause()
    {
        Log.d(LOG_TAG, "onPause");
        super.onPause();

        //make note that we no longer have the right to access any View elements
        mIsRunning = false;
    }


    @Override
    protected void onResume()
    {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        mIsRunning = true;
        // The captured copy is compared with the field in both callbacks below, after the response
        // arrives and again before the UI update.
        final int fetchGeneration = ++mFetchGeneration;


        // The request's own observer only logs; the task observer below does the work and reads
        // the response from this same request object.
        final ProgramInfoRequest request = new ProgramInfoRequest(mProgramId, new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                Log.d(LOG_TAG, "ProgramInfoRequest called update on observable !");
            }
        });
        mFetchProgramInfoTask = new FetchProgramInfoTask(request, new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                //Note that if the task was cancelled/aborted due to a device rotation, the cleanup may
                //actually happen prior to this code being executed. In this case, we need to abort.
                if (!mIsRunning || fetchGeneration != mFetchGeneration) {
                    return;
                }

                final String response = request.getJSONResponse();
                Log.d(LOG_TAG, "FetchProgramInfoTask returned response: " + response);

                // With no response there is nothing to compare, so the detail screen opens
                // directly.
                if (response == null) {
                    continueToProgramDetailActivity();
                    return;
                }

                //parse JSON stream in worker thread
                new Thread() {
                    @Override
                    public void run() {
                        // Background priority keeps JSON parsing and the database read from
                        // competing with the UI thread.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        //Parse the feed from the server
                        try {
                            JSONObject json = new JSONObject(response);
                            // A response that is not valid JSON skips parseProgram, leaving the
                            // flags as they were, and the program is still loaded.
                            parseProgram(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Load the program from the database
                        mProgram = ProgramDataType.loadFromDatabase(Track404ResolverActivity.this, mProgramId);
                        // If the program is no longer stored, the activity finishes without
                        // opening the detail screen.
                        if (mProgram == null)
                        {
                            finish();
                            return;
                        }

                        //update UI in UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the activity may have paused, or resumed
                                // into a newer fetch, while the worker ran.
                                if (!mIsRunning || fetchGeneration != mFetchGeneration) {
                                    return;
                                }

                                // A required reset takes precedence over a file name difference.
                                // With neither flag set, the detail screen opens without asking
                                // the user.
                                if (mProgramRequiresReset)
                                {
                                    mResetLayout.setVisibility(View.VISIBLE);
                                    mRetryLayout.setVisibility(View.GONE);
                                    displayData();
                                }
                                else if (mFileNamesDiffer)
                                {
                                    mResetLayout.setVisibility(View.GONE);
                                    mRetryLayout.setVisibility(View.VISIBLE);
                                    displayData();
                                }
                                else
                                {
                                    continueToProgramDetailActivity();
                                }
                            }
                        });
                    }
                }.start();
            }
        });

        // The progress indicator stays visible until displayData hides it. On the continue paths
        // the activity finishes instead.
        mFetchProgramInfoTask.executeConcurrently();
        showIndeterminateProgressIndicator(true);
    }


    /**
     * On a worker thread, writes each feed track's sizes, server file name, duration, language id
     * and picture into the Tracks row matching this program id and track id, all in one
     * transaction. It reads mTrackDataFromFeed, which parseProgram fills only when it reaches the
     * track comparison.
     */
    public void onclickOk(View view)
    {
        //Retain changes
        new Thread()
        {
            @Override
            public void run()
            {
                final FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
                synchronized (dbHelper.getDbLock())
                {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.beginTransaction();

                    int numErrors = 0;
                    int numUpdatedRecords = 0;
                    for (Iterator<TrackDataType> iter = mTrackDataFromFeed.iterator(); iter.hasNext(); )
                    {
                        TrackDataType track = iter.next();

                        ContentValues values = new ContentValues();
                        values.put("track_size_low_quality", track.getTrackSizeLowQuality());
                        values.put("track_size_high_quality", track.getTrackSizeHighQuality());
                        values.put("track_file_name_on_server", Utility.extractFileNameFromUrlString(track.getTrackAudioUrl()));
                        values.put("track_duration", track.getTrackDuration());
                        values.put("lang_id", track.getLanguageId());
                        values.put("track_picture", track.getTrackPictureFileName());

                        // Each update must change exactly one row. A count of 0 (track not stored)
                        // or more than 1 counts as an error.
                        int num = db.update("Tracks", values, "grn_program_id=? AND track_id=?", new String[]{mProgramId, Integer.toString(track.getTrackId())});
                        if (num == 1)
                        {
                            numUpdatedRecords++;
                        }
                        else
                        {
                            Log.e(LOG_TAG, "Failure updating Tracks record for: " + mProgramId + "/" + Integer.toString(track.getTrackId()));
                            numErrors++;
                        }
                    }

                    // Any error leaves the transaction unmarked, so endTransaction rolls back
                    // every update, including the successful ones. Example: with 10 feed tracks
                    // and one missing row, 9 are updated and 1 error is counted, so nothing is
                    // stored.
                    if (numErrors == 0)
                    {
                        db.setTransactionSuccessful();
                    }
                    db.endTransaction();
                    Log.d(LOG_TAG, "Number of Tracks records updated = " + Integer.toString(numUpdatedRecords));

                    db.close();
                }

                // Opens the detail screen after the database is closed and the lock released,
                // whether or not the changes were committed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        continueToProgramDetailActivity();
                    }
                });
            }
        }.start();
    }


    /**
     * Leaves both the stored track data and the audio files unchanged.
     */
    public void onclickRetain(View view)
    {
        //Retain files
        continueToProgramDetailActivity();
    }


    /**
     * Stops playback and any download of this program first. Then, on a worker thread, it deletes
     * the program's TrackTitle and Tracks rows, marks the program as not downloaded, and removes
     * its audio folder.
     */
    public void onclickReset(View view)
    {
        ArrayList<String> tmpProgramIdList = new ArrayList<String>();
        tmpProgramIdList.add(mProgramId);
        stopPlaybackIfProgramInList(tmpProgramIdList);
        ProgramCommon.stopDownloadIfProgramInList(tmpProgramIdList);

        //Reset files
        new Thread()
        {
            @Override
            public void run()
            {
                final FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
                synchronized (dbHelper.getDbLock())
                {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    try
                    {
                        // These statements run in order without a transaction. An SQLException
                        // skips the remaining ones, but the audio folder is still deleted and the
                        // detail screen still opens.
                        db.execSQL("DELETE FROM TrackTitle WHERE grn_program_id=?", new String[]{mProgramId});
                        db.execSQL("DELETE FROM Tracks WHERE grn_program_id=?", new String[]{mProgramId});
                        db.execSQL("UPDATE Programs SET downloaded=0 WHERE grn_program_id=?", new String[]{mProgramId});
                    }
                    catch (SQLException e)
                    {
                        Log.e(LOG_TAG, "Failed to delete program: " + e.toString());
                        e.printStackTrace();
                    }
                    db.close();
                }

                //Delete the audio folder of the program
                final String programAudioPath = FileLayoutCreator.createAudioPath(mProgramId);
                // The folder's files are deleted first, then the folder itself.
                Utility.deleteFilesInFolder(programAudioPath);
                Utility.deleteFolder(programAudioPath);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        continueToProgramDetailActivity();
                    }
                });
            }
        }.start();
    }


    /**
     * Every exit path ends here: the detail screen opens for the same program and this activity
     * finishes, so going back does not return to it.
     */
    private void continueToProgramDetailActivity()
    {
        Intent intent = new Intent(Track404ResolverActivity.this, ProgramDetailActivity.class);
        intent.putExtra("ProgramId", mProgramId);

        startActivity(intent);
        finish();
    }


    /**
     * Runs on the UI thread once mProgram is loaded and a choice layout is shown; hiding the
     * progress indicator here ends the fetch display.
     */
    private void displayData()
    {
        getSupportActionBar().setTitle(mProgram.getProgramName(this));
        getSupportActionBar().setSubtitle(mProgram.getLanguageName());

        showIndeterminateProgressIndicator(false);
    }


    /**
     * Clears both flags, then returns early with them still false if the feed reports an error,
     * has a state other than 9, or has no tracks. Otherwise it parses each feed track, compares
     * the list position by position with the stored tracks, and keeps the feed list in
     * mTrackDataFromFeed.
     */
    private void parseProgram(JSONObject json)
    {
        mProgramRequiresReset = false;
        mFileNamesDiffer = false;
        try
        {
            // Detect and log any error message from server
            if (!json.isNull("error"))
            {
                String errorMessage = json.getString("error");
                Log.d(LOG_TAG, "ERROR detected at server: " + errorMessage);
                if (!json.isNull("code"))
                {
                    Log.d(LOG_TAG, "Error code = " + json.getString("code"));
                }

                //no further action can be taken
                return;
            }

            // A missing "state" makes getInt throw, which lands in the catch at the end with both
            // flags false.
            int state = json.getInt("state");
            if (state != 9)
                return;     // Nothing to update

            if (!json.has("tracks"))
                return;

            JSONArray trackArray = json.getJSONArray("tracks");


            //Get current program information
            ArrayList<TrackDataType> existingTrackList = TrackUtils.getTrackListForProgram(this, mProgramId, false);


            ArrayList<TrackDataType> trackListFromFeed = new ArrayList<TrackDataType>();

            // Parse all of the tracks in TRACKARRAY (from the JSON stream)
            for (int i = 0; i < trackArray.length(); i++)
            {
                JSONObject trackObject = trackArray.getJSONObject(i);
                int trackId = trackObject.getInt("id");

                // Tracks without a file suffix or formats are left out of the feed list, so the
                // count comparison below then forces a reset.
                if (trackObject.isNull("trackFileSuffix"))
                {
                    Log.e(LOG_TAG, "Track ignored due to no trackFileSuffix specified in feed. Program " + mProgramId + " Track " + trackId);
                    continue;
                }
                else if (trackObject.isNull("trackFormats"))
                {
                    Log.e(LOG_TAG, "Track ignored due to no trackFormats specified in feed. Program " + mProgramId + " Track " + trackId);
                    continue;
                }

                // Retrieve the file sizes
                Integer[] fileSize = ProgramParser.parseFileSize(trackObject);
                int fileSizeLow = fileSize[0];
                int fileSizeHigh = fileSize[1];
                int fileSizeOther = fileSize[2];

                // Retrieve the "picture"
                String pictureFileName = ProgramParser.parsePicture(trackObject);

                // Retrieve the track duration
                double duration = 0;
                if (!trackObject.isNull("duration"))
                {
                    //seconds (and fractions)
                    duration = trackObject.getDouble("duration");
                }

                // Retrieve the language ID (for the track)
                String langId = "0";
                if (!trackObject.isNull("langId"))
                {
                    langId = trackObject.getString("langId");
                }

                // Parse the title (of the track)
                String title = "";
                if (!trackObject.isNull("title"))
                {
                    title = trackObject.getString("title");
                }

                // Parse the Bible reference info (if it has any)
                String bibleRef = " ";
                if (!trackObject.isNull("bible"))
                {
                    bibleRef = trackObject.getString("bible");
                }

                // Round the track duration to whole seconds
                int durationInt = (int) (Math.round(duration));

                // Retrieve the file name suffix
                String trackFileSuffix = "";
                // Always non-null at this point, since tracks with a null suffix were skipped
                // above.
                if (!trackObject.isNull("trackFileSuffix"))
                {
                    trackFileSuffix = trackObject.getString("trackFileSuffix");
                }

                // Retrieve the scripture reference
                String scriptureRef = " ";
                if (!trackObject.isNull("text"))
                {
                    scriptureRef = trackObject.getString("text");
                }

                // The program must provide setFileBase (throws otherwise)
                json.getString("setFileBase");

                // The feed track's audio URL is only the suffix plus the extension that
                // UserPreferences returns for "mp3". It is therefore a bare file name, which the
                // comparison below checks against the file-name part of the stored URL.
                String audioUrl = trackFileSuffix + UserPreferences.getInstance().getFileExtension("mp3");
                TrackDataType newTrack = new TrackDataType(trackId, langId, "", title, bibleRef, "", audioUrl, durationInt, fileSizeLow, fileSizeHigh, fileSizeOther, pictureFileName, false, scriptureRef);

                trackListFromFeed.add(newTrack);
            }


            //compare loaded track list to what was downloaded
            if (existingTrackList.size() == trackListFromFeed.size())
            {
                for (int idx = 0; idx < existingTrackList.size(); ++idx)
                {
                    TrackDataType existingTrack = existingTrackList.get(idx);
                    TrackDataType newTrack = trackListFromFeed.get(idx);

                    // Id, title and duration mismatches stop the loop with a reset. A file name
                    // mismatch only sets mFileNamesDiffer, and the loop goes on.
                    if (existingTrack.getTrackId() != newTrack.getTrackId()) {
                        mProgramRequiresReset = true;
                        break;
                    }
                    if (!existingTrack.getTrackTitle().equals(newTrack.getTrackTitle())) {
                        mProgramRequiresReset = true;
                        break;
                    }

                    String existingFileName = Utility.extractFileNameFromUrlString(existingTrack.getTrackAudioUrl());
                    if (!existingFileName.equals(newTrack.getTrackAudioUrl())) {
                        mFileNamesDiffer = true;
                    }

                    // Durations within 2 seconds pass. Example: a stored 120 with a feed 122
                    // passes, while a feed 123 forces a reset.
                    int maxDeviationSeconds = Math.abs(existingTrack.getTrackDuration() - newTrack.getTrackDuration());
                    if (maxDeviationSeconds > 2) {
                        mProgramRequiresReset = true;
                        break;
                    }

                    // Copies the stored downloaded state onto the feed track. Tracks after a
                    // break, or in a list of another size, keep the constructor's false.
                    newTrack.setTrackDownloaded(existingTrack.isTrackDownloaded());
                }
            }
            else
            {
                mProgramRequiresReset = true;
            }

            //Note: if there is a difference in file name, but not track duration and title, we can simply update the database on the fly,
            //without having to reload the program

            mTrackDataFromFeed = trackListFromFeed;
        }
        catch (JSONException e)
        {
            // JSON errors can only arise while reading the feed, before the comparison, so both
            // flags stay false and mTrackDataFromFeed is unchanged. The caller then opens the
            // detail screen.
            Log.e(LOG_TAG, "Exception parsing response from server: " + e.toString());
        }
    }
}
