/*
 * Models expression-tree leaf values: a number, a number with a size unit, a string or a named
 * reference; each as-accessor yields this value as that case, or null.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

sealed class ExpressionTreeAtom {
    val asNumber: Number?
        get() = this as? Number

    val asNumberAndUnit: NumberAndUnit?
        get() = this as? NumberAndUnit

    val asString: String?
        get() = this as? String

    val asReference: Reference?
        get() = this as? Reference

    data class Number(
        val number: Double
    ) : ExpressionTreeAtom()

    /**
     * Under Gson, the JSON keys n and u map to number and unit.
     */
    data class NumberAndUnit(
        @SerializedName("n")
        val number: Double,

        @SerializedName("u")
        val unit: SizeUnit
    ) : ExpressionTreeAtom()

    data class String(
        val string: kotlin.String
    ) : ExpressionTreeAtom()

    data class Reference(
        @SerializedName("ref")
        val reference: ExpressionTreeReference
    ) : ExpressionTreeAtom()
}
