/*
 * Holds optional layout adjustments from app config: uniform-height groups, a carousel flag,
 * removal of placeholder images by id, and conditional reordering of small group items; the
 * removal and reordering settings are nullable, so either may be absent.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class LayoutModifiers(
    val forceUniformHeight: List<UniformHeightGroup> = emptyList(),
    val forceUniformHeightInCarousel: Boolean = false,
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval?,
    val reorderSmallGroupItems: SmallGroupItemReordering?,
) {

    data class UniformHeightGroup(
        val listLayoutStyle: String,
        val requireCollection: Boolean,
    )

    data class AdjacentPlaceholderImageRemoval(
        val id: List<String>,
    )

    data class SmallGroupItemReordering(
        val rules: List<ConditionalRule>,
    ) {
        data class ConditionalRule(
            val condition: ExpressionTreeNode,
            val rule: Rule,
        )

        enum class Rule {
            /**
             * Gson reads and writes this constant as the JSON string "flowTwoColumns" rather than
             * its Kotlin name.
             */
            @SerializedName("flowTwoColumns")
            FLOW_TWO_COLUMNS,
        }
    }
}
