/*
 * Resets a panned view by moving it back to y = 0.
 */
package fi.selbenix.maggio.library.news

import android.view.View

object NewsArticlePanResetLambda : Function1<View, Unit> {
  override fun invoke(it: View) {
    it.y = 0f
  }
}
