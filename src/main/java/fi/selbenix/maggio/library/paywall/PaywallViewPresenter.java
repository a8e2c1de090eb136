/*
 * Shows a paywall view only when needed, either for an edition with a completion callback or for a
 * catalog entry, each with string parameters.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.editions.Edition;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.editions.RequestCompletable;

import java.util.Map;

public interface PaywallViewPresenter {
    void showPaywallViewIfNeeded(Edition edition, Map<String, String> map, RequestCompletable requestCompletable);

    void showPaywallViewIfNeeded(CatalogEntry catalogEntry, Map<String, String> map);
}
