/*
 * Pairs the newest edition with the older editions grouped into dated sections.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

data class EditionsProductModel(val latestEdition: Edition, val sections: List<EditionsSection>)
