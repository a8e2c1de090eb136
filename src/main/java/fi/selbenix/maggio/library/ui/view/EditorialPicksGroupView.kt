/*
 * Shows one editorial picks group as a title above a grid of inflated pick tiles, and passes a
 * tapped tile's pick to clickItemListener. The title and grid views are looked up in
 * onFinishInflate; before that, the null-safe calls in setEditorialPickGroup do nothing. The
 * grid's column and row counts are recomputed from the width both when a group is set and on every
 * measure pass.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.gridlayout.widget.GridLayout

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksGroup
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders

import kotlin.math.ceil

class EditorialPicksGroupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private var titleView: TextView? = null
    private var gridLayout: GridLayout? = null

    var clickItemListener: ((EditorialPick) -> Unit)? = null

    /**
     * One column per started 320 dp of width, with at least two. For example, 700 dp gives
     * ceil(2.19) = 3 columns, and 7 items then give ceil(7 / 3) = 3 rows. A zero width gives two
     * columns, and zero items give zero rows.
     */
    private fun calculateColumnsAndRows(width: Int, numberOfItems: Int) {
        val minWidthDp = 320
        val widthDp = Helpers.convertPixelsToDp(context, width.toFloat())
        val columns = (kotlin.math.ceil(widthDp / minWidthDp)).toInt()
        val columnsFinal = Math.max(2, columns)
        val rows = ceil(numberOfItems.toFloat() / columnsFinal.toFloat()).toInt()

        gridLayout?.columnCount = columnsFinal
        gridLayout?.rowCount = rows
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById(R.id.m_group_separator_text)
        gridLayout = findViewById(R.id.m_editorial_picks_group_grid)
    }

    /**
     * Runs before super.onMeasure, so the grid is measured with counts that match the real width
     * and the current number of tiles.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val numberOfItems = gridLayout?.childCount ?: 0
        val width = MeasureSpec.getSize(widthMeasureSpec)
        calculateColumnsAndRows(width, numberOfItems)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setEditorialPickGroup(editorialPicksGroup: EditorialPicksGroup) {
        titleView?.text = editorialPicksGroup.title
        gridLayout?.removeAllViews()
        // measuredWidth may still be 0 here, which gives the two-column minimum; the next
        // onMeasure corrects it.
        calculateColumnsAndRows(measuredWidth, editorialPicksGroup.items.size)

        val inflater = LayoutInflater.from(context)
        var childIndex = 0

        editorialPicksGroup.items.forEach { item ->
            val editorialView = inflater.inflate(R.layout.m_editorial_pick, gridLayout, false)
            val nameView = editorialView.findViewById<TextView>(R.id.m_name)
            val imageView = editorialView.findViewById<ImageView>(R.id.m_image)

            nameView.text = item.headline

            loadImageWithPlaceholders(item.imageUrl, imageView)

            editorialView.setOnClickListener {
                clickItemListener?.invoke(item)
            }

            // The grid was emptied above, so this index appends each tile in list order.
            gridLayout?.addView(editorialView, childIndex)
            childIndex++
        }
    }
}
