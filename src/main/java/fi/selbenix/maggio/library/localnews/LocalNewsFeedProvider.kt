/*
 * Turns the raw data of several feeds into one parsed NewsFeed that is delivered through a Single.
 * Once the data provider succeeds, the merging, the optional transform and the parsing run on the
 * CPU pool executor. Each call to update() creates its own subject, and a failure in any stage
 * completes it with an error.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.util.concurrent.Executor

public class LocalNewsFeedProvider(private val localFeedId: String?,
                                   private val feedsDataProvider: FeedsDataProvider,
                                   private val feedsMerger: LocalNewsFeedsMerger,
                                   private val feedTransformer: FeedTransformer?) {

    private val cpuPoolExecutor: Executor = ExecutorPool.getCpuPoolExecutor()

    public fun update(): Single<NewsFeed> {
        val subject = SingleSubject.create<NewsFeed>()

        feedsDataProvider.feedsData().success { data ->
            Log.debug("LocalNews: Received data from ${data.size} feeds")

            // Merging runs a JavaScript engine and parsing is CPU work, so both are moved off the
            // thread that delivered the data.
            cpuPoolExecutor.execute {
                var feedJsonString: String? = feedsMerger.merge(data)
                if (feedJsonString == null) {
                    subject.onError(java.lang.Exception("Unable to merge data from feeds, local feed id: ${localFeedId}"))
                    return@execute
                }

                // A null transformer, or a transformer that returns null, leaves the merged JSON
                // unchanged.
                feedJsonString = feedTransformer?.transform(feedJsonString, localFeedId) ?: feedJsonString

                try {
                    // A parse failure turns into onError instead of escaping the executor task.
                    subject.onSuccess(NewsFeedParser.parseNewsFeed(feedJsonString))
                } catch (e: java.lang.Exception) {
                    subject.onError(e)
                }
            }
        }.error {
            subject.onError(it)
        }

        // Returned at once, while the subject completes later from one of the callbacks above.
        return subject
    }
}
