/*
 * Parses a one-crossword page from JSON and builds a view model at scale 2. It checks the scaled
 * box rectangles, the orientation change when the same box is tapped twice, and the word and
 * neighbour lookups. It then saves the typed letters through a PuzzleStore and loads them into a
 * fresh view model. The store runs its work on the calling thread, so the save has finished before
 * the load starts.
 */
package fi.selbenix.maggio.reader.crosswords;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzleViewModelTest {
    // A 2x2 grid: "a b" across on top, "a c" down on the left; d is a dark box.
    private static final String PAGE = "{\"crosswords\":[{\"id\":\"x\",\"bounds\":[0,0,20,20],\"coordinate_space\":\"page\",\"boxes\":["
            + "{\"id\":\"a\",\"b\":[0,0,10,10],\"a\":true,\"n\":{\"r\":1,\"d\":2},\"f\":[\"h_ws\",\"v_ws\"]},"
            + "{\"id\":\"b\",\"b\":[10,0,20,10],\"a\":true,\"n\":{\"l\":0},\"f\":[\"h_we\"]},"
            + "{\"id\":\"c\",\"b\":[0,10,10,20],\"a\":true,\"n\":{\"u\":0},\"f\":[\"v_we\"]},"
            + "{\"id\":\"d\",\"b\":[10,10,20,20],\"a\":false,\"n\":{}}]}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void answersFollowTheWordDirectionAndAreSavedAndRestored() throws Exception {
        // Only the first crossword on the page is used.
        CrosswordsModel puzzle = new Gson().fromJson(PAGE, CrosswordsPageModel.class).getCrosswords().get(0);
        PuzzleViewModel viewModel = new PuzzleViewModel(puzzle, 2.0f);
        // Box b's left edge is 10 in page units; 10 × 2.0 gives 20.
        assertEquals(20, viewModel.getBoxViewModels().get("b").getRect().left);

        // Across first; tapping the focused box again turns to down.
        viewModel.modelWithBoxTapped("a");
        assertEquals(Arrays.asList("a", "b"), puzzle.wordForBox(0, viewModel.getOrientation()));
        viewModel.modelWithBoxTapped("a");
        assertEquals(CrosswordsOrientation.VERTICAL, viewModel.getOrientation());
        assertEquals(new ArrayList<>(Arrays.asList("c", "a")), puzzle.wordForBox(2, CrosswordsOrientation.VERTICAL));
        // Box 0's next neighbour downwards is index 2, from its "n" entry with d set to 2.
        assertEquals(Integer.valueOf(2), puzzle.getBoxes().get(0).nextNeighbor(viewModel.getOrientation()));

        viewModel.modelWithCharChange("a", "K").modelWithCharChange("c", "O");
        // Both executors run tasks inline, so saving and loading finish before each call returns.
        PuzzleStore store = new PuzzleStore(new File(folder.getRoot(), "x-page").getPath(), Runnable::run, Runnable::run);
        store.saveState(viewModel);

        PuzzleViewModel restored = new PuzzleViewModel(puzzle, 2.0f);
        AtomicReference<PuzzleViewModel> loaded = new AtomicReference<>();
        // A Kotlin function type is implemented here, so the lambda must return Unit.
        store.loadState(restored, model -> {
            loaded.set(model);
            return kotlin.Unit.INSTANCE;
        });
        // Only the three answerable boxes get entries, and b is there as an empty string. The dark
        // box d has no entry, so the size is 3.
        Map<String, String> state = loaded.get().fillState();
        assertEquals("K", state.get("a"));
        assertEquals("", state.get("b"));
        assertEquals("O", state.get("c"));
        assertEquals(3, state.size());
    }
}
