/*
 * Turns the result of a subscription restore into a short toast, and stays silent on some results
 * when the restore was started automatically.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.widget.Toast
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R

/**
 * Presents restore results to the user as a toast.
 */
class SubscriptionRestoreUiNotifier(
        private val context: () -> Context?,
        private val automaticIapRestorer: AutomaticIapRestorer? = null) {

    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    /**
     * Returns before reading or clearing the automatic-restore flag when the context provider
     * gives null.
     */
    fun notifyUserIfNeeded(subscriptionDescriptions: InAppPurchaseDescriptions?, alreadyOwned: Boolean) {
        val context = this.context() ?: return
        val wasAutoRestore = automaticIapRestorer?.restoringPaywallPurchasesAutomatically == true
        // Cleared before the early returns below, so even silent automatic results reset the flag
        // for the next restore.
        automaticIapRestorer?.restoringPaywallPurchasesAutomatically = false // reset

        // Automatic restores don't report this case
        if (wasAutoRestore && alreadyOwned) {
            return
        }

        val hasSubscriptions = subscriptionDescriptions?.subscriptions?.isNotEmpty() == true

        if (!hasSubscriptions && wasAutoRestore) {
            // Automatic restores don't report missing subscriptions
            return
        }

        // alreadyOwned wins over the subscription check: e.g. a manual restore with alreadyOwned
        // true and no subscriptions still shows the restore error text.
        val message = when {
            alreadyOwned -> {
                localeContext.getString(R.string.ui_detail_error_restore)
            }
            !hasSubscriptions -> {
                localeContext.getString(R.string.ui_no_subscription_to_restore)
            }
            else -> {
                localeContext.getString(R.string.ui_subscription_restored)
            }
        }

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
