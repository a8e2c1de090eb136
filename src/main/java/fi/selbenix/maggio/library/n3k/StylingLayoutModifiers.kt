/*
 * Holds an immutable list of per-article layout modifiers and answers lookups on it by article id
 * and by kind.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.StylingLayoutModifier.ForceHeight
import fi.selbenix.maggio.library.n3k.StylingLayoutModifier.OmitPlaceholder
import java.util.UUID

data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {

    /**
     * New modifiers go first, so forcedHeight, which takes the first match, returns the most
     * recently added height for an article.
     */
    fun adding(modifiers: List<StylingLayoutModifier>): StylingLayoutModifiers =
        StylingLayoutModifiers(modifiers + this.modifiers)

    fun forcedHeight(articleId: UUID): Double? =
        modifiers.filterIsInstance<ForceHeight>()
            .firstOrNull { it.articleId == articleId }
            ?.height

    val containsForceHeight: Boolean
        get() = modifiers.any { it is ForceHeight }

    val containsOmitPlaceholder: Boolean
        get() = modifiers.any { it is OmitPlaceholder }

    fun shouldOmitPlaceholder(articleId: UUID): Boolean =
        modifiers.any { it is OmitPlaceholder && it.articleId == articleId }

    companion object {
        /**
         * Starting value with no modifiers.
         */
        val empty = StylingLayoutModifiers(emptyList())
    }
}
