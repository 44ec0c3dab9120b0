/*
 * First screen of the launch flow: it asks for coarse location access when needed and then always
 * hands over to SplashscreenActivity. onCreate applies the chosen locale, then requests the
 * permission only on API 23 and later, with Google Play services available and the permission not
 * yet granted; in every other case it moves straight on. The answer arrives in
 * onRequestPermissionsResult under request code 0, which moves on whatever was chosen. Any
 * follow-up intent passed in under EXTRA_INTENT_AFTER_APP_START is forwarded to the splash screen.
 */
package net.landerio.fivefishv2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

import net.landerio.fivefish.R;

public class PermissionsActivity extends AppCompatActivity
{
    private static final String LOG_TAG = PermissionsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onCreate");

        // Apply the user's chosen language before super is called.
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // Permissions are only requested when Google Play services is available.
        boolean isGooglePlayServicesAvailable = (FivefishV2Application.isGooglePlayServicesAvailable() == ConnectionResult.SUCCESS);

        // Below API 23 permissions are granted at install time, so there is nothing to ask.
        if ((Build.VERSION.SDK_INT >= 23) && (isGooglePlayServicesAvailable))
        {
            if (!checkForPermissions())
                requestPermissions();
            else
                proceedToMainActivity();
        }
        else
            proceedToMainActivity();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int permissionTypeToCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        switch (requestCode)
        {
            // Matches the request code passed in requestPermissions; any other code leaves the
            // activity where it is.
            case 0:

                int numPermissions = permissions.length;
                for (int i = 0; i < numPermissions; i++)
                {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        permissionTypeToCheck = grantResults[i];
                }

                // Proceed whatever the results are.
                proceedToMainActivity();

                break;
        }
    }


    private void proceedToMainActivity()
    {
        Log.d(LOG_TAG, "proceedToMainActivity");

        Intent mainActivityIntentToLaunch = new Intent(this, SplashscreenActivity.class);

        // Check if this activity's intent included the intent that can continue on from here.
        Intent activityAfterAppStartIntent = getIntent().getParcelableExtra(LaunchActivity.EXTRA_INTENT_AFTER_APP_START);
        if (activityAfterAppStartIntent != null)
            mainActivityIntentToLaunch.putExtra(LaunchActivity.EXTRA_INTENT_AFTER_APP_START, activityAfterAppStartIntent);

        startActivity(mainActivityIntentToLaunch);
        // Finishing removes this screen from the back stack, so Back from the splash screen does
        // not return here.
        finish();
    }

    private boolean checkForPermissions()
    {
        boolean result = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        return result;
    }

    private void requestPermissions()
    {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // The array is empty if the permission is already granted; onCreate calls this only after
        // checkForPermissions returned false, so it normally holds one entry.
        ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 0);
    }
}
