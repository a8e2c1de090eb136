/*
 * Picks the ExpressionTreeAtom subtype from the first of the keys number, n_u, string, ref that
 * the object contains, and lets Gson build that subtype.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ExpressionTreeAtomDeserializer implements JsonDeserializer<ExpressionTreeAtom> {
	@Override
	public ExpressionTreeAtom deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		if (json == null) {
			throw new JsonParseException("Can't parse null");
		} else if (context == null) {
			throw new JsonParseException("Context required");
		} else if (!json.isJsonObject()) {
			throw new JsonParseException("Expected a JSON object");
		}
		
		final JsonObject jsonObject = json.getAsJsonObject();
		
		// Deserializing into a concrete subclass does not come back here, because
		// registerTypeAdapter binds this adapter to ExpressionTreeAtom alone. The whole object is
		// passed for number, string and ref.
		if (jsonObject.has("number")) {
			return context.deserialize(json, ExpressionTreeAtom.Number.class);
		} else if (jsonObject.has("n_u")) {
			// For n_u only the inner value is handed on, not the wrapping object.
			return context.deserialize(jsonObject.get("n_u"), ExpressionTreeAtom.NumberAndUnit.class);
		} else if (jsonObject.has("string")) {
			return context.deserialize(json, ExpressionTreeAtom.String.class);
		} else if (jsonObject.has("ref")) {
			return context.deserialize(json, ExpressionTreeAtom.Reference.class);
		}
		
		throw new JsonParseException("Unsupported ExpressionTreeAtom format");
	}
}
