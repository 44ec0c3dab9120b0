/*
 * Fetches media component language data on a background thread for each program flagged as a JF
 * program, then passes the programs and results to ProgramCommon.shareProgramsAsLinks.
 * onPreExecute shows a horizontal progress dialog. doInBackground fills mMediaComponentLanguages
 * in step with mPrograms and reports progress as it goes. onPostExecute dismisses the dialog and
 * then either shares the programs or shows a toast. All callbacks share the dialog, and
 * onActivityStopping or onCancelled may set it to null early, so progress updates and dismissal
 * check for null first.
 */
package net.landerio.fivefishv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.arclight.ArclightAPI;
import net.landerio.fivefish.common.tracking.HttpRequestType;

public class FetchMclsAndShareProgramsTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {

    private static final String LOG_TAG = FetchMclsAndShareProgramsTask.class.getSimpleName();

    private Context mContext;
    private ArrayList<ProgramDataType> mPrograms;
    /**
     * One entry per program in mPrograms, in the same order; non-JF programs get null, so index i
     * always matches program i.
     */
    private ArrayList<ArclightAPI.MediaComponentLanguage> mMediaComponentLanguages;

    /**
     * Created with the task; set to null once dismissed, so later progress updates leave it alone.
     */
    private ProgressDialog mProgressDialog;


    public FetchMclsAndShareProgramsTask(Context context, ArrayList<ProgramDataType> programs) {
        mMediaComponentLanguages = new ArrayList<ArclightAPI.MediaComponentLanguage>();
        mContext = context;
        mPrograms = programs;
        mProgressDialog = new ProgressDialog(mContext);
    }

    /**
     * Lets the owning screen dismiss the dialog when it stops; the task keeps running, and its
     * later callbacks find the field null and skip the dialog.
     */
    public void onActivityStopping () {
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.sharing_content);

        // Not cancelable, so the user can't dismiss the dialog with back while the fetches run.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.progress_horizontal));
        mProgressDialog.setProgress(0);
        // Max starts at 0 and is replaced by the JF program count from the first progress update.
        mProgressDialog.setMax(0);
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Progress values come as (max, progress) pairs, where -1 means leave that value
        // unchanged; this first pair sets only the max, e.g. 2 for three programs of which two are
        // JF.
        publishProgress(getNumJfPrograms(), -1);

        try {
            int numJfProgram = 0;

            for (ProgramDataType program : mPrograms) {
                // Stays null for programs that are not JF, which keeps the list aligned with
                // mPrograms.
                ArclightAPI.MediaComponentLanguage mcl = null;
                if (program.isJfProgram()) {
                    // Sets the bar to the number of JF programs started before this fetch, so with
                    // two JF programs it shows 0 and then 1.
                    publishProgress(-1, numJfProgram++);
                    Log.d(LOG_TAG, "Fetch MediaComponentLanguage for: " + program.getProgramId());
                    // Blocking network call, allowed here because doInBackground runs off the UI
                    // thread; the request uses the user's requested locale language, lowercased
                    // with Locale.US so the case mapping does not depend on the device locale.
                    String mediaComponentText = FeedUtils.getURLResponseAsString (
                            ArclightAPI.getMediaComponentLanguageRequest (
                                    new ArclightAPI.ServerInfo ("https://api.arclight.org/",
                                            "v2/",
                                            "YOUR_ARCLIGHT_API_KEY",
                                            UserPreferencesV2.getInstance().getUserRequestedLocale()
                                                    .getLanguage().toLowerCase(Locale.US)),
                                    program.getJfMediaComponentId(), program.getJfLanguageId()
                            ),
                            HttpRequestType.JF_VIDEO_FEED
                    );
                    Log.d(LOG_TAG, "Decoding response...");
                    mcl = ArclightAPI.decodeMediaComponentLanguageResponse(mediaComponentText);
                }
                mMediaComponentLanguages.add(mcl);
            }
        }
        catch (Exception e) {
            // Any failure in fetching or decoding stops the loop and reports false; the partly
            // filled list is then never shared.
            return false;
        }
        return true;
    }

    /**
     * Counts programs flagged as JF; an empty list gives 0, in which case no fetch runs and
     * sharing gets an empty result list.
     */
    private int getNumJfPrograms () {
        int numJfPrograms = 0;
        for (ProgramDataType program : mPrograms) {
            if (program.isJfProgram()) {
                numJfPrograms++;
            }
        }
        return numJfPrograms;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        if (mProgressDialog != null) {
            // A negative entry leaves that setting unchanged, so one callback can update max and
            // progress independently.
            if (progress[0] >= 0) {
                mProgressDialog.setMax(progress[0]);
            }
            if (progress[1] >= 0) {
                mProgressDialog.setProgress(progress[1]);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The dialog is dismissed before sharing or toasting, in both outcomes.
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;

        if (success) {
            ProgramCommon.shareProgramsAsLinks(mContext, mPrograms, mMediaComponentLanguages);
        }
        else {
            // The failure message depends on connectivity when the task ends: no network gives
            // network_not_available, otherwise internal_error.
            if (!NetworkConnectivity.networkIsConnected(mContext)) {
                Toast.makeText(mContext, mContext.getString(R.string.network_not_available),
                        Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(mContext, mContext.getString(R.string.internal_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Dismisses the dialog so a cancelled task does not leave it on screen.
        cancelDialogIfNotNull(mProgressDialog);
        mProgressDialog = null;
        super.onCancelled();
    }

    /**
     * Takes AlertDialog, the superclass of ProgressDialog, and ignores null so callers need no
     * check of their own.
     */
    private void cancelDialogIfNotNull (AlertDialog dialog) {
        if(dialog != null) {
            try {
                dialog.dismiss();
            }
            catch (IllegalArgumentException ex) {//To handle cases when activity is destroyed before dialog is dismissed
                //Do Nothing
            }
        }
    }

}
