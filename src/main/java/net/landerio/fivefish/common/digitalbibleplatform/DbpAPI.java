/*
 * Builds request URLs for version 2 of the Digital Bible Platform web API and turns its JSON array
 * responses into plain Java holder objects. A caller takes a URL from one of the static generators
 * such as getBooks or getVolumes, fetches it elsewhere, and passes the body text to the matching
 * decodeXxxResponse method. Each response decoder parses a top-level JSONArray and hands every
 * element to a private single-object decoder, which copies named fields into a new holder through
 * its setters. The nested classes carry no shared state. The one derived link between them is the
 * seventh dam id character: decodeVolume reads it to choose a collection, and DbpBook.getDamIdRoot
 * appends it when it is missing.
 */
package net.landerio.fivefish.common.digitalbibleplatform;

import android.os.Bundle;
import android.util.Log;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Digital Bible Platform API Version 2
 */
public final class DbpAPI {

    /**
     * Tag passed to Log.w when decodeVolume meets a dam id collection character it does not map.
     */
    private static final String LOG_TAG = "DbpAPI";

    /**
     * Where audio files are served from, filled by decodeAudioLocation from one element of an
     * audio/location response.
     */
    public static class DbpAudioLocation {
        private String protocol;
        private String server;
        private String rootPath;
        private String cdn;

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public void setRootPath(String rootPath) {
            this.rootPath = rootPath;
        }

        public void setCdn(String cdn) {
            this.cdn = cdn;
        }

        /**
         * Joins server and rootPath with no separator and no protocol, so server "s" and rootPath
         * "/r" give "s/r". The protocol and cdn fields do not take part in the result.
         */
        public String getBaseUrl() {
            // TODO: Handle if we need to use the cdn one?
            return this.server + this.rootPath;
        }
    }

    /**
     * One audio file entry from an audio/path response. decodeAudioPathsResponse keys it by book
     * and chapter id.
     */
    public static class DbpAudioPath {
        String bookId;
        String chapterId;
        String path;

        public String getBookId() {
            return bookId;
        }

        public void setBookId(String bookId) {
            this.bookId = bookId;
        }

        public String getChapterId() {
            return chapterId;
        }

