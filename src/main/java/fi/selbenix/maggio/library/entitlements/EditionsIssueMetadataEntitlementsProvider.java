/*
 * Issue access provider whose answer is fixed when it is built. A non-null metadata code makes
 * non-free issues UNKNOWN, and a null code makes them NO_ACCESS. Free issues always report
 * HAS_ACCESS. Product and all-content queries always report NO_ACCESS. The source identifier is
 * NONE. Listener registration only null-checks its argument, and no listener is stored.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.entitlements.EntitlementsSource;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;

import kotlin.jvm.internal.Intrinsics;

public final class EditionsIssueMetadataEntitlementsProvider implements IssueAccessInformationProvider {
    private final IssueAccess issueAccess;

    public EditionsIssueMetadataEntitlementsProvider(String metadataCode) {
        IssueAccess it = IssueAccess.UNKNOWN;
        // The code's value is never inspected; only whether it is null matters.
        this.issueAccess = metadataCode != null ? it : IssueAccess.NO_ACCESS;
    }

    @Override
    public void addAccessInformationUpdatesListener(Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
    }

    @Override
    public void removeAccessInformationUpdatesListener(Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
    }

    @Override
    public EntitlementsSource getIdentifier() {
        return EntitlementsSource.NONE;
    }

    @Override
    public IssueAccess accessToProduct(String productTag) {
        Intrinsics.checkNotNullParameter(productTag, "productTag");
        return IssueAccess.NO_ACCESS;
    }

    @Override
    public IssueAccess accessToIssue(CatalogEntry catalogEntry) {
        Intrinsics.checkNotNullParameter(catalogEntry, "catalogEntry");
        // The free flag is checked first, so a free issue is accessible even when the stored
        // access is NO_ACCESS.
        return catalogEntry.isAvailableFree() ? IssueAccess.HAS_ACCESS : this.issueAccess;
    }

    @Override
    public IssueAccess accessToEverything() {
        return IssueAccess.NO_ACCESS;
    }
}
