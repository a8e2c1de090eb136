/*
 * Static helpers that set request metadata on a URLDownload: the content type and the Accept
 * header both come from a ContentType's type name, and If-None-Match takes a raw entity tag.
 */
package fi.selbenix.common.urldownload;

import kotlin.jvm.internal.Intrinsics;

public final class URLDownloadExtensionsKt {
    public static final void setContentType(URLDownload $this$contentType, ContentType contentType) {
        Intrinsics.checkNotNullParameter($this$contentType, "<this>");
        Intrinsics.checkNotNullParameter(contentType, "contentType");
        $this$contentType.setContentType(contentType.getTypeName());
    }

    public static final void setAccept(URLDownload $this$accept, ContentType contentType) {
        Intrinsics.checkNotNullParameter($this$accept, "<this>");
        Intrinsics.checkNotNullParameter(contentType, "contentType");
        $this$accept.setRequestHeader("Accept", contentType.getTypeName());
    }

    public static final void setIfNoneMatch(URLDownload $this$ifNoneMatch, String eTag) {
        Intrinsics.checkNotNullParameter($this$ifNoneMatch, "<this>");
        // eTag gets no null check, and setRequestHeader removes the header when the value is null,
        // so passing null clears any earlier If-None-Match.
        $this$ifNoneMatch.setRequestHeader("If-None-Match", eTag);
    }
}
