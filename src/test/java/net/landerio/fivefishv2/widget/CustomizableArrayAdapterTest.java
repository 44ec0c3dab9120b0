/*
 * Runs the filter of CustomizableArrayAdapter over short string lists and reads back the items
 * shown. One test covers word-start matching with the two split patterns FindLanguageActivity
 * sets. Another shows that phonetic matching happens only after it is switched on. A third shows
 * that an eligibility predicate removes items from filtered results but not from the unfiltered
 * list.
 */
package net.landerio.fivefishv2.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import net.landerio.fivefishv2.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The filter of the language and country lists. */
@RunWith(AppTestRunner.class)
public class CustomizableArrayAdapterTest {

	/**
	 * Three names joined by separators the second split pattern recognises: a tab followed by a
	 * space, and a no-break space followed by a bullet and a space.
	 */
	private static final String SWAHILI = "Swahili\t Kiswahili\u00a0\u2022 Sw-Coast (Mombasa)";

	private static List<String> filter(CustomizableArrayAdapter<String> adapter, String text) {
		adapter.getFilter().filter(text);
		// The filter runs on a worker thread and publishes on the main looper.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				break;
			}
		}
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			shown.add(adapter.getItem(i));
		}
		return shown;
	}

	private static CustomizableArrayAdapter<String> languageAdapter() {
		CustomizableArrayAdapter<String> adapter = new CustomizableArrayAdapter<>(RuntimeEnvironment.getApplication(), 0, 0,
				new ArrayList<>(Arrays.asList(SWAHILI, "Greenlandic", "Smith")));
		// As FindLanguageActivity configures it.
		adapter.setFilterSplitPattern("[\\-\\ \\(\\)]");
		adapter.setFilterSplitPattern2("\\\t\\ |\\\u00a0\\\u2022\\ ");
		return adapter;
	}

	@Test
	public void matchesWordStartsOfEveryName() {
		CustomizableArrayAdapter<String> adapter = languageAdapter();
		// "coa" and "momb" start words only after splitting, while "land" appears only inside
		// "Greenlandic" and so matches nothing.
		assertEquals(Arrays.asList(SWAHILI), filter(adapter, "coa"));
		assertEquals(Arrays.asList(SWAHILI), filter(adapter, "momb"));
		assertEquals(Arrays.asList(), filter(adapter, "land"));
		// Empty text shows all three items again.
		assertEquals(3, filter(adapter, "").size());
	}

	@Test
	public void phoneticMatchOnlyWhenAllowed() {
		CustomizableArrayAdapter<String> adapter = languageAdapter();
		// "smyth" starts no word, so only a phonetic match can find "Smith".
		assertEquals(Arrays.asList(), filter(adapter, "smyth"));
		adapter.setAllowPhoneticMatch(true);
		assertEquals(Arrays.asList("Smith"), filter(adapter, "smyth"));
	}

	@Test
	public void ineligibleItemsOnlyInUnfilteredList() {
		CustomizableArrayAdapter<String> adapter = new CustomizableArrayAdapter<>(RuntimeEnvironment.getApplication(), 0, 0,
				new ArrayList<>(Arrays.asList("New Zealand", "Papua New Guinea")));
		// Names starting with "New" are left out of filtered results; "new" still matches "Papua
		// New Guinea" at a word start, and the empty filter shows both.
		adapter.setFilterEligigbility(value -> !value.startsWith("New"));
		assertEquals(Arrays.asList("Papua New Guinea"), filter(adapter, "new"));
		assertEquals(2, filter(adapter, "").size());
	}
}
