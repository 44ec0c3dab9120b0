package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.core.graphics.drawable.IconCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.arclight.ArclightAPI;
import net.landerio.fivefish.common.arclight.ArclightAPI.ImageUrlType;
import net.landerio.fivefish.common.arclight.ArclightAPI.MediaComponent;
import net.landerio.fivefish.common.arclight.ArclightAPI.MediaComponentLanguage;
import net.landerio.fivefish.common.arclight.ArclightAPI.MediaDownloadFile;
import net.landerio.fivefish.common.arclight.ArclightAPI.MediaLanguage;
import net.landerio.fivefish.common.arclight.ArclightAPI.MediaSubType;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.Downloadable.DownloadableFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class JFVideoDetailActivity extends ActivityBase {
	
	private final static String LOG_TAG = "JFVideoDetailActivity";

	/**
	 * True only between onResume and onPause. The task callbacks, the broadcast receivers and the
	 * delayed runnable in displayData check it and do nothing while it is false, so no late
	 * callback touches the views of a paused screen.
	 */
	private boolean mIsRunning;

    private ListView mListView;
    private ScrollView mScrollView;
    /**
     * Sentinel meaning "no saved position", stored whenever the scroll view sat at the top. Adding
     * the list view's small top offset to it in displayData still gives a large negative target,
     * and ScrollView.smoothScrollTo clamps that to the top.
     */
    private int mScrollPosToRestore = Integer.MIN_VALUE+1;

	private ImageView mProgramImage;
	private ProgressBar mProgressIndicator;

    private FrameLayout mDownloadButton;
    private ImageView mDownloadButtonIcon;
	private ImageView mPlayButton;
    private TextView mCannotBePlayedTextView;
	
	private Dialog mDeleteProgramDialog;
	/**
	 * Set once the delete confirmation is shown, and cleared only by its yes, cancel or back
	 * handlers. onPause dismisses the dialog without clearing the flag, so the flag is saved with
	 * the instance state and displayData reopens the dialog after the screen comes back.
	 */
	private boolean mDeleteProgramDialogIsToBeShown;
	private AlertDialog mDownloadChoiceDialog;
	/**
	 * Same pattern as the delete flag: set when the quality dialog opens and cleared by OK, Cancel
	 * or back. onPause leaves it true, so the dialog is reopened with mDownloadChoice preselected.
	 */
	private boolean mDownloadChoiceDialogIsShown;
	/**
	 * Row index within the dialog's filtered list, not an index into the component's download
	 * files; mChoiceIndexes translates it.
	 */
	private int mDownloadChoice;
	/**
	 * Maps each dialog row to the index of its download file, because files with a size of zero
	 * are left out of the dialog.
	 */
	private ArrayList<Integer> mChoiceIndexes;

    private DownloadProgressReceiver mDownloadProgressReceiver;
    private DownloadStatusReceiver mDownloadStatusReceiver;
    /**
     * Last status reported for this program by the download service broadcasts.
     * isDownloadInProgress reads it, and DownloadStatusReceiver resets it to None when the program
     * is no longer listed.
     */
    private Downloadable.Status mDownloadStatus = Downloadable.Status.None;
    private DownloadProgramCompleteReceiver mDownloadProgramCompleteReceiver;

	private TextView mRetrievingDataTextView;
	
	/**
	 * Started in onResume, and cancelled and cleared in onPause; the task also clears it when it
	 * finishes or is cancelled.
	 */
	private LoadDataTask mLoadDataTask;

    /**
     * Parsed from the intent in processExtraData. Together with mJfMediaLanguageId it forms the
     * program id that names the video file, the metadata file, the thumbnail and the response
     * cache zip.
     */
    private String mJfMediaComponentId;
    private int mJfMediaLanguageId;
    /**
     * Optional id passed on to child screens, downloads and the language preference lists; it
     * stays null when the intent has no such extra.
     */
    private String mGrnLanguageId;

    /**
     * Built in onCreate with the user's requested language and passed to every request builder and
     * to the cache key encoding.
     */
    private ArclightAPI.ServerInfo mServerInfo;
    
    /**
     * In-memory response cache keyed by request URL and shared by every instance of this screen;
     * getURLResponseAsString checks it before the disk cache.
     */
    private static LruCache<String, String> sServerResponses;
	static {
	    // A budget of 1,048,576 units. Because sizeOf below counts characters, the cache holds
	    // about one million characters of response text rather than one MiB of bytes.
	    final int maxMemory = 1024 * 1024; // Use 1MiB of memory

        sServerResponses = new LruCache<String, String>(maxMemory) {
            /**
             * Measure item size in characters.
             **/
	        @Override
	        protected int sizeOf(String key, String value) {
	            return value.length();
	        }
	    };
	}
	
	/**
	 * The loaded records below are replaced only on the UI thread, by onPostExecute or
	 * loadGlobalDataFromMetadata. They are null until one of those succeeds, and the menu, button
	 * and receiver code tests for that null before using them.
	 */
	private MediaComponent mMediaComponent;
	private MediaLanguage mMediaLanguage;
	private MediaComponentLanguage mMediaComponentLanguage;
	private ArrayList<MediaComponent> mContainedMediaComponents = new ArrayList<MediaComponent>();
	/**
	 * Parallel to mContainedMediaComponents: entry i tells whether child i is downloaded, and the
	 * list adapter reads both lists by the same position.
	 */
	private ArrayList<Boolean> mMediaComponentDownloaded = new ArrayList<Boolean>();

    @Override
    protected void onCreate(Bundle arg0) {
        Log.d(LOG_TAG, "onCreate"); 
        
        setLeftDrawerFeatureEnabled(getIntent().getBooleanExtra("download", false));
        
        super.onCreate(arg0);
        
        // The content frame is looked up only after super.onCreate, and this screen's layout is
        // inflated into it instead of being set with setContentView.
        FrameLayout layout = (FrameLayout) findViewById(R.id.acb_content_frame);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.activity_jf_video_detail, layout); 

    	mListView = findViewById(R.id.jfVideoDetail_lvVideoComponents);
    	mScrollView = findViewById(R.id.jfVideoDetail_scrollView);
    	mProgramImage = findViewById(R.id.jfVideoDetail_ivProgramImage);
    	mProgressIndicator = findViewById(R.id.jfVideoDetail_pbWorking);
    	// Until loading ends, the placeholder still and the spinner are shown and the play,
    	// download and notice views stay hidden; displayVideoStillUrl and
    	// updateProgramButtonStates change them later.
    	mProgramImage.setImageResource(R.drawable.video_still_placeholder);
    	mProgramImage.setVisibility(View.VISIBLE);
    	mProgressIndicator.setVisibility(View.VISIBLE);
        mPlayButton = findViewById(R.id.jfVideoDetail_ImageButtonPlay);
        mPlayButton.setVisibility(View.GONE);
        mDownloadButton = findViewById(R.id.jfVideoDetail_FrameLayoutDownload);
        mDownloadButton.setVisibility(View.GONE);
        mDownloadButtonIcon = findViewById(R.id.jfVideoDetail_ImageViewDownload);
        mCannotBePlayedTextView = findViewById(R.id.jfVideoDetail_tvCannotBePlayed);
        mCannotBePlayedTextView.setVisibility(View.GONE);
        mRetrievingDataTextView = findViewById(R.id.jfVideoDetail_tvRetrievingData);
        mRetrievingDataTextView.setVisibility(View.GONE);

        // The language tag is lowercased with Locale.US, so the result does not depend on
        // device-locale case rules such as the Turkish dotted and dotless i.
        mServerInfo = new ArclightAPI.ServerInfo("https://api.arclight.org/", "v2/", "YOUR_ARCLIGHT_API_KEY", UserPreferencesV2.getInstance().getUserRequestedLocale().getLanguage().toLowerCase(Locale.US));
        
        // The ids are read here, before onResume starts LoadDataTask, which uses them in every
        // request.
        processExtraData();
	}
    
    /**
     * Fills the three id fields from the launch intent; when both forms are present, a combined
     * ProgramId extra takes precedence over the separate extras.
     */
    private void processExtraData() {
    	
    	// The IDs come either combined in a program ID or as separate extras
    	
		if (getIntent().hasExtra("ProgramId")) {
			
	        String jfProgramId = getIntent().getStringExtra("ProgramId");
	        
	        // For example "abc$529" gives component "abc" and language 529. A malformed id gives a
	        // null component id or language 0, as the parsing helpers near the end of the class
	        // show.
	        mJfMediaLanguageId = getLanguageIdFromJfVideoProgramId(jfProgramId);
            mJfMediaComponentId = getComponentIdFromJfVideoProgramId(jfProgramId);
			
		} else {
			
	        // A missing language extra defaults to 0, the same value the id parser returns on
	        // failure.
	        mJfMediaLanguageId = getIntent().getIntExtra("MediaLanguageId", 0);
            mJfMediaComponentId = getIntent().getStringExtra("MediaComponentId");
			
		}

        mGrnLanguageId = getIntent().getStringExtra("GrnLanguageId");
        
        Log.d(LOG_TAG, "JFComponent: " + mJfMediaComponentId);
        Log.d(LOG_TAG, "JFLanguage : " + mJfMediaLanguageId);
        Log.d(LOG_TAG, "GRNLanguage: " + (mGrnLanguageId == null ? "null" : mGrnLanguageId));

    }
	
	@Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause"); 
        super.onPause();

        // The three receivers are created and registered in every onResume, so each pause
        // unregisters exactly the instances that the matching resume registered.
        if (mDownloadProgressReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadProgressReceiver);
        if (mDownloadStatusReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStatusReceiver);
        if (mDownloadProgramCompleteReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadProgramCompleteReceiver);

        // A running load is cancelled because onResume always starts a fresh task; onPostExecute
        // would also ignore its results while mIsRunning is false.
        if (mLoadDataTask != null) {
        	if (mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED)
        		mLoadDataTask.cancel(true);
        	mLoadDataTask = null;
        }

        // The dialog is dismissed without touching mDeleteProgramDialogIsToBeShown, so a
        // confirmation open at pause time is reopened after resume or recreation.
        if (mDeleteProgramDialog != null) {
        	if (mDeleteProgramDialog.isShowing())
        		mDeleteProgramDialog.dismiss();
        	mDeleteProgramDialog = null;
        }

        // The quality dialog is handled the same way: mDownloadChoiceDialogIsShown and
        // mDownloadChoice survive, so the user's pending selection comes back.
        if (mDownloadChoiceDialog != null) {
        	if (mDownloadChoiceDialog.isShowing())
        		mDownloadChoiceDialog.dismiss();
        	mDownloadChoiceDialog = null;
        }

    	mIsRunning = false;
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume"); 
        super.onResume();

    	// Set before the task starts so its progress and result callbacks are accepted.
    	mIsRunning = true;
    	
    	mLoadDataTask = null;
    	
    	// Placeholders stay in the action bar until the task publishes the title and the language
    	// name.
    	getSupportActionBar().setTitle("...");
    	getSupportActionBar().setSubtitle("...");
        
        mLoadDataTask = new LoadDataTask();
        mLoadDataTask.executeConcurrently();

		// Each receiver listens for one download service action: per-program progress percentages,
		// status lists and program completion.
		mDownloadProgressReceiver = new DownloadProgressReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(
			mDownloadProgressReceiver,
			new IntentFilter("net.landerio.fivefishv2.downloadservice.PROGRESS"));
		
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(
			mDownloadStatusReceiver,
			new IntentFilter("net.landerio.fivefishv2.downloadservice.STATUS"));

		mDownloadProgramCompleteReceiver = new DownloadProgramCompleteReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(
			mDownloadProgramCompleteReceiver,
			new IntentFilter("net.landerio.fivefishv2.downloadservice.PROGRAM_COMPLETE"));
		
		// Requests the current status at once, so that DownloadStatusReceiver can set
		// mDownloadStatus and the buttons can reflect a download that is already running when the
		// screen opens.
		sendDownloadStatusRequest();

		// In landscape the still takes half the display width, and its height is that width
		// divided by 2.1 but at least 160dp. For a display 2000 px wide the still is 1000 px wide
		// and max(476 px, 160dp in pixels) high.
		if (deviceIsInLandscapeMode()) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mProgramImage.getLayoutParams();
			params.width = (int)((double) getWindowManager().getDefaultDisplay().getWidth() / 2.0);
			params.height = Math.max((int)((double) params.width / 2.1), (int)PixelUtils.convertDpToPixel(160));
			mProgramImage.setLayoutParams(params);
			
		}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	Log.d(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        
        // These values were written by onSaveInstanceState. They are read here and applied later,
        // when displayData's delayed runnable runs.
        mDeleteProgramDialogIsToBeShown = savedInstanceState.getBoolean("DeleteProgramDialogIsToBeShown", false);
        mDownloadChoiceDialogIsShown = savedInstanceState.getBoolean("DownloadChoiceDialogIsShown");
        mDownloadChoice = savedInstanceState.getInt("DownloadChoice");
        mMoreButtonUsed = savedInstanceState.getBoolean("MoreButtonUsed");
        // A missing key falls back to the same sentinel used for "scrolled to the top".
        mScrollPosToRestore = savedInstanceState.getInt("ScrollPos", Integer.MIN_VALUE+1);
        
        Log.d(LOG_TAG, "ScrollPos=" + mScrollPosToRestore);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        
        outState.putBoolean("DeleteProgramDialogIsToBeShown", mDeleteProgramDialogIsToBeShown);
        outState.putBoolean("DownloadChoiceDialogIsShown", mDownloadChoiceDialogIsShown);
        outState.putInt("DownloadChoice", mDownloadChoice);
        outState.putBoolean("MoreButtonUsed", mMoreButtonUsed);

        // The list view's top is its offset inside the scroll view, below the header content.
        int listViewOffsetAbsYPosInScrollView = mListView.getTop();
        Log.d(LOG_TAG, "header height = " + listViewOffsetAbsYPosInScrollView);
        
        // The position is stored relative to the list view, so a header of a different height
        // after recreation does not shift the list. For example, scrollY 900 with a list top of
        // 600 stores 300, and if the list later starts at 650 the restore scrolls to 950; scrollY
        // 0 stores the sentinel instead.
        mScrollPosToRestore = mScrollView.getScrollY() == 0 ? Integer.MIN_VALUE+1 : (mScrollView.getScrollY() - listViewOffsetAbsYPosInScrollView);
        outState.putInt("ScrollPos", mScrollPosToRestore);
        Log.d(LOG_TAG, "ScrollPos=" + mScrollPosToRestore);
    }
    
    /**
     * Fills every view from the loaded records, rebuilds the child list and its height, then
     * restores the scroll position and, when showDelayedDialogs is true, reopens saved dialogs.
     * onPostExecute passes true, while the delete and download-complete paths pass false.
     */
    private void displayData(boolean showDelayedDialogs) {
    	
    	// This method could be running because either
    	// - "retrieve data" AsyncTask has returned, or
    	// - "download complete" broadcast message has been received.
    	// The challenge there is that if we are being resumed and a dialog
    	// is open, this method could be called before the dialog has been
    	// recreated. So delay the call and check (in a runnable) only after
    	// the dialog has had time to be recreated.

    	getSupportActionBar().setTitle(mMediaComponent.getTitle());
    	getSupportActionBar().setSubtitle(mMediaLanguage.getName());

        setDescriptionForProgram(mMediaComponent.getLongDescription());
        displayComponentTypeText(getComponentTypeText(mMediaComponent.getSubType()));

        // Nonzero only when the file on disk is within 0.5% of one of the listed download sizes;
        // the value also feeds the size line below.
        int f = getFileSizeIfFullyDownloaded();
        
        TextView durationFooterTextView = findViewById(R.id.jfVideoDetail_tvDuration);
        // A zero length leaves the whole footer empty, including the size line.
        if (mMediaComponentLanguage.getLengthInMilliseconds() == 0) {
        	durationFooterTextView.setText("");
        } else {
        	String mb = "";
        	if (f > 0) {
        		// The size is shown in MiB; for example, 52,428,800 bytes / 1,048,576 gives 50.0.
        		mb = "\n" + String.format(Locale.getDefault(), getString(R.string.header_program_size), ((double)f) / (1024 * 1024));
        	} else if (getDownloadedJfFileForThisComponent() != null) {
        		f = (int)getDownloadedJfFileForThisComponent().length();
        		mb = "\n" + String.format(Locale.getDefault(), getString(R.string.header_program_size2), ((double)f) / (1024 * 1024));
        	}
        	
        	// Under two minutes the length is rounded to whole seconds; for example, 119,400 ms
        	// gives (119,400 + 500) / 1000 = 119.
        	if (mMediaComponentLanguage.getLengthInMilliseconds() < 120000) {
        		int seconds = (mMediaComponentLanguage.getLengthInMilliseconds() + 500) / 1000;
        		durationFooterTextView.setText(String.format(getString(R.string.jf_video_length2), seconds, mb));
        	} else {
        		// From 120,000 ms on, the length is rounded to the nearest minute: 149,999 ms
        		// gives 2 and 150,000 ms gives 3.
        		int minutes = (mMediaComponentLanguage.getLengthInMilliseconds() + 30000) / 60000;
        		durationFooterTextView.setText(String.format(getString(R.string.jf_video_length), minutes, mb));
        	}
        }
        
        // Without image URLs, displayVideoStillUrl(null) hides the still and removes the spinner.
        if (mMediaComponent.getImageUrls() != null) {
        	displayVideoStillUrl(mMediaComponent.getImageUrls().get(ImageUrlType.MobileCinematicHigh));
        } else {
        	displayVideoStillUrl(null);
        }
        
        // Button states depend on the records just displayed and on the file on disk, so they are
        // refreshed on every display.
        updateProgramButtonStates();
        
        // The adapter is rebuilt around the current child and flag lists on every call.
        final VideoComponentListAdapter adapter = new VideoComponentListAdapter(this, mContainedMediaComponents, mMediaComponentDownloaded);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Tapping a child opens another instance of this screen for that child in the same
				// media language, and the optional language id is passed along.
				MediaComponent mediaComponent = adapter.getItem(arg2);
				Intent intent = new Intent(JFVideoDetailActivity.this, JFVideoDetailActivity.class);        				
				intent.putExtra("MediaComponentId", mediaComponent.getMediaComponentId());
		        intent.putExtra("MediaLanguageId", mJfMediaLanguageId);
		        if (mGrnLanguageId != null)
		        	intent.putExtra("GrnLanguageId", mGrnLanguageId);
		        startActivity(intent);
		        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}});
        resizeListView();
        
        // Trying to apply scroll position before resizing
        // list view results in indeterminate final position,
        // so we now need to delay the application of the
        // scroll position restore. This is done by posting
        // a runnable.
		final int pos = mScrollPosToRestore;
		// The 250 ms delay lets resizeListView's runnable, posted earlier, run first. pos is
		// copied when displayData runs, so the runnable restores the position saved at that time.
		mScrollView.postDelayed(new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	// The activity may have paused during the delay; in that case neither scrolling
		    	// nor dialogs are applied.
		    	if (!mIsRunning)
		    		return;
		    	
		    	// Converts the saved list-relative offset back to an absolute scroll position.
		    	int absPos = mListView.getTop() + pos;
		    	
				mScrollView.smoothScrollTo(0, absPos);
		        Log.d(LOG_TAG, "Runnable: restore pos=" + absPos);
		    	
		       	// Only one dialog is reopened, and the quality dialog takes priority. The delete
		       	// flag is cleared first because askAndThenDeleteProgram sets it again.
		       	if (showDelayedDialogs) {
	        		if (mDownloadChoiceDialogIsShown) {
	        			showDownloadChoiceDialog(mDownloadChoice);
	        		}
	        		else if (mDeleteProgramDialogIsToBeShown) {
	        			mDeleteProgramDialogIsToBeShown = false;
	        			askAndThenDeleteProgram();
	        		}
	        	}
		    }
		}, 250);
		
    }

    /**
     * Maps the API sub type to a localized label; any value not listed, including Other, gets the
     * generic label.
     */
    private String getComponentTypeText(MediaSubType type) {
		switch (type) {
		case Collection:
			return getString(R.string.media_sub_type_collection);
		case Episode:
			return getString(R.string.media_sub_type_episode);
		case FeatureFilm:
			return getString(R.string.media_sub_type_feature_film);
		case Series:
			return getString(R.string.media_sub_type_series);
		case ShortFilm:
			return getString(R.string.media_sub_type_short_film);
		case Segment:
			return getString(R.string.media_sub_type_segment);
		default:
			return getString(R.string.media_sub_type_other);
		}
	}

	private void displayComponentTypeText(String s) {
		TextView subTypeTextView = findViewById(R.id.jfVideoDetail_tvVideoComponentType);
		subTypeTextView.setText(s);
	}
    
    /**
     * Shows the still from the thumbnail cached on disk when one exists, otherwise from the given
     * URL through the image loader. A null URL hides the image view, and the loading spinner is
     * hidden in every case.
     */
    private void displayVideoStillUrl(final String videoStillUrl) {
    	
    	if (videoStillUrl != null) {
    		Log.d(LOG_TAG, "videoStillUrl: " + NetworkHelper.getLogCatURLString(videoStillUrl));
    		
    		ImageLoader imageLoader = ImageLoader.getInstance();
    		// The thumbnail is kept in the ApiCache folder beside the response zip and named after
    		// the program id, for example abc$529.jpg.
    		String jfProgramId = JFVideoDetailActivity.createJfProgramId(mJfMediaComponentId, mJfMediaLanguageId);
            String fileName = FileLayoutCreator.createVideoPath() + "ApiCache";
            final String fullThumbnailFileName = fileName + "/" + jfProgramId + ".jpg";
            
            String url;
    		if (new File(fullThumbnailFileName).exists())
    			url = "file://" + fullThumbnailFileName;
    		else
    			url = videoStillUrl;
    		
    		Log.d(LOG_TAG, "load thumbnail from URL:" + NetworkHelper.getLogCatURLString(url));
    		imageLoader.displayImage(url, mProgramImage, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
	
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
					// When the given URL starts with http, the loaded bitmap is also written to
					// the thumbnail path, so a later visit can load it from the file.
					if (videoStillUrl.startsWith("http")) {					
						
						// If we've just downloaded a new thumbnail, save it to disk on a
						// background thread.
						
						final Bitmap clonedImage = loadedImage.copy(loadedImage.getConfig(), true); 
	
						// A mutable copy is encoded on a background-priority thread, which keeps
						// the JPEG compression and disk I/O off the UI thread.
						Thread t = new Thread()
						{
		                    @Override
		                    public void run()
		                    {
		                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		                        Log.d(LOG_TAG, "save thumbnail to:" + fullThumbnailFileName);
		                        saveBitmapAsJpeg(clonedImage, fullThumbnailFileName);
		                    }
		                };
		                
		                t.start();
						
					}
				}
	
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					// A null reason is ignored; any other failure is only logged.
					if (arg2 == null)
						return;
					
		            Log.w(LOG_TAG, "ImageLoader failed: URI=" + arg0 + ", reason: " + arg2);
				}
	
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}});
    		mProgramImage.setVisibility(View.VISIBLE);
    		
    	} else	{
    		mProgramImage.setVisibility(View.GONE);
    	}
    	
    	// The spinner is hidden in both branches, so it disappears even when there is no image.
    	mProgressIndicator.setVisibility(View.GONE);
    	
    }
    
	/**
	 * Writes the bitmap as a JPEG at quality 50. Any failure is only printed, and the stream is
	 * closed whether or not the write succeeded.
	 */
	private static void saveBitmapAsJpeg(Bitmap bitmap, String fullFileName) {
		
		FileOutputStream out = null;

		try {
		    out = new FileOutputStream(fullFileName);
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out); 
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    try {
		    	if (out != null)
		    		out.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		
	}

	/**
	 * Shows the description in full. After the first layout, text longer than three lines is
	 * collapsed to two ellipsized lines with a "more" view, unless the user has already expanded
	 * it.
	 */
	private void setDescriptionForProgram(String text) {
    	final TextView tv = findViewById(R.id.jfVideoDetail_tvVideoComponentLongDescription);
    	// Lines are unlimited before setText, so the first layout measures the real line count
    	// that the listener reads.
    	tv.setMaxLines(9999);
    	tv.setEllipsize(null);
        
		Utility.setGravityForLocale(tv);

        ViewTreeObserver vto = tv.getViewTreeObserver();  
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{  
		    @SuppressLint("NewApi")
			@Override  
		    public void onGlobalLayout() { 
		        Log.d(LOG_TAG, "GlobalLayoutListener fires");

                ViewTreeObserver obs = tv.getViewTreeObserver();
                // The listener removes itself, so it acts only on the first layout after this
                // call; each call adds a new listener.
                obs.removeOnGlobalLayoutListener(this);
		        	        	
		    	// numLines is captured for the click handler, which restores the full height; for
		    	// example, a 7-line text collapses to 2 lines and expands back to exactly 7.
		    	final int numLines = tv.getLineCount();
		        // mMoreButtonUsed is saved with the instance state, so text the user expanded
		        // stays expanded after recreation. A text of exactly three lines is left in full.
		        if (numLines > 3 && !mMoreButtonUsed) {
		        	tv.setLines(2);
		        	tv.setMaxLines(2);
		        	tv.setEllipsize(TruncateAt.END);
		        	
		        	OnClickListener listener = new OnClickListener()
		        	{
						@Override
						public void onClick(View arg0) {
							TextView tv2 = findViewById(R.id.jfVideoDetail_tvVideoComponentLongDescription);
							TextView moreTextView = findViewById(R.id.jfVideoDetail_tvMore);
					    	// The null checks guard against the views being gone when the click
					    	// arrives.
					    	if (tv2 != null && moreTextView != null) {
					    		tv2.setEllipsize(null);
					    		tv2.setMaxLines(9999);
					    		tv2.setLines(numLines);
					    		moreTextView.setVisibility(View.GONE);
					    		mMoreButtonUsed = true;
					    	}
						}
		        		
		        	};
		        	
		        	TextView moreTextView = findViewById(R.id.jfVideoDetail_tvMore);
		        	// Tapping either the description or the "more" view expands the text.
		        	tv.setOnClickListener(listener);
		        	moreTextView.setOnClickListener(listener);			        	
		        	moreTextView.setVisibility(View.VISIBLE);
		        }
		    }
		});
		
		// Hidden before setText, so the "more" view reappears only if the listener collapses the
		// text.
		TextView moreTextView = findViewById(R.id.jfVideoDetail_tvMore);
		moreTextView.setVisibility(View.GONE);

    	tv.setText(text);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	onCreateOptionsMenuHelper(menu, R.menu.jf_video_detail_options_menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Falls through to the base class when the menu does not contain this screen's items, for
    	// example before onCreateOptionsMenu has added them.
    	if (menu == null || menu.findItem(R.id.menu_jf_video_detail_delete) == null)
    		return super.onPrepareOptionsMenu(menu);
    	
    	boolean canAddToHomeScreen = Utility.canAddShortcutToHomeScreen(getApplicationContext());
    	
    	// Until the component-language record is loaded, the else branch hides every item.
    	if (mMediaComponentLanguage != null) {
        	boolean haveDownload = getFileSizeIfFullyDownloaded() > 0;
        	boolean isDownloading = isDownloadInProgress();
        	// Delete is offered only when a file on disk matches a listed size within 0.5%.
        	boolean canBeDeleted = haveDownload;
            menu.findItem(R.id.menu_jf_video_detail_home).setVisible(canAddToHomeScreen).setEnabled(canAddToHomeScreen);
            menu.findItem(R.id.menu_jf_video_detail_cancel).setVisible(isDownloading).setEnabled(isDownloading);
            menu.findItem(R.id.menu_jf_video_detail_delete).setVisible(canBeDeleted).setEnabled(canBeDeleted);

            boolean shareMenuItemVisible;
    		// All three share items depend on the share URL alone.
    		if (mMediaComponentLanguage.getShareUrl() != null)
    			shareMenuItemVisible = true;
    		else
    			shareMenuItemVisible = false;

            menu.findItem(R.id.menu_jf_video_detail_share).setVisible(shareMenuItemVisible).setEnabled(shareMenuItemVisible);
            menu.findItem(R.id.menu_jf_video_detail_share_as_link).setVisible(shareMenuItemVisible).setEnabled(shareMenuItemVisible);
            menu.findItem(R.id.menu_jf_video_detail_copy_link).setVisible(shareMenuItemVisible).setEnabled(shareMenuItemVisible);

    	} else {
            menu.findItem(R.id.menu_jf_video_detail_home).setVisible(false).setEnabled(false);
            menu.findItem(R.id.menu_jf_video_detail_cancel).setVisible(false).setEnabled(false);
            menu.findItem(R.id.menu_jf_video_detail_delete).setVisible(false).setEnabled(false);
            menu.findItem(R.id.menu_jf_video_detail_share).setVisible(false).setEnabled(false);
            menu.findItem(R.id.menu_jf_video_detail_share_as_link).setVisible(false).setEnabled(false);
            menu.findItem(R.id.menu_jf_video_detail_copy_link).setVisible(false).setEnabled(false);

    	}
    	
		return super.onPrepareOptionsMenu(menu);
		
	}

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
    	
    	// Items not handled here, including the plain share item, go to the base class.
    	switch (item.getItemId()) {

    	case R.id.menu_jf_video_detail_home:
			addToHomeScreen(mMediaComponent, mMediaLanguage);
			return true;

    	case R.id.menu_jf_video_detail_cancel:
			cancelDownload();
			return true;

    	case R.id.menu_jf_video_detail_delete:
			askAndThenDeleteProgram();
			return true;

    	case R.id.menu_jf_video_detail_share_as_link:
			doShareProgramAsLink();
			return true;

    	case R.id.menu_jf_video_detail_copy_link:
			doShareProgramAsCopyLink();
			return true;

    	}

    	return super.onOptionsItemSelected(item);
    	
    }

	/**
	 * Creates a pinned shortcut whose intent opens this program through a deep-link URI built from
	 * the program id. Its icon is a circle cut from the category picture when that picture can be
	 * loaded.
	 */
	public static void addToHomeScreen(final MediaComponent mediaComponent, final MediaLanguage mediaLanguage) {
		
		final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
	    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // NEW_TASK and CLEAR_TOP start the target in a task of its own and clear any activities
	    // above an existing instance.
	    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    
	    String jfProgramId = JFVideoDetailActivity.createJfProgramId(mediaComponent.getMediaComponentId(), mediaLanguage.getLanguageId());
	    shortcutIntent.setData(Uri.parse("5fish://deeplink/jesusfilm/" + jfProgramId));
		// Setting the package keeps the view intent inside this app instead of offering it to
		// other handlers.
		shortcutIntent.setPackage(FivefishV2Application.getInstance().getApplicationContext().getPackageName());

        String title = mediaComponent.getTitle() + " - " + mediaLanguage.getName();
        String shorttitle = mediaComponent.getTitle();
        
        // The shortcut id is a fixed prefix plus the program id, so adding the same component and
        // language twice reuses the same id.
        String homeScreenId = "jesusfilm:" + jfProgramId;
		
		// Create the graphic to associate with this shortcut icon.
		
		String pictureName = getPictureNameForCategoryOfMediaComponent(mediaComponent.getMediaComponentId());
		// The picture name comes from the local database and falls back to a default file name; a
		// null bitmap passes a null icon to the helper.
		Bitmap bitmap = ProgramCommon.getProgramOrTrackImageBitmap(FivefishV2Application.getInstance().getApplicationContext(), null, null, pictureName);
		
		if (bitmap != null)
			bitmap = Utility.makeTransparentCircleFromSquareBitmap(bitmap);

		IconCompat icon = null;
		if (bitmap != null) {
        	Log.d(LOG_TAG, "BitMap getConfig="       + bitmap.getConfig().name());
        	Log.d(LOG_TAG, "BitMap getDensity="      + bitmap.getDensity());
        	Log.d(LOG_TAG, "BitMap getHeight="       + bitmap.getHeight());
        	Log.d(LOG_TAG, "BitMap getWidth="        + bitmap.getWidth());
        	Log.d(LOG_TAG, "BitMap getByteCount="    + bitmap.getByteCount());
			icon = IconCompat.createWithBitmap(bitmap);
		}

        Utility.addShortcutToHomeScreen(FivefishV2Application.getInstance().getApplicationContext(), homeScreenId, shortcutIntent, shorttitle, title, icon);

	}
    
    /**
     * Stops this program's download if the download list has it, tells the user, and requests a
     * fresh status so that DownloadStatusReceiver can update mDownloadStatus.
     */
    private void cancelDownload() {
        ArrayList<String> jfProgramIds = new ArrayList<String>();
        jfProgramIds.add(createJfProgramId(mJfMediaComponentId, mJfMediaLanguageId));
        ProgramCommon.stopDownloadIfProgramInList(jfProgramIds);
        Toast.makeText(this, R.string.download_cancel_performed_toast, Toast.LENGTH_LONG).show();
        // The buttons are refreshed now with the old status, and again when the status answer
        // arrives.
        updateProgramButtonStates();
        sendDownloadStatusRequest();
    }

    private void doDeleteVideo() {
    	File file = getFileForThisComponent();
    	if (file.exists()) {
    		// When the delete fails the metadata file is kept, so the offline fallback can still
    		// find it.
    		if (!file.delete()) {
    			Toast.makeText(this, getString(R.string.header_program_delete_failed), Toast.LENGTH_SHORT).show();
    		} else {
    			// The metadata is removed only after the video file is gone.
    			deleteMetadataForDownloadFile(file.getPath());
    		}
    	}
    	// Redisplays without reopening saved dialogs and rebuilds the menu, so Delete disappears.
    	displayData(false);
    	supportInvalidateOptionsMenu();
    }
    
    /**
     * The first listed quality is preselected.
     */
    private void doDownload() {
    	// Show the video selection dialog
    	
    	showDownloadChoiceDialog(0);
    }
    
    /**
     * The program data for sharing carries the title, the fixed dummy program id, the language
     * name and the component and language ids, with zeros and empty strings in the remaining
     * fields.
     */
    private void doShareProgramAsCopyLink() {
    	ProgramCommon.shareProgramAsCopyLink(
    		this,
    		new ProgramDataType(
    			mMediaComponent.getTitle(),
    			makeDummyProgramId(),
				0, "", "", mMediaLanguage.getName(), "0",
				mMediaComponent.getMediaComponentId(),
				mJfMediaLanguageId,
				0),
    		mMediaComponentLanguage
    	);
    }
    
    /**
     * The same program data as in the copy-link variant, handed to the link-sharing helper.
     */
    private void doShareProgramAsLink() {
    	ProgramCommon.shareProgramAsLink(
    		this,
    		new ProgramDataType(
    			mMediaComponent.getTitle(),
    			makeDummyProgramId(),
				0, "", "", mMediaLanguage.getName(), "0",
				mMediaComponent.getMediaComponentId(),
				mJfMediaLanguageId,
				0),
    		mMediaComponentLanguage
       	);
    }

    /**
     * Lists every download file with a known size as a single-choice row, labelled with width,
     * height and size in MiB, or with the file key and size when the dimensions are missing. For
     * file sizes 0, 50 MiB and 200 MiB, the dialog has two rows and mChoiceIndexes is [1, 2].
     */
    private void showDownloadChoiceDialog(int defaultIndex) {
    	
    	ArrayList<String> choicesList = new ArrayList<String>();
    	mChoiceIndexes = new ArrayList<Integer>();
    	for (int i = 0; i < mMediaComponentLanguage.getNumDownloadFiles(); ++i) {
    		MediaDownloadFile downloadFile = mMediaComponentLanguage.getDownloadFile(i);
    		if (downloadFile.getSize() > 0) {
    			String str;
    			if (downloadFile.getWidth() > 0 && downloadFile.getHeight() > 0) {
    				str = String.format(Locale.getDefault(), getString(R.string.jf_video_download_dialog_format_size), downloadFile.getWidth(), downloadFile.getHeight(), (double)downloadFile.getSize() * (double)1.0 / (1024.0 * 1024.0));
    			} else {
    				str = String.format(Locale.getDefault(), getString(R.string.jf_video_download_dialog_format_quality), downloadFile.getKey(), (double)downloadFile.getSize() * (double)1.0 / (1024.0 * 1024.0));
    			}
    			choicesList.add(str);
    			mChoiceIndexes.add(i);
    		}
    	}
    	
    	// defaultIndex is a dialog row: 0 for a new download, or the saved row when the dialog is
    	// reopened.
    	mDownloadChoice = defaultIndex;
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.jf_video_download_dialog_title));
        
        builder.setSingleChoiceItems(
        	choicesList.toArray(new String[choicesList.size()]),
        	mDownloadChoice,
    		new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			    	  // Each tap stores the row at once, so a pause before OK still saves the
			    	  // pending choice.
			    	  mDownloadChoice = which;
			      }
			    });
        
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	// The row is mapped back through mChoiceIndexes to the file's real index, whose
            	// URL, key and size start the download.
            	int index = mChoiceIndexes.get(mDownloadChoice);
            	MediaDownloadFile downloadFile = mMediaComponentLanguage.getDownloadFile(index);
            	commenceDownload(downloadFile.getUrl(), downloadFile.getKey(), downloadFile.getSize());
            	mDownloadChoiceDialogIsShown = false;
            	mDownloadChoiceDialog = null;
            	dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	mDownloadChoiceDialogIsShown = false;
            	mDownloadChoiceDialog = null;
            	dialog.dismiss();
            }   
        });
        
        // Back or an outside tap clears the state without downloading. A dismiss in onPause does
        // not call this listener, so the flag is kept.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        	
			@Override
			public void onCancel(DialogInterface arg0) {
            	mDownloadChoiceDialogIsShown = false;
            	mDownloadChoiceDialog = null;
			}
        });

    	// The flag is set after show, so a dialog reopened from displayData stays marked until a
    	// button or cancel clears it.
    	mDownloadChoiceDialog = builder.show();
    	mDownloadChoiceDialogIsShown = true;
		
	}
    
    /**
     * Only the destination path of the download the factory builds for this program id is used;
     * the file at that path may not exist.
     */
    private static File getFileForComponent(String componentId, int languageId) {
        String programId = JFVideoDetailActivity.createJfProgramId(componentId, languageId);
        Downloadable video = DownloadableFactory.videoFileForJfProgram(programId, "", "", 0);
        String fileName = video.getDestinationFilePath();
        File file = new File(fileName);
        
        return file;
    }

    private File getFileForThisComponent() {
    	return getFileForComponent(mJfMediaComponentId, mJfMediaLanguageId);
    }
    
    private int getFileSizeIfFullyDownloaded() {
    	return getFileSizeIfFullyDownloaded(getFileForThisComponent());
    }
    
    /**
     * Returns the file length when it lies within 0.5% of any listed download size, and 0
     * otherwise; a missing file or a list with no sizes gives 0. For an expected 100,000,000
     * bytes, a 99,600,000-byte file differs by 400,000, below the 500,000 limit, and is accepted.
     */
    private int getFileSizeIfFullyDownloaded(File file) {
    	if (file.exists()) {
    		long fileSize = file.length();

    		for (int i = 0; i < mMediaComponentLanguage.getNumDownloadFiles(); ++i) {
		    	MediaDownloadFile downloadFile = mMediaComponentLanguage.getDownloadFile(i);
		    	if (downloadFile.getSize() > 0) {
		    		long diff = Math.abs(downloadFile.getSize()  - fileSize);
		    		if (diff < 0.005F * downloadFile.getSize()) {
		    		    if (diff != 0)
		    		        Log.i(LOG_TAG, "downloadFile.getSize()=" + downloadFile.getSize() + ", fileSize=" + fileSize);
		    			return (int) fileSize;
		    		}
		    	}
    		}
    	}
    	return 0;
    }

    private File getDownloadedJfFileForComponent(String componentId, int languageId, boolean matchFileSize) {
        
        String fileName = SystemInfoHelper.getExternalStoragePathMain() + "/Android/data/com.jesusfilmmedia.android.jesusfilm/files/videos/jfm_video_" + componentId + "_" + languageId + ".mp4";
        
    	File file = new File(fileName);
    	if (matchFileSize && mMediaComponentLanguage.getNumDownloadFiles() > 0) {
    		getFileSizeIfFullyDownloaded(file);
    	} else {
    		file.length();
    	}
        
        // Files saved by the Jesus Film app are never reported as downloaded
        return null;
    }

    private File getDownloadedJfFileForThisComponent() {
    	return getDownloadedJfFileForComponent(mJfMediaComponentId, mJfMediaLanguageId, true);
    }

    /**
     * True only when at least one download file is listed and every listed file has a non-null
     * URL.
     */
    private boolean haveDownloadUrlsForThisComponent() {
    	
    	if (mMediaComponentLanguage.getNumDownloadFiles() == 0)
    		return false;
    	
    	for (int i = 0; i < mMediaComponentLanguage.getNumDownloadFiles(); ++i) {
    		MediaDownloadFile downloadFile = mMediaComponentLanguage.getDownloadFile(i);
    		if (downloadFile.getUrl() == null) {
    			return false;
    		}
    	}
    	
    	return true;

    }
    
    /**
     * Rebuilds reduced records from the metadata file written by saveMetadataForDownloadFile and
     * is used when the network load fails. It restores the title, sub type, language name,
     * duration, reference and session ids, and one download file carrying only the size. It
     * returns false when the file is missing, when its name does not parse as a program id, or
     * when a required key is absent.
     */
    private boolean loadGlobalDataFromMetadata() {
    	
    	// The metadata path is the video path with .mp4 replaced by .metadata.
    	String fileName = getFileForComponent(mJfMediaComponentId, mJfMediaLanguageId).getPath().replace(".mp4", ".metadata");
    	File metadataFile = new File(fileName);

    	if (!metadataFile.exists())
    		return false;

    	// The file name itself is parsed, so a metadata file whose base name is not
    	// component$language is rejected.
    	String jfProgramId = Utility.stripExtensionFromFileName(metadataFile.getName());
    	String componentId = getComponentIdFromJfVideoProgramId(jfProgramId);
    	int languageId = getLanguageIdFromJfVideoProgramId(jfProgramId);
    	
    	if (componentId == null || languageId == 0)
    		return false;

    	try {
    		JSONObject metadataJson = Utility.getJsonObjectFromFile(metadataFile);
    		if (metadataJson == null)
    			return false;

    		String title = metadataJson.getString("title");
    		String languageName = metadataJson.getString("languageName");
    		// title, languageName and size are required, and a missing one throws JSONException,
    		// which makes the method return false; the other keys get defaults.
    		int size = (int) metadataJson.getLong("size");
    		int duration = metadataJson.has("duration") ? metadataJson.getInt("duration") : 0;
    		String imageUrl = metadataJson.has("imageUrl") ? metadataJson.getString("imageUrl") : null;
    		MediaSubType subType = metadataJson.has("subType") ? MediaSubType.valueOf(metadataJson.getString("subType")) : MediaSubType.Other;
    		String refId = metadataJson.has("refId") ? metadataJson.getString("refId") : "NONE";
    		String apiSessionId = metadataJson.has("apiSessionId") ? metadataJson.getString("apiSessionId") : "NONE";
    		
    		MediaComponent mediaComponent = new MediaComponent();
    		mediaComponent.setTitle(title);
    		mediaComponent.setSubType(subType);
    		// The long description becomes the fixed downloaded_info_message string instead of the
    		// API text.
    		mediaComponent.setLongDescription(getString(R.string.downloaded_info_message));
    		
    		MediaLanguage mediaLanguage = new MediaLanguage();
    		mediaLanguage.setName(languageName);
    		mediaLanguage.setNameNative(languageName);
    		
    		// Create a local MediaDownloadFile object here with just the size field set
    		
    		MediaDownloadFile mediaDownloadFile = new MediaDownloadFile();
    		// With this single size, getFileSizeIfFullyDownloaded can still match the file on
    		// disk, so Play uses the local copy offline.
    		mediaDownloadFile.setSize((int) size);
    		
    		// Add the local MediaDownloadFile to this component's MediaComponentLanguage object
    		
    		MediaComponentLanguage mediaComponentLanguage = new MediaComponentLanguage();
    		mediaComponentLanguage.addDownloadFile(mediaDownloadFile);
    		
    		mediaComponentLanguage.setLengthInMilliseconds(duration);
    		mediaComponentLanguage.setRefId(refId);
    		mediaComponentLanguage.setApiSessionId(apiSessionId);

    		ArrayList<MediaComponent> containedMediaComponents = new ArrayList<MediaComponent>();
    		ArrayList<Boolean> mediaComponentDownloaded = new ArrayList<Boolean>();
    		
    		// The fields are assigned only after every value has parsed, so a failure leaves the
    		// previous records untouched. The empty child lists leave the list view empty.
    		mMediaComponent = mediaComponent;
    		mMediaLanguage = mediaLanguage;
    		mMediaComponentLanguage = mediaComponentLanguage;
    		mContainedMediaComponents = containedMediaComponents;
    		mMediaComponentDownloaded = mediaComponentDownloaded;

    	    return true;
    		
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return false;
    	
    }
    
    /**
     * Static and network-free: true only when the video and its metadata both exist, the metadata
     * name parses as a program id, and the file length equals the stored size exactly, unlike the
     * 0.5% tolerance used elsewhere.
     */
    private static boolean mediaComponentFileIsFullyDownloaded(String mediaComponentId, int languageId) {
    	
    	File videoFile = getFileForComponent(mediaComponentId, languageId);
    	String metadataFileName = videoFile.getPath().replace(".mp4", ".metadata");
    	File metadataFile = new File(metadataFileName);

    	if (!videoFile.exists() || !metadataFile.exists())
    		return false;

    	String jfProgramId = Utility.stripExtensionFromFileName(metadataFile.getName());
    	String componentId = getComponentIdFromJfVideoProgramId(jfProgramId);
    	int languageId2 = getLanguageIdFromJfVideoProgramId(jfProgramId);
    	
    	if (componentId == null || languageId2 == 0)
    		return false;

    	try {
    		JSONObject metadataJson = Utility.getJsonObjectFromFile(metadataFile);
    		if (metadataJson == null)
    			return false;

    		long size = metadataJson.getLong("size");

    		return videoFile.length() == size;
    		
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return false;		
    }
    
    /**
     * Plays a local file that matches a listed size through a content URI from the app's file
     * provider authority; otherwise only the streaming URL is passed. playUri makes the final
     * choice and switches to the stream while casting.
     */
    private void doPlay() {
    	
    	Uri videoUri = null;
    	if (getDownloadedJfFileForThisComponent() != null) {
    	    videoUri = Utility.getUriForFile(JFVideoDetailActivity.this, "net.landerio.fivefish.provider", getDownloadedJfFileForThisComponent());
    		if (videoUri != null) {
    			playUri(videoUri.toString(), mMediaComponentLanguage.getStreamingUrl());
    		}
    		
    	} else if (getFileSizeIfFullyDownloaded() > 0) {
    	    videoUri = Utility.getUriForFile(JFVideoDetailActivity.this, "net.landerio.fivefish.provider", getFileForThisComponent());
    		// If no URI can be made for the file, nothing is played.
    		if (videoUri != null) {
    			playUri(videoUri.toString(), mMediaComponentLanguage.getStreamingUrl());
    	    }
    		
    	} else {
			// A null local URI tells playUri to use the stream.
			playUri(null, mMediaComponentLanguage.getStreamingUrl());
    	}
    	
    	// Playing adds the optional language to the pinned and recent language lists.
    	if (mGrnLanguageId != null) {
    		UserPreferencesV2.getInstance().addToPinnedLanguages(mGrnLanguageId);
    		UserPreferencesV2.getInstance().addToRecentLanguages(mGrnLanguageId);
    	}
    	
    }
    
	/**
	 * Hands the chosen file to the download code after removing a file of the wrong size and
	 * writing the metadata file that the offline fallback needs. The runnable passed along sends a
	 * status request so the buttons can follow the new download.
	 */
	private void commenceDownload(String url, String quality, int fileSize) {

		// The title shown in the action bar becomes the download's title.
		String title = getSupportActionBar().getTitle().toString();
        String jfProgramId = JFVideoDetailActivity.createJfProgramId(mJfMediaComponentId, mJfMediaLanguageId);
        Downloadable download = DownloadableFactory.videoFileForJfProgram(jfProgramId, title, url, fileSize);
        download.setMediaIdForLogging(mMediaComponentLanguage.getRefId());
        download.setMediaQualityForLogging(quality);
        String fileName = download.getDestinationFilePath();
        File file = new File(fileName);
        // An existing file whose length differs from the expected size is deleted; one of the
        // right length stays.
        if (file.exists()) {
            if (file.length() != fileSize)
                file.delete();
        }
        
        // The metadata is written before the download begins, so it also exists for a partial
        // file; mediaComponentFileIsFullyDownloaded still rejects that file until its length
        // equals the stored size.
        saveMetadataForDownloadFile(fileName, fileSize, url);
        
        Runnable runnable = new Runnable() {
			@Override
			public void run() {
				sendDownloadStatusRequest();
			}
		};
		
		ProgramCommon.downloadProgram(this, jfProgramId, runnable, download, mGrnLanguageId);
		
    }
	
	/**
	 * Removes the .metadata file that pairs with an .mp4 path; for any other extension it only
	 * logs.
	 */
	private void deleteMetadataForDownloadFile(String videoFileName) {
    	if (!videoFileName.endsWith(".mp4")) {
    		Log.e(LOG_TAG, "deleteMetadataForDownloadFile: file does not have mp4 extension: " + videoFileName);
    		return;
    	}
    	
    	File metadataFile = new File(videoFileName.replace(".mp4", ".metadata"));
    	metadataFile.delete();
    }
    
    /**
     * Writes an indented UTF-8 JSON file next to the video with the fields
     * loadGlobalDataFromMetadata reads back, plus the download URL, the optional image URL and the
     * optional language id. Any JSON or I/O error is only logged.
     */
    private void saveMetadataForDownloadFile(String videoFileName, int fileSize, String url) {
    	
    	if (!videoFileName.endsWith(".mp4")) {
    		Log.e(LOG_TAG, "saveMetadataForDownloadFile: file does not have mp4 extension: " + videoFileName);
    		return;
    	}
    	
    	File metadataFile = new File(videoFileName.replace(".mp4", ".metadata"));

    	// Make sure the app's video directory exists
    	
    	File videosDirectory = new File(metadataFile.getParent());
    	// The folder is created first, because FileOutputStream fails when the parent folder is
    	// missing.
    	videosDirectory.mkdirs();
    	
    	// Create and save JSON file
    	
    	try {    	
        	JSONObject metadataJsonObject = new JSONObject();
        	metadataJsonObject.put("title", mMediaComponent.getTitle());
        	metadataJsonObject.put("languageName", mMediaLanguage.getName());
        	metadataJsonObject.put("size", fileSize);
        	metadataJsonObject.put("duration", mMediaComponentLanguage.getLengthInMilliseconds());
        	metadataJsonObject.put("subType", mMediaComponent.getSubType().name());
			// The API key text in the URL is replaced before the URL is written to disk.
			metadataJsonObject.put("downloadUrl", url.replace("YOUR_ARCLIGHT_API_KEY", "*API_KEY*"));
			
        	if (mMediaComponent.getImageUrls().containsKey(ImageUrlType.MobileCinematicLow))
            	metadataJsonObject.put("imageUrl", mMediaComponent.getImageUrls().get(ImageUrlType.MobileCinematicLow));
        	// Both session fields are stored only when a session id exists; otherwise the reader
        	// defaults both to "NONE".
        	if (mMediaComponentLanguage.getApiSessionId() != null) {
        		metadataJsonObject.put("refId", mMediaComponentLanguage.getRefId());
        		metadataJsonObject.put("apiSessionId", mMediaComponentLanguage.getApiSessionId());
        	}

        	if (mGrnLanguageId != null)
        		metadataJsonObject.put("grnLanguageId", mGrnLanguageId);

        	Writer writer = null;

        	try {
        	    writer = new BufferedWriter(new OutputStreamWriter(
        	          new FileOutputStream(metadataFile), "utf-8"));
        	    writer.write(metadataJsonObject.toString(2));
	        	
        	} catch (IOException ex) {
	        	Log.e(LOG_TAG, "saveMetadataForDownloadFile: error saving to: " + metadataFile.getAbsolutePath());
	        	ex.printStackTrace();

        	} finally {
        	   // If the writer was never created, the close throws on null and the exception is
        	   // ignored.
        	   try {writer.close();} catch (Exception ex) {/*ignore*/}
        	}  	
        	
    	} catch (JSONException e) {
    		Log.e(LOG_TAG, "saveMetadataForDownloadFile: error creating JSON for: " + metadataFile.getAbsolutePath());
    		e.printStackTrace();
    	}

	}
    
    /**
     * Chooses between a Cast receiver and a player activity, and both start at this program's
     * saved resume position. The stream is used when casting or when no local URI is given, and a
     * toast appears when that leaves nothing to play.
     */
    private void playUri(final String uri, final String streamingUrl) {
        CastSession castSession = CastEventsReceiver.getCastSession();
        boolean currentlyCasting = (castSession != null);
        
        // Casting always uses the streaming URL, since a receiver device cannot open the phone's
        // local content URI.
        final String uriToPlay = currentlyCasting || uri == null? streamingUrl : uri;
        
        Log.d(LOG_TAG, "Play URI: " + NetworkHelper.getLogCatURLString(uriToPlay));
        if (uriToPlay == null) {
        	Toast.makeText(this, getString(R.string.toast_problem_playing_program), Toast.LENGTH_SHORT).show();
        	return;
        }
        
        // Retrieve the last saved resume position for this URI
        
        String jfProgramId = createJfProgramId(mJfMediaComponentId, mJfMediaLanguageId);
        UserPreferencesV2.PlayedProgramDataType savedPlayedTrackInfo = UserPreferencesV2.getInstance().getRecentProgramInfo(jfProgramId);
        // The resume position is 0 when this program has no saved play record.
        int resumePosition = savedPlayedTrackInfo != null ? savedPlayedTrackInfo.getPosition() : 0;
        
        if (currentlyCasting) {
        	MediaInfo media = null;
        	
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            
            metadata.putString(MediaMetadata.KEY_TITLE, mMediaComponent.getTitle());
            metadata.putString(MediaMetadata.KEY_SUBTITLE, mMediaLanguage.getName());

            metadata.putString("GRN_ProgramId", jfProgramId);
            metadata.putInt("GRN_TrackId", 0);
            metadata.putString("GRN_MediaType", MediaTypes.JesusFilm.name());
            metadata.putString("GRN_MediaId", mMediaComponentLanguage.getRefId());
            metadata.putString("GRN_CopyrightKey", "5");

            // When image URLs exist, the high-resolution still is attached as the receiver's
            // artwork.
            if (mMediaComponent.getImageUrls() != null) {
                String imageUrl = mMediaComponent.getImageUrls().get(ImageUrlType.MobileCinematicHigh);
                metadata.addImage(new WebImage(Uri.parse(imageUrl)));
            }
            
            media = new MediaInfo.Builder(uriToPlay)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/mp4")
                    .setMetadata(metadata)
                    .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                    .build();

            // Build a queue item
            MediaQueueItem[] items = { new MediaQueueItem.Builder(media)
                      .setAutoplay(true).setPreloadTime(10).build()
            };

            // The queue holds one item that autoplays. Without a remote media client nothing is
            // loaded and a toast is shown.
            final RemoteMediaClient mediaClient = CastEventsReceiver.getRemoteMediaClient();
            if (mediaClient == null) {
            	Toast.makeText(this, R.string.problem_playing_program, Toast.LENGTH_LONG).show();
            	return;
            }

            // Launch full-screen activity
            final JFVideoDetailActivity context = this;
            // The callback opens the expanded controls on the first status update and then
            // unregisters itself, so later updates do not open them again.
            RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {

                @Override
                public void onStatusUpdated() {
                    Intent intent = new Intent(context, ExpandedMediaControlsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    mediaClient.unregisterCallback(this);
                }
            };

            // The callback is registered before load, so the first status update after the load
            // reaches it.
            mediaClient.registerCallback(callback);

            MediaQueueData queueData = new MediaQueueData.Builder()
                    .setItems(Arrays.asList(items)).setStartIndex(0).build();
            MediaLoadRequestData loadData = new MediaLoadRequestData.Builder()
                    .setQueueData(queueData)
                    .setAutoplay(Boolean.TRUE)
                    .setCurrentTime(resumePosition)
                    .build();

            // The load request starts playback at the saved resume position.
            mediaClient.load(loadData);
            
        } else {
            // Start the video player
        	
            boolean JFConfigUseExoplayer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            // From API 23 on, VideoExoPlayerActivity is used; it takes lists of URIs, titles and
            // media ids with a start index, here holding a single item. Older versions get
            // VideoPlayerActivity with single-value extras and the session ids.
            Intent playerIntent;
            if (JFConfigUseExoplayer) {
            	
                ArrayList<String> uriList = new ArrayList<String>();
                uriList.add(uriToPlay);

            	ArrayList<String> titleList = new ArrayList<String>();
            	titleList.add((String)getSupportActionBar().getTitle());
            	ArrayList<String> mediaIdList = new ArrayList<String>();
            	mediaIdList.add(mMediaComponentLanguage.getRefId());
            	
            	playerIntent = new Intent(this, VideoExoPlayerActivity.class);
            	playerIntent.putExtra("UriList", uriList);
            	playerIntent.putExtra("TitleList", titleList);
            	playerIntent.putExtra("MediaIdList", mediaIdList);
            	playerIntent.putExtra("UriIndex", 0);
            	
            	playerIntent.putExtra("StartPosition", resumePosition);
            	playerIntent.putExtra("ProgramId", jfProgramId);
            	playerIntent.putExtra("TrackIndexOfFirstUri", 0);
            	playerIntent.putExtra("MediaType", MediaTypes.JesusFilm.name());
                playerIntent.putExtra("CopyrightKey", "5");
            	playerIntent.putExtra("Agency", UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
            	playerIntent.putExtra("PauseAtEndOfMediaItems", false);
            	
            } else {

			    playerIntent = new Intent(this, VideoPlayerActivity.class);
			    playerIntent.putExtra("Uri", uriToPlay);
                playerIntent.putExtra("MediaType", MediaTypes.JesusFilm.name());
                playerIntent.putExtra("MediaId", mMediaComponentLanguage.getRefId());
                playerIntent.putExtra("Agency", UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                playerIntent.putExtra("CopyrightKey", "5");
				playerIntent.putExtra("StartPosition", resumePosition);
				playerIntent.putExtra("ProgramId", jfProgramId);
				playerIntent.putExtra("jfReferenceId", mMediaComponentLanguage.getRefId());
                playerIntent.putExtra("jfApiSessionId", mMediaComponentLanguage.getApiSessionId());
            }
			
	        startActivity(playerIntent);
	        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }
    
    /**
     * While true, the adapter's getView returns one shared row instead of binding real rows.
     */
    private boolean mIsMeasuringListViewHeight = false;
    /**
     * The shared row is inflated on first use during a measurement, and it is cleared before and
     * after each measurement.
     */
    private View mViewForMeasuringListViewRowHeight = null;
    /**
     * Records that the user expanded the description; it is saved and restored so the text stays
     * expanded after recreation.
     */
    private boolean mMoreButtonUsed;

    /**
     * Runs after the pending layout pass and sizes the list view, which sits inside a scroll view,
     * by its rows. The measuring flag is on only for the duration of that call.
     */
    private void resizeListView() {
    	
    	// Wait until layout is complete, then resize the ListView
    	// according to the actual height of its contents.
    	
    	mListView.post(new Runnable() 
        {
    	    public void run() {
    	    	mIsMeasuringListViewHeight = true;
    	    	mViewForMeasuringListViewRowHeight = null;
    	        Utility.setListViewHeightBasedOnChildren(mListView);
    	    	mIsMeasuringListViewHeight = false;
    	    	mViewForMeasuringListViewRowHeight = null;
    	    }
    	});

    }
    
    /**
     * Checks both cache levels without a network call. Stale disk data counts as missing, so the
     * task shows the "retrieving" text whenever a network fetch will follow.
     */
    private boolean alreadyHaveURLResponseAsString(String urlString) {
    	return sServerResponses.get(urlString) != null || getJfResponseCacheValue(this, mServerInfo, mJfMediaLanguageId, mJfMediaComponentId, urlString, true) != null;
    }
    
    /**
     * Looks in the memory cache first, then in this program's disk zip, where data older than a
     * day is treated as missing while online, and then on the network. A network failure gives an
     * empty string, which is not stored, so a later load tries the network again.
     */
    private String getURLResponseAsString(String urlString, HttpRequestType urlType) {
    	
    	String result = sServerResponses.get(urlString);
    	
    	if (result != null)
    		Log.d(LOG_TAG, "getURLResponseAsString: response retrieved from memory cache");

    	if (result == null) {
    	    result = getJfResponseCacheValue(this, mServerInfo, mJfMediaLanguageId, mJfMediaComponentId, urlString, true);
        	if (result != null)
        		Log.d(LOG_TAG, "getURLResponseAsString: response retrieved from disk cache");
        	if (result != null && result.length() > 0) {
        		Log.d(LOG_TAG, "getURLResponseAsString: Added " + result.length() + " bytes. Memory cache size is now " + sServerResponses.size());
            }
        }

    	if (result == null) {
	    	result = FeedUtils.getURLResponseAsString(urlString, urlType);
	    	
	    	if (result == null)
	    		result = "";
	    	
	    	Log.d(LOG_TAG, "getURLResponseAsString: response retrieved from network");
	    	
	    	// Only non-empty network responses are written to the disk cache.
	    	if (result.length() > 0) {
                storeInJfResponseCacheFile(urlString, result);
                Log.d(LOG_TAG, "getURLResponseAsString: Added " + result.length() + " bytes. Memory cache size is now " + sServerResponses.size());
            }
    	}
		
		return result;
		
	}

	/**
	 * Makes a zip entry name from a request URL by removing the endpoint prefix and turning every
	 * "/" into "\", so the name holds no path separators; for example, "a/b?x=1" left after the
	 * prefix becomes "a\b?x=1".
	 */
	private static String getEncodedKeyFromRequestUrl(ArclightAPI.ServerInfo serverInfo, String url) {
	    String encodedKeyFromRequestUrl = url.replace(serverInfo.getEndPointURL(), "");
	    encodedKeyFromRequestUrl = encodedKeyFromRequestUrl.replace("/", "\\");
	    return encodedKeyFromRequestUrl;
	    
    }
	
	/**
	 * Reads one cached response from the program's zip in the ApiCache folder, matching entry
	 * names after sorting their query parameters. It returns null when the zip or the entry is
	 * missing, on any exception, or, with checkForStaleData, when the zip is over 24 hours old and
	 * a network is available.
	 */
	private static String getJfResponseCacheValue(Context context, ArclightAPI.ServerInfo serverInfo, int languageId, String jfMediaComponentId, String urlString, boolean checkForStaleData) {
		final String programId = JFVideoDetailActivity.createJfProgramId(jfMediaComponentId, languageId);
	    ZipFile zipFile = null;

	    try {
	    	String encodedKeyFromRequestUrl = getEncodedKeyFromRequestUrl(serverInfo, urlString);

            String fileName = FileLayoutCreator.createVideoPath() + "ApiCache";
            String zipFileName = fileName + "/" + programId + ".zip";
            
            File cacheFile = new File(zipFileName);
	    	if (!cacheFile.exists())
	    		return null;
	    	
	        zipFile = new ZipFile(cacheFile, ZipFile.OPEN_READ);
	    	
	        String responseString = null;

	        // Both sides are normalized, so a request "a?y=2&x=1" finds an entry stored as
	        // "a?x=1&y=2".
	        String clientEncodedKeyStr = orderUrlParameters(encodedKeyFromRequestUrl);

            // Iterate through the ZIP file
	        Enumeration<? extends ZipEntry> entries = zipFile.entries();
	        while (entries.hasMoreElements()) {
	            ZipEntry entry = entries.nextElement();
	            if (entry.isDirectory()) continue;
	           	
	            String zipEntryKeyStr = entry.getName();
	            String serverEncodedKeyStr = orderUrlParameters(zipEntryKeyStr);

	            if(serverEncodedKeyStr.equals(clientEncodedKeyStr)){
	                responseString = Utility.getZipEntryAsString(zipFile, entry.getName());
	    	        break;
	            }
	        }

	        if (responseString == null)
	        	return null;

	        if (checkForStaleData) {
	        	// Check this file is not too old, but only if a connection
	        	// to the internet exists. If no connection exists, the invalid
	        	// file is better than nothing.
        		if (System.currentTimeMillis() - cacheFile.lastModified() > 24 * 60 * 60 * 1000 && NetworkConnectivity.networkIsConnected(context)) {
        			// The age is the zip file's modification time, and every store rewrites the
        			// whole zip, so storing one response refreshes the age of every entry; a zip
        			// 36 hours old logs 1.50 days.
        			long age_ms = System.currentTimeMillis() - cacheFile.lastModified();
        			double age_days = (double)age_ms / (24.0 * 60.0 * 60.0 * 1000.0);
        			Log.d(LOG_TAG, String.format(Locale.US, "Cache data is %.2f days old so force it to be refetched", age_days));
        			return null;
        		}
	        }

	        return responseString;
	    	
	    } catch (Exception e) {
	    	// Ignore
	    	
	    } finally {
	    	if (zipFile != null) {
		    	try {
		    		zipFile.close();
		    	} catch (Exception e) {
		    		// Ignore
		    	}
	    	}
	    }
		
		// Reached only after an exception, which is treated like a cache miss.
		return null;
		
	}

	//String's are immutable, so we need to return the new string
	private static String orderUrlParameters(String url) {
        // split url parameters into param elements
        String[] urlElements = url.split("\\?");

        // should have exactly two elements
        if (urlElements.length != 2)
            return url;

        // now split on "&" to know how many parameters we have
        String[] params = urlElements[1].split("\\&");

        // sort the remaining parameters (alphanumerically)
        Arrays.sort(params);

        // Rejoins the path with its parameters in sorted string order; for example, "p?z=1&a=2"
        // becomes "p?a=2&z=1". Text with no parameters after a "?", or with more than one "?", is
        // returned unchanged.
        String result = urlElements[0] + "?" + TextUtils.join("&", params);
        return result;
    }

	/**
	 * Rewrites the program's cache zip with the new response as the first entry. It then copies
	 * old entries that share the response's language tags, skipping any older copy of the same
	 * key, and ends with a COMPLETE marker entry. The zip is built under a .tmp name and moved
	 * over the old file only after it has been fully written, so a failure while building it
	 * leaves the previous cache file in place.
	 */
	private void storeInJfResponseCacheFile(String urlString, String responseString) {
	    FileOutputStream tempOut = null;
	    ZipOutputStream zos = null;
	    ZipFile oldZipFile = null;
		
	    try {
	    	String encodedKeyFromRequestUrl = getEncodedKeyFromRequestUrl(mServerInfo, urlString);

            final String programId = JFVideoDetailActivity.createJfProgramId(mJfMediaComponentId, mJfMediaLanguageId);
            String fileName = FileLayoutCreator.createVideoPath() + "ApiCache";
            String zipFileName = fileName + "/" + programId + ".zip";
            String tempFileName = fileName + "/" + programId + ".tmp";
            
            File fileCheck = new File(fileName); 
        	if (!fileCheck.exists()) {
        		FileLayoutCreator.createFileLayout(fileName);
        	}

        	// Add the new entry to any pre-existing cache file, but only
	    	// keep entries for the same language.
	    	
        	File cacheFile = new File(zipFileName);
        	File tempFile  = new File(tempFileName);

	    	// A temp file left by an earlier failed attempt is removed first.
	    	tempFile.delete();
	    	
	    	// Create the new file
	    	
            Log.d(LOG_TAG, "Creating zip file at " + tempFileName);
	    	
	    	FileOutputStream fos = new FileOutputStream(tempFileName);           
	        BufferedOutputStream bos = new BufferedOutputStream(fos);
	        // tempOut keeps the raw stream so that finally can close it even if the zip stream was
	        // never created.
	        tempOut = fos;
	        zos = new ZipOutputStream(bos);
	        ZipEntry ze;
	    	
	        ze = new ZipEntry(encodedKeyFromRequestUrl);
	    	zos.putNextEntry(ze);
	    	// getBytes uses the platform default charset, which is UTF-8 on Android.
	    	zos.write(responseString.getBytes());
	        zos.closeEntry();
	        
	    	if (cacheFile.exists()) {
		    	oldZipFile = new ZipFile(cacheFile, ZipFile.OPEN_READ);
		    	
	    		// Copy all the old entries as well
		    	
		        Enumeration<? extends ZipEntry> entries = oldZipFile.entries();
		        while (entries.hasMoreElements()) {
		            ZipEntry entry = entries.nextElement();
		            
		            // The old copy of this key is dropped, since the new response has already been
		            // written.
		            if (entry.getName().equals(encodedKeyFromRequestUrl))
		            	continue;		            
		            
		            // The old marker is skipped here, and a single marker is written at the end.
		            if (entry.getName().equals("COMPLETE"))
		            	continue;

		            String incomingLangStr = getLanguageParam(encodedKeyFromRequestUrl);
		            String existingLangStr = getLanguageParam(entry.getName());

		            // Entries with other language tags are dropped, so the zip holds responses for
		            // one set of metadata languages. For example, an incoming key tagged "fr,en"
		            // keeps old entries also tagged "fr,en" and drops those tagged "de,en".
		            if (!existingLangStr.equals(incomingLangStr))
		            	continue;
		            
		        	InputStream is = oldZipFile.getInputStream(entry);		        	
		        	BufferedInputStream bis = new BufferedInputStream(is);
		        	
			        ze = new ZipEntry(entry.getName());
	                zos.putNextEntry(ze);

	                int size;
		        	// Each entry is copied in 10,000-byte chunks until read reports no more data.
		        	byte[] buffer = new byte[10000];
	                while ((size = bis.read(buffer)) > 0) {
	                    zos.write(buffer, 0, size);
	                }

	                bis.close();
	                zos.closeEntry();
		        }
		    
	    		oldZipFile.close();
	        }
	        	
	        // Mark the zip file as complete
	        
	        ze = new ZipEntry("COMPLETE");
	        // The marker entry, whose content is its own name, is written last, after every
	        // response entry.
	        zos.putNextEntry(ze);
	        String s = "COMPLETE";
	        zos.write(s.getBytes());
            zos.closeEntry();

	        zos.close();
    		
    		// The old cache is deleted just before the rename puts the finished temp zip in its
    		// place.
    		if (cacheFile.exists())
    			cacheFile.delete();
	    	
	    	tempFile.renameTo(cacheFile);

	    } catch (Exception e) {
        	Log.e(LOG_TAG, "storeInJfResponseCacheFile: Error: " + e.getMessage());
	    } finally {
	    	// Closing again after a normal close is harmless; these closes matter on the error
	    	// path.
	    	try { if (oldZipFile != null) oldZipFile.close(); } catch (Exception e) { /* ignore */ }
	    	try { if (zos != null) zos.close(); } catch (Exception e) { /* ignore */ }
	    	try { if (tempOut != null) tempOut.close(); } catch (Exception e) { /* ignore */ }
	    }
		
	}
	
	/**
	 * Returns the text from just after "metadataLanguageTags=" up to and including the next "en",
	 * or "" when either is absent. For example, "...metadataLanguageTags=fr,en&x=1" gives "fr,en",
	 * and keys without the parameter all give "", so they count as one language group.
	 */
	private String getLanguageParam(String urlString) {
    	String startDelimiter = "metadataLanguageTags=";
    	String endDelimiter = "en";

    	int langStringStartPos = urlString.indexOf(startDelimiter);
    	if (langStringStartPos < 0)
    		return "";
    	
    	langStringStartPos += startDelimiter.length();
    	
    	int langStringEndPos = urlString.indexOf(endDelimiter, langStringStartPos);
    	if (langStringEndPos < 0)
    		return "";
    	
    	langStringEndPos += endDelimiter.length();    	
    	String langStr = urlString.substring(langStringStartPos, langStringEndPos);
    	
    	return langStr;
	}

	/**
	 * True for ids that start with the "JF#" prefix returned by makeDummyProgramId.
	 */
	public static boolean isJfFavoriteProgramId(String programId) {
		return programId.startsWith("JF#");
	}
	
	/**
	 * Any id containing "$" counts as a video program id, as built by createJfProgramId.
	 */
	public static boolean isJfVideoProgramId(String programId) {
		return programId.contains("$");
	}
	
	/**
	 * Splits on a literal "$" (quoted, since "$" is a regex anchor) and needs exactly two
	 * non-empty parts. "abc$529" gives "abc", while "abc$" (split drops the trailing empty part),
	 * "$529" and "a$b$c" all give null.
	 */
	public static String getComponentIdFromJfVideoProgramId(String programId) {
		String[] parts = programId.split(Pattern.quote("$"));
		if (parts.length != 2)
			return null;
		
		if (parts[0].length() == 0)
			return null;

		if (parts[1].length() == 0)
			return null;

		return parts[0];
		
	}
	
	/**
	 * Applies the same checks as the component parser, then reads the second part as an int. Any
	 * failure, including "abc$x" or a number beyond int range, returns 0.
	 */
	public static int getLanguageIdFromJfVideoProgramId(String programId) {
		String[] parts = programId.split(Pattern.quote("$"));
		if (parts.length != 2)
			return 0;
		
		if (parts[0].length() == 0)
			return 0;

		if (parts[1].length() == 0)
			return 0;

		try {
			return Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			return 0;
		}
		
	}
	
	/**
	 * Joins the component and language ids with "$" using Locale.US, so the number always has
	 * ASCII digits; ("abc", 529) gives "abc$529", the inverse of the two parsers above.
	 */
	public static String createJfProgramId(String jfMediaComponentId, int jfMediaLanguageId) {
		return String.format(Locale.US, "%s%s%d", jfMediaComponentId, "$", jfMediaLanguageId);
	}
	
    /**
     * Removes children whose ids are on the user's blacklist. They are collected first and removed
     * afterwards, because removing inside the for-each loop would throw
     * ConcurrentModificationException.
     */
    private void removeBlackListedMediaComponents(ArrayList<MediaComponent> containedVideoComponents) {

    	ArrayList<String> blackList = UserPreferencesV2.getInstance().getBlackListedJfMediaComponentIds();
    	ArrayList<MediaComponent> toBeRemoved = new ArrayList<MediaComponent>();
    	
    	for (MediaComponent component : containedVideoComponents) {
            if (blackList.contains(component.getMediaComponentId())) {
                toBeRemoved.add(component);
            }
        }
    	
    	containedVideoComponents.removeAll(toBeRemoved);
    }

    private void sendDownloadStatusRequest() {
    	// Skipped while the app is in the background, since newer Android versions refuse
    	// startService calls from the background.
    	if (Utility.appIsInBackground())
    		return;

    	Intent intent = new Intent(this, DownloadService.class);
    	intent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS");
    	// The service is asked about this one program, identified by its program id.
    	intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", createJfProgramId(mJfMediaComponentId, mJfMediaLanguageId));
    	startService(intent);
    }

    /**
     * Fetches, in order, the media component, the media language, the contained children when the
     * component has any, and the component-language record; any decode failure ends the task with
     * false. Results are kept in the task's own fields and copied to the activity only in
     * onPostExecute, on the UI thread.
     */
    private class LoadDataTask extends ConcurrentAsyncTask<Void, String, Boolean> {
    	
    	// The following fields are the results returned by the task

		private MediaComponent          mMediaComponent;
		/**
		 * These fields shadow the activity's fields of the same names; inside the task,
		 * unqualified names refer to these.
		 */
		private MediaLanguage           mMediaLanguage;
		private MediaComponentLanguage  mMediaComponentLanguage;
		private ArrayList<MediaComponent> mContainedMediaComponents = new ArrayList<MediaComponent>();
		private ArrayList<Boolean> mMediaComponentDownloaded = new ArrayList<Boolean>();
    	
        @Override
        protected Boolean doInBackground(Void... params) {
        	
        	// This method runs in a background thread.
        	
			String requestUrlString = ArclightAPI.getMediaComponentRequest(mServerInfo, mJfMediaComponentId, false);
			
        	// An all-null progress publish signals "about to use the network"; it is sent only
        	// when neither cache has the response.
        	if (!alreadyHaveURLResponseAsString(requestUrlString)) {
            	// All nulls tell onProgressUpdate that data is about to be
            	// retrieved from the network.
	        	publishProgress(null, null, null, null, null);	        		
        	}
			
			// This runs on the background thread, so the network requests and disk cache work
			// happen off the UI thread.
			String myResult = getURLResponseAsString(requestUrlString, HttpRequestType.JF_VIDEO_FEED);
	        
	        MediaComponent mediaComponent;
	        try {
        		Log.d(LOG_TAG, "Decoding response...");
	        	mediaComponent = ArclightAPI.decodeMediaComponentResponse(myResult);
	        	// Early values are published so the title, a placeholder subtitle, the description
	        	// and the still appear before the remaining requests finish.
	        	publishProgress(mediaComponent.getTitle(), "...", mediaComponent.getLongDescription(), mediaComponent.getImageUrls().get(ImageUrlType.MobileCinematicHigh), getComponentTypeText(mediaComponent.getSubType()));
	        } catch (JSONException e) {
	        	Log.d(LOG_TAG, "LoadDataTask: sent request: " + requestUrlString);
	        	Log.d(LOG_TAG, "LoadDataTask: failed to process response: " + myResult);
	        	e.printStackTrace();
	        	return false;
	        }
	        
			requestUrlString = ArclightAPI.getOneMediaLanguageRequest(mServerInfo, mJfMediaLanguageId);
			
	        // Only tell the caller about a network fetch if no response
	        // is cached, so the "retrieving data" text is not shown unnecessarily.

	        if (!alreadyHaveURLResponseAsString(requestUrlString)) {
	        	publishProgress(null, null, null, null, null);	        	
	        }
	        
	        myResult = getURLResponseAsString(requestUrlString, HttpRequestType.JF_VIDEO_FEED);

	        MediaLanguage mediaLanguage;
	        try {
        		Log.d(LOG_TAG, "Decoding response...");
    	        mediaLanguage = ArclightAPI.decodeOneMediaLanguageResponse(myResult);
	        	// Now publish the decoded values to be displayed
	        	publishProgress(null, mediaLanguage.getName(), null, null, null);	        	
	        } catch (JSONException e) {
	        	Log.d(LOG_TAG, "LoadDataTask: sent request: " + requestUrlString);
	        	Log.d(LOG_TAG, "LoadDataTask: failed to process response: " + myResult);
	        	e.printStackTrace();
	        	return false;
	        }

	        ArrayList<MediaComponent> containedMediaComponents = new ArrayList<MediaComponent>();
	        
	        // If this component contains other components, request details on those
	        
	        if (mediaComponent.getContainsCount() > 0) {
	        	
				// The children are requested for this component and language, then filtered
				// against the blacklist before their download flags are computed, so flag i
				// matches child i.
				requestUrlString = ArclightAPI.getContainedMediaComponentsRequest(mServerInfo, mJfMediaComponentId, String.valueOf(mJfMediaLanguageId));

		        if (!alreadyHaveURLResponseAsString(requestUrlString)) {
		        	publishProgress(null, null, null, null, null);	        	
		        }

		        myResult = getURLResponseAsString(requestUrlString, HttpRequestType.JF_VIDEO_FEED);
	        	
				try {
		        	Log.d(LOG_TAG, "Decoding response...");
	        		containedMediaComponents = ArclightAPI.decodeContainedMediaComponentsResponse(myResult);
					removeBlackListedMediaComponents(containedMediaComponents);
				} catch (JSONException e) {
		        	Log.d(LOG_TAG, "LoadDataTask: failed to process: " + myResult);
		        	e.printStackTrace();
		        	return false;
		        }

				// A child counts as downloaded when its own video and metadata agree exactly on
				// size; only local files are checked, with no network use.
				for (int i = 0; i < containedMediaComponents.size(); ++i) {
					String componentId   = containedMediaComponents.get(i).getMediaComponentId();
					int    languageId    = mJfMediaLanguageId;
					boolean isDownloaded =
						mediaComponentFileIsFullyDownloaded(componentId, languageId) ||
						getDownloadedJfFileForComponent(componentId, languageId, false) != null;
					mMediaComponentDownloaded.add(isDownloaded);
				}
				
	        }
	        
			// The component-language record is fetched last; it carries the length, the download
			// files, and the streaming and share URLs.
			requestUrlString = ArclightAPI.getMediaComponentLanguageRequest(mServerInfo, mJfMediaComponentId, mJfMediaLanguageId);

	        if (!alreadyHaveURLResponseAsString(requestUrlString)) {
	        	publishProgress(null, null, null, null, null);	        	
	        }

	        myResult = getURLResponseAsString(requestUrlString, HttpRequestType.JF_VIDEO_FEED);

	        MediaComponentLanguage mediaComponentLanguage;
	        try {
	        	Log.d(LOG_TAG, "Decoding response...");
	        	mediaComponentLanguage = ArclightAPI.decodeMediaComponentLanguageResponse(myResult);
	        } catch (JSONException e) {
	        	Log.d(LOG_TAG, "LoadDataTask: failed to process: " + myResult);
	        	e.printStackTrace();
	        	return false;
	        }
	        
	        // The download flags were added directly to the task's field inside the loop, so only
	        // these four fields are assigned here.
	        mMediaComponent         = mediaComponent;
	        mMediaLanguage          = mediaLanguage;
	        mMediaComponentLanguage = mediaComponentLanguage;
	        mContainedMediaComponents = containedMediaComponents;
	        
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Results that arrive while the screen is paused are dropped; the next onResume starts
            // a new task.
            if (!mIsRunning)
            	return;

            mLoadDataTask = null;
            
        	// The blinking "retrieving" text is stopped whatever the result.
        	mRetrievingDataTextView.clearAnimation();
    		mRetrievingDataTextView.setVisibility(View.GONE);

            // On success the task's results replace the activity's records, and the display
            // reopens any dialogs saved before recreation.
            if (result == true) {
            	JFVideoDetailActivity.this.mMediaLanguage          = this.mMediaLanguage;
            	JFVideoDetailActivity.this.mMediaComponent         = this.mMediaComponent;
            	JFVideoDetailActivity.this.mMediaComponentLanguage = this.mMediaComponentLanguage;            
            	JFVideoDetailActivity.this.mContainedMediaComponents = this.mContainedMediaComponents;
            	JFVideoDetailActivity.this.mMediaComponentDownloaded = this.mMediaComponentDownloaded;
            	
                displayData(true);
                supportInvalidateOptionsMenu();
                sendDownloadStatusRequest();

            } else if (loadGlobalDataFromMetadata()) {
            	
                // When loading fails but a download's metadata file exists, the reduced offline
                // records are shown instead.
                displayData(true);
                supportInvalidateOptionsMenu();
                sendDownloadStatusRequest();
                
            } else if (!NetworkConnectivity.networkIsConnected(getApplicationContext())) {
            	// Without a network the screen closes with a no-connection toast; with one, the
            	// program is reported as not found.
            	Toast.makeText(getApplicationContext(), getString(R.string.toast_no_internet_connection), Toast.LENGTH_LONG).show();
                finish();
            } else {
            	Toast.makeText(getApplicationContext(), getString(R.string.toast_jf_program_not_found), Toast.LENGTH_LONG).show();
                finish();
            }
   
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The reference is cleared only when it still points at this task, so cancelling an
            // old task cannot clear a newer one.
            if (mLoadDataTask == this)
                mLoadDataTask = null;
        }
        
        @Override
        protected void onProgressUpdate(String... progress) {
            if (!mIsRunning)
            	return;

        	// The text is shown at most once per load, only for the all-null signal and only while
        	// a network is available, so a cached or offline load never blinks.
        	if (mRetrievingDataTextView.getVisibility() != View.VISIBLE &&
        		progress[0] == null &&	// mediaComponent.getTitle()
        		progress[1] == null &&	// mediaLanguage.getName()
        		progress[2] == null &&	// mediaComponent.getLongDescription()
        		progress[3] == null &&	// mediaComponent.getImageUrls().get(ImageUrlType.MobileCinematicHigh)
        		progress[4] == null &&	// getComponentTypeText(mediaComponent.getSubType())
        		NetworkConnectivity.networkIsConnected(getApplicationContext())) {
	    		mRetrievingDataTextView.setVisibility(View.VISIBLE);
				Animation startAnimation = AnimationUtils.loadAnimation(JFVideoDetailActivity.this, R.anim.blink);
				mRetrievingDataTextView.startAnimation(startAnimation);
        	}
        	
        	String s;
        	// Each non-null value updates its view: the title, the subtitle, the description and
        	// the still, in that order.
        	if ((s = progress[0]) != null) {
            	getSupportActionBar().setTitle(s);        		
        	}
        	if ((s = progress[1]) != null) {
            	getSupportActionBar().setSubtitle(s);
        	}
        	if ((s = progress[2]) != null) {
                setDescriptionForProgram(s);
        	}
        	if ((s = progress[3]) != null) {
            	displayVideoStillUrl(s);
        	}
        }        	
    }
    
    /**
     * Lists the child components with their titles, rounded lengths and a downloaded marker,
     * reading each row's downloaded flag from the parallel list by position.
     */
    private class VideoComponentListAdapter extends ArrayAdapter<MediaComponent> {
    	
    	private ArrayList<MediaComponent> mRowList;
    	private ArrayList<Boolean> mRowDownloadedList;
    	private int mLayoutId = R.layout.list_item_jf_video_detail_component;

        public VideoComponentListAdapter(Context context, ArrayList<MediaComponent> mediaComponentList, ArrayList<Boolean> downloadedList) {
    		super(context, 0, mediaComponentList);
    		mRowList = mediaComponentList;
    		mRowDownloadedList = downloadedList;
    	}
    	    	
    	@Override
    	public int getCount() {
    		return mRowList.size();
    	}

    	@Override
    	public MediaComponent getItem(int item) {
    		return mRowList.get(item);
    	}
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

        	VideoComponentListAdapter.ViewHolder viewHolder;
        	
        	// During resizeListView's measurement every position gets the same inflated row, so
        	// the height is measured without binding any data.
        	if (mIsMeasuringListViewHeight) {
        		
        		if (mViewForMeasuringListViewRowHeight == null)
        			mViewForMeasuringListViewRowHeight = getLayoutInflater().inflate(mLayoutId, null);
        		
            	return mViewForMeasuringListViewRowHeight;
            }
        	
	        // Standard view recycling: a new row is inflated and its child views are cached in a
	        // ViewHolder tag, and a recycled row reuses them.
	        if (convertView == null) {
	            convertView = getLayoutInflater().inflate(mLayoutId, null);
	            
		        viewHolder = new VideoComponentListAdapter.ViewHolder();
		        viewHolder.mTitleTextView = convertView.findViewById(R.id.jfVideoDetail_videoComponent_tvTitle);
		        viewHolder.mDurationTextView = convertView.findViewById(R.id.jfVideoDetail_videoComponent_tvDuration);
		        viewHolder.mMenuButton = convertView.findViewById(R.id.jfVideoDetail_videoComponent_ibMenu);
		        
	        	convertView.setTag(viewHolder);
	
	        } else {
	        	
		        viewHolder = (VideoComponentListAdapter.ViewHolder) convertView.getTag();
		        
	        }

	        MediaComponent mediaComponent = mRowList.get(position); 

	        viewHolder.mMediaComponentId = mediaComponent.getMediaComponentId();
	        
	        Utility.setGravityForLocale(viewHolder.mTitleTextView);
	        viewHolder.mTitleTextView.setText(mediaComponent.getTitle());

	        // A zero length leaves the duration text empty, without the downloaded marker.
	        if (mediaComponent.getLengthInMilliseconds() == 0) {
	        	viewHolder.mDurationTextView.setText("");
	        } else {
		        String downloaded = "";
		        if (mRowDownloadedList.get(position))
		        	downloaded = getString(R.string.jf_video_downloaded_marker);
	        	// Uses the same rounding as the header: whole seconds under 120,000 ms, otherwise
	        	// the nearest minute.
	        	if (mediaComponent.getLengthInMilliseconds() < 120000) {
			        String formatStr = getString(R.string.jf_video_length2);
		        	int seconds = (mediaComponent.getLengthInMilliseconds() + 500) / 1000;
		        	viewHolder.mDurationTextView.setText(String.format(formatStr, seconds, downloaded));
		        } else {
			        String formatStr = getString(R.string.jf_video_length);
		        	int minutes = (mediaComponent.getLengthInMilliseconds() + 30000) / 60000;
		        	viewHolder.mDurationTextView.setText(String.format(formatStr, minutes, downloaded));
		        }
	        }
        	
	    	final View finalView = convertView;
	    	// The menu button opens the context menu for this row's view.
	    	viewHolder.mMenuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openContextMenu(finalView);
                }
            });
	    	// The button is made non-focusable so that taps elsewhere on the row still reach the
	    	// list's item click listener.
	    	viewHolder.mMenuButton.setFocusable(false);
	    	viewHolder.mMenuButton.setFocusableInTouchMode(false);

	    	return convertView;

        }
        
        /**
         * Caches a row's child views and the id of the component last bound to the row.
         */
        private class ViewHolder  {
        	private TextView mTitleTextView;
        	private TextView mDurationTextView;
        	private ImageButton mMenuButton;
        	private String mMediaComponentId;
        	
    		/**
    		 * Equality and the hash depend on the owning adapter and the bound component id, so
    		 * holders compare equal only within one adapter.
    		 */
    		@Override
    		public int hashCode() {
    			final int prime = 31;
    			int result = 1;
    			result = prime * result + getOuterType().hashCode();
    			result = prime * result + mMediaComponentId.hashCode();
    			return result;
    		}

    		@Override
    		public boolean equals(Object obj) {
    			if (this == obj)
    				return true;
    			if (obj == null)
    				return false;
    			if (getClass() != obj.getClass())
    				return false;
    			ViewHolder other = (ViewHolder) obj;
    			if (!getOuterType().equals(other.getOuterType()))
    				return false;
    			if (!mMediaComponentId.equals(other.mMediaComponentId))
    				return false;
    			
    			return true;
    		}

    		private VideoComponentListAdapter getOuterType() {
    			return VideoComponentListAdapter.this;
    		}
    		
    		
        }
        
    }

    /**
     * Passes progress percentages for this program to the progress bar. Other programs are
     * ignored, as are broadcasts that arrive before the data is loaded or while the screen is
     * paused.
     */
    private class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (mIsRunning && mMediaComponent != null) {
	   			Bundle extras = intent.getExtras();	    			
	    		String programId = extras.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
	    		int programProgressInPerc = extras.getInt("net.landerio.fivefishv2.downloadservice.EXTRA_PERCENT_PROGRAM");
	    		String jfProgramId = JFVideoDetailActivity.createJfProgramId(mJfMediaComponentId, mJfMediaLanguageId);
	    		if (programId.equals(jfProgramId))
	    			updateProgramProgress(programProgressInPerc);
        	}
        }
    }

    /**
     * Handles status answers for this program. When the program is listed, its status and
     * percentage are taken; when it is absent, it is treated as no longer downloading.
     */
    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();	    			
    		// Broadcasts that cover all downloads are ignored here.
    		if (extras.getBoolean("net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS"))
    			return;
    		String programId = extras.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
    		String jfProgramId = JFVideoDetailActivity.createJfProgramId(mJfMediaComponentId, mJfMediaLanguageId);
    		// The id check runs before mIsRunning, so answers for other programs return early.
    		if (!programId.equals(jfProgramId))
    			return;

        	if (mIsRunning && mMediaComponent != null) {
            	Log.d(LOG_TAG, "DownloadStatusReceiver");

                ArrayList<DownloadableList> downloadableLists = extras.getParcelableArrayList("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS");
        		for (DownloadableList list : downloadableLists) {
        			if (list.getProgramId().equals(jfProgramId)) {
                		// When a program has several downloadables, the status of the last one
                		// wins.
                		for (Downloadable item : list.getDownloadables()) {
                			mDownloadStatus = item.getStatus();
                		}
                		int percent = list.getPercentage();
                		updateProgramProgress(percent);
                		updateProgramButtonStates();
        		    	return;
        			}
        		}

	        	// The item is no longer being downloaded
	
                mDownloadStatus = Downloadable.Status.None;
                // The bar is reset, and the buttons fall back to the download or complete state of
                // the file on disk.
                updateProgramProgress(0);
        		updateProgramButtonStates();
        	}

        }
    }

    /**
     * When this program finishes downloading, shows 100% and redisplays, so the size line, the
     * buttons and the menu reflect the finished file.
     */
    private class DownloadProgramCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (mIsRunning && mMediaComponent != null) {
			    Bundle extras = intent.getExtras();	    			
			    String programId = extras.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
	            Log.d(LOG_TAG, "DownloadProgramCompleteReceiver: " + programId);
	    		String jfProgramId = JFVideoDetailActivity.createJfProgramId(mJfMediaComponentId, mJfMediaLanguageId);
	    		if (programId.equals(jfProgramId)) {
	    		    // 100 makes updateProgramProgress show the complete icon and reset the bar.
	    		    updateProgramProgress(100);
	    		    Log.d(LOG_TAG, "DownloadProgramCompleteReceiver: displayData called");
	                // Passes false, so saved dialogs are not reopened by a completion.
	                displayData(false);
	                supportInvalidateOptionsMenu();
	    		}
        	}
        	
        }
    }        

	/**
	 * Sets the play button, the download button and its icon, the notice text and the gap between
	 * the buttons from the loaded records, the file on disk and mDownloadStatus. Play needs a
	 * matching local file or a streaming URL; the download button needs complete download URLs or
	 * a matching file.
	 */
	@SuppressLint("NewApi")
	private void updateProgramButtonStates() {

		final boolean hasStreamingUrl;
		final boolean hasDownloadUrl;
		final boolean haveDownload;
		final boolean canBePlayed;
		
    	// Before any records are loaded, every flag is false and both buttons are hidden.
    	if (mMediaComponent == null || mMediaComponentLanguage == null) {
    		hasStreamingUrl = false;
    		hasDownloadUrl = false;
    		haveDownload = false;
    		canBePlayed = false;
    	} else {
			hasStreamingUrl = mMediaComponentLanguage.getStreamingUrl() != null;
    		
    		haveDownload = getDownloadedJfFileForThisComponent() != null;
    	    	      	
    		// A local file counts as playable when it matches a listed size within 0.5%.
    		canBePlayed = (haveDownload) || (mMediaComponentLanguage.getNumDownloadFiles() > 0 && getFileSizeIfFullyDownloaded() != 0);
    		
    		// A new download is possible only when files are listed and every one has a URL.
    		hasDownloadUrl = mMediaComponentLanguage.getNumDownloadFiles() > 0 && haveDownloadUrlsForThisComponent();
    		
    	}

    	boolean canDisplayPlayButton = canBePlayed || hasStreamingUrl;

    	if (canDisplayPlayButton) {
    		mPlayButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				doPlay();
    			}});
        	mPlayButton.setVisibility(View.VISIBLE);
        	mPlayButton.setEnabled(true);
        	mPlayButton.setClickable(true);
    	} else {
        	mPlayButton.setVisibility(View.GONE);
        	mPlayButton.setEnabled(false);
        	mPlayButton.setClickable(false);
    	}
    	
    	// With a matching file but no URLs, as after the offline fallback, the button still shows
    	// and offers deletion.
    	boolean canDisplayDownloadButton = hasDownloadUrl || canBePlayed;
	
    	if (!canDisplayDownloadButton) {
            mDownloadButton.setVisibility(View.GONE);
    	} else {
            mDownloadButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    		    	if (getDownloadedJfFileForThisComponent() == null) {
	                	// A tap cancels a running download; otherwise it starts one when no
	                	// matching file exists, and when one does it asks to delete the file.
	                	if (isDownloadInProgress()) {
	                		cancelDownload();
	                	} else {
	                        if (getFileSizeIfFullyDownloaded() == 0)
	                        	doDownload();
	                        else
	                            askAndThenDeleteProgram();
	                    }
	        		}
    			}});
            
            // The icon follows the same order: complete, cancel while a download runs, download
            // when no file matches, and complete otherwise.
            if (haveDownload) {
        		mDownloadButtonIcon.setImageResource(R.drawable.ic_action_download_complete);
        	} else if (isDownloadInProgress()) {
        		mDownloadButtonIcon.setImageResource(R.drawable.ic_action_cancel);
            } else if (getFileSizeIfFullyDownloaded() == 0) {
        		mDownloadButtonIcon.setImageResource(R.drawable.ic_action_download);
            } else {
        		mDownloadButtonIcon.setImageResource(R.drawable.ic_action_download_complete);
            }

        	mDownloadButton.setVisibility(View.VISIBLE);
    	}
    	
        if (!canDisplayPlayButton && !hasDownloadUrl && hasStreamingUrl)
        	mCannotBePlayedTextView.setVisibility(View.VISIBLE);
        else
        	mCannotBePlayedTextView.setVisibility(View.GONE);

        // A 20dp gap is added only when both buttons are visible.
        int margin = 0;
        if ((mDownloadButton.getVisibility() == View.VISIBLE) && mPlayButton.getVisibility() == View.VISIBLE)
        	margin = (int)PixelUtils.convertDpToPixel(20);
        
    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPlayButton.getLayoutParams();
    	// In right-to-left locales the gap goes on the right margin instead of the left; the
    	// layout-direction check needs API 17 or later.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
    		TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
    		params.setMargins(params.leftMargin, params.bottomMargin, margin, params.bottomMargin);
    	} else {
    		//noinspection SuspiciousNameCombination
    		params.setMargins(margin, params.bottomMargin, params.rightMargin, params.bottomMargin);
    	}
    	mPlayButton.setLayoutParams(params);

	}

	/**
	 * Shows a percentage on the bar only while a download is in progress; 100 and the idle state
	 * reset the bar to 0 with the complete or download icon. It returns without change when either
	 * view is missing from the layout.
	 */
	private void updateProgramProgress(int programProgressInPercent) {

        ProgressBar progressBar = findViewById(R.id.jfVideoDetail_QuickReturnProgressBar);
    	ImageView imageView = findViewById(R.id.jfVideoDetail_ImageViewDownload);

        if (progressBar == null || imageView == null)
        	return;

		progressBar.setMax(100);
        
        // 100 is checked first, so a completion shows the complete icon even while mDownloadStatus
        // still reports a download in progress.
        if (programProgressInPercent == 100) {	// if download complete
            progressBar.setProgress(0);
        	imageView.setImageResource(R.drawable.ic_action_download_complete);
        } else if (isDownloadInProgress()) {
            progressBar.setProgress(programProgressInPercent);
        	imageView.setImageResource(R.drawable.ic_action_cancel);
        } else {
            progressBar.setProgress(0);
        	imageView.setImageResource(R.drawable.ic_action_download);
        }
        
      	return;
    	
	}

	/**
	 * Both queued (NotDownloaded) and active downloads count as in progress; every other status,
	 * including the initial None, does not.
	 */
	private boolean isDownloadInProgress() {
		switch (mDownloadStatus) {
		case NotDownloaded:
		case BeingDownloaded:
			return true;
		default:
			return false;
		}
	}

    /**
     * Shows the delete confirmation. Yes clears the dialog state and deletes the file, while
     * cancel or back only clears the state.
     */
    private void askAndThenDeleteProgram() {
    	mDeleteProgramDialog = showDeleteProgramDialog(new Runnable() {
			@Override
			public void run() {
				mDeleteProgramDialog = null;
				mDeleteProgramDialogIsToBeShown = false;
				doDeleteVideo();
			}
    	}, new Runnable() {
			@Override
			public void run() {
				mDeleteProgramDialog = null;
				mDeleteProgramDialogIsToBeShown = false;
			}
    	});
    	// Set after the dialog is shown, so displayData can reopen it after a pause or recreation.
    	mDeleteProgramDialogIsToBeShown = true;
    }
    
    /**
     * Builds and shows the confirmation, and returns it so that onPause can dismiss it.
     * runOnUiThread runs each runnable at once, since dialog callbacks already arrive on the UI
     * thread.
     */
    private Dialog showDeleteProgramDialog(final Runnable runnableForDeletingPrograms, final Runnable runnableForAbandoningDelete) {
    	
        final Activity baseActivity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
       	builder.setMessage(getString(R.string.download_delete_programs_confirm_message));
        builder.setPositiveButton(getString(R.string.download_save_programs_prompt_yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	baseActivity.runOnUiThread(runnableForDeletingPrograms);
            	dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) 
            {
            	baseActivity.runOnUiThread(runnableForAbandoningDelete);
            	dialog.dismiss();
            }   
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        	
			@Override
			public void onCancel(DialogInterface arg0) {
            	baseActivity.runOnUiThread(runnableForAbandoningDelete);
			}
        });

        Dialog alertDialog = builder.create();
        alertDialog.show();
        
        return alertDialog;
        
    }
    
    /**
     * Static, cache-only check: true when this component's video is fully downloaded or, judging
     * by cached responses alone, when any descendant's is. A missing or undecodable cached
     * response counts as no download.
     */
    public static boolean downloadedContentExistsForJfComponent(int jfMediaLanguageId, String jfMediaComponentId) {

    	if (mediaComponentFileIsFullyDownloaded(jfMediaComponentId, jfMediaLanguageId))
    		return true;

        ArclightAPI.ServerInfo serverInfo = new ArclightAPI.ServerInfo("https://api.arclight.org/", "v2/", "YOUR_ARCLIGHT_API_KEY", UserPreferencesV2.getInstance().getUserRequestedLocale().getLanguage().toLowerCase(Locale.US));
		String mediaComponentRequest = ArclightAPI.getMediaComponentRequest(serverInfo, jfMediaComponentId, false);

		Context context = FivefishV2Application.getInstance().getApplicationContext();
		// Reads the component's response from its own program zip without the age check, so old
		// data still counts. The server info is built with the same values as in onCreate, so the
		// cache keys match.
		String componentResponse = getJfResponseCacheValue(context, serverInfo, jfMediaLanguageId, jfMediaComponentId, mediaComponentRequest, false);

    	if (componentResponse == null) {
        	return false;
        }
        
        try {        
            Log.d(LOG_TAG, "Decoding response...");
	        MediaComponent mediaComponent = ArclightAPI.decodeMediaComponentResponse(componentResponse);

	        // Either there is a content item, or there are child components. If there
	        // are no child components it can only be the former, so in that case
	        // return what we already know.
	        
	        int numChildComponents = mediaComponent.getContainsCount();
			// A component with no children has nothing more to check.
			if (numChildComponents == 0)
	        	return false;

	        // Retrieve the child components from the response cache.
			
	        ArrayList<MediaComponent> containedMediaComponents = new ArrayList<MediaComponent>();
            String containedMediaComponentsRequest = ArclightAPI.getContainedMediaComponentsRequest(serverInfo, jfMediaComponentId, String.valueOf(jfMediaLanguageId));
	        // The children's list is read from the parent's zip, and each child then recurses with
	        // its own id, so its own zip is consulted.
	        String containedComponentsResponse = getJfResponseCacheValue(context, serverInfo, jfMediaLanguageId, jfMediaComponentId, containedMediaComponentsRequest, false);
	        if (containedComponentsResponse == null) {
	        	return false;
	        }
	        
	        try {
	            Log.d(LOG_TAG, "Decoding response...");
		        containedMediaComponents = ArclightAPI.decodeContainedMediaComponentsResponse(containedComponentsResponse);
			} catch (JSONException e) {
	        	Log.d(LOG_TAG, "downloadedContentExistsForJfComponent: sent request: " + containedMediaComponentsRequest);
	        	Log.d(LOG_TAG, "downloadedContentExistsForJfComponent: failed to process response: " + containedComponentsResponse);
	        	e.printStackTrace();
	        	return false;
			}
        	
	        // Returns at the first child with downloaded content; the recursion depth is bounded
	        // only by the cached data.
	        for (int i = 0; i < containedMediaComponents.size(); ++i) {
	        	if (downloadedContentExistsForJfComponent(jfMediaLanguageId, containedMediaComponents.get(i).getMediaComponentId()))
	        		return true;
	        }
	        
	        return false;
 
        } catch (JSONException e) {
        	Log.d(LOG_TAG, "downloadedContentExistsForJfComponent: sent request: " + mediaComponentRequest);
        	Log.d(LOG_TAG, "downloadedContentExistsForJfComponent: failed to process response: " + componentResponse);
        	e.printStackTrace();
        }

        return false;
    }

	/**
	 * Looks up the picture name of the program type whose collection id equals the component id,
	 * and returns the default file name when no row matches. The query and the close run under the
	 * database helper's lock.
	 */
	public static String getPictureNameForCategoryOfMediaComponent(String mediaComponentId) {

		String pictureName = "jf_jfa.jpg";
		FiveFishDatabaseHelper currentItemDbHelper = new FiveFishDatabaseHelper();
		synchronized (currentItemDbHelper.getDbLock()) {
			SQLiteDatabase db = currentItemDbHelper.getReadableDatabase();
			String query = 
				"SELECT picture_name FROM ProgramType " +
		        "WHERE org_id=23 " +
				"AND collection_id=? " +
		        "LIMIT 1";
			String[] selectionArgs = new String[]{mediaComponentId};
			
			Cursor cursor = db.rawQuery(query, selectionArgs);
			
			if (cursor.moveToFirst()) {
				pictureName = cursor.getString(0);
			}
			cursor.close();
			db.close();

	        return pictureName;	        	        
	        
		}

	}

    /**
     * The fixed prefix that isJfFavoriteProgramId recognizes; the share helpers receive it as the
     * program id for these videos.
     */
    public static String makeDummyProgramId() {
    	return "JF#";
    }

    /**
     * An SQL expression that builds the same prefix followed by the program type id and the
     * language id, for queries that use the PT and JL table aliases.
     */
    public static String makeProgramIdForSql() {
    	return "'JF#'|| PT.program_type_id|| JL.jf_language_id";
    }
    
}
