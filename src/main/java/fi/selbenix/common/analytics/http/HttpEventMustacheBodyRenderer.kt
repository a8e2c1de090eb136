/*
 * Renders a Mustache template against a value map, returning null when the template or the values
 * are missing or when rendering throws. It adds three lambda helpers to a copy of the map. When
 * jsonify is set, it wraps that copy in JsonificatorContext so substituted values are looked up as
 * JSON wrappers. Output is never escaped.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Escapers
import com.samskivert.mustache.Mustache
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

object HttpEventMustacheBodyRenderer {

    fun renderTemplate(
        templateText: String?,
        values: Map<String, Any>?,
        jsonify: Boolean = false
    ): String? = try {
        if (values != null && templateText != null) {
            var contextToApply = values.toMutableMap()
            // Writes Helpers.sha256Hash of the section's rendered text, so a template can hash a
            // substituted value in place.
            contextToApply["sha256"] = Mustache.Lambda { frag, out ->
                frag ?: return@Lambda
                out ?: return@Lambda
                val text = frag.execute()
                out.write(Helpers.sha256Hash(text))
            }
            contextToApply["firstNonNull"] = Mustache.Lambda { frag, out ->
                frag ?: return@Lambda
                out ?: return@Lambda
                val text = frag.execute()
                // Splits the rendered section on "||" and writes the first piece that is not the
                // literal "null"; for example "null||abc||def" gives "abc", and "null||null" gives
                // "null".
                val first = text.split("||").filter { it != "null" }
                out.write(first.firstOrNull() ?: "null")
            }
            contextToApply["jsonArray"] = Mustache.Lambda { frag, out ->
                frag ?: return@Lambda
                out ?: return@Lambda
                val text = frag.execute()
                // An empty or literal "null" section is written as "[]"; any other text passes
                // through unchanged.
                when (text) {
                    "null", "" -> out.write("[]")
                    else -> out.write(text)
                }
            }

            if (jsonify) {
                // Wrapping happens after the lambdas are added, so they live in the source map,
                // and JsonificatorContext returns Lambda values unwrapped.
                contextToApply = JsonificatorContext(contextToApply)
            }

            // With jsonify set, missing variables render as the JSON literal null; otherwise they
            // render as empty text.
            val nullValue = if (jsonify) "null" else ""
            // Empty strings and zero count as truthy in sections, and substituted text gets no
            // HTML escaping.
            Mustache.compiler()
                .nullValue(nullValue)
                .emptyStringIsFalse(false)
                .zeroIsFalse(false)
                .standardsMode(false)
                .withEscaper(Escapers.NONE)
                .compile(templateText)
                .execute(contextToApply)
        } else {
            null
        }
    } catch (e: Exception) {
        // Any exception from compiling or executing is logged and turned into a null result.
        Log.error(e)
        null
    }
}
