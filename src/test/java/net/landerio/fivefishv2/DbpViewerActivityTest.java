package net.landerio.fivefishv2;

import static net.landerio.fivefishv2.AppStartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import net.landerio.fivefish.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The Bible reader and listener, opened by the app's deep links after the app has started. */
@RunWith(AppTestRunner.class)
public class DbpViewerActivityTest {

    /**
     * Links to John 1 of ENGKJV. The deep link test shows that the same trailing segment sets the
     * drama flag.
     */
    static final String V4 = "5fish://deeplink/bible/ENGKJV/JHN/1/D";
    /**
     * A Genesis 1 link whose Bible shows a font download offer when it opens; the chapter picker
     * test also starts from it.
     */
    static final String V2 = "5fish://deeplink/bible/ENGAUV/GEN/1";
    /**
     * The program id holds a URL-encoded '#', which separates the "DBL" prefix from the Bible's
     * id.
     */
    static final String DBL = "5fish://deeplink/program/DBL%23de4e12af7f28f599-01";

    /** The services the app started, each created once by idleUntil, as the system keeps one instance running. */
    static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();

    @Before
    public void setUp() {
        new AppStartTest().setUp();
        UserPreferencesV2.getInstance().setHasTutorialBeenShown(true);
        // The map is static, so without clearing it the service controllers of an earlier test
        // would be reused.
        sServices.clear();
        // Robolectric's file systems report no free space; the app pauses downloads without some.
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000);
        // Robolectric's MediaPlayer plays nothing: it needs a length for each data source, here a minute for any chapter.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    @After
    public void tearDown() {
        // A new process has a new LocalBroadcastManager. The one kept in its static field would still hold this test's
        // viewers, which take the position updates of this test's services into the next test's preferences.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** From the launcher to home, then the link as the system delivers it, through each Activity the app starts. */
    static Activity open(String link, Class<? extends Activity> screen) throws Exception {
        DownloadServiceTest.home();
        Activity activity = Robolectric.buildActivity(DeepLinkHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The handler starts LaunchActivity, which in turn starts the requested screen. next
        // follows each step, and the screen reached last is returned.
        return next(next(activity, LaunchActivity.class), screen);
    }

    /** Runs the main looper and the services the app starts (Robolectric starts none itself) until the condition holds. */
    static void idleUntil(String what, BooleanSupplier condition) throws Exception {
        // Runs at most 1200 rounds, each with 100 ms of looper time and 50 ms of real sleep. A
        // condition that never holds therefore fails after roughly a minute instead of hanging.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            // Robolectric records service starts but does not run them, so every start requested
            // during this round is delivered here.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = sServices.get(cls);
                // One controller is kept per service class, so a later start only delivers a new
                // command to the existing service, as the system would.
                if (service == null)
                    sServices.put(cls, service = Robolectric.buildService(cls, intent).create());
                // The round counter serves as the start id, so starts made in the same round share
                // one id.
                service.withIntent(intent).startCommand(0, i);
            }
            // The real sleep gives work on other threads time to progress between looper rounds.
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a timeout fails with the message
        // given in what.
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Each page is tagged with its position, so the current page is found by its tag and not by
     * its child index.
     */
    static View page(Activity viewer) {
        ViewPager pager = viewer.findViewById(R.id.bible_chapter_view_pager);
        return pager.findViewWithTag(pager.getCurrentItem());
    }

    /** The current chapter's verses as shown, "" while they load. */
    static String verses(Activity viewer) {
        View page = page(viewer);
        // The scroll view stays hidden until the chapter text has loaded, so a hidden or missing
        // page reads as "".
        if (page == null || page.findViewById(R.id.scroll_view).getVisibility() != View.VISIBLE)
            return "";
        // Non-breaking spaces become plain spaces, so expectations such as "1 In the beginning"
        // can be written with ordinary spaces.
        return ((TextView) page.findViewById(R.id.verse_text)).getText().toString().replace('\u00a0', ' ');
    }

    static String title(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.chapter_title_tv)).getText().toString();
    }

    static Activity opensWithVerses(String link, String chapter, String firstVerse) throws Exception {
        Activity viewer = open(link, DbpViewerActivity.class);
        // Waits for the first verse's text, and checks the title only after that text has loaded.
        idleUntil(chapter, () -> verses(viewer).startsWith(firstVerse));
        assertEquals(chapter, title(viewer));
        return viewer;
    }

