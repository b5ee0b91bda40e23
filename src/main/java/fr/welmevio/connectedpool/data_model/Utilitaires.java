package fr.welmevio.connectedpool.data_model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Patterns;

/**
 * Petits utilitaires d'interface : texte, images, dimensions.
 */
public class Utilitaires {

    /**
     * Upper-cases the first letter and leaves the rest as is, e.g. "lundi" gives "Lundi". Null and
     * empty texts are returned unchanged.
     */
    public static String getSentenceCasedText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Decodes a drawable resource scaled down by a power of two, so that it stays at least
     * reqWidth x reqHeight. A size of 0 or less (a view not laid out yet) puts no bound on that
     * side; with both at 0 the picture is decoded at full size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // Premier passage : uniquement les dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Second passage : décodage réduit
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Largest power of two that keeps both sides at least as large as requested. A requested side
     * of 0 or less is not a constraint.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((reqHeight <= 0 || (halfHeight / inSampleSize) >= reqHeight)
                    && (reqWidth <= 0 || (halfWidth / inSampleSize) >= reqWidth)
                    && (halfHeight / inSampleSize) > 0 && (halfWidth / inSampleSize) > 0) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Null-safe e-mail check with the platform pattern.
     */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 5 dp gives 15 px at 480 dpi.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Height in pixels of the system status bar, 0 when the platform does not say.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
