package net.landerio.fivefishv2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import net.landerio.fivefish.R;

/**
 * This is an almost empty activity that starts a background task to download a program's .3gp file and share it.
 * The task is cancelled and its progress dialog dismissed when this activity stops or the user presses back.
 */
public class Download3gpFileAndShareActivity extends ActivityBase
{
	/**
	 * Only logs and calls the ActivityBase class. All important work is done by the AsyncTask
	 */
	private static final String LOG_TAG = Download3gpFileAndShareActivity.class.getSimpleName();

	// Background task for the download
	private Download3gpFileAndShareTask mDownload3gpFileTask = null;


	/**
	 * Inflates the layout and starts the download and share task
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(LOG_TAG,"onCreate");
		super.onCreate(savedInstanceState);

		// Looked up after super.onCreate so the activity has its view hierarchy; this activity's
		// own layout is inflated into this frame.
		FrameLayout downloadVideoFileForSharingFrame = findViewById(R.id.downloadVideoFileForSharingFrame);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_download_3gp,downloadVideoFileForSharingFrame);

		// Start the task that downloads and shares the file
		mDownload3gpFileTask = ProgramCommon.shareProgramAs3gpFile(this,getIntent().getStringExtra("ProgramId"),getIntent().getStringExtra("ProgramName"),getIntent().getStringExtra("LanguageName"));

		// Keeps the screen on while this activity is showing, so the screen does not turn off
		// during the download.
		downloadVideoFileForSharingFrame.setKeepScreenOn(true);
	}

	/**
	 * Only logs and calls the ActivityBase class. All important work is done by the AsyncTask
	 */
	@Override
	protected void onPause()
	{
		Log.d(LOG_TAG,"onPause");
		super.onPause();
		// Explicitly do not finish() here or the AsyncTask will be cancelled and that is NOT what we want
	}

	/**
	 * Only logs and calls the ActivityBase class. All important work is done by the AsyncTask
	 */
	@Override
	protected void onResume()
	{
		Log.d(LOG_TAG,"onResume");
		super.onResume();
		// Explicitly do not finish() here or the AsyncTask will be cancelled and that is NOT what we want
	}

	/**
	 * Cancels the download task if it is still running and finishes this activity
	 */
	@Override
	protected void onStop()
	{
		Log.d(LOG_TAG,"onStop");

		if( mDownload3gpFileTask != null )
		{
			// Dismiss the dialog first, so the later cancel does not leave a dialog attached to a
			// stopping window.
			mDownload3gpFileTask.onActivityStopping();
			if( mDownload3gpFileTask.getStatus() != AsyncTask.Status.FINISHED )
				mDownload3gpFileTask.cancel(true);
			// Cleared so that a second onStop does no work, and finish() is called only once.
			mDownload3gpFileTask = null;
			finish();
		}

		super.onStop();
	}

	/**
	 * Dismisses the task's progress dialog and finishes this activity
	 */
	@Override
	public void onBackPressed()
	{
		Log.d(LOG_TAG,"onBackPressed");

		if( mDownload3gpFileTask != null )
		{
			// The task is not cleared or cancelled here; the onStop that follows finish() cancels
			// it.
			mDownload3gpFileTask.onActivityStopping();
			finish();
		}

		super.onBackPressed();
	}

}
