/*
 * Pairs a list of editions with optional editorial products content, which may be null.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.editions.Edition

data class SpringboardContent(val editions: List<Edition>,
                              val editorialProductsContent: EditorialProductsContent?)
