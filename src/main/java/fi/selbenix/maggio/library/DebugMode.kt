/*
 * Turns on a debug (alpha build) mode from a signed JWT that arrives through a deep link.
 * didReceiveJwt only stores the token from the link in shared preferences. setDebugModeIfNeeded
 * later reads it, checks its signature against the embedded EC public key, and checks the
 * application id and expiry. A saved token has no effect until setDebugModeIfNeeded runs.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log

import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts

import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date

import org.spongycastle.jce.provider.BouncyCastleProvider

/**
 * Needed because the token is saved with commit() rather than apply().
 */
@SuppressLint("ApplySharedPref")
object DebugMode {
    private const val debugModePubKey =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\nMT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA=="

    /**
     * Registers the SpongyCastle provider, which supplies the "SC" ECDSA key factory
     * used to decode the debug mode public key.
     */
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    /**
     * Returns null on any failure, either decoding the key or parsing or verifying the token, and
     * logs the exception.
     */
    private fun decodeJwt(publicKey: String, jwt: String): Jws<Claims>? {
        val decodedPublicKey = try {
            ecPubKeyFromString(publicKey)
        } catch (e: Exception) {
            Log.error(e)
            return null
        }

        return try {
            Jwts.parser()
                .setSigningKey(decodedPublicKey)
                .parseClaimsJws(jwt)
        } catch (e: Exception) {
            Log.error(e)
            return null
        }
    }

    /**
     * The string is Base64 X.509 key data; a key that is not EC fails the cast, and decodeJwt
     * catches that.
     */
    private fun ecPubKeyFromString(base64Encoded: String): ECPublicKey {
        // The "SC" provider exists because the init block registers it when the object is first
        // used.
        val keyFactory = KeyFactory.getInstance("ECDSA", "SC")
        val encoded = Base64.decode(base64Encoded, Base64.DEFAULT)
        return keyFactory.generatePublic(X509EncodedKeySpec(encoded)) as ECPublicKey
    }

    private fun saveDebugModeSettingsFromIntent(intent: Intent, preferences: SharedPreferences): Boolean {
        // Only links with the host "set" carrying a "token" query parameter are accepted.
        val data = intent.data ?: return false

        if (data.host != "set") {
            return false
        }

        val jwt = data.getQueryParameter("token") ?: return false
        preferences.edit().putString("DebugMode.jwt", jwt).commit()
        return true
    }

    internal fun decodeDebugModeSettings(context: Context, jwt: String?): DebugModeSettings? {
        if (jwt == null) {
            return null
        }

        val decodedJwt = decodeJwt(debugModePubKey, jwt) ?: return null
        // A validly signed token issued for a different package name still yields null.
        return DebugModeSettings.from(decodedJwt)?.takeIf { it.applicationId == context.packageName }
    }

    @JvmStatic
    fun didReceiveJwt(preferences: SharedPreferences, intent: Intent): Boolean {
        return saveDebugModeSettingsFromIntent(intent, preferences)
    }

    fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        val jwt = preferences.getString("DebugMode.jwt", null)
        val debugModeSettings = decodeDebugModeSettings(context, jwt)

        val debugModeEnabled = debugModeSettings?.debugModeEnabled?: false
        // With no valid settings, the expiry falls back to 0, so the expiry check below is false.
        val expirationEpoch = debugModeSettings?.expirationDate?.time ?: 0L

        // Example: debug_mode true with an expiry one hour ahead gives true; an expiry in the past
        // gives false.
        val alphaBuildEnabled = debugModeEnabled && expirationEpoch > (Date().time)

        // Both calls get the same flag, so certificate pinning is disabled only when the build is
        // marked alpha, and both are reset when the token is missing or invalid.
        AlphaBuildSettings.setIsAlphaBuild(alphaBuildEnabled)
        UrlDownloadQueueSettingsPrivateApi.setCertificatePinningDisabled(alphaBuildEnabled)
    }

    data class DebugModeSettings(
        val expirationDate: Date,
        val debugModeEnabled: Boolean,
        val applicationId: String,
    ){
        companion object {
            /**
             * A missing claim, or a claim of the wrong type, throws inside the try, so the method
             * returns null.
             */
            fun from(jwt: Jws<Claims>): DebugModeSettings? {
                return try {
                    DebugModeSettings(
                        expirationDate = jwt.body.expiration,
                        debugModeEnabled = jwt.body["debug_mode"] as Boolean,
                        applicationId = jwt.body["application_id"] as String
                    )
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
            }
        }
    }
}
