/*
 * Looks up the positions of eleven edition columns by name once per cursor, so rows can be read by
 * index without repeated name lookups. readEdition in PaginatorImplKt reads rows through these
 * getters. Cursor.getColumnIndex returns -1 for a column the cursor lacks, and isValid reports
 * whether any lookup came back -1. Reading a row with a -1 index would fail.
 */
package fi.selbenix.editions.internal.provider;

import android.database.Cursor;

import kotlin.collections.CollectionsKt;

public final class ColumnIndexes {
    private final int idIndex;
    private final int publishedAtIndex;
    private final int nameIndex;
    private final int descriptionIndex;
    private final int productNameIndex;
    private final int organizationTagIndex;
    private final int productTagIndex;
    private final int isAvailableFreeIndex;
    private final int masterCoverJsonIndex;
    private final int metadataVersionIndex;
    private final int packageVersionIndex;

    public ColumnIndexes(Cursor cursor) {
        // The id column is named uuid; readEdition parses its text with UUID.fromString.
        idIndex = cursor.getColumnIndex("uuid");
        publishedAtIndex = cursor.getColumnIndex("published_at");
        nameIndex = cursor.getColumnIndex("name");
        descriptionIndex = cursor.getColumnIndex("description");
        productNameIndex = cursor.getColumnIndex("product_name");
        // The organization tag comes from the org_tag column; readEdition later uses it to qualify
        // the product tag.
        organizationTagIndex = cursor.getColumnIndex("org_tag");
        productTagIndex = cursor.getColumnIndex("product_tag");
        isAvailableFreeIndex = cursor.getColumnIndex("is_available_free");
        // This column holds cover JSON text with width, height and url, not plain values.
        masterCoverJsonIndex = cursor.getColumnIndex("master_cover_json");
        metadataVersionIndex = cursor.getColumnIndex("metadata_version");
        packageVersionIndex = cursor.getColumnIndex("package_version");
    }

    public final int getIdIndex() {
        return idIndex;
    }

    public final int getPublishedAtIndex() {
        return publishedAtIndex;
    }

    public final int getNameIndex() {
        return nameIndex;
    }

    public final int getDescriptionIndex() {
        return descriptionIndex;
    }

    public final int getProductNameIndex() {
        return productNameIndex;
    }

    public final int getOrganizationTagIndex() {
        return organizationTagIndex;
    }

    public final int getProductTagIndex() {
        return productTagIndex;
    }

    public final int isAvailableFreeIndex() {
        return isAvailableFreeIndex;
    }

    public final int getMasterCoverJsonIndex() {
        return masterCoverJsonIndex;
    }

    public final int getMetadataVersionIndex() {
        return metadataVersionIndex;
    }

    public final int getPackageVersionIndex() {
        return packageVersionIndex;
    }

    // Valid only when every expected column exists in the cursor
    public final boolean isValid() {
        // Boxes all eleven indexes into a list and checks for -1; for example, a cursor lacking
        // master_cover_json gives masterCoverJsonIndex -1, so this returns false.
        return !CollectionsKt.listOf(new Integer[]{idIndex, publishedAtIndex, nameIndex, descriptionIndex,
                productNameIndex, organizationTagIndex, productTagIndex, isAvailableFreeIndex,
                masterCoverJsonIndex, metadataVersionIndex, packageVersionIndex}).contains(-1);
    }
}
