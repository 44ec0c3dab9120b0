/*
 * Plays a YouTube video by loading its embed page, built from the "VideoId" extra, in a
 * full-window WebView with JavaScript enabled. The WebView is paused in onPause and resumed in
 * onResume by reflection, and destroyed in onDestroy. Audio focus is requested on resume and given
 * up on pause. mHasAudioFocus records whether focus is held, so release only abandons focus that
 * was granted. Load errors show a short toast, and focus changes are only logged.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.global.Utility;

public class YoutubeWebviewActivity extends Activity implements AudioManager.OnAudioFocusChangeListener {

    private final static String LOG_TAG = YoutubeWebviewActivity.class.getSimpleName();

    private WebView mWebview;
    private String mVideoId;

    // Tracks whether audio focus is held, so it is only abandoned when held
    private boolean mHasAudioFocus;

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
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates the WebView, makes it the whole content view and keeps it in the field in one
        // step.
        setContentView(mWebview = new WebView(this));

        mVideoId = getIntent().getStringExtra("VideoId");

        // Progress updates are received and ignored.
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
            }
        });

        final Activity activity = this;
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description,
                                        String failingUrl) {
                // The toast shows the WebView's own error description for the failed load.
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });

        // The embedded player on the page needs JavaScript to run.
        mWebview.getSettings().setJavaScriptEnabled(true);

        // autoplay=1 asks the embedded player to start as soon as the page loads.
        mWebview.loadUrl("https://www.youtube.com/embed/" + mVideoId + "?autoplay=1&rel=0&autohide=0");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume the WebView through reflection, matching the pause in onPause
        try {
            // Invoked by name through reflection; any failure is ignored, and the page stays in
            // its current state.
            Class.forName("android.webkit.WebView")
                .getMethod("onResume").invoke(mWebview, (Object[])null);
        } catch (Exception e) {
            // onResume cannot be called
        }

        getAudioFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause the WebView through reflection
        try {
            // Each of the four checked reflection exceptions is ignored, leaving the WebView
            // running.
            Class.forName("android.webkit.WebView")
                .getMethod("onPause").invoke(mWebview, (Object[])null);
        } catch (ClassNotFoundException e) {
            // WebView Class not found
        } catch (NoSuchMethodException e) {
            // onPause Method not found
        } catch (InvocationTargetException e) {
            // onPause not called
        } catch (IllegalAccessException e) {
            // onPause cannot be called
        }

        // Released after pausing, so focus is held only while the activity is in the foreground.
        releaseAudioFocus();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy.
        mWebview.destroy();
        super.onDestroy();
    }

    /**
     * Requests audio focus.
     *
     * @return True if the app has audio focus, false otherwise
     */
    @SuppressLint("NewApi")
    public boolean getAudioFocus() {
        Log.d(LOG_TAG, "Getting audio focus");

        // This activity is passed as the listener, so later changes arrive in onAudioFocusChange.
        // If the request is not granted, the flag keeps its previous value.
        if (Utility.requestAudioFocus(this, 0, this) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mHasAudioFocus = true;
        }

        return mHasAudioFocus;
    }

    /**
     * Releases audio focus if it is held
     */
    public void releaseAudioFocus() {
        if (mHasAudioFocus) {
            Log.v(LOG_TAG, "Releasing audio focus");

            AudioManager audioManager =
                    (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

            // Abandoning with the same listener that was passed to the request is what releases
            // this activity's focus.
            audioManager.abandonAudioFocus(this);

            mHasAudioFocus = false;
        }
    }

    /**
     * Called when the audio focus of the system is updated. Logs the change.
     *
     * @param focusChange focus change request
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(LOG_TAG, "onAudioFocusChange called from thread: " +
                Thread.currentThread().getName());

        Log.v(LOG_TAG, "onAudioFocusChange:  focusChange = " + focusChange);

        // Changes are logged only while focus is held: positive codes mean a gain, and zero or
        // negative codes mean a loss. Playback is not paused or resumed in response.
        if (mHasAudioFocus) {
            if (focusChange > 0) {
                Log.v(LOG_TAG, "Audio focus gained");
            } else {
                Log.v(LOG_TAG, "Audio focus lost");
            }
        }
    }

}
