/*
 * Models each laid-out item as a closed set of variants: text, image, rectangle, styling container
 * and a single spacer object. Callers can therefore switch over every case. The shared accessors
 * nodeId and nodeSize, and limitHeight, dispatch on the variant through exhaustive when
 * expressions, so adding a variant requires updating each of them. Text, Image and Styling also
 * implement EvaluationNamespace to answer name lookups; Rectangle and Spacer do not. Styling holds
 * other items in children, so items form a tree.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FloatSide
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

import kotlin.math.max
import kotlin.math.min

sealed class DisplayItem {

    /**
     * Each variant supplies this value as an untyped object; Spacer always returns null.
     */
    public abstract val tapTarget: Any?

    /**
     * Represents the node id if it exists
     * Spacers don't have ids so the value will be null
     */
    public val nodeId: String?
        get() = when (this) {
            is Text      -> this.id
            is Image     -> this.id
            is Rectangle -> this.id
            is Styling   -> this.id
            is Spacer    -> null
        }

    /**
     * Represents the node size if it exists
     * Stylings and spacers don't have a size so the value will be null
     */
    public val nodeSize: Size?
        get() = when (this) {
            is Text      -> this.size
            is Image     -> this.size
            is Rectangle -> this.size
            is Styling   -> null
            is Spacer    -> null
        }

    /**
     * Returns a copy whose height is clamped into the range zero to newMaxHeight, never grown,
     * with width kept. For example, height 120 with limit 80 gives 80, height 50 with limit 80
     * stays 50, and any negative limit gives 0. Spacer and Styling are returned as the same
     * instance, so Styling's own nullable height field is not limited here.
     */
    public fun limitHeight(newMaxHeight: Double): DisplayItem {
        return when (this) {
            is Text      -> this.copy(size = Size(this.size.width, max(0.0, min(this.size.height, newMaxHeight))))
            is Image     -> this.copy(size = Size(this.size.width, max(0.0, min(this.size.height, newMaxHeight))))
            is Rectangle -> this.copy(size = Size(this.size.width, max(0.0, min(this.size.height, newMaxHeight))))
            is Spacer    -> this
            is Styling   -> this
        }
    }

    /**
     * Positional fields x, y, midY and firstBaseline are expression trees and are null when unset.
     * textFirstBaseline and textLastBaseline are already-measured numbers.
     */
    data class Text(
        public val backgroundColor: DisplayColorVariants,
        public val id: String?,
        public val firstBaseline: ExpressionTreeNode?,
        public val fontDescriptor: FontDescriptor,
        public val foregroundColor: DisplayColorVariants,
        public val letterSpacing: Double,
        public val lineHeightMultiplier: Double,
        public val lineSpacing: Double,
        public val midY: ExpressionTreeNode?,
        public val padding: EdgeInsets,
        public val positionSwitch: List<TextNode.ConditionalPositionNode>?,
        public val size: Size,
        override val tapTarget: Any?,
        public val spannableString: SpannableString,
        public val textFirstBaseline: Double,
        public val textLastBaseline: Double,
        public val x: ExpressionTreeNode?,
        public val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {

        /**
         * The padded names add the padding totals to the size. For example, height 20 with padding
         * height 8 gives heightWithPadding 28. Any other name yields null.
         */
        override fun get(name: String): Any? =
            when (name) {
                "height" -> this.size.height
                "width" -> this.size.width
                "heightWithPadding" -> this.size.height + this.padding.height
                "widthWithPadding" -> this.size.width + this.padding.width
                else -> null
            }
    }

    data class Image(
        public val backgroundColor: DisplayColorVariants,
        public val content: ImageContent,
        public val id: String?,
        public val midY: ExpressionTreeNode?,
        public val mode: ImageNode.Mode,
        public val imageCrop: ImageNode.Crop,
        public val padding: EdgeInsets,
        public val positionSwitch: List<ImageNode.ConditionalPositionNode>?,
        public val size: Size,
        public val sizeParameters: ImageNode.SizeParameters,
        override val tapTarget: Any?,
        public val x: ExpressionTreeNode?,
        public val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {

        /**
         * Content is either a remote address still to be loaded or an already available drawable.
         * Exactly one of getImage and getUrl is non-null for a given item.
         */
        sealed class ImageContent {
            data class URL(val url: java.net.URL) : ImageContent()

            data class Image(val image: Drawable) : ImageContent()
        }

        /**
         * Returns null when the content is only a URL.
         */
        public fun getImage(): Drawable? {
            return when (content) {
                is ImageContent.URL -> null
                is ImageContent.Image -> content.image
            }
        }

        public fun getUrl(): java.net.URL? {
            return when (content) {
                is ImageContent.URL -> content.url
                is ImageContent.Image -> null
            }
        }

        /**
         * Unlike Text, only the bare size names are answered here, with no padded variants.
         */
        override fun get(name: String): Any? =
            when (name) {
                "height" -> this.size.height
                "width" -> this.size.width
                else -> null
            }
    }

    /**
     * A single shared instance with no id, size or tap target, so all of them read as null.
     */
    object Spacer : DisplayItem() {
        override val tapTarget: Any?
            get() = null
    }

    /**
     * anchor is the only mutable property of this class. Because it is a constructor property,
     * changing it also changes equals and hashCode results, and copy carries its current value.
     */
    data class Styling(
        public var anchor: String?,
        public val backgroundColor: DisplayColorVariants,
        public val bindings: List<Map<String, ExpressionTreeNode>>,
        public val borderColor: DisplayColorVariants?,
        public val borderWidth: Double?,
        public val childLayout: ChildLayout,
        public val cornerRadius: Double,
        public val children: List<DisplayItem>,
        public val columnSpan: Int,
        public val float: FloatSide?,
        public val height: Double?,
        public val id: String?,
        public val listLayoutStyle: NewsListCellLayoutStyle?,
        public val maxY: ExpressionTreeNode?,
        public val minHeight: ExpressionTreeNode?,
        public val padding: EdgeInsets,
        public val positionSwitch: List<StylingContentNode.ConditionalPositionNode>?,
        public val scrollBackground: DisplayColorVariants?,
        public val shadow: DisplayShadow?,
        public val squeezeOrder: List<String>,
        override val tapTarget: Any?,
        public val width: Double?,
        public val x: ExpressionTreeNode?,
        public val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {

        /**
         * Children are either stacked vertically or flowed horizontally using the given alignment.
         */
        sealed class ChildLayout {
            object LinearVertical : ChildLayout()

            data class FlowHorizontal(val flowAlignment: FlowAlignment) : ChildLayout()
        }

        /**
         * x and y are returned as unevaluated expression trees. height and width are nullable
         * numbers, so each result may be null. No padded names are answered.
         */
        override fun get(name: String): Any? =
            when (name) {
                "x" -> this.x
                "y" -> this.y
                "height" -> this.height
                "width" -> this.width
                else -> null
            }

    }

    /**
     * Does not implement EvaluationNamespace, so it takes no part in name lookups.
     */
    data class Rectangle(
        public val background: Background,
        public val id: String?,
        public val midY: ExpressionTreeNode?,
        public val positionSwitch: List<RectangleNode.ConditionalPositionNode>?,
        public val size: Size,
        override val tapTarget: Any?,
        public val x: ExpressionTreeNode?,
        public val y: ExpressionTreeNode?
    ) : DisplayItem() {

        /**
         * The fill is either a gradient or a single color variant.
         */
        sealed class Background {
            data class Gradient(val gradient: DisplayGradient) : Background()

            data class Color(val color: DisplayColorVariants) : Background()
        }

    }

}
