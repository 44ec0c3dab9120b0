/*
 * Builds DBP v4 request URLs and turns their JSON replies into objects; it sends no requests
 * itself. Every URL generator passes through request, which adds the fixed base address and then
 * the key and v=4 through appendKeyAndVersionToMediaPath, the same step callers apply to returned
 * media paths. The public decoders parse the reply and read its "data" member. For lists they
 * build one object per element, mostly through the private decoding methods, so a missing required
 * field surfaces as a JSONException from the public call. All members are static and keep no state
 * between calls.
 */
package net.landerio.fivefish.common.digitalbibleplatform;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Digital Bible Platform API Version 4
 *
 * A Bible (e.g. "ENGKJV") has filesets: one per text, audio or video edition and testament. Books,
 * verses and media paths are read per fileset. Every response carries its payload under "data".
 * Verses, verse starts, audio paths and books are returned in the DbpAPI (v2) types, so callers
 * treat both versions alike.
 */
public final class DbpV4API {

    /**
     * Appended as the key parameter to every request URL and, through
     * appendKeyAndVersionToMediaPath, to media paths.
     */
    private static final String DBP_API_KEY = "YOUR_DBP_API_KEY";

    /**
     * One fileset of a Bible. type is for example "text_plain", "audio", "audio_drama" or
     * "video_stream"; size is "OT", "NT", "C" (complete) or a partial size such as "NTP".
     */
    public static class DbpFileset {
        private String id;
        private String type;
        private String size;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }
    }

    /**
     * A Bible as returned by bibles/{bible_id}. The font fields stay null when the Bible names no
     * font.
     */
    public static class DbpBible {
        /**
         * Filled from the response's "abbr" field, not from the id the Bible was requested by.
         */
        private String bibleId;
        private String name;
        private String languageName;
        /**
         * Holds the filesets of all buckets in one flat list. After decodeBibleResponse it is
         * empty, not null, when the filesets object has no buckets.
         */
        private ArrayList<DbpFileset> filesets;
        /**
         * decodeBibleResponse sets the three font fields together, and only for a font with a ttf
         * file, so if one of them is null there, all of them are.
         */
        private String fontName;
        private String fontBaseUrl;
        private String fontFileName;

        public String getBibleId() {
            return bibleId;
        }

        public void setBibleId(String bibleId) {
            this.bibleId = bibleId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLanguageName() {
            return languageName;
        }

        public void setLanguageName(String languageName) {
            this.languageName = languageName;
        }

        public ArrayList<DbpFileset> getFilesets() {
            return filesets;
        }

        public void setFilesets(ArrayList<DbpFileset> filesets) {
            this.filesets = filesets;
        }

        public String getFontName() {
            return fontName;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public String getFontBaseUrl() {
            return fontBaseUrl;
        }

        public void setFontBaseUrl(String fontBaseUrl) {
            this.fontBaseUrl = fontBaseUrl;
        }

        public String getFontFileName() {
            return fontFileName;
        }

        public void setFontFileName(String fontFileName) {
            this.fontFileName = fontFileName;
        }
    }

    /**
     * One passage of a video fileset. A chapter end of 0 means the passage ends in its start
     * chapter. The path needs appendKeyAndVersionToMediaPath before it is played.
     */
    public static class DbpVideoPassage {
        private String bookId;
        private String bookName;
        /**
         * Read with getInt, so a missing or non-numeric chapter_start makes decoding fail rather
         * than default.
         */
        private int chapterStart;
        private int chapterEnd;
        /**
         * Verse bounds are kept as the strings the response gives.
         */
        private String verseStart;
        private String verseEnd;
        private String path;
        private String thumbnail;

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

        public int getChapterStart() {
            return chapterStart;
        }

        public void setChapterStart(int chapterStart) {
            this.chapterStart = chapterStart;
        }

        public int getChapterEnd() {
            return chapterEnd;
        }

        public void setChapterEnd(int chapterEnd) {
            this.chapterEnd = chapterEnd;
        }

        public String getVerseStart() {
            return verseStart;
        }

        public void setVerseStart(String verseStart) {
            this.verseStart = verseStart;
        }

        public String getVerseEnd() {
            return verseEnd;
        }

        public void setVerseEnd(String verseEnd) {
            this.verseEnd = verseEnd;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    /**
     * A request URL: the base address, then the command, then the key and v=4 that every request
     * carries.
     */
    private static String request(String command) {
        return appendKeyAndVersionToMediaPath("https://4.dbt.io/api/" + command);
    }

    /***********************************************************************************************
     * Request URL Generators
     **********************************************************************************************/

    public static String getBible(String bibleId) {
        return request("bibles/" + bibleId);
    }

    public static String getBibleBooks(String bibleId) {
        // The reply lists each book with its chapter numbers and is read by decodeBooksResponse.
        return request("bibles/" + bibleId + "/book");
    }

    /**
     * The content of a fileset: bibles/filesets/{id} for all of it, or
     * bibles/filesets/{id}/{book}/{chapter} for one chapter. The chapter is only added with a
     * book.
     */
    private static String getFilesetContent(String filesetId, String bookId, Integer chapterNumber) {
        String command = "bibles/filesets/" + filesetId;
        // Example: ("F1", "GEN", 3) gives bibles/filesets/F1/GEN/3, ("F1", "GEN", null) gives
        // bibles/filesets/F1/GEN, and ("F1", null, 3) drops the chapter and gives
        // bibles/filesets/F1.
        if (bookId != null) {
            command += "/" + bookId;
            if (chapterNumber != null)
                command += "/" + chapterNumber.toString();
        }
        return request(command);
    }

    /**
     * With a null book and chapter, the verses of the whole text fileset.
     */
    public static String getTextVerses(String textFilesetId, String bookId, Integer chapterNumber) {
        // The reply is read by decodeTextVersesResponse.
        return getFilesetContent(textFilesetId, bookId, chapterNumber);
    }

    /**
     * With a null book and chapter, the paths of every chapter of the audio fileset.
     */
    public static String getAudioPaths(String audioFilesetId, String bookId, Integer chapterNumber) {
        // The reply is read by decodeAudioPathsResponse.
        return getFilesetContent(audioFilesetId, bookId, chapterNumber);
    }

    public static String getVideoPassages(String videoFilesetId) {
        // Video passages are only asked for per whole fileset; this class has no book or chapter
        // form for them.
        return getFilesetContent(videoFilesetId, null, null);
    }

    /**
     * A null chapterNumber throws NullPointerException at toString(), and null ids are written
     * into the URL as "null".
     */
    public static String getAudioVerseStarts(String audioFilesetId, String bookId, Integer chapterNumber) {
        // All three arguments are required, as in DbpAPI.
        return request("timestamps/" + audioFilesetId + "/" + bookId + "/" + chapterNumber.toString());
    }

    public static String getCopyright(String filesetId) {
        // The reply is read by decodeCopyrightResponse.
        return request("bibles/filesets/" + filesetId + "/copyright");
    }

    /**
     * Media paths are served only with the key and version, e.g. "https://host/a.m3u8" becomes
     * "https://host/a.m3u8?key=...&v=4", and "https://host/a?x=1" gets "&key=...&v=4".
     */
    public static String appendKeyAndVersionToMediaPath(String path) {
        // No check is made for an existing key, so each call appends key and v again; request()
        // applies it once to request URLs.
        return path + (path.contains("?") ? "&" : "?") + "key=" + DBP_API_KEY + "&v=4";
    }

    /***********************************************************************************************
     * Response JSON Decoders
     **********************************************************************************************/

    public static DbpBible decodeBibleResponse(String response) throws JSONException {
        // Throws JSONException if the body is not an object or lacks data, abbr, name, language or
        // filesets.
        JSONObject data = new JSONObject(response).getJSONObject("data");
        DbpBible result = new DbpBible();
        result.setBibleId(data.getString("abbr"));
        result.setName(data.getString("name"));
        result.setLanguageName(data.getString("language"));

        // Filesets are grouped by the bucket that holds them; every bucket is read.
        ArrayList<DbpFileset> filesets = new ArrayList<>();
        JSONObject buckets = data.getJSONObject("filesets");
        // names() is null for an empty object, which the loop condition allows for, and each
        // bucket value must be an array of fileset objects. The list keeps the order names()
        // yields. BibleCommon's findFileset takes the first match, so this order decides between
        // several filesets of one type.
        JSONArray bucketNames = buckets.names();
        for (int i = 0; bucketNames != null && i < bucketNames.length(); i++) {
            JSONArray bucket = buckets.getJSONArray(bucketNames.getString(i));
            // A bucket entry that is not an object, or a fileset missing a field, throws and fails
            // the whole decode.
            for (int j = 0; j < bucket.length(); j++)
                filesets.add(decodeFileset(bucket.getJSONObject(j)));
        }
        result.setFilesets(filesets);

        // Same font shape as DbpAPI's volumes: only a ttf file counts.
        if (data.has("font") && !data.isNull("font")) {
            JSONObject jsonFont = data.getJSONObject("font");
            JSONObject jsonFiles = jsonFont.getJSONObject("files");
            // Without a ttf entry none of name, base URL or file name is set, even when the font
            // names them.
            if (jsonFiles.has("ttf")) {
                result.setFontFileName(jsonFiles.getString("ttf"));
                result.setFontName(jsonFont.getString("name"));
                result.setFontBaseUrl(jsonFont.getString("base_url"));
            }
        }
        return result;
    }

    public static ArrayList<DbpAPI.DbpBook> decodeBooksResponse(String response) throws JSONException {
        // Books keep the order of the data array.
        JSONArray responseArray = new JSONObject(response).getJSONArray("data");
        ArrayList<DbpAPI.DbpBook> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeBook(responseArray.getJSONObject(i)));
        return result;
    }

    public static ArrayList<DbpAPI.DbpVerse> decodeTextVersesResponse(String response) throws JSONException {
        // Parses the string and goes through the JSONObject overload, so both read data the same
        // way.
        return decodeTextVersesResponse(new JSONObject(response));
    }

    public static ArrayList<DbpAPI.DbpVerse> decodeTextVersesResponse(JSONObject response) throws JSONException {
        // An empty data array gives an empty list; a missing one throws JSONException.
        JSONArray responseArray = response.getJSONArray("data");
        ArrayList<DbpAPI.DbpVerse> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeTextVerse(responseArray.getJSONObject(i)));
        return result;
    }

    public static ArrayList<DbpAPI.DbpVerseStart> decodeAudioVerseStartsResponse(String response) throws JSONException {
        JSONArray responseArray = new JSONObject(response).getJSONArray("data");
        // One verse start per element, in the order served and unsorted, while
        // BibleChapter.getVerseIdFromAudioPosition expects them ascending.
        ArrayList<DbpAPI.DbpVerseStart> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeAudioVerseStart(responseArray.getJSONObject(i)));
        return result;
    }

    /**
     * Keyed like DbpAPI.decodeAudioPathsResponse: "<book_id>|<chapter_start>".
     */
    public static HashMap<String, DbpAPI.DbpAudioPath> decodeAudioPathsResponse(String response) throws JSONException {
        JSONArray responseArray = new JSONObject(response).getJSONArray("data");
        // Sized for one entry per element; an element whose book and chapter repeat an earlier one
        // replaces it.
        HashMap<String, DbpAPI.DbpAudioPath> result = new HashMap<>(responseArray.length());
        for (int i = 0; i < responseArray.length(); i++) {
            JSONObject responseObject = responseArray.getJSONObject(i);
            DbpAPI.DbpAudioPath audioPath = new DbpAPI.DbpAudioPath();
            audioPath.setBookId(responseObject.getString("book_id"));
            audioPath.setChapterId(responseObject.getString("chapter_start"));
            audioPath.setPath(responseObject.getString("path"));
            // Example: book_id "GEN" with chapter_start "1" is stored under "GEN|1", the key
            // BibleCommon looks chapters up by.
            result.put(audioPath.getBookId() + "|" + audioPath.getChapterId(), audioPath);
        }
        return result;
    }

    public static ArrayList<DbpVideoPassage> decodeVideoPassagesResponse(String response) throws JSONException {
        // Passages keep the order served, which BibleCommon uses to group consecutive passages of
        // a book.
        JSONArray responseArray = new JSONObject(response).getJSONArray("data");
        ArrayList<DbpVideoPassage> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++)
            result.add(decodeVideoPassage(responseArray.getJSONObject(i)));
        return result;
    }

    /**
     * The copyright statement goes into the mark, as DbpAPI's metadata has it, and every
     * organization named is kept.
     */
    public static DbpAPI.DbpMetadata decodeCopyrightResponse(String response) throws JSONException {
        JSONObject data = new JSONObject(response).getJSONObject("data");
        DbpAPI.DbpMetadata result = new DbpAPI.DbpMetadata();
        result.setDamId(data.getString("id"));
        result.setMark(data.getString("copyright"));
        ArrayList<DbpAPI.DbpOrganization> organizations = new ArrayList<>();
        JSONArray jsonOrganizations = data.getJSONArray("organizations");
        for (int i = 0; i < jsonOrganizations.length(); i++) {
            JSONObject jsonOrganization = jsonOrganizations.getJSONObject(i);
            DbpAPI.DbpOrganization organization = new DbpAPI.DbpOrganization();
            organization.setId(jsonOrganization.getString("id"));
            organization.setName(jsonOrganization.getString("name"));
            organization.setRole(jsonOrganization.getString("role"));
            // A missing or JSON-null url leaves the organization's URL unset; id, name and role
            // are required.
            if (jsonOrganization.has("url") && !jsonOrganization.isNull("url"))
                organization.setUrl(jsonOrganization.getString("url"));
            organizations.add(organization);
        }
        result.setOrganizations(organizations);
        return result;
    }

    /***********************************************************************************************
     * Decoding Methods
     **********************************************************************************************/

    private static DbpFileset decodeFileset(JSONObject responseObject) throws JSONException {
        DbpFileset result = new DbpFileset();
        // All three fields are required; a fileset missing one fails the whole Bible decode.
        result.setId(responseObject.getString("id"));
        result.setType(responseObject.getString("type"));
        result.setSize(responseObject.getString("size"));
        return result;
    }

    private static DbpAPI.DbpBook decodeBook(JSONObject responseObject) throws JSONException {
        DbpAPI.DbpBook result = new DbpAPI.DbpBook();
        result.setBookId(responseObject.getString("book_id"));
        result.setBookName(responseObject.getString("name"));
        // book_order is kept as a string in the book's sequence field.
        result.setBookSeq(responseObject.getString("book_order"));
        // v4 lists the chapter numbers, which need not start at 1 or run without gaps.
        JSONArray jsonChapters = responseObject.getJSONArray("chapters");
        ArrayList<Integer> chapterNumbers = new ArrayList<>();
        for (int i = 0; i < jsonChapters.length(); i++)
            chapterNumbers.add(jsonChapters.getInt(i));
        result.setChapterNumbers(chapterNumbers);
        // Example: chapters [2, 3, 5] give 3 chapters starting at 2. An empty list gives 0
        // chapters, with 1 as the first chapter number.
        result.setNumberOfChapters(chapterNumbers.size());
        result.setFirstChapterNumber(chapterNumbers.isEmpty() ? 1 : chapterNumbers.get(0));
        return result;
    }

    private static DbpAPI.DbpVerse decodeTextVerse(JSONObject responseObject) throws JSONException {
        DbpAPI.DbpVerse result = new DbpAPI.DbpVerse();
        result.setBookId(responseObject.getString("book_id"));
        result.setBookName(responseObject.getString("book_name"));
        // The chapter is stored as a string id, and the verse id is the row's verse_start.
        result.setChapterId(responseObject.getString("chapter"));
        result.setVerseId(responseObject.getString("verse_start"));
        result.setVerseText(responseObject.getString("verse_text"));
        return result;
    }

    private static DbpAPI.DbpVerseStart decodeAudioVerseStart(JSONObject responseObject) throws JSONException {
        DbpAPI.DbpVerseStart result = new DbpAPI.DbpVerseStart();
        result.setVerseId(responseObject.getString("verse_start"));
        // The timestamp is read as a double and narrowed to float.
        result.setVerseStart((float) responseObject.getDouble("timestamp"));
        return result;
    }

    private static DbpVideoPassage decodeVideoPassage(JSONObject responseObject) throws JSONException {
        DbpVideoPassage result = new DbpVideoPassage();
        result.setBookId(responseObject.getString("book_id"));
        result.setBookName(responseObject.getString("book_name"));
        result.setChapterStart(responseObject.getInt("chapter_start"));
        // A passage inside one chapter has a null chapter_end, which becomes 0.
        result.setChapterEnd(responseObject.optInt("chapter_end", 0));
        // verse_start, verse_end, path and thumbnail are required, unlike chapter_end.
        result.setVerseStart(responseObject.getString("verse_start"));
        result.setVerseEnd(responseObject.getString("verse_end"));
        result.setPath(responseObject.getString("path"));
        result.setThumbnail(responseObject.getString("thumbnail"));
        return result;
    }
}
