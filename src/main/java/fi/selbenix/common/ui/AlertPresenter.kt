/*
 * Shows a list of configured alerts as dialogs one at a time, each next alert only after the
 * previous one finishes. presentAlerts takes the head of the list, picks the named
 * SharedPreferences file or else the legacy preferences, and passes a completion that recurses on
 * the rest of the list. presentAlert decides from the app version, the stored last-shown time, the
 * nag type and the modified date whether to show or skip the alert. showAlert builds the dialog; a
 * button press or cancel either runs the completion or, for ALWAYS_QUIT, ends the process.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.Date

object AlertPresenter {
    fun presentAlerts(context: Context, alerts: List<AlertDescription>, preferencesName: String? = null) {
        val alert = alerts.firstOrNull() ?: return
        val prefs = if (preferencesName != null) context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE) else null
        presentAlert(
                context,
                prefs ?: AndroidVersionUtils.legacyPreferences(context),
                alert
        ) { presentAlerts(context, alerts.drop(1), preferencesName) }
    }

    private fun presentAlert(context: Context, prefs: SharedPreferences, alert: AlertDescription, completion: () -> Unit) {
        val versionCode = AndroidVersionUtils.packageInfo(context).versionCode

        val maxVersion = alert.maxVersion
        val lastrunTime = prefs.getLong("lastshown " + alert.identifier, 0)
        val currentTime = Date().time

        // An ALWAYS alert reappears once more than 300000 ms (five minutes) have passed; a stored
        // time of 0 means never shown, so it passes.
        val isTooLongAgo = alert.nagType == AlertDescription.NagType.ALWAYS && currentTime - lastrunTime > 1000 * 60 * 5
        // A ONCE alert passes this check only while it has never been shown.
        val showOnce = alert.nagType == AlertDescription.NagType.ONCE && lastrunTime == 0L
        val showAndQuit = alert.nagType == AlertDescription.NagType.ALWAYS_QUIT
        // An alert whose modified date is later than its last-shown time is shown again; a missing
        // date counts as 0 and never triggers this.
        val modifiedthanbefore = (alert.modified?.time
                ?: 0L) > lastrunTime

        when {
            // The version ceiling is checked first, so an alert is skipped even when otherwise
            // due, e.g. versionCode 120 with maxVersion 110 goes straight to completion.
            maxVersion != null && versionCode > maxVersion -> completion()
            isTooLongAgo || showOnce || showAndQuit || modifiedthanbefore -> {
                showAlert(context, alert, completion)
                // The time is stored right after show() returns, before the user answers, since
                // the dialog does not block.
                prefs.edit().putLong("lastshown " + alert.identifier, currentTime).apply()
            }
            else -> completion()
        }
    }


    private fun showAlert(context: Context, alert: AlertDescription, completion: (() -> Unit)?) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(alert.title)

        // which is the index of the tapped item, which maps back to the same position in
        // alert.buttons; its URL is opened before continuing.
        builder.setItems(alert.buttons.map { it.title }.toTypedArray()) { _: DialogInterface, which: Int ->
            val buttonurl = alert.buttons[which].actionUrl
            buttonurl?.let { CommonIntentLauncher.openUrl(it.toString(), context) }
            if (alert.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                System.exit(0)
            } else {
                completion?.invoke()
            }
        }

        // Dismissing with back or outside touch follows the same rule as a button press, so the
        // alert chain still continues.
        builder.setOnCancelListener {
            if (alert.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                System.exit(0)
            } else {
                completion?.invoke()
            }
        }

        val dialog = builder.create()
        dialog.show()
    }
}
