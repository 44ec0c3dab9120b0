/*
 * Shows the detail screen for one video program, whose id carries a "GRNV#" prefix, and lets the
 * user play, download, delete, favourite, pin or share it. Each onResume starts LoadDataTask,
 * which reads the program from the database off the UI thread and then calls displayData to fill
 * the views. While the program still needs its info feed, a request goes to
 * ProgramInfoRequestsManager and a one-second timer reloads the program until the feed is done.
 * Three local broadcast receivers, registered in onResume and removed in onPause, carry download
 * progress, status and completion back into the button and progress views. The mIsRunning flag
 * stops late callbacks from touching a paused screen. A download writes a JSON ".metadata" file
 * next to the video, named from the base id, which later lookups read to find the local file and
 * check its size.
 */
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.ConcurrentAsyncTask;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.database.ProgramInfoRequestsManager;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefish.global.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one video program. It keeps two forms of the id: the prefixed one for the download
 * service and its broadcasts, and the base one for the database, info requests and file names.
 */
public class GrnVideoDetailActivity extends ActivityBase {

    private static final String LOG_TAG = GrnVideoDetailActivity.class.getSimpleName();

    /**
     * The load started by the latest onResume. It becomes null once its result is handled or it is
     * cancelled, so onPause only cancels a task that is still current.
     */
    private LoadDataTask mLoadDataTask;
    /**
     * True from onResume to onPause. Posted runnables, broadcasts and task results check it so
     * nothing updates views while the screen is not running.
     */
    private boolean mIsRunning;

    /**
     * Full id exactly as passed in the "ProgramId" extra, prefix included. It is compared against
     * the program id in download broadcasts and used as the key for recent-program info.
     */
    private String mVideoProgramId;

    /**
     * The full id with "GRNV#" removed. It is used for database loads, info-feed requests,
     * metadata file names and media ids.
     */
    private String mBaseProgramId;
    /**
     * A placeholder from onCreate until LoadDataTask or the set-feed timer puts in a program read
     * from the database.
     */
    private ProgramDataType mProgram;

    private TextView mDescriptionTextView;
    private ImageView mProgramImage;
    private ProgressBar mProgressIndicator;

    private ImageView mPlayButton;
    private FrameLayout mDownloadButton;
    private ImageView mDownloadButtonIcon;
    private TextView mCannotBePlayedTextView;
    /**
     * Last status the download service reported for this program. It stays None until a status
     * broadcast for this id arrives, and is reset to None when the program is absent from the
     * service's list.
     */
    private Downloadable.Status mDownloadStatus = Downloadable.Status.None;

    private AlertDialog mDownloadChoiceDialog;
    /**
     * Saved across recreation so the download choice dialog, dismissed in onPause, is shown again
     * by displayData once the reload finishes.
     */
    private boolean mDownloadChoiceDialogIsShown;
    /**
     * Index of the selected row in the dialog's displayed list, not in the program's format map.
     * mChoiceIndexes converts between the two.
     */
    private int mDownloadChoice;
    /**
     * For each displayed row, the position of its format code in the iteration order of the format
     * map's key set.
     */
    private ArrayList<Integer> mChoiceIndexes;

    private Dialog mDeleteProgramDialog;
    /**
     * True while the delete confirmation is up. It is saved across recreation, so the dialog is
     * asked again after the next load.
     */
    private boolean mDeleteProgramDialogIsToBeShown;
    /**
     * Set once the user expands the description. It is saved, so plain text stays expanded after
     * recreation.
     */
    private boolean mMoreButtonUsed;

    private DownloadStatusReceiver mDownloadStatusReceiver;
    private DownloadProgressReceiver mDownloadProgressReceiver;
    private DownloadProgramCompleteReceiver mDownloadProgramCompleteReceiver;

    /**
     * The one polling timer that is current. Timer runs compare themselves against it to learn
     * whether they have been cancelled or replaced.
     */
    private Timer mSetFeedTimer;

    /**
     * True for any id that starts with "GRNV#". A null id throws, because startsWith is called on
     * it.
     */
    public static boolean isGrnVideoProgramId(String programId) {
        return programId.startsWith("GRNV#");
    }

    /**
     * Removes every "GRNV#" in the string, not only a leading one. "GRNV#123" gives "123", and an
     * id without the prefix comes back unchanged.
     */
    public static String getProgramIdFromGrnVideoProgramId(String grnVideoProgramId) {
        return grnVideoProgramId.replace("GRNV#", "");
    }

    /**
     * Inverse of getProgramIdFromGrnVideoProgramId: "123" becomes "GRNV#123".
     */
    public static String makeGrnVideoProgramId(String programId) {
        return "GRNV#" + programId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        // The drawer flag is taken from the "download" extra, which defaults to false. It is set
        // before super.onCreate, so it is already in place while the base class runs its own
        // onCreate.
        setLeftDrawerFeatureEnabled(getIntent().getBooleanExtra("download", false));

        super.onCreate(savedInstanceState);

        // The detail layout is inflated into the content frame that the base activity's layout
        // provides, so super.onCreate must run first.
        FrameLayout content = findViewById(R.id.content_frame);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.activity_grn_video_detail, content);
        mDescriptionTextView = findViewById(R.id.description);
        mProgramImage = findViewById(R.id.program_picture);
        mProgressIndicator = findViewById(R.id.progress_indicator);

        // Initialize the view state
        mProgramImage.setImageResource(R.drawable.video_still_placeholder);
        // Until data arrives, the placeholder still and a spinner are shown, and the play,
        // download and cannot-play views stay hidden. displayData reveals them.
        mProgramImage.setVisibility(View.VISIBLE);
        mProgressIndicator.setVisibility(View.VISIBLE);

        mPlayButton = findViewById(R.id.play_button);
        mPlayButton.setVisibility(View.GONE);

        mDownloadButton = findViewById(R.id.download_button);
        mDownloadButton.setVisibility(View.GONE);

        mDownloadButtonIcon = findViewById(R.id.download_button_icon);

        mCannotBePlayedTextView = findViewById(R.id.cannot_be_played_message);
        mCannotBePlayedTextView.setVisibility(View.GONE);

        // Collect data from the intent extras
        processExtraData();

