/*
 * Four sizing modes for the latest editions view, named by width and height.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions;

public enum LatestEditionsViewLayoutMode {
    FILL_WIDTH,
    REDUCED_HEIGHT,
    FILL_WIDTH_EXTRA_HEIGHT,
    LESS_REDUCED_HEIGHT,
}
