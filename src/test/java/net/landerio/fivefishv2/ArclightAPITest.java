package net.landerio.fivefishv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.landerio.fivefish.common.arclight.ArclightAPI;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandIn;

/** The URL and decoding rules JFVideoDetailActivity rests on, against the Arclight stand-in where it answers. */
@RunWith(AppTestRunner.class)
public class ArclightAPITest {

    private static final ArclightAPI.ServerInfo FRENCH = new ArclightAPI.ServerInfo("https://api.arclight.org/", "v2/", "YOUR_ARCLIGHT_API_KEY", "fr");

    private static String get(String url) throws Exception {
        StandIn.start();
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The URL's path and its parameters, sorted (the Bundle they are kept in has its own order). */
    private static String sorted(String url) {
        String[] parts = url.split("\\?");
        String[] params = parts[1].split("&");
        java.util.Arrays.sort(params);
        return parts[0] + " " + String.join("&", params);
    }

    @Test
    public void composedUrlsCarryKeyAndMetadataLanguages() {
        assertEquals("https://api.arclight.org/v2/media-component-links/1_jf-0-0 apiKey=YOUR_ARCLIGHT_API_KEY"
                        + "&expand=mediaComponents,languageIds&languageIds=496&metadataLanguageTags=fr,en&rel=contains",
                sorted(ArclightAPI.getContainedMediaComponentsRequest(FRENCH, "1_jf-0-0", "496")));
        // Indonesian is sent as "id"; an empty id list leaves the parameter out; no version, no version path
        ArclightAPI.ServerInfo indonesian = new ArclightAPI.ServerInfo("https://api.arclight.org/v2/", null, "k", "in");
        assertEquals("https://api.arclight.org/v2/media-component-links/x apiKey=k&expand=mediaComponents,languageIds&metadataLanguageTags=id,en&rel=contains",
                sorted(ArclightAPI.getContainedMediaComponentsRequest(indonesian, "x", "")));
    }

    @Test
    public void frenchMetadataAndContainedComponentsDecode() throws Exception {
        ArclightAPI.MediaComponent film = ArclightAPI.decodeMediaComponentResponse(get(ArclightAPI.getMediaComponentRequest(FRENCH, "1_jf-0-0", true)));
        assertEquals("La vie de Jésus", film.getTitle());
        assertEquals(ArclightAPI.MediaSubType.FeatureFilm, film.getSubType());
        // the third segment has no French title: English is the fallback
        assertEquals("The Empty Tomb", ArclightAPI.decodeContainedMediaComponentsResponse(
                get(ArclightAPI.getContainedMediaComponentsRequest(FRENCH, "1_jf-0-0", "496"))).get(2).getTitle());
        // a series has no length of its own (JSON null): 0
        assertEquals(0, ArclightAPI.decodeMediaComponentResponse(get(ArclightAPI.getMediaComponentRequest(FRENCH, "1_wl-0-0", false))).getLengthInMilliseconds());
    }

    @Test
    public void componentLanguageGivesDownloadsAndTheSlowNetworksStream() throws Exception {
        // Robolectric's network has no transport, which the app counts as slow: the first stream
        ArclightAPI.MediaComponentLanguage mcl = ArclightAPI.decodeMediaComponentLanguageResponse(
                get(ArclightAPI.getMediaComponentLanguageRequest(FRENCH, "1_cl-0-0", 496)));
        assertEquals("1_496-cl-0-0", mcl.getRefId());
        assertEquals("https://media.arclight.example/stream/1_cl-0-0/496/low.mp4", mcl.getStreamingUrl());
        assertEquals(2, mcl.getNumDownloadFiles());
        ArclightAPI.MediaDownloadFile high = mcl.getDownloadFile(1);
        assertEquals("high", high.getKey());
        try (InputStream in = new URL(high.getUrl()).openStream()) {
            assertEquals(high.getSize(), in.readAllBytes().length);
        }
        // a segment not offered for download has no download files
        assertEquals(0, ArclightAPI.decodeMediaComponentLanguageResponse(
                get(ArclightAPI.getMediaComponentLanguageRequest(FRENCH, "2_GOJ4902-0-0", 496))).getNumDownloadFiles());
    }

    @Test(expected = JSONException.class)
    public void languageWithoutSpeakerCountFails() throws Exception {
        ArclightAPI.decodeOneMediaLanguageResponse("{\"languageId\":529,\"name\":\"English\",\"iso3\":\"eng\",\"counts\":{},"
                + "\"nameNative\":\"English\",\"metadataLanguageTag\":\"en\"}");
    }
}
