package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.View

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.standalone.R

class NewsArticleLinkClickHandler(
  private val url: String,
  private val context: Context,
  private val view: View
) : Function1<Boolean, Unit> {
  override fun invoke(handled: Boolean) {
    // Fall back to opening the link externally when it was not handled in the app
    if (!handled) {
      CommonIntentLauncher.openUrl(url, context)
    }
    val loadContentFromLinkIndicator = view.findViewById<View>(R.id.loadContentFromLinkIndicator)
    // The safe call skips hiding when the view has no such indicator.
    loadContentFromLinkIndicator?.visibility = View.GONE
  }
}
