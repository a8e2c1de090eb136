package fi.selbenix.common.appconfig.n3k

/**
 * One end of a gradient's axis.
 */
data class GradientPoint(
    val x: Double,
    val y: Double,
)
