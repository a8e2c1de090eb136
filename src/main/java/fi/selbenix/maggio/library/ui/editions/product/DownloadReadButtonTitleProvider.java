/*
 * Chooses the label for an edition's action button. The read title is used when an edition with
 * the same id is among the downloaded editions, and the download title otherwise. The string is
 * looked up through the LocaleContext. The downloaded list is queried again on every call, so the
 * label reflects the current download state.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import fi.selbenix.editions.DownloadedEdition;
import fi.selbenix.editions.DownloadedEditionsProvider;
import fi.selbenix.editions.Edition;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.standalone.R;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadReadButtonTitleProvider {
    private final DownloadedEditionsProvider downloadedEditionsProvider;
    private final LocaleContext localeContext;

    public DownloadReadButtonTitleProvider(LocaleContext localeContext, DownloadedEditionsProvider downloadedEditionsProvider) {
        Intrinsics.checkNotNullParameter(localeContext, "localeContext");
        Intrinsics.checkNotNullParameter(downloadedEditionsProvider, "downloadedEditionsProvider");
        this.localeContext = localeContext;
        this.downloadedEditionsProvider = downloadedEditionsProvider;
    }

    public final String buttonTitleForProduct(Edition edition) {
        DownloadedEdition downloadedEdition;
        Intrinsics.checkNotNullParameter(edition, "edition");

        // Linear scan that stops at the first match. Ids are compared with Intrinsics.areEqual,
        // which also treats two null ids as equal. An empty list leaves downloadedEdition null, so
        // the result is the download title.
        Iterator<DownloadedEdition> it = downloadedEditionsProvider.downloadedEditions().iterator();
        while (true) {
            if (!it.hasNext()) {
                downloadedEdition = null;
                break;
            } else {
                downloadedEdition = it.next();
                if (Intrinsics.areEqual(downloadedEdition.getId(), edition.getId())) {
                    break;
                }
            }
        }

        String string;
        if (downloadedEdition != null) {
            string = localeContext.getString(R.string.ui_read_issue_button_title);
        } else {
            string = localeContext.getString(R.string.ui_download_issue_button_title);
        }

        return string;
    }
}
