/*
 * Reads Provider's privacy-policy consent anew at each call; the result may be null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

internal object AnalyticsLoggersConsentProvider : () -> PrivacyPolicyConsentInterface? {
    override fun invoke(): PrivacyPolicyConsentInterface? = Provider.privacyPolicyConsent.get()
}
