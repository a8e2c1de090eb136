/*
 * Names a referenced value, with an optional specifier that may be null.
 */
package fi.selbenix.common.appconfig.n3k

data class ExpressionTreeReference(
    val name: String,
    val specifier: ExpressionTreeReferenceSpecifier?
)
