/*
 * Turns privacy-policy changes into a CCPAOptOut analytics attribute, true when no keys were
 * accepted; the IAB and US strings are ignored.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

internal class ConfigureAnalyticsConsentListener : PrivacyPolicyConsentListener {
    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to acceptedKeys.isEmpty()))
    }
}
