/*
 * Renders a crossword grid and collects keyboard input for it. Boxes are painted directly in
 * onDraw from the view model's rectangles. A 1x1 edit text at the view's origin takes keyboard
 * focus, and its text changes for the active box are forwarded to the weakly held
 * PuzzleViewListener. update swaps in a new model, syncs the edit text with the active box and
 * redraws. flash fades the view in and out while every box shares one colour.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility", "ViewConstructor")
class PuzzleView(context: Context, viewModel: PuzzleViewModel) : ViewGroup(context) {

    private val paint = Paint()
    private val textBoxBounds: Rect = Rect()
    private val typeFace: Typeface
    private val editText: PuzzleBoxTextView
    /**
     * Weak so the view does not keep its controller alive.
     */
    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
    private val textWatcher: PuzzleViewTextWatcher
    private var viewModel = viewModel
    internal var isFlashing = false

    init {
        typeFace = if (SDK_INT >= Build.VERSION_CODES.P) Typeface.create(Typeface.DEFAULT, Typeface.NORMAL) else Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)

        setBackgroundColor(this.viewModel.backgroundColor)

        editText = PuzzleBoxTextView(context, object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
            override fun switchOrientation() {
                puzzleViewListener?.get()?.switchOrientation()
            }

            override fun goBack() {
                puzzleViewListener?.get()?.goBack()
            }
        })
        editText.background = null
        if (SDK_INT >= Build.VERSION_CODES.O) {
            editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        // Input is upper-cased, capped at two characters and passed through the alphanumeric
        // filter before the watcher sees it.
        editText.filters = arrayOf(InputFilter.AllCaps(),
                InputFilter.LengthFilter(2),
                AlphaNumericInputFilter())
        editText.setTextColor(Color.BLACK)
        editText.isFocusable = true
        editText.setPadding(0, 0, 0, 0)

        textWatcher = PuzzleViewTextWatcher(editText) { text ->
            this.viewModel.activeBoxView?.id?.let { id ->
                puzzleViewListener?.get()?.charChanged(id, text)
            }
        }

        editText.addTextChangedListener(textWatcher)
        addView(editText)

        // Only ACTION_UP is acted on, and returning true consumes every touch event.
        setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                for (view in this.viewModel.boxViewModels.values) {
                    // Box rects are in the parent's coordinates, so the view's left and top are
                    // added to the local touch point; e.g. a left of 100 and an x of 20 are tested
                    // as 120.
                    if (view.rect.contains((motionEvent.x + left).toInt(), (motionEvent.y + top).toInt())) {
                        puzzleViewListener?.get()?.boxTapped(view.id)
                        showKeyboard()
                        // The first box containing the point wins.
                        break
                    }
                }
            }
            true
        }
    }

    private fun showKeyboard() {
        editText.requestFocus()
        val imm = (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    fun flash() {
        isFlashing = true
        // The animation starts 300 ms after the call, but isFlashing is already true, so any
        // redraw in that gap uses the flash colour.
        AndroidVersionUtils.currentLooperHandler().postDelayed({
            val flashAlpha = AlphaAnimation(0.0f, 1.0f)
            flashAlpha.setDuration(300)
            flashAlpha.repeatMode = Animation.REVERSE
            // One reverse repeat plays alpha 0 to 1 and back to 0, 600 ms in total.
            flashAlpha.repeatCount = 1
            flashAlpha.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    // Clearing the flag and redrawing restores the per-box colours.
                    isFlashing = false
                    invalidate()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            startAnimation(flashAlpha)
        }, 300)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Keeps the edit text at one pixel at the origin, so it holds focus while the grid is
        // drawn over the rest of the view.
        editText.layout(0, 0, 1, 1)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (boxView in viewModel.boxViewModels.values) {
            // During a flash every box gets the same colour instead of its own.
            if (isFlashing) {
                paint.color = -0x7f000100
            } else {
                paint.color = boxView.backgroundColor
            }
            val rect = boxView.rect
            canvas.drawRect(
                (rect.left - left).toFloat(),
                (rect.top - top).toFloat(),
                (rect.right - left).toFloat(),
                (rect.bottom - top).toFloat(),
                paint)

            val w = rect.right - rect.left
            val h = rect.bottom - rect.top

            paint.color = Color.BLACK
            // Text size is 70% of the box height, e.g. 28 for a 40 px box.
            paint.textSize = h * .7f
            paint.typeface = typeFace

            val char = boxView.char
            paint.getTextBounds(char, 0, char.length, textBoxBounds)

            // Half the leftover space centres the glyph bounds, and the baseline sits at the
            // bottom of that centred area; e.g. a box height of 40 and a text height of 20 put the
            // baseline 30 px below the box top.
            val xDiff = (w - textBoxBounds.width()) / 2.0
            val yDiff = (h - textBoxBounds.height()) / 2.0

            canvas.drawText(char, (rect.left - left + xDiff).toFloat(), (rect.top - top + h - yDiff).toFloat(), paint)
        }
    }

    fun setListener(listener: PuzzleViewListener) {
        puzzleViewListener = WeakReference(listener)
    }

    fun update(model: PuzzleViewModel) {
        viewModel = model
        model.activeBoxView?.let { view ->
            editText.removeTextChangedListener(textWatcher)
            editText.setText(view.char)
            editText.addTextChangedListener(textWatcher)
            showKeyboard()
            // The cursor goes to the end so the next keystroke lands after the current character.
            editText.setSelection(editText.text.toString().length)
        }
        invalidate()
    }
}
