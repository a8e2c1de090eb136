/*
 * Either concrete light/dark colors or a string-list reference; asValue and asRef return the
 * matching case or null.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ColorVariantsOrReference {
    data class Value(val variants: ColorVariants) : ColorVariantsOrReference()
    data class Ref(val reference: List<String>) : ColorVariantsOrReference()

    val asValue: Value? get() = this as? Value
    val asRef: Ref? get() = this as? Ref
}
