/*
 * Gson deserializer that maps a JSON object to one of two TemplateBody cases: a text style
 * template under "textStyle" or an expression tree under "expression". It hands that key's value
 * to the Gson context and wraps the result. "textStyle" is checked first, so it decides the case
 * when both keys are present.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class TemplateBodyDeserializer implements JsonDeserializer<TemplateBody> {
    /**
     * Deserializes JSON into a TemplateBody, which is a disjoint union.
     */
    @Override
    public TemplateBody deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }

        // A null json fails this test as well, so null input raises the parse error instead of
        // returning null.
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for TemplateBody, got " + json);
        }

        JsonObject object = (JsonObject) json;

        // Disjoint union, so must choose which variant based on the keys

        JsonElement textStyle = object.get("textStyle");
        if (textStyle != null) {
            Object parsed = context.deserialize(textStyle, TextStyleTemplate.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(\n   …s.java,\n                )");
            TextStyleTemplate value = (TextStyleTemplate) parsed;
            return new TemplateBody.TextStyle(value);
        }

        JsonElement expression = object.get("expression");
        if (expression != null) {
            Object parsed = context.deserialize(expression, ExpressionTreeNode.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "context.deserialize(it, …sionTreeNode::class.java)");
            ExpressionTreeNode value = (ExpressionTreeNode) parsed;
            return new TemplateBody.Expression(value);
        }

        // Reached for objects with neither key. Keys are matched case-sensitively, so
        // {"TextStyle": ...} also lands here.
        throw new JsonParseException("Unrecognized TemplateBody type " + json);
    }
}
