// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (the API is not served by the registries
// here, and the YouTube app it talks to is not installed). The activity a YouTubePlayerView lives in.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
