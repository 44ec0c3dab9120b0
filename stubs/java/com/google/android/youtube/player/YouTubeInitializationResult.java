// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served by the registries here).
// Only the outcome a device without the YouTube app gives: the service is missing, which the user can fix by
// installing it.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return true;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Get YouTube to play this video").create();
    }
}
