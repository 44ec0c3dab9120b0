package net.landerio.fivefish.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Various helper functions that deal with system info
 */
public final class SystemInfoHelper {

	/**
	 * Stays 0 until setAppVersionCode is called; it is sent in getFeedParams.
	 */
	private static int appVersionCode;

	/**
	 * Logging tag
	 */
	private static final String LOG_TAG = SystemInfoHelper.class.getSimpleName();


	/**
	 * Instance counter for determining whether this application is running
	 */
	private static int appInstanceCount = 0;

	/**
	 * Pointer to the launching application's context
	 */
	private static Context appContext;

	/**
	 * Storage location for audio
	 */
	private static String mExternalStoragePathAudio;

	/**
	 * Storage location for the Apps, Pictures, etc. to be saved to
	 */
	private static String mExternalStoragePathMain;

	/**
	 * Audio storage folder prefix
	 */
	private static String mAudioStorageFolderPrefix;

	/**
	 * Only MEDIA_MOUNTED counts as writable. Read-only and every other state log an error and
	 * return false.
	 */
	public static boolean checkSD() {
		boolean localSDWritable = false;
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			localSDWritable = true;
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Log.e(LOG_TAG, "SD Card Check: read-only");
		} else if (state.equals(Environment.MEDIA_REMOVED)) {
			Log.e(LOG_TAG, "SD Card Check: not present");
		} else if (state.equals(Environment.MEDIA_UNMOUNTED)) {
			Log.e(LOG_TAG, "SD Card Check: not mounted");
		} else if (state.equals(Environment.MEDIA_BAD_REMOVAL) || state.equals(Environment.MEDIA_CHECKING) ||
				state.equals(Environment.MEDIA_SHARED) || state.equals(Environment.MEDIA_UNMOUNTABLE) ||
				state.equals(Environment.MEDIA_NOFS)) {
			Log.e(LOG_TAG, "SD Card Check: state unusable");
		} else {
			Log.e(LOG_TAG, "SD Card Check: catastrophic failure");
		}

		return localSDWritable;
	}


	/**
	 * Must be paired with incrementAppInstanceCount; nothing stops the count going below zero.
	 */
	public static void decrementAppInstanceCount() {
		appInstanceCount--;
	}


	/**
	 * Null until setAppContext is called. FileLayoutCreator.getAppBaseDir needs it.
	 */
	public static Context getAppContext() {
		return appContext;
	}


	/**
	 * Get the number of application instances running
	 * @return Number of application instances running
	 */
	public static int getAppInstanceCount() {
		return appInstanceCount;
	}

	public static int getAppVersionCode() {
		return appVersionCode;
	}

	/**
	 * Build the application version parameters for the audio feed
	 *
	 * @return HTTP parameters to send with audio feed requests
	 */
	public static String getFeedParams() {
		String interface_language = SystemInfoHelper.getLocaleAsInterfaceLanguage().toLowerCase(Locale.US);

		String countryCode = Locale.getDefault().getCountry();

		// For example, version 57 and interface language "de" give "?app=6&v=57&i=de&q=l".
		String feedParams = "?app=6&v=" + Integer.toString(appVersionCode) + "&i="+interface_language + "&q=l";

		return feedParams;
	}

	/**
	 * Get the phone's country code (based on its locale)
	 * @return Two letter local country code
	 */
	public static String getLocalCountryCode() {
		String locale = Locale.getDefault().toString();
		// Takes everything after the first "_", so "en_US" becomes "us". With no "_", indexOf
		// gives -1 and the whole string comes back, so "en" stays "en".
		return locale.substring(locale.indexOf("_") + 1).toLowerCase(Locale.getDefault());
	}

	/**
	 * Get the phone's "language" in the format pp_CC
	 *
	 * @return Language code based on the phone's language
	 */
	public static String getLocaleString() {
		return Locale.getDefault().toString();
	}

	/**
	 * Get the phone's "language" in the format kk
	 *
	 * @return Language code based on the phone's language
	 */
	public static String getLocaleAsInterfaceLanguage() {
		// Lowercasing uses Locale.US so the result does not depend on the device locale. "pt_BR"
		// becomes "pt"; an underscore at index 0 is not stripped.
		String feed_locale = Locale.getDefault().toString().toLowerCase(Locale.US);
		if (feed_locale.indexOf("_") > 0)
			feed_locale = feed_locale.substring(0, feed_locale.indexOf("_"));

		// Convert the Android locale codes for Indonesian, Filipino and Hebrew to the codes used by the server
		if (feed_locale.equals("in"))
			feed_locale = "id";
		if (feed_locale.equals("fil"))
			feed_locale = "tl";
		if (feed_locale.equals("iw"))
			feed_locale = "he";

		return feed_locale;
	}

	/**
	 * Increment the app's instance count
	 */
	public static void incrementAppInstanceCount() {
		appInstanceCount++;
	}

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static void setAppVersionCode(int version) {
		appVersionCode = version;
	}

	/**
	 * Get the availability of the remaining internal storage
	 * @return Available internal storage
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Block size and count are widened to long before multiplying, so results past the int
		// range are kept. For example, 4096 × 1,000,000 = 4,096,000,000 bytes.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Get the availability of the internal storage
	 * @return Total internal storage
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Get the availability of the remaining SDCard storage
	 * @return Available SDCard storage
	 */
	public static long getAvailableExternalMemorySize() {
		// Returns -1 when storage is not mounted writable, including when it is read-only.
		if (checkSD()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			return -1;
		}
	}

	/**
	 * Get the availability of the total SDCard storage
	 * @return Total SDCard storage
	 */
	public static long getTotalExternalMemorySize() {
		if (checkSD()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return -1;
		}
	}

	/**
	 * Null until setExternalStoragePathMain is called. The FileLayoutCreator paths start with this
	 * value.
	 */
	public static String getExternalStoragePathMain() {
		return mExternalStoragePathMain;
	}

	public static void setExternalStoragePathMain(String mExternalStoragePath) {
		SystemInfoHelper.mExternalStoragePathMain = mExternalStoragePath;
	}

	public static String getExternalStoragePathAudio() {
		return mExternalStoragePathAudio;
	}

	public static void setExternalStoragePathAudio(String mExternalStoragePathAudio) {
		SystemInfoHelper.mExternalStoragePathAudio = mExternalStoragePathAudio;
	}

	/**
	 * Null until set. It is concatenated between the audio root and the base audio or video
	 * folder.
	 */
	public static String getAudioStorageFolderPrefix() {
		return mAudioStorageFolderPrefix;
	}

	public static void setAudioStorageFolderPrefix(String mAudioStorageFolderPrefix) {
		SystemInfoHelper.mAudioStorageFolderPrefix = mAudioStorageFolderPrefix;
	}
}
