package fi.selbenix.common.analytics.http;

import com.google.gson.Gson;
import com.samskivert.mustache.Mustache;

import kotlin.text.StringsKt;

/**
 * Wrapper for json data to provide a more lenient behaviour than {@link Gson Gsons} defaults
 */
 public final class AnalyticsJsonWrapper {
    /**
     * Created per wrapper; the wrapped object is only read when toString runs, so later changes to
     * it show up in the rendered output.
     */
    private final Gson gson;
    private final Object obj;


    public AnalyticsJsonWrapper(Object obj) {
        this.obj = obj;
        this.gson = new Gson();
    }

    /**
     * Mustache lambdas are returned as is so Mustache handles them itself.
     * Strings: serialized by gson, then the leading and trailing double quotes are removed (the escaping is kept);
     * null - return null
     * everything else - primitive classes are kept as is; everything else gets serialized as json by gson
     */
    private Object toJson(Object obj) {
        if (obj == null) return null;

        Object result = obj;
        if (!(obj instanceof Mustache.Lambda)) {
            if (obj instanceof String) {
                // A string serializes to a quoted JSON literal; stripping one quote at each end
                // leaves the escaped body, so a value containing a quote becomes \" and can sit
                // inside a template's own quotes.
                result = StringsKt.removePrefix(StringsKt.removeSuffix(gson.toJson(obj), "\""), "\"");
            } else if (!obj.getClass().isPrimitive()) {
                result = gson.toJson(obj);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // A null wrapped value prints as the text "null", since String.valueOf maps a null
        // reference that way.
        return String.valueOf(toJson(obj));
    }
}
