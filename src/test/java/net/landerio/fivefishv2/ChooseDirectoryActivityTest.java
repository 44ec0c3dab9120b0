/*
 * Drives the folder browser directly with Robolectric, after opening the import screen from the
 * drawer so that a live ImportActivity exists to take the result. The browser is started with an
 * Intent that carries the starting path and a title. One test browses a temporary folder, picks
 * its only visible subfolder and passes the returned path back to the import screen, which must
 * store it as the custom import folder. The other starts at the root path and expects a toast,
 * with no result and the browser left open. Each test begins from the app's started state, with
 * the tutorial marked as shown and the app in the foreground.
 */
package net.landerio.fivefishv2;

import static org.junit.Assert.assertEquals;
import static net.landerio.fivefishv2.SettingsActivityTest.fromDrawer;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.UserPreferences;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The folder browser ImportActivity opens for its custom import folder (on devices before Lollipop; at this sdk it uses the
 * Storage Access Framework, so the browser is started with the Intent ImportActivity builds).
 */
@RunWith(AppTestRunner.class)
public class ChooseDirectoryActivityTest {

    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards, so the
     * listing holds only the folders the test itself creates.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Borrows the app start test's setup to bring the app to its started state before any
        // screen is opened.
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        SettingsActivityTest.inForeground();
    }

    @Test
    public void browsingIntoAFolderChoosesItForImport() throws Exception {
        // The cast keeps the import screen at hand, so the chooser's result can later be delivered
        // to it by hand.
        ImportActivity importActivity = (ImportActivity) fromDrawer(R.id.import_files, ImportActivity.class);
        File music = folder.newFolder("Music");
        folder.newFolder(".hidden");
        Activity chooser = Robolectric.buildActivity(ChooseDirectoryActivity.class, chooserIntent(folder.getRoot().getPath()))
                .setup().get();
        ListView list = chooser.findViewById(R.id.ChooseDirectoryListViewDir);
        assertEquals(2, list.getCount());              // "..", Music; not the hidden folder
        // Position 0 is the ".." entry, so position 1 is Music. Clicking it makes Music the
        // current folder, which the "use" button then returns.
        list.performItemClick(null, 1, 1);
        chooser.findViewById(R.id.ChooseDirectoryButtonUseDir).performClick();
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(music.getPath(), result.getStringExtra("path"));

        // the chosen folder becomes ImportActivity's custom import folder
        importActivity.onActivityResult(100, Activity.RESULT_OK, result);
        // The stored value is read back through UserPreferences, so the check covers the whole
        // route from chooser result to saved preference.
        assertEquals(music.getPath(), UserPreferences.getInstance().getCustomDirForImport());
    }

    @Test
    public void theWholeDeviceCannotBeChosen() throws Exception {
        // a harmless mistake: going up to "/" and choosing it
        fromDrawer(R.id.import_files, ImportActivity.class);
        Activity chooser = Robolectric.buildActivity(ChooseDirectoryActivity.class, chooserIntent("/")).setup().get();
        chooser.findViewById(R.id.ChooseDirectoryButtonUseDir).performClick();
        // Runs the work that the click posted to the main looper, so that a toast shown from it is
        // recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.isFinishing());
        assertNull(shadowOf(chooser).getResultIntent());
        assertTrue(ShadowToast.showedToast(chooser.getString(R.string.text_no_permission_to_write_over_entire_contents_of_entire_device_message)));
    }

    /**
     * Builds the Intent the chooser reads: "searchPath" is the folder the listing opens at and
     * "activityTitle" is its title. The component is set by package name and class name.
     */
    private static Intent chooserIntent(String searchPath) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("net.landerio.fivefish", ChooseDirectoryActivity.class.getName());
        intent.putExtra("searchPath", searchPath);
        intent.putExtra("activityTitle", "Choose folder");
        return intent;
    }
}
