/*
 * Turns a CrosswordsModel into on-screen cell state scaled to pixels, and applies user actions to
 * it. The constructor scales the puzzle bounds and creates one PuzzleBoxViewModel per active box,
 * keyed by box id. Taps and activations clear all highlights, then call the puzzle's wordForBox
 * with the current orientation to color the word and mark the focused cell. Character changes and
 * a restored fill state edit the stored text. The modelWith methods change this instance in place
 * and return it, so callers get the same object back.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.math.MathKt;

public final class PuzzleViewModel
{
    private final CrosswordsModel puzzle;
    private final float scale;
    private final HashMap<String, PuzzleBoxViewModel> boxViewModels;
    private CrosswordsOrientation orientation;
    private final Rect rect;
    private final int backgroundColor;
    private final int focusBoxColor;
    private final int activeRowBoxColor;

    public PuzzleViewModel(final CrosswordsModel puzzle, final float scale) {
        Intrinsics.checkNotNullParameter(puzzle, "puzzle");
        this.puzzle = puzzle;
        this.scale = scale;
        // ARGB ints used as cell backgrounds: the first marks the focused cell, the second the
        // other cells of its word.
        this.focusBoxColor = -2130706688;
        this.activeRowBoxColor = -2133601325;
        this.boxViewModels = new HashMap<String, PuzzleBoxViewModel>();
        // A new puzzle starts in horizontal mode; only a tap on the focused cell flips it.
        this.orientation = CrosswordsOrientation.HORIZONTAL;
        this.backgroundColor = 0;
        final RectF rect = puzzle.rect();
        // Each edge is multiplied by scale and rounded to the nearest int; for example, left 10.4
        // at scale 2.0 gives 20.8, which rounds to 21.
        this.rect = new Rect(MathKt.roundToInt(rect.left * scale), MathKt.roundToInt(rect.top * scale), MathKt.roundToInt(rect.right * scale), MathKt.roundToInt(rect.bottom * scale));
        this.createBoxViewModels();
    }

    /**
     * Resets every cell to background 0 with no focus, so the highlights from an earlier
     * activation do not remain.
     */
    private final void clearFocus() {
        for (final PuzzleBoxViewModel next : this.boxViewModels.values()) {
            next.setBackgroundColor(0);
            next.setHasFocus(false);
        }
    }

    private final void createBoxViewModels() {
        // n counts every box, active or not, so each view model's idx matches its position in
        // puzzle.getBoxes() and wordForBox can index it directly.
        int n = 0;
        for (final CrosswordsBoxModel crosswordsBoxModel : this.puzzle.getBoxes()) {
            final int n2 = n + 1;
            if (crosswordsBoxModel.getActive()) {
                final RectF rect = crosswordsBoxModel.rect();
                this.boxViewModels.put(crosswordsBoxModel.getId(), new PuzzleBoxViewModel(n, crosswordsBoxModel.getId(), new Rect(MathKt.roundToInt(rect.left * this.scale), MathKt.roundToInt(rect.top * this.scale), MathKt.roundToInt(rect.right * this.scale), MathKt.roundToInt(rect.bottom * this.scale)), 0, false, ""));
            }
            n = n2;
        }
    }

    public final Map<String, String> fillState() {
        final HashMap<String, PuzzleBoxViewModel> boxViewModels = this.boxViewModels;
        final ArrayList<Pair<String, String>> collection = new ArrayList<Pair<String, String>>(boxViewModels.size());
        for (final Map.Entry<String, PuzzleBoxViewModel> entry : boxViewModels.entrySet()) {
            collection.add(new Pair<String, String>(entry.getKey(), entry.getValue().getChar()));
        }
        // Returns a new map from id to entered text for each active box; an empty string marks an
        // unfilled cell.
        return MapsKt.toMap(collection);
    }

    /**
     * Returns the first focused cell it finds, or null when no cell has focus, for example after
     * modelWithNoFocus.
     */
    public final PuzzleBoxViewModel getActiveBoxView() {
        for (final PuzzleBoxViewModel next : this.boxViewModels.values()) {
            if (next.getHasFocus()) {
                return next;
            }
        }
        return null;
    }

    public final PuzzleViewModel modelWithBoxActivated(final String boxId) {
        Intrinsics.checkNotNullParameter(boxId, "boxId");
        final PuzzleBoxViewModel boxViewModel;
        // An id with no active cell leaves focus and highlights as they were.
        if ((boxViewModel = this.boxViewModels.get(boxId)) == null) {
            return this;
        }
        this.clearFocus();
        // Ids that have no view model, such as inactive boxes, are skipped.
        for (final String wordBoxId : this.puzzle.wordForBox(boxViewModel.getIdx(), this.orientation)) {
            final PuzzleBoxViewModel wordBoxViewModel = this.boxViewModels.get(wordBoxId);
            if (wordBoxViewModel == null) {
                continue;
            }
            if (Intrinsics.areEqual(wordBoxId, boxId)) {
                wordBoxViewModel.setBackgroundColor(this.focusBoxColor);
                wordBoxViewModel.setHasFocus(true);
            }
            else {
                wordBoxViewModel.setBackgroundColor(this.activeRowBoxColor);
            }
        }
        return this;
    }

    public final PuzzleViewModel modelWithBoxTapped(final String boxId) {
        Intrinsics.checkNotNullParameter(boxId, "boxId");
        final PuzzleBoxViewModel boxViewModel;
        // Unknown ids go straight to modelWithBoxActivated, which returns this unchanged.
        if ((boxViewModel = this.boxViewModels.get(boxId)) == null) {
            return this.modelWithBoxActivated(boxId);
        }
        // Tapping the focused box again flips the word direction
        if (boxViewModel.getHasFocus()) {
            final CrosswordsOrientation orientation = this.orientation;
            // modelWithBoxActivated then highlights the same cell's word in the new direction; a
            // first tap on an unfocused cell keeps the current orientation.
            this.orientation = ((orientation == CrosswordsOrientation.VERTICAL) ? CrosswordsOrientation.HORIZONTAL : CrosswordsOrientation.VERTICAL);
        }
        return this.modelWithBoxActivated(boxId);
    }

    public final PuzzleViewModel modelWithCharChange(final String boxId, final String character) {
        Intrinsics.checkNotNullParameter(boxId, "boxId");
        Intrinsics.checkNotNullParameter(character, "char");
        final PuzzleBoxViewModel boxViewModel = this.boxViewModels.get(boxId);
        // A character for an unknown or inactive id is dropped without any effect.
        if (boxViewModel != null) {
            boxViewModel.setChar(character);
        }
        return this;
    }

    public final PuzzleViewModel modelWithNoFocus() {
        this.clearFocus();
        return this;
    }

    /**
     * Driven by the active cells, not by state: entries for ids without a cell are ignored, and
     * cells missing from state are cleared to "". Focus and colors stay as they are.
     */
    public final void setFillState(final Map<String, String> state) {
        Intrinsics.checkNotNullParameter(state, "state");
        for (final Map.Entry<String, PuzzleBoxViewModel> entry : this.boxViewModels.entrySet()) {
            String value;
            if ((value = state.get(entry.getKey())) == null) {
                value = "";
            }
            entry.getValue().setChar(value);
        }
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    /**
     * Returns the live map, so changes made through it act on this model directly.
     */
    public final HashMap<String, PuzzleBoxViewModel> getBoxViewModels() {
        return this.boxViewModels;
    }

    public final CrosswordsOrientation getOrientation() {
        return this.orientation;
    }

    public final Rect getRect() {
        return this.rect;
    }
}
