/*
 * Mutable display state for one active crossword cell: its position in the puzzle's box list, its
 * id, its scaled pixel rect, its highlight color, its focus flag and its entered text.
 * PuzzleViewModel creates one per active box and then updates color, focus and text in place.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.graphics.Rect;

import kotlin.jvm.internal.Intrinsics;

public final class PuzzleBoxViewModel
{
    /**
     * Index into CrosswordsModel.getBoxes(), counting inactive boxes too; it is used to look up
     * the word that runs through this cell.
     */
    private final int idx;
    private final String id;
    private final Rect rect;
    private int backgroundColor;
    private boolean hasFocus;
    /**
     * An empty string means an unfilled cell; it is never null, because the constructor and the
     * setter both reject null.
     */
    private String character;

    public PuzzleBoxViewModel(final int idx, final String id, final Rect rect, final int backgroundColor, final boolean hasFocus, final String character) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(rect, "rect");
        Intrinsics.checkNotNullParameter(character, "char");
        this.idx = idx;
        this.id = id;
        this.rect = rect;
        this.backgroundColor = backgroundColor;
        this.hasFocus = hasFocus;
        this.character = character;
    }

    public final void setChar(final String character) {
        Intrinsics.checkNotNullParameter(character, "<set-?>");
        this.character = character;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    public final String getChar() {
        return this.character;
    }

    public final boolean getHasFocus() {
        return this.hasFocus;
    }

    public final String getId() {
        return this.id;
    }

    public final int getIdx() {
        return this.idx;
    }

    public final Rect getRect() {
        return this.rect;
    }

    public final void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final void setHasFocus(final boolean hasFocus) {
        this.hasFocus = hasFocus;
    }
}
