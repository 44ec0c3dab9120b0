package net.landerio.fivefishv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.json.JSONException;

import net.landerio.fivefish.common.FeedUtils;
import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.digitalbiblelibrary.DblAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpV4API;
import net.landerio.fivefish.common.tracking.HttpRequestType;
import net.landerio.fivefish.global.Utility;

/**
 * The common model of a Bible from the Digital Bible Platform (API v2 or v4) or the Digital Bible
 * Library, and the helpers around its ids and downloaded files.
 *
 * A DBP bibleId is <lang_id><version_id><flag> in upper case (see DbpCommon), a DBL bibleId is the
 * id of the Bible in the DBL API. Downloads of a Bible live in FileLayoutCreator.createBiblePath
 * (bibleId): one .mp3 per chapter and Verses.zip for the text.
 */
public class BibleCommon {

    private static final String LOG_TAG = "BibleCommon";

    private static final String DBL_API_KEY = "YOUR_DBL_API_KEY";

    private static final String VERSES_FILE_NAME = "Verses.zip";

    public enum BibleApiType {
        bibleApiTypeDbpV2,
        bibleApiTypeDbpV4,
        bibleApiTypeDbl
    }

    public static class BibleVerse {
        private String mVerseId;
        private String mVerseText;

        public BibleVerse(String verseId, String verseText) {
            mVerseId = verseId;
            mVerseText = verseText;
        }

        public String getVerseId() {
            return mVerseId;
        }

        public String getVerseText() {
            return mVerseText;
        }
    }

    /**
     * verseStart is in seconds from the start of the chapter's audio.
     */
    public static class BibleVerseStart {
        private String mVerseId;
        private float mVerseStart;

        public BibleVerseStart(String verseId, float verseStart) {
            mVerseId = verseId;
            mVerseStart = verseStart;
        }

        public String getVerseId() {
            return mVerseId;
        }

        public float getVerseStart() {
            return mVerseStart;
        }
    }

    /**
     * A book of a video Bible: its passages are entries firstPassageNumber ..
     * firstPassageNumber + numberOfPassages - 1 of BibleMetadata.getVideoPassages().
     */
    public static class BibleVideoBook {
        private String mBookId;
        private String mBookName;
        private int mFirstPassageNumber;
        private int mNumberOfPassages;

        public BibleVideoBook(String bookId, String bookName, int firstPassageNumber) {
            mBookId = bookId;
            mBookName = bookName;
            mFirstPassageNumber = firstPassageNumber;
        }

        public String getBookId() {
            return mBookId;
        }

        public String getBookName() {
            return mBookName;
        }

        public void setBookName(String bookName) {
            mBookName = bookName;
        }

        public int getFirstPassageNumber() {
            return mFirstPassageNumber;
        }

        public int getNumberOfPassages() {
            return mNumberOfPassages;
        }
    }

    /**
     * One chapter of a Bible. The ids are those of the API it came from: the text and audio DAM
     * ids are v2 DAM ids, v4 fileset ids or DBL Bible ids, and the chapter id is the chapter
     * number for DBP and e.g. "GEN.1" for DBL. Verses and verse starts are filled in by the viewer.
     */
    public static class BibleChapter {
        private final BibleApiType mBibleApiType;
        private final String mBookId;
        private final String mChapterId;
        private final int mChapterNumber;
        private final String mTitle;
        private final boolean mBelongsToNewTestament;
        private boolean mHasText;
        private boolean mHasAudio;
        private String mTextDamId;
        private String mAudioDamId;
        private String mAudioPath;      // DBP v2 only: the path below the server path prefix
        private String mTextCopyrightKey;
        private String mAudioCopyrightKey;
        private String mFontFilePath;
        private ArrayList<BibleVerse> mVerses = new ArrayList<>();
        private ArrayList<BibleVerseStart> mVerseStarts = new ArrayList<>();
        private String mErrorMessage;

        private BibleChapter(BibleApiType bibleApiType, String bookId, String chapterId, int chapterNumber,
                             String title, boolean belongsToNewTestament) {
            mBibleApiType = bibleApiType;
            mBookId = bookId;
            mChapterId = chapterId;
            mChapterNumber = chapterNumber;
            mTitle = title;
            mBelongsToNewTestament = belongsToNewTestament;
        }

        public BibleApiType getBibleApiType() {
            return mBibleApiType;
        }

        public String getBookId() {
            return mBookId;
        }

        public String getChapterId() {
            return mChapterId;
        }

