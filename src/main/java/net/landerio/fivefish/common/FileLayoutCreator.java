package net.landerio.fivefish.common;

import android.util.Log;

import java.io.File;

/**
 * Builds path strings for the app's storage layout. Only createFileLayout touches the disk; every
 * other method just joins strings.
 */
public final class FileLayoutCreator {

	private static final String LOG_TAG = FileLayoutCreator.class.getSimpleName();
	private static final String APPS_DIR = "Apps" + File.separator;
	private static final String BIBLE_DIR = "Bibles" + File.separator;
	private static final String FONT_DIR = "Fonts" + File.separator;
	private static final String PICTURES_DIR = "Pictures" + File.separator;
	private static final String TEMP_DIR = "TempFiles" + File.separator;

	/**
	 * This is a relative "/Android/data/" segment. Callers put a storage root in front of it, and
	 * getAppBaseDir adds the package name after it.
	 */
	public static final String SDCARD_PRIVATE_APP_DIR = File.separator + "Android" +
			File.separator + "data" + File.separator;


	/**
	 * Get the base audio folder ({AppBaseDir}/Audio/ or {AppBaseDir}/Audio)
	 * @param trailingSeparator Should the path end with a trailing separator?
	 * @return Base audio file path
	 */
	public static String getBaseAudioFolder(boolean trailingSeparator) {
		// The audio folder sits directly under the app base dir, e.g.
		// "/Android/data/a.b/5fish/Audio/".
		if (trailingSeparator) {
			return getAppBaseDir(true) + "Audio" + File.separator;
		} else {
			return getAppBaseDir(true) + "Audio";
		}
	}

	public static String getBaseAudioFolder() {
		return getBaseAudioFolder(true);
	}

	public static String getBaseVideoFolder(boolean trailingSeparator) {
		if(trailingSeparator) {
			return getAppBaseDir(true) +"Video"+ File.separator;
		} else {
			return getAppBaseDir(true) +"Video";
		}
	}

	public static String getBaseVideoFolder() {
		return getBaseVideoFolder(true);
	}

	/**
	 * Get the base app-specific directory
	 * @param trailingSeparator Should the path end with a trailing separator?
	 * @return Base app path
	 */
	public static String getAppBaseDir(boolean trailingSeparator) {
		// setAppContext must have been called first. For example, package "a.b" gives
		// "/Android/data/a.b/5fish/".
		String extFilePrefix = SDCARD_PRIVATE_APP_DIR + SystemInfoHelper.getAppContext().getPackageName() + "/5fish/";
		if (!trailingSeparator)
			extFilePrefix = extFilePrefix.substring(0, extFilePrefix.length() - 1); // drop trailing separator
		return extFilePrefix;
	}

	/**
	 * Get the Android APK path
	 * @return path
	 */
	public static String createAPKPath() {
		String path = SystemInfoHelper.getExternalStoragePathMain() + getAppBaseDir(true) + APPS_DIR;
		return path;
	}

	/**
	 * Get the Audio path
	 *
	 * This returns the base audio folder path.
	 */
	public static String createAudioPath(boolean trailingSeparator) {
		// The storage root and folder prefix come from SystemInfoHelper. If either was never set,
		// Java string concatenation puts the text "null" into the path.
		String path = SystemInfoHelper.getExternalStoragePathAudio() + SystemInfoHelper.getAudioStorageFolderPrefix() +
			getBaseAudioFolder(trailingSeparator);
		return path;
	}

	public static String createAudioPath() {
		return createAudioPath(true);
	}

	/**
	 * Get the Audio path
	 *
	 * This returns the path for the folder storing audio for a specific identifier.
	 *
	 * @param folderName Name of the folder (will be zero-filled)
	 * @return Path of the folder
	 */
	public static String createAudioPath(String folderName) {
		// Always uses the trailing-separator form so that the padded folder name can be appended
		// directly.
		String basePath = createAudioPath(createAudioPath(), folderName);
		return basePath;
	}

	/**
	 * Get the sub-directory path where an audio file for an identifier (folderName) should be stored,
	 * given a base path of the file
	 * {if File.separator is at the end of the basePath -- there is no need to append it
	 *
	 * @param basePath Base path (prefix)
	 * @param folderName Folder name
	 * @return Full path
	 */
	public static String createAudioPath(String basePath, String folderName) {
		// The folder name is padded to 5 characters, so "42" becomes "00042/". basePath must
		// already end with a separator.
		return basePath + fillWithZeros(folderName,5) + File.separator;
	}

