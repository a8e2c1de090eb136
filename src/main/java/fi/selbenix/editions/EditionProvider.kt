package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/**
 * Edition lookup is asynchronous through callbacks. Listing filters are optional; leaving one null
 * drops that constraint. The callback receives null when no edition matches.
 */
public interface EditionProvider {
    /**
     * Looks up the edition with the given [id] and passes the result to [callback].
     */
    public fun edition(id: UUID, callback: (Edition?) -> Unit)

    /**
     * Returns a paginator listing matching the [tags], starting from [fromDate] and ending to [toDate].
     * [count] can be used to specify maximum number of editions fetched per paginator page.
     */
    public fun editions(
        tags: List<String>? = null,
        fromDate: Date? = null,
        toDate: Date? = null,
        count: Int? = null
    ): Paginator
}
