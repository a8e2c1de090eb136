package fi.selbenix.maggio.reader.cache;

import fi.selbenix.maggio.reader.MaggioGlobals;

/**
 * Holds the reader's image caches by type (1 = page images, 2 = thumbnails). They share a budget
 * of a quarter of the heap, an eighth on low-memory devices; each gets its fraction of it.
 */
public class ImageCacheManager {
    public static final int TYPE_PAGES = 1;
    public static final int TYPE_THUMBNAILS = 2;

    private final ImageCache[] mCaches;

    public ImageCacheManager(int cacheCount) {
        mCaches = new ImageCache[cacheCount];
    }

    /**
     * @param type     1 to the cache count given to the constructor
     * @param fraction part of the shared budget, 0 to 1
     */
    public void setUpCache(int type, float fraction) {
        // Types are one-based; slot type - 1 holds the cache.
        if (type < 1 || type > mCaches.length) {
            throw new IllegalArgumentException("Invalid cache type " + type);
        }
        // Example: a 256 MB heap on a normal device gives a 64 MB budget, and fraction 0.5 gives a
        // 32 MB cache. Setting a type up again replaces its cache and its bitmaps.
        long budget = Runtime.getRuntime().maxMemory() / (MaggioGlobals.CANVAS.isLowMemoryDevice() ? 8 : 4);
        mCaches[type - 1] = new ImageCache((int) Math.min(Integer.MAX_VALUE, (long) (budget * fraction)));
    }

    /**
     * Null for a type that was not set up.
     */
    public ImageCache getCache(int type) {
        if (type < 1 || type > mCaches.length) {
            return null;
        }
        return mCaches[type - 1];
    }
}
