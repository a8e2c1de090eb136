package fi.selbenix.ads;

import android.graphics.Point;

/**
 * A link of a native ad. Its config gives only the URL, so it covers the whole ad.
 */
class NativeLinkLayer {
    private final String mUrl;

    public NativeLinkLayer(String url) {
        mUrl = url;
    }

    /**
     * Always true: with no bounds in the config, every point hits the link.
     */
    public boolean pointIntersects(Point point) {
        return true;
    }

    public String getURL() {
        return mUrl;
    }
}
