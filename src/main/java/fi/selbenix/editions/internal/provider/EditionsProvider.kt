package fi.selbenix.editions.internal.provider

import fi.selbenix.rxjava.Single

/**
 * Updates a locally stored issue list; the Single tells whether the list changed.
 */
internal interface EditionsProvider {
    fun update(): Single<Boolean>
}
