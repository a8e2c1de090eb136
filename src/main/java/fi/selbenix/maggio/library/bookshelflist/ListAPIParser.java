/*
 * Turns list API JSON text into ListAPIData with Gson, falling back to an empty map when parsing
 * gives nothing.
 */
package fi.selbenix.maggio.library.bookshelflist;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import com.google.gson.Gson;


public final class ListAPIParser {

    private final Gson gson;

    public ListAPIParser(Gson gson) {
        Intrinsics.checkNotNullParameter(gson, "gson");
        this.gson = gson;
    }

    public final ListAPIData parse(final String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        ListAPIData listApiData;

        try {
            listApiData = this.gson.fromJson(json, ListAPIData.class);
            Intrinsics.checkNotNullExpressionValue(listApiData, "{\n            this.gson.\u2026ta::class.java)\n        }");
        } catch (NullPointerException e) {
            listApiData = new ListAPIData(MapsKt.emptyMap());
        }

        return listApiData;
    }
}
