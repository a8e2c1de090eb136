/*
 * Immutable snapshot of the screen sizes for both orientations, the maximum memory and the screen
 * density, all fixed at construction.
 */
package fi.selbenix.maggio.reader.model.view;

/**
 * The screen and memory the reader lays issues out for.
 */
public class DisplayEnvironment {
    /**
     * Portrait and landscape sizes are stored separately, and nothing here checks that one is the
     * other swapped.
     */
    private final int mPortraitScreenWidth;
    private final int mPortraitScreenHeight;
    private final int mLandscapeScreenWidth;
    private final int mLandscapeScreenHeight;
    /**
     * Held as a long so that large memory values fit.
     */
    private final long mMaxMemory;
    private final int mDpi;

    public DisplayEnvironment(int portraitScreenWidth, int portraitScreenHeight, int landscapeScreenWidth,
                              int landscapeScreenHeight, long maxMemory, int dpi) {
        mPortraitScreenWidth = portraitScreenWidth;
        mPortraitScreenHeight = portraitScreenHeight;
        mLandscapeScreenWidth = landscapeScreenWidth;
        mLandscapeScreenHeight = landscapeScreenHeight;
        mMaxMemory = maxMemory;
        mDpi = dpi;
    }

    public int getPortraitScreenWidth() {
        return mPortraitScreenWidth;
    }

    public int getPortraitScreenHeight() {
        return mPortraitScreenHeight;
    }

    public int getLandscapeScreenWidth() {
        return mLandscapeScreenWidth;
    }

    public int getLandscapeScreenHeight() {
        return mLandscapeScreenHeight;
    }

    public long getMaxMemory() {
        return mMaxMemory;
    }
}
