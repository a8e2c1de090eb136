/*
 * Pans a view upward by rightPercent of totalHeight; for example, 1000 and 0.25 give y = -250.
 */
package fi.selbenix.maggio.library.news

import android.view.View

class NewsArticlePanRightLambda(
  private val totalHeight: Int,
  private val rightPercent: Float
) : Function1<View, Unit> {
  override fun invoke(it: View) {
    it.y = -(totalHeight * rightPercent)
  }
}
