/*
 * Gson deserializer that turns a JSON color into a ColorGroup holding a dark and a light value. A
 * plain string fills both slots with the same color, and an object supplies separate "dark" and
 * "light" strings. Each string is normalized by ColorGroupKt.getColorString before
 * Color.parseColor.
 */
package fi.selbenix.common.appconfig;

import android.graphics.Color;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ColorGroupDeserializer implements JsonDeserializer<ColorGroup> {
    @Override
    public ColorGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Null json");
        }

        // For example, "FF0000" becomes "#FF0000". An eight-character value such as "11223380" has
        // its trailing alpha moved to the front, giving "#80112233".
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            String color = json.getAsString();
            return new ColorGroup(Color.parseColor(ColorGroupKt.getColorString(color)),
                    Color.parseColor(ColorGroupKt.getColorString(color)));
        }

        // Numbers and booleans are rejected here.
        if (json.isJsonPrimitive()) {
            throw new JsonParseException("Color format not supported json");
        }

        // A missing "dark" or "light" key leaves jsonObject.get returning null inside
        // getColorString.
        JsonObject jsonObject = json.getAsJsonObject();
        return new ColorGroup(Color.parseColor(ColorGroupKt.getColorString("dark", jsonObject)),
                Color.parseColor(ColorGroupKt.getColorString("light", jsonObject)));
    }
}
