package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import java.util.Locale;

import net.landerio.fivefish.R;
import net.landerio.fivefish.global.Utility;
import net.landerio.fivefishv2.widget.CheckableFrameLayout;

/**
 * mActionMode is non-null while action mode is active, and rows check it to decide whether menu
 * buttons show.
 */
public class MyLibraryActivity extends ActivityBase implements ActionMode.Callback {
    private ActionMode mActionMode;
    private boolean mOpeningContextMenu;
    /**
     * This holds the 1-based column of the program whose context menu was last opened from a cell
     * button.
     */
    private int mProgramColumnForContextMenu;

    /**
     * Ordinals double as adapter view type ids, so each constant needs a matching case in
     * getItemViewType and getView.
     */
    private enum ListRowType {
        // List headers
        LANGUAGE_HEADER,
        CATEGORY_HEADER,

        // Actual list rows
        GRID_ROW,
        LIST_ROW,
        LIST_ROW_WITH_LANGUAGE,
        TEXT_ROW,
        TEXT_ROW_WITH_LANGUAGE,

        LANGUAGE_GROUP,
        CATEGORY_GROUP,

        RELATED_LANGUAGES_HEADER,
        RELATED_LANGUAGE,
    }

    /**
     * View types are enum ordinals, so getViewTypeCount and getItemViewType stay consistent as
     * long as every constant is mapped. The ListView only passes in a convertView that was built
     * for the same type.
     */
    private class MyLibraryListAdapter extends ArrayAdapter<ProgramListRow> {
        @Override
        public int getViewTypeCount() {
            return ListRowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            ListRowType type = getItem(position).getRowType();
            switch(type) {
                case CATEGORY_HEADER:           return ListRowType.CATEGORY_HEADER.ordinal();
                case LANGUAGE_HEADER:           return ListRowType.LANGUAGE_HEADER.ordinal();
                case RELATED_LANGUAGES_HEADER:  return ListRowType.RELATED_LANGUAGES_HEADER.ordinal();

                case GRID_ROW:                  return ListRowType.GRID_ROW.ordinal();
                case LIST_ROW:                  return ListRowType.LIST_ROW.ordinal();
                case LIST_ROW_WITH_LANGUAGE:    return ListRowType.LIST_ROW_WITH_LANGUAGE.ordinal();
                case TEXT_ROW:                  return ListRowType.TEXT_ROW.ordinal();
                case TEXT_ROW_WITH_LANGUAGE:    return ListRowType.TEXT_ROW_WITH_LANGUAGE.ordinal();

                case CATEGORY_GROUP:            return ListRowType.CATEGORY_GROUP.ordinal();
                case LANGUAGE_GROUP:            return ListRowType.LANGUAGE_GROUP.ordinal();
                case RELATED_LANGUAGE:          return ListRowType.RELATED_LANGUAGE.ordinal();
            }
            // This is reached only for a constant with no case above. Such a row would be treated
            // as LANGUAGE_HEADER and get that layout.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            ListRowType type = ListRowType.values()[getItemViewType(position)];

            switch(type) {
                // Grid rows are not selectable as a whole; only the buttons inside their cells
                // respond.
                case GRID_ROW:  return false;
            }
            return true;
        }

