/*
 * Keeps the bitmaps Volley's ImageLoader passes to putBitmap in an LruCache keyed by the loader's
 * string; getBitmap reads them back, and the least recently used entries are dropped once the
 * summed sizes pass the limit.
 */
package com.ralsatix.coach.utils.volleyimagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley image cache kept in memory, sized to an eighth of the heap.
 */
public class ImageCacheUtil implements ImageLoader.ImageCache {

    private LruCache<String, Bitmap> mMemoryCache;

    public ImageCacheUtil() {
        // Budget in KB; a 256 MB heap limit gives 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in KB to match the budget, so a 1000×1000 ARGB_8888 bitmap counts as
                // 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return getBitmapFromMemoryCache(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        return mMemoryCache.get(key);
    }
}
