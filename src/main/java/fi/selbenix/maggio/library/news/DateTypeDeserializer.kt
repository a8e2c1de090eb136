package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import fi.selbenix.common.DateFormatProvider
import java.lang.reflect.Type
import java.util.Date

/**
 * Reads feed dates: ISO 8601 with a zone offset, with a literal Z (UTC), or with milliseconds and
 * a literal Z. A string in none of these fails the item that holds it.
 */
class DateTypeDeserializer : JsonDeserializer<Date> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val string = json.asString
        // Tried in this order; the first format that yields a date wins.
        val parsers = listOf<(String) -> Date?>(
            DateFormatProvider.INSTANCE::parseWithTimeZone,
            DateFormatProvider.INSTANCE::parseWithoutTimeZone,
            DateFormatProvider.INSTANCE::parseRFC3339,
        )
        for (parse in parsers) {
            val date = try {
                parse(string)
            } catch (e: Exception) {
                null
            }
            if (date != null) return date
        }
        // Reached only when every format fails; the item holding the date fails with it.
        throw JsonParseException("Unparseable date: $string")
    }
}
