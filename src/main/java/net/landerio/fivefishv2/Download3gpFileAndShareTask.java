package net.landerio.fivefishv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.ProgressUpdater;
import net.landerio.fivefish.global.Utility;

/**
 * Downloads the .3gp file of a program, showing a progress dialog, and then shares it through a chooser.
 */
public class Download3gpFileAndShareTask extends ConcurrentAsyncTask<Void, Integer, Boolean> 
{
	private static final String LOG_TAG = Download3gpFileAndShareTask.class.getSimpleName();

	private Activity mCallerActivity = null;
	private String mProgramId = null;
	private Intent mIntent = null;
	
	/**
	 * Created in the constructor and set to null once dismissed; every later use checks for null
	 * except onPreExecute.
	 */
	private ProgressDialog mProgressDialog;
	private String mUrlString = null; // Only works for one file download
	private String mFullFileName = null;
	/**
	 * Latest current value from the updater, kept so it can be published together with the max.
	 */
	private long mSaveCurrProgress;
	
	public Download3gpFileAndShareTask(Activity callerActivity, String programId, Intent intent)
	{
		mCallerActivity = callerActivity;
		mProgramId = programId;
		mIntent = intent;
		
		
		// Progress while the background thread is working
		mProgressDialog = new ProgressDialog(mCallerActivity);
	}
	
	/**
	 * Method called back from the UI thread if it wants to do some cleanup
	 */
	public void onActivityStopping()
	{
		cancelDialogIfNotNull(mProgressDialog);
		mProgressDialog = null;
	}
    
