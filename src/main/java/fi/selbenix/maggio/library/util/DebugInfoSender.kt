package fi.selbenix.maggio.library.util

import android.app.Activity
import android.content.Intent
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import fi.selbenix.maggio.library.standalone.R

/**
 * Offers the app's debug information (app, device, sign-in and analytics details from
 * [fi.selbenix.maggio.library.model.AppDebugInfoProvider]) to be sent, as plain text, through the
 * share sheet.
 */
class DebugInfoSender(private val activity: Activity) {
    fun sendDebugInfo() {
        // Nothing happens when no provider is set or it gives no text.
        val appInfo = AppDebugInfoProviderHolder.appDebugInfoProvider?.appInfo() ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, appInfo)
        }
        // The chooser shows the app picker every time, even if a default share target is set.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.ui_send_debug_info_button)))
    }
}
