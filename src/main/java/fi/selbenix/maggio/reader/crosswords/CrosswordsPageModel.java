/*
 * Top-level Gson model for a page's crossword data, holding the puzzles listed under the
 * "crosswords" key; the constructor rejects a null list.
 */
package fi.selbenix.maggio.reader.crosswords;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class CrosswordsPageModel
{
    @SerializedName("crosswords")
    private final ArrayList<CrosswordsModel> crosswords;

    public CrosswordsPageModel(final ArrayList<CrosswordsModel> crosswords) {
        Intrinsics.checkNotNullParameter(crosswords, "crosswords");
        this.crosswords = crosswords;
    }

    public final ArrayList<CrosswordsModel> getCrosswords() {
        return this.crosswords;
    }
}
