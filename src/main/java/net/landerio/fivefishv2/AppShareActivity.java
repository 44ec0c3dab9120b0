/*
 * Offers four ways to pass the app on: download the app's installable package, share that file,
 * share the homepage link as text, or open the QR screen for the homepage. The download itself is
 * run by APKDownloader. This activity registers local broadcast receivers for completion and
 * progress in onResume and removes them in onPause. updateUI sets the two buttons and two status
 * layouts from three inputs: whether the latest package file is present, whether a download task
 * is active, and mDownloadFailed, which is kept across recreation in the saved state.
 */
package net.landerio.fivefishv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.AppStores;
import net.landerio.fivefish.common.CommonConstants;
import net.landerio.fivefish.downloads.APKDownloader;
import net.landerio.fivefish.global.ApkUtils;
import net.landerio.fivefish.global.Utility;

public class AppShareActivity extends ActivityBase {

    // Variables
    @SuppressWarnings("unused")
    private static final String LOG_TAG = AppShareActivity.class.getSimpleName();
    private Button mDownloadApkButton;
    private Button mShareApkButton;
    private LinearLayout mDownloadLayout;
    private LinearLayout mDownloadFailLayout;
    /**
     * Set only by the completion receiver when the file check fails, and cleared when a new
     * download starts. While it is true, the failure layout replaces the progress layout.
     */
    private boolean mDownloadFailed;
    private ProgressBar mProgressBar;
    private APKDownloadCompleteReceiver mAPKDownloadCompleteReceiver;
    private APKDownloadProgressReceiver mAPKDownloadProgressReceiver;
    private boolean mShareLinkHasBeenShownAutomatically = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup view
        Log.d( LOG_TAG, "onCreate" );
        super.onCreate(savedInstanceState);
        // The base layout must exist before content_frame can be filled, hence super.onCreate
        // first.
        FrameLayout flContent = findViewById(R.id.content_frame);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_app_share, flContent);

        // Find elements
        mDownloadApkButton = findViewById(R.id.downloadApkButton);
        mShareApkButton = findViewById(R.id.shareApkButton);
        mDownloadLayout = findViewById(R.id.downloadLayout);
        mDownloadFailLayout = findViewById(R.id.downloadFailLayout);
        mProgressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void onDestroy() {
        // Flow control
        Log.d( LOG_TAG, "onDestroy" );
        // The download is cancelled only when the activity is really finishing, so recreation on a
        // configuration change leaves it running.
        if (isFinishing()){
            //+ Stop any ongoing download
            APKDownloader.cancelDownload();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Deregister BroadcastReceiver
        Log.d( LOG_TAG, "onPause" );
        super.onPause();
        // Each onResume registers fresh receiver objects, so these are the ones from the last
        // resume. Broadcasts sent while paused are missed, and the updateUI call on resume catches
        // up from the file and task state.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAPKDownloadCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAPKDownloadProgressReceiver);
    }

    @Override
    protected void onResume() {
        // Update UI elements
        Log.d( LOG_TAG, "onResume" );
        super.onResume();

        // (Re)Register local BroadcastReceiver
        mAPKDownloadCompleteReceiver = new APKDownloadCompleteReceiver();
        // These filters only catch intents carrying exactly these action strings; the progress
        // action also carries the percentage extra read in the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAPKDownloadCompleteReceiver, new IntentFilter("net.landerio.fivefishv2.apkdownloader.DOWNLOAD_COMPLETE"));
        mAPKDownloadProgressReceiver = new APKDownloadProgressReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mAPKDownloadProgressReceiver, new IntentFilter("net.landerio.fivefishv2.apkdownloader.DOWNLOAD_PROGRESS"));

        // Refresh UI
        updateUI();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key falls back to false.
        mDownloadFailed = savedInstanceState.getBoolean("downloadFailed", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("downloadFailed", mDownloadFailed);
    }

    @Override
    public void onBackPressed(){
        // Flow control
        if (closeNavDrawerIfOpen()) return;
        // Back first closes the nav drawer, then the player; only when neither was open does it
        // deal with a running download.
        if (closePlayerIfOpen()) return;

        // Special case back pressed when task is active;
        if (APKDownloader.isTaskActive()){
            Toast.makeText(this, R.string.apk_download_cancelled, Toast.LENGTH_SHORT).show();
            // While a download is active, back cancels it and stays on this screen instead of
            // leaving.
            APKDownloader.cancelDownload();
            String localPath = ApkUtils.getAPKLocalPath();
            mDownloadApkButton.setVisibility(View.VISIBLE);
            // The share button reappears only if a latest package was already on disk;
            // mDownloadFailed is left unchanged here.
            mShareApkButton.setVisibility((ApkUtils.isLatestAPKDownloaded(localPath)) ? View.VISIBLE : View.GONE);
            mDownloadLayout.setVisibility(View.GONE);
        } else {
            // In all other cases treat as normal onBackPressed;
            super.onBackPressed();
        }
    }

    // Local BroadcastReceiver
    private class APKDownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flow control
            Log.d( LOG_TAG, "APKDownloadCompleteReceiver: onReceive" );

            // Display result
            String localPath = ApkUtils.getAPKLocalPath();
            // A completion broadcast alone does not mean success. The result is judged by checking
            // the file, and only a failed check sets the flag. Success needs no extra step, since
            // updateUI sees the file.
            if (!ApkUtils.isLatestAPKDownloaded(localPath)){
                Toast.makeText(AppShareActivity.this, "App failed to download", Toast.LENGTH_SHORT).show();
                mDownloadFailed = true;
            }

            // Update UI
            updateUI();
        }
    }

    // Local BroadcastReceiver
    private class APKDownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flow control
            Log.d( LOG_TAG, "APKDownloadProgressReceiver: onReceive" );

            // Display result
            int progressPercentage = intent.getIntExtra("net.landerio.fivefishv2.apkdownloader.EXTRA_PERCENTAGE", 0);
            // A max of 100 lets the percentage be used as it is; an intent without the extra sets
            // 0.
            mProgressBar.setMax(100);
            mProgressBar.setProgress(progressPercentage);
        }
    }

    // Update UI
    private void updateUI(){

        // Get current APK status
        if (CommonConstants.APP_STORE != AppStores.None){
            // For any store other than AppStores.None all four views are hidden, so neither
            // downloading nor package sharing is offered.
            mDownloadApkButton.setVisibility(View.GONE);
            mShareApkButton.setVisibility(View.GONE);
            mDownloadLayout.setVisibility(View.GONE);
            mDownloadFailLayout.setVisibility(View.GONE);
        } else {

            boolean isLatestAPKDownloaded = ApkUtils.isLatestAPKDownloaded(ApkUtils.getAPKLocalPath());
            boolean isTaskActive = APKDownloader.isTaskActive();

            // Update user interface
            mDownloadApkButton.setVisibility((!isTaskActive && !isLatestAPKDownloaded) ? View.VISIBLE : View.GONE);
            mShareApkButton.setVisibility((!isTaskActive && isLatestAPKDownloaded) ? View.VISIBLE : View.GONE);
            mDownloadLayout.setVisibility((isTaskActive && !mDownloadFailed) ? View.VISIBLE : View.GONE);
            mDownloadFailLayout.setVisibility((!isTaskActive && mDownloadFailed) ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onclickDownloadApk(View view) {
        // Flow control
        APKDownloader.launchDownloadTask();
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        // Progress and the failure flag are reset before updateUI, so an earlier failure no longer
        // hides the progress layout.
        mDownloadFailed = false;

        updateUI();
    }

    public void onclickShareApk(@SuppressWarnings("UnusedParameters") View view) {
        // Verify APK
        String apkLocalPath = ApkUtils.getAPKLocalPath();
        // Returns without doing anything if the latest package is not on disk.
        if (!ApkUtils.isLatestAPKDownloaded(apkLocalPath)) return;

        // Get title & message text
        String title = getString(R.string.appName);
        String body = String.format(getString(R.string.share_apk_message_body), title);

        // Share the APK file through a chooser
        Intent apkShareIntent = new Intent(Intent.ACTION_SEND);
        apkShareIntent.setType("application/vnd.android.package-archive"); // APK file;
        apkShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        apkShareIntent.putExtra(Intent.EXTRA_TEXT, body);
        // The file is shared as a content URI under the "net.landerio.fivefish.provider"
        // authority, not as a file path.
        apkShareIntent.putExtra(Intent.EXTRA_STREAM, Utility.getUriForFile(this, "net.landerio.fivefish.provider", new File(apkLocalPath))); // This is how you can share uris.
        // The chooser lets the user pick any app that accepts this package type.
        startActivity(Intent.createChooser(apkShareIntent, getString(R.string.share_intent_title)));
    }

    public void onclickShareLink(@SuppressWarnings("UnusedParameters") View view) {
        // Get title & message text
        String title = getString(R.string.appName);
        String body = String.format(getString(R.string.share_link_message_body), title);
        // The homepage address goes on its own line after the formatted message.
        body += "\n" + CommonConstants.APP_HOMEPAGE;

        // Share the homepage link through a chooser
        Intent txtShareIntent = new Intent(Intent.ACTION_SEND);
        txtShareIntent.setType("text/plain");
        txtShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        txtShareIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(txtShareIntent, getString(R.string.share_intent_title)));
    }

    public void onclickShareQr(@SuppressWarnings("UnusedParameters")  View view) {
        // Launch QR code screen for the homepage
        Intent intent = new Intent(this, QrCodeActivity.class);
        // The homepage address is passed under the "url" extra key.
        intent.putExtra("url", CommonConstants.APP_HOMEPAGE);
        startActivity(intent);
    }
}
