/*
 * Checks that a letter typed after an existing one is reported on its own. The callback clears the
 * field with the watcher detached, so the clearing itself is not reported.
 */
package fi.selbenix.maggio.reader.crosswords;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PuzzleViewTextWatcherTest {
    @Test
    public void aLetterTypedOverAFilledBoxIsReportedWhenTheReportMovesToTheNextBox() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        List<String> reported = new ArrayList<>();
        // The one-element array lets the lambda refer to the watcher before it has been assigned.
        PuzzleViewTextWatcher[] watcher = new PuzzleViewTextWatcher[1];
        watcher[0] = new PuzzleViewTextWatcher(field, text -> {
            reported.add(text);
            // As the puzzle view does when the cursor moves on to the next, empty box.
            field.removeTextChangedListener(watcher[0]);
            field.setText("");
            field.addTextChangedListener(watcher[0]);
            return Unit.INSTANCE;
        });
        // The text is set before the watcher is attached, so the first letter "A" is never
        // reported.
        field.setText("A");
        field.addTextChangedListener(watcher[0]);

        // The field now reads "AB", but only the new letter "B" is passed on.
        field.append("B");

        assertEquals(List.of("B"), reported);
        assertEquals("", field.getText().toString());
    }
}
