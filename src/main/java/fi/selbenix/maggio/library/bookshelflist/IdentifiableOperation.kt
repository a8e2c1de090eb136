/*
 * Pairs an Operation with a UUID. Equality and hashing use only the id, so two instances with the
 * same id match even when their operations differ.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

internal data class IdentifiableOperation(
    val operation: Operation,
    val id: UUID
) {
    override fun equals(other: Any?): Boolean =
        if (other is IdentifiableOperation) other.id == this.id else false

    override fun hashCode(): Int = this.id.hashCode()
}
