/*
 * Describes one file to download (its source or request URL, local destination, title, expected
 * size, track id, kind and progress) and carries it between Android components as a Parcelable.
 * The nested factory builds instances for track audio, GRN and JF video, and Bible chapter audio.
 * The private constructor defaults each instance to GrnAudioFile and NotDownloaded, and the
 * factories then set the real type. Status and percentage stay mutable so progress can be recorded
 * on the same object, while the logging fields and getMediaTypeForLogging describe the media for
 * download logs. writeToParcel and the Parcel constructor must keep the same field order.
 */
package net.landerio.fivefishv2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.MediaTypes;
import net.landerio.fivefish.common.digitalbiblelibrary.DblAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpV4API;

public class Downloadable implements Parcelable {
    /**
     * Type is parcelled by its ordinal, so the order of these constants must be the same where a
     * parcel is written and where it is read.
     */
    public enum Type {
        GrnAudioFile,
        GrnVideoFile,
        JfVideoFile,

        DbpV2AudioFile,
        DblAudioFile,
        DbpV4AudioFile
    }

    /**
     * Status is also parcelled by ordinal, so reordering or inserting constants changes what a
     * parcelled value reads back as.
     */
    public enum Status {
        None,
        NotDownloaded,
        BeingDownloaded,
        Error,
        Success,
        Cancelled
    }

    private static final String LOG_TAG = Downloadable.class.getSimpleName();

    /**
     * For track audio this holds the URL with its last path segment already percent-encoded by
     * encodedFileNamePartOfUrl.
     */
    private String mSourceUrl;

    // used by Digital Bible Library (DBL) and DBP v4 downloads only
    private String mRequestUrl;

    private String mDestinationFilePath;
    private String mTitle;
    /**
     * DownloadableList sums this across its entries, and Bible chapter audio starts with a fixed
     * estimate that setExpectedFileSize can replace.
     */
    private int mExpectedFileSize;
    /**
     * DownloadableList uses this as the identity key when merging and when listing tracks still to
     * fetch, and both video factories set it to 0, so merging treats any two video entries as the
     * same track.
     */
    private int mTrackId;
    private Status mStatus;
    private Type mType;
    private int mPercentage;

    // Used for logging downloaded media
    private String mMediaIdForLogging;
    private String mMediaQualityForLogging;
    private String mAgency;

    /**
     * Private so that instances come only from the factory methods or a Parcel; the type starts as
     * GrnAudioFile, and every factory except audioFileForTrack overrides it afterwards.
     */
    private Downloadable(String sourceUrl, String destinationFilePath, String title, int expectedFileSize, int trackId) {
        mSourceUrl = sourceUrl;
        mDestinationFilePath = destinationFilePath;
        mTitle = title;
        mExpectedFileSize = expectedFileSize;
        mTrackId = trackId;
        mType = Type.GrnAudioFile;
        mStatus = Status.NotDownloaded;
        mPercentage = 0;
    }

    public String getSourceUrl() {
        return mSourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        mSourceUrl = sourceUrl;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        mRequestUrl = requestUrl;
    }

    public String getDestinationFilePath() {
        return mDestinationFilePath;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getExpectedFileSize() {
        return mExpectedFileSize;
    }

    public void setExpectedFileSize(int fileSize) {
        mExpectedFileSize = fileSize;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public int getPercentage() {
        return mPercentage;
    }

    public void setPercentage(int percentage) {
        mPercentage = percentage;
    }

    /**
     * GrnAudioFile, like any type not listed, falls to the default and logs as GrnAudio, while
     * both DBP versions share one media type.
     */
    public  MediaTypes getMediaTypeForLogging() {
        switch (mType) {
            case GrnVideoFile:
                return MediaTypes.GrnVideo;

            case JfVideoFile:
                return MediaTypes.JesusFilm;

            case DblAudioFile:
                return MediaTypes.DblBible;

            case DbpV2AudioFile:
            case DbpV4AudioFile:
                return MediaTypes.DbpBible;

            default:
                return MediaTypes.GrnAudio;
        }
    }

    public String getMediaIdForLogging() {
        return mMediaIdForLogging;
    }

    public void setMediaIdForLogging(String mediaIdForLogging) {
        mMediaIdForLogging = mediaIdForLogging;
    }

    public String getMediaQualityForLogging() {
        return mMediaQualityForLogging;
    }

    public void setMediaQualityForLogging(String mediaQualityForLogging) {
        mMediaQualityForLogging = mediaQualityForLogging;
    }

    public String getAgency() {
        return mAgency;
    }

    public void setAgency(String agency) {
        mAgency = agency;
    }


    // Parcelable stuff

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSourceUrl);
        dest.writeString(mRequestUrl);
        dest.writeString(mDestinationFilePath);
        dest.writeString(mTitle);
        dest.writeInt(mExpectedFileSize);
        dest.writeInt(mTrackId);
        // Enums are written as ordinals rather than names, so the Parcel constructor indexes
        // values() with the same integer.
        dest.writeInt(mType.ordinal());
        dest.writeInt(mStatus.ordinal());
        dest.writeInt(mPercentage);
        dest.writeString(mMediaIdForLogging);
        dest.writeString(mMediaQualityForLogging);
        dest.writeString(mAgency);
    }