        // Placeholder program until the real one has been loaded from the database.
        mProgram = new ProgramDataType("", mVideoProgramId, 0, 0, "", "", "",
                "", "", "", 0, false, 0,
                0, 0, 0, 0, "",
                false, "", "", "");
    }

    /**
     * Replaces the activity's intent so processExtraData reads the new id. The views are refreshed
     * by the onResume that Android calls after onNewIntent, which starts a fresh load.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        processExtraData();
    }


    /**
     * Derives both ids from the current intent. The intent must carry a "ProgramId" extra, because
     * with none the prefix removal is called on null and throws.
     */
    private void processExtraData() {
        mVideoProgramId = getIntent().getStringExtra("ProgramId");
        mBaseProgramId = getProgramIdFromGrnVideoProgramId(mVideoProgramId);

        Log.d(LOG_TAG, "ProgramId=" + mVideoProgramId);
    }

    /**
     * Undoes everything onResume set up: receivers, the load task, the dialogs and the set-feed
     * timer.
     */
    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        super.onPause();

        if (mDownloadProgressReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadProgressReceiver);
        }

        if (mDownloadStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStatusReceiver);
        }

        if (mDownloadProgramCompleteReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadProgramCompleteReceiver);
        }

        // A task that is still running is cancelled with interruption. The field is cleared either
        // way, so a finished task is not kept.
        if (mLoadDataTask != null) {
            if (mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadDataTask.cancel(true);
            }
            mLoadDataTask = null;
        }

        // dismiss does not fire the cancel listeners, so the "to be shown" and "is shown" flags
        // survive. The dialogs therefore come back after the next load.
        if (mDeleteProgramDialog != null) {
            if (mDeleteProgramDialog.isShowing()) {
                mDeleteProgramDialog.dismiss();
            }
            mDeleteProgramDialog = null;
        }

        if (mDownloadChoiceDialog != null) {
            if (mDownloadChoiceDialog.isShowing()) {
                mDownloadChoiceDialog.dismiss();
            }
            mDownloadChoiceDialog = null;
        }

        cancelSetFeedTimer();

        // Cleared last, so any result, broadcast or timer post that lands after this point returns
        // early.
        mIsRunning = false;
    }

    /**
     * Reloads the program on every resume, so downloads or info-feed updates that happened while
     * paused show up.
     */
    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        mIsRunning = true;

        mLoadDataTask = null;
        mLoadDataTask = new LoadDataTask();
        mLoadDataTask.executeConcurrently();

        // A new receiver is created and registered for each action on every resume, matching the
        // unregistration in onPause.
        mDownloadProgressReceiver = new DownloadProgressReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadProgressReceiver,
                new IntentFilter("net.landerio.fivefishv2.downloadservice.PROGRESS"));

        mDownloadStatusReceiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadStatusReceiver,
                new IntentFilter("net.landerio.fivefishv2.downloadservice.STATUS"));

        mDownloadProgramCompleteReceiver = new DownloadProgramCompleteReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadProgramCompleteReceiver,
                new IntentFilter("net.landerio.fivefishv2.downloadservice.PROGRAM_COMPLETE"));

        // Asks the service for the current status at once, so mDownloadStatus and the buttons are
        // right without waiting for the next change.
        sendDownloadStatusRequest();

        // In landscape the image is half the screen wide and 1.5 times wider than tall, but at
        // least 160dp high. For example, 1920 px gives 960 × 640 px, while a 600 px screen gives a
        // width of 300 px and a height of max(200 px, 160dp in px).
        if (deviceIsInLandscapeMode()) {
            // Image takes half the screen width, with a minimum height of 160dp.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mProgramImage.getLayoutParams();
            params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() / 2.0);
            params.height = Math.max((int) (params.width / 1.5), (int) PixelUtils.convertDpToPixel(160));
            mProgramImage.setLayoutParams(params);
        }
    }

    /**
     * Restores only the flags and the choice. The dialogs themselves are reopened by
     * displayData(true) after the reload in onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        mDeleteProgramDialogIsToBeShown = savedInstanceState.getBoolean("DeleteProgramDialogIsToBeShown", false);
        mDownloadChoiceDialogIsShown = savedInstanceState.getBoolean("DownloadChoiceDialogIsShown");
        mDownloadChoice = savedInstanceState.getInt("DownloadChoice");
        mMoreButtonUsed = savedInstanceState.getBoolean("MoreButtonUsed");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);

        outState.putBoolean("DeleteProgramDialogIsToBeShown", mDeleteProgramDialogIsToBeShown);
        outState.putBoolean("DownloadChoiceDialogIsShown", mDownloadChoiceDialogIsShown);
        outState.putInt("DownloadChoice", mDownloadChoice);
        outState.putBoolean("MoreButtonUsed", mMoreButtonUsed);
    }

    /**
     * Fills every view from mProgram and hides the spinner. updateProgramProgress runs before
     * updateProgramButtonStates, so the download icon ends up as the button-state logic sets it.
     * Only the load paths pass true; delete and download completion pass false, so they never
     * reopen a saved dialog.
     */
    private void displayData(boolean allowedToStartDialogs) {
        getSupportActionBar().setTitle(mProgram.getProgramName(this));
        getSupportActionBar().setSubtitle(mProgram.getLanguageName());

        setLanguagesForProgram();
        setImageForProgram();
        setDescriptionForProgram();
        setDurationForProgram();

        setComponentTypeText(getString(R.string.title_grn_video));
        setIdForProgram();

        updateProgramProgress(0);
        updateProgramButtonStates();

        mProgramImage.setVisibility(View.VISIBLE);
        mProgressIndicator.setVisibility(View.GONE);

        if (allowedToStartDialogs) {
            // The 250 ms delay lets the new layout settle first. mIsRunning is checked again
            // because the activity may have paused in the meantime.
            mProgramImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mIsRunning) {
                        return;
                    }
                    // A pending download choice wins over a pending delete. The delete flag is
                    // cleared first because askAndThenDeleteProgram sets it again.
                    if (mDownloadChoiceDialogIsShown) {
                        showDownloadChoiceDialog(mDownloadChoice);
                    } else if (mDeleteProgramDialogIsToBeShown) {
                        mDeleteProgramDialogIsToBeShown = false;
                        askAndThenDeleteProgram();
                    }
                }
            }, 250);
        }
    }

    private void setComponentTypeText(String componentType) {
        TextView componentTypeTextView = findViewById(R.id.component_type);
        componentTypeTextView.setText(componentType);
    }

    /**
     * Shows only the text before the first "<br><br>" at first, and renders the whole description
     * as HTML only after a tap. For example, "Intro<br><br>Details" shows "Intro" with a read-more
     * button. The line count is measured once after layout to decide whether to collapse.
     */
    private void setDescriptionForProgram() {
        final TextView descriptionTextView = findViewById(R.id.description);
        final String fullProgramDescription = mProgram.getProgramTypeDescription();

        final boolean hasHtml = fullProgramDescription.contains("<br><br>");

        if (hasHtml) {
            descriptionTextView.setText(fullProgramDescription.substring(0, fullProgramDescription.indexOf("<br><br>")));
        } else {
            descriptionTextView.setText(fullProgramDescription);
        }

        Utility.setGravityForLocale(descriptionTextView);

        // see how many lines will be needed
        final TextView readMoreTextView = findViewById(R.id.read_more_button);
        readMoreTextView.setVisibility(View.GONE);

        final int linesWanted = 3;
        // Three lines are set first so the layout pass has a fixed height. The listener then
        // compares the real line count against this number.
        descriptionTextView.setLines(linesWanted);

        ViewTreeObserver vto = descriptionTextView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                TextView textView = findViewById(R.id.description);

                ViewTreeObserver obs = textView.getViewTreeObserver();
                // The listener removes itself at once so it runs for a single layout pass only.
                // Otherwise the setLines calls below would trigger it again.
                obs.removeOnGlobalLayoutListener(this);

                int numLines = textView.getLineCount();

                // A description with HTML is always collapsed, even after an earlier expansion.
                // Plain text is collapsed only when it needs more than three lines and has not
                // been expanded before.
                if (hasHtml || (numLines > linesWanted && !mMoreButtonUsed)) {
                    // Collapse the description to two lines with an ellipsis.
                    textView.setMaxLines(2);
                    textView.setEllipsize(TextUtils.TruncateAt.END);

                    // Expanding hides the button, records mMoreButtonUsed and lifts the line
                    // limit. The view is looked up again by id instead of using the clicked view,
                    // because the listener is shared by the text and the button.
                    View.OnClickListener readMoreClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Don't use passed in view
                            TextView descriptionTextView = findViewById(R.id.description);
                            View readMoreTextView = findViewById(R.id.read_more_button);

                            if (descriptionTextView == null || readMoreTextView == null) {
                                return;
                            }

                            readMoreTextView.setVisibility(View.GONE);
                            mMoreButtonUsed = true;
                            descriptionTextView.setEllipsize(null);
                            // 9999 works as "no limit" on the line count.
                            descriptionTextView.setMaxLines(9999);

                            // HTML text is set and made link-clickable, then its lines are
                            // measured after the next layout and fixed to that count, because the
                            // rendered length is unknown until then.
                            if (hasHtml) {
                                descriptionTextView.setText(Html.fromHtml(fullProgramDescription));

                                descriptionTextView.setMovementMethod(LinkMovementMethod
                                        .getInstance());

                                ViewTreeObserver vto = descriptionTextView
                                        .getViewTreeObserver();
                                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        TextView textView = findViewById(R.id.description);

                                        ViewTreeObserver obs = textView.getViewTreeObserver();
                                        obs.removeOnGlobalLayoutListener(this);

                                        textView.setLines(textView.getLineCount());
                                    }
                                });
                            } else {
                                // Plain text reuses the line count measured in the first layout
                                // pass.
                                descriptionTextView.setLines(numLines);
                            }
                        }
                    };

                    // the textView should catch the click.
                    View readMoreButton = findViewById(R.id.read_more_button);
                    // Both the text and the button get the listener, so tapping the collapsed text
                    // also expands it.
                    textView.setOnClickListener(readMoreClickListener);
                    readMoreButton.setOnClickListener(readMoreClickListener);

                    readMoreButton.setVisibility(View.VISIBLE);
                } else if (numLines > linesWanted) {
                    // Already expanded plain text is shown in full.
                    textView.setLines(numLines);
                }
            }
        });
    }

    /**
     * With no video formats yet, the message depends on state: a failed info download gives a
     * tappable retry message in error colours, a connected network gives a blinking "loading"
     * message, and no network gives an error message. With formats present, the duration and size
     * text is shown in normal colours.
     */
    private void setDurationForProgram() {
        String text;
        int backgroundColor;
        int foregroundColor;
        boolean waiting = false;
        boolean clickable = false;

        if (mProgram.getVideoFormats() == null || mProgram.getVideoFormats().size() <= 0) {
            if (ProgramInfoRequestsManager.getInstance().hasDownloadFailed(mBaseProgramId)) {
                text = getString(R.string.tap_here_to_try_again);
                Log.d(LOG_TAG, "Displaying msg: " + text);
                backgroundColor = R.color.ProgramDetailMessageErrorBgdColor;
                foregroundColor = R.color.ProgramDetailMessageErrorTextColor;
                clickable = true;
            } else if (NetworkConnectivity.networkIsConnected(this)) {
                text = getString(R.string.loading_program_info);
                Log.d(LOG_TAG, "Displaying msg: " + text);
                backgroundColor = R.color.ProgramDetailMessageWaitingBgdColor;
                foregroundColor = R.color.ProgramDetailMessageWaitingTextColor;
                waiting = true;
            } else {
                text = getString(R.string.unable_to_retrieve_program_info);
                Log.d(LOG_TAG, "Displaying msg: " + text);
                // Logs the state of each network check to show why the offline message was chosen.
                Log.d(LOG_TAG, "networkIsConnected returns: " + NetworkConnectivity.networkIsConnected(this));
                Log.d(LOG_TAG, "networkIsOnline    returns: " + NetworkConnectivity.networkIsOnline(this));
                Log.d(LOG_TAG, "wifiNetworkIsConnected   returns: " + NetworkConnectivity.wifiNetworkIsConnected(this));
                Log.d(LOG_TAG, "mobileNetworkIsConnected returns: " + NetworkConnectivity.mobileNetworkIsConnected(this));
                backgroundColor = R.color.ProgramDetailMessageErrorBgdColor;
                foregroundColor = R.color.ProgramDetailMessageErrorTextColor;
            }
        } else {
            text = getDurationTextForProgram();
            backgroundColor = R.color.ProgramDetailMessageNormalBgdColor;
            foregroundColor = R.color.ProgramDetailMessageNormalTextColor;
        }

        TextView durationTextView = findViewById(R.id.duration);
        durationTextView.setText(text);
        durationTextView.setBackgroundColor(ContextCompat.getColor(this, backgroundColor));
        durationTextView.setTextColor(ContextCompat.getColor(this, foregroundColor));

        if (waiting) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
            durationTextView.startAnimation(animation);
        } else {
            durationTextView.clearAnimation();
        }

        // The retry tap checks the failure again before resubmitting the base id, then redraws the
        // message from the new state and restarts polling so the screen updates when the feed
        // arrives.
        if (clickable) {
            durationTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ProgramInfoRequestsManager.getInstance().hasDownloadFailed(mBaseProgramId)) {
                        ArrayList<String> programIdList = new ArrayList<>();
                        programIdList.add(mBaseProgramId);
                        ProgramInfoRequestsManager.getInstance().downloadProgramInfos(programIdList, null);
                        setDurationForProgram();
                        restartSetFeedTimer();
                    }
                }
            });
        } else {
            // Marks the view as not clickable, so taps are not handled while no retry is offered.
            durationTextView.setClickable(false);
        }
    }

    /**
     * Prefers the format of a downloaded file and adds its size as a second line, else falls back
     * to the streaming format without a size. It is called only when formats exist. With neither
     * format present it logs an error and returns an empty string.
     */
    private String getDurationTextForProgram() {
        String formatCode = getDownloadedFormatCodeForProgram();
        // The size is converted from bytes to megabytes: 5,242,880 bytes gives 5.0 MB.
        String sizeText = formatCode != null ? "\n" +
                String.format(Locale.getDefault(), getString(R.string.file_size_format_in_megabytes),
                        (double) mProgram.getVideoFormats().get(formatCode).mSize / (1024 * 1024)) : "";

        String displayText;

        if (formatCode == null) {
            formatCode = getStreamingFormatCodeForProgram();
            if (formatCode == null) {
                Log.e(LOG_TAG, "Program has neither streaming format nor downloaded format");
                return "";
            }
        }

        int durationSeconds = mProgram.getVideoFormats().get(formatCode).mDuration;

        // Under 120 s the duration is shown in seconds; otherwise in minutes rounded to nearest,
        // so 150 s gives (150+30)/60 = 3 and 149 s gives 2. A zero duration shows nothing.
        if (durationSeconds != 0) {
            if (durationSeconds < 120) {
                displayText = String.format(getString(R.string.duration_format_in_seconds),
                        durationSeconds, sizeText);
            } else {
                displayText = String.format(getString(R.string.duration_format_in_minutes),
                        (durationSeconds + 30) / 60, sizeText);
            }
        } else {
            displayText = "";
        }
        return displayText;
    }

    private void setIdForProgram() {
        TextView idTextView = findViewById(R.id.program_id_label);
        // The base id is shown only when the user preference to show language and program ids is
        // on.
        if (UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds()) {
            idTextView.setText(String.format(getString(R.string.program_id_format), mBaseProgramId));
            idTextView.setVisibility(View.VISIBLE);
        } else {
            idTextView.setVisibility(View.GONE);
        }
    }

    private void setImageForProgram() {
        ImageView programImage = findViewById(R.id.program_picture);
        // Uses the program's own picture or falls back to the category picture. With no bitmap the
        // view becomes INVISIBLE, which keeps its space in the layout.
        Bitmap bitmap = ProgramCommon.getProgramOrTrackImageBitmap(this, null, mProgram.getProgramPictureName(), mProgram.getCategoryPictureName());
        if (bitmap != null) {
            programImage.setImageBitmap(bitmap);
            programImage.setVisibility(View.VISIBLE);
        } else {
            programImage.setVisibility(View.INVISIBLE);
        }
    }

    private void setLanguagesForProgram() {
        View languagesRowView = findViewById(R.id.languages_row);
        TextView languagesTextView = findViewById(R.id.languages);
        int numLanguages = mProgram.getNumLanguages();
        ImageView leftLanguageDup = findViewById(R.id.language_dup_button_left);
        ImageView rightLanguageDup = findViewById(R.id.language_dup_button_right);

        // The languages row appears only for more than one language. Its icon sits on the side
        // matching the text's horizontal gravity, so centred text shows neither icon.
        if (numLanguages > 1) {
            Utility.setGravityForLocale(languagesTextView);
            languagesTextView.setText(mProgram.getLanguageNames());
            languagesTextView.setVisibility(View.VISIBLE);
            languagesRowView.setVisibility(View.VISIBLE);

            int languagesTextViewLeftOrRight = languagesTextView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            leftLanguageDup.setVisibility(languagesTextViewLeftOrRight == Gravity.LEFT ? View.VISIBLE : View.GONE);
            rightLanguageDup.setVisibility(languagesTextViewLeftOrRight == Gravity.RIGHT ? View.VISIBLE : View.GONE);
        } else {
            languagesTextView.setVisibility(View.GONE);
            languagesRowView.setVisibility(View.GONE);
            leftLanguageDup.setVisibility(View.GONE);
            rightLanguageDup.setVisibility(View.GONE);
        }
    }

    /**
     * The metadata path is the base id passed through fillWithZeros(…, 5), plus ".metadata", under
     * the video path. This is the same name that saveMetadataForDownloadFile and
     * deleteMetadataForThisProgram use.
     */
    private String loadMediaFileNameAndExtensionFromMetadata() {
        String videoPath = FileLayoutCreator.createVideoPath(FileLayoutCreator.fillWithZeros(mBaseProgramId, 5)) + ".metadata";
        return getFileNameFromGrnVideoMetafile(videoPath);
    }

    /**
     * Returns null when there is no metadata file or it has no "fileName"; otherwise the named
     * file in the video folder, whether or not it exists.
     */
    private File getMediaFileForThisProgram() {
        String mediaFileName = loadMediaFileNameAndExtensionFromMetadata();
        if (mediaFileName == null) {
            return null;
        }
        String path = FileLayoutCreator.createVideoPath(mediaFileName);
        return new File(path);
    }

    private int getFileSizeIfFullyDownloaded() {
        File file = getMediaFileForThisProgram();
        return getFileSizeIfFullyDownloaded(file);
    }

    /**
     * Counts a file as complete only when its length equals the size of some format. For example,
     * with formats of 10,000,000 and 4,000,000 bytes, a file of 10,000,000 returns 10,000,000,
     * while a partial 9,999,000-byte file returns 0.
     */
    private int getFileSizeIfFullyDownloaded(File file) {
        if (file != null && file.exists()) {
            long fileSizeOnDisk = file.length();

            for (String formatCode : mProgram.getVideoFormats().keySet()) {
                int fileSizeFromProgramInfo = mProgram.getVideoFormats().get(formatCode).mSize;
                if (fileSizeFromProgramInfo == fileSizeOnDisk) {
                    return (int) fileSizeOnDisk;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the first format, in key-set order, whose extension is ".mp4" and whose size equals
     * the file's length. It returns null when there is no file or no match.
     */
    private String getDownloadedFormatCodeForProgram() {
        File file = getMediaFileForThisProgram();
        if (file != null && file.exists()) {
            for (String formatCode : mProgram.getVideoFormats().keySet()) {
                ProgramDataType.VideoFormatDataType vfdt = mProgram.getVideoFormats().get(formatCode);
                if (UserPreferences.getInstance().getFileExtension(formatCode).equals(".mp4") &&
                        vfdt.mSize == file.length()) {
                    return formatCode;
                }
            }
        }
        return null;
    }

    /**
     * Low quality is preferred over high quality for streaming. Null means neither mp4 format is
     * offered.
     */
    private String getStreamingFormatCodeForProgram() {
        if (mProgram.getVideoFormats().containsKey("v-mp4-low")) {
            return "v-mp4-low";
        } else if (mProgram.getVideoFormats().containsKey("v-mp4")) {
            return "v-mp4";
        }
        return null;
    }

    /**
     * The local name is prefix + suffix + extension, without the download affix. Two formats with
     * the same extension therefore map to the same local file name.
     */
    private String getLocalFileNameForProgram(String formatCode) {
        return mProgram.getPrefix() + mProgram.getSuffix() + UserPreferences.getInstance().getFileExtension(formatCode);
    }

    /**
     * The URL is download location + path + prefix + affix + suffix + extension, all chosen for
     * the format code. The file-name part is then encoded by Downloadable.
     */
    private String getUrlForProgram(String formatCode) {
        String path = mProgram.getPath();
        String prefix = mProgram.getPrefix();
        String suffix = mProgram.getSuffix();
        String fileExtension = UserPreferences.getInstance().getFileExtension(formatCode);

        String file = UserPreferences.getInstance().getDownloadAffix(formatCode);
        String urlString = UserPreferences.getInstance().getDownloadLocation(formatCode) + path + prefix + file + suffix + fileExtension;

        return Downloadable.encodedFileNamePartOfUrl(urlString);
    }

    /**
     * Decides which of play, download and cannot-play to show. Play needs a fully downloaded file,
     * or an mp4 format plus a connected network. Download needs an mp4 format or a downloaded
     * file. The cannot-play message appears when an mp4 format exists but nothing is playable,
     * which means offline with no complete file.
     */
    @SuppressLint("NewApi")
    private void updateProgramButtonStates() {
        boolean hasNetwork = NetworkConnectivity.networkIsConnected(getApplicationContext());
        boolean havePlayableVideoFile = false;
        boolean haveDownloadableVideoFile = false;
        boolean havePlayableMP4WebUrl = false;
        boolean haveDownloadableMP4WebUrl = false;
        boolean haveDownloadedVideoFile = false;

        if (mProgram != null) {
            haveDownloadableMP4WebUrl = haveDownloadUrlsForThisProgram();
            havePlayableMP4WebUrl = haveDownloadableMP4WebUrl && hasNetwork;
            // getFileSizeIfFullyDownloaded is only consulted when the program has formats.
            haveDownloadedVideoFile = mProgram.getVideoFormats().size() > 0 && getFileSizeIfFullyDownloaded() != 0;
            havePlayableVideoFile = havePlayableMP4WebUrl || haveDownloadedVideoFile;
            haveDownloadableVideoFile = haveDownloadUrlsForThisProgram();
        }

        if (havePlayableVideoFile) {
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    doPlay();
                }
            });
            mPlayButton.setVisibility(View.VISIBLE);
            mPlayButton.setEnabled(true);
            mPlayButton.setClickable(true);
        } else {
            mPlayButton.setVisibility(View.GONE);
            mPlayButton.setEnabled(false);
            mPlayButton.setClickable(false);
        }

        if (!haveDownloadableVideoFile && !haveDownloadedVideoFile) {
            mDownloadButtonIcon.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.GONE);
            mDownloadButton.setEnabled(false);
            mDownloadButton.setClickable(false);
        } else {
            // One button does three jobs depending on state when tapped: it cancels a download in
            // progress, starts the format choice when no complete file exists, or asks to delete
            // the file.
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (isDownloadInProgress()) {
                        cancelDownload();
                    } else if (getFileSizeIfFullyDownloaded() == 0) {
                        doDownload();
                    } else {
                        askAndThenDeleteProgram();
                    }
                }
            });

            // The icon precedence is: complete file, then download in progress (cancel icon), then
            // no complete file (download icon).
            if (haveDownloadedVideoFile) {
                mDownloadButtonIcon.setImageResource(R.drawable.ic_action_download_complete);
            } else if (isDownloadInProgress()) {
                mDownloadButtonIcon.setImageResource(R.drawable.ic_action_cancel);
            } else if (getFileSizeIfFullyDownloaded() == 0) {
                mDownloadButtonIcon.setImageResource(R.drawable.ic_action_download);
            } else {
                mDownloadButtonIcon.setImageResource(R.drawable.ic_action_download_complete);
            }
            mDownloadButtonIcon.setVisibility(View.VISIBLE);
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setEnabled(true);
            mDownloadButton.setClickable(true);
        }

        if (!havePlayableVideoFile && haveDownloadableMP4WebUrl) {
            mCannotBePlayedTextView.setVisibility(View.VISIBLE);
        } else {
            mCannotBePlayedTextView.setVisibility(View.GONE);
        }

        // A 20dp gap is added only when both buttons are visible. It goes on the play button's
        // right side in right-to-left locales and on its left side otherwise.
        int marginPixels = (int) ((mDownloadButton.getVisibility() == View.VISIBLE && mPlayButton.getVisibility() == View.VISIBLE)
                ? PixelUtils.convertDpToPixel(20) : 0);

        LinearLayout.LayoutParams setFeedProperLayoutParamsForThis = (LinearLayout.LayoutParams) mPlayButton
                .getLayoutParams();
        if (Build.VERSION.SDK_INT >= 17
                && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            setFeedProperLayoutParamsForThis.setMargins(
                    setFeedProperLayoutParamsForThis.leftMargin,
                    setFeedProperLayoutParamsForThis.bottomMargin, marginPixels,
                    setFeedProperLayoutParamsForThis.bottomMargin);
        } else {
            setFeedProperLayoutParamsForThis.setMargins(marginPixels,
                    setFeedProperLayoutParamsForThis.bottomMargin,
                    setFeedProperLayoutParamsForThis.rightMargin,
                    setFeedProperLayoutParamsForThis.bottomMargin);
        }
        mPlayButton.setLayoutParams(setFeedProperLayoutParamsForThis);
    }

    /**
     * 100 resets the bar and shows the complete icon. Any other value fills the bar with the
     * cancel icon while a download is in progress; otherwise the bar is emptied and the download
     * icon shown.
     */
    private void updateProgramProgress(int percent) {
        ProgressBar programProgressBar = findViewById(R.id.program_download_progress_bar);
        ImageView programIconImage = findViewById(R.id.download_button_icon);
        // Returns quietly if either view is missing from the layout.
        if (programProgressBar == null || programIconImage == null) {
            return;
        }

        programProgressBar.setMax(100);
        if (percent == 100) {
            programProgressBar.setProgress(0);
            programIconImage.setImageResource(R.drawable.ic_action_download_complete);
        } else if (isDownloadInProgress()) {
            programProgressBar.setProgress(percent);
            programIconImage.setImageResource(R.drawable.ic_action_cancel);
        } else {
            programProgressBar.setProgress(0);
            programIconImage.setImageResource(R.drawable.ic_action_download);
        }
    }

    /**
     * True when any format code maps to the ".mp4" extension, whatever its size.
     */
    private boolean haveDownloadUrlsForThisProgram() {
        for (String code : mProgram.getVideoFormats().keySet()) {
            ProgramDataType.VideoFormatDataType formatData = mProgram.getVideoFormats().get(code);
            if (UserPreferences.getInstance().getFileExtension(code).equals(".mp4")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both outcomes clear the stored dialog and the pending flag. The flag is set after the dialog
     * is shown, so onSaveInstanceState records a delete that is still awaiting an answer.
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
        mDeleteProgramDialogIsToBeShown = true;
    }

    /**
     * Delete runs the first runnable. Cancel, or dismissing with back, runs the second.
     * runOnUiThread runs each one at once, because these callbacks are already on the UI thread.
     */
    private Dialog showDeleteProgramDialog(final Runnable runnableForDeletingPrograms, final Runnable runnableForAbandoningDelete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Activity baseActivity = this;
        builder.setMessage(getString(R.string.confirm_delete_message));
        builder.setPositiveButton(getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        baseActivity.runOnUiThread(runnableForDeletingPrograms);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        baseActivity.runOnUiThread(runnableForAbandoningDelete);
                        dialog.dismiss();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                baseActivity.runOnUiThread(runnableForAbandoningDelete);
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Counts the NotDownloaded and BeingDownloaded statuses as in progress. Every other status,
     * including the initial None, counts as not in progress.
     */
    private boolean isDownloadInProgress() {
        switch (mDownloadStatus) {
            case NotDownloaded:
            case BeingDownloaded:
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        onCreateOptionsMenuHelper(menu, R.menu.grn_video_detail_options_menu);
        return true;
    }

    /**
     * Items are only adjusted when the menu contains the delete item. Add-favourite and
     * remove-favourite are mutually exclusive. Delete needs a complete file, cancel needs a
     * download in progress, and pin needs launcher support. Sharing is always offered once a
     * program exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null && menu.findItem(R.id.gv_delete) != null) {
            if (mProgram != null) {
                boolean programIsInFavorites = ProgramCommon.programIsInFavorites(mProgram.getProgramId());
                boolean downloadCompleted = getFileSizeIfFullyDownloaded() > 0;
                boolean downloadActive = isDownloadInProgress();
                boolean shortcutAddable = Utility.canAddShortcutToHomeScreen(getApplicationContext());

                menu.findItem(R.id.gv_add_fav).setVisible(!programIsInFavorites).setEnabled(!programIsInFavorites);
                menu.findItem(R.id.gv_pin).setVisible(shortcutAddable).setEnabled(shortcutAddable);
                menu.findItem(R.id.gv_cancel_dl).setVisible(downloadActive).setEnabled(downloadActive);
                menu.findItem(R.id.gv_delete).setVisible(downloadCompleted).setEnabled(downloadCompleted);

                menu.findItem(R.id.gv_del_fav).setVisible(programIsInFavorites).setEnabled(programIsInFavorites);
                menu.findItem(R.id.gv_share).setVisible(true).setEnabled(true);
                menu.findItem(R.id.gv_share_as_link).setVisible(true).setEnabled(true);
                menu.findItem(R.id.gv_share_as_copy_link).setVisible(true).setEnabled(true);
                menu.findItem(R.id.gv_share_as_qr_code).setVisible(true).setEnabled(true);

                updateToggleFavoritesMenuItem(menu.findItem(R.id.gv_toggle_favorites));
            } else {
                menu.findItem(R.id.gv_add_fav).setVisible(false).setEnabled(false);
                menu.findItem(R.id.gv_pin).setVisible(false).setEnabled(false);
                menu.findItem(R.id.gv_cancel_dl).setVisible(false).setEnabled(false);
                menu.findItem(R.id.gv_delete).setVisible(false).setEnabled(false);

                menu.findItem(R.id.gv_del_fav).setVisible(false).setEnabled(false);
                menu.findItem(R.id.gv_share).setVisible(false).setEnabled(false);
                menu.findItem(R.id.gv_share_as_link).setVisible(false).setEnabled(false);
                menu.findItem(R.id.gv_share_as_copy_link).setVisible(false).setEnabled(false);
                menu.findItem(R.id.gv_share_as_qr_code).setVisible(false).setEnabled(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.gv_add_fav:
                addToFavorites(mProgram);
                return true;
            case R.id.gv_pin:
                addToHomeScreen(mProgram);
                return true;
            case R.id.gv_cancel_dl:
                cancelDownload();
                return true;
            case R.id.gv_delete:
                askAndThenDeleteProgram();
                return true;
            case R.id.gv_del_fav:
                removeFromFavorites(mProgram);
                return true;
            case R.id.gv_share_as_copy_link:
                doShareProgramAsCopyLink();
                return true;
            case R.id.gv_share_as_link:
                doShareProgramAsLink();
                return true;
            case R.id.gv_share_as_qr_code:
                shareProgramAsQrCode();
                return true;
            // The toggle item chooses add or remove from the current favourite state of the full
            // id.
            case R.id.gv_toggle_favorites:
                if (ProgramCommon.programIsInFavorites(mProgram.getProgramId())) {
                    removeFromFavorites(mProgram);
                } else {
                    addToFavorites(mProgram);
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adding a favourite also pins the program's language. The toggle icon is refreshed straight
     * away from the menu.
     */
    private void addToFavorites(ProgramDataType program) {
        UserPreferences.getInstance().addToFavorites(program.getProgramId());
        UserPreferencesV2.getInstance().addToPinnedLanguages(program.getLanguageId());
        updateToggleFavoritesMenuItem(getOptionsMenu().findItem(R.id.gv_toggle_favorites));
        Toast.makeText(this, String.format(getString(R.string.confirm_add_fav), program.getProgramName(this)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The shortcut opens a deep link built from the base id. Its shortcut id is "program:" plus
     * the full id, so each program has one shortcut. The icon is the program or category picture
     * cropped to a circle, or none if no picture exists.
     */
    private void addToHomeScreen(ProgramDataType program) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.setData(Uri.parse("5fish://deeplink/video/" + getProgramIdFromGrnVideoProgramId(program.getProgramId())));

        launchIntent.setPackage(getApplicationContext().getPackageName());
        String longLabel = program.getProgramName(this) + " - " + program.getLanguageName();
        String shortLabel = program.getProgramName(this);
        String idString = "program:" + program.getProgramId();

        String programPictureName = program.getProgramPictureName();
        String categoryPictureName = program.getCategoryPictureName();

        IconCompat iconBitmap = null;
        Bitmap bitmap = ProgramCommon.getProgramOrTrackImageBitmap(this, null, programPictureName, categoryPictureName);

        if (bitmap != null) {
            bitmap = Utility.makeTransparentCircleFromSquareBitmap(bitmap);
        }

        if (bitmap != null) {
            Log.d(LOG_TAG, "BitMap getConfig=" + bitmap.getConfig().name());
            Log.d(LOG_TAG, "BitMap getDensity=" + bitmap.getDensity());
            Log.d(LOG_TAG, "BitMap getHeight=" + bitmap.getHeight());
            Log.d(LOG_TAG, "BitMap getWidth=" + bitmap.getWidth());
            Log.d(LOG_TAG, "BitMap getByteCount=" + bitmap.getByteCount());
            iconBitmap = IconCompat.createWithBitmap(bitmap);
        }

        Utility.addShortcutToHomeScreen(getApplicationContext(), idString, launchIntent, shortLabel, longLabel, iconBitmap);
    }

    /**
     * Stops the download by its full id, then redraws and asks the service for a fresh status,
     * which the status receiver uses to correct the buttons.
     */
    private void cancelDownload() {
        ArrayList<String> programIdList = new ArrayList<>();
        programIdList.add(mVideoProgramId);
        ProgramCommon.stopDownloadIfProgramInList(programIdList);
        Toast.makeText(this, R.string.dl_stopped, Toast.LENGTH_LONG).show();
        updateProgramButtonStates();
        sendDownloadStatusRequest();
    }

    /**
     * The metadata is removed only if deleting the video succeeds, so a failed delete still leaves
     * the file findable. The redraw passes false so saved dialogs are not reopened.
     */
    private void doDeleteVideo() {
        File file = getMediaFileForThisProgram();

        if (file.exists()) {
            if (!file.delete()) {
                Toast.makeText(this, getString(R.string.error_delete_existing_file), Toast.LENGTH_SHORT).show();
            } else {
                deleteMetadataForThisProgram();
            }
        }
        displayData(false);
        supportInvalidateOptionsMenu();
    }

    /**
     * Opens the format choice with the first row selected.
     */
    private void doDownload() {
        showDownloadChoiceDialog(0);
    }

    /**
     * The streaming URL is always passed along as the remote option. When a complete local file
     * exists, its file-provider URI is offered as well and no preview is sent. Otherwise only
     * remote and preview URLs are passed. The language and program are then recorded as pinned and
     * recent.
     */
    private void doPlay() {
        String videoUrlStreaming = getUrlForProgram(getStreamingFormatCodeForProgram());
        String previewUrl = getUrlForProgram("v-preview");

        if (getFileSizeIfFullyDownloaded() > 0) {
            String programUrlLocal = Utility.getFileProviderUriForFile(this, "net.landerio.fivefish.provider", getMediaFileForThisProgram()).toString();
            playUri(programUrlLocal, videoUrlStreaming, null);
        } else {
            playUri(null, videoUrlStreaming, previewUrl);
        }

        if (mProgram != null) {
            UserPreferencesV2.getInstance().addToPinnedLanguages(mProgram.getLanguageId());
            UserPreferencesV2.getInstance().addToRecentLanguages(mProgram.getLanguageId());
            UserPreferencesV2.getInstance().addToRecentPrograms(mProgram.getProgramId(), 0, 0);
        }
    }

    /**
     * Without a Cast session a local URI wins over the remote one; with a session the remote URL
     * is always sent. Playback resumes from the position stored for the full id, or 0 when none is
     * stored.
     */
    private void playUri(String uriLocal, String uriRemote, String previewUri) {
        CastSession castSession = CastEventsReceiver.getCastSession();
        boolean castSessionStarted = (castSession != null);

        final String uri = ((!castSessionStarted && uriLocal != null) ? uriLocal : uriRemote);

        if (uriLocal == null && uriRemote == null) {
            Toast.makeText(this, getString(R.string.no_file_to_play), Toast.LENGTH_SHORT).show();
        } else {
            Log.d(LOG_TAG, "Play URI: " + NetworkHelper.getLogCatURLString(uri));
            UserPreferencesV2.PlayedProgramDataType programData = UserPreferencesV2.getInstance().getRecentProgramInfo(mVideoProgramId);
            final int playStartPosition = programData != null ? programData.getPosition() : 0;

            if (castSessionStarted) {
                MediaQueueItem[] mediaItems = new MediaQueueItem[1];
                MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                movieMetadata.putString(MediaMetadata.KEY_TITLE, mProgram.getProgramName(this));
                movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, mProgram.getLanguageName());
                movieMetadata.putString("GRN_ProgramId", mVideoProgramId);
                movieMetadata.putInt("GRN_TrackId", 0);            // No track ID for video
                movieMetadata.putString("GRN_MediaType", MediaTypes.GrnVideo.name());
                movieMetadata.putString("GRN_MediaId", getProgramIdFromGrnVideoProgramId(mProgram.getProgramId()));
                movieMetadata.putString("GRN_CopyrightKey", mProgram.getCopyrightKey());

                String imageUrl = UserPreferences.getInstance().getPictureDownloadLocation() +
                        "640x480/" +
                        Utility.extractFileNameFromUrlString(mProgram.getProgramPictureName() != null ? mProgram.getProgramPictureName() : mProgram.getCategoryPictureName());
                WebImage image = new WebImage(Uri.parse(imageUrl));
                movieMetadata.addImage(image);

                // Build the MediaInfo Object
                MediaInfo mediaInfo = new MediaInfo.Builder(uri)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType("video/mp4")
                        .setMetadata(movieMetadata)
                        .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                        .build();

                // Create the QueueItem
                mediaItems[0] = new MediaQueueItem.Builder(mediaInfo)
                        .setAutoplay(true)
                        .setPreloadTime(10)
                        .build();

                // Obtain the remoteMediaClient
                final RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
                if (remoteMediaClient == null) {
                    Toast.makeText(this, R.string.error_remote_media_client_unavailable, Toast.LENGTH_LONG).show();
                } else {
                    // Open the expanded controls once the receiver reports a status update.
                    final GrnVideoDetailActivity context = this;

                    // Opens the expanded controls on the first status update after loading. The
                    // callback unregisters itself so this happens only once.
                    remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
                        @Override
                        public void onStatusUpdated() {
                            Intent intent = new Intent(context, ExpandedMediaControlsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            remoteMediaClient.unregisterCallback(this);
                        }
                    });

                    // Build and play the new MediaQueue starting at the first item:
                    MediaQueueData newQueueData = new MediaQueueData.Builder()
                            .setItems(Arrays.asList(mediaItems))
                            .setStartIndex(0)
                            .build();

                    // Loading starts autoplay at the stored position on the Cast device.
                    remoteMediaClient.load(new MediaLoadRequestData.Builder()
                            .setQueueData(newQueueData)
                            .setAutoplay(Boolean.TRUE)
                            .setCurrentTime(playStartPosition)
                            .build());
                }
            } else {
                // API 23 and later use the ExoPlayer activity with single-item lists and an
                // optional preview URI; older versions use VideoPlayerActivity with one URI.
                boolean useExoPlayer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

                Intent intent;
                if (useExoPlayer) {
                    ArrayList<String> videoUris = new ArrayList<>();
                    videoUris.add(uri);

                    ArrayList<String> videoNames = new ArrayList<>();
                    videoNames.add((String) getSupportActionBar().getTitle());

                    ArrayList<String> mediaIds = new ArrayList<>();
                    mediaIds.add(mBaseProgramId);

                    intent = new Intent(this, VideoExoPlayerActivity.class);
                    intent.putExtra("UriList", videoUris);
                    intent.putExtra("TitleList", videoNames);
                    intent.putExtra("MediaIdList", mediaIds);
                    intent.putExtra("UriIndex", 0);
                    intent.putExtra("StartPosition", playStartPosition);
                    intent.putExtra("TrackIndexOfFirstUri", 0);
                    intent.putExtra("MediaType", MediaTypes.GrnVideo.name());
                    intent.putExtra("CopyrightKey", mProgram.getCopyrightKey());
                    intent.putExtra("Agency", UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                    intent.putExtra("ProgramId", mVideoProgramId);
                    intent.putExtra("PauseAtEndOfMediaItems", false);
                    if (previewUri != null) {
                        intent.putExtra("PreviewUri", previewUri);
                    }
                } else {
                    intent = new Intent(this, VideoPlayerActivity.class);
                    intent.putExtra("Uri", uri);
                    intent.putExtra("MediaType", MediaTypes.GrnVideo.name());
                    intent.putExtra("MediaId", mBaseProgramId);
                    intent.putExtra("CopyrightKey", mProgram.getCopyrightKey());
                    intent.putExtra("Agency", UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                    intent.putExtra("StartPosition", playStartPosition);
                    intent.putExtra("ProgramId", mVideoProgramId);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
    }

    private void removeFromFavorites(ProgramDataType program) {
        UserPreferences.getInstance().removeFromFavorites(program.getProgramId());
        updateToggleFavoritesMenuItem(getOptionsMenu().findItem(R.id.gv_toggle_favorites));
        Toast.makeText(this, String.format(getString(R.string.confirm_del_fav), program.getProgramName(this)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Safe to call before the menu exists: it does nothing when the menu or the toggle item is
     * missing.
     */
    private void updateToggleFavoritesMenuItem() {
        Menu menu = getOptionsMenu();
        if (menu != null) {
            MenuItem favoritesMenuItem = menu.findItem(R.id.gv_toggle_favorites);
            if (favoritesMenuItem != null) {
                updateToggleFavoritesMenuItem(favoritesMenuItem);
            }
        }
    }

    private void updateToggleFavoritesMenuItem(MenuItem favoritesMenuItem) {
        favoritesMenuItem.setIcon(ProgramCommon.programIsInFavorites(mProgram.getProgramId()) ?
                R.drawable.ic_action_favorite_red : R.drawable.ic_action_favorite_holo_dark);
    }

    private void doShareProgramAsCopyLink() {
        ProgramCommon.shareProgramAsCopyLink(this, mProgram, null);
    }

    private void doShareProgramAsLink() {
        ProgramCommon.shareProgramAsLink(this, mProgram, null);
    }

    /**
     * Any existing file at the destination is deleted unless it already has the expected size.
     * Metadata is written before the download starts, so the file can be found by name while it is
     * still arriving. Once the download starts, a status request refreshes the screen.
     */
    private void commenceDownload(String downloadUrlString, String formatCode, int size) {
        String contentDescription = getSupportActionBar().getTitle().toString();
        Downloadable downloadable = Downloadable.DownloadableFactory.videoFileForGrnProgram(getLocalFileNameForProgram(formatCode), contentDescription, downloadUrlString, size);
        downloadable.setMediaIdForLogging(mBaseProgramId);
        downloadable.setMediaQualityForLogging(formatCode);
        downloadable.setAgency(UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());

        String filepath = downloadable.getDestinationFilePath();

        // Only delete an existing file if it is not the expected size.
        File fileCurrentlyDownloading = new File(filepath);
        if (fileCurrentlyDownloading.exists()) {
            if (fileCurrentlyDownloading.length() != size) {
                fileCurrentlyDownloading.delete();
            }
        }

        saveMetadataForDownloadFile(filepath, mBaseProgramId, contentDescription, size, downloadUrlString,
                downloadable.getMediaIdForLogging(), downloadable.getMediaQualityForLogging());

        Runnable doThisWhenDownloadIsStarted = new Runnable() {
            @Override
            public void run() {
                sendDownloadStatusRequest();
            }
        };
        ProgramCommon.downloadProgram(this, mVideoProgramId, doThisWhenDownloadIsStarted, downloadable, (mProgram == null)?null:mProgram.getLanguageId());
    }

    /**
     * Skipped while the app is in the background, where newer Android versions may refuse to start
     * a service. The reply arrives through DownloadStatusReceiver.
     */
    private void sendDownloadStatusRequest() {
        if (Utility.appIsInBackground()) {
            return;
        }

        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("net.landerio.fivefishv2.downloadservice.SERVICE_REQUEST_STATUS");
        intent.putExtra("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID", mVideoProgramId);
        startService(intent);
    }

    /**
     * Removes the metadata file at the same path that loadMediaFileNameAndExtensionFromMetadata
     * reads.
     */
    private void deleteMetadataForThisProgram() {
        String videoPath = FileLayoutCreator.createVideoPath(FileLayoutCreator.fillWithZeros(mBaseProgramId, 5)) + ".metadata";
        File metafileFile = new File(videoPath);
        metafileFile.delete();
    }

    /**
     * The metadata is written next to the media file and named from the media id. For
     * "/dir/video.mp4" it goes to "/dir/" + fillWithZeros(id, 5) + ".metadata". It stores the file
     * name, title, size, URL and logging fields as UTF-8 JSON with an indent of 2.
     */
    private void saveMetadataForDownloadFile(String filePath, String mediaId, String mediaTitle, int fileSizeBytes,
                                             String downloadUrlString,
                                             String mediaIdForLogging, String mediaQualityForLogging) {
        int filenameStart = filePath.lastIndexOf("/") + 1;
        String fileName = filePath.substring(filenameStart);
        String metadataFilePath = filePath.substring(0, filenameStart);
        metadataFilePath += FileLayoutCreator.fillWithZeros(mediaId, 5);
        metadataFilePath += ".metadata";

        File jsonFile = new File(metadataFilePath);
        File jsdonFileParentDir = new File(jsonFile.getParent());
        // Creates the parent folder first, because the download may not have created it yet.
        jsdonFileParentDir.mkdirs();

        JSONObject json;
        try {
            json = new org.json.JSONObject();
            json.put("fileName", fileName);
            json.put("title", mediaTitle);
            json.put("size", fileSizeBytes);
            json.put("downloadUrl", downloadUrlString);
            json.put("mediaIdForLogging", mediaIdForLogging);
            json.put("mediaQualityForLogging", mediaQualityForLogging);
        } catch (JSONException exception) {
            Log.e(LOG_TAG, "saveMetadataForDownloadFile: error creating JSON for: " + jsonFile.getAbsolutePath());
            exception.printStackTrace();
            return;
        }

        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(jsonFile), "utf-8"));
            writer.write(json.toString(2));
        } catch (IOException exception) {
            Log.e(LOG_TAG, "saveMetadataForDownloadFile: error saving to: " + jsonFile.getAbsolutePath());
            exception.printStackTrace();
        } catch (JSONException exception) {
            Log.e(LOG_TAG, "saveMetadataForDownloadFile: error creating JSON for: " + jsonFile.getAbsolutePath());
            exception.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (Exception exception) { /* ignore */ }
        }
    }

    /**
     * Returns null when the metadata file is missing, cannot be parsed into an object, or lacks
     * "fileName".
     */
    public static String getFileNameFromGrnVideoMetafile(String metafilePath) {
        File jsonFile = new File(metafilePath);
        if (!jsonFile.exists()) {
            return null;
        }

        String mediaLocalFileName = null;
        try {
            JSONObject json = Utility.getJsonObjectFromFile(jsonFile);
            mediaLocalFileName = (json != null) ? json.getString("fileName") : null;
        } catch (org.json.JSONException exception) {
            exception.printStackTrace();
        }
        return mediaLocalFileName;
    }

    /**
     * Returns -1 when the metadata file is missing, unreadable or lacks "size".
     */
    public static int getFileSizeFromGrnVideoMetafile(String metafilePath) {
        File jsonFile = new File(metafilePath);
        if (!jsonFile.exists()) {
            return -1;
        }
        int fileSizeBytes = -1;
        try {
            JSONObject json = Utility.getJsonObjectFromFile(jsonFile);
            fileSizeBytes = (json != null) ? json.getInt("size") : -1;
        } catch (org.json.JSONException exception) {
            exception.printStackTrace();
        }
        return fileSizeBytes;
    }

    public static String getMetadataPathForGrnVideoProgram(ProgramDataType program) {
        return getMetadataPathForGrnVideoProgram(program.getProgramId());
    }

    /**
     * Accepts either id form, because stripping "GRNV#" leaves a base id unchanged.
     */
    public static String getMetadataPathForGrnVideoProgram(String programId) {
        return FileLayoutCreator.createVideoPath(FileLayoutCreator.fillWithZeros(getProgramIdFromGrnVideoProgramId(programId), 5) + ".metadata");
    }

    public static boolean fullyDownloadedVideoFileExists(ProgramDataType program) {
        return fullyDownloadedVideoFileExists(program.getProgramId());
    }

    /**
     * True only when the metadata names a file, gives a positive size, and that file exists with
     * exactly that length.
     */
    public static boolean fullyDownloadedVideoFileExists(String programId) {
        String videoPath = getMetadataPathForGrnVideoProgram(programId);
        String videoFileName = getFileNameFromGrnVideoMetafile(videoPath);
        if (videoFileName == null) {
            return false;
        }

        int videoFileExpectedSize = getFileSizeFromGrnVideoMetafile(videoPath);
        if (videoFileExpectedSize <= 0) {
            return false;
        }

        videoPath = FileLayoutCreator.createVideoPath(videoFileName);
        File videoFile = new File(videoPath);

        return videoFile.exists() && (videoFile.length() == videoFileExpectedSize);
    }

    /**
     * Only these two mp4 codes are offered for download.
     */
    private boolean isFormatCodeSupported(String formatCode) {
        return formatCode.equals("v-mp4") || formatCode.equals("v-mp4-low");
    }

    /**
     * Lists only formats with a positive size, an ".mp4" extension and a supported code. For keys
     * [v-preview, v-mp4, v-mp4-low] the list shows two rows and mChoiceIndexes is [1, 2], so row 0
     * maps to key position 1, which is "v-mp4".
     */
    private void showDownloadChoiceDialog(int defaultChoice) {
        ArrayList<String> sourceList = new ArrayList<>();
        mChoiceIndexes = new ArrayList<>();
        int currentChoice = 0;

        for (String code : mProgram.getVideoFormats().keySet()) {
            ProgramDataType.VideoFormatDataType formatData = mProgram.getVideoFormats().get(code);
            String fileExtension = UserPreferences.getInstance().getFileExtension(code);
            if (formatData.mSize > 0 &&
                fileExtension.equals(".mp4") &&
                    isFormatCodeSupported(code)) {
                sourceList.add(String.format(Locale.getDefault(),
                        getString(R.string.format_codec_and_size), getDisplayTextForFormatCode(code), formatData.mSize * 1.0 / (1024 * 1024)));
                mChoiceIndexes.add(currentChoice);
            }
            currentChoice++;
        }

        // The default is stored before building, so a dialog reopened after recreation shows the
        // saved selection.
        mDownloadChoice = defaultChoice;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_source_message));
        builder
                .setSingleChoiceItems(
                        sourceList.toArray(new String[sourceList.size()]),
                        mDownloadChoice,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mDownloadChoice = whichButton;
                            }
                        }

                )
                .setCancelable(true)
                .setPositiveButton(getString(R.string.download),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The bounds check means nothing downloads when the list is empty
                                // or the stored choice has no row. The format code is found again
                                // by key-set position, which relies on the map iterating in the
                                // same order as when the list was built.
                                if (mDownloadChoice < mChoiceIndexes.size()) {
                                    int sourceNumber = mChoiceIndexes.get(mDownloadChoice);
                                    String formatCode = mProgram.getVideoFormats().keySet().toArray()[sourceNumber].toString();
                                    ProgramDataType.VideoFormatDataType formatData = mProgram.getVideoFormats().get(formatCode);
                                    String downloadUrlString = getUrlForProgram(formatCode);
                                    int fileSizeBytes = formatData.mSize;
                                    commenceDownload(downloadUrlString, formatCode, fileSizeBytes);
                                }
                                mDownloadChoiceDialogIsShown = false;
                                mDownloadChoiceDialog = null;
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mDownloadChoiceDialogIsShown = false;
                                mDownloadChoiceDialog = null;
                                dialog.dismiss();
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mDownloadChoiceDialogIsShown = false;
                                mDownloadChoiceDialog = null;
                            }
                        }
                );

        // The flag is set after showing, so every way the dialog can close clears it, and a
        // dismissal in onPause keeps it.
        mDownloadChoiceDialog = builder.show();
        mDownloadChoiceDialogIsShown = true;
    }

    /**
     * Unknown codes are shown as the raw code.
     */
    private String getDisplayTextForFormatCode(String formatCode) {
        if (formatCode.equals("v-mp4")) {
            return getString(R.string.video_high_quality);
        } else if (formatCode.equals("v-mp4-low")) {
            return getString(R.string.video_low_quality);
        }
        return formatCode;
    }

    /**
     * Loads the program by its base id on a background thread. The result is always null; the
     * outcome travels through the program field.
     */
    private class LoadDataTask extends ConcurrentAsyncTask<Void, String, Boolean> {

        ProgramDataType program;

        @Override
        protected Boolean doInBackground(Void... params) {
            program = ProgramDataType.loadFromDatabase(GrnVideoDetailActivity.this, mBaseProgramId);
            return null;
        }

        /**
         * A missing program closes the screen. Otherwise the full id is put on the program before
         * it replaces mProgram. When the feed is still required and the network is up, an existing
         * request is moved to the front of the queue, one is left alone while it is being fetched
         * or parsed, or a new one is submitted. Polling then begins.
         */
        protected void onPostExecute(Boolean taskSuccess) {
            // If the activity is no longer running, abandon the loading process.
            if (!mIsRunning) {
                return;
            }
            mLoadDataTask = null;

            if (this.program == null) {
                finish();
                return;
            }

            // The program is stored under its base id; give it the full video program id.
            program.setProgramId(mVideoProgramId);

            mProgram = this.program;

            updateToggleFavoritesMenuItem();
            supportInvalidateOptionsMenu();

            if (NetworkConnectivity.networkIsConnected(GrnVideoDetailActivity.this) && program.isSetFeedRequired()) {
                if (ProgramInfoRequestsManager.getInstance().makeProgramInfoRequestHighestPrority(mBaseProgramId)) {
                    Log.d(LOG_TAG, "Moved program info request to top of queue for program: " + mBaseProgramId);
                } else {
                    Log.d(LOG_TAG, "No queued program info request found for program: " + mBaseProgramId);
                    if (ProgramInfoRequestsManager.getInstance().isRequestBeingRetrievedForProgram(mBaseProgramId)) {
                        Log.d(LOG_TAG, "Program info request is currently being retrieved for program: " + mBaseProgramId);
                    } else if (ProgramInfoRequestsManager.getInstance().isRequestBeingParsedForProgram(mBaseProgramId)) {
                        Log.d(LOG_TAG, "Program info request is currently being parsed for program: " + mBaseProgramId);
                    } else {
                        Log.w(LOG_TAG, "Submitting new program info request for program : " + mBaseProgramId);
                        ArrayList<String> programIdList = new ArrayList<>();
                        programIdList.add(mBaseProgramId);
                        ProgramInfoRequestsManager.getInstance().downloadProgramInfos(programIdList, null);
                    }
                }
                restartSetFeedTimer();
            }
            displayData(true);
        }

        /**
         * Clears the field only if it still points at this task, so a newer task started later is
         * kept.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mLoadDataTask == this)
                mLoadDataTask = null;
        }
    }

    /**
     * Only updates the progress bar for broadcasts about this program's full id, and only while
     * running with a program loaded.
     */
    private class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mIsRunning || mProgram == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
            int percent = bundle.getInt("net.landerio.fivefishv2.downloadservice.EXTRA_PERCENT_PROGRAM");

            Log.d(LOG_TAG, "DownloadProgressReceiver:ProgramId=" + programId + " %=" + percent);
            if (programId.equals(mVideoProgramId)) {
                updateProgramProgress(percent);
            }
        }
    }

    /**
     * Broadcasts covering all downloads are ignored. For this program, mDownloadStatus takes the
     * status of the last downloadable in its list. If the program is missing from the list, the
     * status resets to None with zero progress.
     */
    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            boolean allDownloads = bundle.getBoolean("net.landerio.fivefishv2.downloadservice.EXTRA_ALL_DOWNLOADS");
            if (allDownloads) {
                return;
            }

            String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");

            if (!programId.equals(mVideoProgramId)) {
                return;
            }
            if (!mIsRunning || mProgram == null) {
                return;
            }

            Log.d(LOG_TAG, "DownloadStatusReceiver: " + programId);

            ArrayList<DownloadableList> listOfAllDownloads = bundle.getParcelableArrayList("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAMS");
            for (DownloadableList thisList : listOfAllDownloads) {
                if (thisList.getProgramId().equals(mVideoProgramId)) {
                    for (Downloadable downloadable : thisList.getDownloadables()) {
                        mDownloadStatus = downloadable.getStatus();
                    }
                    updateProgramProgress(thisList.getPercentage());
                    updateProgramButtonStates();
                    return;
                }
            }
            mDownloadStatus = Downloadable.Status.None;
            updateProgramProgress(0);
            updateProgramButtonStates();
        }
    }

    /**
     * When this program finishes, shows full progress, redraws without reopening dialogs, and
     * rebuilds the menu so delete becomes available.
     */
    private class DownloadProgramCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mIsRunning || mProgram == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            String programId = bundle.getString("net.landerio.fivefishv2.downloadservice.EXTRA_PROGRAM_ID");
            Log.d(LOG_TAG, "DownloadProgramCompleteReceiver: " + programId);
            if (programId.equals(mVideoProgramId)) {
                updateProgramProgress(100);
                Log.d(LOG_TAG, "DownloadProgramCompleteReceiver: displayData called");
                displayData(false);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Opens the QR code screen with the program's share URL.
     */
    private void shareProgramAsQrCode() {
        Intent intent = new Intent(this, QrCodeActivity.class);
        intent.putExtra("url", ProgramCommon.getShareUrlForGrnVideoProgram(mProgram));
        startActivity(intent);
    }

    private synchronized void cancelSetFeedTimer() {
        if (mSetFeedTimer != null) {
            mSetFeedTimer.cancel();
            mSetFeedTimer = null;
        }
    }

    /**
     * Cancels the given timer, but clears the field only if it is still current, so a newer timer
     * is never lost.
     */
    private synchronized void stopSetFeedTimer(Timer timer) {
        timer.cancel();
        if (mSetFeedTimer == timer) {
            mSetFeedTimer = null;
        }
    }

    /**
     * Polls every second, after a one-second delay. Each run reloads the program on the timer
     * thread and stops once the feed is no longer required, the info download has failed, or the
     * network is down. The final program is then posted to the UI thread and displayed. A program
     * that cannot be loaded also stops the timer.
     */
    private void restartSetFeedTimer() {
        cancelSetFeedTimer();
        int oneSecondInMilliseconds = 1000;
        final Timer timer = new Timer();
        mSetFeedTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // runs on the Timer thread, not the UI thread. The check skips a run that was
                // already queued when this timer was cancelled or replaced.
                if (mSetFeedTimer == timer) {
                    final ProgramDataType program = ProgramDataType.loadFromDatabase(GrnVideoDetailActivity.this, mBaseProgramId);
                    if (program == null) {
                        Log.w(LOG_TAG, "Set feed timer running for program that cannot be retrieved: " + mBaseProgramId);
                        stopSetFeedTimer(timer);
                        return;
                    }
                    program.setProgramId(mVideoProgramId);
                    if (!program.isSetFeedRequired() ||
                            ProgramInfoRequestsManager.getInstance().hasDownloadFailed(mBaseProgramId) ||
                            !NetworkConnectivity.networkIsConnected(GrnVideoDetailActivity.this)) {
                        // Views may only be touched on the UI thread, so the update is posted
                        // through a view and skipped if the screen has paused meanwhile.
                        mDescriptionTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mIsRunning) {
                                    mProgram = program;
                                    displayData(true);
                                }
                            }
                        });
                        stopSetFeedTimer(timer);
                    }
                }
            }
        }, oneSecondInMilliseconds, oneSecondInMilliseconds);
    }
}
