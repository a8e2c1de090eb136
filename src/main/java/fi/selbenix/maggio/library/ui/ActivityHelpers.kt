/*
 * Provides Activity-level helpers. One reacts to denied access by optionally showing a localized
 * dialog whose positive button opens a configured URI through a VIEW intent. Another launches
 * LoginActivity for a result, with an optional data URI and extras. Dialog strings come from the
 * LocaleContext, while the flag and the target URI are read from the activity's resources. JvmName
 * gives Java callers a fixed class name, and JvmOverloads lets them leave out trailing arguments.
 */
@file:JvmName("ActivityHelpers")

package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.standalone.R

fun onAccessNotAuthorized(activity: Activity, localeContext: LocaleContext) {
    val res = activity.resources

    // The dialog is only shown when m_config_no_auth_dialog_enabled is set; its OK button
    // opens m_config_no_auth_dialog_ok_uri.
    if (res.getBoolean(R.bool.m_config_no_auth_dialog_enabled)) {
        // The close button has a null listener, so it only dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle(localeContext.getString(R.string.ui_no_issue_auth_dialog_title))
            .setMessage(localeContext.getString(R.string.ui_no_issue_auth_dialog_message))
            .setNegativeButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_close_button), null)
            .setPositiveButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_ok_button)) { _, _ ->
                openNoAuthDialogOkUri(activity, res)
            }
            .show()
    }
}

/**
 * Builds an implicit ACTION_VIEW intent from the configured string, so whichever app handles that
 * URI is started.
 */
internal fun openNoAuthDialogOkUri(activity: Activity, res: Resources) {
    activity.startActivity(Intent(
        Intent.ACTION_VIEW,
        Uri.parse(res.getString(R.string.m_config_no_auth_dialog_ok_uri))
    ))
}

@JvmOverloads
fun startSignInForResult(activity: Activity, intentUri: Uri? = null, extras: Bundle? = null) {
    // The explicit component always targets LoginActivity; intentUri only becomes the intent's
    // data and may be null.
    val intent = Intent(Intent.ACTION_VIEW, intentUri, activity, LoginActivity::class.java)
    if (extras != null) {
        intent.putExtras(extras)
    }
    // The result comes back to this activity's onActivityResult under request code 1.
    activity.startActivityForResult(intent, 1)
}

const val KEY_KEEP_CURRENT_PAGE: String = "keep_current_page"
