package fi.selbenix.maggio.library.n3k

/** A width and a height, in points or pixels as the producer says. */
data class LayoutSize(var width: Double, var height: Double)
