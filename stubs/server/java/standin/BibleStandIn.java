// Stands in for the three Bible APIs the app reads, which can't be reached from here: the Digital Bible
// Platform API v2 (https://dbt.io/, DbpAPI: query parameters key and v=2), the Digital Bible Platform API v4
// (https://4.dbt.io/api/, DbpV4API: key and v=4) and the Digital Bible Library / Scripture API
// (https://api.scripture.api.bible/v1/, DblAPI: header api-key), plus the media they point to (chapter MP3s,
// the Bible font, video passages as HLS playlists with thumbnails), served from the same hosts.
// All three serve one sample Bible, stubs/server/data/bible.json: its books, chapters and verses, and per API
// the editions (v2 volumes, v4 filesets, DBL text and audio Bibles) built from them. Every answer is computed
// from that data and the request. A verse lasts secondsPerWord per word; the verse timings and the lengths of
// the chapter MP3s (made by MediaFiles) follow from that.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers requests for the three Bible API hosts from one JSON file loaded when the handlers are
 * registered. register reads stubs/server/data/bible.json relative to the working directory,
 * throws IllegalStateException if the file can't be read or parsed, and adds one handler per host
 * name to the given map. Each handler goes through serve, which passes the request path, the
 * parsed query and the exchange to dbpV2, dbpV4 or dbl. A null answer becomes a 404, and an
 * exception becomes a 500 carrying the exception's text. Those methods split the path on slashes
 * and match it by part count and position, answering media and font paths before any key check.
 * Verse timings from verseStarts feed the v2 versestart, v4 timestamps and DBL timecodes answers,
 * as well as the MP3 lengths and v4 durations, so all of them come from one computation.
 */
final class BibleStandIn {

    static final String DBP_V2_HOST = "dbt.io";
    static final String DBP_V4_HOST = "4.dbt.io";
    static final String DBL_HOST = "api.scripture.api.bible";

    private static final Path DATA_DIR = Paths.get("stubs", "server", "data");

    private final JSONObject mData;
    private final JSONArray mBooks;
    private final JSONObject mV2;
    private final JSONObject mV4;
    private final JSONObject mDbl;

    private BibleStandIn(JSONObject data) throws JSONException {
        mData = data;
        mBooks = data.getJSONArray("books");
        mV2 = data.getJSONObject("dbp2");
        mV4 = data.getJSONObject("dbp4");
        mDbl = data.getJSONObject("dbl");
    }

