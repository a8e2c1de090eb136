/*
 * Wraps a list of layout nodes as one container's content.
 */
package fi.selbenix.common.appconfig.n3k

data class ContainerContentNode(
    val content: List<LayoutNode>,
)
