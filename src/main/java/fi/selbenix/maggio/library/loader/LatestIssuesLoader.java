/*
 * Builds a list of the newest issue for each product from the shared issue catalog and hands it to
 * a listener. Product tags come from the constructor array or, when that is null, from every tag
 * the catalog lists. Each tag's latest issue is looked up and missing ones are dropped. An
 * optional organization tag then filters the rest. resume registers a catalog listener so each
 * catalog update reruns refresh, pause removes it, and refresh does nothing until setListener has
 * supplied a listener.
 */
package fi.selbenix.maggio.library.loader;

import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.MaggioIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LatestIssuesLoader
implements IssueLoader {
    private final String[] products;
    private final String organizationTag;
    /**
     * Fetched from the holder once, at construction. When null, refresh reports an empty list.
     */
    private final IssueCatalog issueCatalog;
    private IssueLoaderListener listener;
    /**
     * Registered only between resume and pause. Issue information updates are ignored; only
     * catalog updates rebuild the list.
     */
    private final IssueCatalog.Listener issueCatalogListener = new IssueCatalog.Listener() {
        @Override
        public void onCatalogUpdated() {
            LatestIssuesLoader.this.refresh();
        }

        @Override
        public void onIssuesInformationUpdated() {
        }
    };

    public LatestIssuesLoader(String[] products, String organizationTag) {
        this.products = products;
        this.organizationTag = organizationTag;
        this.issueCatalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
    }

    @Override
    public void pause() {
        IssueCatalog issueCatalog = this.issueCatalog;
        if (issueCatalog != null) {
            issueCatalog.removeListener(this.issueCatalogListener);
        }
    }

    @Override
    public void refresh() {
        List<String> list;
        IssueLoaderListener issueLoadedListener = this.listener;
        if (issueLoadedListener == null) {
            return;
        }
        if (this.issueCatalog == null) {
            issueLoadedListener.onIssuesLoaded(this, new ArrayList<CatalogEntry>());
            return;
        }
        if (this.products != null) {
            String[] products = this.products;
            // The list wraps a copy, so it never writes through to the products field.
            list = Arrays.asList(Arrays.copyOf(products, products.length));
        } else {
            list = this.issueCatalog.allProductTags();
        }
        ArrayList<MaggioIssue> arrayList = new ArrayList<>();
        for (String productTag : list) {
            MaggioIssue issue = this.issueCatalog.latestIssueForProductTag(productTag);
            // Products without a latest issue are skipped, so the result can be shorter than the
            // tag list.
            if (issue == null) continue;
            arrayList.add(issue);
        }
        List<MaggioIssue> list2 = arrayList;
        String organizationTag = this.organizationTag;
        if (organizationTag != null) {
            ArrayList<MaggioIssue> arrayList2 = new ArrayList<>();
            for (MaggioIssue issue : arrayList) {
                // Null-safe equality, so issues with a null organization tag are dropped whenever
                // a filter is set.
                if (!Intrinsics.areEqual(organizationTag, issue.getOrganizationTag())) continue;
                arrayList2.add(issue);
            }
            list2 = arrayList2;
        }
        // An empty result is still delivered, as a new list of catalog entries.
        issueLoadedListener.onIssuesLoaded(this, new ArrayList<CatalogEntry>(list2));
    }

    @Override
    public void resume() {
        IssueCatalog issueCatalog = this.issueCatalog;
        if (issueCatalog != null) {
            issueCatalog.addListener(this.issueCatalogListener);
        }
    }

    @Override
    public void setListener(IssueLoaderListener issueLoaderListener) {
        this.listener = issueLoaderListener;
    }
}
