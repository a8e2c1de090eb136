/*
 * Reports downloads that ended with an HTTP status of 404 or above to RichieErrorReporting, unless
 * UrlDownloadQueueSettings has error reporting disabled. The report title carries a shortened URL
 * built by truncatedUrl, and the full URL goes into the details map.
 */
package fi.selbenix.common.urldownload;

import android.net.Uri;

import fi.selbenix.common.utils.RichieErrorReporting;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadErrorReporting {
    public static final DownloadErrorReporting INSTANCE = new DownloadErrorReporting();

    private DownloadErrorReporting() {
    }

    // Keeps scheme, authority and at most the first three path segments
    private final String truncatedUrl(URL url) {
        try {
            Uri parse = Uri.parse(url.toString());
            Uri.Builder builder = new Uri.Builder().scheme(url.getProtocol()).authority(url.getAuthority());
            String str = "";
            int i = 0;
            for (String str2 : parse.getPathSegments()) {
                if (i == 0) {
                    str = str + str2;
                } else {
                    str = str + '/' + str2;
                }
                i++;
                if (i >= 3) {
                    break;
                }
            }
            builder.path(str);
            return builder.build().toString();
        } catch (Exception e) {
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return null;
        }
    }

    public final void sendErrorReportIfNeeded(URLDownload download) {
        Intrinsics.checkNotNullParameter(download, "download");
        // Statuses below 404, such as 301 or 403, are not reported; 404 and every higher code,
        // including 5xx, are.
        if (download.getHttpStatusCode() < 404 || UrlDownloadQueueSettings.INSTANCE.isErrorReportingDisabled()) {
            return;
        }
        URL url = download.getURL();
        Intrinsics.checkNotNullExpressionValue(url, "download.url");
        String truncatedUrl = truncatedUrl(url);
        if (truncatedUrl != null) {
            Map map = new LinkedHashMap<>();
            String url2 = url.toString();
            Intrinsics.checkNotNullExpressionValue(url2, "url.toString()");
            map.put("URL", url2);
            RichieErrorReporting richieErrorReporting = RichieErrorReporting.INSTANCE;
            richieErrorReporting.sendErrorReport("HTTP status code " + download.getHttpStatusCode() + " for URL: " + truncatedUrl, "Error details", map);
        }
    }
}
