/*
 * Describes one text element: its content, a required text style expression, and optional
 * expression trees for position, size, color, link and inclusion. Nested text nodes and
 * conditional position entries let it form trees.
 */
package fi.selbenix.common.appconfig.n3k

data class TextNode(
    val backgroundColor: ExpressionTreeNode?,
    val content: TextNodeContent,
    val firstBaseline: ExpressionTreeNode?,
    val format: String?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val link: ExpressionTreeNode?,
    val maxWidth: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val tapTarget: ExpressionTreeNode?,
    val textStyle: ExpressionTreeNode,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) {
    /**
     * Each shortcut is computed once at construction by a safe cast of content, so it is null
     * unless content is that variant.
     */
    val concatenate: List<TextNode>? = (content as? TextNodeContent.Concatenate)?.concatenate
    val join: TextNodeJoin? = (content as? TextNodeContent.Join)?.join
    val source: ExpressionTreeNode? = (content as? TextNodeContent.Source)?.source

    /**
     * One positionSwitch entry, pairing a condition expression with alternative baseline, midY, x
     * and y expressions.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val firstBaseline: ExpressionTreeNode?,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
