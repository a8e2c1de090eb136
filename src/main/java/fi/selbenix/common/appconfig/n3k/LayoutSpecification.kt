/*
 * Bundles one layout configuration as an immutable value: an enable flag, layout lists, styling
 * tables, bindings, modifiers and templates.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * Only ignoreArticles may be null, and dateFormats maps each name to a list of conditional
 * formats.
 */
data class LayoutSpecification(
    val enable: Boolean,
    val articleLayouts: List<ItemLayout>,
    val fragmentLayouts: List<FragmentLayout>,
    val ignoreArticles: ExpressionTreeNode?,
    val titleLayouts: List<ItemLayout>,
    val bannerLayouts: List<ItemLayout>,
    val colors: List<LayoutColor>,
    val fonts: List<FontFamily>,
    val textStyles: Map<String, TextStyle>,
    val dateFormats: Map<String, List<ConditionalDateFormat>>,
    val screenLayouts: List<ScreenLayout>,
    val bindings: List<ConditionalBindings>,
    val layoutModifiers: LayoutModifiers,
    val templates: List<Map<String, Template>>,
)
