/*
 * Feeds links to DeepLinkHandlerActivity and checks which screen each one starts and with which
 * extras. The open helper builds the handler with a VIEW Intent, idles the main looper and unwraps
 * the Intent carried through LaunchActivity, so assertRoute compares the real target. Language and
 * location ids are read from the app's database, so the expectations match the data it ships with.
 * Other tests follow a cold start through the permission, splash and launch screens, check how
 * malformed links are handled, and check that links are refused while there is no database or the
 * database needs migration.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.DownloadServiceTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import net.landerio.fivefish.R;
import net.landerio.fivefish.database.FiveFishDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Links opened from outside the app: each form DeepLinkHandlerActivity parses, and where it sends it. */
@RunWith(AppTestRunner.class)
public class DeepLinkHandlerActivityTest {

    private final AppStartTest start = new AppStartTest();

    @Before
    public void setUp() {
        start.setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
    }

    /** Opens the link; returns the Intent the handler started (unwrapped from LaunchActivity), or null. */
    static Intent open(String link) {
        Activity handler = Robolectric.buildActivity(DeepLinkHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Runs the work the handler posted to the main looper, so that a start made from posted
        // work is also recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(handler).getNextStartedActivity();
        // A start of LaunchActivity carries the target in EXTRA_INTENT_TO_LAUNCH, and that target
        // is returned. Any other start, or null when nothing started, is returned as it is.
        if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(LaunchActivity.class.getName()))
            return started.getParcelableExtra(LaunchActivity.EXTRA_INTENT_TO_LAUNCH);
        return started;
    }

    private static void assertRoute(String link, Class<?> screen, String key, Object value) {
        Intent intent = open(link);
        // The link is the failure message, so a failing case names itself. Only the started
        // component's class name is compared.
        assertEquals(link, screen.getName(), intent.getComponent().getClassName());
        // A null key skips the extra check, for screens opened without one.
        if (key != null)
            assertEquals(link, value, intent.getExtras().get(key));
    }

