/*
 * Package-private orientation values: portrait, landscape or unknown.
 */
package fi.selbenix.maggio.library.ui.editions.product;

enum Orientation {
    PORTRAIT,
    LANDSCAPE,
    UNKNOWN
}
