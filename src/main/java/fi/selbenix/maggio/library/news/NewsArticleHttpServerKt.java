/*
 * Picks a MIME type for a URL from its file extension, using the platform map first and a few
 * fixed fallbacks after it.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import android.webkit.MimeTypeMap;

import java.util.Locale;


public final class NewsArticleHttpServerKt {
    public static final String mimeType(String url, MimeTypeMap mimeTypeMap) {
        String mimeType;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            // Lowercasing with Locale.ROOT keeps the result the same whatever the device locale,
            // so "JS" always becomes "js".
            String lowercaseExtension = extension.toLowerCase(Locale.ROOT);
            String typeFromExtension = mimeTypeMap.getMimeTypeFromExtension(lowercaseExtension);
            if (typeFromExtension != null) {
                mimeType = typeFromExtension;
            } else if (Intrinsics.areEqual(lowercaseExtension, "js")) {
                mimeType = "application/javascript";
            } else if (!Intrinsics.areEqual(lowercaseExtension, "ttf") && !Intrinsics.areEqual(lowercaseExtension, "otf")) {
                mimeType = "application/octet-stream";
            } else {
                mimeType = "application/font-sfnt";
            }
        } else {
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }
}
