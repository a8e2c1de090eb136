/*
 * Keeps one process-wide IssueCatalog in a static field that configure builds once from an issues
 * loader and an on-disk editions provider. getIssueCatalog returns null until then, so callers
 * must configure before reading.
 */
package fi.selbenix.editions.internal.catalog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.editions.internal.io.AllIssuesLoader;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;

/**
 * Holder for the {@link IssueCatalog}, which can be configured only once.
 */
public final class IssueCatalogHolder {

    public static final IssueCatalogHolder INSTANCE = new IssueCatalogHolder();

    @Nullable
    private static IssueCatalog issueCatalog;

    private IssueCatalogHolder() {
    }

    @NonNull
    public static IssueCatalog configure(@NonNull AllIssuesLoader allIssuesLoader, @NonNull OnDiskEditionsProvider onDiskEditionsProvider) {
        // A second configure call throws instead of replacing the catalog that earlier callers may
        // already hold.
        if (issueCatalog != null) {
            throw new IllegalStateException("class has been configured");
        }

        issueCatalog = new IssueCatalog(allIssuesLoader, onDiskEditionsProvider);

        return issueCatalog;
    }

    @Nullable
    public static IssueCatalog getIssueCatalog() {
        return issueCatalog;
    }
}
