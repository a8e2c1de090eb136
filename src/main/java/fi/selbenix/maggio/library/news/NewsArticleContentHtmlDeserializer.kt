/*
 * Gives Gson an adapter for nullable byte arrays holding article HTML, returning null rather than
 * throwing for values that are not strings.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets

/**
 * Deserializes a JSON string into its UTF-8 encoded bytes. Any other value yields null.
 */
class NewsArticleContentHtmlDeserializer : JsonDeserializer<ByteArray?> {
    override fun deserialize(
        json: JsonElement?, typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ByteArray? {
        if (json != null && json.isJsonPrimitive) {
            val primitive = json as JsonPrimitive
            // Numbers and booleans are primitives too, but they fail this check; the JSON number 5
            // therefore yields null.
            if (primitive.isString) {
                val value: String = primitive.asString
                // The encoding is fixed at UTF-8 regardless of the platform default, so "ä" always
                // becomes two bytes.
                return value.toByteArray(StandardCharsets.UTF_8)
            }
        }
        return null
    }
}
