/*
 * Builds the table of global names for evaluating layout expressions, layering standard functions,
 * layout bindings, template macros, spec colors, text styles, an optional section background
 * color, date formats and the screen scale into one map. Later insertions replace earlier ones, so
 * a key defined in several layers keeps the value of the last layer added.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
    colorVariants: DisplayColorVariants?,
): Map<String, Any?> {
    val standardNames = mutableMapOf<String, Any?>()
    standardNames.putAll(makeStandardFunctionsMap())

    // layouts
    standardNames.putAll(screenLayouter.bindings.values)

    // templates
    standardNames.putAll(Templates(layoutSpec).macros)

    // colors
    val specColors: List<Pair<List<String>, DisplayColorVariants>> =
        layoutSpec.colors.map { it.name to DisplayColorVariants.specColors(it.variants) }
    val colorNamespace = makeNamespaceMapWithStringListToAny(specColors.toMap())

    // Temporary evaluation context, for determining the text styles
    val tempEvaluationContext = DefaultContext(
        assetAccess = assetAccess,
        dateFormatters = dateFormatters,
        fonts = fonts,
        scaler = scaler,
        namespace = SplitNamespace(
            constants = MapNamespace(standardNames),
            localValues = colorNamespace,
        ),
        typefaceMetrics = typefaceMetrics,
    )

    // text styles
    val textStyles = layoutSpec.textStyles.mapNotNull { (key, value) ->
        DisplayTextStyle.make(
            specTextStyle = value,
            log = log,
            typefaceMetrics = typefaceMetrics,
            context = tempEvaluationContext,
        )?.let {
            // Styles for which make returns null are left out of the map.
            key to EvaluationNamespaceTextStyleWrapper(it)
        }
    }.toMap()

    if (colorVariants != null) {
        standardNames += mapOf( "sectionBackgroundColor" to colorVariants)
    }

    // Colors and text styles are added after sectionBackgroundColor, so a spec entry with that key
    // replaces it.
    standardNames += colorNamespace
    standardNames += textStyles

    // date formatters
    standardNames += dateFormatters.specDateFormats

    // Misc
    standardNames += "textSizeMultiplier" to scaler.screenScale

    return standardNames
}
