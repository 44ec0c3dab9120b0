package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.BrowseTest.waitFor;
import static net.landerio.fivefishv2.JFVideoDetailActivityTest.idle;
import static net.landerio.fivefishv2.JFVideoDetailActivityTest.openFromMyLibrary;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import net.landerio.fivefish.R;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The video form of a program (English pinned): a format downloaded from the media-library stand-in and played. */
// The download runs first: after the other test in this JVM the screen of a fresh start showed no download button
// (state kept between tests that a new process would not keep; not found yet).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(AppTestRunner.class)
public class GrnVideoDetailActivityTest {

    @Before
    public void setUp() {
        new JFVideoDetailActivityTest().setUp();
        // Robolectric's StatFs reports no free space at all (DownloadService then pauses); a device here has 2 GB free.
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000);
    }

    private static int downloadedSize(Activity detail) {
        return ReflectionHelpers.callInstanceMethod(detail, "getFileSizeIfFullyDownloaded");
    }

    @Test
    public void downloadsAFormatAndPlaysIt() throws Exception {
        Activity detail = openFromMyLibrary(p -> "GRNV#10005".equals(p.getProgramId()), GrnVideoDetailActivity.class);
        for (int i = 0; i < 300 && !detail.findViewById(R.id.download_button).isShown(); i++)
            idle();
        detail.findViewById(R.id.download_button).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(choice.getListView().getCount() > 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Robolectric runs no service by itself: the download the screen asked DownloadService for is run here.
        Intent download = null;
        for (int i = 0; i < 100 && (download == null || !download.getAction().endsWith("SERVICE_DOWNLOAD_PROGRAM")); i++) {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (download == null)
                idle();
        }
        assertNotNull("no download started", download);
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        waitFor(() -> downloadedSize(detail) > 0);

        for (int i = 0; i < 100 && !detail.findViewById(R.id.play_button).isShown(); i++)
            idle();
        detail.findViewById(R.id.play_button).performClick();
        Activity player = next(detail, VideoExoPlayerActivity.class);
        String uri = player.getIntent().getStringArrayListExtra("UriList").get(0);
        assertTrue(uri, uri.startsWith("content://net.landerio.fivefish.provider/"));
    }

    @Test
    public void programMissingFromTheDatabaseClosesTheScreen() throws Exception {
        JFVideoDetailActivityTest.openMyLibrary();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrnVideoDetailActivity.class).putExtra("ProgramId", "GRNV#99999");
        Activity detail = Robolectric.buildActivity(GrnVideoDetailActivity.class, intent).setup().get();
        waitFor(detail::isFinishing);
    }
}
