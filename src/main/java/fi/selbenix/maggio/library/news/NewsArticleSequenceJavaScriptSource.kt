/*
 * Serves news article sequences from a JavaScript script run in a wrapped runtime. On
 * construction, a coroutine in the given scope builds an init context from the app config's tab
 * settings, publisher, navigation and section-feed data, with the feed JSON read from disk on the
 * file-system context. It then sets that context as the script's "init_context" object and
 * evaluates the script. Each nextBatch call waits for that job, calls the script's nextBatch() and
 * parses the returned JSON string into sequence members. Script errors and non-string results are
 * logged and reported, and they yield an empty list.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.lang.reflect.Type

/**
 * A news article source that gets its articles from the ASJS script.
 */
class NewsArticleSequenceJavaScriptSource(
    val asjs: String,
    val config: AppConfig,
    val javaScriptRuntimeWrapper: JavaScriptRuntimeWrapper,
    val navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    publisherId: String,
    contentHash: String?,
    val sectionFeedUrl: String?,
    val sectionFeedJsonPath: String?,
    val sectionFeedArticleIndex: Int?,
    val analyticsContext: Map<String, Any>,
    scope: CoroutineScope
): NewsArticleSequenceSource {
    /**
     * The object handed to the script as init_context; each SerializedName sets the JSON key the
     * script reads, and analytics_context is written through AnalyticsSerializer.
     */
    data class InitContext(
        @SerializedName("app_config") val appConfig: ASJSAppConfig,
        @SerializedName("publisher_id") val publisherID: String,
        @SerializedName("content_hash") val contentHash: String?,
        @SerializedName("navigation_source") val navigationSource: String,
        @SerializedName("section_feed_url") val sectionFeedUrl: String?,
        @SerializedName("section_feed_json") val sectionFeedJson: String?,
        @SerializedName("section_feed_article_index") val sectionFeedArticleIndex: Int?,
        @JsonAdapter(AnalyticsSerializer::class)
        @SerializedName("analytics_context") val analyticsContext: Map<String, Any>
    ) {
        /**
         * A new Gson runs on each access, so the JSON reflects the field values at that moment.
         */
        val asJSON: String
            get() = Gson().toJson(this)
    }

    class ASJSAppConfig(
        @SerializedName("tab_groups") var tabGroups: Array<TabGroupConfig>?,
        @SerializedName("tabs_configuration") var tabConfigurations: Array<TabConfiguration>)

    /**
     * Launched once when the source is built; nextBatch joins it so no batch is requested before
     * init_context is set and the script evaluated. Evaluation errors are caught inside, so the
     * job still completes and later nextBatch calls go ahead.
     */
    val initJob: Job = scope.launch {
        val asjsAppConfig = ASJSAppConfig(config.tabGroups, config.tabConfigurations)

        val initContext = withContext(CoroutineContexts.fs) {
            // A null path leaves section_feed_json null; otherwise the file's text is passed
            // through as a string.
            val sectionFeedJson = sectionFeedJsonPath?.let {
                Helpers.loadStringFromDisk(File(it))
            }
            InitContext(asjsAppConfig, publisherId, contentHash,
                when (navigationSource) {
                    PageViewEventListener.PageViewEventNavigationSource.ARTICLE -> "article"
                    // Both section front and section menu sources reach the script as the same
                    // "section_front" value.
                    PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                    PageViewEventListener.PageViewEventNavigationSource.SECTION_MENU -> "section_front"
                    PageViewEventListener.PageViewEventNavigationSource.PUSH_NOTIFICATION -> "push_notification"
                    PageViewEventListener.PageViewEventNavigationSource.UNIVERSAL_LINK -> "universal_link"
                },
                sectionFeedUrl,
                sectionFeedJson,
                sectionFeedArticleIndex,
                analyticsContext)
        }

        /**
         * Must run before evaluateScript so the script can read init_context while it is
         * evaluated.
         */
        javaScriptRuntimeWrapper.setJSContextObject(initContext.asJSON, "init_context")

        try {
            javaScriptRuntimeWrapper.evaluateScript(asjs)
        } catch (e: Throwable) {
            Log.error("Error initializing ASJS: $e")
            RichieErrorReporting.INSTANCE.sendErrorReport("ASJS: Initialization failed", null, mapOf("error" to e))
        }
    }

    override suspend fun nextBatch(): List<NewsArticleSequenceMember> = withContext(CoroutineContexts.network) {
        initJob.join()
        val nextBatch: Any? = try {
            javaScriptRuntimeWrapper.evaluateScript("nextBatch()")
        } catch (e: Throwable) {
            Log.error("Error from ASJS: $e")
            RichieErrorReporting.INSTANCE.sendErrorReport("ASJS: nextBatch failed", null, mapOf("error" to e))
            return@withContext emptyList()
        }

        // Any other result, null included, is reported with its raw value and gives an empty list,
        // the same outcome as a thrown error.
        if (nextBatch !is String) {
            Log.error("Invalid ASJS return type: $nextBatch")
            RichieErrorReporting.INSTANCE.sendErrorReport("ASJS: nextBatch returned invalid value",
                "Context", mapOf("result" to nextBatch))
            emptyList()
        } else {
            // The TypeToken keeps the generic element type, so Gson builds sequence members
            // instead of untyped maps.
            val listType: Type = object : TypeToken<ArrayList<NewsArticleSequenceMember>>() {}.type
            Gson().fromJson<ArrayList<NewsArticleSequenceMember>>(nextBatch, listType)
        }
    }

}
