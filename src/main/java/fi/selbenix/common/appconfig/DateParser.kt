/*
 * A Gson deserializer for Date that tries a list of formats in order and returns the first
 * successful parse. GsonProvider registers it, so Date fields parsed through that Gson go through
 * it.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

class DateParser(
    val formats: List<DateFormat> = listOf(
        DateFormatFactory.booksJsonDateFormat(),
        DateFormatFactory.readingListDateFormat(),
        DateFormatFactory.millisecondsWithZDateFormat(),
        DateFormatFactory.readingListFallbackDateFormat(),
    ),
) : JsonDeserializer<Date> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        // A null element throws rather than yielding a null date.
        val dateString = json?.asString ?: throw Exception("could not get date")

        formats.forEachIndexed { idx, dateFormat ->
            // Parse failures just move on to the next format
            val date = try {
                dateFormat.parse(dateString)
            } catch (e: Throwable) {
                null
            }

            if (date != null) {
                // Index 0 is the expected format. A match by any later one is logged as a
                // fallback; for example, index 2 logs "Formatter index: 2".
                if (idx > 0) {
                    Log.warn { "Fallback formatter used! Formatter index: $idx" }
                }

                return date
            }
        }

        throw Exception("Could not parse date string: $dateString")
    }
}
