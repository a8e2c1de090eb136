/*
 * Writes a debug log entry when invoked after a forced logout.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log

internal object ForceLogoutLogger : () -> Unit {
    override fun invoke() {
        Log.debug { "Force logout performed due to unusable entitlements" }
    }
}