	/**
	 * Get the full path for audio sample files
	 *
	 * @return Full path for audio samples
	 */
	public static String createAudioSamplePath() {
		return SystemInfoHelper.getExternalStoragePathAudio() + SystemInfoHelper.getAudioStorageFolderPrefix() +
				getBaseAudioFolder() + getAudioSampleDirName() + File.separator;
	}

	/**
	 * Create a file layout on the local SDCard
	 * @param temp Path of the directories to create
	 */
	public static void createFileLayout(String temp) {
		// Failure is only logged, not thrown, so callers cannot tell from the return whether the
		// directories exist.
		File tempFile = new File(temp);

		if(!tempFile.exists()){
			// mkdirs also creates any missing parent directories.
			tempFile.mkdirs();
		}
		// Checks again so that a failed mkdirs is reported.
		if (!tempFile.exists()) {
			Log.e(LOG_TAG, "createFileLayout failed for: "+temp);
		}
	}

	public static String createBiblePath() {
		return SystemInfoHelper.getExternalStoragePathMain() + getAppBaseDir(true) + BIBLE_DIR;
	}

	public static String createBiblePath(String bibleCode) {
		return createBiblePath() + bibleCode + File.separator;
	}

	public static String createFontPath() {
		return SystemInfoHelper.getExternalStoragePathMain() + getAppBaseDir(true) + FONT_DIR;
	}

	public static String createFontPath(String fontCode) {
		return createFontPath() + fontCode + File.separator;
	}

	public static String createFontPath(String fontCode, String filename) {
		return createFontPath(fontCode) + filename;
	}

	public static String createPicturePath() {
		return SystemInfoHelper.getExternalStoragePathMain() + getAppBaseDir(true) + PICTURES_DIR;
	}

	public static String createTempFilePath() {
		return SystemInfoHelper.getExternalStoragePathMain() + getAppBaseDir(true) + TEMP_DIR;
	}

	public static String createVideoPath() {
		return SystemInfoHelper.getExternalStoragePathAudio() + SystemInfoHelper.getAudioStorageFolderPrefix() +
				getBaseVideoFolder(true);
	}

	public static String createVideoPath(String folderName) {
		String basePath = createVideoPath(createVideoPath(), folderName);
		return basePath;
	}

	/**
	 * Get the path where a video file should be stored,
	 * given a base path of the file
	 * {if File.separator is at the end of the basePath -- there is no need to append it
	 *
	 * @param basePath Base path (prefix)
	 * @param fileName File name
	 * @return Full path
	 */
	public static String createVideoPath(String basePath, String fileName) {
		// No separator is inserted between the parts, so basePath must already end with one.
		return basePath + fileName;
	}

	/**
	 * Zero-fill the specified file name
	 *
	 * @param fileName File name
	 * @return Filled file name
	 */
	public static String fillWithZeros(String fileName, int maxLength) {
		// Names already at or above maxLength are returned unchanged. For shorter names, maxLength
		// must not exceed the 10 pad zeros, or substring gets a negative index. Example: "7" with
		// 5 gives "00000000007", and substring(6) gives "00007".
		if (fileName.length() >= maxLength) {
			return fileName;
		} else {
			String temp = "0000000000"+fileName;
			return temp.substring(temp.length() - maxLength);
		}
	}

	/**
	 * Strip out leading zeros in the fileName
	 *
	 * @param fileName File name
	 * @return File name with leading zeros removed
	 */
	public static String stripLeadingZeroes(String fileName) {
		// Recursion stops at one character, so "000" becomes "0" rather than an empty string.
		// "00120" becomes "120".
		if (fileName.length() <= 1 || fileName.indexOf("0") != 0)
			return fileName;
		else
			return stripLeadingZeroes(fileName.substring(1));
	}

	public static String getAudioFolderPrefix(int mediaVersion) {
		return "";	 // Currently no audio folder prefix is used
	}

	/**
	 * Prefix used for the name of the folder with the audio sample files
	 */
	public static String getAudioSampleDirName() {
		// This folder lives inside the base audio folder; see createAudioSamplePath.
		return "Samples";
	}

}
