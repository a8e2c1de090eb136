package fi.selbenix.maggio.library.n3k

/** Evaluated column geometry of a screen layout: column width, gap between columns and side margin. */
data class Columns(val width: Double, val separator: Double, val sides: Double)
