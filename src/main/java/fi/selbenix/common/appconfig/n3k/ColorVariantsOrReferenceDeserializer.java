/*
 * Reads a JSON object as either an inline color set or a reference path. A "value" member goes
 * back through the Gson context as ColorVariants and is wrapped in Value; otherwise a "ref" array
 * of strings becomes a Ref.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;


public final class ColorVariantsOrReferenceDeserializer implements JsonDeserializer<ColorVariantsOrReference> {
    @Override
    public ColorVariantsOrReference deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        } else if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ColorVariantsOrReference, got " + json);
        }
        
        final JsonObject object = (JsonObject)json;
        final JsonElement value = object.get("value");
        // "value" wins over "ref" when both are present, and ref is then not inspected at all.
        if (value != null) {
            final ColorVariants cv = context.deserialize(
                    value,
                    ColorVariants.class
            );
            return new ColorVariantsOrReference.Value(cv);
        }
        
        final JsonArray ref = GsonKt.arrayWithName(object, "ref");
        if (ref == null) {
            throw new JsonParseException("Unrecognized ColorVariantsOrReference value " + json);
        }
        
        // Sized to the array up front; an empty "ref" array is accepted and gives a Ref with an
        // empty list.
        final List<String> refValues = new ArrayList<String>(
                ref.size()
        );
        // Element order is kept, so ["a", "b"] becomes a Ref of ["a", "b"]. The first element that
        // getStringValueOrNull cannot read as a string aborts the whole parse.
        for (final JsonElement el : ref) {
            final String value2 = GsonKt.getStringValueOrNull(el);
            if (value2 == null) {
                throw new JsonParseException("ColorReference values must be strings, " +
                        "was " + el);
            }
            refValues.add(value2);
        }
        return new ColorVariantsOrReference.Ref(refValues);
    }
}
