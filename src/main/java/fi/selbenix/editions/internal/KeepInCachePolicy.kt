package fi.selbenix.editions.internal

import java.util.UUID

/**
 * Tells the cover cache which editions' covers must survive a purge.
 */
typealias KeepInCachePolicy = (UUID) -> Boolean