        public int getChapterNumber() {
            return mChapterNumber;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean belongsToOldTestament() {
            return !mBelongsToNewTestament;
        }

        public boolean belongsToNewTestament() {
            return mBelongsToNewTestament;
        }

        public boolean getHasText() {
            return mHasText;
        }

        public void setHasText(boolean hasText) {
            mHasText = hasText;
        }

        public boolean getHasAudio() {
            return mHasAudio;
        }

        public String getTextDamId() {
            return mTextDamId;
        }

        public String getAudioDamId() {
            return mAudioDamId;
        }

        public String getAudioPath() {
            return mAudioPath;
        }

        public String getTextCopyrightKey() {
            return mTextCopyrightKey;
        }

        public String getAudioCopyrightKey() {
            return mAudioCopyrightKey;
        }

        public String getFontFilePath() {
            return mFontFilePath;
        }

        public ArrayList<BibleVerse> getVerses() {
            return mVerses;
        }

        public void setVerses(ArrayList<BibleVerse> verses) {
            mVerses = verses;
        }

        public ArrayList<BibleVerseStart> getVerseStarts() {
            return mVerseStarts;
        }

        public void setVerseStarts(ArrayList<BibleVerseStart> verseStarts) {
            mVerseStarts = verseStarts;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        /**
         * The verse playing at audioPosition seconds: the last one whose start is at or before it,
         * so verse starts must be in ascending order. Null before the first start or without
         * verse starts.
         */
        public String getVerseIdFromAudioPosition(float audioPosition) {
            String verseId = null;
            for (BibleVerseStart verseStart : mVerseStarts) {
                if (verseStart.getVerseStart() > audioPosition)
                    break;
                verseId = verseStart.getVerseId();
            }
            return verseId;
        }

        /**
         * Each verse number is wrapped in a font color tag, which HtmlCompat turns into the
         * ForegroundColorSpan the viewer finds a verse by; verse "0" (DBL text before the first
         * verse) gets no number. DBL verse text is already HTML; DBP text is escaped. With no
         * verses the error message, if any, is shown, otherwise "" (which makes the viewer load
         * the verses).
         */
        public String getChapterTextForDisplayAsHTML() {
            if (mVerses.isEmpty())
                return mErrorMessage != null ? mErrorMessage : "";

            StringBuilder sb = new StringBuilder();
            for (BibleVerse verse : mVerses) {
                if (!verse.getVerseId().equals("0"))
                    sb.append("<font color=\"#808080\">").append(verse.getVerseId()).append("</font>&nbsp;");
                if (mBibleApiType == BibleApiType.bibleApiTypeDbl)
                    sb.append(verse.getVerseText());
                else
                    sb.append(TextUtils.htmlEncode(verse.getVerseText()));
                sb.append(' ');
            }
            return sb.toString();
        }
    }

    /**
     * What a Bible has: names, books and chapters, which testaments have text and audio, the font,
     * the copyright text, and for a video Bible its passages. loadMetadata fills it from the API
     * the ids point to.
     */
    public static class BibleMetadata {
        private final Context mContext;
        private final boolean mIsVideoProgram;
        private final String mLanguageCode;
        private final String mVersionCode;
        private final boolean mIsDramatized;
        private final String mGrnLanguageId;
        private final String mDbpBibleId;
        private final String mDblBibleId;

        private DbpLoadBibleMetadataTask mTask;

        private String mTitle;
        private String mVersionName;
        private String mLanguageName;
        private String mFontName;
        private String mFontBaseUrl;
        private String mFontFileName;
        private String mServerPathPrefix;
        private boolean mOtHasText, mOtHasAudio, mNtHasText, mNtHasAudio;
        private final ArrayList<DbpAPI.DbpBook> mBooks = new ArrayList<>();
        private final ArrayList<BibleChapter> mBibleChapters = new ArrayList<>();
        private final StringBuilder mCopyrightsDetailText = new StringBuilder();
        private final ArrayList<BibleVideoBook> mVideoBooks = new ArrayList<>();
        private final ArrayList<String> mVideoPassages = new ArrayList<>();
        private final HashMap<String, DbpV4API.DbpVideoPassage> mVideoPaths = new HashMap<>();
        private String mVideoCopyrightKey;

        /**
         * dbpBibleId is set for a DBP Bible and dblBibleId for a DBL Bible; the other is null.
         */
        public BibleMetadata(Context context, boolean isVideoProgram, String languageCode, String versionCode,
                             boolean isDramatized, String grnLanguageId, String dbpBibleId, String dblBibleId) {
            mContext = context;
            mIsVideoProgram = isVideoProgram;
            mLanguageCode = languageCode;
            mVersionCode = versionCode;
            mIsDramatized = isDramatized;
            mGrnLanguageId = grnLanguageId;
            mDbpBibleId = dbpBibleId;
            mDblBibleId = dblBibleId;
        }

        /**
         * Blocking: run it off the main thread. A DBP Bible is asked of DBP v4 first and, when v4
         * does not answer for it, of DBP v2 (video only exists in v4); a DBL Bible of the DBL API.
         *
         * @param loadCopyrights also load the copyright text and the copyright keys (extra requests)
         * @param task           when given and cancelled, loading stops and false is returned
         * @param titleOnly      stop once title, version and language names are known
         * @return true when everything asked for was loaded
         */
        public boolean loadMetadata(boolean loadCopyrights, DbpLoadBibleMetadataTask task, boolean titleOnly) {
            mTask = task;
            try {
                if (mDbpBibleId != null) {
                    // The v4 Bible id is the language id and version id run together, e.g. ENGKJV.
                    String response = fetch(DbpV4API.getBible(mLanguageCode + mVersionCode), null);
                    if (response.length() > 0)
                        return loadDbpV4(DbpV4API.decodeBibleResponse(response), loadCopyrights, titleOnly);
                    if (!mIsVideoProgram)
                        return loadDbpV2(loadCopyrights, titleOnly);
                } else if (mDblBibleId != null) {
                    return loadDbl(loadCopyrights, titleOnly);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "loadMetadata failed for " + (mDbpBibleId != null ? mDbpBibleId : mDblBibleId) + ": " + e.getMessage());
            }
            return false;
        }

        /**
         * A cancelled task gets "" without a request, which no decoder accepts.
         */
        private String fetch(String url, Bundle headers) {
            if (mTask != null && mTask.isCancelled())
                return "";
            if (headers != null)
                return getURLResponseAsString(url, HttpRequestType.DBL_FEED, headers);
            return getURLResponseAsString(url, HttpRequestType.DBP_FEED);
        }

        private boolean loadDbpV2(boolean loadCopyrights, boolean titleOnly) throws JSONException {
            // Volumes are named by DAM ids <lang><version><collection><drama><media>, e.g.
            // ENGKJVO1DA: O(ld) or N(ew) Testament, 1 non-drama or 2 drama, DA audio or ET text.
            ArrayList<DbpAPI.DbpVolume> volumes = DbpAPI.decodeVolumesResponse(fetch(DbpAPI.getVolumes(mVersionCode, mLanguageCode), null));
            char dramaChar = mIsDramatized ? '2' : '1';
            ArrayList<DbpAPI.DbpVolume> usedVolumes = new ArrayList<>();
            for (DbpAPI.DbpVolume volume : volumes) {
                if (volume.getMedia().equals("text") ||
                        (volume.getMedia().equals("audio") && volume.getDamId().charAt(7) == dramaChar))
                    usedVolumes.add(volume);
            }
            if (usedVolumes.isEmpty())
                return false;

            ArrayList<DbpAPI.DbpLibraryVersion> versions = DbpAPI.decodeLibraryVersionsResponse(fetch(DbpAPI.getLibraryVersions(mLanguageCode, mVersionCode), null));
            ArrayList<DbpAPI.DbpLanguage> languages = DbpAPI.decodeLanguagesResponse(fetch(DbpAPI.getLanguages(mLanguageCode), null));
            if (versions.isEmpty() || languages.isEmpty())
                return false;
            setNames(versions.get(0).getVersionName(), languages.get(0).getLanguageName());
            for (DbpAPI.DbpVolume volume : usedVolumes) {
                if (volume.getFontFileName() != null)
                    setFont(volume.getFontName(), volume.getFontBaseUrl(), volume.getFontFileName());
            }
            if (titleOnly)
                return true;

            String prefix = null;
            HashMap<String, DbpAPI.DbpAudioPath> audioPaths = new HashMap<>();
            HashMap<String, String> copyrightKeys = new HashMap<>();
            for (DbpAPI.DbpVolume volume : usedVolumes) {
                if (volume.getMedia().equals("audio")) {
                    audioPaths.putAll(DbpAPI.decodeAudioPathsResponse(fetch(DbpAPI.getAudioPaths(volume.getDamId(), null, null), null)));
                    if (prefix == null) {
                        ArrayList<DbpAPI.DbpAudioLocation> locations = DbpAPI.decodeAudioLocationsResponse(fetch(DbpAPI.getAudioLocations(), null));
                        if (locations.isEmpty())
                            return false;
                        prefix = locations.get(0).getProtocol() + "://" + locations.get(0).getBaseUrl() + "/";
                    }
                }
                if (loadCopyrights) {
                    ArrayList<DbpAPI.DbpMetadata> metadatas = DbpAPI.decodeMetadatasResponse(fetch(DbpAPI.getMetadata(volume.getDamId()), null));
                    if (!metadatas.isEmpty())
                        copyrightKeys.put(volume.getDamId(), addCopyright(metadatas.get(0)));
                }
            }
            mServerPathPrefix = prefix;

            // The books of both testaments; each one's DAM id root (e.g. ENGKJVO) picks its volumes.
            for (DbpAPI.DbpBook book : DbpAPI.decodeBooksResponse(fetch(DbpAPI.getBooks(mLanguageCode + mVersionCode), null))) {
                String damIdRoot = book.getDamIdRoot();
                DbpAPI.DbpVolume textVolume = null, audioVolume = null;
                for (DbpAPI.DbpVolume volume : usedVolumes) {
                    if (volume.getDamId().startsWith(damIdRoot)) {
                        if (volume.getMedia().equals("text"))
                            textVolume = volume;
                        else
                            audioVolume = volume;
                    }
                }
                if (textVolume == null && audioVolume == null)
                    continue;
                mBooks.add(book);
                for (int chapterNumber = 1; chapterNumber <= book.getNumberOfChapters(); chapterNumber++) {
                    BibleChapter chapter = addChapter(BibleApiType.bibleApiTypeDbpV2, book, Integer.toString(chapterNumber), chapterNumber);
                    if (textVolume != null) {
                        chapter.mHasText = true;
                        chapter.mTextDamId = textVolume.getDamId();
                        chapter.mTextCopyrightKey = copyrightKeys.get(textVolume.getDamId());
                    }
                    DbpAPI.DbpAudioPath audioPath = audioPaths.get(book.getBookId() + "|" + chapterNumber);
                    if (audioVolume != null && audioPath != null) {
                        chapter.mHasAudio = true;
                        chapter.mAudioDamId = audioVolume.getDamId();
                        chapter.mAudioPath = audioPath.getPath();
                        chapter.mAudioCopyrightKey = copyrightKeys.get(audioVolume.getDamId());
                    }
                    addToTestaments(chapter);
                }
            }
            return true;
        }

        private boolean loadDbpV4(DbpV4API.DbpBible bible, boolean loadCopyrights, boolean titleOnly) throws JSONException {
            setNames(bible.getName(), bible.getLanguageName());
            if (bible.getFontFileName() != null)
                setFont(bible.getFontName(), bible.getFontBaseUrl(), bible.getFontFileName());
            if (titleOnly)
                return true;

            if (mIsVideoProgram)
                return loadDbpV4Video(bible, loadCopyrights);

            String audioType = mIsDramatized ? "audio_drama" : "audio";
            DbpV4API.DbpFileset otText = findFileset(bible, "text_plain", "OT");
            DbpV4API.DbpFileset ntText = findFileset(bible, "text_plain", "NT");
            DbpV4API.DbpFileset otAudio = findFileset(bible, audioType, "OT");
            DbpV4API.DbpFileset ntAudio = findFileset(bible, audioType, "NT");

            HashMap<String, DbpAPI.DbpAudioPath> audioPaths = new HashMap<>();
            HashMap<String, String> copyrightKeys = new HashMap<>();
            HashSet<String> done = new HashSet<>();
            for (DbpV4API.DbpFileset fileset : new DbpV4API.DbpFileset[] { otText, ntText, otAudio, ntAudio }) {
                if (fileset == null || !done.add(fileset.getId()))
                    continue;
                if (fileset.getType().equals(audioType))
                    audioPaths.putAll(DbpV4API.decodeAudioPathsResponse(fetch(DbpV4API.getAudioPaths(fileset.getId(), null, null), null)));
                if (loadCopyrights)
                    copyrightKeys.put(fileset.getId(), addCopyright(DbpV4API.decodeCopyrightResponse(fetch(DbpV4API.getCopyright(fileset.getId()), null))));
            }

            for (DbpAPI.DbpBook book : DbpV4API.decodeBooksResponse(fetch(DbpV4API.getBibleBooks(bible.getBibleId()), null))) {
                boolean isNt = book.isNtBook();
                DbpV4API.DbpFileset textFileset = isNt ? ntText : otText;
                DbpV4API.DbpFileset audioFileset = isNt ? ntAudio : otAudio;
                if (textFileset == null && audioFileset == null)
                    continue;
                if (textFileset != null)
                    book.setFilesetText(textFileset.getId());
                mBooks.add(book);
                for (int chapterNumber : book.getChapterNumbers()) {
                    BibleChapter chapter = addChapter(BibleApiType.bibleApiTypeDbpV4, book, Integer.toString(chapterNumber), chapterNumber);
                    if (textFileset != null) {
                        chapter.mHasText = true;
                        chapter.mTextDamId = textFileset.getId();
                        chapter.mTextCopyrightKey = copyrightKeys.get(textFileset.getId());
                    }
                    // v4 paths expire, so only the presence of the chapter is kept; the path is
                    // asked for again when it is played or downloaded (getDbpV4ResourceUrl).
                    if (audioFileset != null && audioPaths.containsKey(book.getBookId() + "|" + chapterNumber)) {
                        chapter.mHasAudio = true;
                        chapter.mAudioDamId = audioFileset.getId();
                        chapter.mAudioCopyrightKey = copyrightKeys.get(audioFileset.getId());
                    }
                    addToTestaments(chapter);
                }
            }
            return true;
        }

        /**
         * The passages of the video filesets in the order served; consecutive passages of one book
         * make a BibleVideoBook. A passage's key is "<book>|<chapter>|<verse>".
         */
        private boolean loadDbpV4Video(DbpV4API.DbpBible bible, boolean loadCopyrights) throws JSONException {
            BibleVideoBook videoBook = null;
            for (DbpV4API.DbpFileset fileset : bible.getFilesets()) {
                if (!fileset.getType().equals("video_stream"))
                    continue;
                if (loadCopyrights && mVideoCopyrightKey == null)
                    mVideoCopyrightKey = addCopyright(DbpV4API.decodeCopyrightResponse(fetch(DbpV4API.getCopyright(fileset.getId()), null)));
                for (DbpV4API.DbpVideoPassage passage : DbpV4API.decodeVideoPassagesResponse(fetch(DbpV4API.getVideoPassages(fileset.getId()), null))) {
                    String key = passage.getBookId() + "|" + passage.getChapterStart() + "|" + passage.getVerseStart();
                    if (videoBook == null || !videoBook.getBookId().equals(passage.getBookId())) {
                        videoBook = new BibleVideoBook(passage.getBookId(), passage.getBookName(), mVideoPassages.size());
                        mVideoBooks.add(videoBook);
                    }
                    videoBook.mNumberOfPassages++;
                    mVideoPassages.add(key);
                    mVideoPaths.put(key, passage);
                }
            }
            return !mVideoPassages.isEmpty();
        }

        /**
         * Audio comes from the DBL audio Bible whose related DBL id is the text Bible's.
         */
        private boolean loadDbl(boolean loadCopyrights, boolean titleOnly) throws JSONException {
            Bundle headers = makeDblHeaders();
            DblAPI.DblBible bible = DblAPI.decodeBibleResponse(fetch(DblAPI.getBible(mDblBibleId), headers));
            mTitle = bible.getName();
            mVersionName = bible.getName();
            mLanguageName = bible.getLanguageName();
            if (titleOnly)
                return true;

            DblAPI.DblBible audioBible = null;
            for (DblAPI.DblBible candidate : DblAPI.decodeBiblesResponse(fetch(DblAPI.getAudioBibles(), headers))) {
                if (candidate.getDblId().equals(bible.getDblId()))
                    audioBible = candidate;
            }
            HashSet<String> audioChapterIds = new HashSet<>();
            if (audioBible != null) {
                for (DblAPI.DblBibleBook book : DblAPI.decodeBibleBooksResponse(fetch(DblAPI.getAudioBibleBooks(audioBible.getId(), true), headers))) {
                    for (DblAPI.DblBibleChapter chapter : book.getChapters())
                        audioChapterIds.add(chapter.getId());
                }
            }
            if (loadCopyrights) {
                addCopyright(bible.getCopyright());
                if (audioBible != null)
                    addCopyright(audioBible.getCopyright());
            }

            for (DblAPI.DblBibleBook dblBook : DblAPI.decodeBibleBooksResponse(fetch(DblAPI.getBibleBooks(mDblBibleId, true), headers))) {
                // Chapter number 0 is the book's introduction, which is not a chapter here.
                ArrayList<DblAPI.DblBibleChapter> dblChapters = new ArrayList<>();
                ArrayList<Integer> chapterNumbers = new ArrayList<>();
                for (DblAPI.DblBibleChapter dblChapter : dblBook.getChapters()) {
                    if (dblChapter.getNumber() > 0) {
                        dblChapters.add(dblChapter);
                        chapterNumbers.add(dblChapter.getNumber());
                    }
                }
                if (dblChapters.isEmpty())
                    continue;
                DbpAPI.DbpBook book = new DbpAPI.DbpBook();
                book.setBookId(dblBook.getId());
                book.setBookName(dblBook.getName());
                book.setNumberOfChapters(chapterNumbers.size());
                book.setFirstChapterNumber(chapterNumbers.get(0));
                book.setChapterNumbers(chapterNumbers);
                mBooks.add(book);
                for (DblAPI.DblBibleChapter dblChapter : dblChapters) {
                    BibleChapter chapter = addChapter(BibleApiType.bibleApiTypeDbl, book, dblChapter.getId(), dblChapter.getNumber());
                    chapter.mHasText = true;
                    chapter.mTextDamId = mDblBibleId;
                    if (audioChapterIds.contains(dblChapter.getId())) {
                        chapter.mHasAudio = true;
                        chapter.mAudioDamId = audioBible.getId();
                    }
                    addToTestaments(chapter);
                }
            }
            return true;
        }

        private void setNames(String versionName, String languageName) {
            mVersionName = versionName;
            mTitle = DbpCommon.formatVersionName(mContext, versionName, mIsDramatized, false, mIsVideoProgram);
            mLanguageName = languageName;
        }

        private void setFont(String fontName, String fontBaseUrl, String fontFileName) {
            mFontName = fontName;
            mFontBaseUrl = fontBaseUrl;
            mFontFileName = fontFileName;
        }

        private BibleChapter addChapter(BibleApiType bibleApiType, DbpAPI.DbpBook book, String chapterId, int chapterNumber) {
            BibleChapter chapter = new BibleChapter(bibleApiType, book.getBookId(), chapterId, chapterNumber,
                    getChapterTitle(mContext, book.getBookName(), chapterNumber), book.isNtBook());
            chapter.mFontFilePath = getFontFilePath();
            mBibleChapters.add(chapter);
            return chapter;
        }

        private void addToTestaments(BibleChapter chapter) {
            if (chapter.belongsToNewTestament()) {
                mNtHasText |= chapter.getHasText();
                mNtHasAudio |= chapter.getHasAudio();
            } else {
                mOtHasText |= chapter.getHasText();
                mOtHasAudio |= chapter.getHasAudio();
            }
        }

        /**
         * A testament's text or audio comes from the first fileset of that type covering it:
         * size "C" (complete) or a size starting with the testament, such as "NT" or "NTP".
         */
        private static DbpV4API.DbpFileset findFileset(DbpV4API.DbpBible bible, String type, String testament) {
            for (DbpV4API.DbpFileset fileset : bible.getFilesets()) {
                if (fileset.getType().equals(type) && (fileset.getSize().equals("C") || fileset.getSize().startsWith(testament)))
                    return fileset;
            }
            return null;
        }

        /**
         * Adds the copyright mark, its organizations (linked when they have a URL) and the font
         * copyright as one paragraph, unless the same paragraph is there already. Returns the id of
         * the first copyright holder, which is the copyright key, or null.
         */
        private String addCopyright(DbpAPI.DbpMetadata metadata) {
            StringBuilder sb = new StringBuilder(metadata.getMark());
            String copyrightKey = null;
            for (DbpAPI.DbpOrganization organization : metadata.getOrganizations()) {
                sb.append("<br>");
                if (organization.getUrl() != null)
                    sb.append("<a href=\"").append(organization.getUrl()).append("\">").append(organization.getNameForLocale()).append("</a>");
                else
                    sb.append(organization.getNameForLocale());
                if (copyrightKey == null && organization.getRole().equals("holder"))
                    copyrightKey = organization.getId();
            }
            if (metadata.getFontCopyright() != null) {
                sb.append("<br>");
                if (metadata.getFontCopyrightUrl() != null)
                    sb.append("<a href=\"").append(metadata.getFontCopyrightUrl()).append("\">").append(metadata.getFontCopyright()).append("</a>");
                else
                    sb.append(metadata.getFontCopyright());
            }
            addCopyright(sb.toString());
            return copyrightKey;
        }

        private void addCopyright(String copyrightHtml) {
            if (copyrightHtml == null || copyrightHtml.length() == 0 || mCopyrightsDetailText.indexOf(copyrightHtml) >= 0)
                return;
            if (mCopyrightsDetailText.length() > 0)
                mCopyrightsDetailText.append("<br><br>");
            mCopyrightsDetailText.append(copyrightHtml);
        }

        public String getTitle() {
            return mTitle;
        }

        public String getVersionName() {
            return mVersionName;
        }

        public String getLanguageName() {
            return mLanguageName;
        }

        public String getGrnLanguageId() {
            return mGrnLanguageId;
        }

        public String getFontName() {
            return mFontName;
        }

        public String getFontBaseUrl() {
            return mFontBaseUrl;
        }

        public String getFontFileName() {
            return mFontFileName;
        }

        /**
         * Where FontDownloader stores the font; null when the Bible names no font.
         */
        public String getFontFilePath() {
            if (mFontName == null || mFontFileName == null)
                return null;
            return FileLayoutCreator.createFontPath(mFontName, mFontFileName);
        }

        public ArrayList<DbpAPI.DbpBook> getBooks() {
            return mBooks;
        }

        public ArrayList<BibleChapter> getBibleChapters() {
            return mBibleChapters;
        }

        /**
         * DBP v2 only: the address the chapters' audio paths are relative to; null otherwise.
         */
        public String getServerPathPrefix() {
            return mServerPathPrefix;
        }

        public boolean getOtHasText() {
            return mOtHasText;
        }

        public boolean getOtHasAudio() {
            return mOtHasAudio;
        }

        public boolean getNtHasText() {
            return mNtHasText;
        }

        public boolean getNtHasAudio() {
            return mNtHasAudio;
        }

        public boolean getHaveBibleText() {
            return mOtHasText || mNtHasText;
        }

        public boolean getHaveBibleAudio() {
            return mOtHasAudio || mNtHasAudio;
        }

        // Whatever a testament has may be downloaded.
        public boolean canDownloadOtText() {
            return mOtHasText;
        }

        public boolean canDownloadNtText() {
            return mNtHasText;
        }

        public boolean canDownloadOtAudio() {
            return mOtHasAudio;
        }

        public boolean canDownloadNtAudio() {
            return mNtHasAudio;
        }

        /**
         * HTML; empty unless loadMetadata was asked for the copyrights.
         */
        public String getCopyrightsDetailText() {
            return mCopyrightsDetailText.toString();
        }

        public ArrayList<BibleVideoBook> getVideoBooks() {
            return mVideoBooks;
        }

        public ArrayList<String> getVideoPassages() {
            return mVideoPassages;
        }

        public HashMap<String, DbpV4API.DbpVideoPassage> getVideoPaths() {
            return mVideoPaths;
        }

        public String getVideoCopyrightKey() {
            return mVideoCopyrightKey;
        }
    }

    /***********************************************************************************************
     * Ids
     **********************************************************************************************/

    /**
     * An upper-case id of at least 7 characters ending in the DBP flag 0, 1 or V is a DBP Bible
     * (served by DBP v4, or v2 where v4 lacks it; see loadMetadata); anything else, such as
     * "de4e12af7f28f599-02", is a DBL Bible.
     */
    public static BibleApiType getApiTypeFromBibleId(String bibleId) {
        if (DbpCommon.getDbpLanguageIdFromBibleId(bibleId) != null &&
                bibleId.equals(bibleId.toUpperCase(Locale.US)) &&
                "01V".indexOf(bibleId.charAt(bibleId.length() - 1)) >= 0)
            return BibleApiType.bibleApiTypeDbpV4;
        return BibleApiType.bibleApiTypeDbl;
    }

    /**
     * "DBP#ENG#KJV#0" gives "ENGKJV0", "DBL#abc" gives "abc"; other program ids give null.
     */
    public static String getBibleIdFromProgramId(String programId) {
        if (DbpCommon.isDbpProgramId(programId))
            return DbpCommon.getDbpBibleIdFromProgramId(programId);
        if (DblCommon.isDblProgramId(programId))
            return DblCommon.getDblBibleIdFromProgramId(programId);
        return null;
    }

    public static String makeProgramIdFromBibleId(String bibleId) {
        if (getApiTypeFromBibleId(bibleId) == BibleApiType.bibleApiTypeDbl)
            return DblCommon.makeProgramId(bibleId);
        return DbpCommon.makeProgramIdFromBibleId(bibleId);
    }

    public static BibleMetadata makeBibleMetadataFromBibleId(Context context, String bibleId, String grnLanguageId) {
        if (getApiTypeFromBibleId(bibleId) == BibleApiType.bibleApiTypeDbl)
            return new BibleMetadata(context, false, null, null, false, grnLanguageId, null, bibleId);
        return new BibleMetadata(context,
                DbpCommon.getDbpIsVideoFromBibleId(bibleId),
                DbpCommon.getDbpLanguageIdFromBibleId(bibleId),
                DbpCommon.getDbpVersionIdFromBibleId(bibleId),
                DbpCommon.getDbpIsDramaFromBibleId(bibleId),
                grnLanguageId,
                bibleId,
                null);
    }

    public static String getChapterTitle(Context context, String bookName, int chapterNumber) {
        return bookName + " " + chapterNumber;
    }

    /***********************************************************************************************
     * Downloaded files
     **********************************************************************************************/

    /**
     * The Bible text download; its folder is created so the file can be written.
     */
    public static String getBibleVersesPath(String bibleId) {
        String biblePath = FileLayoutCreator.createBiblePath(bibleId);
        FileLayoutCreator.createFileLayout(biblePath);
        return biblePath + VERSES_FILE_NAME;
    }

    /**
     * A verses file is complete once its download wrote the closing "COMPLETE" entry.
     */
    public static boolean versesFileIsComplete(String versesFilePath) {
        try (ZipFile zipFile = new ZipFile(versesFilePath)) {
            return zipFile.getEntry("COMPLETE") != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean versesFileForBibleIsComplete(String bibleId) {
        return versesFileIsComplete(FileLayoutCreator.createBiblePath(bibleId) + VERSES_FILE_NAME);
    }

    /**
     * True when the program's Bible folder holds a chapter .mp3 or the verses file, as
     * DownloadManagerActivity counts a Bible downloaded.
     */
    public static boolean hasDownloads(String programId) {
        String bibleId = getBibleIdFromProgramId(programId);
        if (bibleId == null)
            return false;
        File dir = new File(FileLayoutCreator.createBiblePath(bibleId));
        return !Utility.filesInDirectoryWithExtension(dir, ".mp3").isEmpty() || new File(dir, VERSES_FILE_NAME).isFile();
    }

    /***********************************************************************************************
     * Requests
     **********************************************************************************************/

    /**
     * FeedUtils.getURLResponseAsString, but a failed request gives "" instead of null, which the
     * decoders reject with a JSONException.
     */
    public static String getURLResponseAsString(String url, HttpRequestType requestType) {
        return getURLResponseAsString(url, requestType, null);
    }

    public static String getURLResponseAsString(String url, HttpRequestType requestType, Bundle headers) {
        String response = FeedUtils.getURLResponseAsString(url, requestType, headers);
        return response != null ? response : "";
    }

    /**
     * The address of a DBP v4 chapter's audio, from its request URL (DbpV4API.getAudioPaths for
     * one chapter); null when it cannot be had.
     */
    public static String getDbpV4ResourceUrl(String requestUrl) {
        try {
            for (DbpAPI.DbpAudioPath audioPath : DbpV4API.decodeAudioPathsResponse(getURLResponseAsString(requestUrl, HttpRequestType.DBP_FEED)).values())
                return audioPath.getPath();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDbpV4ResourceUrl: " + e.getMessage());
        }
        return null;
    }

    /**
     * The audio addresses of every chapter of a DBP v4 audio fileset, keyed "<book>|<chapter>";
     * empty when they cannot be had.
     */
    public static HashMap<String, DbpAPI.DbpAudioPath> getDbpV4ResourceUrls(String audioFilesetId) {
        try {
            return DbpV4API.decodeAudioPathsResponse(getURLResponseAsString(DbpV4API.getAudioPaths(audioFilesetId, null, null), HttpRequestType.DBP_FEED));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDbpV4ResourceUrls: " + e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * The address of a DBL chapter's audio, from its request URL (DblAPI.getAudioBibleChapter);
     * null when it cannot be had.
     */
    public static String getDblResourceUrl(String requestUrl) {
        try {
            return DblAPI.decodeBibleBookChapterResponse(getURLResponseAsString(requestUrl, HttpRequestType.DBL_FEED, makeDblHeaders())).getResourceUrl();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDblResourceUrl: " + e.getMessage());
            return null;
        }
    }

    private static Bundle makeDblHeaders() {
        Bundle headers = new Bundle();
        headers.putString("api-key", DBL_API_KEY);
        return headers;
    }
}
