/*
 * Restarts the app by scheduling LaunchActivity through AlarmManager about 100 ms ahead and then
 * ending the process.
 */
package fi.selbenix.maggio.library

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity

object AppUtils {
    fun restartApp(context: Context) {
        val i = Intent(context, LaunchActivity::class.java)
        // The request code is the current time truncated to Int. FLAG_CANCEL_CURRENT replaces any
        // matching pending intent.
        val mPendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            i,
            PendingIntent.FLAG_CANCEL_CURRENT or AndroidVersionUtils.immutableFlag()
        )
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        // Exit must come after scheduling, or nothing relaunches.
        System.exit(0)
    }
}
