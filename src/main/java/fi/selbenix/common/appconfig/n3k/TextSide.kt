/*
 * Side a text is aligned to, one of three positions.
 */
package fi.selbenix.common.appconfig.n3k

enum class TextSide {
    LEFT,
    CENTER,
    RIGHT,
}
