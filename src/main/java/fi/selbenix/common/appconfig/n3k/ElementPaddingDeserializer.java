/*
 * Builds an ElementPadding from a JSON object that names one of three shapes, tried in the order
 * single, directional, all. Each shape's inner objects are turned into ParsedPadding through the
 * context, so the ParsedPadding adapter registered alongside this one does the actual value
 * parsing. The first shape found wins, and later keys are ignored.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;

import java.lang.reflect.Type;

public final class ElementPaddingDeserializer implements JsonDeserializer<ElementPadding> {
    @Override
    public ElementPadding deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        } else if (context == null) {
            throw new JsonParseException("Context required");
        } else if (!(json instanceof JsonObject)) {
        	throw new JsonParseException("Expected a JSON object for ElementPadding, got " + json);
        }
        
        final JsonObject object = (JsonObject)json;
        final JsonObject single = GsonKt.objectWithName(object, "single");
        if (single != null) {
            final ParsedPadding pp = context.deserialize(
                    single,
                    ParsedPadding.class
            );
            return new ElementPadding.Single(pp);
        }
        
        final JsonObject directional = GsonKt.objectWithName(object, "directional");
        if (directional != null) {
            // Vertical is read before horizontal and both go to Directional in that order, so
            // {"directional": {"v": ..., "h": ...}} gives Directional(v, h).
            final JsonObject v = GsonKt.tryObjectWithName(directional, "v");
            final JsonObject h = GsonKt.tryObjectWithName(directional, "h");
            final ParsedPadding vp = context.deserialize(v, ParsedPadding.class);
            final ParsedPadding hp = context.deserialize(h, ParsedPadding.class);
            return new ElementPadding.Directional(vp, hp);
        }
        
        final JsonObject all = GsonKt.objectWithName(object, "all");
        // An object with none of the three keys, for example an empty object, ends here.
        if (all == null) {
            throw new JsonParseException("Unrecognized ElementPadding type " + json);
        }
        // Sides are read in t, r, b, l order, clockwise from the top, matching the top, right,
        // bottom, left parameters of AllSides.
        final ParsedPadding top = context.deserialize(
                GsonKt.tryObjectWithName(all, "t"),
                ParsedPadding.class
        );
        final ParsedPadding right = context.deserialize(
                GsonKt.tryObjectWithName(all, "r"),
                ParsedPadding.class
        );
        final ParsedPadding bottom = context.deserialize(
                GsonKt.tryObjectWithName(all, "b"),
                ParsedPadding.class
        );
        final ParsedPadding left = context.deserialize(
                GsonKt.tryObjectWithName(all, "l"),
                ParsedPadding.class
        );
        return new ElementPadding.AllSides(top, right, bottom, left);
    }
}
