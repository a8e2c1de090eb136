/*
 * Creates a new FeedStylingController on each call, all sharing the one DriverFactory given at
 * construction.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController

internal class NewsFeedStylingFactory(private val driverFactory: DriverFactory) : (() -> FeedStylingController) {
    override fun invoke(): FeedStylingController {
        return FeedStylingController(driverFactory)
    }
}
