/*
 * Exercises MyLibraryActivity through its options menu, action bar spinner, list rows and action
 * mode, reading the screen's private state by reflection. Each test starts from one of two setups:
 * libraryWithDownloadedFavourite downloads PROGRAM and makes it a favourite, while
 * libraryOfEnglish only pins English and favourites PROGRAM. tap and group change a mode and then
 * call loaded, which waits until the reload has finished, so row checks never read a half-built
 * list. select switches to the list view and long-presses PROGRAM's row to start the action mode
 * that the delete and share tests use.
 */
package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.count;
import static net.landerio.fivefishv2.AppStartTest.next;
import static net.landerio.fivefishv2.BrowseTest.waitFor;
import static net.landerio.fivefishv2.ProgramDetailActivityShareTest.PROGRAM;
import static net.landerio.fivefishv2.ProgramDetailActivityShareTest.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** My library: its view, sort and group modes, its filters, and deleting and sharing a selection. */
@RunWith(AppTestRunner.class)
public class MyLibraryActivityTest {

    private static final String ENGLISH = "101";     // the language of PROGRAM

    @Before
    public void setUp() {
        // Sets up the storage that ProgramDetailActivityShareTest's download and share helpers
        // use.
        ProgramDetailActivityShareTest.setUpStorage();
    }

    /** From the app's start, the program downloaded and made a favourite on its screen (which pins its language); then My library from the drawer. */
    private static MyLibraryActivity libraryWithDownloadedFavourite() throws Exception {
        Activity detail = ProgramDetailActivityShareTest.programWithDownloadedTracks();
        // Done on the program screen before the library opens, so the library's first load already
        // sees the favourite.
        shadowOf(detail).clickMenuItem(R.id.action_toggle_favorites);
        // the start's catalogue update withdraws programs of the bundled catalogue: the library opens once it is applied
        AppStartTest.catalogueUpdated();
        BrowseTest.drawer(detail, R.id.my_library);
        // loaded blocks until the first list load is done, so callers can read rows at once.
        return loaded(next(next(detail, LaunchActivity.class), MyLibraryActivity.class));
    }

    /** My library from the drawer, with English pinned and PROGRAM a favourite from earlier (nothing downloaded). */
    private static MyLibraryActivity libraryOfEnglish() throws Exception {
        UserPreferencesV2.getInstance().addToPinnedLanguages(ENGLISH);
        // A favourite with nothing downloaded, which is why the downloaded-only filter in a later
        // test leaves the list empty.
        UserPreferences.getInstance().addToFavorites(PROGRAM);
        return loaded(JFVideoDetailActivityTest.openMyLibrary());
    }

    @Test
    public void viewAndSortModesFromTheMenu() throws Exception {
        MyLibraryActivity library = libraryOfEnglish();
        // The library opens in grid view in this setup; switching to list view must replace every
        // grid row.
        assertTrue(rowTypes(library).contains("GRID_ROW"));
        tap(library, R.id.option_menu_view_list);
        assertTrue(rowTypes(library).contains("LIST_ROW") && !rowTypes(library).contains("GRID_ROW"));
        tap(library, R.id.option_menu_sort_favourites);
        // programs keeps first-seen order, so its first element is the first program the list
        // shows.
        assertEquals(PROGRAM, programs(library).iterator().next());      // the favourite first
        tap(library, R.id.option_menu_view_text_only);
        assertEquals(Set.of("TEXT_ROW_WITH_LANGUAGE"), rowTypes(library));   // a sort other than by language: each row names it
        // The picked view and sort mode are persisted in UserPreferencesV2, not only applied to
        // the screen.
        assertEquals(MyLibraryActivity.ListViewType.TEXT_VIEW, UserPreferencesV2.getInstance().getLibraryListViewType());
        assertEquals(MyLibraryActivity.ListViewSortMode.FAVOURITES, UserPreferencesV2.getInstance().getLibraryListSortMode());
    }

    @Test
    public void groupSpinnerGroupsByLanguageAndTypeAndOpensALanguage() throws Exception {
        MyLibraryActivity library = libraryOfEnglish();
        // group waits until the stored group mode's ordinal equals the position, so spinner
        // positions and mode ordinals line up: 1 is GROUP_BY_LANGUAGE, as asserted below.
        group(library, 2);
        assertTrue(rowTypes(library).contains("CATEGORY_GROUP") && !rowTypes(library).contains("GRID_ROW"));
        group(library, 1);
        assertEquals(Set.of("LANGUAGE_GROUP"), rowTypes(library));
        assertEquals(MyLibraryActivity.ListGroupMode.GROUP_BY_LANGUAGE, UserPreferencesV2.getInstance().getLibraryListGroupMode());
        // In language grouping the first row is English, the pinned language, and clicking it
        // opens a new MyLibraryActivity carrying LanguageId 101.
        list(library).performItemClick(null, 0, 0);
        assertEquals(ENGLISH, next(library, MyLibraryActivity.class).getIntent().getStringExtra("LanguageId"));
    }

