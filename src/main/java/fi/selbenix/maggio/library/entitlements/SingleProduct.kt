/*
 * Wraps one product id; as a data class, instances with equal ids are equal.
 */
package fi.selbenix.maggio.library.entitlements

data class SingleProduct(
    val productId: String
)
