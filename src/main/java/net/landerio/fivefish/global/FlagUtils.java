/*
 * Loads a country or subregion flag bitmap from the app's assets. A non-null subregion code wins
 * over the country code, and the file tried is "flg/<code>.png". When that asset can't be opened,
 * the generic "flg/subregion.png" is tried instead. The method returns null only when neither
 * asset opens, or when decoding fails.
 */
package net.landerio.fivefish.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class FlagUtils {

    // Methods
    public static Bitmap getBitmapForFlagFromLocation(Context context, String countryCode, String subregionCode) {
        Bitmap flagImage = null;

        final String fileName;
        if (subregionCode != null) {
            // Lowercasing with Locale.US keeps the asset name independent of the device locale,
            // while the country code is used exactly as passed, so its case must already match the
            // asset file name.
            fileName = "flg/" + subregionCode.toLowerCase(Locale.US) + ".png";
        } else {
            fileName = "flg/" + countryCode + ".png";
        }

        InputStream imageFileStream = null;
        try {
            imageFileStream = context.getAssets().open(fileName);
        } catch (IOException e) {
            // Do nothing
        }

        // If an image was found for the location, decode it
        if (imageFileStream != null) {
            flagImage = BitmapFactory.decodeStream(imageFileStream);

            // Otherwise, load the generic flg/subregion.png image
        } else {
            try {
                imageFileStream = context.getAssets().open("flg/subregion.png");
            } catch (IOException e) {
                // Do nothing
            }
            if (imageFileStream != null) {
                flagImage = BitmapFactory.decodeStream(imageFileStream);
            }
        }

        // Closes whichever stream was opened last, after its bitmap has already been decoded.
        if (imageFileStream != null) {
            try {
                imageFileStream.close();
            } catch (IOException e) {
                // Do nothing
            }
        }

        return flagImage;
    }
}
