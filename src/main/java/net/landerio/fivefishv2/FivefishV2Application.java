/*
 * Sets up process-wide state once, in onCreate, and exposes it through the static getInstance.
 * onCreate initialises system info, both preference stores, the feed parser, the database handler,
 * analytics, feature flags, image loading, version history, the notification channel and two
 * receivers, in an order where later steps read what earlier ones set. On API levels below 20 it
 * also installs Conscrypt and a TLS socket factory as process defaults. Afterwards it fills the
 * app store table and logs device, version and memory details. getInstance,
 * getLanguageNamesInDeviceLocale and isGooglePlayServicesAvailable depend on onCreate having run,
 * since the static fields they read are null before then.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.AppStoreInfo;
import net.landerio.fivefish.common.AppStores;
import net.landerio.fivefish.common.CommonConstants;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.database.DatabaseContentHandler;
import net.landerio.fivefish.database.parsers.JSONFeedParser;
import net.landerio.fivefish.global.TLSSocketFactory;
import net.landerio.fivefish.global.Utility;

import org.conscrypt.Conscrypt;

/**
 * NewApi lint is suppressed for the whole class, so newer-API calls here rely on their own SDK_INT
 * checks rather than lint warnings.
 */
@SuppressLint("NewApi")
public class FivefishV2Application extends MultiDexApplication
{

    private static final String LOG_TAG = FivefishV2Application.class.getSimpleName();

    /**
     * Set near the start of onCreate; null before then, so getInstance must not be used earlier.
     */
    private static FivefishV2Application mInstance;

    /**
     * Loaded from resources near the end of onCreate; getLanguageNamesInDeviceLocale returns null
     * until then.
     */
    private static String[] mUiLanguageNames;


    private boolean mEnableDbpFeatures;
    private boolean mEnableDblFeatures;
    private boolean mEnableJfFeatures;
    private boolean mEnableJfEventLogging;
    /**
     * Filled in onCreate; AppStores.None maps to null, so getAppStoreInfo returns null for it,
     * just as for a key that was never added.
     */
    private final HashMap<AppStores, AppStoreInfo> mAppStores = new HashMap<AppStores, AppStoreInfo>();
    /**
     * Plain in-memory flag with no persistence, so it lasts only for the life of the process.
     */
    private boolean mExpandPlayerOnNextResume;

    /**
     * Static so that repeat registration calls reuse the same receiver object and can unregister
     * it first.
     */
    private static NetworkChangeReceiver sNetworkChangeReceiver;
    private static CastEventsReceiver.CastSessionListener sCastEventsReceiver;


    public FivefishV2Application()
    {
    }


    public static FivefishV2Application getInstance()
    {
        return mInstance;
    }

    public static String[] getLanguageNamesInDeviceLocale() {return mUiLanguageNames;}

    public AppStoreInfo getAppStoreInfo(AppStores appStoreID)
    {
        return mAppStores.get(appStoreID);
    }

