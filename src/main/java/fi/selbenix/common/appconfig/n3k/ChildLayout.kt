package fi.selbenix.common.appconfig.n3k

/**
 * How a container lays out its children: one under another, or side by side wrapping to new rows.
 */
enum class ChildLayout {
    LINEAR_VERTICAL,
    FLOW_HORIZONTAL,
}