    public Downloadable(Parcel in) {
        mSourceUrl = in.readString();
        mRequestUrl = in.readString();
        mDestinationFilePath = in.readString();
        mTitle = in.readString();
        mExpectedFileSize = in.readInt();
        mTrackId = in.readInt();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, so the read
        // order here must mirror writeToParcel exactly.
        mType = Type.values()[in.readInt()];
        mStatus = Status.values()[in.readInt()];
        mPercentage = in.readInt();
        mMediaIdForLogging = in.readString();
        mMediaQualityForLogging = in.readString();
        mAgency = in.readString();
    }

    /**
     * Android uses this creator to rebuild single objects and arrays when a Downloadable is
     * unparcelled, including from inside DownloadableList's parcelled list.
     */
    public static final Creator<Downloadable> CREATOR = new Creator<Downloadable>() {
        @Override
        public Downloadable createFromParcel(Parcel in) {
            return new Downloadable(in);
        }

        @Override
        public Downloadable[] newArray(int size) {
            return new Downloadable[size];
        }
    };


    /**
     * URL encodes the final part of a URL to handle characters such as "&"
     */
    public static String encodedFileNamePartOfUrl(String url) {
        // url must be non-null, and if splitting yields no parts (for example "/") the input comes
        // back unchanged.
        String result = url;
        // Example: "a/My File&1.mp3" splits into "a" and "My File&1.mp3", the last part encodes to
        // "My+File%261.mp3", the + becomes %20, and the join gives "a/My%20File%261.mp3".
        String[] parts = url.split("/");
        if (parts.length > 0) {
            int lastIndex = parts.length - 1;
            String filePartEncoded = parts[lastIndex];
            try {
                filePartEncoded = URLEncoder.encode(filePartEncoded, "utf-8");

                // URLEncoder.encode() replaces spaces with + rather than %20.
                filePartEncoded = filePartEncoded.replace("+", "%20");
            }
            catch (UnsupportedEncodingException e) {
                // this should not happen as we know that utf-8 is valid
            }

            parts[lastIndex] = filePartEncoded;
            // Only the last segment changes, and the earlier segments are rejoined with "/"
            // exactly as they were split.
            result = TextUtils.join("/", parts);
        }


        return result;
    }

    public static class DownloadableFactory {
        /**
         * All track fields are read before the null check, so track must be non-null even when the
         * call ends up returning null.
         */
        public static Downloadable audioFileForTrack(String bibleId, TrackDataType track) {
            String sourceUrl = track.getTrackAudioUrl();
            String destinationFile = track.getTrackAudioFilePath(bibleId);
            String title = track.getTrackTitle();
            int expectedFileSize = track.getTrackSizeEffective();
            int trackId = track.getTrackId();

            // A track without an audio URL yields null, so callers must skip null results instead
            // of adding them to a list.
            if (sourceUrl == null) {
                return null;
            }
            else {
                String sourceUrlEncoded = encodedFileNamePartOfUrl(sourceUrl);
                return new Downloadable(sourceUrlEncoded, destinationFile, title, expectedFileSize, trackId);
            }
        }

