// Stands in for the media library's servers, whose programs the app lists, plays and downloads: the
// configuration (config.php), the feeds (the feed base itself, language/all.json, location/contacts.json,
// set/NNNNN.json), the files they describe (pictures, language samples, program audio and video, language
// archives), the app's APK download and the IP country lookup (ip-api.com). Every answer is worked out from
// the catalogue (Catalogue) and the request.
package standin;

import com.shazam.axmlparser.AXMLParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.MediaFiles.Body;
import standin.MediaFiles.Quality;

final class MediaLibraryStandIn {

    static final String API = "api.media-library.example";
    static final String API_2 = "api2.media-library.example";
    static final String MEDIA = "media.media-library.example";
    static final String PICTURES = "pictures.media-library.example";

    /** The download formats: name in the feeds, folder on the media host, file name affix, extension, sound. */
    private enum Format {
        MP3("mp3", "Audio_MP3", "", ".mp3", Quality.HIGH),
        MP3_LOW("mp3-low", "Audio_MP3_low", "M", ".mp3", Quality.LOW),
        V_MP4("v-mp4", "Video_web_MP4s", "", ".mp4", Quality.HIGH),
        V_MP4_LOW("v-mp4-low", "Video_low_MP4s", "", ".mp4", Quality.LOW),
        MP4("mp4", "Slideshow_MP4", "", ".mp4", Quality.HIGH),
        THREE_GP("3gp", "Slideshow_3GP", "", ".3gp", Quality.LOW);

        final String code;
        final String folder;
        final String affix;
        final String extension;
        final Quality quality;

        Format(String code, String folder, String affix, String extension, Quality quality) {
            this.code = code;
            this.folder = folder;
            this.affix = affix;
            this.extension = extension;
            this.quality = quality;
        }
    }

    /** A program's set feed names its files <id>_<affix><suffix><extension> under <id>/. */
    private static final String PROGRAM_FILE_SUFFIX = "program";

    private MediaLibraryStandIn() {
    }

