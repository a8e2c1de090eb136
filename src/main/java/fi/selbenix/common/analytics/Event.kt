/*
 * Builds a named analytics event, optionally tied to an Activity, with an attribute map created on
 * first use. withAttribute returns the same instance so calls can chain. Reusing a key overwrites
 * its value, and toString leaves out the activity.
 */
package fi.selbenix.common.analytics

import android.app.Activity
import java.util.HashMap

class Event private constructor(
    val name: String,
    val activity: Activity?
) {

    var attributes: MutableMap<String, Any?>? = null

    fun setAttribute(key: String, value: Any?) {
        attributes = attributes ?: HashMap()
        attributes?.put(key, value)
    }

    fun withAttribute(key: String, value: Any?): Event {
        setAttribute(key, value)
        return this
    }

    override fun toString(): String {
        return "Event{name='$name', attributes=$attributes}"
    }

    companion object {
        @JvmStatic
        fun create(name: String): Event {
            return Event(name, null)
        }
        @JvmStatic
        fun create(name: String, activity: Activity?): Event {
            return Event(name, activity)
        }
    }

}
