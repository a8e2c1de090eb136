/*
 * Kinds of springboard items; the decoration uses their ordinals as view types.
 */
package fi.selbenix.maggio.library.ui.editions.springboard;

public enum EditionsSpringboardFragmentViewType {
    PRODUCT,
    EDITORIAL_HEADER,
    EDITION
}
