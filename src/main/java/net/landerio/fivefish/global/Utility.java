/*
 * Static helpers used across the app for app and device info, storage discovery and diagnostics,
 * file and folder handling, bitmap decoding, zip extraction, Storage Access Framework documents,
 * HTTP downloads, search-text highlighting, and window and locale settings. The class keeps no
 * state between calls apart from its log tag; methods take a Context or reach the app context
 * through SystemInfoHelper. Some helpers build on others: getStorageDiagnostics combines
 * getStorageDirectories, pathIsAvailableAndWritable and getAppVersionText. The zip extractors call
 * createDirsForFile before writing. The bitmap loaders read image bounds before decoding with a
 * sample size, and the styled-text builder runs the word-boundary search before the highlighter.
 * API-level branches use newer platform calls where available and deprecated ones on older
 * releases.
 */
package net.landerio.fivefish.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.text.HtmlCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.common.io.PatternFilenameFilter;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.AppStoreInfo;
import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.NetworkHelper;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.tracking.EventLoggingInfo;
import net.landerio.fivefish.common.tracking.FBATrackingHelper;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;
import net.landerio.fivefishv2.UserPreferencesV2;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static class which provides general utility functions as well as functions related to handling files and directories.
 */
public final class Utility
{
	/**
	 * Tag passed to every Log call in this class, so all of its output can be filtered under one
	 * name.
	 */
	private static final String LOG_TAG = "Utility";

    /**
     * Callback for displayImageInImageViewUsingImageLoader. It receives the decoded bitmap once
     * the image loader finishes, so the caller can keep or reuse the bitmap that was shown.
     */
    public static interface SavesLoadedBitmap
    {
        public void saveLoadedBitmap(Bitmap bitmap);
    }

	/* App name, version, device */

	public static String getApplicationName(Context context)
	{
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// labelRes is 0 when no label resource is set. In that case an empty string is returned
		// instead of looking up resource 0.
		return stringId == 0 ? "" : context.getString(stringId);
	}

