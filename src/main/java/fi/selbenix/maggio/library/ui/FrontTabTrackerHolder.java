/*
 * Process-wide registry of FrontTabTracker objects keyed by string and kept in insertion order.
 * The map lives in a static field, so the instance accessors and direct field access share one
 * map, and the setter replaces it for every user.
 */
package fi.selbenix.maggio.library.ui;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FrontTabTrackerHolder
{
    public static final FrontTabTrackerHolder INSTANCE = new FrontTabTrackerHolder();

    public static Map<String, FrontTabTracker> frontTabTrackers = new LinkedHashMap<>();

    private FrontTabTrackerHolder()
    {
    }

    public final Map<String, FrontTabTracker> getFrontTabTrackers()
    {
        return frontTabTrackers;
    }

    public final void setFrontTabTrackers(Map<String, FrontTabTracker> frontTabTrackers)
    {
        FrontTabTrackerHolder.frontTabTrackers = frontTabTrackers;
    }
}
