/*
 * Alignment option for flowing content; CENTER is its only value.
 */
package fi.selbenix.common.appconfig.n3k

enum class FlowAlignment {
    CENTER,
}
