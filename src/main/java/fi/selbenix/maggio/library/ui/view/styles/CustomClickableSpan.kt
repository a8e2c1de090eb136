package fi.selbenix.maggio.library.ui.view.styles

import android.text.style.ClickableSpan
import android.view.View
import fi.selbenix.common.CommonIntentLauncher

/**
 * A link inside laid-out text. The news list finds the span under a tap and hands its url to its
 * own URL handling; a click on the span itself opens the url.
 */
class CustomClickableSpan(val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        // Opening needs a context; the clicked widget supplies it.
        CommonIntentLauncher.openUrl(url, widget.context)
    }
}