	/**
	 * From API 33 the flags must be wrapped in ApplicationInfoFlags. Older releases take an int,
	 * so the long flags are narrowed by the cast and only their low 32 bits are passed.
	 */
	public static ApplicationInfo getApplicationInfo(Context context, long flags) throws PackageManager.NameNotFoundException
    {
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return pm.getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(flags));
        }
        else
        {
            return pm.getApplicationInfo(context.getPackageName(), (int) flags);
        }
    }

	/**
	 * Returns this app's own package info with no extra flags, using the flags-object overload
	 * from API 33 and the int overload before it. NameNotFoundException is passed on to the
	 * caller.
	 */
	public static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException
    {
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
        }
        else
        {
            return pm.getPackageInfo(context.getPackageName(), 0);
        }
    }

	/**
	 * Format text with the app version, followed by the trademarked name of the app store info if one is given.
	 *
	 */
	public static String getAppVersionText(Context context, AppStoreInfo appStoreInfo)
	{
        // The suffix takes the form " [Name]" after the formatted version. It is empty when no
        // store info is given, which is how getStorageDiagnostics calls this method.
        String trademark;
        if (appStoreInfo == null)
        {
            trademark = "";
        }
        else
        {
            trademark = " [" + appStoreInfo.getTrademarkedName() + "]";
        }

		try
		{
			PackageInfo pInfo = getPackageInfo(context);
			String version = pInfo.versionName;
			// The app_version_format string supplies the surrounding text for versionName, and the
			// trademark suffix is appended after formatting, so it never passes through the format
			// string.
			return String.format(context.getString(R.string.app_version_format), version) + trademark;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// If the package lookup fails, the trademark suffix is dropped and only the
			// not-available text is returned, wrapped in square brackets.
			return "[" + context.getString(R.string.app_version_not_available) + "]";
		}
	}

	/**
	 * Builds a readable device name. When the model already starts with the manufacturer, for
	 * example manufacturer "Google" and model "Google Pixel", only the model is used so the name
	 * isn't repeated. Otherwise the result is "Manufacturer Model": manufacturer "samsung" and
	 * model "SM-G990" give "Samsung SM-G990". The comparison is case-sensitive.
	 */
	public static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer))
		{
			return capitalize(model);
		}
		else
		{
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Minutes are not wrapped at 60, and seconds are zero-padded. For example, 3725000 ms gives
	 * 3725000/60000 = 62 minutes and 3725 % 60 = 5 seconds, so the result is "62:05". No Locale is
	 * passed, so the default format locale supplies the digits.
	 */
	@SuppressLint("DefaultLocale")
	public static String getFormattedTrackPositionUsingLocale(int trackPositionMs)
	{
		return String.format("%d:%02d", trackPositionMs/60000, (trackPositionMs/1000)%60);
	}

	/**
	 * Builds the storage diagnostics report and offers it through a chooser to any app that
	 * handles plain-text ACTION_SEND, with the subject, body and a support recipient already
	 * filled in. FLAG_ACTIVITY_NEW_TASK is added because context may be a non-Activity context,
	 * and starting an activity from one requires a new task.
	 */
	public static void sendStorageDiagnostics(Context context, int titleResourceId)
    {
		String diagnosticsContent = getStorageDiagnostics(context);
		String subject = context.getString(R.string.support_diagnostics) + " " + context.getString(titleResourceId);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  diagnosticsContent);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});

		Intent activityIntent = Intent.createChooser(emailIntent, context.getString(R.string.support_send_diagnostics));
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(activityIntent);
	}

	/**
	 * Collects one line per fact, each logged at debug level and appended with a CRLF ending. The
	 * report covers API level, app version, device name, every environment variable, each
	 * directory under /mnt and /storage with its absolute and canonical path, and the candidate
	 * storage directories. It ends with the audio prefix type, the main and audio paths with their
	 * write-test results, the external storage directory and the saved audio location.
	 */
	@SuppressLint("NewApi")
	public static String getStorageDiagnostics(Context context)
    {
		String displayStr = "";
		int dirId = 0;
		StringBuilder stringBuilder = new StringBuilder();
		File fileLayoutBase;
		String displayString;
		
		displayString = "API Version: " + Build.VERSION.SDK_INT;
		Log.d(LOG_TAG, displayString);
		stringBuilder.append(displayString + "\r\n");
		
		displayString = "App version: " + getAppVersionText(context, null);
		Log.d(LOG_TAG, displayString);
		stringBuilder.append(displayString + "\r\n");
		
		displayString = "Device: " + getDeviceName();
		Log.d(LOG_TAG, displayString);
		stringBuilder.append(displayString + "\r\n");
		
		// The whole environment is listed because getStorageDirectories reads EXTERNAL_STORAGE,
		// SECONDARY_STORAGE, EMULATED_STORAGE_TARGET and EXTERNAL_SDCARD_STORAGE. The report
		// therefore shows the values that method saw.
		Map<String,String> environmentVariables = System.getenv();
		for (String k : environmentVariables.keySet())
		{
		    displayString = "getenv: k=" + k + ", v=" + environmentVariables.get(k);
            Log.d(LOG_TAG, displayString);
            stringBuilder.append(displayString + "\r\n");
		}

        fileLayoutBase = new File("/mnt");
        // listFiles returns null when /mnt can't be listed, and the /mnt section is then skipped
        // rather than failing the whole report.
        File[] fromMnt = fileLayoutBase.listFiles();
        if (fromMnt != null)
        {
            for (File currFile : fromMnt)
            {
                if (currFile.isDirectory())
                {
                    String absolutePath = currFile.getAbsolutePath();
                    String canonicalPath;
                    try
                    {
                        canonicalPath = currFile.getCanonicalPath();
                    }
                    catch (IOException e)
                    {
                        // A failed canonical lookup is shown as ?? so that one unreadable mount
                        // doesn't stop the rest of the report.
                        canonicalPath = "??";
                        e.printStackTrace();
                    }
                    displayString = "/mnt/" + currFile.getName() + ": ap=" + absolutePath + " cp=" + canonicalPath;
                    Log.d(LOG_TAG, displayString);
                    stringBuilder.append(displayString + "\r\n");
                }
            }
        }
		    
        fileLayoutBase = new File("/storage");
        // Lists /storage the same way. An ap value that differs from its cp value shows that the
        // entry resolves to another location.
        File[] fromStorage = fileLayoutBase.listFiles();
        if (fromStorage != null)
        {
            for (File currFile : fromStorage)
            {
                if (currFile.isDirectory())
                {
                    String absolutePath = currFile.getAbsolutePath();
                    String canonicalPath;
                    try
                    {
                        canonicalPath = currFile.getCanonicalPath();
                    }
                    catch (IOException e)
                    {
                        canonicalPath = "??";
                        e.printStackTrace();
                    }
                    displayString = "/storage/" + currFile.getName() + ": ap=" + absolutePath + " cp=" + canonicalPath;
                    Log.d(LOG_TAG, displayString);
                    stringBuilder.append(displayString + "\r\n");
                }
            }
        }

        ArrayList<String> dirs = getStorageDirectories();
        for (String currPath : dirs)
		{
			// The counter is pre-incremented, so directories are numbered from 1. Existence is
			// checked for each path because some come from environment variables that can name
			// folders which aren't present.
			displayStr = "Dir " + ++dirId + ": p=" + currPath + "; exists=" + new File(currPath).exists();
			Log.d(LOG_TAG, displayStr);
			stringBuilder.append(displayStr + "\r\n");
		}
        
        int audioFilesPrefixType = UserPreferencesV2.getInstance().getAudioFilesFolderPrefixType();
        String mainPath = SystemInfoHelper.getExternalStoragePathMain() + FileLayoutCreator.getAppBaseDir(true);
        String audioPath = SystemInfoHelper.getExternalStoragePathAudio() + FileLayoutCreator.getAudioFolderPrefix(audioFilesPrefixType) + FileLayoutCreator.getBaseAudioFolder();
        
        // These checks create and then delete a test file in each folder, and may create the
        // folders themselves through mkdirs. Building the diagnostics therefore writes to storage.
        boolean mainPathOk = pathIsAvailableAndWritable(mainPath);
        boolean audioPathOk = pathIsAvailableAndWritable(audioPath);
        
        displayStr = "prefixType=" + audioFilesPrefixType;
        Log.d(LOG_TAG, displayStr);
        stringBuilder.append(displayStr + "\r\n");
        
        displayStr = "mainPath=" + mainPath + "; mainPathOk=" + mainPathOk;
        Log.d(LOG_TAG, displayStr);
        stringBuilder.append(displayStr + "\r\n");
        
        displayStr = "audioPath=" + audioPath + "; audioPathOk=" + audioPathOk;
        Log.d(LOG_TAG, displayStr);
        stringBuilder.append(displayStr + "\r\n");
        
        displayStr = "ExternalStorageDirectory=" + Environment.getExternalStorageDirectory().getPath();
        Log.d(LOG_TAG, displayStr);
        stringBuilder.append(displayStr + "\r\n");
        
        displayStr = "audioFilesLocation=" + UserPreferencesV2.getInstance().getAudioFilesLocation();
        Log.d(LOG_TAG, displayStr);
        stringBuilder.append(displayStr + "\r\n");
	    
	    return stringBuilder.toString();
	}
    
    /**
     * Builds a list of candidate external storage roots from environment variables and well-known
     * mount folder names. When the primary external storage appears later in the list, it is moved
     * to index 0. Only the /mnt entries are checked against what is already listed, so paths taken
     * from the environment can repeat.
     */
    public static ArrayList<String> getStorageDirectories()
    {
        final Pattern DIR_SEPARATOR = Pattern.compile("/");
        
        ArrayList<String> rv = new ArrayList<>();
        
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        final String rawSDCardStorage = System.getenv("EXTERNAL_SDCARD_STORAGE");
        
        if (TextUtils.isEmpty(rawEmulatedStorageTarget))
        {
            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage))
            {
                // EXTERNAL_STORAGE undefined; falling back to default.
                rv.add("/storage/sdcard0");
            }
            else
            {
                rv.add(rawExternalStorage);
            }
        }
        else
        {
            // Device has emulated storage; external storage paths should have userId burned into them.
            final String rawUserId;
            // Before API 17 there are no per-user storage folders, so no user id is added to the
            // path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                rawUserId = "";
            }
            else
            {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // The user id is taken from the last segment of the primary external storage path.
                // For /storage/emulated/0 that segment is "0", which parses as an integer and
                // becomes rawUserId. A non-numeric last segment such as "sdcard" leaves rawUserId
                // empty.
                final String[] folders = DIR_SEPARATOR.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try
                {
                    // The parse only tests whether the segment is numeric; the parsed value is
                    // discarded.
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                }
                catch (NumberFormatException ignored)
                {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId))
            {
                rv.add(rawExternalStorage);
            }
            else
            {
                // For example, target /storage/emulated with user id 0 gives /storage/emulated/0.
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        
        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStorages))
        {
            // All Secondary SD-CARDs split into array
            final String[] storages = rawSecondaryStorages.split(File.pathSeparator);
            // Entries are split on File.pathSeparator, which is ":" on Android, so
            // "/storage/sdcard1:/storage/usbdisk" adds two paths. SECONDARY_STORAGE takes
            // precedence, and EXTERNAL_SDCARD_STORAGE is read only when SECONDARY_STORAGE is
            // empty.
            Collections.addAll(rv, storages);
        }
        else
        {
            // Secondary SD-CARDs
            if (!TextUtils.isEmpty(rawSDCardStorage))
            {
                final String[] storages = rawSDCardStorage.split(File.pathSeparator);
                Collections.addAll(rv, storages);
            }
        }
        
        // Look at possible locations for additional secondary storages
        File fileLayoutBase = new File("/mnt");
        File[] fromMnt = fileLayoutBase.listFiles();
        if (fromMnt != null)
        {
            for (File currFile : fromMnt)
            {
                if (currFile.isDirectory())
                {
                    // Only directories named sdcard2 or ext_sdcard qualify. Names are compared
                    // after lower-casing in the US locale, so "SDCARD2" matches too, and each
                    // match is added by its canonical path.
                    if (     (currFile.getName().toLowerCase(Locale.US).equals("sdcard2"))
                          || (currFile.getName().toLowerCase(Locale.US).equals("ext_sdcard"))  )
                    {
                        Log.d(LOG_TAG, "Found " + currFile.getPath());
                        try
                        {
                            String canonicalPath = currFile.getCanonicalPath();
                            // The duplicate test compares the resolved path against the list as it
                            // stands. It only catches an entry that is already listed in that same
                            // resolved form.
                            if (!rv.contains(canonicalPath))
                                rv.add(currFile.getCanonicalPath());
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        
        // If we have more than one external storage tried, ensure that the first (zero-ordered) is the true default external storage.
        if (rv.size() > 1)
        {
            // The search starts at index 1 because an entry already at index 0 needs no move. On a
            // match, the entry is removed and the default path is reinserted at the front, and the
            // loop stops because the indices have shifted. If the default path isn't in the list,
            // the order stays as built.
            String defaultExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            for (int i = 1; i < rv.size(); i++)
            {
                if (rv.get(i).equals(defaultExternalStorage))
                {
                    rv.remove(i);
                    rv.add(0, defaultExternalStorage);
                    break;
                }
            }
        }
        
        return rv;
    }
	
	/**
	 * Upper-cases only the first character and leaves the rest unchanged: "samsung" becomes
	 * "Samsung", "HTC" is returned as is, and null or empty input gives an empty string.
	 */
	private static String capitalize(String str)
	{
		if (str == null || str.length() == 0)
		{
			return "";
		}
		char first = str.charAt(0);
		if (Character.isUpperCase(first))
		{
			return str;
		}
		else
		{
			return Character.toUpperCase(first) + str.substring(1);
		}
	}

	/**
	 * Sets a ListView's height so all rows show without scrolling. It measures only the first row,
	 * assumes every row has that height, and adds the dividers between rows. For example, 5 rows
	 * of 48 px with a 2 px divider give 5*48 + 4*2 = 248 px. The estimate is exact only when every
	 * row is as tall as the first.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
        
        // AT_MOST with the list's measured width lets the row wrap its content within that width.
        // If the list hasn't been measured yet, its width is 0 and the row is measured against 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        
        int numItems = listAdapter.getCount();
        if (numItems > 0)
        {
            // Only row 0 is inflated and measured; its height is multiplied by the item count.
            view = listAdapter.getView(0, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight() * numItems;
        }
        
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Math.max keeps the divider count at zero for an empty adapter, so an empty list gets a
        // height of 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(numItems - 1, 0));
        listView.setLayoutParams(params);
        // Changing the layout params alone doesn't re-measure, so requestLayout asks the hierarchy
        // to lay out again with the new height.
        listView.requestLayout();
    }

	/**
	 * Rounds to whole minutes first. Under an hour it shows minutes alone, otherwise hours:minutes
	 * with two-digit minutes.
	 */
	public static String formatProgramDuration(Context context, int durationInSecs)
    {
        // Math.round rounds halves up. For example, 5430 s is 90.5 min, which rounds to 91 and
        // shows as "1:31" followed by the hrs string, and 1770 s is 29.5 min, which gives "30"
        // followed by the mins string.
        int totMins = (int)Math.round(((double)durationInSecs)/60.0);
        int hours = totMins / 60;
        String formattedDuration;
        if (hours == 0)
        {
            formattedDuration = String.format(Locale.getDefault(), "%d", totMins) + " " + context.getString(R.string.mins);
        }
        else
        {
            int mins = totMins % 60;
            formattedDuration = String.format(Locale.getDefault(), "%d", hours) + ":" + String.format(Locale.getDefault(), "%02d", mins) + " " + context.getString(R.string.hrs);
        }
        return formattedDuration;
    }

    /**
     * Splits whole seconds into minutes and zero-padded seconds without an hours field: 125 s
     * gives "2:05" and 3725 s gives "62:05".
     */
    public static String formatTrackDuration(Context context, int durationInSecs)
    {
        int mins = durationInSecs / 60;
        int secs = durationInSecs % 60;
        return String.format(Locale.getDefault(), "%d:%02d", mins, secs);
    }
    
    /**
     * Divides by 1024*1024 to give a floating-point mebibyte value for the sizeInMegs format
     * string. For example, 5242880 bytes is passed to that format as 5.0.
     */
    public static String formatProgramOrTrackSize(Context context, long sizeInBytes)
    {
        String formattedSize;
        formattedSize = String.format(Locale.getDefault(), context.getString(R.string.sizeInMegs), (sizeInBytes * 1.0d) / (1024.0d * 1024.0d));
        return formattedSize;
    }

    /**
     * Searches through the specified directory, and any subdirectories, for all files ending with the specified extension (can be null).
     * @param directoryPath the path of the directory to search
     * @param fileExtension the file extension
     * @return a map of the absolute paths of the files found to their lengths
     */
    public static HashMap<String,Long> mapOfFilesInDirectoryWithExtension(File directoryPath, String fileExtension)
    {
        Locale locale = Locale.getDefault();
        HashMap<String,Long> mapOfFiles = new HashMap<>();
        File[] files = directoryPath.listFiles();
        if (files != null)
        {
            for (File currFile : files)
            {
                if (currFile.isFile())
                {
                    // A null extension accepts every file. Otherwise the match is a
                    // case-insensitive endsWith in the default locale, so ".MP3" matches ".mp3".
                    // Passing the extension without its dot also matches names such as "xmp3", so
                    // callers include the dot when only true extensions should count. Subfolders
                    // are searched recursively and their maps merged, and an unreadable folder
                    // contributes nothing.
                    if (   (fileExtension == null)
                        || (currFile.getName().toLowerCase(locale).endsWith(fileExtension.toLowerCase(locale)))  )
                    {
                        mapOfFiles.put(currFile.getAbsolutePath(), currFile.length());
                    }
                }
                else
                {
                    if (currFile.isDirectory())
                    {
                        mapOfFiles.putAll(mapOfFilesInDirectoryWithExtension(currFile, fileExtension));
                    }
                }
            }
        }
        return mapOfFiles;
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks and returns the 32-character lowercase hex
     * digest. It returns null when the file is missing, can't be read, or MD5 isn't available.
     */
    public static String md5ForFile(File file)
    {
        MessageDigest md = null;
        BufferedInputStream buffStream = null;

        try
        {
            md = MessageDigest.getInstance("MD5");
            buffStream = new BufferedInputStream(new FileInputStream(file));

            byte[] dataBytes = new byte[1024];

            int nread = 0;
            while ((nread = buffStream.read(dataBytes)) != -1)
            {
                md.update(dataBytes, 0, nread);
            }

            buffStream.close();

            byte[] mdbytes = md.digest();

            //convert the byte to hex format method
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++)
            {
                // Adding 0x100 before toHexString forces three hex digits, and substring(1) drops
                // the leading 1 so each byte keeps its leading zero. For example, byte 0x0A
                // becomes 0x10A, then "10a", then "0a".
                sb.append(Integer.toHexString((mdbytes[i] & 0xff) + 0x100).substring(1));
            }

            return sb.toString();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // The finally block covers the exception paths. On success the stream is already
            // closed, and closing a closed BufferedInputStream again has no effect.
            if (buffStream != null)
            {
                try
                {
                    buffStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Copies the contents of the source file to the destination file.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException
	{
		// The destination is truncated and overwritten if it exists. Both streams are opened
		// before the try, and the source stream is closed if the destination cannot be opened.
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(destFile);
		}
		catch (IOException e)
		{
			fis.close();
			throw e;
		}
		FileChannel source = null;
		FileChannel destination = null;

		try
		{
			source = fis.getChannel();
			destination = fos.getChannel();
			// Copies the whole source, from position 0 to its size at the time of the call, in a
			// single channel transfer.
			source.transferTo(0, source.size(), destination);
		}
		finally
		{

			// Channels and streams are closed in finally, so both file handles are released even
			// when the transfer throws.
			if (source != null)
			{
				source.close();
			}
			if (destination != null)
			{
				destination.close();
			}
			fis.close();
			fos.close();
		}
	}

	/**
	 * Creates the directories necessary for the path represented by a File object
	 *
	 * @param aFile the File object
	 * @return true for success, false for any failure
	 */
	public static boolean createDirsForFile(File aFile)
	{
		File parentDir = aFile.getParentFile();
		// Walks up to the nearest existing ancestor only so that it can log a warning when that
		// ancestor isn't writable. The warning doesn't stop the mkdirs attempt below.
		while ((parentDir != null) && !parentDir.exists())
		{
			parentDir = parentDir.getParentFile();
		}
		if ((parentDir != null) && (!parentDir.canWrite()))
		{
			Log.w(LOG_TAG, "createDirsForFile: parent=" + parentDir.getAbsolutePath() + ", canWrite=" + parentDir.canWrite() + ", canRead=" + parentDir.canRead());
		}

		File aDir = aFile.getParentFile();
		// If the immediate parent already exists, the method reports success without checking
		// whether that parent is writable.
		if (aDir.exists())
		{
			return true;
		}
		// mkdirs creates every missing level and returns false if any level can't be created.
		return aDir.mkdirs();
	}

	/**
	 * Empties a folder depth-first while keeping the folder itself. Each subfolder is emptied
	 * recursively before it is removed, because File.delete fails on a non-empty folder. Failures
	 * are logged and the walk carries on with the next entry.
	 */
	public static void deleteFilesAndFoldersInFolder(String folderPath)
	{
		File folderPathObj = new File(folderPath);
		File[] filesAndFoldersInDocDir = folderPathObj.listFiles();
		if (filesAndFoldersInDocDir != null)
		{
			for (File currFileOrFolder : filesAndFoldersInDocDir)
			{
				if (currFileOrFolder.isDirectory())
				{
					// Recursing before deleteFolder is the order that lets the subfolder delete
					// succeed.
					deleteFilesAndFoldersInFolder(currFileOrFolder.getPath());
					deleteFolder(currFileOrFolder.getPath());
				}
				else
				{
					Log.d(LOG_TAG, "Deleting file " + currFileOrFolder.getPath());
					if (!currFileOrFolder.delete())
					{
						Log.e(LOG_TAG, "Unable to delete file at " + currFileOrFolder.getPath());
					}
				}
			}
		}
	}

	/**
	 * Deletes only the direct entries of the folder. A subfolder among them is removed only if
	 * it's already empty; otherwise delete fails and the failure is logged.
	 */
	public static void deleteFilesInFolder(String folderPath)
	{
		File folderPathObj = new File(folderPath);
		File[] filesAndFoldersInDocDir = folderPathObj.listFiles();
		if (filesAndFoldersInDocDir != null)
		{
			for (File currFileOrFolder : filesAndFoldersInDocDir)
			{

				Log.d(LOG_TAG, "Deleting file " + currFileOrFolder.getPath());
				if (!currFileOrFolder.delete())
				{
					Log.e(LOG_TAG, "Unable to delete file at " + currFileOrFolder.getPath());
				}
			}
		}
	}

	/**
	 * Removes a single path only if it exists. A non-empty folder isn't removed, and that failure
	 * is logged rather than thrown.
	 */
	public static void deleteFolder(String folderPath)
	{
		File folderPathObj = new File(folderPath);
		if (folderPathObj.exists())
		{
			Log.d(LOG_TAG, "Deleting folder " + folderPathObj.getPath());
			if (!folderPathObj.delete())
			{
				Log.e(LOG_TAG, "Unable to delete folder " + folderPath);
			}
		}
	}

	/**
	 * spec is a regular expression that must match the whole entry name (Guava
	 * PatternFilenameFilter uses matches). For example, ".*\.tmp" selects names ending in .tmp. A
	 * subfolder whose name matches is also passed to delete.
	 */
	public static void deleteFilesInFolderWithFilter(String folderPath, String spec)
	{
		File folderPathObj = new File(folderPath);
		if (folderPathObj.exists())
		{
			// The listing is filtered by name only, so entries of any type that match are
			// returned.
			File[] filesInFolder = folderPathObj.listFiles(new PatternFilenameFilter(spec));
			for (File currFile: filesInFolder)
			{
			    if (!currFile.delete())
				    Log.d(LOG_TAG, "deleteFilesInFolderWithSpec: Can't remove " + currFile.getAbsolutePath());
            }
		}
	}

	/**
	 * Returns 0 for a missing folder. Otherwise it counts the entries, files or folders, whose
	 * whole name matches the spec regex.
	 */
	public static int countFilesInFolderWithFilter(String folderPath, String spec)
	{
		File folderPathObj = new File(folderPath);
		if (!folderPathObj.exists())
        {
            return 0;
        }

		File[] filesInFolder = folderPathObj.listFiles(new PatternFilenameFilter(spec));
		return filesInFolder.length;
	}

	/**
	 * Reports low space when the chosen external storage root has less than 10 MiB available. Any
	 * StatFs failure, such as a path that doesn't exist, is treated as low space.
	 */
	public static boolean freeSpaceIsLow(boolean isAudioPath)
    {
	    String extStoragePath;
	    if (isAudioPath)
        {
            extStoragePath = SystemInfoHelper.getExternalStoragePathAudio();
        }
        else
        {
            extStoragePath = SystemInfoHelper.getExternalStoragePathMain();
        }
	    
	    try
	    {
            StatFs statFs = new StatFs(extStoragePath);
            // The block size times the available block count is computed as a long before
            // dividing, and only the MiB result is cast to int. For example, 4096-byte blocks with
            // 2000 available give 8192000 bytes, which is 7 MiB after integer division, so the
            // method returns true.
            int availableSpace = (int) ((getBlockSize(statFs) * getAvailableBlocks(statFs)) / (1024L * 1024L));
            return availableSpace < 10;
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "freeSpaceIsLow: statFs throws exception: " + e.getMessage());
            Log.e(LOG_TAG, "Path=" + extStoragePath);
            e.printStackTrace();
            return true;
        }
	}

	/**
	 * API 18 added the long getters. Older releases use the int getters, whose results are widened
	 * to long here.
	 */
	private static long getAvailableBlocks(StatFs statFs)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return getAvailableBlocksMR2(statFs);
		}
		else
		{
			return getAvailableBlocksLegacy(statFs);
		}
	}

	private static long getAvailableBlocksLegacy(StatFs statFs)
	{
		return statFs.getAvailableBlocks();
	}

	@TargetApi(18)
	private static long getAvailableBlocksMR2(StatFs statFs)
	{
		return statFs.getAvailableBlocksLong();
	}
	
	/**
	 * Same API 18 split as getAvailableBlocks, for the block size in bytes.
	 */
	private static long getBlockSize(StatFs statFs)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return getBlockSizeMR2(statFs);
        }
        else
        {
            return getBlockSizeLegacy(statFs);
        }
    }
    
    private static long getBlockSizeLegacy(StatFs statFs)
    {
        return statFs.getBlockSize();
    }
    
    @TargetApi(18)
    private static long getBlockSizeMR2(StatFs statFs)
    {
        return statFs.getBlockSizeLong();
    }

	/**
	 * inJustDecodeBounds makes BitmapFactory read only the image header, so no pixel memory is
	 * allocated. The method returns null when the asset can't be opened or outHeight stays 0.
	 */
	public static Dimensions getBitmapBoundsFromAsset(String assetPath)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream stream;
        try
        {
            stream = SystemInfoHelper.getAppContext().getAssets().open(assetPath);
            BitmapFactory.decodeStream(stream, null, options);
            closeQuietly(stream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        // outHeight stays 0 when nothing could be read from the stream.
        if (options.outHeight == 0)
        {
            return null;
        }
        else
        {
            return new Dimensions(options.outWidth, options.outHeight);
        }
    }

    /**
     * Header-only read for a raw resource. An unknown resource id is caught and returns null.
     */
    public static Dimensions getBitmapBoundsFromResource(int resourceId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream stream;
        try
        {
            stream = SystemInfoHelper.getAppContext().getResources().openRawResource(resourceId);
            BitmapFactory.decodeStream(stream, null, options);
            closeQuietly(stream);
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        if (options.outHeight == 0)
        {
            return null;
        }
        else
        {
            return new Dimensions(options.outWidth, options.outHeight);
        }
    }

    /**
     * Width-only overload: a height of -1 leaves only the width ratio in play in loadBitmap.
     */
    public static Bitmap loadBitmapFromAsset(String assetPath, int requestedWidth)
    {
        return loadBitmapFromAsset(assetPath, requestedWidth, -1, false);
    }
    
    /**
     * getBitmapBoundsFromAsset opens its own stream to read the dimensions, so the stream opened
     * here is still at its start when loadBitmap decodes it. The stream is closed in finally
     * whatever the decode does.
     */
    public static Bitmap loadBitmapFromAsset(String assetPath, int requestedWidth, int requestedHeight, boolean getMinBoundRatio)
    {
        InputStream stream;
        try
        {
            stream = SystemInfoHelper.getAppContext().getAssets().open(assetPath);
            try
            {
                return loadBitmap(stream, getBitmapBoundsFromAsset(assetPath), requestedWidth, requestedHeight, getMinBoundRatio);
            }
            finally
            {
                closeQuietly(stream);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null-tolerant close that logs an IOException instead of throwing it, so a failed close on a
     * cleanup path doesn't replace the method's result.
     */
    public static void closeQuietly(Closeable stream)
    {
        if (stream == null)
            return;
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the file at its natural size without density scaling. BitmapFactory.decodeFile
     * returns null for a missing or undecodable file.
     */
    public static Bitmap loadBitmapFromFile(String filePath)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;  // don't scale the decoded bitmap for the screen density
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Resource counterpart of loadBitmapFromAsset. The bounds are read through a separate stream,
     * and this stream is closed in finally.
     */
    public static Bitmap loadBitmapFromResource(int resourceID, int requestedWidth, int requestedHeight, boolean getMinBoundRatio)
    {
        InputStream stream;
        try
        {
            stream = SystemInfoHelper.getAppContext().getResources().openRawResource(resourceID);
            try
            {
                return loadBitmap(stream, getBitmapBoundsFromResource(resourceID), requestedWidth, requestedHeight, getMinBoundRatio);
            }
            finally
            {
                closeQuietly(stream);
            }
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works out a downsampling factor as the image size divided by the requested size on each
     * requested axis. A request of 0 or less leaves that axis at -1, meaning not requested.
     */
    private static Bitmap loadBitmap(InputStream stream, Dimensions imageDimensions, int requestMinWidth, int requestMinHeight, boolean getMinBoundRatio)
    {
        double inSampleSize1 = -1.0;
        if (requestMinWidth > 0)
        {
            inSampleSize1 = (double) imageDimensions.getWidth() / (double) requestMinWidth;
        }
        double inSampleSize2 = -1.0;
        if (requestMinHeight > 0)
        {
            inSampleSize2 = (double) imageDimensions.getHeight() / (double) requestMinHeight;
        }

        double inSampleSizeRatio;
        // With no axis requested the ratio is 1. With one axis requested, that axis's ratio is
        // used. With both, getMinBoundRatio picks the smaller ratio, which downsamples less and
        // keeps both sides at least as large as requested; otherwise the larger ratio keeps both
        // sides within the request.
        if ((inSampleSize1 == -1.0) && (inSampleSize2 == -1.0))
        {
            inSampleSizeRatio = 1.0d;
        }
        else
        {
            if (inSampleSize1 == -1.0)
            {
                inSampleSizeRatio = inSampleSize2;
            }
            else
            {
                if (inSampleSize2 == -1.0)
                {
                    inSampleSizeRatio = inSampleSize1;
                }
                else
                {
                    if (getMinBoundRatio)
                    {
                        inSampleSizeRatio = Math.min(inSampleSize1, inSampleSize2);
                    }
                    else
                    {
                        inSampleSizeRatio = Math.max(inSampleSize1, inSampleSize2);
                    }
                }
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The ratio is truncated to int, and BitmapFactory rounds inSampleSize down to a power of
        // two, treating values of 1 or less as 1. For example, a 2000x1000 image with requested
        // width 300 gives a ratio of 6.67, cast to 6, and is decoded with factor 4 as 500x250.
        options.inSampleSize = (int) inSampleSizeRatio;

        return BitmapFactory.decodeStream(stream, null, options);
    }

    /**
     * Determines if the specified expected path is available and writable by actually attempting to write a file to it
     * @param expectedPath that path to check
     * @return true = the expected path exists and has been be written to
     */
    public static boolean pathIsAvailableAndWritable(String expectedPath)
    {
        // The probe name TESTFILE.DAT is joined with exactly one slash whether or not expectedPath
        // ends in one.
        String testFilePath = expectedPath + ((expectedPath.endsWith("/")) ? "" : "/") + "TESTFILE.DAT";
        File testFile = new File(testFilePath);
        // A probe left over from an earlier run is removed first. createNewFile returns false for
        // an existing file, which would otherwise read as not writable.
        if (testFile.exists())
        {
            testFile.delete();
        }

        try
        {
            // The mkdirs result is ignored. If the folder can't be created, createNewFile fails
            // below and that failure decides the result.
            new File(expectedPath).mkdirs();
            if (testFile.createNewFile() == false)
            {
                Log.d(LOG_TAG, "pathIsAvailableAndWritable: createNewFile returns false for path: " + testFile.getAbsolutePath());
                return false;
            }
            // The probe file is removed on success, but any folders created by mkdirs are left in
            // place.
            testFile.delete();
            Log.i(LOG_TAG, "pathIsAvailableAndWritable: successfully created file: " + testFile.getAbsolutePath());
            return true;
        }
        catch (IOException e)
        {
            Log.d(LOG_TAG, "pathIsAvailableAndWritable: IOException on path: " + testFile.getAbsolutePath());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs SELECT 1 FROM table WHERE condition with id bound to the single ? parameter, so
     * condition must contain exactly one placeholder, such as "id = ?". It returns true if any row
     * comes back. The helper's database lock is held for the whole query, and the database is
     * closed afterwards.
     */
    public static boolean recordExists(String table, String condition, String id)
    {
        boolean exists = false;
        String sql;

        FiveFishDatabaseHelper fiveFishDatabaseHelper = new FiveFishDatabaseHelper();
        // Synchronising on the helper's lock object keeps this open-query-close sequence from
        // interleaving with other code that takes the same lock.
        synchronized (fiveFishDatabaseHelper.getDbLock())
        {
            sql = "SELECT 1 FROM " + table + " WHERE " + condition;
            SQLiteDatabase db = fiveFishDatabaseHelper.getReadableDatabase();
            try
            {
                // Any failure during the query is swallowed, and exists stays false.
                Cursor cursor = db.rawQuery(sql, new String[]
                        {id});
                exists = cursor.moveToFirst();
                cursor.close();
            }
            catch (Exception err)
            {
            }
            finally
            {
                db.close();
            }
        }
        return exists;
    }
    
    /**
     * Joins ids as single-quoted, comma-separated values for an SQL IN list: [a, b] gives 'a','b',
     * and an empty list gives an empty string.
     */
    public static String getIdsAsStringForSQL(ArrayList<String> ids)
    {
        StringBuilder stringBuilder = new StringBuilder();
        
        for (int i = 0; i < ids.size(); i++)
        {
            if (i > 0)
                stringBuilder.append(",");
            stringBuilder.append("'" + ids.get(i) + "'");
        }
        
        return stringBuilder.toString();
    }

    /**
     * Inverse of getIdsAsStringForSQL: it splits on commas and removes every single quote, so
     * 'a','b' gives [a, b]. An empty string gives a one-element list holding an empty string,
     * because String.split returns the input itself when nothing matches.
     */
    public static ArrayList<String> getIdsFromSqlString(String sql)
    {
        String[] tokens = sql.split(",");

        ArrayList<String> ids = new ArrayList<String>(Arrays.asList(tokens));

        for (int i = 0; i < ids.size(); i++)
        {
            ids.set(i, ids.get(i).replaceAll("'", ""));
        }

        return ids;
    }

    public static HashSet<String> hashSetFromSqlString(String sql)
    {
        HashSet<String> ids = new HashSet<String>();

        // A null string, or one of length 0 or 1, gives an empty set. This avoids the single empty
        // id that getIdsFromSqlString returns for empty input. Duplicate ids collapse into one
        // entry.
        if ((sql == null) || (sql.length() <= 1))
        {
            return ids;
        }

        ids.addAll(getIdsFromSqlString(sql));

        return ids;
    }

    /**
     * Skips leading characters that TextUtils.isGraphic rejects, such as spaces and control
     * characters, and returns the rest of the string from the first graphic one. Empty or
     * all-blank input gives an empty string.
     */
    public static String trimLeft(String testString)
    {
        int charPos;

        for (charPos = 0; charPos < testString.length(); charPos++)
        {
            if (TextUtils.isGraphic(testString.substring(charPos, charPos + 1)))
            {
                return testString.substring(charPos);
            }
        }
        return "";
    }

    /**
     * Checks three signs in order and returns at the first one found. The first is a non-zero
     * instance count from SystemInfoHelper. The second is this activity not being the root of its
     * task. The third is any running service whose package name starts with this app's package
     * name.
     */
    public static boolean wasAppAlreadyRunning(Activity activity)
    {
        int appInstanceCount = SystemInfoHelper.getAppInstanceCount();
        if (appInstanceCount > 0)
        {
            return true;
        }

        if (!activity.isTaskRoot())
        {
            return true;
        }

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = activity.getApplicationContext().getPackageName();
        // From API 26, getRunningServices reports only the caller's own services. startsWith also
        // counts packages that merely share the prefix, such as a.b.app.extra for a.b.app.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(9999);

        int serviceCount = 0;

        for(int i=0; i<services.size(); i++)
        {
            String packageOfService = services.get(i).service.getPackageName();
            if (packageOfService.startsWith(packageName))
            {
                serviceCount++;
            }
        }

        return (serviceCount > 0);
    }

    /**
     * rootPath must end with a separator because ".nomedia" is appended directly: "/sdcard/App/"
     * gives "/sdcard/App/.nomedia". An empty .nomedia file tells the media scanner to skip the
     * folder. Opening and closing a FileOutputStream creates the file or truncates an existing
     * one. Failures are logged only.
     */
    public static void createNomediaFile(String rootPath)
    {
        try
        {
            FileLayoutCreator.createFileLayout(rootPath);
            FileOutputStream fos = new FileOutputStream(rootPath + ".nomedia");
            fos.close();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Cannot create nomedia file in " + rootPath + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Uses the same direct concatenation as createNomediaFile, so rootPath needs its trailing
     * separator here too. A missing file is left alone.
     */
    public static void removeNomediaFile(String rootPath)
    {
        File nomediaFilePathObj = new File(rootPath + ".nomedia");
        if (nomediaFilePathObj.exists())
        {
            if (!nomediaFilePathObj.delete())
            {
                Log.e(LOG_TAG, "Unable to delete file at " + nomediaFilePathObj.getPath());
            }
        }
    }

    /**
     * Creates a fresh subfolder in the temp area and returns a File for fileName inside it; the
     * file itself isn't created. The subfolder is named by the last four digits of the current
     * time in milliseconds, counting up by one on each collision. For example, time ...123456
     * tries 3456, then 3457. After 10000 attempts every four-digit name has been tried, and null
     * is returned.
     */
    public static File createTempFileInUniqueFolder(String fileName)
    {
        String tempFolderPath = FileLayoutCreator.createTempFilePath();
        FileLayoutCreator.createFileLayout(tempFolderPath);

        File tempFolderPathObj = new File(tempFolderPath);
        long currTime = System.currentTimeMillis();
        final int attemptLimit = 10000;
        final String dirNameFormat = "%04d";

        File dirToCreatePathObj;
        String dirToCreatePath;

        for (int i = 0; i < attemptLimit; i++)
        {
            dirToCreatePath = tempFolderPathObj.getAbsolutePath() + "/" + String.format(dirNameFormat, currTime % 10000L);
            dirToCreatePathObj = new File(dirToCreatePath);

            // mkdir returns false when the name is already taken, which is how used names are
            // skipped. createFileLayout runs first so that the parent folder exists for mkdir.
            if (dirToCreatePathObj.mkdir())
            {
                return new File(dirToCreatePath + "/" + fileName);
            }

            currTime++;
        }

        // ok, give up...
        return null;
    }

    /**
     * Appends extension only to a non-empty name that has no dot anywhere, and extension should
     * include its dot. ("cover", ".jpg") gives "cover.jpg", but "my.dir/cover" is left unchanged
     * because lastIndexOf finds the dot in the folder part.
     */
    public static String forceFileExtensionIfNone(String fileName, String extension)
    {
        int fileExtPos = fileName.lastIndexOf(".");
        if ( (fileName.length() > 0) && (fileExtPos < 0) )
        {
            fileName += extension;
        }
        return fileName;
    }
	
    /**
     * Replaces whatever follows the last dot: ("a.mp3", ".m4a") gives "a.m4a", and a name without
     * a dot just has the extension appended.
     */
    public static String forceFileExtension(String fileName, String extension)
    {
        return stripExtensionFromFileName(fileName) + extension;
    }

    /**
     * Cuts at the last dot, so "a.b.c" gives "a.b" and ".nomedia" gives an empty string.
     */
    public static String stripExtensionFromFileName(String fileName)
    {
        int extStart = fileName.lastIndexOf(".");
        if (extStart < 0)
        {
            return fileName;
        }
        else
        {
            return fileName.substring(0, extStart);
        }
    }
    
    public static String extractFileNameFromUrlString(String urlString)
    {
        int paramsStart = urlString.indexOf('?');
        if (paramsStart > 0)
        {
            urlString = urlString.substring(0, paramsStart);
        }
        
        int fileNameStart = urlString.lastIndexOf("/");
        if (fileNameStart > 0)
        {
            urlString = urlString.substring(fileNameStart+1);
        }
        
        return urlString;
    }
	
	/**
	 * Reads the file into a buffer, decodes it as UTF-8 and parses it as a JSON object. An I/O
	 * failure is logged and returns null, while malformed JSON throws JSONException to the caller.
	 */
	public static JSONObject getJsonObjectFromFile(File file) throws JSONException
    {
        String jsonString = null;
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            // The buffer is sized by available() and filled by a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            jsonString = new String(buffer, "UTF-8");
        }
        catch (IOException err)
        {
            err.printStackTrace();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // jsonString stays null only when reading failed, which is how the null result is told
        // apart from a parse error.
        if (jsonString == null)
            return null;
        else
            return new JSONObject(jsonString);
    }
	
    /**
     * List counterpart of mapOfFilesInDirectoryWithExtension, returning File objects. It uses the
     * same null-means-all rule, the same case-insensitive suffix match and the same recursion into
     * subfolders.
     */
    public static ArrayList<File> filesInDirectoryWithExtension(File directoryPath, String fileExtension)
    {
        ArrayList<File> listOfFiles = new ArrayList<File>();
        File[] files = directoryPath.listFiles();
        if (files != null)
        {
            for (File currFile : files)
            {
                if (currFile.isFile())
                {
				    if (   (fileExtension == null)
					    || (currFile.getName().toLowerCase(Locale.getDefault()).endsWith(fileExtension.toLowerCase(Locale.getDefault())))  )
                    {
                        listOfFiles.add(currFile);
                    }
                }
                else
                {
                    if (currFile.isDirectory())
                    {
                        listOfFiles.addAll(filesInDirectoryWithExtension(currFile, fileExtension));
                    }
                }
            }
        }
        return listOfFiles;
    }
    
    /**
     * Requests long-term media focus and returns the AudioManager result code. It returns
     * AUDIOFOCUS_REQUEST_FAILED when no audio service is available.
     */
    public static int requestAudioFocus(Context context, int contentType, AudioManager.OnAudioFocusChangeListener focusChangeListener)
    {
        int audioResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
        {
            return audioResult;
        }
        
        // Before API 26 the stream-based call is used, and contentType has no effect on that path.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            audioResult = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        else
        {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(contentType)
                    .build();
            
            AudioFocusRequest.Builder audioFocusRequestBuilder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
            audioFocusRequestBuilder.setAudioAttributes(playbackAttributes);
            
            if (focusChangeListener != null)
            {
                // Focus changes are delivered through a Handler on the main looper, so the
                // listener runs on the UI thread whichever thread made the request.
                audioFocusRequestBuilder.setOnAudioFocusChangeListener(
                        focusChangeListener,
                        // Set the Handler that receives the events to the Main thread
                        new Handler(Looper.getMainLooper()) );
            }
            
            AudioFocusRequest audioFocusRequest = audioFocusRequestBuilder.build();
            
            audioResult = audioManager.requestAudioFocus(audioFocusRequest);
        }
        
        return audioResult;
    }
    
    public static Uri getUriForFile(Context context, String authority, File file)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return Uri.fromFile(file);
        }
        else
        {
            return getFileProviderUriForFile(context, authority, file);
        }
    }
    
    /**
     * Any failure is logged and returned as null. This includes the IllegalArgumentException that
     * FileProvider throws for a file outside its configured paths.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Uri getFileProviderUriForFile(Context context, String authority, File file)
    {
        Uri fileUri;
        try
        {
            fileUri = FileProvider.getUriForFile(context, authority, file);
        }
        catch (Exception e)
        {
            fileUri = null;
            Log.e(LOG_TAG, "getUriForFile failed. File=" + file.getPath() + ", error=" + e.getMessage());
        }
        
        return fileUri;
    }
    
    /**
     * Looks in the folder that FileLayoutCreator.createFontPath gives for this font and loads the
     * first .ttf file found. A null font, a missing folder, no .ttf file or any load error gives
     * null.
     */
    public static Typeface getTypeFaceForFont(String font)
    {
        String fontFilePath;
        Typeface typeface = null;
        File fontFilePathObj;
        
        try
        {
            if (font != null)
            {
                fontFilePath = FileLayoutCreator.createFontPath(font);
                fontFilePathObj = new File(fontFilePath);
                if ((fontFilePathObj.exists()) && (fontFilePathObj.isDirectory()))
                {
                    File[] files = fontFilePathObj.listFiles();
                    if (files != null)
                    {
                        for (File currFile : files)
                        {
                            // The extension check is case-insensitive in the US locale. listFiles
                            // has no defined order, so when several .ttf files are present, which
                            // one is loaded isn't fixed.
                            if ((currFile.isFile()) && (currFile.getPath().toLowerCase(java.util.Locale.US).endsWith(".ttf")))
                            {
                                typeface = Typeface.createFromFile(currFile);
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "getTypeFaceForFont: Exception: " + e.getMessage());
        }
        return typeface;
    }
    
    /**
     * Writes the current entry of the zip stream to allowedFolder/fileName and returns that path.
     * The caller must already have positioned zis on the entry with getNextEntry, because reads
     * end at the entry boundary. The output file is overwritten if it exists.
     */
    public static String getZipEntryAsFile(ZipInputStream zis, String fileName, File allowedFolder)
            throws IOException
    {
        // this prevents file path traversal
        File destFile = new File(allowedFolder, fileName);
        String canonicalPath = destFile.getCanonicalPath();

        // The canonical destination must lie strictly under the folder's canonical path plus a
        // separator. A name such as "../x" resolves outside and throws IOException. The separator
        // suffix stops a sibling such as /data/out2 from passing as inside /data/out, and a name
        // that resolves to the folder itself is refused.
        if (canonicalPath.startsWith(allowedFolder.getCanonicalPath() + File.separator) == false)
        {
            throw new IOException("path traversal characters found in Zip entry name");
        }
        
        String unzippedFilePath = allowedFolder.getPath() + "/" + fileName;
        File aFile = new File(unzippedFilePath);
        // Creates the parent folders for nested names such as "a/b/c.txt". Its boolean result
        // isn't checked, so if the folders can't be made, the FileOutputStream below throws.
        createDirsForFile(aFile);   // create parent folder (for file and not folder)
        
        FileOutputStream fileOutputStream = new FileOutputStream(aFile);
        final int BUFFER = 10000;
        byte[] bytes = new byte[BUFFER];
        int bytesRead;
        try
        {
            // Copies until read returns -1 at the end of the entry. The output stream is closed in
            // finally, so a failed copy still releases the file.
            while ((bytesRead = zis.read(bytes)) > 0)
            {
                fileOutputStream.write(bytes, 0, bytesRead);
            }
        }
        finally
        {
            fileOutputStream.close();
        }
        
        return unzippedFilePath;
    }
    
	/**
	* @param zip         The zip file.
	* @param entryName   The name of the entry in the zip file.
	* @param allowedFolder   The output folder to which the zip entry will be written.
	* @return String    the path of the output file
 	*/
	public static String getZipEntryAsFile(ZipFile zip, String entryName, File allowedFolder)
		throws IOException
	{
		// Looks up the entry by name first and throws IOException when it is absent. The path
		// check and output path then match the stream variant.
		ZipEntry entry = zip.getEntry(entryName);
		if (entry == null)
		{
			throw new IOException("No Zip entry with name: " + entryName);
		}
		
		// this prevents file path traversal
		File destFile = new File(allowedFolder, entryName);
		String canonicalPath = destFile.getCanonicalPath();

		if (canonicalPath.startsWith(allowedFolder.getCanonicalPath() + File.separator) == false)
		{
			throw new IOException("path traversal characters found in Zip entry name");
		}
		
        String unzippedFilePath = allowedFolder.getPath() + "/" + entryName;
	    File aFile = new File(unzippedFilePath);
	    createDirsForFile(aFile);   // create parent folder (for file and not folder)
	
		// The entry stream is closed in the outer finally and the output in the inner one, so both
		// are released whichever stage throws.
		InputStream zipEntryInputStream = zip.getInputStream(entry);
		try
		{
			InputStream in = new BufferedInputStream(zipEntryInputStream);
			FileOutputStream fileOutputStream = new FileOutputStream(aFile);
			BufferedOutputStream out = new BufferedOutputStream(fileOutputStream);
			final int BUFFER = 10000;
			byte[] bytes = new byte[BUFFER];
			int bytesRead;
			try
			{
				while ((bytesRead = in.read(bytes)) > 0)
				{
					out.write(bytes, 0, bytesRead);
				}
			}
			finally
			{
				// Closing the BufferedOutputStream flushes its buffer and closes the
				// FileOutputStream beneath it.
				out.close();
			}
		}
		finally
		{
			zipEntryInputStream.close();
		}
		
		return unzippedFilePath;
	}

	/**
	* @param zip         The zip file.
	* @param entryName   The name of the entry in the zip file.
	* @param allowedFolder   The output folder to which the zip entry will be written.
	* @return String    the path of the output file
 	*/
	public static String getZipEntryAsFile(org.apache.commons.compress.archivers.zip.ZipFile zip, String entryName, File allowedFolder)
		throws IOException
	{
		// Same steps for an Apache Commons Compress ZipFile. The difference is that the buffered
		// input, buffered output and copy array all use 40000 bytes.
		ZipArchiveEntry entry = zip.getEntry(entryName);
		if (entry == null)
		{
			throw new IOException("No Zip entry with name: " + entryName);
		}
		
		// this prevents file path traversal
		File destFile = new File(allowedFolder, entryName);
		String canonicalPath = destFile.getCanonicalPath();

		if (canonicalPath.startsWith(allowedFolder.getCanonicalPath() + File.separator) == false)
		{
			throw new IOException("path traversal characters found in Zip entry name");
		}
		
        String unzippedFilePath = allowedFolder.getPath() + "/" + entryName;
	    File aFile = new File(unzippedFilePath);
	    createDirsForFile(aFile);   // create parent folder (for file and not folder)
	
		InputStream zipEntryInputStream = zip.getInputStream(entry);
        final int BUFFER = 40000;
		try
		{
			InputStream in = new BufferedInputStream(zipEntryInputStream, BUFFER);
			FileOutputStream fileOutputStream = new FileOutputStream(aFile);
			BufferedOutputStream out = new BufferedOutputStream(fileOutputStream, BUFFER);
			byte[] bytes = new byte[BUFFER];
			int bytesRead;
			try
			{
				while ((bytesRead = in.read(bytes)) > 0)
				{
					out.write(bytes, 0, bytesRead);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			zipEntryInputStream.close();
		}
		
		return unzippedFilePath;
	}

	/**
	* @param zip         The zip file.
	* @param entryName   The name of the entry in the zip file.
	* @return String    the contents of the entry
 	*/
	public static String getZipEntryAsString(ZipFile zip, String entryName)
		throws IOException
	{
		// Reads a whole entry into memory and returns it as text. A missing entry throws
		// IOException, and the entry stream is closed in finally.
		ZipEntry entry = zip.getEntry(entryName);
		if (entry == null)
		{
			throw new IOException("No Zip entry with name: " + entryName);
		}
		
	    InputStream zipEntryInputStream = zip.getInputStream(entry);
	
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		final int BUFFER = 10000;
		byte[] bytes = new byte[BUFFER];
		int bytesRead;
		try
		{
			while ((bytesRead = zipEntryInputStream.read(bytes)) > 0)
			{
				out.write(bytes, 0, bytesRead);
			}
		}
		finally
		{
			zipEntryInputStream.close();
		}
		out.close();
		
		// ByteArrayOutputStream.toString decodes with the platform default charset, which is UTF-8
		// on Android.
		return out.toString();
	}
	
	/**
	 * Reads any stream to its end and returns it decoded with the default charset. The caller
	 * keeps ownership of inputStream, which isn't closed here.
	 */
	public static String getInputStreamAsString(InputStream inputStream)
		throws IOException
	{
		InputStream in = new BufferedInputStream(inputStream, 10000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		final int BUFFER = 10000;
		byte[] bytes = new byte[BUFFER];
		int bytesRead;
		while ((bytesRead = in.read(bytes)) > 0)
		{
			out.write(bytes, 0, bytesRead);
		}
		out.close();
		
		return out.toString();
	}
	
	/**
	 * Returns the file length when the last 128 bytes start with the "TAG" marker. It returns 0
	 * when they don't, when the file is 128 bytes or shorter, or when a read fails, and -1 when
	 * the file doesn't exist. The length is narrowed to int.
	 */
	public static int getQuickLengthOfMp3FileWithID3V1Tag(String filePath)
	{
	    if (!new File(filePath).exists())
        {
            return -1;
        }
        
	    final int BUFFER_SIZE = 128;
	    byte[] readBytes = new byte[BUFFER_SIZE];
	    int fileLengthBytes = -1;
	    RandomAccessFile raf = null;
	    try
	    {
	        raf = new RandomAccessFile(filePath, "r");
	        fileLengthBytes = (int)raf.length();
	        // For example, a 5000-byte file is read from offset 4872 so that exactly the final 128
	        // bytes are examined.
	        if (fileLengthBytes > BUFFER_SIZE)
            {
                raf.seek(fileLengthBytes - BUFFER_SIZE);
                // The read must fill all 128 bytes; only the first 3 are decoded and compared with
                // "TAG".
                if ((raf.read(readBytes) == BUFFER_SIZE) && ((new String(readBytes, 0, 3, "UTF-8").equals("TAG"))))
                {
                    // the tag is present, so keep the file length
                }
                else
                {
                    fileLengthBytes = 0;
                }
            }
            else
            {
                fileLengthBytes = 0;
            }
	    }
	    catch (FileNotFoundException e)
        {
		    // ignore, but don't forget to return below...
        }
	    catch (IOException e)
        {
            fileLengthBytes = 0;
        }
        finally
        {
            if (raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (IOException e)
                {
                    // catch but ignore
                }
            }
        }

	    
	    return fileLengthBytes;
	}
	
	/**
	 * True only for a positive length, so a missing file (-1) and an untagged file (0) both give
	 * false.
	 */
	public static boolean mp3FileHasID3V1Tag(String filePath)
	{
	    return getQuickLengthOfMp3FileWithID3V1Tag(filePath) > 0;
    }

    /**
     * Returns ActivityManager.MemoryInfo object that represents the memory state of the application.
     */
    public static ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns null when the activity service is unavailable; otherwise getMemoryInfo fills the
        // new MemoryInfo in place.
        if (activityManager == null) {
            return null;
        }

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Reports whether location is switched on in system settings. This is separate from whether
     * the app holds a location permission.
     */
    public static boolean isLocationEnabled(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }
    
    /**
     * True when either coarse or fine location permission is granted.
     */
    public static boolean checkForLocationPermission(Context context)
    {
        int permissionCheckCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheckFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return ((permissionCheckCoarse == PackageManager.PERMISSION_GRANTED) || (permissionCheckFine == PackageManager.PERMISSION_GRANTED));
    }
    
    /**
     * Replaces only the horizontal gravity bits and keeps the vertical ones. For example, CENTER
     * becomes CENTER_VERTICAL|RIGHT under a right-to-left default locale. Clearing START and END
     * also clears their relative-direction bit, so the LEFT or RIGHT set below is absolute.
     */
    public static void setGravityForLocale(TextView textView)
    {
        int gravity = textView.getGravity();
        // Reset start / end / left / right / center horizontal gravity flags
        gravity &= ~(Gravity.START | Gravity.END | Gravity.LEFT | Gravity.RIGHT | Gravity.CENTER_HORIZONTAL);
        // Set required gravity flag depending on layout direction of current locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // The side is chosen from the default locale, not from the view's own layout
            // direction.
            if ((TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL))
            {
                gravity |= Gravity.RIGHT;
            }
            else
            {
                gravity |= Gravity.LEFT;
            }
        }
        else    // this SDK doesn't recognise RTL
        {
            gravity |= Gravity.LEFT;
        }
        textView.setGravity(gravity);
    }

    /**
     * Compares only the first two characters, ignoring case, so "en", "EN-gb" and "en_US" all
     * match. Null input, or a code shorter than two characters, gives false. Longer codes that
     * share their first two letters, such as "de" and "del", also compare equal.
     */
    public static boolean languagesEqual(String langCode1, String langCode2)
    {
        if ((langCode1 == null) || (langCode2 == null) || (langCode1.length() < 2) || (langCode2.length() < 2))
        {
            return false;
        }
        
        // compare only the first two letters of the codes
        return (langCode1.substring(0,2).equalsIgnoreCase(langCode2.substring(0, 2)));
    }
    
    /**
     * Post-order walk: each subfolder's children are pruned first, so a folder holding only empty
     * folders becomes empty and is removed in the same pass. dir itself is never removed, and
     * files are left untouched.
     */
    public static void removeEmptyFoldersFromDir(File dir)
    {
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File currFile : files)
            {
                if (currFile.isDirectory())
                {
                    removeEmptyFoldersFromDir(currFile);
                    if (currFile.list().length == 0)
                    {
                        deleteFolder(currFile.getPath());
                    }
                }
            }
        }
    }
    
    /**
     * Collects only the direct subfolders, as paths built on dir's own path rather than canonical
     * paths. The set is empty when dir can't be listed.
     */
    public static HashSet<String> getPathsOfFoldersContainedInDir(File dir)
    {
        HashSet<String> pathsOfFolders = new HashSet<>();
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File currFile : files)
            {
                if (currFile.isDirectory())
                {
                    pathsOfFolders.add(currFile.getPath());
                }
            }
        }
        return pathsOfFolders;
    }
    
    /**
     * Walks a document tree through the content resolver. It recurses into entries whose MIME type
     * is the directory type and maps each matching document's tree-based URI string to its size.
     * Subfolders are queried through buildChildDocumentsUriUsingTree, so the top-level treeUri is
     * expected in that same children form. Each matching file costs one extra size query.
     */
    public static HashMap<String,Long> mapOfSfDocumentsInDirectoryWithExtension(Context context, Uri treeUri, String extension)
    {
        Locale locale = Locale.getDefault();
        HashMap<String,Long> mapOfFiles = new HashMap<>();
        
        Cursor cursor = context.getContentResolver().query(treeUri, null, null, null, null);
        // When the query returns no rows, moveToFirst is false and the do-while body is skipped,
        // giving an empty map.
        if (cursor.moveToFirst()) do
        {
            // Treat single file here
            final int attrIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            final int attrName = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            final int attrMimeType = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
            
            final String currFileName = cursor.getString(attrName);
            final String currFileId = cursor.getString(attrIndex);
            final String currFileMimeType = cursor.getString(attrMimeType);
            
            // Directory entries are recursed into and never added to the map themselves.
            if (currFileMimeType.equalsIgnoreCase(DocumentsContract.Document.MIME_TYPE_DIR))
            {
                Uri currSubFolderUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, currFileId);
                mapOfFiles.putAll(mapOfSfDocumentsInDirectoryWithExtension(context, currSubFolderUri, extension));
            }
            else
            {
                // Same null-means-all, case-insensitive suffix rule as
                // mapOfFilesInDirectoryWithExtension, applied to the display name.
                if (   (extension == null)
                    || (currFileName.toLowerCase(locale).endsWith(extension.toLowerCase(locale)))  )
                {
                    Uri currDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, currFileId);
                    mapOfFiles.put(currDocUri.toString(), getLengthOfSfDocument(context, currDocUri));
                }
            }
        }
        while (cursor.moveToNext());
        cursor.close();
        
        return mapOfFiles;
    }
    
    /**
     * Reads OpenableColumns.SIZE from the first row. It returns 0 when the query returns no rows
     * and throws when the column is missing. The cursor is closed in finally.
     */
    public static long getLengthOfSfDocument(Context context, Uri docUri)
    {
        Cursor returnCursor = context.getContentResolver().query(docUri, null, null, null, null);
        try
        {
            long sfFileSize = 0;
            if (returnCursor.moveToFirst())
            {
                int sizeIndex = returnCursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
                sfFileSize = returnCursor.getLong(sizeIndex);
            }
            return sfFileSize;
        }
        finally
        {
            returnCursor.close();
        }
    }
    
    /**
     * Returns COLUMN_LAST_MODIFIED, in milliseconds since the epoch, from the first row, or 0 when
     * there is no row. The cursor is closed in finally.
     */
    public static long getLastModifiedOfSfDocument(Context context, Uri docUri)
    {
        Cursor returnCursor = context.getContentResolver().query(docUri, null, null, null, null);
        try
        {
            long lastModified = 0;
            if (returnCursor.moveToFirst())
            {
                int lastModifiedIndex = returnCursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                lastModified = returnCursor.getLong(lastModifiedIndex);
            }
            return lastModified;
        }
        finally
        {
            returnCursor.close();
        }
    }
    
    /**
     * Copies a content URI's bytes to destFile, overwriting it. The numbered debug logs mark
     * progress through opening, copying and closing.
     */
    public static void getSfDocumentAsFile(Context context, Uri uri, File destFile)
            throws IOException
    {
        Log.d(LOG_TAG, "getSfDocumentAsFile:1");
        InputStream zipEntryInputStream = context.getContentResolver().openInputStream(uri);
        Log.d(LOG_TAG, "getSfDocumentAsFile:2");
        try
        {
            InputStream in = new BufferedInputStream(zipEntryInputStream);
            Log.d(LOG_TAG, "getSfDocumentAsFile:3");
            FileOutputStream fileOutputStream = new FileOutputStream(destFile);
            Log.d(LOG_TAG, "getSfDocumentAsFile:4");
            final int BUFFER = 10000;
            byte[] bytes = new byte[BUFFER];
            int bytesRead;
            try
            {
                while ((bytesRead = in.read(bytes)) > 0)
                {
                    fileOutputStream.write(bytes, 0, bytesRead);
                }
                Log.d(LOG_TAG, "getSfDocumentAsFile:5");
            }
            finally
            {
                fileOutputStream.close();
            }
            Log.d(LOG_TAG, "getSfDocumentAsFile:6");
        }
        finally
        {
            // openInputStream can return null, hence the check. Closing this underlying stream
            // releases the resource that the BufferedInputStream wrapper reads from.
            if (zipEntryInputStream != null)
                zipEntryInputStream.close();
        }
        Log.d(LOG_TAG, "getSfDocumentAsFile:7");
    }
    
    /**
     * For document URIs the last path segment is the document id, which can take the form
     * root:folder/file. The part after its last slash is returned. When there is no slash after
     * index 0, the whole segment is returned and an error is logged.
     */
    public static String getFileNamePartOfUri(Uri uri)
    {
        String fileName = uri.getLastPathSegment();
        int filePartStartingPos = fileName.lastIndexOf("/");
        if (filePartStartingPos > 0)
        {
            fileName = fileName.substring(filePartStartingPos + 1);
        }
        else
        {
            Log.e(LOG_TAG, "getFileNamePartOfUri: cant find filename in: " + uri.toString());
        }
        return fileName;
    }
    
    /**
     * Replaces every "http:" anywhere in the string, not only in the scheme. An https URL contains
     * no "http:" and comes back unchanged.
     */
    public static String forceHttps(String urlStr)
    {
        return urlStr.replace("http:", "https:");
    }
    
    /**
     * Replaces every "https:" anywhere in the string with "http:".
     */
    public static String forceHttp(String urlStr)
    {
        return urlStr.replace("https:", "http:");
    }
    
    /**
     * Loads thumbnailUrl into imageView through the Universal Image Loader singleton with disk
     * caching, and passes the finished bitmap to listenerForSubclass when one is given. The loader
     * must already have been initialised elsewhere.
     */
    public static void displayImageInImageViewUsingImageLoader( final ImageView imageView,
                                                                final String thumbnailUrl,
                                                                final SavesLoadedBitmap listenerForSubclass)
    {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(thumbnailUrl, imageView, options,
                new ImageLoadingListener() //optional
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {
                    }
                    
                    @Override
                    public void onLoadingFailed(String failedUri, View view, FailReason reason)
                    {
                        // A warning is logged only when the failure has a cause with a message;
                        // other failures are silent.
                        if (reason == null)     // just to make sure
                            return;

                        Throwable reasonCause = reason.getCause();
                        if (reasonCause == null)
                            return;
                        
                        String reasonMsg = reasonCause.getMessage();
                        if (reasonMsg == null)
                            return;
                        
                        Log.w(LOG_TAG, "ImageLoader fails: URI=" + failedUri + ",  reason: " + reasonMsg);
                    }
                    
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        // Called with the bitmap the loader shows, so the caller can hold on to
                        // it.
                        if (listenerForSubclass != null)
                        {
                            listenerForSubclass.saveLoadedBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view)
                    {
                    }
                });
    }
    
    /**
     * True when the current launcher accepts requests to pin shortcuts.
     */
    public static boolean canAddShortcutToHomeScreen(Context context)
    {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }
    
    /**
     * Asks the launcher to pin a shortcut with id uniqueIdentifier that starts shortcutIntent. The
     * launcher shows its own confirmation. Nothing happens when pinning isn't supported.
     */
    public static void addShortcutToHomeScreen(Context context, String uniqueIdentifier, Intent shortcutIntent, String label, String longLabel, IconCompat iconCompat)
    {
        if (!canAddShortcutToHomeScreen(context))
        {
            return;
        }
        
        // Without an icon, or below API 26, the app's own icon resource is used instead.
        if (iconCompat == null || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O))
        {
            iconCompat = IconCompat.createWithResource(context, R.drawable.icon);
        }
        
        ShortcutInfoCompat pinShortcutInfo =
                new ShortcutInfoCompat.Builder(context, uniqueIdentifier)
                        .setIntent(shortcutIntent)
                        .setShortLabel(label)
                        .setLongLabel(longLabel)
                        .setIcon(iconCompat)
                        .build();
        
        // A null callback means the app isn't told whether the user accepted the pin.
        ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo, null);
    }
    
    /**
     * Reads this process's importance. Anything other than IMPORTANCE_FOREGROUND, including the
     * visible and foreground-service levels, counts as background.
     */
    public static boolean appIsInBackground()
    {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return !(myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /**
     * Vectors are rendered at 8 times their intrinsic size; bitmap drawables are returned as they
     * are whatever the factor.
     */
    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId)
    {
        return getBitmapFromDrawable(context, drawableId, 8);
    }
    
    /**
     * Renders vectors at their intrinsic pixel size.
     */
    public static Bitmap getBitmapFromDrawableNoScaling(Context context, @DrawableRes int drawableId)
    {
        return getBitmapFromDrawable(context, drawableId, 1);
    }
    
    /**
     * Bitmap drawables return their own bitmap, which is shared rather than copied. Vector
     * drawables are drawn onto a new ARGB_8888 bitmap of intrinsic size times scaling: a 24 dp
     * vector at 3x density is 72 px, and with scaling 8 it becomes 576x576. Any other drawable
     * type, or a null drawable, throws IllegalArgumentException.
     */
    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId, int scaling)
    {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        // AppCompatResources gives a VectorDrawableCompat on older releases and a VectorDrawable
        // on newer ones, which is why both vector classes are accepted.
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        else if (drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable)
        {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() * scaling, drawable.getIntrinsicHeight() * scaling, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Setting the bounds to the canvas size makes the vector fill the enlarged bitmap
            // instead of drawing at its intrinsic size.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        else
        {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    /**
     * Crops the centred square along the longer side, then makes every pixel outside the inscribed
     * circle fully transparent and returns a new ARGB_8888 bitmap.
     */
    public static Bitmap makeTransparentCircleFromSquareBitmap(Bitmap srcImage)
    {
        Bitmap resizedImage;
        // For example, a 100x160 image is cropped from y = 160/2 - 100/2 = 30 to a 100x100 square.
        if (srcImage.getHeight() > srcImage.getWidth())
        {
            resizedImage = Bitmap.createBitmap(srcImage, 0, srcImage.getHeight()/2 - srcImage.getWidth()/2, srcImage.getWidth(), srcImage.getWidth());
        }
        else
        {
            resizedImage = Bitmap.createBitmap(srcImage, srcImage.getWidth()/2 - srcImage.getHeight()/2, 0, srcImage.getHeight(), srcImage.getHeight());
        }
        
        int width = resizedImage.getWidth();
        int height = resizedImage.getHeight();
        Bitmap outputImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        int[] pixels = new int[width * height];
        resizedImage.getPixels(pixels, 0, width, 0, 0, width, height);
        
        int radius = width / 2;
        int pos;
        for (pos = 0; pos < pixels.length; pos++)
        {
            // The crop is square, so width equals height and pos / height gives the row. Pixels
            // are tested by squared distance from (radius, radius). With radius 50, corner pixel
            // (0,0) gives 50*50 + 50*50 = 5000, which is more than 2500, so it is cleared.
            int curX = (pos % width) - radius;
            int curY = (pos / height) - radius;
            if (curX*curX + curY*curY > radius*radius)
            {
                // Color.alpha(0) is 0, a pixel with every channel zero, which is fully
                // transparent.
                pixels[pos] = Color.alpha(0);
            }
        }
        
        outputImage.setPixels(pixels, 0, width, 0, 0, width, height);
        
        return outputImage;
    }
    
    /**
     * Normalises text so that search keys compare alike. For example, "Rock & Roll: (Live)" is
     * upper-cased, its & and : become spaces, its parentheses are dropped, and its space runs are
     * collapsed, giving "ROCK ROLL LIVE". Leading and trailing spaces aren't trimmed.
     */
    public static String standardizeTextForSearch(String orig)
    {
        String modified = orig.toUpperCase(Locale.getDefault());
        
        modified = modified.replaceAll("[:&/\\-,_]"," ");   // Replace any colon, ampersand, slash, hyphen, comma or underscore with a space
        
        modified = modified.replaceAll("[;\\'`\\[\\(\\)]","");   // Remove any semi-colon, apostrophe, backtick, square bracket or parenthesis
        
        modified = modified.replaceAll("\\ +", " ");  // Replace any number of repeating spaces with a single space
        
        return modified;
    }
    
    /**
     * Highlights the filter in textToStyle with an HTML font colour and returns the parsed
     * Spanned. It first tries the filter with its first letter upper-cased, then the filter as
     * typed, and highlights with the first form found at a word boundary. Both searches ignore
     * case.
     */
    public static Spanned getStyledTextForFilterOccurrences(String textToStyle, String filter, String whichColorHexString)
    {
        String filterCaps;
        boolean filterFound;
        
        if (!TextUtils.isEmpty(filter))
        {
            // style the search term, if we can
            
            filterCaps = filter.substring(0,1).toUpperCase(Locale.getDefault()) + filter.substring(1);
            
            filterFound = findOccurrenceOfStringAtWordBoundary(textToStyle, filterCaps);
            if (filterFound)
            {
                textToStyle = highlightAllOccurrencesOfStringAtWordBoundary(textToStyle, filterCaps, whichColorHexString);
            }
            else
            {
                filterFound = findOccurrenceOfStringAtWordBoundary(textToStyle, filter);
                if (filterFound)
                {
                    textToStyle = highlightAllOccurrencesOfStringAtWordBoundary(textToStyle, filter, whichColorHexString);
                }
            }
        }
        
        // textToStyle is always parsed as HTML, even without a filter, so any < or & it contains
        // is read as markup.
        return HtmlCompat.fromHtml(textToStyle, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
    
    /**
     * Looks for the term, ignoring case, where it begins at a word boundary; no boundary is
     * required at its end. For example, "rock" is found in "Rocket" but not in "Barock".
     */
    public static boolean findOccurrenceOfStringAtWordBoundary(String textToSearch, String searchTerm)
    {
        Matcher matcher;
        Pattern pattern;
        
        try
        {
            // Pattern.quote makes regex characters in the term match literally, and (?i) applies
            // case-insensitivity to the quoted part that follows it.
            pattern = Pattern.compile("\\b(?i)" + Pattern.quote(searchTerm));
            matcher = pattern.matcher(textToSearch);
            return matcher.find();
        }
        catch (PatternSyntaxException e)
        {
            Log.e(LOG_TAG, "findOccurrenceOfStringAtWordBoundary: threw exception: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Wraps every match in a font tag of the given hex colour, written without the leading #. The
     * shown text is the term in WordUtils.capitalizeFully form, not the original casing. For
     * example, "the BEATLES" with term "beatles" and colour "ff0000" becomes "the <font
     * color='#ff0000'>Beatles</font>".
     */
    public static String highlightAllOccurrencesOfStringAtWordBoundary(String textToSearch, String searchTerm, String whichColorHexString)
    {
        String highlightedString;
        String searchTermCased = WordUtils.capitalizeFully(searchTerm);
        
        try
        {
            // quoteReplacement stops $ or \ in the term from being read as group references in the
            // replacement.
            highlightedString = textToSearch.replaceAll("\\b(?i)" + Pattern.quote(searchTerm), Matcher.quoteReplacement("<font color='#" + whichColorHexString + "'>" + searchTermCased + "</font>"));
        }
        catch (PatternSyntaxException e)
        {
            Log.e(LOG_TAG, "highlightAllOccurrencesOfStringAtWordBoundary: threw exception: " + e.getMessage());
            return textToSearch;
        }
        
        return highlightedString;
    }

    /**
     * Downloads urlString into saveFilePath, reports progress to progressUpdaterIntf, and returns
     * true only when the body was read to its end without cancellation or an exception. Each
     * outcome is sent to the tracking helper: a start event, then success, cancel, timeout or
     * failure, plus a request-feed event on success or error.
     */
    public static boolean downloadFromUrlToFile(String urlString, String saveFilePath,
                                                HttpRequestType httpRequestType, boolean isLongDownload, ProgressUpdater progressUpdaterIntf)
    {
        boolean success = true;

        // Any earlier file at the path is removed first, so a failed download never leaves an old
        // copy that looks current.
        File downloadFile = new File(saveFilePath);
        downloadFile.delete();

        URL url;
        try
        {
            url = new URL(urlString);
        }
        catch (MalformedURLException e)
        {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return false;
        }

        InputStream  is = null;
        FileOutputStream fos = null;
        Date requestStartDate = new Date();
        long readLength = -1;
        long bytesDownloaded = 0;
        EventLoggingInfo loggingInfo = null;
        try
        {
            loggingInfo = FBATrackingHelper.getInstance().logHTTPRequestStartEvent(LOG_TAG, httpRequestType, url.toString());

            // The connection is wrapped for Firebase Performance network timing. A non-HTTP
            // connection still downloads but gets no User-Agent header.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            boolean isHttpConnection = (connection instanceof HttpURLConnection);

            // Long downloads allow 5 minutes each for connecting and for every read, others 30 s.
            // The read timeout applies to each blocking read, not to the whole transfer.
            if (isLongDownload)
            {
                connection.setConnectTimeout(300000);    // (5 mins)
                connection.setReadTimeout(300000);
            }
            else
            {
                connection.setConnectTimeout(30000);    // don't allow more than 30s for response
                connection.setReadTimeout(30000);
            }
            
            if (isHttpConnection)
            {
                ((HttpURLConnection) connection).setRequestProperty("User-Agent",
                        FeedUtils.getUserAgentString(SystemInfoHelper.getAppContext()));
            }
            
            is = new BufferedInputStream(connection.getInputStream(), 8192); 


            fos = new FileOutputStream(downloadFile.getAbsolutePath());
            // getContentLength is -1 when the server sends no length, and a large fixed maximum
            // then stands in for the progress bound. A reported length of 0 stays 0, and no
            // progress is reported for it.
            readLength = connection.getContentLength();
            if (readLength < 0)
            {
                readLength = 0x7FFFFFFEL;
            }
            if (readLength > 0)
            {
                if (progressUpdaterIntf != null)
                {
                    progressUpdaterIntf.setProgressCurr(0L);
                    progressUpdaterIntf.setProgressMax(readLength);
                }
            }

            final int BUFFER = 10000;
            byte[] bytes = new byte[BUFFER];
            int bytesRead;

            boolean cancelled = false;
            // The loop ends when read returns -1. Cancellation is polled after each chunk, so it
            // takes effect within one 10000-byte write.
            while (((bytesRead = is.read(bytes)) > 0))
            {
                fos.write(bytes, 0, bytesRead);
                bytesDownloaded += bytesRead;
                
                if (progressUpdaterIntf != null)
                {
                    if (readLength > 0)
                    {
                        progressUpdaterIntf.setProgressCurr(bytesDownloaded);
                        progressUpdaterIntf.setProgressMax(readLength);
                    }
                    if (progressUpdaterIntf.isCancelled())
                    {
                        cancelled = true;
                        break;
                    }
                }
            }

            // A cancelled download returns false and leaves the partial file on disk; only the
            // exception path below deletes it.
            if (cancelled)
            {
                success = false;
                FBATrackingHelper.getInstance().logHTTPRequestCancelledEvent(LOG_TAG, httpRequestType, url.toString(), readLength, bytesDownloaded, loggingInfo);
                fos.close();
            }
            else
            {
                success = true;
                fos.close();
            
                // The duration runs in milliseconds from before the connection was opened until
                // the file was closed.
                long duration = (new Date().getTime() - requestStartDate.getTime());
                FBATrackingHelper.getInstance().logHTTPRequestSuccessEvent(LOG_TAG, httpRequestType, url.toString(), readLength, bytesDownloaded, loggingInfo);
                FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, httpRequestType, url.toString(), FeedUtils.getTimeAsUtcString(requestStartDate), duration, FBATrackingHelper.RequestFeedResult.resultSuccess, null, null);
            }
        }
        catch (Exception e)
        {
            // SocketTimeoutException is a subclass of IOException, so it has to be tested first to
            // be logged as a timeout rather than a general failure.
            if (e instanceof SocketTimeoutException)
            {
                FBATrackingHelper.getInstance().logHTTPRequestTimeoutEvent(LOG_TAG, httpRequestType, url.toString(), e, readLength, bytesDownloaded, loggingInfo);
            }
            else if (e instanceof IOException)
            {
                FBATrackingHelper.getInstance().logHTTPRequestFailedEvent(LOG_TAG, httpRequestType, url.toString(), e, readLength, bytesDownloaded, loggingInfo);
            }
            else
            {
                Log.e(LOG_TAG, "Error downloading file from " + urlString + " , msg=" + e.getMessage());
            }

            long duration = (new Date().getTime() - requestStartDate.getTime());
            FBATrackingHelper.getInstance().logRequestFeedEvent(LOG_TAG, httpRequestType, url.toString(), FeedUtils.getTimeAsUtcString(requestStartDate), duration, FBATrackingHelper.RequestFeedResult.resultError, e.getMessage(), e.getClass().getSimpleName());
            success = false;
            // The partial or empty file is deleted on any exception.
            downloadFile.delete();

			Log.e(LOG_TAG, "File did not download: URL = " + NetworkHelper.getLogCatURLString(url));
            Log.e(LOG_TAG, e.getClass().getSimpleName());
            if (e.getMessage() != null)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        finally 
        {
            // These closes cover the exception path. On success fos has already been closed, and
            // closing it again has no effect.
            if (is != null) try {is.close();} catch (IOException err) {};
            if (fos != null) try {fos.close();} catch (IOException err) {};
        }

        return success;
    }

    /**
     * Sends a HEAD request and returns true only for status 200. Other 2xx codes, non-HTTP URLs
     * (where the cast throws) and any network error give false. HttpURLConnection doesn't follow
     * redirects that change protocol, so those also give false.
     */
    public static boolean urlExists(String urlString)
    {
        boolean doesExist = false;
        try 
        {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("HEAD");
			int responseCode = connection.getResponseCode();
            doesExist = (responseCode == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) 
        {
            doesExist = false;
        }
        
        return doesExist;
    }

    /**
     * Decodes an image file, adding .jpg to the name when it has no extension. Blank names,
     * undecodable files and errors give null. The decoded bitmap is wrapped in a BitmapDrawable
     * and then read back out, so the same bitmap is returned.
     */
    public static Bitmap getBitmapFromImageFile(Context context, String expectedFileNameAndPath)
    {
        Bitmap sdCardBitmap = null;
        BitmapDrawable bitmapDrawable = null;
        try
        {
            String fileNameAndPath = Utility.forceFileExtensionIfNone(expectedFileNameAndPath, ".jpg");
            // The blank check uses the name as passed, before ".jpg" is added, so a blank name is
            // never decoded.
            if (expectedFileNameAndPath.trim().length() > 0)
            {
                sdCardBitmap = BitmapFactory.decodeFile(fileNameAndPath);
            }
            
            if (sdCardBitmap != null)
            {
                bitmapDrawable = new BitmapDrawable(context.getResources(), sdCardBitmap);
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.toString());
        }
        
        if (bitmapDrawable != null)
        {
            return bitmapDrawable.getBitmap();
        }
        else
        {
            return null;
        }
    }

    /**
     * Checks whether a touch falls inside view. getHitRect gives the view's bounds in its parent's
     * coordinates, and offsetting them by the parent's screen position turns them into screen
     * coordinates to compare with the raw event position. A view without a View parent always
     * gives false.
     */
    public static boolean hitTest( View view, MotionEvent event )
    {
        Rect r = new Rect();
        int [] location = new int[2];
        view.getHitRect( r );
        ViewParent parent = view.getParent();
        if ( parent != null && parent instanceof View )
        {
            ( (View)parent ).getLocationOnScreen(location);
            // For example, a view at (10,20)-(110,70) inside a parent placed at screen (0,200)
            // becomes (10,220)-(110,270).
            r.offset(location[0],location[1]);
        }
        else
        {
            return false;
        }
        // Now r is in screen coordinates and will match the MotionEvents's getRawX() and getRawY()
        return r.contains( (int)event.getRawX(), (int)event.getRawY() );
    }
	
	/**
	 * Hides the status bar so that the activity's window is shown full screen.
	 *
	 * @param activity
	 *         Activity that will be set to full screen
	 */
	@SuppressWarnings("deprecation")
	public static void setWindowFullscreen(Activity activity)
    {
        // From API 30 the status bar is hidden through the window's insets controller; older
        // releases set FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            setWindowFullscreenR(activity);
        }
        else
            setWindowFullscreenLegacy(activity);
    }
    
    private static void setWindowFullscreenLegacy(Activity activity)
    {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static void setWindowFullscreenR(Activity activity)
    {
        // When getInsetsController returns null, nothing is hidden and no error is raised.
        WindowInsetsController windowInsetsController = activity.getWindow().getInsetsController();
        if (windowInsetsController != null)
            windowInsetsController.hide(WindowInsets.Type.statusBars());
    }
    
    /**
     * Reverses setWindowFullscreen: on API 30 and above it shows the status bar again through the
     * insets controller, and on older releases it clears FLAG_FULLSCREEN.
     */
    public static void setWindowFullscreenOff(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            setWindowFullscreenOffR(activity);
        }
        else
            setWindowFullscreenOffLegacy(activity);
    }
    
    private static void setWindowFullscreenOffLegacy(Activity activity)
    {
        // setFlags(0, mask) clears only the masked flag and leaves the other window flags as they
        // are.
        activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    @TargetApi(Build.VERSION_CODES.R)
    private static void setWindowFullscreenOffR(Activity activity)
    {
        WindowInsetsController windowInsetsController = activity.getWindow().getInsetsController();
        if (windowInsetsController != null)
            windowInsetsController.show(WindowInsets.Type.statusBars());
    }
    
    /**
     * To support multi-locale, use this to get the system locale, rather than the locale of the current config.
     * @param config the system-level configuration
     * @return the system locale
     */
    public static Locale getSystemLocale(Configuration config)
    {
        // From API 24 the configuration holds a locale list, and its first entry is returned.
        // Earlier releases expose only the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return getSystemLocaleN(config);
        }
        else
        {
            return getSystemLocaleLegacy(config);
        }
    }
    
    @SuppressWarnings("deprecation")
    private static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getSystemLocaleN(Configuration config)
    {
        // The first entry of the list is the primary locale.
        return config.getLocales().get(0);
    }
    
    /**
     * Stores a clone in the configuration rather than the caller's Locale instance. On API 17 and
     * above, setLocale is used; on older releases the locale field is assigned directly.
     */
    public static void setSystemLocale(Configuration config, Locale locale)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            setSystemLocale17(config, (Locale) locale.clone());
        }
        else
        {
            setSystemLocaleLegacy(config, (Locale) locale.clone());
        }
    }

    @SuppressWarnings("deprecation")
    private static void setSystemLocaleLegacy(Configuration config, Locale locale)
    {
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void setSystemLocale17(Configuration config, Locale locale)
    {
        // Configuration.setLocale also sets the layout direction from the locale, which assigning
        // the field directly doesn't do.
        config.setLocale(locale);
    }

}
