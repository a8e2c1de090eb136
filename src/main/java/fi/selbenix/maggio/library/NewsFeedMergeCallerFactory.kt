/*
 * Builds merge asset access for an asset pack by delegating each call to
 * MergeAssetAccess.newWithAssetPack.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.MergeAssetAccess

internal class NewsFeedMergeCallerFactory : (AssetPack) -> MergeAssetAccess {
    override fun invoke(assetPack: AssetPack): MergeAssetAccess {
        return MergeAssetAccess.newWithAssetPack(assetPack)
    }
}
