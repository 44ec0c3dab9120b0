/*
 * Serves as a relay screen that decides which activity to open and then opens it.
 * processIntentExtras reads the intent from onCreate or onNewIntent and leaves its decision in
 * mIntentToLaunch. onResume then starts that intent, or IntroActivity when none was chosen, with
 * FLAG_ACTIVITY_CLEAR_TOP. An exit extra only finishes the activity. A playback-notification extra
 * either opens the home screen with the expanded player or finishes and lets the app expand the
 * player. Otherwise a caller-supplied intent is accepted only if it resolves to an activity in
 * this app's package.
 */
package net.landerio.fivefishv2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LaunchActivity extends Activity 
{
    private static final String LOG_TAG = LaunchActivity.class.getSimpleName();

    /**
     * Each key is the full class name with the suffix joined directly, with no separator between
     * them.
     */
    public static final String EXTRA_INTENT_AFTER_APP_START =
            LaunchActivity.class.getName() + "EXTRA_INTENT_AFTER_APP_START";

    public static final String EXTRA_INTENT_TO_LAUNCH =
            LaunchActivity.class.getName() + "EXTRA_INTENT_TO_LAUNCH";

    public static final String EXTRA_EXIT_APP =
            LaunchActivity.class.getName() + "EXTRA_EXIT_APP";

    private static final Class<?> HOME_ACTIVITY = IntroActivity.class;

    /**
     * Set by processIntentExtras and used once by the next onResume, which then resets it to null.
     */
    private Intent mIntentToLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        processIntentExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d(LOG_TAG, "onNewIntent");
        processIntentExtras(intent);
    }

    private void processIntentExtras(Intent intent) 
    {
        // The exit request is checked before the other extras, so an intent that carries it does
        // nothing else.
        if (intent.getBooleanExtra(EXTRA_EXIT_APP, false)) {
            Log.d(LOG_TAG, "Exit the app by finishing LaunchActivity");
            finish();
            return;
        }

        if (intent.getBooleanExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PLAYBACK_NOTIFICATION", false))
        {
            // As the task root there is no earlier activity of the app to go back to, so the home
            // activity is started with the expanded-player flag. Otherwise finishing reveals the
            // activity below, and the application flag makes that activity open the player when it
            // resumes.
            if (isTaskRoot())
            {
                mIntentToLaunch = new Intent(this, HOME_ACTIVITY);
                mIntentToLaunch.putExtra(ActivityBase.EXTRA_SHOW_EXPANDED_PLAYER, true);
            }
            else
            {
                // Bring expanded player as if we went back from Notification
                FivefishV2Application.getInstance().setExpandPlayerOnNextResume(true);
                finish();
            }
        }
        else
        {
            // An intent with neither the notification flag nor this extra leaves mIntentToLaunch
            // null, and onResume then falls back to the home activity.
            mIntentToLaunch = intent.getParcelableExtra(EXTRA_INTENT_TO_LAUNCH);
            if (mIntentToLaunch != null) {
                // Removing the extra from the intent object means the target is not found again if
                // this same intent is read a second time.
                intent.removeExtra(EXTRA_INTENT_TO_LAUNCH);
                if (!targetsOwnActivity(mIntentToLaunch)) {
                    Log.w(LOG_TAG, "Ignoring intent to launch an activity outside this app");
                    mIntentToLaunch = null;
                }
            }
        }
    }

    /**
     * resolveActivity gives the component that would handle the intent. A null result or a
     * component from another package is rejected. On success the component is pinned on the
     * intent, and the read and write URI grant flags are cleared while all other flags are kept.
     */
    private boolean targetsOwnActivity(Intent target)
    {
        ComponentName component = target.resolveActivity(getPackageManager());
        if (component == null || !getPackageName().equals(component.getPackageName())) {
            return false;
        }
        target.setComponent(component);
        target.setFlags(target.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The chosen intent is used once. For example, the first resume starts the target, and a
        // later resume of this activity starts IntroActivity.
        Intent intentToStart = mIntentToLaunch;
        if (intentToStart == null) {
            Log.d(LOG_TAG, "null intent - launch the default home activity: " + HOME_ACTIVITY.getSimpleName());
            intentToStart = new Intent(this, HOME_ACTIVITY);
        } else {
            mIntentToLaunch = null;
        }

        // Clear Activity stack
        intentToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentToStart);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
