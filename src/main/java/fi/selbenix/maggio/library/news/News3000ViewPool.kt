package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.LayoutPoint

// Gradient start and end points are in unit coordinates of the view: (0, 0) is the top left
// corner, (1, 1) the bottom right one and 0.5 the middle of an edge.

fun LayoutPoint.isTop() = x == 0.5 && y == 0.0
/**
 * The comparisons are exact, so a point even slightly off these values matches none of them.
 */
fun LayoutPoint.isBottom() = x == 0.5 && y == 1.0
fun LayoutPoint.isLeft() = x == 0.0 && y == 0.5
fun LayoutPoint.isRight() = x == 1.0 && y == 0.5
fun LayoutPoint.isTopLeft() = x == 0.0 && y == 0.0
fun LayoutPoint.isTopRight() = x == 1.0 && y == 0.0
fun LayoutPoint.isBottomLeft() = x == 0.0 && y == 1.0
fun LayoutPoint.isBottomRight() = x == 1.0 && y == 1.0
