/*
 * Reads an expression tree node, which is either an atom or a binary operation over two nested
 * nodes. Each operand goes back through the context as ExpressionTreeNode and so re-enters this
 * deserializer, while the operator goes to ExpressionOperatorDeserializer. The JSON nesting depth
 * therefore sets the recursion depth.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ExpressionTreeNodeDeserializer implements JsonDeserializer<ExpressionTreeNode> {
    @Override
    public ExpressionTreeNode deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        } else if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ExpressionTreeNode, got " + json);
        }
        
        final JsonObject object = (JsonObject)json;
        // An object holding "atom" is bound to the Atom subclass as a whole; being a subclass, it
        // does not loop back to this adapter.
        if (object.has("atom")) {
            return context.deserialize(json, ExpressionTreeNode.Atom.class);
        }
        if (!object.has("operation")) {
            throw new JsonParseException("Unrecognized ExpressionTreeNode type");
        }
        final JsonElement operationJso = object.get("operation");
        if (!operationJso.isJsonObject()) {
            throw new JsonParseException("Expected a JSON object for operation");
        }
        final JsonObject operationJo = operationJso.getAsJsonObject();
        if (!operationJo.has("operator") || !operationJo.has("operands")) {
            throw new JsonParseException("Expected operator and operands for operation " +
                    operationJo);
        }
        // For example {"operation": {"operator": "*", "operands": [x, y]}} gives
        // Operation(MULTIPLICATION, x, y).
        final ExpressionOperator operator = context.deserialize(
                operationJo.get("operator"), ExpressionOperator.class
        );
        final JsonElement operandsJe = operationJo.get("operands");
        if (!operandsJe.isJsonArray()) {
            throw new JsonParseException("Expected an array of operands, got " +
                    operandsJe);
        }
        final JsonArray operandsJa = operandsJe.getAsJsonArray();
        // At least two operands are required, and any after the second are not read.
        if (operandsJa.size() < 2) {
            throw new JsonParseException("Expected two operands, got " +
                    operandsJa);
        }
        // Operands are parsed left then right, so a failure in the first operand is reported
        // before the second is looked at.
        final ExpressionTreeNode operand1 = context.deserialize(
                operandsJa.get(0), ExpressionTreeNode.class
        );
        final ExpressionTreeNode operand2 = context.deserialize(
                operandsJa.get(1), ExpressionTreeNode.class
        );
        return new ExpressionTreeNode.Operation(operator, operand1, operand2);
    }
}
