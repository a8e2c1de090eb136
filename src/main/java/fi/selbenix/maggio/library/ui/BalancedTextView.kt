/*
 * A TextView that, on API 23 and above, turns hyphenation off and uses balanced line breaking so
 * wrapped lines come out of similar length.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Build
import android.text.Layout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class BalancedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        // Both setters exist only from API 23, so older versions keep default breaking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
            breakStrategy = Layout.BREAK_STRATEGY_BALANCED
        }
    }
}
