package fi.selbenix.maggio.library.bookshelflist;

import com.google.gson.Gson;

import kotlin.ExceptionsKt;
import kotlin.collections.EmptyMap;

public final class ListAPIParser {

    private final Gson gson;

    public ListAPIParser(Gson gson) {
        ExceptionsKt.checkNotNullParameter(gson, "gson");
        this.gson = gson;
    }

    /**
     * Parses the list response; a null parse result, as Gson gives for empty input, is turned into
     * an empty map instead of failing.
     */
    public final ListAPIData parse(final String json) {
        ExceptionsKt.checkNotNullParameter(json, "json");
        ListAPIData listApiData;

        try {
            listApiData = this.gson.fromJson(json, ListAPIData.class);
            ExceptionsKt.checkNotNullExpressionValue(listApiData, "{\n            this.gson.\u2026ta::class.java)\n        }");
        } catch (NullPointerException e) {
            listApiData = new ListAPIData(EmptyMap.INSTANCE);
        }

        return listApiData;
    }
}
