/*
 * Derives an id from a URL through Helpers.sha256Hash, so equal URLs give equal ids.
 */
package fi.selbenix.editions.internal.provider;

import fi.selbenix.common.Helpers;

public final class EditionsListProviderKt {
    static final String urlToId(String url) {
        return Helpers.sha256Hash(url);
    }
}
