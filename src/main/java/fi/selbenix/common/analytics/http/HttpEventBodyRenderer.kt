package fi.selbenix.common.analytics.http

import java.net.URLEncoder

/**
 * Renders the body of a configured analytics request from the event context, by the event's
 * output mode: the `body` template as text, the `body_json` template with every value written as
 * JSON, or the `body_parameters` templates as a form (`key=value&...`, URL-encoded).
 */
object HttpEventBodyRenderer {
    /**
     * Null when the event has no body or the context is missing.
     */
    @JvmStatic
    fun renderEventBody(event: HttpAnalyticsEvent, context: Map<String, Any>?): ByteArray? {
        val text = when (event.outputMode) {
            HttpAnalyticsEvent.OutputMode.TEXT -> HttpEventMustacheBodyRenderer.renderTemplate(event.body, context)
            HttpAnalyticsEvent.OutputMode.JSON -> HttpEventMustacheBodyRenderer.renderTemplate(event.bodyJson, context, true)
            HttpAnalyticsEvent.OutputMode.FORM -> renderForm(event.bodyParameters, context)
            // With no output mode, the event has no body.
            null -> null
        }
        return text?.toByteArray(Charsets.UTF_8)
    }

    private fun renderForm(parameters: Map<String, String>?, context: Map<String, Any>?): String? {
        // Without a context there is no form at all, not a form of empty values.
        context ?: return null
        return parameters?.entries?.joinToString("&") { (key, template) ->
            val value = HttpEventMustacheBodyRenderer.renderTemplate(template, context) ?: ""
            // For example, key "a b" with value "x&y" becomes "a+b=x%26y".
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
    }
}
