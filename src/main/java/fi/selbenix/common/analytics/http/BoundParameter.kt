package fi.selbenix.common.analytics.http

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/**
 * A parameter from the analytics configuration whose value is put into the template context of
 * each event.
 */
interface BoundParameter {
    /**
     * Writes its value into the event's context; the consent is passed in so the value can take it
     * into account.
     */
    fun injectIntoContext(context: MutableMap<String, Any>, privacyPolicyConsent: PrivacyPolicyConsentInterface)
}
