/*
 * Fills the four icon slots of a language name row with tinted vector icons, in a fixed order:
 * audio, GRN video, JF video, Bible (for either DBP or DBL), then DBP video. Each icon present
 * takes the next free slot, and slots left over are set INVISIBLE rather than GONE. A fifth icon
 * is possible, but addProgramContentIcon drops any index past the last slot. The video and Bible
 * icons are mirrored horizontally when the default locale is right-to-left on API 17 and later,
 * while the audio icon is never mirrored.
 */
package net.landerio.fivefishv2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.Locale;

import net.landerio.fivefish.R;

public final class LanguageDisplay {
    public static void displayProgramContentIcons(Context context,
                                                  View languageNameView,
                                                  boolean hasAudio,
                                                  boolean hasGrnVideo,
                                                  boolean hasDbpVideo,
                                                  boolean hasJfVideo,
                                                  boolean hasDbp,
                                                  boolean hasDbl) {
        // Slot views are filled in this order; the array length bounds how many icons can appear.
        final int[] iconId = {
                R.id.ivNameContainerMedia1,
                R.id.ivNameContainerMedia2,
                R.id.ivNameContainerMedia3,
                R.id.ivNameContainerMedia4
        };
        int currentIconIndex = 0;

        if(hasAudio) {
            addProgramContentIcon(languageNameView, iconId, currentIconIndex, getGrnAudioIconDrawable(context), false);
            currentIconIndex++;
        }
        if(hasGrnVideo) {
            addProgramContentIcon(languageNameView, iconId, currentIconIndex, getGrnVideoIconDrawable(context), true);
            currentIconIndex++;
        }
        if (hasJfVideo) {
            addProgramContentIcon(languageNameView, iconId, currentIconIndex, getJfVideoIconDrawable(context), true);
            currentIconIndex++;
        }
        // A language with both DBP and DBL content still gets a single Bible icon.
        if (hasDbp || hasDbl) {
            addProgramContentIcon(languageNameView, iconId, currentIconIndex, getBibleIconDrawable(context), true);
            currentIconIndex++;
        }
        if (hasDbpVideo) {
            addProgramContentIcon(languageNameView, iconId, currentIconIndex, getDbpVideoIconDrawable(context), true);
            currentIconIndex++;
        }
        // Even if there are fewer than 4 types of content, the place in the UI has to be occupied so
        // that the names are better aligned. Hence, set the rest to invisible
        for(int i=currentIconIndex; i<4; ++i) {
            addProgramContentIcon(languageNameView, iconId, i, null, false);
        }
    } // end of "displayProgramContentIcons"

    private static VectorDrawableCompat getGrnAudioIconDrawable(Context context) {
        VectorDrawableCompat d = VectorDrawableCompat.create(context.getResources(), R.drawable.grn_waves, null);
        // GRN audio and GRN video share the audio colour, while the DBP video icon below uses the
        // Bible colour.
        DrawableCompat.setTint(d, ContextCompat.getColor(context, R.color.audio_content_flag));
        return d;
    }

    private static VectorDrawableCompat getGrnVideoIconDrawable(Context context) {
        VectorDrawableCompat d = VectorDrawableCompat.create(context.getResources(), R.drawable.video, null);
        DrawableCompat.setTint(d, ContextCompat.getColor(context, R.color.audio_content_flag));
        return d;
    }

    private static VectorDrawableCompat getJfVideoIconDrawable(Context context) {
        VectorDrawableCompat d = VectorDrawableCompat.create(context.getResources(), R.drawable.video2, null);
        DrawableCompat.setTint(d, ContextCompat.getColor(context, R.color.video_content_flag));
        return d;
    }

    private static VectorDrawableCompat getDbpVideoIconDrawable(Context context) {
        VectorDrawableCompat d = VectorDrawableCompat.create(context.getResources(), R.drawable.video3, null);
        DrawableCompat.setTint(d, ContextCompat.getColor(context, R.color.bible_content_flag));
        return d;
    }

    private static VectorDrawableCompat getBibleIconDrawable(Context context) {
        VectorDrawableCompat d = VectorDrawableCompat.create(context.getResources(), R.drawable.book_cross, null);
        DrawableCompat.setTint(d, ContextCompat.getColor(context, R.color.bible_content_flag));
        return d;
    }

    private static void addProgramContentIcon(View languageNameView,
                                                   int[] idList,
                                                   int currentIndex,
                                                   VectorDrawableCompat programIconDrawable,
                                                   boolean changeDirection) {
        // The fifth icon, at index 4 when every flag is set, is skipped here.
        if( currentIndex >= idList.length ) {
            return;
        }

        ImageView ivContentIcon = languageNameView.findViewById(idList[currentIndex]);
        if(programIconDrawable == null) {
            // INVISIBLE keeps the slot's space, so names stay aligned across rows.
            ivContentIcon.setVisibility(View.INVISIBLE);
        } else {
            ivContentIcon.setVisibility(View.VISIBLE);
            boolean isRightToLeft = false;
            // The locale-direction API exists only from API 17, so older devices always use
            // left-to-right and never mirror.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                isRightToLeft = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                        View.LAYOUT_DIRECTION_RTL;
            }
            // The scale is set in both cases, so a slot mirrored earlier does not stay flipped for
            // a non-mirrored icon.
            ivContentIcon.setScaleX(
                    (changeDirection && isRightToLeft) ? -1.0f : 1.0f);
            ivContentIcon.setImageDrawable(programIconDrawable);
        }
    }

}
