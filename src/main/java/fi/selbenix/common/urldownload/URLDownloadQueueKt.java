/*
 * Supplies the default UrlDownloadFactory, whose methods build either a file-backed or an
 * in-memory URLDownload, both delivering callbacks through UiThreadExecutor.INSTANCE.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.interfaces.UrlDownloadFactory;

import java.io.File;
import java.net.URL;

import kotlin.jvm.internal.Intrinsics;

public final class URLDownloadQueueKt {
    static final UrlDownloadFactory defaultUrlDownloadFactory() {
        return new UrlDownloadFactory() {
            @Override
            public URLDownload downloadToFile(URL url, File destinationFile) {
                // Both arguments are null-checked before construction, so a null fails here
                // instead of inside URLDownload.
                Intrinsics.checkNotNullParameter(url, "url");
                Intrinsics.checkNotNullParameter(destinationFile, "destinationFile");
                return new URLDownload(url, destinationFile);
            }

            @Override
            public URLDownload downloadToMemory(URL url) {
                Intrinsics.checkNotNullParameter(url, "url");
                return new URLDownload(url);
            }
        };
    }
}
