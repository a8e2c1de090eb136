package fi.selbenix.ads;

/** A drawn layer of a native ad. */
interface NativeContentLayer {
    /**
     * Releases what the layer holds for drawing.
     */
    void dispose();
}
