/*
 * Plays a program from its detail screen, shares it as a zip from the player's options menu, and
 * counts the zip's entries. Setup reuses the storage from ProgramDetailActivityShareTest and gives
 * every media source a fixed length so that playback can start.
 */
package net.landerio.fivefishv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;

import net.landerio.fivefish.R;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Sharing the program the player drawer plays, from the player's options menu. */
@RunWith(AppTestRunner.class)
public class PlayerShareTest {

    @Before
    public void setUp() {
        ProgramDetailActivityShareTest.setUpStorage();
        // Empties the static sServices collection in DbpViewerActivityTest, so this test starts
        // without entries left by an earlier test.
        DbpViewerActivityTest.sServices.clear();
        // Robolectric's MediaPlayer plays only data sources it has media info for: each file lasts 10 min
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 10));
    }

    @Test
    public void playingProgramIsSharedAsZipFromPlayerMenu() throws Exception {
        Activity activity = ProgramDetailActivityShareTest.programWithDownloadedTracks();
        activity.findViewById(R.id.ProgramPlay).performClick();
        // Robolectric runs no service by itself: the PlaybackService the screen starts gets its Intents here
        DbpViewerActivityTest.idleUntil("playing", () -> ProgramDetailActivityShareTest.PROGRAM.equals(ReflectionHelpers.getField(activity, "mCurrentProgramId")));
        assertEquals(ProgramDetailActivityShareTest.PROGRAM, ReflectionHelpers.getField(activity, "mCurrentProgramId"));

        // the options menu shows once the recent programs' names are read
        PopupWindow popup = null;
        // Tries up to 200 times, each taking about 100 ms (50 ms of looper time and 50 ms of real
        // time), so about 20 s in all. The button is clicked on every try because the menu may not
        // open before the names are read.
        for (int i = 0; i < 200 && popup == null; i++) {
            activity.findViewById(R.id.player_options_button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // idleFor moves only the main looper's clock forward. The real sleep gives background
            // threads time to read the names.
            Thread.sleep(50);
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        assertNotNull("no player menu", popup);
        ListView list = DbpViewerActivityTest.list(popup.getContentView());
        // The popup's list is backed by a MenuAdapter. Its MenuBuilder lets the share item run
        // directly instead of through a click on a row.
        MenuBuilder menu = ((MenuAdapter) list.getAdapter()).getAdapterMenu();
        menu.performItemAction(menu.findItem(R.id.mnuPlayerShareProgramAsZipFile), 0);

        Intent zip = ProgramDetailActivityShareTest.shared(activity);
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(
                ProgramDetailActivityShareTest.read(zip.getParcelableExtra(Intent.EXTRA_STREAM))))) {
            while (in.getNextEntry() != null)
                entries++;
        }
        // Expects six entries, one for each of PROGRAM's six tracks.
        assertEquals(6, entries);
    }
}
