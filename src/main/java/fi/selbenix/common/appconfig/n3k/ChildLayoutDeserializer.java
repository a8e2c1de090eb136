/*
 * Turns a JSON object into a ChildLayout from the marker key it holds; only the key's presence
 * counts and its value is never read. Anything that is not a JSON object, including null, is
 * rejected.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ChildLayoutDeserializer implements JsonDeserializer<ChildLayout> {
    @Override
    public ChildLayout deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        } else if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ChildLayout, got " + json);
        }
        
        // "lv" is tested first, so an object holding both keys yields LINEAR_VERTICAL; a parsed
        // explicit JSON null value still counts as present.
        if (json.getAsJsonObject().get("lv") != null) {
            return ChildLayout.LINEAR_VERTICAL;
        }
        if (json.getAsJsonObject().get("fh") != null) {
            return ChildLayout.FLOW_HORIZONTAL;
        }
        throw new JsonParseException("Unrecognized ChildLayout value " + json);
    }
}
