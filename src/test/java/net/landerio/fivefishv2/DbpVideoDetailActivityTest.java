/*
 * Opens a video deep link through the handler and launch screens, expands the first book of the
 * passage list and clicks a passage. It then checks the stream address that the next screen's
 * ExoPlayer was given, and waits until playback has passed one second. Setup and teardown reuse
 * the Bible viewer test's, so the storage stats, fake media lengths, service map and broadcast
 * manager reset the same way.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.DbpViewerActivityTest.idleUntil;
import static net.landerio.fivefishv2.DbpViewerActivityTest.open;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ExpandableListView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import net.landerio.fivefish.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** A Bible video's books and passages, opened by the app's video link after the app has started. */
@RunWith(AppTestRunner.class)
public class DbpVideoDetailActivityTest {

    @Before
    public void setUp() {
        new DbpViewerActivityTest().setUp();
    }

    @After
    public void tearDown() {
        new DbpViewerActivityTest().tearDown();
    }

    @Test
    public void passagePlaysInTheVideoPlayer() throws Exception {
        Activity detail = open("5fish://deeplink/video/DBP%23ENG%23KJV%23V", DbpVideoDetailActivity.class);
        ExpandableListView books = detail.findViewById(R.id.expandable_list_view);
        // The adapter is filled only after the video's books load, so the wait checks the group
        // count before expanding anything.
        idleUntil("books", () -> books.getExpandableListAdapter() != null && books.getExpandableListAdapter().getGroupCount() > 0);
        books.expandGroup(0);
        // In an expanded list, flat position 0 is the book's own row, so position 2 is its second
        // passage.
        books.performItemClick(null, 2, 0);  // John's second passage, 1:4-5
        Activity player = next(detail, VideoExoPlayerActivity.class);
        // The player sits in a private field and is read by reflection.
        ExoPlayer exo = ReflectionHelpers.getField(player, "mPlayer");
        assertEquals("https://4.dbt.io/video/ENGKJVN2SV/JHN_1_4-5.m3u8?key=YOUR_DBP_API_KEY&v=4",
                exo.getCurrentMediaItem().localConfiguration.uri.toString());
        // Requiring ready, playing and a position past 1000 ms shows that the stream was actually
        // played, not only set as the current item.
        idleUntil("playing", () -> exo.getPlaybackState() == Player.STATE_READY && exo.isPlaying() && exo.getCurrentPosition() > 1000);
    }
}
