/*
 * Screen-metric helpers and Picasso loading of issue covers. Cover loading builds scaled URLs
 * through ScaledImageUrlProvider in STRETCH mode. It shows one size in an ImageView with loading
 * and error drawables and pre-fetches the other sizes. Every Picasso call runs inside
 * PicassoHolder.picasso.success.
 */
@file:JvmName("ImageLoading")

package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.InsetDrawable
import android.widget.ImageView

import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.util.DisplayResolution

private const val MAX_THUMBNAIL_WIDTH = 200

internal fun displayResolution(context: Context): DisplayResolution {
  // The !! makes this throw when no display is available, whereas displaySize falls back to 0x0.
  val display = AndroidVersionUtils.display(context)!!
  return DisplayResolution(
    display,
    context
  )
}

internal fun displaySize(context: Context): IntSize {
  val display = AndroidVersionUtils.display(context)
  val displaySize = Point()

  run {
    // With no display the Point keeps its zero defaults, so the result is 0x0.
    if (display != null) {
      display.getRealSize(displaySize)
    }
  }

  return IntSize(displaySize.x, displaySize.y)
}

internal fun displaySizeDP(context: Context): IntSize {
  val size = displaySize(context)
  val density = context.resources.displayMetrics.density

  // Example: 1080x2340 px at density 2.75 gives 392x850 dp, each side truncated.
  return IntSize((size.width / density).toInt(), (size.height / density).toInt())
}

internal fun loadCoverImages(
  mainCoverSize: IntSize, alternateCoverSize: IntSize, thumbnailSize: IntSize,
  url: String, imageView: ImageView
) {
  val scaleMode = ScaledImageUrlProvider.ScaledImageMode.STRETCH

  loadImageWithPlaceholders(
    ScaledImageUrlProvider.scaledImageUrl(
      url, mainCoverSize, 1, scaleMode), imageView)
  // The alternate and thumbnail sizes are only fetched into Picasso's cache and not shown, so a
  // later load of the same scaled URL can be served from it.
  val alternateCoverUrl = ScaledImageUrlProvider.scaledImageUrl(url, alternateCoverSize, 1, scaleMode)
  PicassoHolder.picasso.success { picasso ->
    picasso.load(alternateCoverUrl).fetch()
  }
  val thumbnailUrl = ScaledImageUrlProvider.scaledImageUrl(url, thumbnailSize, 1, scaleMode)
  PicassoHolder.picasso.success { picasso ->
    picasso.load(thumbnailUrl).fetch()
  }
}

internal fun loadImageWithPlaceholders(url: String, imageView: ImageView) {
  PicassoHolder.picasso.success { picasso ->
    picasso.load(url)
      .placeholder(R.drawable.image_loading_indicator)
      .error(R.drawable.image_loading_error)
      .into(imageView)
  }
}

internal fun loadImageWithPlaceholders(resources : Resources, url: String, size: IntSize, imageView: ImageView) {
  // If the indicator drawable cannot be resolved, nothing is loaded at all.
  val indicator = CompatUtils.getDrawableCompat(resources, R.drawable.image_loading_indicator) ?: return
  // Center the loading indicator within an area of the target size
  val drawable = InsetDrawable(indicator, (size.width / 2) - (indicator.intrinsicWidth / 2), (size.height / 2) - (indicator.intrinsicHeight / 2), (size.width / 2) - (indicator.intrinsicWidth / 2), (size.height / 2) - (indicator.intrinsicHeight / 2))

  // For a 300x400 target and a 48x48 indicator the insets are 126 on the sides and 176 on top and
  // bottom. An indicator larger than the target gives negative insets.
  PicassoHolder.picasso.success { picasso ->
    picasso.load(url)
      .placeholder(drawable)
      .error(R.drawable.image_loading_error)
      .into(imageView)
  }
}

// Scales the cover size so that its width matches the given width (in dp) converted to pixels
@JvmOverloads
internal fun maximumSizeForCoverThumbnail(
  context: Context,
  size: IntSize,
  twidth: Int = MAX_THUMBNAIL_WIDTH
): IntSize {
  // Example: 200 dp at density 2 gives 400 px, and a 1000x1500 cover then scales by 0.4 to
  // 400x600. For a 0x0 size the ratio is infinite, and 0 times it truncates to 0, so the result
  // stays 0x0.
  val tw = Helpers.convertDpToPixels(context, twidth).toInt()
  val coverSize = size
  val ratio = tw.toFloat() / coverSize.width

  return IntSize((coverSize.width * ratio).toInt(), (coverSize.height * ratio).toInt())
}
