package fi.selbenix.common.appconfig.n3k

/**
 * Columns layout.
 */
data class ScreenColumns(
    /**
     * Column width.
     */
    val width: ExpressionTreeNode,

    /**
     * Column separator.
     */
    val separator: ExpressionTreeNode,

    /**
     * Side columns.
     */
    val sides: ExpressionTreeNode
)
