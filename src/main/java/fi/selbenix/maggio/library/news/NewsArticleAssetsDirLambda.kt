/*
 * Returns the held asset pack's assetsDir, or null when none is held.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

object NewsArticleAssetsDirLambda : Function0<String?> {
  override fun invoke(): String? = AssetPackHolder.getAssetPack()?.assetsDir
}
