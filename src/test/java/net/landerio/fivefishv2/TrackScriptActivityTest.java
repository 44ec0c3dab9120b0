/*
 * Checks the track-script screen in two tests. The first opens program 10704 through
 * DownloadServiceTest's fixture and feeds the detail screen a context-menu "view script" selection
 * for the second row. It then checks that the script screen shows that track's title and that
 * copying puts the script on the clipboard. The second test asks for the script of an unknown
 * program and expects the screen to finish while being created.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.DownloadServiceTest.openProgram;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.landerio.fivefish.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** A track's script, opened from the track's menu on the program screen, copied to the clipboard. */
@RunWith(AppTestRunner.class)
public class TrackScriptActivityTest {

    @Before
    public void setUp() {
        new DownloadServiceTest().setUp();
    }

    @Test
    public void scriptOfSecondTrackIsShownAndCopied() throws Exception {
        ProgramDetailActivity detail = openProgram("10704");
        // the user long-presses the second track and picks "view script"
        ListView tracks = detail.findViewById(R.id.track_list);
        // Position 1 with id 1 is the second row; the anonymous RoboMenuItem returns it from
        // getMenuInfo so the selection carries the pressed row.
        AdapterView.AdapterContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(tracks, 1, 1);
        detail.onContextItemSelected(new RoboMenuItem(R.id.action_view_track_script) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        });
        Activity script = next(detail, TrackScriptActivity.class);
        // Index 1 of the loaded track list corresponds to row position 1 above.
        TrackDataType track = TrackUtils.getTrackListForProgram(detail, "10704", true).get(1);
        assertEquals(track.getTrackTitle(), ((TextView) script.findViewById(R.id.title)).getText().toString());
        String text = track.getTrackScript().trim();
        assertTrue(text.length() > 0);

        shadowOf(script).clickMenuItem(R.id.copy_to_clipboard);
        ClipboardManager clipboard = script.getSystemService(ClipboardManager.class);
        // endsWith accepts any leading text in the clip as long as the trimmed script closes it.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(text));
    }

    @Test
    public void unknownProgramClosesScreen() throws Exception {
        // The app is brought to its home screen first, so the script screen is created inside a
        // running app.
        DownloadServiceTest.home();
        Activity script = Robolectric.buildActivity(TrackScriptActivity.class,
                new Intent().putExtra("ProgramId", "99999").putExtra("TrackIndex", 0)).create().get();
        // Only create() runs, so finishing has to happen during onCreate itself.
        assertTrue(script.isFinishing());
    }
}