        public static Downloadable videoFileForGrnProgram(String programId,
                                                       String title,
                                                       String sourceUrl,
                                                       int expectedFileSize) {
            // GRN video uses the path from createVideoPath as is, whereas the JF variant below
            // appends ".mp4" to the same path.
            String destinationFile = FileLayoutCreator.createVideoPath(programId);

            Downloadable downloadable = new Downloadable(sourceUrl, destinationFile, title, expectedFileSize, 0);
            downloadable.setType(Type.GrnVideoFile);
            return downloadable;
        }

        public static Downloadable videoFileForJfProgram(String programId,
                                                       String title,
                                                       String sourceUrl,
                                                       int expectedFileSize) {
            String destinationFile = FileLayoutCreator.createVideoPath(programId) + ".mp4";

            Downloadable downloadable = new Downloadable(sourceUrl, destinationFile, title, expectedFileSize, 0);
            downloadable.setType(Type.JfVideoFile);
            return downloadable;
        }

        /**
         * Returns null and logs an error if the chapter has no audio, or if it is a DBP v2 chapter
         * and no server prefix was given.
         */
        public static Downloadable audioFileForBibleChapter(String bibleId, BibleCommon.BibleChapter bibleChapter, int trackId, String dbpServerPathPrefix) {
            if (!bibleChapter.getHasAudio()) {
                Log.e(LOG_TAG, "audioFileForBibleChapter called for chapter with no audio");
                return null;
            }

            if (bibleChapter.getBibleApiType() == BibleCommon.BibleApiType.bibleApiTypeDbpV2 && dbpServerPathPrefix == null) {
                Log.e(LOG_TAG, "audioFileForBibleChapter called with dbpServerPathPrefix==null");
                return null;
            }

            String audioUrl = "fullUrlUNUSED";    // this is used for bibleApiTypeDbpV2 and filled in below
            String audioRequestUrl = null;        // this is used for bibleApiTypeDbl and bibleApiTypeDbpV4 and filled in below
            // DBP v2 and any unlisted API type build a direct URL from prefix plus audio path,
            // while DBL and DBP v4 leave audioUrl at its initial value and instead build a request
            // URL from the chapter's audio DAM id.
            switch (bibleChapter.getBibleApiType()) {
                case bibleApiTypeDbpV2:
                default:
                    audioUrl = dbpServerPathPrefix + bibleChapter.getAudioPath();
                    break;

                case bibleApiTypeDbl:
                    audioRequestUrl = DblAPI.getAudioBibleChapter(bibleChapter.getAudioDamId(), bibleChapter.getChapterId());
                    break;

                case bibleApiTypeDbpV4:
                    audioRequestUrl = DbpV4API.getAudioPaths(bibleChapter.getAudioDamId(), bibleChapter.getBookId(), bibleChapter.getChapterNumber());
                    break;
            }

            // The type and request URL below follow the API type derived from bibleId, not the
            // chapter's own API type used by the switch above.
            BibleCommon.BibleApiType bibleApiType = BibleCommon.getApiTypeFromBibleId(bibleId);
            String title = bibleChapter.getTitle();

            final String FILE_EXTENSION = ".mp3";
            // Example: bibleId "b1", book "JHN" and chapter 3 give "b1_JHN_3.mp3", placed under
            // the folder returned by createBiblePath for that bibleId.
            String localFileName = bibleId + "_" + bibleChapter.getBookId() + "_" + bibleChapter.getChapterNumber() + FILE_EXTENSION;
            String destinationFile = FileLayoutCreator.createBiblePath(bibleId) + localFileName;

            // The chapter's real size is not fetched here, so this fixed figure is what
            // DownloadableList totals until the size is updated.
            int expectedFileSize = 2097152;    // 2 MB
            Downloadable downloadable = new Downloadable(audioUrl, destinationFile, title, expectedFileSize, trackId);

            // Only DBL and DBP v4 store the request URL, and an API type with no case here leaves
            // the constructor's GrnAudioFile type in place.
            switch (bibleApiType) {
                case bibleApiTypeDbpV2:
                    downloadable.setType(Downloadable.Type.DbpV2AudioFile);
                    break;

                case bibleApiTypeDbl:
                    downloadable.setType(Downloadable.Type.DblAudioFile);
                    downloadable.setRequestUrl(audioRequestUrl);
                    break;

                case bibleApiTypeDbpV4:
                    downloadable.setType(Downloadable.Type.DbpV4AudioFile);
                    downloadable.setRequestUrl(audioRequestUrl);
                    break;

            }

            return downloadable;
        }
    }
}
