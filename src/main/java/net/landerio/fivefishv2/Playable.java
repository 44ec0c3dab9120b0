package net.landerio.fivefishv2;

import android.os.Parcel;
import android.os.Parcelable;

public class Playable implements Parcelable
{
    private long id;
    private String resourceUrl;
    private String localPath;
    private String title;
    private boolean isStream;

    private String requestUrl; // The URL requested.

    private String programId;
    private String programName;
    private String languageId;
    private String languageName;
    private int trackId;

    private String picturePath;
    private String mediaIdForLogging;

    private String copyrightKey;
    private String audioCopyrightKey;
    private String textCopyrightKey;

    private String agency;

    /**
     * Private, so outside code goes through PlayableFactory or the Parcel path; each field is set
     * through its setter.
     */
    private Playable(long id, String resourceUrl, String requestUrl, String localPath, String title, boolean isStream,
            String programId, String programName, String languageId, String languageName, int trackId, String picturePath,
            final String mediaIdForFirebaseLogging, final String copyrightKey, final String audioCopyrightKey, final String textCopyrightKey, final String agency)
    {
        setId(id);
        setResourceUrl(resourceUrl);
        setRequestUrl(requestUrl);
        setLocalPath(localPath);
        setTitle(title);
        setIsStream(isStream);
        setProgramId(programId);
        setProgramName(programName);
        setLanguageId(languageId);
        setLanguageName(languageName);
        setTrackId(trackId);
        setPicturePath(picturePath);
        setMediaIdForLogging(mediaIdForFirebaseLogging);
        setCopyrightKey(copyrightKey);
        setAudioCopyrightKey(audioCopyrightKey);
        setTextCopyrightKey(textCopyrightKey);
        setAgency(agency);
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getResourceUrl()
    {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl)
    {
        this.resourceUrl = resourceUrl;
    }

    public String getRequestUrl()
    {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl)
    {
        this.requestUrl = requestUrl;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public boolean isStream()
    {
        return isStream;
    }

    public void setIsStream(boolean isStream)
    {
        this.isStream = isStream;
    }

    public String getProgramId()
    {
        return programId;
    }

    public void setProgramId(String programId)
    {
        this.programId = programId;
    }

    public String getProgramName()
    {
        return programName;
    }

    public void setProgramName(String programName)
    {
        this.programName = programName;
    }

    public String getLanguageId()
    {
        return languageId;
    }

    public void setLanguageId(String languageId)
    {
        this.languageId = languageId;
    }

    public String getLanguageName()
    {
        return languageName;
    }

    public void setLanguageName(String languageName)
    {
        this.languageName = languageName;
    }

    public int getTrackId()
    {
        return trackId;
    }

    public void setTrackId(int trackId)
    {
        this.trackId = trackId;
    }

    public String getPicturePath()
    {
        return picturePath;
    }

    public void setPicturePath(String picturePath)
    {
        this.picturePath = picturePath;
    }

    public String getMediaIdForLogging()
    {
        return mediaIdForLogging;
    }

    public void setMediaIdForLogging(String mediaIdForLogging)
    {
        this.mediaIdForLogging = mediaIdForLogging;
    }

    public String getCopyrightKey()
    {
        return copyrightKey;
    }

    public void setCopyrightKey(final String copyrightKey)
    {
        this.copyrightKey = copyrightKey;
    }

    public String getAudioCopyrightKey()
    {
        return audioCopyrightKey;
    }

    public void setAudioCopyrightKey(String audioCopyrightKey)
    {
        this.audioCopyrightKey = audioCopyrightKey;
    }

    public String getTextCopyrightKey()
    {
        return textCopyrightKey;
    }

    public void setTextCopyrightKey(String textCopyrightKey)
    {
        this.textCopyrightKey = textCopyrightKey;
    }

    public String getAgency()
    {
        return agency;
    }

    public void setAgency(final String agency)
    {
        this.agency = agency;
    }

    public static class PlayableFactory
    {
        /**
         * Always creates a non-stream item with id -1; every other value, including null, is
         * passed through unchanged.
         */
        public static Playable fromURL(String resourceUrl, String requestUrl, String localPath, String title,
            String programId, String programName, String languageId, String languageName, int trackId,
            String picturePath, final String mediaIdForFirebaseLogging, final String copyrightKey, final String audioCopyrightKey, final String textCopyrightKey, final String agency)
        {
            Playable playable = new Playable(-1, resourceUrl, requestUrl, localPath, title, false, programId, programName, languageId,
                languageName, trackId, picturePath, mediaIdForFirebaseLogging, copyrightKey, audioCopyrightKey, textCopyrightKey, agency);
            return playable;
        }
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The field order here is the wire format that Playable(Parcel) reads back, so a new field
     * must be added at the same position in both.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(resourceUrl);
        dest.writeString(requestUrl);
        dest.writeString(localPath);
        dest.writeString(title);
        // The flag travels as the text true or false and is parsed back with Boolean.parseBoolean.
        dest.writeString(Boolean.toString(isStream));
        dest.writeString(programId);
        dest.writeString(programName);
        dest.writeString(languageId);
        dest.writeString(languageName);
        dest.writeInt(trackId);
        dest.writeString(picturePath);
        dest.writeString(mediaIdForLogging);
        // Null keys are written as an empty string so the reader can call length() without a null
        // check. The reader maps the empty string back to null, so an empty key and a null key
        // look the same after a round trip.
        if (copyrightKey == null)
            dest.writeString("");
        else
            dest.writeString(copyrightKey);
        if (audioCopyrightKey == null)
            dest.writeString("");
        else
            dest.writeString(audioCopyrightKey);
        if (textCopyrightKey == null)
            dest.writeString("");
        else
            dest.writeString(textCopyrightKey);
        // agency and the other non-key strings are written as they are, so a null comes back as
        // null.
        dest.writeString(agency);
    }

    /**
     * Android uses this to rebuild instances from a parcel, for example when a Playable or a
     * PlayableList holding it is passed in an Intent.
     */
    public static final Parcelable.Creator<Playable> CREATOR = new Parcelable.Creator<Playable>()
    {
        public Playable createFromParcel(Parcel in)
        {
            return new Playable(in);
        }

        public Playable[] newArray(int size)
        {
            return new Playable[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    public Playable(Parcel parcel)
    {
        id = parcel.readLong();
        resourceUrl = parcel.readString();
        requestUrl = parcel.readString();
        localPath = parcel.readString();
        title = parcel.readString();
        isStream = Boolean.parseBoolean(parcel.readString());
        programId = parcel.readString();
        programName = parcel.readString();
        languageId = parcel.readString();
        languageName = parcel.readString();
        trackId = parcel.readInt();
        picturePath = parcel.readString();
        mediaIdForLogging = parcel.readString();
        copyrightKey = parcel.readString();
        if (copyrightKey.length() == 0)
            copyrightKey = null;
        audioCopyrightKey = parcel.readString();
        if (audioCopyrightKey.length() == 0)
            audioCopyrightKey = null;
        textCopyrightKey = parcel.readString();
        if (textCopyrightKey.length() == 0)
            textCopyrightKey = null;
        agency = parcel.readString();
    }
}
