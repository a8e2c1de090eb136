package fi.selbenix.common;

/**
 * A page or screen orientation; INVALID when none is set.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE,
    /**
     * AnalyticsUtils returns INVALID when there is no display; it is reported as "unknown".
     */
    INVALID
}
