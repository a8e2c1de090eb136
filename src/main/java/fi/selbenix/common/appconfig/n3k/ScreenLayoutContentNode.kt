package fi.selbenix.common.appconfig.n3k

/**
 * Layout map.
 *
 * Defines properties for the layout of the content area.
 */
data class ScreenLayoutContentNode(
    /**
     * Background color of the content area.
     */
    val backgroundColor: ExpressionTreeNode?,

    /**
     * Column layout.
     */
    val columns: ScreenColumns?,

    /**
     * Content width.
     */
    val rootWidth: Double?

)
