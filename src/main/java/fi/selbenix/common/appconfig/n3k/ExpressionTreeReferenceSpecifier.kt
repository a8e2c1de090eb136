/*
 * Models a reference as a chain of steps (name, index or call), each linking to the next through
 * its nullable specifier, with null ending the chain.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeReferenceSpecifier {

    /**
     * Exhaustive over the sealed subclasses, so adding a subclass needs a branch here.
     */
    val isOptional: Boolean
        get() = when (this) {
            is Name -> optional
            is Index -> optional
            is Call -> optional
        }

    val asName get() = this as? Name

    val asIndex get() = this as? Index

    val asCall get() = this as? Call

    data class Name(val name: String, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()
    data class Index(val value: ExpressionTreeNode, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()
    data class Call(val parameters: ArrayList<ExpressionTreeNode>, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()
}