    @Test
    public void showSamplesToggleShowsTheRelatedLanguagesSampleButtons() throws Exception {
        MyLibraryActivity library = libraryOfEnglish();
        group(library, 1);
        list(library).performItemClick(null, 0, 0);
        MyLibraryActivity english = loaded(next(library, MyLibraryActivity.class));
        // Before the toggle the sample button is in the row but INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, sampleButtonOfLanguageWithSample(english).getVisibility());
        tap(english, R.id.option_menu_show_samples);
        assertTrue(UserPreferencesV2.getInstance().getLanguageShowSamples());
        assertEquals(View.VISIBLE, sampleButtonOfLanguageWithSample(english).getVisibility());
    }

    @Test
    public void downloadedAndFavouriteFiltersKeepOnlyThatProgram() throws Exception {
        MyLibraryActivity library = libraryWithDownloadedFavourite();
        int all = programs(library).size();
        // At least two programs are needed, or the filters below could not be seen to narrow the
        // list.
        assertTrue(all > 1);
        tap(library, R.id.option_menu_show_downloaded_programs_only);
        assertEquals(Set.of(PROGRAM), programs(library));
        // tap prepares the menu first, so the item shows its current checked state and a second
        // pick turns the filter off again.
        tap(library, R.id.option_menu_show_downloaded_programs_only);     // checked now: off again
        assertEquals(all, programs(library).size());
        tap(library, R.id.option_menu_show_favourite_programs_only);
        assertEquals(Set.of(PROGRAM), programs(library));
    }

    @Test
    public void downloadedOnlyWithNothingDownloadedSaysTheFilterHidesAll() throws Exception {
        MyLibraryActivity library = libraryOfEnglish();
        tap(library, R.id.option_menu_show_downloaded_programs_only);
        // With the filter hiding every program, the list's empty view shows the filter-specific
        // message.
        TextView empty = library.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(library.getString(R.string.my_library_empty_filtered), empty.getText().toString());
    }

