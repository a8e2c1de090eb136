/*
 * Runs ad-selection JavaScript in an embedded Duktape engine behind ISlotAdSelector. The
 * constructor loads the engine and binds a Java object as window, so the script can read and write
 * global parameters in the given key-value store. It then evaluates the script and keeps
 * adSelector.getInstance() in the script variable as. Each method evaluates one call on as, with
 * string arguments quoted by JSONObject.quote, and logs and swallows exceptions. If Duktape failed
 * to load, or after release, calls do nothing or return null.
 */
package fi.selbenix.ads

import com.squareup.duktape.Duktape
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.Log
import org.json.JSONObject

class SlotAdSelector(adSelectorJavascript: String, globalParameters: ReadWriteKeyValueStore) :
    ISlotAdSelector {
    /**
     * The script calls these methods on window. A null key makes the setter ignore the call and
     * makes the getter return null.
     */
    interface AdSelectorJavaInterface {
        fun setRichieGlobalParams(key: String?, value: String?, ttl: Int)
        fun richieGlobalParams(key: String?): String?
    }

    /**
     * Null when Duktape failed to load or after release.
     */
    private var duktape: Duktape? = null

    init {
        duktape = try {
            Duktape.create()
        } catch (e: Error) {
            Log.error("Could not load Duktape. Slot ads are effectively disabled.")
            Log.error(e)
            null
        }

        val javaInterface = object : AdSelectorJavaInterface {
            override fun setRichieGlobalParams(key: String?, value: String?, ttl: Int) {
                if (key != null) {
                    // A positive ttl is passed on as a Double; a zero or negative ttl stores the
                    // value without one.
                    if (ttl > 0) {
                        globalParameters.set(key, value, ttl.toDouble())
                    } else {
                        globalParameters.set(key, value)
                    }
                }
            }

            override fun richieGlobalParams(key: String?): String? {
                return if (key != null) globalParameters.get(key) else null
            }
        }
        // Bound before the script runs, so code that runs at load time can already reach window.
        duktape?.set("window", AdSelectorJavaInterface::class.java, javaInterface)
        duktape?.evaluate(adSelectorJavascript)
        duktape?.evaluate("var as = adSelector.getInstance()")
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            // Quoting turns each value into a JavaScript string literal, so quote characters in an
            // identifier stay inside the string.
            duktape?.evaluate("as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            duktape?.evaluate("as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            duktape?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: $slot" }
        return try {
            // For the slot top, this builds {"slotName":"top"}.
            val input = "{\"slotName\":${JSONObject.quote(slot)}}"
            duktape?.evaluate("JSON.stringify(as.getAd($input))") as String?
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getAdList(): String? {
        return try {
            // Unlike getAd, this cast is non-null, so a missing engine makes it throw; the error
            // is logged and null is returned.
            duktape?.evaluate("JSON.stringify(as.getAdList())") as String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getState(): String? {
        return try {
            duktape?.evaluate("JSON.stringify(as.getState())") as String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun release() {
        // Nulling the field after close turns every later call into a no-op.
        duktape?.close()
        duktape = null
    }

    override fun setState(state: String) {
        try {
            // The state goes in as one quoted string, not as parsed JSON.
            duktape?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

}
