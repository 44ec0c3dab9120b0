/*
 * Tests the Arclight film screens reached through My library, and provides navigation helpers that
 * MyLibraryActivityTest reuses. openMyLibrary goes to home and through the drawer. listed polls My
 * library's private list data by reflection until a matching program appears, and
 * openFromMyLibrary passes that program to the same private method a tap runs. loaded polls a
 * detail screen until its media component is set or the screen closes. One test walks from a film
 * to a segment to the player, and the other opens an unknown component and expects a toast and a
 * close.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.BrowseTest.drawer;
import static net.landerio.fivefishv2.DownloadServiceTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.arclight.ArclightAPI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A film (media component) of the Arclight stand-in, from My library (English pinned) to its player. */
@RunWith(AppTestRunner.class)
public class JFVideoDetailActivityTest {

    @Before
    public void setUp() {
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        // Pins language 101 (English), so My library lists English programs, including the film
        // the first test looks for.
        UserPreferencesV2.getInstance().addToPinnedLanguages("101");
    }

    /** Launcher → home → drawer "My library". */
    static Activity openMyLibrary() throws Exception {
        Activity home = home();
        drawer(home, R.id.my_library);
        // The drawer item starts LaunchActivity, which starts MyLibraryActivity; each next call
        // follows one hop and returns the new screen.
        return next(next(home, LaunchActivity.class), MyLibraryActivity.class);
    }

    /** My library, then the program the list shows that matches, as a tap on it opens. */
    static Activity openFromMyLibrary(Predicate<ProgramDataType> wanted, Class<? extends Activity> expected) throws Exception {
        Activity library = openMyLibrary();
        // Invokes the private method directly instead of clicking a view, so no row needs to be
        // laid out and on screen.
        ReflectionHelpers.callInstanceMethod(library, "performDefaultActionForProgram",
                ClassParameter.from(ProgramDataType.class, listed(library, wanted)));
        return next(library, expected);
    }

    /** Waits (up to 60 s) until My library lists a program that matches; returns it. */
    static ProgramDataType listed(Activity library, Predicate<ProgramDataType> wanted) throws InterruptedException {
        // 600 rounds of idle(), each sleeping 100 ms of real time, give the 60 s bound.
        for (int wait = 0; wait < 600; wait++) {
            // mListData is null until the first load; an empty list is used then, and null slots
            // in a row's mPrograms array are skipped.
            ArrayList<?> rows = ReflectionHelpers.getField(library, "mListData");
            for (Object row : rows == null ? new ArrayList<>() : rows)
                for (ProgramDataType program : (ProgramDataType[]) ReflectionHelpers.getField(row, "mPrograms"))
                    if (program != null && wanted.test(program))
                        return program;
            idle();
        }
        throw new AssertionError("My library lists no such program");
    }

    static void idle() throws InterruptedException {
        // Advancing the main looper's clock runs posted and delayed UI work; the real sleep gives
        // background threads time to deliver results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    /** Waits until the LoadDataTask has shown the component (or given up). */
    private static ArclightAPI.MediaComponent loaded(Activity detail) throws InterruptedException {
        // Stops after 300 rounds, once mMediaComponent is set, or once the screen is finishing; in
        // the last case the returned value can still be null.
        for (int i = 0; i < 300 && ReflectionHelpers.getField(detail, "mMediaComponent") == null && !detail.isFinishing(); i++)
            idle();
        return ReflectionHelpers.getField(detail, "mMediaComponent");
    }

    @Test
    public void filmListsItsSegmentsAndPlaysOne() throws Exception {
        Activity film = openFromMyLibrary(p -> "1_jf-0-0".equals(p.getJfMediaComponentId()), JFVideoDetailActivity.class);
        assertEquals("The Life of Jesus", loaded(film).getTitle());
        assertEquals("English", ((JFVideoDetailActivity) film).getSupportActionBar().getSubtitle());
        ListView segments = film.findViewById(R.id.jfVideoDetail_lvVideoComponents);
        assertEquals(3, segments.getAdapter().getCount());

        // Position 1 is the second of the three segments, and its detail opens as another
        // JFVideoDetailActivity.
        segments.performItemClick(null, 1, 1);
        Activity segment = next(film, JFVideoDetailActivity.class);
        assertEquals("Jesus Heals", loaded(segment).getTitle());
        segment.findViewById(R.id.jfVideoDetail_ImageButtonPlay).performClick();
        Activity player = next(segment, VideoExoPlayerActivity.class);
        // The stream URIs and media ids are read back from the intent the player was started with.
        ArrayList<String> uris = player.getIntent().getStringArrayListExtra("UriList");
        // Wi-Fi counts as fast: the last of the two streams
        assertEquals("https://media.arclight.example/stream/1_jf6102-0-0/529/high.mp4", uris.get(0));
        assertEquals("1_529-jf6102-0-0", player.getIntent().getStringArrayListExtra("MediaIdList").get(0));
    }

    @Test
    public void unknownComponentIsReportedAndClosed() throws Exception {
        openMyLibrary();
        // Built directly with a component id the catalogue lacks; My library is opened first so
        // the app has gone through its start before this screen runs.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), JFVideoDetailActivity.class)
                .putExtra("MediaComponentId", "1_xx-0-0").putExtra("MediaLanguageId", 529);
        Activity detail = Robolectric.buildActivity(JFVideoDetailActivity.class, intent).setup().get();
        // The screen closes on its own once the lookup fails, and the toast is checked after that.
        BrowseTest.waitFor(detail::isFinishing);
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.toast_jf_program_not_found)));
    }
}
