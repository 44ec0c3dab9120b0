/*
 * Drives the home screen's ways of finding content with Robolectric: the country list and its
 * filter, a country's languages, the language library and language info, the hotspot's local
 * library, drawer search and the country map. Each test reuses AppStartTest's setup with the
 * tutorial marked shown, opens screens by clicking views or calling the activity handlers, and
 * takes the started activity with next. Lists load in background tasks, so waitFor alternates
 * idling the main looper and sleeping until a condition holds. Private fields such as the search
 * view and drawer are reached through ReflectionHelpers.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.DownloadServiceTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import android.widget.TextView;

import net.landerio.fivefish.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.landerio.fivefish.common.UserPreferences;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** Finding and browsing content from the home screen: countries, languages, library, language info, search, map. */
@RunWith(AppTestRunner.class)
public class BrowseTest {

    /**
     * Holds the shared AppStartTest instance whose setUp prepares the app; its static next and
     * count helpers are used throughout.
     */
    private final AppStartTest start = new AppStartTest();

    @Before
    public void setUp() {
        start.setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
    }

    @Test
    public void globalLibraryBubbleFiltersCountriesAndOpensOne() throws Exception {
        Activity countries = findCountry();
        AdapterView<?> list = list(countries, R.id.list);
        // The unfiltered row count is saved first, so the test can show that a filter shrinks the
        // list and that clearing it restores exactly the same number of rows.
        int all = list.getAdapter().getCount();
        ((FindCountryActivity) countries).onQueryTextChange("Nigeria");
        // Filtering runs asynchronously, so the test waits for the count to drop instead of
        // reading it straight away.
        waitFor(() -> list.getAdapter().getCount() < all);
        assertEquals("Nigeria", first(list));
        ((FindCountryActivity) countries).onQueryTextChange("");   // empty filter: every country again
        waitFor(() -> list.getAdapter().getCount() == all);
        ((FindCountryActivity) countries).onQueryTextChange("Nigeria");
        waitFor(() -> list.getAdapter().getCount() < all);
        list.performItemClick(null, 0, 0);
        Activity languages = next(countries, FindLanguageActivity.class);
        assertEquals("136", languages.getIntent().getStringExtra("LocationId"));
    }

    @Test
    public void countryLanguagesFilterAndOpenTheLanguagesLibraryAndInfo() throws Exception {
        Activity countries = findCountry();
        AdapterView<?> countryList = list(countries, R.id.list);
        int nigeria = 0;
        // Finds Nigeria's row by the name before the tab in each item's text. If Nigeria were
        // missing, the loop would run past the end of the adapter.
        while (!"Nigeria".equals(String.valueOf(countryList.getAdapter().getItem(nigeria)).split("\t")[0]))
            nigeria++;
        countryList.performItemClick(null, nigeria, nigeria);
        FindLanguageActivity languages = (FindLanguageActivity) next(countries, FindLanguageActivity.class);
        AdapterView<?> list = list(languages, R.id.lstLanguage);
        int all = list.getAdapter().getCount();
        languages.onQueryTextChange("Hausa");
        // "Hausa" must narrow Nigeria's languages to exactly one row, so row 0 below is Hausa.
        waitFor(() -> list.getAdapter().getCount() == 1);
        languages.onQueryTextChange("");   // empty filter: every language again
        waitFor(() -> list.getAdapter().getCount() == all);
        languages.onQueryTextChange("Hausa");
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Activity library = next(languages, MyLibraryActivity.class);
        assertEquals(languageId("Hausa"), library.getIntent().getStringExtra("LanguageId"));
        // list() already waits for more than one row; the assertion states that requirement for
        // the opened library.
        assertTrue(list(library, R.id.list).getAdapter().getCount() > 1);

        library.onOptionsItemSelected(new RoboMenuItem(R.id.option_menu_languageinformation));
        Activity info = next(library, LanguageInfoActivity.class);
        assertEquals(languageId("Hausa"), info.getIntent().getStringExtra("LanguageId"));
        waitFor(() -> ((ListView) info.findViewById(R.id.language_info_list)).getAdapter() != null);
        assertTrue(((ListView) info.findViewById(R.id.language_info_list)).getAdapter().getCount() >= 1);
    }

    @Test
    public void myLibraryBubbleListsTheLibrary() throws Exception {
        Activity home = home();
        // a language pinned earlier (FindLanguageActivity's pin): a fresh library holds no downloads
        UserPreferencesV2.getInstance().addToPinnedLanguages(languageId("Hausa"));
        home.findViewById(R.id.ibLocalLibraryButton).performClick();
        assertTrue(list(next(home, MyLibraryActivity.class), R.id.list).getAdapter().getCount() > 1);
    }

