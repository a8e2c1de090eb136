/*
 * Parses the token's second dot-separated segment as base64url JSON once, at construction, and
 * exposes its "ent" array, "exp" seconds and "sub" string as nullable properties. All three are
 * set from one Triple, so they are assigned together: a token with fewer than two segments, or a
 * payload whose JSON fails to parse, leaves every one null.
 */
package fi.selbenix.maggio.library.entitlements

import android.util.Base64
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.nonEmptyString
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class JWT(public val jwt: String) {
    public val entitlements: List<String>?
    public val expiryDate: Date?
    public val sub: String?

    init {
        val jwtPieces = jwt.split(".")
        // A token needs at least a header and a payload; a string with no dot splits into a single
        // piece.
        val parsed: Triple<List<String>?, Date?, String?> = if (jwtPieces.size < 2) {
            Triple(null, null, null)
        } else {
            // The payload is the second, base64url-encoded part of the token
            val base64 = Base64.decode(jwtPieces[1], Base64.URL_SAFE)
            val base64String = String(base64)
            try {
                val rootObject = JSONObject(base64String)
                // getJSONArray throws when "ent" is missing, so such a payload also loses its
                // expiry and sub.
                val arrayObject = rootObject.getJSONArray("ent")
                val arrayObjectLength = arrayObject.length()
                val entitlements = ArrayList<String>(arrayObjectLength)
                for (i in 0 until arrayObjectLength) {
                    entitlements.add(arrayObject.getString(i))
                }
                val exp = rootObject.optLong("exp", 0)
                // "exp" is in seconds, so 1000 becomes Date(1000000 ms); a zero or missing value
                // means no expiry.
                val expiryDate = if (exp > 0) {
                    Date(TimeUnit.SECONDS.toMillis(exp))
                } else {
                    null
                }
                val sub = rootObject.nonEmptyString("sub")
                Triple(entitlements, expiryDate, sub)
            } catch (e: Exception) {
                Log.warn(e)
                Triple(null, null, null)
            }
        }
        this.entitlements = parsed.first
        this.expiryDate = parsed.second
        this.sub = parsed.third
    }

}
