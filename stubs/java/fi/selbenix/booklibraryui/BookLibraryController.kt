// Stand-in for the optional booklibraryui module (the book and audiobook library), which this build
// does not include: the controller the app starts when its config has a books section
// (maggio/library/MaggioStandaloneApp.kt, books/BooksContainerFragment.kt, ui/LibraryActivity.java),
// with only the members called. There is no book service or book catalogue here, so the library it
// shows holds no books: it keeps what it is started and shown with, has no screens of its own to go
// back through, and plays nothing.
package fi.selbenix.booklibraryui

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import fi.selbenix.ads.AdManager

object BookLibraryController {
    interface TokenProvider {
        fun token(): String?
    }

    var appIdentifier: String? = null
        private set
    private var tokenProvider: TokenProvider? = null
    private var shownTab: Tab? = null
    private var visible = false

    fun start(application: Application, adManager: AdManager, tokenProvider: TokenProvider, appIdentifier: String) {
        this.tokenProvider = tokenProvider
        this.appIdentifier = appIdentifier
    }

    fun showLibraryInView(
        activity: Activity,
        parentView: ViewGroup,
        fragmentManager: FragmentManager,
        tabs: List<Tab>,
        initialTab: Tab,
        actionBarProvider: ActionBarProvider,
    ) {
        shownTab = initialTab
    }

    fun setLibraryVisible(isVisible: Boolean) {
        visible = isVisible
    }

    fun onDestroyView(activity: Activity) {
        shownTab = null
    }

    /** True when the library went back within its own screens; it has none here. */
    fun handleBackPressed(): Boolean = false
}
