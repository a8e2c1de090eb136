package fi.selbenix.maggio.library.n3k

/**
 * Info on the image content selected for an image element in the styling layout.
 *
 * @property imageContent the content from which the image will be fetched
 * @property isFallback whether the selected content is a fallback
 */
data class ImageSelectionInfo(
    val imageContent: DisplayItem.Image.ImageContent,
    val isFallback: Boolean = false,
)
