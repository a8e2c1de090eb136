/*
 * Gson deserializer that turns a JSON object into one LayoutNode variant by probing for a single
 * wrapper key in a fixed order: styling, container, text, foreach, fragment, image, rectangle,
 * spacer. The first key present wins. Its value is handed back to the Gson context for the
 * matching content class, and the result is wrapped in the corresponding LayoutNode case. Spacer
 * carries no payload, so its value is ignored. An object with none of these keys is rejected with
 * a JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class LayoutNodeDeserializer implements JsonDeserializer<LayoutNode> {
    /**
     * Deserializes JSON into a LayoutNode.
     *
     * Because LayoutNode is the disjoint union of many types,
     * we must parse the JsonElement based on which keys were found.
     */
    @Override
    public LayoutNode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }

        // A null json also fails this instanceof test, so null input is reported as a parse error
        // ending in "null" instead of returning null.
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for LayoutNode, got " + json);
        }

        JsonObject object = (JsonObject) json;

        // Probe order decides the variant when several keys are present: {"text": ..., "image":
        // ...} becomes a Text node because text is checked first, and the image value is never
        // read.
        JsonElement styling = object.get("styling");
        if (styling != null) {
            Object parsed = context.deserialize(styling, StylingContentNode.class);
            // If decoding the nested value yields null, this check throws, so a node is never
            // built around a null payload; the same check follows every variant below.
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            StylingContentNode value = (StylingContentNode) parsed;
            return new LayoutNode.StylingContent(value);
        }

        JsonElement container = object.get("container");
        if (container != null) {
            Object parsed = context.deserialize(container, ContainerContentNode.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            ContainerContentNode value = (ContainerContentNode) parsed;
            return new LayoutNode.ContainerContent(value);
        }

        JsonElement text = object.get("text");
        if (text != null) {
            Object parsed = context.deserialize(text, TextNode.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            TextNode value = (TextNode) parsed;
            return new LayoutNode.Text(value);
        }

        JsonElement foreach = object.get("foreach");
        if (foreach != null) {
            Object parsed = context.deserialize(foreach, ForEachNode.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            ForEachNode value = (ForEachNode) parsed;
            return new LayoutNode.ForEach(value);
        }

        JsonElement fragment = object.get("fragment");
        if (fragment != null) {
            Object parsed = context.deserialize(fragment, FragmentNode.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            FragmentNode value = (FragmentNode) parsed;
            return new LayoutNode.Fragment(value);
        }

        JsonElement image = object.get("image");
        if (image != null) {
            Object parsed = context.deserialize(image, ImageNode.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            ImageNode value = (ImageNode) parsed;
            return new LayoutNode.Image(value);
        }

        JsonElement rectangle = object.get("rectangle");
        if (rectangle != null) {
            Object parsed = context.deserialize(rectangle, RectangleNode.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            RectangleNode value = (RectangleNode) parsed;
            return new LayoutNode.Rectangle(value);
        }

        // JsonObject.get returns JsonNull, not null, for a key written with a null value, so both
        // {"spacer": null} and {"spacer": {}} give the shared Spacer instance.
        JsonElement spacer = object.get("spacer");
        if (spacer != null) {
            return LayoutNode.Spacer.INSTANCE;
        }

        // Reached when none of the eight keys is present, including for the empty object {}.
        throw new JsonParseException("Unrecognized LayoutNode type " + json);
    }
}
