/*
 * Builds the settings screen. Each row either flips a boolean preference in UserPreferences or
 * UserPreferencesV2 in place, or opens a single-choice dialog whose pick is stored and then shown
 * as the row's value text. onResume wires every row and reloads its displayed value, so the screen
 * reflects stored preferences whenever it comes to the front. Each dialog has a Dialog field and
 * an IsShown flag: showing it sets both, every way of closing it clears both, and onPause
 * dismisses and drops the Dialog but keeps the flag. The flags travel through the saved-instance
 * Bundle, and onResume reopens any dialog whose flag is still set, so an open dialog reappears
 * after the activity is paused or recreated.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.downloads.PictureDownloader;
import net.landerio.fivefish.global.Utility;

/**
 * Extends ActivityBase, whose content frame receives the settings layout and whose rebuildMenu and
 * downloadAnyRequiredPictures are called from here.
 */
public class SettingsActivity extends ActivityBase {
    private static final String LOG_TAG = "SettingsActivity";
    /**
     * Holds the dialog of each kind that is currently open, or null. The matching show method sets
     * it, and each way out of that dialog clears it. onPause also dismisses it and clears it.
     */
    private Dialog mUiLanguageDialog;
    private Dialog mAudioContentQualityDialog;
    private Dialog mImageQualityDialog;
    private Dialog mDeleteImagesDialog;
    private Dialog mAllowableDownloadNetworksDialog;
    private Dialog mAllowableBackgroundDataNetworksDialog;
    private Dialog mAudioFilesLocationDialog;
    /**
     * Records that the matching dialog should be on screen. These flags outlive onPause, unlike
     * the Dialog fields. They are saved in the instance state so that onResume can open the dialog
     * again.
     */
    private boolean mUiLanguageDialogIsShown;
    private boolean mAudioContentQualityDialogIsShown;
    private boolean mImageQualityDialogIsShown;
    private boolean mDeleteImagesDialogIsShown;
    private boolean mAllowableDownloadNetworksDialogIsShown;
    private boolean mAllowableBackgroundDataNetworksDialogIsShown;
    private boolean mAudioFilesLocationDialogIsShown;

    // ------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // The settings layout is added as a child of the base activity's content frame instead of
        // replacing the whole content view. The frame is looked up after super.onCreate has run.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.activityBase_flContent);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.activity_settings, contentFrameLayout);

        // Write the current value of each preference back so that it is stored.
        UserPreferences userPreferences = UserPreferences.getInstance();
        UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();

        // Each setter receives exactly what its getter returns, so the visible value does not
        // change. If a getter falls back to a default when nothing is stored, that default is
        // written by this round trip.
        userPreferences.setAudioContentQuality(userPreferences.getAudioContentQuality());
        userPreferences.setImageQuality(userPreferences.getImageQuality());
        userPreferences.setDontShowSpaceWarningAgain(userPreferences.getDontShowSpaceWarningAgain());
        userPreferences.setPausePlayerAfterTrackPlayed(userPreferences.getPausePlayerAfterTrackPlayed());
        userPreferences.setCheckForUpgradesAtStartup(userPreferences.getCheckForUpgradesAtStartup());

        // The UserPreferencesV2 settings get the same read-then-write pass. The audio-files
        // visibility and location preferences are not part of it.
        userPreferencesV2.setAllowableDownloadNetworkClass(userPreferencesV2.getAllowableDownloadNetworkClass());
        userPreferencesV2.setAllowableBackgroundDataNetworkClass(userPreferencesV2.getAllowableBackgroundDataNetworkClass());
        userPreferencesV2.setShowGRNLanguageAndProgramIds(userPreferencesV2.getShowGRNLanguageAndProgramIds());
        userPreferencesV2.setEnableAnalytics(userPreferencesV2.getEnableAnalytics());
        userPreferencesV2.setUserRequestedLocaleLanguage(userPreferencesV2.getUserRequestedLocaleLanguage());
        userPreferencesV2.setEnableExperimentalFeatures(userPreferencesV2.getEnableExperimentalFeatures());

        // Called after inflation because it looks up a view that lives inside the settings layout.
        showSettingsForExperimentalFeaturesIfAllowed();
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");

        super.onResume();

