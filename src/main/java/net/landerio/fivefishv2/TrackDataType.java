/*
 * Holds one track's metadata and derives values from it: a millisecond duration, the byte size to
 * report based on download state and the user's audio quality preference, a quality label for
 * logs, HTML text joining the Bible reference and script, and audio and picture file paths under
 * FileLayoutCreator directories. All fields are set in the single constructor, and afterwards only
 * setTrackDownloaded changes state. That downloaded flag steers which size getTrackSizeEffective
 * reports.
 */
package net.landerio.fivefishv2;

import android.text.TextUtils;

import java.io.File;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.global.Utility;

// Data type for a track: audio, an optional Bible reference and script text, and a picture
public class TrackDataType {
	
	private int mTrackId;
	private String mLanguageId;
	private String mLanguageName;
	private String mTrackTitle;
	private String mTrackBibleRef;
	private String mTrackAudioFileName;
	private String mTrackAudioUrl;
	/**
	 * Whole seconds, as getTrackDurationInMsec multiplies this value by 1000.
	 */
	private int mTrackDuration;
	/**
	 * Stored size; getTrackSizeEffective returns it directly only when it is positive and the
	 * track is downloaded, and otherwise uses it as the last fallback.
	 */
	private int mTrackSize;
	private int mTrackSizeLowQuality;
	private int mTrackSizeHighQuality;
	private String mTrackPictureFileName;
	/**
	 * The only field with a setter.
	 */
	private boolean mTrackDownloaded;
	private String mTrackScript;
	
	public TrackDataType(int trackId, String languageId, String languageName, String trackTitle, String trackBibleRef,
			String trackAudioFileName, String trackAudioUrl,
			int trackDuration, int trackSize, 
			int trackSizeLowQuality, int trackSizeHighQuality,
			String trackPictureFileName, boolean trackDownloaded,
			String trackScript) {
		mTrackId = trackId;
		mLanguageId = languageId;
		mLanguageName = languageName;
		mTrackTitle = trackTitle;
		mTrackBibleRef = trackBibleRef;
		mTrackAudioFileName = trackAudioFileName;
		mTrackAudioUrl = trackAudioUrl;
		mTrackDuration = trackDuration;
		mTrackSize = trackSize;
		mTrackSizeLowQuality = trackSizeLowQuality;
		mTrackSizeHighQuality = trackSizeHighQuality;
		mTrackPictureFileName = trackPictureFileName;
		mTrackDownloaded = trackDownloaded;
		mTrackScript = trackScript;
	}
	
	public int getTrackId() {
		return mTrackId;
	}
	
	public String getLanguageId() {
		return mLanguageId;
	}
	
	public String getLanguageName() {
		return mLanguageName;
	}
	
	public String getTrackTitle() {
		return mTrackTitle;
	}
	
	public String getTrackBibleRef() {
		return mTrackBibleRef;
	}
	
	/**
	 * A whitespace-only reference counts as absent, matching how
	 * getTrackScriptTextForDisplayAsHTML drops it after trimming.
	 */
	public boolean hasTrackBibleRef() {
		return mTrackBibleRef != null && mTrackBibleRef.trim().length() > 0;
	}
	
	public String getTrackAudioFileName() {
		return mTrackAudioFileName;
	}
	
	public String getTrackAudioUrl() {
		return mTrackAudioUrl;
	}
	
	public int getTrackDuration() {
		return mTrackDuration;
	}
	
	/**
	 * For example, a duration of 90 gives 90500.
	 */
	public int getTrackDurationInMsec() {
		return getTrackDuration() * 1000 + 500;  // adds half a second to the duration in seconds
	}
	
	/**
	 * A downloaded track with a positive stored size reports that size unchanged. Otherwise, with
	 * preference "HI", high 5000 and low 2000 the result is 5000; any preference other than "HI"
	 * prefers the low size. When the chosen quality size is 0, the stored size is returned even if
	 * it is not positive.
	 */
	public int getTrackSizeEffective() {
		int trackSizeEffective = mTrackSize;
		if (trackSizeEffective <= 0 || mTrackDownloaded == false) {
			// Pick the size matching the preferred quality, falling back to the other quality
			if (UserPreferences.getInstance().getAudioContentQuality().equals("HI")) {
				trackSizeEffective = mTrackSizeHighQuality > 0 ? mTrackSizeHighQuality : mTrackSizeLowQuality;
			} else {
				trackSizeEffective = mTrackSizeLowQuality > 0 ? mTrackSizeLowQuality : mTrackSizeHighQuality;
			}
			
			if (trackSizeEffective == 0) {
				// No quality-specific size known, so fall back to the stored size
				trackSizeEffective = mTrackSize;
			}
		}
		
		return trackSizeEffective;
	}
	
	public String getTrackQualityForLogging() {
		// Returns "high" only when the effective size differs from the low-quality size and equals
		// the high-quality size. Equal low and high sizes, or a size matching neither, are logged
		// as "low".
		return getTrackSizeEffective() == getTrackSizeLowQuality() ? "low" : getTrackSizeEffective() == getTrackSizeHighQuality() ? "high" : "low";
	}
	
	public int getTrackSizeLowQuality() {
		return mTrackSizeLowQuality;
	}
	
	public int getTrackSizeHighQuality() {
		return mTrackSizeHighQuality;
	}
	
	public String getTrackPictureFileName() {
		// The raw name is passed through Utility.forceFileExtensionIfNone with ".jpg", and
		// getTrackPictureFilePath builds on this result.
		return Utility.forceFileExtensionIfNone(mTrackPictureFileName, ".jpg");
	}
	
	public boolean isTrackDownloaded() {
		return mTrackDownloaded;
	}
	
	public void setTrackDownloaded(boolean flag) {
		mTrackDownloaded = flag;
	}
	
	public String getTrackScript() {
		return mTrackScript;
	}
	
	public boolean hasTrackScript() {
		return mTrackScript != null && mTrackScript.trim().length() > 0;
	}
	
	/**
	 * Null parts become empty, and each part is trimmed and HTML-escaped before tags are added, so
	 * characters such as < in the script show as text. E.g. reference "John 3:16" and script "a<b"
	 * give "<i>John 3:16</i><br>a&lt;b". With both parts empty the result is "", which the script
	 * screen replaces with a not-available message.
	 */
	public String getTrackScriptTextForDisplayAsHTML() {
		String bibleRef = getTrackBibleRef();
		String script = getTrackScript();
		
		if (bibleRef == null) {
			bibleRef = "";
		}
		bibleRef = TextUtils.htmlEncode(bibleRef.trim());
		
		if (script == null) {
			script = "";
		}
		script = TextUtils.htmlEncode(script.trim());
		
		String s = "";
		
		if (bibleRef.length() > 0) {
			s = s + "<i>" + bibleRef + "</i>";
		}
		
		if (script.length() > 0) {
			// The break goes only between two non-empty parts, so a lone script has no leading
			// break.
			if (s.length() > 0) {
				s = s + "<br>";
			}
			s = s + script;
		}
		
		return s;
	}
	
	/**
	 * The audio directory comes from the languageId argument, not from the stored language id.
	 */
	public String getTrackAudioFilePath(String languageId) {
		String dirName = FileLayoutCreator.createAudioPath(languageId);
		return new File(dirName, getTrackAudioFileName()).getPath();
	}
	
	public String getTrackPictureFilePath() {
		String dirName = FileLayoutCreator.createPicturePath();
		return new File(dirName, getTrackPictureFileName()).getPath();		
	}
	
}
