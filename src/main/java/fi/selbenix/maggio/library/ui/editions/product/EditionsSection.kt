/*
 * Pairs a date and title with the editions listed under them.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

import java.util.Date

data class EditionsSection(
    val date: Date,
    val title: String,
    val editions: List<Edition>
)
