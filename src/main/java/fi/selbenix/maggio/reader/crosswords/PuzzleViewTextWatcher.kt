package fi.selbenix.maggio.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Reports the text of the hidden field. A box holds one character, so when a second one is typed
 * after it only the new one is kept; the field is reset to it, and that change reports it (the
 * report may already move the field on to the next box and its text).
 */
class PuzzleViewTextWatcher(
    private val editText: EditText,
    private val onTextChanged: (String) -> Unit
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: ""
        if (text.length > 1) {
            // setText calls this watcher again with the single character, and that nested call
            // reports it.
            editText.setText(text.substring(text.length - 1))
            // The cursor goes to the end, so the next typed character lands after the kept one.
            editText.setSelection(editText.length())
            return
        }
        // An emptied box reports an empty string.
        onTextChanged(text)
    }
}
