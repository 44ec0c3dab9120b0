/*
 * Covers a view group with rows of small language-name images placed at absolute positions until
 * the screen height is filled. buildLanguageNameViews draws image numbers at random from the
 * 60-entry table without repeats and passes each one to createImageView. createImageView sizes the
 * image to 18 dp high plus side padding, places it at the current x and y, and returns its right
 * edge. Whenever that edge passes the screen width, the builder wraps to a new row. Each row
 * starts at a negative x, so its first image is partly cut off at the left, and the start shift
 * alternates between two values with a random variation.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Random;

import net.landerio.fivefish.R;
import net.landerio.fivefish.global.PixelUtils;

public class NameViewBuilder
{
    // Fills a view group with rows of randomly ordered language name images.
    private final float desiredImageheightInDP = 18.0f;
    /**
     * Rows are spaced by the same height as the images, so the rows touch with no vertical gap.
     */
    private final float desiredRowHeightInDP = 18.0f;
    /**
     * Applied to the left and right of every image, which gives 15 dp between neighbouring images.
     */
    private final float desiredPaddingInDP = 7.5f;
    /**
     * How far left of the screen edge odd and even rows start, in dp, before the random shift is
     * added.
     */
    private final float oddRowHorizOffset = 108.0f;
    private final float evenRowHorizOffset = 78.0f;
    /**
     * Largest random shift, in dp, in either direction, added to the start of each new row.
     */
    private final float randomOffsetMax = 10.0f;
    private Activity activity;

    /**
     * Drawable ids that buildLanguageNameViews picks from; the pool of indices is rebuilt from
     * this array's length whenever it runs out.
     */
    private int[] textImages = new int[]
    {
        R.drawable.text1, R.drawable.text2, R.drawable.text3, R.drawable.text4, R.drawable.text5,
        R.drawable.text6, R.drawable.text7, R.drawable.text8, R.drawable.text9, R.drawable.text10,
        R.drawable.text11, R.drawable.text12, R.drawable.text13, R.drawable.text14, R.drawable.text15,
        R.drawable.text16, R.drawable.text17, R.drawable.text18, R.drawable.text19, R.drawable.text20,
        R.drawable.text21, R.drawable.text22, R.drawable.text23, R.drawable.text24, R.drawable.text25,
        R.drawable.text26, R.drawable.text27, R.drawable.text28, R.drawable.text29, R.drawable.text30,
        R.drawable.text31, R.drawable.text32, R.drawable.text33, R.drawable.text34, R.drawable.text35,
        R.drawable.text36, R.drawable.text37, R.drawable.text38, R.drawable.text39, R.drawable.text40,
        R.drawable.text41, R.drawable.text42, R.drawable.text43, R.drawable.text44, R.drawable.text45,
        R.drawable.text46, R.drawable.text47, R.drawable.text48, R.drawable.text49, R.drawable.text50,
        R.drawable.text51, R.drawable.text52, R.drawable.text53, R.drawable.text54, R.drawable.text55,
        R.drawable.text56, R.drawable.text57, R.drawable.text58, R.drawable.text59, R.drawable.text60,
    };

    public NameViewBuilder(Activity activity)
    {
        this.activity = activity;
    }

    @SuppressLint("UseValueOf")
    public void buildLanguageNameViews(ViewGroup viewGroup)
    {
        // The full display size, not the view group's size, is used as the area to fill.
        Display display = activity.getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation") final int screenWidth = display.getWidth();
        @SuppressWarnings("deprecation") final int screenHeight = display.getHeight();

        // The first row uses the even-row offset with no random shift.
        int horizOffset = -(int) PixelUtils.convertDpToPixel(evenRowHorizOffset);
        int vertOffset = 0;

        int iterationCount = 0;
        int rowNumber = 0;

        ArrayList<Integer> availIndices = new ArrayList<>();
        Random rng = new Random();

        while (vertOffset < screenHeight)
        {
            iterationCount++;
            // Caps the work at 999 images, so the loop ends even if rows never reach the bottom of
            // the screen.
            if (iterationCount >= 1000)
            {
                break;
            }
            // Refills the pool with the numbers 1 to 60 once all have been used, so no image
            // repeats until every image has appeared in the current round.
            if (availIndices.size() == 0)
            {
                for (int i = 0; i < textImages.length; i++)
                {
                    availIndices.add(new Integer(i + 1));
                }
            }

            try
            {
                int index = rng.nextInt(availIndices.size());
                int imageNumber = availIndices.get(index);
                availIndices.remove(index);
                // Pool entries are 1-based, hence the minus one when indexing the table.
                int textImageId = textImages[imageNumber - 1];
                horizOffset = createImageView(viewGroup, textImageId, horizOffset, vertOffset);
                // Once the right edge passes the screen width, the row is complete: y moves down
                // one row height and x restarts to the left of the screen. For example, if
                // nextFloat gives 0.8, the shift is (0.8 - 0.5) * 20 = 6 dp, so an odd row starts
                // at -114 dp and an even row at -84 dp, converted to pixels.
                if (horizOffset > screenWidth)
                {
                    vertOffset = (int) (vertOffset + PixelUtils.convertDpToPixel(desiredRowHeightInDP));
                    rowNumber++;
                    float horizRandOffset = rng.nextFloat() - 0.5f;
                    horizRandOffset *= randomOffsetMax * 2;
                    horizOffset = -(rowNumber % 2 == 0 ? (int) PixelUtils.convertDpToPixel(horizRandOffset + evenRowHorizOffset) : (int) PixelUtils.convertDpToPixel(horizRandOffset + oddRowHorizOffset));
                }
            }
            catch (SecurityException e)
            {
                // A failure for one image is printed and the loop carries on; the iteration cap
                // still bounds it.
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one tinted image at (x, y) and returns x plus the image's padded width, which is the
     * next image's x. factor is the desired height divided by the image height in dp, so the image
     * ends up 18 dp tall in pixels. For example, if convertPixelsToDp gives 18 for a 54 px image,
     * factor is 1 and the image stays 54 px high. The width is scaled by the same factor, which
     * keeps the aspect ratio.
     */
    private int createImageView(ViewGroup viewGroup, int textImageId, int x, int y)
    {
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(textImageId);
        final int imgHeight = imageView.getDrawable().getIntrinsicHeight();
        final int imgWidth = imageView.getDrawable().getIntrinsicWidth();
        float factor = desiredImageheightInDP / PixelUtils.convertPixelsToDp((float) imgHeight);
        final int imgHeightDp = Math.round(factor * imgHeight);
        final int imgWidthDp = Math.round(factor * imgWidth);
        final int paddingDp = Math.round(PixelUtils.convertDpToPixel(desiredPaddingInDP));
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(paddingDp, 0, paddingDp, 0);
        final int entireWidthDp = imgWidthDp + (paddingDp * 2);
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(entireWidthDp, imgHeightDp, x, y);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setColorFilter(ContextCompat.getColor(activity, R.color.language_name_tint));
        // Inserted at index 0, so each new image is drawn beneath the images added before it.
        viewGroup.addView(imageView, 0, layoutParams);
        return x + entireWidthDp;
    }
}
