/*
 * Routes open-issue messages, handled on the creating thread's looper, to a weakly held
 * LibraryActivity.
 */
package fi.selbenix.maggio.library.ui

import android.os.Handler
import android.os.Looper
import android.os.Message
import fi.selbenix.editions.internal.catalog.CatalogEntry
import java.lang.ref.WeakReference

internal class LibraryActivityHandler(activity: LibraryActivity)
    : Handler(Looper.myLooper()!!) {

    private val mActivity: WeakReference<LibraryActivity> = WeakReference(activity)

    override fun handleMessage(msg: Message) {
        if (msg.what == LibraryActivityMessages.MSG_OPEN_ISSUE.value) {
            val  entry = msg.obj as CatalogEntry
            // Drops the message once the activity has been collected.
            mActivity.get()?.openIssue(entry)
        }
    }
}
