package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Single

/**
 * Merges given feed data with data coming from the given URLs, and yields the JSON string
 * representing the output of the merge operation through the returned [Single].
 */
data class MergeCallerMerge(val merge: (List<String>) -> Single<String>) {
    /**
     * Evaluates the merge script in a DuktapeJS context to perform the merge.
     *
     * @param data The String representing the feed data.
     * @param asset The String representing the JavaScript merge script.
     */
    companion object {
        fun duktape(data: String, asset: String): MergeCallerMerge {
            return MergeCallerMerge(fun(strings: List<String>): Single<String> {
                // When every fetched merge source is empty, the original feed data is returned
                // unchanged and no JS context is created.
                if (strings.all { it.isEmpty() }) {
                    Log.debug("Merge URLs returned empty strings, returning original data")
                    return Single.just(data)
                }
                val duktape = Duktape.create()
                // One global per source, numbered from zero: three sources give mergeData0,
                // mergeData1 and mergeData2.
                val mergeDataArgs = (strings.indices).map { "mergeData$it" }
                strings.zip(mergeDataArgs).forEach { val (string, name) = it
                    duktape.set(name, JSStringProvider::class.java, JSStringProvider { string })
                }
                duktape.set("feedInput", JSStringProvider::class.java, JSStringProvider { data })

                val mergeDataParse = mergeDataArgs.map { "$it.getString()" }.joinToString(", ")
                // The feed is always the first element of the array passed to merge, followed by
                // each source string in order.
                val funcCall = "[JSON.parse(feedInput.getString()), $mergeDataParse]"

                val mergeOutputScript = """
                    $asset
                    var inputs = $funcCall;
                    mergeOutput = JSON.stringify(merge(inputs));
            """
                var result: String? = null
                try {
                    // A non-string result from the script yields null here and is reported as
                    // MergeFailure.
                    result = duktape.evaluate(mergeOutputScript) as? String
                } catch (error: Throwable) {
                    return Single.error(MergeCaller.Failure.JSException(error))
                } finally {
                    // The context is closed on every path, including the early return from the
                    // catch block.
                    duktape.close()
                }
                // An empty string result counts as a failure just like null.
                return if (result.isNullOrEmpty().not()) {
                    Single.just(result)
                } else {
                    Single.error(MergeCaller.Failure.MergeFailure)
                }
            })
        }

        /**
         * Interface necessary to pass strings onto DuktapeJS context.
         */
        fun interface JSStringProvider {
            fun getString(): String
        }
    }
}
