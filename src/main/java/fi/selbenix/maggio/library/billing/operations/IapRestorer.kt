/*
 * Starts purchase restoration through up to two separate paths, each chosen by a feature flag. The
 * Maggio path restores through a BillingServiceConnector, then reports with toasts and an optional
 * issue sync. The news paywall path hands the work to the PurchaseManager. The connector is made
 * once, but the activity provider is asked again on every restorePurchases call. A local flag
 * records whether any path ran, so that a failure toast can be shown when none did.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.IssueSync

class IapRestorer(
    private val isMaggioEnabled: Boolean,
    private val isNewsPaywallEnabled: Boolean,
    private val purchaseManager: PurchaseManager?,
    private val activityProvider: () -> Activity?,
) {
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    // Purchase updates are ignored here.
    private val billingServiceConnector = activityProvider()?.let { activity ->
        BillingServiceConnector(activity) { _, _ -> }
    }

    fun restorePurchases() {
        val activity = activityProvider()
        val successRestoringMessage: (Context) -> Unit = { context ->
            Toast.makeText(
                context,
                localeContext.getString(R.string.ui_restore_successful),
                Toast.LENGTH_LONG,
            ).show()
        }
        val failRestoreMessage: (Context) -> Unit = { context ->
            Toast.makeText(context, localeContext.getString(R.string.ui_detail_error_restore), Toast.LENGTH_LONG).show()
        }

        // Each branch that runs sets this. For example, with Maggio enabled, a null activity and
        // the paywall disabled, it stays false, yet no toast follows because the activity is null.
        var hasStartedRestoring = false

        if (isMaggioEnabled && activity != null) {
            hasStartedRestoring = true

            billingServiceConnector?.restorePurchasesForDist(
                object : RestorePurchases.RestorePurchasesResult {
                    override fun restoredSuccessfully(purchaseInfo: String) {
                        successRestoringMessage.invoke(activity)
                        // Only activities that implement IssueSync receive the restored purchase
                        // JSON for syncing.
                        if (activity is IssueSync) {
                            activity.syncIssues(purchaseInfo)
                        }
                    }

                    override fun restoreFailed() {
                        failRestoreMessage.invoke(activity)
                    }
                }
            )
        }

        if (isNewsPaywallEnabled) {
            hasStartedRestoring = true

            // A null manager still counts as started, so no failure toast is shown in that case.
            purchaseManager?.restorePurchases()
        }

        if (!hasStartedRestoring) {
            activity?.let { failRestoreMessage.invoke(it) }
        }
    }
}
