/*
 * Wraps a lookup from file name to possibly null bytes. newWithAssetPack binds that lookup to an
 * asset pack's getDataFile.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack

typealias AssetDataProvider = (String) -> ByteArray?

data class MergeAssetAccess(
    private val dataForFile: AssetDataProvider,
) {
    fun data(name: String): ByteArray? = dataForFile(name)

    companion object {
        @JvmStatic
        fun newWithAssetPack(assetPack: AssetPack): MergeAssetAccess {
            return MergeAssetAccess(
                dataForFile = assetPack::getDataFile,
            )
        }
    }
}
