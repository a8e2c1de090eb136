/*
 * Merges several feed JSON documents by running a supplied JavaScript merge function in a fresh
 * Duktape context. The "articles" list of each feed is collected into an array of arrays and
 * passed to the script's global merge(). The result is returned as the JSON text of {"articles":
 * ...}, or null on any failure.
 */
package fi.selbenix.maggio.library.localnews

import com.fasterxml.jackson.databind.ObjectMapper
import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapperArray

public class LocalNewsFeedsMerger(private val functionProvider : () -> String?) {

    public fun merge(feeds:List<String>) : String? {

        // An empty input returns before the function provider runs, so the script is never loaded
        // for it.
        if (feeds.isEmpty()) {
            return null
        }

        val mergeFunction = functionProvider()
        if (mergeFunction == null) {
            return null
        }

        val duktape = Duktape.create()

        val mergedFeedsArray : MutableList<Any?> = mutableListOf()

        feeds.forEach {
            // A feed that cannot be parsed is logged and skipped, and so is one without a list
            // under "articles"; with three feeds where one is invalid, merge() receives two lists.
            val valueRootNode = try {
                ObjectMapper().readValue(it, HashMap::class.java)
            } catch (e : Throwable) {
                Log.warn(e)
                null
            }
            val articles = (valueRootNode as? Map<*, *>)?.get("articles") as? List<*>

            if (articles != null) {
                mergedFeedsArray.add(articles)
            }
        }

        // The script must define merge; the value of the last statement, the JSON.stringify
        // output, becomes the result of evaluate.
        val mergeFeedsCode = "\n" +
              "            $mergeFunction\n" +
              "\n" +
              "            var feeds = ${AnalyticsJsonWrapperArray(mergedFeedsArray)}\n" +
              "\n" +
              "            var mergedFeed = { \"articles\" : merge(feeds) }\n" +
              "\n" +
              "            JSON.stringify(mergedFeed)\n" +
              "        \n" +
              "        "

        val mergeResult : String
        try {
            // A non-string result fails the cast, is caught and returns null; the context is
            // closed on both paths.
            mergeResult = duktape.evaluate(mergeFeedsCode) as String
        } catch (e: Exception) {
            Log.error(e)
            duktape.close()
            return null
        }

        duktape.close()

        // Text such as "undefined", "null" or a blank string is treated as a failed merge.
        if (mergeResult == "undefined" || mergeResult == "null" || mergeResult.isBlank()) {
            return null
        }

        return mergeResult
    }
}
