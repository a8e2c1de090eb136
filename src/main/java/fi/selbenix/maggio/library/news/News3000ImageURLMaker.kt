package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.Size
import java.net.URL

/**
 * Converts [DisplayItem.Image]s into their image URL
 */
class News3000ImageURLMaker(
    private val scaledURLMaker: ScaledURLMaker = ScaledURLMaker.default,
    screenSize: Size,
    private val screenScale: Int,
) {
    /**
     * The initial size is squared to the larger side, so a 1080x1920 screen is stored as
     * 1920x1920; later updates store the given size as is.
     */
    private var screenSize: Size =
        maxOf(screenSize.width, screenSize.height).let { Size(it, it) }

    /**
     * Updates the screen size
     */
    fun updateScreenSize(size: Size) {
        screenSize = size
    }

    /**
     * Gets an image url
     *
     * @param image the image to get the url of
     * @param scale the scale to get the image for
     *
     * @return the url of the image or null if the image has no url
     */
    fun layoutUrl(image: DisplayItem.Image, scale: Int): URL? = image.getUrl()?.layoutUrl(image.size, scale)

    /**
     * Gets an image url
     *
     * @param image the image to get the url of
     * @return the url of the image or null if the image has no url
     */
    fun urlForImage(image: DisplayItem.Image): URL? {
        val baseUrl = image.getUrl() ?: return null
        return when (image.sizeParameters) {
            // SCREEN images are fitted within the stored screen size keeping their aspect ratio,
            // then requested cropped at the screen scale.
            ImageNode.SizeParameters.SCREEN ->
                baseUrl.makeUrl(
                    image.size.aspectFitInEnclosing(screenSize),
                    screenScale,
                    ScaledImageUrlProvider.ScaledImageMode.CROP,
                )
            // LAYOUT images use their own layout size at the screen scale.
            ImageNode.SizeParameters.LAYOUT -> baseUrl.layoutUrl(image.size, screenScale)
            ImageNode.SizeParameters.NONE -> baseUrl
        }
    }

    private fun URL.layoutUrl(size: Size, scale: Int): URL? =
        makeUrl(size, scale, ScaledImageUrlProvider.ScaledImageMode.CROP)

    private fun URL.makeUrl(
        size: Size,
        scale: Int,
        mode: ScaledImageUrlProvider.ScaledImageMode,
    ): URL? = scaledURLMaker.call(this, size.rounded(Size.RoundMode.UP), scale, mode)

    /**
     * A type that creates a url for an image
     */
    data class ScaledURLMaker(val call: (url: URL, size: Size, scale: Int, mode: ScaledImageUrlProvider.ScaledImageMode) -> URL?) {
        companion object {
            val default = ScaledURLMaker { url, size, screenScale, mode ->
                try {
                    val urlString = url.toString()
                    // Width and height are truncated to Int after rounding up, so whole values
                    // pass through unchanged.
                    val string = ScaledImageUrlProvider.scaledImageUrl(urlString, IntSize(size.width.toInt(), size.height.toInt()), screenScale, mode)
                    URL(string)
                } catch (e: Exception) {
                    // Any failure building or parsing the scaled URL gives null instead of
                    // throwing.
                    null
                }
            }
        }
    }
}
