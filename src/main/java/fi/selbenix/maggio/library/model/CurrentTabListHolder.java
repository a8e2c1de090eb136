package fi.selbenix.maggio.library.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores a reference to the [TabConfiguration] array map.
 */

public final class CurrentTabListHolder {
    /**
     * Tab configurations by key
     */
    private static Map<String, TabConfiguration[]> tabsConfiguration = new LinkedHashMap<String, TabConfiguration[]>();

    /**
     * All state is static; INSTANCE exists only so callers have an object to reference.
     */
    public static final CurrentTabListHolder INSTANCE = new CurrentTabListHolder();

    private CurrentTabListHolder() {
        // Private constructor prevents instantiation.
    }

    /**
     * Returns the live map, not a copy, so caller changes affect every reader. It starts empty and
     * keeps key insertion order.
     */
    public static final Map<String, TabConfiguration[]> getTabsConfiguration() {
        return tabsConfiguration;
    }

    public static final void setTabsConfiguration(Map<String, TabConfiguration[]> tabsConfiguration) {
        // Replaces the whole map, so the caller's instance is shared from then on.
        CurrentTabListHolder.tabsConfiguration = tabsConfiguration;
    }
}
