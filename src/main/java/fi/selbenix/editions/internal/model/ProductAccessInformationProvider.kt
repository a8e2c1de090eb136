package fi.selbenix.editions.internal.model

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Log

/**
 * Keeps the user's latest product access information (from sign-in or an authorization response)
 * in shared preferences; null clears it. Nothing is stored before [configure].
 */
object ProductAccessInformationProvider {
    /**
     * Changing this key loses the value already stored under it.
     */
    private const val KEY_PRODUCT_ACCESS_INFORMATION = "fi.selbenix.maggio.library.UserProfile.productAccessInformation"

    private var preferences: SharedPreferences? = null

    fun configure(context: Context) {
        preferences = context.getSharedPreferences("richie-editions-product-access", Context.MODE_PRIVATE)
    }

    fun setProductAccessInformation(productAccessInformation: ProductAccessInformation?) {
        // Before configure, preferences is null and the call does nothing, whether it sets or
        // clears.
        val editor = preferences?.edit() ?: return
        if (productAccessInformation == null) {
            editor.remove(KEY_PRODUCT_ACCESS_INFORMATION)
        } else {
            editor.putString(KEY_PRODUCT_ACCESS_INFORMATION, productAccessInformation.jsonRepresentation)
        }
        // apply persists in the background; readers of the same preferences see the new value at
        // once.
        editor.apply()
    }

    /**
     * Takes the JSON form, {"product_access": [...]}; JSON that does not parse clears the value.
     */
    fun setProductAccessInformation(jsonRepresentation: String?) {
        val productAccessInformation = try {
            // Null input clears without logging; only JSON that fails to parse is logged.
            jsonRepresentation?.let { ProductAccessInformation(it) }
        } catch (e: Exception) {
            Log.warn("Invalid product access information: $e")
            null
        }
        setProductAccessInformation(productAccessInformation)
    }
}
