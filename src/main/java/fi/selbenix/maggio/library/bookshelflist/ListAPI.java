/*
 * Builds authenticated URLDownloadRequest objects for a list service rooted at baseUrl: PUT adds
 * an item with optional properties, DELETE removes it, and GET fetches everything. Item URLs are
 * the parsed base URI with listId and itemId appended as path segments. Every request carries the
 * Authorization header from headers(), so a missing token makes each builder fail. Checked
 * failures, such as a malformed URL or missing authentication, escape unchecked through
 * sneakyThrow.
 */
package fi.selbenix.maggio.library.bookshelflist;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import android.net.Uri;

import com.google.gson.Gson;

import fi.selbenix.common.rx.URLDownloadRequest;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.entitlements.JwtProvider;
import fi.selbenix.maggio.library.entitlements.JWT;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import kotlin.Pair;
import kotlin.text.Charsets;

public final class ListAPI {

    private final String baseUrl;
    private final Gson gson;
    private final JwtProvider tokenProvider;

    private final Uri uri;

    public ListAPI(final String baseUrl, final Gson gson, final JwtProvider tokenProvider) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(gson, "gson");
        this.baseUrl = baseUrl;
        this.gson = gson;
        this.tokenProvider = tokenProvider;
        this.uri = Uri.parse(baseUrl);
    }

    /**
     * Produces a single Bearer Authorization header. It throws AuthenticationNotFoundException
     * when there is no token provider, when the provider returns no JWT, or when the decoded token
     * has no sub claim. The header value comes from the decoded JWT object's getJwt rather than
     * from the raw string.
     */
    private Map<String, String> headers() throws AuthenticationNotFoundException {
        JwtProvider provider = tokenProvider;
        if (provider != null) {
            final String jwt = provider.getJwt();

            if (jwt != null) {
                JWT decoded = new JWT(jwt);
                final String userId = decoded.getSub();
                if (userId != null) {
                    return MapsKt.mapOf(new Pair("Authorization", "Bearer " + decoded.getJwt()));
                }
            }
        }
        throw new AuthenticationNotFoundException();
    }

    public final URLDownloadRequest addRequest(final String listId, final String itemId, final Map<String, ?> content) {
        try {
            Intrinsics.checkNotNullParameter(listId, "listId");
            Intrinsics.checkNotNullParameter(itemId, "itemId");
            Intrinsics.checkNotNullParameter(content, "content");
            // For listId "a" and itemId "b" on a base path /lists, the two segments give
            // /lists/a/b. appendPath encodes each segment, so an id containing a slash stays one
            // segment.
            final Uri.Builder builder = this.uri.buildUpon();
            builder.appendPath(listId);
            builder.appendPath(itemId);
            final String urlString = builder.build().toString();
            Intrinsics.checkNotNullExpressionValue(urlString, "uri.buildUpon().apply {\n\u2026ld()\n        }.toString()");
            byte[] body = null;
            // An empty content map sends no body and no content type. Otherwise the body is
            // {"properties": content} as UTF-8 JSON; for example, {"read":true} becomes
            // {"properties":{"read":true}}.
            final ContentType contentType = (content.isEmpty() ^ true) ? ContentType.JSON : null;
            final Map<String, Map<String, ?>> requestMap = MapsKt.mapOf(new Pair("properties", content));
            if (!content.isEmpty()) {
                final String bodyJson = this.gson.toJson(requestMap);
                Intrinsics.checkNotNullExpressionValue(bodyJson, "this.gson.toJson(properties)");
                final Charset charset = Charsets.UTF_8;
                body = bodyJson.getBytes(charset);
                Intrinsics.checkNotNullExpressionValue(body, "this as java.lang.String).getBytes(charset)");
            }

            // headers() is evaluated here, after the URL and body are built, so an authentication
            // failure discards that work and surfaces through the catch below.
            return new URLDownloadRequest(new URL(urlString), URLDownload.RequestMethod.PUT, headers(),
                    null, false, contentType, body);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final URLDownloadRequest deleteRequest(final String listId, final String itemId) {
        try {
            Intrinsics.checkNotNullParameter(listId, "listId");
            Intrinsics.checkNotNullParameter(itemId, "itemId");
            final Uri.Builder builder = this.uri.buildUpon();
            builder.appendPath(listId);
            builder.appendPath(itemId);
            final String urlString = builder.build().toString();
            Intrinsics.checkNotNullExpressionValue(urlString, "uri.buildUpon().apply {\n\u2026ld()\n        }.toString()");

            return new URLDownloadRequest(new URL(urlString), URLDownload.RequestMethod.DELETE, headers(),
                    null, false, (ContentType) null, (byte[]) null);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Uses the baseUrl string directly, with no path segments, the same auth header and no body.
     */
    public final URLDownloadRequest getAllRequest() {
        try {
            return new URLDownloadRequest(new URL(this.baseUrl), URLDownload.RequestMethod.GET, headers(),
                    null, false, (ContentType) null, (byte[]) null);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
