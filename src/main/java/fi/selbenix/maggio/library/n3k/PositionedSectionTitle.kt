/*
 * Pairs a TitleItem with a PositionedItem as one value.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedSectionTitle(val title: TitleItem, val positionedItem: PositionedItem)
