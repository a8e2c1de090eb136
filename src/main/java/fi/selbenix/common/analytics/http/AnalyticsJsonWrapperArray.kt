/*
 * Behaves as the wrapped iterable while toString returns its Gson JSON serialization.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.Gson

class AnalyticsJsonWrapperArray<T>(private val iterable: Iterable<T>) : Iterable<T> by iterable {

    private val gson = Gson()
    override fun toString(): String = gson.toJson(iterable)
}
