package fi.selbenix.common.utils

import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.WindowManager
import androidx.core.app.NotificationManagerCompat

/**
 * The app's default shared preferences (the ones PreferenceManager used to hand out).
 */
@Suppress("DEPRECATION")
fun Context.legacyPreferences(): SharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this)

/**
 * Asks for the app's own package with flags 0, so no optional data such as activities or
 * signatures is filled in.
 */
fun Context.packageInfo(): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The flags-object overload exists only from API 33; older versions take the int form.
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0)
    }

/**
 * Only the app-wide setting counts; one blocked channel does not make this false.
 */
fun Context.areNotificationsEnabled(): Boolean = NotificationManagerCompat.from(this).areNotificationsEnabled()

/**
 * Calls whose form depends on the Android version, in one place.
 */
object AndroidVersionUtils {
    // Java entry points for the extension functions above.
    @JvmStatic
    fun legacyPreferences(context: Context): SharedPreferences = context.legacyPreferences()

    @JvmStatic
    fun packageInfo(context: Context): PackageInfo = context.packageInfo()

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean = context.areNotificationsEnabled()

    // @JvmOverloads gives Java the one-, two- and three-argument forms. From API 33 flags is
    // widened to Long for the flags-object overload.
    @JvmStatic
    @JvmOverloads
    fun applicationInfo(context: Context, flags: Int = 0, packageName: String = context.packageName): ApplicationInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(packageName, flags)
        }

    // Makes a new Handler on every call, bound to the main thread's looper.
    @JvmStatic
    fun mainLooperHandler(): Handler = Handler(Looper.getMainLooper())

    /**
     * A handler on the calling thread's looper; the thread must have one.
     */
    @JvmStatic
    fun currentLooperHandler(): Handler = Handler(checkNotNull(Looper.myLooper()) { "The current thread has no looper" })

    /**
     * FLAG_IMMUTABLE where the platform has it (API 23), else no flag.
     */
    @JvmStatic
    fun immutableFlag(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

    /**
     * The default display. From API 30 it is taken from the DisplayManager, since a non-visual
     * context such as the application has no display of its own.
     */
    @JvmStatic
    fun display(context: Context): Display =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Throws IllegalStateException when either the service or the default display is
            // missing.
            checkNotNull(context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY))
        } else {
            // The cast throws if the window service is missing.
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }

    /**
     * The same test as NetworkStateProvider's: the active network is connected or connecting.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean =
        connectivityManager.activeNetworkInfo?.isConnectedOrConnecting == true
}
