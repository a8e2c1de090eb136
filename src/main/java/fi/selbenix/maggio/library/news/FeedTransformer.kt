/*
 * Runs a filter script, supplied as JavaScript source, over feed or article JSON in a new Duktape
 * engine for each call. It returns the script's JSON output, or the input unchanged on any error
 * or empty result. Each method builds one script that defines the supplied functions and embeds
 * the input and the analytics context as string literals. The objects are parsed inside
 * JavaScript, so Kotlin only passes and receives strings.
 */
package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider

import org.json.JSONObject

class FeedTransformer(private val feedFilterFunctionJs: String) {
    fun transform(feedJson: String, identifier: String?): String {
        if (identifier == null) {
            Log.debug("transform function can't be used, identifier is null")
            return feedJson
        }
        val analyticsContextProvider =
            Provider.analyticsContextProvider.get()
        val wrapper = AnalyticsJsonWrapper(analyticsContextProvider?.analyticsContext())
        val duktape = Duktape.create()
        // JSONObject.quote turns each value into one escaped JavaScript string literal, and
        // JSON.parse rebuilds it as an object for filter(identifier, feed, context).
        val script = """
            ${feedFilterFunctionJs}
            
            var feedInput = ${JSONObject.quote(feedJson)};

            JSON.stringify(filter(${JSONObject.quote(identifier)}, JSON.parse(feedInput), JSON.parse(${JSONObject.quote(wrapper.toString())})));
            
        """
        val transformedFeed = try {
            duktape.evaluate(script) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            // The engine is closed before the early return too, so every call releases the engine
            // it created.
            duktape.close()
            return feedJson
        }
        duktape.close()
        // JSON.stringify of a null result yields the text "null", so a filter that returns null
        // keeps the original feed.
        if (transformedFeed == "undefined" || transformedFeed == "null" || transformedFeed.isBlank()) {
            Log.debug("no results from the transform function")
            return feedJson
        }
        return transformedFeed
    }

    fun transformArticle(json: String): String {
        val analyticsContextProvider =
            Provider.analyticsContextProvider.get()
        val wrapper = AnalyticsJsonWrapper(analyticsContextProvider?.analyticsContext())
        val duktape = Duktape.create()
        val script = """
            ${feedFilterFunctionJs}
            
            var feedInput = ${JSONObject.quote(json)};
            var contextJSON = ${JSONObject.quote(wrapper.toString())};

            (typeof filterArticle !== 'undefined') ? JSON.stringify(filterArticle(JSON.parse(feedInput), JSON.parse(contextJSON))) : feedInput;            
        """
        val transformedFeed = try {
            duktape.evaluate(script) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            duktape.close()
            return json
        }
        duktape.close()
        if (transformedFeed == "undefined" || transformedFeed == "null" || transformedFeed.isBlank()) {
            Log.debug("no results from the transform function")
            return json
        }
        return transformedFeed
    }
}
