// Stands in for the Arclight API (https://api.arclight.org/v2/, JFVideoDetailActivity through ArclightAPI), which
// can't be reached from here, and for the media it points to (media.arclight.example: download and streaming MP4s
// made by MediaFiles, still pictures). It serves the films of stubs/server/data/arclight.json: their media
// components (metadata in the languages asked for by metadataLanguageTags, English as fallback), the components they
// contain (media-component-links, rel=contains), the media languages, and each component in each language with its
// download files and streaming URL. A top-level film is offered in the languages whose id is a multiple of its
// languageIdMultipleOf, as src/main/db/snapshot.sql fills JfMediaComponentsLanguages; contained components inherit
// the languages of the film that contains them. Every answer is computed from that data and the request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ArclightStandIn {

    static final String API = "api.arclight.org";
    static final String MEDIA = "media.arclight.example";

    private static final Pattern COMPONENT = Pattern.compile("/v2/media-components/([^/]+)");
    private static final Pattern COMPONENT_LANGUAGE = Pattern.compile("/v2/media-components/([^/]+)/languages/(\\d+)");
    private static final Pattern LINKS = Pattern.compile("/v2/media-component-links/([^/]+)");
    private static final Pattern LANGUAGE = Pattern.compile("/v2/media-languages/(\\d+)");
    private static final Pattern VIDEO = Pattern.compile("/(video|stream)/([^/]+)/(\\d+)/(\\w+)\\.mp4");
    private static final Pattern IMAGE = Pattern.compile("/image/([^/]+)/(\\w+)\\.jpg");

    private final JSONObject mData;

    private ArclightStandIn(JSONObject data) {
        mData = data;
    }

    static void register(Map<String, HttpHandler> hosts) {
        final ArclightStandIn standIn;
        try {
            standIn = new ArclightStandIn(new JSONObject(new String(Files.readAllBytes(
                    Paths.get("stubs", "server", "data", "arclight.json")), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/server/data/arclight.json: " + e, e);
        }
        hosts.put(API, standIn::api);
        hosts.put(MEDIA, standIn::media);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandIn.query(exchange);
        String path = exchange.getRequestURI().getPath();
        try {
            if (!contains(mData.getJSONArray("apiKeys"), query.get("apiKey"))) {
                error(exchange, 401, "apiKey missing or unknown");
                return;
            }
            String[] tags = query.getOrDefault("metadataLanguageTags", "en").split(",");
            Matcher m;
            Object answer = null;
            if ((m = COMPONENT_LANGUAGE.matcher(path)).matches()) {
                answer = componentLanguage(m.group(1), Integer.parseInt(m.group(2)));
            } else if ((m = COMPONENT.matcher(path)).matches()) {
                JSONObject component = component(m.group(1));
                answer = component == null ? null
                        : describe(component, tags, query.getOrDefault("expand", "").contains("languageIds"));
            } else if ((m = LINKS.matcher(path)).matches() && "contains".equals(query.get("rel"))) {
                answer = links(m.group(1), tags, query);
            } else if ((m = LANGUAGE.matcher(path)).matches()) {
                answer = language(Integer.parseInt(m.group(1)));
            }
            if (answer == null)
                error(exchange, 404, "not found: " + path);
            else
                StandIn.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | NumberFormatException e) {
            error(exchange, 500, e.toString());
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        StandIn.sendJson(exchange, status, Map.of("statusCode", status, "message", message));
    }

    private JSONObject component(String id) throws JSONException {
        JSONArray components = mData.getJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            if (components.getJSONObject(i).getString("id").equals(id))
                return components.getJSONObject(i);
        }
        return null;
    }

    /** The film that lists the component in "contains", or null for a top-level film. */
    private JSONObject container(String id) throws JSONException {
        JSONArray components = mData.getJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            if (contains(components.getJSONObject(i).optJSONArray("contains"), id))
                return components.getJSONObject(i);
        }
        return null;
    }

    private JSONObject language(int id) throws JSONException {
        JSONArray languages = mData.getJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) {
            JSONObject language = languages.getJSONObject(i);
            if (language.getInt("id") == id) {
                return new JSONObject().put("languageId", id).put("iso3", language.getString("iso3"))
                        .put("bcp47", language.getString("tag")).put("name", language.getString("name"))
                        .put("nameNative", language.getString("native")).put("metadataLanguageTag", "en")
                        .put("counts", new JSONObject().put("speakerCount", new JSONObject()
                                .put("value", language.getLong("speakers")).put("description", "Speakers")));
            }
        }
        return null;
    }

    /** The ids of the languages the component is offered in. */
    private JSONArray languageIds(JSONObject component) throws JSONException {
        JSONObject top = component;
        for (JSONObject up; (up = container(top.getString("id"))) != null; )
            top = up;
        int multipleOf = top.getInt("languageIdMultipleOf");
        JSONArray ids = new JSONArray();
        JSONArray languages = mData.getJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) {
            if (languages.getJSONObject(i).getInt("id") % multipleOf == 0)
                ids.put(languages.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    /** The first of the asked metadata languages the component has a title in, else English. */
    private static String metadataTag(JSONObject component, String[] tags) throws JSONException {
        for (String tag : tags) {
            if (component.getJSONObject("title").has(tag))
                return tag;
        }
        return "en";
    }

    private JSONObject describe(JSONObject component, String[] tags, boolean withLanguageIds) throws JSONException {
        String id = component.getString("id");
        String tag = metadataTag(component, tags);
        JSONObject descriptions = component.getJSONObject("description");
        String description = descriptions.optString(tag, descriptions.getString("en"));
        JSONArray contained = component.optJSONArray("contains");
        boolean video = component.getInt("seconds") > 0;
        JSONObject images = new JSONObject();
        for (String kind : new String[]{"thumbnail", "videoStill", "mobileCinematicHigh", "mobileCinematicLow"})
            images.put(kind, "https://" + MEDIA + "/image/" + id + "/" + kind + ".jpg");
        JSONObject result = new JSONObject().put("mediaComponentId", id)
                .put("componentType", video ? "content" : "container").put("subType", component.getString("subType"))
                .put("contentType", video ? "video" : "none").put("imageUrls", images)
                .put("lengthInMilliseconds", video ? component.getInt("seconds") * 1000 : JSONObject.NULL)
                .put("containsCount", contained == null ? 0 : contained.length())
                .put("isDownloadable", component.getBoolean("downloadable"))
                .put("title", component.getJSONObject("title").getString(tag))
                .put("shortDescription", description.replaceFirst("(?<=[.!?]) .*", ""))
                .put("longDescription", description).put("metadataLanguageTag", tag);
        if (withLanguageIds)
            result.put("languageIds", languageIds(component));
        return result;
    }

    /** The contained components, those offered in none of the asked languageIds left out. */
    private JSONObject links(String id, String[] tags, Map<String, String> query) throws JSONException {
        JSONObject component = component(id);
        if (component == null)
            return null;
        String expand = query.getOrDefault("expand", "");
        JSONArray ids = new JSONArray();
        JSONArray embedded = new JSONArray();
        JSONArray contained = component.optJSONArray("contains");
        for (int i = 0; contained != null && i < contained.length(); i++) {
            JSONObject child = component(contained.getString(i));
            JSONArray offered = languageIds(child);
            boolean wanted = !query.containsKey("languageIds");
            for (String languageId : query.getOrDefault("languageIds", "").split(","))
                wanted |= contains(offered, languageId);
            if (wanted) {
                ids.put(child.getString("id"));
                embedded.put(describe(child, tags, expand.contains("languageIds")));
            }
        }
        JSONObject result = new JSONObject().put("mediaComponentId", id)
                .put("linkedMediaComponentIds", new JSONObject().put("contains", ids));
        if (expand.contains("mediaComponents"))
            result.put("_embedded", new JSONObject().put("contains", embedded));
        return result;
    }

    private JSONObject componentLanguage(String id, int languageId) throws JSONException {
        JSONObject component = component(id);
        if (component == null || !contains(languageIds(component), String.valueOf(languageId)))
            return null;
        String refId = refId(id, languageId);
        int seconds = component.getInt("seconds");
        JSONObject result = new JSONObject().put("mediaComponentId", id).put("languageId", languageId).put("refId", refId)
                .put("apiSessionId", UUID.randomUUID().toString())
                .put("lengthInMilliseconds", seconds > 0 ? seconds * 1000 : JSONObject.NULL)
                .put("shareUrl", "https://" + MEDIA + "/watch/" + refId);
        JSONArray streams = new JSONArray();
        if (seconds > 0) {
            JSONObject qualities = mData.getJSONObject("qualities");
            JSONObject downloads = new JSONObject();
            for (Iterator<String> keys = qualities.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject quality = qualities.getJSONObject(key);
                String path = "/" + id + "/" + languageId + "/" + key + ".mp4";
                streams.put(new JSONObject().put("videoBitrate", MediaFiles.Quality.valueOf(quality.getString("quality")).bitRate)
                        .put("url", "https://" + MEDIA + "/stream" + path));
                downloads.put(key, new JSONObject().put("height", quality.getInt("height")).put("width", quality.getInt("width"))
                        .put("sizeInBytes", file(component, key).length()).put("url", "https://" + MEDIA + "/video" + path));
            }
            if (component.getBoolean("downloadable"))
                result.put("downloadUrls", downloads);
        }
        return result.put("streamingUrls", new JSONObject().put("http", streams));
    }

    /** "1_jf-0-0" in language 529 is "1_529-jf-0-0". */
    private static String refId(String componentId, int languageId) {
        int underscore = componentId.indexOf('_');
        return componentId.substring(0, underscore + 1) + languageId + "-" + componentId.substring(underscore + 1);
    }

    private MediaFiles.Body file(JSONObject component, String quality) throws JSONException {
        JSONObject format = mData.getJSONObject("qualities").getJSONObject(quality);
        return MediaFiles.mp4(MediaFiles.Quality.valueOf(format.getString("quality")), component.getInt("seconds"), false);
    }

    private void media(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Matcher m;
            if ((m = VIDEO.matcher(path)).matches()) {
                JSONObject component = component(m.group(2));
                if (component != null && component.getInt("seconds") > 0 && mData.getJSONObject("qualities").has(m.group(4))
                        && contains(languageIds(component), m.group(3))
                        && (m.group(1).equals("stream") || component.getBoolean("downloadable"))) {
                    StandIn.sendFile(exchange, "video/mp4", file(component, m.group(4)));
                    return;
                }
            } else if ((m = IMAGE.matcher(path)).matches() && component(m.group(1)) != null) {
                boolean small = m.group(2).equals("thumbnail");
                StandIn.send(exchange, 200, "image/jpeg", MediaFiles.jpeg(m.group(1), small ? 160 : 640, small ? 90 : 300));
                return;
            }
            StandIn.notFound(exchange);
        } catch (JSONException e) {
            error(exchange, 500, e.toString());
        }
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getString(i).equals(value))
                return true;
        }
        return false;
    }
}
