/*
 * Creates a logger by reflection, so the class needs a no-argument constructor and must implement
 * LibraryEventLogger; it then gets the context and the global attributes, in that order.
 */
@file:JvmName("LibraryEventLoggerCreator")

package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.analytics.LibraryEventLogger
import org.json.JSONObject

@Throws(InstantiationException::class, IllegalAccessException::class)
fun initializeEventLogger(context: Context, eventLoggerClass: Class<*>, globalAttributes: JSONObject?): LibraryEventLogger {
    val eventLoggingStrategy = eventLoggerClass.newInstance() as LibraryEventLogger
    eventLoggingStrategy.onCreate(context)
    eventLoggingStrategy.setGlobalAttributes(globalAttributes)
    return eventLoggingStrategy
}
