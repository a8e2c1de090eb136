/*
 * Serializable tab made of an identifier and an array of product tags; equals and hashCode compare
 * the array by content, because the data class defaults would compare arrays by reference.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTab(val identifier: String,
                          val productTags: Array<String>) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + productTags.contentHashCode()
        return result
    }
}
