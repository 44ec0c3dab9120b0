package net.landerio.fivefishv2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.Calendar;
import java.util.Date;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.AppStores;
import net.landerio.fivefish.common.CommonConstants;

/*
Shows a dialog prompting the user to rate the app.
 */

public class FeedbackActivity extends ActivityBase {
    /**
     * Either starts the in-app review flow on the store, or shows a prompt with the store's name
     * and Rate / No Thanks buttons.
     */
    private static final String LOG_TAG = FeedbackActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        final FrameLayout layout = (FrameLayout) findViewById(R.id.activity_layout);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_feedback, layout);

        // On this path the activity always finishes during onCreate, so the inflated layout is
        // never used for input.
        if (useGooglesInAppReviewProcess()) {
            Log.d(LOG_TAG, "useGooglesInAppReviewProcess is true");

            Date dateOfFirstReviewRequest = UserPreferencesV2.getInstance().getDateOfFirstReviewRequest();
            // The first request starts a three-month window, and that start date is stored.
            if (dateOfFirstReviewRequest == null) {
                dateOfFirstReviewRequest = new Date();
                UserPreferencesV2.getInstance().setDateOfFirstReviewRequest(dateOfFirstReviewRequest);
            }

            Calendar calendarNow = Calendar.getInstance();
            Calendar calendarEndOfDateCanReview = Calendar.getInstance();
            calendarEndOfDateCanReview.setTime(dateOfFirstReviewRequest);
            // Calendar.add clamps the result: if the target month is shorter, the day becomes that
            // month's last day.
            calendarEndOfDateCanReview.add(Calendar.MONTH, 3);
            Log.d(LOG_TAG, "Date for end of review = " + calendarEndOfDateCanReview.getTime().toString());
            Log.d(LOG_TAG, "Date now               = " + calendarNow.getTime().toString());
            // Clearing the stored date means the next request starts a new window.
            if (calendarEndOfDateCanReview.compareTo(calendarNow) < 0) {
                Log.d(LOG_TAG, "Review period expired");
                UserPreferencesV2.getInstance().setDateOfFirstReviewRequest(null);
                finish();
            }
            else {
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // The listener runs later, after the request completes; the finish() below does
                // not wait for it.
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        Log.d(LOG_TAG, "requestReviewFlow succeeded");
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                        flow.addOnCompleteListener(task1 -> {
                            // The flow has finished; no matter the result, we continue our app flow.
                            Log.d(LOG_TAG, "launchReviewFlow completed");
                        });
                    } else {
                        // There was some problem, continue regardless of the result.
                        Log.d(LOG_TAG, "requestReviewFlow failed");
                    }
                });
                Log.d(LOG_TAG, "requestReviewFlow requested");
                finish();
            }
        }
        else {
            Log.d(LOG_TAG, "useGooglesInAppReviewProcess is false");

            /*
            Some of the strings in R.string for the feedback activity have the app store name
            embedded in them. The code below determines the app store name to use in these strings
            depending on which app store the app was bought from.
             */

            AppStores appStore = CommonConstants.APP_STORE;

            // Stays 0 when no known store matches. The prompt is then not shown and the activity
            // finishes.
            int storeNameResourceId = 0;

            if (appStore.equals(AppStores.AmazonAppstore))
                storeNameResourceId = R.string.request_feedback_dialog_store_name_amazon_app_store;
            else if (appStore.equals(AppStores.GooglePlay))
                storeNameResourceId = R.string.request_feedback_dialog_store_name_google_play;
            else if (appStore.equals(AppStores.OperaMobileStore))
                storeNameResourceId = R.string.request_feedback_dialog_store_name_opera_mobile_store;
            else if (appStore.equals(AppStores.SamsungApps))
                storeNameResourceId = R.string.request_feedback_dialog_store_name_samsung_apps;
            else if (appStore.equals(AppStores.SlideME))
                storeNameResourceId = R.string.request_feedback_dialog_store_name_slideme;

            if (storeNameResourceId != 0) {
                TextView contentTextView = (TextView) findViewById(R.id.text_view_request_feedback_content);
                // request_feedback_dialog_content takes the store name as its format argument.
                String combinedString = getString(R.string.request_feedback_dialog_content, getString(storeNameResourceId));
                contentTextView.setText(combinedString);
            }
            else {
                finish();
            }
        }
    }

    /*
    Google's in-app review process requires Android 5.0 (API level 21) or higher.
    Older devices use the store-specific flow (that uses CommonConstants.APP_STORE).
     */

    public static boolean useGooglesInAppReviewProcess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CommonConstants.APP_STORE.equals(AppStores.GooglePlay);
    }

    public void onclickNoThanks(View view) {
        finish();
    }

    /**
     * Executes an Intent to show the app store application and prompt the user to rate the app
     */
    public void onclickRate(View view)
    {
        Uri appStoreSpecificLink;

        AppStores appStore = CommonConstants.APP_STORE;
        // A store with no link here finishes the activity without opening anything.
        if (appStore.equals(AppStores.AmazonAppstore))
            appStoreSpecificLink = Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=net.landerio.fivefish&ref=gospel_in_every_language");
        else if (appStore.equals(AppStores.GooglePlay))
            // the http: version is used as the fall back in the failure case
            appStoreSpecificLink = Uri.parse("market://details?id=net.landerio.fivefish");
        else if (appStore.equals(AppStores.OperaMobileStore))
            appStoreSpecificLink = Uri.parse("https://apps.opera.com/gospel_in_every_language.html");
        else if (appStore.equals(AppStores.SamsungApps))
            appStoreSpecificLink = Uri.parse("https://apps.samsung.com/mercury/topApps/topAppsDetail.as?productId=000000848788");
        else if (appStore.equals(AppStores.SlideME))
            appStoreSpecificLink = Uri.parse("https://slideme.org/application/5fish");
        else {
            finish();   // not much point in staying around
            return;
        }

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, appStoreSpecificLink);

        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        // NEW_DOCUMENT together with MULTIPLE_TASK opens it in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // only Google Play has a fall back link; for other stores just continue on
            if (CommonConstants.APP_STORE.equals(AppStores.GooglePlay))
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
        // Runs after success, after the fallback, and when no fallback is tried.
        finish();
    }
}