    @Test
    public void hotspotGlobalLibraryBubbleListsLocalLanguages() throws Exception {
        Activity home = home();
        // a hotspot's configuration, as RetrieveConfigurationTask stores it: program sets of two languages
        UserPreferences.getInstance().setConnectedToHotspot(true);
        // Two programs each from Hausa and Yoruba are joined into one comma list, and the local
        // library is expected to show exactly those 2 languages.
        UserPreferences.getInstance().setProgramSets("mp3", programsOf("Hausa") + "," + programsOf("Yoruba"));
        home.findViewById(R.id.ibSetLanguageButton).performClick();
        Activity local = next(home, LocalLibraryActivity.class);
        AdapterView<?> list = list(local, R.id.library_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(list(next(local, MyLibraryActivity.class), R.id.list).getAdapter().getCount() > 1);
    }

    @Test
    public void drawerSearchFindsLanguagesAndOpensOne() throws Exception {
        Activity home = home();
        drawer(home, R.id.search);
        // The drawer's search item goes through LaunchActivity first, so the search screen is the
        // activity started by that one.
        SearchActivity search = (SearchActivity) next(next(home, LaunchActivity.class), SearchActivity.class);
        ListView results = search.findViewById(R.id.lvList);
        // Robolectric makes the options menu at the first idle after start; its SearchView is what the user types into
        waitFor(() -> ReflectionHelpers.getField(search, "mSearchView") != null);
        SearchView box = ReflectionHelpers.getField(search, "mSearchView");
        box.setQuery("Quechua", false);
        waitFor(() -> results.getAdapter() != null);
        assertTrue(results.getAdapter().getCount() > 2);
        box.setQuery("", false);   // no text: nothing searched, the no-text message
        waitFor(() -> results.getAdapter() != null);
        // The adapter is set again but is empty, and the empty view shows the no-text message.
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(search.getString(R.string.search_status_no_text_to_search),
                ((TextView) search.findViewById(android.R.id.empty)).getText().toString());
        box.setQuery("Quechua", false);
        waitFor(() -> results.getAdapter() != null);
        int row = 1;   // row 0 is a section header
        results.performItemClick(null, row, row);
        Activity opened = next(search, MyLibraryActivity.class);
        assertNotNull(opened.getIntent().getStringExtra("LanguageId"));
    }

    @Test
    public void searchMatchesEveryWordAtAWordStartInAnyOrder() throws Exception {
        Activity home = home();
        drawer(home, R.id.search);
        SearchActivity search = (SearchActivity) next(next(home, LaunchActivity.class), SearchActivity.class);
        waitFor(() -> ReflectionHelpers.getField(search, "mSearchView") != null);
        String found = search(search, "bolivian QUECHUA");
        // Each title in the result string is preceded by '|', so this checks that a title begins
        // with this text. Words typed in a different order and case still match, and Cusco titles
        // must not appear.
        assertTrue(found, found.contains("|Quechua, North Bolivian"));
        assertTrue(found, !found.contains("Cusco"));
        // "uechua" starts inside a word, so it finds no rows and the helper returns an empty
        // string.
        assertEquals("", search(search, "uechua"));   // inside a word: no match
        // a script whose capitals are longer than itself ("ß" is "SS"): the snippet is cut from the text as given
        assertEquals("Der Fuß Jesus", ReflectionHelpers.callStaticMethod(SearchActivity.class, "getFirstOccurrenceOfFilterStringWithContext",
                ReflectionHelpers.ClassParameter.from(String.class, "Der Fuß Jesus"), ReflectionHelpers.ClassParameter.from(String.class, "jesus")));
    }

    /**
     * Sets the query without submitting it, waits for an adapter, and joins each row's getTitle
     * with a leading '|'. An empty result means no rows.
     */
    private static String search(SearchActivity search, String text) throws InterruptedException {
        ListView results = search.findViewById(R.id.lvList);
        ((SearchView) ReflectionHelpers.getField(search, "mSearchView")).setQuery(text, false);
        waitFor(() -> results.getAdapter() != null);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < results.getAdapter().getCount(); i++)
            titles.append('|').append((String) ReflectionHelpers.callInstanceMethod(results.getAdapter().getItem(i), "getTitle"));
        return titles.toString();
    }

