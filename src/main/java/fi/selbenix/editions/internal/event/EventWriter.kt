package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event

/**
 * Destination of the analytics events written while an edition is read.
 */
interface EventWriter {
    fun write(event: Event)
}
