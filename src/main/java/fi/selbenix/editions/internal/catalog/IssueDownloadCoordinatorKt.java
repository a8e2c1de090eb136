/*
 * Builds ContentValues describing an issue for download, either straight from a MaggioIssue or by
 * looking the issue up by UUID in the shared catalog from IssueCatalogHolder.
 */
package fi.selbenix.editions.internal.catalog;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public final class IssueDownloadCoordinatorKt {

    @NonNull
    public static ContentValues downloadValuesFromMaggioIssue(@NonNull MaggioIssue issue) {
        // One key per issue getter, nine in all, each holding the getter's value.
        ContentValues values = new ContentValues();
        values.put("package_version", issue.getPackageVersion());
        values.put("metadata_version", issue.getMetadataVersion());
        values.put("name", issue.getName());
        values.put("product_name", issue.getProductName());
        values.put("guid", issue.getGuid());
        values.put("is_available_free", issue.isAvailableFree());
        values.put("product_tag", issue.getProductTag());
        values.put("product", issue.getProduct());
        values.put("organization_tag", issue.getOrganizationTag());

        return values;
    }

    /**
     * Returns null both when the catalog has not been configured yet and when it has no issue for
     * the UUID, so callers cannot tell the two cases apart.
     */
    @Nullable
    public static ContentValues downloadValuesFromUUID(@NonNull UUID uuid) {
        IssueCatalog catalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
        if (catalog != null) {
            MaggioIssue issue = catalog.issue(uuid);
            if (issue != null) {
                return downloadValuesFromMaggioIssue(issue);
            }
        }

        return null;
    }
}
