/*
 * Builds request URLs for a remote media API and turns its JSON replies into plain holder objects.
 * Each get...Request method creates a URLCreator, which is seeded from ServerInfo with the API key
 * and a metadata-language list. It then sets a path command and adds any optional query
 * parameters, and compose() joins endpoint, optional version, command and parameters into one
 * string. The decode... methods parse the matching reply text with org.json and fill
 * MediaComponent, MediaComponentLanguage, MediaDownloadFile and MediaLanguage through their
 * setters, letting a JSONException escape when a required key is absent. Stream selection in the
 * component-language decoder also reads the device's network state through the application
 * context.
 */
package net.landerio.fivefish.common.arclight;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.SystemInfoHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access the Arclight API.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class ArclightAPI {
    /**
     * Arclight API connection details
     */
    @SuppressWarnings("ClassCanBeRecord")
    public static class ServerInfo {
        /**
         * Every field is final and set only in the constructor, so one ServerInfo can be shared by
         * any number of URL builds.
         */
        private final String mEndPointURL;
        private final String mApiKey;
        /**
         * May be null; compose() then places the command directly after the endpoint URL.
         */
        private final String mEndPointVersion;
        /**
         * Read by makeMetadataLanguageTagsParam; "" or "en" yields only "en" in the request.
         */
        private final String mLanguageCode;

        /**
         * Create the Arclight connection details
         *
         * @param endPointURL URL of Arclight api endpoint
         * @param endPointVersion Specific version of the endPointURL
         * @param apiKey API access code
         * @param languageCode Preferred app language
         */
        public ServerInfo(@NonNull String endPointURL, @Nullable String endPointVersion, @NonNull String apiKey, @NonNull String languageCode) {
            // Values are stored as given without checks; compose() concatenates endpoint and
            // version with no separator, so any slashes must already be part of these strings.
            mEndPointURL = endPointURL;
            mEndPointVersion = endPointVersion;
            mApiKey = apiKey;
            mLanguageCode = languageCode;
        }

        @NonNull
        public String getEndPointURL() { return mEndPointURL; }

        @Nullable
        public String getEndPointVersion() { return mEndPointVersion; }

        @NonNull
        public String getApiKey() { return mApiKey; }

        @NonNull
        public String getLanguageCode() { return mLanguageCode; }
    }

    /**
     * Get a single media-component-language request URL
     *
     * @param componentId Arclight media component id
     * @param languageId Arclight media language id
     * @return Completed Arclight command URL
     */
    @NonNull
    public static String getMediaComponentLanguageRequest(@NonNull ServerInfo serverInfo, @NonNull String componentId, int languageId) {
        // Example: componentId "X" and languageId 7 give the command
        // "media-components/X/languages/7", followed by the apiKey and metadataLanguageTags
        // parameters every URLCreator adds.
        URLCreator urlCreator = new URLCreator(serverInfo);
        // Locale.US keeps %d written with ASCII digits whatever the device locale is.
        urlCreator.setCommand(String.format(Locale.US, "media-components/%s/languages/%d", componentId, languageId));
        return urlCreator.compose();
    }

    /**
     * Get the contains list request URL
     *
     * @param mediaComponentLinkId Arclight media component link id
     * @param languageIds A comma separated list of Arclight language ids.
     * @return Completed Arclight command URL
     */
    @NonNull
    public static String getContainedMediaComponentsRequest(@NonNull ServerInfo serverInfo, @NonNull String mediaComponentLinkId, @Nullable String languageIds) {
        // Besides the two standard parameters, this request always carries expand and rel, and
        // optionally a language filter.
        URLCreator urlCreator = new URLCreator(serverInfo);
        urlCreator.setCommand(String.format(Locale.US, "media-component-links/%s", mediaComponentLinkId));
        urlCreator.addParam("expand", "mediaComponents,languageIds");
        urlCreator.addParam("rel", "contains");
        // A null or empty list adds no languageIds parameter at all, so the request is unfiltered
        // rather than filtered to nothing.
        if (languageIds != null && languageIds.length() > 0) urlCreator.addParam("languageIds", languageIds);
        return urlCreator.compose();
    }

    /**
     * Get the media component request URL
     *
     * @param componentId Arclight media component id
     * @param extendDetails True adds parameter expand=languageIds
     * @return Completed Arclight command URL
     */
    @NonNull
    public static String getMediaComponentRequest(@NonNull ServerInfo serverInfo, @NonNull String componentId, boolean extendDetails) {
        // The same command with or without the expand parameter; the decoder fills the language id
        // list only when the reply actually contains a languageIds key.
        URLCreator urlCreator = new URLCreator(serverInfo);
        urlCreator.setCommand(String.format(Locale.US, "media-components/%s", componentId));
        if (extendDetails) urlCreator.addParam("expand", "languageIds");
        return urlCreator.compose();
    }

    /**
     * Get the single media language request URL
     *
     * @param languageId Arclight media language id
     * @return Completed Arclight command URL
     */
    @NonNull
    public static String getOneMediaLanguageRequest(@NonNull ServerInfo serverInfo, int languageId) {
        // Only the path and the two standard parameters; no extra query options exist for this
        // request.
        URLCreator urlCreator = new URLCreator(serverInfo);
        urlCreator.setCommand(String.format(Locale.US, "media-languages/%d", languageId));
        return urlCreator.compose();
    }

    /**
     * Decode the response from Arclight MediaComponentRequest command.
     *
     * @param jsonResult The json encoded text from the server
     */
    @NonNull
    public static MediaComponent decodeMediaComponentResponse(@NonNull String jsonResult) throws JSONException {
        // The whole reply must be one JSON object; malformed text or a required key missing inside
        // it throws JSONException to the caller.
        return decodeMediaComponent(new JSONObject(jsonResult));
    }

    /**
     * Decode the "component" part of a response to a command.
     *
     * @param component The json encoded text from the server
     */
    @NonNull
    public static MediaComponent decodeMediaComponent(@NonNull JSONObject component) throws JSONException {
        // Keys read with getString, getInt or getBoolean are required and throw JSONException when
        // absent; lengthInMilliseconds, the individual image sizes and languageIds are optional.
        MediaComponent result = new MediaComponent();
        result.setMediaComponentId(component.getString("mediaComponentId"));
        result.setTitle(component.getString("title"));
        result.setShortDescription(component.getString("shortDescription"));
        result.setLongDescription(component.getString("longDescription"));
        result.setMetadataLanguageTag(component.getString("metadataLanguageTag"));
        result.setContainsCount(component.getInt("containsCount"));
        if (component.has("lengthInMilliseconds")) {
            // A JSON null reads back through getString as the text "null", so it is mapped to 0
            // before getInt could fail; e.g. null gives 0, 5400000 gives 5400000, and a missing
            // key also gives 0.
            result.setLengthInMilliseconds(component.getString("lengthInMilliseconds").equals("null") ? 0 : component.getInt("lengthInMilliseconds"));
        } else result.setLengthInMilliseconds(0);
        result.setIsDownloadable(component.getBoolean("isDownloadable"));

        // Matching is exact and case-sensitive; any string other than "content" or "container"
        // becomes Other rather than an error.
        String temp = component.getString("componentType");
        result.setComponentType(temp.equals("content") ? MediaComponentType.Content :
                (temp.equals("container") ? MediaComponentType.Container : MediaComponentType.Other));

        // Six subtype strings are recognised; anything else, including a different letter case,
        // falls back to Other.
        temp = component.getString("subType");
        result.setSubType(temp.equals("collection") ? MediaSubType.Collection :
                (temp.equals("episode") ? MediaSubType.Episode :
                (temp.equals("featureFilm") ? MediaSubType.FeatureFilm :
                (temp.equals("segment") ? MediaSubType.Segment :
                (temp.equals("series") ? MediaSubType.Series :
                (temp.equals("shortFilm") ? MediaSubType.ShortFilm : MediaSubType.Other))))));

        // "video" maps to Video, "none" to None, every other value to Other.
        temp = component.getString("contentType");
        result.setContentType(temp.equals("video") ? MediaContentType.Video :
                (temp.equals("none") ? MediaContentType.None : MediaContentType.Other));

        // decode the image urls
        JSONObject imageUrls = (JSONObject)component.get("imageUrls");
        // Only sizes present in the reply get an entry, so lookups for absent sizes return null;
        // ImageUrlType.Other is never stored, and unknown keys in the JSON are ignored. The
        // imageUrls key itself is required and must hold an object.
        HashMap<ImageUrlType, String> imageUrlsResult = new HashMap<>();
        if (imageUrls.has("thumbnail")) imageUrlsResult.put(ImageUrlType.Thumbnail, imageUrls.getString("thumbnail"));
        if (imageUrls.has("videoStill")) imageUrlsResult.put(ImageUrlType.VideoStill, imageUrls.getString("videoStill"));
        if (imageUrls.has("mobileCinematicLow")) imageUrlsResult.put(ImageUrlType.MobileCinematicLow, imageUrls.getString("mobileCinematicLow"));
        if (imageUrls.has("mobileCinematicHigh")) imageUrlsResult.put(ImageUrlType.MobileCinematicHigh, imageUrls.getString("mobileCinematicHigh"));
        if (imageUrls.has("mobileCinematicVeryLow")) imageUrlsResult.put(ImageUrlType.MobileCinematicVeryLow, imageUrls.getString("mobileCinematicVeryLow"));
        if (imageUrls.has("medium")) imageUrlsResult.put(ImageUrlType.Medium, imageUrls.getString("medium"));
        if (imageUrls.has("large")) imageUrlsResult.put(ImageUrlType.Large, imageUrls.getString("large"));
        if (imageUrls.has("hd")) imageUrlsResult.put(ImageUrlType.Hd, imageUrls.getString("hd"));
        if (imageUrls.has("small")) imageUrlsResult.put(ImageUrlType.Small, imageUrls.getString("small"));
        if (imageUrls.has("banner440x250")) imageUrlsResult.put(ImageUrlType.Banner440x250, imageUrls.getString("banner440x250"));
        if (imageUrls.has("banner600x338")) imageUrlsResult.put(ImageUrlType.Banner600x338, imageUrls.getString("banner600x338"));
        if (imageUrls.has("banner800x412")) imageUrlsResult.put(ImageUrlType.Banner800x412, imageUrls.getString("banner800x412"));
        if (imageUrls.has("banner800x441")) imageUrlsResult.put(ImageUrlType.Banner800x441, imageUrls.getString("banner800x441"));
        result.setImageUrls(imageUrlsResult);

        // decode the languageIds
        if (component.has("languageIds")) {
            // Without this key setLanguageIds is never called and the component's id list stays
            // null; every array element must convert to an int or getInt throws.
            JSONArray languageIds = component.getJSONArray("languageIds");
            ArrayList<Integer> temp2 = new ArrayList<>();
            for (int j = 0; j < languageIds.length(); j++) {
                temp2.add(languageIds.getInt(j));
            }
            result.setLanguageIds(temp2);
        }

        return result;
    }

    /**
     * Decode the response from Arclight MediaComponentLanguageRequest command.
     *
     * @param jsonResult The json encoded text from the server
     */
    @NonNull
    public static MediaComponentLanguage decodeMediaComponentLanguageResponse(@NonNull String jsonResult) throws JSONException {
        // Parses the text as one object and delegates; JSON errors propagate unchanged.
        return decodeMediaComponentLanguage(new JSONObject(jsonResult));
    }

    /**
     * Decode the "language" part of a response to a command.
     *
     * @param language The json encoded text from the server
     */
    @NonNull
    public static MediaComponentLanguage decodeMediaComponentLanguage(@NonNull JSONObject language) throws JSONException {
        MediaComponentLanguage result = new MediaComponentLanguage();
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // yields a null session id instead of an exception.
        if (language.isNull("apiSessionId")) result.setApiSessionId(null);
        else result.setApiSessionId(language.getString("apiSessionId"));
        result.setRefId(language.getString("refId"));
        result.setLanguageId(language.getInt("languageId"));
        result.setMediaComponentId(language.getString("mediaComponentId"));
        if (language.has("lengthInMilliseconds")) {
            // Same null handling as in decodeMediaComponent: missing or null length becomes 0.
            result.setLengthInMilliseconds(language.getString("lengthInMilliseconds").equals("null") ? 0 : language.getInt("lengthInMilliseconds"));
        } else result.setLengthInMilliseconds(0);
        // When absent, setShareUrl is skipped and getShareUrl returns null.
        if (language.has("shareUrl")) result.setShareUrl(language.getString("shareUrl"));

        // decode the downloads
        if (language.has("downloadUrls")) {
            // Each key under downloadUrls names a quality and becomes one MediaDownloadFile keyed
            // by that name; height and width default to 0, while sizeInBytes and url are required.
            JSONObject downloadUrls = (JSONObject)language.get("downloadUrls");
            for (Iterator<String> iter = downloadUrls.keys(); iter.hasNext(); ) {
                String quality = iter.next();
                JSONObject urls = (JSONObject)downloadUrls.get(quality);
                MediaDownloadFile mediaDownloadFile = new MediaDownloadFile();
                mediaDownloadFile.setKey(quality);
                mediaDownloadFile.setHeight(urls.has("height") ? urls.getInt("height") : 0);
                mediaDownloadFile.setWidth(urls.has("width") ? urls.getInt("width") : 0);
                mediaDownloadFile.setSize(urls.getInt("sizeInBytes"));
                mediaDownloadFile.setUrl(urls.getString("url"));

                // addDownloadFile creates the list on first use, so a reply without downloadUrls
                // leaves getNumDownloadFiles at 0.
                result.addDownloadFile(mediaDownloadFile);
            }
        }

        // decode the streams
        JSONObject streamingUrls = (JSONObject)language.get("streamingUrls");
        // streamingUrls itself is required; without an "http" array, or with an empty one, the
        // streaming URL stays null.
        if (streamingUrls.has("http")) {
            JSONArray streamingUrlsArray = streamingUrls.getJSONArray("http");
            if (streamingUrlsArray.length() > 0) {
                // set the default
                int key = 0;
                // now try and pick a stream to suit the network speed
                Context appContext = SystemInfoHelper.getAppContext();
                // Index choice: 0 by default, 3 on a fast network, 1 on a moderate one; a
                // disconnected device or any other speed class keeps 0.
                if (NetworkConnectivity.networkIsConnected(appContext)) {
                    switch (NetworkConnectivity.getNetworkSpeedClass(appContext)) {
                        case NETWORK_SPEED_CLASS_FAST:
                            key = 3;
                            break;
                        case NETWORK_SPEED_CLASS_MODERATE:
                            key = 1;
                            break;
                        default:
                            break;
                    }
                }
                // Clamps to the last entry; e.g. a fast network picks 3, but with only 2 entries
                // this becomes 1, and with 5 entries index 3 is used as is.
                if (key >= streamingUrlsArray.length()) key = streamingUrlsArray.length() - 1;
                JSONObject actualStream = (JSONObject) streamingUrlsArray.get(key);
                // Only the url of the chosen entry is kept; the other entries are discarded.
                result.setStreamingUrl(actualStream.getString("url"));
            }
        }

        return result;
    }

    /**
     * Decode the response from Arclight MediaComponentContainsRequest command.
     *
     * @param jsonResult The json encoded text from the server
     */
    @NonNull
    public static ArrayList<MediaComponent> decodeContainedMediaComponentsResponse(@NonNull String jsonResult) throws JSONException {
        // Child components are read from _embedded.contains; a reply without _embedded returns an
        // empty list, but _embedded without contains throws.
        JSONObject json = new JSONObject(jsonResult);
        ArrayList<MediaComponent> result = new ArrayList<>();
        if (json.has("_embedded")) {
            JSONObject embedded = json.getJSONObject("_embedded");
            JSONArray contains = embedded.getJSONArray("contains");
            for (int i = 0; i < contains.length(); i++) {
                JSONObject component = (JSONObject)contains.get(i);
                // Each element goes through decodeMediaComponent, so one element missing a
                // required key aborts the whole list.
                result.add(decodeMediaComponent(component));
            }
        }
        return result;
    }

    /**
     * Decode the response from Arclight MediaLanguageRequest command.
     *
     * @param jsonResult The json encoded text from the server
     */
    @NonNull
    public static MediaLanguage decodeOneMediaLanguageResponse(@NonNull String jsonResult) throws JSONException {
        // Parses the text as one object and delegates; JSON errors propagate unchanged.
        return decodeMediaLanguage(new JSONObject(jsonResult));
    }

    /**
     * Decode the "language" part of a response to a command.
     *
     * @param language The json encoded text from the server
     */
    @NonNull
    public static MediaLanguage decodeMediaLanguage(@NonNull JSONObject language) throws JSONException {
        // All keys are required; the speaker count sits two objects deep at
        // counts.speakerCount.value.
        MediaLanguage result = new MediaLanguage();
        result.setLanguageId(language.getInt("languageId"));
        result.setName(language.getString("name"));
        result.setIso3(language.getString("iso3"));
        JSONObject counts = language.getJSONObject("counts");
        JSONObject speakerCount = counts.getJSONObject("speakerCount");
        result.setSpeakerCount(speakerCount.getInt("value"));
        result.setNameNative(language.getString("nameNative"));
        result.setMetadataLanguageTag(language.getString("metadataLanguageTag"));
        return result;
    }

    /**
     * Media Component type
     */
    public enum MediaComponentType { Other, Content, Container }

    /**
     * Media Component subtype
     */
    public enum MediaSubType { Other, Collection, FeatureFilm, ShortFilm, Series, Episode, Segment }

    /**
     * Media Component Content Type
     */
    public enum MediaContentType { Other, Video, None }

    /**
     * Media Component Image Url Type
     */
    public enum ImageUrlType { Other, Thumbnail, VideoStill, MobileCinematicLow, MobileCinematicHigh, MobileCinematicVeryLow, Medium, Large, Hd, Small, Banner440x250, Banner600x338, Banner800x412, Banner800x441 }

    /**
     * Define the "MediaComponent" details.
     */
    @SuppressWarnings("unused")
    public static class MediaComponent {
        /**
         * Filled field by field by decodeMediaComponent; several fields have setters but no
         * getters.
         */
        private String mMediaComponentId;
        private MediaComponentType mComponentType;
        private MediaSubType mSubType;
        private MediaContentType mContentType;
        private String mTitle;
        private String mShortDescription;
        private String mLongDescription;
        /**
         * getImageUrls returns this map itself, so changes by a caller are seen by every later
         * reader of this component.
         */
        private HashMap<ImageUrlType, String> mImageUrls;
        /**
         * Null unless the decoded reply contained languageIds.
         */
        private ArrayList<Integer> mLanguageIds;
        /**
         * 0 stands both for a missing length and for a JSON null.
         */
        private int mLengthInMilliseconds;
        private int mContainsCount;
        private boolean mIsDownloadable;
        private String mMetadataLanguageTag;

        @NonNull
        public String getMediaComponentId() { return mMediaComponentId; }
        public void setMediaComponentId(@NonNull String value) { mMediaComponentId = value; }
        public void setComponentType(@NonNull MediaComponentType value) { mComponentType = value; }
        public MediaSubType getSubType() { return mSubType; }
        public void setSubType(@NonNull MediaSubType value) { mSubType = value; }
        public void setContentType(@NonNull MediaContentType value) { mContentType = value; }
        @NonNull
        public String getTitle() { return mTitle; }
        public void setTitle(@NonNull String value) { mTitle = value; }
        public void setShortDescription(@NonNull String value) { mShortDescription = value; }
        @NonNull
        public String getLongDescription() { return mLongDescription; }
        public void setLongDescription(@NonNull String value) { mLongDescription = value; }
        @NonNull
        public HashMap<ImageUrlType, String> getImageUrls() { return mImageUrls; }
        public void setImageUrls(@NonNull HashMap<ImageUrlType, String> values) { mImageUrls = values; }
        public void setLanguageIds(@NonNull ArrayList<Integer> values) { mLanguageIds = values; }
        public int getLengthInMilliseconds() { return mLengthInMilliseconds; }
        public void setLengthInMilliseconds(int value) { mLengthInMilliseconds = value; }
        public int getContainsCount() { return mContainsCount; }
        public void setContainsCount(int value) { mContainsCount = value; }
        public void setIsDownloadable(boolean value) { mIsDownloadable = value; }
        public void setMetadataLanguageTag(@NonNull String value) { mMetadataLanguageTag = value; }
    }

    /**
     * Define the "MediaDownloadFile" details.
     */
    @SuppressWarnings("unused")
    public static class MediaDownloadFile {
        /**
         * The quality name taken from the downloadUrls key this file came from.
         */
        private String mKey;
        /**
         * Height and width are 0 when the reply omitted them.
         */
        private int mHeight;
        private int mWidth;
        /**
         * Copied from sizeInBytes in the reply.
         */
        private int mSize;
        private String mUrl;

        @NonNull
        public String getKey() { return mKey; }
        public void setKey(@NonNull String value) { mKey = value; }
        public int getHeight() { return mHeight; }
        public void setHeight(int value) { mHeight = value; }
        public int getWidth() { return mWidth; }
        public void setWidth(int value) { mWidth = value; }
        public int getSize() { return mSize; }
        public void setSize(int value) { mSize = value; }
        @NonNull
        public String getUrl() { return mUrl; }
        public void setUrl(@NonNull String value) { mUrl = value; }
    }

    /**
     * Define the "MediaComponentLanguage" details.
     */
    @SuppressWarnings("unused")
    public static class MediaComponentLanguage {
        /**
         * Null when the reply lacked the key or held a JSON null.
         */
        private String mApiSessionId;
        private String mRefId;
        private int mLanguageId;
        private String mMediaComponentId;
        /**
         * Null until the first addDownloadFile call, which is why getNumDownloadFiles checks for
         * null.
         */
        private ArrayList<MediaDownloadFile> mDownloadFiles;
        private int mLengthInMilliseconds;
        private String mShareUrl;
        /**
         * Holds the one http stream picked for the current network speed, or null when none was
         * available.
         */
        private String mStreamingUrl;

        @Nullable
        public String getApiSessionId() { return mApiSessionId; }
        public void setApiSessionId(@Nullable String mApiSessionId) { this.mApiSessionId = mApiSessionId; }
        @NonNull
        public String getRefId() { return mRefId; }
        public void setRefId(@NonNull String mRefId) { this.mRefId = mRefId; }

        public void setMediaComponentId(@NonNull String mMediaComponentId) { this.mMediaComponentId = mMediaComponentId; }

        public int getNumDownloadFiles() { return mDownloadFiles == null ? 0 : mDownloadFiles.size(); }
        /**
         * Call only with 0 <= index < getNumDownloadFiles(); with no downloads the list is still
         * null and this call fails.
         */
        @NonNull
        public MediaDownloadFile getDownloadFile(int index) { return mDownloadFiles.get(index); }
        public void addDownloadFile(@NonNull MediaDownloadFile value) {
            // Lazy creation keeps components without downloads from allocating a list.
            if (mDownloadFiles == null) mDownloadFiles = new ArrayList<>();
            mDownloadFiles.add(value);
        }
        @Nullable
        public String getShareUrl() { return mShareUrl; }
        public void setShareUrl(@NonNull String mShareUrl) { this.mShareUrl = mShareUrl; }
        @Nullable
        public String getStreamingUrl() { return mStreamingUrl; }
        public void setStreamingUrl(@NonNull String mStreamingUrl) { this.mStreamingUrl = mStreamingUrl; }
        public void setLanguageId(int value) { mLanguageId = value; }
        public int getLengthInMilliseconds() { return mLengthInMilliseconds; }
        public void setLengthInMilliseconds(int value) { mLengthInMilliseconds = value; }
    }

    /**
     * Define the "MediaLanguage" details.
     */
    @SuppressWarnings("unused")
    public static class MediaLanguage {
        /**
         * Filled by decodeMediaLanguage; only the id and name have getters.
         */
        private int mLanguageId;
        private String mName;
        private String mIso3;
        /**
         * Taken from counts.speakerCount.value in the reply.
         */
        private int mSpeakerCount;
        private String mNameNative;
        private String mMetadataLanguageTag;

        public int getLanguageId() { return mLanguageId; }
        public void setLanguageId(int value) { mLanguageId = value; }
        @NonNull
        public String getName() { return mName; }
        public void setName(@NonNull String value) { mName = value; }
        public void setIso3(@NonNull String value) { mIso3 = value; }
        public void setSpeakerCount(int value) { mSpeakerCount = value; }
        public void setNameNative(@NonNull String value) { mNameNative = value; }
        public void setMetadataLanguageTag(@NonNull String value) { mMetadataLanguageTag = value; }
    }

    /**
     * Make the Arclight URL
     */
    private static class URLCreator {
        /**
         * Used for one URL: construct, call setCommand, optionally addParam, then compose().
         */
        private final ServerInfo mServerInfo;
        private String mCommand;
        /**
         * A Bundle keeps one value per key, so addParam with an existing key replaces it;
         * parameter order in the URL follows the Bundle's key iteration, which this code does not
         * control.
         */
        private Bundle mParams;

        /**
         * Every URL built here carries apiKey and metadataLanguageTags before any request-specific
         * parameters are added.
         */
        public URLCreator(@NonNull ServerInfo serverInfo) {
            // Must be assigned before makeMetadataLanguageTagsParam runs below, because that
            // method reads the language code from it.
            mServerInfo = serverInfo;
            // define standard parameters
            mParams = new Bundle();
            // apiKey
            mParams.putString("apiKey", mServerInfo.getApiKey());
            // language list
            mParams.putString("metadataLanguageTags", makeMetadataLanguageTagsParam());
        }

        /**
         * Must be called before compose(); otherwise StringBuilder appends the text "null" in
         * place of the command.
         */
        public void setCommand(@NonNull String value) {
            mCommand = value;
        }

        /**
         * Values are stored as given and later appended without percent-encoding.
         */
        public void addParam(@NonNull String key, @NonNull String value) { mParams.putString(key, value); }

        /**
         * Returns the metadata language tag list: the app language (if not English) followed by "en"
         */
        @NonNull
        private String makeMetadataLanguageTagsParam() {
            // Examples: "" or "en" give "en"; "fr" gives "fr,en"; "in" gives "id,en". English is
            // always the final fallback tag.
            if (mServerInfo.getLanguageCode().equals("") || mServerInfo.getLanguageCode().equals("en")) return "en";
            else {
                String currentLanguageTag = mServerInfo.getLanguageCode();
                // The code "in" is rewritten to "id" before the list is built; every other code
                // passes through unchanged.
                if (currentLanguageTag.equals("in")) currentLanguageTag = "id";
                return currentLanguageTag + ",en";
            }
        }

        @NonNull
        public String compose() {
            // build it
            StringBuilder url = new StringBuilder();
            // Pieces are joined with no separators added; e.g. endpoint "E/", version "V/" and
            // command "C" give "E/V/C".
            url.append(mServerInfo.getEndPointURL());
            if (mServerInfo.getEndPointVersion() != null) {
                url.append(mServerInfo.getEndPointVersion());
            }
            url.append(mCommand);

            // loop through the parameters
            if (mParams != null && !mParams.isEmpty()) {
                // The constructor always adds two parameters, so this branch always runs for URLs
                // built by this class.
                int index = 0;
                for (String stringKey : mParams.keySet()) {
                    // The first parameter is prefixed with '?' and each later one with '&'; e.g.
                    // apiKey K and metadataLanguageTags en give
                    // "?apiKey=K&metadataLanguageTags=en", possibly in the other order.
                    url.append((index++ == 0) ? '?' : '&')
                            .append(stringKey)
                            .append('=')
                            .append(mParams.get(stringKey).toString());
                }
            }

            // return it
            return url.toString();
        }
    }
}
