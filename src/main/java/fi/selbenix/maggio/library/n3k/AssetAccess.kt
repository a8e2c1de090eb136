/*
 * Gives callers one object for fetching raw data, font files and drawables by name, each through a
 * lookup function supplied at construction. The factories bind these lookups to an AssetPack,
 * either directly or behind caches.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.util.LruCache
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

data class AssetAccess(
  private val dataForFile: (String) -> ByteArray?,
  private val fontFile: (String) -> File?,
  private val loadImage: (String) -> Drawable?,
) {
  fun data(name: String): ByteArray? {
    return dataForFile(name)
  }

  fun font(name: String): File? {
    return fontFile(name)
  }

  fun image(name: String): Drawable? {
    return loadImage(name)
  }

  companion object {
    @JvmStatic
    fun newWithAssetPack(assetPack: AssetPack): AssetAccess {
      return AssetAccess(
        assetPack::getDataFile,
        assetPack::fontFile,
        assetPack::getDrawable,
      )
    }

    @JvmStatic
    fun newCachingWithAssetPack(assetPack: AssetPack): AssetAccess {
      // Each asset kind gets its own cache of at most 20 entries. Null results are never stored,
      // so a missing name reaches the pack again on every call.
      return AssetAccess(
        LruCache<String, ByteArray>(20).memoized(assetPack::getDataFile),
        LruCache<String, File>(20).memoized(assetPack::fontFile),
        LruCache<String, Drawable>(20).memoized(assetPack::getDrawable),
      )
    }
  }
}
