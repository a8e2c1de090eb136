/*
 * Holds one crossword grid: its id, bounds, coordinate space label and the ordered box list that
 * box neighbor indices point into. wordForBox collects the ids of every cell in the word through a
 * given box by following neighbors in both directions.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.graphics.RectF;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class CrosswordsModel {
    @SerializedName("id")
    private final String id;
    @SerializedName("bounds")
    private final ArrayList<Float> bounds;
    @SerializedName("coordinate_space")
    private final String coordinateSpace;
    @SerializedName("boxes")
    private final ArrayList<CrosswordsBoxModel> boxes;

    public CrosswordsModel(final String id, final ArrayList<Float> bounds, final String coordinateSpace, final ArrayList<CrosswordsBoxModel> boxes) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(bounds, "bounds");
        Intrinsics.checkNotNullParameter(coordinateSpace, "coordinateSpace");
        Intrinsics.checkNotNullParameter(boxes, "boxes");
        this.id = id;
        this.bounds = bounds;
        this.coordinateSpace = coordinateSpace;
        this.boxes = boxes;
    }

    /**
     * Uses the same four-value bounds layout as a box: left, top, right, bottom.
     */
    public final RectF rect() {
        return new RectF(this.bounds.get(0), this.bounds.get(1), this.bounds.get(2), this.bounds.get(3));
    }

    /**
     * boxIdx is a position in boxes, and that count includes inactive boxes. The result starts
     * with the box itself, then the cells after it in order, then the cells before it walking
     * backward, so it is not in reading order. Example: a horizontal word on indices 2, 3 and 4,
     * asked for at 3, gives the ids of 3, 4 and 2. A box with no neighbor in either direction
     * gives only its own id.
     */
    public final ArrayList<String> wordForBox(final int boxIdx, final CrosswordsOrientation orientation) {
        Intrinsics.checkNotNullParameter(orientation, "orientation");
        final ArrayList<String> list = new ArrayList<String>();
        final CrosswordsBoxModel box = this.boxes.get(boxIdx);
        list.add(box.getId());
        // Walk forward from the box to the end of the word
        CrosswordsBoxModel current = box;
        for (Integer nextIdx = current.nextNeighbor(orientation); nextIdx != null; nextIdx = current.nextNeighbor(orientation)) {
            current = this.boxes.get(nextIdx);
            list.add(current.getId());
        }
        // Walk backward from the box to the start of the word
        current = box;
        for (Integer prevIdx = current.prevNeighbor(orientation); prevIdx != null; prevIdx = current.prevNeighbor(orientation)) {
            current = this.boxes.get(prevIdx);
            list.add(current.getId());
        }
        return list;
    }

    public final ArrayList<Float> getBounds() {
        return this.bounds;
    }

    public final ArrayList<CrosswordsBoxModel> getBoxes() {
        return this.boxes;
    }

    public final String getCoordinateSpace() {
        return this.coordinateSpace;
    }

    public final String getId() {
        return this.id;
    }
}
