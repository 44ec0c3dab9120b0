/*
 * Home screen: it inflates its layout into the base activity's content frame, adds language name
 * views, and passes a one-time help overlay key to the base class's handleOverlayDisplay. The two
 * overlay overrides act only for that key: one picks the welcome text, the other places the help
 * bubble and highlight next to on-screen buttons, chosen by upgrade version and orientation. Each
 * resume may show a share-app invitation on a launch-count schedule, relabels a library caption by
 * hotspot state, and plays a program named in the launching intent. The share invitation's state
 * is kept in UserPreferencesV2: removeShareAppUiChanges stores the current launch number, and
 * displayShareAppOverlayIfRequired reads it so the invitation appears at most once per matching
 * launch.
 */
package net.landerio.fivefishv2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefishv2.widget.HelpOverlayBubble;
import net.landerio.fivefishv2.widget.OverlayPanel;

public class IntroActivity extends ActivityBase {
    private static final String LOG_TAG = IntroActivity.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // flContentsAll is looked up after super.onCreate, which must already have set a layout
        // containing it; the intro layout is then inflated as that frame's child.
        FrameLayout flContentsAll = findViewById(R.id.flContentsAll);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_intro, flContentsAll);

        // Add name views
        NameViewBuilder nameViewBuilder = new NameViewBuilder(this);
        // alMain belongs to activity_intro, so this lookup only works after the inflate above; the
        // cast requires that view to be an AbsoluteLayout.
        nameViewBuilder.buildLanguageNameViews((AbsoluteLayout)findViewById(R.id.alMain));

        // Display overlay screen, if necessary
        handleOverlayDisplay("HasHomeOverlayBeenShown", R.layout.help_overlay, R.id.llOverlayMaster);
    }

    @Override
    protected void initialiseOverlayElements(String entry) {
        // Any other overlay key leaves the text untouched, so this activity only customises its
        // own home overlay.
        if (!entry.equals("HasHomeOverlayBeenShown")) {
            return;
        }

        TextView tvOverlayHeading = findViewById(R.id.tvOverlayHeading);
        TextView tvOverlayText = findViewById(R.id.tvOverlayText);
        // The heading gets the same string in both cases; only the body text below depends on the
        // upgrade version.
        tvOverlayHeading.setText( getString(R.string.lbl_overlayText_welcome_after_update) );
        // An upgrade-from version of -1 is treated as a first launch of the app; any other value
        // gets the after-update message.
        if (UserPreferencesV2.getInstance().getUpgradeFromVersion() == -1) {
            tvOverlayText.setText(getString(R.string.lbl_overlayText_intro_welcome_first_app_use));
        } else {
            tvOverlayText.setText(getString(R.string.lbl_overlayText_intro_welcome_after_update));
        }
    }

    @Override
    protected void positionOverlayElements(String entry) {
        if (!entry.equals("HasHomeOverlayBeenShown")) {
            return;
        }

        // Get display co-ordinates of the screen
        FrameLayout flMaster = findViewById(R.id.flMaster);
        // Every position below is the view's screen location minus this frame's, giving
        // coordinates relative to flMaster. For example, a button at screen (300, 420) inside a
        // frame at (0, 80) becomes left 300, top 340.
        int[] masterViewCoordinates = new int[2];
        flMaster.getLocationOnScreen(masterViewCoordinates);

        // Get (top, left) position, width, height of "Set language" button
        ImageButton ibSetLanguageButton = findViewById(R.id.ibSetLanguageButton);
        int[] setLanguageButtonCoordinates = new int[2];
        // Widths and heights read 0 until layout has run, so this method is only meaningful once
        // the views have been measured and laid out.
        int setLanguageButtonHeight = ibSetLanguageButton.getHeight();
        int setLanguageButtonWidth = ibSetLanguageButton.getWidth();
        ibSetLanguageButton.getLocationOnScreen(setLanguageButtonCoordinates);
        int setLanguageButtonLeft = setLanguageButtonCoordinates[0] - masterViewCoordinates[0];
        int setLanguageButtonTop = setLanguageButtonCoordinates[1] - masterViewCoordinates[1];

        // Get (top, left) position, width, height of "set language" text
        TextView tvSetLanguageLabel = findViewById(R.id.tvSetLanguageText);
        int[] setLanguageLabelCoordinates = new int[2];
        int setLanguageLabelHeight = tvSetLanguageLabel.getHeight();
        tvSetLanguageLabel.getLocationOnScreen(setLanguageLabelCoordinates);
        int setLanguageLabelTop = setLanguageLabelCoordinates[1] - masterViewCoordinates[1];

        // Get (top, left) position, width, height of "Local library" button
        ImageButton ibLocalLibraryButton = findViewById(R.id.ibLocalLibraryButton);
        int[] localLibraryButtonCoordinates = new int[2];
        int localLibraryButtonHeight = ibLocalLibraryButton.getHeight();
        int localLibraryButtonWidth = ibLocalLibraryButton.getWidth();
        ibLocalLibraryButton.getLocationOnScreen(localLibraryButtonCoordinates);
        int localLibraryButtonLeft = localLibraryButtonCoordinates[0] - masterViewCoordinates[0];
        int localLibraryButtonTop = localLibraryButtonCoordinates[1] - masterViewCoordinates[1];

        // Get (top, left) position, width, height of "Local library" text
        TextView tvLocalLibraryLabel = findViewById(R.id.tvLocalLibraryText);
        int[] localLibraryLabelCoordinates = new int[2];
        int localLibraryLabelHeight = tvLocalLibraryLabel.getHeight();
        tvLocalLibraryLabel.getLocationOnScreen(localLibraryLabelCoordinates);
        int localLibraryLabelTop = localLibraryLabelCoordinates[1] - masterViewCoordinates[1];

        // Get "Overlay bubble"
        View helpOverlayBubble = findViewById(R.id.llAllContentsBubble);
        // The bubble's margins are set directly as offsets, so this cast requires its parent to be
        // a RelativeLayout; any other parent throws ClassCastException.
        RelativeLayout.LayoutParams helpOverlayBubbleParams =
                (RelativeLayout.LayoutParams) helpOverlayBubble.getLayoutParams();

        // Other declarations
        HelpOverlayBubble.PointerAlignment helpOverlayPointerAlignment =
                HelpOverlayBubble.PointerAlignment.BOTTOMCENTER;

        // Three cases: -1 is a first use and highlights the Set language button. Below 200 is an
        // upgrade and highlights the Local library button. Any version of 200 or more hides the
        // whole overlay instead.
        if (UserPreferencesV2.getInstance().getUpgradeFromVersion() == -1) {
            // App first use
            OverlayPanel overlayPanel = findViewById(R.id.flOverlay);

            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                // Place the bubble on the right, referring to the language button
                helpOverlayBubbleParams.leftMargin = setLanguageButtonLeft + setLanguageButtonWidth;
                helpOverlayBubbleParams.topMargin = setLanguageButtonTop
                        + (setLanguageButtonHeight - helpOverlayBubble.getHeight())/2;

                // The pointer sits on the bubble's left side, facing the button it was placed
                // beside.
                helpOverlayPointerAlignment = HelpOverlayBubble.PointerAlignment.LEFTCENTER;
            } else {
                // Otherwise, display the bubble under the "Set language" label.
                helpOverlayBubbleParams.topMargin = setLanguageLabelTop + setLanguageLabelHeight;
                helpOverlayBubbleParams.leftMargin = setLanguageButtonLeft;

                helpOverlayPointerAlignment = HelpOverlayBubble.PointerAlignment.NONE;
            }

            // Reassigning the params applies the changed margins to the view.
            helpOverlayBubble.setLayoutParams(helpOverlayBubbleParams);

            // After the text is set up, the highlight is centred on the button with a size of 1.5
            // times its width in integer arithmetic. A button 101 wide gives an offset of 50 and a
            // size of 151.
            setupOverlayHelpText(helpOverlayBubble, helpOverlayPointerAlignment);

            // Bring focus to (currently) "Set language" button
            overlayPanel.setHighlightedRegion(
                    setLanguageButtonLeft + setLanguageButtonWidth/2,
                    setLanguageButtonTop + setLanguageButtonHeight/2,
                    setLanguageButtonWidth*3/2);
        } else if (UserPreferencesV2.getInstance().getUpgradeFromVersion() < 200) {
            // App upgrade notification
            OverlayPanel overlayPanel = findViewById(R.id.flOverlay);

            // Both orientations centre the bubble horizontally on the library button. With button
            // left 500, width 100 and bubble width 200, the left margin is 500 + (100 - 200)/2 =
            // 450. They differ only in which label's bottom sets the top.
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                // Centre the bubble on the local library button, below the "Set language" label
                helpOverlayBubbleParams.leftMargin = localLibraryButtonLeft
                        + (localLibraryButtonWidth - helpOverlayBubble.getWidth())/2;
                // In landscape the top comes from the Set language label's bottom edge, not the
                // Local library label's.
                helpOverlayBubbleParams.topMargin = setLanguageLabelTop + setLanguageLabelHeight;

                helpOverlayPointerAlignment = HelpOverlayBubble.PointerAlignment.TOPCENTER;
            } else {
                // Otherwise, display the bubble under the "Local library" label.

                helpOverlayBubbleParams.leftMargin = localLibraryButtonLeft
                        + (localLibraryButtonWidth - helpOverlayBubble.getWidth())/2;
                // In portrait the bubble sits just under the Local library label.
                helpOverlayBubbleParams.topMargin = localLibraryLabelTop + localLibraryLabelHeight;

                helpOverlayPointerAlignment = HelpOverlayBubble.PointerAlignment.TOPCENTER;
            }

            helpOverlayBubble.setLayoutParams(helpOverlayBubbleParams);

            // Here the highlight size uses (int)(width*1.5), which truncates like width*3/2 above:
            // 101 gives 151 in both.
            setupOverlayHelpText(helpOverlayBubble, helpOverlayPointerAlignment);

            // Bring focus to the "Local library" button
            overlayPanel.setHighlightedRegion(
                    localLibraryButtonLeft + localLibraryButtonWidth/2,
                    localLibraryButtonTop + localLibraryButtonHeight/2,
                    (int)(localLibraryButtonWidth*1.5));
        } else {
            // Remove the overlay panel
            findViewById(R.id.llOverlayMaster).setVisibility(View.GONE);
        }
    } // end of positionOverlayElements()

    /**
     * Runs on every return to the screen, not only the first. The share-invitation check and the
     * hotspot label refresh come before any playback launch.
     */
    protected void onResume(){
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        displayShareAppOverlayIfRequired();

        applyHotspotUiChanges();

        // If appropriate, launch program.
        if( (getIntent().getExtras() != null) &&
                getIntent().getExtras().containsKey("PlaybackProgramId") ) {
            String programId = getIntent().getStringExtra("PlaybackProgramId");
            // A missing track id defaults to 0.
            int trackId = getIntent().getIntExtra("PlaybackTrackId", 0);
            // Both extras are removed before the program is loaded, so a program that cannot be
            // played is not retried on later resumes either.
            getIntent().removeExtra("PlaybackProgramId");   // To prevent launching the program again.
            getIntent().removeExtra("PlaybackTrackId");
            ProgramDataType programDataType =
                    ProgramDataType.loadFromDatabase(this, programId);
            // When canPlayProgram rejects the loaded program, nothing is played and no message is
            // shown here.
            if( ProgramCommon.canPlayProgram(programDataType)) {
                ProgramCommon.playProgramTrackWithTrackId(
                        this, programDataType, trackId);
            }
        }
    }

    protected void onPostResume() {
        super.onPostResume();
        // The title is reset to the app name each time the screen resumes, after the base class's
        // post-resume work.
        setTitle(getString(R.string.app_name));
    }

    protected void onStop() {
        // On a configuration change, such as rotation, the share UI is left alone so the recreated
        // activity can show it again. Any other stop marks this launch's invitation as used.
        if( !isChangingConfigurations() ) {
            removeShareAppUiChanges();
        }
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true makes the menu inflated from R.menu.intro visible.
        onCreateOptionsMenuHelper(menu, R.menu.intro);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the search action is handled here; every other item id goes to the base class.
        if (id == R.id.action_search_proj) {
            Intent openSearchActivityIntent = new Intent(this, SearchActivity.class);
            openSearchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(openSearchActivityIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickGlobalLibraryBubble(View view) {
        Intent openCountriesActivityIntent;
        // While connected to a hotspot, the global library entry opens the local library instead
        // of the country finder.
        if( UserPreferences.getInstance().getConnectedToHotspot() ) {
            // Re-route to the local library screen.
            openCountriesActivityIntent = new Intent(
                    this, LocalLibraryActivity.class);
        } else {
            // Proceed to the global library.
            openCountriesActivityIntent = new Intent(
                    this, FindCountryActivity.class);
        }
        openCountriesActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(openCountriesActivityIntent);
    }

    public void onClickHelpBubble(View view) {
        Intent openHelpActivityIntent = new Intent( this, HelpActivity.class);
        openHelpActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(openHelpActivityIntent);
    }

    public void onClickMyLibraryBubble(View view) {
        Intent openMyLibraryActivityIntent = new Intent(this, MyLibraryActivity.class);
        openMyLibraryActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The extra tells MyLibraryActivity it was opened from this home screen.
        openMyLibraryActivityIntent.putExtra("CalledFromHomePage", true);
        startActivity(openMyLibraryActivityIntent);
    }

    public void onClickShareAppBubble(View view) {
        Intent appShareIntent = new Intent(this, AppShareActivity.class);
        appShareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(appShareIntent);
        // Hiding the overlay here also records this launch number, so it will not reappear when
        // the user comes back from the share screen.
        removeShareAppUiChanges();
    }

    public void onClickDontShowShareOverlay(View view) {
        Log.d(LOG_TAG, "onClickDontShowShareOverlay");
        // Clearing this preference makes displayShareAppOverlayIfRequired return early on every
        // later resume.
        UserPreferencesV2.getInstance().setCanShowShareAppInvitation(false);
        removeShareAppUiChanges();
    }

    public void onClickShowShareOverlayLater(View view) {
        Log.d(LOG_TAG, "onClickShowShareOverlayLater");
        // Only this launch is marked as used, so the invitation returns at the next scheduled
        // launch count.
        removeShareAppUiChanges();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open nav drawer, then an open player, and only when neither was
        // open does it leave the app.
        if( closeNavDrawerIfOpen() ) {
            return;
        }

        if( closePlayerIfOpen() ) {
            return;
        }

        // Pressing the back button on this screen will exit the app
        Intent launchActivityIntent = new Intent(this, LaunchActivity.class);
        // CLEAR_TOP removes any activities above LaunchActivity in its task, and EXTRA_EXIT_APP is
        // passed for LaunchActivity to act on.
        launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchActivityIntent.putExtra(LaunchActivity.EXTRA_EXIT_APP, true);
        startActivity(launchActivityIntent);
    }

    private void displayShareAppOverlayIfRequired() {
        LinearLayout llShareOverlay = findViewById(R.id.llShareOverlay);

        // Once the user has opted out, the overlay is hidden without checking the schedule.
        if( !UserPreferencesV2.getInstance().getCanShowShareAppInvitation()) {
            // No need to display the app share overlay.
            llShareOverlay.setVisibility(View.GONE);
            return;
        }

        // Handle only as per schedule.
        int numLaunchesForCurrentVersion = UserPreferencesV2.getInstance().getNumLaunchesSinceInstallOrUpgrade();
        // The invitation is due only when the launch count is 3, 8, 13 and so on. Counts 0 to 2
        // give remainders -3, -2 and -1 in Java, so they never match.
        if( (numLaunchesForCurrentVersion - 3) % 5 != 0 ) {
            llShareOverlay.setVisibility(View.GONE);
            return;
        }

        // Even if the schedule is matching, if its the same launch number after which the overlay
        // was shown, don't show it.
        int numLaunchesBeforeNextShareInvitation = numLaunchesForCurrentVersion;
        // A resume within the same launch finds the launch number stored by
        // removeShareAppUiChanges and keeps the overlay hidden.
        if( numLaunchesBeforeNextShareInvitation == UserPreferencesV2.getInstance().getLaunchNumberWhenShareAppInvitationWasLastShown() ) {
            llShareOverlay.setVisibility(View.GONE);
            return;
        }

        applyShareAppUiChanges();
    }

    private void applyShareAppUiChanges() {
        // Activate share-app overlay
        LinearLayout llShareOverlay = findViewById(R.id.llShareOverlay);
        // The share button is swapped to its highlighted image while the other three round buttons
        // are dulled, which draws attention to sharing.
        llShareOverlay.setVisibility(View.VISIBLE);

        ImageButton ibShareAppButton = findViewById(R.id.ibShareAppButton);
        ibShareAppButton.setImageResource(R.drawable.round_share_button_highlighted);
        ImageButton ibSetLanguageButton = findViewById(R.id.ibSetLanguageButton);
        ibSetLanguageButton.setImageResource(R.drawable.round_language_button_dull);
        ImageButton ibViewLibraryButton = findViewById(R.id.ibLocalLibraryButton);
        ibViewLibraryButton.setImageResource(R.drawable.round_library_button_dull);
        ImageButton ibHelpButton = findViewById(R.id.ibHelpButton);
        ibHelpButton.setImageResource(R.drawable.round_help_button_dull);
    }

    private void removeShareAppUiChanges() {
        // Every call stores the current launch number, including the call from onStop when the
        // overlay was never made visible. Once the activity stops, a due launch counts as used.
        int numLaunchesForCurrentVersion = UserPreferencesV2.getInstance().getNumLaunchesSinceInstallOrUpgrade();
        UserPreferencesV2.getInstance().setLaunchNumberWhenShareAppInvitationWasLastShown(numLaunchesForCurrentVersion);

        LinearLayout llShareOverlay = findViewById(R.id.llShareOverlay);
        llShareOverlay.setVisibility(View.GONE);

        // All four buttons are reset to their normal images, undoing applyShareAppUiChanges.
        ImageButton ibShareAppButton = findViewById(R.id.ibShareAppButton);
        ibShareAppButton.setImageResource(R.drawable.round_share_button);
        ImageButton ibSetLanguageButton = findViewById(R.id.ibSetLanguageButton);
        ibSetLanguageButton.setImageResource(R.drawable.round_language_button);
        ImageButton ibViewLibraryButton = findViewById(R.id.ibLocalLibraryButton);
        ibViewLibraryButton.setImageResource(R.drawable.round_library_button);
        ImageButton ibHelpButton = findViewById(R.id.ibHelpButton);
        ibHelpButton.setImageResource(R.drawable.round_help_button);
    }

    private void applyHotspotUiChanges() {
        // The caption updated here is the view with id tvSetLanguageText. It reads as local
        // library while connected to a hotspot and as global library otherwise.
        TextView tvLocalLibraryText = findViewById(R.id.tvSetLanguageText);
        if( UserPreferences.getInstance().getConnectedToHotspot() ) {
            // Change text to "Local library" if connected to a hotspot
            tvLocalLibraryText.setText(getString(R.string.lbl_localLibrary));
        } else {
            // Otherwise still use "Global library".
            tvLocalLibraryText.setText(getString(R.string.lbl_globalLibrary));
        }
    }
}
