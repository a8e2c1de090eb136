package fi.selbenix.common.appconfig.n3k

/**
 * A node describing a rectangle.
 */
data class RectangleNode(
    /**
     * Background color.
     */
    val backgroundColor: ExpressionTreeNode?,

    /**
     * Gradient fill.
     */
    val gradient: ParsedGradient?,

    /**
     * Height.
     *
     * The height of the rectangle.
     */
    val height: ExpressionTreeNode,

    /**
     * Node ID.
     */
    val id: String?,

    /**
     * Conditional inclusion.
     */
    val includeIf: ExpressionTreeNode?,

    /**
     * Maximum Y-coordinate.
     */
    val maxY: ExpressionTreeNode?,

    /**
     * Vertical center.
     */
    val midY: ExpressionTreeNode?,

    /**
     * Conditional positions.
     */
    val positionSwitch: List<ConditionalPositionNode>?,

    /**
     * Tap target.
     */
    val tapTarget: ExpressionTreeNode?,

    /**
     * Width.
     *
     * The width of the rectangle.
     */
    val width: ExpressionTreeNode?,

    /**
     * X-coordinate.
     *
     * The X-coordinate of the rectangle.
     */
    val x: ExpressionTreeNode?,

    /**
     * Y-coordinate.
     *
     * The Y-coordinate of the rectangle.
     */
    val y: ExpressionTreeNode?,

) {
    /**
     * Represents a conditional position for a rectangle.
     */
    data class ConditionalPositionNode(
        /**
         * Condition.
         */
        val condition: ExpressionTreeNode,

        /**
         * Vertical center.
         */
        val midY: ExpressionTreeNode?,

        /**
         * X-coordinate of the node.
         */
        val x: ExpressionTreeNode?,

        /**
         * Y-coordinate of the node.
         */
        val y: ExpressionTreeNode?
    )
}