        public void setChapterId(String chapterId) {
            this.chapterId = chapterId;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Start position of one verse inside a chapter's audio, as given by the verse_start field of
     * an audio/versestart response.
     */
    public static class DbpVerseStart {
        private String verseId;
        private float verseStart;

        public String getVerseId() {
            return verseId;
        }

        public void setVerseId(String verseId) {
            this.verseId = verseId;
        }

        public float getVerseStart() {
            return verseStart;
        }

        public void setVerseStart(float verseStart) {
            this.verseStart = verseStart;
        }
    }

    /**
     * One book of a text volume, built by decodeBook. Its chapter list string and its
     * testament-specific dam id are derived on demand rather than stored.
     */
    public static class DbpBook {
        private String bookId;
        private String bookName;
        private String bookSeq;
        private int numberOfChapters;
        /**
         * Holds the dam_id text from the book response. getDamIdRoot may lengthen it in place.
         */
        private String damIdRoot;
        private String filesetText;
        /**
         * decodeBook always sets this to 1, and generateChapterNumberString counts up from it.
         */
        private int firstChapterNumber;
        /**
         * decodeBook never fills this, so it stays null unless a caller calls setChapterNumbers.
         */
        private ArrayList<Integer> chapterNumbers;

        /**
         * Picks one of two id lists by case. If bookId reads the same after upper-casing (for
         * example "1CO"), only the three-letter upper-case codes are checked. Any other id (for
         * example "1Cor") is matched only against the mixed-case list. An id in neither list, or
         * in the list for the other case, returns false, so the book counts as Old Testament.
         */
        public boolean isNtBook() {
            // Use the book code to make the decision
            if (this.bookId.toUpperCase().equals(this.bookId))
                return (
                               this.bookId.equals("MAT") ||
                                       this.bookId.equals("MRK") ||
                                       this.bookId.equals("LUK") ||
                                       this.bookId.equals("JHN") ||
                                       this.bookId.equals("ACT") ||
                                       this.bookId.equals("ROM") ||
                                       this.bookId.equals("1CO") ||
                                       this.bookId.equals("2CO") ||
                                       this.bookId.equals("GAL") ||
                                       this.bookId.equals("EPH") ||
                                       this.bookId.equals("PHP") ||
                                       this.bookId.equals("COL") ||
                                       this.bookId.equals("1TH") ||
                                       this.bookId.equals("2TH") ||
                                       this.bookId.equals("1TI") ||
                                       this.bookId.equals("2TI") ||
                                       this.bookId.equals("TIT") ||
                                       this.bookId.equals("PHM") ||
                                       this.bookId.equals("HEB") ||
                                       this.bookId.equals("JAS") ||
                                       this.bookId.equals("1PE") ||
                                       this.bookId.equals("2PE") ||
                                       this.bookId.equals("1JN") ||
                                       this.bookId.equals("2JN") ||
                                       this.bookId.equals("3JN") ||
                                       this.bookId.equals("JUD") ||
                                       this.bookId.equals("REV")
                       );
            // TODO: Preferably not have mixed case
            return (
                           this.bookId.equals("Matt") ||
                                   this.bookId.equals("Mark") ||
                                   this.bookId.equals("Luke") ||
                                   this.bookId.equals("John") ||
                                   this.bookId.equals("Acts") ||
                                   this.bookId.equals("Rom") ||
                                   this.bookId.equals("1Cor") ||
                                   this.bookId.equals("2Cor") ||
                                   this.bookId.equals("Gal") ||
                                   this.bookId.equals("Eph") ||
                                   this.bookId.equals("Phil") ||
                                   this.bookId.equals("Col") ||
                                   this.bookId.equals("1Thess") ||
                                   this.bookId.equals("2Thess") ||
                                   this.bookId.equals("1Tim") ||
                                   this.bookId.equals("2Tim") ||
                                   this.bookId.equals("Titus") ||
                                   this.bookId.equals("Phlm") ||
                                   this.bookId.equals("Heb") ||
                                   this.bookId.equals("Jas") ||
                                   this.bookId.equals("1Pet") ||
                                   this.bookId.equals("2Pet") ||
                                   this.bookId.equals("1John") ||
                                   this.bookId.equals("2John") ||
                                   this.bookId.equals("3John") ||
                                   this.bookId.equals("Jude") ||
                                   this.bookId.equals("Rev")
            );
        }

        /**
         * Lengthens a six-character root to seven by adding the testament letter, "N" when
         * isNtBook is true and "O" otherwise. Because the field itself is overwritten, later calls
         * see length 7 and return it unchanged. For example "ABCDEF" with bookId "MAT" becomes
         * "ABCDEFN". Roots of any other length are returned as they are.
         */
        public String getDamIdRoot() {
            // Only a root exactly six characters long lacks the collection character that
            // decodeVolume reads at index 6.
            if (this.damIdRoot.length() == 6) {
                if (isNtBook())
                    damIdRoot = damIdRoot + "N";
                else
                    damIdRoot = damIdRoot + "O";
            }
            return damIdRoot;
        }

        public void setDamIdRoot(String damIdRoot) {
            this.damIdRoot = damIdRoot;
        }

        public void setFilesetText(String filesetText) {
            this.filesetText = filesetText;
        }
        public String getBookId() {
            return bookId;
        }

        public void setBookId(String bookId) {
            this.bookId = bookId;
        }

        public String getBookName() {
            return bookName;
        }

        public void setBookName(String bookName) {
            this.bookName = bookName;
        }

        public int getNumberOfChapters() {
            return numberOfChapters;
        }

        public void setNumberOfChapters(int numberOfChapters) {
            this.numberOfChapters = numberOfChapters;
        }

        public void setFirstChapterNumber(int firstChapterNumber) {
            this.firstChapterNumber = firstChapterNumber;
        }

        public String getBookSeq() {
            return bookSeq;
        }

        public void setBookSeq(String bookSeq) {
            this.bookSeq = bookSeq;
        }

        public ArrayList<Integer> getChapterNumbers() {
            return chapterNumbers;
        }

        public void setChapterNumbers(ArrayList<Integer> chapterNumbers) {
            this.chapterNumbers = chapterNumbers;
        }

        // Generates a comma separated list of chapter numbers, starting at the first chapter number.
        // TODO: Need to be careful of chapters that start at 0
        public String generateChapterNumberString() {
            // With firstChapterNumber 1 and numberOfChapters 3 the loop gives "1,2,3". With zero
            // chapters it returns an empty string.
            StringBuilder sb = new StringBuilder();
            int chapterNumber = this.firstChapterNumber;
            for (int i = 0; i < this.numberOfChapters; ++i) {
                // A comma goes in only once something has been appended, so no leading separator
                // appears.
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(Integer.toString(chapterNumber));
                chapterNumber = chapterNumber + 1;
            }
            return sb.toString();
        }
    }

    /**
     * One language entry from a library/language response. The ISO code is stored but has no
     * getter.
     */
    public static class DbpLanguage {
        private String languageName;
        private String languageIso;
        private String englishName;

        public String getLanguageName() {
            return languageName;
        }

        public void setLanguageName(String languageName) {
            this.languageName = languageName;
        }

        public String getEnglishName() {
            return englishName;
        }

        public void setEnglishName(String englishName) {
            this.englishName = englishName;
        }

        public void setLanguageIso(String languageIso) {
            this.languageIso = languageIso;
        }
    }

    /**
     * One version entry from a library/version response. decodeLibraryVersion trims all three
     * strings before storing them.
     */
    public static class DbpLibraryVersion {
        private String versionCode;
        private String versionEnglish;
        private String versionName;

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public void setVersionEnglish(String versionEnglish) {
            this.versionEnglish = versionEnglish;
        }
    }

    public static class DbpMetadata {
        private String mDamId;
        private String mMark;
        private String mFontCopyright;
        private String mFontCopyrightUrl;
        /**
         * Holds only organizations whose role is holder or licensor, because decodeOrganizations
         * filters out the rest.
         */
        private ArrayList<DbpOrganization> mOrganizations;

        public void setFontCopyrightUrl(String fontCopyrightUrl) {
            mFontCopyrightUrl = fontCopyrightUrl;
        }

        public void setDamId(String damId) { mDamId = damId; }

        public String getMark() {
            return mMark;
        }

        public void setMark(String mark) {
            mMark = mark;
        }

        public String getFontCopyright() {
            return mFontCopyright;
        }

        public void setFontCopyright(String fontCopyright) {
            mFontCopyright = fontCopyright;
        }

        public String getFontCopyrightUrl() {
            return mFontCopyrightUrl;
        }

        public ArrayList<DbpOrganization> getOrganizations() {
            return mOrganizations;
        }

        public void setOrganizations(ArrayList<DbpOrganization> organizations) {
            mOrganizations = organizations;
        }
    }

    /**
     * One organization attached to a metadata entry. mEnglishName is null when the response sent a
     * JSON null for it.
     */
    public static class DbpOrganization {
        private String mId;
        private String mRole;
        private String mName;   // Is in a local specific language
        private String mEnglishName; // Might not always be present
        private String mUrl; // Optional

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public String getRole() { return mRole; }

        public void setRole(String role) { mRole = role; }

        public void setName(String name) { mName = name; }

        /**
         * Returns the local-language name unless the device's default locale language starts with
         * "en" and a non-empty English name exists. So under a "fr" locale the result is always
         * mName, and under "en" with mEnglishName null it falls back to mName.
         */
        public String getNameForLocale() {
            String result = mName;
            // Use the English version if the locale is English
            String localeLanguage = Locale.getDefault().getLanguage().toLowerCase();
            if (localeLanguage.startsWith("en")) {
                if (mEnglishName != null && mEnglishName.length() > 0)
                    result = mEnglishName;
            }
            return result;
        }

        public String getEnglishName() {
            return mEnglishName;
        }

        public void setEnglishName(String englishName) {
            mEnglishName = englishName;
        }

        public String getUrl() { return mUrl; }

        public void setUrl(String url) { mUrl = url; }
    }

    /**
     * One verse from a text/verse response, with its book, chapter and paragraph context. Chapter
     * title and paragraph number are stored but have no getters.
     */
    public static class DbpVerse {
        private String bookName;
        private String bookId;
        private String chapterId;
        private String chapterTitle;
        private String paragraphNumber;
        private String verseId;
        private String verseText;

        public String getBookName() {
            return bookName;
        }

        public void setBookName(String bookName) {
            this.bookName = bookName;
        }

        public String getBookId() {
            return bookId;
        }

        public void setBookId(String bookId) {
            this.bookId = bookId;
        }
        public String getChapterId() {
            return chapterId;
        }

        public void setChapterId(String chapterId) {
            this.chapterId = chapterId;
        }
        public void setChapterTitle(String chapterTitle) {
            this.chapterTitle = chapterTitle;
        }

        public void setParagraphNumber(String paragraphNumber) {
            this.paragraphNumber = paragraphNumber;
        }

        public String getVerseId() {
            return verseId;
        }

        public void setVerseId(String verseId) {
            this.verseId = verseId;
        }

        public String getVerseText() {
            return verseText;
        }

        public void setVerseText(String verseText) {
            this.verseText = verseText;
        }
    }

    /**
     * One volume (a text or audio edition) from a library/volume response. Collection fields are
     * derived in decodeVolume, and font fields are set only when the response supplies a ttf file.
     */
    public static class DbpVolume {
        private String damId;
        private String volumeName;
        private String languageCode;
        private String languageIso;
        private String versionCode;
        private String media; // For example: audio, text, video, etc.
        private String mediaType; // Mp3, etc.
        private String mCollectionCode;
        private String mCollectionName;
        private String mFontName;
        private String mFontBaseUrl;
        private String mFontFileName;

        public String getDamId() {
            return damId;
        }

        public void setDamId(String damId) {
            this.damId = damId;
        }

        public String getVolumeName() {
            return volumeName;
        }

        public void setVolumeName(String volumeName) {
            // HtmlCompat.fromHtml turns entities and tags into plain text, so an entity in the
            // name is stored as its character. A null name would reach fromHtml unchecked.
            this.volumeName = HtmlCompat.fromHtml(volumeName, 0).toString();
        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }

        public void setLanguageIso(String languageIso) { this.languageIso = languageIso; }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public String getMedia() {
            return media;
        }

        public void setMedia(String media) {
            this.media = media;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getCollectionCode() {
            return mCollectionCode;
        }

        public void setCollectionCode(String collectionCode) {
            mCollectionCode = collectionCode;
        }

        public String getCollectionName() {
            return mCollectionName;
        }

        public void setCollectionName(String collectionName) {
            mCollectionName = collectionName;
        }

        public String getFontName() {
            return mFontName;
        }

        public void setFontName(String fontName) {
            mFontName = fontName;
        }

        public String getFontBaseUrl() {
            return mFontBaseUrl;
        }

        public void setFontBaseUrl(String fontBaseUrl) {
            mFontBaseUrl = fontBaseUrl;
        }

        public String getFontFileName() {
            return mFontFileName;
        }

        public void setFontFileName(String fontFileName) {
            mFontFileName = fontFileName;
        }
    }

    /**
     * Accumulates a command path and query parameters for one request. Every instance starts with
     * the key and API version parameters, so each generated URL carries them.
     */
    private static class URLCreator {

        private String mCommand;
        private Bundle mParams;

        /**
         * A fresh Bundle per instance keeps parameters from one request out of another.
         */
        public URLCreator() {
            mParams = new Bundle();
            // Added in the constructor so no generator can forget the credential or the version
            // parameter.
            addParam("key", "YOUR_DBP_API_KEY");
            addParam("v", "2");
        }

        public void setCommand(String command) {
            mCommand = command;
        }

        /**
         * Bundle.putString replaces any earlier value under the same name, so a repeated name
         * keeps only its last value.
         */
        public void addParam(String name, String value) {
            mParams.putString(name, value);
        }

        /**
         * Appends the command to the base address, then each parameter as key=value. The first one
         * is preceded by '?' and the rest by '&'. Values are appended exactly as stored. Parameter
         * order follows the Bundle's key set iteration, not the order of addParam calls.
         */
        public String compose() {
            StringBuilder sb = new StringBuilder();
            sb.append("https://dbt.io/");
            sb.append(mCommand);
            // The constructor always adds two parameters, so this branch runs for every URL built
            // here. The check only guards the empty case.
            if (mParams != null && !mParams.isEmpty()) {
                int i = 0;
                for (String key : mParams.keySet()) {
                    // The counter i exists only to tell the first parameter, which gets '?', from
                    // the following ones.
                    sb.append(i == 0? '?' : '&');
                    sb.append(key);
                    sb.append('=');
                    sb.append(mParams.get(key).toString());
                    i++;
                }
            }

            return sb.toString();
        }
    }

    /***********************************************************************************************
     * Request URL Generators
     **********************************************************************************************/

    public static String getAudioLocations() {
        // Only the key and version parameters are sent, so the response lists every audio
        // location.
        URLCreator creator = new URLCreator();
        creator.setCommand("audio/location");
        return creator.compose();
    }

    /**
     * dam_id is always added, while book and chapter are optional filters. Leaving them null asks
     * for paths across the whole volume.
     */
    public static String getAudioPaths(String damId, String bookId, Integer chapterId) {
        URLCreator creator = new URLCreator();
        creator.setCommand("audio/path");
        creator.addParam("dam_id", damId);
        if (bookId != null)
            creator.addParam("book_id", bookId);
        if (chapterId != null) {
            creator.addParam("chapter_id", chapterId.toString());
        }
        return creator.compose();
    }

    /**
     * Unlike the other generators, all three parameters are sent unconditionally. The book id goes
     * out as osis_code and the chapter as chapter_number.
     */
    public static String getAudioVerseStarts(String audioDamId,
                                             String bookOsisId, Integer chapterNumber) {
        URLCreator creator = new URLCreator();
        creator.setCommand("audio/versestart");
        creator.addParam("dam_id", audioDamId);
        creator.addParam("osis_code", bookOsisId);
        // chapterNumber is converted without a null check, so callers must pass a non-null value.
        creator.addParam("chapter_number", chapterNumber.toString());
        return creator.compose();
    }

    /**
     * Asks for the books of one text volume. The response is meant for decodeBooksResponse.
     */
    public static String getBooks(String textVolumeDamId) {
        URLCreator creator = new URLCreator();
        creator.setCommand("library/book");
        creator.addParam("dam_id", textVolumeDamId);
        return creator.compose();
    }

    /**
     * A null code3 leaves out the filter, so the request covers all languages.
     */
    public static String getLanguages(String code3) {
        URLCreator creator = new URLCreator();
        creator.setCommand("library/language");
        if (code3 != null)
            creator.addParam("code", code3);
        return creator.compose();
    }

    /**
     * The languageCode argument is sent under the query name "name", and versionCode under "code".
     * Either may be null to drop that filter.
     */
    public static String getLibraryVersions(String languageCode, String versionCode) {
        URLCreator creator = new URLCreator();
        creator.setCommand("library/version");
        if (languageCode != null)
            creator.addParam("name", languageCode);
        if (versionCode != null)
            creator.addParam("code", versionCode);
        return creator.compose();
    }

    /**
     * A null damId sends the request with no dam_id filter.
     */
    public static String getMetadata(String damId) {
        URLCreator creator = new URLCreator();
        creator.setCommand("library/metadata");
        if (damId != null)
            creator.addParam("dam_id", damId);
        return creator.compose();
    }

    /**
     * Each argument is optional. bookName is sent under the book_id parameter and chapterId is
     * converted to decimal text.
     */
    public static String getTextVerses(String damId, String bookName,
                                       Integer chapterId) {
        URLCreator creator = new URLCreator();
        creator.setCommand("text/verse");
        if (damId != null)
            creator.addParam("dam_id", damId);
        if (bookName != null)
            creator.addParam("book_id", bookName);
        if (chapterId != null)
            creator.addParam("chapter_id", chapterId.toString());
        return creator.compose();
    }

    /**
     * Filters by version and language code when given. With both null only the key and version
     * parameters remain.
     */
    public static String getVolumes(String versionCode, String languageCode) {
        URLCreator creator = new URLCreator();
        creator.setCommand("library/volume");
        if (versionCode != null)
            creator.addParam("version_code", versionCode);
        if (languageCode != null)
            creator.addParam("language_code", languageCode);
        return creator.compose();
    }

    /***********************************************************************************************
     * Response JSON Decoders
     **********************************************************************************************/

    public static ArrayList<DbpAudioLocation> decodeAudioLocationsResponse(String response) throws JSONException {
        // Throws JSONException if the body is not a JSON array. An element that is not an object
        // fails the cast with ClassCastException.
        JSONArray responseArray = new JSONArray(response);
        ArrayList<DbpAudioLocation> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeAudioLocation((JSONObject) responseArray.get(i)));
        return result;
    }

    /**
     * Keys each path by book id, a "|" and chapter id, for example "GEN|1", so a caller can look
     * up one chapter directly. When two entries share a key, the later one replaces the earlier.
     */
    public static HashMap<String, DbpAudioPath> decodeAudioPathsResponse(String response) throws JSONException {
        JSONArray responseArray = new JSONArray(response);
        // The array length is used only as an initial capacity hint.
        HashMap<String, DbpAudioPath> result = new HashMap<String, DbpAudioPath>(responseArray.length());
        for (int i = 0; i < responseArray.length(); i++) {

            DbpAudioPath audioPath = decodeAudioPath((JSONObject) responseArray.get(i));
            // TODO:  Is there some chapter_id of zero?
            result.put(audioPath.getBookId() + "|" + audioPath.getChapterId(), audioPath);
        }
        return result;
    }

    /**
     * Keeps the response order of verse starts. Each element must carry verse_id and verse_start,
     * or JSONException is thrown.
     */
    public static ArrayList<DbpVerseStart> decodeAudioVerseStartsResponse(String response) throws JSONException {
        JSONArray responseArray = new JSONArray(response);
        ArrayList<DbpVerseStart> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeAudioVerseStart((JSONObject) responseArray.get(i)));
        return result;
    }

