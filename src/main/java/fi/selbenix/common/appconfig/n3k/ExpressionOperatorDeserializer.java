/*
 * Maps an operator written as a JSON string to its ExpressionOperator constant. Only primitives
 * are accepted. The context is never used, so unlike the other deserializers here it is not
 * checked.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ExpressionOperatorDeserializer implements JsonDeserializer<ExpressionOperator> {
    @Override
    public ExpressionOperator deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        } else if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Operator must be a primitive");
        }
        
        // getAsString also works on numeric and boolean primitives, so 5 or true reach the switch
        // as "5" or "true" and fall through to the error.
        final String string = json.getAsJsonPrimitive().getAsString();
        if (string != null) {
            // Matching is on the whole string, so ">=" maps to GTE and never to GT, and "??" gives
            // NIL_COALESCE. Whitespace is not trimmed, so " + " is rejected.
            switch(string) {
            case "??":
                return ExpressionOperator.NIL_COALESCE;
            case "&&":
                return ExpressionOperator.AND;
            case "||":
                return ExpressionOperator.OR;
            case "!=":
                return ExpressionOperator.NOT_EQUALS;
            case "==":
                return ExpressionOperator.EQUALS;
            case ">=":
                return ExpressionOperator.GTE;
            case "<=":
                return ExpressionOperator.LTE;
            case ">":
                return ExpressionOperator.GT;
            case "<":
                return ExpressionOperator.LT;
            case "-":
                return ExpressionOperator.SUBTRACTION;
            case "+":
                return ExpressionOperator.ADDITION;
            case "/":
                return ExpressionOperator.DIVISION;
            case "*":
                return ExpressionOperator.MULTIPLICATION;
            }        
        }
        throw new JsonParseException("Unrecognized operator string '" + string + "'");
    }
}
