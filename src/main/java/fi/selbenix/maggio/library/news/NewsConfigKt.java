/*
 * Returns the access entitlements only for a version-1 access config; any other config gives an
 * empty list.
 */
package fi.selbenix.maggio.library.news;

import kotlin.collections.CollectionsKt;
import java.util.List;


public final class NewsConfigKt {
    public static final List<String> v1AccessEntitlements(NewsConfig config) {
        return config.getAccessConfig() instanceof NewsAccessConfig.Version1 ? ((NewsAccessConfig.Version1) config.getAccessConfig()).getAccessEntitlements() : CollectionsKt.emptyList();
    }
}
