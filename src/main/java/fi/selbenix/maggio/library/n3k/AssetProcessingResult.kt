/*
 * Pairs an N3K config with a layout specification that may be null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

data class AssetProcessingResult(
  val config: ConfigSelector.N3KConfig,
  val spec: LayoutSpecification?,
)
