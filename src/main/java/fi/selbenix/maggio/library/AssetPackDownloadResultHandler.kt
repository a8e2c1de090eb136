/*
 * Turns the Boolean outcome of an asset pack download into a single result. On success it marks
 * the download step complete and logs it, then emits the pack held by AssetPackHolder. On failure
 * it logs and emits an error carrying the asset pack launch error code.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.SingleEmitter

internal class AssetPackDownloadResultHandler(
    private val app: MaggioStandaloneApp,
    private val emitter: SingleEmitter<AssetPack>
) : Function1<Boolean, Unit> {
    override fun invoke(success: Boolean) {
        if (success) {
            app.launchLogListener.onStepCompleted(LaunchCompletedSteps.DOWNLOAD_ASSET_PACK.value)
            app.launchLogListener.onLogChanged("Downloading asset pack, done!")
            val assetPack = AssetPackHolder.getAssetPack()
            // A successful download can still leave the holder empty, so that case becomes an
            // error and the emitter never receives null.
            if (assetPack != null) {
                emitter.onSuccess(assetPack)
            } else {
                emitter.onError(Exception("Promise succeeded but no asset pack found"))
            }
        } else {
            app.launchLogListener.onLogChanged("Downloading asset pack, failed!")
            Log.error("could not get asset pack")
            emitter.onError(Exception(LaunchError.ASSET_PACK.code))
        }
    }
}
