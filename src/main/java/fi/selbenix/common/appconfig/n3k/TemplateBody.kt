/*
 * Represents a template body as either an expression tree or a text style template.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TemplateBody {

    /**
     * A safe cast yields null for the other variant, so callers can test the variant without a
     * when branch.
     */
    val asExpression: Expression?
        get() = this as? Expression

    val asTextStyle: TextStyle?
        get() = this as? TextStyle

    data class Expression(val expr: ExpressionTreeNode) : TemplateBody()

    data class TextStyle(val textStyleTemplate: TextStyleTemplate) : TemplateBody()
}
