/*
 * Merges several access providers into one by asking them in list order and stopping at the first
 * decisive answer. The constructor registers this object as a listener on every provider. It then
 * re-broadcasts each provider's update or failure to its own listeners, passing itself as the
 * source instead of the original provider, so those listeners see a single merged provider. Full
 * and per-product access are granted when any provider grants them and denied otherwise. Per-issue
 * access can also come back as unknown.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.entitlements.EntitlementsSource;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class MultiEntitlementsProvider implements IssueAccessInformationProvider, IssueAccessInformationProvider.Listener {

    private final List<IssueAccessInformationProvider> entitlementsProviders;
    /**
     * Subscribers of the merged provider, kept free of duplicates by
     * addAccessInformationUpdatesListener.
     */
    private final List<Listener> listeners;

    public MultiEntitlementsProvider(@NotNull List<? extends IssueAccessInformationProvider> entitlementsProviders) {
        Intrinsics.checkNotNullParameter(entitlementsProviders, "entitlementsProviders");
        // The caller's list is kept by reference, not copied. Later changes to it alter which
        // providers are asked, but only providers present now get this object as a listener.
        this.entitlementsProviders = (List<IssueAccessInformationProvider>) entitlementsProviders;
        this.listeners = new ArrayList<>();

        Iterator<? extends IssueAccessInformationProvider> iterator = entitlementsProviders.iterator();
        while (iterator.hasNext()) {
            IssueAccessInformationProvider element = iterator.next();
            // Registering on every provider is what lets any single provider's update reach this
            // object's own listeners.
            element.addAccessInformationUpdatesListener((IssueAccessInformationProvider.Listener) this);
        }
    }

    @NotNull
    public IssueAccess accessToEverything() {
        // next stays null unless some provider reports HAS_ACCESS. So UNKNOWN from every provider
        // still gives NO_ACCESS, and so does an empty provider list.
        Object next = null;
        Iterator<IssueAccessInformationProvider> iterator = this.entitlementsProviders.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Object element = iterator.next();
                IssueAccessInformationProvider it = (IssueAccessInformationProvider)element;
                if (it.accessToEverything() == IssueAccess.HAS_ACCESS) {
                    next = element;
                    break;
                }
            } else {
                break;
            }
        }

        return (IssueAccessInformationProvider) next != null ? IssueAccess.HAS_ACCESS : IssueAccess.NO_ACCESS;
    }

    @NotNull
    public IssueAccess accessToIssue(@NotNull CatalogEntry catalogEntry) {
        Intrinsics.checkNotNullParameter(catalogEntry, "catalogEntry");
        // First pass: any provider reporting HAS_ACCESS settles the answer.
        Object next = null;
        Iterator<IssueAccessInformationProvider> iterator = this.entitlementsProviders.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Object element = iterator.next();
                IssueAccessInformationProvider it = (IssueAccessInformationProvider)element;
                if (it.accessToIssue(catalogEntry) == IssueAccess.HAS_ACCESS) {
                    next = element;
                    break;
                }
            } else {
                next = null;
                break;
            }
        }

        if ((next) != null) {
            return IssueAccess.HAS_ACCESS;
        }
        else {
            // Second pass: the providers are asked again, so a provider's accessToIssue can run
            // twice for one query. For example, answers NO_ACCESS and UNKNOWN give UNKNOWN,
            // NO_ACCESS and NO_ACCESS give NO_ACCESS, and UNKNOWN then HAS_ACCESS already returned
            // HAS_ACCESS in the first pass.
            next = null;
            Iterator<IssueAccessInformationProvider> i = this.entitlementsProviders.iterator();
            while (true) {
                if (i.hasNext()) {
                    Object element1 = i.next();
                    IssueAccessInformationProvider it = (IssueAccessInformationProvider)element1;
                    if (it.accessToIssue(catalogEntry) == IssueAccess.UNKNOWN) {
                        next = element1;
                        break;
                    }
                } else {
                    break;
                }
            }
            return ((IssueAccessInformationProvider) next != null ? IssueAccess.UNKNOWN : IssueAccess.NO_ACCESS);
        }
    }

    @NotNull
    public IssueAccess accessToProduct(@NotNull String productTag) {
        Intrinsics.checkNotNullParameter(productTag, "productTag");
        // As with full access, an UNKNOWN answer counts as no access here.
        Object next = null;

        Iterator<IssueAccessInformationProvider> iterator = this.entitlementsProviders.iterator();

        while (true) {
            if (iterator.hasNext()) {
                Object element = iterator.next();
                IssueAccessInformationProvider it = (IssueAccessInformationProvider)element;
                if (it.accessToProduct(productTag) == IssueAccess.HAS_ACCESS) {
                    next = element;
                    break;
                }
            } else {
                break;
            }
        }

        return (IssueAccessInformationProvider)next != null ? IssueAccess.HAS_ACCESS : IssueAccess.NO_ACCESS;
    }

    public void addAccessInformationUpdatesListener(@NotNull Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");

        // A listener added twice is stored once, so it is notified once per event.
        if (!this.listeners.contains(listener))
            this.listeners.add(listener);

    }

    @NotNull
    public EntitlementsSource getIdentifier() {
        // Reports the source of the first provider, in list order, that has full access. Returns
        // NONE when no provider has full access, even if some provider grants access to single
        // issues or products.
        Iterable providers = (Iterable)this.entitlementsProviders;

        for (Object element : providers) {
            IssueAccessInformationProvider it = (IssueAccessInformationProvider)element;
            if (it.accessToEverything() == IssueAccess.HAS_ACCESS) {
                return it.getIdentifier();
            }
        }

        return EntitlementsSource.NONE;
    }

    public void issueAccessInformationProviderDidUpdateAccessInformation(@NotNull IssueAccessInformationProvider issueAccessInformationProvider) {
        Intrinsics.checkNotNullParameter(issueAccessInformationProvider, "issueAccessInformationProvider");

        // Loops over a snapshot from toList, so a listener may add or remove listeners during the
        // callback without disturbing the loop. Which provider changed is not passed on.
        for (Listener listener : CollectionsKt.toList(this.listeners)) {
            listener.issueAccessInformationProviderDidUpdateAccessInformation(this);
        }

    }

    public void issueAccessInformationUpdateDidFailWithError(@NotNull IssueAccessInformationProvider issueAccessInformationProvider, @NotNull Throwable e) {
        Intrinsics.checkNotNullParameter(issueAccessInformationProvider, "issueAccessInformationProvider");
        Intrinsics.checkNotNullParameter(e, "e");
        // Uses the same snapshot. A failure from any one provider is forwarded at once, even when
        // other providers could still answer.
        for (Listener listener : (Iterable<Listener>)CollectionsKt.toList(this.listeners)) {
            listener.issueAccessInformationUpdateDidFailWithError((IssueAccessInformationProvider)this, e);
        }
    }

    public void removeAccessInformationUpdatesListener(@NotNull Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listeners.remove(listener);
    }
}