    @Test
    public void mapPickOpensTheCountryAndTheMapScreenOpens() throws Exception {
        Activity countries = findCountry();
        countries.onOptionsItemSelected(new RoboMenuItem(R.id.menu_find_country_from_map));
        // Peeking leaves the map intent in the started-activity queue, so next can still open the
        // map screen. The same intent is then used to deliver the result.
        Intent map = shadowOf(countries).peekNextStartedActivityForResult().intent;
        Activity mapScreen = next(countries, MapCountriesActivity.class);
        assertTrue(((MapCountriesActivity) mapScreen).getSupportFragmentManager().findFragmentById(R.id.map_view)
                instanceof SupportMapFragment);
        // the markers onMapReady would place: countries of the bundled CSV that have languages in the catalogue
        List<String> markerLocations = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(mapScreen, "getCountryList"), "getLocationIds");
        assertTrue(markerLocations.size() > 1);
        assertTrue(markerLocations.contains("136"));
        // the map's info window answers with a LocationId (Play services' map callback never comes here)
        shadowOf(countries).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("LocationId", "136"));
        Activity languages = next(countries, FindLanguageActivity.class);
        assertEquals("136", languages.getIntent().getStringExtra("LocationId"));
    }

    @Test
    public void cancelledMapPickLeavesTheCountryList() throws Exception {
        Activity countries = findCountry();
        int all = list(countries, R.id.list).getAdapter().getCount();
        countries.onOptionsItemSelected(new RoboMenuItem(R.id.menu_find_country_from_map));
        // getNextStartedActivity takes the map intent off the queue, so the null check after the
        // cancel shows that nothing else was started.
        Intent map = shadowOf(countries).getNextStartedActivity();
        shadowOf(countries).receiveResult(map, Activity.RESULT_CANCELED, null);   // back from the map without a pick
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(countries).getNextStartedActivity());
        assertEquals(all, list(countries, R.id.list).getAdapter().getCount());
    }

    @Test
    public void languageInfoOfALanguageNotInTheCatalogueKeepsItsPlaceholder() throws Exception {
        home();
        // a language id the catalogue no longer has (as a pinned language of an older catalogue)
        Activity info = org.robolectric.Robolectric.buildActivity(LanguageInfoActivity.class,
                new Intent().putExtra("LanguageId", "999999")).setup().get();
        // The test waits until the refresh task field is cleared, then idles once more so that UI
        // updates after the task are applied.
        waitFor(() -> ReflectionHelpers.getField(info, "mRefreshLanguageDataTask") == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ReflectionHelpers.<View>getField(info, "mIndeterminateProgressBar").getVisibility());
        assertEquals("...", String.valueOf(((LanguageInfoActivity) info).getSupportActionBar().getTitle()));
        // For an unknown id the title keeps "...", the spinner is hidden and the list never gets
        // an adapter.
        assertNull(((ListView) info.findViewById(R.id.language_info_list)).getAdapter());
    }

    @Test
    public void languageListLeavesOutNonIndigenousLanguagesUnlessAsked() throws Exception {
        home();
        ArrayList<LanguageDataType> indigenous = LanguageSearchCommon.getSearchData(RuntimeEnvironment.getApplication(),
                null, LanguageSearchCommon.SavedLanguageScenarioType.None, "136", false, false);
        ArrayList<LanguageDataType> all = LanguageSearchCommon.getSearchData(RuntimeEnvironment.getApplication(),
                null, LanguageSearchCommon.SavedLanguageScenarioType.None, "136", false, true);
        assertTrue(names(all).contains("English"));
        assertTrue(!names(indigenous).contains("English"));
        // For location 136, adding non-indigenous languages adds exactly one, English.
        assertEquals(all.size() - 1, indigenous.size());
    }

    /**
     * Joins language names, each followed by '|', so that a contains check can look up a name.
     */
    private static String names(ArrayList<LanguageDataType> languages) {
        StringBuilder sb = new StringBuilder();
        for (LanguageDataType l : languages)
            sb.append(l.getLanguageName()).append('|');
        return sb.toString();
    }

    /**
     * Goes from the home screen through the set-language button to the country list.
     */
    private static Activity findCountry() throws Exception {
        Activity home = home();
        home.findViewById(R.id.ibSetLanguageButton).performClick();
        return next(home, FindCountryActivity.class);
    }

    static void drawer(Activity activity, int itemId) {
        // Clicks the drawer list row at the same index as the menu item with the given id. This
        // relies on the rows following the menu order, and every matching item is clicked.
        ListView drawer = ReflectionHelpers.getField(activity, "mLeftDrawerList");
        Menu menu = ReflectionHelpers.getField(activity, "mLeftDrawerMenu");
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getItemId() == itemId)
                drawer.performItemClick(null, i, i);
    }

    /** The screen's list once its loading task has filled it with more than one row. */
    private static AdapterView<?> list(Activity activity, int id) throws InterruptedException {
        // A list that only ever reaches a single row fails waitFor here, so single-row screens use
        // a different check.
        AdapterView<?> list = activity.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    private static String first(AdapterView<?> list) {
        // Returns the name part of the first row: its text up to the first tab.
        String text = String.valueOf(list.getAdapter().getItem(0));
        return text.split("\t")[0];
    }

    private static String languageId(String name) {
        // Looks up the language id by its default name and returns it as a string, the form the
        // intents carry.
        return String.valueOf(AppStartTest.count("SELECT grn_language_id FROM Languages WHERE default_language_name=?", name));
    }

    /** Two of the language's programs. */
    private static String programsOf(String name) {
        // Each call returns the smallest primary program id above the one given. Starting from "0"
        // gives the first program, and passing that result back gives the second.
        String sql = "SELECT MIN(program_id) FROM LanguagesPrograms WHERE isPrimary=1 AND language_id=? AND program_id>?";
        long first = AppStartTest.count(sql, languageId(name), "0");
        return first + "," + AppStartTest.count(sql, languageId(name), String.valueOf(first));
    }

    /** Runs the main looper and the background tasks (up to 60 s) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms and also sleeps 100 ms of real
        // time. Background threads can finish while posted main-thread work runs.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Checks once more after the loop, so a condition that never held fails the test instead
        // of returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
