package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * Restores the store purchases without the user asking, when the library opens with in-app
 * purchases enabled: paywall purchases through the purchase manager, issue purchases through the
 * distribution service. While a paywall restore runs, restoringPaywallPurchasesAutomatically is
 * set, so its result is not reported like a restore the user asked for.
 */
class AutomaticIapRestorer(
    private val isIapEnabled: Boolean,
    activity: Activity,
) {
    /**
     * Only ever set to true in this class; it stays true until something else clears it.
     */
    var restoringPaywallPurchasesAutomatically = false

    // Purchase updates are handled by the purchase screens, not here.
    private var billingServiceConnector: BillingServiceConnector? =
        if (isIapEnabled) BillingServiceConnector(activity) { _, _ -> } else null

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        // With in-app purchases disabled, the flag is left untouched and no restore starts.
        if (!isIapEnabled) return
        // Set before the call, so the flag is already up even if the result arrives during
        // restorePurchases.
        restoringPaywallPurchasesAutomatically = true
        purchaseManager.restorePurchases()
    }

    /**
     * Hands the restored purchases, as the distribution service takes them, to syncIssues; nothing
     * happens when there are none or the store fails.
     */
    fun restoreMaggioPurchases(syncIssues: (purchaseInfo: String) -> Unit) {
        // Does nothing when in-app purchases are disabled or after invalidate, since the connector
        // is null then.
        billingServiceConnector?.restorePurchasesForDist(
            object : RestorePurchases.RestorePurchasesResult {
                override fun restoredSuccessfully(purchaseInfo: String) {
                    // An empty purchaseInfo means nothing to restore, so syncIssues is not called.
                    if (purchaseInfo.isNotEmpty()) {
                        syncIssues(purchaseInfo)
                    }
                }

                // An automatic restore tells the user nothing.
                override fun restoreFailed() {}
            }
        )
    }

    /**
     * After this, restoreMaggioPurchases does nothing; a second call is a no-op, since the
     * connector is already null.
     */
    fun invalidate() {
        billingServiceConnector?.dispose()
        billingServiceConnector = null
    }
}
