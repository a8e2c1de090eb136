/*
 * Holds an RGBA color as four 0-1 doubles, read from JSON keys r, g, b and a, and packs it into an
 * Android color int.
 */
package fi.selbenix.common.appconfig.n3k

import android.os.Build
import com.google.gson.annotations.SerializedName

data class Color constructor(
    /** In range 0-1 */
    @SerializedName("r") val red: Double,

    /** In range 0-1 */
    @SerializedName("g") val green: Double,

    /** In range 0-1 */
    @SerializedName("b") val blue: Double,

    /** In range 0-1 */
    @SerializedName("a") val alpha: Double,
) {

    val asColorInt: Int get() {
        // The float argb overload exists only from API 26; older devices scale by 255 and
        // truncate, so 0.5 gives 127.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            android.graphics.Color.argb(alpha.toFloat(), red.toFloat(), green.toFloat(), blue.toFloat())
        } else {
            @Suppress("DEPRECATION")
            android.graphics.Color.argb((alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
        }
    }
}
