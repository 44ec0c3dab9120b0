/*
 * Uses JFVideoDetailActivityTest's fixture to open video program GRNV#10005 from My Library. It
 * calls ProgramCommon.watchProgramUsingFiveFish with 3 and then 5, expecting YoutubePlayerActivity
 * and YoutubeWebviewActivity respectively, each given the program's video id. A program without a
 * video link is expected to start nothing.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.JFVideoDetailActivityTest.idle;
import static net.landerio.fivefishv2.JFVideoDetailActivityTest.openFromMyLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import net.landerio.fivefish.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** A program's video link, opened by ProgramCommon in the in-app YouTube player and in the embed-page WebView. */
@RunWith(AppTestRunner.class)
public class YoutubePlayerActivityTest {

    @Before
    public void setUp() {
        new JFVideoDetailActivityTest().setUp();
    }

    @Test
    public void videoLinkOpensThePlayers() throws Exception {
        Activity detail = openFromMyLibrary(p -> "GRNV#10005".equals(p.getProgramId()), GrnVideoDetailActivity.class);
        ProgramDataType program = ProgramDataType.loadFromDatabase(detail, "10005");
        assertEquals("TDzjTDzjTDz", program.getVideoId());

        ProgramCommon.watchProgramUsingFiveFish(detail, program, 3);
        Activity player = next(detail, YoutubePlayerActivity.class);
        // The stub player view answers initialize through a main-looper post, so the looper must
        // run before cuedVideoId is set.
        idle();
        assertEquals("TDzjTDzjTDz", ReflectionHelpers.getField(player.findViewById(R.id.youtube_view), "cuedVideoId"));

        ProgramCommon.watchProgramUsingFiveFish(detail, program, 5);
        Activity web = next(detail, YoutubeWebviewActivity.class);
        WebView webView = ReflectionHelpers.getField(web, "mWebview");
        // The embed URL is the video id followed by autoplay, rel and autohide parameters.
        assertEquals("https://www.youtube.com/embed/TDzjTDzjTDz?autoplay=1&rel=0&autohide=0", shadowOf(webView).getLastLoadedUrl());

        // a program without a video link opens nothing
        ProgramCommon.watchProgramUsingFiveFish(detail, ProgramDataType.loadFromDatabase(detail, "10001"), 3);
        // Program 10001 has no video id, so after idling no activity should have been queued.
        idle();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
