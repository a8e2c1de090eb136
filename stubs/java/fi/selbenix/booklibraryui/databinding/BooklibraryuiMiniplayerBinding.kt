// Stand-in for the optional booklibraryui module: the view binding of its miniplayer, here the
// platform one-line list item that ResourceIds names (see Miniplayer.kt beside this folder).
package fi.selbenix.booklibraryui.databinding

import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding

class BooklibraryuiMiniplayerBinding private constructor(private val rootView: TextView) : ViewBinding {
    override fun getRoot(): TextView = rootView

    companion object {
        @JvmStatic
        fun bind(view: View): BooklibraryuiMiniplayerBinding = BooklibraryuiMiniplayerBinding(view as TextView)
    }
}
