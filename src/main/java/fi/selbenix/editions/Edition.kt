package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/**
 * Edition is a representation of a publication.
 * Every edition has an id and a tag associated with the product.
 */
public data class Edition(
    val id: UUID,
    val coverSize: IntSize,
    val title: String,
    val description: String?,
    val date: Date,
    val isFree: Boolean,
    val productTag: String,
    val productName: String,
    internal val coverUrl: String,
    internal val metadataVersion: Int,
    internal val packageVersion: Int
) {
    // The part of the product tag before the first "/".
    val organizationTag: String = productTag.split("/")[0]
}