    static void register(Map<String, HttpHandler> hosts) {
        final BibleStandIn standIn;
        try {
            standIn = new BibleStandIn(new JSONObject(new String(Files.readAllBytes(DATA_DIR.resolve("bible.json")), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/server/data/bible.json: " + e, e);
        }
        hosts.put(DBP_V2_HOST, exchange -> standIn.serve(exchange, standIn::dbpV2));
        hosts.put(DBP_V4_HOST, exchange -> standIn.serve(exchange, standIn::dbpV4));
        hosts.put(DBL_HOST, exchange -> standIn.serve(exchange, standIn::dbl));
    }

    /** An answer: status, content type and body, or a media file. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final MediaFiles.Body file;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.file = null;
        }

        Reply(String type, MediaFiles.Body file) {
            this.status = 200;
            this.type = type;
            this.body = null;
            this.file = file;
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    private interface Api {
        Reply answer(String path, Map<String, String> query, HttpExchange exchange) throws Exception;
    }

    private void serve(HttpExchange exchange, Api api) throws IOException {
        Reply reply;
        try {
            reply = api.answer(exchange.getRequestURI().getPath(), StandIn.query(exchange), exchange);
            if (reply == null)
                reply = Reply.error(404, "not found: " + exchange.getRequestURI().getPath());
        } catch (Exception e) {
            reply = Reply.error(500, e.toString());
        }
        if (reply.file != null)
            StandIn.sendFile(exchange, reply.type, reply.file);
        else
            StandIn.send(exchange, reply.status, reply.type, reply.body);
    }

    /** A DBP request without the key or with another API version is refused. */
    private static Reply checkDbpKey(Map<String, String> query, String version) {
        // Any non-empty key is accepted here, whereas the real DBP services check the key against
        // registered ones and refuse unknown keys.
        if (query.get("key") == null || query.get("key").isEmpty())
            return Reply.error(401, "missing key");
        if (!version.equals(query.get("v")))
            return Reply.error(400, "this server speaks v=" + version);
        return null;
    }

    /***********************************************************************************************
     * The sample Bible
     **********************************************************************************************/

    private JSONObject book(String id) throws JSONException {
        for (int i = 0; i < mBooks.length(); i++) {
            JSONObject book = mBooks.getJSONObject(i);
            if (book.getString("id").equals(id) || book.getString("osis").equals(id))
                return book;
        }
        return null;
    }

    private List<JSONObject> books(String testament) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < mBooks.length(); i++) {
            JSONObject book = mBooks.getJSONObject(i);
            if (testament == null || book.getString("testament").equals(testament))
                result.add(book);
        }
        return result;
    }

    private static JSONArray verses(JSONObject book, int chapter) throws JSONException {
        JSONArray chapters = book.getJSONArray("chapters");
        return chapter >= 1 && chapter <= chapters.length() ? chapters.getJSONArray(chapter - 1) : null;
    }

    /** Verse k starts when the words of the verses before it have been read; the last entry is the end. */
    private double[] verseStarts(JSONArray verses) throws JSONException {
        double secondsPerWord = mData.getDouble("secondsPerWord");
        double[] starts = new double[verses.length() + 1];
        for (int i = 0; i < verses.length(); i++)
            starts[i + 1] = starts[i] + verses.getString(i).trim().split("\\s+").length * secondsPerWord;
        for (int i = 0; i < starts.length; i++)
            starts[i] = Math.round(starts[i] * 100) / 100.0;
        return starts;
    }

    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            return otherwise;
        }
    }

    /** Silent audio of the given length, tagged with the title. */
    private static Reply mp3(double seconds, String title, String artist) {
        MediaFiles.Tags tags = new MediaFiles.Tags();
        tags.title = title;
        tags.artist = artist;
        tags.genre = "Speech";
        return new Reply("audio/mpeg", MediaFiles.mp3(MediaFiles.Quality.HIGH, (int) Math.ceil(seconds), tags));
    }

    private Reply chapterMp3(JSONObject book, int chapter, String artist) throws JSONException {
        JSONArray verses = book == null || !book.getBoolean("audio") ? null : verses(book, chapter);
        if (verses == null)
            return null;
        double[] starts = verseStarts(verses);
        return mp3(starts[verses.length()], book.getString("name") + " " + chapter, artist);
    }

    private Reply font(String fileName) throws IOException, JSONException {
        if (!fileName.equals(mData.getJSONObject("font").getString("file")))
            return null;
        return new Reply("font/ttf", MediaFiles.Body.of(Files.readAllBytes(DATA_DIR.resolve(fileName))));
    }

    private JSONObject fontJson(String host) throws JSONException {
        JSONObject font = mData.getJSONObject("font");
        return new JSONObject()
                .put("name", font.getString("name"))
                .put("base_url", "https://" + host + "/fonts")
                .put("files", new JSONObject().put("ttf", font.getString("file")));
    }

    /***********************************************************************************************
     * DBP v2: library/*, text/verse and audio/* at https://dbt.io/; every answer is a JSON array.
     * Volumes are named by DAM ids <lang><version><O|N><drama digit><DA|ET>: per testament one
     * text volume (digit 2) and, where a book has audio, one audio volume (the data's digit).
     **********************************************************************************************/

    private String v2Root() throws JSONException {
        return mV2.getJSONObject("language").getString("code") + mV2.getJSONObject("version").getString("code");
    }

    private List<String> v2DamIds() throws JSONException {
        List<String> result = new ArrayList<>();
        for (String testament : new String[] { "OT", "NT" }) {
            List<JSONObject> books = books(testament);
            if (books.isEmpty())
                continue;
            String root = v2Root() + testament.charAt(0);
            result.add(root + "2ET");
            for (JSONObject book : books) {
                if (book.getBoolean("audio")) {
                    result.add(root + mV2.getString("dramaDigit") + "DA");
                    break;
                }
            }
        }
        return result;
    }

    /** The books of a volume (by DAM id or a prefix of one, e.g. ENGAUV for all); null if none is ours. */
    private List<JSONObject> v2Books(String damId) throws JSONException {
        if (damId == null)
            return null;
        List<JSONObject> result = new ArrayList<>();
        boolean known = false;
        for (String volume : v2DamIds()) {
            if (!volume.startsWith(damId))
                continue;
            known = true;
            for (JSONObject book : books(volume.charAt(6) == 'O' ? "OT" : "NT")) {
                if ((volume.endsWith("ET") || book.getBoolean("audio")) && !result.contains(book))
                    result.add(book);
            }
        }
        return known ? result : null;
    }

    private Reply dbpV2(String path, Map<String, String> q, HttpExchange exchange) throws Exception {
        String[] parts = path.split("/");
        if (path.startsWith("/audio/") && parts.length == 4 && parts[3].endsWith(".mp3")) {
            // /audio/<audio DAM id>/<osis>_<chapter>.mp3, as audio/path gives it below the location
            String[] name = parts[3].substring(0, parts[3].length() - 4).split("_");
            if (!v2DamIds().contains(parts[2]) || !parts[2].endsWith("DA") || name.length != 2 || !v2Books(parts[2]).contains(book(name[0])))
                return null;
            return chapterMp3(book(name[0]), parseInt(name[1], 0), mV2.getJSONObject("version").getString("name"));
        }
        if (path.startsWith("/fonts/") && parts.length == 3)
            return font(parts[2]);

        Reply refused = checkDbpKey(q, "2");
        if (refused != null)
            return refused;
        JSONObject language = mV2.getJSONObject("language");
        JSONObject version = mV2.getJSONObject("version");
        JSONArray result = new JSONArray();
        switch (path) {
            case "/library/language":
                if (q.get("code") == null || q.get("code").equals(language.getString("code")))
                    result.put(new JSONObject().put("language_code", language.getString("code"))
                            .put("language_name", language.getString("name"))
                            .put("english_name", language.getString("english"))
                            .put("language_iso", language.getString("iso")));
                return Reply.json(result);
            case "/library/version":
                // DbpAPI sends the language code as "name" and the version code as "code".
                if ((q.get("code") == null || q.get("code").equals(version.getString("code"))) &&
                        (q.get("name") == null || q.get("name").equals(language.getString("code"))))
                    result.put(new JSONObject().put("version_code", version.getString("code"))
                            .put("version_name", version.getString("name"))
                            .put("english_name", version.getString("english")));
                return Reply.json(result);
            case "/library/volume":
                if ((q.get("version_code") == null || q.get("version_code").equals(version.getString("code"))) &&
                        (q.get("language_code") == null || q.get("language_code").equals(language.getString("code")))) {
                    for (String damId : v2DamIds()) {
                        boolean text = damId.endsWith("ET");
                        result.put(new JSONObject().put("dam_id", damId)
                                .put("language_code", language.getString("code"))
                                .put("language_iso", language.getString("iso"))
                                .put("version_code", version.getString("code"))
                                .put("volume_name", version.getString("name"))
                                .put("media", text ? "text" : "audio")
                                .put("media_type", text ? "Text" : (damId.charAt(7) == '2' ? "Drama" : "Non-Drama"))
                                .put("collection_code", damId.substring(6, 7) + "T")
                                .put("font", text ? fontJson(DBP_V2_HOST) : JSONObject.NULL));
                    }
                }
                return Reply.json(result);
            case "/library/metadata": {
                String damId = q.get("dam_id");
                if (damId != null && !v2DamIds().contains(damId))
                    return Reply.json(result);
                JSONArray organizations = new JSONArray();
                JSONArray orgs = mV2.getJSONArray("organizations");
                for (int i = 0; i < orgs.length(); i++) {
                    JSONObject org = orgs.getJSONObject(i);
                    organizations.put(new JSONObject().put("organization_id", org.getString("id"))
                            .put("organization", org.getString("name"))
                            .put("organization_english", org.get("english"))
                            .put("organization_role", org.getString("role"))
                            .put("organization_url", org.get("url")));
                }
                boolean text = damId != null && damId.endsWith("ET");
                result.put(new JSONObject().put("dam_id", damId != null ? damId : v2Root())
                        .put("mark", mV2.getString("mark"))
                        .put("font_copyright", text ? mData.getJSONObject("font").getString("copyright") : "")
                        .put("font_url", text ? "https://" + DBP_V2_HOST + "/fonts" : "")
                        .put("organization", organizations));
                return Reply.json(result);
            }
            case "/library/book": {
                List<JSONObject> books = v2Books(q.get("dam_id"));
                if (books == null)
                    return Reply.json(result);
                for (JSONObject book : books) {
                    result.put(new JSONObject().put("book_id", book.getString("osis"))
                            .put("book_name", book.getString("name"))
                            .put("number_of_chapters", Integer.toString(book.getJSONArray("chapters").length()))
                            .put("dam_id", v2Root() + book.getString("testament").charAt(0)));
                }
                return Reply.json(result);
            }
            case "/text/verse": {
                String damId = q.get("dam_id");
                List<JSONObject> books = damId != null && damId.endsWith("ET") ? v2Books(damId) : null;
                if (books == null)
                    return Reply.json(result);
                for (JSONObject book : books) {
                    if (q.get("book_id") != null && !q.get("book_id").equals(book.getString("osis")))
                        continue;
                    JSONArray chapters = book.getJSONArray("chapters");
                    for (int c = 1; c <= chapters.length(); c++) {
                        if (q.get("chapter_id") != null && parseInt(q.get("chapter_id"), -1) != c)
                            continue;
                        JSONArray verses = chapters.getJSONArray(c - 1);
                        for (int v = 0; v < verses.length(); v++)
                            result.put(new JSONObject().put("book_id", book.getString("osis"))
                                    .put("book_name", book.getString("name"))
                                    .put("chapter_id", Integer.toString(c))
                                    .put("chapter_title", "Chapter " + c)
                                    .put("paragraph_number", "1")
                                    .put("verse_id", Integer.toString(v + 1))
                                    .put("verse_text", verses.getString(v)));
                    }
                }
                return Reply.json(result);
            }
            case "/audio/location": {
                JSONObject location = mV2.getJSONObject("audioLocation");
                result.put(new JSONObject(location.toString()));
                return Reply.json(result);
            }
            case "/audio/path": {
                String damId = q.get("dam_id");
                List<JSONObject> books = damId != null && damId.endsWith("DA") ? v2Books(damId) : null;
                if (books == null)
                    return Reply.json(result);
                for (JSONObject book : books) {
                    if (q.get("book_id") != null && !q.get("book_id").equals(book.getString("osis")))
                        continue;
                    for (int c = 1; c <= book.getJSONArray("chapters").length(); c++) {
                        if (q.get("chapter_id") != null && parseInt(q.get("chapter_id"), -1) != c)
                            continue;
                        result.put(new JSONObject().put("book_id", book.getString("osis"))
                                .put("chapter_id", Integer.toString(c))
                                .put("path", damId + "/" + book.getString("osis") + "_" + c + ".mp3"));
                    }
                }
                return Reply.json(result);
            }
            case "/audio/versestart": {
                String damId = q.get("dam_id");
                List<JSONObject> books = damId != null && damId.endsWith("DA") ? v2Books(damId) : null;
                JSONObject book = book(q.get("osis_code") != null ? q.get("osis_code") : "");
                JSONArray verses = books != null && books.contains(book) ? verses(book, parseInt(q.get("chapter_number"), 0)) : null;
                if (verses != null) {
                    double[] starts = verseStarts(verses);
                    for (int v = 0; v < verses.length(); v++)
                        result.put(new JSONObject().put("verse_id", Integer.toString(v + 1)).put("verse_start", starts[v]));
                }
                return Reply.json(result);
            }
            default:
                return null;
        }
    }

    /***********************************************************************************************
     * DBP v4: https://4.dbt.io/api/...; answers carry their payload under "data". A fileset covers
     * the books of its size: C all, otherwise the testament its size starts with (NTP: NT).
     **********************************************************************************************/

    private JSONObject v4Fileset(String id) throws JSONException {
        JSONArray filesets = mV4.getJSONArray("filesets");
        for (int i = 0; i < filesets.length(); i++) {
            if (filesets.getJSONObject(i).getString("id").equals(id))
                return filesets.getJSONObject(i);
        }
        return null;
    }

    /** The books a fileset has content for; audio needs a book with audio. */
    private List<JSONObject> v4Books(JSONObject fileset) throws JSONException {
        String size = fileset.getString("size");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject book : books(size.equals("C") ? null : size.substring(0, 2))) {
            if (!fileset.getString("type").startsWith("audio") || book.getBoolean("audio"))
                result.add(book);
        }
        return result;
    }

    private String videoName(JSONObject passage) throws JSONException {
        return passage.getString("book") + "_" + passage.getInt("chapter") + "_" + passage.getInt("verseStart") + "-" + passage.getInt("verseEnd");
    }

    private JSONObject videoPassage(String fileset, String name) throws JSONException {
        JSONArray passages = mV4.getJSONArray("videoPassages");
        for (int i = 0; i < passages.length(); i++) {
            if (videoName(passages.getJSONObject(i)).equals(name) && v4Books(v4Fileset(fileset)).contains(book(passages.getJSONObject(i).getString("book"))))
                return passages.getJSONObject(i);
        }
        return null;
    }

    private double videoSeconds(JSONObject passage) throws JSONException {
        double[] starts = verseStarts(verses(book(passage.getString("book")), passage.getInt("chapter")));
        return starts[passage.getInt("verseEnd")] - starts[passage.getInt("verseStart") - 1];
    }

    private Reply dbpV4(String path, Map<String, String> q, HttpExchange exchange) throws Exception {
        String[] parts = path.split("/");
        if (path.startsWith("/fonts/") && parts.length == 3)
            return font(parts[2]);
        if (path.startsWith("/audio/") && parts.length == 4 && parts[3].endsWith(".mp3")) {
            // /audio/<fileset>/<book>_<chapter>.mp3, the paths of bibles/filesets
            JSONObject fileset = v4Fileset(parts[2]);
            String[] name = parts[3].substring(0, parts[3].length() - 4).split("_");
            if (fileset == null || name.length != 2 || !v4Books(fileset).contains(book(name[0])))
                return null;
            return chapterMp3(book(name[0]), parseInt(name[1], 0), mV4.getString("name"));
        }
        if (path.startsWith("/video/") && parts.length == 4) {
            // /video/<fileset>/<book>_<chapter>_<first>-<last>.m3u8 (key and v=4 appended by the
            // app), its one .mp3 segment, and its .jpg thumbnail
            int dot = parts[3].lastIndexOf('.');
            JSONObject passage = dot > 0 && v4Fileset(parts[2]) != null ? videoPassage(parts[2], parts[3].substring(0, dot)) : null;
            if (passage == null)
                return null;
            String extension = parts[3].substring(dot + 1);
            double seconds = videoSeconds(passage);
            switch (extension) {
                case "m3u8": {
                    Reply refused = checkDbpKey(q, "4");
                    if (refused != null)
                        return refused;
                    String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (int) Math.ceil(seconds) +
                            "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:" + String.format(Locale.US, "%.2f", seconds) + ",\n" +
                            videoName(passage) + ".mp3\n#EXT-X-ENDLIST\n";
                    return new Reply(200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
                }
                case "mp3":
                    return mp3(seconds, videoName(passage), mV4.getString("name"));
                case "jpg":
                    return new Reply("image/jpeg", MediaFiles.Body.of(MediaFiles.jpeg(videoName(passage), 160, 90)));
                default:
                    return null;
            }
        }
        if (!path.startsWith("/api/"))
            return null;

        Reply refused = checkDbpKey(q, "4");
        if (refused != null)
            return refused;
        JSONArray data = new JSONArray();
        // bibles/<id>, bibles/<id>/book
        if (parts.length >= 4 && parts[2].equals("bibles") && !parts[3].equals("filesets")) {
            if (!parts[3].equals(mV4.getString("bible")))
                return null;
            if (parts.length == 4) {
                JSONArray filesets = new JSONArray(mV4.getJSONArray("filesets").toString());
                return Reply.json(new JSONObject().put("data", new JSONObject()
                        .put("abbr", mV4.getString("bible"))
                        .put("name", mV4.getString("name"))
                        .put("language", mV4.getString("language"))
                        .put("filesets", new JSONObject().put("dbp-prod", filesets))
                        .put("font", fontJson(DBP_V4_HOST))));
            }
            if (parts.length == 5 && parts[4].equals("book")) {
                for (int i = 0; i < mBooks.length(); i++) {
                    JSONObject book = mBooks.getJSONObject(i);
                    JSONArray chapters = new JSONArray();
                    for (int c = 1; c <= book.getJSONArray("chapters").length(); c++)
                        chapters.put(c);
                    data.put(new JSONObject().put("book_id", book.getString("id"))
                            .put("name", book.getString("name"))
                            .put("testament", book.getString("testament"))
                            .put("book_order", Integer.toString(i + 1))
                            .put("chapters", chapters));
                }
                return Reply.json(new JSONObject().put("data", data));
            }
            return null;
        }
        // bibles/filesets/<id>[/<book>[/<chapter>]], bibles/filesets/<id>/copyright
        if (parts.length >= 5 && parts[2].equals("bibles") && parts[3].equals("filesets")) {
            JSONObject fileset = v4Fileset(parts[4]);
            if (fileset == null)
                return null;
            String type = fileset.getString("type");
            if (parts.length == 6 && parts[5].equals("copyright")) {
                JSONArray organizations = new JSONArray(mV4.getJSONArray("organizations").toString());
                return Reply.json(new JSONObject().put("data", new JSONObject()
                        .put("id", fileset.getString("id"))
                        .put("copyright", mV4.getString("copyright"))
                        .put("organizations", organizations)));
            }
            String bookFilter = parts.length > 5 ? parts[5] : null;
            int chapterFilter = parts.length > 6 ? parseInt(parts[6], -1) : 0;
            if (type.equals("video_stream")) {
                JSONArray passages = mV4.getJSONArray("videoPassages");
                for (int i = 0; i < passages.length(); i++) {
                    JSONObject passage = passages.getJSONObject(i);
                    JSONObject book = book(passage.getString("book"));
                    if (!v4Books(fileset).contains(book) || (bookFilter != null && !bookFilter.equals(book.getString("id"))))
                        continue;
                    String base = "https://" + DBP_V4_HOST + "/video/" + fileset.getString("id") + "/" + videoName(passage);
                    data.put(new JSONObject().put("book_id", book.getString("id"))
                            .put("book_name", book.getString("name"))
                            .put("chapter_start", passage.getInt("chapter"))
                            .put("chapter_end", JSONObject.NULL)
                            .put("verse_start", Integer.toString(passage.getInt("verseStart")))
                            .put("verse_end", Integer.toString(passage.getInt("verseEnd")))
                            .put("path", base + ".m3u8")
                            .put("thumbnail", base + ".jpg"));
                }
                return Reply.json(new JSONObject().put("data", data));
            }
            for (JSONObject book : v4Books(fileset)) {
                if (bookFilter != null && !bookFilter.equals(book.getString("id")))
                    continue;
                JSONArray chapters = book.getJSONArray("chapters");
                for (int c = 1; c <= chapters.length(); c++) {
                    if (chapterFilter != 0 && chapterFilter != c)
                        continue;
                    JSONArray verses = chapters.getJSONArray(c - 1);
                    if (type.equals("text_plain")) {
                        for (int v = 0; v < verses.length(); v++)
                            data.put(new JSONObject().put("book_id", book.getString("id"))
                                    .put("book_name", book.getString("name"))
                                    .put("chapter", c)
                                    .put("verse_start", v + 1)
                                    .put("verse_end", v + 1)
                                    .put("verse_text", verses.getString(v)));
                    } else {
                        data.put(new JSONObject().put("book_id", book.getString("id"))
                                .put("book_name", book.getString("name"))
                                .put("chapter_start", c)
                                .put("chapter_end", JSONObject.NULL)
                                .put("verse_start", 1)
                                .put("verse_end", JSONObject.NULL)
                                .put("path", "https://" + DBP_V4_HOST + "/audio/" + fileset.getString("id") + "/" + book.getString("id") + "_" + c + ".mp3")
                                .put("duration", (int) Math.ceil(verseStarts(verses)[verses.length()])));
                    }
                }
            }
            return Reply.json(new JSONObject().put("data", data));
        }
        // timestamps/<audio fileset>/<book>/<chapter>
        if (parts.length == 6 && parts[2].equals("timestamps")) {
            JSONObject fileset = v4Fileset(parts[3]);
            JSONObject book = book(parts[4]);
            int chapter = parseInt(parts[5], 0);
            JSONArray verses = fileset != null && fileset.getString("type").startsWith("audio") && v4Books(fileset).contains(book) ? verses(book, chapter) : null;
            if (verses != null) {
                double[] starts = verseStarts(verses);
                for (int v = 0; v < verses.length(); v++)
                    data.put(new JSONObject().put("book", book.getString("id"))
                            .put("chapter", Integer.toString(chapter))
                            .put("verse_start", Integer.toString(v + 1))
                            .put("timestamp", starts[v]));
            }
            return Reply.json(new JSONObject().put("data", data));
        }
        return null;
    }

    /***********************************************************************************************
     * DBL: https://api.scripture.api.bible/v1/{bibles|audio-bibles}[/<id>[/books|/chapters/<id>]],
     * every answer under "data", every request with an api-key header. Chapter ids are
     * <book>.<number>; a text Bible with "intro" also lists <book>.intro.
     **********************************************************************************************/

    private JSONObject dblBible(String list, String id) throws JSONException {
        JSONArray bibles = mDbl.getJSONArray(list);
        for (int i = 0; i < bibles.length(); i++) {
            if (bibles.getJSONObject(i).getString("id").equals(id))
                return bibles.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject dblBibleJson(JSONObject bible) throws JSONException {
        return new JSONObject().put("id", bible.getString("id"))
                .put("dblId", bible.getString("dblId"))
                .put("relatedDbl", bible.get("relatedDbl"))
                .put("name", bible.getString("name"))
                .put("language", new JSONObject(bible.getJSONObject("language").toString()))
                .put("copyright", bible.get("copyright"))
                .put("info", bible.get("info"));
    }

    private static JSONObject dblChapterJson(String bibleId, JSONObject book, String number) throws JSONException {
        return new JSONObject().put("id", book.getString("id") + "." + number)
                .put("bibleId", bibleId)
                .put("bookId", book.getString("id"))
                .put("number", number)
                .put("reference", book.getString("name") + (number.equals("intro") ? "" : " " + number));
    }

    private Reply dbl(String path, Map<String, String> q, HttpExchange exchange) throws Exception {
        String[] parts = path.split("/");
        if (path.startsWith("/audio/") && parts.length == 4 && parts[3].endsWith(".mp3")) {
            // /audio/<audio Bible>/<book>.<chapter>.mp3, the audio chapters' resourceUrl
            JSONObject bible = dblBible("audioBibles", parts[2]);
            String[] name = parts[3].split("\\.");
            if (bible == null || name.length != 3)
                return null;
            return chapterMp3(book(name[0]), parseInt(name[1], 0), bible.getString("name"));
        }
        if (parts.length < 3 || !parts[1].equals("v1"))
            return null;
        String apiKey = exchange.getRequestHeaders().getFirst("api-key");
        // Any non-empty api-key value passes here, whereas the real Scripture API rejects keys it
        // has not issued.
        if (apiKey == null || apiKey.isEmpty())
            return Reply.error(401, "missing api-key header");
        boolean audio = parts[2].equals("audio-bibles");
        if (!audio && !parts[2].equals("bibles"))
            return null;
        String list = audio ? "audioBibles" : "bibles";
        if (parts.length == 3) {
            JSONArray data = new JSONArray();
            JSONArray bibles = mDbl.getJSONArray(list);
            for (int i = 0; i < bibles.length(); i++)
                data.put(dblBibleJson(bibles.getJSONObject(i)));
            return Reply.json(new JSONObject().put("data", data));
        }
        JSONObject bible = dblBible(list, parts[3]);
        if (bible == null)
            return null;
        String bibleId = bible.getString("id");
        if (parts.length == 4)
            return Reply.json(new JSONObject().put("data", dblBibleJson(bible)));
        if (parts.length == 5 && parts[4].equals("books")) {
            JSONArray data = new JSONArray();
            for (int i = 0; i < mBooks.length(); i++) {
                JSONObject book = mBooks.getJSONObject(i);
                if (audio && !book.getBoolean("audio"))
                    continue;
                JSONObject jsonBook = new JSONObject().put("id", book.getString("id"))
                        .put("bibleId", bibleId)
                        .put("abbreviation", book.getString("osis"))
                        .put("name", book.getString("name"))
                        .put("nameLong", "The Book of " + book.getString("name"));
                if ("true".equals(q.get("include-chapters"))) {
                    JSONArray chapters = new JSONArray();
                    if (bible.optBoolean("intro"))
                        chapters.put(dblChapterJson(bibleId, book, "intro"));
                    for (int c = 1; c <= book.getJSONArray("chapters").length(); c++)
                        chapters.put(dblChapterJson(bibleId, book, Integer.toString(c)));
                    jsonBook.put("chapters", chapters);
                }
                data.put(jsonBook);
            }
            return Reply.json(new JSONObject().put("data", data));
        }
        if (parts.length == 6 && parts[4].equals("chapters")) {
            String[] chapterId = parts[5].split("\\.");
            JSONObject book = chapterId.length == 2 ? book(chapterId[0]) : null;
            if (book == null || (audio && !book.getBoolean("audio")))
                return null;
            if (chapterId[1].equals("intro") && !audio && bible.optBoolean("intro"))
                return Reply.json(new JSONObject().put("data", dblChapterJson(bibleId, book, "intro")
                        .put("content", "<p class=\"mt1\">" + book.getString("name") + "</p>")));
            int chapter = parseInt(chapterId[1], 0);
            JSONArray verses = verses(book, chapter);
            if (verses == null)
                return null;
            JSONObject data = dblChapterJson(bibleId, book, Integer.toString(chapter));
            if (audio) {
                double[] starts = verseStarts(verses);
                JSONArray timecodes = new JSONArray();
                for (int v = 0; v < verses.length(); v++)
                    timecodes.put(new JSONObject().put("verseId", book.getString("id") + "." + chapter + "." + (v + 1))
                            .put("start", starts[v])
                            .put("end", starts[v + 1]));
                data.put("resourceUrl", "https://" + DBL_HOST + "/audio/" + bibleId + "/" + parts[5] + ".mp3")
                        .put("timecodes", timecodes);
            } else {
                StringBuilder content = new StringBuilder("<p class=\"p\">");
                for (int v = 0; v < verses.length(); v++)
                    content.append("<span data-number=\"").append(v + 1).append("\" data-sid=\"").append(book.getString("id"))
                            .append(' ').append(chapter).append(':').append(v + 1).append("\" class=\"v\">").append(v + 1)
                            .append("</span>").append(verses.getString(v)).append(' ');
                data.put("content", content.append("</p>").toString());
            }
            return Reply.json(new JSONObject().put("data", data));
        }
        return null;
    }
}
