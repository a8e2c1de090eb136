package fi.selbenix.maggio.library.news;

import java.util.List;

import kotlin.collections.EmptyList;

public final class NewsConfigKt {
    /**
     * Entitlements exist only for the Version1 access config; any other version gives an empty
     * list.
     */
    public static final List<String> v1AccessEntitlements(NewsConfig config) {
        return config.getAccessConfig() instanceof NewsAccessConfig.Version1 ? ((NewsAccessConfig.Version1) config.getAccessConfig()).getAccessEntitlements() : EmptyList.INSTANCE;
    }
}
