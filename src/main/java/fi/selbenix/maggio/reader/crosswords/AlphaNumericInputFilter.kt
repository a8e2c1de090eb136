package fi.selbenix.maggio.reader.crosswords

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets only letters and digits into a puzzle box.
 */
class AlphaNumericInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder()
        for (i in start until end) {
            // Each char is checked on its own, so letters of any script pass but characters
            // outside the basic plane are dropped.
            if (Character.isLetterOrDigit(source[i])) {
                kept.append(source[i])
            }
        }
        // null keeps the source as it is
        return if (kept.length == end - start) null else kept
    }
}
