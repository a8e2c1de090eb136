/*
 * Gradient type used for display. The only configuration kind, LINEAR, maps to the single value
 * AXIAL.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientKind

enum class DisplayGradientType {
    AXIAL;

    companion object {
        fun fromGradientKind(gradientKind: GradientKind): DisplayGradientType {
            return when (gradientKind) {
                GradientKind.LINEAR -> AXIAL
            }
        }
    }
}
