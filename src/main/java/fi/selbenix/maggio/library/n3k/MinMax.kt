package fi.selbenix.maggio.library.n3k

/** The smallest and largest of a set of values. */
data class MinMax(val min: Double, val max: Double)
