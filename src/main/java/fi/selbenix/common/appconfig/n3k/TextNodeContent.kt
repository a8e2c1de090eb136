/*
 * A text node's content is exactly one case: expression source, join, or child-node concatenation.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TextNodeContent {
  data class Source(val source: ExpressionTreeNode) : TextNodeContent()
  data class Join(val join: TextNodeJoin) : TextNodeContent()
  data class Concatenate(val concatenate: List<TextNode>) : TextNodeContent()
}
