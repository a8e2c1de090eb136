/*
 * Every callback builds its event through issueEvent, which adds the issue attributes, and hands
 * it to write, which passes it to the configured writer or drops it when none is set. Page
 * navigation and logPendingEvents share pendingPageView and its start time, and both hold the
 * object's lock, so a pending page view is written once. The organization attribute needs a
 * catalog lookup, so it is missing when no catalog is set, the ID is not a UUID or the catalog
 * lacks the issue.
 */
package fi.selbenix.editions.internal.event

import android.app.Activity
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.maggio.reader.AnalyticsListener
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Turns the reader's analytics callbacks into events for the configured [EventWriter]. Events are
 * dropped until [configure] has run. With page view durations on, each "Did navigate to page"
 * event is held until the next page, the closing of the issue or [logPendingEvents], and then
 * written with its duration in whole seconds.
 */
object AnalyticsEventWriter : AnalyticsListener {
    /**
     * AnalyticsEventId uses these strings as its public ids, so renaming one changes the id apps
     * receive.
     */
    const val DID_NAVIGATE_TO_PAGE = "Did navigate to page"
    const val DID_CLICK_LINK = "Did click link"
    const val DID_ROTATE = "Did rotate"
    const val DID_START_FILLING_CROSSWORD = "Did start filling crossword"
    const val DID_NAVIGATE_TO_THUMBNAIL_GRID = "Did navigate to thumbnail grid"
    const val DID_OPEN_TOC = "Did open table of contents"
    const val DID_CLOSE_TOC = "Did close table of contents"
    const val DID_CLOSE_ISSUE = "Did close issue"

    /**
     * Null until configure runs; write drops events while it is.
     */
    private var eventWriter: EventWriter? = null
    private var issueCatalog: IssueCatalog? = null
    private var pageViewIncludesDuration = false
    private var pendingPageView: Event? = null
    /**
     * Set only while durations are on and a page is open; System.nanoTime is monotonic, so
     * wall-clock changes do not skew durations.
     */
    private var pendingPageViewStartTime = 0L

    /**
     * May run again later: the writer and catalog are replaced, and a page view already pending
     * stays pending and is written through the new writer.
     */
    fun configure(pageViewIncludesDuration: Boolean, eventWriter: EventWriter, issueCatalog: IssueCatalog?) {
        this.pageViewIncludesDuration = pageViewIncludesDuration
        this.eventWriter = eventWriter
        this.issueCatalog = issueCatalog
    }

    /**
     * Writes the page view still waiting for its duration, if any.
     */
    @Synchronized
    fun logPendingEvents() {
        val event = pendingPageView ?: return
        // Truncated to whole seconds: a page shown for 2.9 s gets 2, and under one second gets 0.
        val duration = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - pendingPageViewStartTime)
        // Cleared before writing, so a second call writes nothing.
        pendingPageView = null
        pendingPageViewStartTime = 0
        write(event.withAttribute("PageViewDuration", duration))
    }

    private fun write(event: Event) {
        eventWriter?.write(event)
    }

    /**
     * Only page navigation passes an activity to Event.create; the other events use null.
     */
    private fun issueEvent(name: String, info: AnalyticsListener.AnalyticsInfo?, activity: Activity? = null): Event {
        val event = Event.create(name, activity)
        if (info == null) return event
        event.setAttribute("IssueGuid", info.issueID)
        event.setAttribute("IssueName", info.issueTitle)
        event.setAttribute("Product", info.product)
        event.setAttribute("ProductName", info.productName)
        event.setAttribute("ProductTag", info.productTag)
        event.setAttribute("PublishDate", info.publishDate)
        // The reader does not know the organization; the legacy catalog does.
        val issueId = try { UUID.fromString(info.issueID) } catch (e: Exception) { null }
        // A malformed ID becomes null and the lookup is skipped instead of throwing; "abc" gives
        // an event without Organization.
        issueId?.let { issueCatalog?.issue(it) }?.organizationTag?.let { event.setAttribute("Organization", it) }
        return event
    }

    /**
     * Link, rotation, crossword, thumbnail-grid and TOC events are written at once, with no
     * duration, whatever pageViewIncludesDuration is.
     */
    override fun onLinkClicked(info: AnalyticsListener.AnalyticsInfo?, label: String?, action: String?) {
        write(issueEvent(DID_CLICK_LINK, info).withAttribute("Label", label).withAttribute("Action", action))
    }

    override fun onRotated(info: AnalyticsListener.AnalyticsInfo?, orientation: String?) {
        write(issueEvent(DID_ROTATE, info).withAttribute("Orientation", orientation))
    }

    @Synchronized
    override fun onNavigatedToPage(
        activity: Activity?,
        info: AnalyticsListener.AnalyticsInfo?,
        pageIndex: Int,
        pageTagNumber: Int,
        spreadColor: Int,
        label: String?,
        action: String?,
        navigationMethod: String?,
        sectionLabel: String?,
        sectionAction: String?,
        sectionNavigationMethod: String?,
    ) {
        val event = issueEvent(DID_NAVIGATE_TO_PAGE, info, activity)
            .withAttribute("PageIndex", pageIndex)
            .withAttribute("PageTagNumber", pageTagNumber)
            .withAttribute("SpreadColor", spreadColor)
            .withAttribute("Label", label)
            .withAttribute("Action", action)
            .withAttribute("NavigationMethod", navigationMethod)
            .withAttribute("SectionLabel", sectionLabel)
            .withAttribute("SectionAction", sectionAction)
            .withAttribute("SectionNavigationMethod", sectionNavigationMethod)
        // Without durations each page view is written immediately and nothing is kept pending.
        if (!pageViewIncludesDuration) {
            write(event)
            return
        }
        // The previous page ends where this one starts.
        logPendingEvents()
        // This page's duration runs from now until the next page, the issue close or an explicit
        // logPendingEvents.
        pendingPageView = event
        pendingPageViewStartTime = System.nanoTime()
    }

    override fun onDidStartFillingCrossword(
        info: AnalyticsListener.AnalyticsInfo?,
        crosswordIndex: Int,
        pageIndex: Int,
        solvingType: String?,
        label: String?,
        action: String?,
        name: String?,
    ) {
        write(
            issueEvent(DID_START_FILLING_CROSSWORD, info)
                .withAttribute("CrosswordIndex", crosswordIndex)
                .withAttribute("PageIndex", pageIndex)
                .withAttribute("SolvingType", solvingType)
                .withAttribute("Label", label)
                .withAttribute("Action", action)
                .withAttribute("CrosswordName", name)
        )
    }

    override fun onNavigatedToThumbnailGrid(info: AnalyticsListener.AnalyticsInfo?, label: String?, action: String?) {
        write(issueEvent(DID_NAVIGATE_TO_THUMBNAIL_GRID, info).withAttribute("Label", label).withAttribute("Action", action))
    }

    override fun onOpenedTOC(info: AnalyticsListener.AnalyticsInfo?, label: String?) {
        write(issueEvent(DID_OPEN_TOC, info).withAttribute("Label", label))
    }

    override fun onClosedTOC(info: AnalyticsListener.AnalyticsInfo?, label: String?) {
        write(issueEvent(DID_CLOSE_TOC, info).withAttribute("Label", label))
    }

    /**
     * logPendingEvents takes the lock itself, so the last page view is written before the close
     * event.
     */
    override fun onIssueReadingActivityDestroy(info: AnalyticsListener.AnalyticsInfo?) {
        // The last page of the issue ends when the reader closes.
        logPendingEvents()
        write(issueEvent(DID_CLOSE_ISSUE, info))
    }
}
