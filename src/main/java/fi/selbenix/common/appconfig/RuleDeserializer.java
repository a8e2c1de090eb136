/*
 * Gson deserializer that reads a JSON array of objects into a list of Rule. It recurses into any
 * "filter_rules" array, so rules can nest to any depth. Each object's "action" picks Enable or
 * Disable, and its matcher is chosen from its keys in a fixed priority.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.selbenix.common.appconfig.RemoteReporting.Action;
import fi.selbenix.common.appconfig.RemoteReporting.Action.Disable;
import fi.selbenix.common.appconfig.RemoteReporting.Action.Enable;
import fi.selbenix.common.appconfig.RemoteReporting.Matcher;
import fi.selbenix.common.appconfig.RemoteReporting.Matcher.All;
import fi.selbenix.common.appconfig.RemoteReporting.Matcher.ContextKey;
import fi.selbenix.common.appconfig.RemoteReporting.Matcher.ContextKeyValue;
import fi.selbenix.common.appconfig.RemoteReporting.Matcher.MessagePrefix;
import fi.selbenix.common.appconfig.RemoteReporting.Matcher.None;
import fi.selbenix.common.appconfig.RemoteReporting.Rule;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

final class RuleDeserializer implements JsonDeserializer<List<? extends Rule>> {

	public RuleDeserializer() {}

	@Override
	public List<Rule> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return filterRules(json);
	}

    private List<Rule> filterRules(JsonElement json) {
		// Each element must be a JSON object, because Gson's getAsJsonArray and getAsJsonObject
		// throw on other element types.
		Iterable<JsonObject> jsonObjects = CollectionsKt.map(json.getAsJsonArray(), JsonElement::getAsJsonObject);

		return CollectionsKt.map(jsonObjects, item -> {
            Action action = this.action(item);
            Matcher matcher = this.matcher(item);
			List<Rule> filterRules;
			// A "filter_rules" value that is present but not an array is ignored, and the rule
			// gets an empty list.
			if (item.has("filter_rules") && item.get("filter_rules").isJsonArray()) {
				filterRules = this.filterRules(item.get("filter_rules").getAsJsonArray());
			} else {
				filterRules = CollectionsKt.emptyList();
			}

			return new Rule(action, matcher, filterRules);
		});
	}

	private Action action(JsonObject item) {
		String action = item.get("action").getAsString();
		// Locale.ROOT keeps the comparison independent of the device locale. In a Turkish locale,
		// "DISABLE" would otherwise lowercase with a dotless i and fail to match.
		action = action.toLowerCase(Locale.ROOT);
		Action result;
		if (Intrinsics.areEqual(action, "enable")) {
			result = Enable.INSTANCE;
		} else {
			// Any other action string throws, quoting the raw JSON value, and a missing "action"
			// key fails earlier at item.get.
			if (!Intrinsics.areEqual(action, "disable")) {
				throw new IllegalStateException("Unknown action: " + item.get("action"));
			}

			result = Disable.INSTANCE;
		}

		return result;
	}


	private Matcher matcher(JsonObject item) {
		Matcher result;
		// The priority is: "all" set to true, then "context_key" (narrowed by "context_value" when
		// present), then "message_has_prefix", else None. For example, {"all": false,
		// "context_key": "x"} gives ContextKey("x").
		if (item.has("all") && item.get("all").getAsBoolean()) {
			result = All.INSTANCE;
		} else {
			// The labeled block lets each branch leave as soon as result is assigned. A
			// "context_value" without a "context_key" is ignored.
			resolved: {
				if (item.has("context_key")) {
					String key = item.get("context_key").getAsString();
					if (item.has("context_value")) {
						String value = item.get("context_value").getAsString();
						result = new ContextKeyValue(key, value);
						break resolved;
					}

					result = new ContextKey(key);
					break resolved;
				}

				if (item.has("message_has_prefix")) {
					result = new MessagePrefix(item.get("message_has_prefix").getAsString());
					break resolved;
				}

				result = None.INSTANCE;
			}
		}

		return result;
	}
}
