/*
 * Turns template definitions into macro objects keyed by name, and provides a lazily built
 * namespace that maps alignment names to text alignment values.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.Template
import fi.selbenix.common.appconfig.n3k.TemplateBody

internal val textAlignmentsNamespace = lazy {
    MapNamespace(
        mapOf(
            "left" to TextAlignment.LEFT,
            "right" to TextAlignment.RIGHT,
            "center" to TextAlignment.CENTER,
            "justified" to TextAlignment.JUSTIFIED,
        )
    )
}

/**
 * Expression bodies become expression macros and text-style bodies become text-style macros, and
 * both keep the template's parameters.
 */
private fun makeMacro(template: Template): Macro =
    when (val body = template.body) {
        is TemplateBody.Expression -> ExpressionMacro(
            expression = body.expr,
            templateParams = template.parameters,
        )
        is TemplateBody.TextStyle -> TextStyleMacro(
            template = body.textStyleTemplate,
            templateParams = template.parameters,
       )
    }

/**
 * Merges all the dictionaries into one map, and when a name appears in several of them, the last
 * dictionary wins.
 */
internal fun makeMacrosDict(templates: List<Map<String, Template>>): Map<String, Any> =
    templates.map { dict ->
        dict.map { (key, template) ->
            key to makeMacro(template)
        }
    }.flatten().toMap()