        // ---[UI language]-----------------------------------------------------------------------
        findViewById(R.id.settings_rlLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUiLanguageDialog();
            }
        });
        // Reloads the row's text from the stored preference. The same method runs again right
        // after a new language is picked.
        showUiLanguageCurrentValue();

        // ---[Audio content quality]-------------------------------------------------------------
        findViewById(R.id.settings_rlContentQualityAudio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioContentQualityDialog();
            }
        });
        // Shows the name that pairs with the stored audio quality value.
        showAudioContentQualityCurrentValue();

        // ---[Image quality]---------------------------------------------------------------------
        findViewById(R.id.settings_rlContentQualityPictures).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageQualityDialog();
            }
        });
        // Shows the name that pairs with the stored image quality value.
        showImageQualityCurrentValue();

        // ---[Check for upgrades]----------------------------------------------------------------
        TextView tvCheckForUpgrades = (TextView) findViewById(R.id.settings_tvCheckForUpgrades);
        // Aligns the label for the current locale. The checkbox is then loaded from the stored
        // preference, so the toggle below starts out matching it.
        Utility.setGravityForLocale(tvCheckForUpgrades);
        final CheckedTextView ctvCheckForUpgrades = (CheckedTextView) findViewById(R.id.settings_ctvCheckForUpgrades);
        ctvCheckForUpgrades.setChecked(UserPreferences.getInstance().getCheckForUpgradesAtStartup());
        View vCheckForUpgrades = findViewById(R.id.settings_rlCheckForUpgrades);
        vCheckForUpgrades.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox and the preference are flipped separately. They stay equal only
                // because the checkbox was set from this preference just above. For example, a
                // stored true shows as checked, and one tap makes both false.
                ctvCheckForUpgrades.toggle();
                UserPreferences userPreferences = UserPreferences.getInstance();
                boolean newValue = !userPreferences.getCheckForUpgradesAtStartup();
                userPreferences.setCheckForUpgradesAtStartup(newValue);
            }
        });
        // This row is forced visible here. The audio location row is different: its visibility
        // depends on how many storage directories exist.
        vCheckForUpgrades.setVisibility(View.VISIBLE);

        // ---[Pause player when track finishes]--------------------------------------------------
        TextView tvPausePlayerAfterTrackPlayed = (TextView) findViewById(R.id.settings_tvPausePlayerAfterTrackPlayed);
        Utility.setGravityForLocale(tvPausePlayerAfterTrackPlayed);
        final CheckedTextView ctvPausePlayerAfterTrackPlayed = (CheckedTextView) findViewById(R.id.settings_ctvPausePlayerAfterTrackPlayed);
        ctvPausePlayerAfterTrackPlayed.setChecked(UserPreferences.getInstance().getPausePlayerAfterTrackPlayed());
        View vPausePlayerAfterTrackPlayed = findViewById(R.id.settings_rlPausePlayerAfterTrackPlayed);
        vPausePlayerAfterTrackPlayed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctvPausePlayerAfterTrackPlayed.toggle();
                UserPreferences userPreferences = UserPreferences.getInstance();
                boolean newValue = !userPreferences.getPausePlayerAfterTrackPlayed();
                userPreferences.setPausePlayerAfterTrackPlayed(newValue);

                // After the new value is saved, the playback service is told through an intent
                // with the settings-change action. The pause-after-track extra is read back from
                // the preference, so it carries the value that was just written.
                Intent playbackServiceIntent = new Intent(getApplicationContext(), PlaybackService.class);
                playbackServiceIntent.setAction("net.landerio.fivefishv2.playbackservice.SERVICE_CHANGE_SETTINGS");
                playbackServiceIntent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_PAUSE_AFTER_TRACK", userPreferences.getPausePlayerAfterTrackPlayed());

                // The intent is handed over with both this activity and the application context.
                PlaybackService.passIntentToService(SettingsActivity.this, getApplicationContext(), playbackServiceIntent);
            }
        });

        // ---[Don't show space warning dialog again]---------------------------------------------
        TextView tvDontShowSpaceWarningAgain = (TextView) findViewById(R.id.settings_tvDontShowSpaceWarningAgain);
        Utility.setGravityForLocale(tvDontShowSpaceWarningAgain);
        final CheckedTextView ctvDontShowSpaceWarningAgain = (CheckedTextView) findViewById(R.id.settings_ctvDontShowSpaceWarningAgain);
        ctvDontShowSpaceWarningAgain.setChecked(UserPreferences.getInstance().getDontShowSpaceWarningAgain());
        findViewById(R.id.settings_rlDontShowSpaceWarningAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flip pattern: the checkbox was set from the preference in this resume, so
                // flipping both keeps them in step.
                ctvDontShowSpaceWarningAgain.toggle();
                UserPreferences userPreferences = UserPreferences.getInstance();
                boolean newValue = !userPreferences.getDontShowSpaceWarningAgain();
                userPreferences.setDontShowSpaceWarningAgain(newValue);
            }
        });

        // ---[Show Global Recordings Language and Program Ids]-----------------------------------
        TextView tvShowGRNLanguageAndProgramIds = (TextView) findViewById(R.id.settings_tvShowGRNLanguageAndProgramIds);
        Utility.setGravityForLocale(tvShowGRNLanguageAndProgramIds);
        final CheckedTextView ctvShowGRNLanguageAndProgramIds = (CheckedTextView) findViewById(R.id.settings_ctvShowGRNLanguageAndProgramIds);
        ctvShowGRNLanguageAndProgramIds.setChecked(UserPreferencesV2.getInstance().getShowGRNLanguageAndProgramIds());
        findViewById(R.id.settings_rlShowGRNLanguageAndProgramIds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flip pattern. Nothing happens beyond storing the flag.
                ctvShowGRNLanguageAndProgramIds.toggle();
                UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();
                userPreferencesV2.setShowGRNLanguageAndProgramIds(!userPreferencesV2.getShowGRNLanguageAndProgramIds());
            }
        });

        // ---[Enable analytics]------------------------------------------------------------------
        TextView tvEnableAnalytics = (TextView) findViewById(R.id.settings_tvEnableAnalytics);
        Utility.setGravityForLocale(tvEnableAnalytics);
        final CheckedTextView ctvEnableAnalytics = (CheckedTextView) findViewById(R.id.settings_ctvEnableAnalytics);
        ctvEnableAnalytics.setChecked(UserPreferencesV2.getInstance().getEnableAnalytics());
        findViewById(R.id.settings_rlEnableAnalytics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flip pattern for the analytics flag, which is written to UserPreferencesV2.
                ctvEnableAnalytics.toggle();
                UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();
                userPreferencesV2.setEnableAnalytics(!userPreferencesV2.getEnableAnalytics());
            }
        });

        // ---[Make audio files visible to other apps]--------------------------------------------
        TextView tvAudioFilesVisibleToOtherApps = (TextView) findViewById(R.id.settings_tvAudioFilesVisibleToOtherApps);
        Utility.setGravityForLocale(tvAudioFilesVisibleToOtherApps);
        final CheckedTextView ctvAudioFilesVisibleToOtherApps = (CheckedTextView) findViewById(R.id.settings_ctvAudioFilesVisibleToOtherApps);
        ctvAudioFilesVisibleToOtherApps.setChecked(UserPreferencesV2.getInstance().getAudioFilesVisibleToOtherApps());
        findViewById(R.id.settings_rlAudioFilesVisibleToOtherApps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first and read back afterwards. When files should be
                // visible, the .nomedia marker is removed from the audio directory. Otherwise it
                // is created there, so the marker's presence follows the new setting.
                ctvAudioFilesVisibleToOtherApps.toggle();
                UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();
                userPreferencesV2.setAudioFilesVisibleToOtherApps(!userPreferencesV2.getAudioFilesVisibleToOtherApps());
                if(userPreferencesV2.getAudioFilesVisibleToOtherApps()) {
                    Utility.removeNomediaFile(FileLayoutCreator.createAudioPath());
                } else {
                    Utility.createNomediaFile(FileLayoutCreator.createAudioPath());
                }
            }
        });

        // ---[Enable 'experimental' features]----------------------------------------------------
        TextView tvEnableExperimentalFeatures = (TextView) findViewById(R.id.settings_tvEnableExperimentalFeatures);
        // Aligns the experimental-features label and loads its checkbox from the stored flag.
        Utility.setGravityForLocale(tvEnableExperimentalFeatures);
        final CheckedTextView ctvEnableExperimentalFeatures = (CheckedTextView) findViewById(R.id.settings_ctvEnableExperimentalFeatures);
        ctvEnableExperimentalFeatures.setChecked(UserPreferencesV2.getInstance().getEnableExperimentalFeatures());
        findViewById(R.id.settings_rlEnableExperimentalFeatures).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After flipping the flag, the experimental settings group is hidden again and the
                // base class rebuilds its menu.
                ctvEnableExperimentalFeatures.toggle();
                UserPreferencesV2 userPreferencesV2 = UserPreferencesV2.getInstance();
                userPreferencesV2.setEnableExperimentalFeatures(!userPreferencesV2.getEnableExperimentalFeatures());

                showSettingsForExperimentalFeaturesIfAllowed();

                rebuildMenu();
            }
        });

        // ---[Allowable download networks]-------------------------------------------------------
        findViewById(R.id.settings_rlAllowableDownloadNetworks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllowableDownloadNetworksDialog();
            }
        });
        // Shows the name that pairs with the stored download network value.
        showAllowableDownloadNetworksCurrentValue();

        // ---[Allowable background data networks]------------------------------------------------
        findViewById(R.id.settings_rlAllowableBackgroundDataNetworks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllowableBackgroundDataNetworksDialog();
            }
        });
        // Shows the name that pairs with the stored background data network value.
        showAllowableBackgroundDataNetworksCurrentValue();

        // ---[Audio files location]--------------------------------------------------------------
        // Only show this user-setting if multiple storage dirs are found.
        if(Utility.getStorageDirectories().size() > 1) {
            // The click listener and the value text are set up only in this branch. With a single
            // storage directory the row is hidden and its value is never read here.
            findViewById(R.id.settings_rlAudioFilesLocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAudioFilesLocationDialog();
                }
            });
            showAudioFilesLocationCurrentValue();
            findViewById(R.id.settings_rlAudioFilesLocation).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settings_rlAudioFilesLocation).setVisibility(View.GONE);
        }

        // ---[Reopen dialogs that were shown before]---------------------------------------------
        if(mUiLanguageDialogIsShown) {
            showUiLanguageDialog();
        }
        if(mAudioContentQualityDialogIsShown) {
            showAudioContentQualityDialog();
        }
        if(mImageQualityDialogIsShown) {
            showImageQualityDialog();
        }
        // The delete-pictures dialog has no row of its own. It is opened only by an image quality
        // pick or restored here.
        if(mDeleteImagesDialogIsShown) {
            showDeleteImagesDialog();
        }
        if(mAllowableDownloadNetworksDialogIsShown) {
            showAllowableDownloadNetworksDialog();
        }
        if(mAllowableBackgroundDataNetworksDialogIsShown) {
            showAllowableBackgroundDataNetworksDialog();
        }
        if(mAudioFilesLocationDialogIsShown) {
            showAudioFilesLocationDialog();
        }
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "onStart");

        super.onStart();
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");

        super.onStop();
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");

        super.onPause();

        // Dismiss any active dialogs
        if(mAllowableDownloadNetworksDialog != null) {
            if(mAllowableDownloadNetworksDialog.isShowing()) {
                mAllowableDownloadNetworksDialog.dismiss();
            }
            // The reference is cleared whether or not the dialog was showing. The next show call
            // always builds a fresh dialog.
            mAllowableDownloadNetworksDialog = null;
        }
        if(mAllowableBackgroundDataNetworksDialog != null) {
            if(mAllowableBackgroundDataNetworksDialog.isShowing()) {
                mAllowableBackgroundDataNetworksDialog.dismiss();
            }
            mAllowableBackgroundDataNetworksDialog = null;
        }
        if(mAudioFilesLocationDialog != null) {
            if(mAudioFilesLocationDialog.isShowing()) {
                mAudioFilesLocationDialog.dismiss();
            }
            mAudioFilesLocationDialog = null;
        }
        if(mAudioContentQualityDialog != null) {
            if(mAudioContentQualityDialog.isShowing()) {
                mAudioContentQualityDialog.dismiss();
            }
            mAudioContentQualityDialog = null;
        }
        if(mImageQualityDialog != null) {
            if(mImageQualityDialog.isShowing()) {
                mImageQualityDialog.dismiss();
            }
            mImageQualityDialog = null;
        }
        if(mDeleteImagesDialog != null) {
            if(mDeleteImagesDialog.isShowing()) {
                mDeleteImagesDialog.dismiss();
            }
            mDeleteImagesDialog = null;
        }
        if(mUiLanguageDialog != null) {
            if(mUiLanguageDialog.isShowing()) {
                mUiLanguageDialog.dismiss();
            }
            mUiLanguageDialog = null;
        }
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        // The framework calls this only when a saved Bundle exists, after onStart and before
        // onResume. The flags are therefore in place before onResume checks them. getBoolean
        // yields false for a missing key.
        mUiLanguageDialogIsShown = savedInstanceState.getBoolean("UiLanguageDialogIsShown");
        mAudioContentQualityDialogIsShown = savedInstanceState.getBoolean("AudioContentQualityDialogIsShown");
        mImageQualityDialogIsShown = savedInstanceState.getBoolean("ImageQualityDialogIsShown");
        mDeleteImagesDialogIsShown = savedInstanceState.getBoolean("DeleteImagesDialogIsShown");
        mAllowableDownloadNetworksDialogIsShown = savedInstanceState.getBoolean("AllowableDownloadNetworksDialogIsShown");
        mAllowableBackgroundDataNetworksDialogIsShown = savedInstanceState.getBoolean("AllowableBackgroundDataNetworksDialogIsShown");
        mAudioFilesLocationDialogIsShown = savedInstanceState.getBoolean("AudioFilesLocationDialogIsShown");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onRestoreInstanceState. Each flag is written as
        // it stands, so a dialog closed only by onPause is still recorded as shown.
        outState.putBoolean("UiLanguageDialogIsShown", mUiLanguageDialogIsShown);
        outState.putBoolean("AudioContentQualityDialogIsShown", mAudioContentQualityDialogIsShown);
        outState.putBoolean("ImageQualityDialogIsShown", mImageQualityDialogIsShown);
        outState.putBoolean("DeleteImagesDialogIsShown", mDeleteImagesDialogIsShown);
        outState.putBoolean("AllowableDownloadNetworksDialogIsShown", mAllowableDownloadNetworksDialogIsShown);
        outState.putBoolean("AllowableBackgroundDataNetworksDialogIsShown", mAllowableBackgroundDataNetworksDialogIsShown);
        outState.putBoolean("AudioFilesLocationDialogIsShown", mAudioFilesLocationDialogIsShown);
    }

    // ------------------------------------------------------------------------
    private void showUiLanguageDialog() {
        // Builds the language list from the parallel resource arrays uiLanguageNames and
        // uiLanguageValues. It keeps entry 0 plus every other entry whose language some device
        // locale supports, adds the device-locale name where it differs, sorts the list, and
        // preselects the stored choice. A pick restarts the activity.
        String[] arrNames = getResources().getStringArray(R.array.uiLanguageNames);
        String[] arrValues = getResources().getStringArray(R.array.uiLanguageValues);
        ArrayList<NameValuePair> arrLanguages = new ArrayList<NameValuePair>();  // w/ Native names added

        // See which language options to show based on what's available
        boolean isAvailable;
        // Every device locale is scanned once for each candidate language, so the work grows with
        // the number of entries times the number of locales.
        Locale availableLocales[] = Locale.getAvailableLocales();
        Log.d(LOG_TAG, "arrNames " + arrNames.length);
        Log.d(LOG_TAG, "arrValues " + arrValues.length);
        Log.d(LOG_TAG, "availableLocales " + availableLocales.length);

        for(int i = 0; i < arrNames.length; i++) {
            // Index 0 skips the availability test and is always offered.
            if(i > 0) {
                // Determine if this language to add is available on this device
                isAvailable = false;

                // Look for the best matching available locale
                String[] values = (arrValues[i] + "___XX").split("_");  /* Padding so that country and variant always exist */
                // For example, value "en" becomes "en___XX", which splits into "en", "", "", "XX",
                // so country and variant are empty strings. A value such as "ab_cd" gives "ab",
                // "cd", "".
                String wantedLang = values[0];
                String wantedCountry = values[1];
                String wantedVariant = values[2];

                int matchStrength = 0;
                for(int j = 0; j < availableLocales.length; j++) {
                    // The available locale's parts are lowercased, while the wanted parts are
                    // compared exactly as written in the resource array.
                    String availableLang = availableLocales[j].getLanguage().toLowerCase();
                    String availableCountry = availableLocales[j].getCountry().toLowerCase();
                    String availableVariant = availableLocales[j].getVariant().toLowerCase();

                    // Compare against the script; for Chinese it is derived from the country
                    if (Build.VERSION.SDK_INT >= 99) {
                        availableVariant = availableLocales[j].getScript().toLowerCase();
                    } else {
                        if (availableLang.equalsIgnoreCase("zh")) {
                            if (availableCountry.equalsIgnoreCase("")) {  // Traditional
                                availableVariant = "hant";
                            } else if (availableCountry.equalsIgnoreCase("cn") ||
                                        availableCountry.equalsIgnoreCase("hk") ||
                                        availableCountry.equalsIgnoreCase("mo") ||
                                        availableCountry.equalsIgnoreCase("sg") ||
                                        availableCountry.equalsIgnoreCase("mn") ) {  // Simplified
                                availableVariant = "hans";
                            }
                        }
                    }

                    boolean langMatch = wantedLang.equals(availableLang);
                    boolean countryMatch = wantedCountry.equals(availableCountry);
                    boolean variantMatch = wantedVariant.equals(availableVariant);


                    // Scores this locale as follows: 0 without a language match, 1 for language
                    // only, 2 for language plus either variant or country, and 3 for all three.
                    // For example, wanted "en" with empty country and variant, checked against an
                    // available "en_US" locale with no variant, scores 2.
                    int thisMatchStrength = 0;
                    if(langMatch) {
                        if(variantMatch) {
                            if(countryMatch) {
                                thisMatchStrength = 3;
                            } else {
                                thisMatchStrength = 2;
                            }
                        } else {
                            if(countryMatch) {
                                thisMatchStrength = 2;
                            } else {
                                thisMatchStrength = 1;
                            }
                        }
                    }

                    // Only a rising score sets isAvailable. Any score of 1 or more beats the
                    // starting 0, so an entry is kept as soon as one available locale shares its
                    // language.
                    if(thisMatchStrength > matchStrength) {
                        matchStrength = thisMatchStrength;
                        isAvailable = true;
                    }
                }

                // Entries whose language no device locale shares are left out of the dialog and
                // only logged.
                if(!isAvailable) {
                    Log.d(LOG_TAG, "UI Language not available: " + arrNames[i] + "; " + arrValues[i]);
                    continue;
                }
            }

            // The device-locale name array is indexed by the unfiltered position i, so it must
            // line up with uiLanguageNames and be at least as long. When it is null, or the two
            // names agree, the plain name is used. Otherwise the label becomes "Name
            // (device-locale name)".
            if(FivefishV2Application.getLanguageNamesInDeviceLocale() == null ||
                    arrNames[i].equals(FivefishV2Application.getLanguageNamesInDeviceLocale()[i])) {
                Log.d(LOG_TAG, "ADDED " + arrNames[i] + ", " + arrValues[i]);

                arrLanguages.add(new NameValuePair(arrNames[i], arrValues[i]));
            } else {
                Log.d(LOG_TAG, "ADDED " +
                        arrNames[i] +
                        " (" + FivefishV2Application.getLanguageNamesInDeviceLocale()[i] + ")" +
                        ", " + arrValues[i]);

                arrLanguages.add(new NameValuePair(
                        arrNames[i] +
                                " (" + FivefishV2Application.getLanguageNamesInDeviceLocale()[i] + ")",
                        arrValues[i]));
            }
        }
        Log.d(LOG_TAG, "arrLanguages " + arrLanguages.size());

        // Sort by name for easy navigation.  BUT PLACE THE AUTO-LANGUAGE ITEM AT THE TOP.
        final Collator collator = Collator.getInstance();
        // PRIMARY strength makes the collator ignore case and accent differences between names.
        collator.setStrength(Collator.PRIMARY);
        // An entry with an empty value is placed before any other, which keeps it at the top.
        // Every other pair is ordered by collated display name.
        Collections.sort(arrLanguages, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair lp, NameValuePair rp) {
                if(lp.getValue().length() == 0) {
                    return -1;
                }
                if(rp.getValue().length() == 0) {
                    return 1;
                }

                // Otherwise, sort alphabetically
                return collator.compare(lp.getName(), rp.getName());
            }
        });

        // The arrays are rebuilt from the sorted list, so dialog positions and choiceValues share
        // one order.
        arrNames = new String[arrLanguages.size()];
        arrValues = new String[arrLanguages.size()];

        for(int i = 0; i < arrLanguages.size(); i++) {
            NameValuePair nv = arrLanguages.get(i);
            arrNames[i] = nv.getName();
            arrValues[i] = nv.getValue();
        }

        // These final copies are what the click listener below captures. Its which argument
        // indexes them directly.
        final String[] choiceNames = arrNames.clone();
        final String[] choiceValues = arrValues.clone();

        // Determine which language to pre-select based on the user's choice
        String currentlyUsedLanguageValue = UserPreferencesV2.getInstance().getUserRequestedLocaleLanguage();
        int itemSelected = 0;
        // A null stored language equals no value, so itemSelected stays 0. After sorting, position
        // 0 holds the empty-value entry whenever one exists.
        for(int i = 0; i < choiceValues.length; i++) {
            if(choiceValues[i].equals(currentlyUsedLanguageValue)) {
                itemSelected = i;
                break;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.settings_app_language_dialog_title);
        alertDialogBuilder.setSingleChoiceItems(choiceNames, itemSelected, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newLangValue = choiceValues[which];

                // An empty value means no specific language was requested
                UserPreferencesV2.getInstance().setUserRequestedLocaleLanguage(newLangValue.length() == 0 ? null : newLangValue);
                // The new choice is applied to this activity's configuration before the row text
                // is refreshed and the locale is logged.
                UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(SettingsActivity.this);
                showUiLanguageCurrentValue();

                Log.d(LOG_TAG, "Language set to: " + java.util.Locale.getDefault().getLanguage());
                Log.d(LOG_TAG, "Country set to: " + java.util.Locale.getDefault().getCountry());
                Log.d(LOG_TAG, "Variant set to: " + java.util.Locale.getDefault().getVariant());

                // The state is cleared before finish(), so the closing activity does not record
                // this dialog as shown.
                mUiLanguageDialogIsShown = false;
                mUiLanguageDialog = null;
                dialog.dismiss();

                // Finishing and then starting the same intent recreates the activity. Its onCreate
                // inflates the layout again under the locale just applied.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        // Cancelable means Back or an outside touch closes the dialog through the OnCancelListener
        // set below.
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mUiLanguageDialogIsShown = false;
                mUiLanguageDialog = null;
                dialog.dismiss();
            }
        });
        // By the time this runs the dialog is already closing, so only the state is reset here.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mUiLanguageDialogIsShown = false;
                mUiLanguageDialog = null;
            }
        });
        // show() returns the dialog it displays, which is kept so that onPause can dismiss it.
        mUiLanguageDialog = alertDialogBuilder.show();
        mUiLanguageDialogIsShown = true;
    }

    /**
     * A null stored language selects the resource entry with an empty value, and any other value
     * selects the equal entry. With no match, the first entry is shown. The unfiltered arrays are
     * used, so selectedIndex lines up with the device-locale names.
     */
    private void showUiLanguageCurrentValue() {
        String currentlyUsedLanguageValue = UserPreferencesV2.getInstance().getUserRequestedLocaleLanguage();
        String[] arrValues = getResources().getStringArray(R.array.uiLanguageValues);
        int selectedIndex = 0;
        for (int i = 0; i < arrValues.length; i++) {
            if (currentlyUsedLanguageValue == null ? arrValues[i].length() == 0 : arrValues[i].equals(currentlyUsedLanguageValue)) {
                selectedIndex = i;
                break;
            }
        }
        String[] arrNames = getResources().getStringArray(R.array.uiLanguageNames);

        TextView tvLabel = (TextView) findViewById(R.id.settings_tvLanguageLabel);
        TextView tvValue = (TextView) findViewById(R.id.settings_tvLanguageValue);

        String languageName = arrNames[selectedIndex];
        // Uses the same labelling rule as the dialog, so the row shows "Name (device-locale name)"
        // when the two names differ.
        if(FivefishV2Application.getLanguageNamesInDeviceLocale() == null ||
                arrNames[selectedIndex].equals(FivefishV2Application.getLanguageNamesInDeviceLocale()[selectedIndex])) {
            tvValue.setText(languageName);
        } else {
            tvValue.setText(languageName + " (" + FivefishV2Application.getLanguageNamesInDeviceLocale()[selectedIndex] + ")");
        }

        Utility.setGravityForLocale(tvLabel);
        Utility.setGravityForLocale(tvValue);
    }

    // ------------------------------------------------------------------------
    private void showAudioContentQualityDialog() {
        // contentQualityNames and contentQualityValues are parallel arrays: the name at a position
        // is shown, and the value at the same position is stored. A stored value missing from the
        // list preselects position 0.
        String currentlyUsedQualityValue = UserPreferences.getInstance().getAudioContentQuality();
        String[] arrValues = getResources().getStringArray(R.array.contentQualityValues);
        int selectedIndex = 0;
        for (int i = 0; i < arrValues.length; i++) {
            if (arrValues[i].equals(currentlyUsedQualityValue)) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.settings_audio_quality_dialog_title);
        alertDialogBuilder.setSingleChoiceItems(R.array.contentQualityNames, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is a position in contentQualityNames. The values array is reloaded here to
                // turn it into the string that is stored.
                String[] arrValues = getResources().getStringArray(R.array.contentQualityValues);
                String audioContentQuality = arrValues[which];
                UserPreferences.getInstance().setAudioContentQuality(audioContentQuality);
                showAudioContentQualityCurrentValue();

                // Every exit path clears both the flag and the reference, so onResume will not
                // reopen this dialog.
                mAudioContentQualityDialogIsShown = false;
                mAudioContentQualityDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mAudioContentQualityDialogIsShown = false;
                mAudioContentQualityDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mAudioContentQualityDialogIsShown = false;
                mAudioContentQualityDialog = null;
            }
        });
        mAudioContentQualityDialog = alertDialogBuilder.show();
        mAudioContentQualityDialogIsShown = true;
    }

    /**
     * Displays the name paired with the stored value, falling back to the first name when the
     * value is not listed. For example, a stored value at position 2 of the values array shows
     * name 2.
     */
    private void showAudioContentQualityCurrentValue() {
        String currentlyUsedQualityValue = UserPreferences.getInstance().getAudioContentQuality();
        String[] arrValues = getResources().getStringArray(R.array.contentQualityValues);
        int selectedIndex = 0;
        for (int i = 0; i < arrValues.length; i++) {
            if (arrValues[i].equals(currentlyUsedQualityValue)) {
                selectedIndex = i;
                break;
            }
        }
        String[] arrNames = getResources().getStringArray(R.array.contentQualityNames);

        TextView tvLabel = (TextView) findViewById(R.id.settings_tvAudioContentQualityLabel);
        TextView tvValue = (TextView) findViewById(R.id.settings_tvAudioContentQualityValue);
        tvValue.setText(arrNames[selectedIndex]);

        Utility.setGravityForLocale(tvLabel);
        Utility.setGravityForLocale(tvValue);
    }

    // ------------------------------------------------------------------------
    private void showImageQualityDialog() {
        // Same preselection as the audio quality dialog, using the parallel imageQualityNames and
        // imageQualityValues arrays.
        String currentlyUsedQualityValue = UserPreferences.getInstance().getImageQuality();
        String[] arrValues = getResources().getStringArray(R.array.imageQualityValues);
        int selectedIndex = 0;
        for (int i = 0; i < arrValues.length; i++) {
            if (arrValues[i].equals(currentlyUsedQualityValue)) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.settings_image_quality_dialog_title);
        alertDialogBuilder.setSingleChoiceItems(R.array.imageQualityNames, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the picked position to its value and stores it before refreshing the row.
                String[] arrValues = getResources().getStringArray(R.array.imageQualityValues);
                String imageQuality = arrValues[which];
                UserPreferences.getInstance().setImageQuality(imageQuality);
                showImageQualityCurrentValue();

                // Every pick, including the one already stored, is followed by the offer to delete
                // downloaded pictures. That dialog is opened before this one is dismissed, so both
                // exist briefly and each keeps its own flag.
                showDeleteImagesDialog();

                mImageQualityDialogIsShown = false;
                mImageQualityDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mImageQualityDialogIsShown = false;
                mImageQualityDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mImageQualityDialogIsShown = false;
                mImageQualityDialog = null;
            }
        });
        mImageQualityDialog = alertDialogBuilder.show();
        mImageQualityDialogIsShown = true;
    }

    /**
     * Displays the name paired with the stored image quality, or the first name if the value is
     * not listed.
     */
    private void showImageQualityCurrentValue() {
        String currentlyUsedQualityValue = UserPreferences.getInstance().getImageQuality();
        String[] arrValues = getResources().getStringArray(R.array.imageQualityValues);
        int selectedIndex = 0;
        for (int i = 0; i < arrValues.length; i++) {
            if (arrValues[i].equals(currentlyUsedQualityValue)) {
                selectedIndex = i;
                break;
            }
        }
        String[] arrNames = getResources().getStringArray(R.array.imageQualityNames);

        TextView tvLabel = (TextView) findViewById(R.id.settings_tvImageQualityLabel);
        TextView tvValue = (TextView) findViewById(R.id.settings_tvImageQualityValue);
        tvValue.setText(arrNames[selectedIndex]);

        Utility.setGravityForLocale(tvLabel);
        Utility.setGravityForLocale(tvValue);
    }

    // ------------------------------------------------------------------------
    private void showDeleteImagesDialog() {
        // Confirmation dialog with delete and keep buttons. Only the delete button removes
        // pictures. Keep, Back or an outside touch just clears the state.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.settings_delete_pictures_dialog_title);
        alertDialogBuilder.setMessage(R.string.settings_delete_pictures_dialog_message);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(R.string.settings_delete_pictures_dialog_delete_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The state is cleared first, then the deletion runs synchronously inside the
                // click handler before the dialog is dismissed.
                mDeleteImagesDialogIsShown = false;
                mDeleteImagesDialog = null;
                deleteAllPictures();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.settings_delete_pictures_dialog_keep_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mDeleteImagesDialogIsShown = false;
                mDeleteImagesDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDeleteImagesDialogIsShown = false;
                mDeleteImagesDialog = null;
            }
        });
        mDeleteImagesDialog = alertDialogBuilder.show();
        mDeleteImagesDialogIsShown = true;
    }

    private void deleteAllPictures() {
        // Removes each entry in the picture directory except .nomedia and counts only the removals
        // that succeed. File.delete fails on a non-empty subdirectory, so such entries stay.
        String path = FileLayoutCreator.createPicturePath();

        File[] files = new File(path).listFiles();
        int ndx = 0;
        for(File file : files) {
            if(!file.getName().equals(".nomedia")) {
                // If deletion is successful, increment number of files deleted
                if(file.delete()) {
                    ndx++;
                }
            }
        }
        // The logged count can be lower than the number of entries listed, because failed deletes
        // and .nomedia are not counted.
        Log.d(LOG_TAG, "Number of picture files deleted=" + ndx);

        // Also clear the picture download queue
        PictureDownloader.clearDownloadQueue();


        // Download the pictures that are needed again
        downloadAnyRequiredPictures();
    }

    // ------------------------------------------------------------------------
    private void showSettingsForExperimentalFeaturesIfAllowed() {
        // Sets the experimental settings group to GONE on every call, whatever the stored flag
        // says. It runs from onCreate and after the experimental toggle is tapped.
        findViewById(R.id.settings_llExperimentalSettings).setVisibility(View.GONE);
    }

    /**
     * Same dialog pattern for the download network preference, using the parallel
     * allowableDownloadNetworkNames and allowableDownloadNetworkValues arrays. An unknown stored
     * value preselects position 0.
     */
    private void showAllowableDownloadNetworksDialog() {
        String allowableDownloadNetworkClass = UserPreferencesV2.getInstance().getAllowableDownloadNetworkClass();
        String[] arrValues = getResources().getStringArray(R.array.allowableDownloadNetworkValues);
        int selectedIndex = 0;
        for (int i = 0; i < arrValues.length; i++) {
            if (arrValues[i].equals(allowableDownloadNetworkClass)) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.settings_download_networks_dialog_title);
        alertDialogBuilder.setSingleChoiceItems(R.array.allowableDownloadNetworkNames, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] arrValues = getResources().getStringArray(R.array.allowableDownloadNetworkValues);
                // The picked position is mapped through the values array and stored in
                // UserPreferencesV2, and the row is then refreshed.
                String allowableDownloadNetworkClass = arrValues[which];
                UserPreferencesV2.getInstance().setAllowableDownloadNetworkClass(allowableDownloadNetworkClass);
                showAllowableDownloadNetworksCurrentValue();

                mAllowableDownloadNetworksDialogIsShown = false;
                mAllowableDownloadNetworksDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mAllowableDownloadNetworksDialogIsShown = false;
                mAllowableDownloadNetworksDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mAllowableDownloadNetworksDialogIsShown = false;
                mAllowableDownloadNetworksDialog = null;
            }
        });
        mAllowableDownloadNetworksDialog = alertDialogBuilder.show();
        mAllowableDownloadNetworksDialogIsShown = true;
    }

    /**
     * Displays the name paired with the stored download network value, or the first name if the
     * value is not listed.
     */
    private void showAllowableDownloadNetworksCurrentValue() {
        String allowableDownloadNetworkClass = UserPreferencesV2.getInstance().getAllowableDownloadNetworkClass();
        String[] arrValues = getResources().getStringArray(R.array.allowableDownloadNetworkValues);
        int selectedIndex = 0;
        for (int i = 0; i < arrValues.length; i++) {
            if (arrValues[i].equals(allowableDownloadNetworkClass)) {
                selectedIndex = i;
                break;
            }
        }
        String[] arrNames = getResources().getStringArray(R.array.allowableDownloadNetworkNames);

        TextView tvLabel = (TextView) findViewById(R.id.settings_tvAllowableDownloadNetworksLabel);
        TextView tvValue = (TextView) findViewById(R.id.settings_tvAllowableDownloadNetworksValue);
        tvValue.setText(arrNames[selectedIndex]);

        Utility.setGravityForLocale(tvLabel);
        Utility.setGravityForLocale(tvValue);
    }

    // ------------------------------------------------------------------------
    private void showAllowableBackgroundDataNetworksDialog() {
        // Same dialog pattern for the background data network preference. Its names and values
        // arrays must be parallel as well.
        String allowableBackgroundDataNetworkClass = UserPreferencesV2.getInstance().getAllowableBackgroundDataNetworkClass();
        String[] arrValues = getResources().getStringArray(R.array.allowableBackgroundDataNetworkValues);
        int selectedIndex = 0;
        for (int i = 0; i < arrValues.length; i++) {
            if (arrValues[i].equals(allowableBackgroundDataNetworkClass)) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.settings_background_data_networks_dialog_title);
        alertDialogBuilder.setSingleChoiceItems(R.array.allowableBackgroundDataNetworkNames, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] arrValues = getResources().getStringArray(R.array.allowableBackgroundDataNetworkValues);
                // The picked position is mapped to its value and stored before the row text is
                // refreshed.
                String allowableBackgroundDataNetworkClass = arrValues[which];
                UserPreferencesV2.getInstance().setAllowableBackgroundDataNetworkClass(allowableBackgroundDataNetworkClass);
                showAllowableBackgroundDataNetworksCurrentValue();

                mAllowableBackgroundDataNetworksDialogIsShown = false;
                mAllowableBackgroundDataNetworksDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mAllowableBackgroundDataNetworksDialogIsShown = false;
                mAllowableBackgroundDataNetworksDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mAllowableBackgroundDataNetworksDialogIsShown = false;
                mAllowableBackgroundDataNetworksDialog = null;
            }
        });
        mAllowableBackgroundDataNetworksDialog = alertDialogBuilder.show();
        mAllowableBackgroundDataNetworksDialogIsShown = true;
    }

    /**
     * Displays the name paired with the stored background data network value, or the first name
     * when no value matches.
     */
    private void showAllowableBackgroundDataNetworksCurrentValue() {
        String allowableBackgroundDataNetworkClass = UserPreferencesV2.getInstance().getAllowableBackgroundDataNetworkClass();
        String[] arrValues = getResources().getStringArray(R.array.allowableBackgroundDataNetworkValues);
        int selectedIndex = 0;
        for (int i = 0; i < arrValues.length; i++) {
            if (arrValues[i].equals(allowableBackgroundDataNetworkClass)) {
                selectedIndex = i;
                break;
            }
        }
        String[] arrNames = getResources().getStringArray(R.array.allowableBackgroundDataNetworkNames);

        TextView tvLabel = (TextView) findViewById(R.id.settings_tvAllowableBackgroundDataNetworksLabel);
        TextView tvValue = (TextView) findViewById(R.id.settings_tvAllowableBackgroundDataNetworksValue);
        tvValue.setText(arrNames[selectedIndex]);

        Utility.setGravityForLocale(tvLabel);
        Utility.setGravityForLocale(tvValue);
    }

    // ------------------------------------------------------------------------
    private void showAudioFilesLocationDialog() {
        // Offers each storage directory path as a choice. The stored preference is a position in
        // this list, not a path.
        ArrayList<String> directories = Utility.getStorageDirectories();

        CharSequence[] arrItems = new CharSequence[directories.size()];
        for (int i = 0; i < arrItems.length; i++) {
            arrItems[i] = directories.get(i);
        }

        int currSavedStorageDirIndex = UserPreferencesV2.getInstance().getAudioFilesLocation();

        // Make sure we are not off the end
        int selectedIndex = 0;
        // Only a saved index in the range 0 to size-1 is matched. For example, with two
        // directories a saved index of 3 leaves selectedIndex at 0.
        for(int i = 0; i < directories.size(); i++) {
            if (i == currSavedStorageDirIndex) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.settings_audio_files_location_dialog_title);
        alertDialogBuilder.setSingleChoiceItems(arrItems, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Moving the audio files is left to a separate activity
                if(UserPreferencesV2.getInstance().getAudioFilesLocation() != which) {
                    // Only a different position launches ChangeAudioFilesLocationActivity, with
                    // the chosen position in the "destDirIndex" extra. The preference is not
                    // written here, and picking the current directory just closes the dialog.
                    Intent intent = new Intent(SettingsActivity.this, ChangeAudioFilesLocationActivity.class);
                    intent.putExtra("destDirIndex", which);
                    startActivity(intent);
                }

                mAudioFilesLocationDialogIsShown = false;
                mAudioFilesLocationDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAudioFilesLocationDialogIsShown = false;
                mAudioFilesLocationDialog = null;
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mAudioFilesLocationDialogIsShown = false;
                mAudioFilesLocationDialog = null;
            }
        });
        mAudioFilesLocationDialog = alertDialogBuilder.show();
        mAudioFilesLocationDialogIsShown = true;
    }
    private void showAudioFilesLocationCurrentValue() {
        // Directories are listed again on each call, so the shown path follows the current list
        // order.
        ArrayList<String> directories = Utility.getStorageDirectories();

        CharSequence[] items = new CharSequence[directories.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = directories.get(i);
        }

        int currSavedStorageDirIndex = UserPreferencesV2.getInstance().getAudioFilesLocation();

        // Make sure we are not off the end
        int selectedIndex = 0;
        // As in the dialog, an out-of-range saved index falls back to the first directory.
        for(int i = 0; i < directories.size(); i++) {
            if (i == currSavedStorageDirIndex) {
                selectedIndex = i;
                break;
            }
        }

        ((TextView)(findViewById(R.id.settings_tvAudioFilesLocationValue))).setText(directories.get(selectedIndex));
    }

    // ------------------------------------------------------------------------
    private class NameValuePair {
        /**
         * Holds the display name and stored value of one language entry. Pairing them keeps the
         * two together while the list is sorted by name.
         */
        private String mName;
        private String mValue;

        public NameValuePair(String name, String value) {
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }
        public String getValue() {
            return mValue;
        }
    }
}
