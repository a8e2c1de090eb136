/*
 * Deserializes one bound-parameter JSON object into a BoundParameter, picked by its "type" field.
 * A null element gives null. Only the type "consent" gives a result, built by
 * BoundParameterConsent from the whole object. Any other type also gives null.
 */
package fi.selbenix.common.analytics.http;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

/**
 * Implementation of {@link JsonDeserializer} to support deserialization of AnalyticsEvents' Bound Parameters.
 */
 public final  class BoundParameterParser implements JsonDeserializer<BoundParameter> {

    @Override
    public BoundParameter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject param = json != null ? json.getAsJsonObject() : null;
        if (param == null) return null;

        BoundParameter result = null;
        String type = param.get("type").getAsString();
        if (Intrinsics.areEqual(type, "consent")) {
            result = BoundParameterConsent.Companion.fromConfig(param);
        }

        return result;
    }
}
