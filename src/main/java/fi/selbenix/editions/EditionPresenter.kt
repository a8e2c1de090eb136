package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable

/**
 * Downloads editions and opens downloaded ones in the reader, optionally at a given page.
 */
public interface EditionPresenter {
    /**
     * Returns null when the download could not be started; the listener is told why.
     */
    public fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable?

    public fun getOpenEditionIntent(edition: Edition, onIntentReady: (Intent?, OpenError?) -> Unit)

    /**
     * pageIndex chooses the page at which the reader opens.
     */
    public fun getOpenEditionIntent(edition: Edition, pageIndex: Int, onIntentReady: (Intent?, OpenError?) -> Unit)

    /**
     * onFinishedOpening receives null on success, otherwise the reason as an OpenError.
     */
    public fun openEdition(edition: Edition, context: Context, onFinishedOpening: (OpenError?) -> Unit)

    public fun openEdition(edition: Edition, context: Context, pageIndex: Int, onFinishedOpening: (OpenError?) -> Unit)
}
