/*
 * Builds request URLs for a Bible web API and decodes its JSON responses into plain data holders.
 * Each public URL method makes a fresh builder fixed to the API base address, sets a top-level
 * command, appends path segments in order, optionally adds a query parameter, and returns the
 * composed string; no request is sent here. The decode methods parse a response string, read its
 * "data" member as an array or an object, and pass each element to private per-item decoders that
 * fill the holder classes through their setters. Book decoding nests chapter decoding, which nests
 * time code decoding, while verse decoding splits an HTML content string into id and text pairs.
 * DblAPI's own methods are all static and keep no state between calls.
 */
package net.landerio.fivefish.common.digitalbiblelibrary;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DblAPI {
    /**
     * Used only by the chapter decoder to warn about chapter numbers it cannot read.
     */
    private static final String LOG_TAG = DblAPI.class.getSimpleName();

    // Builds request URLs of the form server + command[/component...][?key=value&...]
    private static class URLCreator {
        /**
         * Stays null until setCommand is called, so setCommand must come before any
         * addComponentToCommand call, or Java string concatenation turns the missing command into
         * the text "null".
         */
        private String mCommand;
        private String mServerUrl;
        /**
         * Keys are unique within the Bundle, so calling addParam twice with the same key keeps
         * only the last value.
         */
        private Bundle mParams;

        public URLCreator(String serverUrl) {
            this.mServerUrl = serverUrl;
            mParams = new Bundle();
        }

        public void setCommand(String command) {
            this.mCommand = command;
        }

        /**
         * Each call appends one path segment, so segment order is call order. Example:
         * setCommand("bibles"), then "abc", then "books" gives "bibles/abc/books".
         */
        public void addComponentToCommand(String component) {
            mCommand = mCommand + "/" + component;
        }

        public void addParam(String key, String value) {
            mParams.putString(key, value);
        }

        /**
         * Joins the server URL and the command with no separator, so the server URL must end with
         * a slash. Keys and values are appended exactly as given, with no encoding, so callers
         * must pass ids that are already safe inside a URL. Example: base + "bibles/abc/books"
         * with include-chapters=true composes to base + "bibles/abc/books?include-chapters=true".
         */
        public String compose() {
            StringBuilder sb = new StringBuilder();
            sb.append(mServerUrl);
            sb.append(mCommand);

            // An empty Bundle adds nothing, so the URL ends right after the command.
            if(mParams != null && !mParams.isEmpty()) {
                int i = 0;
                // Parameters appear in whatever order the Bundle's key set yields.
                for(String key : mParams.keySet()) {
                    // The counter only picks the separator: '?' before the first parameter and '&'
                    // before each later one.
                    sb.append(i == 0 ? '?' : '&');
                    sb.append(key);
                    sb.append('=');
                    sb.append(mParams.get(key).toString());
                    i++;
                }
            }

            return sb.toString();
        }
    }

    /**
     * Fixes the base address, which ends in a slash, so every command is given without a leading
     * slash.
     */
    private static class DblUrlCreator extends URLCreator {

        public DblUrlCreator() {
            super("https://api.scripture.api.bible/v1/");
        }
    }

    /**
     * Produces base + "audio-bibles/<id>".
     */
    public static String getAudioBible(String audioBibleId) {
        URLCreator c = new DblAPI.DblUrlCreator();
        c.setCommand("audio-bibles");
        c.addComponentToCommand(audioBibleId);
        return c.compose();
    }

    public static String getAudioBibles() {
        URLCreator c = new DblAPI.DblUrlCreator();
        c.setCommand("audio-bibles");
        return c.compose();
    }

    /**
     * Produces base + "bibles/<id>"; the single-object response fits decodeBibleResponse.
     */
    public static String getBible(String bibleId) {
        URLCreator c = new DblAPI.DblUrlCreator();
        c.setCommand("bibles");
        c.addComponentToCommand(bibleId);
        return c.compose();
    }

    public static String getBibles() {
        URLCreator c = new DblAPI.DblUrlCreator();
        c.setCommand("bibles");
        return c.compose();
    }

    /**
     * The include-chapters parameter is added only when requested; passing false leaves the
     * parameter out instead of sending "false".
     */
    public static String getAudioBibleBooks(@NonNull String audioBibleId, boolean includeChapters) {
        URLCreator c = new DblAPI.DblUrlCreator();
        c.setCommand("audio-bibles");
        c.addComponentToCommand(audioBibleId);
        c.addComponentToCommand("books");

        if(includeChapters)
            c.addParam("include-chapters", "true");

        return c.compose();
    }

    /**
     * Same path shape as the audio variant, under "bibles" rather than "audio-bibles".
     */
    public static String getBibleBooks(@NonNull String bibleI, boolean includeChapters) {
        URLCreator c = new DblAPI.DblUrlCreator();
        c.setCommand("bibles");
        c.addComponentToCommand(bibleI);
        c.addComponentToCommand("books");

        if(includeChapters)
            c.addParam("include-chapters", "true");

        return c.compose();
    }

    /**
     * Produces base + "audio-bibles/<id>/chapters/<chapterId>" with no query parameters.
     */
    public static String getAudioBibleChapter(@NonNull String audioBibleId, @NonNull String chapterId) {
        URLCreator c = new DblAPI.DblUrlCreator();
        c.setCommand("audio-bibles");
        c.addComponentToCommand(audioBibleId);
        c.addComponentToCommand("chapters");
        c.addComponentToCommand(chapterId);
        return c.compose();
    }

    public static String getBibleChapterVerses(@NonNull String bibleId, @NonNull String chapterId) {
        URLCreator c = new DblAPI.DblUrlCreator();
        c.setCommand("bibles");
        c.addComponentToCommand(bibleId);
        c.addComponentToCommand("chapters");
        c.addComponentToCommand(chapterId);
        return c.compose();
    }

    // -------------------- Response Messages
    public static class DblBible {
        /**
         * Holder for one decoded Bible entry; every field is a raw string from the response.
         */
        public String id;
        /**
         * Starts as the "dblId" value but may be replaced by decodeBible with a value taken from
         * "relatedDbl".
         */
        public String dblId;
        public String name;
        public String languageName;
        public String copyright;
        public String info;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDblId() {
            return dblId;
        }

        public void setDblId(String id) {
            this.dblId = id;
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

        public String getCopyright() {
            return copyright;
        }

        public void setCopyright(String copyright) {
            this.copyright = copyright;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }
    }

    /**
     * The root must be an object holding a "data" array, or a JSONException is thrown; an empty
     * array gives an empty list. Each element is cast to JSONObject, so a non-object element fails
     * the whole decode.
     */
    public static ArrayList<DblBible> decodeBiblesResponse(String resp) throws JSONException {
        JSONObject root = new JSONObject(resp);
        JSONArray a = root.getJSONArray("data");
        ArrayList<DblBible> result = new ArrayList<>();

        for(int i = 0; i < a.length(); i++) {
            result.add(decodeBible((JSONObject)a.get(i)));
        }

        return result;
    }

    /**
     * The keys "id", "dblId", "name" and "language.name" are required, and getString throws
     * JSONException if any is missing.
     */
    private static DblBible decodeBible(@NonNull JSONObject item) throws JSONException {
        DblBible bible = new DblBible();
        bible.setId(item.getString("id"));
        bible.setDblId(item.getString("dblId"));
        // Android's getString turns a JSON null into the text "null", so this comparison skips
        // both a JSON null and that literal text. Example: "x,y" sets dblId to "y", and "x" sets
        // it to "x". "x,y,z" splits into three parts, so the whole string is kept.
        if(item.has("relatedDbl") && !item.getString("relatedDbl").equals("null")) {
            String dblId = item.getString("relatedDbl");

            String[] dbls = dblId.split(",");
            if(dbls.length == 2) {
                dblId = dbls[1];
            }

            bible.setDblId(dblId);
        }
        bible.setName(item.getString("name"));
        bible.setLanguageName(item.getJSONObject("language").getString("name"));

        if(item.has("copyright"))
            bible.setCopyright(item.isNull("copyright") ? null : item.getString("copyright"));

        if(item.has("info"))
            bible.setInfo(item.isNull("info") ? null : item.getString("info"));

        return bible;
    }

    /**
     * Expects "data" to be a single object rather than an array, as in a one-Bible response.
     */
    public static DblBible decodeBibleResponse(String resp) throws JSONException {
        JSONObject root = new JSONObject(resp);
        JSONObject data = root.getJSONObject("data");

        return decodeBible(data);
    }

    // --------------------
    public static class DblBibleBook {
        public String id;
        public String bibleId;
        public String name;
        /**
         * Filled from the required "chapters" array; decodeBibleBook throws JSONException when a
         * book has no such array.
         */
        public ArrayList<DblBibleChapter> chapters;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setBibleId(String id) { this.bibleId = id;}

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<DblBibleChapter> getChapters() {
            return chapters;
        }

        public void setChapters(ArrayList<DblBibleChapter> chapters) {
            this.chapters = chapters;
        }
    }

    /**
     * Same envelope rules as decodeBiblesResponse: "data" must be an array of objects.
     */
    public static ArrayList<DblBibleBook> decodeBibleBooksResponse(String resp) throws JSONException {
        JSONObject root = new JSONObject(resp);
        JSONArray a = root.getJSONArray("data");
        ArrayList<DblBibleBook> result = new ArrayList<>();

        for(int i = 0; i < a.length(); i++) {
            result.add(decodeBibleBook((JSONObject)a.get(i)));
        }

        return result;
    }

    /**
     * The keys "id", "bibleId", "name" and "chapters" are all required for each book.
     */
    private static DblBibleBook decodeBibleBook(@NonNull JSONObject item) throws JSONException {
        DblBibleBook bibleBook = new DblBibleBook();
        bibleBook.setId(item.getString("id"));
        bibleBook.setBibleId(item.getString("bibleId"));
        bibleBook.setName(item.getString("name"));

        JSONArray chaptersArray = item.getJSONArray("chapters");
        bibleBook.setChapters(decodeBibleBookChapters(chaptersArray));

        return bibleBook;
    }

    // --------------------
    public static class DblBibleChapter {
        public String id;
        public String bibleId;
        public String bookId;
        /**
         * Holds 0 for an "intro" chapter and for any chapter number that cannot be read, so 0 does
         * not always mean an introduction.
         */
        public int number;
        /**
         * Left at the int default 0 when the response has no "position".
         */
        public int position;
        public String resourceUrl;
        /**
         * Stays null, not an empty list, when the response has no "timecodes" key.
         */
        public ArrayList<DblTimeCode> timeCodes;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setBibleId(String bibleId) {
            this.bibleId = bibleId;
        }

        public void setBookId(String bookId) {
            this.bookId = bookId;
        }

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public void setPosition(int p) {
            this.position = p;
        }

        public String getResourceUrl() {
            return resourceUrl;
        }

        public void setResourceUrl(String resourceUrl) {
            this.resourceUrl = resourceUrl;
        }

        public ArrayList<DblTimeCode> getTimeCodes() {
            return timeCodes;
        }

        public void setTimeCodes(ArrayList<DblTimeCode> timeCodes) {
            this.timeCodes = timeCodes;
        }
    }

    /**
     * Decodes the array elements in order, so chapter order matches the response order.
     */
    private static ArrayList<DblBibleChapter> decodeBibleBookChapters(@NonNull JSONArray a) throws JSONException {
        ArrayList<DblBibleChapter> result = new ArrayList<>();

        for(int i = 0; i < a.length(); i++) {
            result.add(decodeBibleBookChapter((JSONObject)a.get(i)));
        }

        return result;
    }

    /**
     * Reads a single chapter object under "data"; only here can optional fields such as
     * resourceUrl and timecodes be filled.
     */
    public static DblBibleChapter decodeBibleBookChapterResponse(String resp) throws JSONException {
        JSONObject root = new JSONObject(resp);
        JSONObject data = root.getJSONObject("data");
        return decodeBibleBookChapter(data);
    }

    private static DblBibleChapter decodeBibleBookChapter(@NonNull JSONObject item) throws JSONException {
        DblBibleChapter ch = new DblBibleChapter();
        ch.setId(item.getString("id"));
        ch.setBibleId(item.getString("bibleId"));
        ch.setBookId(item.getString("bookId"));

        // Read as a string because the value may be a word such as "intro" instead of a number.
        String numString = item.getString("number");
        // Only strings of at most three digits reach parseInt, which keeps the parsed value small.
        // Example: "12" gives 12, "intro" gives 0 with no warning, and "1234" or "3a" give 0 with
        // a logged warning.
        if(!TextUtils.isDigitsOnly(numString) || numString.length() > 3) {
            if(numString.equalsIgnoreCase("intro")) {
                ch.setNumber(0);
            } else {
                Log.w(LOG_TAG, "Invalid chapter number (" + numString + ") for chapter: " + ch.getId());
                ch.setNumber(0);
            }
        } else {
            ch.setNumber(Integer.parseInt(numString));
        }

        // Optional; a missing key keeps the default 0.
        if(item.has("position"))
            ch.setPosition(item.getInt("position"));

        if(item.has("resourceUrl"))
            ch.setResourceUrl(item.getString("resourceUrl"));

        // Each time code object is decoded by decodeTimeCode, whose three keys are required, so
        // one bad entry fails the whole chapter.
        if(item.has("timecodes")) {
            JSONArray timeCodes = item.getJSONArray("timecodes");

            ArrayList<DblTimeCode> timeCodeArrayList = new ArrayList<>();
            for(int i = 0; i < timeCodes.length(); i++) {
                timeCodeArrayList.add(decodeTimeCode((JSONObject) timeCodes.get(i)));
            }

            ch.setTimeCodes(timeCodeArrayList);
        }

        return ch;
    }

    // --------------------
    public static ArrayList<DblVerse> decodeBibleChapterVersesResponse(String response) throws JSONException {
        // Splits the chapter's HTML "content" on the opening text of each verse-number span and
        // returns one DblVerse per usable piece; verse text keeps its HTML markup.
        JSONObject root = new JSONObject(response);
        JSONObject data = root.getJSONObject("data");

        String rawContent = data.getString("content");
        // Each piece after the first begins with the rest of a span tag. Example: the piece
        // `="3">3</span>Text<p>` yields id "3" and text "Text<p>".
        String[] verses = rawContent.split("<span data-number");

        ArrayList<DblVerse> result = new ArrayList<>();
        for (String verse : verses) {
            // The closing tag is 7 characters long; this length is used to skip past it to the
            // verse text.
            int stringTerminatorSpan = "</span>".length();
            String verseId;
            String verseText;

            // NOTE: Small chance of false +, if text actually starts with partial <p.. json
            int verseContentPos = verse.indexOf(">");
            // Only a piece that starts with "<p", such as leading paragraph markup before the
            // first verse span, is kept whole as verse "0".
            if (verse.startsWith("<p")) {
                verseId = "0";
                verseText = verse;
            } else if (verseContentPos < 0) {
                // A piece with no '>' at all has no verse number and is dropped.
                continue;
            } else {
                int verseTextPos = verseContentPos + ">".length();
                verseText = verse.substring(verseTextPos);
                // The id is the text between the first '>' and the first closing span after it; a
                // piece without that closing tag is dropped.
                int spanEnd = verseText.indexOf("</span>");
                if(spanEnd < 0) {
                    continue;
                }
                verseId = verseText.substring(0, spanEnd);
                verseText = verseText.substring(spanEnd + stringTerminatorSpan);
            }

            result.add(new DblVerse(verseId, verseText));
        }

        return result;
    }

    public static class DblVerse {
        /**
         * Both fields are set only in the constructor and have no setters, so a verse cannot
         * change after it is built.
         */
        private String mVerseId;
        private String mVerseText;

        public DblVerse(String verseId, String verseText) {
            this.mVerseId = verseId;
            this.mVerseText = verseText;
        }

        public String getVerseId() { return mVerseId;}

        public String getVerseText() { return mVerseText;}
    }

    // --------------------
    public static class DblTimeCode {
        /**
         * The verse id, start and end are stored exactly as the strings received, with no parsing
         * into numbers or times.
         */
        public String verseId;
        public String start;
        public String end;

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public String getVerseId() {
            return verseId;
        }

        public void setVerseId(String verseId) {
            this.verseId = verseId;
        }
    }

    /**
     * The keys "verseId", "start" and "end" are all required; getString throws JSONException if
     * any is missing.
     */
    private static DblTimeCode decodeTimeCode(@NonNull JSONObject item) throws JSONException {
        DblTimeCode code = new DblTimeCode();
        code.setVerseId(item.getString("verseId"));
        code.setStart(item.getString("start"));
        code.setEnd(item.getString("end"));
        return code;
    }

    // --------------------
    public static class DblBibleBookDetail {
        public String id;
        public String name;
        public boolean hasAudio;
        public boolean hasText;
        public int numChapters;
        /**
         * A plain int that stays 0 until set; nothing in this class derives it from numChapters.
         */
        public int firstChapterNumber;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setHasAudio(boolean hasAudio) {
            this.hasAudio = hasAudio;
        }

        public void setHasText(boolean hasText) {
            this.hasText = hasText;
        }

        public int getNumChapters() {
            return numChapters;
        }

        public void setNumChapters(int numChapters) {
            this.numChapters = numChapters;
        }

        public int getFirstChapterNumber() {
            return firstChapterNumber;
        }

        public void setFirstChapterNumber(int firstChapterNumber) {
            this.firstChapterNumber = firstChapterNumber;
        }
    }

    public static class DblBibleChapterDetail {
        public String bookId;
        public String chapterId;
        public String title;
        public int number;
        public boolean hasAudio;
        public boolean hasText;
        /**
         * Each flag is set through its own setter; nothing in this class makes them mutually
         * exclusive, so both or neither may be true.
         */
        public boolean belongsToOt;
        public boolean belongsToNt;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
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

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public void setHasAudio(boolean hasAudio) {
            this.hasAudio = hasAudio;
        }

        public void setHasText(boolean hasText) {
            this.hasText = hasText;
        }

        public void setBelongsToOt(boolean belongsToOt) {
            this.belongsToOt = belongsToOt;
        }

        public void setBelongsToNt(boolean belongsToNt) {
            this.belongsToNt = belongsToNt;
        }
    }
}
