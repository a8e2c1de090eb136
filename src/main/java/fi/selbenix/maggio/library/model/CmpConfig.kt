package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.ifNotNullOrBlank

import org.json.JSONObject

/**
 * Consent-management settings: the provider key, the texts for the consent-change UI, and the
 * provider's JSON object kept as a string.
 */
data class CmpConfig(
    val provider: String,
    val uiConfig: PrivacyPolicyChangeConsentUIConfig,
    val providerConfig: String
) {
    companion object {

        /**
         * Parse cmp config from raw json string
         * @example {"sp":{"message_id_mobile_app":125232, "title":"Consent & Privacy", "change_button_title":"Change your settings"}}
         * provider is the first child: sp
         * uiConfig: expects second-level "title" and "change_button_title" values, mandatory
         * providerConfig: send the child from under provider name for CMP use
         *
         */
        fun fromConfig(cmpJsonString: String?): CmpConfig? {
            try {
                if (cmpJsonString == null) return null
                val cmpJson = JSONObject(cmpJsonString)
                val keys = cmpJson.keys()
                // An empty object has no provider, so no config.
                if (!keys.hasNext()) return null

                // Only the first key is used; any further providers in the object are ignored.
                val provider = keys.next()
                if (provider.isNullOrBlank()) return null

                // A provider value that is not a JSON object throws and is turned into null by the
                // catch below.
                val providerJson = cmpJson.getJSONObject(provider)
                // The whole provider object, including title and change_button_title, is passed on
                // unchanged.
                val providerConfig = providerJson.toString()

                // title and change_button_title fields are mandatory
                val title = providerJson.optString("title").ifNotNullOrBlank() ?: return null
                val changeButtonTitle =
                    providerJson.optString("change_button_title").ifNotNullOrBlank() ?: return null

                val uiConfig = PrivacyPolicyChangeConsentUIConfig(title, changeButtonTitle)

                return CmpConfig(provider, uiConfig, providerConfig)
            } catch (e: Exception) {
                return null
            }
        }
    }
}
