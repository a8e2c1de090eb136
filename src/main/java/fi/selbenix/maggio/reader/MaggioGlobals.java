package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.util.DisplayResolution;

/**
 * What the reader knows about the device it draws on, set once when Maggio is configured.
 */
public enum MaggioGlobals {
    CANVAS;

    /**
     * Volatile so the values set on one thread are seen by others; ImageCacheManager reads the
     * low-memory flag when it sets up a cache.
     */
    private volatile boolean mLowMemoryDevice;
    private volatile DisplayResolution mDisplayResolution;

    public void setDeviceInfo(boolean lowMemoryDevice, DisplayResolution displayResolution) {
        mLowMemoryDevice = lowMemoryDevice;
        mDisplayResolution = displayResolution;
    }

    public boolean isLowMemoryDevice() {
        return mLowMemoryDevice;
    }

    /**
     * Null until Maggio is configured.
     */
    public DisplayResolution getDisplayResolution() {
        return mDisplayResolution;
    }
}