    static void register(Map<String, HttpHandler> hosts) {
        hosts.put(API, MediaLibraryStandIn::api);
        hosts.put(API_2, MediaLibraryStandIn::api);
        hosts.put(MEDIA, exchange -> media(exchange, exchange.getRequestURI().getPath()));
        // the app's built-in download locations, used until a configuration has arrived
        hosts.put("storage.googleapis.com", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/example-media/")) {
                media(exchange, path.substring("/example-media".length()));
            } else {
                StandIn.notFound(exchange);
            }
        });
        hosts.put(PICTURES, MediaLibraryStandIn::picture);
        hosts.put("downloads.example", MediaLibraryStandIn::apk);
        hosts.put("ip-api.com", MediaLibraryStandIn::ipApi);
    }

    private static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher matcher;
        if (path.equals("/config.php")) {
            StandIn.sendJson(exchange, 200, configuration());
        } else if (path.equals("/feeds/")) {
            StandIn.sendJson(exchange, 200, Json.obj("fetchTime", now(),
                    "languages", Catalogue.value("SELECT count(*) FROM CatalogueLanguage"),
                    "programs", Catalogue.value("SELECT count(*) FROM CatalogueProgram WHERE withdrawn IS NULL")));
        } else if (path.equals("/feeds/language/all.json")) {
            StandIn.sendJson(exchange, 200, languageFeed(StandIn.query(exchange).get("since")));
        } else if (path.equals("/feeds/location/contacts.json")) {
            StandIn.sendJson(exchange, 200, contacts());
        } else if ((matcher = Pattern.compile("/feeds/set/(\\d{5})\\.json").matcher(path)).matches()) {
            Map<String, Object> feed = programFeed(Integer.parseInt(matcher.group(1)), StandIn.query(exchange).get("i"));
            if (feed == null) {
                StandIn.notFound(exchange);
            } else {
                StandIn.sendJson(exchange, 200, feed);
            }
        } else if ((matcher = Pattern.compile("/files/language/(mp3|mp3-low)/(\\d+)\\.zip").matcher(path)).matches()) {
            byte[] archive = languageArchive(Integer.parseInt(matcher.group(2)), matcher.group(1).equals("mp3") ? Format.MP3 : Format.MP3_LOW);
            if (archive == null) {
                StandIn.notFound(exchange);
            } else {
                StandIn.sendFile(exchange, "application/zip", Body.of(archive));
            }
        } else {
            StandIn.notFound(exchange);
        }
    }

    /** Now, as the feeds write dates. */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'+0000'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, Object> configuration() {
        List<Object> formats = new ArrayList<>();
        // a hotspot's configuration lists the program sets it holds in each format (system property standin.hotspot.sets,
        // comma-separated program ids; default none: the media library's own configuration has no sets)
        String sets = System.getProperty("standin.hotspot.sets");
        for (Format format : Format.values()) {
            Map<String, Object> json = Json.obj("format", format.code, "paths", List.of("https://" + MEDIA + "/" + format.folder + "/"),
                    "affix", format.affix, "extension", format.extension);
            if (sets != null) {
                json.put("sets", List.of(sets.split(",")));
            }
            formats.add(json);
        }
        Map<String, Object> config = Json.obj(
                "feeds", List.of("https://" + API + "/feeds/", "https://" + API_2 + "/feeds/"),
                "pictures", List.of("https://" + PICTURES + "/p/"),
                "samples", List.of("https://" + MEDIA + "/GOKit_MP3/sample-"),
                "formats", formats,
                "youtube", List.of(Catalogue.setting("youtube")),
                // pictures of withdrawn programs, and films offered in no language
                "pic_black", column("SELECT picture FROM CatalogueProgram WHERE withdrawn IS NOT NULL AND picture IS NOT NULL ORDER BY 1"),
                "jf_black", column("SELECT collection_id FROM ProgramType WHERE org_id = 23 AND collection_id NOT IN "
                        + "(SELECT jf_media_component_id FROM JfMediaComponentsLanguages) ORDER BY 1"));
        Integer version = apkVersion();
        if (version != null) {
            config.put("version", version);
        }
        // language lists processed before the catalogue's last change are out of date
        config.put("expire", List.of(Json.obj("type", "language", "key", "all", "date", Catalogue.value(
                "SELECT max(date) FROM (SELECT updated AS date FROM CatalogueLanguage UNION ALL SELECT updated FROM CatalogueProgram "
                        + "UNION ALL SELECT withdrawn FROM CatalogueProgram WHERE withdrawn <= ?)", now()))));
        config.put("refresh_interval", Integer.parseInt(Catalogue.setting("refresh_interval")));
        config.put("archives", List.of("https://" + API + "/files/"));
        return config;
    }

    private static List<Object> column(String sql, Object... parameters) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : Catalogue.rows(sql, parameters)) {
            values.add(row.values().iterator().next());
        }
        return values;
    }

    /**
     * The languages and programs added or changed after since (all of them without it), parents before their
     * variants; a changed language comes with all its programs. deletedRecords: programs withdrawn since then.
     */
    private static Map<String, Object> languageFeed(String since) {
        String fetchTime = now();
        if (since == null || !since.matches("\\d{14}\\+0000")) {
            since = "";
        }
        String current = "(P.withdrawn IS NULL OR P.withdrawn > ?2)";
        List<Map<String, Object>> programs = Catalogue.rows(
                "SELECT PL.grn_language_id AS language, PL.is_primary, P.*, S.program_type_id, S.title, S.track_count, S.video_seconds, "
                        + "(SELECT sum(duration) FROM CatalogueTrack T WHERE T.grn_program_id = P.grn_program_id) AS seconds, "
                        + "(SELECT group_concat(old_grn_program_id) FROM CatalogueOldProgram O WHERE O.grn_program_id = P.grn_program_id) AS old "
                        + "FROM CatalogueProgramLanguage PL JOIN CatalogueProgram P ON P.grn_program_id = PL.grn_program_id "
                        + "JOIN CatalogueSeries S ON S.series_id = P.series_id JOIN CatalogueLanguage L ON L.grn_language_id = PL.grn_language_id "
                        + "WHERE " + current + " AND (P.updated > ?1 OR L.updated > ?1) ORDER BY PL.grn_language_id, P.grn_program_id",
                since, fetchTime);
        Map<Object, List<Object>> programsByLanguage = new LinkedHashMap<>();
        for (Map<String, Object> program : programs) {
            programsByLanguage.computeIfAbsent(program.get("language"), key -> new ArrayList<>()).add(languageFeedProgram(program));
        }
        Map<Object, List<Object>> namesByLanguage = new LinkedHashMap<>();
        for (Map<String, Object> name : Catalogue.rows("SELECT * FROM CatalogueLanguageName ORDER BY grn_language_id, name")) {
            namesByLanguage.computeIfAbsent(name.get("grn_language_id"), key -> new ArrayList<>())
                    .add(Json.obj("name", name.get("name"), "ietf", name.get("ietf")));
        }
        List<Object> languages = new ArrayList<>();
        for (Map<String, Object> language : Catalogue.rows(
                "SELECT * FROM CatalogueLanguage WHERE updated > ? ORDER BY parent_id IS NOT NULL, grn_language_id", since)) {
            languages.add(languageFeedLanguage(language, namesByLanguage, programsByLanguage.remove(language.get("grn_language_id"))));
        }
        for (Map.Entry<Object, List<Object>> unchanged : programsByLanguage.entrySet()) {
            languages.add(languageFeedLanguage(Catalogue.row("SELECT * FROM CatalogueLanguage WHERE grn_language_id = ?", unchanged.getKey()),
                    namesByLanguage, unchanged.getValue()));
        }
        List<Object> deleted = new ArrayList<>();
        for (Object id : column("SELECT grn_program_id FROM CatalogueProgram WHERE withdrawn > ? AND withdrawn <= ? ORDER BY 1", since, fetchTime)) {
            deleted.add(String.format(Locale.US, "%05d", ((Number) id).intValue()));
        }
        return Json.obj("fetchTime", fetchTime, "insertedRecords", Json.obj("language", languages), "deletedRecords", deleted);
    }

    private static Map<String, Object> languageFeedLanguage(Map<String, Object> language, Map<Object, List<Object>> names, List<Object> programs) {
        Object id = language.get("grn_language_id");
        Map<String, Object> json = Json.obj("id", id, "name", language.get("name"), "nameIetf", "en", "ietf", language.get("ietf"),
                "iso", language.get("iso") == null ? "   " : language.get("iso"));
        if (language.get("macro") != null) {
            json.put("macro", language.get("macro"));
        }
        if (language.get("parent_id") != null) {
            json.put("parentId", language.get("parent_id"));
        }
        json.put("audioSample", String.valueOf(language.get("audio_sample")));
        json.put("alternateNames", names.getOrDefault(id, List.of()));
        json.put("programs", Json.obj("program", programs == null ? List.of() : programs));
        if (language.get("jf_language_id") != null) {
            json.put("jfIds", List.of(language.get("jf_language_id")));
        }
        return json;
    }

    private static Map<String, Object> languageFeedProgram(Map<String, Object> program) {
        Number seconds = (Number) (program.get("video_seconds") != null ? program.get("video_seconds") : program.get("seconds"));
        String updated = (String) program.get("updated");
        Map<String, Object> json = Json.obj("id", String.valueOf(program.get("grn_program_id")), "state", program.get("state"));
        if (((Number) program.get("state")).intValue() == 9) {
            json.put("tracks", program.get("track_count"));
            json.put("videos", program.get("video_seconds") != null ? 1 : 0);
        }
        json.put("programType", String.valueOf(program.get("program_type_id")));
        json.put("title", program.get("title"));
        json.put("duration", seconds == null ? 0 : (seconds.intValue() + 59) / 60);     // minutes
        json.put("copyright_key", program.get("copyright_key"));
        if (program.get("picture") != null) {
            json.put("picture", program.get("picture"));
        }
        if (program.get("youtube") != null) {
            json.put("youtubeVideoId", program.get("youtube"));
        }
        if (program.get("old") != null) {
            json.put("old_programs", List.of(((String) program.get("old")).split(",")));
        }
        json.put("updated", updated.substring(0, 4) + "-" + updated.substring(4, 6) + "-" + updated.substring(6, 8));
        json.put("primary", program.get("is_primary"));
        return json;
    }

    /** Countries (lower-case codes, as ContactActivity compares them) with an office or an office in their region, continents with an office answering for them. */
    private static Map<String, Object> contacts() {
        List<Object> contact = new ArrayList<>();
        for (Map<String, Object> row : Catalogue.rows(
                "SELECT country, contact FROM (SELECT lower(C.country_code) AS country, coalesce("
                        + "(SELECT contact FROM CatalogueOffice O WHERE O.country_code = C.country_code), "
                        + "(SELECT min(O.contact) FROM CatalogueOffice O JOIN CatalogueCountry OC ON OC.country_code = O.country_code "
                        + "WHERE OC.region_id = C.region_id)) AS contact FROM CatalogueCountry C) WHERE contact IS NOT NULL "
                        + "UNION ALL SELECT CASE WHEN lower(R.name) LIKE 'the %' THEN substr(lower(R.name), 5) ELSE lower(R.name) END, O.contact "
                        + "FROM CatalogueRegion R JOIN CatalogueOffice O ON O.continent_id = R.region_id")) {
            contact.add(row);
        }
        List<Object> center = new ArrayList<>(Catalogue.rows("SELECT contact, language, name FROM CatalogueOffice ORDER BY contact"));
        return Json.obj("contacts", Json.obj("contact", contact), "centers", Json.obj("center", center));
    }

    private static Map<String, Object> program(int id) {
        return Catalogue.row("SELECT P.*, S.program_type_id, S.title, S.track_count, S.video_seconds, L.name AS language_name "
                + "FROM CatalogueProgram P JOIN CatalogueSeries S ON S.series_id = P.series_id "
                + "JOIN CatalogueLanguage L ON L.grn_language_id = P.grn_language_id WHERE P.grn_program_id = ?", id);
    }

    private static boolean isWithdrawn(Map<String, Object> program) {
        return program.get("withdrawn") != null && ((String) program.get("withdrawn")).compareTo(now()) <= 0;
    }

    private static List<Map<String, Object>> tracks(int id) {
        return Catalogue.rows("SELECT T.*, PC.title_fr, PC.title_es, PC.bible, PC.script FROM CatalogueTrack T "
                + "LEFT JOIN CataloguePiece PC ON PC.piece_id = T.piece_id WHERE T.grn_program_id = ? ORDER BY T.track_id", id);
    }

    /** The formats a program's files come in, with their length in seconds. */
    private static Map<Format, Integer> formats(Map<String, Object> program, List<Map<String, Object>> tracks) {
        Map<Format, Integer> formats = new LinkedHashMap<>();
        int seconds = 0;
        for (Map<String, Object> track : tracks) {
            seconds += ((Number) track.get("duration")).intValue();
        }
        if (program.get("video_seconds") != null) {
            formats.put(Format.V_MP4, ((Number) program.get("video_seconds")).intValue());
            formats.put(Format.V_MP4_LOW, ((Number) program.get("video_seconds")).intValue());
        }
        if (((Number) program.get("slideshow")).intValue() == 1) {
            formats.put(Format.MP4, seconds);
            formats.put(Format.THREE_GP, seconds);
        }
        return formats;
    }

    /** The set feed of a program: its tracks with their files and scripts, titles in the interface language. */
    private static Map<String, Object> programFeed(int id, String interfaceLanguage) {
        Map<String, Object> program = program(id);
        if (program == null) {
            return null;
        }
        String grnId = String.format(Locale.US, "%05d", id);
        if (isWithdrawn(program)) {
            return Json.obj("error", "Program " + grnId + " has been withdrawn", "code", "257", "grnId", grnId);
        }
        Map<String, Object> feed = Json.obj("grnId", grnId, "state", program.get("state"), "fetchTime", now());
        if (((Number) program.get("state")).intValue() != 9) {
            return feed;
        }
        String titleColumn = "fr".equals(interfaceLanguage) || "es".equals(interfaceLanguage) ? "title_" + interfaceLanguage : "title";
        List<Map<String, Object>> tracks = tracks(id);
        List<Object> tracksJson = new ArrayList<>();
        for (Map<String, Object> track : tracks) {
            int seconds = ((Number) track.get("duration")).intValue();
            MediaFiles.Tags tags = tags(program, track);
            Map<String, Object> json = Json.obj("id", track.get("track_id"), "trackFileSuffix", trackSuffix(track),
                    "title", track.get(titleColumn) != null ? track.get(titleColumn) : track.get("title"),
                    "langId", track.get("lang_id"), "duration", seconds);
            if (track.get("picture") != null) {
                json.put("picture", track.get("picture"));
            }
            json.put("trackFormats", List.of(
                    Json.obj("format", Format.MP3.code, "size", MediaFiles.mp3(Format.MP3.quality, seconds, tags).length(), "duration", seconds),
                    Json.obj("format", Format.MP3_LOW.code, "size", MediaFiles.mp3(Format.MP3_LOW.quality, seconds, tags).length(), "duration", seconds)));
            if (track.get("script_id") != null) {
                json.put("scriptId", track.get("script_id"));
                json.put("picno", track.get("picno"));
                List<Object> pictures = new ArrayList<>();
                for (Map<String, Object> picture : Catalogue.rows("SELECT ratio, image FROM CatalogueTrackPicture "
                        + "WHERE grn_program_id = ? AND track_id = ? ORDER BY sequence_number", id, track.get("track_id"))) {
                    pictures.add(picture);
                }
                json.put("pictures", pictures);
            }
            if (track.get("bible") != null) {
                json.put("bible", track.get("bible"));
                json.put("text", track.get("script"));
            }
            tracksJson.add(json);
        }
        feed.put("textLang", "en");     // scripts are written in English
        if (program.get("recyear") != null) {
            feed.put("recyear", program.get("recyear"));
        }
        if (program.get("custinfo") != null) {
            feed.put("custinfo", program.get("custinfo"));
        }
        feed.put("setPath", grnId + "/");
        feed.put("setFileBase", grnId + "_");
        feed.put("setFileSuffix", PROGRAM_FILE_SUFFIX);
        List<Object> setFormats = new ArrayList<>();
        for (Map.Entry<Format, Integer> format : formats(program, tracks).entrySet()) {
            setFormats.add(Json.obj("format", format.getKey().code, "duration", format.getValue(),
                    "size", MediaFiles.mp4(format.getKey().quality, format.getValue(), format.getKey() == Format.THREE_GP).length()));
        }
        feed.put("setFormats", setFormats);
        feed.put("tracks", tracksJson);
        return feed;
    }

    private static String trackSuffix(Map<String, Object> track) {
        return String.format(Locale.US, "%02d", ((Number) track.get("track_id")).intValue());
    }

    /** A track's tags, which the app reads when it imports files: the album's second last word is B<program id>. */
    private static MediaFiles.Tags tags(Map<String, Object> program, Map<String, Object> track) {
        MediaFiles.Tags tags = new MediaFiles.Tags();
        tags.title = (String) track.get("title");
        tags.artist = (String) program.get("language_name");
        tags.album = program.get("title") + " B" + program.get("grn_program_id") + " " + track.get("lang_id");
        tags.year = (String) program.get("recyear");
        tags.track = track.get("track_id") + "/" + program.get("track_count");
        tags.genre = "GRN";
        tags.programSet = String.valueOf(program.get("grn_program_id"));
        Object picture = track.get("picture") != null ? track.get("picture") : program.get("picture");
        tags.picture = picture == null ? null : MediaFiles.jpeg((String) picture, 320, 180);
        return tags;
    }

    /**
     * Program files: <folder>/<id>/<id>_<affix><track suffix>.mp3 for audio, <folder>/<id>/<id>_<affix>program<extension>
     * for video; language samples: GOKit_MP3/sample-<language id>.mp3.
     */
    private static void media(HttpExchange exchange, String path) throws IOException {
        Matcher sample = Pattern.compile("/GOKit_MP3/sample-(\\d+)\\.mp3").matcher(path);
        if (sample.matches()) {
            Map<String, Object> language = Catalogue.row("SELECT * FROM CatalogueLanguage WHERE grn_language_id = ? AND audio_sample = 1",
                    Integer.parseInt(sample.group(1)));
            if (language == null) {
                StandIn.notFound(exchange);
                return;
            }
            MediaFiles.Tags tags = new MediaFiles.Tags();
            tags.title = language.get("name") + " (" + language.get("native_name") + ")";
            tags.artist = (String) language.get("name");
            StandIn.sendFile(exchange, "audio/mpeg", MediaFiles.mp3(Quality.HIGH, 15 + ((Number) language.get("grn_language_id")).intValue() % 16, tags));
            return;
        }
        Matcher file = Pattern.compile("/([^/]+)/(\\d{5})/(\\d{5})_(.+)").matcher(path);
        Map<String, Object> program = file.matches() && file.group(2).equals(file.group(3)) ? program(Integer.parseInt(file.group(2))) : null;
        if (program == null || isWithdrawn(program) || ((Number) program.get("state")).intValue() != 9) {
            StandIn.notFound(exchange);
            return;
        }
        List<Map<String, Object>> tracks = tracks(Integer.parseInt(file.group(2)));
        for (Format format : Format.values()) {
            if (!format.folder.equals(file.group(1)) || !file.group(4).startsWith(format.affix)) {
                continue;
            }
            String name = file.group(4).substring(format.affix.length());
            if (format == Format.MP3 || format == Format.MP3_LOW) {
                for (Map<String, Object> track : tracks) {
                    if (name.equals(trackSuffix(track) + format.extension)) {
                        StandIn.sendFile(exchange, "audio/mpeg", MediaFiles.mp3(format.quality,
                                ((Number) track.get("duration")).intValue(), tags(program, track)));
                        return;
                    }
                }
            } else if (name.equals(PROGRAM_FILE_SUFFIX + format.extension) && formats(program, tracks).containsKey(format)) {
                StandIn.sendFile(exchange, format == Format.THREE_GP ? "video/3gpp" : "video/mp4",
                        MediaFiles.mp4(format.quality, formats(program, tracks).get(format), format == Format.THREE_GP));
                return;
            }
        }
        StandIn.notFound(exchange);
    }

    /** The programs of a language (those it is the first language of) as track files, in one quality. */
    private static byte[] languageArchive(int languageId, Format format) {
        Map<String, Body> files = new LinkedHashMap<>();
        for (Object id : column("SELECT P.grn_program_id FROM CatalogueProgram P JOIN CatalogueProgramLanguage PL "
                + "ON PL.grn_program_id = P.grn_program_id AND PL.is_primary = 1 WHERE PL.grn_language_id = ? AND P.state = 9 "
                + "AND (P.withdrawn IS NULL OR P.withdrawn > ?) ORDER BY 1", languageId, now())) {
            Map<String, Object> program = program(((Number) id).intValue());
            for (Map<String, Object> track : tracks(((Number) id).intValue())) {
                files.put(String.format(Locale.US, "%05d_%s.mp3", ((Number) id).intValue(), trackSuffix(track)),
                        MediaFiles.mp3(format.quality, ((Number) track.get("duration")).intValue(), tags(program, track)));
            }
        }
        return files.isEmpty() ? null : MediaFiles.zip(files);
    }

    /** Pictures named in the catalogue, drawn at the requested size: p/<width>x<height>/<name>. */
    private static void picture(HttpExchange exchange) throws IOException {
        Matcher matcher = Pattern.compile("/p/(?:(\\d{1,4})x(\\d{1,4})/)?([^/]+)").matcher(exchange.getRequestURI().getPath());
        String name = matcher.matches() ? matcher.group(3) : null;
        if (name == null || Catalogue.value("SELECT EXISTS (SELECT 1 FROM CatalogueProgram WHERE picture = ?1) "
                + "OR EXISTS (SELECT 1 FROM CatalogueTrack WHERE picture = ?1) OR EXISTS (SELECT 1 FROM CatalogueTrackPicture WHERE image = ?1)",
                name).equals(0)) {
            StandIn.notFound(exchange);
            return;
        }
        int width = matcher.group(1) == null ? 640 : Math.max(8, Math.min(1920, Integer.parseInt(matcher.group(1))));
        int height = matcher.group(2) == null ? 360 : Math.max(8, Math.min(1920, Integer.parseInt(matcher.group(2))));
        StandIn.sendFile(exchange, "image/jpeg", Body.of(MediaFiles.jpeg(name, width, height)));
    }

    /** The app's package as the build made it (system property standin.apk). */
    private static File apkFile() {
        return new File(System.getProperty("standin.apk", "target/app-resources.ap_"));
    }

    private static void apk(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/android/app.apk") || !apkFile().isFile()) {
            StandIn.notFound(exchange);
            return;
        }
        StandIn.sendFile(exchange, "application/vnd.android.package-archive", Body.of(Files.readAllBytes(apkFile().toPath())));
    }

    /** versionCode in the manifest of the APK served, or null without one. */
    private static Integer apkVersion() {
        if (!apkFile().isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apkFile())) {
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            AXMLParser parser = new AXMLParser(zip.getInputStream(manifest));
            for (int type = parser.next(); type != AXMLParser.END_DOCUMENT; type = parser.next()) {
                if (type == AXMLParser.START_TAG && parser.getName().equals("manifest")) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equals("versionCode")) {
                            return parser.getAttributeValue(i);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The country of the caller's address: system property standin.country, else the default locale's
     * country, as long as the catalogue has it; otherwise the catalogue's country with most languages.
     * fields: ip-api's bit mask (1 country, 2 countryCode, 16384 status).
     */
    private static void ipApi(HttpExchange exchange) throws IOException {
        // Only the path /json/ is answered. ip-api.com also takes /json/<address or domain> to
        // look up another address, and here that gets 404.
        if (!exchange.getRequestURI().getPath().equals("/json/")) {
            StandIn.notFound(exchange);
            return;
        }
        // The caller's address plays no part in the answer, unlike ip-api.com, which locates the
        // request's IP address. Here the country comes from the property, then from the JVM's
        // default locale, then from the catalogue.
        Map<String, Object> country = null;
        for (String code : new String[]{System.getProperty("standin.country"), Locale.getDefault().getCountry()}) {
            if (country == null && code != null) {
                country = Catalogue.row("SELECT country_code, name FROM CatalogueCountry WHERE country_code = ?", code.toUpperCase(Locale.ROOT));
            }
        }
        if (country == null) {
            country = Catalogue.row("SELECT C.country_code, C.name FROM CatalogueCountry C JOIN CatalogueLanguageCountry LC "
                    + "ON LC.country_code = C.country_code GROUP BY C.country_code ORDER BY count(*) DESC, C.country_code LIMIT 1");
        }
        String fields = StandIn.query(exchange).get("fields");
        int mask = fields != null && fields.matches("\\d+") ? Integer.parseInt(fields) : 1 | 2 | 16384;
        Map<String, Object> json = Json.obj();
        if ((mask & 16384) != 0) {
            // Status is always success here. ip-api.com answers fail, with a message, for
            // addresses it cannot place, such as private or reserved ones.
            json.put("status", "success");
        }
        if ((mask & 1) != 0) {
            json.put("country", country.get("name"));
        }
        if ((mask & 2) != 0) {
            json.put("countryCode", country.get("country_code"));
        }
        StandIn.sendJson(exchange, 200, json);
    }
}
