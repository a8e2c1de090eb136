/*
 * Gson deserializer that builds a LayoutSpecification by decoding each top-level key of a JSON
 * object through the Gson context, so nested types go through their own registered adapters. The
 * enable flag is read first and ends the work early when it is false. The remaining keys are
 * decoded, null-checked and turned from arrays into lists before the constructor runs. Inside the
 * try, every failure is logged and becomes a null result, so callers get either a complete
 * specification or null.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class LayoutSpecificationDeserializer implements JsonDeserializer<LayoutSpecification> {
    /**
     * Deserializes JSON into a LayoutSpecification.
     *
     * Returns null only if
     * 1. the object has null fields or is otherwise nonsensical, or
     * 2. the ``enable`` field was explicitly ``false``, meaning, the feature flag was false.
     */
    @Override
    public LayoutSpecification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            return null;
        }

        // This check sits outside the try, so it is the one failure that reaches the caller as an
        // exception instead of a null result.
        if (context == null) {
            throw new JsonParseException("Context must not be null");
        }

        if (!(json instanceof JsonObject)) {
            Log.error("Expected a JSON object for LayoutSepcification, got " + json);
            return null;
        }

        try {
            // Decoding into the primitive boolean unboxes the result. An absent "enable" key
            // decodes to null, so the unboxing throws inside the try and the method returns null,
            // the same outcome as an explicit false.
            boolean enabled = context.deserialize(((JsonObject) json).get("enable"), boolean.class);
            if (!enabled) {
                Log.info("LayoutSpecification.enable was false, returning null");
                return null;
            }

            ItemLayout[] articleLayouts = context.deserialize(((JsonObject) json).get("articleLayouts"), ItemLayout[].class);
            FragmentLayout[] fragmentLayouts = context.deserialize(((JsonObject) json).get("fragmentLayouts"), FragmentLayout[].class);
            // ignoreArticles is the one decoded value that is not null-checked below, so an absent
            // key reaches the constructor as null.
            ExpressionTreeNode ignoreArticles = context.deserialize(((JsonObject) json).get("ignoreArticles"), ExpressionTreeNode.class);
            ItemLayout[] titleLayouts = context.deserialize(((JsonObject) json).get("titleLayouts"), ItemLayout[].class);
            ItemLayout[] bannerLayouts = context.deserialize(((JsonObject) json).get("bannerLayouts"), ItemLayout[].class);

            LayoutColor[] colors = context.deserialize(((JsonObject) json).get("colors"), LayoutColor[].class);
            FontFamily[] fonts = context.deserialize(((JsonObject) json).get("fonts"), FontFamily[].class);

            // getParameterized builds the runtime type HashMap<String, TextStyle>, which Gson
            // needs to decode each map value as a TextStyle; a bare HashMap.class would lose the
            // value type.
            Map<String, TextStyle> textStyles = context.deserialize(
                    ((JsonObject) json).get("textStyles"),
                    TypeToken.getParameterized(HashMap.class, String.class, TextStyle.class).getType()
            );

            // The nested token describes HashMap<String, ArrayList<ConditionalDateFormat>>, read
            // from the key "conditionalDateFormats", so each name maps to a list of formats in
            // JSON order.
            Map<String, ArrayList<ConditionalDateFormat>> dateFormats = context.deserialize(
                    ((JsonObject) json).get("conditionalDateFormats"),
                    TypeToken.getParameterized(HashMap.class,
                            String.class,
                            TypeToken.getParameterized(ArrayList.class, ConditionalDateFormat.class).getType()
                    ).getType()
            );

            ScreenLayout[] screenLayouts = context.deserialize(((JsonObject) json).get("screenLayouts"), ScreenLayout[].class);
            ConditionalBindings[] bindings = context.deserialize(((JsonObject) json).get("bindings"), ConditionalBindings[].class);
            LayoutModifiers layoutModifiers = context.deserialize(((JsonObject) json).get("layoutModifiers"), LayoutModifiers.class);
            ArrayList<Map<String, Template>> templates = context.deserialize(
                    ((JsonObject) json).get("templates"),
                    TypeToken.getParameterized(ArrayList.class, TypeToken.getParameterized(HashMap.class, String.class, Template.class).getType()).getType()
            );

            // These checks run only after every key has been decoded. A null here throws, and the
            // catch below turns it into a null result, so one absent required key discards the
            // whole specification.
            Intrinsics.checkNotNullExpressionValue(articleLayouts, "articleLayouts");
            Intrinsics.checkNotNullExpressionValue(fragmentLayouts, "fragmentLayouts");
            Intrinsics.checkNotNullExpressionValue(titleLayouts, "titleLayouts");
            Intrinsics.checkNotNullExpressionValue(bannerLayouts, "bannerLayouts");
            Intrinsics.checkNotNullExpressionValue(colors, "colors");
            Intrinsics.checkNotNullExpressionValue(fonts, "fonts");
            Intrinsics.checkNotNullExpressionValue(textStyles, "textStyles");
            // Copy the text styles into a new map
            // toMap chooses the copy by size: 0 entries gives the shared empty map, 1 gives a singleton
            // map, and more gives a mutable copy.
            Map textStylesCopy = MapsKt.toMap(textStyles);
            Intrinsics.checkNotNullExpressionValue(dateFormats, "dateFormats");
            Intrinsics.checkNotNullExpressionValue(screenLayouts, "screenLayouts");
            Intrinsics.checkNotNullExpressionValue(bindings, "bindings");
            Intrinsics.checkNotNullExpressionValue(layoutModifiers, "layoutModifiers");
            Intrinsics.checkNotNullExpressionValue(templates, "templates");

            // The arrays become lists in their JSON order, while dateFormats and layoutModifiers
            // are passed exactly as decoded.
            LayoutSpecification result = new LayoutSpecification(
                    enabled,
                    ArraysKt.toList(articleLayouts),
                    ArraysKt.toList(fragmentLayouts),
                    ignoreArticles,
                    ArraysKt.toList(titleLayouts),
                    ArraysKt.toList(bannerLayouts),
                    ArraysKt.toList(colors),
                    ArraysKt.toList(fonts),
                    textStylesCopy,
                    dateFormats,
                    ArraysKt.toList(screenLayouts),
                    ArraysKt.toList(bindings),
                    layoutModifiers,
                    CollectionsKt.toList(templates)
            );

            return result;
        } catch (Exception e) {
            Log.warn("Caught an error parsing LayoutSpecification");
            Log.warn(e);
            return null;
        }
    }
}
