/*
 * Answers each request at once, on the calling thread, with a successful page that holds no items.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator

class EmptyPaginator : Paginator {

    override fun next(callback: (Result<Page>) -> Unit) {
        val page = Page(false, emptyList())
        callback(Result.success(page))
    }
}
