package fi.selbenix.maggio.library.n3k

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

data class Size(
  val width: Double,
  val height: Double,
) {
  enum class RoundMode {
    UP,
    DOWN,
  }

  /**
   * Largest size with this aspect ratio that fits inside other. Example: 200x100 in 300x300 gives
   * 300x150. A zero width or height here divides by zero.
   */
  fun aspectFitInEnclosing(other: Size): Size {
    // Width of this size scaled to the other's height, keeping this aspect ratio,
    // capped at the other's width.
    val factor = min((this.width * other.height) / this.height, other.width)

    // This is the width we are looking for.
    val newWidth = factor
    // This is the height we are looking for, keeping the aspect ratio.
    val newHeight = (this.height * factor) / this.width

    return Size(newWidth, newHeight)
  }

  /**
   * Adds the total horizontal and vertical insets to the size.
   */
  fun grownBy(edgeInsets: EdgeInsets) = Size(this.width + edgeInsets.width, this.height + edgeInsets.height)

  fun rounded(mode: RoundMode) = when (mode) {
    RoundMode.UP -> Size(ceil(this.width), ceil(this.height))
    RoundMode.DOWN -> Size(floor(this.width), floor(this.height))
  }
}
