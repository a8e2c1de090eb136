package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.RAssert
import fi.selbenix.maggio.library.standalone.R

/**
 * Settings that differ between deployments of the app: the crash report id from the build's
 * resources (empty turns reporting off) and how a failed assertion is handled.
 */
object LibraryDeployment {
    @JvmStatic
    fun getSentryId(context: Context): String = context.getString(R.string.m_sentry_id)

    /**
     * Alpha builds stop at a failed assertion so it is seen at once; other builds log it and keep
     * the reporting callback set before.
     */
    @JvmStatic
    fun setAssertDebugMode() {
        if (AlphaBuildSettings.isAlphaBuild()) {
            RAssert.hardAssertionsEnabled = true
        }
    }
}
