package fi.selbenix.common.appconfig.n3k

/**
 * Screen layout.
 */
data class ScreenLayout(
    /**
     * Condition for this layout.
     */
    val conditional: ExpressionTreeNode,

    /**
     * Content.
     *
     * This defines layout for the screen content.
     */
    val content: ScreenLayoutContentNode
)
