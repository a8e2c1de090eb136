/*
 * Keeps one Duktape engine for the wrapper's lifetime and gives its scripts a synchronous global
 * fetch(url) backed by Cronet. A fetch call crosses into customFetchInterface, which adds an
 * optional bearer token, downloads the response on a separate thread and hands JSON text back to
 * the script. evaluateScript and setJSContextObject then work against the same engine, so globals
 * defined by one call remain visible to later ones.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson

import com.squareup.duktape.Duktape

import fi.selbenix.common.Log
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.io.model.AppConfig

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue

import org.chromium.net.CronetEngine
import org.json.JSONObject

class JavaScriptRuntimeWrapper(private val config: AppConfig, private val cronetEngine: CronetEngine, private val jwtProvider: JwtProvider) {

    val duktape: Duktape = Duktape.create()
    val customFetchInterface: CustomFetchInterface = object : CustomFetchInterface {
        // Picks the first tab whose news feed URL equals the requested one, either as an absolute
        // URL or, when it does not parse as one, resolved against sectionBaseUrl. If no tab
        // matches, first throws, and customFetch reports that as an errorDescription response.
        private fun authHeader(url: URL): String? {
            val sectionURL = config.newsConfig?.sectionBaseUrl?.let(::URL)
            val feedConfig = config.tabConfigurations.first {
                val newsFeed = it.newsFeedConfig
                if (newsFeed != null) {
                    val feedURL = runCatching { URL(newsFeed.url) }.getOrNull()
                    if (feedURL != null) {
                        url == feedURL
                    } else if (sectionURL != null) {
                        URL(sectionURL, newsFeed.url) == url
                    } else {
                        false
                    }
                } else {
                    false
                }
            }.newsFeedConfig
            // A header is sent only for feeds flagged for authorization and only when a JWT is
            // available.
            return if (feedConfig.sendAuthorizationHeader) {
                jwtProvider.getJwt()?.let { "Bearer $it" } ?: run {
                    Log.warn("URL $url requires authorization header but we don't have a token")
                    null
                }
            } else {
                null
            }
        }

        private fun connectionFromURL(url: URL): HttpURLConnection {
            val connection = cronetEngine.openConnection(url) as HttpURLConnection
            authHeader(url)?.let { connection.setRequestProperty("Authorization", it) }
            connection.useCaches = true
            connection.connect()
            return connection
        }

        private fun downloadString(connection: HttpURLConnection): String {
            val outputStream = ByteArrayOutputStream()
            NewsNetworkingKt.download(connection.inputStream, outputStream)
            return String(outputStream.toByteArray(), StandardCharsets.UTF_8)
        }

        override fun customFetch(urlString: String): String {
            // The worker thread adds one string from either branch, and take blocks the calling
            // script until it arrives.
            val queue = LinkedBlockingQueue<String>()
            val thread = Thread {
                val str: String
                str = try {
                    val url = URL(urlString)
                    val connection = connectionFromURL(url)
                    val body = downloadString(connection)
                    val status = connection.responseCode
                    // On success the script gets {"response": {"status": code, "body": text}}, and
                    // on failure {"errorDescription": message}, so it must check which key is
                    // present.
                    val result = mapOf("status" to status, "body" to body)
                    val response = mapOf("response" to result)
                    val gson = Gson()
                    gson.toJson(response)
                } catch (e: Exception) {
                    Log.error(e)
                    val errorResponse = mapOf("errorDescription" to e.toString())
                    val gson = Gson()
                    val jsonResponse = gson.toJson(errorResponse)
                    Log.warn("Error response from fetch: $jsonResponse")
                    jsonResponse
                }
                queue.add(str)
            }
            thread.start()
            return queue.take()
        }
    }
    init {
        // Scripts call the global fetch defined next and get the JSON text back directly, not a
        // promise.
        duktape.set("fetchObject", CustomFetchInterface::class.java, customFetchInterface)
        duktape.evaluate(
            """var fetch = function(url) {
                return fetchObject.customFetch(url);
            }"""
        )
    }

    fun evaluateScript(script: String): Any? {
        return duktape.evaluate(script)
    }

    fun setJSContextObject(ob: Any, key: String) {
        // ob.toString() must be JSON text, which is quoted, parsed and left in the engine as a
        // global named key.
        val script = """var $key = JSON.parse(${JSONObject.quote(ob.toString())});"""
        duktape.evaluate(script)
    }
}