    @Test
    public void dbpV4BibleShowsTheLinkedChapterAndSwipesToTheNext() throws Exception {
        Activity viewer = opensWithVerses(V4, "John 1", "1 In the beginning was the Word");
        ViewPager pager = viewer.findViewById(R.id.bible_chapter_view_pager);
        // Swipes to the following page with a smooth scroll. The next chapter's text and title
        // then load for that page.
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        idleUntil("John 2", () -> verses(viewer).startsWith("1 And the third day"));
        assertEquals("John 2", title(viewer));
    }

    @Test
    public void chapterPickerOpensTheChosenChapter() throws Exception {
        Activity viewer = opensWithVerses(V2, "Genesis 1", "1 In the beginning");
        viewer.findViewById(R.id.chapter_title_tv).performClick();
        Activity books = next(viewer, DbpChapterPickerActivity.class);
        ((ListView) books.findViewById(R.id.book_list_view)).performItemClick(null, 2, 2);  // John
        Activity chapters = next(books, DbpChapterPickerActivity.class);
        ((ListView) chapters.findViewById(R.id.book_list_view)).performItemClick(null, 1, 1);  // chapter 2
        // Choosing a chapter finishes the chapter list with a result.
        assertTrue(chapters.isFinishing());
        // Robolectric does not pass results between Activities, so they are handed back by hand:
        // first from the chapter list to the book list, then from the book list to the viewer.
        shadowOf(books).receiveResult(chapters.getIntent(), shadowOf(chapters).getResultCode(), shadowOf(chapters).getResultIntent());
        shadowOf(viewer).receiveResult(books.getIntent(), shadowOf(books).getResultCode(), shadowOf(books).getResultIntent());
        idleUntil("John 2", () -> verses(viewer).startsWith("1 And the third day"));
        assertEquals("John 2", title(viewer));
    }

    /** A rotation saves the reading position: the scroll spot of the page being read, not 0 (the top). */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void scrolledPageSavesItsPlaceForARotation() throws Exception {
        Activity viewer = opensWithVerses(V4, "John 1", "1 In the beginning was the Word");
        ScrollView scroller = page(viewer).findViewById(R.id.scroll_view);
        // Scrolling needs a laid-out view; with a height of 0, scrollTo would have nothing to
        // move.
        idleUntil("laid out", () -> scroller.getHeight() > 0);
        // Asking for the child's full height clamps at the bottom of the text. That position is
        // above 0 only when the text is taller than the small screen set by the qualifiers.
        scroller.scrollTo(0, scroller.getChildAt(0).getHeight());
        assertTrue(scroller.getScrollY() > 0);
        Bundle state = new Bundle();
        // Saves state as a rotation would, without recreating the Activity, so only the saved
        // value is checked.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(viewer, state);
        assertTrue(state.getFloat("CurrPageScrollSpot") > 0);
    }

    /** A hold on a skip button skips until the touch ends, also when the touch is cancelled (the finger slides off). */
    @Test
    public void cancelledHoldOnASkipButtonStopsSkipping() throws Exception {
        Activity viewer = opensWithVerses(V4, "John 1", "1 In the beginning was the Word");
        for (int button : new int[] {R.id.playback_next_chapter_button, R.id.playback_prev_chapter_button}) {
            View skip = viewer.findViewById(button);
            // A long click starts repeated skipping, which the timer field tracks while the hold
            // lasts.
            skip.performLongClick();
            assertNotNull(ReflectionHelpers.getField(viewer, "mSkipButtonDownTimer"));
            // A cancel event alone, with no matching up event, must end the hold and clear the
            // timer.
            skip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
            assertNull(ReflectionHelpers.getField(viewer, "mSkipButtonDownTimer"));
        }
    }

    /** The verse highlighted by the service's position updates, or null. */
    static String highlighted(Activity viewer) {
        View page = page(viewer);
        // A missing page, missing text or no spans all give null, so the helper can be polled
        // while the chapter is still loading.
        Editable text = page == null ? null : ((EditText) page.findViewById(R.id.verse_text)).getText();
        BackgroundColorSpan[] spans = text == null ? new BackgroundColorSpan[0] : text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // The first background span marks the highlighted verse; its start and end bound the text
        // that is returned.
        return spans.length == 0 ? null : text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString().replace('\u00a0', ' ');
    }

    @Test
    public void chapterAudioHighlightsTheVerseBeingRead() throws Exception {
        Activity viewer = opensWithVerses(V4, "John 1", "1 In the beginning was the Word");
        viewer.findViewById(R.id.playback_play_pause_button).performClick();
        // John 1:1 has 17 words at 0.3 s a word (stubs/server/data/bible.json): verse 2 starts at 5.1 s
        idleUntil("verse 1", () -> String.valueOf(highlighted(viewer)).startsWith("1 In the beginning"));
        idleUntil("verse 2", () -> String.valueOf(highlighted(viewer)).startsWith("2 The same"));
        assertEquals("2 The same was in the beginning with God.", highlighted(viewer));
    }

