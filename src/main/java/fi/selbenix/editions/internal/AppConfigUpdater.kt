/*
 * Builds one appconfig download when the updater is created and exposes a single call that runs it
 * and reports whether it worked. The constructor configures UrlProvider with the context and app
 * id, then reads its appconfig URL and hands it, with the queue, store, preferences and network
 * state, to AppconfigDownload.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

/**
 * Helper class that can be used to update the AppConfig.
 */
class AppConfigUpdater(context: Context,
                       appId: String,
                       downloadFactory: UrlDownloadFactory,
                       downloadQueue: IUrlDownloadQueue,
                       appconfigStore: AppconfigStore,
                       preferences: SharedPreferences,
                       networkStateProvider: NetworkStateProvider) {

    /**
     * Built once in init and reused by every updateAppConfig call.
     */
    private val appconfigDownload: AppconfigDownload

    init {
        // Runs before UrlProvider.appconfigUrl is read on the next step; the URL is read only here
        // and kept in the download object.
        UrlProvider.configure(context, appId)
        appconfigDownload = AppconfigDownload(
                UrlProvider.appconfigUrl,
                downloadFactory,
                downloadQueue,
                appconfigStore,
                preferences,
                networkStateProvider
        )
    }

    fun updateAppConfig(callback: (success: Boolean) -> Unit) {
        appconfigDownload.download {
            // Every result other than FAILED is reported as true.
            result -> callback(result != EtagDownload.Result.FAILED)
        }
    }
}
