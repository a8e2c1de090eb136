/*
 * Wraps each kind of layout node in one sealed type, so a when over LayoutNode can cover every
 * case without an else branch.
 */
package fi.selbenix.common.appconfig.n3k

sealed class LayoutNode {
    data class Fragment(val node: FragmentNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    /**
     * The only case with no payload; as a singleton it can be matched directly rather than with an
     * is check.
     */
    object Spacer : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class Image(val node: ImageNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()
    data class StylingContent(val node: StylingContentNode) : LayoutNode()
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
}
