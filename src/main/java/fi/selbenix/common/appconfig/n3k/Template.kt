/*
 * Holds a template as a list of parameter names plus a body.
 */
package fi.selbenix.common.appconfig.n3k

data class Template(
    val parameters: List<String>,
    val body: TemplateBody,
)
