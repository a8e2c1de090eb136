/*
 * Describes an image element as plain deserialized data: most layout values are ExpressionTreeNode
 * trees, while mode, crop and size parameters are enums that Gson maps from lowercase JSON strings
 * through SerializedName.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Only mode, imageCrop, sizeParameters and source have non-nullable types; every other property is
 * nullable.
 */
data class ImageNode(
    val backgroundColor: ExpressionTreeNode?,
    val fallbackImage: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val mode: Mode,
    val imageCrop: Crop,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val sizeParameters: SizeParameters,
    val source: ExpressionTreeNode,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?
) {
    enum class Mode {
        @SerializedName("fit") FIT,
        @SerializedName("fill") FILL
    }

    enum class SizeParameters {
        @SerializedName("screen") SCREEN,
        @SerializedName("layout") LAYOUT,
        @SerializedName("none") NONE
    }

    enum class Crop {
        @SerializedName("none") NONE,
        @SerializedName("circle") CIRCLE
    }

    /**
     * Each positionSwitch entry couples a required condition expression with optional midY, x and
     * y expressions.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    )
}
