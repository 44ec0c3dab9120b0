/*
 * Converts between dp and pixels using the app context's screen density, where one dp is
 * densityDpi/160 pixels. For example, at 480 dpi, 10 dp gives 30 px, and 30 px gives back 10 dp.
 */
package net.landerio.fivefish.global;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import net.landerio.fivefish.common.SystemInfoHelper;

public final class PixelUtils {

    // Methods
    public static float convertDpToPixel(float dp) {
        Resources resources = SystemInfoHelper.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Dividing by 160f keeps the ratio in floating point, so 240 dpi gives 1.5 and not 1.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px) {
        Resources resources = SystemInfoHelper.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
}
