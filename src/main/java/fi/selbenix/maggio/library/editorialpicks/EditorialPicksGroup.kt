/*
 * Holds a titled list of editorial picks in the order given.
 */
package fi.selbenix.maggio.library.editorialpicks

data class EditorialPicksGroup(
    val title: String,
    val items: List<EditorialPick>
)
