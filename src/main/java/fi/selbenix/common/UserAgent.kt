package fi.selbenix.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object UserAgent {
    /**
     * For example "com.example.app/1.2 (Android 15; Google Pixel 8)"; null when the app's own
     * package information cannot be read.
     */
    @JvmStatic
    fun getUserAgent(context: Context): String? =
        try {
            // A package without a version name gives "null" after the slash. Flags 0 asks for no
            // extra package details.
            val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            "${context.packageName}/$versionName (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
        } catch (e: PackageManager.NameNotFoundException) {
            Log.warn(e)
            null
        }
}
