/*
 * Shows the app-upgrade prompt and, when no app store is configured, downloads and installs the
 * newer APK inside the app. The screen has two layouts: an ask layout with yes, later and no
 * buttons, and a download layout with a progress bar. Choosing yes either installs an APK already
 * on disk, starts APKDownloader and switches to the download layout, or opens the Google Play
 * listing and closes. Download progress and completion arrive as local broadcasts, which are
 * received only between onResume and onPause. Because broadcasts sent while paused are lost, both
 * onRestoreInstanceState and onResume check the APK on disk and the downloader state again.
 * Closing the screen for good cancels the download.
 */
package net.landerio.fivefishv2;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.AppStoreInfo;
import net.landerio.fivefish.common.AppStores;
import net.landerio.fivefish.common.CommonConstants;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.downloads.APKDownloader;
import net.landerio.fivefish.global.ApkUtils;

public class AppUpgradeActivity extends ActivityBase {

    private static final String LOG_TAG = AppUpgradeActivity.class.getSimpleName();

    // Views
    private LinearLayout mAskLayout;
    private LinearLayout mDownloadLayout;
    private ProgressBar mProgressBar;

    // Receivers
    private APKDownloadCompleteReceiver mAPKDownloadCompleteReceiver;
    private APKDownloadProgressReceiver mAPKDownloadProgressReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The upgrade layout is inflated into a container that the base activity must already
        // provide once super.onCreate returns. The view lookups below succeed only after this
        // inflation has attached the layout.
        FrameLayout container = (FrameLayout)findViewById(R.id.activity_main_content_cover);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_app_upgrade, container);

        mAskLayout = (LinearLayout)findViewById(R.id.app_upgrade_activitys_ask_layout);
        mDownloadLayout = (LinearLayout)findViewById(R.id.app_upgrade_activitys_downloading_layout);

        mProgressBar = (ProgressBar)findViewById(R.id.app_upgrade_activity_progress_bar);

        TextView txtv = (TextView)findViewById(R.id.app_upgrade_dialog_text);
        // The first resource is a format string that receives the app name. The recommendation is
        // appended on its own line.
        txtv.setText(String.format(getString(R.string.you_are_running_a_newer_version), getString(R.string.app_name)) +
                "\n" + getString(R.string.update_is_recommended));
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        // A new receiver is registered on every resume and unregistered in onPause, so updates
        // reach the views only while the screen is in the foreground.
        mAPKDownloadCompleteReceiver = new APKDownloadCompleteReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mAPKDownloadCompleteReceiver,
                new IntentFilter("net.landerio.fivefishv2.apkdownloader.DOWNLOAD_COMPLETE"));

        mAPKDownloadProgressReceiver = new APKDownloadProgressReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mAPKDownloadProgressReceiver,
                new IntentFilter("net.landerio.fivefishv2.apkdownloader.DOWNLOAD_PROGRESS"));

        // The download may have finished or died while paused, so check again here.
        if(!isFinishing() && mDownloadLayout.getVisibility() == View.VISIBLE) {
            installOrCloseIfDownloadEnded();
        }
    }

    /**
     * Installs the latest APK if it is present, and closes the screen if it is or if the download
     * task is gone; otherwise progress broadcasts are awaited.
     */
    private void installOrCloseIfDownloadEnded() {
        String apkLocalPath = ApkUtils.getAPKLocalPath();
        // The file on disk is checked before the task state. This way a download that completed
        // while no receiver was registered still gets installed, and is not mistaken for a
        // failure.
        if(ApkUtils.isLatestAPKDownloaded(apkLocalPath)) {
            Log.d(LOG_TAG, "installAPK");
            ApkUtils.installAPK(apkLocalPath);
            finish();
        } else if(!APKDownloader.isTaskActive()) {
            Log.e(LOG_TAG, "APKDownloader seems to have failed while AppUpgradeActivity was paused");
            finish();
        }
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAPKDownloadCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAPKDownloadProgressReceiver);
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");

        if(isFinishing()) {
            // Only a real close cancels the download. A configuration change recreates the
            // activity with isFinishing false, which leaves the download running for the new
            // instance.
            APKDownloader.cancelDownload();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // A flag missing from the bundle reads as false. If neither flag was saved as true, the
        // last branch falls back to the ask layout.
        if(savedInstanceState.getBoolean("askLayoutShown")) {
            mAskLayout.setVisibility(View.VISIBLE);
            mDownloadLayout.setVisibility(View.GONE);
        } else if(savedInstanceState.getBoolean("downloadLayoutShown")) {
            mAskLayout.setVisibility(View.GONE);
            mDownloadLayout.setVisibility(View.VISIBLE);

            // The download layout is being restored, so any download that ended while the activity
            // was gone is handled now, since its broadcasts were missed.
            installOrCloseIfDownloadEnded();

        } else {
            mAskLayout.setVisibility(View.VISIBLE);
            mDownloadLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Both flags are saved. onRestoreInstanceState gives the ask flag priority when both are
        // true.
        outState.putBoolean("askLayoutShown", (mAskLayout.getVisibility() == View.VISIBLE));
        outState.putBoolean("downloadLayoutShown", (mDownloadLayout.getVisibility() == View.VISIBLE));
    }

    public void onclickYes(View v) {
        String apkLocalPath = ApkUtils.getAPKLocalPath();
        // With no app store configured, the upgrade is handled in the app: an APK that is already
        // downloaded is installed at once, and otherwise a download starts. In every other case
        // the listing URL is taken from the Google Play entry.
        if (CommonConstants.APP_STORE == AppStores.None) {
            if (ApkUtils.isLatestAPKDownloaded(apkLocalPath)) {
                Log.d(LOG_TAG, "installAPK");
                ApkUtils.installAPK(apkLocalPath);
                finish();
            } else {
                Log.d(LOG_TAG, "downloadAPK");
                downloadAPK();
            }
        } else {
            AppStoreInfo appStoreInfo = FivefishV2Application.getInstance().getAppStoreInfo(AppStores.GooglePlay);
            // With no store info, nothing is launched but the screen still closes. If no app can
            // open the URL, the error is only logged.
            if(appStoreInfo != null) {
                String appListingURL = appStoreInfo.getAppListingURL();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appListingURL));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e(LOG_TAG, "Unable to launch AppStore intent: " + ex.getMessage());
                }
            }
            finish();
        }
    }

    public void onclickLater(View v) {
        finish();
    }

    public void onclickNo(View v) {
        // Declining turns off the upgrade check at startup, cancels the notification posted under
        // this id, and closes the screen.
        UserPreferences.getInstance().setCheckForUpgradesAtStartup(false);

        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(-3);

        finish();
    }

    private void downloadAPK() {
        // If the task cannot be launched, the screen closes at once. If it is launched, the view
        // switches to a progress bar reset to 0 of 100, and the bottom drawer is locked.
        boolean downloadStarted = APKDownloader.launchDownloadTask();
        if(!downloadStarted) {
            Log.e(LOG_TAG, "Unable to launch APK downloader task");
            finish();
        } else {
            mAskLayout.setVisibility(View.GONE);
            mDownloadLayout.setVisibility(View.VISIBLE);
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
            lockBottomDrawer();
        }
    }

    //******************************************************************************************************************

    private class APKDownloadCompleteReceiver extends BroadcastReceiver {
        /**
         * The file on disk decides the result, not the broadcast itself. The screen closes in both
         * cases, and the isFinishing branch of onDestroy then calls cancelDownload.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "APKDownloadCompleteReceiver: onReceive");

            String apkLocalPath = ApkUtils.getAPKLocalPath();
            if(ApkUtils.isLatestAPKDownloaded(apkLocalPath)) {
                Log.d(LOG_TAG, "installAPK");
                ApkUtils.installAPK(apkLocalPath);
            } else {
                Toast.makeText(AppUpgradeActivity.this, "App failed to download", Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    private class APKDownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "APKDownloadProgressReceiver: onReceive");

            // A broadcast without the extra sets the bar to 0. The maximum is set again on each
            // update, so a value such as 45 always shows as 45 out of 100.
            int percentage = intent.getIntExtra("net.landerio.fivefishv2.apkdownloader.EXTRA_PERCENTAGE", 0);
            mProgressBar.setMax(100);
            mProgressBar.setProgress(percentage);
        }
    }
}