    /** While the thumb is dragged, the verse started at or before its position is named and highlighted. */
    @Test
    public void draggedPositionPicksTheVerseStartedBeforeIt() throws Exception {
        DbpViewerActivity viewer = (DbpViewerActivity) opensWithVerses(V4, "John 1", "1 In the beginning was the Word");
        viewer.findViewById(R.id.playback_play_pause_button).performClick();
        SeekBar bar = viewer.findViewById(R.id.playback_progress_sb);
        // The bar's maximum is set once the chapter's duration is known, which is the one-minute
        // length given in setup.
        idleUntil("duration", () -> bar.getMax() > 0);
        // Starts a tracking touch, so later progress changes are handled as a dragged thumb.
        viewer.onStartTrackingTouch(bar);
        TextView verse = viewer.findViewById(R.id.selected_verse_indicator);
        // verse 2 starts at 5.1 s, verse 5 (the last) at 16.2 s
        for (int[] thumbAndVerse : new int[][] {{5000, 1}, {5200, 2}, {16100, 4}, {59000, 5}, {0, 1}}) {
            // 5000 ms is before verse 2 starts at 5100 ms, so verse 1 is named; 5200 gives verse
            // 2. 16100 is just before verse 5 starts at 16200, so it gives verse 4. 59000 is past
            // the last start and gives 5, and 0 gives verse 1.
            bar.setProgress(thumbAndVerse[0]);
            assertEquals(String.valueOf(thumbAndVerse[1]), verse.getText().toString());
            assertTrue(highlighted(viewer).startsWith(thumbAndVerse[1] + " "));
        }
    }

