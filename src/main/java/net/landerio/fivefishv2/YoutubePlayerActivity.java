/*
 * Plays a YouTube video through the YouTube Android Player API. onCreate initializes the
 * YouTubePlayerView with a key read from the app manifest metadata, and onInitializationSuccess
 * cues the "VideoId" extra unless the player restored its own state. A recoverable initialization
 * failure shows the library's error dialog under request code 1, and onActivityResult retries
 * initialization when that code comes back; any other failure shows a toast. onStart and onStop
 * open and close a tracking session.
 */
package net.landerio.fivefishv2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.global.Utility;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private final static String LOG_TAG = YoutubePlayerActivity.class.getSimpleName();

    private YouTubePlayer mYouTubePlayer;
    private String mVideoId;

    private EventLoggingInfo loggingInfo;


    @Override
    protected void onStart() {
        super.onStart();
        loggingInfo = FBATrackingHelper.getInstance().startSession(LOG_TAG, this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        FBATrackingHelper.getInstance().endSession(LOG_TAG, this, loggingInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_youtube_player);

        Utility.setWindowFullscreen(this);

        YouTubePlayerView youtubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        youtubeView.initialize(fetchYouTubeApiKey(this), this);

        mVideoId = getIntent().getStringExtra("VideoId");
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            // Request code 1 is the value onActivityResult checks to retry.
            result.getErrorDialog(this, 1).show();
        } else {
            String errorMessage =
                    String.format(Locale.getDefault(), "There was an error initializing the YouTubePlayer (%1$s)",
                            result.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(fetchYouTubeApiKey(this), this);
        }
    }

    /**
     * The view itself is the provider, so a retry re-initializes the same view.
     */
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                        boolean wasRestored) {
        // A restored player already holds its video, so it is cued only on a fresh initialization.
        if (!wasRestored) {
            mYouTubePlayer = player;

            // Cueing loads the video without starting it; playback begins when the user starts it.
            player.cueVideo(mVideoId);
        }
    }

    /**
     * Reads the key from the application's meta-data bundle. If the package lookup fails or there
     * is no metadata bundle, it returns an empty string; a bundle without the key yields null.
     */
    public static String fetchYouTubeApiKey(Context context) {
        ApplicationInfo ai;

        try {
            ai = Utility.getApplicationInfo(context, PackageManager.GET_META_DATA);

            Bundle bundle = ai.metaData;

            return bundle.getString("5FISH_YOUTUBE_API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
}
