package fi.selbenix.common.analytics.http

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/**
 * A bound parameter whose value depends on whether the user has given consent. Note that the config
 * parameter is both the parameter = value under which the found inner parameter object is saved,
 * and the [name] parameter that specifies the key under which the value will be placed in the
 * expanded analytics event.
 *
 * Example JSON config schema:
 *     "parameter": {
 *       "parameter": "http_service_id",
 *       "value": {
 *         "consent_key": "android_analytics",
 *         "if_consent_given": "<SERVICE_ID_WITH_CONSENT>",
 *         "if_consent_not_given": "<SERVICE_ID_WITHOUT_CONSENT>",
 *       },
 *     },
 *
 * Result (in a mustache template):
 *     "$.http_service_id": {{http_service_id}}
 */
class BoundParameterConsent(
    val name: String,
    val consentKey: String,
    val valueIfConsent: JsonElement,
    val valueIfNoConsent: JsonElement,
) : BoundParameter {

    override fun injectIntoContext(
        context: MutableMap<String, Any>,
        privacyPolicyConsent: PrivacyPolicyConsentInterface
    ) {
        // Consent is checked each time the parameter is injected, so a change in consent applies
        // to the next expansion without rebuilding this object.
        if (privacyPolicyConsent.hasPrivacyConsentForKey(consentKey)) {
            context[name] = valueIfConsent
        } else {
            context[name] = valueIfNoConsent
        }
    }

    companion object {
        /**
         * Returns null when any required key is absent; a present key of the wrong JSON type
         * throws from Gson instead.
         */
        fun fromConfig(jsonObject: JsonObject): BoundParameterConsent? {
            val name = jsonObject["parameter"]?.asString ?: return null
            val value = jsonObject["value"]?.asJsonObject ?: return null
            val consentKey = value["consent_key"]?.asString ?: return null
            // Kept as raw JsonElement so a consent value may be a string, number, object or JSON
            // null.
            val valueIfConsent = value["if_consent_given"] ?: return null
            val valueIfNoConsent = value["if_consent_not_given"] ?: return null

            return BoundParameterConsent(
                name = name,
                consentKey = consentKey,
                valueIfConsent = valueIfConsent,
                valueIfNoConsent = valueIfNoConsent,
            )
        }
    }
}
