/*
 * Walks from the home screen through the drawer's share item into AppShareActivity, then uses its
 * three sharing actions one after another. The APK action is first a download button, and the
 * share button only becomes visible after that, so the test waits for it. The link and QR actions
 * are called as click handlers with a null view. The helpers from other test classes read the
 * share Intent that was sent and the bytes behind the shared content URI.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.CommonConstants;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sharing the app: its APK, its homepage link, the link as a QR code. */
@RunWith(AppTestRunner.class)
public class AppShareActivityTest {

    @Before
    public void setUp() {
        // Same device-like setup as AppStartTest; the tutorial is marked as seen, so the start
        // does not stop at it.
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
    }

    @Test
    public void appIsSharedAsApkLinkAndQrCode() throws Exception {
        Activity activity = DownloadServiceTest.home();
        BrowseTest.drawer(activity, R.id.app_share);
        // The drawer item first starts LaunchActivity, which then starts the share screen.
        AppShareActivity share = (AppShareActivity) next(next(activity, LaunchActivity.class), AppShareActivity.class);

        share.findViewById(R.id.downloadApkButton).performClick();
        View shareApk = share.findViewById(R.id.shareApkButton);
        // The share button appears only once the APK has been prepared, so clicking it before then
        // would share nothing.
        BrowseTest.waitFor(() -> shareApk.getVisibility() == View.VISIBLE);
        shareApk.performClick();
        Uri apk = ProgramDetailActivityShareTest.shared(share).getParcelableExtra(Intent.EXTRA_STREAM);
        // APKs are ZIP archives, so a real APK file starts with the bytes "PK".
        assertEquals("PK", new String(ProgramDetailActivityShareTest.read(apk), 0, 2));

        share.onclickShareLink(null);
        // The shared text ends with a newline followed by the homepage address.
        assertTrue(ProgramDetailActivityShareTest.shared(share).getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + CommonConstants.APP_HOMEPAGE));

        share.onclickShareQr(null);
        // The QR screen receives the homepage in its "url" extra and must show a drawable built
        // from it.
        Activity qr = next(share, QrCodeActivity.class);
        assertEquals(CommonConstants.APP_HOMEPAGE, qr.getIntent().getStringExtra("url"));
        assertNotNull(((ImageView) qr.findViewById(R.id.qr_code_image_view)).getDrawable());
    }
}