    @Test
    public void programLinkStartsAppAndOpensProgram() throws Exception {
        // Reaches home, closes it and ends the process, so the link reaches an app that is not
        // running and whose database is already on disk.
        home().finish();
        AppTestRunner.endProcess();     // the database is there, the app no longer runs
        Activity handler = Robolectric.buildActivity(DeepLinkHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("5fish://deeplink/program/10001"))).setup().get();
        // From a cold start, the handler goes through the permission, splash and launch screens
        // before the program screen, and next follows each of them in turn.
        Activity activity = next(handler, PermissionsActivity.class);
        activity = next(activity, SplashscreenActivity.class);
        activity = next(activity, LaunchActivity.class);
        activity = next(activity, ProgramDetailActivity.class);
        // The program id from the link reaches the program screen unchanged.
        assertEquals("10001", activity.getIntent().getStringExtra("ProgramId"));
    }

    @Test
    public void eachLinkFormOpensItsScreen() throws Exception {
        home();
        // The smallest language id in the shipped database, so the links use an id that exists
        // instead of a fixed number.
        String language = String.valueOf(AppStartTest.count("SELECT min(grn_language_id) FROM Languages"));
        // The id of the Australian location with location_type 3, which the "au" links are
        // expected to resolve to.
        String location = String.valueOf(AppStartTest.count("SELECT grn_location_id FROM Location WHERE country_code='AU' AND location_type=3"));
        // custom scheme
        assertRoute("5fish://deeplink/language/" + language, MyLibraryActivity.class, "LanguageId", language);
        // The country code in the path resolves to the location id read above.
        assertRoute("5fish://deeplink/location/au", FindLanguageActivity.class, "LocationId", location);
        assertRoute("5fish://deeplink/program/10002", ProgramDetailActivity.class, "ProgramId", "10002");
        // Video links get a "GRNV#" prefix on their id, unlike program links.
        assertRoute("5fish://deeplink/video/10002", GrnVideoDetailActivity.class, "ProgramId", "GRNV#10002");
        assertRoute("5fish://deeplink/search/good%20news", SearchActivity.class, "SearchText", "good news");
        assertRoute("5fish://deeplink/jesusfilm/1_529-jf6101-0-0", JFVideoDetailActivity.class, "ProgramId", "1_529-jf6101-0-0");
        // An empty path opens the intro screen.
        assertRoute("5fish://deeplink/", IntroActivity.class, null, null);
        // A bare number is taken as a language id because of its shape.
        assertRoute("5fish://deeplink/" + language, MyLibraryActivity.class, "LanguageId", language);      // by shape
        // A leading "A" marks a program, and the "A" is dropped from the id.
        assertRoute("5fish://deeplink/A10003", ProgramDetailActivity.class, "ProgramId", "10003");
        // The trailing "D" sets the drama flag to true.
        assertRoute("5fish://deeplink/bible/ENGESV/JHN/3/D", DbpViewerActivity.class, "DbpIsDrama", true);
        // bible.is and the app's web paths
        assertRoute("https://live.bible.is/ENGKJV/MAT/5?audio_type=audio", DbpViewerActivity.class, "ChapterNumber", "5");
        assertRoute("https://app-site.example/bible/" + language + "/ENGESV/JHN", DbpViewerActivity.class, "GrnLanguageId", language);
        // An "intro" chapter is sent as chapter "0".
        assertRoute("https://app-site.example/bible/" + language + "/0123456789abcdef/JHN/intro", DbpViewerActivity.class, "ChapterNumber", "0");
        assertRoute("https://app-site.example/bible/" + language, MyLibraryActivity.class, "LanguageId", language);
        // Only the last three letters of the version segment are kept: "ENGESV" gives "ESV".
        assertRoute("https://app-site.example/lumo/ENGESV", DbpVideoDetailActivity.class, "DbpVersionId", "ESV");
        assertRoute("https://app-site.example/en/A10002", ProgramDetailActivity.class, "ProgramId", "10002");
        assertRoute("https://app-site.example/en/V10002", GrnVideoDetailActivity.class, "ProgramId", "GRNV#10002");
        assertRoute("https://app-site.example/", IntroActivity.class, null, null);
        assertRoute("https://app-site.example/apps", IntroActivity.class, null, null);
        assertRoute("https://app-site.example/why", AboutActivity.class, null, null);
        assertRoute("https://app-site.example/contact", ContactActivity.class, null, null);
        // The search text comes from the "s" query parameter, not from the path.
        assertRoute("https://app-site.example/search?s=light", SearchActivity.class, "SearchText", "light");
        assertRoute("https://app-site.example/au", FindLanguageActivity.class, "LocationId", location);
        // A country's name opens the country list, while its two-letter code opens that location.
        assertRoute("https://app-site.example/australia", FindCountryActivity.class, null, null);
        assertRoute("https://app-site.example/" + language, MyLibraryActivity.class, "LanguageId", language);
        // Leading path segments are skipped, and the last segment decides the route.
        assertRoute("https://app-site.example/x/" + language, MyLibraryActivity.class, "LanguageId", language);
        assertRoute("https://app-site.example/x/y/V10002", GrnVideoDetailActivity.class, "ProgramId", "GRNV#10002");
        // QR codes: language 101 in base 36 is "a2T", program 10002 in base 63 is "CWm"
        assertRoute("https://app-site.example/a2T?qr=1", MyLibraryActivity.class, "QR", "1");
        assertRoute("https://app-site.example/CWm?qr=1", ProgramDetailActivity.class, "ProgramId", "10002");
        // A path the app has no screen for is passed on as a VIEW Intent for the site, with an
        // "en" segment inserted.
        Intent privacy = open("https://app-site.example/privacy");
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app-site.example/en/privacy", privacy.getDataString());
    }

    @Test
    public void malformedLinksAreHandledAsTheCodeDoes() throws Exception {
        home();
        // an unknown language: a toast and nothing opened
        assertNull(open("5fish://deeplink/language/99999"));
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.bad_language_id)));
        // an unknown web path falls back to home
        assertRoute("https://app-site.example/x/99999", IntroActivity.class, null, null);
        // An unknown short custom-scheme path also ends at the intro screen.
        assertRoute("5fish://deeplink/zz", IntroActivity.class, null, null);
        // a search for a percent sign: once decoded, the text no longer decodes
        assertRoute("5fish://deeplink/search/100%25", SearchActivity.class, "SearchText", "100%");
        // another scheme: nothing
        assertNull(open("ftp://deeplink/program/10002"));
    }

    @Test
    public void linksAreRefusedBeforeTheDatabaseIsUsable() throws Exception {
        // Taken from resources, so the toast text is compared exactly.
        String refused = RuntimeEnvironment.getApplication().getString(R.string.deep_link_cannot_be_launched_before_downloading_database);
        // No database file exists at this point.
        assertNull(open("5fish://deeplink/program/10002"));          // no database yet
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // Copies the shipped database into place, then sets its version property to 34, a value
        // the handler treats as needing migration.
        new FiveFishDatabaseHelper().copyDatabaseFromAssets();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                FiveFishDatabaseHelper.getDatabaseAbsoluteFileName(), null, 0);
        db.execSQL("UPDATE Properties SET value=? WHERE property_name=?", new Object[]{34, "version"});
        db.close();
        // Reset, so that the latest toast read next can only come from the second link.
        ShadowToast.reset();
        assertNull(open("5fish://deeplink/program/10002"));          // needs migration
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }
}
