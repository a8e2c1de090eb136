/*
 * Turns article page navigations into analytics events and times how long each page stays in view.
 * Each navigation first writes the previously stored "page view" event with its elapsed duration.
 * It then writes a "page view started" event at once and stores a new "page view" event. That
 * stored event is written by the next navigation, an overlay display or close. The pending event
 * and its start time are the shared state linking addEvent and sendPendingEvent.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class PageViewAnalyticsEventWriter : PageViewEventListener {
    /**
     * Holds at most one built "page view" event until the next navigation, overlay or close writes
     * it; null when nothing is waiting for a duration.
     */
    private var pendingPageViewEvent: Event? = null
    /**
     * System.nanoTime value of the current view, or 0 once the pending event has been sent;
     * addEvent's success callback compares it to tell whether its event is still current.
     */
    private var pendingPageViewEventStartTime: Long = 0

    /**
     * Navigation callbacks are moved onto this executor so that writing and building events runs
     * off the caller's thread.
     */
    private val backgroundExecutor: Executor = ExecutorPool.getCpuExecutor()

    /**
     * Both events carry the same attributes; only the second is held back so that a duration can
     * be added to it later.
     */
    private fun addEvent(
        article: NewsArticle,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean
    ) {
        // The pending "page view" event is completed with its duration in sendPendingEvent
        val startTime = System.nanoTime()
        // Stored before the events are built so that a later addEvent call overwrites it, which
        // makes this call's success callback drop its now stale event.
        pendingPageViewEventStartTime = startTime

        libraryEventWithArticleParameters(
            Event.create("Article: page view started")
                .withAttribute("Gesture", gesture.value)
                .withAttribute("NavigationSource", navigationSource.toString().lowercase(Locale.ROOT))
                .withAttribute("Section", section)
                .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
                .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
                .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
                .withAttribute("PaymeterConsumed", paymeterConsumed),
            article.publisherId,
            article.contentHash
        ).subscribeBy(
            onError = { Log.warn("Failed to create event for $article: $it") },
            onSuccess = { LibraryAnalytics.write(it) }
        )
        libraryEventWithArticleParameters(
            Event.create("Article: page view")
                .withAttribute("Gesture", gesture.value)
                .withAttribute("NavigationSource", navigationSource.toString().lowercase(Locale.ROOT))
                .withAttribute("Section", section)
                .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
                .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
                .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
                .withAttribute("PaymeterConsumed", paymeterConsumed),
            article.publisherId,
            article.contentHash
        ).subscribeBy(
            onError = { Log.warn("Failed to create event for $article: $it") },
            onSuccess = {
                // A later navigation has replaced this view's start time, so this event is stale.
                if (pendingPageViewEventStartTime != startTime) {
                    return@subscribeBy
                }
                if (pendingPageViewEvent != null) {
                    // Keeps the first stored event rather than overwriting it, so the earlier view
                    // is still the one written with a duration.
                    Log.error("Have an existing pending page view event $pendingPageViewEvent, not storing a new one")
                    return@subscribeBy
                }

                pendingPageViewEvent = it
            }
        )
    }

    /**
     * Writes the stored event with its view time and clears both fields; returns without writing
     * when no event is pending.
     */
    private fun sendPendingEvent() {
        val event = pendingPageViewEvent ?: return

        // Without a start time no duration can be computed, so the event is left pending.
        if (pendingPageViewEventStartTime == 0L) {
            return
        }

        // toSeconds truncates, so a view of 12_900_000_000 ns (12.9 s) is reported as 12.
        val durationInSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - pendingPageViewEventStartTime)
        LibraryAnalytics.write(event.withAttribute("PageViewDuration", durationInSeconds))

        // Clearing both fields lets the next addEvent store its event and makes a repeated call
        // write nothing.
        pendingPageViewEvent = null
        pendingPageViewEventStartTime = 0
    }

    override fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean
    ) {
        // Writing the pending event before adding the new one makes the previous page's duration
        // end at this navigation; one task keeps the two steps in that order.
        backgroundExecutor.execute {
            sendPendingEvent()
            addEvent(
                article,
                navigationSource,
                gesture,
                section,
                paymeterRemainingCount,
                paymeterConsumedCount,
                freeArticlesForPeriod,
                paymeterConsumed
            )
        }
    }

    /**
     * An overlay ends the current view's timing but stores no new pending event, so the next write
     * finds nothing until another page navigation.
     */
    override fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        backgroundExecutor.execute {
            sendPendingEvent()
            LibraryAnalytics.write(
                libraryEventWithArticleParameters(
                    Event.create("Paymeter overlay: Display"),
                    article.publisherId,
                    article.contentHash
                )
            )
        }
    }

    /**
     * Writes the last page's event on the calling thread, not through backgroundExecutor.
     */
    override fun onClose() {
        sendPendingEvent()
    }
}
