package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * The restorer of the open library screen, used by the settings' restore button.
 */
object IapRestorerHolder {
    /**
     * Null until configure runs; each configure replaces the restorer, so only the latest one can
     * be reached.
     */
    var iapRestorer: IapRestorer? = null
        private set

    fun configure(
        isMaggioEnabled: Boolean,
        isNewsPaywallEnabled: Boolean,
        purchaseManager: PurchaseManager?,
        activityProvider: () -> Activity?,
    ) {
        iapRestorer = IapRestorer(isMaggioEnabled, isNewsPaywallEnabled, purchaseManager, activityProvider)
    }
}
