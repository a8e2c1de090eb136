/*
 * Gson deserializer for lists of news assets. It reads the element as a JSON array and parses each
 * non-null item into NewsAsset with its own plain Gson instance, so adapters registered on the
 * outer Gson are not used for the items. JSON nulls are skipped with a warning.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.model.NewsAsset;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

public final class NewsAssetListDeserializer implements JsonDeserializer<List<? extends NewsAsset>> {
    private final Gson gson = new Gson();

    @Override
    public List<NewsAsset> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            // A null element gives a null list, not an empty one. Input that is not an array makes
            // getAsJsonArray throw.
            return null;
        } else {
            List<NewsAsset> assetList = new ArrayList<>();

            for (JsonElement element : json.getAsJsonArray()) {
                if (!(element instanceof JsonNull)) {
                    NewsAsset asset = this.gson.fromJson(element, NewsAsset.class);
                    assetList.add(asset);
                    continue;
                }

                // Logs one warning per null element, and the message is supplied through a
                // function.
                Log.warn(new Function0<String>() {
                    @Override
                    public String invoke() {
                        return "Null elements in news asset list";
                    }
                });
            }

            return assetList;
        }
    }
}
