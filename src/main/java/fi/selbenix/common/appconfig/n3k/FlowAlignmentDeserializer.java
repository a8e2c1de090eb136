/*
 * Reads a FlowAlignment from a JSON object. Only the marker key "c" is recognised, giving CENTER,
 * and the key's value is not examined.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class FlowAlignmentDeserializer implements JsonDeserializer<FlowAlignment> {
    @Override
    public FlowAlignment deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        } else if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for FlowAlignment, got " + json);
        }
        
        final JsonObject object = (JsonObject)json;
        if (object.get("c") != null) {
            return FlowAlignment.CENTER;
        }
        // Any other object, including an empty one, and any non-object input are rejected.
        throw new JsonParseException("Unrecognized FlowAlignment value " + json);
    }
}
