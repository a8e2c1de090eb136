// Stand-in for the optional parsely module (Parse.ly analytics), which this build does not
// include: the logger maggio/library/event/LibraryEventLoggersCreator.java builds when the analytics
// config's "external" map names "parsely", with the LibraryEventLogger members the library calls.
// There is no Parse.ly service to reach here, so the logger keeps the settings from that map and
// the attributes it is handed, and writes each event with them to the app log.
package fi.selbenix.parsely

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import org.json.JSONObject

class ParselyEventLogger private constructor(private val settings: Map<String, Any>) : LibraryEventLogger {
    private val externalAttributes = HashMap<String, Any>()
    private var globalAttributes: JSONObject? = null
    private var signedIn = false

    override fun onCreate(context: Context) {}

    override fun startSession() = Log.debug("Parsely: session started")

    override fun endSession() = Log.debug("Parsely: session ended")

    override fun resumeSession() = Log.debug("Parsely: session resumed")

    override fun onEvent(event: Event) = Log.debug {
        "Parsely $settings: ${event.name} ${event.attributes} $externalAttributes $globalAttributes signedIn=$signedIn"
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
        fun create(context: Context, configuration: HttpAnalyticsConfiguration): ParselyEventLogger? =
            configuration.external?.get("parsely")?.let { ParselyEventLogger(it) }
    }
}
