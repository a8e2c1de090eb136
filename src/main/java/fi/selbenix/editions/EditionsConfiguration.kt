package fi.selbenix.editions

/**
 * Settings for presenting edition contents; only maximum zoom is configurable.
 */
public data class EditionsConfiguration(
    /**
     * The maximum zoom factor for contents. The default value is 1.0.
     */
    val maxZoomFactor: Float = 1.0f
)
