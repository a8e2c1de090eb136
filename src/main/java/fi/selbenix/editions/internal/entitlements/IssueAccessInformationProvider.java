package fi.selbenix.editions.internal.entitlements;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

public interface IssueAccessInformationProvider {

    @NonNull
    EntitlementsSource getIdentifier();

    /**
     * Returns the access value this provider reports for unrestricted access.
     */
    IssueAccess accessToEverything();

    /**
     * Listeners are told when access information changes or fails to update.
     */
    void addAccessInformationUpdatesListener(@NonNull Listener listener);

    void removeAccessInformationUpdatesListener(@NonNull IssueAccessInformationProvider.Listener listener);

    /**
     * Returns whether or not the current user has access to an issue based on information from this provider.
     */
    @NonNull
    IssueAccess accessToIssue(@NonNull CatalogEntry entry);

    /**
     * Returns whether or not the current user has access to the specified product.
     */
    @NonNull
    IssueAccess accessToProduct(@NonNull String identifier);

    /**
     * Used to notify of updates in entitlements.
     */
    interface Listener {

        /**
         * Called if entitlement state changes for listeners of a provider.
         */
        void issueAccessInformationProviderDidUpdateAccessInformation(@NonNull IssueAccessInformationProvider provider);

        /**
         * Called if entitlement state could not be updated to listeners of a provider.
         */
        void issueAccessInformationUpdateDidFailWithError(@NonNull IssueAccessInformationProvider provider,
                                                          @NonNull Throwable error);
    }
}
