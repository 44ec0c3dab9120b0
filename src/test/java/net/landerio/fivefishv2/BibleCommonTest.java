/*
 * Checks the Bible data layer in BibleCommon for each source. A BibleMetadata is built for a Bible
 * id and loaded with loadMetadata. The test then finds one chapter and checks its API type, ids
 * and media URL. It also decodes that chapter's verses and verse timings with the API class that
 * matches its type. Other tests cover the video edition, the drama choice, unknown ids, the id and
 * program-id rules, DBP v4 URL building, and how downloaded text or audio in storage is detected.
 * setUp runs before each test and gives it a fresh external storage folder.
 */
package net.landerio.fivefishv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.common.digitalbiblelibrary.DblAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpV4API;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefishv2.BibleCommon.BibleApiType;
import net.landerio.fivefishv2.BibleCommon.BibleChapter;
import net.landerio.fivefishv2.BibleCommon.BibleMetadata;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIn;

/**
 * The Bible data layer against the DBP v2, DBP v4 and DBL stand-ins (stubs/server/data/bible.json:
 * Genesis 1-2 and Psalms 1 in the OT, John 1-2 in the NT; Psalms has no audio).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BibleCommonTest {

    /**
     * A new temporary folder for each test; setUp makes it the main external storage path.
     * Download checks therefore start from an empty folder and leave nothing behind for later
     * tests.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Application mApp;

    @Before
    public void setUp() {
        // StandIn.start() is called before the application context and storage path are set. Every
        // metadata load and URL fetch in the tests depends on it.
        StandIn.start();
        mApp = RuntimeEnvironment.getApplication();
        SystemInfoHelper.setAppContext(mApp);
        SystemInfoHelper.setExternalStoragePathMain(storage.getRoot().getPath());
        // Android sets it; FeedUtils builds the User-Agent from it.
        if (System.getProperty("http.agent") == null)
            System.setProperty("http.agent", "");
    }

    /**
     * Scans the loaded chapter list linearly for a matching book id and chapter number. If none
     * matches, it fails the test with the missing book and chapter as the message, so a wrong id
     * shows up by name instead of as a NullPointerException.
     */
    private static BibleChapter chapter(BibleMetadata metadata, String bookId, int chapterNumber) {
        for (BibleChapter chapter : metadata.getBibleChapters()) {
            if (chapter.getBookId().equals(bookId) && chapter.getChapterNumber() == chapterNumber)
                return chapter;
        }
        throw new AssertionError(bookId + " " + chapterNumber);
    }

    @Test
    public void dbpV2BibleLoadsAndItsChapterDecodes() throws Exception {
        // Not on v4, so it is loaded from v2.
        BibleMetadata metadata = new BibleMetadata(mApp, false, "ENG", "AUV", false, null, "ENGAUV0", null);
        // loadMetadata reports success as a boolean, so a failed load stops the test here, before
        // any getter reads half-filled metadata.
        assertTrue(metadata.loadMetadata(false, null, false));

        assertEquals("Authorized Version", metadata.getTitle());
        assertEquals("English", metadata.getLanguageName());
        assertEquals(3, metadata.getBooks().size());
        // Two Genesis chapters, one Psalms chapter and two John chapters give 2 + 1 + 2 = 5
        // chapters across 3 books.
        assertEquals(5, metadata.getBibleChapters().size());
        assertFalse(chapter(metadata, "Ps", 1).getHasAudio());
        BibleChapter chapter = chapter(metadata, "Gen", 2);
        assertEquals(BibleApiType.bibleApiTypeDbpV2, chapter.getBibleApiType());
        assertEquals("Genesis 2", chapter.getTitle());
        // The media URL is the metadata's server prefix joined directly to the chapter's relative
        // audio path. The check covers both parts at once: dbt.io/audio, then the audio DAM id,
        // then Gen_2.mp3.
        assertEquals("https://dbt.io/audio/ENGAUVO1DA/Gen_2.mp3", metadata.getServerPathPrefix() + chapter.getAudioPath());

        // as DbpViewerActivity's LoadChapterVersesTask asks for a v2 chapter
        ArrayList<DbpAPI.DbpVerse> verses = DbpAPI.decodeTextVersesResponse(BibleCommon.getURLResponseAsString(
                DbpAPI.getTextVerses(chapter.getTextDamId(), chapter.getBookId(), chapter.getChapterNumber()), HttpRequestType.DBP_FEED));
        // Verse start times come from the chapter's audio DAM id, but verse text comes from its
        // text DAM id. A chapter therefore needs both ids filled for its text and its timing to
        // load.
        ArrayList<DbpAPI.DbpVerseStart> starts = DbpAPI.decodeAudioVerseStartsResponse(BibleCommon.getURLResponseAsString(
                DbpAPI.getAudioVerseStarts(chapter.getAudioDamId(), chapter.getBookId(), chapter.getChapterNumber()), HttpRequestType.DBP_FEED));
        assertEquals(3, verses.size());
        assertTrue(verses.get(0).getVerseText().startsWith("Thus the heavens"));
        assertEquals(3, starts.size());
        // The second start entry is 4.2 s; the 0.001 tolerance allows for the float parsing.
        assertEquals(4.2f, starts.get(1).getVerseStart(), 0.001f);
    }

    @Test
    public void dbpV4BibleLoadsAndItsChapterDecodes() throws Exception {
        BibleMetadata metadata = new BibleMetadata(mApp, false, "ENG", "KJV", true, null, "ENGKJV1", null);
        assertTrue(metadata.loadMetadata(true, null, false));

        assertEquals("King James Version", metadata.getVersionName());
        assertEquals(5, metadata.getBibleChapters().size());
        assertTrue(metadata.getCopyrightsDetailText().contains("Sample Studios"));
        BibleChapter chapter = chapter(metadata, "JHN", 1);
        assertEquals(BibleApiType.bibleApiTypeDbpV4, chapter.getBibleApiType());
        assertEquals("ENGKJVN2DA", chapter.getAudioDamId());
        assertEquals("21", chapter.getAudioCopyrightKey());
        // getAudioPaths gives the API path for one chapter's audio, and getDbpV4ResourceUrl turns
        // it into the full 4.dbt.io URL. The test compares only the resulting URL.
        assertEquals("https://4.dbt.io/audio/ENGKJVN2DA/JHN_1.mp3", BibleCommon.getDbpV4ResourceUrl(
                DbpV4API.getAudioPaths(chapter.getAudioDamId(), chapter.getBookId(), chapter.getChapterNumber())));

        ArrayList<DbpAPI.DbpVerse> verses = DbpV4API.decodeTextVersesResponse(BibleCommon.getURLResponseAsString(
                DbpV4API.getTextVerses(chapter.getTextDamId(), chapter.getBookId(), chapter.getChapterNumber()), HttpRequestType.DBP_FEED));
        ArrayList<DbpAPI.DbpVerseStart> starts = DbpV4API.decodeAudioVerseStartsResponse(BibleCommon.getURLResponseAsString(
                DbpV4API.getAudioVerseStarts(chapter.getAudioDamId(), chapter.getBookId(), chapter.getChapterNumber()), HttpRequestType.DBP_FEED));
        assertEquals(5, verses.size());
        assertEquals("The same was in the beginning with God.", verses.get(1).getVerseText());
        // The decoded DbpVerseStart entries are copied into BibleVerseStart objects, because
        // setVerseStarts takes that type. A chapter can map an audio position to a verse only
        // after this step.
        ArrayList<BibleCommon.BibleVerseStart> verseStarts = new ArrayList<>();
        for (DbpAPI.DbpVerseStart start : starts)
            verseStarts.add(new BibleCommon.BibleVerseStart(start.getVerseId(), start.getVerseStart()));
        chapter.setVerseStarts(verseStarts);
        // verse 2 runs from 5.1 s (17 words of verse 1) to 7.2 s
        assertEquals("2", chapter.getVerseIdFromAudioPosition(6.0f));
    }

    @Test
    public void dblBibleLoadsAndItsChapterDecodes() throws Exception {
        BibleMetadata metadata = new BibleMetadata(mApp, false, null, null, false, "100", null, "de4e12af7f28f599-01");
        assertTrue(metadata.loadMetadata(true, null, false));

        assertEquals("King James (Authorised) Version", metadata.getTitle());
        // the books' intro chapters are left out
        assertEquals(5, metadata.getBibleChapters().size());
        assertTrue(metadata.getCopyrightsDetailText().contains("Sample Voices"));
        BibleChapter chapter = chapter(metadata, "GEN", 1);
        assertEquals(BibleApiType.bibleApiTypeDbl, chapter.getBibleApiType());
        // DBL chapter ids take the form BOOK.chapter. They are used both for the text request and
        // for the audio request.
        assertEquals("GEN.1", chapter.getChapterId());
        // the audio Bible whose related DBL id is the text Bible's
        assertEquals("105a06b6146d11e7-01", chapter.getAudioDamId());
        assertEquals("https://api.scripture.api.bible/audio/105a06b6146d11e7-01/GEN.1.mp3",
                BibleCommon.getDblResourceUrl(DblAPI.getAudioBibleChapter(chapter.getAudioDamId(), chapter.getChapterId())));

        // DBL requests carry the key in a Bundle under "api-key". The DBP v2 and v4 calls above
        // pass no such Bundle.
        Bundle apiKey = new Bundle();
        apiKey.putString("api-key", "YOUR_DBL_API_KEY");
        ArrayList<DblAPI.DblVerse> verses = DblAPI.decodeBibleChapterVersesResponse(BibleCommon.getURLResponseAsString(
                DblAPI.getBibleChapterVerses(chapter.getTextDamId(), chapter.getChapterId()), HttpRequestType.DBL_FEED, apiKey));
        DblAPI.DblBibleChapter audio = DblAPI.decodeBibleBookChapterResponse(BibleCommon.getURLResponseAsString(
                DblAPI.getAudioBibleChapter(chapter.getAudioDamId(), chapter.getChapterId()), HttpRequestType.DBL_FEED, apiKey));
        // "0" holds the paragraph opening before verse 1
        assertEquals(6, verses.size());
        // Index 0 holds verse "0", so verse "3" sits at index 3; the six entries run from "0" to
        // "5".
        assertEquals("3", verses.get(3).getVerseId());
        assertEquals(5, audio.getTimeCodes().size());
        // Audio time codes use full verse ids such as GEN.1.2, while the text verses use bare
        // numbers. Their start times come back as strings, not floats.
        assertEquals("GEN.1.2", audio.getTimeCodes().get(1).getVerseId());
        assertEquals("3", audio.getTimeCodes().get(1).getStart());
    }

    @Test
    public void dbpV4VideoBibleLoadsItsPassages() {
        BibleMetadata metadata = new BibleMetadata(mApp, true, "ENG", "KJV", false, null, "ENGKJVV", null);
        assertTrue(metadata.loadMetadata(true, null, false));

        assertEquals(1, metadata.getVideoBooks().size());
        BibleCommon.BibleVideoBook book = metadata.getVideoBooks().get(0);
        assertEquals("John", book.getBookName());
        assertEquals(3, book.getNumberOfPassages());
        // getFirstPassageNumber() + 1 picks the book's second passage from getVideoPassages. That
        // value is then the key into getVideoPaths, and this passage covers verses 4 to 5.
        DbpV4API.DbpVideoPassage passage = metadata.getVideoPaths().get(metadata.getVideoPassages().get(book.getFirstPassageNumber() + 1));
        assertEquals("4", passage.getVerseStart());
        assertEquals("5", passage.getVerseEnd());
        assertTrue(passage.getPath().endsWith(".m3u8"));
        assertEquals("21", metadata.getVideoCopyrightKey());
    }

    @Test
    public void dramaFlagPicksTheAudioEdition() {
        // the v4 sample has drama audio for both testaments, non-drama audio only for the NT
        BibleMetadata metadata = new BibleMetadata(mApp, false, "ENG", "KJV", false, null, "ENGKJV0", null);
        assertTrue(metadata.loadMetadata(false, null, false));

        // With only non-drama NT audio chosen, the Old Testament still has text but no audio.
        assertFalse(metadata.getOtHasAudio());
        assertTrue(metadata.getOtHasText());
        // The audio fileset picked for JHN 2 here differs from the ENGKJVN2DA picked for JHN 1
        // from the id ENGKJV1 with the fifth argument true.
        assertEquals("ENGKJVN1DA", chapter(metadata, "JHN", 2).getAudioDamId());
    }

    @Test
    public void unknownBiblesDoNotLoad() {
        // An unknown DBP id and an unknown DBL id both make loadMetadata return false rather than
        // throw.
        assertFalse(new BibleMetadata(mApp, false, "ENG", "XYZ", false, null, "ENGXYZ0", null).loadMetadata(false, null, false));
        assertFalse(new BibleMetadata(mApp, false, null, null, false, null, null, "0000000000000000-01").loadMetadata(false, null, false));
    }

    @Test
    public void idRules() {
        // The expected rules: seven-character ids ending in 1 or V count as DBP v4. A hyphenated
        // id, or a six-character id such as ENGKJV, counts as DBL.
        assertEquals(BibleApiType.bibleApiTypeDbpV4, BibleCommon.getApiTypeFromBibleId("ENGKJV1"));
        assertEquals(BibleApiType.bibleApiTypeDbpV4, BibleCommon.getApiTypeFromBibleId("ENGKJVV"));
        assertEquals(BibleApiType.bibleApiTypeDbl, BibleCommon.getApiTypeFromBibleId("de4e12af7f28f599-01"));
        assertEquals(BibleApiType.bibleApiTypeDbl, BibleCommon.getApiTypeFromBibleId("ENGKJV"));

        assertEquals("DBP#ENG#KJV#1", BibleCommon.makeProgramIdFromBibleId("ENGKJV1"));
        assertEquals("DBL#de4e12af7f28f599-01", BibleCommon.makeProgramIdFromBibleId("de4e12af7f28f599-01"));
        assertEquals("ENGKJV1", BibleCommon.getBibleIdFromProgramId("DBP#ENG#KJV#1"));
        assertEquals("de4e12af7f28f599-01", BibleCommon.getBibleIdFromProgramId("DBL#de4e12af7f28f599-01"));
        // A program id without a DBP# or DBL# prefix maps to no Bible id.
        assertNull(BibleCommon.getBibleIdFromProgramId("12345"));
    }

    @Test
    public void dbpV4UrlRules() {
        // Splitting on '?' drops the query string, which holds the key and version, so only the
        // path is compared. With null book and chapter, the URL stops at the fileset.
        assertEquals("https://4.dbt.io/api/bibles/filesets/ENGKJV", DbpV4API.getTextVerses("ENGKJV", null, null).split("\\?")[0]);
        assertEquals("https://4.dbt.io/api/bibles/filesets/ENGKJV/GEN/2", DbpV4API.getTextVerses("ENGKJV", "GEN", 2).split("\\?")[0]);
        assertEquals("https://4.dbt.io/api/timestamps/ENGKJVO2DA/GEN/2", DbpV4API.getAudioVerseStarts("ENGKJVO2DA", "GEN", 2).split("\\?")[0]);
        // The regex accepts key and v=4 in either order after '?', so the test does not depend on
        // the order of the parameters.
        assertTrue(DbpV4API.getBible("ENGKJV").matches(".*\\?(key=[^&]+&v=4|v=4&key=[^&]+)"));
        assertEquals("https://h/a.m3u8?key=YOUR_DBP_API_KEY&v=4", DbpV4API.appendKeyAndVersionToMediaPath("https://h/a.m3u8"));
        assertEquals("https://h/a?x=1&key=YOUR_DBP_API_KEY&v=4", DbpV4API.appendKeyAndVersionToMediaPath("https://h/a?x=1"));
    }

    @Test
    public void downloadsOfABible() throws Exception {
        String programId = "DBP#ENG#KJV#1";
        // Storage is a fresh temporary folder, so the program starts with no downloads.
        assertFalse(BibleCommon.hasDownloads(programId));

        // the text download is complete only once its closing COMPLETE entry is written
        String versesPath = BibleCommon.getBibleVersesPath("ENGKJV1");
        // A verses zip holding only a GEN.1 entry is enough for hasDownloads. It is not yet
        // complete.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(versesPath))) {
            zip.putNextEntry(new ZipEntry("GEN.1"));
            zip.write("{}".getBytes());
            zip.closeEntry();
        }
        assertTrue(BibleCommon.hasDownloads(programId));
        assertFalse(BibleCommon.versesFileForBibleIsComplete("ENGKJV1"));
        // A new FileOutputStream truncates the file, so this zip holds only the COMPLETE entry.
        // Completeness depends on that entry alone.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(versesPath))) {
            zip.putNextEntry(new ZipEntry("COMPLETE"));
            zip.write("COMPLETE".getBytes());
            zip.closeEntry();
        }
        assertTrue(BibleCommon.versesFileIsComplete(versesPath));

        // a chapter's audio counts too
        new File(versesPath).delete();
        assertFalse(BibleCommon.hasDownloads(programId));
        // The chapter mp3 is named bibleId_book_chapter and sits in the same folder as the verses
        // zip. Its presence alone makes hasDownloads true again.
        assertTrue(new File(new File(versesPath).getParentFile(), "ENGKJV1_GEN_1.mp3").createNewFile());
        assertTrue(BibleCommon.hasDownloads(programId));
    }
}