        @SuppressLint({"CutPasteId", "InflateParams", "StringFormatInvalid"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ProgramListRow item = getItem(position);
            ListRowType type = ListRowType.values()[getItemViewType(position)];

            View rowView = convertView;
            // A recycled view is reused without inflating, which is safe only because the view
            // type fixes its layout. CATEGORY_HEADER and LANGUAGE_HEADER share one layout but keep
            // separate view types.
            if (convertView == null) {
                switch(type) {
                    case CATEGORY_HEADER:           rowView = getLayoutInflater().inflate(R.layout.list_section_header, null); break;
                    case LANGUAGE_HEADER:           rowView = getLayoutInflater().inflate(R.layout.list_section_header, null); break;
                    case RELATED_LANGUAGES_HEADER:  rowView = getLayoutInflater().inflate(R.layout.list_related_languages_header, null); break;

                    case GRID_ROW:                  rowView = getLayoutInflater().inflate(R.layout.list_item_my_library_grid_row, null); break;
                    case LIST_ROW:                  rowView = getLayoutInflater().inflate(R.layout.list_item_my_library_list_row, null); break;
                    case LIST_ROW_WITH_LANGUAGE:    rowView = getLayoutInflater().inflate(R.layout.list_item_my_library_list_row, null); break;
                    case TEXT_ROW:                  rowView = getLayoutInflater().inflate(R.layout.list_item_my_library_text_row, null); break;
                    case TEXT_ROW_WITH_LANGUAGE:    rowView = getLayoutInflater().inflate(R.layout.list_item_my_library_text_row, null); break;

                    case CATEGORY_GROUP:            rowView = getLayoutInflater().inflate(R.layout.list_item_my_library_category_group, null); break;
                    case LANGUAGE_GROUP:            rowView = getLayoutInflater().inflate(R.layout.list_item_my_library_language_group, null); break;
                    case RELATED_LANGUAGE:          rowView = getLayoutInflater().inflate(R.layout.list_item_find_language, null); break;
                }
            }

            // Column 1 is the single program of list and text rows. Those rows require it to be
            // non-null, because getNumLanguages and getProgramName are called on it without a
            // check.
            ProgramDataType program = item.getProgram(1);
            LanguageDataType language = item.getLanguage();
            ProgramTypeDataType category = item.getCategory();
            boolean showDuration = false, showTitle = false, showLanguageNames = false;
            boolean showDrama = false, showContentIcon = false, showTrackCounters = false, showMixedLanguage = false, showFavourite = false;
            boolean showContextMenu = false;

            switch(type) {
                case CATEGORY_HEADER:
                    TextView txtCatTitle = rowView.findViewById(R.id.txtTitle);
                    txtCatTitle.setText(item.getCategory().getProgramTypeName());
                    final String finalCategoryId = item.getCategory().getProgramTypeIdString();
                    // The id is copied into a final local so the listener can capture it. A tap
                    // opens a new instance of this activity with a CategoryId extra.
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(MyLibraryActivity.this, MyLibraryActivity.class);
                            i.putExtra("CategoryId", finalCategoryId);
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                    });
                    break;
                case LANGUAGE_HEADER:
                    TextView txtLangTitle = rowView.findViewById(R.id.txtTitle);
                    txtLangTitle.setText(item.getLanguage().getLanguageNameWithId());
                    final String finalLanguageId = item.getLanguage().getLanguageId();
                    // This works like the category header, but the new instance gets a LanguageId
                    // extra instead.
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(MyLibraryActivity.this, MyLibraryActivity.class);
                            i.putExtra("LanguageId", finalLanguageId);
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                    });
                    break;
                case GRID_ROW:
                    int[] cardViewIds =         { R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5, R.id.card6, R.id.card7 };
                    int[] checkableLayoutIds =  { R.id.checkable1, R.id.checkable2, R.id.checkable3, R.id.checkable4, R.id.checkable5, R.id.checkable6, R.id.checkable7 };
                    int[] detailLayoutIds =     { R.id.detailLayout1, R.id.detailLayout2, R.id.detailLayout3, R.id.detailLayout4, R.id.detailLayout5, R.id.detailLayout6, R.id.detailLayout7 };
                    int[] imgIds =              { R.id.imgSquare1, R.id.imgSquare2, R.id.imgSquare3, R.id.imgSquare4, R.id.imgSquare5, R.id.imgSquare6, R.id.imgSquare7 };
                    int[] txtIds =              { R.id.txtProgram1, R.id.txtProgram2, R.id.txtProgram3, R.id.txtProgram4, R.id.txtProgram5, R.id.txtProgram6, R.id.txtProgram7 };
                    int[] butMenuIds =          { R.id.butMenu1, R.id.butMenu2, R.id.butMenu3, R.id.butMenu4, R.id.butMenu5, R.id.butMenu6, R.id.butMenu7 };
                    int[] checkFavouriteIds =   { R.id.checkFavourite1, R.id.checkFavourite2, R.id.checkFavourite3, R.id.checkFavourite4, R.id.checkFavourite5, R.id.checkFavourite6, R.id.checkFavourite7 };
                    int[] txtPercentIds =       { R.id.txtPercent1, R.id.txtPercent2, R.id.txtPercent3, R.id.txtPercent4, R.id.txtPercent5, R.id.txtPercent6, R.id.txtPercent7 };
                    int[] txtDownloadedIds =    { R.id.txtDownloaded1, R.id.txtDownloaded2, R.id.txtDownloaded3, R.id.txtDownloaded4, R.id.txtDownloaded5, R.id.txtDownloaded6, R.id.txtDownloaded7 };
                    int[] imgHeadphonesIds =    { R.id.imgHeadphones1, R.id.imgHeadphones2, R.id.imgHeadphones3, R.id.imgHeadphones4, R.id.imgHeadphones5, R.id.imgHeadphones6, R.id.imgHeadphones7 };
                    int[] imgGlobalIds =        { R.id.imgGlobal1, R.id.imgGlobal2, R.id.imgGlobal3, R.id.imgGlobal4, R.id.imgGlobal5, R.id.imgGlobal6, R.id.imgGlobal7 };
                    int[] contentIconIds =      { R.id.contentIcon1, R.id.contentIcon2, R.id.contentIcon3, R.id.contentIcon4, R.id.contentIcon5, R.id.contentIcon6, R.id.contentIcon7 };
                    int[] txtDramaIds =         { R.id.txtDrama1, R.id.txtDrama2, R.id.txtDrama3, R.id.txtDrama4, R.id.txtDrama5, R.id.txtDrama6, R.id.txtDrama7 };

