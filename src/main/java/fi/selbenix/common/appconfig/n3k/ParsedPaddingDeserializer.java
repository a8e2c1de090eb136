/*
 * Gson deserializer that picks one of two ParsedPadding variants from a JSON object: a fixed
 * amount with a size unit under "value", or an expression tree under "expression". The "value"
 * form is checked first, so it wins when both keys are present, and anything else throws a
 * JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class ParsedPaddingDeserializer implements JsonDeserializer<ParsedPadding> {
    /**
     * Deserializes JSON into a ParsedPadding, which is a disjoint union.
     */
    @Override
    public ParsedPadding deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }

        if (context == null) {
            throw new JsonParseException("Context required");
        }

        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ParsedPadding, got " + json);
        }

        JsonObject object = (JsonObject) json;

        // Disjoint union, so must choose which variant based on the keys

        // {"value": {"v": <amount>, "u": <unit>}}
        JsonObject value = GsonKt.objectWithName(object, "value");
        if (value != null) {
            // Both fields are read through the context: v as a double, so {"v": 8, ...} gives
            // amount 8.0, and u through the SizeUnit adapter.
            Double v = context.deserialize(value.get("v"), double.class);
            SizeUnit u = context.deserialize(value.get("u"), SizeUnit.class);
            // A missing "v" or "u" decodes to null and fails these checks, so a partial value
            // object throws instead of falling through to the expression variant.
            Intrinsics.checkNotNullExpressionValue(v, "amount");
            double amount = v;
            Intrinsics.checkNotNullExpressionValue(u, "unit");
            return new ParsedPadding.Value(amount, u);
        }

        // {"expression": <expression tree>}
        JsonElement expression = object.get("expression");
        if (expression != null) {
            ExpressionTreeNode expr = context.deserialize(expression, ExpressionTreeNode.class);
            Intrinsics.checkNotNullExpressionValue(expr, "expr");
            return new ParsedPadding.Expression(expr);
        }

        // No known variant
        throw new JsonParseException("Unrecognized ParsedPadding type " + json);
    }
}