    /**
     * Produces one DbpBook per array element, in response order.
     */
    public static ArrayList<DbpBook> decodeBooksResponse(String response) throws JSONException {
        JSONArray responseArray = new JSONArray(response);
        ArrayList<DbpBook> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeBook((JSONObject) responseArray.get(i)));
        return result;
    }

    // Decoder for Languages
    public static ArrayList<DbpLanguage> decodeLanguagesResponse(String response) throws JSONException {
        // Each element must have language_name, language_iso and english_name, or decodeLanguage
        // throws.
        JSONArray responseArray = new JSONArray(response);
        ArrayList<DbpLanguage> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeLanguage((JSONObject) responseArray.get(i)));
        return result;
    }

    // Decoder for Library Versions
    public static ArrayList<DbpLibraryVersion> decodeLibraryVersionsResponse(String response) throws JSONException {
        // Builds one trimmed DbpLibraryVersion per array element.
        JSONArray responseArray = new JSONArray(response);
        ArrayList<DbpLibraryVersion> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeLibraryVersion((JSONObject) responseArray.get(i)));
        return result;
    }

    // Decoder for Metadata
    public static ArrayList<DbpMetadata> decodeMetadatasResponse(String response) throws JSONException {
        // Every metadata element must include an organization array, since decodeMetadata reads it
        // with getJSONArray.
        JSONArray responseArray = new JSONArray(response);
        ArrayList<DbpMetadata> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeMetadata((JSONObject) responseArray.get(i)));
        return result;
    }

    // Decoder for Text Verses
    public static ArrayList<DbpVerse> decodeTextVersesResponse(String response) throws JSONException {
        // Verses keep the order in which the response lists them.
        JSONArray responseArray = new JSONArray(response);
        ArrayList<DbpVerse> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeTextVerse((JSONObject) responseArray.get(i)));
        return result;
    }

    // Decoder for Volumes
    public static ArrayList<DbpVolume> decodeVolumesResponse(String response) throws JSONException {
        // A dam_id shorter than seven characters makes decodeVolume throw
        // StringIndexOutOfBoundsException, which stops the whole list.
        JSONArray responseArray = new JSONArray(response);
        ArrayList<DbpVolume> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeVolume((JSONObject)responseArray.get(i)));
        return result;
    }

    /***********************************************************************************************
     * Decoding Methods
     **********************************************************************************************/

    private static DbpAudioLocation decodeAudioLocation(JSONObject responseObject) throws JSONException {
        // Each of the four fields is required. getString throws JSONException when a key is
        // absent.
        DbpAudioLocation result = new DbpAudioLocation();
        result.setProtocol(responseObject.getString("protocol"));
        result.setServer(responseObject.getString("server"));
        result.setRootPath(responseObject.getString("root_path"));
        // The response key here is upper-case "CDN", unlike the snake_case keys around it.
        result.setCdn(responseObject.getString("CDN"));
        return result;
    }

    /**
     * chapter_id is kept as text. Together with book_id it forms the map key in
     * decodeAudioPathsResponse.
     */
    private static DbpAudioPath decodeAudioPath(JSONObject responseObject) throws JSONException {
        DbpAudioPath result = new DbpAudioPath();
        result.setBookId(responseObject.getString("book_id"));
        result.setChapterId(responseObject.getString("chapter_id"));
        result.setPath(responseObject.getString("path"));
        return result;
    }

    private static DbpVerseStart decodeAudioVerseStart(JSONObject responseObject) throws JSONException {
        DbpVerseStart result = new DbpVerseStart();
        result.setVerseId(responseObject.getString("verse_id"));
        // getDouble parses the value as a double, and the cast narrows it to float for storage.
        result.setVerseStart((float)responseObject.getDouble("verse_start"));
        return result;
    }

    /**
     * Required keys are book_id, book_name, number_of_chapters and dam_id. The chapter list stays
     * null and the fileset text stays unset.
     */
    private static DbpBook decodeBook(JSONObject responseObject) throws JSONException {
        DbpBook result = new DbpBook();
        result.setBookId(responseObject.getString("book_id"));
        // The book name goes through replaceHtmlEntities, so a name containing "&" is converted
        // from HTML while other names are kept verbatim.
        result.setBookName(replaceHtmlEntities(responseObject.getString("book_name")));
        // The chapter count is read as text and parsed. Non-numeric text throws
        // NumberFormatException rather than JSONException.
        result.setNumberOfChapters(Integer.parseInt(responseObject.getString("number_of_chapters")));
        // Stored raw here. getDamIdRoot adds the testament letter later if the value has six
        // characters.
        result.setDamIdRoot(responseObject.getString("dam_id"));
        // TODO: Need to see if there is an issue with chapters that start at 0
        result.setFirstChapterNumber(1);
        return result;
    }

    /**
     * Copies the three language strings without trimming or decoding.
     */
    private static DbpLanguage decodeLanguage(JSONObject responseObject) throws JSONException {
        DbpLanguage result = new DbpLanguage();
        result.setLanguageName(responseObject.getString("language_name"));
        result.setLanguageIso(responseObject.getString("language_iso"));
        result.setEnglishName(responseObject.getString("english_name"));
        return result;
    }

    /**
     * trim removes leading and trailing whitespace that the version strings may carry.
     */
    private static DbpLibraryVersion decodeLibraryVersion(JSONObject responseObject) throws JSONException {
        DbpLibraryVersion result = new DbpLibraryVersion();
        result.setVersionCode(responseObject.getString("version_code").trim());
        result.setVersionName(responseObject.getString("version_name").trim());
        result.setVersionEnglish(responseObject.getString("english_name").trim());
        return result;
    }

    /**
     * dam_id and mark are required. The two font fields are optional and stay null when absent,
     * JSON null or empty.
     */
    private static DbpMetadata decodeMetadata(JSONObject responseObject) throws JSONException {
        DbpMetadata result = new DbpMetadata();
        result.setDamId(responseObject.getString("dam_id"));
        result.setMark(responseObject.getString("mark"));
        // has and isNull are both checked because getString on a JSON null yields the text "null"
        // instead of throwing.
        if (responseObject.has("font_copyright") && !responseObject.isNull("font_copyright")) {
            String fontCopyright = responseObject.getString("font_copyright");
            if (fontCopyright.length() > 0)
                result.setFontCopyright(responseObject.getString("font_copyright"));
        }
        if (responseObject.has("font_url") && !responseObject.isNull("font_url")) {
            String fontCopyrightUrl = responseObject.getString("font_url");
            if (fontCopyrightUrl.length() > 0)
                result.setFontCopyrightUrl(responseObject.getString("font_url"));
        }
        // getJSONArray throws JSONException when the organization key is missing or is not an
        // array. Only holders and licensors are kept.
        result.setOrganizations(decodeOrganizations(responseObject.getJSONArray("organization")));
        return result;
    }

    /**
     * organization_id, organization, organization_english and organization_role are required. The
     * URL is optional.
     */
    private static DbpOrganization decodeOrganization(JSONObject jsonObject) throws JSONException {
        DbpOrganization result = new DbpOrganization();
        result.setId(jsonObject.getString("organization_id"));
        result.setName(jsonObject.getString("organization"));
        result.setEnglishName(jsonObject.getString("organization_english"));
        result.setRole(jsonObject.getString("organization_role"));

        // org.json's getString turns a JSON null into the text "null", so that text is mapped back
        // to a real null here. getNameForLocale then falls back to the local name.
        String englishName = result.getEnglishName();
        if (englishName.equals("null"))
            result.setEnglishName(null);

        // The URL is set only when the key exists, is not JSON null, and is not the literal text
        // "null". Otherwise mUrl stays null.
        if (jsonObject.has("organization_url") && !jsonObject.isNull("organization_url")) {
            Object urlValue = jsonObject.get("organization_url");
            if (!urlValue.equals("null")) {
                String url = jsonObject.getString("organization_url");
                result.setUrl(url);
            }
        }
        return result;
    }

    /**
     * Keeps organizations in response order and drops every role other than "holder" and
     * "licensor". The two checks exclude each other, so an organization is never added twice.
     */
    private static ArrayList<DbpOrganization> decodeOrganizations(JSONArray jsonArray) throws JSONException {
        ArrayList<DbpOrganization> result = new ArrayList<>();
        // getJSONObject throws JSONException if an element is not an object, and that aborts the
        // whole list.
        for (int i=0; i < jsonArray.length(); i++) {
            JSONObject jsonElement = jsonArray.getJSONObject(i);
            DbpOrganization org = decodeOrganization(jsonElement);
            // Keep holders
            if (org.getRole().equals("holder"))
                result.add(org);
            // and licensors
            if (org.getRole().equals("licensor"))
                result.add(org);
        }
        return result;
    }

    /**
     * Every field is required and copied verbatim. Verse text is not passed through HTML decoding
     * here.
     */
    private static DbpVerse decodeTextVerse(JSONObject responseObject) throws JSONException {
        DbpVerse result = new DbpVerse();
        result.setBookId(responseObject.getString("book_id"));
        result.setBookName(responseObject.getString("book_name"));
        result.setChapterId(responseObject.getString("chapter_id"));
        result.setChapterTitle(responseObject.getString("chapter_title"));
        result.setParagraphNumber(responseObject.getString("paragraph_number"));
        result.setVerseId(responseObject.getString("verse_id"));
        result.setVerseText(responseObject.getString("verse_text"));
        return result;
    }

    /**
     * Copies the direct fields, derives the collection from the dam id, and adds font details when
     * a ttf file is listed.
     */
    private static DbpVolume decodeVolume(JSONObject responseObject) throws JSONException {
        DbpVolume result = new DbpVolume();
        result.setDamId(responseObject.getString("dam_id"));
        result.setLanguageCode(responseObject.getString("language_code"));
        result.setLanguageIso(responseObject.getString("language_iso"));
        result.setVersionCode(responseObject.getString("version_code"));
        // setVolumeName runs the value through HtmlCompat.fromHtml before storing it.
        result.setVolumeName(responseObject.getString("volume_name"));
        result.setMedia(responseObject.getString("media"));
        result.setMediaType(responseObject.getString("media_type"));

        // Generate collectionCode and collectionName from dam id character 6,
        // falling back to the response values for unknown characters
        String collectionCode, collectionName;
        // Takes the seventh character (index 6). For a dam id "ABCDEFN" that is "N", which maps to
        // NT below. This is the same position DbpBook.getDamIdRoot fills.
        String collectionDamChar = responseObject.getString("dam_id").substring(6, 7);
        // Matching ignores case, so "o" and "O" both map to OT.
        if (collectionDamChar.equalsIgnoreCase("O")) {
            collectionCode = "OT";
            collectionName = "Old Testament";
        } else if (collectionDamChar.equalsIgnoreCase("N")) {
            collectionCode = "NT";
            collectionName = "New Testament";
        } else if (collectionDamChar.equalsIgnoreCase("S")) {
                // Stories and Scripture Portions (P) share the code "AL" and differ only in name.
                collectionCode = "AL";
                collectionName = "Stories";
        } else if (collectionDamChar.equalsIgnoreCase("C")) {
            collectionCode = "CM";
            collectionName = "Complete";
        } else if (collectionDamChar.equalsIgnoreCase("P")) {
            collectionCode = "AL";
            collectionName = "Scripture Portions";
        } else {
            // TODO: Complete Coverage mapping
            Log.w(LOG_TAG, "DBP Volume collection char = " + collectionDamChar + " was not handled");
            // For characters outside O, N, S, C and P, the response's own collection fields are
            // used. Both keys must then exist, or JSONException is thrown.
            collectionCode = responseObject.getString("collection_code");
            collectionName =  responseObject.getString("collection_name");
        }
        result.setCollectionCode(collectionCode);
        result.setCollectionName(collectionName);

        // Set font information
        if (responseObject.has("font") && !responseObject.isNull("font")) {
            // getJSONObject throws if font is present but is not an object.
            JSONObject jsonFont = responseObject.getJSONObject("font");
            if (jsonFont != null) {
                // A font object without "files" throws JSONException.
                JSONObject jsonFiles = jsonFont.getJSONObject("files");
                // Name, base URL and file name are set together only when a ttf entry exists.
                // Otherwise all three stay null.
                if (jsonFiles.has("ttf")) {
                    result.setFontFileName(jsonFiles.getString("ttf"));
                    result.setFontName(jsonFont.getString("name"));
                    result.setFontBaseUrl(jsonFont.getString("base_url"));
                }
            }
        }

        return result;
    }

    /**
     * Runs HtmlCompat.fromHtml only when the text contains "&", so a name with no entity skips the
     * HTML conversion and is returned as it came. For example "Song of Songs" is unchanged, while
     * "A &amp; B" becomes "A & B".
     */
    private static String replaceHtmlEntities(String in) {
        String out;
        // TODO: Use isTagNode?
        if (in.contains("&"))
            out = HtmlCompat.fromHtml(in, 0).toString();
        else
            out = in;
        return out;
    }
}
