/*
 * Shows a swipeable tutorial in a ViewPager with a circle indicator and skip, next and done
 * controls. The first time it is shown (the preference says it hasn't been shown yet) it has five
 * slides, numbered 0 to 4. On later visits it has four slides, taken from slides 1 to 4, so slide
 * 0 is left out. Each page change updates the controls for that page. Skip and done both mark the
 * tutorial as shown and then call exitTutorial, and an analytics session runs from onStart to
 * onStop.
 */
package net.landerio.fivefishv2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;

public class HelpTutorialActivity extends FragmentActivity {
	private static final String LOG_TAG = HelpTutorialActivity.class.getSimpleName();

    private EventLoggingInfo loggingInfo;

    private Intent mIntentAfterAppStart;
    private boolean mIsFirstTutorialDisplay;

    private ViewPager mPager;

    private CirclePageIndicator mIndicator;

    private TextView mSkip;
    private ImageView mNext;
    private TextView mDone;

    @Override
    public void onBackPressed() {
        // On the first page, back leaves the tutorial; on any other page it steps one slide back.
        if (mPager.getCurrentItem() == 0)  {
            exitTutorial();
        }
        else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    private void exitTutorial() {
        // A first display, or a follow-on intent passed in at launch, returns to LaunchActivity
        // with the activities above it cleared. Otherwise the activity is simply popped like an
        // ordinary back press.
        if (mIsFirstTutorialDisplay || (mIntentAfterAppStart != null)) {
            Intent homeIntent = new Intent(HelpTutorialActivity.this, LaunchActivity.class);
            homeIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (mIntentAfterAppStart != null) {
                homeIntent.putExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH, mIntentAfterAppStart);
            }

            startActivity(homeIntent);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    private void updateTutorialControls(int currentTutorialItem) {
        // This matches getCount minus one: five slides give a last index of 4, four slides give 3.
        int lastTutorialItemPosition = !mIsFirstTutorialDisplay ? 3 : 4;
        if (currentTutorialItem == lastTutorialItemPosition) {
            mNext.setVisibility(View.INVISIBLE);
            mDone.setVisibility(View.VISIBLE);
            // On the last slide only done is offered, so the skip label is blanked.
            mSkip.setText("");
        }
        else {
            mNext.setVisibility(View.VISIBLE);
            mDone.setVisibility(View.INVISIBLE);

            if (!mIsFirstTutorialDisplay) {
                mSkip.setText(R.string.tutorial_button_close);
            }
            else {
                mSkip.setText(R.string.tutorial_button_skip);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The requested locale is applied before super.onCreate and setContentView so that
        // inflated layout strings use that language.
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_tutorial);

        // This must be set before the adapter is created, because getCount and getItem read it.
        mIsFirstTutorialDisplay = !UserPreferencesV2.getInstance().getHasTutorialBeenShown();

        mPager = findViewById(R.id.view_pager);
        mPager.setAdapter(new TutorialSlidePagerAdapter(getSupportFragmentManager()));

        mIndicator = findViewById(R.id.page_indicator);
        mIndicator.setViewPager(mPager);

        final ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTutorialControls(position);
            }
        };

        mIndicator.setOnPageChangeListener(onPageChangeListener);

        mSkip = findViewById(R.id.skip);
        mNext = findViewById(R.id.next);
        mDone = findViewById(R.id.done);

        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //User skipped tutorial
                UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
                exitTutorial();
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Bring user to next tutorial screen
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        });

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //User completed tutorial
                UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
                exitTutorial();
            }
        });

        // ViewPager does not report the initial page as selected, so the controls for page 0 are
        // set here by hand.
        updateTutorialControls(0);

        Intent intent = getIntent();
        // This is null when the extra is absent; exitTutorial then relaunches only on a first
        // display.
        mIntentAfterAppStart = intent.getParcelableExtra(LaunchActivity.EXTRA_INTENT_AFTER_APP_START);
    }

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "Starting help tutorial");
        super.onStart();

        // The returned info is kept so onStop can pass it to endSession.
        loggingInfo = FBATrackingHelper.getInstance().startSession(LOG_TAG, this);
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "Stopping help tutorial");
        super.onStop();
        FBATrackingHelper.getInstance().endSession(LOG_TAG, this, loggingInfo);
    }


    private class TutorialSlidePagerAdapter extends FragmentStatePagerAdapter {
        public TutorialSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mIsFirstTutorialDisplay ? 5 : 4;
        }

        @Override
        public Fragment getItem(int pos) {
            // On later visits, positions shift up by one: position 0 shows slide 1 and position 3
            // shows slide 4.
            return mIsFirstTutorialDisplay ? TutorialSlideFragment.newInstance(pos) : TutorialSlideFragment.newInstance(pos+1);
        }
    }
}
