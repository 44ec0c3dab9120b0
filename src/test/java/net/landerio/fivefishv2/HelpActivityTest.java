/*
 * Opens Help from the navigation drawer and checks the FAQ list, the online help link and the
 * tutorial button. The FAQ check taps a section header, which must not expand, then a question,
 * which must expand by exactly one answer row. setUp starts the app fixture, marks the tutorial as
 * shown and calls SettingsActivityTest.inForeground before the drawer is used.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.SettingsActivityTest.fromDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import net.landerio.fivefish.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Help from the navigation drawer: the FAQ that expands, the online help in the browser, the tutorial. */
@RunWith(AppTestRunner.class)
public class HelpActivityTest {

    @Before
    public void setUp() {
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        SettingsActivityTest.inForeground();
    }

    @Test
    public void faqExpandsOnlineHelpAndTutorialOpen() throws Exception {
        Activity help = fromDrawer(R.id.help, HelpActivity.class);
        help.findViewById(R.id.btnFAQMain).performClick();
        Activity faq = next(help, HelpFAQActivity.class);
        ExpandableListView topics = faq.findViewById(R.id.listTopics);
        // Row count before any tap; each expanded group adds its child rows to this count.
        int rows = topics.getCount();

        // the first entry is a section header: a tap on it opens nothing (the harmless mistake)
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        // An unchanged count shows the header tap expanded nothing.
        assertEquals(rows, topics.getCount());
        // the question below it opens its formatted answer
        topics.performItemClick(topics.getChildAt(1), 1, 1);
        assertTrue(topics.isGroupExpanded(1));
        // One added row is the single answer child of group 1.
        assertEquals(rows + 1, topics.getCount());
        // Builds the answer view from the adapter directly, rather than looking for it among the
        // list's laid-out children.
        TextView answer = topics.getExpandableListAdapter().getChildView(1, 0, true, null, topics)
                .findViewById(R.id.help_faq_content);
        assertTrue(answer.getText().length() > 0);

        help.findViewById(R.id.btnOnline).performClick();
        // The help button starts a browser view Intent, captured here instead of being opened.
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://support.example/android-help", browser.getDataString());
        help.findViewById(R.id.btnTutorial).performClick();
        // next checks that the tutorial screen was started from help.
        next(help, HelpTutorialActivity.class);
    }
}
