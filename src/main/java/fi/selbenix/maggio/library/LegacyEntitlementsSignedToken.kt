/*
 * Supplies the signed token from the IAP verify entitlements provider, or null when that holder is
 * not yet configured.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder

internal object LegacyEntitlementsSignedToken : () -> String? {
    override fun invoke(): String? = (if (IapVerifyEntitlementsProviderHolder.INSTANCE.isConfigured()) IapVerifyEntitlementsProviderHolder.INSTANCE.getIapVerifyEntitlementsProvider() else null)?.getSignedToken()
}
