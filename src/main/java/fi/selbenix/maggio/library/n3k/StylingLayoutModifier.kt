package fi.selbenix.maggio.library.n3k

import java.util.UUID

sealed class StylingLayoutModifier {
    /// Sets the scaled height of an article to the given value
    data class ForceHeight(val articleId: UUID, val height: Double) : StylingLayoutModifier()

    /**
     * Marks an article whose placeholder should not be drawn.
     */
    data class OmitPlaceholder(val articleId: UUID) : StylingLayoutModifier()
}
