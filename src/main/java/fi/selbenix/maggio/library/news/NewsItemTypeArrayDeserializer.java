/*
 * Gson deserializer that turns a JSON array into a NewsItem array. Each element is deserialized
 * separately, and invalid elements are logged and left out, so one bad item does not fail the
 * whole feed.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;


public final class NewsItemTypeArrayDeserializer implements JsonDeserializer<NewsItem[]> {
  @Override
  public NewsItem[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    Intrinsics.checkNotNullParameter(json, "json");
    Intrinsics.checkNotNullParameter(typeOfT, "typeOfT");
    Intrinsics.checkNotNullParameter(context, "context");
    // Gson's getAsJsonArray throws if the element is not an array; an empty array yields an empty
    // result.
    JsonArray jsonArray = json.getAsJsonArray();
    ArrayList<NewsItem> newsItemList = new ArrayList<>();

    for (JsonElement element : jsonArray) {
      try {
        NewsItem newsItem = (NewsItem)context.deserialize(element, NewsItem.class);
        Intrinsics.checkNotNullExpressionValue(newsItem, "newsItem");
        newsItemList.add(newsItem);
      } catch (Exception e) {
        Log.error("Skipping invalid news item " + element + " - " + e);
      }
    }

    return newsItemList.toArray(new NewsItem[0]);
  }
}