                    int gridColumnsToShow = getNumberOfColumnsBasedOnScreenWidth();

                    // Seven cell slots exist in the grid layout, so this bound and every id array
                    // above must stay at length 7. Slots past the column count get weight 0 and
                    // GONE so they take no width; slots within it but without a program become
                    // INVISIBLE, so they keep their width and cells line up with full rows. For
                    // example, 4 columns and 2 programs gives slots 1–2 visible, 3–4 invisible and
                    // 5–7 gone.
                    for (int i = 1; i <= 7; i++) {
                        CardView cv = rowView.findViewById(cardViewIds[i - 1]);
                        CheckableFrameLayout cl = rowView.findViewById(checkableLayoutIds[i - 1]);
                        RelativeLayout rl = rowView.findViewById(detailLayoutIds[i - 1]);

                        LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) cv.getLayoutParams();

                        // Change the layout weights for each item so that the items will all fit on the screen
                        int newVisibility;
                        LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) rl.getLayoutParams();
                        if (i <= gridColumnsToShow) {
                            cp.weight = 1;
                            rp.weight = 1;
                            // If the corresponding program exists, then show it
                            if (item.getProgram(i) != null) {
                                newVisibility = View.VISIBLE;
                            } else {
                                newVisibility = View.INVISIBLE;
                            }
                        } else {
                            cp.weight = 0;
                            rp.weight = 0;
                            newVisibility = View.GONE;
                        }
                        cv.setLayoutParams(cp);
                        rl.setLayoutParams(rp);
                        cv.setVisibility(newVisibility);
                        cl.setVisibility(newVisibility);
                        rl.setVisibility(newVisibility);
                    }

                    // This reassigns program to each cell in turn. Only the grid path uses it
                    // afterwards, because every show flag stays false for GRID_ROW.
                    for (int i = 1; i <= 7; i++) {
                        program = item.getProgram(i);
                        setImageForProgram(rowView, imgIds[i - 1], program, checkableLayoutIds[i - 1], true);

                        TextView txtView = rowView.findViewById(txtIds[i - 1]);
                        txtView.setText(program == null ? "" : program.getProgramName(MyLibraryActivity.this));

                        showIsDramaForProgram(rowView, txtDramaIds[i - 1], program);
                        showMixedLanguageForProgram(rowView, imgGlobalIds[i - 1], program);
                        showTrackCountersForProgram(rowView, txtPercentIds[i - 1], txtDownloadedIds[i - 1], imgHeadphonesIds[i - 1], program);
                        addContextMenuForProgram(rowView, program, butMenuIds[i - 1], i);
                        showFavouriteForProgram(rowView, checkFavouriteIds[i - 1], program);
                        showContentIconForProgram(rowView, contentIconIds[i - 1], program);
                    }
                    // The weights and visibilities above change on a recycled view, so the row is
                    // re-measured and redrawn instead of keeping the sizes from its previous use.
                    rowView.requestLayout();
                    rowView.forceLayout();
                    rowView.invalidate();
                    break;
                // There is no break here, so LIST_ROW_WITH_LANGUAGE forces language names on and
                // then takes every LIST_ROW setting.
                case LIST_ROW_WITH_LANGUAGE:
                    showLanguageNames = true;
                    // Properties below are shared between LIST_ROW and LIST_ROW_WITH_LANGUAGE
                case LIST_ROW:
                    setImageForProgram(rowView, R.id.imgProgram, program, 0, false);
                    showLanguageNames = showLanguageNames || program.getNumLanguages() > 1;
                    showTitle = true;
                    showDrama = true;
                    showContentIcon = true;
                    showTrackCounters = true;
                    showMixedLanguage = true;
                    showFavourite = true;
                    showContextMenu = true;
                    break;
                case TEXT_ROW_WITH_LANGUAGE:
                    // Properties below are shared between TEXT_ROW and TEXT_ROW_WITH_LANGUAGE
                    showLanguageNames = true;
                // TEXT_ROW_WITH_LANGUAGE falls through to here. Otherwise language names show only
                // when the program has more than one language.
                case TEXT_ROW:
                    showTitle = true;
                    showDrama = false;
                    showLanguageNames = showLanguageNames || program.getNumLanguages() > 1;
                    // Duration and download progress appear only on text rows, and only for
                    // programs where isGrnProgram is true.
                    showDuration = program.isGrnProgram();
                    showTrackCounters = false;
                    showContentIcon = true;
                    showMixedLanguage = false;
                    showFavourite = true;
                    showContextMenu = true;
                    break;
                case CATEGORY_GROUP:
                    TextView txtCategoryTitle = (TextView) rowView.findViewById(R.id.txtCategoryTitle);
                    txtCategoryTitle.setText(category.getProgramTypeName());
                    TextView txtCategoryDetails = (TextView) rowView.findViewById(R.id.txtCategoryDetails);
                    txtCategoryDetails.setText(category.getProgramTypeDesc());
                    setImageForCategory(rowView, R.id.imgSquare, category);
                    TextView txtCategoryLanguages = (TextView) rowView.findViewById(R.id.txtLanguages);
                    // The default locale is used so the count appears in the user's digits.
                    txtCategoryLanguages.setText(String.format(Locale.getDefault(), "%d", category.getNumPrograms()));
                    Utility.setGravityForLocale(txtCategoryTitle);
                    Utility.setGravityForLocale(txtCategoryDetails);
                    break;
                case LANGUAGE_GROUP:
                    TextView txtLanguageName = (TextView) rowView.findViewById(R.id.txtLanguageNameWithId);
                    txtLanguageName.setText(language.getLanguageNameWithId());
                    Utility.setGravityForLocale(txtLanguageName);

                    FrameLayout flContentIconContainer = (FrameLayout) rowView.findViewById(R.id.flContentIconContainer);
                    TextView txtLanguages = (TextView) rowView.findViewById(R.id.txtLanguages);
                    // Language groups show content icons in the slot where the language count
                    // would otherwise appear.
                    flContentIconContainer.setVisibility(View.VISIBLE);
                    txtLanguages.setVisibility(View.GONE);

                    LanguageDisplay.displayProgramContentIcons(getContext(), rowView,
                            language.getHasGrnAudio(), language.getHasGrnVideo(), language.getHasDbpVideo(), language.getHasJf(),
                            language.getHasDbp(), language.getHasDbl());
                    break;
                case RELATED_LANGUAGE:
                    setRowForRelatedLanguage(rowView, language);
                    break;
            }

            if (showTitle)
                ((TextView) rowView.findViewById(R.id.txtProgram)).setText(program.getProgramName(MyLibraryActivity.this));
            if (showLanguageNames) {
                TextView txtLanguageNames = (TextView) rowView.findViewById(R.id.txtLanguageNames);
                txtLanguageNames.setText(program.getLanguageNames());
                txtLanguageNames.setVisibility(View.VISIBLE);
            } else {
                TextView txtLanguageNames = (TextView) rowView.findViewById(R.id.txtLanguageNames);
                // Only some layouts contain this view, so a missing one is skipped.
                if (txtLanguageNames != null) txtLanguageNames.setVisibility(View.GONE);
            }
            if (showDrama)
                showIsDramaForProgram(rowView, R.id.txtDrama, program);
            if (showTrackCounters)
                showTrackCountersForProgram(rowView, R.id.txtPercent, R.id.txtDownloaded, R.id.imgHeadphones, program);

            // Layouts without a duration view return null here, which is why it is checked before
            // its visibility is set.
            TextView txtDuration = (TextView) rowView.findViewById(R.id.txtDuration);
            if (txtDuration != null)
                txtDuration.setVisibility(showDuration ? View.VISIBLE : View.GONE);
            if (showDuration) {
                String strDuration = Utility.formatProgramDuration(MyLibraryActivity.this, program.getProgramDuration());

                String downloadProgress;
                if (program.isGrnVideoProgram()) {
                    // A video program counts as one file, so progress is either 0 or 1 out of 1.
                    // Other programs report downloaded tracks out of total tracks.
                    int videoDownloaded = GrnVideoDetailActivity.fullyDownloadedVideoFileExists(program) ? 1 : 0;
                    downloadProgress = String.format(Locale.getDefault(), MyLibraryActivity.this.getString(R.string.download_video_progress), videoDownloaded, 1);
                } else {
                    downloadProgress = String.format(Locale.getDefault(), MyLibraryActivity.this.getString(R.string.download_progress_with_tracks), program.getNumTracksDownloaded(), program.getNumTracksInProgram());
                }
                // Progress and duration are joined with two spaces into a single label.
                String strDisplay = String.format("%s  %s", downloadProgress, strDuration);
                txtDuration.setText(strDisplay);
            }
            if (showFavourite)
                showFavouriteForProgram(rowView, R.id.checkFavourite, program);
            if (showMixedLanguage)
                showMixedLanguageForProgram(rowView, R.id.imgGlobal, program);
            if (showContentIcon)
                showContentIconForProgram(rowView, R.id.iconFavourites, program);
            if (showContextMenu)
                addContextMenuForProgram(rowView, program, R.id.butMenu, 1);

            return rowView;
        }

        /**
         * programColumnNumber is the 1-based cell index, from 1 to 7 in grid rows and always 1 in
         * list and text rows.
         */
        private void addContextMenuForProgram(View rowView, ProgramDataType program, int butMenuId, final int programColumnNumber) {
            ImageButton butMenu = (ImageButton) rowView.findViewById(butMenuId);
            if (program != null) {
                butMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Check whether the list item has already been removed from the view
                        // (i.e. if the list item was deleted while the user was clicking on the context menu button)
                        if (v.getParent() == null) return;

                        mProgramColumnForContextMenu = programColumnNumber;
                        // Get the context menu to attach properly in the parent class (i.e. associate it to a particular program cell)
                        mOpeningContextMenu = true;
                        openContextMenu(rowView);
                        mOpeningContextMenu = false;
                    }
                });
                // The tag marks this button as one to hide while action mode runs. A button
                // rendered while mActionMode is non-null starts out invisible.
                butMenu.setTag("disable_during_action_mode");
                butMenu.setVisibility(mActionMode== null ? View.VISIBLE : View.INVISIBLE);
            } else {
                // Recycled views may still carry the listener, tag and visibility of an earlier
                // program, so an empty cell clears all of them.
                butMenu.setTag(null);
                butMenu.setVisibility(View.INVISIBLE);
                butMenu.setOnClickListener(null);
                butMenu.setClickable(false);
            }
            // Without this, a focusable button inside a ListView row would take focus and block
            // clicks on the row itself.
            butMenu.setFocusable(false);
            butMenu.setFocusableInTouchMode(false);
        }

        private void setImageForCategory(View rowView, int imageViewId, ProgramTypeDataType category) {
            // Load the picture associated with this category
            Bitmap bm = null;
            // A category with an empty picture name skips loading, and its image is hidden below.
            if (category != null && !category.getPictureName().equals("")) {
                bm = ProgramCommon.getProgramOrTrackImageBitmap(MyLibraryActivity.this, null, null, category.getPictureName());
            }
            ImageView img = (ImageView) rowView.findViewById(imageViewId);
            if (bm != null) {
                img.setImageBitmap(bm);
                img.setVisibility(View.VISIBLE);
            } else {
                // Hide the image view (we don't have a picture for this category)
                // INVISIBLE will keep the empty space around, GONE will avoid keeping it around
                img.setVisibility(View.INVISIBLE);
            }
        }
    }
}
