/*
 * Sends local broadcasts that mark the start and end of a sync, each tagged with a sync type. The
 * end broadcast also carries a success flag and an optional status code. One flag links the two,
 * so the start broadcast goes out at most once per instance and end broadcasts go out only after
 * it.
 */
package fi.selbenix.editions.internal.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class SyncBroadcaster(private val localBroadcastManager: LocalBroadcastManager) {
    /**
     * The first start broadcast sets this flag and nothing in this class clears it, so later start
     * calls send nothing while later end calls keep broadcasting.
     */
    private var syncNotified = false

    fun broadcastStartSync(@EditionsSyncType type: Int) {
        if (!syncNotified) {
            val intent = Intent(ACTION_SYNC_START)
            intent.putExtra(EXTRA_SYNC_TYPE, type)
            localBroadcastManager.sendBroadcast(intent)
            syncNotified = true
        }
    }

    fun broadcastEndSync(@EditionsSyncType type: Int, isSuccess: Boolean, statusCode: Int? = null) {
        if (syncNotified) {
            val intent = Intent(ACTION_SYNC_END)
            intent.putExtra(EXTRA_SYNC_TYPE, type)
            intent.putExtra(EXTRA_SYNC_SUCCESS, isSuccess)
            // The status extra is added only when a code is given, so receivers must treat its
            // absence as no code.
            statusCode?.let {
                intent.putExtra(EXTRA_SYNC_CODE, it)
            }
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    companion object {
        const val DEFAULT_ACTION_PREFIX: String = "fi.selbenix.maggio.library.intent.action."
        const val DEFAULT_EXTRA_PREFIX = "fi.selbenix.maggio.library.intent.extra."

        const val ACTION_SYNC_START: String = DEFAULT_ACTION_PREFIX + "SYNC_START"
        const val ACTION_SYNC_END = DEFAULT_ACTION_PREFIX + "SYNC_END"

        const val EXTRA_SYNC_TYPE: String = DEFAULT_EXTRA_PREFIX + "SYNC_TYPE"
        const val EXTRA_SYNC_SUCCESS: String = DEFAULT_EXTRA_PREFIX + "SYNC_SUCCESS"

        const val EXTRA_SYNC_CODE = DEFAULT_EXTRA_PREFIX + "STATUS_CODE"

        const val SYNC_TYPE_ISSUES = 300
        const val SYNC_TYPE_APP_CONFIG = 301
    }
}
