/*
 * Gson deserializer that picks the concrete NewsItem type from a layout style field. A style of
 * "ad" yields a NewsBannerAd; any other style yields a NewsArticle. An article must have a uuid
 * that parses and a non-blank publisherId, otherwise an IllegalStateException is thrown.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.selbenix.maggio.library.news.banner.NewsBannerAd;

import java.lang.reflect.Type;

import kotlin.text.StringsKt;

public final class NewsItemTypeDeserializer implements JsonDeserializer<NewsItem> {
  /**
   * list_layout_style wins when both keys exist: for {"list_layout_style":"ad","layout":"card"}
   * the result is "ad". getAsString throws if the value is an object or an array.
   */
  private final String layoutStyle(JsonObject jsonObject) {
    String style;
    if (jsonObject.has("list_layout_style")) {
      style = jsonObject.get("list_layout_style").getAsString();
      Intrinsics.checkNotNullExpressionValue(style, "jsonObject.get(\"list_layout_style\").asString");
    } else {
      if (!jsonObject.has("layout")) {
        throw new IllegalStateException("does not contain layout style");
      }

      style = jsonObject.get("layout").getAsString();
      Intrinsics.checkNotNullExpressionValue(style, "jsonObject.get(\"layout\").asString");
    }

    return style;
  }

  @Override
  public NewsItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    Intrinsics.checkNotNullParameter(json, "json");
    Intrinsics.checkNotNullParameter(typeOfT, "typeOfT");
    Intrinsics.checkNotNullParameter(context, "context");
    if (!json.isJsonObject()) {
      throw new IllegalStateException("Not a json object.");
    } else if (!this.hasLayoutStyle(json)) {
      throw new IllegalStateException("Wrong format for NewsItem object, \"list_layout_style\" is mandatory.");
    } else {
      JsonObject jsonObject = json.getAsJsonObject();
      Intrinsics.checkNotNullExpressionValue(jsonObject, "jsonObject");
      // Only the exact, case-sensitive string "ad" selects the banner type.
      if (Intrinsics.areEqual(this.layoutStyle(jsonObject), "ad")) {
        Object bannerAd = context.deserialize(json, NewsBannerAd.class);
        Intrinsics.checkNotNullExpressionValue(bannerAd, "context.deserialize(json\u2026NewsBannerAd::class.java)");
        return (NewsItem)bannerAd;
      } else {
        Object article = context.deserialize(json, NewsArticle.class);
        Intrinsics.checkNotNullExpressionValue(article, "context.deserialize(json, NewsArticle::class.java)");
        NewsArticle newsArticle = (NewsArticle)article;

        // uuid() is called only to check it; any exception it throws is replaced with a single
        // generic message.
        try {
          newsArticle.uuid();
        } catch (Exception e) {
          throw new IllegalStateException("Article without id or invalid id format.");
        }

        // The blank-id exception is thrown inside this try and caught below, so both blank and
        // missing ids end with the "without publisherId" message.
        try {
          if (!StringsKt.isBlank((CharSequence)newsArticle.getPublisherId())) {
            return (NewsItem)newsArticle;
          }

          throw new IllegalStateException("Article with empty publisherId.");
        } catch (Exception e) {
          throw new IllegalStateException("Article without publisherId.");
        }
      }
    }
  }

  private final boolean hasLayoutStyle(JsonElement json) {
    JsonObject jsonObject = json.getAsJsonObject();
    return jsonObject.has("list_layout_style") || jsonObject.has("layout");
  }
}
