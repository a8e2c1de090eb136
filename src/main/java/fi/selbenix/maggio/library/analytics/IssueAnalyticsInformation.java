/*
 * Holds a snapshot of the six issue fields used to tag analytics events, filled either from a
 * stored ContentValues row or from a catalog entry. Both constructors fill the same fields, and no
 * setters change them afterwards.
 */
package fi.selbenix.maggio.library.analytics;

import android.content.ContentValues;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

public final class IssueAnalyticsInformation {
    private String issueUuid;
    private String name;
    private String organizationTag;
    private String product;
    private String productName;
    private String productTag;

    public IssueAnalyticsInformation(ContentValues contentValues) {
        // ContentValues.getAsString returns null for a missing key, so an absent column leaves
        // that field null instead of failing.
        this.name = contentValues.getAsString("name");
        this.productTag = contentValues.getAsString("product_tag");
        this.productName = contentValues.getAsString("product_name");
        this.product = contentValues.getAsString("product");
        // The guid column, like the catalog guid, fills issueUuid, which events report as
        // IssueGuid.
        this.issueUuid = contentValues.getAsString("guid");
        this.organizationTag = contentValues.getAsString("organization_tag");
    }

    public IssueAnalyticsInformation(CatalogEntry catalogEntry) {
        this.name = catalogEntry.getName();
        this.productTag = catalogEntry.getProductTag();
        this.productName = catalogEntry.getProductName();
        this.product = catalogEntry.getProduct();
        this.issueUuid = catalogEntry.getGuid();
        this.organizationTag = catalogEntry.getOrganizationTag();
    }

    public final String getIssueUuid() {
        return this.issueUuid;
    }

    public final String getName() {
        return this.name;
    }

    public final String getOrganizationTag() {
        return this.organizationTag;
    }

    public final String getProduct() {
        return this.product;
    }

    public final String getProductName() {
        return this.productName;
    }

    public final String getProductTag() {
        return this.productTag;
    }
}