    public int getAppVersionCode() {
        // Falls back to 284 when the package info lookup throws NameNotFoundException; otherwise
        // the long version code is narrowed to int.
        int appVersionCode = 284;
        try {
            PackageInfo pInfo = Utility.getPackageInfo(this);
            appVersionCode = (int) PackageInfoCompat.getLongVersionCode(pInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return appVersionCode;
    }

    /**
     * Sets the audio storage path and folder prefix in SystemInfoHelper from the user's
     * preferences; static, so callers need no instance, but UserPreferencesV2 must already be
     * initialised.
     */
    public static void setAudioStorageFromUserPrefererencesIntoSystemInfoHelper() {

        // set "external" storage as primary first
        SystemInfoHelper.setExternalStoragePathAudio(Environment.getExternalStorageDirectory().getPath());

        // and overwrite it with the user defined audio store location if it still exists
        int itemNum = UserPreferencesV2.getInstance().getAudioFilesLocation();
        ArrayList<String> externalStorageDirs = Utility.getStorageDirectories();
        // The stored location is an index into the current storage list; if that storage is gone,
        // e.g. index 1 with only one directory listed, the primary external path set above stays.
        if (itemNum < externalStorageDirs.size()) {
            SystemInfoHelper.setExternalStoragePathAudio(externalStorageDirs.get(itemNum));
        }

        // audio folder naming
        String audioFolderPrefix = FileLayoutCreator.getAudioFolderPrefix(
                UserPreferencesV2.getInstance().getAudioFilesFolderPrefixType());
        SystemInfoHelper.setAudioStorageFolderPrefix(audioFolderPrefix);
    }


    private void setNetworkActivityDefaultSettings() {
        // A screen below 240 dpi, the high-density bucket, counts as low density, e.g. a 160 dpi
        // screen.
        boolean lowDensity =
                SystemInfoHelper.getAppContext().getResources().getDisplayMetrics().densityDpi < 240;
        boolean noProject = UserPreferences.getInstance().getLocationID() == null;
        // Only when both conditions hold are the network defaults set to WIFI_ONLY and analytics
        // defaulted off; otherwise the defaults are left alone.
        if (lowDensity && noProject) {
            UserPreferencesV2.getInstance().setAllowableBackgroundDataNetworkClassDefaultValue(
                    "WIFI_ONLY");
            UserPreferencesV2.getInstance().setAllowableDownloadNetworkClassDefaultValue(
                    "WIFI_ONLY");
            // disable analytics by default
            UserPreferencesV2.getInstance().setEnableAnalyticsDefaultValue(false);
        }
    }


    private void setVersionHistory() {

        int currentVersion = getAppVersionCode();
        int prevVersion = UserPreferences.getInstance().getPreviousAppVersionCode();
        // Records the upgrade only when the stored previous version is lower, e.g. previous 280
        // and current 284 stores 280; an unchanged version leaves the earlier upgrade-from value
        // in place.
        if (prevVersion < currentVersion) {
            UserPreferencesV2.getInstance().setUpgradeFromVersion(prevVersion);
        }

        // Always written, so the next launch compares against this run's version.
        UserPreferences.getInstance().setPreviousAppVersionCode(currentVersion);

        Log.d(LOG_TAG, "Current 5fish Version = " + currentVersion);
        Log.d(LOG_TAG, "Upgraded from 5fish Version = " + UserPreferencesV2.getInstance().getUpgradeFromVersion());
    }


    @Override
    public void onCreate()
    {
        try {
            // Forces AsyncTask's class to load on the thread running onCreate before any task is
            // created; if the class is missing, the stack trace is printed and startup continues.
            Class.forName("android.os.AsyncTask");
        }
        catch(ClassNotFoundException e) {
            e.printStackTrace();
        }

        super.onCreate();

        // Published right after super.onCreate so that code called from the rest of this method
        // can use getInstance.
        mInstance = this;

        Log.d(LOG_TAG, "onCreate");

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        int appVersionCode = getAppVersionCode();

        // static system information (set before user preferences and database handler are initialised)
        SystemInfoHelper.setAppContext(getApplicationContext());
        SystemInfoHelper.setAppVersionCode(appVersionCode);
        UserPreferences.initialise(getApplicationContext(), appVersionCode);  // initialise user preferences

        // initialise user preferences for version 2
        UserPreferencesV2.initialise(getApplicationContext(), appVersionCode);

        // 5fish file layout
        SystemInfoHelper.setExternalStoragePathMain(Environment.getExternalStorageDirectory().getPath());
        // Reads UserPreferencesV2, so it must run after that store is initialised just above.
        setAudioStorageFromUserPrefererencesIntoSystemInfoHelper();

        // Arclight importer
        JSONFeedParser.initialise("Import-");

        // initialise content handler
        DatabaseContentHandler.initialise(getString(R.string.database_name), appVersionCode);

        // Runs after both preference stores and the app context are set, and before the analytics
        // check below reads the preference.
        setNetworkActivityDefaultSettings();

        // initialise FBA tracking
        if (UserPreferencesV2.getInstance().getEnableAnalytics()) {
            FBATrackingHelper.getInstance().initFirebaseAnalytics(this);
        }

        // initialise feature flags
        setEnableDbpFeatures(true);
        setEnableDblFeatures(true);
        setEnableJfFeatures(true);  // enable JF feature
        // Event logging follows the analytics preference, while the three feature flags above are
        // always switched on.
        setEnableJfEventLogging(UserPreferencesV2.getInstance().getEnableAnalytics());

        if (getEnableJfFeatures() && getEnableJfEventLogging()) {
            try {
                String appVersionName = Utility.getPackageInfo(this).versionName;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        // ImageLoader must be initialised with a configuration before any image is loaded through
        // it; the default configuration is used.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // Runs after the preference stores exist, since it reads and writes version codes in them.
        setVersionHistory();
        createDefaultNotificationChannel();
        registerNetworkChangeReceiver();
        registerCastEventsReceiver();

        // ensure TLS1.2 is natively available and used below API 20
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            // Position 1 is the highest priority, so Conscrypt is chosen first for TLS on these
            // older devices.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        }

        // debug printing of security providers with TLS
        for (Provider provider : Security.getProviders())
        {
            // Logs every provider service whose algorithm name contains TLS; nothing else is done
            // with them.
            for (Provider.Service service : provider.getServices())
            {
                if (service.getAlgorithm().contains("TLS")) {
                    Log.i(LOG_TAG, "Security provider with TLS: provider: " + provider.getName() + "  algorithm: " + service.getAlgorithm());
                }
            }
        }

        // ensure TLS1.2 is enabled in SSLSocketFactory below API 20
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                // use TLS fixed Socket factory
                SSLSocketFactory NoSSLv3Factory = new TLSSocketFactory();
                // Every HttpsURLConnection created afterwards in this process uses this factory.
                HttpsURLConnection.setDefaultSSLSocketFactory(NoSSLv3Factory);
            } catch (KeyManagementException e) {
                // A failure to build the factory is rethrown unchecked, which aborts application
                // startup.
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (KeyStoreException e) {
                throw new RuntimeException(e);
            }
        }

        mUiLanguageNames = getResources().getStringArray(R.array.uiLanguageNames);

        mAppStores.put(AppStores.GooglePlay, new AppStoreInfo(getString(R.string.str_app_store_gp), getString(R.string.str_app_store_gp_legacy), "market://details?id=net.landerio.fivefish"));
        mAppStores.put(AppStores.OperaMobileStore, new AppStoreInfo(getString(R.string.str_app_store_opera), null, "https://apps.opera.com/gospel_in_every_language.html"));
        mAppStores.put(AppStores.SamsungApps, new AppStoreInfo(getString(R.string.str_app_store_samsung), null, "https://apps.samsung.com/mercury/topApps/topAppsDetail.as?productId=000000848788"));
        mAppStores.put(AppStores.SlideME, new AppStoreInfo(getString(R.string.str_app_store_slideme), null, "https://slideme.org/application/5fish"));
        mAppStores.put(AppStores.AmazonAppstore, new AppStoreInfo(getString(R.string.str_app_store_amazon), null, "https://www.amazon.com/gp/mas/dl/android?p=net.landerio.fivefish&ref=gospel_in_every_language"));
        mAppStores.put(AppStores.None, null);

        // May be null when CommonConstants.APP_STORE is None; the value is passed as is to the
        // version text helper.
        AppStoreInfo appStoreInfo = FivefishV2Application.getInstance().getAppStoreInfo(CommonConstants.APP_STORE);
        Log.i(LOG_TAG, "Application: " + getClass().getSimpleName());
        Log.i(LOG_TAG, "App version: " + Utility.getAppVersionText(getApplicationContext(), appStoreInfo));
        Log.i(LOG_TAG, "Device     : " + Utility.getDeviceName());
        Log.i(LOG_TAG, "UI Language: " + Locale.getDefault().getLanguage());
        Log.i(LOG_TAG, "API Version: " + android.os.Build.VERSION.SDK_INT);
        Log.i(LOG_TAG, "Variant    : " + "noneNonchina" + "r".toUpperCase() + "elease");

        if (UserPreferencesV2.getInstance().getEnableAnalytics()) {
            // Logging info is set only when analytics is enabled, matching the Firebase
            // initialisation earlier.
            FBATrackingHelper.getInstance().initLoggingInfo(Utility.getDeviceName(), "" + android.os.Build.VERSION.SDK_INT, Locale.getDefault().getLanguage(), Utility.getAppVersionText(getApplicationContext(), appStoreInfo), "noneNonchina" + "r".toUpperCase() + "elease", FBATrackingHelper.LogLevel.logLevelCore);
        }

        ActivityManager.MemoryInfo memoryInfo = Utility.getAvailableMemory(getApplicationContext());
        // Memory info may be null, in which case the available and total figures are not logged.
        if (memoryInfo != null) {
            Log.i(LOG_TAG, "Memory available: " + memoryInfo.availMem);
            Log.i(LOG_TAG, "Memory total: " + memoryInfo.totalMem);
        }

        Log.i(LOG_TAG, "Memory max:" + Runtime.getRuntime().maxMemory());

        ActivityManager activityManager =
                (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        Log.i(LOG_TAG, "MemoryClass:" + activityManager.getMemoryClass());
        Log.i(LOG_TAG, "LargeMemoryClass:" + activityManager.getLargeMemoryClass());

        // isLowRamDevice exists only from API 19 onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.i(LOG_TAG, "isLowRamDevice: " + activityManager.isLowRamDevice());
        }
    }

    public void setExpandPlayerOnNextResume(boolean expand)
    {
        mExpandPlayerOnNextResume = expand;
    }

    public boolean getExpandPlayerOnNextResume()
    {
        return mExpandPlayerOnNextResume;
    }

    public void setEnableDbpFeatures(boolean enable)
    {
        mEnableDbpFeatures = enable;
    }

    public boolean getEnableDbpFeatures()
    {
        return mEnableDbpFeatures;
    }

    public void setEnableDblFeatures(boolean enable)
    {
        mEnableDblFeatures = enable;
    }

    public boolean getEnableDblFeatures()
    {
        return mEnableDblFeatures;
    }

    public void setEnableJfFeatures(boolean enable)
    {
        mEnableJfFeatures = enable;
    }

    public boolean getEnableJfFeatures()
    {
        return mEnableJfFeatures;
    }

    public void setEnableJfEventLogging(boolean enable)
    {
        mEnableJfEventLogging = enable;
    }

    public boolean getEnableJfEventLogging()
    {
        return mEnableJfEventLogging;
    }

    /**
     * Builds the playback notification channel on API 26 and up, where channels exist; on older
     * versions nothing is created, but the same channel ID is still returned.
     */
    private String createDefaultNotificationChannel() {
        // The user-visible name of the channel.
        CharSequence name = getString(R.string.not_channel_play);

        // Create the channel object with the default channel ID
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Low importance, so notifications on this channel make no sound.
            NotificationChannel mChannel = new NotificationChannel(
                    "DEFAULT_NOTIFICATION_CHANNEL_ID", name, NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The id of the channel.
        return "DEFAULT_NOTIFICATION_CHANNEL_ID";

    }


    /**
     * Registers the shared receiver for connectivity broadcasts; if it already exists, it is
     * unregistered first so that it is never registered twice.
     */
    public void registerNetworkChangeReceiver() {
        Log.d(LOG_TAG, "registerNetworkChangeReceiver is called");
        if (sNetworkChangeReceiver != null) {
            unregisterReceiver(sNetworkChangeReceiver);
        } else {
            sNetworkChangeReceiver = new net.landerio.fivefishv2.NetworkChangeReceiver();
        }
        registerReceiver(sNetworkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Attaches the shared cast listener to session events and cast-state events, but only when
     * casting is available.
     */
    public void registerCastEventsReceiver() {
        Log.d(LOG_TAG, "registerCastEventsReceiver is called");

        if (!CastEventsReceiver.isCastingAvailable()) {
            return;
        }

        // The work is posted to the main looper with a 5 ms delay, so it runs on the main thread
        // after the current call returns.
        Handler handler = new Handler(Looper.getMainLooper());

        // Act on the main thread
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CastContext castContext = CastContext.getSharedInstance(
                        net.landerio.fivefishv2.FivefishV2Application.getInstance().getApplicationContext());

                SessionManager sessionManager = castContext.getSessionManager();

                // An existing listener is removed from both sources before being added again, so
                // repeat calls do not produce duplicate callbacks.
                if(sCastEventsReceiver != null) {
                    sessionManager.removeSessionManagerListener(sCastEventsReceiver, CastSession.class);
                    castContext.removeCastStateListener(sCastEventsReceiver);
                } else {
                    sCastEventsReceiver = new net.landerio.fivefishv2.CastEventsReceiver.CastSessionListener();
                }

                sessionManager.addSessionManagerListener(sCastEventsReceiver, CastSession.class);
                castContext.addCastStateListener(sCastEventsReceiver);

            }
        }, 5);
    }


    public static int isGooglePlayServicesAvailable()
    {
        // Returns the Google Play services status code for this application, which needs onCreate
        // to have set the instance.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(FivefishV2Application.getInstance());
    }


}
