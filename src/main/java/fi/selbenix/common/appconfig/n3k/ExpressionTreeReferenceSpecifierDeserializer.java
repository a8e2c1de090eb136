/*
 * Decodes one step of a reference path: a name, an index or a call, each written as a JSON array
 * [payload, mustBeFinal, optional next step]. The optional third element is decoded by re-entering
 * this deserializer through the context, so a chain of steps becomes nested specifiers that ends
 * with null.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

import kotlin.collections.ArraysKt;

public final class ExpressionTreeReferenceSpecifierDeserializer implements JsonDeserializer<ExpressionTreeReferenceSpecifier> {
	/**
	 * Returns null when the array has no element at pos; a two-element array with pos 2 gives
	 * null. Otherwise the element is decoded as the next specifier.
	 */
	private static ExpressionTreeReferenceSpecifier deserializeOptionalSpecifier(JsonDeserializationContext context, int pos, JsonArray jo) {
		if (jo.size() <= pos) {
			return null;
		}
		return (ExpressionTreeReferenceSpecifier) context.deserialize(jo.get(pos), ExpressionTreeReferenceSpecifier.class);
	}
	
	@Override
	public ExpressionTreeReferenceSpecifier deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {
		if (json == null) {
			throw new JsonParseException("Can't parse null");
		} else if (context == null) {
			throw new JsonParseException("Context required");
		} else if (!json.isJsonObject()) {
			throw new JsonParseException("Expected a JSON object");
		}
		
		final JsonObject jo = json.getAsJsonObject();
		
		if (jo.has("name")) {
			final JsonElement value = jo.get("name");
			if (!value.isJsonArray()) {
				throw new JsonParseException("Expected a JSON array");
			}
			final JsonArray ja = value.getAsJsonArray();
			
			// Elements 0 and 1 must exist, since the payload and the boolean flag are read without
			// a size check. For example ["user", false] gives Name("user", null, false).
			final String name = ja.get(0).getAsString();
			final boolean mustBeFinal = ja.get(1).getAsBoolean();
			final ExpressionTreeReferenceSpecifier nestedSpecifier = deserializeOptionalSpecifier(context, 2, ja);
			
			// The constructor takes the nested specifier before the flag, the reverse of the JSON
			// array order.
			return new ExpressionTreeReferenceSpecifier.Name(name, nestedSpecifier, mustBeFinal);
		} else if (jo.has("index")) {
			final JsonElement value = jo.get("index");
			if (!value.isJsonArray()) {
				throw new JsonParseException("Expected a JSON array");
			}
			final JsonArray ja = value.getAsJsonArray();
			
			// The index is a full expression, parsed by the ExpressionTreeNode adapter.
			final ExpressionTreeNode index = context.deserialize(ja.get(0), ExpressionTreeNode.class);
			final boolean mustBeFinal = ja.get(1).getAsBoolean();
			final ExpressionTreeReferenceSpecifier nestedSpecifier = deserializeOptionalSpecifier(context, 2, ja);
			
			return new ExpressionTreeReferenceSpecifier.Index(index, nestedSpecifier, mustBeFinal);
		} else if (jo.has("call")) {
			final JsonElement value = jo.get("call");
			if (!value.isJsonArray()) {
				throw new JsonParseException("Expected a JSON array");
			}
			final JsonArray ja = value.getAsJsonArray();
			
			// The first element must be a JSON array of expression nodes. Each node goes through
			// the ExpressionTreeNode adapter, and the result is copied into an ArrayList for Call.
			final ArrayList<ExpressionTreeNode> arguments = new ArrayList<>(ArraysKt.toList((ExpressionTreeNode[]) context.deserialize(ja.get(0), ExpressionTreeNode[].class)));
			final boolean mustBeFinal = ja.get(1).getAsBoolean();
			final ExpressionTreeReferenceSpecifier nestedSpecifier = deserializeOptionalSpecifier(context, 2, ja);
			
			return new ExpressionTreeReferenceSpecifier.Call(arguments, nestedSpecifier, mustBeFinal);
		}
		
		throw new JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type");
	}
}
