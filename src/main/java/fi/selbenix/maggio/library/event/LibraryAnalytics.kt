/*
 * Keeps one process-wide set of analytics collaborators, assigned once by configure, and passes
 * each call on to every configured event logger. Starting or resuming a session first notifies the
 * session id coordinator. Each written event goes to the id decorator before the loggers see it.
 * Events built asynchronously arrive as a Single and join the same path once they resolve. Calls
 * made before configure only log warnings.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.event.EventWriter
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.rxjava.Single
import org.json.JSONObject

/**
 * Forwards analytics events and session changes to the configured event loggers.
 */
object LibraryAnalytics : EventWriter {
    /**
     * All four fields stay null until configure assigns them together, so a non-null eventLoggers
     * stands for the whole configuration.
     */
    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var eventIdDecorator: EventIdDecorator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null
    private var eventLoggers: List<LibraryEventLogger>? = null

    fun addExternalAttributes(attributes: Map<String, Any?>) {
        mapFunctionToLoggers { eventLogger -> eventLogger.addExternalAttributes(attributes) }
    }

    fun configure(
        loggers: List<LibraryEventLogger>,
        analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
        eventIdDecorator: EventIdDecorator,
        screenIdCoordinator: ScreenIdCoordinator,
    ) {
        // Configuration happens once: a second call logs an error and keeps the first loggers and
        // coordinators.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
        } else {
            this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
            this.eventIdDecorator = eventIdDecorator
            this.screenIdCoordinator = screenIdCoordinator
            this.eventLoggers = loggers
        }
    }

    fun removeExternalAttribute(externalAttribute: String) {
        mapFunctionToLoggers { eventLogger -> eventLogger.removeExternalAttribute(externalAttribute) }
    }

    fun resumeSession() {
        // The coordinator is notified before the loggers; if it is unset, a warning is logged and
        // the loggers are still called.
        analyticsSessionIdCoordinator?.onResumeSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { eventLogger -> eventLogger.resumeSession() }
    }

    fun startSession() {
        analyticsSessionIdCoordinator?.onStartSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { eventLogger -> eventLogger.startSession() }
    }

    /**
     * A failed Single is only logged, and a successful one continues through write(event).
     */
    fun write(single: Single<Event>) {
        single.subscribeBy(
            { e: Throwable -> Log.warn("Failed to create event: $e") }
        ) { event: Event ->
            write(event)
        }
    }

    override fun write(event: Event) {
        // The decorator is given the event before any logger receives it.
        eventIdDecorator?.decorateEvent(event) ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { eventLogger -> eventLogger.onEvent(event) }
    }

    fun endSession() {
        mapFunctionToLoggers { eventLogger -> eventLogger.endSession() }
    }

    fun isEventLoggingConfigured(): Boolean {
        return eventLoggers != null
    }

    fun setExtraGlobalAttributes(globalAttributes: JSONObject?) {
        mapFunctionToLoggers { eventLogger -> eventLogger.setGlobalAttributes(globalAttributes) }
    }

    fun setSignedIn(isSignedIn: Boolean) {
        mapFunctionToLoggers { eventLogger -> eventLogger.setSignedIn(isSignedIn) }
    }

    /**
     * The list is read once into a local, so the null check and the loop see the same reference;
     * loggers are called in list order, and an empty list calls none without warning.
     */
    private fun mapFunctionToLoggers(function: (logger: LibraryEventLogger) -> Unit) {
        val logger = eventLoggers
        if (logger != null) {
            logger.map { eventLogger -> function(eventLogger) }
        } else {
            Log.warn("No event loggers have been set!")
        }
    }

    const val EXTRA_GLOBAL_ATTRIBUTES: String = "global_attributes"
}
