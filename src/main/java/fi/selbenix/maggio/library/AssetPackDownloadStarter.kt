/*
 * Starts the asset pack download when invoked, passing the manifest URL from the user profile's
 * app config and a handler that completes the given emitter.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.rxjava.SingleEmitter

internal class AssetPackDownloadStarter(
    private val app: MaggioStandaloneApp,
    private val emitter: SingleEmitter<AssetPack>
) : Function1<Unit, Unit> {
    override fun invoke(it: Unit) {
        app.assetPackDownloader.downloadAssetPack(
            app.application,
            app.userProfile.appConfig?.assetPackManifestUrl,
            AssetPackDownloadResultHandler(app, emitter)
        )
    }
}
