// Stand-in for the optional firebaseanalytics module (Firebase Analytics), which this build does not
// include: the logger maggio/library/event/LibraryEventLoggersCreator.java builds when the analytics
// config's "external" map names "firebase", with the LibraryEventLogger members the library calls.
// Firebase's servers cannot be reached here, so the logger keeps the attributes it is handed and the
// consent given at creation, and writes each event with them to the app log.
package fi.selbenix.firebaseanalytics

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import org.json.JSONObject

class FirebaseAnalyticsEventLogger private constructor(
    private val settings: Map<String, Any>?,
    private val consent: PrivacyPolicyConsentInterface?,
) : LibraryEventLogger {
    private val externalAttributes = HashMap<String, Any>()
    private var globalAttributes: JSONObject? = null
    private var signedIn = false

    override fun onCreate(context: Context) {}

    override fun startSession() = Log.debug("Firebase Analytics: session started")

    override fun endSession() = Log.debug("Firebase Analytics: session ended")

    override fun resumeSession() = Log.debug("Firebase Analytics: session resumed")

    override fun onEvent(event: Event) = Log.debug {
        "Firebase Analytics $settings: ${event.name} ${event.attributes} $externalAttributes $globalAttributes " +
            "signedIn=$signedIn consent=${consent?.analyticsPrivacyPolicyConsentString}"
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any>) {
        this.externalAttributes.putAll(externalAttributes)
    }

    override fun removeExternalAttribute(attribute: String) {
        externalAttributes.remove(attribute)
    }

    override fun setGlobalAttributes(attributes: JSONObject?) {
        globalAttributes = attributes
    }

    override fun setSignedIn(signedIn: Boolean) {
        this.signedIn = signedIn
    }

    companion object {
        fun create(
            context: Context,
            configuration: HttpAnalyticsConfiguration,
            consent: PrivacyPolicyConsentInterface?,
        ): FirebaseAnalyticsEventLogger = FirebaseAnalyticsEventLogger(configuration.external?.get("firebase"), consent)
    }
}
