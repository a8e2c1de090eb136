/*
 * Holds springboard layout settings that Gson fills from JSON; grouping and issue title arrive as
 * raw strings and become enums each time they are read.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig

import java.io.Serializable

/**
 * Springboard configuration.
 */
data class SpringboardConfig(
    @SerializedName("product_tags")
    val productTags: List<String>,
    @SerializedName("issue_title")
    private val _issueTitle: String?,
    @SerializedName("columns_large_portrait")
    val columnsLargePortrait: Int?,
    @SerializedName("columns_large_landscape")
    val columnsLargeLandscape: Int?,
    @SerializedName("columns_compact_portrait")
    val columnsCompactPortrait: Int?,
    @SerializedName("grouping")
    private val _grouping: String?,
    @SerializedName("editorial_products_config")
    val editorialProductsConfig: SpringboardEditorialProductsConfig?
) : Serializable {

    enum class Grouping {
        ACCESS, NONE
    }

    enum class IssueTitle {
        PRODUCT, TITLE, NONE
    }

    /**
     * Matches case-sensitively: only "access" selects ACCESS, while null, a missing key or any
     * other string falls back to NONE.
     */
    val grouping: Grouping
        get() = when (_grouping) {
            "access" -> Grouping.ACCESS
            else -> Grouping.NONE
        }

    /**
     * Only the exact strings "product" and "title" pick a named mode; "Product", null or anything
     * else maps to NONE.
     */
    val issueTitle: IssueTitle
        get() = when (_issueTitle) {
            "product" -> IssueTitle.PRODUCT
            "title" -> IssueTitle.TITLE
            else -> IssueTitle.NONE
        }
}
