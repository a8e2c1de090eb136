package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by key, the least recently used dropped first once the byte budget is reached.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> mMemoryCache;

    public ImageCache(int maxSizeBytes) {
        // LruCache rejects a maximum of zero or less, so the budget is at least one byte.
        mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, maxSizeBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Bytes actually allocated, so the budget counts memory rather than entries.
                return bitmap.getAllocationByteCount();
            }
        };
    }

    public Bitmap getBitmap(String key) {
        return mMemoryCache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }
}
