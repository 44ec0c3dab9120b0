package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.landerio.fivefish.R;
import net.landerio.fivefish.common.NetworkConnectivity;
import net.landerio.fivefish.common.UserPreferences;
import net.landerio.fivefish.common.digitalbiblelibrary.DblAPI;
import net.landerio.fivefish.common.digitalbibleplatform.DbpV4API;
import net.landerio.fivefish.global.Utility;

import org.apache.commons.lang3.ArrayUtils;

public class DbpViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener {
    private final static String LOG_TAG;

    private int mCurrentChapterIndex;
    private ArrayList<BibleCommon.BibleChapter> mBibleChapters = new ArrayList<>();
    private Timer mSkipButtonDownTimer = null;
    private boolean mSkipDirectionIsForward = false;
    private int mSkipCount = 0;

    private ViewPager mBibleChapterViewPager;

    // Cast Device Support (Start)
    private MediaQueue.Callback mCallback = null;
    // If trackId is loaded: jump to that track.
    // Else: setPlayables with PlayableList. ChapterIndex becomes the trackId
    private void castDeviceSetTrackIndex(final int trackIndex, final boolean play) {
        // Only logs a warning with a stack trace; the method carries on even when it is called off
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())  {
            Log.w(LOG_TAG, "Cast session access is not occuring on main thread");
            Log.w(LOG_TAG, Log.getStackTraceString(new Exception()));
        }
        final RemoteMediaClient remoteMediaClient = CastEventsReceiver.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            Toast.makeText(getApplicationContext(), R.string.playback_remote_session_cannot_be_joined, Toast.LENGTH_LONG).show();
            return;
        }

        // trackIndex is looked up as a chapter index in the list of chapters loaded on the cast
        // device. Its position in that list is used as the position in the remote media queue.
        if (mCastDeviceLoadedChapters != null && mCastDeviceLoadedChapters.contains(trackIndex)) {
            // chapter is (or is being) loaded on the cast device: wait till its queue item is updated, then switch to that chapter
            final int pos = mCastDeviceLoadedChapters.indexOf(trackIndex);
            // Registered before the queue is read, because getItemAtIndex may return null and
            // fetch in the background. This callback then fires once the fetched item arrives.
            mCallback = new MediaQueue.Callback() {
                @Override
                public void itemsUpdatedAtIndexes(int[] ints) {
                    String s = "";
                    for (int i=0; i<ints.length; i++) {
                        s += " " + ints[i];
                    }
                    Log.d(LOG_TAG, "playbackServiceSetTrackIndex: itemsUpdatedAtIndexes: pos=" + pos + " ints=[" + ints.length +"]" + s);
                    // Every queue update reaches this callback, but only an update that includes
                    // the wanted queue position triggers the switch.
                    if (ArrayUtils.contains(ints, pos)) {
                        Log.d(LOG_TAG, "playbackServiceSetTrackIndex: itemsUpdatedAtIndexes: found");
                        // Posted to the main looper so the unregister and the doSetTrackIndex call
                        // run after this callback has returned, and on the main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(LOG_TAG, "playbackServiceSetTrackIndex: itemsUpdatedAtIndexes: postDelayed");
                                remoteMediaClient.getMediaQueue().unregisterCallback(mCallback); // no longer interested
                                doSetTrackIndex(trackIndex, play);
                            }
                        }, 5);
                    }
                    Log.d(LOG_TAG, "playbackServiceSetTrackIndex: END");
                }
            };
            remoteMediaClient.getMediaQueue().registerCallback(mCallback);

            // Returns null when the item is not cached yet. In that case the registered callback
            // finishes the switch later.
            final MediaQueueItem requestedItem = remoteMediaClient.getMediaQueue().getItemAtIndex(pos, true); /* true = fetch if needed */
            if (requestedItem != null) {
                // The item is already available, so no update needs to be waited for.
                remoteMediaClient.getMediaQueue().unregisterCallback(mCallback); // no longer interested
                int id = requestedItem.getItemId();
                Log.d(LOG_TAG, "playbackServiceSetTrackIndex: cast: queueJumpToItem: " + pos);
                remoteMediaClient.queueJumpToItem(id, null);
                if (play) {
                    Log.d(LOG_TAG, "playbackServiceSetTrackIndex: cast: play");
                    remoteMediaClient.play();
                } else {
                    Log.d(LOG_TAG, "playbackServiceSetTrackIndex: cast: pause");
                    remoteMediaClient.pause();
                }
            }
        } else {
            // trackIndex indexes the playable list, and a playable's track id is its chapter's
            // index in mBibleChapters. The whole list is loaded on the device, starting at that
            // chapter, from position 0.
            int chapterIndex = mPlayableList.getPlayables().get(trackIndex).getTrackId();
            Log.d(LOG_TAG, "playbackServiceSetTrackIndex: cast: setPlayables. chapterIndex=" + chapterIndex);
            castDeviceSetPlayables(mPlayableList.getPlayables(), chapterIndex, 0, play);
        }
    }
    // Cast Device Support (End)

    private float mScrollSpotToRestore;

    private void playbackServiceStatus() {
        Context context = getApplicationContext();
        // When the service is not running, or the app is not in the foreground, no status reply
        // would come. A CHANGE broadcast is faked with a null playable type so receivers handle
        // both cases alike.
        if (PlaybackService.isServiceRunningAndAppInForeground()) {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction("net.landerio.fivefishv2.playbackservice.STATUS");
            PlaybackService.passIntentToService(this, context, intent);
        } else {
            // pretend we got a status answer with nothing playing
            Intent intent = new Intent("net.landerio.fivefishv2.playbackservice.CHANGE");
            // The cast selects the Parcelable overload of putExtra, because a bare null is
            // ambiguous between overloads.
            intent.putExtra("PLAYABLE_TYPE", (Parcelable) null);
            intent.putExtra("net.landerio.fivefishv2.playbackservice.EXTRA_DUE_TO_STATUS_REQUEST", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent); // using broadcasts to deliver state to UI
        }
    }

    private String mServerPathPrefix;

    // VIEW PAGER ADAPTER
    private class BibleChapterPagerAdapter extends PagerAdapter {
        private Context mContext;

        BibleChapterPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return mBibleChapters.size();
        }

        /**
         * Returning POSITION_NONE makes the pager destroy and re-instantiate the page on
         * notifyDataSetChanged, which shows freshly loaded verses.
         */
        @Override
        public int getItemPosition(Object object) {
            // The tag is the Integer position set in instantiateItem.
            int position = (int) ((View) object).getTag();

            if (mBibleChapters.get(position).getVerses().size() >= 0) {
                return POSITION_NONE;
            }
            else {
                return POSITION_UNCHANGED;
            }
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            Log.d(LOG_TAG, "destroyItem: " + position);

            collection.removeView((View) view);
        }

        @SuppressLint({"InflateParams", "WrongConstant"})
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            Log.d(LOG_TAG, "instantiateItem: " + position);

            LayoutInflater inflater = getLayoutInflater();
            View container = inflater.inflate(R.layout.view_bible_text_page, null);
            // repositionScrollPositionIfRequired also finds the current page by this tag with
            // findViewWithTag.
            container.setTag(new Integer(position)); // tag it will be useful in getItemPosition

            ScrollView scrollView = container.findViewById(R.id.scroll_view);
            ProgressBar progressBar = container.findViewById(R.id.progress_bar);
            TextView placeholderTextView = container.findViewById(R.id.placeholder);
            ImageView logoImageView = container.findViewById(R.id.logo_image);

            boolean placeholder = false;
            BibleCommon.BibleChapter bibleChapter = mBibleChapters.get(position);

            String data = bibleChapter.getChapterTextForDisplayAsHTML();
            // There are three states. With no text, a placeholder and logo are shown. With empty
            // text, or the load-failed error while the network is up, a load starts and a progress
            // bar is shown. Otherwise the text is shown.
            if (!bibleChapter.getHasText()) {
                scrollView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                placeholderTextView.setVisibility(View.VISIBLE);
                logoImageView.setVisibility(View.VISIBLE);
                placeholder = true;
            } else if (data.length() == 0 || (bibleChapter.getErrorMessage() != null && bibleChapter.getErrorMessage().equals(getString(R.string.dbp_bible_text_load_failed_error)) && NetworkConnectivity.networkIsConnected(mContext))) {
                bibleChapter.setErrorMessage(null); // don't do this 2nd time through
                startLoadChapterVersesTask(position, bibleChapter);
                scrollView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                placeholderTextView.setVisibility(View.GONE);
                logoImageView.setVisibility(View.GONE);
            } else {
                scrollView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                placeholderTextView.setVisibility(View.GONE);
                logoImageView.setVisibility(View.GONE);
            }
            EditText verseTextView = container.findViewById(R.id.verse_text);
            // This runs in the placeholder and loading states too, so the text view holds whatever
            // HTML the chapter has at that moment, possibly empty.
            Spanned spanned = HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_MODE_COMPACT);
            verseTextView.setText(spanned, TextView.BufferType.SPANNABLE); // we must set BufferType.SPANNABLE otherwise Spannable cast fails
            verseTextView.setKeyListener(null); // make it not editable
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                verseTextView.setFocusable(false); // make it not focusable on SDK below 21
            }

            if (placeholder) {
                logoImageView.setImageResource(R.drawable.dbp_no_artwork); // shown until the logo image has loaded
                Utility.displayImageInImageViewUsingImageLoader(logoImageView, mBibleLogoUriString, null);
            }

            // The page is added at child index 0.
            collection.addView(container,0);

            String fontFilePath = bibleChapter.getFontFilePath();
            // The font is applied only if the file exists. If it exists but cannot be read as a
            // typeface, the error is logged and the default typeface stays.
            if (fontFilePath != null && new File(fontFilePath).exists()) {
                try {
                    Typeface font = Typeface.createFromFile(bibleChapter.getFontFilePath());
                    verseTextView.setTypeface(font);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Typeface.createFromFile failed : " + fontFilePath);
                }
            }

            return container;
        }
    }
    // Viewpager listener methods (implementation of ViewPager.OnPageChangeListener)
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Any earlier highlight is removed before the new verse is looked up. With no audio, no text
     * or no verse at the position, the page keeps no highlight, or its old one if there is no
     * audio.
     */
    private void highlightVerseAtAudioPosition(View pageView, BibleCommon.BibleChapter bibleChapter, float audioPosition, boolean forceScroll) {
        if (!bibleChapter.getHasAudio()) {
            return;
        }
        EditText textView = pageView.findViewById(R.id.verse_text);
        Editable spannableString = textView.getText();
        String bufferString = spannableString.toString();
        if (bufferString.length() == 0) {
            return;
        }

        BackgroundColorSpan[] listBackroundColorSpanPreviousVerses = spannableString.getSpans(0, bufferString.length(), BackgroundColorSpan.class);
        for (int i=0; i<listBackroundColorSpanPreviousVerses.length; i++) { /* len == 0 is possible here and should be ok */
            spannableString.removeSpan(listBackroundColorSpanPreviousVerses[i]);
        }

        String verseId = bibleChapter.getVerseIdFromAudioPosition(audioPosition);
        if (verseId == null) {
            return;
        }

        switch (bibleChapter.getBibleApiType()) {
            case bibleApiTypeDbl : {
                // For DBL, the verse id is reduced to the part after its last dot, for example
                // "X.1.5" becomes "5". An id with no dot, or a dot only at index 0, becomes "0".
                int index = verseId.lastIndexOf(".");
                if (index > 0) {
                    verseId = verseId.substring(index + 1);
                } else {
                    verseId = "0";
                }
                break;
            }
            default : {
                // no special handling
            }
        }

        if (bibleChapter.getVerseStarts().size() == 0) {
            return;
        }

        // Verse numbers are marked by ForegroundColorSpans whose text equals the verse id. The
        // highlight runs from the matching span to the start of the next span after it, or to the
        // end of the buffer. If a later span starts at or before the match, nothing is
        // highlighted.
        int verseStart = -1;
        int verseEnd;
        verseEnd = bufferString.length();
        ForegroundColorSpan[] listForegroundColorSpans = spannableString.getSpans(0, bufferString.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan colorSpan : listForegroundColorSpans) {
            int start = spannableString.getSpanStart(colorSpan);
            int end = spannableString.getSpanEnd(colorSpan);
            String verseIdOnScreen = bufferString.substring(start, end);
            if (verseIdOnScreen.equals(verseId)) {
                verseStart = start;
            } else if (verseStart >= 0) {
                if (start > verseStart) {
                    verseEnd = start;
                    break;
                } else {
                    return;
                }
            }
        }

        if (verseStart >= 0) {
            int i;
            // Trailing newlines, spaces and non-breaking spaces (160) are trimmed so the highlight
            // stops at the last visible character. At least one character always stays
            // highlighted.
            for (i=verseEnd; i>verseStart+1; i--) {
                char ch = bufferString.charAt(i-1);
                if (ch != '\n' && ch != ' ' && ch != 160) {
                    break;
                }
            }
            verseEnd = i;
            BackgroundColorSpan span = new BackgroundColorSpan(ContextCompat.getColor(this, R.color.bible_current_verse_bgd_color));
            spannableString.setSpan(span, verseStart, verseEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The view scrolls only while audio plays or when the caller forces it. Otherwise the
            // user's own scroll position is left alone.
            if (mAudioPlayerIsRunning || forceScroll) {
                ScrollView scrollView = pageView.findViewById(R.id.scroll_view);
                bringPointIntoView(textView, scrollView, verseEnd);
            }
        }
    }

    private static void bringPointIntoView(TextView textView, ScrollView scrollView, int charOffset) {
        // Getting the location of the text
        Layout layout = textView.getLayout();
        if (layout == null) {
            return;
        }
        int line = layout.getLineForOffset(charOffset);
        int textPosition = (int) ((line + 0.5) * textView.getLineHeight());

        int previousScrollTop = scrollView.getScrollY();
        // Despite its name, this is the scroll top, so the test below measures distance from the
        // top of the view. For example, with a height of 500 the threshold is 400. With scrollY
        // 200 and textPosition 1000 the distance is 800, so it scrolls to 750.
        int currentScrollbottom = previousScrollTop;
        if (Math.abs(textPosition - currentScrollbottom) > scrollView.getHeight()*4/5) { // text is more than 4/5 of the view height away: centre it with a smooth scroll
            // smooth scroll
            scrollView.smoothScrollTo(0, textPosition - scrollView.getHeight() / 2);
        } else if (textPosition < previousScrollTop) { // i.e. text is above top of ScrollView
            scrollView.smoothScrollTo(0, textPosition - scrollView.getHeight() / 2);
        }
    }

    // Restores the saved scroll spot on the current page once the page has had time to lay out
    private void repositionScrollPositionIfRequired() {
        final float scrollSpot = mScrollSpotToRestore;
        // Zero means nothing to restore. The saved spot is cleared first, so it is applied at most
        // once.
        if (scrollSpot != 0) {
            mScrollSpotToRestore = 0;
            // The 250 ms delay gives the page time to be instantiated and laid out. Until then,
            // getLayout may be null and the tag lookup may fail.
            mBibleChapterViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View pageView = mBibleChapterViewPager.findViewWithTag(new Integer(mCurrentChapterIndex));
                    if (pageView != null) {
                        ScrollView scrollView = pageView.findViewById(R.id.scroll_view);
                        EditText textView = pageView.findViewById(R.id.verse_text);
                        if (scrollView != null && textView != null) {
                            setScrollSpot(scrollView, textView, scrollSpot);
                            Log.d(LOG_TAG, "Runnable: spot=" + scrollSpot);
                        }
                    }
                }
            }, 250);
        }
    }

    private float getScrollSpot(ScrollView scrollView, TextView textView) {
        int y = scrollView.getScrollY(); // top line, can be partially visible, must count it if it is
        Layout layout = textView.getLayout();
        if (layout == null) {
            return 0;
        }
        if (y <= -layout.getTopPadding()) { // if top-line is at, or above the top padding
            int delta = -layout.getTopPadding() - y;
            return delta / (float)textView.getLineHeight();
        }
        // Using y-1 means that when a line's top is exactly at y, the result is that same line
        // with a gap of 0.
        int lineNumber = layout.getLineForVertical(y-1);
        lineNumber += 1; // skip the line that is (partially) at the top of the screen
        int lineOffset = layout.getLineStart(lineNumber);
        int partial = layout.getLineTop(lineNumber) - y;

        return lineOffset + (partial / (float)textView.getLineHeight());
    }

    /**
     * This is the inverse of getScrollSpot. The integer part is read as a character offset to find
     * the line, and the fraction becomes pixels scrolled above that line's top.
     */
    private void setScrollSpot(ScrollView scrollView, TextView textView, float scrollSpot) {
        int lineNumber = (int)scrollSpot;
        float partialLine = scrollSpot - lineNumber;
        int partialPixel = (int) (partialLine * textView.getLineHeight());

        Layout layout = textView.getLayout();
        if (layout != null) {
            int line = layout.getLineForOffset(lineNumber);
            int y;
            if (line == 0) {
                y = -layout.getTopPadding();
            } else {
                y = layout.getLineTop(line);
            }
            y -= partialPixel;
            scrollView.scrollTo(0, y);
        }
    }

    private String mDblBibleId;
    private String mDbpBibleId;

    private String mGrnLanguageId;
    private String mLanguageCode;
    private String mLanguageName = "...";
    private String mProgramId;
    private String mTitle = "...";
    private String mBibleLogoUriString;

    // viewpager informational listener
    public void onPageScrollStateChanged(int state) {
    }

    private PlayableList mPlayableList;

    /**
     * Only chapters with audio become playables, but chapterIndex counts every chapter, so each
     * track id equals the chapter's index in mBibleChapters. Returns null when there are no
     * chapters or none has audio.
     */
    private PlayableList getPlayableListForBible() {

        if (mBibleChapters.size() == 0)
            return null;

        ArrayList<Playable> playables = new ArrayList<>();

        int chapterIndex = 0;
        for (BibleCommon.BibleChapter chapter : mBibleChapters) {
            if (chapter.getHasAudio()) {
                String url, urlBackup, filePath, filePathBackup, mediaId;

                switch (chapter.getBibleApiType()) {
                    case bibleApiTypeDbl: {
                        filePath = Downloadable.DownloadableFactory.audioFileForBibleChapter(mDblBibleId, chapter, chapterIndex, mServerPathPrefix).getDestinationFilePath();
                        url = DblAPI.getAudioBibleChapter(chapter.getAudioDamId(), chapter.getChapterId());
                        urlBackup = null;
                        filePathBackup = null;
                        mediaId = makeMediaIdForLogging(mDblBibleId, chapter);
                        // A null GRN language id is reported as "Unknown".
                        Playable playable = Playable.PlayableFactory.fromURL(urlBackup, url, filePath, chapter.getTitle(), mProgramId, mTitle, mGrnLanguageId != null ? mGrnLanguageId : "Unknown", mLanguageName, chapterIndex, filePathBackup, mediaId, null, chapter.getAudioCopyrightKey(), chapter.getTextCopyrightKey(), UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                        playables.add(playable);
                        break;
                    }
                    case bibleApiTypeDbpV4: {
                        filePath = Downloadable.DownloadableFactory.audioFileForBibleChapter(mDbpBibleId, chapter, chapterIndex, mServerPathPrefix).getDestinationFilePath();
                        url = DbpV4API.getAudioPaths(chapter.getAudioDamId(), chapter.getBookId(), chapter.getChapterNumber());
                        urlBackup = null;
                        filePathBackup = null;
                        mediaId = makeMediaIdForLogging(mDbpBibleId, chapter);
                        Playable playable = Playable.PlayableFactory.fromURL(urlBackup, url, filePath, chapter.getTitle(), mProgramId, mTitle, mLanguageCode, mLanguageName, chapterIndex, filePathBackup, mediaId, null, chapter.getAudioCopyrightKey(), chapter.getTextCopyrightKey(), UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                        playables.add(playable);
                        break;
                    }

                    default : {
                        url = mServerPathPrefix + chapter.getAudioPath();
                        urlBackup = null;
                        filePath = Downloadable.DownloadableFactory.audioFileForBibleChapter(mDbpBibleId, chapter, chapterIndex, mServerPathPrefix).getDestinationFilePath();
                        filePathBackup = null;
                        mediaId = makeMediaIdForLogging(mDbpBibleId, chapter);
                        Playable playable = Playable.PlayableFactory.fromURL(url, urlBackup, filePath, chapter.getTitle(), mProgramId, mTitle, mLanguageCode, mLanguageName, chapterIndex, filePathBackup, mediaId, null, chapter.getAudioCopyrightKey(), chapter.getTextCopyrightKey(), UserPreferences.getInstance().getAgencyForReportingIfIsConnectedToHotspot());
                        playables.add(playable);
                    }
                }
            }
            chapterIndex++;
        }
        if (playables.size() == 0)
            return null;
        PlayableList playableList = PlayableList.PlayableListFactory.fromPlayables(playables);
        // The list type depends only on whether a DBP bible id is set, not on each chapter's API
        // type.
        playableList.setPlayablelistType(mDbpBibleId != null ? PlayableList.PlayableListType.ptDbpV4 : PlayableList.PlayableListType.ptDbl);
        return playableList;
    }

    private String makeMediaIdForLogging(String bibleId, BibleCommon.BibleChapter chapter) {
        // For example, ("B1", a chapter with book "GEN" and chapter 3) gives "B1 / book = GEN /
        // chapter = 3".
        String str = bibleId + " / book = " + chapter.getBookId() + " / chapter = " + chapter.getChapterNumber();
        return str;
    }

    private ArrayList<Integer> mCastDeviceLoadedChapters;

    private void removeHighlightFromPage(View pageView) {
        EditText textView = pageView.findViewById(R.id.verse_text);
        if (textView == null) {
            return;
        }
        Editable spannableString = textView.getText();
        String bufferString = spannableString.toString();

        if (bufferString.length() == 0) {
            return;
        }

        BackgroundColorSpan[] listBackroundColorSpanPreviousVerses = spannableString.getSpans(0, bufferString.length(), BackgroundColorSpan.class);
        for (int i=0; i<listBackroundColorSpanPreviousVerses.length; i++) { /* len == 0 is possible here and should be ok */
            spannableString.removeSpan(listBackroundColorSpanPreviousVerses[i]);
        }
    }

    private boolean mAudioPlayerIsRunning;

    // Handling skipForward or skipBackward using a timer when button held down to speed up the rate of the skip
    private void cancelSkipButtonDownTimer() {
        if (mSkipButtonDownTimer != null) {
            mSkipButtonDownTimer.cancel();
            mSkipButtonDownTimer = null;
        }
    }

    /**
     * The field is replaced without cancelling an existing timer, so cancelSkipButtonDownTimer
     * must be called first to keep only one timer running.
     */
    private void startSkipButtonDownTimer(boolean forward) {
        mSkipDirectionIsForward = forward;
        mSkipCount = 0;
        mSkipButtonDownTimer = new Timer();
        // java.util.Timer runs this on its own background thread, not the main thread. The first
        // skip comes 275 ms after the press.
        mSkipButtonDownTimer.scheduleAtFixedRate(new TimerTask() { // skips repeatedly every 275ms while the button is held down
            @Override
            public void run() {
                if (mSkipButtonDownTimer != null) { // must check again in case event added to thread already
                    mSkipCount++;
                    int msecToSkip = 2750;
                    // 18 ticks is about 5 seconds of holding (18 × 275 ms = 4950 ms). After that,
                    // each tick skips 10 s instead of 2.75 s.
                    if (mSkipCount > 18) {
                        msecToSkip = 2500 * 4; // skip further once the button has been held for more than 18 skips
                    }
                    if (mSkipDirectionIsForward) {
                        skipForward(msecToSkip);
                    } else {
                        skipBackward(msecToSkip);
                    }
                }
            }
        }, 275, 275);
    }

    private enum PlaybackDestination {
        PlaybackDestinationUnknown,
        PlaybackDestinationLocal,
        PlaybackDestinationRemote,
    }

}
