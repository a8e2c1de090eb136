/*
 * An edit text for a single crossword cell that catches keys from the input method to drive
 * navigation. onCreateInputConnection wraps the default connection so that key events pass through
 * sendKeyEvent. That method forwards the event first. It then tells the listener to go back on
 * backspace in an empty cell, or to switch orientation on Tab.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("ViewConstructor")
public final class PuzzleBoxTextView extends AppCompatEditText
{
    private final PuzzleBoxTextViewListener listener;

    public PuzzleBoxTextView(final Context context, final PuzzleBoxTextViewListener listener) {
        super(context, null);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    @Override
    public android.view.inputmethod.InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        Intrinsics.checkNotNullParameter(outAttrs, "outAttrs");
        final android.view.inputmethod.InputConnection onCreateInputConnection = super.onCreateInputConnection(outAttrs);
        // Fails at once if the superclass offers no connection, instead of wrapping null.
        Intrinsics.checkNotNull(onCreateInputConnection);
        return new InputConnection(onCreateInputConnection, true);
    }

    public final class InputConnection extends InputConnectionWrapper
    {
        public InputConnection(final android.view.inputmethod.InputConnection inputConnection, final boolean mutable) {
            super(inputConnection, mutable);
            Intrinsics.checkNotNullParameter(inputConnection, "target");
        }

        @Override
        public boolean sendKeyEvent(final KeyEvent keyEvent) {
            Intrinsics.checkNotNullParameter(keyEvent, "event");
            // Captured before the key is forwarded, because forwarding a backspace can remove the
            // last character, and a check made afterward could not tell that delete from one in an
            // already empty box.
            final boolean wasEmpty = String.valueOf(PuzzleBoxTextView.this.getText()).length() == 0;
            final boolean sendKeyEvent = super.sendKeyEvent(keyEvent);
            // Each key press is handled once and not again on release.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                final int keyCode = keyEvent.getKeyCode();
                if (keyCode != KeyEvent.KEYCODE_TAB) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // Backspace in an already empty box moves to the previous box
                        PuzzleBoxTextView.this.post(() -> {
                            if (wasEmpty) {
                                PuzzleBoxTextView.this.listener.goBack();
                            }
                        });
                    }
                } else {
                    // Tab moves no focus here; it only asks the listener to flip the word
                    // direction, and only on key down.
                    PuzzleBoxTextView.this.listener.switchOrientation();
                }
            }
            return sendKeyEvent;
        }
    }

    /**
     * Callbacks supplied by the owner of the cells: goBack arrives through post on this view,
     * while switchOrientation is called directly inside sendKeyEvent.
     */
    public interface PuzzleBoxTextViewListener
    {
        void goBack();

        void switchOrientation();
    }
}
