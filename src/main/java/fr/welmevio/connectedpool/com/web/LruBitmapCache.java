package fr.welmevio.connectedpool.com.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of the ImageLoader. Sizes are counted in kilobytes, and the cache holds about three
 * screens of ARGB_8888 pixels.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(Context context) {
        super(getCacheSize(context));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // At least 1, so that tiny pictures still count against the maximum.
        return Math.max(1, value.getByteCount() / 1024);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    /**
     * Bitmap stored under a key from getCachedKey, null when absent.
     */
    public Bitmap getCachedBitmap(String key) {
        return get(key);
    }

    /**
     * The key ImageLoader stores a picture under when it is requested with get(url, listener): no
     * maximum width or height, and the CENTER_INSIDE scale type. It must follow Volley's own
     * format ("#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType ordinal + url).
     */
    public String getCachedKey(String url) {
        return new StringBuilder(url.length() + 12)
                .append("#W").append(0)
                .append("#H").append(0)
                .append("#S").append(ImageView.ScaleType.CENTER_INSIDE.ordinal())
                .append(url)
                .toString();
    }

    /**
     * Three screens of 4 bytes per pixel, in kilobytes, at least 1.
     */
    private static int getCacheSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        long screenBytes = (long) displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
        return (int) Math.max(1, (screenBytes * 3) / 1024);
    }
}
