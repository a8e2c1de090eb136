package fi.selbenix.maggio.library.catalog;

import android.net.Uri;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

import kotlin.jvm.internal.Intrinsics;

public final class MaggioIssueUriProvider {
    public final static MaggioIssueUriProvider INSTANCE = new MaggioIssueUriProvider();

    private MaggioIssueUriProvider() {}

    public final Uri uriForIssue(CatalogEntry issue) {
        Intrinsics.checkNotNullParameter(issue, "issue");
        // The URI is built from the guid alone, so two entries with the same guid map to the same
        // content URI.
        Uri modelUri = Uri.parse("content://issue/" + issue.getGuid());
        Intrinsics.checkNotNullExpressionValue(modelUri, "parse(\"content://issue/${issue.guid}\")");
        return modelUri;
    }
}
