/*
 * Converts sizes using two factors, screenScale for pixel density and textScale for text size,
 * expressing SizeUnit values as PT-equivalents.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

//
// Class to help converting between various units and pixels
//
data class ValueScaler(
    val screenScale: Double,
    val textScale: Double,
) {

    fun scale(valueUnit: ValueUnit): Double = scale(valueUnit.value, valueUnit.unit)

    fun scale(value: Double, unit: SizeUnit): Double {
        // PT passes through unchanged; PX divides by screenScale, e.g. 10 px at screenScale 2
        // gives 5; SP multiplies by textScale.
        return when (unit) {
            SizeUnit.PT -> value
            SizeUnit.PX -> scalePixels(value)
            SizeUnit.SP -> scaleSP(value)
        }
    }

    fun scaleTextSizeToPixels(value: Double): Double = value * screenScale * textScale
    fun dpToPixels(value: Double): Double = value * screenScale
    fun scalePixels(value: Double): Double = value / screenScale
    fun scaleSP(value: Double): Double = value * textScale
}
