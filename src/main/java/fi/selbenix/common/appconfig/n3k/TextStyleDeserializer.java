/*
 * Gson deserializer that resolves a TextStyle to either a literal style under "value" or an
 * expression tree under "expr", checked in that order; it throws a JsonParseException for any
 * other object and for non-object input.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class TextStyleDeserializer implements JsonDeserializer<TextStyle> {
    /**
     * The expression key here is "expr", unlike the "expression" key that the padding and template
     * deserializers read, so {"expression": ...} is rejected by this method.
     */
    @Override
    public TextStyle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }

        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for TextStyle, got " + json);
        }

        JsonObject object = (JsonObject) json;

        JsonElement value = object.get("value");
        if (value != null) {
            Object parsed = context.deserialize(value, TextStyleValue.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            TextStyleValue value2 = (TextStyleValue) parsed;
            return new TextStyle.Value(value2);
        }

        JsonElement expr = object.get("expr");
        if (expr != null) {
            // As in the value case, a null result from the nested decode makes this check throw
            // instead of producing an expression with no tree.
            Object parsed = context.deserialize(expr, ExpressionTreeNode.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            ExpressionTreeNode expr2 = (ExpressionTreeNode) parsed;
            return new TextStyle.Expression(expr2);
        }

        throw new JsonParseException("Unrecognized TextStyle value " + json);
    }
}
