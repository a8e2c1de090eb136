// Stand-in for the optional booklibraryui module: the interface through which the app supplies the
// book library's top bar and hears its button clicks (maggio/library/books/BooksTopBarController.kt).
package fi.selbenix.booklibraryui

import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

interface ActionBarProvider {
    val onButtonClicked: Observable<ButtonClick>

    fun actionBar(
        tabIndex: Int?,
        tabIdentifier: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ExtraContents>?

    sealed class ButtonClick {
        object Back : ButtonClick()
        object BookActions : ButtonClick()
    }

    class ExtraContents(val centerView: ViewBinding?)
}
