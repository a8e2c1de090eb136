package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.standalone.R

/**
 * Segmented control: one button per title, exactly one of them selected. A tap selects its button
 * and reports its index to the selection listener.
 */
class MultiToggle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val buttons = mutableListOf<TextView>()
    /**
     * -1 means nothing is selected until setSelected is called.
     */
    private var selectedIndex = -1
    private var selectionListener: ((Int) -> Unit)? = null
    private var indicatorColor = ContextCompat.getColor(context, R.color.m_default_color_accent)
    private var typeface: Typeface? = null
    private var textSize: Float? = null

    init {
        orientation = HORIZONTAL
    }

    /**
     * Replaces every button but keeps the selected index; an index past the new count highlights
     * nothing.
     */
    fun setToggleButtons(titles: List<String>) {
        removeAllViews()
        buttons.clear()
        val padding = Helpers.convertDpToPixels(context, 8).toInt()
        titles.forEachIndexed { index, title ->
            val button = TextView(context)
            button.text = title
            button.gravity = Gravity.CENTER
            button.setPadding(padding, padding, padding, padding)
            // The selection is shown before the listener runs; setSelected alone never notifies
            // the listener.
            button.setOnClickListener {
                setSelected(index)
                selectionListener?.invoke(index)
            }
            buttons.add(button)
            // Width 0 with weight 1 gives every button an equal share of the width.
            addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        updateButtons()
    }

    fun setSelectionListener(listener: (Int) -> Unit) {
        selectionListener = listener
    }

    /**
     * No range check: an index outside the buttons leaves all of them unselected.
     */
    fun setSelected(index: Int) {
        selectedIndex = index
        updateButtons()
    }

    fun setTypeFace(typeface: Typeface, size: Float) {
        this.typeface = typeface
        this.textSize = size
        updateButtons()
    }

    fun setSelectedIndicatorColor(color: Int) {
        indicatorColor = color
        updateButtons()
    }

    private fun updateButtons() {
        val strokeWidth = Helpers.convertDpToPixels(context, 1).toInt()
        // Rebuilt on each update so a new indicator colour also reaches the border.
        background = GradientDrawable().apply {
            setStroke(strokeWidth, indicatorColor)
            cornerRadius = Helpers.convertDpToPixels(context, 4)
        }
        buttons.forEachIndexed { index, button ->
            val selected = index == selectedIndex
            button.setBackgroundColor(if (selected) indicatorColor else Color.TRANSPARENT)
            button.setTextColor(if (selected) Color.WHITE else indicatorColor)
            // Typeface and size apply only after setTypeFace; until then buttons keep the TextView
            // defaults.
            typeface?.let { button.typeface = it }
            textSize?.let { button.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
        }
    }
}
