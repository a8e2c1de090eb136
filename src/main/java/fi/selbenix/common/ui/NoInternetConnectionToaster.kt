package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

/**
 * Run code that requires internet availability in one of:
 * @param run code that runs if there is Internet or if the Context is null
 * @param runElse code that runs if no internet; shows a toast
 * @param messageResId optional message when no Internet
 */
fun Context?.runIfInternet(messageResId: Int = R.string.ui_richie_no_internet_connection, run: () -> Unit, runElse: () -> Unit) {
    // With a null context there is no network check and no toast: `run` is called directly.
    this?.let {
        if (NetworkStateProvider.isInternetConnectionAvailable(this)) {
            run()
        } else {
            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show()
            runElse()
        }
    } ?: run()
}
