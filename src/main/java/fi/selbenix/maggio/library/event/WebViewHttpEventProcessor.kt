/*
 * Turns a JSON string passed with a web view call into an analytics event and writes it through
 * LibraryAnalytics. Only the richie.triggerAnalyticsEvent call is handled. Its JSON must hold a
 * payload with name and params, which become the event name and its attributes. When an article id
 * comes with the call, article parameters are added before the event is written.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters
import java.util.HashMap

/**
 * Handles javascript function calls for sending analytics events from the library.
 */
class WebViewHttpEventProcessor {
    private fun eventFromParameters(jsonInputString: String?): Event? {
        if (jsonInputString == null) {
            return null
        }
        // Malformed JSON throws from Jackson here rather than returning null.
        val jsonMap = ObjectMapper().readValue(jsonInputString, HashMap::class.java) as HashMap<*, *>
        if (!jsonMap.containsKey("payload")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $jsonInputString")
            return null
        }
        val payload = jsonMap["payload"] as Map<*, *>
        if (!payload.containsKey("name") || !payload.containsKey("params")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $jsonInputString")
            return null
        }
        val name = payload["name"] as String
        val params = payload["params"] as Map<*, *>
        var event = Event.create(name)
        // Each withAttribute result replaces event, so attributes accumulate in map order;
        // non-string keys are skipped.
        for ((parameterKey, parameterValue) in params) {
            if (parameterKey is String) {
                event = event.withAttribute(parameterKey, parameterValue)
            }
        }
        return event
    }

    private fun shouldInterceptEvent(jsFunctionCall: String?): Boolean {
        return jsFunctionCall == "richie.triggerAnalyticsEvent"
    }

    fun processEvent(jsFunctionCall: String?, parameters: String?, articleId: String?, articleTag: String?) {
        if (jsFunctionCall == null) {
            return
        }
        if (!shouldInterceptEvent(jsFunctionCall)) {
            return
        }
        if (jsFunctionCall == "richie.triggerAnalyticsEvent") {
            val event = eventFromParameters(parameters)
            if (event != null) {
                if (articleId != null) {
                    // articleTag may be null; only a missing articleId skips the article
                    // parameters.
                    val parametrizedEvent = libraryEventWithArticleParameters(event, articleId, articleTag)
                    LibraryAnalytics.write(parametrizedEvent)
                } else {
                    LibraryAnalytics.write(event)
                }
            }
        } else {
            Log.info("Function not supported: $jsFunctionCall")
        }
    }
}
