/*
 * Keeps product identifiers in process-wide state set by configure and builds a PurchaseManager
 * from them on request, so configure must run first or no manager is made.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

object PurchaseManagerProvider {
  private var singleProductIdentifier: String? = null
  private var bundleProductIdentifier: String? = null
  private var subscriptionProductIdentifiers: Array<out String>? = null

  /**
   * Each call replaces all three values, so omitted arguments reset to null.
   */
  fun configure(
    singleProductIdentifier: String? = null,
    bundleProductIdentifier: String? = null,
    subscriptionProductIdentifiers: Array<out String>? = null
  ) {
    this.singleProductIdentifier = singleProductIdentifier
    this.bundleProductIdentifier = bundleProductIdentifier
    this.subscriptionProductIdentifiers = subscriptionProductIdentifiers
  }

  /** Creates new [PurchaseManager] with the given identifiers passed to [configure] */
  fun productDetailManager(activity: Activity, events: PurchaseManager.Events): PurchaseManager? {
    // An empty subscription array counts as unset, just like null.
    if (singleProductIdentifier == null && bundleProductIdentifier == null &&
      subscriptionProductIdentifiers.isNullOrEmpty()
    ) {
      return null
    }
    return PurchaseManager(
      activity, singleProductIdentifier, bundleProductIdentifier,
      subscriptionProductIdentifiers, events, false
    )
  }
}
