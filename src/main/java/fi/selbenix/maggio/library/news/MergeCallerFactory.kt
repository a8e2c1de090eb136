package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single

/**
 * A class for constructing instances of [MergeCaller].
 */
data class MergeCallerFactory(
    private val assetAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory
) {

    /**
     * Vends a [Single] that'll give you a [MergeCaller] on subscription, given a configuration.
     */
    fun make(config: NewsFeedMergeConfiguration): Single<MergeCaller> =
        assetAccess.map { access ->
            MergeCaller(access, config, scheduler = scheduler, urlSingleFactory = urlSingleFactory)
        }
}