    @Test
    public void selectedProgramIsDeleted() throws Exception {
        MyLibraryActivity library = libraryWithDownloadedFavourite();
        List<File> files = new ArrayList<>();
        // Paths are gathered while the tracks are still marked downloaded, so the files can be
        // checked after the delete.
        for (TrackDataType track : TrackUtils.getTrackListForProgram(library, PROGRAM, false))
            files.add(new File(track.getTrackAudioFilePath(PROGRAM)));
        assertTrue(files.get(0).exists());
        ActionMode mode = select(library, PROGRAM);
        // Calls the action-mode handler directly with the mode's own menu item, as a tap on the
        // action bar would.
        library.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete_action));
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes in the background; the wait ends only when both the program's
        // downloaded value and its downloaded track rows reach 0.
        waitFor(() -> count("SELECT downloaded FROM Programs WHERE grn_program_id=?", PROGRAM) == 0
                && count("SELECT count(*) FROM Tracks WHERE track_downloaded=1 AND grn_program_id=?", PROGRAM) == 0);
        for (File file : files)
            assertTrue(file.getPath(), !file.exists());
    }

    @Test
    public void selectedProgramIsSharedAsTracksZipAndOneFile() throws Exception {
        MyLibraryActivity library = libraryWithDownloadedFavourite();
        ArrayList<Uri> tracks = share(library, R.id.share_program_as_individual_tracks_action).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Six streams, one for each downloaded track of PROGRAM.
        assertEquals(6, tracks.size());
        // The zip and single-file shares each carry one Uri in EXTRA_STREAM rather than a list.
        assertNotNull(share(library, R.id.share_program_as_zip_action).getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotNull(share(library, R.id.share_program_tracks_as_one_file).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** On a screen wide enough for seven grid columns, a program picked in the seventh is shared like any other. */
    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void programPickedInTheSeventhGridColumnIsShared() throws Exception {
        // The w1200dp qualifier makes the grid wide enough that a grid row's mPrograms array has
        // at least seven slots, so index 6 exists.
        MyLibraryActivity library = libraryOfEnglish();
        ListView list = list(library);
        int row = 0;
        // Skips group or header rows until the first grid row.
        while (!"GRID_ROW".equals(type(list.getAdapter().getItem(row))))
            row++;
        ProgramDataType seventh = ((ProgramDataType[]) ReflectionHelpers.getField(list.getAdapter().getItem(row), "mPrograms"))[6];
        // getView builds the row's view; checkable7 is the seventh cell, and a long press on it
        // starts the action mode.
        list.getAdapter().getView(row, null, list).findViewById(R.id.checkable7).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(library, "mActionMode");
        library.onActionItemClicked(mode, mode.getMenu().findItem(R.id.share_collection_as_link_action));
        // The link text must name the seventh program, which shows the selection came from column
        // seven and not from the row's first cell.
        assertTrue(shared(library).getStringExtra(Intent.EXTRA_TEXT).contains(seventh.getProgramName(library)));
    }

    /** A recent language that the catalogue no longer holds opens, from the menu, as a language screen with nothing in it. */
    @Test
    public void recentLanguageNoLongerInTheCatalogueOpensEmpty() throws Exception {
        // Added before the library opens, so 99999 is the first entry of the recent-languages
        // submenu.
        UserPreferencesV2.getInstance().addToRecentLanguages("99999");
        MyLibraryActivity library = loaded(JFVideoDetailActivityTest.openMyLibrary());
        tap(library, R.id.option_menu_sub_download_recent1_lang);
        MyLibraryActivity language = loaded(next(library, MyLibraryActivity.class));
        assertEquals("99999", language.getIntent().getStringExtra("LanguageId"));
        // The catalogue has no programs for that id, so the list's empty view is shown.
        assertEquals(View.VISIBLE, language.findViewById(android.R.id.empty).getVisibility());
    }

    /** Selects the program (a long press on its row), then picks the action mode's share item, offered for one downloaded program. */
    private static Intent share(MyLibraryActivity library, int itemId) throws Exception {
        ActionMode mode = select(library, PROGRAM);
        MenuItem item = mode.getMenu().findItem(itemId);
        // Fails here if the share item is hidden for this selection, instead of later on a missing
        // share intent.
        assertTrue(item.isVisible());
        library.onActionItemClicked(mode, item);
        return shared(library);
    }

    /** A long press on the program's row in the list view; returns the action mode it starts. */
    private static ActionMode select(MyLibraryActivity library, String programId) throws Exception {
        // In list view each row's first mPrograms slot is its program, which is what program(row)
        // reads.
        tap(library, R.id.option_menu_view_list);
        ListView list = list(library);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ProgramDataType program = program(list.getAdapter().getItem(i));
            if (program != null && program.getProgramId().equals(programId))
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        }
        ActionMode mode = ReflectionHelpers.getField(library, "mActionMode");
        assertNotNull(mode);
        return mode;
    }

    /** Picks the options menu item as shown (the menu prepared as on opening it), then waits for the list to reload. */
    private static void tap(MyLibraryActivity library, int itemId) throws InterruptedException {
        waitFor(() -> library.getOptionsMenu() != null);     // a new screen's menu is made after its first frame
        Menu menu = library.getOptionsMenu();
        // Preparing the menu sets check states and visibility as opening it would, so toggles act
        // on their current state.
        library.onPrepareOptionsMenu(menu);
        library.onOptionsItemSelected(menu.findItem(itemId));
        // A menu pick can start a list reload; loaded waits until it is done.
        loaded(library);
    }

    /** Picks the action bar's group spinner entry (none, language, type). */
    private static void group(MyLibraryActivity library, int position) throws InterruptedException {
        // Setting the navigation item runs the same listener as a user pick, and that listener
        // stores the new group mode.
        library.getSupportActionBar().setSelectedNavigationItem(position);
        waitFor(() -> UserPreferencesV2.getInstance().getLibraryListGroupMode().ordinal() == position);
        loaded(library);
    }

    /** The audio-sample button of the first related-language row whose language has a sample, as the list draws it. */
    private static View sampleButtonOfLanguageWithSample(MyLibraryActivity library) {
        ListView list = list(library);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            LanguageDataType language = ReflectionHelpers.getField(row, "mLanguage");
            // The row type is tested first, so a null mLanguage on rows of other types is never
            // dereferenced.
            if ("RELATED_LANGUAGE".equals(type(row)) && language.getHasAudioSample())
                return list.getAdapter().getView(i, null, list).findViewById(R.id.audiosamplesplaypausebutton_2ln_listrow);
        }
        throw new AssertionError("no related language with a sample");
    }

    private static MyLibraryActivity loaded(Activity activity) throws InterruptedException {
        // The loaded flag alone could still be true from the previous load while a new task runs,
        // so the task field must also be null.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "mListDataLoaded")
                && ReflectionHelpers.getField(activity, "mLoadListDataTask") == null);
        return (MyLibraryActivity) activity;
    }

    private static ListView list(Activity library) {
        return library.findViewById(R.id.list);
    }

    private static String type(Object row) {
        // The cast selects String.valueOf(Object), which returns the enum's name, or "null" when
        // the field is null.
        return String.valueOf((Object) ReflectionHelpers.getField(row, "mRowType"));
    }

    private static ProgramDataType program(Object row) {
        // Reads only the first slot, which is the row's program in list view.
        return ((ProgramDataType[]) ReflectionHelpers.getField(row, "mPrograms"))[0];
    }

    private static Set<String> rowTypes(MyLibraryActivity library) {
        // LinkedHashSet drops repeats and keeps first-seen order, so a set holding one type means
        // every row has that type.
        Set<String> types = new LinkedHashSet<>();
        for (int i = 0; i < list(library).getAdapter().getCount(); i++)
            types.add(type(list(library).getAdapter().getItem(i)));
        return types;
    }

    /** The program ids the list shows, in order. */
    private static Set<String> programs(MyLibraryActivity library) {
        Set<String> ids = new LinkedHashSet<>();
        // Walks every slot of every row, so grid rows contribute all their programs; null slots
        // are skipped.
        for (int i = 0; i < list(library).getAdapter().getCount(); i++)
            for (ProgramDataType program : (ProgramDataType[]) ReflectionHelpers.getField(list(library).getAdapter().getItem(i), "mPrograms"))
                if (program != null)
                    ids.add(program.getProgramId());
        return ids;
    }
}
