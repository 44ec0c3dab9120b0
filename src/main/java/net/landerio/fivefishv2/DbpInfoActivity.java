package net.landerio.fivefishv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.global.Utility;

public class DbpInfoActivity  extends Activity
{
    private static final String LOG_TAG = DbpInfoActivity.class.getSimpleName();

    private TextView mProgramTitleTextView;
    private TextView mLanguageTitleTextView;
    private ImageView mBibleLogo;
    private ImageView mBibleLogoCentered;

    private ProgressBar mProgressBar;
    private ScrollView mScrollView;

    private String mProgramId;
    private String mGrnLanguageId;

    private String mLanguageCode;
    private String mVersionCode;
    private boolean mIsDrama;
    private boolean mIsVideo;

    private EventLoggingInfo loggingInfo; // tracking library

    private String mDblBibleId;
    private String mDbpBibleId;

    /**
     * The "..." placeholders are shown until a successful load replaces them with the loaded
     * names.
     */
    private String mLanguageName = "...";
    private String mVersionName = "...";

    @Override
    protected void onStart() {
        super.onStart();
        // The returned loggingInfo is kept so that onStop can close the same session; the two
        // calls pair up across onStart and onStop.
        loggingInfo = FBATrackingHelper.getInstance().startSession(getClass().getSimpleName(), this);
    }

    @Override
    protected  void onStop() {
        super.onStop();
        FBATrackingHelper.getInstance().endSession(getClass().getSimpleName(), this, loggingInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Override language defined for user, using locale language instead default language
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        // The locale override above runs before the layout is inflated a few lines below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dbp_info);

        mLanguageCode   = this.getIntent().getStringExtra("DbpLanguageId");
        mVersionCode    = this.getIntent().getStringExtra("DbpVersionId");
        mIsDrama        = this.getIntent().getBooleanExtra("DbpIsDrama", false);
        // mIsVideo is read only here. The DBP branch below does not read it again, so it keeps
        // this value for every kind of intent, and it is false when the extra is absent.
        mIsVideo        = this.getIntent().getBooleanExtra("DbpIsVideo", false);

        // the intent is from DBP
        if(getIntent().hasExtra("DbpLanguageId"))
        {
            mLanguageCode   = this.getIntent().getStringExtra("DbpLanguageId");
            mVersionCode    = this.getIntent().getStringExtra("DbpVersionId");
            mIsDrama        = this.getIntent().getBooleanExtra("DbpIsDrama", false);

            // Both codes are needed to build the ids. If either is missing, mProgramId and
            // mDbpBibleId stay null and the logo lookup in the task is skipped.
            if((null != mLanguageCode) && (null != mVersionCode))
            {
                mProgramId = DbpCommon.makeProgramId(mLanguageCode, mVersionCode, mIsDrama, mIsVideo);
                mDbpBibleId = DbpCommon.makeDbpBibleId(mLanguageCode, mVersionCode, mIsDrama, mIsVideo);
            }
        }
        else if(getIntent().hasExtra("DblBibleId"))
        {
            // intent is from DBL
            mDblBibleId = getIntent().getStringExtra("DblBibleId");
        }

        // must be a grn language, which means version is from dbl
        if(getIntent().hasExtra("GrnLanguageId"))
        {
            mGrnLanguageId = getIntent().getStringExtra("GrnLanguageId");
            // This replaces any DBP program id built above with one made from mDblBibleId, which
            // is null unless the DblBibleId extra was present.
            mProgramId = DblCommon.makeProgramId(mDblBibleId);
        }

        // At least one of the DBL Bible id and the DBP language code must be present. Returning
        // straight after finish keeps the rest of onCreate from touching the views.
        if(mDblBibleId == null && mLanguageCode == null)
        {
            // not called with a valid parameters in intent extras
            Log.e(LOG_TAG, "onCreate called without parameters in the extras");
            finish();
            return;
        }

        mProgressBar    = (ProgressBar) findViewById(R.id.progressBar);
        mScrollView     = (ScrollView) findViewById(R.id.scrollView);

        // The content stays hidden behind the progress bar until a successful onPostExecute swaps
        // the two visibilities.
        mProgressBar.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);

        mProgramTitleTextView  = (TextView) findViewById(R.id.program_title_textview);
        mProgramTitleTextView.setText(mVersionName);

        mLanguageTitleTextView = (TextView) findViewById(R.id.language_title_textview);
        mLanguageTitleTextView.setText(mLanguageName);

        Utility.setGravityForLocale(mProgramTitleTextView);
        Utility.setGravityForLocale(mLanguageTitleTextView);

        mBibleLogo    = (ImageView) findViewById(R.id.dbpLogoImageView);
        // The no-artwork image stays in place unless a logo is found later.
        mBibleLogo.setImageResource(R.drawable.dbp_no_artwork);
        mBibleLogo.setVisibility(View.VISIBLE);
        TableLayout testamentTableLayout = (TableLayout) findViewById(R.id.testaments_tablelayout);
        testamentTableLayout.setVisibility((mIsVideo)? View.GONE : View.VISIBLE);
        RelativeLayout copyrightInfoLayout = (RelativeLayout) findViewById(R.id.copyright_info_Layout);
        copyrightInfoLayout.setVisibility((mIsVideo)? View.GONE : View.VISIBLE);

        mBibleLogoCentered    = (ImageView) findViewById(R.id.dbpLogoImageViewCentered);
        mBibleLogoCentered.setImageResource(R.drawable.dbp_no_artwork);
        mBibleLogoCentered.setVisibility((mIsVideo)? View.VISIBLE : View.GONE);
     }



