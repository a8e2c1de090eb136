package fi.selbenix.editions

import fi.selbenix.editions.internal.event.AnalyticsEventWriter

/**
 * The analytics events the SDK hands to its [AnalyticsListener]; [id] is the event's name.
 */
public enum class AnalyticsEventId(public val id: String) {
    /**
     * The ids reuse AnalyticsEventWriter's constants, so each id is exactly the event name written
     * there. Renaming a constant changes the public id too.
     */
    DID_NAVIGATE_TO_PAGE(AnalyticsEventWriter.DID_NAVIGATE_TO_PAGE),
    DID_CLICK_LINK(AnalyticsEventWriter.DID_CLICK_LINK),
    DID_ROTATE(AnalyticsEventWriter.DID_ROTATE),
    DID_START_FILLING_CROSSWORD(AnalyticsEventWriter.DID_START_FILLING_CROSSWORD),
    DID_NAVIGATE_TO_THUMBNAIL_GRID(AnalyticsEventWriter.DID_NAVIGATE_TO_THUMBNAIL_GRID),
    DID_OPEN_TOC(AnalyticsEventWriter.DID_OPEN_TOC),
    DID_CLOSE_TOC(AnalyticsEventWriter.DID_CLOSE_TOC),
    DID_CLOSE_ISSUE(AnalyticsEventWriter.DID_CLOSE_ISSUE),
}