    /**
     * Prepares the UI for downloading and displays a dialog box
     */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute()
	{
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(mCallerActivity.getString(R.string.downloading_program_in_3gp_format_dialog_title));
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressDrawable(ContextCompat.getDrawable(mCallerActivity,R.drawable.progress_horizontal));
		mProgressDialog.setProgress(0);
		// Max stays 0 until the first progress is published with a real max.
		mProgressDialog.setMax(0);
        mProgressDialog.show();
        // Back or a cancel of the dialog stops the download and leaves the activity through its
        // own back handling.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Interrupts the background thread; the updater below also reports isCancelled()
                // so the download can stop.
                cancel(true);
                mCallerActivity.onBackPressed();
            }
        });

	}

    /**
     * Downloads the file for this program
     */
	@Override
	protected Boolean doInBackground(Void... voids) 
	{
		// Reset so that a null after the query means no row or a null column, which onPostExecute
		// reports as no metadata.
		mUrlString = null; // Only works for one file download

		// Generate the url String
		String fileNameWithoutExtension = null;
		FiveFishDatabaseHelper helper = new FiveFishDatabaseHelper();
		// The database is opened, queried and closed while holding the shared lock.
		synchronized( helper.getDbLockFromMainThread() )
		{
	   	 	SQLiteDatabase database = helper.getReadableDatabase();
	   	 	Cursor cursorFilenames = database.rawQuery("SELECT path, prefix, suffix FROM Programs WHERE grn_program_id=?",new String[]{mProgramId});
	   	 	if( cursorFilenames.moveToFirst() )
	   	 	{
	   	 		String path = cursorFilenames.getString(0);
	   	 		String prefix = cursorFilenames.getString(1);
	   	 		String suffix = cursorFilenames.getString(2);
	   	 		if( path != null && prefix != null && suffix != null )
	   	 		{
	   	 			String affix = UserPreferences.getInstance().getDownloadAffix("3gp");
	   	 			String extension = UserPreferences.getInstance().getFileExtension("3gp");
	   	 			// The URL has the affix but the local name does not, e.g. prefix "A", affix
	   	 			// "_x", suffix "1", extension ".3gp" gives remote "A_x1.3gp" and local
	   	 			// "A1.3gp". The local name includes the extension.
	   	 			String fullUrl = UserPreferences.getInstance().getDownloadLocation("3gp") + path + prefix + affix + suffix + extension;
	   	 			fileNameWithoutExtension = prefix + suffix + extension;

	   	 			// Encode the file name part of the URL
	   	 			mUrlString = Downloadable.encodedFileNamePartOfUrl(fullUrl);
	   	 		}
	   	 	}

	   	 	cursorFilenames.close();

	   	 	database.close();
		}

   	 	if( mUrlString == null ) // No file details for this program
   	 	{
   	        return false;
   	 	}

   	 	// Make sure the video directory exists and build the full file name
		FileLayoutCreator.createFileLayout(FileLayoutCreator.createVideoPath());  		
		mFullFileName = FileLayoutCreator.createVideoPath() + fileNameWithoutExtension;
		File fullFile = new File(mFullFileName);
   	 	// Any existing file counts as a success; its size is not checked.
   	 	if( fullFile.exists() ) // Whether the file exists already
   	 	{
   	 		// Do not re-download the file if it already exists
   	        return true;
   	 	}
   	 	else
   	 	{
   	 		// Download the file
   	 		boolean success = Utility.downloadFromUrlToFile(mUrlString,mFullFileName,HttpRequestType.VIDEO,false,new ProgressUpdater()
   	 		{  
   	 			@Override
   	 			public boolean isCancelled()	{return Download3gpFileAndShareTask.this.isCancelled();}
   	 			@Override
   	 			public void setProgressCurr(long i)	{mSaveCurrProgress = i;}
   	 			@Override
   	 			public void setProgressMax(long i)	{Download3gpFileAndShareTask.this.publishProgress((int)mSaveCurrProgress,(int)i);}	    			
   	 			@Override
   	 			public void setProgressCurr(int i)	{setProgressCurr((long)i);}	    			
   	 			@Override
   	 			public void setProgressMax(int i)	{setProgressMax((long)i);}	    			
   	 		});
   	 		return success;
   	 	}
	}

	/**
	 * doInBackground is forced to stop
	 */
    @Override
    protected void onCancelled() 
    {
		// Runs on the UI thread in place of onPostExecute when the task was cancelled.
		cancelDialogIfNotNull(mProgressDialog);
		mProgressDialog = null;

    	Log.d(LOG_TAG,"Cancelled download of 3gp video file for program: " + mProgramId);

    	// Delete the file potentially created
    	deleteTheVideoFile();
    }
	
    /**
     * Updates the UI (i.e. dialog box) when there has been a change in progress of the download.
     * This method is always run on the UI thread so it is safe to update the UI here.
 	 * Published values contain the progress (index 0) and max (index 1); a negative value leaves that one unchanged
     */
    @Override
    protected void onProgressUpdate(Integer... progress) 
    {
		if( mProgressDialog != null )
		{
	    	// A negative value leaves that setting unchanged.
	    	if(progress[0] >= 0)
	    		mProgressDialog.setProgress(progress[0]);
	    	if(progress[1] >= 0)
	    		mProgressDialog.setMax(progress[1]);
		}
    }


	/**
	 * This method is called on the UI thread.
	 * Whether or not the file was downloaded successfully is here
	 */
	@Override
	protected void onPostExecute(Boolean wasSuccess) 
	{
		cancelDialogIfNotNull(mProgressDialog);
		mProgressDialog = null;

    	if( isCancelled() )
    	{
        	Log.d(LOG_TAG,"Cancelled download of 3gp video file for program: " + mProgramId);

        	// Delete the file potentially created
        	deleteTheVideoFile();
    	}
    	else if( wasSuccess )
    	{
    		// succeeded
        	Log.d(LOG_TAG,"Download succeeded for 3gp video file for program: " + mProgramId);

    		// Start the intent to share the file
    		
		    // Get a content URI for the file
			File fileToShare = new File(mFullFileName);
			// The authority must match the file provider declared for the app, or no URI can be
			// built.
			Uri uriOfFileToPutInTheIntentInWhichTheVideoWillBeAttached = Utility.getUriForFile(mCallerActivity,"net.landerio.fivefish.provider", fileToShare);
		    mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mIntent.putExtra(Intent.EXTRA_STREAM,uriOfFileToPutInTheIntentInWhichTheVideoWillBeAttached);

	    	Intent finalIntent = Intent.createChooser(mIntent,mCallerActivity.getString(R.string.send_mp4_share_program_text));

    	    // Grant read and write access to the file's URI to every app that can handle the chooser intent
			List<ResolveInfo> resInfoList = mCallerActivity.getPackageManager().queryIntentActivities(finalIntent,PackageManager.MATCH_DEFAULT_ONLY);
			for( ResolveInfo resolveInfo : resInfoList )
			{
				String packageName = resolveInfo.activityInfo.packageName;
				mCallerActivity.grantUriPermission(packageName,uriOfFileToPutInTheIntentInWhichTheVideoWillBeAttached,Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			
			// Start the intent
			mCallerActivity.startActivity(finalIntent);
    	}
    	else
    	{
    		// A null URL means no row or a null column, so this failure is not caused by the
    		// network.
    		if( mUrlString == null )
    		{
            	Log.d(LOG_TAG,"Download failed for 3gp video file for program: " + mProgramId + ". No metadata yet");

            	// No URL could be built for the program
            	Toast.makeText(mCallerActivity,R.string.unable_to_download_file_no_metadata,Toast.LENGTH_LONG).show();
    		}
			else if( !NetworkConnectivity.networkIsConnected(mCallerActivity) )
    		{
            	Log.d(LOG_TAG,"Download failed (no network) for 3gp video file for program: " + mProgramId);

            	// No internet at the time of the download
            	Toast.makeText(mCallerActivity,R.string.download_file_interrupted_error_message,Toast.LENGTH_LONG).show();
    		}
    		else
    		{
            	Log.d(LOG_TAG,"Download failed for 3gp video file for program: " + mProgramId + ". Unknown reason");

            	// Don't know what went wrong
            	Toast.makeText(mCallerActivity,R.string.unable_to_download_file_unknown_error,Toast.LENGTH_LONG).show();
    		}
		}
	}

	/**
	 * Delete the file if the file name was created. If the file is already deleted, that is fine too
	 */	
	private void deleteTheVideoFile()
	{		
		if(mFullFileName != null) // Whether the file name was created at all
		{
			// The result is ignored, so a missing file causes no error.
			new File(mFullFileName).delete();
		}
	}
	
	/**
	 * Dismisses the AlertDialog if it is not null.
	 * 
	 * Also catches the IllegalArgumentException ("View not attached to window manager") which can be thrown
	 * if the dialog's window is no longer attached.
	 *
	 * @param dialog
	 */
	private void cancelDialogIfNotNull(AlertDialog dialog)
	{		
		if( dialog != null )
		{
        	// Dismissing a dialog whose window is gone throws; that case is ignored.
        	try {dialog.dismiss();} catch (IllegalArgumentException e){}
		}
	}
}
