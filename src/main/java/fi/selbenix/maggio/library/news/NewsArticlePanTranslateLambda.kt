/*
 * Moves a view up by leftPercent of totalHeight; for example, 800 and 0.5 set y = -400.
 */
package fi.selbenix.maggio.library.news

import android.view.View

class NewsArticlePanTranslateLambda(
  private val totalHeight: Int,
  private val leftPercent: Float
) : Function1<View, Unit> {
  override fun invoke(it: View) {
    it.y = -(totalHeight * leftPercent)
  }
}