    @Override
    protected void onResume()
    {
        super.onResume();

        // A load happens on every resume until one succeeds, so a task cancelled in onPause is
        // replaced by a fresh one here. After a success, resuming does not reload.
        if(!mDataIsLoaded)
        {
            startLoadDataTask();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cancelling here means no task outlives the visible activity; mDataIsLoaded stays false,
        // so the next onResume starts over.
        this.cancelLoadDataTask();
    }

    /**
     * Set only on the success path of onPostExecute.
     */
    private boolean mDataIsLoaded;

    /**
     * Points to the current task, or is null when none is running. The task callbacks compare it
     * with themselves to detect that they have been superseded or cancelled.
     */
    private LoadDataTask mLoadDataTask;

    /**
     * Adds a logo URL check to the inherited background metadata load, and fills the screen on the
     * UI thread.
     */
    private class LoadDataTask extends DbpLoadBibleMetadataTask
    {
        private String mLogoUriString;

        public LoadDataTask(
                Context context,
                boolean isVideoProgram,
                String languageCode,
                String versionCode,
                boolean isDramatized,
                String grnLanguageId,
                String dbpBibleId,
                String dblBibleId)
        {
            super(context,
                    isVideoProgram,
                    languageCode,
                    versionCode,
                    isDramatized,
                    grnLanguageId,
                    dbpBibleId,
                    dblBibleId);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // If the base metadata load fails, the logo check is skipped and onPostExecute takes
            // its failure path.
            if(!super.doInBackground(params))
            {
                return false;
            }

            // Only a DBP Bible has a logo image to look up
            if(mDbpBibleId != null) {
                // The URL is kept only if Utility.urlExists accepts it. Otherwise it becomes null
                // and onPostExecute shows no remote logo.
                mLogoUriString = DbpCommon.getDbpImageUrl(mLanguageCode, mVersionCode);
                if (!Utility.urlExists(mLogoUriString)) {
                    mLogoUriString = null;
                }
            }
            else {
                mLogoUriString = null;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // cancelLoadDataTask sets mLoadDataTask to null and startLoadDataTask replaces it, so
            // a result from an old task is dropped here without touching the views.
            if(mLoadDataTask != this)
            {
                // a new task has been started or task has been cancelled
                return;
            }

            if(result)
            {
                // At this point mLoadDataTask is this task, so the metadata read here belongs to
                // this run.
                BibleCommon.BibleMetadata metadata = mLoadDataTask.getMetadata();

                // The version name is stored, but the title view is given the metadata title
                // instead.
                mVersionName = metadata.getVersionName();

                mProgramTitleTextView.setText(metadata.getTitle());
                mProgramTitleTextView.setSelected(true);

                mLanguageName = metadata.getLanguageName();
                mLanguageTitleTextView.setText(metadata.getLanguageName());
                mLanguageTitleTextView.setSelected(true);

                // Each of the four availability flags that is false blanks its icon with a
                // transparent color. Icons for content that is present are left as the layout sets
                // them.
                if(!metadata.getOtHasText())
                {
                    ImageView iv2 = (ImageView) findViewById(R.id.ot_text_icon);
                    iv2.setImageResource(android.R.color.transparent);
                }
                if(!metadata.getOtHasAudio())
                {
                    ImageView iv3 = (ImageView) findViewById(R.id.ot_audio_icon);
                    iv3.setImageResource(android.R.color.transparent);
                }
                if(!metadata.getNtHasText())
                {
                    ImageView iv4 = (ImageView) findViewById(R.id.nt_text_icon);
                    iv4.setImageResource(android.R.color.transparent);
                }
                if(!metadata.getNtHasAudio())
                {
                    ImageView iv5 = (ImageView) findViewById(R.id.nt_audio_icon);
                    iv5.setImageResource(android.R.color.transparent);
                }

                TextView otTextView = (TextView) findViewById(R.id.ot_info_textview);
                Utility.setGravityForLocale(otTextView);

                TextView ntTextView = (TextView) findViewById(R.id.nt_info_textview);
                Utility.setGravityForLocale(ntTextView);

                TextView copyRightDetailTextView = (TextView) findViewById(R.id.copyright_detail_textview);
                copyRightDetailTextView.setText(Html.fromHtml(metadata.getCopyrightsDetailText()));
                copyRightDetailTextView.setMovementMethod(LinkMovementMethod.getInstance());
                Utility.setGravityForLocale(copyRightDetailTextView);

                mProgressBar.setVisibility(View.GONE);
                mScrollView.setVisibility(View.VISIBLE);

                // if the Bible version contains "Biblica" keyword in the copyright, we display our Biblica logo
                // This image is a VectorDrawable located in the Res > Drawable folder called "biblica_logo_blue"
                if (metadata.getCopyrightsDetailText().contains("Biblica")) {
                    VectorDrawableCompat bVector = VectorDrawableCompat.create(getApplicationContext().getResources(), R.drawable.biblica_logo_blue, null);
                    mBibleLogo.setImageDrawable(bVector);
                } else {
                    if (mLogoUriString != null) {
                        // A remote logo goes into the centered view for video programs and into
                        // the standard view otherwise.
                        Utility.displayImageInImageViewUsingImageLoader(
                                mIsVideo ? mBibleLogoCentered: mBibleLogo, // dbp logo
                                mLogoUriString != null ? mLogoUriString : null,
                                null);
                    }
                }

                mDataIsLoaded = true;
                Log.d(LOG_TAG, "mDataIsLoaded = true");
            }
            else
            {

                // had problem loading data
                if(!NetworkConnectivity.networkIsConnected(getApplicationContext()))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.unable_to_communicate_with_server), Toast.LENGTH_LONG).show();
                }
                finish();
            }

            // Clearing the reference after handling means a later onPause has nothing left to
            // cancel.
            mLoadDataTask = null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // The reference is cleared only if it still points to this task, so a newer task
            // started since is not lost.
            if(mLoadDataTask == this)
            {
                mLoadDataTask = null;
            }
        }
    };

    /**
     * Closes this screen; the View argument is not used.
     */
    public void onClickBack(View v)
    {
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        Log.d(LOG_TAG, "onConfigurationChanged");

        // Override language defined for user, using locale language instead default language
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        super.onConfigurationChanged(config);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The Cast receiver sees each key event first. If it returns true, the event is treated as
        // consumed and the activity's own handling is skipped.
        return (CastEventsReceiver.dispatchKeyEvent(event) || super.dispatchKeyEvent(event));
    }

    private void cancelLoadDataTask()
    {
        // The reference is dropped even when the task has already finished. After this, the old
        // task's onPostExecute or onCancelled sees mLoadDataTask != this and does nothing.
        if(mLoadDataTask != null)
        {
            if(mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                mLoadDataTask.cancel(true);
            }

            mLoadDataTask = null;
        }
    }

    private void startLoadDataTask()
    {
        // This flag comes from the DBP Bible id, not from mIsVideo. It stays false when there is
        // no DBP id, as with a DBL intent.
        boolean isVideoProgram = false;

        if(mDbpBibleId != null)
        {
            isVideoProgram = DbpCommon.getDbpIsVideoFromBibleId(mDbpBibleId);
        }

        mLoadDataTask = new LoadDataTask(
                this,
                isVideoProgram,
                mLanguageCode,
                mVersionCode,
                mIsDrama,
                mGrnLanguageId,
                mDbpBibleId,
                mDblBibleId);

        // doInBackground runs off the main thread; onPostExecute or onCancelled then runs back on
        // it.
        mLoadDataTask.executeConcurrently();
    }


}
