package fi.selbenix.editions.internal.service

import androidx.annotation.IntDef

/**
 * The kinds of sync [SyncBroadcaster] reports: issues or app config.
 */
@IntDef(SyncBroadcaster.SYNC_TYPE_ISSUES, SyncBroadcaster.SYNC_TYPE_APP_CONFIG)
@Retention(AnnotationRetention.SOURCE)
annotation class EditionsSyncType
