/*
 * Opens the about screen, both through the navigation drawer and directly, and checks its version
 * text, its privacy link and whether the English-site line shows. setUp reuses AppStartTest's
 * device-like environment and marks the tutorial as seen, so starting the app does not go through
 * it. The link helper reads the URL from the first URLSpan of a TextView's text.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.SettingsActivityTest.fromDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.SystemInfoHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The about page from the navigation drawer: version, notices and links. */
@RunWith(AppTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        // Pauses the choreographer, reports Wi-Fi and mounts external storage, just as for the
        // app-start tests.
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        SettingsActivityTest.inForeground();
    }

    @Test
    public void showsVersionAndLinks() throws Exception {
        Activity about = fromDrawer(R.id.about, AboutActivity.class);
        String version = ((TextView) about.findViewById(R.id.txtAppVersion)).getText().toString();
        // The shown text must include the versionName the package manager reports; the shown text
        // is also the failure message.
        assertTrue(version, version.contains(activityVersionName(about)));
        assertEquals("http://org-site.example/privacy", link(about, R.id.txtPrivacy));
        // Under the default locale the English-site line is shown.
        assertEquals(View.VISIBLE, about.findViewById(R.id.txtLandeRioExtra).getVisibility());
    }

    @Test
    @Config(qualifiers = "fr")
    public void untranslatedEnglishSiteLineIsLeftOutInOtherLanguages() {
        // a harmless mistake: the "read our website in English" line has no translation for this interface language
        assertEquals("fr", SystemInfoHelper.getLocaleAsInterfaceLanguage());
        // Built directly rather than through the drawer, so that the locale qualifier applies to
        // this one activity.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.txtLandeRioExtra).getVisibility());
    }

    private static String activityVersionName(Activity activity) throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }

    /** The URL of the first link in the TextView. */
    static String link(Activity activity, int id) {
        // The text must be Spanned and hold at least one URLSpan; otherwise the cast, or the [0]
        // index, throws.
        Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }
}
