/*
 * Gson deserializer that builds a NewsPhoto from a JSON object. Four string fields are read
 * through NewsPhotoParserKt.parseString, which yields null for absent or non-string values. Two
 * booleans take defaults when they are absent, and analytics_data is kept as raw JSON text.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.maggio.library.news.model.NewsPhoto;

import java.lang.reflect.Type;

public final class NewsPhotoParser implements JsonDeserializer<NewsPhoto> {

    @Override public NewsPhoto deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Throws if the element is not a JSON object.
        JsonObject dict = json.getAsJsonObject();

        String url = NewsPhotoParserKt.parseString("remote_url", dict);
        String caption = NewsPhotoParserKt.parseString("caption", dict);
        String localName = NewsPhotoParserKt.parseString("local_name", dict);
        String publisherUrl = NewsPhotoParserKt.parseString("publisher_remote_url", dict);

        JsonElement requiredByHtmlElement = dict.get("required_by_html");
        // An absent required_by_html means true. A present value goes through getAsBoolean, and an
        // absent scale_to_device_dimensions means false.
        boolean requiredByHtml = requiredByHtmlElement != null ? requiredByHtmlElement.getAsBoolean() : true;

        JsonElement analyticsData = dict.get("analytics_data");
        // The analytics data is kept as serialized text, not parsed: {"a":1} stays the string
        // {"a":1}. PhotoGalleryAnalyticsKt parses it again when events are sent.
        String analyticsDataString = analyticsData != null ? analyticsData.toString() : null;

        JsonElement scaleToDeviceDimensionsElement = dict.get("scale_to_device_dimensions");
        boolean scaleToDeviceDimensions = scaleToDeviceDimensionsElement != null ? scaleToDeviceDimensionsElement.getAsBoolean() : false;

        // remote_url is the only required field. If it is missing or not a string, a checked
        // Exception leaves deserialize unwrapped, though only JsonParseException is declared.
        if (url == null) {
            throw rethrow$(new Exception("Invalid NewsArticle dict"));
        }

        return new NewsPhoto(url, caption, localName, publisherUrl, requiredByHtml, analyticsDataString, scaleToDeviceDimensions);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