    /** The download menu's items, as the viewer offers them; clicks the one with the given id. */
    static List<Integer> downloadMenu(Activity viewer, int click) {
        // The download button opens a popup menu. Idling the looper lets the popup appear before
        // it is read.
        viewer.findViewById(R.id.download_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is a tree of views, so the list is found by a recursive search.
        ListView list = list(popup.getContentView());
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        // An id that is not offered, such as 0, clicks nothing, so the call then only lists the
        // offered items.
        if (ids.contains(click))
            list.performItemClick(null, ids.indexOf(click), click);
        // The popup is dismissed so that the next call reads a newly shown popup.
        popup.dismiss();
        return ids;
    }

    static ListView list(View view) {
        // Searches depth first and returns the first ListView found, or null if the tree has none.
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (list(((ViewGroup) view).getChildAt(i)) != null)
                return list(((ViewGroup) view).getChildAt(i));
        return null;
    }

    static void downloadBook(Activity viewer) throws Exception {
        downloadMenu(viewer, R.id.mi_download_book);
        String programId = ReflectionHelpers.getField(viewer, "mProgramId");
        // The download is finished when the program has no tracks left to download and both
        // chapters' audio files exist.
        idleUntil("audio downloaded", () -> UserPreferencesV2.getInstance().getDownloadableTracksForProgram(programId).isEmpty()
                && downloaded(viewer, 3) && downloaded(viewer, 4));  // John 1 and 2
    }

    static boolean downloaded(Activity viewer, int chapterIndex) {
        // Calls the viewer's private check by reflection. The argument is an index into the
        // viewer's chapter list, not a chapter number.
        return ReflectionHelpers.callInstanceMethod(viewer, "chapterLocalAudioFileExists", ClassParameter.from(int.class, chapterIndex));
    }

    @Test
    public void downloadsTheBibleTextAndTheBooksAudio() throws Exception {
        Activity viewer = opensWithVerses(V4, "John 1", "1 In the beginning was the Word");
        // Right after the text download is chosen, the menu still offers the book's audio.
        assertTrue(downloadMenu(viewer, R.id.mi_download_bible_text).contains(R.id.mi_download_book));
        // Waits until the verses file stored under the Bible's id "ENGKJV1" counts as complete.
        idleUntil("text downloaded", () -> BibleCommon.versesFileForBibleIsComplete("ENGKJV1"));
        downloadBook(viewer);
        // With both the text and the audio on the device, only "manage downloads" is left in the
        // menu.
        assertEquals(Arrays.asList(R.id.mi_manage_downloads), downloadMenu(viewer, R.id.mi_manage_downloads));
        Activity downloads = next(viewer, DbpDownloadsActivity.class);
        ListView rows = downloads.findViewById(R.id.listView);
        // Expects three rows: the verses file, John 1 and John 2.
        idleUntil("verses, John 1, John 2", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
    }

    /** A book counts as downloaded when each of its chapters with audio is; the text when its file was finished. */
    @Test
    public void deletedChapterAudioOrUnfinishedTextIsOfferedAgain() throws Exception {
        Activity viewer = opensWithVerses(V4, "John 1", "1 In the beginning was the Word");
        downloadBook(viewer);
        // an interrupted text download leaves a verses file without its closing entry
        new ZipOutputStream(new FileOutputStream(BibleCommon.getBibleVersesPath("ENGKJV1"))).close();
        // The unfinished text is offered again, but the book is not, because its chapter audio is
        // still all there.
        assertEquals(Arrays.asList(R.id.mi_download_bible_text, R.id.mi_manage_downloads), downloadMenu(viewer, R.id.mi_manage_downloads));
        Activity downloads = next(viewer, DbpDownloadsActivity.class);
        ListView rows = downloads.findViewById(R.id.listView);
        // The wait also requires three laid-out rows, because a row's delete button can be clicked
        // only after layout.
        idleUntil("verses, John 1, John 2", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3 && rows.getChildCount() == 3);
        rows.getChildAt(2).findViewById(R.id.deleteButton).performClick();  // John 2
        idleUntil("John 2 deleted", () -> rows.getAdapter().getCount() == 2);
        // With John 2's audio gone, the book is offered again next to the unfinished text.
        assertEquals(Arrays.asList(R.id.mi_download_book, R.id.mi_download_bible_text, R.id.mi_manage_downloads), downloadMenu(viewer, 0));
    }

    /** A text download whose file cannot be written (here a folder stands at its path) is reported failed, for DBP and DBL Bibles. */
    @Test
    public void bibleTextThatCannotBeWrittenIsReportedFailed() throws Exception {
        // Each pair gives a link and the id its verses file is stored under, covering one DBP and
        // one DBL Bible.
        for (String[] linkAndBible : new String[][] {{V4, "ENGKJV1"}, {DBL, "de4e12af7f28f599-01"}}) {
            Activity viewer = open(linkAndBible[0], DbpViewerActivity.class);
            idleUntil("verses", () -> verses(viewer).startsWith("1 "));
            File verses = new File(BibleCommon.getBibleVersesPath(linkAndBible[1]));
            // Puts a non-empty folder at the verses file's path, so the file cannot be written
            // there.
            assertTrue(verses.mkdirs() && new File(verses, "in-the-way").createNewFile());
            downloadMenu(viewer, R.id.mi_download_bible_text);
            String failed = viewer.getString(R.string.bible_text_download_failed);
            // Waits for either toast, so a success also ends the wait and the assertion after it
            // then fails by name.
            idleUntil("download ended", () -> ShadowToast.showedToast(failed) || ShadowToast.showedToast(viewer.getString(R.string.bible_text_download_succeeded)));
            assertTrue(ShadowToast.showedToast(failed));
        }
    }

    @Test
    public void informationShowsTheCopyright() throws Exception {
        Activity viewer = opensWithVerses(DBL, "Genesis 1", "1 In the beginning God created");
        viewer.findViewById(R.id.info_button).performClick();
        Activity info = next(viewer, DbpInfoActivity.class);
        TextView copyright = info.findViewById(R.id.copyright_detail_textview);
        idleUntil("copyright", () -> copyright.getText().toString().contains("Public Domain"));
    }

    @Test
    public void bibleFontDownloadsFromTheOffer() throws Exception {
        // This Bible shows a dialog offering its font when it opens, and the dialog's positive
        // button is pressed next.
        Activity viewer = opensWithVerses(V2, "Genesis 1", "1 In the beginning God created");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The viewer's chapter list gives the path the font file is written to.
        List<BibleCommon.BibleChapter> chapters = ReflectionHelpers.getField(viewer, "mBibleChapters");
        // A missing file has length 0, so the wait ends only once the font file exists and has
        // content.
        idleUntil("font", () -> new File(chapters.get(0).getFontFilePath()).length() > 0);
    }

    @Test
    public void bibleThatFailsToLoadCloses() throws Exception {
        // A Bible version the app cannot load, opened the same way as the working links.
        Activity viewer = open("5fish://deeplink/bible/ENGXYZ/JHN/1", DbpViewerActivity.class);
        // The viewer finishes itself once loading fails, and the wait polls for that.
        idleUntil("closed", viewer::isFinishing);
        assertTrue(ShadowToast.showedToast(viewer.getString(R.string.load_bible_lang_version_fail)));
    }
}
