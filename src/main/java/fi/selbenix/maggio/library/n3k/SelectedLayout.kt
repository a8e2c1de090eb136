/*
 * Three outcomes of choosing an item layout: a wrapped ItemLayout, Ignore, or NotFound.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ItemLayout

sealed class SelectedLayout {
  data class Layout(val itemLayout: ItemLayout) : SelectedLayout()
  object Ignore : SelectedLayout()
  object NotFound : SelectedLayout()
}
