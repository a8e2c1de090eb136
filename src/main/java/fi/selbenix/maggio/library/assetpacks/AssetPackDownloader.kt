/*
 * Picks the asset pack for a given name and publishes it through AssetPackHolder before signalling
 * completion. A null or empty name, or no fetcher in FetchHolder, installs the empty pack and
 * reports success at once. Otherwise an AssetPackRequest is built with the name as its manifest
 * URL and with the device's display scale. Its result is injected, passed to the HTML provider and
 * used to clean up other packs.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.util.FetchHolder
import java.io.File

internal class AssetPackDownloader {
    private val oldAssetPackCleaner = OldAssetPackCleaner()

    companion object {
        @JvmStatic
        fun assetPackRootFolder(context: Context): File {
            // Persistent root under filesDir; oldAssetPackRootFolder points at the same folder
            // name under cacheDir.
            return File(context.filesDir, "MaggioAssets")
        }

        fun oldAssetPackRootFolder(context: Context): File {
            return File(context.cacheDir, "MaggioAssets")
        }
    }

    fun downloadAssetPack(context: Context, assetPackName: String?, completion: (success: Boolean) -> Unit) {
        if (assetPackName == null) {
            AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
            completion(true)
            return
        }

        val assetPackFetcher = FetchHolder.fetch
        if (assetPackName.isNotEmpty() && assetPackFetcher != null) {
            assetPackFetcher.let {
                val downloadUrl = assetPackName

                val assetPackRequest = AssetPackRequest(
                    manifestUrl = downloadUrl,
                    baseDir = assetPackRootFolder(context).absolutePath,
                    fetch = assetPackFetcher,
                    displayDpiScale = Helpers.getDisplayDpiScale(context),
                    drawableTargetDensity = context.resources.displayMetrics
                )
                assetPackRequest.requestAssetPack { assetPack, success ->
                    if (assetPack != null) {
                        AssetPackHolder.injectAssetPack(assetPack)
                        AssetPackHtmlProvider.INSTANCE.updateAssetPack(assetPack)
                    } else {
                        AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
                    }

                    // Runs even when the request yields no pack, passing null.
                    oldAssetPackCleaner.cleanOtherAssetPacks(assetPack)

                    // Callers are notified only after the pack is injected, so they can read it
                    // from AssetPackHolder.
                    completion(success)
                }
            }
        } else {
            AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
            completion(true)
        }
    }
}
