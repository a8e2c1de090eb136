package fi.selbenix.editions

/**
 * EditionsProduct is identified by its [tag]. [displayName] is displayed for human eyes.
 */
public data class EditionsProduct(
    val tag: String,
    val displayName: String
)
