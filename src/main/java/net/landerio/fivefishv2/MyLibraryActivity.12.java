package net.landerio.fivefishv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import java.util.ArrayList;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.global.PixelUtils;
import net.landerio.fivefishv2.widget.CheckableFrameLayout;

public class MyLibraryActivity extends ActivityBase implements
                                                   ActionMode.Callback {

    private static final String LOG_TAG;

    private ActionMode mActionMode;
    private ListView mListView;
    /**
     * While true, long presses on program images are not consumed.
     */
    private boolean mOpeningContextMenu;

    /**
     * The related-language row with this id is drawn with the highlighted title style.
     */
    private String mSelectedLanguageId;
    /**
     * Program ids selected in action mode. The checked state of the image frames is drawn from
     * this list.
     */
    private ArrayList<String> mSelectedItemIds = new ArrayList<String>();

    private enum ListRowType {
        LANGUAGE_HEADER,
        CATEGORY_HEADER,
        GRID_ROW,
        LIST_ROW,
        LIST_ROW_WITH_LANGUAGE,
        TEXT_ROW,
        TEXT_ROW_WITH_LANGUAGE,
        LANGUAGE_GROUP,
        CATEGORY_GROUP,
        RELATED_LANGUAGES_HEADER,
        RELATED_LANGUAGE
    }

    private class ProgramListRow {

        private ListRowType mRowType;
        private LanguageDataType mLanguage;
        /**
         * Holds one program per grid column, at most 7. The constructor copies no more than 7
         * entries and fills the rest with null. A null or short array gives empty columns.
         */
        private ProgramDataType[] mPrograms = new ProgramDataType[7];
        private ProgramTypeDataType mCategory;

        public ProgramListRow(ListRowType rowType, LanguageDataType language, ProgramDataType[] programs, ProgramTypeDataType category) {
            mRowType = rowType;
            mLanguage = language;
            for (int i=0;i<7;i++) {
                mPrograms[i] = null;
                if (programs != null && i < programs.length)
                    mPrograms[i] = programs[i];
            }
            mCategory = category;
        }

        public ListRowType getRowType() {
            return mRowType;
        }

        public LanguageDataType getLanguage() {
            return mLanguage;
        }

        /**
         * Valid columns are 1 to 7. Column 0 or 8 throws ArrayIndexOutOfBoundsException.
         */
        public ProgramDataType getProgram(int column) {
            // columns are indexed from 1
            return mPrograms[column - 1];
        }

        public ProgramTypeDataType getCategory() {
            return mCategory;
        }
    }

    /**
     * Wraps another SpinnerAdapter and passes every call through to it. It only recolours the
     * views: the closed item's text and the dropdown item's background. Both casts require the
     * wrapped adapter's views to be TextViews.
     */
    private class MyGroupsSpinnerAdapter implements SpinnerAdapter {

        private SpinnerAdapter mSpinnerAdapter;
        private int mItemTextColor;
        private int mDropdownItemBackgroundColor;

        public MyGroupsSpinnerAdapter(SpinnerAdapter spinnerAdapter) {
            mSpinnerAdapter = spinnerAdapter;
            mItemTextColor = ContextCompat.getColor(getApplicationContext(), R.color.general_text_color1);
            mDropdownItemBackgroundColor = ContextCompat.getColor(getApplicationContext(), android.R.color.background_light);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mSpinnerAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mSpinnerAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mSpinnerAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mSpinnerAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mSpinnerAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mSpinnerAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mSpinnerAdapter.getView(position, convertView, parent);
            ((TextView) view).setTextColor(mItemTextColor);
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return mSpinnerAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mSpinnerAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mSpinnerAdapter.isEmpty();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = mSpinnerAdapter.getDropDownView(position, convertView, parent);
            ((TextView)view).setBackgroundColor(mDropdownItemBackgroundColor);
            return view;
        }
    }

    /**
     * Builds the rows of the library list. Rows are recycled, so each helper resets every view it
     * sets, including for null programs.
     */
    private class MyLibraryListAdapter extends ArrayAdapter<ProgramListRow> {

        /**
         * Fills a related-language row: the name, highlighted when it is the selected language,
         * plus the audio sample button, the content icons and the indent.
         */
        private void setRowForRelatedLanguage(View newView, LanguageDataType language) {

            final MyLibraryActivity caller = MyLibraryActivity.this;
            // A language with an empty id gets a fixed, disabled language icon instead of a sample
            // button. It also has no content icon table and no indent.
            final boolean noMenu = language.getLanguageId().equals("");

            TextView languageTextView = (TextView) newView.findViewById(R.id.text1_2ln_listrow);
            TextView subheadingTextView = (TextView) newView.findViewById(R.id.text2_2ln_listrow);

            languageTextView.setText(language.getLanguageNameWithId(), TextView.BufferType.SPANNABLE);
            subheadingTextView.setText("");
            subheadingTextView.setVisibility(View.GONE);

            if (language.getLanguageId().equals(mSelectedLanguageId))
                languageTextView.setTextAppearance(caller, R.style.ListItemTitleHighlighted);
            else
                languageTextView.setTextAppearance(caller, R.style.ListItemTitle);

            ImageView audioSamplesPlayPauseButton = (ImageView) newView.findViewById(R.id.audiosamplesplaypausebutton_2ln_listrow);
            if (noMenu) {
                audioSamplesPlayPauseButton.setVisibility(View.VISIBLE);
                audioSamplesPlayPauseButton.setImageResource(R.drawable.ic_action_language);
                audioSamplesPlayPauseButton.setBackgroundResource(0);
                audioSamplesPlayPauseButton.setEnabled(false);
            } else {
                boolean hasMenu = UserPreferencesV2.getInstance().getLanguageShowSamples() && language.getHasAudioSample();
                audioSamplesPlayPauseButton.setVisibility(hasMenu ? View.VISIBLE : View.INVISIBLE);
                // A recycled row may still be running the animation of a language shown in it
                // before, so it is stopped before the new icon state is chosen.
                audioSamplesPlayPauseButton.clearAnimation();
                audioSamplesPlayPauseButton.setFocusable(false);
                audioSamplesPlayPauseButton.setFocusableInTouchMode(false);

                if (hasMenu) {
                    final String CURRENT_LANGUAGE = language.getLanguageId();
                    final boolean CURRENT_LANGUAGE_IS_PLAYERS_CURRENT_LANGUAGE = caller.mAudioSampleCurrentLanguageBeingPlayed != null &&
                            caller.mAudioSampleCurrentLanguageBeingPlayed.equals(CURRENT_LANGUAGE);
                    // A running downloader task counts only when it belongs to this row's
                    // language. Every other row shows the idle speaker.
                    final boolean IS_DOWNLOADER_THREAD_RUNNING = CURRENT_LANGUAGE_IS_PLAYERS_CURRENT_LANGUAGE &&
                            caller.mAudioSampleDownloaderTask != null;
                    final boolean IS_PLAYER_RUNNING = caller.mAudioSamplePlayerIsRunning;
                    final boolean IS_DOWNLOAD_FAILED = caller.mAudioSampleDownloadFailed;
                    // Debug output of the audio sample state for the language being played
                    if (CURRENT_LANGUAGE_IS_PLAYERS_CURRENT_LANGUAGE) {
                        Log.d(LOG_TAG, "CurrentLanguage   = " + CURRENT_LANGUAGE);
                        Log.d(LOG_TAG, "isDownloading     = " + Boolean.toString(IS_DOWNLOADER_THREAD_RUNNING));
                        Log.d(LOG_TAG, "isPlaying         = " + Boolean.toString(IS_PLAYER_RUNNING));
                        Log.d(LOG_TAG, "");
                        Log.d(LOG_TAG, "---");
                    }

                    boolean canBeMirrored = Build.VERSION.SDK_INT >= 17 &&
                                            TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                                                == View.LAYOUT_DIRECTION_RTL;
                    boolean viewNeedsAnim = false;
                    boolean isVectorDrawable = false;
                    boolean viewNeedsToBeFlipped = false;
                    int drawableResId = R.drawable.volume_high;
                    /*
                    Now we determine the nature of the icon from what is happening.
                     */
                    if (CURRENT_LANGUAGE_IS_PLAYERS_CURRENT_LANGUAGE) {
                        // The checks run in priority order: playing beats downloading, and
                        // downloading beats a failed download. Only the idle speaker icon is a
                        // vector drawable that may be mirrored.
                        if (IS_PLAYER_RUNNING) {
                            // Audio player is running
                            isVectorDrawable = false;
                            viewNeedsToBeFlipped = false;
                            viewNeedsAnim = true;
                            drawableResId = R.drawable.dark_pause_button;
                        } else if (IS_DOWNLOADER_THREAD_RUNNING) {
                            // Sample is being downloaded
                            isVectorDrawable = false;
                            viewNeedsToBeFlipped = false;
                            viewNeedsAnim = true;
                            drawableResId = R.drawable.dark_download_button;
                        } else if (IS_DOWNLOAD_FAILED){
                            // Sample download failed
                            isVectorDrawable = false;
                            viewNeedsToBeFlipped = false;
                            viewNeedsAnim = false;
                            drawableResId = R.drawable.dark_download_button;
                        } else {
                            // Idle: show the speaker icon
                            isVectorDrawable = true;
                            viewNeedsToBeFlipped = true;
                            viewNeedsAnim = false;
                            drawableResId = R.drawable.volume_high;
                        }
                    } else {
                        isVectorDrawable = true;
                        viewNeedsToBeFlipped = true;
                        viewNeedsAnim = false;
                        drawableResId = R.drawable.volume_high;
                    }
                    if (isVectorDrawable) {
                        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(
                                caller.getResources(),
                                drawableResId,
                                null);
                        // The speaker icon is mirrored with a negative X scale, and only in
                        // right-to-left locales.
                        audioSamplesPlayPauseButton.setScaleX(viewNeedsToBeFlipped && canBeMirrored ? -1F : 1F);
                        audioSamplesPlayPauseButton.setImageDrawable(vectorDrawable);
                    } else {
                        audioSamplesPlayPauseButton.setImageResource(drawableResId);
                    }
                    if (viewNeedsAnim) {
                        final Animation animation = AnimationUtils.loadAnimation(caller, R.anim.downloading_in_progress);
                        audioSamplesPlayPauseButton.startAnimation(animation);
                    }

                    // The id is captured in a final local so the click listener keeps this row's
                    // language even after the view is recycled.
                    final String languageRef = language.getLanguageId();
                    audioSamplesPlayPauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            caller.onClickPlayOrPauseAudioSample(languageRef);
                        }
                    });
                    // Set background of button
                    audioSamplesPlayPauseButton.setBackgroundResource(R.drawable.language_sample_button);
                }
            }

            View tableLayout = newView.findViewById(R.id.lang_code_table_2ln_listrow);
            if (language.getLanguageId().equals("")) {
                tableLayout.setVisibility(View.INVISIBLE);
            } else {
                tableLayout.setVisibility(View.VISIBLE);
                LanguageDisplay.displayProgramContentIcons(
                        caller,
                        newView,
                        language.getHasGrnAudio(),
                        language.getHasGrnVideo(),
                        language.getHasDbpVideo(),
                        language.getHasJf(),
                        language.getHasDbp(),
                        language.getHasDbl());
            }

            // Setup the indenter
            LinearLayout labelLayout = (LinearLayout) newView.findViewById(R.id.labellayout_2ln_listrow);
            int indent = 0;
            if (! noMenu) {
                // The indent is 20dp for each program of the language, converted to pixels.
                // Example: 3 programs give 60dp. Rows with an empty language id get no indent.
                indent = language.getNumPrograms() * 20;
                indent = (int) PixelUtils.convertDpToPixel(indent);
            }
            // In right-to-left layouts the indent goes on the right edge, otherwise on the left.
            if (Build.VERSION.SDK_INT >= 17 &&
                    TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                    View.LAYOUT_DIRECTION_RTL)
                labelLayout.setPadding(0, 0, indent, 0);
            else
                labelLayout.setPadding(indent, 0, 0, 0);
        }

        /**
         * Shows an icon tinted by content type. The view is made invisible, not removed, when
         * there is no program, so the column keeps its space.
         */
        private void showContentIconForProgram(View newView, int contentIconId, ProgramDataType program) {

            ImageView contentImageView = (ImageView) newView.findViewById(contentIconId);
            contentImageView.setVisibility(program != null ? View.VISIBLE : View.INVISIBLE);

            if (program != null) {
                boolean shouldMirror = Build.VERSION.SDK_INT >= 17 &&
                                         TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                                                == View.LAYOUT_DIRECTION_RTL;
                int drawableId = R.drawable.grn_waves;
                boolean mirrorDrawable = false;
                int tintColorId = R.color.audio_content_flag;

                // GRN is tested first, then JF, DBP and DBL. A program that matches none keeps the
                // default audio waves icon and audio colour. Only the video and Bible icons are
                // mirrored in right-to-left locales.
                if (program.isGrnProgram()) {
                    drawableId = R.drawable.grn_waves;
                    tintColorId = R.color.audio_content_flag;
                    if (program.isGrnVideoProgram()) {
                        drawableId = R.drawable.video;
                        mirrorDrawable = true;
                    }
                } else if (program.isJfProgram()) {
                    drawableId = R.drawable.video2;
                    mirrorDrawable = true;
                    tintColorId = R.color.video_content_flag;
                } else if (program.isDbpProgram()) {
                    mirrorDrawable = true;
                    drawableId = R.drawable.book_cross;
                    tintColorId = R.color.bible_content_flag;
                    if (program.isDbpVideoProgram()) {
                        drawableId = R.drawable.video3;
                    }
                } else if (program.isDblProgram()) {
                    mirrorDrawable = true;
                    drawableId = R.drawable.book_cross;
                    tintColorId = R.color.bible_content_flag;
                }
                VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(
                        getResources(),
                        drawableId,
                        null);
                DrawableCompat.setTint(vectorDrawable, ContextCompat.getColor(MyLibraryActivity.this, tintColorId));
                contentImageView.setScaleX(mirrorDrawable && shouldMirror ? -1F : 1F);
                contentImageView.setImageDrawable(vectorDrawable);
            }
        }

        /**
         * Shows the favourite marker only for a non-null program found in favourites. The marker
         * is made unfocusable so the row can still take focus.
         */
        private void showFavouriteForProgram(View newView, int favouriteImageId, ProgramDataType program) {

            ImageView favoriteImageView = (ImageView) newView.findViewById(favouriteImageId);
            boolean isInFavorites =
                    program != null && ProgramCommon.programIsInFavorites(program.getProgramId());
            favoriteImageView.setVisibility(isInFavorites ? View.VISIBLE : View.INVISIBLE);
            favoriteImageView.setFocusable(false);
            favoriteImageView.setFocusableInTouchMode(false);
        }

        /**
         * Shows the mixed-language marker only when the program has more than one language.
         */
        private void showMixedLanguageForProgram(View newView, int mixedLanguageImageId, ProgramDataType program) {

            ImageView mixedLanguageImageView = (ImageView) newView.findViewById(mixedLanguageImageId);
            boolean supportsMultipleLanguages = program != null && program.getNumLanguages() > 1;
            mixedLanguageImageView.setVisibility(supportsMultipleLanguages ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Shows the drama marker only for DBP programs.
         */
        private void showIsDramaForProgram(View newView, int isDramaImageId, ProgramDataType program) {

            ImageView isDramaImageView = newView.findViewById(isDramaImageId);
            boolean isDrama =
                    program != null && program.isDbpProgram() && DbpCommon.getDbpIsDramaFromProgramId(program.getProgramId());
            isDramaImageView.setVisibility(isDrama ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Shows download progress for GRN programs, a fixed marker for Bible programs with
         * downloads, and hides everything otherwise.
         */
        private void showTrackCountersForProgram(View newView, int trackCounterId
                , int oneRetrievedImageId
                , int numberRetrievedImageId
                , ProgramDataType program) {

            TextView trackCounterTextView = newView.findViewById(trackCounterId);
            ImageView oneTrackDownloadedImageView = newView.findViewById(oneRetrievedImageId);
            ImageView numberTracksDownloadedImageView = newView.findViewById(numberRetrievedImageId);

            // GRN video programs are never counted by track. They count as downloaded only when
            // the full video file exists.
            boolean showOneTrackDownloaded =
                    program != null &&
                    ! program.isGrnVideoProgram() &&
                    program.getNumTracksInProgram() > 0 &&
                            program.getNumTracksDownloaded() > 0;
            boolean showAllTracksDownloaded =
                    showOneTrackDownloaded &&
                    program.getNumTracksDownloaded() == program.getNumTracksInProgram();
            boolean showVideoDownloaded =
                    program != null &&
                    program.isGrnVideoProgram() &&
                    GrnVideoDetailActivity.fullyDownloadedVideoFileExists(program);

            if (program != null && program.isGrnProgram() && (showOneTrackDownloaded || showVideoDownloaded)) {

                String counterStr;
                // A partial download shows a "downloaded/total" text, for example "3/10". A
                // complete download shows the track count, for example "10". A downloaded video
                // shows "1".
                if (! showAllTracksDownloaded && ! showVideoDownloaded) {
                    oneTrackDownloadedImageView.setVisibility(View.GONE);
                    numberTracksDownloadedImageView.setVisibility(View.VISIBLE);
                    counterStr = String.format(
                            Locale.getDefault(),
                            "%d/%d",
                            program.getNumTracksDownloaded(),
                            program.getNumTracksInProgram());
                } else {
                    oneTrackDownloadedImageView.setVisibility(View.VISIBLE);
                    numberTracksDownloadedImageView.setVisibility(View.GONE);

                    int counter = 1;
                    if (showAllTracksDownloaded && ! showVideoDownloaded)
                        counter = program.getNumTracksDownloaded();
                    counterStr = String.format(Locale.getDefault(), "%d", counter);
                }
                trackCounterTextView.setText(counterStr);

                int dp = 24;
                // The counter and both badge images widen with the text length. Example: "3/10"
                // has 4 characters and gets 38dp. Lengths of 1 or 2, and any over 7, stay at 24dp.
                switch (counterStr.length()) {
                    case 3:
                        dp = 32;
                        break;
                    case 4:
                        dp = 38;
                        break;
                    case 5:
                        dp = 44;
                        break;
                    case 6:
                        dp = 50;
                        break;
                    case 7:
                        dp = 56;
                        break;
                    default:
                        // other lengths stay at 24dp
                }
                int px = (int) PixelUtils.convertDpToPixel(dp);

                // All three views get the same width so the badge image and the counter text line
                // up.
                ViewGroup.LayoutParams layoutParams = trackCounterTextView.getLayoutParams();
                layoutParams.width = px;
                trackCounterTextView.setLayoutParams(layoutParams);

                layoutParams = oneTrackDownloadedImageView.getLayoutParams();
                layoutParams.width = px;
                oneTrackDownloadedImageView.setLayoutParams(layoutParams);

                layoutParams = numberTracksDownloadedImageView.getLayoutParams();
                layoutParams.width = px;
                numberTracksDownloadedImageView.setLayoutParams(layoutParams);

            } else if (program != null &&
                       (program.isDbpProgram() || program.isDblProgram()) &&
                       BibleCommon.hasDownloads(program.getProgramId())) {

                // Bible programs with any downloads get a fixed "--" marker, not a track count.
                oneTrackDownloadedImageView.setVisibility(View.GONE);
                numberTracksDownloadedImageView.setVisibility(View.VISIBLE);
                trackCounterTextView.setText("--");

                int dp = 24;
                int px = (int) PixelUtils.convertDpToPixel(dp);

                ViewGroup.LayoutParams layoutParams = trackCounterTextView.getLayoutParams();
                layoutParams.width = px;
                trackCounterTextView.setLayoutParams(layoutParams);

                layoutParams = numberTracksDownloadedImageView.getLayoutParams();
                layoutParams.width = px;
                numberTracksDownloadedImageView.setLayoutParams(layoutParams);

            } else {

                // The text is cleared as well as hidden so a recycled row does not keep an old
                // counter.
                oneTrackDownloadedImageView.setVisibility(View.GONE);
                numberTracksDownloadedImageView.setVisibility(View.GONE);
                trackCounterTextView.setText("");
            }
        }

        /**
         * Sets the program image and, when frameLayoutId is non-zero, wires the checkable frame
         * for selection. Image sizing to the column happens only when imageShouldFillScreenW is
         * set and a bitmap was found.
         */
        private void setImageForProgram(View newView,
                                        int imageViewId,
                                        final ProgramDataType program,
                                        int frameLayoutId,
                                        boolean imageShouldFillScreenW) {

            ImageView imageView = (ImageView) newView.findViewById(imageViewId);
            // Rows are recycled, so the listeners and clickable flags from an earlier program are
            // cleared first. A null program then leaves an image that cannot be clicked.
            imageView.setOnClickListener(null);
            imageView.setOnLongClickListener(null);
            imageView.setClickable(false);
            imageView.setLongClickable(false);

            /*
            A non-zero frameLayoutId names the CheckableFrameLayout that wraps the image and
            shows whether the item is selected.
             */
            final CheckableFrameLayout checkableFrameLayout;
            // Zero means the layout has no checkable frame, and the image cannot be selected.
            if (frameLayoutId != 0) {
                checkableFrameLayout = (CheckableFrameLayout) newView.findViewById(frameLayoutId);
                checkableFrameLayout.setOnClickListener(null);
                checkableFrameLayout.setOnLongClickListener(null);
                checkableFrameLayout.setClickable(false);
                checkableFrameLayout.setLongClickable(false);
                checkableFrameLayout.setVisibility(View.INVISIBLE);
            } else {
                checkableFrameLayout = null;
            }

            if (program != null) {
                Bitmap bmp = ProgramCommon.getProgramOrTrackImageBitmap(
                            MyLibraryActivity.this,
                            null,
                            program.getProgramPictureName(),
                            program.getCategoryPictureName());

                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }

                if (checkableFrameLayout != null) {
                    checkableFrameLayout.setVisibility(View.VISIBLE);
                    // The checked state is read from mSelectedItemIds, not kept in the view, so a
                    // recycled frame shows the right selection for its new program.
                    checkableFrameLayout.setChecked(mSelectedItemIds.contains(program.getProgramId()));

                    final CheckableFrameLayout finalFrameView = checkableFrameLayout;
                    checkableFrameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mActionMode != null) {
                                finalFrameView.setChecked(! finalFrameView.isChecked());
                                finalFrameView.invalidate();
                                toggleItemInSelectionInActionMode(program.getProgramId());
                            } else {
                                performDefaultActionForProgram(program);
                            }
                        }
                    });

                    checkableFrameLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Returning false here leaves the long press unconsumed, so it can go
                            // on to open the context menu instead of touching the selection.
                            if (mOpeningContextMenu) {
                                return false;
                            }
                            if (mActionMode != null) {
                                toggleItemInSelectionInActionMode(program.getProgramId());
                                finalFrameView.setChecked(! finalFrameView.isChecked());
                                finalFrameView.invalidate();
                            } else {
                                String selectedItemId = program.getProgramId();
                                // A long press outside action mode starts a new selection that
                                // holds only this program, then enters action mode.
                                mSelectedItemIds.clear();
                                mSelectedItemIds.add(selectedItemId);
                                finalFrameView.setChecked(true);
                                finalFrameView.invalidate();
                                MyLibraryActivity.this.startSupportActionMode(MyLibraryActivity.this);
                            }
                            return true;
                        }
                    });
                }

                /////////////////////////////////////
                // Set image width to column width.//
                /////////////////////////////////////

                if (imageShouldFillScreenW && bmp != null) {

                    int displayWidth = (getWindowManager().getDefaultDisplay()).getWidth();
                    // Fits the image to one grid column. Start from the display width less the
                    // list view's margins and padding, split it evenly across the columns, then
                    // take off the card margins and the padding of every layout level around the
                    // image. Example: 1080px display, 16px list margins each side and no padding
                    // gives 1048; over 2 columns that is 524; 8px card margins each side leaves
                    // 508px.
                    FrameLayout columnLayout = (FrameLayout) imageView.getParent();
                    // Assumes the image sits in FrameLayout, CardView, TableRow, TableLayout, in
                    // that order. Any other nesting makes these casts throw ClassCastException.
                    CardView cardView = (CardView) columnLayout.getParent();
                    TableRow tableRow = (TableRow) cardView.getParent();
                    TableLayout tableLayout = (TableLayout) tableRow.getParent();
                    RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
                    TableRow.LayoutParams cardViewLayoutParams = (TableRow.LayoutParams) cardView.getLayoutParams();

                    int bitmapW = displayWidth
                                    - listViewLayoutParams.leftMargin
                                    - listViewLayoutParams.rightMargin
                                    - mListView.getPaddingLeft()
                                    - mListView.getPaddingRight();

                    bitmapW = bitmapW / getNumberOfColumnsBasedOnScreenWidth();
                    bitmapW = bitmapW
                                    - cardViewLayoutParams.leftMargin
                                    - cardViewLayoutParams.rightMargin
                                    - columnLayout.getPaddingLeft()
                                    - columnLayout.getPaddingRight()
                                    - cardView.getPaddingLeft()
                                    - cardView.getPaddingRight()
                                    - tableRow.getPaddingLeft()
                                    - tableRow.getPaddingRight()
                                    - tableLayout.getPaddingLeft()
                                    - tableLayout.getPaddingRight();

                    // Skips resizing when the margins and paddings use up the whole column, and
                    // avoids dividing by a zero bitmap width.
                    if (bitmapW > 0 && bmp.getHeight() > 0 && bmp.getWidth() > 0) {
                        // The height keeps the bitmap's aspect ratio at the new width. Example: a
                        // 400x300 bitmap at width 508 gives round(300/400 * 508) = 381px.
                        int bitmapH = (int) Math.round(
                                                    bmp.getHeight() * 1d / (bmp.getWidth() * 1d) * (bitmapW * 1d));
                        final ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                        lp.width = bitmapW;
                        lp.height = bitmapH;
                        imageView.setLayoutParams(lp);
                    }
                }
            } else {

                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
}
