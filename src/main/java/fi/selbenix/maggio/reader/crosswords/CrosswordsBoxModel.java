/*
 * Describes one crossword cell as Gson reads it from short JSON keys: its id, bounding box,
 * whether it takes input, the indices of its neighbors by direction, and optional word-boundary
 * flags. nextNeighbor and prevNeighbor combine the flags and neighbors. They stop at a word end or
 * word start flag, and otherwise follow the "d"/"r" or "u"/"l" neighbor, so CrosswordsModel can
 * walk a word cell by cell. Neighbor values are indices into the owning puzzle's box list, not
 * ids.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.graphics.RectF;

import kotlin.NoWhenBranchMatchedException;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class CrosswordsBoxModel {
    @SerializedName("id")
    private final String id;
    @SerializedName("b")
    private final ArrayList<Float> bounds;
    @SerializedName("a")
    private final boolean active;
    @SerializedName("n")
    private final Map<String, Integer> neighbors;
    @SerializedName("f")
    private final ArrayList<String> flags;

    public CrosswordsBoxModel(final String id, final ArrayList<Float> bounds, final boolean active, final Map<String, Integer> neighbors, final ArrayList<String> flags) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(bounds, "bounds");
        Intrinsics.checkNotNullParameter(neighbors, "neighbors");
        this.id = id;
        this.bounds = bounds;
        this.active = active;
        this.neighbors = neighbors;
        this.flags = flags;
    }

    /**
     * Returns null at a word end even when a neighbor exists. Example: flags ["h_we"] with
     * neighbors {"r": 5} gives null for HORIZONTAL, while VERTICAL without "v_we" returns the "d"
     * entry.
     */
    public final Integer nextNeighbor(final CrosswordsOrientation orientation) {
        Intrinsics.checkNotNullParameter(orientation, "orientation");
        switch (orientation) {
            case VERTICAL: {
                if (this.isVerticalWordEnd()) {
                    return null;
                }
                return this.downNeighbor();
            }
            case HORIZONTAL: {
                if (this.isHorizontalWordEnd()) {
                    return null;
                }
                return this.rightNeighbor();
            }
            default: {
                throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * Mirrors nextNeighbor: a start flag stops the walk; otherwise it returns the up or left
     * index, or null if that key is absent.
     */
    public final Integer prevNeighbor(final CrosswordsOrientation orientation) {
        Intrinsics.checkNotNullParameter(orientation, "orientation");
        switch (orientation) {
            case VERTICAL: {
                if (this.isVerticalWordStart()) {
                    return null;
                }
                return this.upNeighbor();
            }
            case HORIZONTAL: {
                if (this.isHorizontalWordStart()) {
                    return null;
                }
                return this.leftNeighbor();
            }
            default: {
                throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * Builds a new RectF on each call, in the puzzle's unscaled coordinates; it throws if bounds
     * has fewer than four values.
     */
    public final RectF rect() {
        return new RectF(this.bounds.get(0), this.bounds.get(1), this.bounds.get(2), this.bounds.get(3));
    }

    public final Integer downNeighbor() {
        return this.neighbors.get("d");
    }

    public final boolean getActive() {
        return this.active;
    }

    public final ArrayList<Float> getBounds() {
        return this.bounds;
    }

    public final ArrayList<String> getFlags() {
        return this.flags;
    }

    public final String getId() {
        return this.id;
    }

    public final Map<String, Integer> getNeighbors() {
        return this.neighbors;
    }

    public final boolean isHorizontalWordEnd() {
        final ArrayList<String> flags = this.flags;
        return flags != null ? flags.contains("h_we") : false;
    }

    public final boolean isHorizontalWordStart() {
        final ArrayList<String> flags = this.flags;
        return flags != null ? flags.contains("h_ws") : false;
    }

    public final boolean isVerticalWordEnd() {
        final ArrayList<String> flags = this.flags;
        return flags != null ? flags.contains("v_we") : false;
    }

    public final boolean isVerticalWordStart() {
        final ArrayList<String> flags = this.flags;
        return flags != null ? flags.contains("v_ws") : false;
    }

    public final Integer leftNeighbor() {
        return this.neighbors.get("l");
    }

    public final Integer rightNeighbor() {
        return this.neighbors.get("r");
    }

    public final Integer upNeighbor() {
        return this.neighbors.get("u");
    }
}
