/*
 * Checks the contact screen for a Kenyan English locale, set by the Config qualifier, against the
 * contacts feed stored in preferences. The first test finds the feed entry whose country is "ke"
 * and expects the screen's link to end in that contact. It then sends the storage diagnostics menu
 * item and unwraps the mail from the chooser it starts. The second test empties the stored feed
 * and expects the general offices link instead.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AboutActivityTest.link;
import static net.landerio.fivefishv2.SettingsActivityTest.fromDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The contact page for a user in Kenya, which has its own office in the media library's contacts feed. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "en-rKE")
public class ContactActivityTest {

    @Before
    public void setUp() {
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        SettingsActivityTest.inForeground();
    }

    @Test
    public void contactPageIsTheOfficeTheFeedNamesForTheCountry() throws Exception {
        Activity activity = fromDrawer(R.id.contact_us, ContactActivity.class);

        // Stays null if no entry has the country "ke", so the assertion after the loop fails
        // instead of passing on a missing office.
        String contact = null;
        JSONArray contacts = new JSONObject(UserPreferences.getInstance().getContactsFeedAsJsonString())
                .getJSONObject("contacts").getJSONArray("contact");
        // Walks every entry and keeps the last match. With a single "ke" entry, the result is that
        // entry's contact value.
        for (int i = 0; i < contacts.length(); i++)
            if (contacts.getJSONObject(i).getString("country").equals("ke"))
                contact = contacts.getJSONObject(i).getString("contact");
        assertEquals("ke", contact);
        // The pattern accepts any lowercase path segment before the country code, so only the
        // country part is pinned. The link text itself is passed as the failure message.
        assertTrue(link(activity, R.id.ContactText), link(activity, R.id.ContactText).matches("https://ministry\\.example/[a-z]+/ke"));

        // the menu's storage diagnostics go out as a mail
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mi_storage_diagnostics));
        // The menu item starts a chooser, so the mail is the chooser's EXTRA_INTENT and not the
        // started Intent itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Only the presence of an "audioPath=" entry is checked, not its value, so the check holds
        // whatever storage path the test device reports.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("audioPath="));
    }

    @Test
    public void withoutContactsFeedThePageNamesTheOfficesList() {
        // a harmless mistake: the page opened before any configuration was fetched (no feed stored)
        UserPreferences.getInstance().setContactsFeedAsJsonString("");
        // The screen is built directly instead of from the drawer, so it reads the empty feed
        // value just stored.
        Activity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        assertEquals("https://ministry.example/offices", link(activity, R.id.ContactText));
    }
}
