package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Configuration for an instance of [LatestEditionsFragmentContentProvider].
 *
 * Specifies which products to use for latest editions organized by priority.
 *
 * Editions are filtered and grouped based on their product membership and publish dates:
 * 1. [mainProducts]: Latest edition from each product is always shown (no date filtering)
 * 2. [publishDateAdditionalSecondaryProducts] (optional): Latest edition shown only if publishDate matches current date
 * 3. [secondaryProducts] (optional): Latest edition from each product is always shown (no date filtering)
 *
 * The same edition can appear in multiple categories if it belongs to multiple products.
 *
 * Example with magazine editions:
 * ```
 * LatestEditionsFragmentConfig(
 *     mainProducts = listOf("magazine-paper-product-id", "magazine-digital-product-id"),
 *     secondaryProducts = listOf("newspaper-paper-product-id", "newspaper-digital-product-id"),
 *     publishDateAdditionalSecondaryProducts = listOf("magazine-subscription-product-id"),
 *     publishDateTimezone = null
 * )
 * ```
 *
 * Result categories:
 * - Primary: Latest from magazine-paper-product-id + latest from magazine-digital-product-id
 * - Section2: Latest from magazine-subscription-product-id (if publishDate is today)
 * - Section3: Latest from newspaper-paper-product-id + latest from newspaper-digital-product-id
 *
 * @param mainProducts Product IDs whose latest edition will be included in the primary category
 * @param secondaryProducts Optional product IDs whose latest edition will be included in the section 3 category
 * @param publishDateAdditionalSecondaryProducts Optional product IDs whose latest edition will be included in the publish-date category only if its publish date matches the current date
 * @param publishDateTimezone Optional timezone for publishDate comparison (e.g., "Europe/Helsinki", "America/New_York"). If null, UTC is used.
 */
@Parcelize
data class LatestEditionsFragmentConfig(
    val mainProducts: List<String>,
    val secondaryProducts: List<String>?,
    val publishDateAdditionalSecondaryProducts: List<String>?,
    val publishDateTimezone: String?
) : Parcelable
